/*
 * Builds the WBXML body of an item-estimate request with one collection per folder in the supplied
 * list. getRequestBody writes it through writeRequest into a memory stream and returns the bytes,
 * or returns null after logging if writing throws, as it does for a null list. Each collection
 * gives the folder class, folder id and folder sync key. The serializer's code page is switched
 * around the sync key because that tag comes from a different page.
 */
package com.fennolix.activesync;

import com.fennolix.activesync.codepages.CodePages;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.wbxml.WBXMLSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ASRequestGetEstimate extends ActiveSyncRequestBase
{
	ArrayList<Folder> mFolderList = null;	
	
	public ASRequestGetEstimate(String BaseURL, ArrayList<Folder> FolderList, String User, String Domain)
	{
		super((byte)0xe, BaseURL, User, Domain);
		mFolderList = FolderList;
	}	
			
	public byte[] getRequestBody() 
	{
		byte[] res = null;						
		ByteArrayOutputStream bos = new ByteArrayOutputStream();		
		WBXMLSerializer ser = new WBXMLSerializer();
		try 
		{
			ser.setOutput(bos, "UTF-8");
				writeRequest(ser);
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

    
    
    private void writeRequest(WBXMLSerializer ser) throws IllegalArgumentException, IllegalStateException, IOException
    {
		ser.startDocument(null, false);
		// The outer tags and each collection's Class and CollectionId are CodePages.ItemEstimate
		// ordinals, read within code page 6.
		ser.setCodePage((byte) 6);
		
		ser.startTag(CodePages.ItemEstimate.GetItemEstimate.ordinal(), true);
		ser.startTag(CodePages.ItemEstimate.Collections.ordinal(), true);
			
			for (int i = 0; i < mFolderList.size(); i++)
			{
				ser.startTag(CodePages.ItemEstimate.Collection.ordinal(), true);
					ser.startTag(CodePages.ItemEstimate.Class.ordinal(), true);
					ser.text(mFolderList.get(i).getASFolderTypeString());
					ser.endTag();
					ser.startTag(CodePages.ItemEstimate.CollectionId.ordinal(), true);
					ser.text(mFolderList.get(i).ASFolderID);
					ser.endTag();
					
					// SyncKey belongs to the AirSync code page; switch back afterwards
					ser.setCodePage((byte) 0);
					ser.startTag(CodePages.AirSync.SyncKey.ordinal(), true);
					// A null key is sent as "0".
					ser.text((mFolderList.get(i).ASSyncKey != null? mFolderList.get(i).ASSyncKey : "0"));
					ser.endTag();
					// Must run before the next iteration, whose Collection and Class tokens are
					// ItemEstimate ordinals again and would otherwise be read against the AirSync
					// page.
					ser.setCodePage((byte) 6);
				ser.endTag();				
			}
			
		ser.endTag();
		ser.endTag();
					
		ser.endDocument();        
    }    
}
