/*
 * Builds the WBXML body of a ping request: a heartbeat interval, then one folder entry for each
 * folder in the list, giving its id and then its class. getRequestBody writes it through
 * writePingRequest into memory and returns the bytes, or returns null after logging when writing
 * throws, as it does for a null list.
 */
package com.fennolix.activesync;

import com.fennolix.activesync.codepages.CodePages;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.wbxml.WBXMLSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ASRequestPing extends ActiveSyncRequestBase
{
	ArrayList<Folder> mFolderList = null;	
	/**
	 * The constructor always overwrites the 600 default, so the interval sent is the caller's
	 * value.
	 */
	long mHeartBeat = 600;
	
	public ASRequestPing(String BaseURL, ArrayList<Folder> FolderList, long HeartBeat, String User, String Domain)
	{
		super((byte)0x12, BaseURL, User, Domain);
		mFolderList = FolderList;
		mHeartBeat = HeartBeat;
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
				writePingRequest(ser);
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

		
    private void writePingRequest(WBXMLSerializer ser) throws IllegalArgumentException, IllegalStateException, IOException
    {
		ser.startDocument(null, false);
		// Every tag below is a CodePages.Ping ordinal, read within code page 13.
		ser.setCodePage((byte) 13);
		
		ser.startTag(CodePages.Ping.Ping.ordinal(), true);
		ser.startTag(CodePages.Ping.HeartbeatInterval.ordinal(), true);
		// Concatenation with "" writes the number in decimal, so 600 becomes the text "600".
		ser.text((mHeartBeat+""));
		ser.endTag();
		ser.startTag(CodePages.Ping.Folders.ordinal(), true);
			
			for (int i = 0; i < mFolderList.size(); i++)
			{
				ser.startTag(CodePages.Ping.Folder.ordinal(), true);
					ser.startTag(CodePages.Ping.Id.ordinal(), true);
					ser.text(mFolderList.get(i).ASFolderID);
					ser.endTag();
					ser.startTag(CodePages.Ping.Class.ordinal(), true);
					ser.text(mFolderList.get(i).getASFolderTypeString());
					ser.endTag();	
				ser.endTag();
			}
			
		ser.endTag();
		ser.endTag();
					
		ser.endDocument();        
    }
    
}
