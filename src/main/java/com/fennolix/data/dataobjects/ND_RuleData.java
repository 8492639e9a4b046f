package com.fennolix.data.dataobjects;

import android.content.ContentValues;
import android.database.Cursor;

import com.fennolix.libraries.data.DBBase;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * Row object for table ND_RuleData: rules of the notification rule list (Rule). Conditions and
 * actions are kept in ND_RuleConditionData and ND_RuleActionData, joined by RuleID.
 */
public class ND_RuleData extends DBBase implements Serializable
{

	private static final long serialVersionUID = 1L;

	public ND_RuleData()
	{
		// Must match the table name in getCreationScript.
		tableName = "ND_RuleData";
		columnNames = new String[] { FLD__ID, FLD_RULEID, FLD_RULENAME, FLD_RULEDESCRIPTION, FLD_SEQUENCE, FLD_ISACTIVE };
	}

	@Override
	public DBBase newInstance()
	{
		return new ND_RuleData();
	}

	public static final String FLD__ID = "_id";
	public int _id;
	public static final String FLD_RULEID = "RuleID";
	public int RuleID;
	public static final String FLD_RULENAME = "RuleName";
	public String RuleName;
	public static final String FLD_RULEDESCRIPTION = "RuleDescription";
	public String RuleDescription;
	public static final String FLD_SEQUENCE = "Sequence";
	public int Sequence;
	public static final String FLD_ISACTIVE = "IsActive";
	public boolean IsActive;

	public static String getCreationScript()
	{
		// _id INTEGER PRIMARY KEY is the rowid, which SQLite assigns on insert.
		return "CREATE TABLE ND_RuleData (_id INTEGER PRIMARY KEY,RuleID INTEGER,RuleName TEXT,RuleDescription TEXT,Sequence INTEGER,IsActive INTEGER);";
	}

	@Override
	public String toString()
	{
		return String.format("%s", RuleName);
	}

	@Override
	public boolean loadFromRow(Cursor curs)
	{
		int ndx;
		// Each column is read on its own, so a missing column leaves only that field unchanged.
		try { ndx = curs.getColumnIndex(FLD__ID); _id = curs.getInt(ndx); } catch(Exception e) { }
		try { ndx = curs.getColumnIndex(FLD_RULEID); RuleID = curs.getInt(ndx); } catch(Exception e) { }
		try { ndx = curs.getColumnIndex(FLD_RULENAME); RuleName = curs.getString(ndx); } catch(Exception e) { }
		try { ndx = curs.getColumnIndex(FLD_RULEDESCRIPTION); RuleDescription = curs.getString(ndx); } catch(Exception e) { }
		try { ndx = curs.getColumnIndex(FLD_SEQUENCE); Sequence = curs.getInt(ndx); } catch(Exception e) { }
		try { ndx = curs.getColumnIndex(FLD_ISACTIVE); IsActive = curs.getInt(ndx) == 1; } catch(Exception e) { }
		return true;
	}

	@Override
	public ContentValues saveRowContentMap()
	{
		// _id is never written: SQLite assigns it on insert and an update keeps it.
		ContentValues cv = new ContentValues();
		cv.put(FLD_RULEID, RuleID);
		if (RuleName != null) cv.put(FLD_RULENAME, RuleName); else cv.putNull(FLD_RULENAME);
		if (RuleDescription != null) cv.put(FLD_RULEDESCRIPTION, RuleDescription); else cv.putNull(FLD_RULEDESCRIPTION);
		cv.put(FLD_SEQUENCE, Sequence);
		cv.put(FLD_ISACTIVE, IsActive);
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
