/*
 * Maps rows of the ND_PeakData table, each tied to an AccountID with a day, a type, a Reverse flag
 * and start and end times, to public fields and back. The constructor sets the table name and
 * column list, and loadFromRow reads each column by name from a cursor. saveRowContentMap produces
 * the ContentValues for writing, keeping the times as epoch milliseconds in INTEGER columns, and
 * getPrimaryKeyValues gives _id as the key.
 */
package com.fennolix.data.dataobjects;

import android.content.ContentValues;
import android.database.Cursor;

import com.fennolix.libraries.data.DBBase;

import java.io.Serializable;
import java.util.Date;
import java.util.Hashtable;

public class ND_PeakData extends DBBase implements Serializable
{

	private static final long serialVersionUID = 1L;
	public static final String FLD__ID = "_id";
	public static final String FLD_ACCOUNTID = "AccountID";
	public static final String FLD_DAY = "Day";
	public static final String FLD_REVERSE = "Reverse";
	public static final String FLD_PEAKTYPE = "PeakType";
	public static final String FLD_STARTTIME = "StartTime";
	public static final String FLD_ENDTIME = "EndTime";

	public ND_PeakData()
	{
		tableName = "ND_PeakData";
		columnNames = new String[] { FLD__ID, FLD_ACCOUNTID, FLD_DAY, FLD_REVERSE, FLD_PEAKTYPE, FLD_STARTTIME,
				FLD_ENDTIME };
	}

	@Override
	public DBBase newInstance()
	{
		return new ND_PeakData();
	}

	public int _id;
	public String AccountID;
	/**
	 * Day is stored as a plain integer, with no range check in this class.
	 */
	public int Day;
	/**
	 * Read back as true only when its column holds 1.
	 */
	public boolean Reverse;
	public int PeakType;
	public Date StartTime;
	public Date EndTime;

	/**
	 * Get a sql statement to Create the table
	 * 
	 * @return the Create table statement
	 */
	public static String getCreationScript()
	{
		return "CREATE TABLE ND_PeakData (_id INTEGER PRIMARY KEY," + FLD_ACCOUNTID + " TEXT," + FLD_DAY + " INTEGER," + FLD_REVERSE + " INTEGER," + FLD_PEAKTYPE + " INTEGER," + FLD_STARTTIME + " INTEGER," + FLD_ENDTIME + " INTEGER);";
	}

	@Override
	public String toString()
	{
		return String.format("%s", AccountID);
	}

	@Override
	public boolean loadFromRow(Cursor curs)
	{
		int ndx = 0;

		try
		{
			// Each column has its own try block, so one failed read leaves only that field
			// unchanged.
			ndx = curs.getColumnIndex(FLD__ID);
			_id = curs.getInt(ndx);
		}
		catch (Exception ex)
		{
		}
		try
		{
			ndx = curs.getColumnIndex(FLD_ACCOUNTID);
			AccountID = curs.getString(ndx);
		}
		catch (Exception ex)
		{
		}
		try
		{
			ndx = curs.getColumnIndex(FLD_DAY);
			Day = curs.getInt(ndx);
		}
		catch (Exception ex)
		{
		}
		try
		{
			ndx = curs.getColumnIndex(FLD_REVERSE);
			Reverse = curs.getInt(ndx) == 1;
		}
		catch (Exception ex)
		{
		}
		try
		{
			ndx = curs.getColumnIndex(FLD_PEAKTYPE);
			PeakType = curs.getInt(ndx);
		}
		catch (Exception ex)
		{
		}
		try
		{
			ndx = curs.getColumnIndex(FLD_STARTTIME);
			// There is no isNull check here, so a NULL StartTime or EndTime column still yields a
			// Date after a read that succeeds, even though saveRowContentMap writes NULL for a
			// null Date.
			StartTime = new java.util.Date(curs.getLong(ndx));
		}
		catch (Exception ex)
		{
		}
		try
		{
			ndx = curs.getColumnIndex(FLD_ENDTIME);
			EndTime = new java.util.Date(curs.getLong(ndx));
		}
		catch (Exception ex)
		{
		}

		// Always returns true, because failed column reads are swallowed.
		return true;
	}

	@Override
	public ContentValues saveRowContentMap()
	{
		ContentValues cv = new ContentValues();

		if (AccountID != null)
			cv.put(FLD_ACCOUNTID, AccountID);
		else
			cv.putNull(FLD_ACCOUNTID);

		// Day, Reverse and PeakType are always written, so 0 or false is stored instead of NULL.
		cv.put(FLD_DAY, Day);

		cv.put(FLD_REVERSE, Reverse);

		cv.put(FLD_PEAKTYPE, PeakType);

		// Times are saved as Date.getTime milliseconds, matching the getLong read in loadFromRow.
		if (StartTime != null)
			cv.put(FLD_STARTTIME, StartTime.getTime());
		else
			cv.putNull(FLD_STARTTIME);

		if (EndTime != null)
			cv.put(FLD_ENDTIME, EndTime.getTime());
		else
			cv.putNull(FLD_ENDTIME);

		return cv;
	}

	@Override
	public Hashtable<String, String> getPrimaryKeyValues()
	{
		Hashtable<String, String> cv = new Hashtable<String, String>();
		// _id becomes its decimal text; for example, 7 gives "7".
		cv.put(FLD__ID, "" + _id);

		return cv;
	}
}
