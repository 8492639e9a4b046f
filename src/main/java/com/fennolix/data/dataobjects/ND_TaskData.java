/*
 * Maps one row of the ND_TaskData SQLite table to public fields and back. The constructor sets the
 * table name and the 23-column list, getCreationScript builds the matching CREATE TABLE, and
 * loadFromRow fills the fields from a Cursor already positioned on a row. saveRowContentMap turns
 * the fields into ContentValues without _id, which getPrimaryKeyValues supplies on its own. Dates
 * are epoch milliseconds in INTEGER columns and IsComplete is stored as 1 or 0; null strings and
 * Dates are written as NULL and read back as null.
 */
package com.fennolix.data.dataobjects;

import android.content.ContentValues;
import android.database.Cursor;

import com.fennolix.libraries.data.DBBase;

import java.io.Serializable;
import java.util.Date;
import java.util.Hashtable;

/**
 * Serializable with a fixed serialVersionUID of 1; Java serialization checks only that id and the
 * field layout when an earlier stream is read.
 */
public class ND_TaskData extends DBBase implements Serializable
{
	//** Variables ***************************************
	private static final long serialVersionUID = 1L;
	
	//Attributes
	public int _id;
	public String TaskID;
	public String FolderID;
	public String TaskChangeKey;
	public String OriginalTaskID;
	public String OriginalTaskChangeKey;
	/**
	 * Operation, Direction, Status and RetryCount are stored as plain integers; nothing in this
	 * class limits their range or gives meaning to their values.
	 */
	public int Operation;
	public int Direction;
	public int Status;
	public int RetryCount;
	public String Subject;
	public String Body;
	public String BodyFormat;
	/**
	 * Each Date field maps to an INTEGER column of epoch milliseconds, and a null field maps to
	 * NULL in both directions.
	 */
	public Date StartDate;
	public Date DueDate;
	public Date CompletedDate;
	public int CompletePercent;
	public boolean IsComplete;
	public int Importance;
	public int Sensitivity;
	public Date ReminderAt;
	public int ReminderStatus;
	// Category ids as ",id,,id," (Categorizer).
	public String CatIDs;

	//field names
	public static final String FLD__ID = "_id";
	public static final String FLD_TASKID = "TaskID";
	public static final String FLD_FOLDERID = "FolderID";
	public static final String FLD_TASKCHANGEKEY = "TaskChangeKey";
	public static final String FLD_ORIGINALTASKID = "OriginalTaskID";
	public static final String FLD_ORIGINALTASKCHANGEKEY = "OriginalTaskChangeKey";
	public static final String FLD_OPERATION = "Operation";
	public static final String FLD_DIRECTION = "Direction";
	public static final String FLD_STATUS = "Status";
	public static final String FLD_RETRYCOUNT = "RetryCount";
	public static final String FLD_SUBJECT = "Subject";
	public static final String FLD_BODY = "Body";
	public static final String FLD_BODYFORMAT = "BodyFormat";
	public static final String FLD_STARTDATE = "StartDate";
	public static final String FLD_DUEDATE = "DueDate";
	public static final String FLD_COMPLETEDDATE = "CompletedDate";
	public static final String FLD_COMPLETEPERCENT = "CompletePercent";
	public static final String FLD_ISCOMPLETE = "IsComplete";
	public static final String FLD_IMPORTANCE = "Importance";
	public static final String FLD_SENSITIVITY = "Sensitivity";
	public static final String FLD_REMINDERAT = "ReminderAt";
	public static final String FLD_REMINDERSTATUS = "ReminderStatus";
	public static final String FLD_CATIDS = "CatIDs";

