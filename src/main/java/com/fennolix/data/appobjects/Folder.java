/*
 * Domain object for a mail-store folder, with static queries over the folders table and
 * per-instance display data that is never stored. getFolderArrayWithLevels loads every folder,
 * sorts by name and walks the ParentFolderID links so that each folder's Level is its depth.
 * updateCounts fills the message counts that getNameWithCounts shows. Other methods find a folder
 * by _id, FolderID or the localised inbox name, list enabled folders, find the folders with the
 * latest mail, and write sync keys back row by row.
 */
package com.fennolix.data.appobjects;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fennolix.data.dataobjects.ND_FolderData;
import com.fennolix.exchange.ExchangeServiceBinding;
import com.fennolix.helpers.language.LanguageHelpers;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.servicemanager.IntWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

public class Folder extends ND_FolderData implements Cloneable {

	public static final String AS_FOLDER_DELETED_ITEMS = "4";
	public static final String AS_FOLDER_DRAFTS = "3";
	private static final long serialVersionUID = -2806506408471471304L;

	@Override
	public DBBase newInstance() {
		return new Folder();
	}

	/**
	 * Depth in the folder tree, set by getFolderArrayWithLevels; not stored.
	 */
	public int Level = 0;
	// Message counts, set by updateCounts; -1 until then.
	protected int mTotalCount = -1;
	protected int mUnreadCount = -1;

	public void updateCounts(SQLiteDatabase db)
	{
		IntWrapper nTotal = new IntWrapper(-1);
		IntWrapper nUnread = new IntWrapper(-1);
		// When getMessageCounts reports failure, the counts keep their previous values, which are
		// -1 before the first success.
		if (MailMessage.getMessageCounts(db, FolderID, nTotal, nUnread))
		{
			mTotalCount = nTotal.Value;
			mUnreadCount = nUnread.Value;
		}
	}

	/**
	 * The name with the unread and total counts once updateCounts has run, e.g. "Inbox (2/10)".
	 */
	public String getNameWithCounts()
	{
		if (mTotalCount < 0)
			return Name;
		return Name + " (" + mUnreadCount + "/" + mTotalCount + ")";
	}

	/**
	 * All folders in tree order (each folder followed by its subfolders, by name), with Level set
	 * from the ParentFolderID chain. Filtered folders still give their subfolders' levels. Null
	 * when there are no folders.
	 */
	public static ArrayList<Folder> getFolderArrayWithLevels(SQLiteDatabase db, boolean bMailOnly, boolean bEnabledOnly)
	{
		ArrayList<Folder> all = getFolderArray(db);
		if (all == null)
			return null;
		// Sorting first means the recursive walk emits siblings in case-insensitive name order;
		// String.valueOf turns a null Name into "null" for the comparison.
		Collections.sort(all, new Comparator<Folder>() {
			public int compare(Folder f1, Folder f2) {
				return String.valueOf(f1.Name).compareToIgnoreCase(String.valueOf(f2.Name));
			}
		});
		// A folder is a root at level 0 when its parent is null or is not among the loaded
		// folders. For example, Inbox whose parent is absent gets level 0 and its child Work gets
		// 1. Folders whose parent chain never reaches such a root are not visited.
		HashSet<String> ids = new HashSet<String>();
		for (int i = 0; i < all.size(); i++)
			ids.add(all.get(i).FolderID);
		ArrayList<Folder> out = new ArrayList<Folder>();
		for (int i = 0; i < all.size(); i++)
		{
			Folder fld = all.get(i);
			if (fld.ParentFolderID == null || !ids.contains(fld.ParentFolderID))
				addFolderTree(fld, 0, all, out, bMailOnly, bEnabledOnly);
		}
		return out;
	}

	/**
	 * Sets Level before the filter check and recurses whatever the filter decides. Each call
	 * rescans the whole list for children, and the child != fld guard stops a folder that names
	 * itself as parent from recursing into itself.
	 */
	private static void addFolderTree(Folder fld, int level, ArrayList<Folder> all, ArrayList<Folder> out, boolean bMailOnly, boolean bEnabledOnly)
	{
		fld.Level = level;
		// A null FolderType counts as mail, as does any type starting "IPF.Note", such as
		// "IPF.Note.Custom".
		boolean bMail = fld.FolderType == null || fld.FolderType.startsWith("IPF.Note");
		if ((!bMailOnly || bMail) && (!bEnabledOnly || fld.IsEnabled))
			out.add(fld);
		for (int i = 0; fld.FolderID != null && i < all.size(); i++)
		{
			Folder child = all.get(i);
			if (child != fld && fld.FolderID.equals(child.ParentFolderID))
				addFolderTree(child, level + 1, all, out, bMailOnly, bEnabledOnly);
		}
	}

