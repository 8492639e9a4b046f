/*
 * Builds the WBXML body of a settings request that asks for the out-of-office settings with HTML
 * bodies. getRequestBody writes it through writeOOFGetRequest into memory and returns the bytes,
 * or returns null after logging when writing throws. The body is the same for every instance,
 * since no field of this class appears in it.
 */
package com.fennolix.activesync;

import com.fennolix.activesync.codepages.CodePages;
import com.fennolix.data.appobjects.OofSettings;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.wbxml.WBXMLSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ASRequestGetOOF extends ActiveSyncRequestBase 
{
	OofSettings mOOF = null;
	
    public ASRequestGetOOF(String BaseURL, OofSettings oof,  String User, String Domain) 
    {
		super((byte)0x11, BaseURL, User, Domain);
		mOOF = oof;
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

			writeOOFGetRequest(ser);
			
			bos.flush();		
	
			res = bos.toByteArray();							
			bos.close();						
		} 
		catch (Exception e) 
		{           
			CallLogger.Log("Exception forming Get OOF request", e);	
		}		
		
		return (res);
	}
	
    private void writeOOFGetRequest(WBXMLSerializer ser) throws IllegalArgumentException, IllegalStateException, IOException
    {
		ser.startDocument(null, false);
		// Every tag below is a CodePages.Settings ordinal, read within code page 0x12.
		ser.setCodePage((byte) 0x12);

		ser.startTag(CodePages.Settings.Settings.ordinal(), true);
			ser.startTag(CodePages.Settings.Oof.ordinal(), true);
				ser.startTag(CodePages.Settings.Get.ordinal(), true);
				// Get is closed only after BodyType, so BodyType is written as its child.
				ser.startTag(CodePages.Settings.BodyType.ordinal(), true);
				ser.text("HTML");
				ser.endTag();
				ser.endTag();
			ser.endTag();
		ser.endTag();
			
		ser.endDocument();        
    }

}
