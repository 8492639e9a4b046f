/*
 * Runs one ActiveSync push session on a background thread: it holds a wake lock, loads the folder
 * list and security configuration from the database, and then loops, blocking in the service
 * provider's waitForChange until the server reports a change or the wait times out. A change
 * triggers a foreground refresh and a sync. Each exit path decides whether an AlarmManager alarm
 * will restart ActiveSyncListenerSvc later. A static registry guarded by mSync keeps only one
 * instance active, because each new thread flags the previous one to stop. The finally block
 * always releases the connection, unregisters the thread, notifies the service and drops the wake
 * lock.
 */
package com.fennolix.daemon;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.PowerManager;

import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.PeakSettings;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.nitroid.NitroidMain;
import com.fennolix.nitroid.StatusBarUpdater;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.RefreshManager;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.servicemanager.BoolWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PushThread extends Thread  {

	
	
	/**
	 * The wake lock may be null; run() then creates its own partial wake lock.
	 */
	public PushThread(ActiveSyncListenerSvc ctx,PowerManager.WakeLock wakeLock)
	{
		mContext=ctx;
		mService=ctx;
		mWakeLock=wakeLock;
	}
	ActiveSyncListenerSvc  mService=null;
	Context mContext=null;
	/**
	 * Interrupts the thread only while bCanInterrupt is true, which is only around the blocking
	 * waitForChange call. At other points the loop sees the flag at its next check.
	 */
	public void  stopPush()
	{
		bFlagStop.Value=true;
		if (bCanInterrupt==true)
			this.interrupt();
			
	}
	
	public boolean isRunning()
	{
		return bIsRunning;
	}
	
	boolean bIsRunning=false;
	/**
	 * Passed into waitForChange so that a stop request can also end the blocking wait.
	 */
	BoolWrapper bFlagStop = new BoolWrapper();
	PowerManager.WakeLock mWakeLock=null;
	
	protected boolean bCanInterrupt=false;
	
	/**
	 * new String gives a lock object distinct from the interned literal, shared by every
	 * PushThread.
	 */
	protected static String  mSync= new String("PUSH_THREAD_SYNC");
	
	/**
	 * The most recently started thread, read and written only under mSync.
	 */
	protected static  PushThread mPreviousPush = null;
	@Override
	public void run() {
		
		if (mWakeLock==null)
		{
		    PowerManager pm = (PowerManager) mContext
		    		.getSystemService(Context.POWER_SERVICE);
	    	mWakeLock=pm.newWakeLock( PowerManager.ON_AFTER_RELEASE | 
	    			PowerManager.PARTIAL_WAKE_LOCK,"Push Thread");
		}
			
		
	    if(mWakeLock.isHeld() == false)
	    {
	    	mWakeLock.acquire();
	    }

	    // Runs before any work so that an older push session is told to stop before this one talks
	    // to the server.
	    clearAndSetLastThread();
	    BaseServiceProvider bsp=null;

	    
		try {
			
			SimpleDateFormat sdf = new SimpleDateFormat();
			CallLogger.Log("Push thread starting at " + sdf.format(new Date()));
			
			
			bIsRunning=true;

			//before we begin, kill alarm
			clearAlarm(mContext);
			NitroidMain.liveUpdatePushStatus();
		
			bsp=BaseServiceProvider.getServiceProviderForAccount(mContext,"Exchange Mail");
			if (bsp==null)
			{
				CallLogger.Log("Failed to load service provider, breaking");
				return;
			}
			
			//do basic checks before starting
			if ((bsp.mAccountParams==null) ||( bsp.mAccountParams.isPushEnabled()==false))
			{
				CallLogger.Log("push is disabled, breaking");
				return;
			}
			
			SecurityConfig sc = null;
			// Kept across loop iterations; CheckAndValidateTimeStamps fills and clears it to
			// detect cycles that come too fast.
			ArrayList<Date> LastAttempts = new ArrayList<Date>();
			ArrayList<Folder> flds=null;
			
			while(true) 	//******* outer loop
			{
				if (bFlagStop.Value==true) //outer thread exit condition
				{
					return;
				}				
			
			
			
				bIsRunning=true;
			
				if (checkConnectivity()==false)
				{
					CallLogger.Log("##### No connection found,  breaking");
					return;
				}
				
				SQLiteDatabase db=BaseServiceProvider.getActiveSyncDatabase(mContext,false);
				
				//first -- load config
				flds=new ArrayList<Folder>();
				
				// Any exception while loading is swallowed here. The null and empty checks below
				// then end the thread instead of this block.
				try
				{
					 sc = SecurityConfig.getConfig(db,"Exchange Mail");
		
						
					 ArrayList<Folder> tflds = Folder.getEnabledFolders(db);
						
						// The inbox is added even when it is not enabled, unless a folder with the
						// same _id is already in the list.
						Folder fldin = Folder.getInboxFolder(db);
						if (fldin!=null)
						{
							if(containsFolder(tflds,fldin)==false)
								tflds.add(fldin); 
						}
						
						for(int i=0;i<tflds.size();i++)
						{
							flds.add(tflds.get(i));
						}
						
						tflds=null;
					
					
						PeakSettings.loadPeakInfoIfNotLoaded(mContext);
					
				}	
				catch (Exception exx)
				{
					
				}
				
				
				
				if (sc==null)
				{
					CallLogger.Log("Failed to load security configuration, breaking");
					return;
				}
				
				
				
				if ((flds==null) ||(flds.size()==0))
				{
					StatusBarUpdater.setStatus("Push Aborted", "Unable to load folder list");
					CallLogger.Log("Failed to load folder list, breaking");
					return;
				}
				
				
				//for subsequent iterations of the loop -- check some prerequisites before performing again
				if (bsp.mAccountParams.isPushEnabled()==false)
				{
					CallLogger.Log("PUSH is not enabled on the account parameters, breaking");
					return;
				}
				
				
				//2 -- ActiveSync enabled
				if (sc.ActiveSyncStatus!=2)
				{
					CallLogger.Log("ActiveSync is not enabled, breaking");
					StatusBarUpdater.setStatus("Push Suspended", "ActiveSync not found to be enabled");
					return;
				}
				
				//set an alarm for twenty minutes from now, in case push is interrupted/shutdown/killed due to low memory
				
				setAlarm(mContext,ATTEMPT_RECOVERY_MINUTES*60*1000,true);
				
				// The 20-minute recovery alarm is already pending, so returning here leaves that
				// alarm to restart push later.
				if (PeakSettings.isPeakTimeNow()==false)
				{
					//not peak time now, we are gone for the time being. Theoretically, the pending alarm will kick us up
					//when needed, at peak or non-peak mode
					StatusBarUpdater.setStatus("Non-Peak time", "Push turned off temporarily");
					
					return;			
				}
				
				BoolWrapper timedOut = new BoolWrapper();
				bCanInterrupt=true;
				
	    		// Blocks until a change arrives, the wait times out (timedOut set), a stop is
	    		// requested, or an error occurs.
	    		boolean bres=bsp.waitForChange(mWakeLock, timedOut, bFlagStop,flds, sc);
	    		
	    		
	    		// If the lock is no longer held after the wait, it is reacquired so that the rest
	    		// of the iteration runs with the device awake.
	    		if (mWakeLock.isHeld() == false)
				{
	    			mWakeLock.acquire();
				}
				

				bCanInterrupt=false;
	    		
	    		// A false result without a timeout is treated as a failure. The 20-minute recovery
	    		// alarm stays set.
	    		if (bres==false && timedOut.Value==false)	//if not timed out, but returned false, this means an exception 
	    		{
	    			CallLogger.Log("Something went wrong, exiting..");	    				
	    			return;//so we drop our wake lock
	    		}
	    		
	    		if (bFlagStop.Value==true || Thread.currentThread().isInterrupted()==true)
	    		{
	    			CallLogger.Log("Push thread detected an interrupt/stop Flag..");
	    			return;
	    		}
	    		
	    		//now start logging and see what to do next
	    		
	    		BoolWrapper bwMaxCountExceeded=new BoolWrapper();
	    		
	    		bwMaxCountExceeded.Value=false;
	    		
	    	
	    		
	    		// Change detected: refresh, sync, then apply the rate check. If the check fails,
	    		// the 8-minute alarm set here replaces the 15-minute one the check set, because
	    		// both use the same PendingIntent.
	    		if (timedOut.Value==false)
	    		{
	    			CallLogger.Log("Push thread resetting after a change detected..");
	    			
	    			//if we got a change -- sync on notification
	    			//and we are done -- most common scenario
	    			
	    			RefreshManager.performRefresh();//wake up foreground thread if running
	    			
	    			bsp.startSyncOnNotification(flds);
	    			

	    			if (CheckAndValidateTimeStamps(LastAttempts,bwMaxCountExceeded)==false)
	    			{
	    				CallLogger.Log("##### Too many triggers in 1 minutes.. sleeping " + THROTTLE_TIME + " Minutes");
	    				
	    				StatusBarUpdater.setStatus("Push throttled", "Will be restored automatically");
	    				setAlarm(mContext,THROTTLE_TIME*60*1000,false);
	    				return;
	    			}	    			
	    			
	    		}
	    		else
	    		{
	    			CallLogger.Log("Push thread resetting after a timeout..");
	    			
	    			if (CheckAndValidateTimeStamps(LastAttempts,bwMaxCountExceeded)==false)
	    			{
	    				StatusBarUpdater.setStatus("Push Suspended", "Too many timeouts in one minute");
	    				CallLogger.Log("##### Too many polls in 1 minutes.. breaking");
	    				return;
	    			}
	    		}
	    		
	    		// Set after five cycles spanning more than a minute. The thread exits, and a
	    		// 2-second alarm starts a fresh session with a fresh timestamp list.
	    		if (bwMaxCountExceeded.Value==true)
	    		{
	    			CallLogger.Log("Push will be back in 2");
	    			setAlarm(mContext,TIMEOUT_RECOVERY_SECONDS*1000,true);
	    			return;
	    		}
			}
			
			
		}
		catch (Throwable ex)
		{
			// Any Throwable ends the session. The lock is acquired so that the finally block finds
			// it held and releases it.
			if (mWakeLock.isHeld()==false)
				mWakeLock.acquire();
			CallLogger.Log("Push thread Exception " + ex.getMessage());
			
		}
		finally
		{
			bCanInterrupt=false;
			SimpleDateFormat sdf = new SimpleDateFormat();
			CallLogger.Log("Push thread stopping at " + sdf.format(new Date()));
			
			// Connection and database cleanup run only if a provider was obtained.
			if (bsp!=null)
			{
				bsp.releaseConnection();
				BaseServiceProvider.cleanupDatabases();
			}
			
	    	clearLast();

			NitroidMain.liveUpdatePushStatus();
			// Tells the owning service that this thread has ended.
			mService.shutDownIfActive(this);
			bIsRunning=false;
			
			//here we also free up the wakelock
			if (mWakeLock!=null && mWakeLock.isHeld()==true)
			{
				// Nulled after release so that the held check cannot run against a released lock.
				mWakeLock.release();
				mWakeLock=null;
			}
		}		
	}
	
	/**
	 * Clears the registry only if it still points to this thread, so a newer thread's registration
	 * survives.
	 */
	private void clearLast()
	{
		synchronized(mSync)
		{
			if (mPreviousPush==this)
				mPreviousPush=null;			
		}
	}
	
	/**
	 * Flags the previous thread to stop and interrupts it if it is inside waitForChange, then
	 * registers this thread. Both steps happen under one lock so they are atomic with respect to
	 * other threads.
	 */
	private void clearAndSetLastThread()
	{

		synchronized(mSync)
		{
			try
			{
				if (mPreviousPush!=null)
				{
					mPreviousPush.bFlagStop.Value=true;
					if (mPreviousPush.bCanInterrupt==true)
					{
						mPreviousPush.interrupt();
					}  
				}
				
			}
			catch (Exception ex)
			{
				 
			}
			mPreviousPush=this;
	
		}
	}
	
	//**** constants -- durations and timeouts
	
	private static final long ATTEMPT_RETRY_MINUTES=15;
	private static final long ATTEMPT_CHECK_MINUTES=1;
	private static final long ATTEMPT_CHECK_COUNT=5;
	private static final long THROTTLE_TIME=8;
	private static final long ATTEMPT_RECOVERY_MINUTES=20;
	private static final int TIMEOUT_RECOVERY_SECONDS=2;
	
	
	/**
	 * When offline, a 15-minute retry alarm is scheduled before returning false, so the service is
	 * restarted later.
	 */
	private boolean  checkConnectivity()
	{
		//early check we have connection -- without this check we'll just expire inner loop very fast
		if (BaseServiceProvider.isConnected(mContext)==false)
		{
			//no point in trying to connect. Better do it from the service context.
			CallLogger.Log("No connection: push thread will be back again in " + ATTEMPT_RETRY_MINUTES + " minutes");
			setAlarm(mContext,ATTEMPT_RETRY_MINUTES*60*1000,true);
			
			return false;
		}
		else
		{
			return true;
		}		
	}
	
	/**
	 * The first five calls only record a timestamp and return true. The sixth call compares now
	 * with the oldest timestamp and clears the list. Example: calls at 0, 10, 20, 30 and 40 s,
	 * with the sixth at 50 s, give 50000 ≤ 60000 ms, so a 15-minute alarm is set and false is
	 * returned. If the sixth call comes at 70 s, the flag is set and true is returned.
	 */
	private boolean CheckAndValidateTimeStamps(ArrayList<Date> LastAttempts,BoolWrapper bwMaxCountExceeded)
	{
		
		//if we get the same result 5 times within 1 minute
		//we stop
		
		if (LastAttempts.size()<ATTEMPT_CHECK_COUNT)	//lists have to grow up to max
		{
			LastAttempts.add(new Date());
			return true;
		}

		long firstAttempt = LastAttempts.get(0).getTime();
		Date now = new Date();
		
		long nowmillis = now.getTime();
		
		LastAttempts.clear();
		
		if ((nowmillis-firstAttempt)>(ATTEMPT_CHECK_MINUTES*60*1000))
		{
			bwMaxCountExceeded.Value=true;
			return true;
		}
		else
		{
			CallLogger.Log("Push thread will be back again in " + ATTEMPT_RETRY_MINUTES + " minutes");
			setAlarm(mContext,ATTEMPT_RETRY_MINUTES*60*1000,true);
			return false;	
		}
	}
	
	 /**
	  * Sets a one-shot RTC_WAKEUP alarm at wall-clock now plus interval (milliseconds) that starts
	  * ActiveSyncListenerSvc. Request code 0 means a new alarm replaces any earlier one from this
	  * method.
	  */
	 public static void setAlarm(Context ctx, long interval, boolean bForceStart)
	 {
		 if (ctx==null)
			 return;
		 AlarmManager alm = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

	        if (alm != null)
	        { 
	            	
	            	Intent svcIntent = new  Intent(ctx, ActiveSyncListenerSvc.class);
             		svcIntent.putExtra("windroid.extra.FORCE_RESTART", bForceStart);
	            	PendingIntent almIntent = PendingIntent.getService(ctx, 0, svcIntent, 0); 

	                int ALARM_TYPE; 
	                
	                ALARM_TYPE=AlarmManager.RTC_WAKEUP;
	                
	                alm.set(ALARM_TYPE, System.currentTimeMillis() + interval, almIntent);	                
	        }
	}
	    
	    /**
	     * PendingIntent matching ignores extras, so this cancels the alarm set by setAlarm
	     * whatever its FORCE_RESTART value.
	     */
	    private static void clearAlarm(Context ctx)
	    {
			 if (ctx==null)
				 return;
	    	
			 AlarmManager alm = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

		        if (alm != null)
		        { 
		             	
		            PendingIntent almIntent = PendingIntent.getService(ctx, 0, new Intent(ctx, ActiveSyncListenerSvc.class), 0);
		                alm.cancel(almIntent);	                
		        }
	    }
	    
	    /**
	     * Matches by _id with ==. A null list gives false.
	     */
	    public static boolean containsFolder(ArrayList<Folder> flds,Folder fldin)
	    {
	    	if (flds!=null)
	    	{
	    		for(int i=0;i<flds.size();i++)
	    		{
	    			if (fldin._id==flds.get(i)._id)
	    				return true;
	    		}
	    		
	    		return false;		
	    	}
	    	else
	    	{
	    		return false;
	    	}
	    }
	
}
