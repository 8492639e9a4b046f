/*
 * Stores one calendar appointment on top of the ND_EventData columns and adds the queries,
 * reminder handling, recurrence expansion and plain-text and iCalendar output built on those
 * fields. The static finders and bulk updates create a throwaway Event only to reach loadWhere,
 * doQuery and the table name. A recurring series is stored once as a parent row. expandRecurrences
 * deletes the parent's child rows, then calls getNextOcurrence repeatedly; that method steps a
 * Calendar with the skip* helpers while the Calendar is shifted into the originator's time zone.
 * For each date it clones the parent, carries state over from the old children, applies exceptions
 * and saves the copy. Reminders move through the ReminderStatus values under snooze,
 * getRipeAppointments, getReminders and suppressRottenAppointments, and mb24HourTimes is static
 * state read by every time formatter here.
 */
package com.fennolix.data.appobjects;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fennolix.activesync.ASAttendee;
import com.fennolix.activesync.ASRequestSync;
import com.fennolix.data.dataobjects.ND_EventData;
import com.fennolix.libraries.data.BlobDBHelper;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.CategoryManager;
import com.fennolix.nitroid.helpers.ExchangeDateFormats;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.TimeZoneInfo;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.servicemanager.IntWrapper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * Implements Cloneable so that clone can give expandRecurrences a field-for-field copy of the
 * series parent for each occurrence.
 */
public class Event extends ND_EventData implements Cloneable
{
	public static final String CONFIRMED = "CONFIRMED";
	public static final String DECLINED = "DECLINED";
	public static final String TENTATIVE = "TENTATIVE";

	//Operations
	public static final int EVT_OPERATION_CREATE  = 1;
	/**
	 * Operation values: getEvents leaves out rows whose Operation is DELETE, and applyExceptions
	 * drops an occurrence whose matching exception carries DELETE.
	 */
	public static final int EVT_OPERATION_UPDATE  = 2;
	public static final int EVT_OPERATION_DELETE  = 3;
	
	//Direction
	public static final int EVT_DIRECTION_IN  = 1;
	public static final int EVT_DIRECTION_OUT = 2;
	
	//Free/Busy Status
	public static final int EVT_FBSTATUS_FREE	    = 0;
	/**
	 * FBStatus values; the constructor gives new events BUSY.
	 */
	public static final int EVT_FBSTATUS_TENTATIVE  = 1;
	public static final int EVT_FBSTATUS_BUSY	    = 2;
	public static final int EVT_FBSTATUS_OOF	    = 3;
	
	//Reminder Status
	public static final int EVT_REMINDER_ON		    = 1;
	/**
	 * ON and OFF are compared against ReminderType in expandRecurrences and getiCal, and are also
	 * stored in ReminderStatus, where they sit beside the states below.
	 */
	public static final int EVT_REMINDER_OFF	    = 2;
	
	/**
	 * Later reminder states: snooze sets SNOOZING, or ACTIVE when the snooze time is already
	 * within 5 seconds. cancelActiveReminders and suppressRottenAppointments move rows to
	 * DISMISSED.
	 */
	public static final int EVT_REMINDER_ACTIVE	    = 10;
	public static final int EVT_REMINDER_SNOOZING	= 11;
	public static final int EVT_REMINDER_DISMISSED	= 12;
	
	//Privacy
	public static final int EVT_PRIVACY_NORMAL	    = 0;
	public static final int EVT_PRIVACY_PERSONAL    = 1;
	public static final int EVT_PRIVACY_PRIVATE	    = 2;
	public static final int EVT_PRIVACY_CONFIDENTIAL= 3;

	private static final long MAX_REMINDER_HISTORY = 7;

	/**
	 * Status values: getEvents lists only RECEIVED and QUEUED rows, cleanQueue deletes every row
	 * that is neither RECEIVED nor DISMISSED, and restoreAll turns DISMISSED back into RECEIVED.
	 */
	public static final int EVT_STATUS_RECEIVED     = 1;
	public static final int EVT_STATUS_QUEUED       = 2;
	public static final int EVT_STATUS_SENT         = 3;
	public static final int EVT_STATUS_RETRY        = 4;
	public static final int EVT_STATUS_ERROR        = 5;
	public static final int EVT_STATUS_DISMISSED    = 6;
	
	
	/**
	 * Static and shared by all instances; when true, each formatter here uses "HH:mm" instead of a
	 * 12-hour pattern with am/pm.
	 */
	public static boolean mb24HourTimes = false;

	/** @return A shallow copy of this object
	 */
	@Override
	public Object clone()
	{
		// The copy shares its Date and String objects with the source. expandRecurrences therefore
		// gives the copy new Date objects instead of changing the shared ones.
		Event msg = null;
		try
		{
			msg = (Event) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			msg = null;
		}
		return msg;
	}

	/**
	 * Overrides the DBBase factory so that it yields Event objects.
	 */
	@Override
	public DBBase newInstance() 
	{
		return new Event();
	}

	@Override
	public boolean beforeSave()
	{		
		// The abstract is derived only when none is set, so an abstract that already exists is
		// kept unchanged, whatever its length.
		if (BodyAbstract == null)
		{
			if (Body != null && Body.length() != 0)
			{
				BodyAbstract = MailMessage.StripXML(Body);
			}
			else
			{
				BodyAbstract = "";
			}
		
			//truncate the abstract to 200 chars
			if (BodyAbstract.length() > 200)
			{
			// For example, a stripped body of 350 characters keeps only its first 200.
			BodyAbstract = BodyAbstract.substring(0, 200);
			}
		}
						
		return true;
	}

	/**
	 * Every save also writes the event's entry in the search index that SearchAny reads: the body
	 * text, and the subject and location as its search fields. The occurrences that
	 * expandRecurrences makes are found through their series.
	 */
	@Override
	public boolean save(SQLiteDatabase db, String errMsg)
	{
		// The search-index entry is written only when the base save succeeds, the event has an
		// EventID and RecurrenceParent is empty, so generated occurrences get no entry of their
		// own.
		boolean b = super.save(db, errMsg);
		if (b && EventID != null && StoopidHelpers.isNullOrEmpty(RecurrenceParent))
			BlobDBHelper.writeBlob(EventID, 2, MailMessage.StripXML(Body), BlobDBHelper.joinFields(Subject, Location), Subject);
		return b;
	}
	
	/**
	 * Reminder lead time as read from an import, before it is turned into ReminderAt; not stored.
	 */
	public int ReminderMinutes;

	/**
	 * A new event starts as an incoming, received, busy, normal-privacy appointment with no
	 * retries.
	 */
	public Event()
	{
		Direction = EVT_DIRECTION_IN;
		Status    = EVT_STATUS_RECEIVED;
		FBStatus   = EVT_FBSTATUS_BUSY;
		Privacy   = EVT_PRIVACY_NORMAL;
		RetryCount = 0;
	}
	
	
	
	public static Event getEventForID(SQLiteDatabase db, String eventID)
	{
		try
		{
			// Returns an event only when exactly one row matches; no match, several matches or any
			// thrown exception all give null.
			Event cnt = new Event();
			String error = "";
			ArrayList<com.fennolix.libraries.data.DBBase> al = cnt.loadWhere(db, false,cnt.getColumnNames(), "EventID=?", new String[] { eventID }, null, null, null, null, error);
			if (al != null && al.size() == 1)
			{
				return (Event)al.get(0);
			}
		}
		catch (Exception e)
		{
			
		}
		return null;
	}

