package com.fennolix.nitroid.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TabHost;

import com.fennolix.nitroid.NitroidMain;
import com.fennolix.nitroid.R;
import com.fennolix.stubs.activesync.ActiveSyncStub;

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

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SettingsJobsTest.RealTabActivity.class, SettingsJobsTest.RealTabHost.class, SettingsJobsTest.RealTabSpec.class})
public class SettingsJobsTest {

    /** Robolectric's own TabActivity/TabHost shadows hand out a detached TabHost; these let the real ones run. */
    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {}
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {}
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {}

    static PgSettings openSettings() {
        Application app = RuntimeEnvironment.getApplication();
        NitroidMain main = Robolectric.buildActivity(NitroidMain.class).setup().get();
        main.findViewById(R.id.BtnSettings).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PgSettings.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(PgSettings.class, intent).setup().get();
    }

    static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(android.app.Activity a, int id) {
        return ((android.widget.TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits (bounded) until the main looper has run what background threads posted and the condition holds. */
    static void await(java.util.concurrent.Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (cond.call()) return;
            Thread.sleep(50);
        }
        fail("timed out");
    }

    @Test
    public void settingsLoadAndSave() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        com.fennolix.nitroid.helpers.CallLogger.EnableLogging();
        ActiveSyncStub server = new ActiveSyncStub("jdoe", "secret", "jdoe@example.com").start();
        try {
            PgSettings settings = openSettings();
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Quick Configure?", shadowOf(ask).getTitle().toString());
            ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            type(settings, R.id.txtUserID, "CORP\\jdoe");
            type(settings, R.id.txtPassword, "secret");
            type(settings, R.id.txtServerName, server.getServerName());
            settings.getTabHost().setCurrentTab(1);
            ((CheckBox) settings.findViewById(R.id.chkSSL)).setChecked(false);
            settings.getTabHost().setCurrentTab(2);
            type(settings, R.id.txtSignatureLine, "Regards");
            System.out.println("AP " + settings.mAccountParams + " clickable=" + settings.findViewById(R.id.btnAdvancedSave).hasOnClickListeners());
            settings.findViewById(R.id.btnAdvancedSave).performClick();
            System.out.println("AP2 " + settings.mAccountParams.ServerName);
            for (int i = 0; i < 60; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(100); }
            System.out.println("WARN0 " + text(settings, R.id.lbl_noPushWarning) + " save=" + settings.findViewById(R.id.btnAdvancedSave).isEnabled());
            com.fennolix.data.appobjects.SecurityConfig sc = com.fennolix.data.appobjects.SecurityConfig.getConfig(com.fennolix.servicemanager.BaseServiceProvider.getDatabase(settings, false), "Exchange Mail");
            System.out.println("SC " + sc.ServerName + " " + sc.UserID + " " + sc.ActiveSyncStatus + " " + sc.PolicyStatus);
            await(() -> "ActiveSync ready".equals(text(settings, R.id.lbl_noPushWarning)));
            System.out.println("WARN " + text(settings, R.id.lbl_noPushWarning));
        } finally {
            server.stop();
        }
    }
}
