/*
 * Maps one row of the ND_RuntimeData SQLite table to public fields and back. The constructor sets
 * the table name and the column list. getCreationScript builds the matching CREATE TABLE
 * statement. loadFromRow copies a Cursor row into the fields, and saveRowContentMap turns the
 * fields into ContentValues for writing; the key column _id is left out of those values and is
 * handed out only by getPrimaryKeyValues. Booleans and Dates both sit in INTEGER columns: booleans
 * are read back by comparing with 1, and Dates travel as epoch milliseconds. A new setting
 * therefore needs a constant, a list entry, a script line and a line in each copy method.
 */
package com.fennolix.data.dataobjects;

import android.content.ContentValues;
import android.database.Cursor;

import com.fennolix.libraries.data.DBBase;

import java.io.Serializable;
import java.util.Date;
import java.util.Hashtable;

/**
 * Serializable with a fixed serialVersionUID of 1, so Java serialization checks only that id and
 * the field layout when an earlier stream is read back into this class.
 */
public class ND_RuntimeData extends DBBase implements Serializable
{
	//** Variables ***************************************
	private static final long serialVersionUID = 1L;
	
	//User attributes
	public int _id;
	public boolean Is24Hour;
	public boolean CustomWeekDays;
	public boolean LockAgendaView;
	public boolean AllDaysOnTop;
	public int FirstDay;
	public int LastDay;
	/**
	 * Persisted as epoch milliseconds in an INTEGER column; when this is null, saveRowContentMap
	 * writes NULL rather than a number.
	 */
	public Date WorkStartTime;
	public Date WorkEndTime;
	public boolean LightTheme;
	public int AutoSaveInterval;
	public boolean EmailSelector;
	public boolean NoServerDelete;
	public boolean NoServerMark;
	public int EmailTextSize;
	public String ContactExportFormat;	
	public int CalendarZoomPercent;
	public String ContactsFilterCategories;
	public int ContactsFilterMode;
	public String CurrentContactFolder;
	public String EventFilterCategories;
	public int EventFilterMode;
	public String CurrentEventFolder;
	public String TaskFilterCategories;
	public int TaskFilterMode;
	public String CurrentTaskFolder;
	public String CurrentSearchFolder;
	public int CurrentSearchHistoryCode;

	//field names
	public static final String FLD__ID = "_id";
	public static final String FLD_IS24HOUR = "Is24Hour";
	public static final String FLD_CUSTOMWEEKDAYS = "CustomWeekDays";
	public static final String FLD_LOCKAGENDAVIEW = "LockAgendaView";
	public static final String FLD_ALLDAYSONTOP = "AllDaysOnTop";
	public static final String FLD_FIRSTDAY = "FirstDay";
	public static final String FLD_LASTDAY = "LastDay";
	public static final String FLD_WORKSTARTTIME = "WorkStartTime";
	public static final String FLD_WORKENDTIME = "WorkEndTime";
	public static final String FLD_LIGHTTHEME = "LightTheme";
	public static final String FLD_AUTOSAVEINTERVAL = "AutoSaveInterval";
	public static final String FLD_EMAILSELECTOR = "EmailSelector";
	public static final String FLD_NOSERVERDELETE = "NoServerDelete";
	public static final String FLD_NOSERVERMARK = "NoServerMark";
	public static final String FLD_EMAILTEXTSIZE = "EmailTextSize";
	public static final String FLD_CONTACTEXPORTFORMAT = "ContactExportFormat";
	public static final String FLD_CALENDARZOOMPERCENT = "CalendarZoomPercent";
	public static final String FLD_CONTACTSFILTERCATEGORIES = "ContactsFilterCategories";
	public static final String FLD_CONTACTSFILTERMODE = "ContactsFilterMode";
	public static final String FLD_CURRENTCONTACTFOLDER = "CurrentContactFolder";
	public static final String FLD_EVENTFILTERCATEGORIES = "EventFilterCategories";
	public static final String FLD_EVENTFILTERMODE = "EventFilterMode";
	public static final String FLD_CURRENTEVENTFOLDER = "CurrentEventFolder";
	public static final String FLD_TASKFILTERCATEGORIES = "TaskFilterCategories";
	public static final String FLD_TASKFILTERMODE = "TaskFilterMode";
	public static final String FLD_CURRENTTASKFOLDER = "CurrentTaskFolder";
	public static final String FLD_CURRENTSEARCHFOLDER = "CurrentSearchFolder";
	public static final String FLD_CURRENTSEARCHHISTORYCODE = "CurrentSearchHistoryCode";
	
