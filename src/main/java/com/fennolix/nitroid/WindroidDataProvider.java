/*
 * Serves read-only queries over the app's email, contact, event and task tables through a content
 * provider. A static UriMatcher maps each collection path and each "path/number" row path to an
 * int code. getType turns that code into a MIME type, and query turns it into a table, a
 * projection map and, for row paths, an _id filter. Before each query, reinitHelpers runs under
 * the object's lock, so the database helper is reopened whenever DBHelpers reports a different
 * path. The projection maps also serve as the allowed columns for sort orders, and setLimit sets a
 * row limit that later queries use.
 */
package com.fennolix.nitroid;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.Task;
import com.fennolix.libraries.data.DBHelpers;
import com.fennolix.nitroid.helpers.CallLogger;

import java.util.HashMap;

public class WindroidDataProvider extends ContentProvider {
	
    /**
     * Codes returned by mMatcher. Each collection has a list code, and its row code is one higher:
     * CONTACT 10 is for "contacts" and CONTACT_ID 11 is for "contacts/#".
     */
    private static final int EMAIL = 1;
    private static final int EMAIL_ID = 2;
    private static final int CONTACT = 10;
    private static final int CONTACT_ID = 11;
    private static final int EVENT = 20;
    private static final int EVENT_ID = 21;
    private static final int TASK = 30;
    private static final int TASK_ID = 31;
    
    private static final UriMatcher mMatcher;

    /**
     * Row limit passed to each query as a string, or null for no limit. setLimit(25) stores "25",
     * while setLimit(0) or a negative value clears it.
     */
    private String mLimitClause = null;
    
    private DBHelpers mDBHelper = null;
    /**
     * Path the current helper was opened on. reinitHelpers compares it with DBHelpers.getDBPath()
     * to decide whether to reopen, and null forces a reopen.
     */
    private String mOpenedDBPath = null;
	
    public void setLimit(int nLimit)
    {
    	if (nLimit <= 0)
    		mLimitClause = null;
    	else
    		mLimitClause = "" + nLimit;
    }
    