	public static Event getEventForGUID(SQLiteDatabase db, String Guid)
	{
		try
		{
			Event cnt = new Event();
			String error = "";
			// Looks up by EventChangeKey, the same value getiCal writes as the invitation UID; as
			// above, only a single match is returned.
			ArrayList<com.fennolix.libraries.data.DBBase> al = cnt.loadWhere(db, false,cnt.getColumnNames(), "EventChangeKey=?", new String[] { Guid }, null, null, null, null, error);
			if (al != null && al.size() == 1)
			{
				return (Event)al.get(0);
			}
		}
		catch (Exception e)
		{
			
		}
		return null;
	}

	
	public static Event getEventForID(SQLiteDatabase db, long iContact)
	{
		try
		{
			Event cnt = new Event();
			String error = "";
			// Looks up by the row's _id, with the same one-match rule.
			ArrayList<com.fennolix.libraries.data.DBBase> al = cnt.loadWhere(db, false,cnt.getColumnNames(), "_id=?", new String[] { iContact + "" }, null, null, null, null, error);
			if (al != null && al.size() == 1)
			{
				return (Event)al.get(0);
			}
		}
		catch (Exception e)
		{
			
		}
		return null;
	}

	
	public String getTimingStringShort()
	{
		String tm = "";
		// All-day events show only the marker; their times are ignored.
		if (IsAllDay)
		{
			tm = "<All Day>";
		}
		else
		{
			// In 12-hour mode, 14:30 to 15:30 becomes "2:30 pm  - 3:30 pm", because each time is
			// lowercased and two spaces follow the start.
			SimpleDateFormat sdf = new SimpleDateFormat(mb24HourTimes?"HH:mm":"h:mm a");
			
			if (StartDateTime != null)
			{
				tm += sdf.format(StartDateTime).toLowerCase() + "  ";
			}
			
			if (EndDateTime != null)
			{
				tm += "- " + sdf.format(EndDateTime).toLowerCase();
			}		
		}
		
		return tm;
	}

	public String getTimingString()
	{
		String tm = "";
		if (IsAllDay)
		{
			tm = "<All Day>";
		}
		else
		{
			// Same patterns as getTimingStringShort, worded as "From 2:30 pm  To 3:30 pm  ".
			SimpleDateFormat sdf = new SimpleDateFormat(mb24HourTimes?"HH:mm":"h:mm a");
			
			if (StartDateTime != null)
			{
				tm += "From " + sdf.format(StartDateTime).toLowerCase() + "  ";
			}
			
			if (EndDateTime != null)
			{
				tm += "To " + sdf.format(EndDateTime).toLowerCase() + "  ";
			}		
		}
		
		return tm;
	}

	public String getWidgetTimingString()
	{
		// Passes this event's own fields to the static overload.
		return getWidgetTimingString(IsAllDay, StartDateTime, EndDateTime);
	}

	public static String getWidgetTimingString(boolean IsAllDay, Date StartDateTime, Date EndDateTime)
	{
		String tm = "";
		
		Date Today = new Date();
		String sDayPrefix = "";
		// Compares day, month and year through the deprecated Date getters, which work in the
		// device's local zone; any other day is shown with a prefix such as "05 Mar, ".
		if (StartDateTime.getDate() == Today.getDate() && StartDateTime.getMonth() == Today.getMonth() && StartDateTime.getYear() == Today.getYear())
		{
			sDayPrefix = "Today, ";
		}
		else
		{
			SimpleDateFormat sdf = new SimpleDateFormat("dd MMM, ");
			sDayPrefix = sdf.format(StartDateTime);
		}
		
		if (IsAllDay)
		{
			tm = sDayPrefix + "<All Day>";
		}
		else
		{
			String strTime = "";
			// For example, a timed event today gives "Today, 2:30 pm - 3:30 pm  ".
			SimpleDateFormat sdf = new SimpleDateFormat(mb24HourTimes?"HH:mm":"h:mm a");
			
			if (StartDateTime != null)
			{
				strTime += sdf.format(StartDateTime).toLowerCase() ;
			}
			
			if (EndDateTime != null)
			{
				strTime += " - " + sdf.format(EndDateTime).toLowerCase() + "  ";
			}		
			
			tm = sDayPrefix + strTime;
		}
		
		return tm;
	}

	public String getShortTimingString()
	{
		String tm = "";
		if (IsAllDay)
		{
			tm = "All Day";
		}
		else
		{
			// Uses "h:mma" with no space, and only the start time is lowercased; an English locale
			// gives "2:30pm - 3:30PM".
			SimpleDateFormat sdf = new SimpleDateFormat(mb24HourTimes?"HH:mm":"h:mma");
			
			if (StartDateTime != null)
			{
				tm += sdf.format(StartDateTime).toLowerCase() ;
			}
			
			if (EndDateTime != null)
			{
				tm += " - " + sdf.format(EndDateTime);
			}		
		}
	
		return tm;
	}

    public static void getStatusMaps(SQLiteDatabase db, long date, Hashtable<String, Integer> ReminderStatus, Hashtable<String, Integer> Status)
    {
    	Event evt = new Event();
        try
        {
        	String error = "";
        	// Selects events that start strictly after the morning of date and strictly before the
        	// next morning, ordered by start.
        	ArrayList<com.fennolix.libraries.data.DBBase> al = evt.loadWhere(db, false, 
        			  evt.getColumnNames(),
        			  "StartDateTime>? and StartDateTime<?",
        			  new String[] { StoopidHelpers.getMorningTime(date) + "", StoopidHelpers.getNextDayMorningTime(date) + "" }, 
        			  null, null, "StartDateTime ASC", null, error);
        	
	        if (al != null && al.size() >= 1)
	        {
		    	for (int i = 0; i < al.size(); i++)
	            {                    
	                evt = (Event)al.get(i);
	                if (ReminderStatus != null)
	                {
	                	// Both maps are keyed by EventID, so a later row with the same ID
	                	// overwrites an earlier one; a null map is skipped and the other is still
	                	// filled.
	                	ReminderStatus.put(evt.EventID, evt.ReminderStatus);
	                }
	                if (Status != null)
	                {
	                	Status.put(evt.EventID, evt.Status);
	                }
	            }
	        }
        }
        catch(Exception ex)
        {
        }
	}

 
    
    public boolean IsPast()
    {
    	return IsPast(StartDateTime);
    }

    public static boolean IsPast(Date StartDateTime)
    {
    	Calendar Now = Calendar.getInstance();
    	
    	// Compares the start, not the end, with the current time; IsEndPast checks the end.
    	return (Now.getTimeInMillis() > StartDateTime.getTime());
    }

    /**
     * Colour of the first category in CatIDs, or null when there is none.
     */
    public Integer getCategoryColor()
    {
    	return CategoryManager.getCategoryColor(CatIDs);
    }

    /**
     * The length as an RFC 2445 duration: whole days for all-day events ("P1D"), else seconds
     * ("PT3600S").
     */
    public String getDuration2445()
    {
    	// For all-day events, adding 86399 before dividing rounds up to whole days: 86400 s gives
    	// P1D, 90000 s gives P2D, and a zero-length event still gives P1D through Math.max.
    	long secs = (EndDateTime.getTime() - StartDateTime.getTime()) / 1000;
    	if (IsAllDay)
    		return "P" + Math.max(1, (secs + 86399) / 86400) + "D";
    	return "PT" + secs + "S";
    }

    /**
     * MeetingStatus is the ActiveSync number, whose 0x04 bit marks a cancelled meeting (5, 7, 13,
     * 15), or the WebDAV text CANCELLED.
     */
    public boolean isCancelled()
    {
    	if (MeetingStatus == null)
    		return false;
    	if (MeetingStatus.equalsIgnoreCase("CANCELLED"))
    		return true;
    	try
    	{
    		// For example, "5" & 4 is 4, so the meeting is cancelled, while "3" & 4 is 0. Text
    		// that is neither a number nor CANCELLED counts as not cancelled.
    		return (Integer.parseInt(MeetingStatus.trim()) & 0x04) != 0;
    	}
    	catch (NumberFormatException ex)
    	{
    		return false;
    	}
    }
    