	/**
	 * The folders that most recently received mail, latest first, at most max of them.
	 */
	public static ArrayList<Folder> getLastFolders(SQLiteDatabase db, int max)
	{
		ArrayList<Folder> flds = new ArrayList<Folder>();
		MailMessage msg = new MailMessage();
		// Groups messages by folder, ordering the groups by each one's newest ReceivedOn and
		// limiting to max. Folders missing from the folder table are dropped below, so fewer than
		// max may come back.
		ArrayList<DBBase> al = msg.loadWhere(db, false, new String[] { "FolderID" }, "FolderID IS NOT NULL", null, "FolderID", null, "MAX(ReceivedOn) DESC", "" + max, "");
		for (int i = 0; al != null && i < al.size(); i++)
		{
			Folder fld = getFolderForFolderID(db, ((MailMessage) al.get(i)).FolderID);
			if (fld != null)
				flds.add(fld);
		}
		return flds;
	}
	
	/**
	 * Returns a folder only when exactly one row has that _id; otherwise, or on an exception, it
	 * returns null.
	 */
	public static Folder getFolderForID(SQLiteDatabase db,long iFolder)
	{
		try
		{
			Folder cnt=new Folder();
			String error=""; 
			ArrayList<DBBase> al=cnt.loadWhere(db, false, cnt.getColumnNames(), "_id=?", new String[] {"" + iFolder}, null, null, null, null, error);
			if (al!=null && al.size()==1)
			{
				return (Folder) al.get(0);
			}
		}
		catch (Exception e)
		{
			
		}
		return null;
	}
	
	
	public static Folder getFolderForFolderID(SQLiteDatabase db, String Fid)
	{
		try
		{
			Folder cnt=new Folder();
			String error=""; 
			ArrayList<DBBase> al=cnt.loadWhere(db, false, cnt.getColumnNames(), "FolderID=?", new String[] {"" + Fid}, null, null, null, null, error);
			if (al!=null && al.size()==1)
			{
				return (Folder) al.get(0);
			}
		}
		catch (Exception e)
		{
			
		}
		return null;
	}
	

	/**
	 * Returns null, not an empty list, when no folders exist or the query throws.
	 */
	public static ArrayList<Folder> getFolderArray(SQLiteDatabase db)
	{
		try
		{
			Folder cnt=new Folder();
			String error=""; 
			ArrayList<DBBase> al=cnt.loadWhere(db, false, cnt.getColumnNames(), null, null, null, null, null, null, error);
			if (al!=null && al.size()>0)
			{
				ArrayList<Folder> fldrs=new ArrayList<Folder>();
				for (int i=0; i<al.size();i++)
				{
					fldrs.add((Folder) al.get(i));
				}
				return fldrs;
			}
		}
		catch (Exception e)
		{
			
		}
		return null;
	}
	
	
	public static ArrayList<Folder> getEnabledFolders(SQLiteDatabase db)
	{
		return getEnabledFolders(db,false);
	}
	
	/**
	 * With bUserSelectable, a folder named like the inbox takes the else branch and is kept. Any
	 * other folder is kept only if it is neither the calendar nor the contacts folder and is not
	 * fixed. An exception, such as a null Name, turns the whole result into an empty list.
	 */
	public static ArrayList<Folder> getEnabledFolders(SQLiteDatabase db,boolean bUserSelectable)
	{
		try
		{
			Folder cnt=new Folder();
			String error=""; 
			ArrayList<DBBase> al=cnt.loadWhere(db, false, cnt.getColumnNames(), "IsEnabled=?", new String[] {"1"}, null, null, null, null, error);
			if (al!=null && al.size()>0)
			{
				ArrayList<Folder> fldrs=new ArrayList<Folder>();
				for (int i=0; i<al.size();i++)
				{
					Folder fldr=((Folder)al.get(i));
					if (bUserSelectable && !fldr.Name.equalsIgnoreCase(LanguageHelpers.getInboxName()))
					{
						if (!fldr.Name.equalsIgnoreCase(LanguageHelpers.getCalendarName()) && !fldr.Name.equalsIgnoreCase(LanguageHelpers.getContactsName()) && fldr.IsFixed==false)
						{
							fldrs.add((Folder) al.get(i));
						}
					}
					else
					{
						fldrs.add((Folder) al.get(i));
					}
				}
				return fldrs;
			}
		}
		catch (Exception e)
		{
			
		}
		return new ArrayList<Folder>();
	}
	
