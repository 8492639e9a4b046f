package com.fennolix.activesync;

import com.fennolix.data.appobjects.Folder;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.wbxml.WBXMLPullParser;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Handler for a Ping response: the status, the heartbeat the server asks for (status 5) and the
 * ids of the folders that hold changes (status 2).
 */
public class ASResponsePing extends ActiveSyncResponseBase {

	public int mStatus = -1;
	public int mHeartBeat = -1;
	
	protected ArrayList<String> mChangedFolderIDs = new ArrayList<String>();
	
	@Override
	protected boolean parseResponse(WBXMLPullParser pp) throws XmlPullParserException, IOException {
		return parseResponse(pp, (byte) 13);
	}
	
	protected void processResponseNode(String currentStack, String sstring)
	{
		CallLogger.Log("Processing PING response:" + currentStack + "=" + sstring);
		
		if (currentStack.equals("Ping/Status"))
		{
			mStatus = parseInt(sstring);
		}
		else if (currentStack.equals("Ping/HeartbeatInterval"))
		{
			mHeartBeat = parseInt(sstring);
		}
		else if (currentStack.equals("Ping/Folders/Folder"))
		{
			mChangedFolderIDs.add(sstring);
		}
	}
	
	/**
	 * The folders of flds that the response named; empty when it named none.
	 */
	public ArrayList<Folder> getChangedFolders(ArrayList<Folder> flds)
	{
		ArrayList<Folder> changed = new ArrayList<Folder>();
		
		if (flds != null)
		{
			for (int i = 0; i < flds.size(); i++)
			{
				if (mChangedFolderIDs.contains(flds.get(i).ASFolderID))
					changed.add(flds.get(i));
			}
		}
		
		return changed;
	}
	
	private static int parseInt(String sval)
	{
		try
		{
			return Integer.parseInt(sval.trim());
		}
		catch (Exception e)
		{
			return -1;
		}
	}
}