    public static void restoreAll(SQLiteDatabase db)
    {
		try 
		{
	    	Event evt = new Event();
	    	String err = "";
	    	// Brings every dismissed event back to RECEIVED, so getEvents lists it again.
	    	String qry = "update " + evt.getTableName() + " set Status="+EVT_STATUS_RECEIVED+" where Status=" + EVT_STATUS_DISMISSED;
	    	
			evt.doQuery(db, qry, err);
		} 
		catch (Exception e) 
		{
			Log.e("WND-DBG", "Exception restoring events:" +  e.getMessage());
		}
    }
    
    public static void cleanQueue(SQLiteDatabase db)
    {
		try 
		{
	    	Event evt = new Event();
	    	String err = "";
	    	// Deletes queued, sent, retry and error rows, keeping only received and dismissed
	    	// ones.
	    	String qry = "delete from " + evt.getTableName() + " where Status not in (" + EVT_STATUS_RECEIVED 
	    	+ "," + EVT_STATUS_DISMISSED  + ")";
	    			
			evt.doQuery(db, qry, err);
		} 
		catch (Exception e) 
		{
			Log.e("WND-DBG", "Exception cleaning calendar queue:" +  e.getMessage());
		}
    	
    	
    }
        
	public static ArrayList<Event> getRipeAppointments(SQLiteDatabase db) 
	{
        try
        {
        	Event cnt = new Event();
        	String error = "";
        	
        	// Selects reminders already due (ReminderAt before now) that are still ON or SNOOZING;
        	// gives null rather than an empty list when there are none or the query throws.
        	ArrayList<com.fennolix.libraries.data.DBBase> al = cnt.loadWhere(db, false, 
        			  cnt.getColumnNames(),
        			  "ReminderAt<? and (ReminderStatus=? or ReminderStatus=?)",
        			  new String[] {Calendar.getInstance().getTimeInMillis()+"", "" + Event.EVT_REMINDER_ON,"" + Event.EVT_REMINDER_SNOOZING}, 
        			  null, null, "StartDateTime ASC", null, error);
        				
        	if (al != null && al.size() >= 1)
        	{
        		ArrayList<Event> evts = new ArrayList<Event>();
            	
        		for(int i = 0;i < al.size();i++)
        		{
	        		Event ev = (Event)al.get(i);
	        		evts.add(ev);
        		}

        		return evts;
        	}
        }
        catch(Exception ex)
        {
        }
		return null;
	}

	public String getTimeToStr() 
	{
		String appttime = "";
		
		Calendar Now = Calendar.getInstance();
		Calendar tm = Calendar.getInstance();
		tm.setTime(StartDateTime);
		// Positive means the event is still ahead; a negative difference is flipped and marked
		// "overdue".
		long millidiff = tm.getTimeInMillis() - Now.getTimeInMillis();

		String suffix = "";
		if (millidiff < 0)
		{
			suffix = "overdue";
			millidiff = 0 - millidiff;
		}
		
		if (millidiff >= 0)
		{
			// Adds one minute before splitting, so 90 minutes ahead (5,400,000 ms becomes
			// 5,460,000) splits into 1 hour and 31 minutes: " 1 Hr.  31 Mins ".
			millidiff += 1000*60;
			long hours = millidiff/(1000*60*60);
			millidiff -= hours*60*60*1000;
			long minutes = millidiff/(1000*60);
			long seconds = millidiff - minutes*60*1000;
			
			if (hours == 1)
			{
				appttime += " 1 Hr. ";
			}
			else if (hours >= 24)
			{
				// From 24 hours up, only whole days are shown and leftover hours are dropped; for
				// example, 50 hours gives "2 Days " followed by the minutes.
				if (hours/24 == 1)
				{
					appttime += hours/24 + " Day ";
				}
				else
				{
					appttime += hours/24 + " Days ";
				}
			}
			else if (hours > 1 && hours%24 > 0)
			{
				appttime += hours%24 + " Hrs ";
			}
			
			if (minutes == 1)
			{
				appttime += " 1 Min. ";
			}
			else if (minutes > 1)
			{
				appttime += minutes + " Mins ";
			}
		}
		appttime += suffix;
		return appttime;
	}

	public static Event getNextRemindableAppointment(SQLiteDatabase db) 
	{
        try
        {
        	Event cnt = new Event();
        	String error = "";
        	
        	// Selects the earliest reminder still in the future that is ON or SNOOZING, with a
        	// limit of one row.
        	ArrayList<com.fennolix.libraries.data.DBBase> al = cnt.loadWhere(db, false, 
        			  cnt.getColumnNames(),
        			  "ReminderAt>? and (ReminderStatus=? or ReminderStatus=?)",
        			  new String[] { Calendar.getInstance().getTimeInMillis() + "", EVT_REMINDER_ON + "", EVT_REMINDER_SNOOZING + ""  }, 
        			  null, null, "ReminderAt ASC", "1", error);
        				
        	if (al != null && al.size() >= 1)
        	{        		
        		return((Event)al.get(0));
        	}
        }
        catch(Exception ex)
        {
        }
		return null;
	}

	public static void cancelActiveReminders(SQLiteDatabase db) 
	{
		try 
		{
	    	Event evt = new Event();
	    	String err = "";
	    	// Dismisses every reminder that is showing or snoozing, across all events.
	    	String qry = "update " + evt.getTableName() + " set ReminderStatus=" + EVT_REMINDER_DISMISSED + " where ReminderStatus=" + EVT_REMINDER_ACTIVE 
	    	+ " or ReminderStatus=" + EVT_REMINDER_SNOOZING;
	    	
			evt.doQuery(db, qry, err);
		} 
		catch (Exception e) 
		{
			Log.e("WND-DBG", "Exception restoring events:" +  e.getMessage());
		}
	}
	
	public static int GetNumAppointmentsForDayNonRecur(SQLiteDatabase db, Date date, long ndays)
	{
        int n = 0;
	    try
	    {
        	// Counts the rows getEvents returns; if it returns null, the exception is caught and
        	// the count stays 0.
        	ArrayList<Event> al = getEvents(db, date, ndays);  
        	n = al.size();
	    }
	    catch(Exception ex)
	    {
	    }
		return n;
	}

	public void snooze(int autoSnoozeMins) 
	{
		// Zero leaves the reminder as it is. Positive values count from now; negative values count
		// back from the event's start.
		if (autoSnoozeMins != 0)
		{
			long now = Calendar.getInstance().getTimeInMillis();
			
			if (autoSnoozeMins > 0)
			{
				ReminderAt = new Date(now + (60L * autoSnoozeMins * 1000L));
				ReminderStatus = Event.EVT_REMINDER_SNOOZING;
			}
			else
			{
				// For example, -15 sets the reminder 15 minutes before StartDateTime, which can
				// already be in the past.
				ReminderAt = new Date(StartDateTime.getTime() + (60L * autoSnoozeMins * 1000L));
				ReminderStatus = Event.EVT_REMINDER_SNOOZING;
			}

			//The snooze is less than 5 seconds in the future, so say it's passed
			if (ReminderAt.getTime() < (now+5000))
			{
				// A reminder time that is past or less than 5 seconds away is treated as due at
				// once.
				ReminderStatus = Event.EVT_REMINDER_ACTIVE;
			}
		}
	}

	
	public static ArrayList<Event> getReminders(SQLiteDatabase db) 
	{
        try
        {
        	// Old reminders are dismissed first, so events more than a week old are not returned
        	// as active.
        	suppressRottenAppointments(db);
        	Event cnt = new Event();
        	String error = "";
        	       	
        	ArrayList<com.fennolix.libraries.data.DBBase> al = cnt.loadWhere(db, false, 
        			  cnt.getColumnNames(),
        			  "ReminderStatus=? OR ReminderStatus=?",
        			  new String[] { EVT_REMINDER_ACTIVE + "", EVT_REMINDER_SNOOZING + "" }, 
        			  null, null, "StartDateTime ASC", null, error);
        				
        	if (al != null && al.size() >= 1)
        	{
        		ArrayList<Event> evts = new ArrayList<Event>();
            	
        		for(int i = 0;i < al.size();i++)
        		{
	        		Event ev = (Event)al.get(i);
	        		evts.add(ev);
        		}

        		return evts;
        	}
        }
        catch(Exception ex)
        {
        }
		return null;
	}
	
