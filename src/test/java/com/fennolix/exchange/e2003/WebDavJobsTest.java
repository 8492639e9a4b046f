package com.fennolix.exchange.e2003;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennolix.daemon.ExchangeListenerSvc;
import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.Task;
import com.fennolix.nitroid.NitroidMain;
import com.fennolix.nitroid.Start;
import com.fennolix.nitroid.TabActivityShadow;
import com.fennolix.nitroid.R;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.stubs.webdav.DavStore;
import com.fennolix.stubs.webdav.WebDavStubServer;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The Exchange 2003 (WebDAV) jobs, each done from the start against the WebDAV stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TabActivityShadow.class)
public class WebDavJobsTest {

    private WebDavStubServer stub;
    private DavStore store;

    @Before
    public void setUp() throws Exception {
        BaseServiceProvider.mLastSavedAccountInfo = null;
        stub = new WebDavStubServer().start(0);
        store = stub.getStore();
        store.addUser("jdoe", "jdoe@example.com", "secret", "John", "Doe");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("351234567890123");
    }

    @After
    public void tearDown() {
        stub.stop();
        BaseServiceProvider.mLastSavedAccountInfo = null;
    }

    @Test
    public void wizardPicksWebDavAndSettingsSaveAndRefreshFolders() throws Exception {
        Activity main = Robolectric.buildActivity(NitroidMain.class).setup().get();
        main.findViewById(R.id.BtnSettings).performClick();
        Activity settings = open(shadowOf(main).getNextStartedActivity());
        // a fresh install offers the quick configuration
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent ez = shadowOf(settings).getNextStartedActivity();
        Activity wizard = open(ez);
        text(wizard, R.id.txtUserID, "jdoe");
        text(wizard, R.id.txtEmailAddress, "jdoe@example.com");
        text(wizard, R.id.txtServer, stub.getServerName());
        text(wizard, R.id.txtPassword, "secret");
        wizard.findViewById(R.id.btnNext).performClick();
        wizard.findViewById(R.id.rbtnSSLNo).performClick();
        for (int i = 0; i < 3; i++)
            wizard.findViewById(R.id.btnNext).performClick();
        TextView result = wizard.findViewById(R.id.lbl_config_result);
        long end = System.currentTimeMillis() + 60000;
        while (!result.getText().toString().matches("SUCCESS.*|Unable.*") && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        System.out.println(result.getText() + " / " + ((TextView) wizard.findViewById(R.id.edt_wiz_config_log)).getText());
        assertEquals("SUCCESS: Configured in Microsoft Exchange Server 2003 mode", result.getText().toString());
        wizard.findViewById(R.id.btnNext).performClick();
        shadowOf(settings).receiveResult(ez, shadowOf(wizard).getResultCode(), null);
        refresh();
        AccountParameters ap = BaseServiceProvider.getAccountInfo(main, "Exchange Mail");
        assertEquals(Exchange2003ServiceProvider.class.getName(), ap.ServerClass);
        assertEquals("jdoe", ap.SMTPAddress);
        assertNotNull(Folder.getInboxFolder(BaseServiceProvider.getDatabase(main, true)));
    }

    @Test
    public void refreshBringsMailCalendarContactsAndTasks() throws Exception {
        configure();
        long now = System.currentTimeMillis();
        store.addMail("jdoe", "Inbox", "ann@example.com", "jdoe@example.com", "Quarterly figures", "See the numbers.");
        store.addEvent("jdoe", "Design review", new Date(now + 60000), new Date(now + 120000), "Room 2");
        store.addContact("jdoe", "Ann", "Smith", "ann.smith@example.com");
        store.addTask("jdoe", "Write the report", new Date(now), new Date(now + 86400000L));

        Activity main = Robolectric.buildActivity(NitroidMain.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.mnuRefresh);
        refresh();
        main.findViewById(R.id.BtnEmail).performClick();
        Activity mail = open(shadowOf(main).getNextStartedActivity());
        assertTrue(shows(mail, "Quarterly figures"));

        main.findViewById(R.id.BtnCalendar).performClick();
        open(shadowOf(main).getNextStartedActivity()); // an empty range is fetched on opening
        refresh();
        main.findViewById(R.id.BtnContacts).performClick();
        Intent contactsIntent = shadowOf(main).getNextStartedActivity();
        Activity contacts = open(contactsIntent);
        shadowOf(contacts).clickMenuItem(R.id.mnuContactsRefresh);
        confirm();
        refresh();
        main.findViewById(R.id.BtnTasks).performClick();
        Intent tasksIntent = shadowOf(main).getNextStartedActivity();
        Activity tasks = open(tasksIntent);
        shadowOf(tasks).clickMenuItem(R.id.mnuTaskRefresh);
        confirm();
        waitFor(() -> Task.getTaskForID(BaseServiceProvider.getDatabase(tasks, true), 1) != null);

        assertTrue(shows(open(contactsIntent), "Smith, Ann"));
        assertTrue(shows(open(tasksIntent), "Write the report"));
        assertTrue(shows(Robolectric.buildActivity(NitroidMain.class).setup().get(), "Design review"));
    }

    // ------------------------------------------------------------ helpers

    /** Points the account at the stand-in in Settings, as a user would, and runs the refresh saving starts. */
    private void configure() throws Exception {
        Activity main = Robolectric.buildActivity(NitroidMain.class).setup().get();
        main.findViewById(R.id.BtnSettings).performClick();
        Activity settings = open(shadowOf(main).getNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ((Spinner) settings.findViewById(R.id.spn_ConnectionMode)).setSelection(1);
        ShadowLooper.idleMainLooper();
        text(settings, R.id.txtUserID, "jdoe");
        text(settings, R.id.txtEmailAddress, "jdoe@example.com");
        text(settings, R.id.txtPassword, "secret");
        text(settings, R.id.txtServerName, stub.getServerName());
        text(settings, R.id.txtSMTP, "jdoe@example.com");
        ((CheckBox) settings.findViewById(R.id.chkSSL)).setChecked(false);
        settings.findViewById(R.id.btnAccountSave).performClick();
        waitForProgress();
        // the first refresh sets up the change keys of the folders
        shadowOf(main).clickMenuItem(R.id.mnuRefresh);
        refresh();
    }

    /** Waits until the progress dialog the screen shows for its background work is gone. */
    static void waitForProgress() throws Exception {
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
    }

    /** Answers yes to the confirmation the screen shows. */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void waitFor(Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!cond.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }


    /** Starts the activity the intent resolves to in the manifest. */
    @SuppressWarnings("unchecked")
    static Activity open(Intent intent) throws Exception {
        ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no activity for " + intent, ri);
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(ri.activityInfo.name);
        return Robolectric.buildActivity(type, new Intent(intent)).setup().get();
    }

    static boolean shows(Activity a, String text) {
        List<String> texts = Start.texts(a.getWindow().getDecorView());
        System.out.println(a.getClass().getSimpleName() + " shows " + texts);
        return texts.contains(text);
    }

    static void text(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /** Runs the refresh the app started, as the system would start its service, and waits for it. */
    static void refresh() throws Exception {
        assertTrue("no refresh started", drainRefreshes() > 0);
    }

    /** Runs every refresh service started so far (other services are left alone); returns how many. */
    static int drainRefreshes() throws Exception {
        int n = 0;
        Intent svc;
        while ((svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (!svc.getComponent().getClassName().equals(ExchangeListenerSvc.class.getName()))
                continue;
            ExchangeListenerSvc s = Robolectric.buildService(ExchangeListenerSvc.class, svc).create().get();
            s.onStartCommand(svc, 0, 1);
            Field f = StartupReceiver.class.getDeclaredField("ListenerThread");
            f.setAccessible(true);
            Thread t = (Thread) f.get(null);
            if (t != null)
                t.join(60000);
            assertTrue("refresh still running", t == null || !t.isAlive());
            ShadowLooper.idleMainLooper();
            n++;
        }
        return n;
    }
}
