package com.fennolix.data.dataobjects;

import android.content.ContentValues;
import android.database.Cursor;

import com.fennolix.libraries.data.DBBase;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * Row object for table ND_RuleConditionData: conditions of a rule (RuleCondition), joined to
 * ND_RuleData by RuleID and ordered by Sequence.
 */
public class ND_RuleConditionData extends DBBase implements Serializable
{

	private static final long serialVersionUID = 1L;

	public ND_RuleConditionData()
	{
		// Must match the table name in getCreationScript.
		tableName = "ND_RuleConditionData";
		columnNames = new String[] { FLD__ID, FLD_RULEID, FLD_SEQUENCE, FLD_CONDITIONTYPE, FLD_OPERANDRHS, FLD_OPERANDRHSINT, FLD_FLAGS };
	}

	@Override
	public DBBase newInstance()
	{
		return new ND_RuleConditionData();
	}

	public static final String FLD__ID = "_id";
	public int _id;
	public static final String FLD_RULEID = "RuleID";
	public int RuleID;
	public static final String FLD_SEQUENCE = "Sequence";
	public int Sequence;
	public static final String FLD_CONDITIONTYPE = "ConditionType";
	public String ConditionType;
	public static final String FLD_OPERANDRHS = "OperandRHS";
	public String OperandRHS;
	public static final String FLD_OPERANDRHSINT = "OperandRHSInt";
	public int OperandRHSInt;
	public static final String FLD_FLAGS = "Flags";
	public int Flags;

	public static String getCreationScript()
	{
		// _id INTEGER PRIMARY KEY is the rowid, which SQLite assigns on insert.
		return "CREATE TABLE ND_RuleConditionData (_id INTEGER PRIMARY KEY,RuleID INTEGER,Sequence INTEGER,ConditionType TEXT,OperandRHS TEXT,OperandRHSInt INTEGER,Flags INTEGER);";
	}

	@Override
	public String toString()
	{
		return String.format("%s", ConditionType);
	}

	@Override
	public boolean loadFromRow(Cursor curs)
	{
		int ndx;
		// Each column is read on its own, so a missing column leaves only that field unchanged.
		try { ndx = curs.getColumnIndex(FLD__ID); _id = curs.getInt(ndx); } catch(Exception e) { }
		try { ndx = curs.getColumnIndex(FLD_RULEID); RuleID = curs.getInt(ndx); } catch(Exception e) { }
		try { ndx = curs.getColumnIndex(FLD_SEQUENCE); Sequence = curs.getInt(ndx); } catch(Exception e) { }
		try { ndx = curs.getColumnIndex(FLD_CONDITIONTYPE); ConditionType = curs.getString(ndx); } catch(Exception e) { }
		try { ndx = curs.getColumnIndex(FLD_OPERANDRHS); OperandRHS = curs.getString(ndx); } catch(Exception e) { }
		try { ndx = curs.getColumnIndex(FLD_OPERANDRHSINT); OperandRHSInt = curs.getInt(ndx); } catch(Exception e) { }
		try { ndx = curs.getColumnIndex(FLD_FLAGS); Flags = curs.getInt(ndx); } catch(Exception e) { }
		return true;
	}

	@Override
	public ContentValues saveRowContentMap()
	{
		// _id is never written: SQLite assigns it on insert and an update keeps it.
		ContentValues cv = new ContentValues();
		cv.put(FLD_RULEID, RuleID);
		cv.put(FLD_SEQUENCE, Sequence);
		if (ConditionType != null) cv.put(FLD_CONDITIONTYPE, ConditionType); else cv.putNull(FLD_CONDITIONTYPE);
		if (OperandRHS != null) cv.put(FLD_OPERANDRHS, OperandRHS); else cv.putNull(FLD_OPERANDRHS);
		cv.put(FLD_OPERANDRHSINT, OperandRHSInt);
		cv.put(FLD_FLAGS, Flags);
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
