/*
 * Logs each node of a GetEstimate response as the base parser reports it, without storing any
 * value from it; setFolderArray only replaces the folder list with the caller's.
 */
package com.fennolix.activesync;

import com.fennolix.data.appobjects.Folder;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.wbxml.WBXMLPullParser;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class ASResponseGetEstimate extends ActiveSyncResponseBase {

	ArrayList<Folder> mFolders = new ArrayList<Folder>();
	
	@Override
	protected boolean parseResponse(WBXMLPullParser pp) throws XmlPullParserException, IOException {
		return parseResponse(pp, (byte) 0);
	}
	
	@SuppressWarnings("unchecked")
	public void setFolderArray(ArrayList fld)
	{
		mFolders = fld;		
	}

	protected void processResponseNode(String currentStack, String sstring)
	{
		CallLogger.Log("Processing GETESTIMATE response:" + currentStack + "="+sstring);
	}
}
