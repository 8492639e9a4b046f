/*
 * Checks the Outlook-over-USB account end to end under Robolectric. Each test saves an account
 * whose ServerClass is OutLookServiceProviderUSB, writes Outlook-style XML exports into a fixed
 * inbound folder, then opens NitroidMain and picks Refresh from its menu. The test then looks for
 * the imported items on the main screen and in the contacts and tasks screens. setUp records which
 * folders of the inbound path it will have to create, and tearDown deletes the files and only
 * those folders.
 */
package com.fennolix.outlook.usb;

import static com.fennolix.exchange.e2003.WebDavJobsTest.open;
import static com.fennolix.exchange.e2003.WebDavJobsTest.refresh;
import static com.fennolix.exchange.e2003.WebDavJobsTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.nitroid.NitroidMain;
import com.fennolix.nitroid.R;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Outlook-over-USB account: a refresh imports the files Outlook left in the inbound folder. */
@RunWith(RobolectricTestRunner.class)
public class UsbJobsTest {

    /**
     * The path is fixed, and write creates it on demand.
     */
    private static final File INBOUND = new File("/sdcard/fennolix/touchdown/outlooksync/inbound");
    private static final String[] FILES = { "contacts.xml", "calendar.xml", "tasks.xml" };
    /** The topmost folder of INBOUND's path that was not there before the test, if any. */
    private File made;

    @Before
    public void setUp() {
        // Walks up while the folder is missing, so made ends at the highest missing folder. If
        // INBOUND already exists, made stays null. Example: with /sdcard/fennolix present but its
        // touchdown folder absent, made is that touchdown folder.
        for (File f = INBOUND; f != null && !f.exists(); f = f.getParentFile())
            made = f;
    }

    @After
    public void tearDown() {
        for (String name : FILES)
            new File(INBOUND, name).delete();
        // Deletes INBOUND and then its parents, stopping once made itself is deleted or a delete
        // fails. The loop has an empty body. The made != null test comes first, so folders that
        // were there before the test are never touched.
        for (File f = INBOUND; made != null && f.delete() && !f.equals(made); f = f.getParentFile())
            ;
        BaseServiceProvider.clearAccountSettings();
        BaseServiceProvider.clearDatabaseSettings();
    }

    @Test
    public void refreshImportsTheInboundFiles() throws Exception {
        AccountParameters ap = new AccountParameters();
        ap.init();
        ap.ServerClass = OutLookServiceProviderUSB.class.getName(); // nothing in the app offers this mode
        // The account is saved before NitroidMain is built, so the activity starts with this
        // account in place.
        ap.save(BaseServiceProvider.getDatabase(RuntimeEnvironment.getApplication(), false), "");

        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        // Uses today's date at 12:00, keeping the current seconds, with the end 1800000 ms (30
        // minutes) later. Example: run at 09:41:27, start is 12:00:27 and end is 12:30:27, both in
        // dd/MM/yyyy HH:mm:ss.
        String start = f.format(noon.getTime()), end = f.format(noon.getTime().getTime() + 1800000L);
        // Attribute values are percent-encoded (%20 is a space, %40 is @, %2B is +). The
        // assertions look for the decoded text, such as "Ann Lee".
        write(FILES[0], "<Contacts clearAll=\"1\"><Person id=\"c1\" fname=\"Ann\" lname=\"Lee\" mi=\"\" displayname=\"Ann%20Lee\" notes=\"\">"
                + "<Phone type=\"2\" number=\"%2B44%20700%20900\"/><Org type=\"1\" company=\"Acme\" title=\"Buyer\"/>"
                + "<Method kind=\"1\" type=\"3\" data=\"ann%40example.com\"/></Person></Contacts>");
        write(FILES[1], "<Calendar><Event id=\"e1\" subject=\"Stand-up\" body=\"\" start=\"" + start + "\" end=\"" + end
                + "\" remindermins=\"15\" reminderset=\"1\" organizer=\"\" required=\"\" optional=\"\" resources=\"\"/></Calendar>");
        write(FILES[2], "<Tasks><Task id=\"t1\" subject=\"Pay%20the%20invoice\" body=\"\" start=\"" + start + "\" due=\"" + end
                + "\" reminderat=\"\" reminderset=\"0\" completedat=\"\" percent=\"0\" importance=\"1\" sensitivity=\"0\" iscomplete=\"0\" status=\"0\"/></Tasks>");

        Activity main = Robolectric.buildActivity(NitroidMain.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.mnuRefresh);
        refresh();
        assertEquals(0, INBOUND.list().length); // each file is taken once
        assertTrue(shows(Robolectric.buildActivity(NitroidMain.class).setup().get(), "Stand-up"));
        main.findViewById(R.id.BtnContacts).performClick();
        // getNextStartedActivity returns the intent that the button click started, which open
        // turns into a screen to search.
        assertTrue(shows(open(shadowOf(main).getNextStartedActivity()), "Ann Lee"));
        main.findViewById(R.id.BtnTasks).performClick();
        assertTrue(shows(open(shadowOf(main).getNextStartedActivity()), "Pay the invoice"));
    }

    /** A task with no reminder or completion date is imported all the same. */
    @Test
    public void taskWithoutOptionalDatesIsImported() throws Exception {
        AccountParameters ap = new AccountParameters();
        ap.init();
        ap.ServerClass = OutLookServiceProviderUSB.class.getName();
        ap.save(BaseServiceProvider.getDatabase(RuntimeEnvironment.getApplication(), false), "");
        // This task has no start, due, reminderat or completedat attribute.
        write(FILES[2], "<Tasks><Task id=\"t2\" subject=\"Call%20Bob\" body=\"\" reminderset=\"0\" percent=\"0\""
                + " importance=\"1\" sensitivity=\"0\" iscomplete=\"0\" status=\"0\"/></Tasks>");

        Activity main = Robolectric.buildActivity(NitroidMain.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.mnuRefresh);
        refresh();
        main.findViewById(R.id.BtnTasks).performClick();
        assertTrue(shows(open(shadowOf(main).getNextStartedActivity()), "Call Bob"));
    }

    /**
     * mkdirs does nothing when the folder exists. Files.write replaces any earlier file of the
     * same name.
     */
    private void write(String name, String xml) throws Exception {
        INBOUND.mkdirs();
        Files.write(new File(INBOUND, name).toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }
}