    //** Constructor - Initialization ********************
	public ND_TaskData()
	{
		// The list names the same 23 columns, in the same order, as getCreationScript, so a new
		// column has to be added to both.
		tableName = "ND_TaskData";
		
		columnNames = new String[] {
				FLD__ID,
				FLD_TASKID,
				FLD_FOLDERID,
				FLD_TASKCHANGEKEY,
				FLD_ORIGINALTASKID,
				FLD_ORIGINALTASKCHANGEKEY,
				FLD_OPERATION,
				FLD_DIRECTION,
				FLD_STATUS,
				FLD_RETRYCOUNT,
				FLD_SUBJECT,
				FLD_BODY,
				FLD_BODYFORMAT,
				FLD_STARTDATE,
				FLD_DUEDATE,
				FLD_COMPLETEDDATE,
				FLD_COMPLETEPERCENT,
				FLD_ISCOMPLETE,
				FLD_IMPORTANCE,
				FLD_SENSITIVITY,
				FLD_REMINDERAT,
				FLD_REMINDERSTATUS,
				FLD_CATIDS
				};
	}//constructor

	//** Base Methods *****************************************
	//** Method newInstance ************************************
	@Override
	public DBBase newInstance() {
		// Returns a fresh, empty object of this type with table name and column list set by the
		// constructor; no field values are copied.
		return new ND_TaskData();
	}//newInstance
	
	//** Method getCreationScript ******************************
	public static String getCreationScript()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("CREATE TABLE ND_TaskData (");
		// INTEGER PRIMARY KEY makes _id an alias of the SQLite rowid, so an insert without it gets
		// a key assigned.
		sb.append(FLD__ID).append(" INTEGER PRIMARY KEY,");
		sb.append(FLD_TASKID).append(" TEXT,");
		sb.append(FLD_FOLDERID).append(" TEXT,");
		sb.append(FLD_TASKCHANGEKEY).append(" TEXT,");
		sb.append(FLD_ORIGINALTASKID).append(" TEXT,");
		sb.append(FLD_ORIGINALTASKCHANGEKEY).append(" TEXT,");
		sb.append(FLD_OPERATION).append(" INTEGER,");
		sb.append(FLD_DIRECTION).append(" INTEGER,");
		sb.append(FLD_STATUS).append(" INTEGER,");
		sb.append(FLD_RETRYCOUNT).append(" INTEGER,");
		sb.append(FLD_SUBJECT).append(" TEXT,");
		sb.append(FLD_BODY).append(" TEXT,");
		sb.append(FLD_BODYFORMAT).append(" TEXT,");
		sb.append(FLD_STARTDATE).append(" INTEGER,");
		sb.append(FLD_DUEDATE).append(" INTEGER,");
		sb.append(FLD_COMPLETEDDATE).append(" INTEGER,");
		sb.append(FLD_COMPLETEPERCENT).append(" INTEGER,");
		sb.append(FLD_ISCOMPLETE).append(" INTEGER,");
		sb.append(FLD_IMPORTANCE).append(" INTEGER,");
		sb.append(FLD_SENSITIVITY).append(" INTEGER,");
		sb.append(FLD_REMINDERAT).append(" INTEGER,");
		sb.append(FLD_REMINDERSTATUS).append(" INTEGER,");
		// The last column closes the parenthesis and the statement; a column appended after it
		// must take over that closing text.
		sb.append(FLD_CATIDS).append(" TEXT);");
		
