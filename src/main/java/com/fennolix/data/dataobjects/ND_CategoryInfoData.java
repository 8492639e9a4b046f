package com.fennolix.data.dataobjects;

import android.content.ContentValues;
import android.database.Cursor;

import com.fennolix.libraries.data.DBBase;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * Row object for table ND_CategoryInfoData: categories (CategoryInfo): name and colour. Items
 * refer to them by _id in their CatIDs lists.
 */
public class ND_CategoryInfoData extends DBBase implements Serializable
{

	private static final long serialVersionUID = 1L;

	public ND_CategoryInfoData()
	{
		// Must match the table name in getCreationScript.
		tableName = "ND_CategoryInfoData";
		columnNames = new String[] { FLD__ID, FLD_CATNAME, FLD_CATCOLOR };
	}

	@Override
	public DBBase newInstance()
	{
		return new ND_CategoryInfoData();
	}

	public static final String FLD__ID = "_id";
	public int _id;
	public static final String FLD_CATNAME = "CatName";
	public String CatName;
	public static final String FLD_CATCOLOR = "CatColor";
	public int CatColor;

	public static String getCreationScript()
	{
		// _id INTEGER PRIMARY KEY is the rowid, which SQLite assigns on insert.
		return "CREATE TABLE ND_CategoryInfoData (_id INTEGER PRIMARY KEY,CatName TEXT,CatColor INTEGER);";
	}

	@Override
	public String toString()
	{
		return String.format("%s", CatName);
	}

	@Override
	public boolean loadFromRow(Cursor curs)
	{
		int ndx;
		// Each column is read on its own, so a missing column leaves only that field unchanged.
		try { ndx = curs.getColumnIndex(FLD__ID); _id = curs.getInt(ndx); } catch(Exception e) { }
		try { ndx = curs.getColumnIndex(FLD_CATNAME); CatName = curs.getString(ndx); } catch(Exception e) { }
		try { ndx = curs.getColumnIndex(FLD_CATCOLOR); CatColor = curs.getInt(ndx); } catch(Exception e) { }
		return true;
	}

	@Override
	public ContentValues saveRowContentMap()
	{
		// _id is never written: SQLite assigns it on insert and an update keeps it.
		ContentValues cv = new ContentValues();
		if (CatName != null) cv.put(FLD_CATNAME, CatName); else cv.putNull(FLD_CATNAME);
		cv.put(FLD_CATCOLOR, CatColor);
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
