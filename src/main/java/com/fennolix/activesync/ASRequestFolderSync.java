/*
 * Builds the WBXML body of a folder-hierarchy sync request that holds only the sync key.
 * getRequestBody writes it through writeSyncRequest into a memory stream and returns the bytes, or
 * returns null after logging when serialization throws.
 */
package com.fennolix.activesync;

import com.fennolix.activesync.codepages.CodePages;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.wbxml.WBXMLSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ASRequestFolderSync extends ActiveSyncRequestBase
{
	/**
	 * Defaults to "0", and the constructor keeps that default when it is given null.
	 */
	String SyncKey = "0";
	
	public ASRequestFolderSync(String BaseURL, String syncKey, String User, String Domain)
	{
		super((byte)0x9, BaseURL, User, Domain);
		if (syncKey != null)
		{
			SyncKey = syncKey;
		}
	}	
		
	public byte[] getRequestBody() 
	{
		byte[] res = null;		
						
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		WBXMLSerializer ser = new WBXMLSerializer();
		try 
		{
			ser.setOutput(bos, "UTF-8");
				writeSyncRequest(ser);
			bos.flush();		

			res = bos.toByteArray();							
			bos.close();						
		} 
		catch (Exception e) 
		{           
			CallLogger.Log("Exception forming flder sync request", e);	
		}		
		
		return (res);
	}	
    
    private void writeSyncRequest(WBXMLSerializer ser) throws IllegalArgumentException, IllegalStateException, IOException
    {
		ser.startDocument(null, false);
		// Both tags below are ordinals of CodePages.FolderHierarchy, read within code page 7.
		ser.setCodePage((byte) 7);
		
		ser.startTag(CodePages.FolderHierarchy.FolderSync.ordinal(), true);
		ser.startTag(CodePages.FolderHierarchy.SyncKey.ordinal(), true);
		
		ser.text(SyncKey);
		
		ser.endTag();
		ser.endTag();
		
		ser.endDocument();        
    }    
}
