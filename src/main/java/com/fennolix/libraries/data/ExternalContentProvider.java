/*
 * Serves calendar events, calendar folders, categories and active tasks to other apps by building
 * in-memory MatrixCursor rows from the app's own data objects. The static initializer calls
 * updateProjectionMaps, which maps each URI pattern to an integer code and registers that code's
 * projection map and table name. query takes DBBase.mLock, records the time through bumpQuery,
 * dispatches on the matched code and always calls BaseServiceProvider.cleanupDatabases afterwards.
 * update writes straight to the table mapped from the URI. Other code can call waitForQuery to
 * pause until queries have been idle for a while, and can call the notify methods to tell
 * observers that data changed.
 */
package com.fennolix.libraries.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Color;
import android.net.Uri;
import android.text.format.Time;
import android.util.Log;

import com.fennolix.data.appobjects.Category;
import com.fennolix.data.appobjects.CategoryInfo;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.Task;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.R;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class ExternalContentProvider extends ContentProvider 
{
	/**
	 * Epoch milliseconds of the last query start or finish, shared by every instance; it is 0
	 * until the first query, so waitForQuery returns at once before then.
	 */
	private static long lastQueryTime = 0;
	protected static void bumpQuery(){ lastQueryTime = java.util.Calendar.getInstance().getTimeInMillis(); }
	/**
	 * Sleeps nStepMS at a time while less than nTimeoutMS has passed since lastQueryTime. For
	 * example, with the last bump 300 ms ago, a 1000 ms timeout and a 100 ms step, it sleeps about
	 * 7 times. An interrupt ends the wait early.
	 */
	public static void waitForQuery(long nStepMS, long nTimeoutMS)
	{
		while(java.util.Calendar.getInstance().getTimeInMillis() - lastQueryTime < nTimeoutMS){try{ Log.d("WND-DBG","Sleeping for ECP (ms)" + nStepMS);Thread.sleep(nStepMS);}
		catch (InterruptedException e){break;}}
	}
	
	 /**
	  * Codes returned by mMatcher; each code is also the key into mProjectionMaps and mTableNames.
	  */
	 static final int CALENDARS_ID = 1000;
	 static final int CALENDAR_QUERY_ID = 1001;
	 static final int CALENDAR_QUERY_ALL = 1100;
	
	 static final int CATEGORIES_ID = 2000;
	 static final int TASKS_QUERY_ALL = 2001;
	
	/**
	 * query returns null for any code that has no entry here, including UriMatcher.NO_MATCH (-1).
	 */
	protected static Hashtable<Integer,HashMap<String, String>> mProjectionMaps = new Hashtable<Integer,HashMap<String, String>>();
	protected static Hashtable<Integer,String> mTableNames = new Hashtable<Integer,String>();
	private static UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	
	/**
	 * getTasks fills each row by index, so any reordering here must be matched there.
	 */
	private static final String[] TASKS_PROJECTION = 
		new String[] {"name","importance_color", "preferred_due_date","definite_due_date", "importance", "identifier", "tags_id"
	};
	
	private static final String[] CATEGORIES_PROJECTION = 
		new String[] {"id","name"
	};
	
	/**
	 * Has 23 columns; getCalendarEvents fills vals[0] to vals[22] in exactly this order.
	 */
	private static final String[] CALENDAR_EVENTS_PROJECTION = 
		new String[] {"event_id","endDay","originalEvent","description","visibility","eventStatus","eventLocation","startDay","rrule","rdate","allDay","color","dtend","title","calendar_id","originalAllDay","begin","dtstart","duration","end","exrule","exdate","originalInstanceTime"
	};
	
	private static final String[] CALENDAR_LIST_PROJECTION = 
		new String[] {"_id", "displayName","url", "name", "access_level", "hidden", "color"
	};
	
	/**
	 * Runs once at class load, so the matcher and maps are ready before the first query.
	 */
	static
	{
		updateProjectionMaps();
	}
	

//! NOT  private
	
    public static void updateProjectionMaps()
    {
    	// Holds the same lock that query and update use, so the maps are not rebuilt while a query
    	// reads them.
    	synchronized (DBBase.mLock) {
    		
    		Event evt = new Event(); 
    		mProjectionMaps.put(ExternalContentProvider.CALENDARS_ID, evt.getColumnNamesExt());
    		mTableNames.put(ExternalContentProvider.CALENDARS_ID, evt.getTableName());
    		mProjectionMaps.put(ExternalContentProvider.CALENDAR_QUERY_ID, evt.getColumnNamesExt());
    		mTableNames.put(ExternalContentProvider.CALENDAR_QUERY_ID, evt.getTableName());
    		mProjectionMaps.put(ExternalContentProvider.CALENDAR_QUERY_ALL, evt.getColumnNamesExt());
    		mTableNames.put(ExternalContentProvider.CALENDAR_QUERY_ALL, evt.getTableName());
    		
    		Task tsk = new Task();
    		Category cat = new Category();
    		mProjectionMaps.put(ExternalContentProvider.CATEGORIES_ID, cat.getColumnNamesExt());
    		mTableNames.put(ExternalContentProvider.CATEGORIES_ID, cat.getTableName());
    		mProjectionMaps.put(ExternalContentProvider.TASKS_QUERY_ALL, tsk.getColumnNamesExt());
    		mTableNames.put(ExternalContentProvider.TASKS_QUERY_ALL, tsk.getTableName());
    		
    	    // In UriMatcher patterns, "*" matches one segment of any text and "#" matches one
    	    // segment of digits. For example, events/<folder>/<startMs>/<endMs>.
    	    mMatcher.addURI("com.fennolix.dataproviders.TouchDownExt", "calendars", CALENDARS_ID);
    	    mMatcher.addURI("com.fennolix.dataproviders.TouchDownExt", "events/*/#/#", CALENDAR_QUERY_ID);
    	    mMatcher.addURI("com.fennolix.dataproviders.TouchDownExt", "allevents/#/#", CALENDAR_QUERY_ALL);
    	    mMatcher.addURI("com.fennolix.dataproviders.TouchDownExt", "categories", CATEGORIES_ID);
    	    mMatcher.addURI("com.fennolix.dataproviders.TouchDownExt", "alltasks", TASKS_QUERY_ALL);
		}
    }

    
    
	/**
	 * Deletes, inserts and type lookups are not supported: these methods return 0 or null without
	 * touching data.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {

		return true;
	}

	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {


        // bumpQuery runs both before and in the finally block, so waitForQuery measures idle time
        // from both the start and the end of a query.
        synchronized (DBBase.mLock) {
        	bumpQuery();
			try
			{
		        // Using SQLiteQueryBuilder instead of query() method
		        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		        
		        // Set the table
		        Integer iId = mMatcher.match(uri);
		        HashMap<String, String> projMap = mProjectionMaps.get(iId);
		        // A URI that matches none of the patterns lands here with code -1.
		        if (projMap == null)
		        {
		        	CallLogger.Log("Error getting projection map for URI " + uri);
		        	return null;
		        }
		        // The builder is configured but never run. getCalendarEvents and getTasks receive
		        // it unused, and the two list queries ignore it. The caller's projection,
		        // selection and sortOrder are also ignored.
		        qb.setTables(mTableNames.get(iId));
		        qb.setProjectionMap(projMap);
		      
		        
		    	switch(iId)
		    	{
		    	case CALENDAR_QUERY_ALL:
		    		{
		    			return getCalendarEvents(qb,uri);
		    		}
		    		
		    	case CALENDAR_QUERY_ID:
		    		{
		    			//content://com.fennolix.dataproviders.TouchDownExt/events/FOLDERID/startticks/endticks    		
		    			return getCalendarEvents(qb,uri);
		    		}
		    		
		   	    case CALENDARS_ID:
		     		return getCalendarListQuery();
		    		
			   	case TASKS_QUERY_ALL:
		     		return getTasks(qb,uri);
		    		
		    	case CATEGORIES_ID:
		     		return getCategoryListQuery();
	    		}
		        	
		    	
		    	return null;
			}
			
				
			catch (Exception e)
			{
				Log.e("WND-DBG", e.getMessage() + ": getting cursor");
			}
			finally
			{
				// Runs even after a case returns. Because MatrixCursor keeps its rows in memory,
				// the cursor returned to the caller stays readable after cleanup.
				BaseServiceProvider.cleanupDatabases();
				bumpQuery();
			}
			
			return null;
        }
	}
	

	private Cursor getTasks(SQLiteQueryBuilder qb, Uri uri)
	{
		SQLiteDatabase db = BaseServiceProvider.getAppDatabase();
		
		MatrixCursor mc = new MatrixCursor(TASKS_PROJECTION);

		ArrayList<Task> tsks = Task.getActiveTasks(db, null);

		// A single array is reused for every row; MatrixCursor.addRow copies the values, so
		// overwriting the array on the next pass is harmless.
		Object [] vals = new Object[TASKS_PROJECTION.length];
		
		for(int i = 0; tsks != null && i < tsks.size(); i++)
		{
			Task tsk = tsks.get(i);

			vals[0] = tsk.Subject;
			
			//importance color
			switch(tsk.Importance)
			{
			case 0:
				vals[1]= Color.BLUE;
				break;
			case 2:
				vals[1]= Color.RED;
				break;
			default:
				vals[1]= Color.rgb(128, 0, 128);
			}
			
			// A missing or non-positive due date becomes 0 in both due-date columns. Otherwise
			// both columns get the same milliseconds value.
			if((tsk.DueDate != null)&&(tsk.DueDate.getTime() > 0))
			{
				vals[2]= tsk.DueDate.getTime();
				vals[3]= tsk.DueDate.getTime();
			}
			else
			{
				vals[2]= 0;
				vals[3]= 0;
			}
			
			vals[4]= tsk.Importance;		
			vals[5]= tsk._id;
			
			vals[6]= tsk.CatIDs;
			
			mc.addRow(vals);
		}
									

		return mc;    		    				    		
	}

	
	private Cursor getCategoryListQuery()
	{
		MatrixCursor mc = new MatrixCursor(CATEGORIES_PROJECTION);
		
		SQLiteDatabase db = BaseServiceProvider.getAppDatabase();
		
		CategoryInfo cati = new CategoryInfo();
		
		// "1=1" selects every category, ordered by CatName ascending.
		ArrayList<DBBase> itms = cati.loadWhere(db, false, cati.getColumnNames(), "1=1", null, null, null, "CatName ASC", null, null);

		Object [] vals = new Object[CATEGORIES_PROJECTION.length];
		
		for(int i = 0; itms != null && i < itms.size(); i++)
		{
			CategoryInfo cat = (CategoryInfo) itms.get(i);			
			
			vals[0] = cat._id;
			vals[1] = cat.CatName;
			
			mc.addRow(vals);
		}
									
		return mc;
		
	}

	private  Cursor getCalendarEvents(SQLiteQueryBuilder qb,	Uri uri)
	{

		MatrixCursor mc = new MatrixCursor(CALENDAR_EVENTS_PROJECTION);

		//Uri =  content://com.fennolix.dataproviders.TouchDownExt/events/FOLDERID/startticks/endticks
		
		List<String> path = uri.getPathSegments();
		
		// allevents/<start>/<end> has 3 segments and events/<folder>/<start>/<end> has 4. Anything
		// shorter gets an empty cursor, not null.
		if(path.size() < 3) return mc;
		
		try{
			
			SQLiteDatabase db = BaseServiceProvider.getAppDatabase();
			
			String FolderID = null;
			
			// Segment 0 is "events" or "allevents".
			int ip = 1; //Skip Events/
			
			if(path.size() > 3)
			{
				try
				{
					// path.get(ip++) advances ip before parseInt can throw, so start and end are
					// still read from segments 2 and 3 when the folder segment is not numeric (as
					// in the fallback "XXX" URL). A failed parse, a negative id or a failed folder
					// lookup leaves FolderID null, which means no folder filter.
					long folderid = Integer.parseInt(path.get(ip++));
					
					if(folderid >= 0)
					{
						Folder fld = Folder.getFolderForID(db, folderid);
						FolderID = fld.FolderID;
					}
				}catch(Exception e){}
			}
			
			// Both segments are epoch milliseconds; a non-numeric value throws and the whole
			// method returns null.
			String s1 = path.get(ip++);
			String s2 = path.get(ip++);
			
			Date startDate = new Date(Long.parseLong(s1));
			Date endDate = new Date(Long.parseLong(s2));
			
			//Load all events in the requested range
			
			// getEvents counts whole days from the morning of startDate; enough days to reach endDate.
			long days = (endDate.getTime() - StoopidHelpers.getMorningTime(startDate.getTime()) + 86399999L) / 86400000L;
			// Example: end 36 hours after the morning of the start gives (129,600,000 +
			// 86,399,999) / 86,400,000 = 2 days; the added 86,399,999 makes the integer division
			// round up.
			ArrayList<Event> evts = Event.getEvents(db, startDate, days);
			
			// The day columns are Julian days in local time. getTimezoneOffset gives minutes west
			// of UTC, so negating it and multiplying by 60 gives the seconds-east offset that
			// Time.getJulianDay expects.
			Object [] vals = new Object[CALENDAR_EVENTS_PROJECTION.length];
			
			
			for(int i = 0; evts != null && i < evts.size(); i++)
			{
				Event evt = evts.get(i);
				
				// An event is kept when no folder filter is set, when the event has no folder, or
				// when its folder matches.
				if(StoopidHelpers.isNullOrEmpty(FolderID) || StoopidHelpers.isNullOrEmpty(evt.FolderID) || evt.FolderID.equals(FolderID))
				{
					
					//event_id
					 vals[0] = (long) evt._id;
		
					 //endday
					 vals[1] = Time.getJulianDay(evt.EndDateTime.getTime(), -((long)evt.EndDateTime.getTimezoneOffset())*60);
					 
					 //original event
					 vals[2] = null;
					
					 //description
					 vals[3] = evt.Body;
					
					 //visibility
					 switch (evt.Privacy)
					 {
					 	// Maps Privacy to visibility: 2 stays 2, 3 becomes 1, and every other
					 	// value becomes 0.
					 	case 2:
                  		 	vals[4] = 2;
                  		 break;
                  	 case 3:
                  		vals[4] = 1;
                  		 break;
                  	 default:
                  		vals[4] = 0;
                  		break;
					 }
					

					
					//eventStatus
					if(evt.MeetingStatus != null && evt.MeetingStatus.equalsIgnoreCase("5"))
					 	vals[5] = 2;
					else 
						vals[5] = 1;
					 

				    //eventLocation
					vals[6] = evt.Location;
					
					//startday
					vals[7] = Time.getJulianDay(evt.StartDateTime.getTime(), -((long)evt.StartDateTime.getTimezoneOffset())*60);
					
					//rrule
					vals[8] = null;

					//rdate
					vals[9] = null;
					
					//allday
					vals[10] = evt.IsAllDay ? 1 : 0;
					
					//color
					Integer col = evt.getCategoryColor();
					
					// Events without a category color get a fixed grey-blue.
					if(col == null)
					{
						vals[11]= Color.rgb(156, 172, 192);	
					}
					else
					{
						vals[11]= col.intValue();
					}
					
					//dtend
					vals[12] = evt.EndDateTime.getTime();
														
					//title
					vals[13] = evt.Subject;
					
					//calendar id
					vals[14] = evt.FolderID;

					
					//originalAllDay
					vals[15] = evt.IsAllDay ? 1 : 0;

					//begin
					vals[16] = evt.StartDateTime.getTime();

					//dtstart
					vals[17] = evt.StartDateTime.getTime();

					//duration
					vals[18] = evt.getDuration2445();
					
					//end
					vals[19] = evt.EndDateTime.getTime();

					//exrule
					vals[20] = null;

					//exdate
					vals[21] = null;
					
					//originalinstancetime
					vals[22] = null;

					mc.addRow(vals);
				}
				
			}

		}catch(Exception e){
			// Any failure discards the rows already built and returns null, not a partial cursor.
			Log.e("WND-DBG", e.getMessage() + ": getting calendar events");
			return null;
		}
		
		return mc;    		    				    	
	}
	
	/**
	 * Lists enabled folders whose type string equals "Calendar", ignoring case. Each row's url is
	 * events/<_id>, which is the folder segment getCalendarEvents looks up.
	 */
	private Cursor getCalendarListQuery()
	{
		MatrixCursor mc = new MatrixCursor(CALENDAR_LIST_PROJECTION);
				
		SQLiteDatabase db = BaseServiceProvider.getAppDatabase();
		
		ArrayList<Folder> flds = Folder.getEnabledFolders(db);
		
		Object [] vals = new Object[CALENDAR_LIST_PROJECTION.length];
		
		for(int i = 0; i < flds.size(); i++)
		{
			Folder fld = flds.get(i);
			
			// Folders with no type string are skipped before equalsIgnoreCase is called on it.
			if(fld.getASFolderTypeString() == null)
				continue;
				
			//Only calendars here
			if(!fld.getASFolderTypeString().equalsIgnoreCase("Calendar"))
				continue;
			
												
			//_id
			vals[0] = fld._id;
	
			//displayname
			vals[1] = fld.Name;
			
			//url
			vals[2] = "content://com.fennolix.dataproviders.TouchDownExt/events/" + fld._id;
			
			//name
			vals[3] = fld.Name;
			
			//access_level
			vals[4] = 200;
			
			//hidden
			vals[5] = 0; //by default calendar shown
			
			//color
			
			vals[6] = Color.BLUE;
			
			mc.addRow(vals);
		}
		
		//Give at least one calendar back
		if(mc.getCount() == 0)
		{
			//_id
				vals[0] = 0;
		
				//displayname
				vals[1] = MainApp.Instance.getString(R.string.app_name);
				
				//url
				vals[2] = "content://com.fennolix.dataproviders.TouchDownExt/events/XXX";
				
				//name
				vals[3] = MainApp.Instance.getString(R.string.app_name);
				
				//access_level
				vals[4] = 200;
				
				//hidden
				vals[5] = 0; //by default calendar shown
				
				//color
				
				vals[6] = Color.BLUE;

				// When no calendar folder qualifies, a single placeholder row with id 0 and the
				// app name is returned. If the caller appends start and end to its url,
				// getCalendarEvents cannot parse "XXX" and returns events from all folders.
				mc.addRow(vals);
		}
		
		return mc;    		    				    		
	}	
	
	@Override
	public int update(Uri uri, ContentValues values,
			String selection, String[] selectionArgs) {
		
		// Copies values into a new ContentValues (empty when null) and returns the number of rows
		// changed. Any exception is logged and returns 0.
		synchronized (DBBase.mLock) {
	        // Arguments to SQLite are Objects or, more precisely, Strings
	        // So, instead of putting the filter arguments in the query string
	        // (i.e. like 'where filter = filter-argument') in the SQL string,
	        // we just pass them into the query separately and they get turned into
	        // Strings as regular arguments

			try
			{
				 // Access the writable database. Note that we don't supply a 'compile-time' check of
		        //   the provider to ensure the Uri is valid
		        Integer iId = mMatcher.match(uri);
		        SQLiteDatabase db = BaseServiceProvider.getAppDatabase();
		        
		        ContentValues cvalues;
		        if (values != null) {
		            cvalues = new ContentValues(values);
		        } else {
		            cvalues = new ContentValues();
		        }
		        
		        return db.update(mTableNames.get(iId), cvalues, selection, selectionArgs);
			}
			catch(Exception e)
			{
				Log.e("WND-DBG", e.getMessage() + ": inserting..");
				return 0;
			}
		}
	}
	
    public static void notifyCalendarChange()
    {
    	// Notifies observers of the provider's root URI.
    	MainApp.Instance.getContentResolver().notifyChange(Uri.parse("content://com.fennolix.dataproviders.TouchDownExt"), null);
    }

    public static void notifyTaskChange()
    {
    	// Notifies observers of the task list URI that query serves through TASKS_QUERY_ALL.
    	MainApp.Instance.getContentResolver().notifyChange(Uri.parse("content://com.fennolix.dataproviders.TouchDownExt/alltasks"),null);
    }
        
}