	public String getReminderDescription()
	{
		String stat = "";
		// SNOOZING has no break: it sets the prefix and falls into the ON case, which appends the
		// time, giving "Snoozing, Next reminder at 9:45am".
		switch(ReminderStatus)
		{
		case Event.EVT_REMINDER_OFF:
			stat = "No Reminders";
			break;
		case Event.EVT_REMINDER_ACTIVE:
			stat = "Reminder Active";
			break;
		case Event.EVT_REMINDER_DISMISSED:
			stat = "Reminder Dismissed";
			break;
		case Event.EVT_REMINDER_SNOOZING:
			stat = "Snoozing, ";
		case Event.EVT_REMINDER_ON:
			if (ReminderAt != null)
			{
				SimpleDateFormat sdf = new SimpleDateFormat(mb24HourTimes?"HH:mm":"h:mma");
				stat += "Next reminder at " + sdf.format(ReminderAt);
			}
			else
			{
				// Without a reminder time, the snoozing prefix is replaced rather than extended.
				stat = "No more reminders";
			}
			break;
		}
		return stat;
	}

	
	public void expandRecurrences(SQLiteDatabase db, Hashtable<String,Event> oldRecurrences, ArrayList<Event> exceptions)
	{
		// Allows up to 100 on the occurrence counter, and lets skipped dates raise that limit.
		expandRecurrences(db,oldRecurrences, 100, true, exceptions);
	}

	public void expandRecurrences(SQLiteDatabase db,Hashtable<String,Event> oldRecurrences,int nMaxOccur, boolean bUnlimited, ArrayList<Event> exceptions)
	{
		String error = "";

		//Have to kill old occurrences -- we will regenerate from parent
		String safeEventID = EventID == null ? "null" : EventID.replace("'", "''");
		// Runs even when IsRecurrence is false, so an event that no longer recurs loses all its
		// child rows. Quotes are doubled so the ID fits inside the SQL string literal.
		deleteWhere(db,"RecurrenceParent='" + safeEventID + "'",error);
		
		if (IsRecurrence)
		{
	        Calendar cal = null;
	        IntWrapper nOcurrenceCount = new IntWrapper(0);
	      
	        // Start time is the morning of the event's start day
	        long StartTimeMillis = StoopidHelpers.getMorningTime(StartDateTime.getTime()); 
	        
	        // Limit is 0, or recurrence until date
	        long StopTimeMillis = 0;
	        // A RecUntil at or before the start morning is ignored, leaving StopTimeMillis at 0,
	        // which means no cutoff here.
	        if (RecUntil != null && RecUntil.getTime() > StartTimeMillis)
	        {
	        	StopTimeMillis = RecUntil.getTime();
	        }
	        
	        // getNextOcurrence keeps advancing cal and returns null when the rule is exhausted,
	        // which ends the loop.
	        while ((cal = getNextOcurrence(cal, nOcurrenceCount)) != null) 
	        {
	            // The counter is 2 for the first date returned, so the default limit of 100 yields
	            // up to 99 children before any skips raise it.
	            if (nOcurrenceCount.Value > nMaxOccur)
	            {
	                break;
	            }
	            
	            //This is the cutoff case
	            if (StopTimeMillis > 0 && cal.getTimeInMillis() >= StopTimeMillis)
	            {
	            	break;
	            }
	            
	            //Only occurrences from the start morning on; skipped ones don't count towards nmax when unlimited
	            if (cal.getTimeInMillis() >= StartTimeMillis )
	            {
		            // Each child starts as a copy of the parent; _id -1 lets save insert a new row
		            // instead of updating the parent's.
		            Event evt = (Event)this.clone();
		            evt._id = -1;
		            // Suffixes start at _REC_2, because the series start counts as occurrence 1;
		            // the same number gives the same ID on every expansion, which lets
		            // oldRecurrences be matched.
		            evt.EventID = this.EventID + "_REC_" + nOcurrenceCount.Value;
		            evt.RecurrenceParent = this.EventID;
		            
		            evt.IsRecurrence = false;
		            
		            // The parent's length is kept, so a one-hour series gives one-hour children.
		            long duration = evt.EndDateTime.getTime() - evt.StartDateTime.getTime();  
		            
		            Calendar cal2 = (Calendar)cal.clone();
		            // Adjusts the date for bias changes between the series start and this
		            // occurrence before it becomes the child's start.
		            processTimeZoneAdjustments(this.StartDateTime, cal2);
		            
		            evt.StartDateTime = cal2.getTime();
		            evt.EndDateTime   = new Date(cal2.getTimeInMillis()+duration);
	
		            //Adjust reminder
		            if (ReminderAt != null && ReminderType == EVT_REMINDER_ON)
		            {
		            	// Keeps the parent's lead time: a 10:00 start with a 9:45 reminder gives
		            	// each child a reminder 15 minutes before its own start.
		            	long reminderdiff = this.StartDateTime.getTime() - this.ReminderAt.getTime();
		            	evt.ReminderAt = new Date(evt.StartDateTime.getTime()-reminderdiff);
		            }
		            
		            if (oldRecurrences != null)
		            {
			            Event rchild = oldRecurrences.get(evt.EventID);
			            if (rchild != null)
			            {
			            	//if the date hasn't changed, fixup a few bits
			            	if (rchild.StartDateTime.getTime() == evt.StartDateTime.getTime())
			            	{//They have not moved this entry
			            		if (rchild.ReminderAt == null)
			            		{
			            		}
			            		else if (rchild.ReminderAt.getTime() > Calendar.getInstance().getTimeInMillis() + 1000)
		            			{
		            				evt.ReminderAt = rchild.ReminderAt;
		            			}
			            		
			            		evt.ReminderStatus = rchild.ReminderStatus;
			            	}
			            	// Status is carried over from any matching old child, moved or not.
			            	evt.Status = rchild.Status;
			            }
		            }		            

		            //Apply exceptions
		            if (!evt.applyExceptions(exceptions) || evt.isOlderThan(14))
		            {
		                //The instance has been skipped
		            	if (bUnlimited) nMaxOccur++;
		                // Reached when a DELETE exception removes this date or the date began more
		                // than 14 days ago; with bUnlimited the limit rises by one, so a skip does
		                // not use up an occurrence.
		                continue;
		            }
		            
		            // Saved as a child: its RecurrenceParent is set, so save writes no
		            // search-index entry for it.
		            evt.save(db,error);
	            }
	        }
		}		
	}

	private boolean isOlderThan(int eventAgeCutoff) 
	{
	    // Cutoff is the current time minus the given number of days; a null start also counts as
	    // older.
	    Calendar calCutOff = Calendar.getInstance();
	    calCutOff.add(Calendar.DATE, -eventAgeCutoff);
	    long cut = calCutOff.getTimeInMillis();
	
	    return (this.StartDateTime == null || this.StartDateTime.getTime() < cut);
	}

