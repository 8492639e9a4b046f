/*
 * Drives the contacts screens from end to end under Robolectric. Each test sets up an account with
 * account(), adds contacts through the list's menu and pushes them to the ActiveSyncStub server
 * with sync(). It then reopens the list with back(), so the list loads again. next() chains the
 * screens by building whichever activity the previous one last started, and results of screens
 * started for a result are handed back by hand with receiveResult. The server field and the static
 * settings stores are the state the tests share, and tearDown waits for the background sync thread
 * to stop before it clears those stores again.
 */
package com.fennolix.nitroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.provider.Contacts;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennolix.daemon.ExchangeListenerSvc;
import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.nitroid.settings.ConfigWizard;
import com.fennolix.nitroid.settings.PgSettings;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.stubs.activesync.ActiveSyncStub;
import com.fennolix.stubs.activesync.Mailbox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The contact jobs, run from the home screen's Contacts button on contacts entered here. The list
 * shows the contacts the server holds, so entered ones reach it through a refresh against the
 * ActiveSync stand-in, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TabActivityShadow.class)
public class ContactsJobsTest {
    /**
     * A new server is started for each test in setUp and stopped in tearDown. account() gives its
     * server name to the wizard, and the tests read its mailbox to check what a sync sent.
     */
    ActiveSyncStub server;

    @Before
    public void setUp() throws Exception {
        // Both settings stores are cleared before the server starts, so no account or database
        // state from an earlier test carries into this one.
        BaseServiceProvider.clearDatabaseSettings();
        BaseServiceProvider.clearAccountSettings();
        server = new ActiveSyncStub().start();
        Context app = RuntimeEnvironment.getApplication();
        // Set before any activity is built, so anything that later reads the device id gets this
        // fixed value.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // Polls every 20 ms for at most five seconds while a sync thread started by sync() is
        // still running; if it is still running after that, cleanup goes ahead anyway.
        long end = System.currentTimeMillis() + 5000;
        while (StartupReceiver.isThreadRunning() && System.currentTimeMillis() < end)
            Thread.sleep(20);
        // Cleared again only after the wait, so a later test starts without this test's account or
        // database.
        BaseServiceProvider.clearDatabaseSettings();
        BaseServiceProvider.clearAccountSettings();
    }

