/*
 * Builds the WBXML body that answers a provisioning exchange, either acknowledging a remote wipe
 * or accepting a policy. getRequestBody writes it through writeProvisionRequest into memory and
 * returns the bytes, or returns null after logging when writing throws. The policy branch reads
 * the policy key from the supplied security config. It also reads the same mode flag as
 * ASRequestProvision, so in any given state both requests name the same policy type.
 */
package com.fennolix.activesync;

import com.fennolix.activesync.codepages.CodePages;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.wbxml.WBXMLSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ASRequestProvisionConfirm extends ActiveSyncRequestBase 
{
	SecurityConfig mConfig = null;
	/**
	 * Chooses the branch: true writes only the wipe acknowledgement and never reads mConfig.
	 */
	boolean RemoteWipe = false;
	
    public ASRequestProvisionConfirm(String BaseURL, SecurityConfig sc,  boolean bRemoteWipe,  String User, String Domain) 
    {
		super((byte)0x14, BaseURL, User, Domain);
		mConfig = sc;
		RemoteWipe = bRemoteWipe;
	}

    @Override
   	public byte[] getRequestBody() 
   	{
   		byte[] res = null;		

   		ByteArrayOutputStream bos = new ByteArrayOutputStream();
   		
   		WBXMLSerializer ser = new WBXMLSerializer();
       	try 
   		{
   			ser.setOutput(bos, "UTF-8");

   			writeProvisionRequest(ser);
   			
   			bos.flush();		

   			res = bos.toByteArray();							
   			bos.close();						
   		} 
   		catch (Exception e) 
   		{           
   			CallLogger.Log("Exception forming ping request", e);	
   		}		
   		
   		return (res);
   	}
   	
       private void writeProvisionRequest(WBXMLSerializer ser) throws IllegalArgumentException, IllegalStateException, IOException
       {
   		ser.startDocument(null, false);
   		ser.setCodePage((byte) 14);

   		ser.startTag(CodePages.Provision.Provision.ordinal(), true);
   		if (RemoteWipe)
   		{
   			ser.startTag(CodePages.Provision.RemoteWipe.ordinal(), true);
   				ser.startTag(CodePages.Provision.Status.ordinal(), true);
					ser.text("1");				
				ser.endTag();
   			ser.endTag();   			
   		}
   		else
   		{
	   			ser.startTag(CodePages.Provision.Policies.ordinal(), true);
	   				ser.startTag(CodePages.Provision.Policy.ordinal(), true);
	   					ser.startTag(CodePages.Provision.PolicyType.ordinal(), true);
	   					// Here the policy type depends on mProtocolVersion and bWBXMLMode.
	   					if (mProtocolVersion != 25 || ASRequestProvision.bWBXMLMode)
	   					{
	   						// Reached when the version isn't 25 or the mode is on, the exact
	   						// negation of the XML test in ASRequestProvision.
	   						ser.text("MS-EAS-Provisioning-WBXML");
	   					}
	   					else
	   					{
	   						ser.text("MS-WAP-Provisioning-XML");
	   					}
	   					ser.endTag();
	   					ser.startTag(CodePages.Provision.PolicyKey.ordinal(), true);
							// Concatenation with "" turns the key into text whatever its type, and
							// a null mConfig throws here, leaving the body null.
							ser.text("" + mConfig.PolicyKey);				
						ser.endTag();					
						ser.startTag(CodePages.Provision.Status.ordinal(), true);
							ser.text("1");				
						ser.endTag();
	   				ser.endTag();
	   			ser.endTag();
   		}
   			
   		ser.endTag();
   			
   		ser.endDocument();        
       }	
}
