/*
 * Maps one row of the ND_Event SQLite table to a plain object of public fields and back. The
 * constructor names the table and lists its columns, and getCreationScript gives the matching
 * CREATE TABLE statement. loadFromRow copies a positioned Cursor row into the fields, and
 * saveRowContentMap turns the fields into ContentValues for a write. Dates travel as milliseconds
 * since the epoch in INTEGER columns and booleans as integers, so a value written by
 * saveRowContentMap reads back to the same field value through loadFromRow. The _id key is left
 * out of the write map and is handed out on its own by getPrimaryKeyValues.
 */
package com.fennolix.data.dataobjects;

import android.content.ContentValues;
import android.database.Cursor;

import com.fennolix.libraries.data.DBBase;

import java.util.Hashtable;

/**
 * Fills in the tableName and columnNames that DBBase holds. Because it is Serializable, a whole
 * event can go through Java serialization with its public fields, and java.util.Date fields are
 * themselves Serializable.
 */
public class ND_EventData extends com.fennolix.libraries.data.DBBase implements
		java.io.Serializable {

	/**
	 * Keeping this at 1 tells Java serialization that older serialized events match the current
	 * field layout, so it should change when fields change in an incompatible way.
	 */
	private static final long serialVersionUID = 1L;
	// The column names
	public static final String FLD__ID = "_id";
	/**
	 * Each column name must be spelled the same in six places: here, the constructor's list, the
	 * creation script, loadFromRow, saveRowContentMap and a public field. A name missing from the
	 * table makes loadFromRow silently leave its field unset.
	 */
	public static final String FLD_EVENTID = "EventID";
	public static final String FLD_EVENTCHANGEKEY = "EventChangeKey";
	public static final String FLD_ACCOUNTID = "AccountID";
	public static final String FLD_SUBJECT = "Subject";
	public static final String FLD_BODY = "Body";
	public static final String FLD_BODYABSTRACT = "BodyAbstract";
	public static final String FLD_ATTENDEES = "Attendees";
	public static final String FLD_OPTIONALS = "Optionals";
	public static final String FLD_ORGANIZERS = "Organizers";
	public static final String FLD_RESOURCES = "Resources";
	public static final String FLD_LOCATION = "Location";
	public static final String FLD_STARTDATETIME = "StartDateTime";
	public static final String FLD_ENDDATETIME = "EndDateTime";
	public static final String FLD_ISUTC = "IsUTC";
	public static final String FLD_SAVEDBIAS = "SavedBias";
	public static final String FLD_MEETINGTIMEZONENAME = "MeetingTimezoneName";
	public static final String FLD_DURATIONMINS = "DurationMins";
	public static final String FLD_REMINDERTYPE = "ReminderType";
	public static final String FLD_REMINDERAT = "ReminderAt";
	public static final String FLD_REMINDERSTATUS = "ReminderStatus";
	public static final String FLD_ISRECURRENCE = "IsRecurrence";
	public static final String FLD_ISALLDAY = "IsAllDay";
	public static final String FLD_RECURRENCEPARENT = "RecurrenceParent";
	public static final String FLD_ATTENDEESTATUS = "AttendeeStatus";
	public static final String FLD_FBSTATUS = "FBStatus";
	public static final String FLD_PRIVACY = "Privacy";
	public static final String FLD_MEETINGSTATUS = "MeetingStatus";
	public static final String FLD_RECTYPE = "RecType";
	public static final String FLD_RECOCCURRENCES = "RecOccurrences";
	public static final String FLD_RECINTERVAL = "RecInterval";
	public static final String FLD_RECMONTHOFYEAR = "RecMonthOfYear";
	public static final String FLD_RECWEEKOFMONTH = "RecWeekOfMonth";
	public static final String FLD_RECDAYOFWEEK = "RecDayOfWeek";
	public static final String FLD_RECDAYOFMONTH = "RecDayOfMonth";
	public static final String FLD_RECUNTIL = "RecUntil";
	public static final String FLD_TZBIAS = "TZBias";
	public static final String FLD_TZBIASSTD = "TZBiasStd";
	public static final String FLD_TZSTDSTART = "TZStdStart";
	public static final String FLD_TZBIASDST = "TZBiasDST";
	public static final String FLD_TZDSTSTART = "TZDSTStart";
	public static final String FLD_PARENTIDIFEXCEPTION = "ParentIDIfException";
	public static final String FLD_DIRECTION = "Direction";
	public static final String FLD_STATUS = "Status";
	public static final String FLD_OPERATION = "Operation";
	public static final String FLD_RETRYCOUNT = "RetryCount";
	public static final String FLD_ERRORMESSAGE = "ErrorMessage";
	public static final String FLD_ORIGINALEVENTID = "OriginalEventID";
	public static final String FLD_ORIGINALEVENTCHANGEKEY = "OriginalEventChangeKey";
	public static final String FLD_CATIDS = "CatIDs";
	public static final String FLD_FOLDERID = "FolderID";

	// Table specific
	public int _id;
	public String EventID;
	public String EventChangeKey;
	public String AccountID;
	public String Subject;
	public String Body;
	public String BodyAbstract;
	public String Attendees;
	public String Optionals;
	public String Organizers;
	public String Resources;
	public String Location;
	/**
	 * Stored as the epoch milliseconds from getTime(). A null Date is written as SQL NULL and
	 * reads back as null, not as the epoch.
	 */
	public java.util.Date StartDateTime;
	public java.util.Date EndDateTime;
	/**
	 * Persisted as an integer, and loadFromRow treats only an exact 1 as true, so any other stored
	 * number reads back as false.
	 */
	public boolean IsUTC;
	public int SavedBias;
	public String MeetingTimezoneName;
	public int DurationMins;
	public int ReminderType;
	public java.util.Date ReminderAt;
	public int ReminderStatus;
	public boolean IsRecurrence;
	public boolean IsAllDay;
	public String RecurrenceParent;
	public int AttendeeStatus;
	public int FBStatus;
	public int Privacy;
	/**
	 * A TEXT column, unlike the numeric status fields around it, so it may be null and is then
	 * written as NULL.
	 */
	public String MeetingStatus;
	public int RecType;
	public int RecOccurrences;
	public int RecInterval;
	public int RecMonthOfYear;
	public int RecWeekOfMonth;
	public int RecDayOfWeek;
	public int RecDayOfMonth;
	public java.util.Date RecUntil;
	public int TZBias;
	public int TZBiasStd;
	/**
	 * Kept as a raw long rather than a Date, so it is written and read unchanged, without the null
	 * handling the Date columns get.
	 */
	public long TZStdStart;
	public int TZBiasDST;
	public long TZDSTStart;
	public String ParentIDIfException;
	public int Direction;
	public int Status;
	public int Operation;
	public int RetryCount;
	public String ErrorMessage;
	public String OriginalEventID;
	public String OriginalEventChangeKey;
	// Category ids as ",id,,id," (Categorizer).
	public String CatIDs;
	public String FolderID;

	// Constructor
	public ND_EventData() {
		// Set the table name
		super.tableName = "ND_Event";
		// Setup the string array
		final String tempNames[] = { FLD__ID, FLD_EVENTID, FLD_EVENTCHANGEKEY,
				FLD_ACCOUNTID, FLD_SUBJECT, FLD_BODY, FLD_BODYABSTRACT,
				FLD_ATTENDEES, FLD_OPTIONALS, FLD_ORGANIZERS, FLD_RESOURCES,
				FLD_LOCATION, FLD_STARTDATETIME, FLD_ENDDATETIME, FLD_ISUTC,
				FLD_SAVEDBIAS, FLD_MEETINGTIMEZONENAME, FLD_DURATIONMINS,
				FLD_REMINDERTYPE, FLD_REMINDERAT, FLD_REMINDERSTATUS,
				FLD_ISRECURRENCE, FLD_ISALLDAY, FLD_RECURRENCEPARENT,
				FLD_ATTENDEESTATUS, FLD_FBSTATUS, FLD_PRIVACY,
				FLD_MEETINGSTATUS, FLD_RECTYPE, FLD_RECOCCURRENCES,
				FLD_RECINTERVAL, FLD_RECMONTHOFYEAR, FLD_RECWEEKOFMONTH,
				FLD_RECDAYOFWEEK, FLD_RECDAYOFMONTH, FLD_RECUNTIL, FLD_TZBIAS,
				FLD_TZBIASSTD, FLD_TZSTDSTART, FLD_TZBIASDST, FLD_TZDSTSTART,
				FLD_PARENTIDIFEXCEPTION, FLD_DIRECTION, FLD_STATUS,
				FLD_OPERATION, FLD_RETRYCOUNT, FLD_ERRORMESSAGE,
				FLD_ORIGINALEVENTID, FLD_ORIGINALEVENTCHANGEKEY, FLD_CATIDS,
				FLD_FOLDERID };

		// columnNames is not declared in this class, so it comes from DBBase. The array runs in
		// the same order as the fields and the CREATE TABLE script, with _id first.
		columnNames = tempNames;
	}

	/**
	 * Returns a fresh ND_EventData whose constructor has already set the table name and column
	 * list. Every field holds its Java default (0, false or null), so a later loadFromRow fills
	 * only the columns its cursor carries.
	 */
	@Override
	public DBBase newInstance() {
		return new ND_EventData();
	}

	/**
	 * Static, so the table can be created before any instance exists. Date columns are INTEGER
	 * because saveRowContentMap writes Date.getTime() values, and boolean columns are INTEGER to
	 * hold 1 or 0. _id as INTEGER PRIMARY KEY is SQLite's row id alias, so an insert without _id
	 * gets a new key from SQLite.
	 */
	public static String getCreationScript() {
		return "CREATE TABLE ND_Event ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "EventID TEXT,"
				+ "EventChangeKey TEXT,"
				+ "AccountID TEXT,"
				+ "Subject TEXT,"
				+ "Body TEXT,"
				+ "BodyAbstract TEXT,"
				+ "Attendees TEXT,"
				+ "Optionals TEXT,"
				+ "Organizers TEXT,"
				+ "Resources TEXT,"
				+ "Location TEXT,"
				+ "StartDateTime INTEGER,"
				+ "EndDateTime INTEGER,"
				+ "IsUTC INTEGER,"
				+ "SavedBias INTEGER,"
				+ "MeetingTimezoneName TEXT,"
				+ "DurationMins INTEGER,"
				+ "ReminderType INTEGER,"
				+ "ReminderAt INTEGER,"
				+ "ReminderStatus INTEGER,"
				+ "IsRecurrence INTEGER,"
				+ "IsAllDay INTEGER,"
				+ "RecurrenceParent TEXT,"
				+ "AttendeeStatus INTEGER,"
				+ "FBStatus INTEGER,"
				+ "Privacy INTEGER,"
				+ "MeetingStatus TEXT,"
				+ "RecType INTEGER,"
				+ "RecOccurrences INTEGER,"
				+ "RecInterval INTEGER,"
				+ "RecMonthOfYear INTEGER,"
				+ "RecWeekOfMonth INTEGER,"
				+ "RecDayOfWeek INTEGER,"
				+ "RecDayOfMonth INTEGER,"
				+ "RecUntil INTEGER,"
				+ "TZBias INTEGER,"
				+ "TZBiasStd INTEGER,"
				+ "TZStdStart INTEGER,"
				+ "TZBiasDST INTEGER,"
				+ "TZDSTStart INTEGER,"
				+ "ParentIDIfException TEXT,"
				+ "Direction INTEGER,"
				+ "Status INTEGER,"
				+ "Operation INTEGER,"
				+ "RetryCount INTEGER,"
				+ "ErrorMessage TEXT,"
				+ "OriginalEventID TEXT,"
				+ "OriginalEventChangeKey TEXT,"
				+ "CatIDs TEXT,"
				+ "FolderID TEXT);";
	}

	/**
	 * Shows only the subject. String.format turns a null Subject into the text "null" rather than
	 * throwing.
	 */
	@Override
	public String toString() {
		return String.format("%s", Subject);
	}

	/**
	 * Expects curs to be already moved onto a row. Each column is read in its own try block. If a
	 * column is absent, getColumnIndex returns -1, the read fails, the exception is swallowed and
	 * that field keeps its previous value. A cursor with a narrow projection therefore fills only
	 * part of the object, and one failed column never stops the others from loading.
	 */
	@Override
	public boolean loadFromRow(Cursor curs) {
		int ndx;
		try {
			ndx = curs.getColumnIndex(FLD__ID);
			// _id is read here although saveRowContentMap never writes it, which is how the object
			// picks up the key SQLite assigned on insert.
			this._id = curs.getInt(ndx);
		} catch (Exception ex) {
		}
		try {
			ndx = curs.getColumnIndex(FLD_EVENTID);
			this.EventID = curs.getString(ndx);
		} catch (Exception ex) {
		}
		try {
			ndx = curs.getColumnIndex(FLD_EVENTCHANGEKEY);
			this.EventChangeKey = curs.getString(ndx);
		} catch (Exception ex) {
		}
		try {
			ndx = curs.getColumnIndex(FLD_ACCOUNTID);
			this.AccountID = curs.getString(ndx);
		} catch (Exception ex) {
		}
		try {
			ndx = curs.getColumnIndex(FLD_SUBJECT);
			this.Subject = curs.getString(ndx);
		} catch (Exception ex) {
		}
		try {
			ndx = curs.getColumnIndex(FLD_BODY);
			this.Body = curs.getString(ndx);
		} catch (Exception ex) {
		}
		try {
			ndx = curs.getColumnIndex(FLD_BODYABSTRACT);
			this.BodyAbstract = curs.getString(ndx);
		} catch (Exception ex) {
		}
		try {
			ndx = curs.getColumnIndex(FLD_ATTENDEES);
			this.Attendees = curs.getString(ndx);
		} catch (Exception ex) {
		}
		try {
			ndx = curs.getColumnIndex(FLD_OPTIONALS);
			this.Optionals = curs.getString(ndx);
		} catch (Exception ex) {
		}
		try {
			ndx = curs.getColumnIndex(FLD_ORGANIZERS);
			this.Organizers = curs.getString(ndx);
		} catch (Exception ex) {
		}
		try {
			ndx = curs.getColumnIndex(FLD_RESOURCES);
			this.Resources = curs.getString(ndx);
		} catch (Exception ex) {
		}
		try {
			ndx = curs.getColumnIndex(FLD_LOCATION);
			this.Location = curs.getString(ndx);
		} catch (Exception ex) {
		}
		try {
			ndx = curs.getColumnIndex(FLD_STARTDATETIME);
			// isNull is checked first because getLong on a NULL column gives 0, which would
			// otherwise become a Date at the epoch instead of null. For example, a stored 86400000
			// becomes a Date one day after the epoch.
			this.StartDateTime = curs.isNull(ndx) ? null : new java.util.Date(curs.getLong(ndx));
		} catch (Exception ex) {
		}
		try {
			ndx = curs.getColumnIndex(FLD_ENDDATETIME);
			this.EndDateTime = curs.isNull(ndx) ? null : new java.util.Date(curs.getLong(ndx));
		} catch (Exception ex) {
		}
		try {
			ndx = curs.getColumnIndex(FLD_ISUTC);
			// Only a stored 1 gives true. saveRowContentMap writes booleans as 1 or 0, so values
			// written by this class round-trip exactly.
			this.IsUTC = (curs.getInt(ndx) == 1);
		} catch (Exception ex) {
		}
		try {
			ndx = curs.getColumnIndex(FLD_SAVEDBIAS);
			this.SavedBias = curs.getInt(ndx);
		} catch (Exception ex) {
		}
		try {
			ndx = curs.getColumnIndex(FLD_MEETINGTIMEZONENAME);
			this.MeetingTimezoneName = curs.getString(ndx);
		} catch (Exception ex) {
		}
		try {
			ndx = curs.getColumnIndex(FLD_DURATIONMINS);
			this.DurationMins = curs.getInt(ndx);
		} catch (Exception ex) {
		}
		try {
			ndx = curs.getColumnIndex(FLD_REMINDERTYPE);
			this.ReminderType = curs.getInt(ndx);
		} catch (Exception ex) {
		}
		try {
			ndx = curs.getColumnIndex(FLD_REMINDERAT);
			this.ReminderAt = curs.isNull(ndx) ? null : new java.util.Date(curs.getLong(ndx));
		} catch (Exception ex) {
		}
		try {
			ndx = curs.getColumnIndex(FLD_REMINDERSTATUS);
			this.ReminderStatus = curs.getInt(ndx);
		} catch (Exception ex) {
		}
		try {
			ndx = curs.getColumnIndex(FLD_ISRECURRENCE);
			this.IsRecurrence = (curs.getInt(ndx) == 1);
		} catch (Exception ex) {
		}
		try {
			ndx = curs.getColumnIndex(FLD_ISALLDAY);
			this.IsAllDay = (curs.getInt(ndx) == 1);
		} catch (Exception ex) {
		}
		try {
			ndx = curs.getColumnIndex(FLD_RECURRENCEPARENT);
			this.RecurrenceParent = curs.getString(ndx);
		} catch (Exception ex) {
		}
		try {
			ndx = curs.getColumnIndex(FLD_ATTENDEESTATUS);
			this.AttendeeStatus = curs.getInt(ndx);
		} catch (Exception ex) {
		}
		try {
			ndx = curs.getColumnIndex(FLD_FBSTATUS);
			this.FBStatus = curs.getInt(ndx);
		} catch (Exception ex) {
		}
		try {
			ndx = curs.getColumnIndex(FLD_PRIVACY);
			this.Privacy = curs.getInt(ndx);
		} catch (Exception ex) {
		}
		try {
			ndx = curs.getColumnIndex(FLD_MEETINGSTATUS);
			this.MeetingStatus = curs.getString(ndx);
		} catch (Exception ex) {
		}
		try {
			ndx = curs.getColumnIndex(FLD_RECTYPE);
			this.RecType = curs.getInt(ndx);
		} catch (Exception ex) {
		}
		try {
			ndx = curs.getColumnIndex(FLD_RECOCCURRENCES);
			this.RecOccurrences = curs.getInt(ndx);
		} catch (Exception ex) {
		}
		try {
			ndx = curs.getColumnIndex(FLD_RECINTERVAL);
			this.RecInterval = curs.getInt(ndx);
		} catch (Exception ex) {
		}
		try {
			ndx = curs.getColumnIndex(FLD_RECMONTHOFYEAR);
			this.RecMonthOfYear = curs.getInt(ndx);
		} catch (Exception ex) {
		}
		try {
			ndx = curs.getColumnIndex(FLD_RECWEEKOFMONTH);
			this.RecWeekOfMonth = curs.getInt(ndx);
		} catch (Exception ex) {
		}
		try {
			ndx = curs.getColumnIndex(FLD_RECDAYOFWEEK);
			this.RecDayOfWeek = curs.getInt(ndx);
		} catch (Exception ex) {
		}
		try {
			ndx = curs.getColumnIndex(FLD_RECDAYOFMONTH);
			this.RecDayOfMonth = curs.getInt(ndx);
		} catch (Exception ex) {
		}
		try {
			ndx = curs.getColumnIndex(FLD_RECUNTIL);
			this.RecUntil = curs.isNull(ndx) ? null : new java.util.Date(curs.getLong(ndx));
		} catch (Exception ex) {
		}
		try {
			ndx = curs.getColumnIndex(FLD_TZBIAS);
			this.TZBias = curs.getInt(ndx);
		} catch (Exception ex) {
		}
		try {
			ndx = curs.getColumnIndex(FLD_TZBIASSTD);
			this.TZBiasStd = curs.getInt(ndx);
		} catch (Exception ex) {
		}
		try {
			ndx = curs.getColumnIndex(FLD_TZSTDSTART);
			// No isNull check here, unlike the Date columns, so a NULL in this column is not told
			// apart from a stored number.
			this.TZStdStart = curs.getLong(ndx);
		} catch (Exception ex) {
		}
		try {
			ndx = curs.getColumnIndex(FLD_TZBIASDST);
			this.TZBiasDST = curs.getInt(ndx);
		} catch (Exception ex) {
		}
		try {
			ndx = curs.getColumnIndex(FLD_TZDSTSTART);
			this.TZDSTStart = curs.getLong(ndx);
		} catch (Exception ex) {
		}
		try {
			ndx = curs.getColumnIndex(FLD_PARENTIDIFEXCEPTION);
			this.ParentIDIfException = curs.getString(ndx);
		} catch (Exception ex) {
		}
		try {
			ndx = curs.getColumnIndex(FLD_DIRECTION);
			this.Direction = curs.getInt(ndx);
		} catch (Exception ex) {
		}
		try {
			ndx = curs.getColumnIndex(FLD_STATUS);
			this.Status = curs.getInt(ndx);
		} catch (Exception ex) {
		}
		try {
			ndx = curs.getColumnIndex(FLD_OPERATION);
			this.Operation = curs.getInt(ndx);
		} catch (Exception ex) {
		}
		try {
			ndx = curs.getColumnIndex(FLD_RETRYCOUNT);
			this.RetryCount = curs.getInt(ndx);
		} catch (Exception ex) {
		}
		try {
			ndx = curs.getColumnIndex(FLD_ERRORMESSAGE);
			this.ErrorMessage = curs.getString(ndx);
		} catch (Exception ex) {
		}
		try {
			ndx = curs.getColumnIndex(FLD_ORIGINALEVENTID);
			this.OriginalEventID = curs.getString(ndx);
		} catch (Exception ex) {
		}
		try {
			ndx = curs.getColumnIndex(FLD_ORIGINALEVENTCHANGEKEY);
			this.OriginalEventChangeKey = curs.getString(ndx);
		} catch (Exception ex) {
		}
		try {
			ndx = curs.getColumnIndex(FLD_CATIDS);
			this.CatIDs = curs.getString(ndx);
		} catch (Exception ex) {
		}
		try {
			ndx = curs.getColumnIndex(FLD_FOLDERID);
			this.FolderID = curs.getString(ndx);
		} catch (Exception ex) {
		}

		// The result is true on every path, even if no column could be read, so it says nothing
		// about whether the cursor matched this table.
		return true;
	}

	// Function to save the object values to a map
	@Override
	public ContentValues saveRowContentMap() {
		// Builds the column-to-value map for an insert or update. _id is left out, so an insert
		// lets SQLite pick the key and an update through this map never changes it. Every other
		// column is present, and null object fields are written with putNull so an update clears
		// the column instead of skipping it.
		ContentValues cv = new ContentValues();
		if (EventID != null) {
			cv.put(FLD_EVENTID, EventID);
		} else {
			cv.putNull(FLD_EVENTID);
		}
		if (EventChangeKey != null) {
			cv.put(FLD_EVENTCHANGEKEY, EventChangeKey);
		} else {
			cv.putNull(FLD_EVENTCHANGEKEY);
		}
		if (AccountID != null) {
			cv.put(FLD_ACCOUNTID, AccountID);
		} else {
			cv.putNull(FLD_ACCOUNTID);
		}
		if (Subject != null) {
			cv.put(FLD_SUBJECT, Subject);
		} else {
			cv.putNull(FLD_SUBJECT);
		}
		if (Body != null) {
			cv.put(FLD_BODY, Body);
		} else {
			cv.putNull(FLD_BODY);
		}
		if (BodyAbstract != null) {
			cv.put(FLD_BODYABSTRACT, BodyAbstract);
		} else {
			cv.putNull(FLD_BODYABSTRACT);
		}
		if (Attendees != null) {
			cv.put(FLD_ATTENDEES, Attendees);
		} else {
			cv.putNull(FLD_ATTENDEES);
		}
		if (Optionals != null) {
			cv.put(FLD_OPTIONALS, Optionals);
		} else {
			cv.putNull(FLD_OPTIONALS);
		}
		if (Organizers != null) {
			cv.put(FLD_ORGANIZERS, Organizers);
		} else {
			cv.putNull(FLD_ORGANIZERS);
		}
		if (Resources != null) {
			cv.put(FLD_RESOURCES, Resources);
		} else {
			cv.putNull(FLD_RESOURCES);
		}
		if (Location != null) {
			cv.put(FLD_LOCATION, Location);
		} else {
			cv.putNull(FLD_LOCATION);
		}
		if (StartDateTime != null) {
			// getTime() gives milliseconds since the epoch, the same long that loadFromRow wraps
			// back in new Date(...).
			cv.put(FLD_STARTDATETIME, StartDateTime.getTime());
		} else {
			cv.putNull(FLD_STARTDATETIME);
		}
		if (EndDateTime != null) {
			cv.put(FLD_ENDDATETIME, EndDateTime.getTime());
		} else {
			cv.putNull(FLD_ENDDATETIME);
		}
		// ContentValues keeps the Boolean, and when bound to SQLite it is stored as 1 for true and
		// 0 for false, matching the == 1 test in loadFromRow.
		cv.put(FLD_ISUTC, IsUTC);
		// Primitive fields have no null case and are written as they are, so an unset int goes to
		// the table as 0 rather than NULL.
		cv.put(FLD_SAVEDBIAS, SavedBias);
		if (MeetingTimezoneName != null) {
			cv.put(FLD_MEETINGTIMEZONENAME, MeetingTimezoneName);
		} else {
			cv.putNull(FLD_MEETINGTIMEZONENAME);
		}
		cv.put(FLD_DURATIONMINS, DurationMins);
		cv.put(FLD_REMINDERTYPE, ReminderType);
		if (ReminderAt != null) {
			cv.put(FLD_REMINDERAT, ReminderAt.getTime());
		} else {
			cv.putNull(FLD_REMINDERAT);
		}
		cv.put(FLD_REMINDERSTATUS, ReminderStatus);
		cv.put(FLD_ISRECURRENCE, IsRecurrence);
		cv.put(FLD_ISALLDAY, IsAllDay);
		if (RecurrenceParent != null) {
			cv.put(FLD_RECURRENCEPARENT, RecurrenceParent);
		} else {
			cv.putNull(FLD_RECURRENCEPARENT);
		}
		cv.put(FLD_ATTENDEESTATUS, AttendeeStatus);
		cv.put(FLD_FBSTATUS, FBStatus);
		cv.put(FLD_PRIVACY, Privacy);
		if (MeetingStatus != null) {
			cv.put(FLD_MEETINGSTATUS, MeetingStatus);
		} else {
			cv.putNull(FLD_MEETINGSTATUS);
		}
		cv.put(FLD_RECTYPE, RecType);
		cv.put(FLD_RECOCCURRENCES, RecOccurrences);
		cv.put(FLD_RECINTERVAL, RecInterval);
		cv.put(FLD_RECMONTHOFYEAR, RecMonthOfYear);
		cv.put(FLD_RECWEEKOFMONTH, RecWeekOfMonth);
		cv.put(FLD_RECDAYOFWEEK, RecDayOfWeek);
		cv.put(FLD_RECDAYOFMONTH, RecDayOfMonth);
		if (RecUntil != null) {
			cv.put(FLD_RECUNTIL, RecUntil.getTime());
		} else {
			cv.putNull(FLD_RECUNTIL);
		}
		cv.put(FLD_TZBIAS, TZBias);
		cv.put(FLD_TZBIASSTD, TZBiasStd);
		// The two zone start values go in as plain longs, unlike the Date fields, which pass
		// through getTime().
		cv.put(FLD_TZSTDSTART, TZStdStart);
		cv.put(FLD_TZBIASDST, TZBiasDST);
		cv.put(FLD_TZDSTSTART, TZDSTStart);
		if (ParentIDIfException != null) {
			cv.put(FLD_PARENTIDIFEXCEPTION, ParentIDIfException);
		} else {
			cv.putNull(FLD_PARENTIDIFEXCEPTION);
		}
		cv.put(FLD_DIRECTION, Direction);
		cv.put(FLD_STATUS, Status);
		cv.put(FLD_OPERATION, Operation);
		cv.put(FLD_RETRYCOUNT, RetryCount);
		if (ErrorMessage != null) {
			cv.put(FLD_ERRORMESSAGE, ErrorMessage);
		} else {
			cv.putNull(FLD_ERRORMESSAGE);
		}
		if (OriginalEventID != null) {
			cv.put(FLD_ORIGINALEVENTID, OriginalEventID);
		} else {
			cv.putNull(FLD_ORIGINALEVENTID);
		}
		if (OriginalEventChangeKey != null) {
			cv.put(FLD_ORIGINALEVENTCHANGEKEY, OriginalEventChangeKey);
		} else {
			cv.putNull(FLD_ORIGINALEVENTCHANGEKEY);
		}
		if (CatIDs != null) {
			cv.put(FLD_CATIDS, CatIDs);
		} else {
			cv.putNull(FLD_CATIDS);
		}
		if (FolderID != null) {
			cv.put(FLD_FOLDERID, FolderID);
		} else {
			cv.putNull(FLD_FOLDERID);
		}

		return cv;
	}

	// Function to get the primary key
	@Override
	public Hashtable<String, String> getPrimaryKeyValues() {

		// Returns the key as column name to text: _id 42 gives {"_id" = "42"}. An object never
		// loaded from a row still has _id 0, so the map holds "0". The string concatenation never
		// yields null, which Hashtable would reject.
		Hashtable<String, String> cv = new Hashtable<String, String>();
		cv.put(FLD__ID, "" + _id);

		return cv;
	}
}
