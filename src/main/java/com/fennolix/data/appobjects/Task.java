/*
 * Models a task row and the queries that lookups, navigation and reminders run on the task table.
 * Lookups by row id or TaskID return a single match. getNextTask and getPrevTask walk the incoming
 * tasks in one fixed order: incomplete first, then by due date, then by subject. getActiveTasks
 * lists the open tasks. Reminder handling is split three ways: suppressRottenTasks dismisses old
 * reminders, getRipeTasks returns reminders already due, and getNextRemindableTask returns the
 * earliest one still ahead. save also keeps the search index in step with the task's text.
 */
package com.fennolix.data.appobjects;

import android.database.sqlite.SQLiteDatabase;

import com.fennolix.data.dataobjects.ND_TaskData;
import com.fennolix.libraries.data.BlobDBHelper;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.nitroid.helpers.CategoryManager;
import com.fennolix.nitroid.helpers.StoopidHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Task extends ND_TaskData implements Cloneable
{

	
	public static final int TASK_DIRECTION_IN = 1;  // 1 is "in" 
	public static final int TASK_DIRECTION_OUT = 2; // 2 is "out" 
	
	public static final int TASK_STATUS_RECEIVED = 1; // we received this task from someone else.
	public static final int TASK_STATUS_QUEUED = 2; // we will send this to someone else at some point.
	public static final int TASK_STATUS_SENT = 3; // we had sent this task to someone else.
	public static final int TASK_STATUS_RETRY = 4; // oops, something went wrong.  trying again.
	public static final int TASK_STATUS_ERROR = 5; // oops, something went wrong.  probably illegal argument or delivery failure. 
	public static final int TASK_STATUS_DISMISSED = 6; 

	public static final int TASK_OPERATION_CREATE = 1;
	public static final int TASK_OPERATION_UPDATE = 2;
	public static final int TASK_OPERATION_DELETE = 3;
	public static final int TASK_OPERATION_COMPLETE = 4;
	public static final int TASK_OPERATION_INCOMPLETE = 5;

	public static final int TASK_REMINDER_ON = 1; 
	public static final int TASK_REMINDER_OFF = 2; 
	public static final int TASK_REMINDER_ACTIVE = 10; 
	public static final int TASK_REMINDER_SNOOZING = 11; 
	public static final int TASK_REMINDER_DISMISSED = 12; 
	
	
	public static final int EVT_REMINDER_NOT_ENABLED = 0; // reminder was not enabled... so no reminder....
	public static final int EVT_REMINDER_NOT_DONE = 1; 
	public static final int EVT_REMINDER_DONE = 2;
	
	
	public static final int PRIORITY_LOW = 0;
	public static final int PRIORITY_NORMAL = 1;
	public static final int PRIORITY_HIGH = 2;

	/**
	 * suppressRottenTasks converts this to milliseconds: 7 days is 604,800,000 ms.
	 */
	private static final long MAX_REMINDER_HISTORY = 7; // days
	
	public DBBase newInstance()
	{
		return new Task();
	}
	
	/** @return A shallow copy of this object, as Event.clone
	 */
	@Override
	public Object clone()
	{
		try
		{
			// Task implements Cloneable, so super.clone does not throw here; the catch exists only
			// because the exception is checked.
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			return null;
		}
	}

	/**
	 * Every save also writes the task's entry in the search index that SearchAny reads: the body
	 * text, and the subject as its search field.
	 */
	@Override
	public boolean save(SQLiteDatabase db, String errMsg)
	{
		boolean b = super.save(db, errMsg);
		// The index entry is written only when the row saved successfully and TaskID is set, so
		// this save does not index tasks without a TaskID. The index write does not change the
		// returned value.
		if (b && TaskID != null)
			BlobDBHelper.writeBlob(TaskID, 4, MailMessage.StripXML(Body), Subject, Subject);
		return b;
	}

	/**
	 * Colour of the first category in CatIDs, or null when there is none.
	 */
	public Integer getCategoryColor()
	{
		return CategoryManager.getCategoryColor(CatIDs);
	}

	public void copyInternalFields(Task ct)
	{
		// Only the table name and the column list are taken over, not the task's data fields.
		tableName = ct.tableName;
		columnNames = ct.columnNames;
	}
	
	
	public static final int SENSITIVITY_NORMAL=0;
	public static final int SENSITIVITY_PERSONAL=1;
	public static final int SENSITIVITY_PRIVATE=2;
	public static final int SENSITIVITY_CONFIDENTIAL=3;

	public Task()
	{
		// New tasks start as incoming, received, normal importance and normal sensitivity. They
		// therefore match the Direction-based queries below unless Direction is changed.
		Direction=TASK_DIRECTION_IN;	
		Status=TASK_STATUS_RECEIVED;
		Importance=PRIORITY_NORMAL;
		Sensitivity=SENSITIVITY_NORMAL;


	}


	public static Task getTaskForID(SQLiteDatabase db,long id)
	{
		try
		{
			Task cnt = new Task();
			String error="";
			ArrayList<DBBase> al = cnt.loadWhere(db, false, cnt.getColumnNames(),"_id=?",new String[]{""+id} , null, null, null, null, error);

			// Null unless exactly one row matches; no row, several rows or a failed query all give
			// null.
			if (al!=null && al.size()==1)
				return (Task) al.get(0);

		} catch (Exception e)
		{
		}
		return null;
	}


	public static Task getTaskForTaskID(SQLiteDatabase db,String TaskID)
	{
		try
		{
			Task cnt = new Task();
			String error="";
			ArrayList<DBBase> al = cnt.loadWhere(db, false, cnt.getColumnNames(),"TaskID=?",new String[]{TaskID} , null, null, null, null, error);

			// As in getTaskForID, a TaskID stored twice gives null rather than either row.
			if (al!=null && al.size()==1)
				return (Task) al.get(0);

		} catch (Exception e)
		{
		}
		return null;
	}

	public Task getNextTask(SQLiteDatabase db)
	{
		// Loads every incoming task, complete ones included, in the same order as getPrevTask, so
		// the two methods move in opposite directions over one list.
		ArrayList<DBBase> dbs = this.loadWhere(db, true, getColumnNames(), "Direction=?",new String[]{""+TASK_DIRECTION_IN},null,null,"IsComplete ASC,DueDate ASC,Subject ASC", null, "");
		if (dbs!=null && dbs.size()>0)
		{
			boolean bSeenCurr = false;
			for (int i=0;i<dbs.size();i++)
			{
				Task tsk = (Task) dbs.get(i);
				if (bSeenCurr==true)
					return tsk;

				// Matching is by _id. Example: with ids ordered 7, 3, 9 and this task 3, the loop
				// flags 3 and returns 9 on the next pass. For 9, or for an id not in the list, it
				// returns null.
				if (tsk._id==this._id)
				{
					bSeenCurr=true;
					//here, we remember, and go next time...
				}

			}
		}
		return null;
	}

	public Task getPrevTask(SQLiteDatabase db)
	{
		ArrayList<DBBase> dbs = this.loadWhere(db, true, getColumnNames(), "Direction=?",new String[]{""+TASK_DIRECTION_IN},null,null,"IsComplete ASC,DueDate ASC,Subject ASC", null, "");
		if (dbs!=null && dbs.size()>0)
		{
			Task prevTask = null;
			for (int i=0;i<dbs.size();i++)
			{
				Task tsk = (Task) dbs.get(i);
				// With ids ordered 7, 3, 9, task 3 returns 7, while task 7 returns null, as does
				// an id not in the list.
				if (tsk._id==this._id)
				{
					return prevTask;
				}
				prevTask=tsk;
			}
		}
		return null;
	}

	public static ArrayList<Task> getActiveTasks(SQLiteDatabase db, AccountParameters ap)
	{
		Task tsk = new Task();
		// Selects open tasks that are either incoming or carry a pending create or update
		// operation. The operation values are bound as strings, like the direction.
		ArrayList<DBBase> dbs = tsk.loadWhere(db, true, tsk.getColumnNames(), "(Direction=? OR Operation=? OR Operation=?) AND IsComplete=0",new String[]{""+TASK_DIRECTION_IN,
				""+TASK_OPERATION_CREATE,""+TASK_OPERATION_UPDATE},null,null,"IsComplete ASC,DueDate ASC,Subject ASC", null, "");
		if (dbs!=null && dbs.size()>0)
		{
			ArrayList<Task> tsks = new ArrayList<Task>();
			for (int i=0;i<dbs.size();i++)
			{
				Task tsk1 = (Task) dbs.get(i);
				tsks.add(tsk1);

			}
			// An empty result gives null rather than an empty list, so callers have to check for
			// null.
			return tsks;
		}
		return null;
	}

	// a task is overdue once the morning after its due date has passed
	public boolean isOverDue()
	{
		// Tasks without a due date are never overdue.
		if (StoopidHelpers.isNullOrEmpty(this.DueDate))
			return false;
		
		Date nextDay = new Date(StoopidHelpers.getNextDayMorningTime(this.DueDate.getTime()));

		// The <= comparison makes a task overdue at the exact instant of that next-morning time.
		return nextDay.getTime() <= Calendar.getInstance().getTimeInMillis();
	}

	// dismisses reminders of tasks older than the reminder history
	public static void suppressRottenTasks(SQLiteDatabase db)
	{
		try
		{
			Task tsk = new Task();
			String error = "";

			// Example: with now at 1,000,000,000,000 ms, the cutoff is 999,395,200,000 ms.
			long cutOff = Calendar.getInstance().getTimeInMillis() - (MAX_REMINDER_HISTORY * 86400000L);
			
			// Completed tasks are updated too. A task matches if either its reminder time or its
			// start date is older than the cutoff, and both values are written into the statement
			// as numbers rather than bound.
			String qry = "update " + tsk.getTableName() + " set ReminderStatus="+TASK_REMINDER_DISMISSED+" where ReminderAt<"+ cutOff + " or StartDate<" + cutOff;
			tsk.doQuery(db, qry, error);

		} catch (Exception e)
		{
		}
	}
	
	
	// this gets Timeup Tasks for reminders...
	public static ArrayList<Task> getRipeTasks(SQLiteDatabase db)
	{
		try
		{
			Task cnt = new Task();
			String error="";

			// Reminders already due: the task is not complete, ReminderAt is before now and the
			// status is still ON. Tasks dismissed by suppressRottenTasks therefore no longer
			// appear.
			ArrayList<DBBase> al = cnt.loadWhere(db, false, cnt.getColumnNames(),"IsComplete=0 AND ReminderAt<? and ReminderStatus=?", new String[]{""+Calendar.getInstance().getTimeInMillis(), ""+TASK_REMINDER_ON},
					null, null, null, null, error);

			// When no task is due, this returns null, not an empty list.
			if (al!=null && al.size()>=1)
			{
				ArrayList<Task> evts = new ArrayList<Task>();

				for (int i=0;i<al.size();i++)
				{
					evts.add((Task) al.get(i));
				}
				return evts;
			}
		} catch (Exception e)
		{
		}
		return null;
	}

	public static Task getNextRemindableTask(SQLiteDatabase db)
	{
		try
		{
			Task cnt = new Task();
			String error="";

			// The mirror of getRipeTasks: ReminderAt after now, sorted ascending and limited to
			// one row, gives the earliest reminder still ahead. A reminder set exactly at now
			// matches neither query.
			ArrayList<DBBase> al = cnt.loadWhere(db, false, cnt.getColumnNames(),"IsComplete=0 AND ReminderAt>? and ReminderStatus=?", new String[]{""+Calendar.getInstance().getTimeInMillis(), ""+TASK_REMINDER_ON},
					null, null, "ReminderAt ASC", "1", error);

			if (al!=null && al.size()>=1)
			{
				return (Task) al.get(0);
			}
		} catch (Exception e)
		{
		}
		return null;
	}
	
	public String getTimingString()
	{
		String s;
		if (StoopidHelpers.isNullOrEmpty(this.DueDate))
			s= "No due date";
		else
		{
			// Formats with the default locale and time zone; in English, a due date of 5 March
			// prints as "Due on Mar 05".
			SimpleDateFormat sdfDate = new SimpleDateFormat("MMM dd");
			s = "Due on " + sdfDate.format(this.DueDate);
		}
		
		return s;
	}
	

}