	//** Constructor - Initialization ********************
	public ND_RuntimeData()
	{
		// tableName and columnNames are inherited fields set on every new instance. The list names
		// the same 28 columns, in the same order, as getCreationScript.
		tableName = "ND_RuntimeData";
		
		columnNames = new String[] {
				FLD__ID,
				FLD_IS24HOUR,
				FLD_CUSTOMWEEKDAYS,
				FLD_LOCKAGENDAVIEW, 
				FLD_ALLDAYSONTOP, 
				FLD_FIRSTDAY,
				FLD_LASTDAY,
				FLD_WORKSTARTTIME,
				FLD_WORKENDTIME,
				FLD_LIGHTTHEME,
				FLD_AUTOSAVEINTERVAL, 
				FLD_EMAILSELECTOR,
				FLD_NOSERVERDELETE,
				FLD_NOSERVERMARK,
				FLD_EMAILTEXTSIZE,
				FLD_CONTACTEXPORTFORMAT,
				FLD_CALENDARZOOMPERCENT,
				FLD_CONTACTSFILTERCATEGORIES,
				FLD_CONTACTSFILTERMODE,
				FLD_CURRENTCONTACTFOLDER,
				FLD_EVENTFILTERCATEGORIES,
				FLD_EVENTFILTERMODE,
				FLD_CURRENTEVENTFOLDER,
				FLD_TASKFILTERCATEGORIES,
				FLD_TASKFILTERMODE,
				FLD_CURRENTTASKFOLDER,
				FLD_CURRENTSEARCHFOLDER,
				FLD_CURRENTSEARCHHISTORYCODE
				};
	}
	
	//** Base Methods *****************************************
	//** Method newInstance ************************************
	@Override
	public DBBase newInstance() {
		// Returns a fresh, empty object of this type whose constructor has already set the table
		// name and column list; no field values are carried over from this instance.
		return new ND_RuntimeData();
	}//newInstance
	
	//** Method getCreationScript ******************************
	public static String getCreationScript()
	{
		// Static, so the statement can be built before any instance exists.
		StringBuilder sb = new StringBuilder();
		
		sb.append("CREATE TABLE ND_RuntimeData (");
		// INTEGER PRIMARY KEY makes _id an alias of the SQLite rowid, so an insert that leaves the
		// column out gets a key assigned by the database.
		sb.append(FLD__ID).append(" INTEGER PRIMARY KEY,");
		// Boolean settings use INTEGER columns holding 1 or 0, which loadFromRow turns back into
		// true only for 1.
		sb.append(FLD_IS24HOUR).append(" INTEGER,");
		sb.append(FLD_CUSTOMWEEKDAYS).append(" INTEGER,");
		sb.append(FLD_LOCKAGENDAVIEW).append(" INTEGER,");
		sb.append(FLD_ALLDAYSONTOP).append(" INTEGER,");
		sb.append(FLD_FIRSTDAY).append(" INTEGER,");
		sb.append(FLD_LASTDAY).append(" INTEGER,");
		sb.append(FLD_WORKSTARTTIME).append(" INTEGER,");
		sb.append(FLD_WORKENDTIME).append(" INTEGER,");
		sb.append(FLD_LIGHTTHEME).append(" INTEGER,");
		sb.append(FLD_AUTOSAVEINTERVAL).append(" INTEGER,");
		sb.append(FLD_EMAILSELECTOR).append(" INTEGER,");
		sb.append(FLD_NOSERVERDELETE).append(" INTEGER,");
		sb.append(FLD_NOSERVERMARK).append(" INTEGER,");
		sb.append(FLD_EMAILTEXTSIZE).append(" INTEGER,");
		sb.append(FLD_CONTACTEXPORTFORMAT).append(" TEXT,");
		sb.append(FLD_CALENDARZOOMPERCENT).append(" INTEGER,");
		sb.append(FLD_CONTACTSFILTERCATEGORIES).append(" TEXT,");
		sb.append(FLD_CONTACTSFILTERMODE).append(" INTEGER,");
		sb.append(FLD_CURRENTCONTACTFOLDER).append(" TEXT,");
		sb.append(FLD_EVENTFILTERCATEGORIES).append(" TEXT,");
		sb.append(FLD_EVENTFILTERMODE).append(" INTEGER,");
		sb.append(FLD_CURRENTEVENTFOLDER).append(" TEXT,");
		sb.append(FLD_TASKFILTERCATEGORIES).append(" TEXT,");
		sb.append(FLD_TASKFILTERMODE).append(" INTEGER,");
		sb.append(FLD_CURRENTTASKFOLDER).append(" TEXT,");
		sb.append(FLD_CURRENTSEARCHFOLDER).append(" TEXT,");
		// The last column also closes the parenthesis and ends the statement; a column added after
		// it must take over the closing text, and this line then needs a trailing comma.
		sb.append(FLD_CURRENTSEARCHHISTORYCODE).append(" INTEGER);");
		
		return sb.toString();
	}//getCreationScript
	
