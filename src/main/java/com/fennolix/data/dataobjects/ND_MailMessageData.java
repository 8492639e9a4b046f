/*
 * Maps one row of the ND_MailMessage SQLite table to public fields and back again. The constructor
 * sets the table name and column list that the DBBase parent works with, and getCreationScript
 * gives the matching CREATE TABLE text. loadFromRow copies a cursor row into the fields,
 * saveRowContentMap turns the fields into ContentValues for writing, and getPrimaryKeyValues gives
 * _id as the row key. Column names exist only in the FLD_ constants, so a column change must be
 * made in the constants, the column list, the script, the fields and both conversion methods
 * together.
 */
package com.fennolix.data.dataobjects;

import android.content.ContentValues;
import android.database.Cursor;

import com.fennolix.libraries.data.DBBase;

import java.io.Serializable;
import java.util.Date;
import java.util.Hashtable;

/**
 * The fields are public and are read and written directly by the row conversion methods below,
 * with no getters or setters between them.
 */
public class ND_MailMessageData extends DBBase implements Serializable
{

	private static final long serialVersionUID = 1L;
	/**
	 * Each constant is used in columnNames, getCreationScript and loadFromRow. Every constant
	 * except _id is also used in saveRowContentMap.
	 */
	public static final String FLD__ID = "_id";
	public static final String FLD_MESSAGEID = "MessageID";
	public static final String FLD_MESSAGECHANGEKEY = "MessageChangeKey";
	public static final String FLD_ACCOUNTID = "AccountID";
	public static final String FLD_FOLDERID = "FolderID";
	public static final String FLD_SUBJECT = "Subject";
	public static final String FLD_CONVERSATIONID = "ConversationID";
	public static final String FLD_STRFROM = "StrFrom";
	public static final String FLD_STRTO = "StrTo";
	public static final String FLD_STRCC = "StrCC";
	public static final String FLD_STRBCC = "StrBCC";
	public static final String FLD_BODY = "Body";
	public static final String FLD_BODYABSTRACT = "BodyAbstract";
	public static final String FLD_BODYFORMAT = "BodyFormat";
	public static final String FLD_RECEIVEDON = "ReceivedOn";
	public static final String FLD_ISSEEN = "IsSeen";
	public static final String FLD_ISREPLIED = "IsReplied";
	public static final String FLD_ISDELETED = "IsDeleted";
	public static final String FLD_MESSAGETYPE = "MessageType";
	public static final String FLD_ATTENDEESTATUS = "AttendeeStatus";
	public static final String FLD_MEETINGSTATUS = "MeetingStatus";
	public static final String FLD_IMPORTANCE = "Importance";
	public static final String FLD_FLAGSTATUS = "FlagStatus";
	public static final String FLD_FLAGTYPE = "FlagType";
	public static final String FLD_FLAGDUEDATE = "FlagDueDate";
	public static final String FLD_FLAGSTARTDATE = "FlagStartDate";
	public static final String FLD_FLAGENDDATE = "FlagEndDate";
	public static final String FLD_ATTACHMENTCOUNT = "AttachmentCount";
	public static final String FLD_ATTACHMENTLIST = "AttachmentList";
	public static final String FLD_MEETINGID = "MeetingID";
	public static final String FLD_MEETINGSTART = "MeetingStart";
	public static final String FLD_MEETINGEND = "MeetingEnd";
	public static final String FLD_DIRECTION = "Direction";
	public static final String FLD_STATUS = "Status";
	public static final String FLD_SENDACTION = "SendAction";
	public static final String FLD_RETRYCOUNT = "RetryCount";
	public static final String FLD_ERRORMESSAGE = "ErrorMessage";
	public static final String FLD_ORIGINALMESSAGEID = "OriginalMessageID";
	public static final String FLD_ORIGINALMESSAGECHANGEKEY = "OriginalMessageChangeKey";
	public static final String FLD_QUOTEORIGINAL = "QuoteOriginal";
	public static final String FLD_ISSENTITEM = "IsSentItem";
	public static final String FLD_TRUNCATEDBODYSIZE = "TruncatedBodySize";
	public static final String FLD_ISFORWARDED = "IsForwarded";
	public static final String FLD_MESSAGEFLAGS = "MessageFlags";
	public static final String FLD_ISSEARCHRESULT = "IsSearchResult";