	private boolean applyExceptions(ArrayList<Event> exceptions) 
	{
		// Gives true when no exception matches, so the occurrence is kept as generated.
		if (exceptions != null)
		{
			for(int i = 0;i < exceptions.size();i++)
			{
				Event ex = exceptions.get(i);
				// An exception's RecUntil holds the start of the occurrence it replaces, and it is
				// compared with this occurrence's start after the time zone adjustment.
				if (ex.RecUntil.getTime() == this.StartDateTime.getTime())
				{
					this.Location = ex.Location;
					this.StartDateTime = ex.StartDateTime;
					this.EndDateTime = ex.EndDateTime;
					this.IsAllDay = ex.IsAllDay;
					this.MeetingStatus = ex.MeetingStatus;
					this.ReminderAt = ex.ReminderAt;
					this.ReminderType = ex.ReminderType;
					this.ReminderStatus = ex.ReminderStatus;
					this.FBStatus = ex.FBStatus;
					// Only these timing, place, reminder and status fields are taken from the
					// exception; subject, body and attendees stay the parent's.
					this.Privacy = ex.Privacy;

					//Don't save deleted occurrences of nondeleted recurrences
					return (ex.Operation != EVT_OPERATION_DELETE);
				}
			}
		}
		return true;
	}

	/** get all the appointments for a certain period of time
	 * @param db
	 * @param startDate
	 * @param days
	 * @return
	 */
    public static ArrayList<Event> getEvents(SQLiteDatabase db, Date startDate, long days) 
    {
        ArrayList<Event> list = null;
        try
        {
        	Event cnt = new Event();
        	String error = "";
        	
        	// Selects events that overlap the window from the morning of startDate through days×24
        	// hours: they start before the end and end after the start. With days = 1 this covers
        	// that day, unless a DST change falls inside it.
        	ArrayList<com.fennolix.libraries.data.DBBase> al = cnt.loadWhere(db, false, 
                      cnt.getColumnNames(),
        			  "StartDateTime<? and EndDateTime>?  and Operation<>? and (Status=? or Status=?)",
        			  new String[] { (StoopidHelpers.getMorningTime(startDate.getTime()) + days*24*60*60*1000) + "" , StoopidHelpers.getMorningTime(startDate.getTime()) + "", Event.EVT_OPERATION_DELETE + "", Event.EVT_STATUS_QUEUED + "", Event.EVT_STATUS_RECEIVED + ""  }, 
        			  null, null, "StartDateTime ASC", null, error);
        	ArrayList<Event> evts = new ArrayList<Event>();
        	
	        if (al != null && al.size() >= 1 && startDate != null)
	        {
		    	CallLogger.Log("Events for: " + startDate.toLocaleString() + " , days: " + days);
		    	for (int i = 0; i < al.size(); i++)
	            {                    
	                Event ev = (Event)al.get(i);
	                CallLogger.Log("Event : " + ev.Subject);
					evts.add(ev);
	            }
		    	CallLogger.Log("======");
	        }
	        else
	        {
	        	CallLogger.Log("NO Events for: " + startDate.toLocaleString() + " , days: " + days);
	        }
        	
	        // Gives an empty list when nothing matches, and null only when something throws, as a
	        // null startDate does.
	        list = evts;
        }
        catch(Exception ex)
        {
        }
        
        return list;
	}

    /**
	 * Have a go at terrible recurrence calculations.
     */
	private Calendar getNextOcurrence(Calendar cal, IntWrapper ocurrenceCount)
	{
		// How many times has this occurred, to date?
        // Start with 1 - next occurrence will be 2 or higher
        // First time through, we set the calendar to the event date

        Calendar calendar_occurrence = null;
        
        try 
        {
            // The first call begins at the series start and counts it as occurrence 1, so the
            // first date returned is one step after it.
            if (cal == null)
            {
                cal = Calendar.getInstance();
                cal.setTime( this.StartDateTime);                    
                ocurrenceCount.Value = 1;
            }            

            // Move the calendar to the server date
            getOriginatorTime(cal);
        
            // Calculate number of ocurrences
            if (RecOccurrences > 0 && ocurrenceCount.Value >= RecOccurrences)
            {
                // With RecOccurrences = 3, calls return dates at counts 2 and 3, then null, so the
                // parent plus two children make three.
                calendar_occurrence = null;
            }
            else
            {
                //MAKE NEXT OCCURRENCE
                int iInterval = RecInterval;
                // An interval of zero or less is treated as 1.
                if (iInterval <= 0)
                {
                    iInterval = 1;
                }

                switch (RecType) 
                {
	                case 0: // daily
	                    // With a weekday mask, the date steps by the interval until it lands on a
	                    // selected weekday: from a Friday with mask 62 (Monday to Friday), it
	                    // passes Saturday and Sunday and stops on Monday.
	                    if (RecDayOfWeek > 0)
	                    {
	                        do 
	                        {
	                            cal.add(Calendar.DAY_OF_MONTH, iInterval);
	                            int wkday = cal.get(Calendar.DAY_OF_WEEK);
	                            // Calendar numbers Sunday as 1, so Sunday maps to bit 0 and
	                            // Saturday to bit 6.
	                            int maskval = (int)Math.pow(2,wkday-1);
	                            if ((RecDayOfWeek & maskval) == maskval)
	                            {
	                                //found
	                                break;
	                            }
	                        }
	                        while(true);	                	 
	                    }
	                    else
	                    {
	                    	cal.add(Calendar.DAY_OF_MONTH, iInterval); 
	                    }
	                    break;
                    case 1: // weekly
                        skipWeekly(cal, iInterval); 
                        break;
                    case 2: // monthly
                        skipMonthly(cal, iInterval); 
                        break;
                    case 3: // monthly, nth day
                        skipMonthlyNth(cal, iInterval); 
                        break;
                    // Leaves the date where it is.
                    case 4: // no adjustment
                        break;
                    case 5: // yearly, nth day
                        skipYearlyNth(cal, iInterval); 
                        break;
                    case 6: // yearly
                        skipYearly(cal, iInterval); 
                        break;
                    default:
                        // An unknown RecType ends the series.
                        return null;
                }

                // Check "Until": stop once the occurrence reaches RecUntil
                if (RecUntil == null || RecUntil.getTime() <= 0 || RecUntil.getTime() > cal.getTimeInMillis())
                {
                    // The RecUntil test is made while the Calendar is still in originator time; a
                    // RecUntil of 0 or less means there is no end date.
                    ocurrenceCount.Value += 1;
                    
                    // Calculate return date and Move calendar to client date
                    fromOriginatorTime(cal);
                    calendar_occurrence = cal;
                }
                else
                {
                	calendar_occurrence = null;
                }
            }           
        }
        catch (Exception e) 
        {
            // Any exception while stepping ends the series.
            return null;
        }
        
        return calendar_occurrence;
	}
	
    private void fromOriginatorTime(Calendar cal)
    {
        //Convert
    	TimeZoneInfo tzi = new TimeZoneInfo(TZBias, TZStdStart, TZDSTStart, TZBiasStd, TZBiasDST);
        
        // Reverses getOriginatorTime: it adds back the originator bias, then adds the device
        // zone's offset for the new instant.
        int HisBiasThen = tzi.getRealBias(cal);
		cal.add(Calendar.MINUTE,HisBiasThen);
		cal.add(Calendar.SECOND,cal.getTimeZone().getOffset(cal.getTimeInMillis())/1000);
    }

