/*
 * Turns appointment reminders into notifications, driven by alarms that re-launch this same
 * service. On each start it holds a wake lock while it does several things in turn. It suppresses
 * stale appointments and fetches the ones now due. It notifies the user if the account allows
 * reminders. It marks each due event active, with an optional automatic snooze, and saves it. It
 * then schedules the alarm for the next remindable appointment. The finally block always releases
 * the lock, stops the service and cleans up the databases, so each alarm is handled by one
 * short-lived start.
 */
package com.fennolix.daemon;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Event;
import com.fennolix.libraries.data.DBHelpers;
import com.fennolix.nitroid.R;
import com.fennolix.nitroid.helpers.RefreshManager;
import com.fennolix.nitroid.helpers.RefreshableView;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;
import java.util.Calendar;

public class AppointmentReminderSvc extends Service {
	
	@Override
	  public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {	
	    return DBHelpers.openDBCreateIfAbsent(this, name, mode, factory);
	 }
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock mWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
				| PowerManager.ON_AFTER_RELEASE, "Listener service");

		try {
			mWakeLock.acquire();
			
			// ap may be null. Then no notification is shown and no snooze is applied, but the due
			// events are still marked active and saved.
			AccountParameters ap = BaseServiceProvider.getAccountInfo(this, "Exchange Mail");
			SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false, true);
			
			
		    Event.suppressRottenAppointments(db);
			ArrayList<Event> evts = Event.getRipeAppointments(db);
		    String Title = "Appointment(s)";
			if (evts != null && evts.size() != 0)
			{
				String Body;
				// With one event, title and body carry the same text. With several, the title
				// stays generic and the body joins one line per event. Example: three events give
				// three lines and two newlines, with no trailing newline.
				if (evts.size() == 1)
				{
					Event evt = evts.get(0);
					 Title = String.format("%s :%s",  evt.Subject, evt.getTimeToStr());
					 Body = String.format("%s :%s",  evt.Subject, evt.getTimeToStr());
				}
				else
				{
					 Body = "";
					 for(int i = 0; i < evts.size(); i++)
					 {
						Event evt = evts.get(i);
						Body += String.format("%s :%s",  evt.Subject, evt.getTimeToStr());
						if (i < evts.size() - 1)
						{
							Body += "\n";
						}
					 }
				}
				
				if (ap != null && ap.isAppointmentReminders())
				{
					notifyAppointmentReminder(Title,  Body);
				}
				String error = "";
				for(int i = 0; i < evts.size(); i++)
	 			{
					Event evt = evts.get(i);
					evt.ReminderStatus = Event.EVT_REMINDER_ACTIVE;
					//Set a snooze based on the automatic snooze settings:
					if (ap != null && ap.AutoSnoozeMins != 0)
					{
						evt.snooze(ap.AutoSnoozeMins);
					}
					evt.save(db, error);
				}
				// Runs after the saves, so the query for the next remindable appointment sees the
				// updated status and snooze times.
				enqueueNextReminders(db, this);
				
				
				RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.Calendar);
				RefreshManager.performRefresh();
			}
			else
			{
				enqueueNextReminders(db, this);
			}
			
		} catch (Exception e) {
			Log.e("AppointmentReminderSvc", "Error processing appointment reminders", e);
			try {
				// Even when processing fails, the next alarm is still scheduled; otherwise no
				// further reminders would fire until something else re-queued them.
				enqueueNextReminders(BaseServiceProvider.getDatabase(this, false, true), this); // keep the reminder chain going
			} catch (Exception e2) {
				Log.e("AppointmentReminderSvc", "Could not queue the next appointment reminder", e2);
			}
		} finally {
			if (mWakeLock != null) {
				mWakeLock.release();
			}
			stopSelf();
			BaseServiceProvider.cleanupDatabases();
		}
	}

	/**
	 * Cancels the pending alarm first, so only the nearest remindable appointment ever has an
	 * alarm. When there is none, or it has no reminder time, no alarm stays set.
	 */
	public static void enqueueNextReminders(SQLiteDatabase db, Context ctx) {
		//clear any existing alarms
		clearAlarm(ctx);
		
		Event evt = Event.getNextRemindableAppointment(db);
		if (evt == null || evt.ReminderAt == null)
		{
			return;
		}

 		long now =  Calendar.getInstance().getTimeInMillis();
		long when = evt.ReminderAt.getTime();
		
		// Allows one second of slack. A reminder 500 ms in the past gives an interval of -500, and
		// the alarm's time is already past. Anything older is dropped without an alarm.
		if ( when >=  (now - 1000))
		{
			AppointmentReminderSvc.setAlarm(when - now,  ctx);
		}
	}

	/**
	 * The interval is added to the current wall-clock time and set as an RTC_WAKEUP alarm, so it
	 * fires even while the device sleeps.
	 */
	public static void setAlarm(long interval, Context ctx) {
		if (ctx == null)
		{
			return;
		}
		AlarmManager alm = (AlarmManager) ctx
				.getSystemService(Context.ALARM_SERVICE);
		if (alm != null) {
			Intent i = new Intent(ctx, AppointmentReminderSvc.class);
			// Uses the same intent, request code and flags as clearAlarm, so both resolve to the
			// same PendingIntent. The cancel there matches this alarm, and setting again replaces
			// the earlier one.
			PendingIntent almIntent = PendingIntent.getService(ctx, 0, i, 0);
			alm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
					+ interval, almIntent);
		}
	}

	private static void clearAlarm(Context ctx) {
		if (ctx == null)
		{
			return;
		}
		AlarmManager alm = (AlarmManager) ctx
				.getSystemService(Context.ALARM_SERVICE);
		if (alm != null) {
			Intent i = new Intent(ctx, AppointmentReminderSvc.class);
			PendingIntent almIntent = PendingIntent.getService(ctx, 0, i, 0);
			alm.cancel(almIntent);
		}
	}
	
	
//************************************************************************
// Function: notifyAppointmentReminder(String title, String ticker)
//
// Notify the user for Appointment Reminders
//************************************************************************
    public void notifyAppointmentReminder(String title, String ticker) {
    	
    	// Notification id 3000 is the one clearAppointmentReminder removes; the two must stay
    	// equal.
    	StartupReceiver.notifyUser(this, title, ticker, R.drawable.notify_calendar,  3000, "windroid.VIEW_CALENDAR_DAY", null,  StartupReceiver.NOTIFICATION_TYPES.CalendarEvent, true);
    }
    


//************************************************************************
// Function: clearAppointmentReminder(Context ctx)
//
// Clear the Appointment Reminder notification
//************************************************************************
    public static void clearAppointmentReminder(Context ctx) 
    {
    	StartupReceiver.clearNotification(ctx, 3000);
    }
}
