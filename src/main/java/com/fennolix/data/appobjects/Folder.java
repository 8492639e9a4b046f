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

import java.util.ArrayList;

public class Folder extends ND_FolderData implements Cloneable {

	public static final String AS_FOLDER_DELETED_ITEMS = "4";
	public static final String AS_FOLDER_DRAFTS = "3";
	private static final long serialVersionUID = -2806506408471471304L;

	@Override
	public DBBase newInstance() {
		return new Folder();
	}
	
	/**
	 * Null unless exactly one row matches.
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
	 * Returns null both when there are no folders and on failure.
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
	 * With bUserSelectable, the Inbox, Calendar and Contacts folders (names compared
	 * case-insensitively against LanguageHelpers) and fixed folders are left out. Failure gives an
	 * empty list, not null.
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
	
	/**
	 * One match is returned directly, and several matches return the last row. An empty result
	 * throws on get(-1) inside the try and ends as null.
	 */
	public static Folder getInboxFolder(SQLiteDatabase db)
	{
		try
		{
			Folder cnt=new Folder();
			String error=""; 
			CallLogger.Log("Attempting to get inbox ");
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
            String qry = "delete from " + obj.getTableName() + " where IsDistingiushed!=1";
            obj.doQuery(db, qry, err);
        }
        catch (Exception ex)
        {
            Log.e("WND-DBG", "Exception cleaning folders:" + ex.getMessage());
        }

    }
	

	/**
	 * True if any enabled folder has this FolderID.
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
	 * Codes 7, 8 and 9 map to Tasks, Calendar and Contacts, and any other number maps to Email. A
	 * null or non-numeric type fails to parse and returns null.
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
	 * A null key is written as SQL NULL, and other keys are quoted with sqlEscapeString. A "0" key
	 * is only logged, then written like any other. An exception stops the remaining folders.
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
