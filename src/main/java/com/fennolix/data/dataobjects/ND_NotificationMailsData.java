/*
 * Maps rows of the ND_NotificationMailsData table, each pairing a MessageID with a FolderID, to
 * public fields and back. The constructor sets the table name and column list, loadFromRow fills
 * the fields from a cursor, saveRowContentMap builds the map for writing, and getPrimaryKeyValues
 * gives _id as the key.
 */
package com.fennolix.data.dataobjects;

import android.content.ContentValues;
import android.database.Cursor;

import com.fennolix.libraries.data.DBBase;

import java.io.Serializable;
import java.util.Hashtable;

public class ND_NotificationMailsData extends DBBase implements Serializable
{

	private static final long serialVersionUID = 1L;
	public static final String FLD__ID = "_id";
	public static final String FLD_MESSAGEID = "MessageID";
	public static final String FLD_FOLDERID = "FolderID";

	public ND_NotificationMailsData()
	{
		// Must match the table name written in getCreationScript.
		tableName = "ND_NotificationMailsData";
		columnNames = new String[] { FLD__ID, FLD_MESSAGEID, FLD_FOLDERID };
	}

	@Override
	public DBBase newInstance()
	{
		return new ND_NotificationMailsData();
	}

	public int _id;
	public String MessageID;
	public String FolderID;

	/**
	 * Get a sql statement to Create the table
	 * 
	 * @return the Create table statement
	 */
	public static String getCreationScript()
	{
		return "CREATE TABLE ND_NotificationMailsData (_id INTEGER PRIMARY KEY," + FLD_MESSAGEID + " TEXT," + FLD_FOLDERID + " TEXT);";
	}

	@Override
	public String toString()
	{
		// A null MessageID is formatted as the text null.
		return String.format("%s", MessageID);
	}

	@Override
	public boolean loadFromRow(Cursor curs)
	{
		int ndx = 0;

		try
		{
			ndx = curs.getColumnIndex(FLD__ID);
			_id = curs.getInt(ndx);
		}
		catch (Exception ex)
		{
		}

		try
		{
			ndx = curs.getColumnIndex(FLD_MESSAGEID);
			MessageID = curs.getString(ndx);
		}
		catch (Exception ex)
		{
		}

		try
		{
			ndx = curs.getColumnIndex(FLD_FOLDERID);
			FolderID = curs.getString(ndx);
		}
		catch (Exception ex)
		{
		}

		// Always returns true; a column that fails to read keeps its previous field value.
		return true;
	}

	@Override
	public ContentValues saveRowContentMap()
	{
		// _id is left out so SQLite assigns it on insert, and null strings are written as explicit
		// NULLs.
		ContentValues cv = new ContentValues();

		if (MessageID != null)
			cv.put(FLD_MESSAGEID, MessageID);
		else
			cv.putNull(FLD_MESSAGEID);

		if (FolderID != null)
			cv.put(FLD_FOLDERID, FolderID);
		else
			cv.putNull(FLD_FOLDERID);

		return cv;
	}

	@Override
	public Hashtable<String, String> getPrimaryKeyValues()
	{
		Hashtable<String, String> cv = new Hashtable<String, String>();
		// _id becomes its decimal text, so an unset _id gives "0".
		cv.put(FLD__ID, "" + _id);

		return cv;
	}
}
