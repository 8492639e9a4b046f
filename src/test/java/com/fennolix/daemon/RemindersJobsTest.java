/*
 * Exercises the reminder path from stored items to notifications. An event or task is saved, and
 * the app's alarm refresh schedules an alarm for a reminder service. The test then waits for the
 * due time, fires that alarm and runs the started service by hand. setUp resets statics and saves
 * a default account for the "Exchange Mail" provider to use. Assertions check the posted
 * notifications, their open intents and, for appointments, the snooze alarm chained afterward.
 */
package com.fennolix.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.Task;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class RemindersJobsTest {

    private Application app;
    private SQLiteDatabase db;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The app keeps database handles, account and notification context in statics across tests.
        BaseServiceProvider.clearDatabaseSettings();
        BaseServiceProvider.clearAccountSettings();
        StartupReceiver.setContext(app);
        // One handle for this thread, used to save the account and the test items.
        db = BaseServiceProvider.getDatabase(app, false);
        AccountParameters ap = new AccountParameters();
        ap.init();
        ap.save(db, "");
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        refreshAlarms(); // loads the classes now, so that the short reminder lead times below hold
    }

    /** What the app runs after a sync or an edit of an event or task. */
    private void refreshAlarms() {
        // Looks up the provider for the account saved in setUp and has it rebuild the reminder
        // alarms from the database.
        BaseServiceProvider.getServiceProviderForAccount(app, "Exchange Mail").RefreshAppointmentAlarms();
    }

    /** The alarm the app set for the service, fired once it is due; returns the service's start intent. */
    private Intent fire(Class<?> service, long due) throws Exception {
        // Of all scheduled alarms, the last whose PendingIntent targets the service is taken; the
        // assertion fails if none does.
        ScheduledAlarm alarm = null;
        for (ScheduledAlarm a : alarms.getScheduledAlarms())
            if (shadowOf(a.operation).getSavedIntent().getComponent().equals(new ComponentName(app, service)))
                alarm = a;
        assertNotNull("no alarm for " + service.getSimpleName(), alarm);
        // The trigger time must be within 1 s of the reminder time set on the item.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - due) < 1000);
        // Waits on the real clock until the reminder time has passed, so the reminder is already
        // due when the service runs.
        while (System.currentTimeMillis() <= due)
            Thread.sleep(20);
        // fireAlarm sends the PendingIntent, which Robolectric records as a started service rather
        // than running it.
        alarms.fireAlarm(alarm);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), start.getComponent().getClassName());
        return start;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void appointmentReminderNotifiesOpensCalendarAndSnoozes() throws Exception {
        long now = System.currentTimeMillis();
        Event evt = new Event();
        evt.Subject = "Board meeting";
        // Starts in 10 minutes (600000 ms) and ends 70 minutes out (4200000 ms). The reminder is
        // one second ahead, so the test waits only about a second.
        evt.StartDateTime = new Date(now + 600000);
        evt.EndDateTime = new Date(now + 4200000);
        evt.ReminderAt = new Date(now + 1000);
        evt.ReminderStatus = Event.EVT_REMINDER_ON;
        evt.save(db, "");
        refreshAlarms();

        Intent start = fire(AppointmentReminderSvc.class, now + 1000);
        Robolectric.buildService(AppointmentReminderSvc.class, start).create().startCommand(0, 1);

        // The reminder notification is looked up by id 3000: its title begins with the subject and
        // " :", and its tap intent opens the calendar day view.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3000);
        assertTrue(shadowOf(n).getContentTitle().toString().startsWith("Board meeting :"));
        assertEquals("windroid.VIEW_CALENDAR_DAY", shadowOf(n.contentIntent).getSavedIntent().getAction());
        // The account's auto-snooze (5 minutes) chains the next reminder alarm.
        ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        assertEquals(AppointmentReminderSvc.class.getName(), shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
        // 300000 ms is the five-minute snooze, measured from now because the alarm is set while
        // the service runs, with 5 s of slack.
        assertTrue(Math.abs(next.getTriggerAtMs() - (System.currentTimeMillis() + 300000)) < 5000);
    }

    @Test
    public void taskRemindersNotifyAndEachOpensItsTask() throws Exception {
        long now = System.currentTimeMillis();
        // Two tasks share one reminder time, so a single alarm covers both, and the service must
        // post one notification per task.
        for (String subject : new String[] { "File report", "Call Bob" }) {
            Task tsk = new Task();
            tsk.Subject = subject;
            tsk.Direction = Task.TASK_DIRECTION_IN;
            tsk.ReminderAt = new Date(now + 1000);
            tsk.ReminderStatus = Task.TASK_REMINDER_ON;
            tsk.save(db, "");
        }
        refreshAlarms();

        Intent start = fire(TaskReminderSvc.class, now + 1000);
        Robolectric.buildService(TaskReminderSvc.class, start).create().startCommand(0, 1);

        assertEquals(2, notifications().size());
        db = BaseServiceProvider.getDatabase(app, false); // the service closed this thread's handle
        for (Notification n : notifications()) {
            Intent open = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals("windroid.SHOW_TASK", open.getAction());
            // Each notification carries its task's id in the ITEM_ID extra. Loading that task and
            // comparing its subject with the content text shows that each notification opens its
            // own task.
            Task shown = Task.getTaskForID(db, open.getLongExtra("windroid.extra.ITEM_ID", -1));
            assertEquals(shadowOf(n).getContentText().toString(), shown.Subject);
        }
    }
}
