/*
 * Exercises the home screen's menu jobs under Robolectric. Each test builds NitroidMain with
 * MailJobsData's home(), picks an item with menu(), answers confirmations with yes() and then
 * checks the database, files or settings. MailJobsData.reset() in setUp gives each test fresh
 * data. tearDown clears the database settings, deletes ocr.ap, db.loc and the SD database file,
 * removes the folders and links this class created with the deepest first, and turns logging off.
 * The PIN tests chain the home screen and PINEntry by building the screen it asked for, typing on
 * its pad and handing the result back with receiveResult.
 */
package com.fennolix.nitroid;

import static com.fennolix.nitroid.MailJobsData.db;
import static com.fennolix.nitroid.MailJobsData.home;
import static com.fennolix.nitroid.MailJobsData.menu;
import static com.fennolix.nitroid.MailJobsData.next;
import static com.fennolix.nitroid.MailJobsData.outgoing;
import static com.fennolix.nitroid.MailJobsData.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.libraries.data.DBHelpers;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.LicenseHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The jobs of the home screen's menu, each started from NitroidMain. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TabActivityShadow.class)
public class HomeMenuJobsTest {
    // The app's fixed data folder on the device and the SD card folder moveDB uses.
    static final File APP_DIR = new File("/data/data/com.fennolix.nitroid");
    static final File DEVICE_DB_DIR = new File(APP_DIR, "databases");
    /**
     * The path where the SD-card test expects the moved database to land.
     */
    static final File SD_DB = new File("/sdcard/fennolix/touchdown/database/1/windroid.db");
    /**
     * Folders and links made by a test, in creation order, so tearDown can delete them newest
     * first, children before parents.
     */
    private final List<File> made = new ArrayList<File>();

    @Before
    public void setUp() {
        MailJobsData.reset();
    }

    @After
    public void tearDown() throws Exception {
        BaseServiceProvider.clearDatabaseSettings();
        // Deleted whether or not the test made them; delete() on a missing file only returns
        // false.
        new File(APP_DIR, "ocr.ap").delete();
        new File(APP_DIR, "db.loc").delete();
        SD_DB.delete();
        for (int i = made.size() - 1; i >= 0; i--)
            made.get(i).delete();
        // Turned off so that a test which left logging on does not carry it into the next one.
        CallLogger.DisableLogging();
    }

    private void mkdirs(File dir) {
        // Stops at the first folder that already exists. Only folders made here are recorded, so
        // tearDown never removes one that was there before.
        if (dir.exists())
            return;
        mkdirs(dir.getParentFile());
        dir.mkdir();
        made.add(dir);
    }

    private static MailMessage reload(MailMessage m) {
        // Reads the row again by id; the tests take a null result as a deleted message.
        return MailMessage.getMessageForID(db(), m._id);
    }