	public ND_MailMessageData()
	{
		// Must equal the table name written into getCreationScript, because both refer to the same
		// table.
		tableName = "ND_MailMessage";
		// Lists all 45 columns in the same order as getCreationScript. _id is included here even
		// though saveRowContentMap never writes it.
		columnNames = new String[] { FLD__ID, FLD_MESSAGEID, FLD_MESSAGECHANGEKEY, FLD_ACCOUNTID, FLD_FOLDERID,
				FLD_SUBJECT, FLD_CONVERSATIONID, FLD_STRFROM, FLD_STRTO, FLD_STRCC, FLD_STRBCC, FLD_BODY,
				FLD_BODYABSTRACT, FLD_BODYFORMAT, FLD_RECEIVEDON, FLD_ISSEEN, FLD_ISREPLIED, FLD_ISDELETED,
				FLD_MESSAGETYPE, FLD_ATTENDEESTATUS, FLD_MEETINGSTATUS, FLD_IMPORTANCE, FLD_FLAGSTATUS, FLD_FLAGTYPE,
				FLD_FLAGDUEDATE, FLD_FLAGSTARTDATE, FLD_FLAGENDDATE, FLD_ATTACHMENTCOUNT, FLD_ATTACHMENTLIST,
				FLD_MEETINGID, FLD_MEETINGSTART, FLD_MEETINGEND, FLD_DIRECTION, FLD_STATUS, FLD_SENDACTION,
				FLD_RETRYCOUNT, FLD_ERRORMESSAGE, FLD_ORIGINALMESSAGEID, FLD_ORIGINALMESSAGECHANGEKEY, FLD_QUOTEORIGINAL,
				FLD_ISSENTITEM, FLD_TRUNCATEDBODYSIZE, FLD_ISFORWARDED, FLD_MESSAGEFLAGS, FLD_ISSEARCHRESULT };
	}

	@Override
	public DBBase newInstance()
	{
		// Returns an empty object of this same type: tableName and columnNames are set by the
		// constructor, and every data field is at its Java default of null, 0 or false.
		return new ND_MailMessageData();
	}

	/**
	 * _id backs the INTEGER PRIMARY KEY column. Because saveRowContentMap never puts it, SQLite
	 * assigns it on insert, and a new object holds 0 until loadFromRow reads a stored row.
	 */
	public int _id;
	public String MessageID;
	public String MessageChangeKey;
	public String AccountID;
	public String FolderID;
	public String Subject;
	public String ConversationID;
	public String StrFrom;
	public String StrTo;
	public String StrCC;
	public String StrBCC;
	public String Body;
	public String BodyAbstract;
	public String BodyFormat;
	/**
	 * Stored as epoch milliseconds from Date.getTime in an INTEGER column, or as NULL when unset.
	 */
	public Date ReceivedOn;
	/**
	 * The boolean flags sit in INTEGER columns, and loadFromRow treats only the value 1 as true.
	 */
	public boolean IsSeen;
	public boolean IsReplied;
	public boolean IsDeleted;
	/**
	 * MessageType, Importance, Status and the other int codes are raw integers; no named values
	 * for them are defined here.
	 */
	public int MessageType;
	public int AttendeeStatus;
	public String MeetingStatus;
	public int Importance;
	public int FlagStatus;
	public String FlagType;
	/**
	 * FlagDueDate, FlagStartDate and FlagEndDate are plain ints that are stored and read back
	 * unchanged, unlike the Date fields, which pass through milliseconds.
	 */
	public int FlagDueDate;
	public int FlagStartDate;
	public int FlagEndDate;
	public int AttachmentCount;
	public String AttachmentList;
	public String MeetingID;
	/**
	 * MeetingStart and MeetingEnd keep a null through a save and reload, because loadFromRow
	 * checks isNull for them.
	 */
	public Date MeetingStart;
	public Date MeetingEnd;
	public int Direction;
	public int Status;
	public int SendAction;
	public int RetryCount;
	public String ErrorMessage;
	public String OriginalMessageID;
	public String OriginalMessageChangeKey;
	public boolean QuoteOriginal;
	public boolean IsSentItem;
	// Size of the body still on the server; 0 means the whole body is here.
	public int TruncatedBodySize;
	public boolean IsForwarded;
	public int MessageFlags;
	// Rows brought in by a server search rather than by sync.
	public boolean IsSearchResult;