	public static Folder getInboxFolder(SQLiteDatabase db)
	{
		try
		{
			Folder cnt=new Folder();
			String error=""; 
			CallLogger.Log("Attempting to get inbox ");
			// Compares the lower-cased DistingiushedName with the localised inbox name. Several
			// matches return the last one; an empty result throws on get(-1) inside the try and
			// ends in null.
			ArrayList<DBBase> al=cnt.loadWhere(db, false, cnt.getColumnNames(), "lower(DistingiushedName)=?", new String[] {LanguageHelpers.getInboxName().toLowerCase() }, null, null, null, null, error);
			if (al!=null && al.size()==1)
			{
				CallLogger.Log("Inbox query returned one folder " + ((Folder)al.get(0)).DistingiushedName );
				return (Folder) al.get(0);
			}
			else if (al!=null)
			{
				CallLogger.Log("Inbox query returned Count :" + al.size()) ;
				return (Folder) al.get(al.size()-1);
			}
			else
			{
				CallLogger.Log("Inbox query returned NULL") ;

			}
		}
		catch (Exception e)
		{
			
		}
		return null;
	}

	//Clear folders other than inbox
	public static void clearFoldersOtherThanInbox(SQLiteDatabase db)
    {

        try
        {
            Folder obj = new Folder();
            String err = "";
            // Rows whose IsDistingiushed is NULL are kept as well, because NULL!=1 is not true in
            // SQL.
            String qry = "delete from " + obj.getTableName() + " where IsDistingiushed!=1";
            obj.doQuery(db, qry, err);
        }
        catch (Exception ex)
        {
            Log.e("WND-DBG", "Exception cleaning folders:" + ex.getMessage());
        }

    }
	

	/**
	 * True when at least one enabled folder has the given FolderID. A null parentFolderId or a
	 * failed query gives false.
	 */
	public static boolean isWatchedFolder(Context ctx,ExchangeServiceBinding.FolderIdType parentFolderId) 
	{
		SQLiteDatabase db=BaseServiceProvider.getDatabase(ctx, true);
		try
		{
			Folder cnt=new Folder();
			String error=""; 
			ArrayList<DBBase> al=cnt.loadWhere(db, false, cnt.getColumnNames(), "IsEnabled=1 AND FolderID=?", new String[] {parentFolderId.Id}, null, null, null, null, error);
			if (al!=null && al.size()>=1)
			{
				return true;
			}
		}
		catch (Exception e)
		{
			
		}

		return false;
	}


	/**
	 * Maps ASFolderType 7, 8 and 9 to names and any other integer to "Email". A null or
	 * non-numeric value fails to parse and returns null.
	 */
	public String getASFolderTypeString()
	{
		String s = null;

		try
		{
			switch (Integer.parseInt(this.ASFolderType))
			{
			case 7:
				s="Tasks";
				break;
			case 8:
				s="Calendar";
				break;
			case 9:
				s="Contacts";
				break;

			default:
				s="Email";
			}
		}
		catch (Exception ex)
		{

		}
		return s;

	}

	/**
	 * Writes each folder's ASSyncKey to its row by _id, storing SQL NULL for a null key and an
	 * escaped literal otherwise. An exception stops the remaining folders, and a null list writes
	 * nothing.
	 */
	public static void updateSyncKeys(SQLiteDatabase db, ArrayList<Folder> flds)
	{
		try
		{
			for (int i=0; flds!=null && i<flds.size();i++)
			{
				Folder fldr=flds.get(i);

				if ("0".equals(fldr.ASSyncKey))
				{
					CallLogger.Log("Sync Key reset!");
				}

				String err="";
				String qry;
				if (fldr.ASSyncKey==null)
				{
					qry="update " + fldr.getTableName() + " set ASSynckey=NULL where _id=" + fldr._id;
				}
				else
				{
					qry="update " + fldr.getTableName() + " set ASSynckey=" + DatabaseUtils.sqlEscapeString(fldr.ASSyncKey) + " where _id=" + fldr._id;
				}

				fldr.doQuery(db, qry, err);
			}
		}
		catch (Exception e)
		{

		}
	}

}
