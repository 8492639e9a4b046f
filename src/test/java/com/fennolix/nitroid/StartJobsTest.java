/*
 * Starts the launcher activity NitroidMain under Robolectric and checks the home screen's today
 * list, the PIN prompt that a stored security policy triggers, and the intents sent by the mode
 * buttons. Other test classes reuse its static helpers. freshDatabase clears the static database
 * and account settings, db opens the app's database, and start launches the main screen and
 * accepts a licence agreement dialog if one is showing. Each test saves its records before calling
 * start, so the screen reads them when it is created.
 */
package com.fennolix.nitroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.data.appobjects.Task;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The start: the home screen from the database, the PIN prompt and the mode buttons. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /**
     * Resetting on both sides of each test keeps database state from leaking between tests in
     * either direction.
     */
    @Before
    @After
    public void fresh() {
        freshDatabase();
    }

    /** The app keeps its database handles and account per thread and class, across Robolectric's tests. */
    public static void freshDatabase() {
        BaseServiceProvider.clearDatabaseSettings();
        BaseServiceProvider.clearAccountSettings();
    }

    public static SQLiteDatabase db() {
        return BaseServiceProvider.getDatabase(RuntimeEnvironment.getApplication(), false);
    }

    /** Starts NitroidMain as the launcher does and accepts the licence agreement shown on a first start. */
    public static NitroidMain start() {
        NitroidMain main = Robolectric.buildActivity(NitroidMain.class).setup().get();
        // Idling first lets dialogs posted during startup appear; idling again after the click
        // lets the dismissal and its follow-up work run.
        ShadowLooper.idleMainLooper();
        // Only a showing alert titled License Agreement is accepted; if none is showing, nothing
        // is clicked.
        for (AlertDialog dlg : shownAlerts())
            if ("License Agreement".equals(shadowOf(dlg).getTitle().toString()))
                dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return main;
    }

    public static List<AlertDialog> shownAlerts() {
        List<AlertDialog> shown = new ArrayList<AlertDialog>();
        // The shown-dialog list also keeps dialogs that have since been dismissed, so isShowing
        // filters it down to those still open.
        for (Dialog dlg : ShadowDialog.getShownDialogs())
            if (dlg instanceof AlertDialog && dlg.isShowing())
                shown.add((AlertDialog) dlg);
        return shown;
    }

    @Test
    public void homeScreenShowsUnreadMailAppointmentsAndTasks() throws Exception {
        SQLiteDatabase db = db();
        MailMessage mail = new MailMessage();
        mail.AccountID = "Exchange Mail";
        mail.FolderID = "Inbox";
        mail.Subject = "Quarterly figures";
        mail.StrFrom = "boss@example.com";
        mail.ReceivedOn = new Date();
        mail.Direction = MailMessage.MSG_DIRECTION_IN;
        mail.Status = MailMessage.MSG_STATUS_RECEIVED;
        assertTrue(mail.save(db, ""));
        Event evt = new Event();
        evt.AccountID = "Exchange Mail";
        evt.Subject = "Team meeting";
        // Starts one minute after now and lasts an hour, so it is still ahead when the home screen
        // loads.
        evt.StartDateTime = new Date(System.currentTimeMillis() + 60000);
        evt.EndDateTime = new Date(System.currentTimeMillis() + 3660000);
        evt.Direction = Event.EVT_DIRECTION_IN;
        evt.Status = Event.EVT_STATUS_RECEIVED;
        assertTrue(evt.save(db, ""));
        Task task = new Task();
        task.Subject = "Write report";
        assertTrue(task.save(db, ""));

        NitroidMain main = start();
        // The EULA file exists only if start accepted the licence dialog.
        assertTrue("licence agreement accepted", main.getFileStreamPath(Constants.EULA_FILE).exists());
        ListAdapter list = ((ListView) main.findViewById(R.id.lstToday)).getAdapter();
        List<String> rows = new ArrayList<String>();
        // Each row view is built directly through getView and its visible texts are flattened,
        // giving section headers followed by their items.
        for (int i = 0; i < list.getCount(); i++)
            rows.addAll(Start.texts(list.getView(i, null, null)));
        assertEquals(Arrays.asList("Unread Emails", "Quarterly figures", "boss@example.com", "Appointments", "Team meeting",
                evt.getTimingString(), "Active Tasks", "Write report"), rows);
        // The status line shows the trial text from Constants when no purchase has been made.
        assertEquals(Constants.PURCHASE_LOCATION_ND_TRIAL, ((TextView) main.findViewById(R.id.mainViewStatusLine2)).getText().toString());
        // No alert is left showing once the licence dialog has been accepted.
        assertTrue(shownAlerts().isEmpty());
    }

    @Test
    public void pinPromptWhenPolicyAsksForOne() throws Exception {
        SecurityConfig sc = new SecurityConfig();
        sc.init();
        // With a password policy stored, start must request a PIN through an activity started for
        // result with action windroid.PIN and PIN_ACTION extra 1.
        sc.DevicePasswordEnabled = true;
        sc.MinDevicePasswordLength = 4;
        sc.MaxInactivityTimeDeviceLock = 5;
        assertTrue(sc.save(db(), ""));

        NitroidMain main = start();
        Intent pin = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("windroid.PIN", pin.getAction());
        assertEquals(1L, pin.getLongExtra("windroid.extra.PIN_ACTION", 0));

        // The user creates the PIN on the pad; the main screen stores it.
        PINEntry entry = Robolectric.buildActivity(PINEntry.class, new Intent(pin)).setup().get();
        // Presses each digit button, found by its text anywhere under the pad.
        for (String digit : new String[] { "1", "2", "3", "4" })
            clickText(entry.findViewById(R.id.tablePINPad), digit);
        ((ViewGroup) ((ViewGroup) entry.findViewById(R.id.tablePINPad)).getChildAt(0)).getChildAt(2).performClick();
        assertTrue(entry.isFinishing());
        // Passes the PIN screen's result back to the main activity as the system would; the main
        // screen then stores 1234 as the account's PIN.
        shadowOf(main).receiveResult(pin, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());
        assertEquals("1234", SecurityConfig.getConfig(db(), "Exchange Mail").PINIfRequired);
        assertFalse(main.isFinishing());
    }

    private static void clickText(View view, String text) {
        // Depth-first search that clicks every button whose text equals the given text, so a label
        // found twice would be clicked twice.
        if (view instanceof Button && text.equals(((Button) view).getText().toString()))
            view.performClick();
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                clickText(((ViewGroup) view).getChildAt(i), text);
    }

    @Test
    public void modeButtonsStartTheirScreens() throws Exception {
        NitroidMain main = start();
        int[] buttons = { R.id.BtnEmail, R.id.BtnCalendar, R.id.BtnContacts, R.id.BtnTasks, R.id.BtnSettings, R.id.BtnSendEmail };
        String[] actions = { "windroid.VIEW_EMAILLIST", "windroid.VIEW_CALENDAR_DAY", "windroid.VIEW_CONTACTS",
                "windroid.VIEW_TASKS", "windroid.SETTINGS", "windroid.SEND_MAIL" };
        // performClick returns true only when a click listener ran; each started intent must carry
        // the expected action and resolve to some manifest activity.
        for (int i = 0; i < buttons.length; i++) {
            assertTrue(main.findViewById(buttons[i]).performClick());
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(actions[i], started.getAction());
            assertNotNull(actions[i], main.getPackageManager().resolveActivity(started, 0));
        }
    }
}