	/**
	 * Get a sql statement to Create the table
	 * 
	 * @return the Create table statement
	 */
	public static String getCreationScript()
	{
		// Builds the DDL by string concatenation: TEXT for strings, INTEGER for ints, booleans and
		// dates. There is no IF NOT EXISTS, so SQLite rejects it if the table already exists, and
		// it must run only once per database.
		return "CREATE TABLE ND_MailMessage (_id INTEGER PRIMARY KEY," + FLD_MESSAGEID + " TEXT," + FLD_MESSAGECHANGEKEY + " TEXT," + FLD_ACCOUNTID + " TEXT," + FLD_FOLDERID + " TEXT," + FLD_SUBJECT + " TEXT," + FLD_CONVERSATIONID + " TEXT," + FLD_STRFROM + " TEXT," + FLD_STRTO + " TEXT," + FLD_STRCC + " TEXT," + FLD_STRBCC + " TEXT," + FLD_BODY + " TEXT," + FLD_BODYABSTRACT + " TEXT," + FLD_BODYFORMAT + " TEXT," + FLD_RECEIVEDON + " INTEGER," + FLD_ISSEEN + " INTEGER," + FLD_ISREPLIED + " INTEGER," + FLD_ISDELETED + " INTEGER," + FLD_MESSAGETYPE + " INTEGER," + FLD_ATTENDEESTATUS + " INTEGER," + FLD_MEETINGSTATUS + " TEXT," + FLD_IMPORTANCE + " INTEGER," + FLD_FLAGSTATUS + " INTEGER," + FLD_FLAGTYPE + " TEXT," + FLD_FLAGDUEDATE + " INTEGER," + FLD_FLAGSTARTDATE + " INTEGER," + FLD_FLAGENDDATE + " INTEGER," + FLD_ATTACHMENTCOUNT + " INTEGER," + FLD_ATTACHMENTLIST + " TEXT," + FLD_MEETINGID + " TEXT," + FLD_MEETINGSTART + " INTEGER," + FLD_MEETINGEND + " INTEGER," + FLD_DIRECTION + " INTEGER," + FLD_STATUS + " INTEGER," + FLD_SENDACTION + " INTEGER," + FLD_RETRYCOUNT + " INTEGER," + FLD_ERRORMESSAGE + " TEXT," + FLD_ORIGINALMESSAGEID + " TEXT," + FLD_ORIGINALMESSAGECHANGEKEY + " TEXT," + FLD_QUOTEORIGINAL + " INTEGER," + FLD_ISSENTITEM + " INTEGER," + FLD_TRUNCATEDBODYSIZE + " INTEGER," + FLD_ISFORWARDED + " INTEGER," + FLD_MESSAGEFLAGS + " INTEGER," + FLD_ISSEARCHRESULT + " INTEGER);";
	}

	@Override
	public String toString()
	{
		// A null Subject is formatted by %s as the text null, so this never returns null.
		return String.format("%s", Subject);
	}