    /**
     * Reports no rows deleted and changes nothing; insert and update likewise leave the tables
     * untouched.
     */
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Returns a cursor.dir type for the collection paths and a cursor.item type for the numbered
     * row paths. Any other URI matches NO_MATCH and throws.
     */
    public String getType(Uri uri) {
    	String sRet = null;
        switch (mMatcher.match(uri))
        {
	        case EMAIL:
	            sRet = "vnd.android.cursor.dir/vnd.windroid.email";
	            break;
	
	        case EMAIL_ID:
	        	sRet = "vnd.android.cursor.item/vnd.windroid.email";
	            break;
	
	        case CONTACT:
	        	sRet = "vnd.android.cursor.dir/vnd.windroid.contact";
	            break;

	        case CONTACT_ID:
	        	sRet = "vnd.android.cursor.item/vnd.windroid.contact";
	            break;

	        case EVENT:
	        	sRet = "vnd.android.cursor.dir/vnd.windroid.events";
	            break;

	        case EVENT_ID:
	        	sRet = "vnd.android.cursor.item/vnd.windroid.event";
	            break;

	        case TASK:
	        	sRet = "vnd.android.cursor.dir/vnd.windroid.task";
	            break;

	        case TASK_ID:
	        	sRet = "vnd.android.cursor.item/vnd.windroid.task";
	            break;
	
	     	default:
		        throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        return sRet;
    }

    public Uri insert(Uri uri, ContentValues initialValues) {
        return null;
    }
    
    /* (non-Javadoc)
	 * @see android.content.ContentProvider#onCreate()
	 */
	public boolean onCreate() {
    	// Returns false when the helper could not be built, which reports to the platform that the
    	// provider failed to load.
    	return openDB();
	}
	
	private boolean openDB()
	{
		boolean bRet = true;
		
		try
    	{
			PackageInfo pi;
			// The installed package's versionCode becomes the version argument of the helper.
			pi = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
	    	
	    	mDBHelper = new DBHelpers(getContext().getApplicationContext(), DBHelpers.getDBPath(),null,pi.versionCode, false);
	    	// The path is recorded only after the helper is built. If the constructor throws,
	    	// mOpenedDBPath stays null and the next reinitHelpers call tries again.
	    	mOpenedDBPath = DBHelpers.getDBPath();
    	}
		catch (Exception ex)
		{
			bRet = false;
			CallLogger.Log(true,"FATAL Exception opening database, getting dbhelper:" + ex.getMessage());	
		}
    	
    	return bRet;
	}
	
	// Reopens the database helper when nothing is open or the database path has changed
	public synchronized void reinitHelpers()
	{
		if (mOpenedDBPath == null || !DBHelpers.getDBPath().equals(mOpenedDBPath))
		{
			try
	    	{
				if (mDBHelper != null)
				{
					// The old helper is closed and both fields are cleared before reopening. If
					// openDB then fails, the path stays null and the next query retries the open.
					mDBHelper.close();
					mDBHelper = null;
					mOpenedDBPath = null;
				}
				
				openDB();
	    	}
			catch (Exception ex)
			{
				CallLogger.Log(true,"FATAL Exception opening database, getting dbhelper:" + ex.getMessage());	
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
	 */
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = null;
		try
    	{
			SQLiteDatabase db;
			// Locking the same monitor as the synchronized reinitHelpers stops another thread from
			// swapping mDBHelper between the reopen check and getReadableDatabase.
			synchronized (this) {
				reinitHelpers();
				db = mDBHelper.getReadableDatabase();
			}
	        
	        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
	        
	        // These instances are used only to read each type's table name.
	        MailMessage msg = new MailMessage();
	        Contact cnt = new Contact();
	        Event evt = new Event();
	        Task tsk = new Task();
	        // Projection map of the matched table, kept so the sort order can be checked against
	        // its keys.
	        HashMap<String, String> columns;
	        
	        switch (mMatcher.match(uri))
	        {
	            case EMAIL:
	                qb.setTables(msg.getTableName());
	                qb.setProjectionMap(sEmailsProjectionMap);
	                columns = sEmailsProjectionMap;
	                break;
	
	            case EMAIL_ID:
	                qb.setTables(msg.getTableName());
	                qb.setProjectionMap(sEmailsProjectionMap);
	                columns = sEmailsProjectionMap;
	                // Segment 0 is "emails" and segment 1 is the number the "#" pattern matched,
	                // so the path emails/42 adds _id=42 to the WHERE clause.
	                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
	                break;
	
	            case CONTACT:
	                qb.setTables(cnt.getTableName());
	                qb.setProjectionMap(sContactsProjectionMap);
	                columns = sContactsProjectionMap;
	                break;
	
	            case CONTACT_ID:
	                qb.setTables(cnt.getTableName());
	                qb.setProjectionMap(sContactsProjectionMap);
	                columns = sContactsProjectionMap;
	                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
	                break;

	            case EVENT:
	                qb.setTables(evt.getTableName());
	                qb.setProjectionMap(sEventsProjectionMap);
	                columns = sEventsProjectionMap;
	                break;
	
	            case EVENT_ID:
	                qb.setTables(evt.getTableName());
	                qb.setProjectionMap(sEventsProjectionMap);
	                columns = sEventsProjectionMap;
	                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
	                break;

	            case TASK:
	                qb.setTables(tsk.getTableName());
	                qb.setProjectionMap(sTasksProjectionMap);
	                columns = sTasksProjectionMap;
	                break;
	
	            case TASK_ID:
	                qb.setTables(tsk.getTableName());
	                qb.setProjectionMap(sTasksProjectionMap);
	                columns = sTasksProjectionMap;
	                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
	                break;
	
	            default:
	                throw new IllegalArgumentException("Unknown URI " + uri);
	        }
	        // Strict mode has the builder validate the caller's selection when the query runs.
	        qb.setStrict(true);
	
	        // If no sort order is specified, uses the default
	        String orderBy;
	        if (TextUtils.isEmpty(sortOrder)) {
	            orderBy = null;
	        } else {
	            // Each sort term must name a key of this table's projection map. As with the
	            // unknown-URI case, this exception is caught below and the caller receives a null
	            // cursor.
	            if (!isValidSortOrder(sortOrder, columns))
	                throw new IllegalArgumentException("Invalid sort order " + sortOrder);
	            orderBy = sortOrder;
	        }

	        // The limit argument drops mLimitClause when the sort order already ends in its own
	        // LIMIT, so the two never combine. With setLimit(50), "Subject DESC LIMIT 20" runs
	        // with its own 20, while "Subject DESC" gets limit 50.
	        c = qb.query(
	            db,            // The database to query
	            projection,    // The columns to return from the query
	            selection,     // The columns for the where clause
	            selectionArgs, // The values for the where clause
	            null,          // don't group the rows
	            null,          // don't filter by row groups
	            orderBy,        // The sort order
	            (orderBy != null && orderBy.matches("(?is).*\\s+LIMIT\\s+\\d+\\s*")) ? null : mLimitClause
	        );

    	}
		catch (Exception ex)
		{
			// Any failure is logged here, and the method returns null instead of throwing. This
			// includes the IllegalArgumentExceptions thrown above and a null helper after a failed
			// reopen.
			Log.e("WND-DBG",ex.getMessage()+": getting cursor");
		}
		
		return c;

	}
	
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

	/**
	 * Every comma-separated term must be a column key, optionally followed by ASC or DESC in any
	 * case. "Subject desc, _id" passes. "Subject COLLATE NOCASE" fails with three parts, and an
	 * empty term between commas fails because "" is not a key. A trailing "LIMIT n", with which
	 * the lists page, is allowed.
	 */
	private static boolean isValidSortOrder(String sortOrder, HashMap<String, String> columns)
	{
		// The trailing LIMIT is stripped first, and it needs whitespace before it. "Subject DESC
		// LIMIT 20" leaves "Subject DESC", but "LIMIT 20" alone stays and fails because LIMIT is
		// not a key.
		for (String term : sortOrder.replaceFirst("(?i)\\s+LIMIT\\s+\\d+\\s*$", "").split(","))
		{
			// Splitting on runs of whitespace lets "Subject   desc" pass as two parts.
			String[] parts = term.trim().split("\\s+");
			if (parts.length < 1 || parts.length > 2 || !columns.containsKey(parts[0]))
				return false;
			if (parts.length == 2 && !parts[1].equalsIgnoreCase("ASC") && !parts[1].equalsIgnoreCase("DESC"))
				return false;
		}
		return true;
	}

		/**
		 * Identity maps from each column name to the same name, handed to the builder as its
		 * projection map. Their key sets are also the only columns a sort order may use.
		 */
		private static HashMap<String, String> sEmailsProjectionMap;
		private static HashMap<String, String> sContactsProjectionMap;
		private static HashMap<String, String> sEventsProjectionMap;
		private static HashMap<String, String> sTasksProjectionMap;
	
	  static {

	        // With NO_MATCH as the root code, match returns it for any unregistered path, which
	        // falls to the default cases in getType and query.
	        mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	        mMatcher.addURI("com.fennolix.dataproviders.WindroidDataProvider", "emails", EMAIL);
	        mMatcher.addURI("com.fennolix.dataproviders.WindroidDataProvider", "emails/#", EMAIL_ID);
	        
	        sEmailsProjectionMap = new HashMap<String, String>();
	        sEmailsProjectionMap.put("_id", "_id");
	        sEmailsProjectionMap.put("MessageID", "MessageID");
	        sEmailsProjectionMap.put("ReceivedOn", "ReceivedOn");
	        sEmailsProjectionMap.put("StrFrom", "StrFrom");
	        sEmailsProjectionMap.put("Subject", "Subject");
	        sEmailsProjectionMap.put("IsSeen", "IsSeen");
	        sEmailsProjectionMap.put("IsReplied", "IsReplied");
	        sEmailsProjectionMap.put("MessageType", "MessageType");
	        sEmailsProjectionMap.put("MeetingStatus", "MeetingStatus");
	        sEmailsProjectionMap.put("AttachmentCount", "AttachmentCount");
	        sEmailsProjectionMap.put("Importance", "Importance");
	        sEmailsProjectionMap.put("AccountID", "AccountID");
	        sEmailsProjectionMap.put("StrTo", "StrTo");
	        sEmailsProjectionMap.put("FlagStatus", "FlagStatus");
	        sEmailsProjectionMap.put("IsSentItem", "IsSentItem");
	        sEmailsProjectionMap.put("TruncatedBodySize", "TruncatedBodySize");
	        sEmailsProjectionMap.put("IsForwarded", "IsForwarded");
	        sEmailsProjectionMap.put("MessageFlags", "MessageFlags");
	        
	        mMatcher.addURI("com.fennolix.dataproviders.WindroidDataProvider", "contacts", CONTACT);
	        mMatcher.addURI("com.fennolix.dataproviders.WindroidDataProvider", "contacts/#", CONTACT_ID);

	        sContactsProjectionMap = new HashMap<String, String>();
	        sContactsProjectionMap.put("_id", "_id");
	        sContactsProjectionMap.put("AccountID", "AccountID");
	        sContactsProjectionMap.put("ContactID", "ContactID");
	        sContactsProjectionMap.put("Email1", "Email1");
	        sContactsProjectionMap.put("Email2", "Email2");
	        sContactsProjectionMap.put("Email3", "Email3");
	        sContactsProjectionMap.put("FirstName", "FirstName");
	        sContactsProjectionMap.put("FullName", "FullName");
	        sContactsProjectionMap.put("HPhone", "HPhone");
	        sContactsProjectionMap.put("LastName", "LastName");
	        sContactsProjectionMap.put("MPhone", "MPhone");
	        sContactsProjectionMap.put("Organization", "Organization");
	        sContactsProjectionMap.put("WPhone", "WPhone");
	        sContactsProjectionMap.put("CatIDs", "CatIDs");


	        mMatcher.addURI("com.fennolix.dataproviders.WindroidDataProvider", "events", EVENT);
	        mMatcher.addURI("com.fennolix.dataproviders.WindroidDataProvider", "events/#", EVENT_ID);
	        
	        sEventsProjectionMap = new HashMap<String, String>();
	        sEventsProjectionMap.put("_id", "_id");
	        sEventsProjectionMap.put("AccountID", "AccountID");
	        sEventsProjectionMap.put("Attendees", "Attendees");
	        sEventsProjectionMap.put("BodyAbstract", "BodyAbstract");
	        sEventsProjectionMap.put("Direction", "Direction");
	        sEventsProjectionMap.put("DurationMins", "DurationMins");
	        sEventsProjectionMap.put("EndDateTime", "EndDateTime");
	        sEventsProjectionMap.put("EventID", "EventID");
	        sEventsProjectionMap.put("IsRecurrence", "IsRecurrence");
	        sEventsProjectionMap.put("Location", "Location");
	        sEventsProjectionMap.put("Optionals", "Optionals");
	        sEventsProjectionMap.put("Organizers", "Organizers");
	        sEventsProjectionMap.put("ReminderStatus", "ReminderStatus");
	        sEventsProjectionMap.put("ReminderAt", "ReminderAt");
	        sEventsProjectionMap.put("Resources", "Resources");
	        sEventsProjectionMap.put("StartDateTime", "StartDateTime");
	        sEventsProjectionMap.put("Subject", "Subject");
	        sEventsProjectionMap.put("Status", "Status");
	        sEventsProjectionMap.put("CatIDs", "CatIDs");
	        sEventsProjectionMap.put("FBStatus", "FBStatus");
	        sEventsProjectionMap.put("IsAllDay", "IsAllDay");

	        mMatcher.addURI("com.fennolix.dataproviders.WindroidDataProvider", "tasks", TASK);
	        mMatcher.addURI("com.fennolix.dataproviders.WindroidDataProvider", "tasks/#", TASK_ID);
	        
	        sTasksProjectionMap = new HashMap<String, String>();
	        sTasksProjectionMap.put("_id", "_id");
	        sTasksProjectionMap.put("TaskID", "TaskID");
	        sTasksProjectionMap.put("Subject", "Subject");
	        sTasksProjectionMap.put("Body", "Body");
	        sTasksProjectionMap.put("Importance", "Importance");
	        sTasksProjectionMap.put("IsComplete", "IsComplete");
	        sTasksProjectionMap.put("DueDate", "DueDate");
	        sTasksProjectionMap.put("CompletedDate", "CompletedDate");
	        sTasksProjectionMap.put("CatIDs", "CatIDs");

	    }

}
