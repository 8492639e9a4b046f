/*
 * Domain object for the pending new-mail notification list, where each row records a message ID
 * and folder ID. Static helpers count the rows, delete all of them, list them newest first, or
 * return the message ID when exactly one is pending.
 */
package com.fennolix.data.appobjects;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fennolix.data.dataobjects.ND_NotificationMailsData;
import com.fennolix.libraries.data.DBBase;

import java.io.Serializable;
import java.util.ArrayList;

public class NotificationMails extends ND_NotificationMailsData implements Serializable {

	@Override
	public DBBase newInstance() {
		return new NotificationMails();
	}
	
	public void copyInternalFields(NotificationMails ct)
	{
		this.tableName=ct.tableName;
		this.columnNames=ct.columnNames;;
	}
	
	public NotificationMails()
	{
	}

	/**
	 * Sets _id to -1 so the object starts with no row id.
	 */
	public NotificationMails(String messageID,String folderID)
	{
		this.FolderID=folderID;
		this.MessageID=messageID;
		this._id=-1;
	}

	/**
	 * Counts every row through the always-true condition, and returns 0 if the query throws.
	 */
	public static int getTotalNewMails(SQLiteDatabase db)
	{
		int nTotal=0;
		try
		{
			NotificationMails obj=new NotificationMails();
			String err="";
			String qry="1=1";

			nTotal=obj.doScalarQuery(db,"count(*)", qry, null, err);
		}
		catch (Exception ex)
		{
			Log.e("WND-DBG","Exception getting new message count:" + ex.getMessage());
		}
		return nTotal;
	}

	/**
	 * Removes every pending entry; failures are only logged.
	 */
	public static void clearNewMails(SQLiteDatabase db)
	{
		try
		{
			NotificationMails obj=new NotificationMails();
			String err="";

			obj.deleteWhere(db,"1=1", err);
		}
		catch (Exception ex)
		{
			Log.e("WND-DBG","Exception deleting new messages:" + ex.getMessage());
		}
	}

	/**
	 * The mails waiting for notification, newest first; empty, never null, when there are none or
	 * the query fails.
	 */
	public static ArrayList<NotificationMails> getFreshMails(SQLiteDatabase db)
	{
		ArrayList<NotificationMails> mails = new ArrayList<NotificationMails>();
		NotificationMails nm = new NotificationMails();
		ArrayList<DBBase> al = nm.loadWhere(db, false, nm.getColumnNames(), null, null, null, null, "_id DESC", null, "");
		for (int i = 0; al != null && i < al.size(); i++)
			mails.add((NotificationMails) al.get(i));
		return mails;
	}

	/**
	 * Returns the MessageID only when exactly one mail is pending. Zero, several or an exception
	 * give null.
	 */
	public static String getSingleNewMail(SQLiteDatabase db)
	{
		try
		{
			NotificationMails msg=new NotificationMails();
			String error=""; 
			ArrayList<DBBase> al=msg.loadWhere(db, false, msg.getColumnNames(), "1=1", null, null, null, null, null, error);
			if (al!=null && al.size()==1)
			{
				NotificationMails nm=(NotificationMails) al.get(0); 
				return nm.MessageID;
			}
		}
		catch (Exception ex)
		{
		}
		return null;
	}


}
