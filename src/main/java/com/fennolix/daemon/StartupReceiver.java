/*
 * Schedules and runs background refreshes of one mail account and posts status-bar and new-mail
 * notifications. Static fields hold the shared state: the context, the polling settings, which
 * refresh kinds were requested, and the notification options. startRefreshingThread records the
 * requested refreshes and starts a single worker thread. That thread's run() fetches calendar,
 * contacts and changes through the account's service provider, re-arms the wakeup alarm when
 * polling is on, and reports progress through UpdateUI. onReceive and startRefreshing hand control
 * to ExchangeListenerSvc, while notifyUser turns the option bit masks set by setAccountParameters
 * into sound, vibration and lights.
 */
package com.fennolix.daemon;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.NotificationMails;
import com.fennolix.data.appobjects.PeakSettings;
import com.fennolix.nitroid.NitroidMain;
import com.fennolix.nitroid.R;
import com.fennolix.nitroid.StatusBarUpdater;
import com.fennolix.nitroid.helpers.Addressee;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.RefreshManager;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.widgets.MailWidgetProvider;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.servicemanager.IntWrapper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.http.impl.DefaultHttpServerConnection;

public class StartupReceiver  extends BroadcastReceiver implements Runnable
{
	/**
	 * Chooses which option mask, sound URL and LED colour notifyUser uses: Email selects the mail
	 * settings, and any other value selects the appointment settings.
	 */
	public static enum NOTIFICATION_TYPES {Email, CalendarEvent, TaskEvent};

	/**
	 * Guards against a second worker: startPollerThread sets it, and run's outer finally or
	 * killThread clears it.
	 */
	protected static boolean mThreadRunning = false;
	protected static boolean mStopThread = false;
	protected static Thread ListenerThread = null;
	protected static Context mContext = null;
	/**
	 * The default of 3600000 ms is one hour; setPollingParameters and enqueueNextPolling replace
	 * it.
	 */
	protected static int mPollingInterval = 3600000;//milliseconds
	protected static boolean mPolling = false;
	protected static StatusBarUpdater mUIUpdater = null;
	protected static DefaultHttpServerConnection ServerConnection = null;
	protected static CallReceiver mCallListener = null;
	/**
	 * These three request flags are written by startRefreshingThread, read by run, and reset in
	 * run's inner finally after every pass.
	 */
	protected static boolean mManualPollRequested  = false;
	protected static boolean mContactRefreshRequested=false;
	protected static boolean mCalendarRefreshRequested=false;
	/**
	 * While true, UpdateUI also posts each status as notification 2000; run sets it from the
	 * result and turns it off again at the end.
	 */
	protected static boolean mbNotificationIconOn = false;
	/**
	 * Start day and day count for a calendar fetch; a null date makes run fetch today for one day.
	 */
	protected static Date mRefreshDate = null;
	protected static int mRefreshDays = 1;
	/**
	 * Count shown in the new-mail ticker; handleNewMail overwrites it with the database total.
	 */
	protected static int nTotalNewMessages = 0;
	/**
	 * Option masks decoded in notifyUser; the default of 2 selects sound and vibrate.
	 */
	protected static int mEmailNotificationOptions = 2;
	protected static int mApptNotificationOptions = 2;
	protected static String mEmailNotificationURL = null;
	protected static String mApptNotificationURL = null;
	protected static AttachmentCleanupThread mAttachmentCleanup = null;
	
	/**
	 * A null argument is ignored, so the stored context is kept.
	 */
	public static void setContext(Context ctx)
	{
		if (ctx != null)
		{
			mContext = ctx;
		}
	}
	
	/**
	 * Cancels the new-mail notification (id 1000), clears the stored new-mail records when the
	 * database opens, and zeroes the count even if it does not open.
	 */
	public static void clearTotalNewMessages(Context ctx)
	{
		clearNotification(ctx,1000);
		SQLiteDatabase db = BaseServiceProvider.getDatabase(ctx,false);
		if (db != null)
		{
			NotificationMails.clearNewMails(db);
		}
		nTotalNewMessages = 0;
	}
	
	/**
	 * Changes only the in-memory count; the next handleNewMail replaces it with the database
	 * total.
	 */
	public static void addTotalNewMessages (int tot)
	{
		nTotalNewMessages += tot;
	}
	