		return sb.toString();
	}//getCreationScript
	
	
	//** Method toString ***********************************
	public String toString()
	{
		// The %s format prints the word null when Subject is null, so the result is never a null
		// reference; a task with subject Call back shows as Call back.
		return String.format("%s", Subject);
	}//toString
	
	//** Method loadFromRow ***********************************
	public boolean loadFromRow(Cursor curs) { 
		// Every column is read in its own try block, so an exception on one, such as a column
		// missing from the cursor, leaves that field unchanged while the others still load.
		int ndx; 
		
		//loadRecord
		try { ndx = curs.getColumnIndex(FLD__ID); _id = curs.getInt(ndx); } catch (Exception e) {}
		// getString gives null for a NULL TEXT column, so the null written by saveRowContentMap
		// round-trips as null.
		try { ndx = curs.getColumnIndex(FLD_TASKID); TaskID  = curs.getString(ndx); } catch (Exception e) {}
		try { ndx = curs.getColumnIndex(FLD_FOLDERID); FolderID  = curs.getString(ndx); } catch (Exception e) {}
		try { ndx = curs.getColumnIndex(FLD_TASKCHANGEKEY); TaskChangeKey  = curs.getString(ndx); } catch (Exception e) {}
		try { ndx = curs.getColumnIndex(FLD_ORIGINALTASKID); OriginalTaskID  = curs.getString(ndx); } catch (Exception e) {}
		try { ndx = curs.getColumnIndex(FLD_ORIGINALTASKCHANGEKEY); OriginalTaskChangeKey  = curs.getString(ndx); } catch (Exception e) {}
		try { ndx = curs.getColumnIndex(FLD_OPERATION); Operation  = curs.getInt(ndx); } catch (Exception e) {}
		try { ndx = curs.getColumnIndex(FLD_DIRECTION); Direction  = curs.getInt(ndx); } catch (Exception e) {}
		try { ndx = curs.getColumnIndex(FLD_STATUS); Status  = curs.getInt(ndx); } catch (Exception e) {}
		try { ndx = curs.getColumnIndex(FLD_RETRYCOUNT); RetryCount  = curs.getInt(ndx); } catch (Exception e) {}
		try { ndx = curs.getColumnIndex(FLD_SUBJECT); Subject  = curs.getString(ndx); } catch (Exception e) {}
		try { ndx = curs.getColumnIndex(FLD_BODY); Body  = curs.getString(ndx); } catch (Exception e) {}
		try { ndx = curs.getColumnIndex(FLD_BODYFORMAT); BodyFormat  = curs.getString(ndx); } catch (Exception e) {}
		// Dates are stored as epoch milliseconds. A date saved as NULL comes back as a null
		// field.
		try { ndx = curs.getColumnIndex(FLD_STARTDATE); StartDate  = curs.isNull(ndx) ? null : new Date(curs.getLong(ndx)); } catch (Exception e) {}
		try { ndx = curs.getColumnIndex(FLD_DUEDATE); DueDate  = curs.isNull(ndx) ? null : new Date(curs.getLong(ndx)); } catch (Exception e) {}
		try { ndx = curs.getColumnIndex(FLD_COMPLETEDDATE); CompletedDate  = curs.isNull(ndx) ? null : new Date(curs.getLong(ndx)); } catch (Exception e) {}
		try { ndx = curs.getColumnIndex(FLD_COMPLETEPERCENT); CompletePercent  = curs.getInt(ndx); } catch (Exception e) {}
		// True only when the column holds exactly 1; any other stored number gives false.
		try { ndx = curs.getColumnIndex(FLD_ISCOMPLETE); IsComplete  = curs.getInt(ndx) == 1; } catch (Exception e) {}
		try { ndx = curs.getColumnIndex(FLD_IMPORTANCE); Importance  = curs.getInt(ndx); } catch (Exception e) {}
		try { ndx = curs.getColumnIndex(FLD_SENSITIVITY); Sensitivity  = curs.getInt(ndx); } catch (Exception e) {}
		try { ndx = curs.getColumnIndex(FLD_REMINDERAT); ReminderAt  = curs.isNull(ndx) ? null : new Date(curs.getLong(ndx)); } catch (Exception e) {}
		try { ndx = curs.getColumnIndex(FLD_REMINDERSTATUS); ReminderStatus  = curs.getInt(ndx); } catch (Exception e) {}
		try { ndx = curs.getColumnIndex(FLD_CATIDS); CatIDs  = curs.getString(ndx); } catch (Exception e) {}

		// Always true, so a caller cannot learn from the result that a column failed to load.
		return true;
	}//loadFromRow
	
	//** Method saveRowContentMap ***************************************
	public ContentValues saveRowContentMap() { 
		
		// _id is not put here, so an update built from these values leaves the key alone.
		ContentValues cv = new ContentValues();
		
		//attributes
		if (TaskID != null) {
			// A null string is written as an explicit NULL rather than omitted, so an update
			// clears the stored text.
			cv.put(FLD_TASKID, TaskID);
		}else{
			cv.putNull(FLD_TASKID);
		}//TaskID

		if (FolderID != null) {
			cv.put(FLD_FOLDERID, FolderID);
		}else{
			cv.putNull(FLD_FOLDERID);
		}//FolderID		

		if (TaskChangeKey != null) {
			cv.put(FLD_TASKCHANGEKEY, TaskChangeKey);
		}else{
			cv.putNull(FLD_TASKCHANGEKEY);
		}//TaskChangeKey		

		if (OriginalTaskID != null) {
			cv.put(FLD_ORIGINALTASKID, OriginalTaskID);
		}else{
			cv.putNull(FLD_ORIGINALTASKID);
		}//OriginalTaskID		

		if (OriginalTaskChangeKey != null) {
			cv.put(FLD_ORIGINALTASKCHANGEKEY, OriginalTaskChangeKey);
		}else{
			cv.putNull(FLD_ORIGINALTASKCHANGEKEY);
		}//OriginalTaskChangeKey		
		
		cv.put(FLD_OPERATION, Operation);
		cv.put(FLD_DIRECTION, Direction);
		cv.put(FLD_STATUS, Status);
		cv.put(FLD_RETRYCOUNT, RetryCount);

		if (Subject != null) {
			cv.put(FLD_SUBJECT, Subject);
		}else{
			cv.putNull(FLD_SUBJECT);
		}//Subject		

		if (Body != null) {
			cv.put(FLD_BODY, Body);
		}else{
			cv.putNull(FLD_BODY);
		}//Body		

		if (BodyFormat != null) {
			cv.put(FLD_BODYFORMAT, BodyFormat);
		}else{
			cv.putNull(FLD_BODYFORMAT);
		}//BodyFormat		
		
		if (StartDate != null) {
			// Stored as epoch milliseconds; a Date 86400000 ms after the epoch is saved as
			// 86400000.
			cv.put(FLD_STARTDATE, StartDate.getTime());
		}else{
			cv.putNull(FLD_STARTDATE);
		}//StartDate

		if (DueDate != null) {
			cv.put(FLD_DUEDATE, DueDate.getTime());
		}else{
			cv.putNull(FLD_DUEDATE);
		}//DueDate

		if (CompletedDate != null) {
			cv.put(FLD_COMPLETEDDATE, CompletedDate.getTime());
		}else{
			cv.putNull(FLD_COMPLETEDDATE);
		}//CompletedDate
		
		cv.put(FLD_COMPLETEPERCENT, CompletePercent);
		// The Boolean is stored by SQLite as 1 or 0, matching the == 1 test in loadFromRow.
		cv.put(FLD_ISCOMPLETE, IsComplete);
		cv.put(FLD_IMPORTANCE, Importance);
		cv.put(FLD_SENSITIVITY, Sensitivity);
		
		if (ReminderAt != null) {
			cv.put(FLD_REMINDERAT, ReminderAt.getTime());
		}else{
			cv.putNull(FLD_REMINDERAT);
		}//ReminderAt

		cv.put(FLD_REMINDERSTATUS, ReminderStatus);

		if (CatIDs != null) {
			cv.put(FLD_CATIDS, CatIDs);
		}else{
			cv.putNull(FLD_CATIDS);
		}//CatIDs
		
		// The map holds all 22 non-key columns.
		return cv;
	}//saveRowContentMap
	
	//** Method getPrimaryKeyValues **************************************
	public Hashtable<String,String> getPrimaryKeyValues() { 
		// Maps the key column name to its value as a decimal string, so an _id of 7 gives the
		// single entry _id to 7.
		Hashtable<String,String> cv = new Hashtable<String,String>();
		
		cv.put(FLD__ID, _id + "");
		
		return cv; 
	}//getPrimaryKeyValues


}//ND_TaskData
