/*
 * Renders the home-screen widgets against a seeded database and checks what they show and which
 * activity their clicks start. setUp resets the database handles and account the app keeps in
 * statics. It then writes one account, an incoming mail one minute old, an event starting in ten
 * minutes and a task due in a day. place binds a widget id to a provider and delivers the update
 * broadcast to that provider only. The shadow AppWidgetManager then returns the view drawn for the
 * id, and clicked reports the activity class a click starts.
 */
package com.fennolix.nitroid.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.Task;
import com.fennolix.nitroid.R;
import com.fennolix.nitroid.Start;
import com.fennolix.nitroid.ViewEmail;
import com.fennolix.nitroid.ViewTasks;
import com.fennolix.nitroid.calendar.CalendarView;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WidgetsJobsTest {

    private Application app;
    /**
     * Shadow of the app's AppWidgetManager, which keeps the bound ids and the view each provider
     * draws for them.
     */
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The app keeps database handles and account in statics across tests.
        BaseServiceProvider.clearDatabaseSettings();
        BaseServiceProvider.clearAccountSettings();
        SQLiteDatabase db = BaseServiceProvider.getDatabase(app, false);
        AccountParameters ap = new AccountParameters();
        ap.init();
        // The multi widget's chosen mode is later read back from this account.
        ap.save(db, "");
        long now = System.currentTimeMillis();
        MailMessage msg = new MailMessage();
        msg.Subject = "Quarterly figures";
        msg.StrFrom = "\"Ann Lee\" <ann@example.com>";
        // Times are relative to now. The mail is 60000 ms (one minute) old, the event runs from
        // 600000 to 4200000 ms ahead (10 to 70 minutes), and the task is due 86400000 ms (24 h)
        // ahead.
        msg.ReceivedOn = new Date(now - 60000);
        msg.Direction = MailMessage.MSG_DIRECTION_IN;
        msg.MessageID = "m1";
        msg.save(db, "");
        Event evt = new Event();
        evt.Subject = "Board meeting";
        evt.StartDateTime = new Date(now + 600000);
        evt.EndDateTime = new Date(now + 4200000);
        evt.Status = Event.EVT_STATUS_RECEIVED;
        evt.save(db, "");
        Task tsk = new Task();
        tsk.Subject = "File report";
        tsk.Direction = Task.TASK_DIRECTION_IN;
        tsk.DueDate = new Date(now + 86400000);
        tsk.save(db, "");
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    /** Places a widget of the provider and has the system send it its update. */
    private View place(int id, Class<? extends AppWidgetProvider> provider) throws Exception {
        // Binding ties the id to the provider's component, so the shadow can return the view later
        // drawn for that id.
        widgets.bindAppWidgetId(id, new ComponentName(app, provider));
        // Robolectric hands an update broadcast to every APPWIDGET_UPDATE receiver whatever its
        // component, so the update goes to the provider itself, as the system sends it.
        provider.newInstance().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
        return widgets.getViewFor(id);
    }

    private String clicked(View view) {
        view.performClick();
        // getNextStartedActivity takes the oldest recorded start off the queue, so each call
        // matches the click just made.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void mailCalendarAndTaskWidgetsShowTheDatabase() throws Exception {
        View mail = place(1, MailWidgetProvider.class);
        // The first text of each widget is the subject of the item seeded for it.
        assertEquals("Quarterly figures", Start.texts(mail).get(0));
        assertEquals(ViewEmail.class.getName(), clicked(mail.findViewById(R.id.widget)));

        View cal = place(2, CalendarWidgetProvider.class);
        assertEquals("Board meeting", Start.texts(cal).get(0));
        assertEquals(CalendarView.class.getName(), clicked(cal.findViewById(R.id.widget)));

        View tasks = place(3, TaskWidgetProvider.class);
        assertEquals("File report", Start.texts(tasks).get(0));
        assertEquals(ViewTasks.class.getName(), clicked(tasks.findViewById(R.id.widget)));
    }

    @Test
    public void multiWidgetSwitchesModeAndOpensRows() throws Exception {
        List<String> texts = Start.texts(place(4, MultiWidgetProvider.class));
        // The multi widget starts in a mode that lists the seeded mail.
        assertTrue(texts.toString(), texts.contains("Quarterly figures"));
        Task undated = new Task();  // no due date, so it is listed first
        undated.Subject = "Water plants";
        undated.Direction = Task.TASK_DIRECTION_IN;
        undated.save(BaseServiceProvider.getDatabase(app, false), "");

        // A mode button broadcasts to WidgetChooser, which stores the mode and updates the widget
        // (under Robolectric the other providers get that update too; this one, last in the
        // manifest, draws last).
        widgets.getViewFor(4).findViewById(R.id.BtnModeTask).performClick();
        ShadowLooper.idleMainLooper();
        View view = widgets.getViewFor(4);
        assertTrue(Start.texts(view).contains("File report"));
        // Row 1 holds the undated task, so its due text is empty. The dated task is therefore row
        // 2, and that is the row clicked.
        assertEquals("", ((TextView) view.findViewById(R.id.TaskDue_1)).getText().toString());
        view.findViewById(R.id.task_2).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("windroid.SHOW_TASK", open.getAction());
        // The item-id extra is the task's database id. Loading it shows the click opened the
        // second row's task.
        assertEquals("File report", Task.getTaskForID(BaseServiceProvider.getDatabase(app, false),
                open.getLongExtra("windroid.extra.ITEM_ID", -1)).Subject);

        view.findViewById(R.id.BtnModeCal).performClick();
        ShadowLooper.idleMainLooper();
        view = widgets.getViewFor(4);
        assertTrue(Start.texts(view).contains("Board meeting"));
        view.findViewById(R.id.event_1).performClick();
        assertEquals("windroid.SHOW_EVENT", shadowOf(app).getNextStartedActivity().getAction());
        // The last mode button clicked is stored on the account, where getWidgetMode reads it.
        assertEquals(MultiWidgetProvider.MODES.Calendar, BaseServiceProvider.getAccountInfo(app, "Exchange Mail").getWidgetMode());
    }

    /** With six upcoming events the calendar widget lists four and counts the other two. */
    @Test
    public void calendarWidgetCountsTheEventsItCannotList() throws Exception {
        SQLiteDatabase db = BaseServiceProvider.getDatabase(app, false);
        long now = System.currentTimeMillis();
        // Five more events, one to five hours ahead and each 1800000 ms (30 minutes) long, join
        // the event from setUp, making six.
        for (int n = 1; n <= 5; n++) {
            Event evt = new Event();
            evt.Subject = "Review " + n;
            evt.StartDateTime = new Date(now + n * 3600000L);
            evt.EndDateTime = new Date(now + n * 3600000L + 1800000);
            evt.Status = Event.EVT_STATUS_RECEIVED;
            evt.save(db, "");
        }
        View cal = place(5, CalendarWidgetProvider.class);
        // Six upcoming events with four listed leave 2 for the label.
        assertEquals("2 more event(s)..", ((TextView) cal.findViewById(R.id.lblInformation)).getText().toString());
    }
}