	/**
	 * Copies the masks and sound paths that notifyUser reads later; null leaves the current
	 * values.
	 */
	public static void setAccountParameters(AccountParameters ap)
	{
		if (ap != null)
		{
			mEmailNotificationOptions = ap.MailNotificationOptions;
			mApptNotificationOptions = ap.EventNotificationOptions;
			mEmailNotificationURL = ap.EmailNotificationURL;
			mApptNotificationURL = ap.AppointmentNotificationURL;
		}
	}
	public static Date getCalendarRefreshDate()
	{
		return mRefreshDate;
	}
	
	public static int getCalendarRefreshDays ()
	{
		return mRefreshDays;
	}
	
	/**
	 * Read by run when a calendar refresh is requested; run resets them to null and 1 on the first
	 * pass of a new day.
	 */
	public static void setCalendarRefreshDate(Date day, int nDays)
	{
		mRefreshDate = day;
		mRefreshDays = nDays;
	}
	/**
	 * Broadcast entry point: it stores the context and asks the service for a polling refresh,
	 * logging any exception so the receiver still returns normally.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		CallLogger.Log("FennoLix listener woken up.");
		mContext = context;
		CallLogger.Log("Context class is :" + context.getClass().getName());
		try
		{
			startRefreshing(mContext, null,true,false,false);
		}
		catch (Exception ex)
		{
			CallLogger.Log("Exception performing first run..." + ex.getMessage());
		}
	}

	/**
	 * The check and the set happen under the class lock, so two callers cannot both start a
	 * worker; the flag is true before the thread starts.
	 */
	private static synchronized void startPollerThread()
	{
		CallLogger.Log("FennoLix starting listener thread.");
		if (!mThreadRunning)
		{
			mThreadRunning = true;
			ListenerThread = new Thread(new StartupReceiver ());
			ListenerThread.start();
		}
	}
	
	/**
	 * Only delegates to the service; the worker thread is started later through
	 * startRefreshingThread.
	 */
	public static void startRefreshing(Context context,StatusBarUpdater updater,boolean poll, boolean refreshContacts,boolean refreshCalendar)
	{
		ExchangeListenerSvc.startRefreshing(context, updater, poll, refreshContacts, refreshCalendar);
	}

	public static void setUIUpdater(StatusBarUpdater UIUpdater)
	{
		mUIUpdater = UIUpdater;
	}
		
	/**
	 * The watermark is now minus MaxDays days, so MaxDays 7 passes the time seven days ago to the
	 * cleanup thread. A new thread starts only when none is running.
	 */
	public static void startAttachmentCleanup(AccountParameters ap)
	{
		if (mAttachmentCleanup == null || !mAttachmentCleanup.isRunning())
		{
			Calendar now = Calendar.getInstance();
			now.add(Calendar.DAY_OF_MONTH,-ap.MaxDays);
			long timeWatermark = now.getTime().getTime();
			
			mAttachmentCleanup = new AttachmentCleanupThread(timeWatermark, AccountParameters.getAttachmentCacheFolder());
			mAttachmentCleanup.start();
		}
	}
	
	/**
	 * Turning polling off cancels the pending alarm at once. Minutes become milliseconds (15 gives
	 * 900000). A refresh starts only when polling is on and either the flag or the interval
	 * actually changed.
	 */
	public static void setPollingParameters(Context context,boolean bPoll, int PollIntervalMins)
	{
		if (!bPoll)
		{
			clearAlarm();
		}
		int PollMillis = PollIntervalMins * 60000;
		if ((bPoll != mPolling) || (PollMillis != mPollingInterval))
		{
			mPolling = bPoll;
			mPollingInterval = PollMillis;

			if (mPolling)
			{
				startRefreshing(context,null,true,false,false);
			}
		}
	}
	
	/**
	 * Any earlier connection is shut down and closed first; failures there are only logged before
	 * the new one is created.
	 */
	public static void startServerListener()
	{
		if (ServerConnection != null)
		{
			try
			{
				ServerConnection.shutdown();
				ServerConnection.close();
			} 
			catch (IOException e)
			{
				Log.w("WND-DBG", "Error closing connection:" + e.getMessage());
			}
		}
		
		ServerConnection = new DefaultHttpServerConnection();
		String address = String.valueOf(ServerConnection.getLocalAddress());
		CallLogger.Log("Local address is :" + address);
	}
	
