package com.fennolix.data.dataobjects;

import android.content.ContentValues;
import android.database.Cursor;

import com.fennolix.libraries.data.DBBase;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * Row object for table ND_CategoryData: links of an item (ObjectID) to a category (CatID =
 * ND_CategoryInfoData._id).
 */
public class ND_CategoryData extends DBBase implements Serializable
{

	private static final long serialVersionUID = 1L;

	public ND_CategoryData()
	{
		// Must match the table name in getCreationScript.
		tableName = "ND_CategoryData";
		columnNames = new String[] { FLD__ID, FLD_CATID, FLD_OBJECTID };
	}

	@Override
	public DBBase newInstance()
	{
		return new ND_CategoryData();
	}

	public static final String FLD__ID = "_id";
	public int _id;
	public static final String FLD_CATID = "CatID";
	public int CatID;
	public static final String FLD_OBJECTID = "ObjectID";
	public String ObjectID;

	public static String getCreationScript()
	{
		// _id INTEGER PRIMARY KEY is the rowid, which SQLite assigns on insert.
		return "CREATE TABLE ND_CategoryData (_id INTEGER PRIMARY KEY,CatID INTEGER,ObjectID TEXT);";
	}

	@Override
	public String toString()
	{
		return String.format("%s", ObjectID);
	}

	@Override
	public boolean loadFromRow(Cursor curs)
	{
		int ndx;
		// Each column is read on its own, so a missing column leaves only that field unchanged.
		try { ndx = curs.getColumnIndex(FLD__ID); _id = curs.getInt(ndx); } catch(Exception e) { }
		try { ndx = curs.getColumnIndex(FLD_CATID); CatID = curs.getInt(ndx); } catch(Exception e) { }
		try { ndx = curs.getColumnIndex(FLD_OBJECTID); ObjectID = curs.getString(ndx); } catch(Exception e) { }
		return true;
	}

	@Override
	public ContentValues saveRowContentMap()
	{
		// _id is never written: SQLite assigns it on insert and an update keeps it.
		ContentValues cv = new ContentValues();
		cv.put(FLD_CATID, CatID);
		if (ObjectID != null) cv.put(FLD_OBJECTID, ObjectID); else cv.putNull(FLD_OBJECTID);
		return cv;
	}

	@Override
	public Hashtable<String,String> getPrimaryKeyValues()
	{
		Hashtable<String,String> cv = new Hashtable<String,String>();
		cv.put(FLD__ID, "" + _id);
		return cv;
	}
}
