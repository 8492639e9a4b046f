/*
 * Exercises the settings screens end to end under Robolectric. openSettings starts NitroidMain,
 * clicks Settings and builds the PgSettings activity the intent resolves to. Each test then drives
 * form fields, dialogs and menu items, and reads the results back from a fresh AccountParameters
 * load. storeAccount seeds the account together with a SecurityConfig whose ActiveSync status is
 * already set. Tests needing a server start an ActiveSync or EWS stub and stop it in finally.
 * Folders made for device paths are recorded in made so tearDown can remove them. Background work
 * is waited on with await, which polls while idling the main looper.
 */
package com.fennolix.nitroid.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.PeakSettings;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.nitroid.Constants;
import com.fennolix.nitroid.NitroidMain;
import com.fennolix.nitroid.R;
import com.fennolix.nitroid.StartJobsTest;
import com.fennolix.nitroid.TabActivityShadow;
import com.fennolix.stubs.activesync.ActiveSyncStub;
import com.fennolix.stubs.ews.EwsStubServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;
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
import org.robolectric.shadows.ShadowToast;

/** Settings (home, Settings button): the account tabs, their dialogs and screens, the database menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TabActivityShadow.class)
public class SettingsJobsTest {

    /**
     * Fixed device paths taken from Constants. tearDown deletes these files whether or not the
     * test created them.
     */
    static final File CERT = new File(Constants.CLIENT_CERT_PATH), KEYS = new File(Constants.KEYSTORE_FILE_PATH);
    static final File BACKUP = new File("/sdcard/fennolix/touchdown/backups/1/tdbackup.db");
    static final File DEVICE_DB_DIR = new File("/data/data/com.fennolix.nitroid/databases");
    /**
     * Folders created by mkdirs, in creation order, so tearDown can delete them children first.
     */
    final ArrayList<File> made = new ArrayList<File>();

    /** Makes the folders the device has and this machine may lack, to remove them afterwards. */
    void mkdirs(File dir) {
        // Recursion stops at the first existing ancestor, and only folders created here are
        // recorded. Folders that were already there therefore survive tearDown.
        if (dir.exists())
            return;
        // The parent is made before the child, which keeps made ordered from parent to child.
        mkdirs(dir.getParentFile());
        dir.mkdir();
        made.add(dir);
    }

    @Before
    public void setUp() {
        StartJobsTest.freshDatabase();
        Context app = RuntimeEnvironment.getApplication();
        // The telephony device ID is set to the same value storeAccount writes into
        // SecurityConfig.DeviceID.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
    }

    @After
    public void tearDown() {
        StartJobsTest.freshDatabase();
        CERT.delete();
        KEYS.delete();
        BACKUP.delete();
        new File(Constants.CALL_LOGGING_PATH).delete();
        new File(Constants.CRIT_LOGGING_PATH).delete();
        // Walking made backwards deletes children before parents, because File.delete fails on a
        // non-empty folder.
        for (int i = made.size() - 1; i >= 0; i--)
            made.get(i).delete();
    }

    /** An account in the database, as an earlier setup left it (ActiveSync already checked for it). */
    static AccountParameters storeAccount(String server, String serverClass) {
        AccountParameters ap = new AccountParameters();
        ap.init();
        ap.ServerName = server;
        ap.ASServerName = server;
        ap.UserID = "jdoe";
        ap.Domain = "CORP";
        ap.StrPassword = "secret";
        ap.EmailAddress = "jdoe@example.com";
        ap.IsSSL = false;
        ap.ServerClass = serverClass;
        // Each save is asserted, so a failed insert stops the test here instead of showing up
        // later as a missing account.
        assertTrue(ap.save(StartJobsTest.db(), ""));
        SecurityConfig sc = new SecurityConfig();
        sc.init();
        sc.ServerName = server;
        sc.UserID = "jdoe";
        sc.Domain = "CORP";
        sc.DeviceID = "358240051111110";
        // A status of 1 stands for the check already done, as the method's comment says. The
        // ActiveSync test sets it back to 0 so that Save runs the check.
        sc.ActiveSyncStatus = 1;
        assertTrue(sc.save(StartJobsTest.db(), ""));
        return ap;
    }

    static AccountParameters account() {
        StartJobsTest.freshDatabase();
        AccountParameters ap = new AccountParameters();
        ap.init();
        // The account is reloaded from the database into a new object, so callers see what was
        // stored rather than the settings screen's in-memory values.
        assertTrue(ap.reload(StartJobsTest.db()));
        return ap;
    }

    /** Home, Settings button. */
    static PgSettings openSettings() throws Exception {
        NitroidMain main = StartJobsTest.start();
        main.findViewById(R.id.BtnSettings).performClick();
        // Robolectric only records a started activity and does not launch it, so open() builds the
        // activity from the recorded intent.
        return (PgSettings) open(shadowOf(main).getNextStartedActivity());
    }

    /** Starts the activity the intent resolves to in the manifest. */
    static Activity open(Intent intent) throws Exception {
        // The target class is looked up through the package manager from the manifest, so the test
        // follows whatever activity the intent names.
        android.content.pm.ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no activity for " + intent, ri);
        // setup() takes the activity through create, start, resume and visible. Idling afterwards
        // runs anything the activity posted while starting.
        Activity a = Robolectric.buildActivity(Class.forName(ri.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Object parent, int id) {
        // Handles both dialogs and activities, which both look up views by id but share no common
        // type for it.
        return ((TextView) (parent instanceof Dialog ? ((Dialog) parent).findViewById(id) : ((Activity) parent).findViewById(id))).getText().toString();
    }

    /** Idles the main looper until the condition holds, for at most 20 s. */
    static void await(Callable<Boolean> cond) throws Exception {
        // The 20 s deadline stops a condition that never becomes true. Each pass idles the main
        // looper so posted UI work runs, then sleeps 20 ms to let background threads progress.
        long end = System.currentTimeMillis() + 20000;
        while (!cond.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    @Test
    public void tabsShowAndSaveTheStoredAccount() throws Exception {
        storeAccount("mail.example.com", "com.fennolix.exchange.e2003.Exchange2003ServiceProvider");
        PgSettings s = openSettings();
        assertTrue("no quick-configure question for a set-up account", StartJobsTest.shownAlerts().isEmpty());
        assertEquals("CORP\\jdoe", text(s, R.id.txtUserID));
        assertEquals("mail.example.com", text(s, R.id.txtServerName));
        // Position 1 of the connection-mode spinner is what this stored Exchange 2003 account
        // shows.
        assertEquals(1, ((android.widget.Spinner) s.findViewById(R.id.spn_ConnectionMode)).getSelectedItemPosition());
        assertFalse(((CheckBox) s.findViewById(R.id.chkSSL)).isChecked());
        // storeAccount sets no day count, so 3 is the value an initialised account carries.
        assertEquals("3", text(s, R.id.txtNDays));

        type(s, R.id.txtPassword, "newsecret");
        ((CheckBox) s.findViewById(R.id.chkPoll)).setChecked(true);
        type(s, R.id.txtPollInterval, "15");
        type(s, R.id.txtNDays, "7");
        type(s, R.id.txtSignatureLine, "Regards, J.");
        // Editing the connection tab enables its Save. After saving, the advanced tab's Save is
        // still disabled because nothing on that tab changed.
        assertTrue(s.findViewById(R.id.btnConnectionSave).isEnabled());
        s.findViewById(R.id.btnConnectionSave).performClick();
        assertFalse(s.findViewById(R.id.btnAdvancedSave).isEnabled());

        // These checks read what Save wrote to the database, not what the form holds.
        AccountParameters ap = account();
        assertEquals("newsecret", ap.StrPassword);
        assertTrue(ap.IsPollingEnabled);
        assertEquals(15, ap.PollInterval);
        assertEquals(7, ap.MaxDays);
        assertEquals("Regards, J.", ap.MessageSignature);
        assertEquals("mail.example.com", ap.ServerName);
        assertEquals("com.fennolix.exchange.e2003.Exchange2003ServiceProvider", ap.ServerClass);

        // Blank day-count and poll-interval fields are not saved as empty. The form puts 7 back
        // and the stored interval stays 15.
        type(s, R.id.txtNDays, "");
        type(s, R.id.txtPollInterval, "");
        s.findViewById(R.id.btnConnectionSave).performClick();
        assertEquals("7", text(s, R.id.txtNDays));
        assertEquals(15, account().PollInterval);
    }

    @Test
    public void savingKeepsTheSubscriptionUntilTheSignInChanges() throws Exception {
        // A watermark is stored on the account to see whether a later save keeps it or clears it.
        AccountParameters stored = storeAccount("mail.example.com", "com.fennolix.exchange.Exchange2007SP1ServiceProvider");
        stored.LastWaterMark = "wm1";
        assertTrue(stored.save(StartJobsTest.db(), ""));
        PgSettings s = openSettings();
        type(s, R.id.txtSignatureLine, "Regards, J.");
        s.findViewById(R.id.btnConnectionSave).performClick();
        // A save that leaves the sign-in alone keeps the watermark.
        assertEquals("wm1", account().LastWaterMark);

        s = openSettings();
        type(s, R.id.txtPassword, "newsecret");
        s.findViewById(R.id.btnConnectionSave).performClick();
        // Changing the password is a sign-in change, and it clears the watermark.
        assertNull(account().LastWaterMark);
    }

    @Test
    public void activeSyncSetupSavesTheServerClassItFinds() throws Exception {
        ActiveSyncStub server = new ActiveSyncStub("jdoe", "secret", "jdoe@example.com").start();
        try {
            storeAccount(server.getServerName(), "com.fennolix.activesync.ActiveSyncServiceProvider25");
            SecurityConfig sc = SecurityConfig.getConfig(StartJobsTest.db(), "Exchange Mail");
            sc.ActiveSyncStatus = 0; // not checked yet: Save checks it in the background
            assertTrue(sc.save(StartJobsTest.db(), ""));
            PgSettings s = openSettings();
            // Every thread that changes the day-count field is recorded. The loop at the end
            // requires all of them to be the main thread. A Vector is used because the listener
            // may run on another thread while the test thread reads the list.
            final Vector<Thread> writers = new Vector<Thread>();
            ((EditText) s.findViewById(R.id.txtNDays)).addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence t, int a, int b, int c) { writers.add(Thread.currentThread()); }
                public void onTextChanged(CharSequence t, int a, int b, int c) {}
                public void afterTextChanged(Editable e) {}
            });
            s.findViewById(R.id.btnConnectionSave).performClick();
            // The latest dialog right after Save is taken to be the progress dialog of the
            // background check. The test waits until it closes.
            final Dialog progress = ShadowDialog.getLatestDialog();
            await(() -> !progress.isShowing());
            // One more idle runs whatever the finished check posted after closing its dialog.
            ShadowLooper.idleMainLooper();
            // The stored class changes from the one storeAccount wrote to the one the check found
            // on the stub.
            assertEquals("com.fennolix.activesync.ActiveSyncServiceProvider121", account().ServerClass);
            for (Thread t : writers)
                assertEquals("the form is only filled in on the UI thread", Looper.getMainLooper().getThread(), t);
        } finally {
            server.stop();
        }
    }

    @Test
    public void notificationDialogsSetMailAndAppointmentAlerts() throws Exception {
        storeAccount("mail.example.com", "com.fennolix.exchange.e2003.Exchange2003ServiceProvider");
        PgSettings s = openSettings();
        s.findViewById(R.id.btnAdvancedEmailNotifications).performClick();
        Dialog dlg = ShadowDialog.getLatestDialog();
        // For an account just stored, the mail notification dialog opens with the default option
        // selected.
        assertTrue(((RadioButton) dlg.findViewById(R.id.radDefaultNotification)).isChecked());
        ((RadioButton) dlg.findViewById(R.id.radCustomNotification)).setChecked(true);
        ((CheckBox) dlg.findViewById(R.id.chkVibrate)).setChecked(true);
        ((CheckBox) dlg.findViewById(R.id.chkLights)).setChecked(true);
        // OK only closes the dialog. Nothing here is read from the database until the advanced
        // Save further down.
        dlg.findViewById(R.id.btnOK).performClick();
        ShadowLooper.idleMainLooper();

        s.findViewById(R.id.btnAdvancedAppointmentNotifications).performClick();
        dlg = ShadowDialog.getLatestDialog();
        ((RadioButton) dlg.findViewById(R.id.radNoNotification)).setChecked(true);
        assertTrue("OK stays on screen", dlg.findViewById(R.id.btnOK).isShown());
        dlg.findViewById(R.id.btnOK).performClick();
        ShadowLooper.idleMainLooper();
        s.findViewById(R.id.btnAdvancedSave).performClick();

        AccountParameters ap = account();
        // A single advanced Save stores both dialogs' choices, and they are read back as these
        // numeric option values.
        assertEquals(0x24, ap.MailNotificationOptions);
        assertEquals(1, ap.EventNotificationOptions);
    }

    @Test
    public void reminderSettingsSetTheAutoSnooze() throws Exception {
        storeAccount("mail.example.com", "com.fennolix.exchange.e2003.Exchange2003ServiceProvider");
        PgSettings s = openSettings();
        s.findViewById(R.id.btnAdvancedReminderSettings).performClick();
        Dialog dlg = ShadowDialog.getLatestDialog();
        // The repeat interval opens at 5 minutes.
        assertEquals("5", text(dlg, R.id.txtrepeatmins));
        ((EditText) dlg.findViewById(R.id.txtrepeatmins)).setText("10");
        ((CheckBox) dlg.findViewById(R.id.chkBeforeStart)).setChecked(true);
        dlg.findViewById(R.id.btnOK).performClick();
        ShadowLooper.idleMainLooper();
        s.findViewById(R.id.btnAdvancedSave).performClick();
        // Entering 10 with before-start ticked stores -10, so the sign of AutoSnoozeMins carries
        // the before-start choice.
        assertEquals(-10, account().AutoSnoozeMins);
    }

    @Test
    public void peakTimesAreSavedPerDay() throws Exception {
        storeAccount("mail.example.com", "com.fennolix.exchange.e2003.Exchange2003ServiceProvider");
        PgSettings s = openSettings();
        s.findViewById(R.id.btnAdvancedPeakTimes).performClick();
        // Peak Times is a separate activity, built from the intent the button started.
        PeakTimes p = (PeakTimes) open(shadowOf((Activity) s).getNextStartedActivity());
        ((RadioButton) p.findViewById(R.id.rbtnMonday)).setChecked(true);
        ((RadioButton) p.findViewById(R.id.chkRange)).setChecked(true);
        p.findViewById(R.id.btnStartTime).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime sets 7:30, and the positive button confirms it. The chosen time is then
        // written back onto the start-time button as 07:30 AM.
        picker.updateTime(7, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("07:30 AM", text(p, R.id.btnStartTime));
        ((RadioButton) p.findViewById(R.id.rbtnSaturday)).setChecked(true);
        ((RadioButton) p.findViewById(R.id.chkNoPeakHour)).setChecked(true);
        // OK stores the days' choices and finishes the activity.
        p.findViewById(R.id.btnOK).performClick();
        assertTrue(p.isFinishing());

        // loadPeakInfo reloads the per-day settings from the database before getDaySettings reads
        // them. Day 1 is the Monday and day 6 the Saturday chosen above.
        PeakSettings.loadPeakInfo(StartJobsTest.db());
        PeakSettings monday = PeakSettings.getDaySettings(1);
        assertEquals(PeakSettings.TYPE_RANGE, monday.PeakType);
        assertEquals("07:30 AM", PeakSettings.formatTime(monday.StartTime));
        assertEquals(PeakSettings.TYPE_NONE, PeakSettings.getDaySettings(6).PeakType);
    }

    @Test
    public void chooseFoldersChangesWhichFoldersSync() throws Exception {
        storeAccount("mail.example.com", "com.fennolix.exchange.e2003.Exchange2003ServiceProvider");
        // Projects is stored with a sync key and is not yet on the folder list. This lets the test
        // see that choosing it adds it, enables it and clears the key.
        Folder f = new Folder();
        f.FolderID = f.Name = "Projects";
        f.AccountID = "Exchange Mail";
        f.ASSyncKey = "5";
        assertTrue(f.save(StartJobsTest.db(), ""));
        PgSettings s = openSettings();
        android.view.ViewGroup list = (android.view.ViewGroup) s.findViewById(R.id.lytFolderList);
        // The count before choosing is kept because the list already holds whatever other folders
        // the account shows.
        int shown = list.getChildCount();
        s.findViewById(R.id.btnAdvancedChooseFolders).performClick();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog item is found by its label, so the test does not depend on the order of the
        // folders.
        shadowOf(dlg).clickOnItem(java.util.Arrays.asList(shadowOf(dlg).getItems()).indexOf("Projects"));
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(shown + 1, list.getChildCount());
        assertEquals("Projects", ((TextView) list.getChildAt(shown)).getText().toString());
        Folder projects = Folder.getFolderForFolderID(StartJobsTest.db(), "Projects");
        assertTrue(projects.IsEnabled);
        assertEquals("a newly chosen folder syncs from scratch", null, projects.ASSyncKey);
    }

    @Test
    public void clientCertificateIsLoadedAndCleared() throws Exception {
        // a certificate made as a user would with keytool, copied to the SD card
        File store = File.createTempFile("client", ".p12");
        // createTempFile only reserves a unique name. The empty file is removed so keytool can
        // create the keystore under that name.
        store.delete();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        // keytool from the running JDK makes an RSA key pair with subject CN=jdoe in a PKCS12
        // store.
        run(keytool, "-genkeypair", "-alias", "me", "-keyalg", "RSA", "-dname", "CN=jdoe", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "changeit");
        // The device folders may not exist on the build machine. mkdirs records the ones it
        // creates so tearDown can remove them.
        mkdirs(CERT.getParentFile());
        mkdirs(KEYS.getParentFile());
        // Only the exported certificate at CERT is needed, so the temporary store is deleted after
        // export.
        run(keytool, "-exportcert", "-alias", "me", "-keystore", store.getPath(), "-storepass", "changeit", "-file", CERT.getPath());
        store.delete();

        storeAccount("mail.example.com", "com.fennolix.exchange.e2003.Exchange2003ServiceProvider");
        PgSettings s = openSettings();
        s.findViewById(R.id.btnClientCerts).performClick();
        // The neutral button of the certificate dialog loads the certificate from the card. The
        // positive button, used further down, clears the keystore.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog msg = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Loaded 1 certificate(s) from /sdcard/client.cer", shadowOf(msg).getMessage().toString());
        assertTrue(KEYS.exists());
        java.security.KeyStore ks = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType());
        java.io.FileInputStream in = new java.io.FileInputStream(KEYS);
        // The keystore written by the app is opened with the platform's default type and the app's
        // own password.
        ks.load(in, Constants.KEYSTORE_PASSWORD);
        in.close();
        // The loaded certificate is stored under the alias ClientCert0 and keeps the CN=jdoe
        // subject given to keytool.
        assertTrue(((java.security.cert.X509Certificate) ks.getCertificate("ClientCert0")).getSubjectX500Principal().getName().contains("CN=jdoe"));

        s.findViewById(R.id.btnClientCerts).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button removes the keystore file.
        assertFalse(KEYS.exists());
    }

    static void run(String... cmd) throws Exception {
        // Standard error is merged into standard output, so keytool's messages become the
        // assertion message on a non-zero exit. Reading all of the output before waitFor also
        // keeps a full pipe from blocking the process.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
    }

    @Test
    public void backupWipeAndRestoreTheDatabase() throws Exception {
        storeAccount("mail.example.com", "com.fennolix.exchange.e2003.Exchange2003ServiceProvider");
        MailMessage mail = new MailMessage();
        mail.AccountID = "Exchange Mail";
        mail.FolderID = "Inbox";
        mail.Subject = "Keep me";
        mail.ReceivedOn = new Date();
        // This one mail row is the marker followed through backup, wipe and restore.
        assertTrue(mail.save(StartJobsTest.db(), ""));

        // on the device the app's databases folder is /data/data/com.fennolix.nitroid/databases
        java.nio.file.Files.createSymbolicLink(DEVICE_DB_DIR.toPath(), RuntimeEnvironment.getApplication().getDatabasePath("windroid.db").getParentFile().toPath());
        made.add(DEVICE_DB_DIR);
        mkdirs(BACKUP.getParentFile());
        PgSettings s = openSettings();
        menuAndYes(s, R.id.mnuSettingsBackup);
        // Backup runs in the background, and the toast text marks that it has finished.
        await(() -> "Backup Completed".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(BACKUP.exists());

        s = openSettings();
        menuAndYes(s, R.id.mnuSettingsWipe);
        // The wipe is taken as done once its progress dialog closes.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, new MailMessage().getRowCount(StartJobsTest.db(), "1=1"));

        s = openSettings();
        menuAndYes(s, R.id.mnuSettingsRestore);
        await(() -> "Restore Completed".equals(ShadowToast.getTextOfLatestToast()));
        // Only the restored backup can bring the marker row back after the wipe.
        assertEquals(1, new MailMessage().getRowCount(StartJobsTest.db(), "Subject='Keep me'"));
    }

    static void menuAndYes(PgSettings s, int item) {
        // clickMenuItem selects the item as the options menu would. Each of these items asks for
        // confirmation, which the positive button gives.
        shadowOf((Activity) s).clickMenuItem(item);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void oofScreenOpensWithTheServerSettings() throws Exception {
        EwsStubServer server = new EwsStubServer("jdoe", "secret", "jdoe@example.com").start(0);
        try {
            // The stub mailbox gets an enabled out-of-office state and an internal reply before
            // the account is pointed at it.
            server.getMailbox().oofState = "Enabled";
            server.getMailbox().oofInternalReply = "Back on Monday";
            storeAccount(server.getServerName(), "com.fennolix.exchange.Exchange2007SP1ServiceProvider");
            PgSettings s = openSettings();
            // The out-of-office button is visible for this Exchange 2007 server class.
            assertTrue(s.findViewById(R.id.btnAdvancedOOF).getVisibility() == android.view.View.VISIBLE);
            s.findViewById(R.id.btnAdvancedOOF).performClick();
            Oof oof = (Oof) open(shadowOf((Activity) s).getNextStartedActivity());
            // The Oof screen loads the server's settings in the background, so the test waits
            // until the enable radio button is checked.
            await(() -> ((RadioButton) oof.findViewById(R.id.rbtnEnableOOF)).isChecked());
            assertEquals("Back on Monday", text(oof, R.id.txtOOFTextInternal));
            assertTrue(((CheckBox) oof.findViewById(R.id.chkOOFInternal)).isChecked());
        } finally {
            server.stop();
        }
    }
}
