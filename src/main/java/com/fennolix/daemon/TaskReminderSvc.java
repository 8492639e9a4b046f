/*
 * Runs one pass of task reminders each time the service is started, normally by the alarm it arms
 * for itself. A pass holds a partial wake lock, drops stale tasks and fetches the ripe ones. It
 * notifies about each ripe task when the account has appointment reminders on, then marks those
 * tasks as handled and arms one alarm for the next remindable task. The pass re-queues after
 * success, and after a failure too when the database was opened, so the alarm chain keeps going.
 * It then stops the service and cleans up the databases.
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
import com.fennolix.data.appobjects.Task;
import com.fennolix.libraries.data.DBHelpers;
import com.fennolix.nitroid.R;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

public class TaskReminderSvc extends Service
{

    /**
     * Sends database opening for this service through DBHelpers.openDBCreateIfAbsent instead of
     * the default Context implementation.
     */
    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory)
    {
        return DBHelpers.openDBCreateIfAbsent(this,name, mode, factory);
    }

    /**
     * Returning null means the service cannot be bound; it works only through start requests.
     */
    @Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}



	
	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
        SQLiteDatabase db = null;
        // The lock is held from acquire until the finally block, so the CPU stays awake through
        // the database work and the notifications even with the screen off.
        PowerManager.WakeLock mWakeLock = ((PowerManager)getSystemService(Service.POWER_SERVICE)).newWakeLock((PowerManager.PARTIAL_WAKE_LOCK| PowerManager.ON_AFTER_RELEASE), "Listener service");
        AccountParameters ap = null;
		try
		{
            mWakeLock.acquire();

			ap = BaseServiceProvider.getAccountInfo(this,"Exchange Mail");
            db = BaseServiceProvider.getDatabase(this,false,true);

            Task.suppressRottenTasks(db); //clean up stale tasks.

            ArrayList<Task> tasks = Task.getRipeTasks(db);

            // The early return still runs the finally block, so the lock is released and the
            // service stopped.
            if(tasks==null||tasks.size()==0)
            {
                enqueueNextReminders(db,this);
                return;
            }
            //show notifications.
            if(ap==null||ap.isAppointmentReminders()==false)
            {}
            else
            {
                for(int i=0;i<tasks.size();i++)
                {
                    Task tsk = tasks.get(i);
                    notifyTaskReminder(tsk._id,"Task Reminder",tsk.Subject);
                }
            }


            String error = "";
            // Every ripe task is set to ReminderStatus 2 and saved whether or not a notification
            // was shown above; the reminders option only decides the notification, not the
            // marking.
            for(int i=0;i<tasks.size();i++)
            {
                Task tsk = tasks.get(i);
                tsk.ReminderStatus = 2;
                tsk.save(db,error);
            }

            enqueueNextReminders(db,this); //get next one.
		}
		catch(Exception ex)
        {
            Log.e("TaskReminderSvc", "Task reminder run failed", ex);
            try
            {
                if(db!=null)
                {
                    // Rescheduling here keeps the next alarm armed even when this pass fails; if
                    // the database never opened there is nothing to query and the chain stops.
                    enqueueNextReminders(db,this); //keep the reminder chain going.
                }
            }
            catch(Exception ex2)
            {
                Log.e("TaskReminderSvc", "Could not queue next task reminder", ex2);
            }
        }
        finally
        {
            if(mWakeLock!=null)
            {
                mWakeLock.release();
            }

            // Runs on every exit path, including the early return, after the wake lock is
            // released.
            stopSelf();
            BaseServiceProvider.cleanupDatabases();
        }
	}

    private void notifyTaskReminder(int id,String title,String subject)
    {
        Hashtable<String,Object> extras = new Hashtable<String,Object>();
        // The task id serves both as the notification id and, boxed as a Long, as the item id
        // extra handed to StartupReceiver.notifyUser.
        extras.put("windroid.extra.ITEM_ID", Long.valueOf(id));

        StartupReceiver.notifyUser(this, title, subject, R.drawable.notify_task, id, "windroid.SHOW_TASK", extras, StartupReceiver.NOTIFICATION_TYPES.TaskEvent, true);
    }

    ///////////////////////////////////////////

    public static void enqueueNextReminders(SQLiteDatabase db,Context ctx)
    {
        // Cancelling first leaves at most one pending alarm for this service, because setAlarm and
        // clearAlarm build matching PendingIntents.
        clearAlarm(ctx);

        Task tsk = Task.getNextRemindableTask(db);
        if(tsk==null||tsk.ReminderAt==null)
        {
            return;
        }

        //queue alarm.
        final long now = Calendar.getInstance().getTimeInMillis();
        final long then = tsk.ReminderAt.getTime();

        // A reminder up to one second in the past still gets an alarm: with ReminderAt 500 ms ago,
        // then-now is -500, the trigger time falls just before now and AlarmManager fires at once;
        // anything older is dropped and no alarm is set.
        if(then<(now-1000))//allow for drift.
        {
            return;
        }


        setAlarm(then-now,ctx);
    }

    /**
     * Takes a delay relative to now, not an absolute time, and adds System.currentTimeMillis to it
     * for an RTC_WAKEUP alarm that starts this service.
     */
    public static void setAlarm(long interval, Context ctx)
    {
        if(ctx==null){return;}

        AlarmManager alm = (AlarmManager)ctx.getSystemService(Service.ALARM_SERVICE);
        if(alm==null){return;}


        final Intent intent = new Intent(ctx, TaskReminderSvc.class);
        final PendingIntent almIntent = PendingIntent.getService( ctx, 0, intent, 0  );

        alm.set(AlarmManager.RTC_WAKEUP,(System.currentTimeMillis()+interval),almIntent);
    }

    private static void clearAlarm(Context ctx)
    {
        if(ctx==null){return;}

        AlarmManager alm = (AlarmManager)ctx.getSystemService(Service.ALARM_SERVICE);
        if(alm==null){return;}

        final Intent intent = new Intent(ctx, TaskReminderSvc.class);
        // Uses the same component and request code 0 as setAlarm, so this PendingIntent matches
        // the registered one and cancel removes it.
        final PendingIntent almIntent = PendingIntent.getService( ctx, 0, intent, 0  );

        alm.cancel(almIntent);
    }
    ////////////////////////////////////////////////////
    public static void clearAppointmentReminder(Context ctx)
    {
        // Clears the notification with the fixed id 3000 through StartupReceiver.
        StartupReceiver.clearNotification(ctx,3000);
    }


}
