package com.fennolix.exchange.e2003;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.nitroid.NitroidMain;
import com.fennolix.nitroid.R;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.stubs.webdav.DavStore;
import com.fennolix.stubs.webdav.WebDavStubServer;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewGroup;

/** The Exchange 2003 (WebDAV) jobs, each done from the start against the WebDAV stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { WebDavJobsTest.RealTabActivity.class, WebDavJobsTest.RealTabHost.class, WebDavJobsTest.RealTabSpec.class })
public class WebDavJobsTest {

    /** Robolectric's own TabActivity/TabHost shadows leave out the tab content, so the real classes run. */
    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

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

    // ------------------------------------------------------------ helpers

    /** Starts the activity the intent resolves to in the manifest. */
    @SuppressWarnings("unchecked")
    static Activity open(Intent intent) throws Exception {
        ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no activity for " + intent, ri);
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(ri.activityInfo.name);
        return Robolectric.buildActivity(type, new Intent(intent)).setup().get();
    }

    static void text(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /** Runs the refresh service the app started, as the system would, and waits for its thread. */
    static void refresh() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent svc = shadowOf(app).getNextStartedService();
        assertNotNull("no refresh started", svc);
        Service s = (Service) Robolectric.buildService(Class.forName(svc.getComponent().getClassName()).asSubclass(Service.class), svc).create().get();
        s.onStartCommand(svc, 0, 1);
        Field f = StartupReceiver.class.getDeclaredField("ListenerThread");
        f.setAccessible(true);
        Thread t = (Thread) f.get(null);
        if (t != null)
            t.join(60000);
        ShadowLooper.idleMainLooper();
    }
}