    /** Builds, resumed, the activity that the last startActivity of from asked for. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> next(Activity from) throws Exception {
        // Idling first runs any work posted to the main thread, so a startActivity queued by a
        // click has been recorded before the queue is read.
        ShadowLooper.idleMainLooper();
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // screen is built once and a second call sees the next one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        // The class comes from resolving the intent through the package manager, so an intent that
        // only matches the manifest works as well as one that names a class. If nothing resolves,
        // resolveActivity returns null and this line throws.
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        // setup() takes the activity through create, start and resume, so the caller gets a
        // resumed screen. The cast to T is unchecked and fails only where the caller uses the
        // result as the wrong type.
        return Robolectric.buildActivity((Class<T>) Class.forName(name), intent).setup();
    }

    static void back(ActivityController<?> c) {
        // The full lifecycle of a screen the user comes back to, so any reload done in onRestart,
        // onStart or onResume runs. The list tests call this after a sync so that the new server
        // rows appear.
        c.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
    }

    static void waitUntil(java.util.function.BooleanSupplier done) throws Exception {
        // Polls done every 20 ms for up to 20 seconds, idling the main looper on each pass so that
        // results posted from background threads reach the views. The assert fails the test once
        // the time is past.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // One last idle after done turns true, which runs whatever was posted during the final
        // pass.
        ShadowLooper.idleMainLooper();
    }

    static String text(Activity a, int id) {
        // The view must be a TextView (an EditText also fits); if the id is missing from the
        // layout, findViewById returns null and this line throws.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Home, Settings, Quick Configure: the account on the ActiveSync stand-in (no SSL), then its first refresh. */
    void account() throws Exception {
        Activity main = Robolectric.buildActivity(NitroidMain.class).setup().get();
        main.findViewById(R.id.BtnSettings).performClick();
        PgSettings s = Robolectric.buildActivity(PgSettings.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Lets the settings screen show its first-run dialog, whose positive button answers yes to
        // Quick Configure.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Quick Configure? Yes
        ShadowLooper.idleMainLooper();
        // The wizard is started for a result. wi is kept as the request key, so the wizard's
        // answer can be handed back to the settings screen at the end.
        Intent wi = shadowOf((Activity) s).getNextStartedActivityForResult().intent;
        // Built from a copy of the request, so wi itself stays unchanged for receiveResult.
        ConfigWizard w = Robolectric.buildActivity(ConfigWizard.class, new Intent(wi)).setup().get();
        ((EditText) w.findViewById(R.id.txtUserID)).setText("user");
        ((EditText) w.findViewById(R.id.txtEmailAddress)).setText("user@example.com");
        ((EditText) w.findViewById(R.id.txtPassword)).setText("password");
        ((EditText) w.findViewById(R.id.txtServer)).setText(server.getServerName());
        // This Next and the ones after it each leave one wizard page, so the fields of a page are
        // set before the Next that leaves it: account details first, then SSL off, then both
        // server-type boxes unticked.
        w.findViewById(R.id.btnNext).performClick();
        ((RadioButton) w.findViewById(R.id.rbtnSSLNo)).setChecked(true);
        w.findViewById(R.id.btnNext).performClick();
        ((CheckBox) w.findViewById(R.id.chkSvrType2003)).setChecked(false);
        ((CheckBox) w.findViewById(R.id.chkSvrType2007)).setChecked(false);
        w.findViewById(R.id.btnNext).performClick();
        // A second Next with nothing set in between, after which the result label is polled.
        w.findViewById(R.id.btnNext).performClick();
        // The configuration check finishes asynchronously against the server, so waitUntil keeps
        // idling until the label starts with SUCCESS or 20 seconds pass.
        waitUntil(() -> text(w, R.id.lbl_config_result).startsWith("SUCCESS"));
        w.findViewById(R.id.btnNext).performClick(); // Close
        // Robolectric does not pass results between activities by itself, so the wizard's result
        // code and intent are given to the settings screen here. The first refresh that sync()
        // then runs is expected to have been asked for at this point.
        shadowOf((Activity) s).receiveResult(wi, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
        sync();
    }

    /** Runs the refresh that the app last asked for, as the system starts its service. */
    static void sync() throws Exception {
        ShadowLooper.idleMainLooper();
        Intent si = null, next;
        // Drains the whole started-service queue of the application and keeps only the last
        // ExchangeListenerSvc intent, so older refresh requests are dropped and only the newest
        // one runs.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if (next.getComponent().getClassName().equals(ExchangeListenerSvc.class.getName()))
                si = next;
        assertNotNull("no refresh asked for", si);
        // Robolectric does not start services itself, so create and startCommand (flags 0, start
        // id 1) stand in for the system.
        Robolectric.buildService(ExchangeListenerSvc.class, si).create().startCommand(0, 1);
        long started = System.currentTimeMillis();
        // Waits up to one second for StartupReceiver to report the work thread running. Without
        // this wait, the check below could see "not running" before the thread begins and return
        // at once.
        while (!StartupReceiver.isThreadRunning() && System.currentTimeMillis() - started < 1000)
            Thread.sleep(5);
        // Then waits up to 20 seconds for that thread to finish.
        waitUntil(() -> !StartupReceiver.isThreadRunning());
    }

    static void newContact(Activity list, String first, String last, String company, String email) throws Exception {
        // The New item on the list's menu opens the edit screen, which next() builds.
        shadowOf(list).clickMenuItem(R.id.mnuContactNew);
        Activity edit = next(list).get();
        ((EditText) edit.findViewById(R.id.edtFirstName)).setText(first);
        ((EditText) edit.findViewById(R.id.edtLastName)).setText(last);
        ((EditText) edit.findViewById(R.id.edtCompany)).setText(company);
        ((EditText) edit.findViewById(R.id.txtEmail1)).setText(email);
        // Saving from the menu finishes the edit screen. A null company passed to setText leaves
        // that field empty. The new contact reaches the server only through a later sync().
        shadowOf(edit).clickMenuItem(R.id.mnuSaveContact);
        assertTrue(edit.isFinishing());
    }

    static ActivityController<ViewContacts> openContacts() throws Exception {
        Activity main = Robolectric.buildActivity(NitroidMain.class).setup().get();
        main.findViewById(R.id.BtnContacts).performClick();
        return next(main);
    }

    static List<String> names(Activity list) {
        ListView lst = (ListView) list.findViewById(R.id.lstContacts);
        // Lays out the adapter's rows as child views, which a Robolectric list does not do on its
        // own, so the loop below has rows to read.
        shadowOf(lst).populateItems();
        List<String> found = new ArrayList<String>();
        for (int i = 0; i < lst.getChildCount(); i++) {
            TextView tv = (TextView) lst.getChildAt(i).findViewById(R.id.fullName);
            // A child without a fullName view is skipped rather than failing the cast.
            if (tv != null) found.add(tv.getText().toString());
        }
        return found;
    }

    static ShowContact open(Activity list) throws Exception {
        ListView lst = (ListView) list.findViewById(R.id.lstContacts);
        shadowOf(lst).populateItems();
        // Always clicks the first row, so it opens the contact that sorts first.
        shadowOf(lst).performItemClick(0);
        return ContactsJobsTest.<ShowContact>next(list).get();
    }

    /** Taps the letter slider, which runs from all (0) through a..z, at the nth letter. */
    static void slide(Activity list, int letter) {
        // Idled first so the bar has been laid out. At zero width, every letter would land on the
        // left padding.
        ShadowLooper.idleMainLooper();
        SeekBar seek = (SeekBar) list.findViewById(R.id.seekContact);
        // x lies at (letter + 0.2)/26 of the track inside the padding, a little past the start of
        // that letter's step. For example, on a 260-pixel track with no padding, letter 2 gives
        // 260 × 2.2 / 26 = 22.
        float x = seek.getPaddingLeft() + (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight()) * (letter + 0.2f) / 26;
        // A down and then an up at the same x, 10 ms apart, make the bar set its progress from x
        // and end the touch as a finished drag.
        seek.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, 5, 0));
        seek.onTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, x, 5, 0));
    }

    @Test
    public void listSearchAndFilter() throws Exception {
        account();
        ActivityController<ViewContacts> lc = openContacts();
        ViewContacts list = lc.get();
        newContact(list, "Ann", "Archer", null, "ann@example.com");
        newContact(list, "Bob", "Baker", null, "bob@example.com");
        newContact(list, "Carl", "Cole", "Acme", "carl@example.com");
        // All three contacts go in one refresh. The list shows the server's contacts, so back() is
        // needed before they appear.
        sync();
        back(lc);
        List<String> all = Arrays.asList("Archer, Ann", "Baker, Bob", "Cole, Carl");
        // Rows read "Last, First" and are sorted by last name.
        assertEquals(all, names(list));
        slide(list, 2);
        // Letter 2 is B, which leaves only Baker, and the title names the letter.
        assertEquals(Arrays.asList("Baker, Bob"), names(list));
        assertEquals("Contacts starting with B", list.getTitle().toString());
        slide(list, 0);
        assertEquals(all, names(list));
        shadowOf(list).clickMenuItem(R.id.mnuContactsSearch);
        ((EditText) list.findViewById(R.id.txtContactSearch)).setText("ac"); // the company
        // "ac" appears in none of the names or addresses, only in Cole's company Acme, so the
        // search is shown to cover the company field.
        assertEquals(Arrays.asList("Cole, Carl"), names(list));
        list.findViewById(R.id.btnClearSearch).performClick();
        // Clearing the search brings back all three rows.
        assertEquals(all, names(list));
    }

    @Test
    public void editWithCroppedPhotoShowAndDelete() throws Exception {
        account();
        ActivityController<ViewContacts> lc = openContacts();
        ViewContacts list = lc.get();
        newContact(list, "Ann", "Archer", "Acme", "ann@example.com");
        sync();
        back(lc);
        ShowContact show = open(list);
        assertEquals(Arrays.asList("Archer, Ann", "Acme", "ann@example.com"), Start.texts(show.getWindow().getDecorView()));

        shadowOf(show).clickMenuItem(R.id.mnuEditContact);
        ActivityController<EditContact> ec = next(show);
        EditContact edit = ec.get();
        // Tapping the photo opens a chooser dialog whose neutral button takes the camera path.
        edit.findViewById(R.id.imgPhoto).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // Camera
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult camera = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera's answer carries a 200×150 bitmap in the data extra, the way an image-capture
        // intent without an output file returns its image.
        Intent shot = new Intent().putExtra("data", Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888));
        // Paused around receiveResult, as Android pauses a screen that has another on top. The
        // result for the camera request then leads to a crop request.
        ec.pause();
        shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, shot);
        ec.resume();
        ShadowActivity.IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
        // Built from a copy, so crop.intent stays as the request key for the result below.
        CropPhoto cropper = Robolectric.buildActivity(CropPhoto.class, new Intent(crop.intent)).setup().get();
        cropper.findViewById(R.id.btnZoomIn).performClick();
        cropper.findViewById(R.id.btnOK).performClick();
        ec.pause();
        // The cropper's result code and intent go back to the edit screen the same way the
        // camera's did.
        shadowOf(edit).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        ec.resume();
        ((EditText) edit.findViewById(R.id.txtMobilePhone)).setText("555 0100");
        shadowOf(edit).clickMenuItem(R.id.mnuSaveContact);
        assertTrue(edit.isFinishing());
        sync();
        // get(0) relies on this being the only contact in this test's fresh mailbox.
        Mailbox.Item onServer = server.mailbox.items("Contacts").get(0);
        // After the save and a sync, the mobile number and a picture reach the server as
        // MobilePhoneNumber and Picture.
        assertEquals("555 0100", onServer.get("MobilePhoneNumber"));
        assertNotNull(onServer.get("Picture"));

        back(lc);
        show = open(list);
        assertTrue(Start.texts(show.getWindow().getDecorView()).contains("555 0100"));
        // The show screen puts the picture into its image view as a bitmap.
        assertTrue(((ImageView) show.findViewById(R.id.imgPhoto)).getDrawable() instanceof BitmapDrawable);

        ListView lst = (ListView) list.findViewById(R.id.lstContacts);
        lst.showContextMenuForChild(lst.getChildAt(0));
        // The item at index 2 of the context menu is Delete, and its confirmation is accepted
        // below.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2); // Open, Edit, Delete, ...
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The row leaves the list at once.
        assertEquals(0, names(list).size());
        sync();
        // The server copy goes only with the next sync.
        assertEquals(0, server.mailbox.items("Contacts").size());
    }

    @Test
    public void editKeepsChangesWhenTheScreenComesBack() throws Exception {
        account();
        ActivityController<ViewContacts> lc = openContacts();
        ViewContacts list = lc.get();
        newContact(list, "Ann", "Archer", "Acme", "ann@example.com");
        sync();
        back(lc);
        ShowContact show = open(list);
        shadowOf(show).clickMenuItem(R.id.mnuEditContact);
        ActivityController<EditContact> ec = next(show);
        EditContact edit = ec.get();
        ((EditText) edit.findViewById(R.id.edtCompany)).setText("Bolt");
        back(ec); // e.g. the screen went off and on
        // The typed company survives the pause and resume and is not overwritten by the stored
        // contact.
        assertEquals("Bolt", text(edit, R.id.edtCompany));
        shadowOf(edit).clickMenuItem(R.id.mnuSaveContact);
        sync();
        // The server keeps the company under CompanyName.
        assertEquals("Bolt", server.mailbox.items("Contacts").get(0).get("CompanyName"));
    }

    @Test
    public void shownContactShowsItsEditOnReturn() throws Exception {
        account();
        ActivityController<ViewContacts> lc = openContacts();
        newContact(lc.get(), "Ann", "Archer", "Acme", "ann@example.com");
        sync();
        back(lc);
        // The same steps as open(), done inline so the show screen's controller is kept for the
        // lifecycle calls below.
        shadowOf((ListView) lc.get().findViewById(R.id.lstContacts)).populateItems();
        shadowOf((ListView) lc.get().findViewById(R.id.lstContacts)).performItemClick(0);
        ActivityController<ShowContact> sc = next(lc.get());
        shadowOf(sc.get()).clickMenuItem(R.id.mnuEditContact);
        EditContact edit = ContactsJobsTest.<EditContact>next(sc.get()).get();
        // Paused and stopped, as it would be under the edit screen, so that back(sc) later
        // restarts it and it shows the contact again.
        sc.pause().stop();
        ((EditText) edit.findViewById(R.id.edtCompany)).setText("Initech");
        shadowOf(edit).clickMenuItem(R.id.mnuSaveContact);
        assertTrue(edit.isFinishing());
        sync();
        back(sc);
        // After the sync and the restart, the show screen lists the new company in place of Acme.
        assertEquals(Arrays.asList("Archer, Ann", "Initech", "ann@example.com"), Start.texts(sc.get().getWindow().getDecorView()));
    }

    @Test
    public void addToPhoneAndCopyAll() throws Exception {
        account();
        ActivityController<ViewContacts> lc = openContacts();
        ViewContacts list = lc.get();
        newContact(list, "Ann", "Archer", "Acme", "ann@example.com");
        newContact(list, "Bob", "Baker", null, "bob@example.com");
        sync();
        back(lc);
        // No contacts provider runs under Robolectric: its content resolver records the inserts (and
        // the "My Contacts" group lookup finds nothing, which ends the add before groups and toast).
        ShadowContentResolver phone = shadowOf(list.getContentResolver());
        ListView lst = (ListView) list.findViewById(R.id.lstContacts);
        shadowOf(lst).populateItems();
        lst.showContextMenuForChild(lst.getChildAt(0));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(5); // ..., Add to phone
        ShadowLooper.idleMainLooper();
        // Exactly two rows for Ann: the person with the full name, then the e-mail row. That row
        // points at person 1, the id the recording resolver gave the first insert.
        assertEquals(Arrays.asList("name=Ann Archer", "person=1 data=ann@example.com kind=1 type=2 isprimary=1"), inserts(phone));
        // The phone-book id from that insert is written back onto the stored contact.
        assertEquals(1, Contact.getContactForEmail(BaseServiceProvider.getDatabase(list, true), "ann@example.com").PhoneBookID);

        // Copy all asks for confirmation, then works behind a progress dialog, and the test waits
        // for that dialog to close.
        shadowOf(list).clickMenuItem(R.id.mnuContactsCopyAll);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Dialog progress = ShadowDialog.getLatestDialog();
        waitUntil(() -> !progress.isShowing());
        assertTrue(inserts(phone).contains("name=Bob Baker"));
        // Bob's person id is read back from the database rather than assumed, so the check does
        // not depend on how many inserts came before.
        assertTrue(inserts(phone).contains("person=" + Contact.getContactForEmail(BaseServiceProvider.getDatabase(list, true), "bob@example.com").PhoneBookID
                + " data=bob@example.com kind=1 type=2 isprimary=1"));
    }

    /** The people and e-mail rows given to the phone's contacts provider. */
    static List<String> inserts(ShadowContentResolver phone) {
        List<String> found = new ArrayList<String>();
        // Only People and ContactMethods rows count. Each row becomes its ContentValues toString
        // form, so the string comparisons depend on the key order that toString gives.
        for (ShadowContentResolver.InsertStatement st : phone.getInsertStatements())
            if (st.getUri().equals(Contacts.People.CONTENT_URI) || st.getUri().equals(Contacts.ContactMethods.CONTENT_URI))
                found.add(st.getContentValues().toString());
        return found;
    }
}
