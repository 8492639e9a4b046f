/*
 * Turns a FolderSync response into updates of a Folder list supplied by the caller. setFolderArray
 * is meant to be called before parsing: it installs the list, finds the folder named as the
 * localized inbox, and treats an empty list as a fresh account. Without that call the list is
 * empty, no inbox is known and every Add is only cached. As the base parser reports each node,
 * processResponseNode gathers an Add's ServerId, ParentId and DisplayName. On the Add's Type it
 * either appends a new Folder (fresh list) or matches the Add to an existing Folder by parent and
 * name, caching those whose parent is not matched yet.
 */
package com.fennolix.activesync;

import com.fennolix.data.appobjects.Folder;
import com.fennolix.helpers.language.LanguageHelpers;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.wbxml.WBXMLPullParser;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class ASResponseFolderSync extends ActiveSyncResponseBase {

	public int mStatus = -1;
	/**
	 * After setFolderArray this is the caller's own list object, so appended folders and resolved
	 * server ids land directly in it.
	 */
	ArrayList<Folder> mFolders = new ArrayList<Folder>();

	/**
	 * True only when setFolderArray received an empty list; then every Add becomes a new Folder
	 * instead of being matched against existing ones.
	 */
	boolean bNewFolderList = false;
	/**
	 * Its ParentFolderID stands in for the parent of server root folders (ParentId "0"); while it
	 * is null every match attempt fails and each Add is cached.
	 */
	Folder inBoxFolder = null;
	
	@Override
	protected boolean parseResponse(WBXMLPullParser pp) throws XmlPullParserException, IOException {
		return parseResponse(pp, (byte) 14);
	}
	
	@SuppressWarnings("unchecked")
	public void setFolderArray(ArrayList fld)
	{
		if(fld.size() == 0)
		{
			bNewFolderList = true;
		}
		mFolders = fld;
		inBoxFolder = null;
		for(int i=0;i<mFolders.size();i++)
		{
			// Each folder in the list must have a non-null Name here, since equals is called on
			// it.
			if(mFolders.get(i).Name.equals(LanguageHelpers.getInboxName()))
			{
				inBoxFolder = mFolders.get(i);
				break;
			}
		}
	}

	// Handles added folders and the SyncKey
	
	String currFolderID = null;
    String currParentFolderID = null;
    String currName = null;
    public String syncKey = null;
	/**
	 * Relies on an Add's ServerId, ParentId and DisplayName arriving before its Type, which closes
	 * the Add; the three are then cleared so a field missing from the next Add stays null instead
	 * of reusing the previous value.
	 */
	protected void processResponseNode(String currentStack, String sstring)
	{
		CallLogger.Log("Folder Sync Response:" + currentStack + "="+sstring);
		
		if(currentStack.equals("FolderSync/Changes/Add/ServerId"))
		{
			currFolderID = sstring;
		}
		else if(currentStack.equals("FolderSync/SyncKey"))
		{
			syncKey = sstring;
		}
		else if(currentStack.equals("FolderSync/Changes/Add/Type") && mFolders!=null)
		{
			// this is a new folder
			FolderInfo fi = new FolderInfo();
			fi.FolderID = currFolderID;
			fi.FolderName = currName;
			fi.FolderType = sstring;
			fi.ParentID = currParentFolderID;
			if(!bNewFolderList)
				resolveOrCacheFolderInformation(fi);
			else
				addFolderInfo(fi);
			currFolderID = null;
	        currParentFolderID = null;
	        currName = null;			
		}
	     else if(currentStack.equals("FolderSync/Changes/Add/ParentId"))
	     {
	    	 currParentFolderID = sstring;
	     }
	     else if(currentStack.equals("FolderSync/Changes/Add/DisplayName"))
	     {
	    	 currName = sstring;
	     }
	     
	}
	
	/**
	 * Adds whose parent could not be matched yet; they are retried each time another Add is
	 * matched.
	 */
	protected ArrayList<FolderInfo> mCachedFolderInfos = new ArrayList<FolderInfo>();
	
	private void addFolderInfo(FolderInfo fi)
	{
		Folder fld = new Folder();
		fld.AccountID = "Exchange Mail";
		fld.ASFolderID = fi.FolderID;
		fld.ASFolderType = fi.FolderType;
		fld.ParentFolderID = fi.ParentID;
		fld.ASSyncKey = null;
		fld.DistingiushedName = fi.FolderName;
		fld.FolderChangeKey = null;
		// The server id doubles as local id and path, so a later Add whose ParentId names this
		// folder finds it through ASFolderID.
		fld.FolderID = fld.ASFolderID;
		fld.FolderType = getFolderType(fi.FolderType);
		fld.IsDistingiushed = false;
		fld.IsEnabled = false;
		fld.IsFixed = false;
		fld.Name = fi.FolderName;
		fld.Path = fi.FolderID;
		mFolders.add(fld);
	}
	
	/**
	 * Any type string outside the four groups below, e.g. "1", yields null.
	 */
	private String getFolderType(String sclas)
	{
		if(sclas.equals("2") || sclas.equals("12")||sclas.equals("3")||sclas.equals("4")||sclas.equals("5"))
			sclas = "IPF.Note";
		else if(sclas.equals("8")||sclas.equals("13"))
			sclas = "IPF.Appointment";
		else if(sclas.equals("9")||sclas.equals("14"))
			sclas = "IPF.Contact";
		else if(sclas.equals("7")||sclas.equals("15"))
			sclas = "IPF.Task";
		else
			sclas = null;
		return sclas;	
	}
	
	private void resolveOrCacheFolderInformation(FolderInfo fi)
	{
		if(!resolveFolderInfo(fi))
		{
			mCachedFolderInfos.add(fi);
		}
		else
		{
			// we have an update. New folders get resolved against this
			// check if any of the current folder resolves cached folders
			// and all its inbetween parents
			for(int i=0;i<mCachedFolderInfos.size();)
			{
				FolderInfo fld = mCachedFolderInfos.get(i);
				if(resolveFolderInfo(fld))
				{
					// we have another folder resolved. remove it.
					mCachedFolderInfos.remove(fld);
					// and reset our counter
					i = 0;
				}
				else
				{
					i++;
				}
			}
		}
		
		CallLogger.Log("Folders left to resolve : "+ mCachedFolderInfos.size());
	}
	
	private boolean resolveFolderInfo(FolderInfo fi)
	{
		if(inBoxFolder == null)
		{
			CallLogger.Log("WARNING : Inbox folder not found.");
			return false;
		}
		
		java.lang.String ParentFolderID = null;
		// ParentID must be non-null; "0" marks a server root folder.
		if(!fi.ParentID.equals("0"))
		{
			// The parent is looked up by server id, but children store the parent's local
			// FolderID, which is what the second loop compares.
			for(int i=0;i<mFolders.size();i++)
			{
				Folder fld = mFolders.get(i);
				if(fld.ASFolderID != null)
				{
					if(fld.ASFolderID.equals(fi.ParentID))
					{
						ParentFolderID = fld.FolderID;
						break;
					}
				}
			}
		}
		else
		{
			// this is a root folder, sharing the inbox's parent
			ParentFolderID = inBoxFolder.ParentFolderID;
		}
		
		// A root folder whose inbox parent is null continues with ParentFolderID null; then only
		// folders whose own ParentFolderID is null are candidates.
		if(ParentFolderID != null || fi.ParentID.equals("0"))
		{
			// we have a parent resolved, look for our child now
			for(int i=0;i<mFolders.size();i++)
			{
				Folder fld = mFolders.get(i);
				if((fld.ParentFolderID != null && ParentFolderID != null && fld.ParentFolderID.equals(ParentFolderID))
					|| (fld.ParentFolderID == null && inBoxFolder.ParentFolderID == null && ParentFolderID == null))
				{
					// The first folder under that parent with the same Name wins, so with
					// duplicate names under one parent the earlier folder takes the server ids.
					if(fld.Name != null && fld.Name.equals(fi.FolderName))
					{
						// we have resolve our child folder
						fld.ASFolderID = fi.FolderID;
						fld.ASFolderType = fi.FolderType;
						fld.ASParentFolderID = fi.ParentID;
						CallLogger.Log("Resolved folder "+fi.FolderName);
						return true;
					}
				}
			}
		}		
		
		return false;
	}
	
    /**
     * Holds one Add's fields until they are turned into, or matched to, a Folder.
     */
    public class FolderInfo
    {
    	String FolderID;
    	String FolderName;
    	String FolderType;
    	String ParentID;
    }
	
	
}