    @Test
    public void outgoingQueueDialogResendsCleansAndOpensDraft() throws Exception {
        MailMessage failed = outgoing("Failed one", MailMessage.MSG_STATUS_ERROR);
        MailMessage draft = outgoing("My draft", MailMessage.MSG_STATUS_DRAFT);
        NitroidMain main = home();

        menu(main, R.id.mnuOutbound);
        DlgQueueManager dlg = (DlgQueueManager) ShadowDialog.getLatestDialog();
        ListView lst = (ListView) dlg.findViewById(R.id.lstQueue);
        // Both the failed mail and the draft are listed, with the failed one first and its status
        // shown as Error.
        assertEquals(2, lst.getAdapter().getCount());
        View row = lst.getAdapter().getView(0, null, lst);
        assertEquals("Failed one", ((TextView) row.findViewById(R.id.fullName)).getText().toString());
        assertEquals("Error", ((TextView) row.findViewById(R.id.emailAddress)).getText().toString());

        // Send all: the failed mail is queued again and a refresh is asked for.
        dlg.findViewById(R.id.btnSendAll).performClick();
        ShadowLooper.idleMainLooper();
        // The confirmation is shown once the looper runs, and yes() accepts it.
        yes();
        assertEquals(MailMessage.MSG_STATUS_QUEUED, reload(failed).Status);
        // A service start from the home screen shows that a refresh was asked for.
        assertNotNull(shadowOf(main).getNextStartedService());

        // Picking the draft opens it in compose. (A new home screen: Robolectric prepares a
        // managed dialog only the first time it shows it, Android on every show.)
        main = home();
        menu(main, R.id.mnuOutbound);
        dlg = (DlgQueueManager) ShadowDialog.getLatestDialog();
        lst = (ListView) dlg.findViewById(R.id.lstQueue);
        // Only the draft is left, because the failed mail is now queued and no longer listed.
        assertEquals(1, lst.getAdapter().getCount());
        // Clicking position 0 with a null view opens the draft in compose.
        lst.performItemClick(null, 0, 0);
        ComposeMessage compose = next(main);
        assertEquals("My draft", ((EditText) compose.findViewById(R.id.edtSubject)).getText().toString());

        // Clear: the queued mail goes, the draft stays.
        menu(main, R.id.mnuOutbound);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnClear).performClick();
        ShadowLooper.idleMainLooper();
        yes();
        // Clear removes the queued mail but leaves the draft.
        assertNull(reload(failed));
        assertNotNull(reload(draft));
    }

    @Test
    public void cleanUpQueueKeepsReceivedMailAndDrafts() throws Exception {
        MailMessage queued = outgoing("Queued", MailMessage.MSG_STATUS_QUEUED);
        MailMessage draft = outgoing("Draft", MailMessage.MSG_STATUS_DRAFT);
        MailMessage inbox = MailJobsData.mail("inbox", "Hello", "Bob <bob@example.com>", 5);
        NitroidMain main = home();

        menu(main, R.id.mnuCleanupQueue);
        yes();
        // Only the queued mail goes; the draft and the received inbox mail stay.
        assertNull(reload(queued));
        assertNotNull(reload(draft));
        assertNotNull(reload(inbox));
    }

    @Test
    public void databaseMovesToSdCardAndBack() throws Exception {
        // On the device the database folder is the app's databases folder.
        File realDir = RuntimeEnvironment.getApplication().getDatabasePath("windroid.db").getParentFile();
        MailMessage mail = MailJobsData.mail("inbox", "Kept", "Bob <bob@example.com>", 5);
        // Links the fixed device path to the real Robolectric database folder, so both paths name
        // the same file. The link is recorded, so tearDown removes it.
        Files.createSymbolicLink(DEVICE_DB_DIR.toPath(), realDir.toPath());
        made.add(DEVICE_DB_DIR);
        // Creates the SD folder chain and records each folder it adds.
        mkdirs(SD_DB.getParentFile());
        NitroidMain main = home();

        menu(main, R.id.mnuDBLocation);
        assertEquals("Move Database to SD Card?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        yes();
        assertTrue(SD_DB.isFile());
        // After yes, the file exists only on the SD path, the stored location names the SD folder
        // and the mail still loads from there.
        assertFalse(new File(DEVICE_DB_DIR, "windroid.db").exists());
        assertEquals(SD_DB.getParent(), DBHelpers.getCurrentDatabaseLocation());
        assertEquals("Kept", reload(mail).Subject);

        menu(main, R.id.mnuDBLocation);
        // The title now offers the move back, so the menu item follows the current location.
        assertEquals("Move Database to Device ?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        yes();
        assertFalse(SD_DB.exists());
        // A null location means the database is back in the device folder.
        assertNull(DBHelpers.getCurrentDatabaseLocation());
        assertEquals("Kept", reload(mail).Subject);
    }

    private static void typePin(PINEntry pin, String digits) {
        TableLayout pad = (TableLayout) pin.findViewById(R.id.tablePINPad);
        // For each digit, scans the pad rows from the second one and clicks every Button whose
        // text is that digit. The third child of row 0 is then clicked, after which answerPin
        // expects the screen to finish.
        for (char c : digits.toCharArray())
            for (int r = 1; r < pad.getChildCount(); r++) {
                TableRow row = (TableRow) pad.getChildAt(r);
                for (int i = 0; i < row.getChildCount(); i++)
                    if (row.getChildAt(i) instanceof Button && ((Button) row.getChildAt(i)).getText().toString().equals("" + c))
                        row.getChildAt(i).performClick();
            }
        ((TableRow) pad.getChildAt(0)).getChildAt(2).performClick();
    }

    /** Takes the PIN screen that from asked for, types the digits and gives its answer back. */
    private static PINEntry answerPin(Activity from, String digits) throws Exception {
        ShadowLooper.idleMainLooper();
        // peek leaves the request on the queue so next() can still take it, while its intent is
        // kept as the key for receiveResult.
        Intent request = shadowOf(from).peekNextStartedActivityForResult().intent;
        PINEntry pin = next(from);
        typePin(pin, digits);
        assertTrue(pin.isFinishing());
        // The PIN screen's code and intent go back to the home screen by hand, as Robolectric does
        // not pass them itself.
        shadowOf(from).receiveResult(request, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
        return pin;
    }

    @Test
    public void changePinStoresTheNewPin() throws Exception {
        SecurityConfig sc = new SecurityConfig();
        sc.init();
        sc.DevicePasswordEnabled = true;
        sc.MinDevicePasswordLength = 4;
        sc.MaxInactivityTimeDeviceLock = 5;
        // Saving a policy that requires a device password of at least four characters makes the
        // home screen ask for a PIN as it opens.
        sc.save(db(), "");
        NitroidMain main = home();
        // The policy asks for a PIN as the app opens.
        answerPin(main, "1234");
        Menu items = new RoboMenu(main);
        // A fresh RoboMenu, filled by onCreateOptionsMenu, shows that the Change PIN item is
        // enabled once a PIN is set.
        main.onCreateOptionsMenu(items);
        assertTrue(items.findItem(R.id.mnuChangePIN).isEnabled());

        menu(main, R.id.mnuChangePIN);
        PINEntry pin = answerPin(main, "9876");
        assertEquals("Create/Change your PIN", ((TextView) pin.findViewById(R.id.lblPIN)).getText().toString());
        // The new PIN is stored in the Exchange Mail configuration, and the home screen stays
        // open.
        assertEquals("9876", SecurityConfig.getConfig(db(), "Exchange Mail").PINIfRequired);
        assertFalse(main.isFinishing());
    }

    @Test
    public void wrongPinAsksAgain() throws Exception {
        SecurityConfig sc = new SecurityConfig();
        sc.init();
        sc.DevicePasswordEnabled = true;
        sc.MinDevicePasswordLength = 4;
        sc.MaxInactivityTimeDeviceLock = 5;
        sc.PINIfRequired = "1234";
        sc.save(db(), "");
        NitroidMain main = home();
        // 9999 does not match the stored 1234, so the home screen asks again.
        answerPin(main, "9999");
        PINEntry again = answerPin(main, "1234");
        // The second request carries PIN_ACTION 2, and answering it with the right PIN leaves the
        // home screen open.
        assertEquals(2L, again.getIntent().getLongExtra("windroid.extra.PIN_ACTION", 0));
        assertFalse(main.isFinishing());
    }

    @Test
    public void diagnosticsShowsTheLogAndSwitchesLogging() throws Exception {
        NitroidMain main = home();
        menu(main, R.id.mnuDiagnostics);
        Diagnostics diag = next(main);
        CheckBox chk = (CheckBox) diag.findViewById(R.id.chkLogNext);
        assertFalse(chk.isChecked());
        // Logging starts switched off, yet the log body already holds the database check text.
        assertTrue(((EditText) diag.findViewById(R.id.edtLogBody)).getText().toString().contains("Checking Database"));

        chk.performClick();
        // Ticking the box turns logging on at once, so the next Diagnostics screen shows the line
        // logged afterwards.
        assertTrue(CallLogger.isEnabled());
        CallLogger.Log("logged while enabled");
        menu(main, R.id.mnuDiagnostics);
        diag = next(main);
        assertTrue(((EditText) diag.findViewById(R.id.edtLogBody)).getText().toString().contains("logged while enabled"));

        chk = (CheckBox) diag.findViewById(R.id.chkLogNext);
        assertTrue(chk.isChecked());
        chk.performClick();
        // Unticking turns it off again, and getCurrentLog then holds neither test line.
        assertFalse(CallLogger.isEnabled());
        CallLogger.Log("logged while disabled");
        assertFalse(CallLogger.getCurrentLog().contains("logged while"));
    }

    @Test
    public void aboutShowsVersionAndLicence() throws Exception {
        NitroidMain main = home();
        menu(main, R.id.mnuAbout);
        ShowAbout about = next(main);
        // The version text and the trial notice are read from the About screen, and the purchase
        // text must match LicenseHelpers.
        assertEquals("Version : 3.3", ((TextView) about.findViewById(R.id.txtVersionInfo)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.txtLicenseInfo)).getText().toString().startsWith("Trial version: "));
        assertEquals(LicenseHelpers.getPurchaseLocationMessage(), ((TextView) about.findViewById(R.id.txtPurchaseLink)).getText().toString());
    }

    @Test
    public void activationRefusesAKeyThatIsNotValid() throws Exception {
        // An installation whose trial has run out: the home screen offers activation.
        AccountParameters ap = new AccountParameters();
        ap.init();
        // 30 × 24 × 3600 × 1000 = 2,592,000,000 ms, thirty days back. The 30L keeps the product in
        // long, because it would overflow an int.
        ap.InstallationDate = new java.util.Date(System.currentTimeMillis() - 30L * 24 * 3600 * 1000);
        ap.save(db(), "");
        try {
            NitroidMain main = home();
            main.findViewById(R.id.BtnSendEmail).performClick();
            ActivateLicense act = next(main);
            ((RadioButton) act.findViewById(R.id.rbnSerial)).setChecked(true);
            assertEquals(View.VISIBLE, act.findViewById(R.id.llaySerial).getVisibility());
            ((EditText) act.findViewById(R.id.txtLicenseKey)).setText("ABCD-1234-EFGH");
            act.findViewById(R.id.btnGo).performClick();
            // An invalid key leaves the activation screen open.
            assertFalse(act.isFinishing());
            BaseServiceProvider.clearAccountSettings();
            // The cached account settings are cleared so that getAccountInfo reads the stored row,
            // whose LicenseKey is still null.
            assertNull(BaseServiceProvider.getAccountInfo(main, "Exchange Mail").LicenseKey);
        } finally {
            // Back to the unchecked state of a fresh start, so later tests read their own install.
            java.lang.reflect.Field f = LicenseHelpers.class.getDeclaredField("mTrialStart");
            f.setAccessible(true);
            // mTrialStart is static, so setLong takes a null target; getDeclaredField with
            // setAccessible reaches it whatever its access.
            f.setLong(null, -1);
        }
    }
}
