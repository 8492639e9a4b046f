package com.fennolix.nitroid.helpers;

import android.content.Context;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;

import com.fennolix.nitroid.MainApp;

/** Simple helper for managing acquire and release of wake locks.
 */
public class LockManager implements Runnable {

	public static final long DEFAULT_RELEASE_TIME = 5000;
	
	/** Wake lock to be released */
	protected WakeLock mLock = null;
	
	/** Timeout to be observed in releasing wake locks */
	protected long mTimeout = DEFAULT_RELEASE_TIME;
	
	protected boolean bReleaseAll = false;
	
	public LockManager(WakeLock lock, long nMillis, boolean bAll)
	{
		this.mTimeout = nMillis;
		this.mLock = lock;
		this.bReleaseAll = bAll;
	}

	/** Release the lock after the default delay */
	public static void waitAndRelease(WakeLock lock)
	{
		waitAndRelease(lock, DEFAULT_RELEASE_TIME, false);
	}
	
	/** Release the lock after the given delay by spawning an asynch thread */
	public static void waitAndRelease(WakeLock lock, long nMillis, boolean bReleaseAll)
	{
		if (lock != null)
		{
			LockManager releaser = new LockManager(lock, nMillis, bReleaseAll);
			Thread relThread = new Thread(releaser);
			relThread.start();
		}
	}
	
	/** Creates and acquires a power manager wake lock and returns it to the caller. Lock returned
	 * is NOT reference counted. Caller must release it
	 */
	public static WakeLock acquireWakeLock(String sExplanation)
	{
		PowerManager pm = (PowerManager)MainApp.Instance.getSystemService(Context.POWER_SERVICE);
		// The thread id is appended so locks taken from different threads get distinct tags.
		WakeLock wl =  pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, sExplanation+":"+Thread.currentThread().getId());
	
		// Non-counted, so one release frees the lock however many times acquire was called.
		wl.setReferenceCounted(false);
		wl.acquire();
		
		return wl;
	}

	@Override
	public void run() {
		
		try
		{
			// If the sleep is interrupted, the finally block still releases the lock early.
			Thread.sleep(this.mTimeout);
			
		}
		catch(Exception ex)
		{
			
		}
		finally{

			try
			{
				if (this.bReleaseAll == true)
					releaseAll(this.mLock);
				else
					release(this.mLock);
			}
			catch(Throwable r)
			{
				Log.d("WND-DBG", "Exception releasing lock : " +r.getMessage());
			}

		}
		
	}
	
	public static void releaseAll(WakeLock wl)
	{
	   try
	   {
			// Loops because a reference-counted lock stays held until every acquire is matched by
			// a release.
			while((wl != null) && (wl.isHeld() == true))
			{
				wl.release();				
			}
		}
		catch(Throwable re)
		{
			Log.d("WND-DBG", "Exception releasing lock : " +re.getMessage());						
		}
		
	}
	
	public static void release(WakeLock wl)
	{
		try
		{
			if ((wl != null) && (wl.isHeld() == true))
			{
				wl.release();
			}
		}
		catch(Throwable re)
		{
			Log.d("WND-DBG", "Exception releasing lock : " +re.getMessage());			
		}
		
	}
	
	public static void acquireIfNotHeld(WakeLock wl)
	{
		// wl must not be null.
		if (wl.isHeld()==false)
			wl.acquire();
	}
}
