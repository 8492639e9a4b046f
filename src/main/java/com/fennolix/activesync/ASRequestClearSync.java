/*
 * Builds a WBXML Sync request body that lists every folder in the supplied list as one collection.
 * getRequestBody serializes into an in-memory stream through writeRequest and returns the bytes,
 * or returns null after logging if writing throws. Each collection carries the folder's class,
 * sync key and id. Only folders whose key is set and not "0" also ask for changes, with extra
 * options for the Calendar and Email classes.
 */
package com.fennolix.activesync;

import com.fennolix.activesync.codepages.CodePages;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.wbxml.WBXMLSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ASRequestClearSync extends ActiveSyncRequestBase
{
	
	/**
	 * Only the reference is stored and the list is read on each getRequestBody call, so later
	 * changes to the caller's list show up in the next body.
	 */
	protected ArrayList<Folder> mFolderList = null;	
	
	public ASRequestClearSync(String BaseURL, ArrayList<Folder> FolderList, String User, String Domain) 
	{
		super((byte)0, BaseURL, User, Domain);
		mFolderList = FolderList;		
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
			writeRequest(ser);
			bos.flush();		
			
			res = bos.toByteArray();							
			bos.close();						
		} 
		catch (Exception e) 
		{
			CallLogger.Log("Exception forming ping request", e);	
		}		
		
		// Stays null when any step above throws, for example when the folder list is null.
		return (res);
	}	
		
    protected void writeRequest(WBXMLSerializer ser) throws IllegalArgumentException, IllegalStateException, IOException
    {
		ser.startDocument(null, false);
		// Every tag written below is an ordinal of CodePages.AirSync, read within code page 0.
		ser.setCodePage((byte) 0);		    	

		ser.startTag(CodePages.AirSync.Sync.ordinal(), true);
		ser.startTag(CodePages.AirSync.Collections.ordinal(), true);
		for (int i = 0; i < mFolderList.size(); i++)
		{			
		ser.startTag(CodePages.AirSync.Collection.ordinal(), true);			
			ser.startTag(CodePages.AirSync.Class.ordinal(), true);			
			ser.text(mFolderList.get(i).getASFolderTypeString());			
			ser.endTag();	
			ser.startTag(CodePages.AirSync.SyncKey.ordinal(), true);			
			// A missing key is sent as "0", the same value that the check below treats as having
			// no key.
			ser.text((mFolderList.get(i).ASSyncKey != null? mFolderList.get(i).ASSyncKey : "0"));			
			ser.endTag();						
			ser.startTag(CodePages.AirSync.CollectionId.ordinal(), true);			
			ser.text(mFolderList.get(i).ASFolderID);			
			ser.endTag();						
			
			// A null key and "0" both skip this block, while a key such as "5" adds GetChanges,
			// the window size and any class options.
			if (mFolderList.get(i).ASSyncKey != null && !mFolderList.get(i).ASSyncKey.equals("0"))
			{	
				// Opened with false and never given its own endTag, so the endTag that closes the
				// loop body still pairs with Collection.
				ser.startTag(CodePages.AirSync.GetChanges.ordinal(), false);				
				ser.startTag(CodePages.AirSync.WindowSize.ordinal(), true);			
				ser.text("20");			
				ser.endTag();						
				
				// The class comparison ignores case, so "calendar" also matches; a class matching
				// neither name gets only GetChanges and WindowSize.
				if (mFolderList.get(i).getASFolderTypeString().equalsIgnoreCase("Calendar"))
				{
					ser.startTag(CodePages.AirSync.Options.ordinal(), true);			
						ser.startTag(CodePages.AirSync.FilterType.ordinal(), true);			
						ser.text("4");			
						ser.endTag();						
					ser.endTag();
				}				
				if (mFolderList.get(i).getASFolderTypeString().equalsIgnoreCase("Email"))
				{
					ser.startTag(CodePages.AirSync.Options.ordinal(), true);			
						ser.startTag(CodePages.AirSync.FilterType.ordinal(), true);			
						ser.text("1");			
						ser.endTag();
						ser.startTag(CodePages.AirSync.MIMETruncation.ordinal(), true);			
						ser.text("1");			
						ser.endTag();
						ser.startTag(CodePages.AirSync.Truncation.ordinal(), true);			
						ser.text("0");			
						ser.endTag();
						ser.startTag(CodePages.AirSync.RTFTruncation.ordinal(), true);			
						ser.text("0");			
						ser.endTag();												
					ser.endTag();
				}				
			}
			
			ser.endTag();
		}
		ser.endTag();
		ser.endTag();
					
		ser.endDocument();        
    }
    
    
}