	//** Method loadFromRow *************************************
	public boolean loadFromRow(Cursor curs) { 
		// Each column is read in its own try block, so an exception on one column, for instance
		// one the cursor does not contain and for which getColumnIndex gives -1, leaves that field
		// at its earlier value while the rest still load. The cursor must already be positioned on
		// a row; it is not moved here.
		int ndx; 
		
		//loadRecord
		 try { ndx = curs.getColumnIndex(FLD__ID); _id = curs.getInt(ndx); } catch (Exception e) {}
		 // True only when the column holds exactly 1; stored values of 0, 2 or -1 all give false.
		 try { ndx = curs.getColumnIndex(FLD_IS24HOUR); Is24Hour = curs.getInt(ndx) == 1; } catch (Exception e) {}
		 try { ndx = curs.getColumnIndex(FLD_CUSTOMWEEKDAYS); CustomWeekDays = curs.getInt(ndx) == 1; } catch (Exception e) {}
		 try { ndx = curs.getColumnIndex(FLD_LOCKAGENDAVIEW); LockAgendaView = curs.getInt(ndx) == 1; } catch (Exception e) {}
		 try { ndx = curs.getColumnIndex(FLD_ALLDAYSONTOP); AllDaysOnTop = curs.getInt(ndx) == 1; } catch (Exception e) {}
		 try { ndx = curs.getColumnIndex(FLD_FIRSTDAY); FirstDay = curs.getInt(ndx); } catch (Exception e) {}
		 try { ndx = curs.getColumnIndex(FLD_LASTDAY); LastDay = curs.getInt(ndx); } catch (Exception e) {}
		 // No isNull check is made here, so the Date is built from whatever getLong returns for
		 // the column; a stored 3600000 becomes a Date one hour after the epoch.
		 try { ndx = curs.getColumnIndex(FLD_WORKSTARTTIME); WorkStartTime = new Date(curs.getLong(ndx)); } catch (Exception e) {}
		 try { ndx = curs.getColumnIndex(FLD_WORKENDTIME); WorkEndTime = new Date(curs.getLong(ndx)); } catch (Exception e) {}
		 try { ndx = curs.getColumnIndex(FLD_LIGHTTHEME); LightTheme = curs.getInt(ndx) == 1; } catch (Exception e) {}
		 try { ndx = curs.getColumnIndex(FLD_AUTOSAVEINTERVAL); AutoSaveInterval = curs.getInt(ndx); } catch (Exception e) {}
		 try { ndx = curs.getColumnIndex(FLD_EMAILSELECTOR); EmailSelector = curs.getInt(ndx) == 1; } catch (Exception e) {}
		 try { ndx = curs.getColumnIndex(FLD_NOSERVERDELETE); NoServerDelete = curs.getInt(ndx) == 1; } catch (Exception e) {}
		 try { ndx = curs.getColumnIndex(FLD_NOSERVERMARK); NoServerMark = curs.getInt(ndx) == 1; } catch (Exception e) {}
		 try { ndx = curs.getColumnIndex(FLD_EMAILTEXTSIZE); EmailTextSize = curs.getInt(ndx); } catch (Exception e) {}
		 // For a NULL TEXT column getString gives null, so a string saved as NULL comes back as a
		 // null field.
		 try { ndx = curs.getColumnIndex(FLD_CONTACTEXPORTFORMAT); ContactExportFormat = curs.getString(ndx); } catch (Exception e) {}
		 try { ndx = curs.getColumnIndex(FLD_CALENDARZOOMPERCENT); CalendarZoomPercent = curs.getInt(ndx); } catch (Exception e) {}
		 try { ndx = curs.getColumnIndex(FLD_CONTACTSFILTERCATEGORIES); ContactsFilterCategories = curs.getString(ndx); } catch (Exception e) {}
		 try { ndx = curs.getColumnIndex(FLD_CONTACTSFILTERMODE); ContactsFilterMode = curs.getInt(ndx); } catch (Exception e) {}
		 try { ndx = curs.getColumnIndex(FLD_CURRENTCONTACTFOLDER); CurrentContactFolder = curs.getString(ndx); } catch (Exception e) {}
		 try { ndx = curs.getColumnIndex(FLD_EVENTFILTERCATEGORIES); EventFilterCategories = curs.getString(ndx); } catch (Exception e) {}
		 try { ndx = curs.getColumnIndex(FLD_EVENTFILTERMODE); EventFilterMode = curs.getInt(ndx); } catch (Exception e) {}
		 try { ndx = curs.getColumnIndex(FLD_CURRENTEVENTFOLDER); CurrentEventFolder = curs.getString(ndx); } catch (Exception e) {}
		 try { ndx = curs.getColumnIndex(FLD_TASKFILTERCATEGORIES); TaskFilterCategories = curs.getString(ndx); } catch (Exception e) {}
		 try { ndx = curs.getColumnIndex(FLD_TASKFILTERMODE); TaskFilterMode = curs.getInt(ndx); } catch (Exception e) {}
		 try { ndx = curs.getColumnIndex(FLD_CURRENTTASKFOLDER); CurrentTaskFolder = curs.getString(ndx); } catch (Exception e) {}
		 try { ndx = curs.getColumnIndex(FLD_CURRENTSEARCHFOLDER); CurrentSearchFolder = curs.getString(ndx); } catch (Exception e) {}
		 try { ndx = curs.getColumnIndex(FLD_CURRENTSEARCHHISTORYCODE); CurrentSearchHistoryCode = curs.getInt(ndx); } catch (Exception e) {}

		// True is returned whatever happened above, so a caller cannot tell from the result that a
		// column was skipped.
		return true;
	}//loadFromRow
	