	/**
	 * The status bar always gets the text; a notification copy appears only while
	 * mbNotificationIconOn is set.
	 */
	protected static void UpdateUI(String line1,String line2)
	{
		if (mbNotificationIconOn)
		{
			notifyStatus(line1,line2,NOTIFICATION_TYPES.Email);
		}
		StatusBarUpdater.setStatus(line1, line2);
	}
	
	/**
	 * One refresh pass: calendar and contacts when requested, then changes, then the saved refresh
	 * time, appointment alarms, the final status and cleanup.
	 */
	@Override
	public synchronized void run()
	{
		boolean bErrors = false;
		PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
	    // The partial wake lock keeps the CPU running through the network work until the outer
	    // finally releases it.
	    PowerManager.WakeLock mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "My Tag");
	    mWakeLock.acquire();
	    
		BaseServiceProvider bsp = null;
		try
		{
			mThreadRunning = true;
			NitroidMain.liveUpdatePushStatus();
			StringBuilder sbError = new StringBuilder();
			boolean bRefreshed = false;
			long now = Calendar.getInstance().getTimeInMillis();
			long nextPoll = Calendar.getInstance().getTimeInMillis() + mPollingInterval;

			bsp = BaseServiceProvider.getServiceProviderForAccount(mContext,"Exchange Mail");
			
			// Nothing can be fetched without account parameters; returning here still runs the
			// outer finally, which releases the wake lock.
			if ((bsp == null) || (bsp.mAccountParams == null))
			{
				UpdateUI("Error refreshing","Account not configured");
				ListenerThread = null;
				mThreadRunning = false;
				return;
			}
			//run the attachment cleanup
			startAttachmentCleanup(bsp.mAccountParams);
			enqueueNextPolling();
			// Recomputed because enqueueNextPolling may have loaded a new interval; the value
			// feeds the "Next refresh at" text.
			nextPoll = Calendar.getInstance().getTimeInMillis() + mPollingInterval;

			//check if we made the first sync today then do Calendar and change access..
			if (!mCalendarRefreshRequested && (bsp.mAccountParams.LastRefreshTime != null))
			{
				try
				{
					Calendar lst = Calendar.getInstance();
					lst.setTime(bsp.mAccountParams.LastRefreshTime);
					Calendar nowcal = Calendar.getInstance();
					if ((lst.get(Calendar.DAY_OF_MONTH) != nowcal.get(Calendar.DAY_OF_MONTH)) || 
							(lst.get(Calendar.MONTH) != nowcal.get(Calendar.MONTH))|| 
							(lst.get(Calendar.YEAR) != nowcal.get(Calendar.YEAR)))
					{
						mCalendarRefreshRequested = true;
						mManualPollRequested = true;
						mRefreshDate = null;
						mRefreshDays = 1;
					}
				}
				catch (Exception ex)
				{
					
				}
			}
			
			// The icon is off during the fetches, so progress messages go only to the status bar.
			mbNotificationIconOn = false;
			clearStatus();
			CallLogger.Log("Starting the refresh request");
			try
			{
				if (mCalendarRefreshRequested)
				{
					CallLogger.Log("receiver fetching calendar");
					UpdateUI("Refreshing Calendar..","Fetching events");
					Date reftime = Calendar.getInstance().getTime();
					Date reftime1; 
					int nDays;
					// Fetch from the morning of the requested date for mRefreshDays days, or from
					// this morning for one day.
					if (mRefreshDate != null)
					{
						reftime1 = new Date(StoopidHelpers.getMorningTime(mRefreshDate.getTime()));
						nDays = mRefreshDays;
					}
					else
					{
						reftime1 = new Date(StoopidHelpers.getMorningTime(reftime.getTime()));
						nDays = 1;
					}
					// A return of -1 marks failure; sbError then holds the message shown below.
					if (-1 == bsp.refreshCalendar(mUIUpdater,reftime1,nDays,sbError))
					{
						bErrors = true;
					}
					else
					{
						bErrors = false;
					}
					
					if (bErrors)
					{
						UpdateUI("Error",sbError.toString());
					}
					clearStatus();
				}
				if (mContactRefreshRequested)
				{
					CallLogger.Log("receiver fetching contacts");
					UpdateUI("Refreshing Contacts..","Fetching all contacts");
					int nret = bsp.fetchAllContacts(mUIUpdater,bsp.mAccountParams, sbError);
					if (nret == -1 )
					{
						UpdateUI("Error",sbError.toString());
					}
					// Keeps an earlier calendar failure, so bErrors stays true once any step has
					// failed.
					if (bErrors || (-1 == nret))
					{
						bErrors = true;
					}
					else
					{
						bErrors = false;
					}
					clearStatus();
				}

				// Changes are fetched when a manual poll is requested, or when polling is on and
				// neither calendar nor contacts was requested. A contacts-only request without
				// poll skips this; the new-day case sets the manual poll, so changes follow the
				// calendar.
				if (((!mContactRefreshRequested && !mCalendarRefreshRequested) || mManualPollRequested) && 
						(mPolling || mManualPollRequested) )
				{
					CallLogger.Log("receiver fetching changes");
					UpdateUI("Refreshing items..","Fetching updated items");
					IntWrapper nNewMails = new IntWrapper(0);
					int nChanges = bsp.fetchChanges(mUIUpdater,nNewMails, sbError);
					// handleNewMail recounts from the database, so nNewMails here only decides
					// whether the alert sounds.
					handleNewMail(mContext,bsp.mAccountParams.isNotifyOnNewEmail(),nNewMails);
					if (bErrors || (-1 == nChanges))
					{
						bErrors = true;
					}
					else
					{
						bErrors = false;
					}
					if (! bErrors)
					{
						if (nNewMails.Value == 0)
						{
							UpdateUI("TouchDown refreshed","No new messages this time");
						}
						// Only a successful change fetch sets this, so LastRefreshTime, and with
						// it the new-day check, advances only then.
						bRefreshed = true;
					}
				}
			}
			catch(Exception ex)
			{
				bErrors = true;
				CallLogger.Log("Exception refreshing :" + ex.getMessage());
				
			}
			finally
			{
				// Reset even after an exception, so the next pass starts only with freshly
				// requested work.
				mContactRefreshRequested = false;
				mCalendarRefreshRequested = false;
				mManualPollRequested = false;

				if (bRefreshed)
				{
					try
					{
						CallLogger.Log("Updating last update time for context :" + mContext.getClass().getName());
						bsp.mAccountParams.LastRefreshTime = new Date(Calendar.getInstance().getTimeInMillis());
						bsp.updateSyncParameters(bsp.mAccountParams, bsp.mAccountParams.AccountID);
						CallLogger.Log("Done Updating last update time");
					}
					catch (Exception ex)
					{
					}
				}
				CallLogger.Log("Updating next alarms");
				// Appointment alarms are rebuilt after every pass, whether it succeeded or failed.
				bsp.RefreshAppointmentAlarms();
				CallLogger.Log("Done next alarms");
			}
			
			// The result is shown as a notification only when the matching notify option is on;
			// otherwise it goes to the status bar and notification 2000 is cancelled.
			if (bErrors)
			{
				if (bsp.mAccountParams.isNotifyOnPollFailure())
				{
					mbNotificationIconOn = true;
				}
				UpdateUI("TouchDown error",sbError.toString());
				if (!bsp.mAccountParams.isNotifyOnPollFailure())
				{
					clearStatus();
				}
			}
			else
			{
				if (bsp.mAccountParams.isNotifyOnPollSuccess())
				{
					mbNotificationIconOn = true;
				}
				// The pattern gives times such as 3:05PM.
				SimpleDateFormat sdf = new SimpleDateFormat("h:mma");
				if (mPolling)
				{
					UpdateUI("TouchDown refreshed at " + sdf.format(new Date(now)),"Next refresh at " + sdf.format(new Date(nextPoll)));
				}
				else
				{
					UpdateUI("TouchDown refreshed at " + sdf.format(new Date(now)),"");
				}

				if (!bsp.mAccountParams.isNotifyOnPollSuccess())
				{
					clearStatus();
				}
			}
			mbNotificationIconOn = false;
		}