    private void getOriginatorTime(Calendar cal)
    {
        //Convert
    	long gmt = StoopidHelpers.toGMT(cal.getTimeInMillis());
        
        //set using UTC
    	cal.setTimeInMillis(gmt);

    	// After the helper's conversion to GMT, the originator's bias for that instant is
    	// subtracted, so the skip helpers step dates in the originator's calendar.
    	TimeZoneInfo tzi = new TimeZoneInfo(TZBias, TZStdStart, TZDSTStart, TZBiasStd, TZBiasDST);
        cal.add(Calendar.MINUTE,-tzi.getRealBias(cal));
    }

    
    private void processTimeZoneAdjustments(Date originalTime, Calendar cal)
    {
        TimeZoneInfo tzi = new TimeZoneInfo(TZBias, TZStdStart, TZDSTStart, TZBiasStd, TZBiasDST);
        Calendar then = Calendar.getInstance();
        then.setTime(originalTime);

        // Bias is minutes west of GMT: the originator's comes from TimeZoneInfo, and the device's
        // is the negated zone offset.
        int HisBiasThen = tzi.getRealBias(then);
        int HisBiasNow = tzi.getRealBias(cal);        
        TimeZone tz1 = then.getTimeZone();
        TimeZone tz2 = cal.getTimeZone();
        
        //-ve result means east of GMT.
        int MyBiasThen = -1*(tz1.getOffset(then.getTimeInMillis())/(60*1000));
        int MyBiasNow = -1*(tz2.getOffset(cal.getTimeInMillis())/(60*1000));
        
        int hisdiff = HisBiasNow-HisBiasThen;
        int mydiff = MyBiasNow - MyBiasThen;
        
        // Adds the originator's bias change minus the device's. For example, if the originator's
        // bias is unchanged while the device's moves from 0 to -60, the date moves 60 minutes
        // later.
        cal.add(Calendar.MINUTE, hisdiff-mydiff);
    }

    /**
     * Jumps the given number of years, then places the date on RecDayOfMonth of RecMonthOfYear
     * (months counted from 1), clamped to the month's end.
     */
    private void skipYearlyNth(Calendar cal, int interval)
    {
        cal.getTime();
        cal.getTime();
        //Move on by interval years
        cal.add(Calendar.YEAR, interval);
        cal.getTime();

        //This is the very beginning of the year
        cal.add(Calendar.DAY_OF_YEAR, -cal.get(Calendar.DAY_OF_YEAR)+1);
        cal.getTime();

        //The very first day of our requested month
        cal.add(Calendar.MONTH, RecMonthOfYear-1);
        cal.getTime();
        
        //Move to the requested day of the month
        cal.add(Calendar.DATE,RecDayOfMonth-1);                
        cal.getTime();
        
        //Step back if that ran past the end of the month
        while(cal.get(Calendar.MONTH) != RecMonthOfYear-1)
        {
            // For example, with month 2 and day 31 in a non-leap year, 1 February plus 30 days is
            // 3 March, which steps back to 28 February.
            cal.add(Calendar.DATE,-1);                
        }
        
        cal.getTime();
    }

    private void skipYearly(Calendar cal, int interval)
    {
        cal.getTime();

        // Resets to 1 January before adding years, so the date starts from day 1 of the year and
        // then of the target month.
        cal.add(Calendar.DAY_OF_YEAR, -cal.get(Calendar.DAY_OF_YEAR)+1);
        cal.add(Calendar.YEAR, interval);     
        cal.getTime();

        // RecMonthOfYear below 2 leaves the date in January.
        if (RecMonthOfYear != 1)
        {
            if (RecMonthOfYear > 1)
            {
                cal.add(Calendar.MONTH, RecMonthOfYear-1);
            }
            cal.getTime();
        }

        if (RecDayOfWeek > 0)
        {
            //First go forward to the occurrence in this month, then to the
	        // weekstart occurrence

			/**
	        Each byte contains a different bit but the bit (mask) that represents the day of the week is distributed
	        in the following order from the least significant bit to the most significant bit:

	        bit 0-Sunday
	        bit 1-Monday
	        bit 2-Tuesday
	        bit 3-Wednesday
	        bit 4-Thursday
	        bit 5-Friday
	        bit 6-Saturday
	        bit 7-Not Used
	        */
	        Calendar cal2 = (Calendar)cal.clone();
	        ArrayList<Integer> days = new ArrayList<Integer>();

	        // Collects every day of the target month whose weekday bit is set, starting from the
	        // 1st.
	        while(cal2.get(Calendar.MONTH) == cal.get(Calendar.MONTH))
	        {
	            int wkday = cal2.get(Calendar.DAY_OF_WEEK);
	            int maskval = (int)Math.pow(2,wkday-1);
	            if ((RecDayOfWeek & maskval) == maskval)
	            {
	                Date dt = cal2.getTime();
	                days.add(new Integer(cal2.get(Calendar.DATE)));
	            }
	            cal2.add(Calendar.DATE, 1);                    
	        }

	        // Picks the RecWeekOfMonth-th match, clamped to the last one, and 5 always means the
	        // last. With Tuesdays on the 3rd, 10th, 17th and 24th, week 2 gives the 10th and week
	        // 5 gives the 24th.
	        int ioffs = Math.min(RecWeekOfMonth,days.size())-1;
	        if (RecWeekOfMonth == 5)
	        {
	        	ioffs = days.size()-1;
	        }

	        cal.set(Calendar.DATE,days.get(ioffs));
	        cal.getTime();
        }
        else if (RecDayOfMonth > 0)
        {
            // The day is clamped to the month's length, so day 31 in April becomes the 30th.
            int ioffs = Math.min(RecDayOfMonth,cal.getActualMaximum(Calendar.DATE));

            cal.set(Calendar.DATE,ioffs);
        }
    }

    /**
     * Moves to the 1st and on by interval months, backs up to just before the wanted week, then
     * lets skipWeekly find the selected weekday. For week 1 and Monday in a month starting on a
     * Wednesday, the day before the 1st is a Tuesday and skipWeekly walks on to Monday the 6th.
     */
    private void skipMonthlyNth(Calendar cal, int interval)
    {
        // Monthly Nth calculation
        // i.e. RecDay = Monday, ==> second Monday of each month

        cal.add(Calendar.DATE, -cal.get(Calendar.DAY_OF_MONTH)+1);        
        cal.add(Calendar.MONTH, interval);        

        if (RecWeekOfMonth != 1)
        {
            if (RecWeekOfMonth > 1 && RecWeekOfMonth < 5)
            {
                // Weeks 2 to 4 move ahead by that many 7-day steps before backing up to the
                // Saturday before.
                cal.add(Calendar.WEEK_OF_MONTH, RecWeekOfMonth);
            }
            else
            {
                // Week 5, and any value outside 1 to 4, goes to the next month and then backs up
                // to the Saturday that ends the month's last week.
                cal.add(Calendar.MONTH,1);
            }
            cal.add(Calendar.DATE,-cal.get(Calendar.DAY_OF_WEEK)); 
        }
        // The extra day back lets skipWeekly land on the starting week's own days.
        cal.add(Calendar.DATE,-1);

        skipWeekly(cal, 1);

        return;
    }

    private void skipMonthly(Calendar cal, int interval)
    {
        cal.getTime();
        // Calendar.add clamps the day to the target month, so 31 January plus one month gives the
        // last day of February.
        cal.add(Calendar.MONTH, interval);
        cal.getTime();
    }