	//** Method saveRowContentMap ****************************
	public ContentValues saveRowContentMap() { 
		
		// _id is not put into these values, so an update built from them cannot change the key;
		// the key travels only through getPrimaryKeyValues.
		ContentValues cv = new ContentValues();
		
		//User attributes
		cv.put(ND_RuntimeData.FLD_IS24HOUR, Is24Hour);
		// Booleans go in as Boolean values, which SQLite stores as 1 or 0, matching the == 1 test
		// in loadFromRow.
		cv.put(ND_RuntimeData.FLD_CUSTOMWEEKDAYS, CustomWeekDays);
		cv.put(ND_RuntimeData.FLD_LOCKAGENDAVIEW, LockAgendaView);
		cv.put(ND_RuntimeData.FLD_ALLDAYSONTOP, AllDaysOnTop);
		cv.put(ND_RuntimeData.FLD_FIRSTDAY, FirstDay);
		cv.put(ND_RuntimeData.FLD_LASTDAY, LastDay);
		
		// A null Date is written as an explicit NULL rather than skipped, so an update clears the
		// column instead of leaving an earlier time in place.
		if (WorkStartTime != null) {
			// Stored as epoch milliseconds; a Date of 28800000 ms after the epoch is saved as the
			// number 28800000.
			cv.put(ND_RuntimeData.FLD_WORKSTARTTIME, WorkStartTime.getTime());
		}else{
			cv.putNull(ND_RuntimeData.FLD_WORKSTARTTIME);
		}//WorkStartTime
		
		if (WorkEndTime != null) {
			cv.put(ND_RuntimeData.FLD_WORKENDTIME, WorkEndTime.getTime());
		}else{
			cv.putNull(ND_RuntimeData.FLD_WORKENDTIME);
		}//WorkEndTime
		
		cv.put(ND_RuntimeData.FLD_LIGHTTHEME, LightTheme);
		cv.put(ND_RuntimeData.FLD_AUTOSAVEINTERVAL, AutoSaveInterval);
		cv.put(ND_RuntimeData.FLD_EMAILSELECTOR, EmailSelector);
		cv.put(ND_RuntimeData.FLD_NOSERVERDELETE, NoServerDelete);
		cv.put(ND_RuntimeData.FLD_NOSERVERMARK, NoServerMark);
		
		cv.put(ND_RuntimeData.FLD_EMAILTEXTSIZE, EmailTextSize);
		
		// Strings follow the same rule as Dates: a null field becomes an explicit NULL so the
		// stored text is cleared.
		if (ContactExportFormat != null) {
			cv.put(ND_RuntimeData.FLD_CONTACTEXPORTFORMAT, ContactExportFormat);
		}else{
			cv.putNull(ND_RuntimeData.FLD_CONTACTEXPORTFORMAT);
		}//ContactExportFormat
		cv.put(FLD_CALENDARZOOMPERCENT, CalendarZoomPercent);
		// Same null-or-value rule as above, written on one line per column.
		if (ContactsFilterCategories != null) cv.put(FLD_CONTACTSFILTERCATEGORIES, ContactsFilterCategories); else cv.putNull(FLD_CONTACTSFILTERCATEGORIES);
		cv.put(FLD_CONTACTSFILTERMODE, ContactsFilterMode);
		if (CurrentContactFolder != null) cv.put(FLD_CURRENTCONTACTFOLDER, CurrentContactFolder); else cv.putNull(FLD_CURRENTCONTACTFOLDER);
		if (EventFilterCategories != null) cv.put(FLD_EVENTFILTERCATEGORIES, EventFilterCategories); else cv.putNull(FLD_EVENTFILTERCATEGORIES);
		cv.put(FLD_EVENTFILTERMODE, EventFilterMode);
		if (CurrentEventFolder != null) cv.put(FLD_CURRENTEVENTFOLDER, CurrentEventFolder); else cv.putNull(FLD_CURRENTEVENTFOLDER);
		if (TaskFilterCategories != null) cv.put(FLD_TASKFILTERCATEGORIES, TaskFilterCategories); else cv.putNull(FLD_TASKFILTERCATEGORIES);
		cv.put(FLD_TASKFILTERMODE, TaskFilterMode);
		if (CurrentTaskFolder != null) cv.put(FLD_CURRENTTASKFOLDER, CurrentTaskFolder); else cv.putNull(FLD_CURRENTTASKFOLDER);
		if (CurrentSearchFolder != null) cv.put(FLD_CURRENTSEARCHFOLDER, CurrentSearchFolder); else cv.putNull(FLD_CURRENTSEARCHFOLDER);
		cv.put(FLD_CURRENTSEARCHHISTORYCODE, CurrentSearchHistoryCode);
		
		// The map holds every column except _id, 27 entries in all.
		return cv;
	}//saveRowContentMap
	
	//** Method getPrimaryKeyValues **************************************
	public Hashtable<String,String> getPrimaryKeyValues() { 
		// Maps the key column name to its value as a decimal string; an _id of 42 gives the single
		// entry _id to 42, and an _id never loaded or set gives 0.
		Hashtable<String,String> cv = new Hashtable<String,String>();
		
		cv.put(ND_RuntimeData.FLD__ID, _id + "");
		
		return cv; 
	}//getPrimaryKeyValues
	
}//ND_RuntimeData
