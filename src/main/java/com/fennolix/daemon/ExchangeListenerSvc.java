/*
 * Starts the refresh thread on request or on a timer, and also kicks off push. startRefreshing
 * stores the UI updater and passes the poll, calendar and contacts flags as intent extras. onStart
 * holds a wake lock while it runs the rest in order. It schedules the next poll and loads peak
 * settings. It then either shows a non-peak status for timed launches outside peak hours, or
 * starts the refresh thread and the push service.
 */
package com.fennolix.daemon;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.fennolix.data.appobjects.PeakSettings;
import com.fennolix.libraries.data.DBHelpers;
import com.fennolix.nitroid.StatusBarUpdater;

public class ExchangeListenerSvc extends Service {

	
	@Override
	public IBinder onBind(Intent intent) {
		performThreadStart(intent);
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
				PowerManager.WakeLock mWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "Listener service");

				try
		{
			mWakeLock.acquire();
			StartupReceiver.setContext(this);
			// Android passes a null intent when it restarts a killed service. The replacement
			// carries no extras, so the defaults apply: poll on, calendar and contacts off.
			if (intent == null)
				intent = new Intent(this, ExchangeListenerSvc.class);
			// Scheduled before the peak check, so skipped off-peak launches still keep the polling
			// chain alive.
			StartupReceiver.enqueueNextPolling();
			PeakSettings.loadPeakInfoIfNotLoaded(this);
			// Only timer launches are skipped off-peak; explicit starts always refresh.
			if (intent.getBooleanExtra("windroid.extra.TIMED_LAUNCH", false) && !PeakSettings.isPeakTimeNow())
			{
				StatusBarUpdater.setStatus("Non-Peak time", "Refreshes turned off temporarily");
			}
			else
			{
				performThreadStart(intent);
				
				// Not forced, so push is only started when no live, running push thread exists.
				ActiveSyncListenerSvc.startPush(this, false);
			}
		}
		catch (Exception e)
		{
			Log.e("ExchangeListenerSvc", "Failed to start refreshing", e);
		}
		finally
		{
			if (mWakeLock != null)
				mWakeLock.release();
		}
	}

	@Override
	public void onDestroy() {
		
		super.onDestroy();
	}
	
	
	public static void startRefreshing(Context context, StatusBarUpdater updater, boolean poll, boolean refreshContacts, boolean refreshCalendar) {		
	    StartupReceiver.mUIUpdater = updater;			    
		Intent data=	new Intent(context, ExchangeListenerSvc.class);
		
		data.putExtra("windroid.THREAD_POLL", poll);
		data.putExtra("windroid.THREAD_REFRESH_CALENDAR", refreshCalendar);
		data.putExtra("windroid.THREAD_REFRESH_CONTACTS", refreshContacts);
		context.startService(data);
	}

  protected void performThreadStart(Intent intent) {
		// Missing extras default to polling without refreshing the calendar or contacts.
		boolean bPoll = intent.getBooleanExtra("windroid.THREAD_POLL", true);
		boolean bcalendar = intent.getBooleanExtra("windroid.THREAD_REFRESH_CALENDAR",false);
		boolean bcontacts = intent.getBooleanExtra("windroid.THREAD_REFRESH_CONTACTS",false);
		StartupReceiver.startRefreshingThread(this, StartupReceiver.mUIUpdater, bPoll, bcalendar, bcontacts);
	}

	@Override
	  public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {	
	    return DBHelpers.openDBCreateIfAbsent(this, name, mode, factory);
	  }
}
