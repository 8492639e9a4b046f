/*
 * Keeps one background push thread running for the app, holding a partial wake lock that it hands
 * to that thread. The thread reference is static, so the static helpers can check, start or stop
 * push without a service instance. startPush only starts the service when forced or when no live,
 * running thread exists. Each onStart or onBind then replaces any current thread with a new one. A
 * thread can ask to end the service through shutDownIfActive, but only while it is still the
 * current one.
 */
package com.fennolix.daemon;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.os.PowerManager;

import com.fennolix.libraries.data.DBHelpers;
import com.fennolix.nitroid.helpers.CallLogger;

public class ActiveSyncListenerSvc extends Service {

	
	/**
	 * Shared by every instance and by the static helpers; null means no push thread has been
	 * started, or it was stopped.
	 */
	protected static PushThread mPushThread = null;
	PowerManager.WakeLock mWakeLock = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		startPushThread();
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);		
		// Drops a lock still held from an earlier start before making a new one, so repeated
		// starts do not pile up held locks.
		releaseLock();
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,  "Push Service");
		try {
			mWakeLock.acquire();
			CallLogger.Log("Starting Push Service");
			startPushThread();										
		}
		catch (Exception e)
		{
			
		}
		
	}
	
	private void releaseLock()
	{
		if (mWakeLock != null && mWakeLock.isHeld())
		{
			mWakeLock.release();
			mWakeLock = null;
		}
	}
	
	
	public static void startPush(Context context, boolean bForce) {	
		
		// Example: a thread that exists but has left its running state fails isRunning(), so the
		// service is started again and onStart replaces that thread.
		if (bForce || mPushThread==null || !mPushThread.isAlive() || !mPushThread.isRunning()){
		Intent data=	new Intent(context, ActiveSyncListenerSvc.class);		
		context.startService(data);
		}			
	}
	
	public static void stopPush(Context context)
	{
		if (mPushThread != null)
		{
			try
			{
				CallLogger.Log("Stopping the Push thread");
				mPushThread.stopPush();
				
			}
			catch (Exception e){}
			// Cleared even if stopPush threw, so isPushActive reports false afterwards.
			mPushThread = null;
		}
	}

	public static boolean isPushActive()
	{
		return (mPushThread != null && mPushThread.isAlive() && mPushThread.isRunning());		
	}
	private void startPushThread()
	{
		// The old thread is told to stop and forgotten before its replacement starts, so only the
		// newest thread is referenced.
		if (mPushThread != null)
		{
			try
			{
				mPushThread.stopPush();
			}
			catch (Exception e){}
			mPushThread = null;
		}
		// On the onBind path no lock may have been made yet, so the thread can receive null here.
		mPushThread = new PushThread(this, mWakeLock);
		mPushThread.start();
	}

	@Override
	public void onDestroy() {
		
		super.onDestroy();
		releaseLock();
	}

  protected void performThreadStart(Intent intent) {
		boolean bPoll = intent.getBooleanExtra("windroid.THREAD_POLL", true);
		boolean bcalendar = intent.getBooleanExtra("windroid.THREAD_REFRESH_CALENDAR",false);
		boolean bcontacts = intent.getBooleanExtra("windroid.THREAD_REFRESH_CONTACTS",false);
		StartupReceiver.startRefreshingThread(this, StartupReceiver.mUIUpdater, bPoll, bcalendar, bcontacts);
	}

	@Override
	  public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {	
	    return DBHelpers.openDBCreateIfAbsent(this, name, mode, factory);
	  }	


	  public void shutDownIfActive(PushThread pthread)
	  {
		  // Compares references, so a thread that has already been replaced cannot stop the
		  // service that now runs its successor.
		  if (mPushThread == pthread)
		  {
			  stopSelf();
		  }
	  }

}
