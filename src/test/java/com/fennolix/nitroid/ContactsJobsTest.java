package com.fennolix.nitroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Contacts;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennolix.daemon.ExchangeListenerSvc;
import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.nitroid.settings.ConfigWizard;
import com.fennolix.nitroid.settings.PgSettings;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.stubs.activesync.ActiveSyncStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TabActivityShadow.class)
public class ContactsJobsTest {
    ActiveSyncStub server;

    @Before
    public void setUp() throws Exception {
        BaseServiceProvider.clearDatabaseSettings();
        BaseServiceProvider.clearAccountSettings();
        server = new ActiveSyncStub().start();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        long end = System.currentTimeMillis() + 5000;
        while (StartupReceiver.isThreadRunning() && System.currentTimeMillis() < end)
            Thread.sleep(20);
        BaseServiceProvider.clearDatabaseSettings();
        BaseServiceProvider.clearAccountSettings();
    }

    /** Builds, resumed, the activity that the last startActivity of from asked for. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> next(Activity from) throws Exception {
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        return Robolectric.buildActivity((Class<T>) Class.forName(name), intent).setup();
    }

    static void back(ActivityController<?> c) {
        c.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
    }

    static void waitUntil(java.util.function.BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Home, Settings, Quick Configure: the account on the ActiveSync stand-in (no SSL), then its first refresh. */
    void account() throws Exception {
        Activity main = Robolectric.buildActivity(NitroidMain.class).setup().get();
        main.findViewById(R.id.BtnSettings).performClick();
        PgSettings s = Robolectric.buildActivity(PgSettings.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Quick Configure? Yes
        ShadowLooper.idleMainLooper();
        Intent wi = shadowOf((Activity) s).getNextStartedActivityForResult().intent;
        ConfigWizard w = Robolectric.buildActivity(ConfigWizard.class, new Intent(wi)).setup().get();
        ((EditText) w.findViewById(R.id.txtUserID)).setText("user");
        ((EditText) w.findViewById(R.id.txtEmailAddress)).setText("user@example.com");
        ((EditText) w.findViewById(R.id.txtPassword)).setText("password");
        ((EditText) w.findViewById(R.id.txtServer)).setText(server.getServerName());
        w.findViewById(R.id.btnNext).performClick();
        ((RadioButton) w.findViewById(R.id.rbtnSSLNo)).setChecked(true);
        w.findViewById(R.id.btnNext).performClick();
        ((CheckBox) w.findViewById(R.id.chkSvrType2003)).setChecked(false);
        ((CheckBox) w.findViewById(R.id.chkSvrType2007)).setChecked(false);
        w.findViewById(R.id.btnNext).performClick();
        w.findViewById(R.id.btnNext).performClick();
        waitUntil(() -> text(w, R.id.lbl_config_result).startsWith("SUCCESS"));
        w.findViewById(R.id.btnNext).performClick(); // Close
        shadowOf((Activity) s).receiveResult(wi, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
        sync();
    }

    /** Runs the refresh that the app last asked for, as the system starts its service. */
    static void sync() throws Exception {
        ShadowLooper.idleMainLooper();
        Intent si = null, next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if (next.getComponent().getClassName().equals(ExchangeListenerSvc.class.getName()))
                si = next;
        assertNotNull("no refresh asked for", si);
        Robolectric.buildService(ExchangeListenerSvc.class, si).create().startCommand(0, 1);
        long started = System.currentTimeMillis();
        while (!StartupReceiver.isThreadRunning() && System.currentTimeMillis() - started < 1000)
            Thread.sleep(5);
        waitUntil(() -> !StartupReceiver.isThreadRunning());
    }

    static void newContact(Activity list, String first, String last, String company, String email) throws Exception {
        shadowOf(list).clickMenuItem(R.id.mnuContactNew);
        Activity edit = next(list).get();
        ((EditText) edit.findViewById(R.id.edtFirstName)).setText(first);
        ((EditText) edit.findViewById(R.id.edtLastName)).setText(last);
        ((EditText) edit.findViewById(R.id.edtCompany)).setText(company);
        ((EditText) edit.findViewById(R.id.txtEmail1)).setText(email);
        shadowOf(edit).clickMenuItem(R.id.mnuSaveContact);
        assertTrue(edit.isFinishing());
    }

    static ActivityController<ViewContacts> openContacts() throws Exception {
        Activity main = Robolectric.buildActivity(NitroidMain.class).setup().get();
        main.findViewById(R.id.BtnContacts).performClick();
        return next(main);
    }

    static java.util.List<String> names(Activity list) {
        ListView lst = (ListView) list.findViewById(R.id.lstContacts);
        shadowOf(lst).populateItems();
        java.util.List<String> found = new java.util.ArrayList<String>();
        for (int i = 0; i < lst.getChildCount(); i++) {
            TextView tv = (TextView) lst.getChildAt(i).findViewById(R.id.fullName);
            if (tv != null) found.add(tv.getText().toString());
        }
        return found;
    }

    /** Drags the letter slider to the nth letter and lets go. */
    static void slide(Activity list, int letter) {
        ShadowLooper.idleMainLooper();
        SeekBar seek = (SeekBar) list.findViewById(R.id.seekContact);
        float x = seek.getPaddingLeft() + (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight()) * (letter + 0.2f) / seek.getMax();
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
        sync();
        back(lc);
        System.out.println("LIST " + names(list) + " " + list.getTitle());
        slide(list, 2);
        System.out.println("FILTER " + names(list) + " " + list.getTitle());
        slide(list, 0);
        System.out.println("FILTER0 " + names(list) + " " + list.getTitle());
        shadowOf(list).clickMenuItem(R.id.mnuContactsSearch);
        ((EditText) list.findViewById(R.id.txtContactSearch)).setText("ac");
        System.out.println("SEARCH " + names(list) + " " + list.getTitle());
        list.findViewById(R.id.btnClearSearch).performClick();
        System.out.println("CLEAR " + names(list) + " " + list.getTitle());
    }

    @Test
    public void editWithCroppedPhotoShowAndDelete() throws Exception {
        account();
        ActivityController<ViewContacts> lc = openContacts();
        ViewContacts list = lc.get();
        newContact(list, "Ann", "Archer", "Acme", "ann@example.com");
        sync();
        back(lc);
        ListView lst = (ListView) list.findViewById(R.id.lstContacts);
        shadowOf(lst).populateItems();
        shadowOf(lst).performItemClick(0);
        ActivityController<ShowContact> sc = next(list);
        ShowContact show = sc.get();
        System.out.println("SHOW " + Start.texts(show.getWindow().getDecorView()));
        shadowOf(show).clickMenuItem(R.id.mnuEditContact);
        EditContact edit = ContactsJobsTest.<EditContact>next(show).get();
        System.out.println("EDIT " + Start.texts(edit.getWindow().getDecorView()));
        edit.findViewById(R.id.imgPhoto).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        org.robolectric.shadows.ShadowActivity.IntentForResult cam = shadowOf(edit).getNextStartedActivityForResult();
        System.out.println("CAM " + cam.intent + " " + cam.requestCode);
        Intent shot = new Intent();
        shot.putExtra("data", Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888));
        shadowOf(edit).receiveResult(cam.intent, Activity.RESULT_OK, shot);
        org.robolectric.shadows.ShadowActivity.IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
        System.out.println("CROP " + crop.intent + " " + crop.requestCode);
        CropPhoto cp = Robolectric.buildActivity(CropPhoto.class, new Intent(crop.intent)).setup().get();
        ShadowLooper.idleMainLooper();
        cp.findViewById(R.id.btnZoomIn).performClick();
        cp.findViewById(R.id.btnOK).performClick();
        System.out.println("CROPRES " + shadowOf(cp).getResultCode() + " " + shadowOf(cp).getResultIntent());
        shadowOf(edit).receiveResult(crop.intent, shadowOf(cp).getResultCode(), shadowOf(cp).getResultIntent());
        android.database.Cursor c = BaseServiceProvider.getDatabase(list, true).rawQuery("select _id, FullName, Direction, Operation, Status, length(Photo) from " + new Contact().getTableName(), null);
        while (c.moveToNext()) System.out.println("ROW " + c.getLong(0) + " " + c.getString(1) + " " + c.getInt(2) + " " + c.getInt(3) + " " + c.getInt(4) + " " + c.getInt(5));
        ((EditText) edit.findViewById(R.id.txtMobilePhone)).setText("555 0100");
        shadowOf(edit).clickMenuItem(R.id.mnuSaveContact);
        System.out.println("SAVED " + edit.isFinishing());
        sync();
        System.out.println("SRV " + server.mailbox.items("Contacts"));
        back(lc);
        shadowOf(lst).populateItems();
        shadowOf(lst).performItemClick(0);
        show = ContactsJobsTest.<ShowContact>next(list).get();
        System.out.println("SHOW2 " + Start.texts(show.getWindow().getDecorView()) + " " + ((android.widget.ImageView) show.findViewById(R.id.imgPhoto)).getDrawable());
        lst.showContextMenuForChild(lst.getChildAt(0));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        System.out.println("DEL " + names(list));
        sync();
        System.out.println("SRV2 " + server.mailbox.items("Contacts"));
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
        ListView lst = (ListView) list.findViewById(R.id.lstContacts);
        shadowOf(lst).populateItems();
        lst.showContextMenuForChild(lst.getChildAt(0));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(5);
        ShadowLooper.idleMainLooper();
        for (org.robolectric.shadows.ShadowContentResolver.InsertStatement st : shadowOf(list.getContentResolver()).getInsertStatements())
            System.out.println("INS " + st.getUri() + " " + st.getContentValues());
        shadowOf(list).clickMenuItem(R.id.mnuContactsCopyAll);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Thread.sleep(2000);
        ShadowLooper.idleMainLooper();
        for (org.robolectric.shadows.ShadowContentResolver.InsertStatement st : shadowOf(list.getContentResolver()).getInsertStatements())
            System.out.println("INS2 " + st.getUri() + " " + st.getContentValues());
    }
}