    private void skipWeekly(Calendar cal, int interval)
    {
    	while(true)
    	{
            int wkday = cal.get(Calendar.DAY_OF_WEEK);
            int maskval = (int)Math.pow(2,wkday-1);
	        cal.getTime();
            // True when no weekday after today is set in the mask (RecDayOfWeek is below twice
            // today's bit), so nothing is left this week and the date jumps to the Sunday interval
            // weeks ahead.
            if (this.RecDayOfWeek-maskval < maskval)
            {
                //Go back to the start of the week, then forward by the interval
	            cal.add(Calendar.DATE, -wkday);                    
	            // For example, mask 10 (Monday and Wednesday) with interval 2, starting on a
	            // Wednesday: back 4 days to Saturday, ahead 14 days, plus one to Sunday; Sunday is
	            // not selected, so the next pass steps to Monday, 12 days after the start.
	            cal.add(Calendar.WEEK_OF_MONTH, interval);                    
	            cal.add(Calendar.DATE, 1);                    

                //Now see if this day is a candidate for recurrence
                wkday = cal.get(Calendar.DAY_OF_WEEK);
	            maskval = (int)Math.pow(2,wkday-1);
                if ((RecDayOfWeek & maskval) == maskval)
                {
	                Date dt = cal.getTime();
					CallLogger.Log("Selected: " + dt.toLocaleString());
	                break;
                }
            }
            else
            {//Step forward one day and use it if it is selected
	            // Otherwise it steps one day at a time until a selected weekday comes up.
	            cal.add(Calendar.DATE, 1);                    
                wkday = cal.get(Calendar.DAY_OF_WEEK);
	            maskval = (int)Math.pow(2,wkday-1);
                if ((RecDayOfWeek & maskval) == maskval)
                {
	            	cal.getTime();
                	break;
                }
            }
    	}
    }
    
	public boolean isShownAsSpanningEvent(Date startDate, int mnDays)
	{
		if (!this.IsAllDay)
		{
			// A timed event spans when it starts and ends on different days; all-day events always
			// count as spanning.
			if (StoopidHelpers.getMorningTime(this.StartDateTime.getTime()) != StoopidHelpers.getMorningTime(this.EndDateTime.getTime()))
			{
				return true;
			}
			return false;
		}
		
		return true;
	}

	public Hashtable<String, Event> getRecurrenceChildren(SQLiteDatabase db) 
	{
        try
        {
        	Event cnt = new Event();
        	String error = "";
        	
        	// Collects this event's stored occurrences by RecurrenceParent.
        	ArrayList<com.fennolix.libraries.data.DBBase> al = cnt.loadWhere(db, false, 
        			  cnt.getColumnNames(),
        			  "RecurrenceParent=?",
        			  new String[] { EventID }, 
        			  null, null, "StartDateTime ASC", null, error);
        				
        	Hashtable<String, Event> children = new Hashtable<String,Event>();
        	if (al != null && al.size() >= 1)
        	{
            	
        		for(int i = 0;i < al.size();i++)
        		{
	        		Event ch = (Event)al.get(i);
	        		children.put(ch.EventID, ch);
        		}

        		// Keyed by generated child ID, the form expandRecurrences looks up; gives null
        		// rather than an empty table when there are no children, which expandRecurrences
        		// accepts.
        		return children;
        	}
        }
        catch(Exception ex)
        {
        }
		return null;
	}

	public String getInvitationBody() 
	{
		StringBuilder sb = new StringBuilder();
		
		// Without a start time the body is empty, and getiCal then leaves out DESCRIPTION.
		if (this.StartDateTime != null)
		{
			if (!this.IsAllDay)
			{
				DateFormat sdf = SimpleDateFormat.getDateTimeInstance();
				// Timed events show start and end in the default date-time format; a missing
				// location reads "Not Specified" and a missing body is left empty.
				sb.append(String.format("When: %s-%s.\t\nWhere: %s\n\n*~*~*~*~*~*~*~*~*~*~\n\n%s\n\n",sdf.format(this.StartDateTime),sdf.format(this.EndDateTime),this.Location == null ? "Not Specified" : this.Location,this.Body != null ? this.Body : ""));
			}
			else
			{
				DateFormat sdf = SimpleDateFormat.getDateInstance();
				sb.append(String.format("When: %s, All Day.\t\nWhere: %s\n\n*~*~*~*~*~*~*~*~*~*~\n\n%s\n\n",sdf.format(this.StartDateTime), this.Location == null ? "Not Specified" : this.Location,this.Body != null ? this.Body : ""));
			}
		}
		
		return sb.toString();
	}

	public String getiCal(String sender) 
	{
		StringBuilder sb = new StringBuilder();

		// Builds an iCalendar REQUEST with CRLF line ends; all times are written in UTC, and
		// DTSTAMP, CREATED and LAST-MODIFIED all use the current time.
		sb.append("BEGIN:VCALENDAR\r\n");
		sb.append("PRODID:-//Example Vendor//Example Calendar//EN\r\n");
		sb.append("VERSION:2.0\r\n");
		sb.append("CALSCALE:GREGORIAN\r\n");
		sb.append("METHOD:REQUEST\r\n");
		sb.append("BEGIN:VEVENT\r\n");
	
		//DTSTART:20070609T080000Z
		sb.append("DTSTART:" + ExchangeDateFormats.convertToASExchangeDateZulu(this.StartDateTime) + "\r\n");
		//DTEND:20070609T123000Z
		sb.append("DTEND:" + ExchangeDateFormats.convertToASExchangeDateZulu(this.EndDateTime) + "\r\n");
		//DTSTAMP:20070816T014409Z
		sb.append("DTSTAMP:" + ExchangeDateFormats.convertToASExchangeDateZulu(new Date()) + "\r\n");

		if (sender != null && sender.length() > 0)
		{
			sb.append("ORGANIZER:mailto:" + sender + "\r\n");
		}
		
		// UID comes from EventChangeKey, the same key getEventForGUID looks up.
		sb.append("UID:" + this.EventChangeKey + "\r\n");
		
		// Required and optional attendees come from the Attendees and Optionals text; each becomes
		// an ATTENDEE line with RSVP and an optional quoted common name.
		ArrayList<ASAttendee> requireds = ASRequestSync.makeAttendeeArray(this.Attendees);
		ArrayList<ASAttendee> optionals = ASRequestSync.makeAttendeeArray(this.Optionals);
		
		if (requireds != null && requireds.size() > 0)
		{
			for(int i = 0;i < requireds.size();i++)
			{
				String CN ="";
				ASAttendee asatt = requireds.get(i);
				
				if (asatt.Name != null && asatt.Name.length() > 0)
				{
					CN = ";CN=\"" + asatt.Name + "\"";
				}
				
				sb.append("ATTENDEE;ROLE=REQ-PARTICIPANT;PARTSTAT=NEEDS-ACTION;RSVP=TRUE" + CN + ":MAILTO:" + asatt.Email + "\r\n");
			}
		}

		if (optionals != null && optionals.size() > 0)
		{
			for(int i = 0;i < optionals.size();i++)
			{
				String CN ="";
				ASAttendee asatt = optionals.get(i);
				
				if (asatt.Name != null && asatt.Name.length() > 0)
				{
					CN = ";CN=\"" + asatt.Name + "\"";
				}
				
				sb.append("ATTENDEE;ROLE=OPT-PARTICIPANT;PARTSTAT=NEEDS-ACTION;RSVP=TRUE" + CN + ":MAILTO:" + asatt.Email + "\r\n");
			}
		}
		
		
		sb.append("CLASS:PRIVATE\r\n");
		
		//CREATED:20070806T174726Z
		sb.append("CREATED:" + ExchangeDateFormats.convertToASExchangeDateZulu(new Date()) + "\r\n");

		//SUMMARY:Quarterly Review Meeting
		sb.append("SUMMARY:" + this.Subject + "\r\n");

		// Newlines are escaped first, then commas and semicolons, so the body fits on one
		// DESCRIPTION value.
		String sBody = getInvitationBody().replace("\n","\\n").replace(",","\\,").replace(";", "\\;");
		if (sBody.length() > 0)
		{
			//DESCRIPTION:Here is the meeting. Come see us.
			sb.append("DESCRIPTION:" + sBody + "\r\n");
		}
		
		//LAST-MODIFIED:20070811T174039Z
		sb.append("LAST-MODIFIED:" + ExchangeDateFormats.convertToASExchangeDateZulu(new Date()) + "\r\n");

		//LOCATION:
		sb.append("LOCATION:\r\n");
		
		//SEQUENCE:0
		sb.append("SEQUENCE:0\r\n");
		
		//STATUS:CONFIRMED
		sb.append("STATUS:CONFIRMED\r\n");
		
		sb.append("TRANSP:OPAQUE\r\n");
		
		if (this.IsAllDay)
		{//X-MICROSOFT-CDO-ALLDAYEVENT:TRUE
			sb.append("X-MICROSOFT-CDO-ALLDAYEVENT:TRUE\r\n");
		}
		
		//request teh reminder, if possible
		if (this.ReminderType == Event.EVT_REMINDER_ON && getReminderOffset() >= 0)
		{
			// The alarm is added only when the reminder type is ON and the reminder is at or
			// before the start; END:VEVENT is written on both branches.
			sb.append("BEGIN:VALARM\r\n");
			sb.append("ACTION:DISPLAY\r\n");
			sb.append("DESCRIPTION:REMINDER\r\n");
			// For example, a 10:00 start with a 9:45 reminder gives TRIGGER;RELATED=START:-PT15M.
			sb.append("TRIGGER;RELATED=START:-PT" + getReminderOffset() + "M\r\n");
			sb.append("END:VALARM\r\n");
			sb.append("END:VEVENT\r\n");
		}
		else
		{
			sb.append("END:VEVENT\r\n");
		}
		sb.append("END:VCALENDAR\r\n");
		
		return sb.toString();
	}

