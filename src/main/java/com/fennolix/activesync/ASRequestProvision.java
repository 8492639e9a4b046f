/*
 * Builds the WBXML body of an initial provisioning request that names the policy format the client
 * wants. The choice depends on the inherited protocol version and on a static mode flag shared by
 * every instance and by the confirm request. Whatever flipWBXMLMode last set therefore applies to
 * the next body built by either class. getRequestBody returns the bytes, or returns null after
 * logging when writing throws.
 */
package com.fennolix.activesync;

import com.fennolix.activesync.codepages.CodePages;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.wbxml.WBXMLSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ASRequestProvision extends ActiveSyncRequestBase 
{
	public static boolean bWBXMLMode = false;
	
	public static void flipWBXMLMode()
	{
		// Toggles between the two formats, so calling it twice restores the earlier choice.
		bWBXMLMode = (bWBXMLMode? false : true);
	}
	
    public ASRequestProvision(String BaseURL, String User, String Domain) 
    {
		super((byte)0x14, BaseURL, User, Domain);		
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
   			ser.startTag(CodePages.Provision.Policies.ordinal(), true);
   				ser.startTag(CodePages.Provision.Policy.ordinal(), true);
   					ser.startTag(CodePages.Provision.PolicyType.ordinal(), true);
   					// The XML type is chosen only when the mode is off and the version is 25;
   					// version 25 with the mode on, or any other version, yields the WBXML type.
   					if (!bWBXMLMode && mProtocolVersion == 25)
   					{
   						ser.text("MS-WAP-Provisioning-XML");	
   					}
   					else
   					{
   						ser.text("MS-EAS-Provisioning-WBXML");
   					}
   					ser.endTag();
   				ser.endTag();
   			ser.endTag();
   		ser.endTag();
   			
   		ser.endDocument();        
       }	
}
