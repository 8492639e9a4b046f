package com.fennolix.data.dataobjects;

import android.content.ContentValues;
import android.database.Cursor;

import com.fennolix.libraries.data.DBBase;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * Row object for table ND_BLOBData: large texts of mails, events, contacts and tasks, kept in the
 * separate blob database. The text itself lives in the FTS table of the same name + "_FTS", whose
 * rowid is this _id.
 */
public class ND_BLOBData extends DBBase implements Serializable
{

	private static final long serialVersionUID = 1L;

	public ND_BLOBData()
	{
		// Must match the table name in getCreationScript.
		tableName = "ND_BLOBData";
		columnNames = new String[] { FLD__ID, FLD_OBJECTID, FLD_OBJECTTYPE, FLD_LENGTH, FLD_SORTCOLUMN };
	}

	@Override
	public DBBase newInstance()
	{
		return new ND_BLOBData();
	}

	public static final String FLD__ID = "_id";
	public int _id;
	public static final String FLD_OBJECTID = "ObjectID";
	public String ObjectID;
	public static final String FLD_OBJECTTYPE = "ObjectType";
	public int ObjectType;
	public static final String FLD_LENGTH = "Length";
	public int Length;
	public static final String FLD_SORTCOLUMN = "SortColumn";
	public String SortColumn;

	public static String getCreationScript()
	{
		// _id INTEGER PRIMARY KEY is the rowid, which SQLite assigns on insert.
		return "CREATE TABLE ND_BLOBData (_id INTEGER PRIMARY KEY,ObjectID TEXT,ObjectType INTEGER,Length INTEGER,SortColumn TEXT);";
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
		try { ndx = curs.getColumnIndex(FLD_OBJECTID); ObjectID = curs.getString(ndx); } catch(Exception e) { }
		try { ndx = curs.getColumnIndex(FLD_OBJECTTYPE); ObjectType = curs.getInt(ndx); } catch(Exception e) { }
		try { ndx = curs.getColumnIndex(FLD_LENGTH); Length = curs.getInt(ndx); } catch(Exception e) { }
		try { ndx = curs.getColumnIndex(FLD_SORTCOLUMN); SortColumn = curs.getString(ndx); } catch(Exception e) { }
		return true;
	}

	@Override
	public ContentValues saveRowContentMap()
	{
		// _id is never written: SQLite assigns it on insert and an update keeps it.
		ContentValues cv = new ContentValues();
		if (ObjectID != null) cv.put(FLD_OBJECTID, ObjectID); else cv.putNull(FLD_OBJECTID);
		cv.put(FLD_OBJECTTYPE, ObjectType);
		cv.put(FLD_LENGTH, Length);
		if (SortColumn != null) cv.put(FLD_SORTCOLUMN, SortColumn); else cv.putNull(FLD_SORTCOLUMN);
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