	@Override
	public boolean loadFromRow(Cursor curs)
	{
		// ndx is reused for every column; getColumnIndex returns -1 when the cursor has no column
		// of that name.
		int ndx = 0;

		// Each column is read in its own try block, so a failed read skips only that field, which
		// keeps its previous value, and the rest of the row still loads.
		try
		{
			ndx = curs.getColumnIndex(FLD__ID);
			_id = curs.getInt(ndx);
		}
		catch (Exception ex)
		{
		}

		try
		{
			ndx = curs.getColumnIndex(FLD_MESSAGEID);
			MessageID = curs.getString(ndx);
		}
		catch (Exception ex)
		{
		}

		try
		{
			ndx = curs.getColumnIndex(FLD_MESSAGECHANGEKEY);
			MessageChangeKey = curs.getString(ndx);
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
			ndx = curs.getColumnIndex(FLD_FOLDERID);
			FolderID = curs.getString(ndx);
		}
		catch (Exception ex)
		{
		}

		try
		{
			ndx = curs.getColumnIndex(FLD_SUBJECT);
			Subject = curs.getString(ndx);
		}
		catch (Exception ex)
		{
		}

		try
		{
			ndx = curs.getColumnIndex(FLD_CONVERSATIONID);
			ConversationID = curs.getString(ndx);
		}
		catch (Exception ex)
		{
		}

		try
		{
			ndx = curs.getColumnIndex(FLD_STRFROM);
			StrFrom = curs.getString(ndx);
		}
		catch (Exception ex)
		{
		}

		try
		{
			ndx = curs.getColumnIndex(FLD_STRTO);
			StrTo = curs.getString(ndx);
		}
		catch (Exception ex)
		{
		}

		try
		{
			ndx = curs.getColumnIndex(FLD_STRCC);
			StrCC = curs.getString(ndx);
		}
		catch (Exception ex)
		{
		}

		try
		{
			ndx = curs.getColumnIndex(FLD_STRBCC);
			StrBCC = curs.getString(ndx);
		}
		catch (Exception ex)
		{
		}

		try
		{
			ndx = curs.getColumnIndex(FLD_BODY);
			Body = curs.getString(ndx);
		}
		catch (Exception ex)
		{
		}

		try
		{
			ndx = curs.getColumnIndex(FLD_BODYABSTRACT);
			BodyAbstract = curs.getString(ndx);
		}
		catch (Exception ex)
		{
		}

		try
		{
			ndx = curs.getColumnIndex(FLD_BODYFORMAT);
			BodyFormat = curs.getString(ndx);
		}
		catch (Exception ex)
		{
		}

		try
		{
			ndx = curs.getColumnIndex(FLD_RECEIVEDON);
			// There is no isNull check here, unlike MeetingStart. A NULL column still produces a
			// Date built from whatever getLong returns for it, so ReceivedOn is non-null after a
			// read that succeeds.
			ReceivedOn = new java.util.Date(curs.getLong(ndx));
		}
		catch (Exception ex)
		{
		}

		try
		{
			ndx = curs.getColumnIndex(FLD_ISSEEN);
			// Only a stored 1 gives true; 0 or any other number gives false.
			IsSeen = curs.getInt(ndx) == 1;
		}
		catch (Exception ex)
		{
		}

		try
		{
			ndx = curs.getColumnIndex(FLD_ISREPLIED);
			IsReplied = curs.getInt(ndx) == 1;
		}
		catch (Exception ex)
		{
		}

		try
		{
			ndx = curs.getColumnIndex(FLD_ISDELETED);
			IsDeleted = curs.getInt(ndx) == 1;
		}
		catch (Exception ex)
		{
		}

		try
		{
			ndx = curs.getColumnIndex(FLD_MESSAGETYPE);
			MessageType = curs.getInt(ndx);
		}
		catch (Exception ex)
		{
		}

		try
		{
			ndx = curs.getColumnIndex(FLD_ATTENDEESTATUS);
			AttendeeStatus = curs.getInt(ndx);
		}
		catch (Exception ex)
		{
		}

		try
		{
			ndx = curs.getColumnIndex(FLD_MEETINGSTATUS);
			MeetingStatus = curs.getString(ndx);
		}
		catch (Exception ex)
		{
		}

		try
		{
			ndx = curs.getColumnIndex(FLD_IMPORTANCE);
			Importance = curs.getInt(ndx);
		}
		catch (Exception ex)
		{
		}

		try
		{
			ndx = curs.getColumnIndex(FLD_FLAGSTATUS);
			FlagStatus = curs.getInt(ndx);
		}
		catch (Exception ex)
		{
		}

		try
		{
			ndx = curs.getColumnIndex(FLD_FLAGTYPE);
			FlagType = curs.getString(ndx);
		}
		catch (Exception ex)
		{
		}

		try
		{
			ndx = curs.getColumnIndex(FLD_FLAGDUEDATE);
			FlagDueDate = curs.getInt(ndx);
		}
		catch (Exception ex)
		{
		}

		try
		{
			ndx = curs.getColumnIndex(FLD_FLAGSTARTDATE);
			FlagStartDate = curs.getInt(ndx);
		}
		catch (Exception ex)
		{
		}

		try
		{
			ndx = curs.getColumnIndex(FLD_FLAGENDDATE);
			FlagEndDate = curs.getInt(ndx);
		}
		catch (Exception ex)
		{
		}

		try
		{
			ndx = curs.getColumnIndex(FLD_ATTACHMENTCOUNT);
			AttachmentCount = curs.getInt(ndx);
		}
		catch (Exception ex)
		{
		}

		try
		{
			ndx = curs.getColumnIndex(FLD_ATTACHMENTLIST);
			AttachmentList = curs.getString(ndx);
		}
		catch (Exception ex)
		{
		}

		try
		{
			ndx = curs.getColumnIndex(FLD_MEETINGID);
			MeetingID = curs.getString(ndx);
		}
		catch (Exception ex)
		{
		}

		try
		{
			ndx = curs.getColumnIndex(FLD_MEETINGSTART);
			// isNull is tested first, so a NULL column restores null instead of a Date built from
			// an integer read.
			MeetingStart = curs.isNull(ndx) ? null : new java.util.Date(curs.getLong(ndx));
		}
		catch (Exception ex)
		{
		}

		try
		{
			ndx = curs.getColumnIndex(FLD_MEETINGEND);
			MeetingEnd = curs.isNull(ndx) ? null : new java.util.Date(curs.getLong(ndx));
		}
		catch (Exception ex)
		{
		}

		try
		{
			ndx = curs.getColumnIndex(FLD_DIRECTION);
			Direction = curs.getInt(ndx);
		}
		catch (Exception ex)
		{
		}

		try
		{
			ndx = curs.getColumnIndex(FLD_STATUS);
			Status = curs.getInt(ndx);
		}
		catch (Exception ex)
		{
		}

		try
		{
			ndx = curs.getColumnIndex(FLD_SENDACTION);
			SendAction = curs.getInt(ndx);
		}
		catch (Exception ex)
		{
		}

		try
		{
			ndx = curs.getColumnIndex(FLD_RETRYCOUNT);
			RetryCount = curs.getInt(ndx);
		}
		catch (Exception ex)
		{
		}

		try
		{
			ndx = curs.getColumnIndex(FLD_ERRORMESSAGE);
			ErrorMessage = curs.getString(ndx);
		}
		catch (Exception ex)
		{
		}

		try
		{
			ndx = curs.getColumnIndex(FLD_ORIGINALMESSAGEID);
			OriginalMessageID = curs.getString(ndx);
		}
		catch (Exception ex)
		{
		}

		try
		{
			ndx = curs.getColumnIndex(FLD_ORIGINALMESSAGECHANGEKEY);
			OriginalMessageChangeKey = curs.getString(ndx);
		}
		catch (Exception ex)
		{
		}

		try
		{
			ndx = curs.getColumnIndex(FLD_QUOTEORIGINAL);
			QuoteOriginal = curs.getInt(ndx) == 1;
		}
		catch (Exception ex)
		{
		}

		try
		{
			ndx = curs.getColumnIndex(FLD_ISSENTITEM);
			IsSentItem = curs.getInt(ndx) == 1;
		}
		catch (Exception ex)
		{
		}

		try
		{
			ndx = curs.getColumnIndex(FLD_TRUNCATEDBODYSIZE);
			TruncatedBodySize = curs.getInt(ndx);
		}
		catch (Exception ex)
		{
		}

		try
		{
			ndx = curs.getColumnIndex(FLD_ISFORWARDED);
			IsForwarded = curs.getInt(ndx) == 1;
		}
		catch (Exception ex)
		{
		}

		try
		{
			ndx = curs.getColumnIndex(FLD_MESSAGEFLAGS);
			MessageFlags = curs.getInt(ndx);
		}
		catch (Exception ex)
		{
		}

		try
		{
			ndx = curs.getColumnIndex(FLD_ISSEARCHRESULT);
			IsSearchResult = curs.getInt(ndx) == 1;
		}
		catch (Exception ex)
		{
		}

		// Returns true whatever happened above, because every read failure is swallowed. A caller
		// cannot tell a partial load from a full one.
		return true;
	}

