/*
 * Maps one rule-action row between Java fields and SQLite. The constructor fixes the table name
 * and column list, loadFromRow fills the public fields from the current cursor row, and
 * saveRowContentMap turns them back into ContentValues. getPrimaryKeyValues names the row by its
 * _id alone, so RuleID and Sequence are plain data columns here.
 */
package com.fennolix.data.dataobjects;

import android.content.ContentValues;
import android.database.Cursor;

import com.fennolix.libraries.data.DBBase;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * Row object for table ND_RuleActionData: actions of a rule (RuleAction), joined to ND_RuleData by
 * RuleID and ordered by Sequence.
 */
public class ND_RuleActionData extends DBBase implements Serializable
{

	private static final long serialVersionUID = 1L;

	public ND_RuleActionData()
	{
		tableName = "ND_RuleActionData";
		// The order matches the CREATE TABLE script, _id included, even though saveRowContentMap
		// never writes _id.
		columnNames = new String[] { FLD__ID, FLD_RULEID, FLD_SEQUENCE, FLD_ACTIONTYPE, FLD_ACTIONPARAMINT1, FLD_ACTIONPARAMINT2, FLD_ACTIONPARAMSTRING1 };
	}

	@Override
	public DBBase newInstance()
	{
		// Returns an empty row of this type, not a copy: ints are 0 and strings null until
		// loadFromRow or the caller sets them.
		return new ND_RuleActionData();
	}

	public static final String FLD__ID = "_id";
	public int _id;
	public static final String FLD_RULEID = "RuleID";
	public int RuleID;
	public static final String FLD_SEQUENCE = "Sequence";
	public int Sequence;
	public static final String FLD_ACTIONTYPE = "ActionType";
	public String ActionType;
	public static final String FLD_ACTIONPARAMINT1 = "ActionParamInt1";
	public int ActionParamInt1;
	public static final String FLD_ACTIONPARAMINT2 = "ActionParamInt2";
	public int ActionParamInt2;
	public static final String FLD_ACTIONPARAMSTRING1 = "ActionParamString1";
	public String ActionParamString1;

	public static String getCreationScript()
	{
		// _id INTEGER PRIMARY KEY is the rowid, which SQLite assigns on insert.
		return "CREATE TABLE ND_RuleActionData (_id INTEGER PRIMARY KEY,RuleID INTEGER,Sequence INTEGER,ActionType TEXT,ActionParamInt1 INTEGER,ActionParamInt2 INTEGER,ActionParamString1 TEXT);";
	}

	@Override
	public String toString()
	{
		// String.format turns a null ActionType into the text "null" rather than throwing.
		return String.format("%s", ActionType);
	}

	@Override
	public boolean loadFromRow(Cursor curs)
	{
		int ndx;
		// Each column is read on its own, so a missing column leaves only that field unchanged.
		try { ndx = curs.getColumnIndex(FLD__ID); _id = curs.getInt(ndx); } catch(Exception e) { }
		try { ndx = curs.getColumnIndex(FLD_RULEID); RuleID = curs.getInt(ndx); } catch(Exception e) { }
		try { ndx = curs.getColumnIndex(FLD_SEQUENCE); Sequence = curs.getInt(ndx); } catch(Exception e) { }
		try { ndx = curs.getColumnIndex(FLD_ACTIONTYPE); ActionType = curs.getString(ndx); } catch(Exception e) { }
		try { ndx = curs.getColumnIndex(FLD_ACTIONPARAMINT1); ActionParamInt1 = curs.getInt(ndx); } catch(Exception e) { }
		try { ndx = curs.getColumnIndex(FLD_ACTIONPARAMINT2); ActionParamInt2 = curs.getInt(ndx); } catch(Exception e) { }
		try { ndx = curs.getColumnIndex(FLD_ACTIONPARAMSTRING1); ActionParamString1 = curs.getString(ndx); } catch(Exception e) { }
		return true;
	}

	@Override
	public ContentValues saveRowContentMap()
	{
		// _id is never written: SQLite assigns it on insert and an update keeps it.
		ContentValues cv = new ContentValues();
		cv.put(FLD_RULEID, RuleID);
		cv.put(FLD_SEQUENCE, Sequence);
		// A null string is put as an explicit SQL NULL, so an update clears the stored value
		// instead of leaving the old one in place.
		if (ActionType != null) cv.put(FLD_ACTIONTYPE, ActionType); else cv.putNull(FLD_ACTIONTYPE);
		// The int parameters are always written, so an unset field stores 0 over any earlier
		// value.
		cv.put(FLD_ACTIONPARAMINT1, ActionParamInt1);
		cv.put(FLD_ACTIONPARAMINT2, ActionParamInt2);
		if (ActionParamString1 != null) cv.put(FLD_ACTIONPARAMSTRING1, ActionParamString1); else cv.putNull(FLD_ACTIONPARAMSTRING1);
		return cv;
	}

	@Override
	public Hashtable<String,String> getPrimaryKeyValues()
	{
		Hashtable<String,String> cv = new Hashtable<String,String>();
		// The key travels as a decimal string: _id 42 gives "42", and a row never loaded or
		// inserted gives "0".
		cv.put(FLD__ID, "" + _id);
		return cv;
	}
}
