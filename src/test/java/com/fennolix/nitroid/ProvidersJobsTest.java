/*
 * Queries the app's content providers through the application's content resolver and checks the
 * returned rows against records saved straight into the database. setUp clears the static database
 * and account settings and opens the database. It then saves an account, a mail, a contact, a
 * folder, an event, a task and a category, and records the current time in now so that tests can
 * build time ranges around the event. The first helper runs a query, asserts the row count and
 * returns one column of the first row. The tests cover the mail, contact, event and task provider,
 * the calendar export provider with its time ranges, a folder-view provider, and a generic table
 * provider that works from a registered column map.
 */
package com.fennolix.nitroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.EditText;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.CategoryInfo;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.Task;
import com.fennolix.libraries.data.TouchDownContentProvider;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.time.Instant;
import java.time.ZoneId;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProvidersJobsTest {

    /**
     * Base content URIs; each test appends a path such as emails or calendars to select what is
     * queried.
     */
    private static final String WINDROID = "content://com.fennolix.dataproviders.WindroidDataProvider/";
    private static final String EXT = "content://com.fennolix.dataproviders.TouchDownExt/";

    private ContentResolver resolver;
    /**
     * Set once in setUp so that the saved dates and every test's query range share one reference
     * time.
     */
    private long now;

    @Before
    public void setUp() {
        // The app keeps database handles and account in statics across tests.
        BaseServiceProvider.clearDatabaseSettings();
        BaseServiceProvider.clearAccountSettings();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        SQLiteDatabase db = BaseServiceProvider.getDatabase(RuntimeEnvironment.getApplication(), false);
        AccountParameters ap = new AccountParameters();
        ap.init();
        ap.save(db, "");
        now = System.currentTimeMillis();
        MailMessage msg = new MailMessage();
        msg.Subject = "Quarterly figures";
        msg.StrFrom = "ann@example.com";
        // Dated one minute before now, so descending ReceivedOn order and any recent-mail window
        // include it.
        msg.ReceivedOn = new Date(now - 60000);
        msg.Direction = MailMessage.MSG_DIRECTION_IN;
        msg.save(db, "");
        Contact cnt = new Contact();
        cnt.FullName = "Ann Lee";
        cnt.Email1 = "ann@example.com";
        cnt.Direction = 1;
        cnt.save(db, "");
        // The event below refers to this folder through FolderID cal1.
        Folder fld = new Folder();
        fld.Name = "Calendar";
        fld.FolderID = "cal1";
        fld.ASFolderType = "8";
        fld.IsEnabled = true;
        fld.save(db, "");
        Event evt = new Event();
        evt.Subject = "Board meeting";
        evt.Location = "Room 4";
        evt.FolderID = "cal1";
        // The event runs from one to two hours after now, inside the one-day-either-side ranges
        // that the tests query.
        evt.StartDateTime = new Date(now + 3600000);
        evt.EndDateTime = new Date(now + 7200000);
        evt.Status = Event.EVT_STATUS_RECEIVED;
        evt.save(db, "");
        Task tsk = new Task();
        tsk.Subject = "File report";
        tsk.Direction = Task.TASK_DIRECTION_IN;
        tsk.save(db, "");
        CategoryInfo cat = new CategoryInfo();
        cat.CatName = "Work";
        cat.save(db, "");
    }

    /** The first row's column of a query, after checking the row count. */
    private String first(String uri, String[] projection, String sort, int rows, String column) {
        // Selection and its arguments are null, so only the URI path, the projection and the sort
        // string limit the rows.
        Cursor c = resolver.query(Uri.parse(uri), projection, null, null, sort);
        assertNotNull(uri, c);
        try {
            assertEquals(uri, rows, c.getCount());
            // The result of moveToFirst is not checked; the count assertion before it has already
            // required rows to be present.
            c.moveToFirst();
            return c.getString(c.getColumnIndexOrThrow(column));
        } finally {
            c.close();
        }
    }

    @Test
    public void windroidProviderAnswersEmailsContactsEventsTasks() {
        // As the mail list pages: the row limit rides on the sort order.
        String id = first(WINDROID + "emails", new String[] { "_id", "Subject" }, "ReceivedOn DESC LIMIT 50", 1, "_id");
        // The _id from the list query is appended to the path to fetch that one mail.
        assertEquals("Quarterly figures", first(WINDROID + "emails/" + id, new String[] { "Subject" }, null, 1, "Subject"));
        assertEquals("Ann Lee", first(WINDROID + "contacts", new String[] { "FullName" }, "FullName ASC LIMIT 50", 1, "FullName"));
        assertEquals("Room 4", first(WINDROID + "events", new String[] { "Location" }, null, 1, "Location"));
        assertEquals("File report", first(WINDROID + "tasks", new String[] { "Subject" }, null, 1, "Subject"));
        // The folders path yields a null cursor rather than an empty one.
        assertNull(resolver.query(Uri.parse(WINDROID + "folders"), null, null, null, null));
    }

    @Test
    public void externalProviderExportsCalendarsEventsCategoriesTasks() {
        // The calendar row's url column holds a URI that, with a start and end appended, lists the
        // events of that calendar.
        String calendar = first(EXT + "calendars", null, null, 1, "url");
        // Start and end are epoch milliseconds one day either side of now; for example, now =
        // 100000000 gives /13600000/186400000.
        String range = "/" + (now - 86400000) + "/" + (now + 86400000);
        assertEquals("Board meeting", first(calendar + range, null, null, 1, "title"));
        assertEquals("Board meeting", first(EXT + "allevents" + range, null, null, 1, "title"));
        assertEquals("Work", first(EXT + "categories", null, null, 1, "name"));
        assertEquals("File report", first(EXT + "alltasks", null, null, 1, "name"));
    }

    @Test
    public void calendarUrlListsAnEventMadeInTheCalendar() throws Exception {
        // Creates an event through the screens: the main screen's calendar button, the new-event
        // menu item, then the editor's create button with only a title entered.
        Activity main = Robolectric.buildActivity(NitroidMain.class).setup().get();
        main.findViewById(R.id.BtnCalendar).performClick();
        Activity cal = TasksJobsTest.next(main).get();
        shadowOf(cal).clickMenuItem(R.id.mnuCalendarNewEvent);
        Activity edit = TasksJobsTest.next(cal).get();
        ((EditText) edit.findViewById(R.id.edtTitle)).setText("Budget review");
        edit.findViewById(R.id.btnCreate).performClick();
        String range = "/" + (now - 86400000) + "/" + (now + 86400000);
        // Expects two rows, the event saved in setUp and the new one, with the new event's title
        // in the first row.
        assertEquals("Budget review", first(first(EXT + "calendars", null, null, 1, "url") + range, null, null, 2, "title"));
    }

    @Test
    public void exportedEventDaysAreLocalDays() {
        TimeZone saved = TimeZone.getDefault();
        // The default zone is set to one 12 to 13 hours ahead of UTC, so the local date differs
        // from the UTC date for part of each day; finally restores the saved zone so later tests
        // are unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Auckland"));
        try {
            // Julian day 2440588 is 1970-01-01.
            long localDay = Instant.ofEpochMilli(now + 3600000).atZone(ZoneId.of("Pacific/Auckland")).toLocalDate().toEpochDay() + 2440588;
            String range = "/" + (now - 86400000) + "/" + (now + 86400000);
            assertEquals(String.valueOf(localDay), first(EXT + "allevents" + range, null, null, 1, "startDay"));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void folderViewProviderListsEmailsAsLiveFolder() {
        // The cursor's intent column is a viewmessage URI built from the provider's emails path
        // and the row's _id, which the test rebuilds to compare.
        Cursor c = resolver.query(Uri.parse("content://com.fennolix.droid20.dataproviders.FolderViewProvider/emails"), null, null, null, null);
        c.moveToFirst();
        assertEquals("Quarterly figures", c.getString(c.getColumnIndexOrThrow("name")));
        assertEquals("com.fennolix.nitroid:drawable/unread_email", c.getString(c.getColumnIndexOrThrow("icon_resource")));
        assertEquals("viewmessage://com.fennolix.droid20.dataproviders.FolderViewProvider/emails/"
                + c.getLong(c.getColumnIndexOrThrow("_id")), c.getString(c.getColumnIndexOrThrow("intent")));
        c.close();
    }

    @Test
    public void touchDownProviderStoresRowsOfRegisteredTables() {
        // As ContentDBBase does: the table registers its columns, then goes through the resolver.
        Task tsk = new Task();
        // The table's columns are registered under code 4000 before any resolver call, so the
        // provider knows the table when the insert arrives.
        TouchDownContentProvider.updateProjectionMap(4000, tsk.getTableName(), tsk.getColumnNamesExt());
        Uri table = Uri.parse("content://com.fennolix.droid20.dataproviders.TouchDownContentProvider/" + tsk.getTableName() + "/");
        String[] subject = { "Subject" };
        ContentValues values = new ContentValues();
        values.put("Subject", "Call Bob");
        resolver.insert(table, values);
        values.put("Subject", "Call Bob back");
        // The where clause matches only the inserted row by its old subject, so exactly one row
        // changes.
        assertEquals(1, resolver.update(table, values, "Subject=?", new String[] { "Call Bob" }));
        // Two rows exist now, the task from setUp and the insert; sorting by _id descending puts
        // the insert first.
        assertEquals("Call Bob back", first(table + "", subject, "_id DESC", 2, "Subject"));
        assertEquals(1, resolver.delete(table, "Subject=?", new String[] { "Call Bob back" }));
        // After the delete, only the task saved in setUp remains.
        assertEquals("File report", first(table + "", subject, null, 1, "Subject"));
    }
}