	@Override
	public ContentValues saveRowContentMap()
	{
		// Each reference field is put either as its value or as an explicit putNull, so a write
		// with this map sets the column to NULL instead of leaving the old value. _id is left out,
		// so this map never touches the key.
		ContentValues cv = new ContentValues();

		if (MessageID != null)
			cv.put(FLD_MESSAGEID, MessageID);
		else
			cv.putNull(FLD_MESSAGEID);

		if (MessageChangeKey != null)
			cv.put(FLD_MESSAGECHANGEKEY, MessageChangeKey);
		else
			cv.putNull(FLD_MESSAGECHANGEKEY);

		if (AccountID != null)
			cv.put(FLD_ACCOUNTID, AccountID);
		else
			cv.putNull(FLD_ACCOUNTID);

		if (FolderID != null)
			cv.put(FLD_FOLDERID, FolderID);
		else
			cv.putNull(FLD_FOLDERID);

		if (Subject != null)
			cv.put(FLD_SUBJECT, Subject);
		else
			cv.putNull(FLD_SUBJECT);

		if (ConversationID != null)
			cv.put(FLD_CONVERSATIONID, ConversationID);
		else
			cv.putNull(FLD_CONVERSATIONID);

		if (StrFrom != null)
			cv.put(FLD_STRFROM, StrFrom);
		else
			cv.putNull(FLD_STRFROM);

		if (StrTo != null)
			cv.put(FLD_STRTO, StrTo);
		else
			cv.putNull(FLD_STRTO);

		if (StrCC != null)
			cv.put(FLD_STRCC, StrCC);
		else
			cv.putNull(FLD_STRCC);

		if (StrBCC != null)
			cv.put(FLD_STRBCC, StrBCC);
		else
			cv.putNull(FLD_STRBCC);

		if (Body != null)
			cv.put(FLD_BODY, Body);
		else
			cv.putNull(FLD_BODY);

		if (BodyAbstract != null)
			cv.put(FLD_BODYABSTRACT, BodyAbstract);
		else
			cv.putNull(FLD_BODYABSTRACT);

		if (BodyFormat != null)
			cv.put(FLD_BODYFORMAT, BodyFormat);
		else
			cv.putNull(FLD_BODYFORMAT);

		if (ReceivedOn != null)
			cv.put(FLD_RECEIVEDON, ReceivedOn.getTime());
		else
			cv.putNull(FLD_RECEIVEDON);

		// Booleans are put as Boolean values, which the Android SQLite bindings store as 1 or 0;
		// this matches the == 1 test in loadFromRow.
		cv.put(FLD_ISSEEN, IsSeen);

		cv.put(FLD_ISREPLIED, IsReplied);

		cv.put(FLD_ISDELETED, IsDeleted);

		// Primitive ints are always written, so an unset value is stored as 0, never as NULL.
		cv.put(FLD_MESSAGETYPE, MessageType);

		cv.put(FLD_ATTENDEESTATUS, AttendeeStatus);

		if (MeetingStatus != null)
			cv.put(FLD_MEETINGSTATUS, MeetingStatus);
		else
			cv.putNull(FLD_MEETINGSTATUS);

		cv.put(FLD_IMPORTANCE, Importance);

		cv.put(FLD_FLAGSTATUS, FlagStatus);

		if (FlagType != null)
			cv.put(FLD_FLAGTYPE, FlagType);
		else
			cv.putNull(FLD_FLAGTYPE);

		cv.put(FLD_FLAGDUEDATE, FlagDueDate);

		cv.put(FLD_FLAGSTARTDATE, FlagStartDate);

		cv.put(FLD_FLAGENDDATE, FlagEndDate);

		cv.put(FLD_ATTACHMENTCOUNT, AttachmentCount);

		if (AttachmentList != null)
			cv.put(FLD_ATTACHMENTLIST, AttachmentList);
		else
			cv.putNull(FLD_ATTACHMENTLIST);

		if (MeetingID != null)
			cv.put(FLD_MEETINGID, MeetingID);
		else
			cv.putNull(FLD_MEETINGID);

		if (MeetingStart != null)
			cv.put(FLD_MEETINGSTART, MeetingStart.getTime());
		else
			cv.putNull(FLD_MEETINGSTART);

		if (MeetingEnd != null)
			cv.put(FLD_MEETINGEND, MeetingEnd.getTime());
		else
			cv.putNull(FLD_MEETINGEND);

		cv.put(FLD_DIRECTION, Direction);

		cv.put(FLD_STATUS, Status);

		cv.put(FLD_SENDACTION, SendAction);

		cv.put(FLD_RETRYCOUNT, RetryCount);

		if (ErrorMessage != null)
			cv.put(FLD_ERRORMESSAGE, ErrorMessage);
		else
			cv.putNull(FLD_ERRORMESSAGE);

		if (OriginalMessageID != null)
			cv.put(FLD_ORIGINALMESSAGEID, OriginalMessageID);
		else
			cv.putNull(FLD_ORIGINALMESSAGEID);

		if (OriginalMessageChangeKey != null)
			cv.put(FLD_ORIGINALMESSAGECHANGEKEY, OriginalMessageChangeKey);
		else
			cv.putNull(FLD_ORIGINALMESSAGECHANGEKEY);

		// These boolean and int fields are written on every save with no null branch, because
		// primitives cannot be null.
		cv.put(FLD_QUOTEORIGINAL, QuoteOriginal);
		cv.put(FLD_ISSENTITEM, IsSentItem);
		cv.put(FLD_TRUNCATEDBODYSIZE, TruncatedBodySize);
		cv.put(FLD_ISFORWARDED, IsForwarded);
		cv.put(FLD_MESSAGEFLAGS, MessageFlags);
		cv.put(FLD_ISSEARCHRESULT, IsSearchResult);

		// The returned map holds 44 entries, one for every column except _id.
		return cv;
	}

	@Override
	public Hashtable<String, String> getPrimaryKeyValues()
	{
		Hashtable<String, String> cv = new Hashtable<String, String>();
		// The key is the decimal text of _id: an _id of 42 gives "42", and an object whose _id was
		// never set gives "0".
		cv.put(FLD__ID, "" + _id);

		return cv;
	}
}