	private int getReminderOffset() 
	{
		if (StartDateTime!=null && ReminderAt != null)
		{
			// Whole minutes from reminder to start: a 15-minute lead gives 15, and a reminder
			// after the start gives a negative value. A missing time gives -1.
			return (int)((StartDateTime.getTime()-ReminderAt.getTime())/(60*1000));
		}
		
		return -1;
	}

	public static ArrayList<Event> getHomeAppts(SQLiteDatabase db, AccountParameters ap, int nDays)
	{
		Date today = StoopidHelpers.getTodayDateOnly();
		// Lists events overlapping nDays from the start of today.
		return getEvents(db, today,nDays);
	}
	
	public void Log()
	{
		// Writes the main fields to CallLogger; both dates must be set.
		CallLogger.Log("Event :" + this.Subject);
		CallLogger.Log("Starts :" + this.StartDateTime.toLocaleString());
		CallLogger.Log("Ends :" + this.EndDateTime.toLocaleString());
		CallLogger.Log("Status :" + this.Status);
		CallLogger.Log("Operation:" + this.Operation);
	}

	public void snooze(Context ctx, int snoozeMinutes) 
	{
		SQLiteDatabase db = BaseServiceProvider.getDatabase(ctx, false);
    	try
    	{
    		String error = "";
    		// Zero dismisses and clears the reminder. Negative means minutes before the start, and
    		// positive means minutes from now; the result is saved at once.
    		if (snoozeMinutes == 0)
			{
    			this.ReminderStatus = Event.EVT_REMINDER_DISMISSED;
    			this.ReminderAt = null;    			
			}
			else if (snoozeMinutes < 0)
			{//from how long before you want to know
				long sttime = this.StartDateTime.getTime();
				// For example, -10 puts the reminder 10 minutes before the start.
				sttime += snoozeMinutes*60*1000;
				
				long now = Calendar.getInstance().getTimeInMillis();
				
				// A lead that would fire within a second, or in the past, turns the reminder OFF
				// instead.
				if (sttime < now+(1000))
				{//too late for this one anymore
					this.ReminderStatus = Event.EVT_REMINDER_OFF;
					this.ReminderAt = null;
				}
				else
				{
					this.ReminderStatus = Event.EVT_REMINDER_ON;
	    			this.ReminderAt = new Date(sttime);
				}
			}
			else
			{//X minutes from now
				// For example, 5 sets the reminder to five minutes from now, with status ON.
				long rem = Calendar.getInstance().getTimeInMillis();
				rem += snoozeMinutes*60*1000;
				
				this.ReminderStatus = Event.EVT_REMINDER_ON;
    			this.ReminderAt = new Date(rem);    			
			}
			
    		this.save(db, error);
    	}
		catch (Exception e) 
		{
			Log.e("WND-DBG", "Exception setting event reminder:" +  e.getMessage());
		}
	}

	public static ArrayList<Event> suppressRottenAppointments(SQLiteDatabase db) 
	{
        try
        {
        	Event evt = new Event();
        	String error = "";
	        long cutOff = Calendar.getInstance().getTimeInMillis(); 
	        // 7 × 24 hours is 604,800,000 ms, which still fits in an int before it is subtracted
	        // from the long.
	        cutOff -= (7 * 1000 * 60 * 60 * 24);
	        //clean up passed appointments
	        
	        String qry = "update " + evt.getTableName() + " set ReminderStatus=" + EVT_REMINDER_DISMISSED + " where ReminderAt<" + cutOff + " or StartDateTime<" + cutOff;
	        
			// Dismisses the reminder of every event that started, or was due a reminder, before
			// the cutoff, whatever its current reminder status.
			evt.doQuery(db, qry, error);
        }
        catch(Exception ex)
        {
        }
		// Returns null on every path; callers use it only for the update.
		return null;
	}
	
	public boolean IsEndPast()
	{
		// Starts as true, so a missing end time counts as past.
		boolean res = true;
		
		try
		{
	    	res = (Calendar.getInstance().getTimeInMillis() > this.EndDateTime.getTime());
		}
		catch(Exception ex)
		{
			
		}
		return res;
	}

	public String getEventBody() 
	{
		StringBuilder sb = new StringBuilder();
		
		// Builds a plain-text summary under a divider line, with one labelled line for each field
		// that is set.
		sb.append("-----------------------------------------\n");
		
		if (!StoopidHelpers.isNullOrEmpty(this.Subject))
		{
			sb.append("Subject: " + this.Subject + "\n");
		}
		
		if (!StoopidHelpers.isNullOrEmpty(this.Organizers))
		{
			sb.append("Organizer: " + this.Organizers + "\n");
		}
		
		if (!StoopidHelpers.isNullOrEmpty(this.Attendees))
		{
			sb.append("Required: " + this.Attendees + "\n");
		}
		
	
		if (!StoopidHelpers.isNullOrEmpty(this.Optionals))
		{
			sb.append("Optional: " + this.Optionals + "\n");
		}
		
	
		if (!StoopidHelpers.isNullOrEmpty(this.Resources))
		{
			sb.append("Resources: " + this.Resources + "\n");
		}
		
		// Uses the "From … To …" wording; all-day events show the marker instead.
		String stime = getTimingString();
		if (!StoopidHelpers.isNullOrEmpty(stime))
		{
			sb.append("When : " + stime + "\n");
		}
		
		if (!StoopidHelpers.isNullOrEmpty(this.Location))
		{
			sb.append("Where : " + this.Location + "\n");
		}
		
		if (!StoopidHelpers.isNullOrEmpty(this.Body))
		{
			sb.append("\n\n" + this.Body);
		}
		
		return sb.toString();
	}

}