		catch (Exception ex)
		{
			CallLogger.Log("EXCEPTION: " + ex.getLocalizedMessage());
		}
		finally
		{
			// The connection and databases are released only when a provider was obtained.
			if (bsp != null)
			{
				bsp.releaseConnection();
				BaseServiceProvider.cleanupDatabases();
			}
			
			// The caller's updater hears about completion only when the pass had no errors.
			if ((mUIUpdater != null) && !bErrors)
			{
				mUIUpdater.onCompleted();
			}
		    CallLogger.Log("FennoLix Listener thread shutting down.");
		    // Clearing the flags here lets a later startRefreshingThread start a new worker.
		    ListenerThread = null;
		    mThreadRunning = false;
		    RefreshManager.performRefresh();
		    NitroidMain.liveUpdatePushStatus();
		    //wait for our changes to be complete
		    try
		    {
		    	Thread.sleep(250);
		    }
		    catch (Exception ex){}
			// Released last, after the short sleep, so the CPU stays awake until then.
			mWakeLock.release();
		}
	}
	
	/**
	 * Reloads the polling flag and interval from the account; an alarm is set only when polling is
	 * enabled, and a missing account shows an error.
	 */
	public static void enqueueNextPolling()
	{
		BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(mContext,"Exchange Mail");

		if ((bsp != null) && (bsp.mAccountParams != null))
		{
			mPolling= bsp.mAccountParams.IsPollingEnabled;
			mPollingInterval = bsp.mAccountParams.getPollIntervalMillis();
			if (mPolling)
			{
				CallLogger.Log("Setting next polling time after (ms) " + mPollingInterval);
				setAlarm(mPollingInterval);
			}
		}
		else
		{
			UpdateUI("Error","Account not configured");
		}		
	}
	
	/**
	 * Sets a one-shot RTC_WAKEUP alarm at now plus interval that starts the service with the
	 * TIMED_LAUNCH extra. Request code 0 matches the PendingIntent that clearAlarm cancels.
	 */
	public static void setAlarm(long interval)
	{
		if (mContext != null)
		{
			AlarmManager alm = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
			if (alm != null)
			{
				Intent intinfo = new Intent(mContext,ExchangeListenerSvc.class);
				intinfo.putExtra("windroid.extra.TIMED_LAUNCH",true);
				PendingIntent almIntent = PendingIntent.getService(mContext, 0, intinfo , 0);
				alm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, almIntent);
			}
		}
	}
	
	/**
	 * Extras take no part in PendingIntent matching, so this plain intent still cancels the alarm
	 * that setAlarm set.
	 */
	private static void clearAlarm()
	{
		if (mContext != null)
		{
			AlarmManager alm = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
			if (alm != null)
			{
				PendingIntent almIntent = PendingIntent.getService(mContext, 0, new Intent(mContext,ExchangeListenerSvc.class), 0);
				alm.cancel(almIntent);
			}
		}
	}
	
	/**
	 * Adds the new count to the in-memory total and, when asked, posts notification 1000 with
	 * sound and lights.
	 */
	public static void handleNewMailOld(Context ctx,IntWrapper newMails, boolean bNotify)
	{
		try
		{
			Context myctx = ctx;
			if (myctx == null)
			{
				myctx = mContext;
			}
			if (myctx != null)
			{
				SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
				addTotalNewMessages(newMails.Value);
				if (bNotify)
				{
					clearStatus();
					String ticker = String.format("%d new message(s) at %s", nTotalNewMessages,sdf.format(new Date()));
					notifyUser(myctx, "New Exchange Mail", ticker, R.drawable.notify_email, 1000, "windroid.VIEW_EMAILLIST", null,NOTIFICATION_TYPES.Email,true);
				}
			}
		}
		catch (Exception ex)
		{
			CallLogger.Log("Exception notifying :" + ex.getMessage());
		}
	}
	
	/**
	 * Takes the total from the database rather than adding to it, cancels the old new-mail
	 * notification, and posts again only when notifying with a total above 0. The widget is
	 * updated in every case that gets past the context check.
	 */
	public static void handleNewMail(Context ctx,boolean bNotify,IntWrapper newMails)
	{
		try
		{
			Context myctx = ctx;
			if (myctx == null)
			{
				myctx = mContext;
			}
			if (myctx != null)
			{
				SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
				SQLiteDatabase db = BaseServiceProvider.getDatabase(ctx,true);
				if (db != null)
				{
					nTotalNewMessages = NotificationMails.getTotalNewMails(db);
				}
				
				clearNewMailStatus();

				if (bNotify && nTotalNewMessages > 0)
				{
					String ticker = String.format("%d new message(s) at %s", nTotalNewMessages,sdf.format(new Date()));
					String title = "New Exchange Mail";
					// With exactly one new mail, the ticker shows its subject and the title shows
					// its sender.
					if (nTotalNewMessages == 1)
					{
						String msgid = NotificationMails.getSingleNewMail(db);
						if (msgid != null)
						{
							MailMessage msg = MailMessage.getMessageForMessageID(db, msgid);
							if (msg != null)
							{
								ticker = msg.Subject;
								title = "From: " + Addressee.tryExtractName(msg.StrFrom);
							}
						}
					}
					// Sound and lights are used only when this pass found new mail; a null count,
					// as from removeNewMessage, re-posts silently.
					notifyUser(myctx, title, ticker, R.drawable.notify_email, 1000, "windroid.VIEW_EMAILLIST", null,NOTIFICATION_TYPES.Email,newMails != null?(newMails.Value > 0):false);
				}					
				MailWidgetProvider.forceUpdate(mContext);
			}
		}
		catch (Exception ex)
		{
			CallLogger.Log("Exception notifying :" + ex.getMessage());
		}
	}
	

	/**
	 * Cancels any notification with the same id before posting. The id doubles as the
	 * PendingIntent request code, and FLAG_ONE_SHOT lets the intent fire once.
	 */
	public static void notifyUser(Context ctx,String title,String ticker,int iconId, int notificationId, String clickAction,Hashtable<String,Object> params,NOTIFICATION_TYPES type,boolean bSoundAndLights)
	{
		try
		{
			if (mContext == null)
			{
				mContext = ctx;
			}
			if (mContext != null)
			{
				NotificationManager mgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				if (mgr != null)
				{
					mgr.cancel(notificationId);
					Intent appIntent = new Intent();
					if (clickAction != null)
					{
						appIntent.setAction(clickAction);
						if (params != null)
						{
							Enumeration<String> keys = params.keys();
							while(keys.hasMoreElements())
							{
								String par = keys.nextElement();
								Object obj = params.get(par);
								// Only Long values become extras; values of other types are
								// skipped.
								if (obj.getClass().equals(Long.class))
								{
									appIntent.putExtra(par, ((Long)obj).longValue());
								}
							}
						}					
					}
					appIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// The notification id is the request code, so each notification (one per task
					// reminder) keeps its own extras instead of getting the first one's.
					PendingIntent contentIntent = PendingIntent.getActivity(mContext, notificationId, appIntent, PendingIntent.FLAG_ONE_SHOT);
					Notification not = new Notification();
					not.icon = iconId;
					not.setLatestEventInfo(mContext, title, ticker, contentIntent);
					not.defaults = Notification.DEFAULT_ALL;
					not.flags = Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_AUTO_CANCEL;
					not.ledOffMS = 900;
					not.ledOnMS = 100;
					not.ledARGB = 0xFF00FF00;
					// Reset to 0, so without bSoundAndLights the notification posts with no sound,
					// vibration or default lights.
					not.defaults = 0;

					if (bSoundAndLights)
					{
						int flags = 0;
						String url = null;
						if (type == NOTIFICATION_TYPES.Email)
						{
							flags = mEmailNotificationOptions;
							url = mEmailNotificationURL;
							not.ledARGB = 0xFF00FF00;
						}
						else
						{
							flags = mApptNotificationOptions;
							url = mApptNotificationURL;
							not.ledARGB = 0xFF0000FF;
						}
						
						// option bits: 0x01 silent, 0x02 sound and vibrate, 0x04 vibrate, 0x08 ringer,
						// 0x10 custom ringer file, 0x20 led, 0x40 insistent
						if (((flags & 0x01) == 0x01) || (!PeakSettings.isPeakTimeNow() && (type == NOTIFICATION_TYPES.Email) ))
						{
							not.defaults = 0;
						}
						else if ((flags & 0x02) == 0x02)
						{
							not.flags = Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_AUTO_CANCEL;
							not.defaults |= Notification.DEFAULT_SOUND;
							not.defaults |= Notification.DEFAULT_VIBRATE;
						}
						else
						{
							if ((flags & 0x40) == 0x40)
							{
								not.flags |= Notification.FLAG_INSISTENT;
							}
							
							if ((flags & 0x04) == 0x04)
							{
								not.defaults |= Notification.DEFAULT_VIBRATE;
							}
							
							if ((flags & 0x08) == 0x08)
							{
								if ((flags & 0x10) == 0x10)
								{
									// A bad path is ignored, which leaves the notification without
									// sound.
									try{
									not.sound = Uri.fromFile(new File(url));
									}
									catch (Exception ex){}
								}
								else
								{
									not.defaults |= Notification.DEFAULT_SOUND;
								}
							}
						}
						// The lights bit applies after every branch, including silent: flags 0x21
						// give a silent notification with lights.
						if ((flags & 0x20) == 0x20)
						{
							not.defaults |= Notification.DEFAULT_LIGHTS;
							not.flags |= Notification.FLAG_SHOW_LIGHTS;
						}
					}
					mgr.notify(notificationId,not);
				}
			}
		}
		catch (Exception ex)
		{
			CallLogger.Log("Exception notifying :" + ex.getMessage());
		}		
				
	}
	
	/**
	 * Status notifications use id 2000, apart from the new-mail id 1000, so both can be shown at
	 * once.
	 */
	public static void notifyStatus(String title,String ticker,NOTIFICATION_TYPES type)
	{
		notifyUser(mContext, title, ticker, android.R.drawable.stat_notify_sync, 2000, "windroid.VIEW_EMAILLIST", null,type,true);
	}
	
	private static void clearStatus()
	{
		clearNotification(mContext,2000);		
	}
	private static void clearNewMailStatus()
	{
		clearNotification(mContext,1000);		
	}
	
	/**
	 * The given context is used only when no context is stored yet; errors are logged rather than
	 * thrown.
	 */
	public static void clearNotification(Context ctx, int NotificationID)
	{
		try
		{
			if (mContext == null)
			{
				mContext = ctx;
			}
			if (mContext != null)
			{
				NotificationManager mgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				if (mgr != null)
				{
					mgr.cancel(NotificationID);
				}
			}
		}
		catch (Exception ex)
		{
			CallLogger.Log("Exception clearing notification :" + ex.getMessage());
		}				
	}
	
	public static boolean isThreadRunning()
	{
		return mThreadRunning;
	}
	
	/**
	 * The flags are cleared in finally even when stopping the thread throws.
	 */
	public static void killThread()
	{
		try
		{
			if (mThreadRunning && (null != ListenerThread))
			{
				ListenerThread.stop();
			}
		}
		catch (Exception ex)
		{
			
		}
		finally
		{
			mThreadRunning = false;
			ListenerThread = null;			
		}
	}

	/**
	 * The request flags are stored before the thread starts so run reads them. If a worker is
	 * already running, only a status message is shown.
	 */
	public static void startRefreshingThread(Context context,StatusBarUpdater updater,boolean poll, boolean bcalendar, boolean bcontacts)
	{
		if (context != null)
		{
			mContext = context;
		}
		mManualPollRequested = poll; 
		mContactRefreshRequested=bcontacts;
		mCalendarRefreshRequested = bcalendar;
		mUIUpdater = updater;
		
		if (!mThreadRunning)
		{
			startPollerThread();
		}
		else
		{
			UpdateUI("Refreshing","A refresh is already in progress.");
		}
	}

	/**
	 * Unregisters the message, then recounts through handleNewMail with a null count, so the
	 * updated notification makes no sound.
	 */
	public static void removeNewMessage(Context ctx, String messageID)
	{
		BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(ctx,"Exchange Mail");
		bsp.unRegisterNewMail(messageID);
		handleNewMail(ctx,bsp.mAccountParams.isNotifyOnNewEmail(),null);
	}
}
