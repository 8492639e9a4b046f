/*
 * Runs the app's screens end to end under Robolectric against a local WebDAV stub server, whose
 * DavStore each test fills with users, mail, events, contacts and tasks. Each test then checks the
 * app's database, what a screen shows, or what reached the store. setUp starts a fresh server
 * holding user jdoe and clears the app's static account state; tearDown stops the server and
 * undoes the files and static flags a test may leave. Most tests call configure first, which sets
 * up the account in Settings and runs one refresh. refresh and drainRefreshes run the queued
 * listener service and join its thread, so a change made on a screen reaches the store before the
 * next assertion. open builds whatever activity an intent resolves to, and waitFor polls a
 * condition while idling the main looper; every screen step is built on these two.
 */
package com.fennolix.exchange.e2003;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennolix.choosers.file.FileChoiceItem;
import com.fennolix.daemon.ExchangeListenerSvc;
import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.AttachmentInfo;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.Task;
import com.fennolix.nitroid.AddAttachments;
import com.fennolix.nitroid.DlgEZConfig;
import com.fennolix.nitroid.FilePicker;
import com.fennolix.nitroid.NitroidMain;
import com.fennolix.nitroid.Start;
import com.fennolix.nitroid.TabActivityShadow;
import com.fennolix.nitroid.ViewEmail;
import com.fennolix.nitroid.ViewMessage;
import com.fennolix.nitroid.R;
import com.fennolix.nitroid.ServerSearch;
import com.fennolix.nitroid.calendar.Availability;
import com.fennolix.nitroid.calendar.FreeBusyView;
import com.fennolix.nitroid.helpers.FakeX509TrustManager;
import com.fennolix.nitroid.helpers.FreeBusyData;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.stubs.webdav.DavStore;
import com.fennolix.stubs.webdav.DavStore.Resource;
import com.fennolix.stubs.webdav.WebDavStubServer;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The Exchange 2003 (WebDAV) jobs, each done from the start against the WebDAV stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TabActivityShadow.class)
public class WebDavJobsTest {

    /**
     * JUnit creates this folder fresh for each test and deletes it afterwards; it holds the
     * generated key store and the files attached in Compose.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The https tests replace this with a server built over the same store; tearDown stops
     * whichever server is current.
     */
    private WebDavStubServer stub;
    /** An attachment the test downloads into the app's cache on the SD card. */
    private File downloaded;
    /** The server certificate the https test saves, and whether the app's key store was there before. */
    private File trustFile;
    /**
     * JUnit constructs a new instance for each test before setUp runs, so this records whether the
     * key store existed before the test could touch it; tearDown deletes the key store only when
     * it did not.
     */
    private final boolean hadKeys = new File("/data/data/com.fennolix.nitroid/trusted.keys").exists();
    /**
     * The https tests pass this store to their new server, so the user added in setUp is still
     * there after the switch.
     */
    private DavStore store;

    @Before
    public void setUp() throws Exception {
        // Account settings and ViewEmail's selection IDs are static and outlive a test in the same
        // process; clearing them first keeps an earlier test's account or ticked mails out of this
        // one.
        BaseServiceProvider.clearAccountSettings();
        ViewEmail.mSelectionIDs.clear();
        // Port 0 is passed, and the tests reach the server only through getServerName() and
        // getPort(), never through a fixed port.
        stub = new WebDavStubServer().start(0);
        store = stub.getStore();
        // Every test signs in as this user; the assertions read its folders under /exchange/jdoe.
        store.addUser("jdoe", "jdoe@example.com", "secret", "John", "Doe");
        Application app = RuntimeEnvironment.getApplication();
        // Sets a fixed device id on the shadowed telephony manager, for any code that reads it
        // during the test.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("351234567890123");
    }

    @After
    public void tearDown() throws Exception {
        // The server is stopped first; the static and file cleanup below does not depend on it.
        stub.stop();
        // a mail sent from Compose asks the next ActiveSync pass to upload only; WebDAV passes never
        // read that app-wide flag, so it is put back for the tests that follow in this process
        Field upload = BaseServiceProvider.class.getDeclaredField("bUploadOnNextSync");
        // The field is read with getDeclaredField and needs setAccessible; setBoolean with a null
        // target works only because the field is static.
        upload.setAccessible(true);
        upload.setBoolean(null, false);
        // The parent folder is removed only if the file itself was deleted, and File.delete on a
        // directory succeeds only when the directory is empty, so a cache folder that still holds
        // other files stays.
        if (downloaded != null && downloaded.delete())
            downloaded.getParentFile().delete();
        // Only the two https tests set trustFile; the certificate file is always removed, and the
        // key store is removed only when hadKeys shows it was absent before.
        if (trustFile != null) {
            trustFile.delete();
            if (!hadKeys)
                new File("/data/data/com.fennolix.nitroid/trusted.keys").delete();
        }
        BaseServiceProvider.clearAccountSettings();
        // Database settings are cleared as well as account settings, so the next test starts with
        // no synced rows.
        BaseServiceProvider.clearDatabaseSettings();
    }

    @Test
    public void wizardPicksWebDavAndSettingsSaveAndRefreshFolders() throws Exception {
        for (int i = 0; i < 21; i++) // more than one batch of 20
            store.addContact("jdoe", "Ann" + i, "Smith", "ann" + i + "@example.com");
        // Each step builds a home screen, clicks a button, pops the intent that the click started
        // with getNextStartedActivity, and builds that screen with open.
        Activity main = Robolectric.buildActivity(NitroidMain.class).setup().get();
        main.findViewById(R.id.BtnSettings).performClick();
        Activity settings = open(shadowOf(main).getNextStartedActivity());
        // a fresh install offers the quick configuration
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the click, so the wizard's intent has been started before
        // the next line reads it.
        ShadowLooper.idleMainLooper();
        Intent ez = shadowOf(settings).getNextStartedActivity();
        // ez is kept because the wizard's result is later handed back against this same request
        // intent.
        Activity wizard = open(ez);
        text(wizard, R.id.txtUserID, "jdoe");
        text(wizard, R.id.txtEmailAddress, "jdoe@example.com");
        text(wizard, R.id.txtServer, stub.getServerName());
        text(wizard, R.id.txtPassword, "secret");
        wizard.findViewById(R.id.btnNext).performClick();
        // Plain HTTP is chosen because this server was started without TLS.
        wizard.findViewById(R.id.rbtnSSLNo).performClick();
        // The three further Next presses reach the result page, which starts the probe of the
        // server.
        for (int i = 0; i < 3; i++)
            wizard.findViewById(R.id.btnNext).performClick();
        TextView result = wizard.findViewById(R.id.lbl_config_result);
        // The pattern also matches the failure text, so a failed probe ends the wait and shows its
        // message in the assertEquals below instead of as "timed out".
        waitFor(() -> result.getText().toString().matches("SUCCESS.*|Unable.*"));
        assertEquals("SUCCESS: Configured in Microsoft Exchange Server 2003 mode", result.getText().toString());
        wizard.findViewById(R.id.btnNext).performClick(); // Close
        // Robolectric does not pass a finished activity's result back by itself; this hands the
        // wizard's result code to Settings through the request it started.
        shadowOf(settings).receiveResult(ez, shadowOf(wizard).getResultCode(), null);
        // refresh fails unless at least one refresh service has been queued by this point.
        refresh();
        AccountParameters ap = BaseServiceProvider.getAccountInfo(main, "Exchange Mail");
        assertEquals(Exchange2003ServiceProvider.class.getName(), ap.ServerClass);
        assertEquals("jdoe", ap.SMTPAddress); // the alias the sign-in page named
        // 21 contact rows show that the first sync read past a batch of 20.
        assertEquals(21, DatabaseUtils.queryNumEntries(BaseServiceProvider.getDatabase(main, true), new Contact().getTableName()));

        // Settings shows the account in Exchange 2003 mode and saves a change
        main.findViewById(R.id.BtnSettings).performClick();
        settings = open(shadowOf(main).getNextStartedActivity());
        // Index 1 is the mode the wizard chose, the same index that configure selects by hand.
        assertEquals(1, ((Spinner) settings.findViewById(R.id.spn_ConnectionMode)).getSelectedItemPosition());
        text(settings, R.id.txtPollInterval, "30");
        settings.findViewById(R.id.btnAccountSave).performClick();
        // Saving shows a progress dialog while it works in the background; the poll interval is
        // read only after that dialog closes.
        waitForProgress();
        assertEquals(30, BaseServiceProvider.getAccountInfo(main, "Exchange Mail").PollInterval);
        assertEquals(Exchange2003ServiceProvider.class.getName(), BaseServiceProvider.getAccountInfo(main, "Exchange Mail").ServerClass);

        // a folder made on the server shows after Refresh folders, and can be chosen for sync
        store.addFolder(store.user("jdoe").root(), "Projects", DavStore.CC + "mailfolder");
        // The folder is created on the server only, so it can appear in the chooser only after
        // this refresh of the folder list.
        settings.findViewById(R.id.btnAdvancedRefreshFolders).performClick();
        waitForProgress();
        settings.findViewById(R.id.btnAdvancedChooseFolders).performClick();
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        // indexOf gives -1 when the chooser does not list the folder, and the assertion catches
        // that before clickOnItem uses the index.
        int projects = Arrays.asList(shadowOf(choose).getItems()).indexOf("Projects");
        assertTrue(projects >= 0);
        shadowOf(choose).clickOnItem(projects);
        confirm();
        // The chosen folder's name must now appear among the texts of the Settings screen.
        assertTrue(shows(settings, "Projects"));
    }

    @Test
    public void refreshBringsMailCalendarContactsAndTasks() throws Exception {
        configure();
        // The folder is ticked before any contacts exist, so the pass that only notes the folder's
        // contents sees it empty and the contact added below arrives later as new.
        syncFolder("Contacts");
        long now = System.currentTimeMillis();
        // Noon today, with seconds left as they are, gives an appointment that the home screen
        // lists at the end of the test.
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        store.addMail("jdoe", "Inbox", "ann@example.com", "jdoe@example.com", "Quarterly figures", "See the numbers.");
        // 600000 characters is above the 500000-byte limit named in the comment on the assertions
        // below.
        char[] big = new char[600000];
        Arrays.fill(big, 'x');
        // "Server log" has no attachment, so after the refresh only a notice stands in its Body.
        store.set(store.addMail("jdoe", "Inbox", "ann@example.com", "jdoe@example.com", "Server log", new String(big)), DavStore.MAIL + "read", "1");
        // The body text goes into htmldescription and an attachment is added, so this mail takes
        // the other branch of the size rule and is stored whole.
        Resource zip = store.addMail("jdoe", "Inbox", "ann@example.com", "jdoe@example.com", "Log with dump", "");
        store.set(zip, DavStore.MAIL + "htmldescription", new String(big));
        store.set(zip, DavStore.MAIL + "read", "1"); // read mails leave the home screen to the appointment
        store.addAttachment(zip, "dump.txt", "text/plain", "core".getBytes("UTF-8"));
        // The event ends 3600000 ms, one hour, after it starts.
        store.addEvent("jdoe", "Design review", noon.getTime(), new Date(noon.getTimeInMillis() + 3600000L), "Room 2");
        Resource ann = store.addContact("jdoe", "Ann", "Smith", "ann.smith@example.com");
        store.set(ann, DavStore.CONTACTS + "secretarycn", "Bea Jones");
        store.set(ann, DavStore.CONTACTS + "secretaryphone", "555-0101");
        // The task is due 86400000 ms, one day, after now.
        store.addTask("jdoe", "Write the report", new Date(now), new Date(now + 86400000L));

        Activity main = Robolectric.buildActivity(NitroidMain.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.mnuRefresh);
        refresh();
        // a mail over 500000 bytes without attachments is stored without its body, one with them whole
        assertTrue(DatabaseUtils.stringForQuery(BaseServiceProvider.getDatabase(main, true), "SELECT Body FROM " + new MailMessage().getTableName() + " WHERE Subject=?", new String[] { "Server log" }).startsWith("This message was not stored"));
        // A stored body length of exactly 600000 shows the big HTML body was kept untrimmed.
        assertEquals(600000, DatabaseUtils.longForQuery(BaseServiceProvider.getDatabase(main, true), "SELECT length(Body) FROM " + new MailMessage().getTableName() + " WHERE Subject=?", new String[] { "Log with dump" }));
        // SQLite's || joins the two columns with a space; stringForQuery reads the first row,
        // which is the only contact.
        assertEquals("Bea Jones 555-0101", DatabaseUtils.stringForQuery(BaseServiceProvider.getDatabase(main, true), "SELECT AssistantName || ' ' || AssistPhone FROM " + new Contact().getTableName(), null));
        main.findViewById(R.id.BtnEmail).performClick();
        Activity mail = open(shadowOf(main).getNextStartedActivity());
        assertTrue(shows(mail, "Quarterly figures"));

        main.findViewById(R.id.BtnCalendar).performClick();
        // The calendar fetches on opening, which queues a refresh; the refresh call below runs it.
        open(shadowOf(main).getNextStartedActivity()); // an empty range is fetched on opening
        refresh();
        main.findViewById(R.id.BtnContacts).performClick();
        Intent contactsIntent = shadowOf(main).getNextStartedActivity();
        Activity contacts = open(contactsIntent);
        // The contacts refresh asks for confirmation first, so confirm comes before refresh.
        shadowOf(contacts).clickMenuItem(R.id.mnuContactsRefresh);
        confirm();
        refresh();
        main.findViewById(R.id.BtnTasks).performClick();
        Intent tasksIntent = shadowOf(main).getNextStartedActivity();
        Activity tasks = open(tasksIntent);
        shadowOf(tasks).clickMenuItem(R.id.mnuTaskRefresh);
        confirm();
        // Instead of calling refresh, this polls the task table until it holds exactly one row.
        waitFor(() -> DatabaseUtils.queryNumEntries(BaseServiceProvider.getDatabase(tasks, true), new Task().getTableName()) == 1);

        // open builds a new instance from the saved intent, so the screen reads the rows written
        // by the refreshes above rather than what it loaded when first opened.
        assertTrue(shows(open(contactsIntent), "Smith, Ann"));
        assertEquals("Bea Jones 555-0101", DatabaseUtils.stringForQuery(BaseServiceProvider.getDatabase(main, true), "SELECT AssistantName || ' ' || AssistPhone FROM " + new Contact().getTableName(), null));
        assertTrue(shows(open(tasksIntent), "Write the report"));
        // A freshly built home screen lists today's appointment.
        assertTrue(shows(Robolectric.buildActivity(NitroidMain.class).setup().get(), "Design review"));

        // an event made private on the server is private on the device after the next refresh
        syncFolder("Calendar");
        // The Calendar folder holds only the one event, so get(0) picks it; the value "2" must
        // arrive as Privacy 2.
        store.set(store.children("/exchange/jdoe/Calendar", false).get(0), "http://schemas.microsoft.com/exchange/sensitivity", "2");
        refreshFromHome();
        assertEquals(2, DatabaseUtils.longForQuery(BaseServiceProvider.getDatabase(main, true), "SELECT Privacy FROM " + new Event().getTableName(), null));
    }

    @Test
    public void mailChangesOnTheDeviceReachTheServer() throws Exception {
        // Carol is the meeting organizer; her Inbox is where the answer must land.
        store.addUser("carol", "carol@example.com", "secret", "Carol", "White");
        // Archive exists on the server but is never ticked for sync, which is why the move below
        // needs the any-folder menu.
        store.addFolder(store.user("jdoe").root(), "Archive", DavStore.CC + "mailfolder");
        configure();
        for (String subject : new String[] { "Alpha", "Bravo", "Charlie" })
            store.addMail("jdoe", "Inbox", "ann@example.com", "jdoe@example.com", subject, "Text of " + subject);
        // The content class and the REQUEST method turn this mail into a meeting request that
        // offers the meeting button.
        Resource invite = store.addMail("jdoe", "Inbox", "carol@example.com", "jdoe@example.com", "Review", "Let us review.");
        store.set(invite, DavStore.DAV + "contentclass", DavStore.CC + "calendarmessage");
        store.set(invite, DavStore.CAL + "method", "REQUEST");
        refreshFromHome();

        ViewEmail v = mailList();
        // Mark read applies to the ticked mail after the confirmation.
        select(v, "Alpha");
        menu(v, R.id.mnuEmailMarkRead);
        confirm();
        select(v, "Bravo");
        // Deleting is expected to move Bravo to Deleted Items on the server, not to erase it.
        menu(v, R.id.mnuEmailDelete);
        confirm();
        Field anyFolder = ViewEmail.class.getDeclaredField("bMoveToAny"); // the menu's tick, kept by the app across screens
        anyFolder.setAccessible(true);
        // The tick is read once; it is switched on only if it was off and switched back after the
        // move, so the static value ends as it started.
        boolean any = anyFolder.getBoolean(null);
        if (!any)
            menu(v, R.id.mnuMoveToAnyFolder); // Archive is not a synced folder
        select(v, "Charlie");
        menu(v, R.id.mnuEmailMove);
        AlertDialog folders = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog lists folder names, and the item index is looked up by the name Archive.
        shadowOf(folders).clickOnItem(Arrays.asList(shadowOf(folders).getItems()).indexOf("Archive"));
        // Idling lets the move that the click posted run before the menu is touched again.
        ShadowLooper.idleMainLooper();
        if (!any)
            menu(v, R.id.mnuMoveToAnyFolder);
        ViewMessage m = openMail(v, "Review");
        m.findViewById(R.id.BtnMeeting).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // Tentative
        confirm();
        // The list's own refresh uploads the changes queued above; refresh runs it and waits.
        menu(v, R.id.mnuEmailRefresh);
        refresh();
        // The store names each mail resource by its subject plus ".EML", which is how these paths
        // are built.
        assertEquals("1", store.get("/exchange/jdoe/Inbox/Alpha.EML").get(DavStore.MAIL + "read"));
        assertNull(store.get("/exchange/jdoe/Inbox/Bravo.EML"));
        // Deleted Items starts empty, so its first child is the deleted mail.
        assertEquals("Bravo", store.children("/exchange/jdoe/Deleted Items", false).get(0).get(DavStore.MAIL + "subject"));
        assertNull(store.get("/exchange/jdoe/Inbox/Charlie.EML"));
        assertEquals("Charlie", store.children("/exchange/jdoe/Archive", false).get(0).get(DavStore.MAIL + "subject"));
        // the tentatively accepted meeting is copied to the calendar and the answer goes to the organizer
        assertEquals(DavStore.CC + "appointment", store.children("/exchange/jdoe/Calendar", false).get(0).get(DavStore.DAV + "contentclass"));
        // Accepting tentatively must carry through as busy status "tentative" on the copied
        // appointment.
        assertEquals("tentative", store.children("/exchange/jdoe/Calendar", false).get(0).get(DavStore.CAL + "busystatus"));
        // Carol's Inbox held nothing before, so its first child is the answer; the assertion
        // message prints the subject if the check fails.
        Resource answer = store.children("/exchange/carol/Inbox", false).get(0);
        assertTrue(answer.get(DavStore.MAIL + "subject"), answer.get(DavStore.MAIL + "subject").contains("Review"));

        // a new mail with two attachments is sent
        File file = new File(tmp.getRoot(), "M\u00e4rz.txt"), map = new File(tmp.getRoot(), "dockmap.png");
        // The umlaut in the file name checks that a non-ASCII attachment name arrives at the
        // server unchanged.
        Files.write(file.toPath(), "figures".getBytes("UTF-8"));
        // A small binary file serves as the second attachment.
        Files.write(map.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
        NitroidMain main = Robolectric.buildActivity(NitroidMain.class).setup().get();
        main.findViewById(R.id.BtnSendEmail).performClick();
        Activity compose = open(shadowOf(main).getNextStartedActivity());
        // Each attach call goes through the Attachments and file picker screens once, so the mail
        // ends with two attachments.
        attach(compose, file);
        attach(compose, map);
        text(compose, R.id.txtToEmail, "carol@example.com");
        compose.findViewById(R.id.btnAddTo).performClick();
        text(compose, R.id.edtSubject, "Figures");
        text(compose, R.id.edtEmailBody, "Here they are.");
        // Sending queues a refresh, and refresh runs it, so the mail is on the server before the
        // checks.
        compose.findViewById(R.id.btnSend).performClick();
        refresh();
        Resource sent = store.get("/exchange/jdoe/Sent Items/Figures.EML");
        assertTrue(sent.get(DavStore.MAIL + "htmldescription").contains("Here they are."));
        // The first attachment keeps both its position and its non-ASCII name.
        assertEquals("M\u00e4rz.txt", sent.attachments().get(0).name);
        assertEquals(2, sent.attachments().size());
        // The mail is also delivered to carol's Inbox under the same subject-based name.
        assertNotNull(store.get("/exchange/carol/Inbox/Figures.EML"));
    }

    @Test
    public void eventContactAndTaskMadeOnTheDeviceReachTheServer() throws Exception {
        configure();
        Activity main = Robolectric.buildActivity(NitroidMain.class).setup().get();
        main.findViewById(R.id.BtnCalendar).performClick();
        Activity calendar = open(shadowOf(main).getNextStartedActivity());
        menu(calendar, R.id.mnuCalendarNewEvent);
        Activity event = open(shadowOf(calendar).getNextStartedActivity());
        text(event, R.id.edtTitle, "Kick-off");
        // Accented letters in the location check that non-ASCII text is saved on the server
        // unchanged.
        text(event, R.id.edtLocation, "Caf\u00e9 M\u00fcller");
        event.findViewById(R.id.btnCreate).performClick();

        main.findViewById(R.id.BtnContacts).performClick();
        Activity contacts = open(shadowOf(main).getNextStartedActivity());
        menu(contacts, R.id.mnuContactNew);
        Activity contact = open(shadowOf(contacts).getNextStartedActivity());
        text(contact, R.id.edtFirstName, "J\u00fcrgen");
        text(contact, R.id.edtLastName, "M\u00fcller");
        text(contact, R.id.txtEmail1, "jm@example.com");
        // Contacts are saved from the menu, while events and tasks use a Create button.
        menu(contact, R.id.mnuSaveContact);

        main.findViewById(R.id.BtnTasks).performClick();
        Activity tasks = open(shadowOf(main).getNextStartedActivity());
        menu(tasks, R.id.mnuTaskNew);
        Activity task = open(shadowOf(tasks).getNextStartedActivity());
        text(task, R.id.edtSubject, "Order chairs");
        task.findViewById(R.id.btnCreate).performClick();
        // refresh drains every refresh service queued so far, so this one call covers all three
        // items made above.
        refresh();

        // Calendar, Contacts and Tasks start empty in this test, so the first child of each is the
        // item just made.
        Resource evt = store.children("/exchange/jdoe/Calendar", false).get(0);
        assertEquals("Kick-off", evt.get(DavStore.MAIL + "subject"));
        assertEquals("Caf\u00e9 M\u00fcller", evt.get(DavStore.CAL + "location"));
        Resource cnt = store.children("/exchange/jdoe/Contacts", false).get(0);
        assertEquals("J\u00fcrgen", cnt.get(DavStore.CONTACTS + "givenName"));
        assertEquals("M\u00fcller", cnt.get(DavStore.CONTACTS + "sn"));
        assertEquals("jm@example.com", cnt.get(DavStore.CONTACTS + "email1"));
        assertEquals("Order chairs", store.children("/exchange/jdoe/Tasks", false).get(0).get(DavStore.MAIL + "subject"));
    }

    @Test
    public void olderMailIsFetchedAndItsAttachmentDownloaded() throws Exception {
        Resource old = store.addMail("jdoe", "Inbox", "ann@example.com", "jdoe@example.com", "Minutes", "The minutes are attached.");
        // A received date one day back puts the mail before the first refresh, so that refresh
        // does not bring it in.
        store.set(old, DavStore.MAIL + "datereceived", DavStore.date(new Date(System.currentTimeMillis() - 86400000L)));
        // Only this mail has an attachment; the attachment screen below downloads it.
        store.addAttachment(old, "minutes.txt", "text/plain", "Decisions: none.".getBytes("UTF-8"));
        char[] big = new char[600000];
        Arrays.fill(big, 'x');
        Resource log = store.addMail("jdoe", "Inbox", "ann@example.com", "jdoe@example.com", "Server log", new String(big));
        store.set(log, DavStore.MAIL + "datereceived", DavStore.date(new Date(System.currentTimeMillis() - 86400000L)));
        configure(); // the first refresh only notes what the folders hold
        ViewEmail v = mailList();
        // The fetch menu opens a dialog that asks how many days back to go.
        menu(v, R.id.mnuEmailFetch);
        Dialog days = ShadowDialog.getLatestDialog();
        ((EditText) days.findViewById(R.id.txtvalue)).setText("2");
        // Two days reaches back past both mails, each dated one day ago.
        days.findViewById(R.id.btnOK).performClick();
        // Each mail is polled for separately, so either one arriving alone does not end the wait.
        waitFor(() -> DatabaseUtils.queryNumEntries(BaseServiceProvider.getDatabase(v, true), new MailMessage().getTableName(), "Subject=?", new String[] { "Minutes" }) == 1);
        waitFor(() -> DatabaseUtils.queryNumEntries(BaseServiceProvider.getDatabase(v, true), new MailMessage().getTableName(), "Subject=?", new String[] { "Server log" }) == 1);
        // A fetched mail follows the same size rule as a refreshed one: without an attachment only
        // the notice is stored.
        assertTrue(DatabaseUtils.stringForQuery(BaseServiceProvider.getDatabase(v, true), "SELECT Body FROM " + new MailMessage().getTableName() + " WHERE Subject=?", new String[] { "Server log" }).startsWith("This message was not stored"));

        // A freshly built mail list shows the rows the fetch wrote.
        ViewMessage m = openMail(mailList(), "Minutes");
        m.findViewById(R.id.BtnAttachments).performClick();
        Activity atts = open(shadowOf(m).getNextStartedActivity());
        ListView lst = atts.findViewById(R.id.lstAttachments);
        AttachmentInfo att = (AttachmentInfo) lst.getAdapter().getItem(0);
        assertEquals("minutes.txt", att.AttachmentUniqueName);
        // Clicking the row starts the download, which finishes in the background.
        shadowOf(lst).performItemClick(0);
        // Item 0 is read again on every poll, so the wait sees the flag once the download
        // completes.
        waitFor(() -> ((AttachmentInfo) lst.getAdapter().getItem(0)).isDownloaded);
        // Recorded so that tearDown deletes the cached file and its folder if empty.
        downloaded = new File(((AttachmentInfo) lst.getAdapter().getItem(0)).cachedPath);
        assertEquals("Decisions: none.", new String(Files.readAllBytes(downloaded.toPath()), "UTF-8"));
    }

    @Test
    public void galSearchFindsAColleague() throws Exception {
        // addUser returns the user object, whose title is set directly.
        store.addUser("carol", "carol@example.com", "secret", "Carol", "White").title = "Buyer";
        configure();
        Activity main = Robolectric.buildActivity(NitroidMain.class).setup().get();
        main.findViewById(R.id.BtnContacts).performClick();
        Activity contacts = open(shadowOf(main).getNextStartedActivity());
        menu(contacts, R.id.mnuContactsGAL);
        Dialog gal = ShadowDialog.getLatestDialog();
        ((EditText) gal.findViewById(R.id.txtGalSearch)).setText("Car");
        gal.findViewById(R.id.btnFind).performClick();
        // The search runs behind a progress dialog; the result list is read only after it closes.
        waitForProgress();
        ListView found = gal.findViewById(R.id.lstContacts);
        // Only one directory entry is listed for "Car".
        assertEquals(1, found.getAdapter().getCount());
        shadowOf(found).performItemClick(0);
        ShadowLooper.idleMainLooper();
        // Clicking the entry starts a contact screen from the contacts activity, which open
        // builds.
        Activity shown = open(shadowOf(contacts).getNextStartedActivity());
        assertTrue(shows(shown, "Carol White"));
        assertTrue(shows(shown, "carol@example.com"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void availabilityShowsAColleaguesMeetingAsBusy() throws Exception {
        store.addUser("carol", "carol@example.com", "secret", "Carol", "White");
        Calendar ten = Calendar.getInstance();
        // Tomorrow at 10:00, seconds left as they are, so the meeting lies wholly in the future.
        ten.add(Calendar.DATE, 1);
        ten.set(Calendar.HOUR_OF_DAY, 10);
        ten.set(Calendar.MINUTE, 0);
        store.addEvent("carol", "Budget", ten.getTime(), new Date(ten.getTimeInMillis() + 3600000L), "Room 3");
        configure();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), Availability.class);
        // The addresses are joined with ';'; the second belongs to no user on the server.
        i.putExtra("windroid.extra.FREEBUSY_EMAILS", "carol@example.com;nobody@example.com");
        Activity av = Robolectric.buildActivity(Availability.class, i).setup().get();
        // FreeBusyView's list of rows is not reachable through the shown API, so it is read by
        // reflection.
        Field f = FreeBusyView.class.getDeclaredField("mFBData");
        f.setAccessible(true);
        // The free/busy view is the first child of the scroll view.
        View view = ((ScrollView) av.findViewById(R.id.viewScroll)).getChildAt(0);
        // The wait ends once the first row is labelled with carol's address, meaning her data has
        // arrived.
        waitFor(() -> ((List<FreeBusyData>) f.get(view)).get(0).getLabel().equals("carol@example.com"));
        List<FreeBusyData> rows = (List<FreeBusyData>) f.get(view);
        // 10:30 falls inside carol's 10:00 to 11:00 meeting.
        ten.add(Calendar.MINUTE, 30);
        assertEquals(Color.BLUE, rows.get(0).getBlockColor(ten)); // busy
        assertEquals(Color.BLACK, rows.get(1).getBlockColor(ten)); // no data for an unknown address
        // 11:30 falls after the meeting ends, so her block shows as available.
        ten.add(Calendar.HOUR_OF_DAY, 1);
        assertEquals(FreeBusyData.FB_COLOR_AVAILABLE, rows.get(0).getBlockColor(ten));
    }

    @Test
    public void serverSearchListsTheMailsThatHoldTheTerm() throws Exception {
        // "Pump" is in this subject, "pump" in the next mail's body, and the third mail has
        // neither; the expected result holds both matches.
        store.addMail("jdoe", "Inbox", "ann@example.com", "jdoe@example.com", "Pump inspection", "On Friday.");
        store.addMail("jdoe", "Inbox", "bob@example.com", "jdoe@example.com", "Parts", "The new pump parts came.");
        store.addMail("jdoe", "Inbox", "ann@example.com", "jdoe@example.com", "Lunch", "At noon.");
        configure();
        // Start.show opens the search screen by class name.
        Activity s = Start.show(ServerSearch.class.getName());
        // serverSearch sorts the subjects, so the order the server lists them in does not matter;
        // no match gives "[]".
        assertEquals("[Parts, Pump inspection]", serverSearch(s, "pump"));
        assertEquals("[]", serverSearch(s, "zebra"));
    }

    @Test
    public void ntlmSignInGetsThrough() throws Exception {
        // Forms sign-in is turned off and the auth schemes are set before configure, so the first
        // refresh already signs in this way.
        stub.setFormsAuth(false);
        stub.setAuthSchemes(false, true);
        configure(false);
        store.addMail("jdoe", "Inbox", "ann@example.com", "jdoe@example.com", "Signed in by NTLM", "Hello.");
        // The mail was added after configure's first refresh, so it must arrive through this one.
        refreshFromHome();
        assertTrue(shows(mailList(), "Signed in by NTLM"));
    }

    @Test
    public void savedSelfSignedCertificateGetsThroughOverHttps() throws Exception {
        // The plain server is stopped and an https one is started over the same store, with the
        // key from selfSigned.
        stub.stop();
        stub = new WebDavStubServer(store).startHttps(0, selfSigned());
        // The file name holds the host and port, so it can be built only after the new server has
        // started.
        trustFile = new File("/data/data/com.fennolix.nitroid/trust_127.0.0.1_" + stub.getPort() + ".cer");
        // configure(true) ticks the accept-all option and waits until this file appears.
        configure(true);
        assertTrue(trustFile.exists());
        store.addMail("jdoe", "Inbox", "ann@example.com", "jdoe@example.com", "Sent over https", "Hello.");
        refreshFromHome();
        assertTrue(shows(mailList(), "Sent over https"));
    }

    @Test
    public void selfSignedCertificateIsUntrustedUntilSaved() throws Exception {
        stub.stop();
        stub = new WebDavStubServer(store).startHttps(0, selfSigned());
        trustFile = new File("/data/data/com.fennolix.nitroid/trust_127.0.0.1_" + stub.getPort() + ".cer");
        // the quick configuration with SSL does not trust the certificate by itself: Settings' "Accept all certificates" does
        Activity main = Robolectric.buildActivity(NitroidMain.class).setup().get();
        main.findViewById(R.id.BtnSettings).performClick();
        Activity settings = open(shadowOf(main).getNextStartedActivity());
        // This test accepts the quick configuration offer, as the wizard test does.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Activity wizard = open(shadowOf(settings).getNextStartedActivity());
        text(wizard, R.id.txtUserID, "jdoe");
        text(wizard, R.id.txtEmailAddress, "jdoe@example.com");
        text(wizard, R.id.txtServer, stub.getServerName());
        text(wizard, R.id.txtPassword, "secret");
        wizard.findViewById(R.id.btnNext).performClick();
        // SSL is chosen, so the probe meets the self-signed certificate.
        wizard.findViewById(R.id.rbtnSSLYes).performClick();
        wizard.findViewById(R.id.btnNext).performClick();
        ((CheckBox) wizard.findViewById(R.id.chkSvrTypeAS)).setChecked(false);
        ((CheckBox) wizard.findViewById(R.id.chkSvrType2007)).setChecked(false);
        // With the other two server types unticked, only the WebDAV mode is probed.
        wizard.findViewById(R.id.btnNext).performClick();
        wizard.findViewById(R.id.btnNext).performClick();
        TextView result = wizard.findViewById(R.id.lbl_config_result);
        waitFor(() -> result.getText().toString().matches("SUCCESS.*|Unable.*"));
        assertEquals("Unable to perform auto configuration, none of the protocols could be found.", result.getText().toString());
        // The wizard's log must name the untrusted certificate as the reason for the failure.
        assertTrue(((TextView) wizard.findViewById(R.id.edt_wiz_config_log)).getText().toString().contains("The server certificate is not trusted."));
        assertFalse(trustFile.exists());
        // nor does the quick configuration dialog
        DlgEZConfig ez = new DlgEZConfig(main);
        ez.show();
        ((EditText) ez.findViewById(R.id.txtUserID)).setText("jdoe");
        ((EditText) ez.findViewById(R.id.txtEmailAddress)).setText("jdoe@example.com");
        ((EditText) ez.findViewById(R.id.txtServer)).setText(stub.getServerName());
        ((EditText) ez.findViewById(R.id.txtPassword)).setText("secret");
        ez.findViewById(R.id.btnGo).performClick();
        // Go asks for confirmation, and confirm answers Proceed.
        confirm(); // Proceed
        TextView outcome = ez.findViewById(R.id.lbl_resultmsg);
        waitFor(() -> outcome.getText().toString().matches("SUCCESS.*|Unable.*"));
        assertEquals("Unable to perform auto configuration, none of the protocols could be found.", outcome.getText().toString());
        // Neither path saved the certificate, so the file is still absent.
        assertFalse(trustFile.exists());
        String uri = "https://" + stub.getServerName();
        // The check reports the certificate as untrusted before it is saved, and as trusted after
        // saveHostCertificate returns true.
        assertTrue(FakeX509TrustManager.certIsUntrusted("jdoe", "secret", "TouchDown", "", uri));
        assertTrue(FakeX509TrustManager.saveHostCertificate(uri));
        assertFalse(FakeX509TrustManager.certIsUntrusted("jdoe", "secret", "TouchDown", "", uri));
    }

    // ------------------------------------------------------------ helpers

    private void configure() throws Exception {
        // Plain HTTP, matching the server that setUp starts.
        configure(false);
    }

    /**
     * Points the account at the stand-in in Settings, as a user would, and runs the first refresh.
     * With ssl the user ticks SSL and "Accept all certificates", which saves the server's certificate.
     */
    private void configure(boolean ssl) throws Exception {
        Activity main = Robolectric.buildActivity(NitroidMain.class).setup().get();
        main.findViewById(R.id.BtnSettings).performClick();
        Activity settings = open(shadowOf(main).getNextStartedActivity());
        // NEGATIVE declines the quick configuration offer, so the account is filled in by hand.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ((Spinner) settings.findViewById(R.id.spn_ConnectionMode)).setSelection(1);
        // Idling lets the connection mode change take effect before the fields are filled.
        ShadowLooper.idleMainLooper();
        text(settings, R.id.txtUserID, "jdoe");
        text(settings, R.id.txtEmailAddress, "jdoe@example.com");
        text(settings, R.id.txtPassword, "secret");
        text(settings, R.id.txtServerName, stub.getServerName());
        text(settings, R.id.txtSMTP, "jdoe@example.com");
        ((CheckBox) settings.findViewById(R.id.chkSSL)).setChecked(ssl);
        // The caller must set trustFile before calling with ssl, or the wait below throws a
        // NullPointerException.
        if (ssl) {
            ((CheckBox) settings.findViewById(R.id.chkSelfCert)).setChecked(true);
            // The certificate is saved after the box is ticked, so the save button is pressed only
            // once the file exists.
            waitFor(() -> trustFile.exists());
        }
        settings.findViewById(R.id.btnAccountSave).performClick();
        // Saving shows a progress dialog; the refresh starts only after it closes.
        waitForProgress();
        // the first refresh sets up the change keys of the folders
        shadowOf(main).clickMenuItem(R.id.mnuRefresh);
        // A refresh service must have been queued by the menu click, or refresh fails.
        refresh();
    }

    /** Waits until the progress dialog the screen shows for its background work is gone. */
    static void waitForProgress() throws Exception {
        // The latest dialog is taken once; if it is null or already hidden, the wait ends at once,
        // and if it is some other dialog, the wait ends when that one is hidden.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> progress == null || !progress.isShowing());
    }

    /** Home, menu Refresh. */
    static void refreshFromHome() throws Exception {
        Activity main = Robolectric.buildActivity(NitroidMain.class).setup().get();
        // The menu click only queues the refresh service; refresh runs it.
        shadowOf(main).clickMenuItem(R.id.mnuRefresh);
        refresh();
    }

    /** Settings, Choose folders: ticks the folder for sync; its first refresh only notes what it holds. */
    static void syncFolder(String name) throws Exception {
        Activity main = Robolectric.buildActivity(NitroidMain.class).setup().get();
        main.findViewById(R.id.BtnSettings).performClick();
        Activity settings = open(shadowOf(main).getNextStartedActivity());
        settings.findViewById(R.id.btnAdvancedChooseFolders).performClick();
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        // indexOf gives -1 for a name the chooser does not list.
        shadowOf(choose).clickOnItem(Arrays.asList(shadowOf(choose).getItems()).indexOf(name));
        confirm();
        // This refresh is the noting pass, so items already in the folder are not brought in by
        // it.
        refreshFromHome();
    }

    /** Home, Mail: the open folder's list. */
    static ViewEmail mailList() throws Exception {
        Activity main = Robolectric.buildActivity(NitroidMain.class).setup().get();
        main.findViewById(R.id.BtnEmail).performClick();
        // The cast fails if the mail button starts any other screen.
        return (ViewEmail) open(shadowOf(main).getNextStartedActivity());
    }

    /** The row of the listed mail with this subject. */
    static int row(ViewEmail v, String subject) {
        ListView lst = v.findViewById(R.id.lstEmails);
        // populateItems lays out the list's rows so that its children exist to be searched.
        shadowOf(lst).populateItems();
        // Only laid-out children are searched, and the index returned counts those children;
        // openMail uses it as the list position.
        for (int i = 0; i < lst.getChildCount(); i++)
            if (subject.equals(((TextView) lst.getChildAt(i).findViewById(R.id.subject)).getText().toString()))
                return i;
        // An AssertionError naming the subject makes a missing mail fail with a readable message.
        throw new AssertionError(subject + " not listed");
    }

    /** Ticks the selection box of the listed mail. */
    static void select(ViewEmail v, String subject) {
        ListView lst = v.findViewById(R.id.lstEmails);
        // A single ACTION_DOWN at (0,0) with all times zero is sent to the row's selection area;
        // no ACTION_UP follows.
        lst.getChildAt(row(v, subject)).findViewById(R.id.laySelCheck).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    static ViewMessage openMail(ViewEmail v, String subject) throws Exception {
        // Clicking the row starts the message screen; idling lets the click's posted work run
        // first.
        shadowOf((ListView) v.findViewById(R.id.lstEmails)).performItemClick(row(v, subject));
        ShadowLooper.idleMainLooper();
        // The cast fails if the click started any other screen.
        return (ViewMessage) open(shadowOf(v).getNextStartedActivity());
    }

    /**
     * Clicks the menu item, then idles so any dialog or work the item posts is in place before the
     * caller continues.
     */
    static void menu(Activity a, int id) {
        shadowOf(a).clickMenuItem(id);
        ShadowLooper.idleMainLooper();
    }

    /** Compose, Attachments: adds the file with the file picker, as a user would. */
    static void attach(Activity compose, File file) throws Exception {
        compose.findViewById(R.id.btnAttachments).performClick();
        // Compose starts the Attachments screen for a result; its request intent is kept to hand
        // the result back at the end.
        Intent addRequest = shadowOf(compose).getNextStartedActivityForResult().intent;
        ActivityController<? extends Activity> add = Robolectric.buildActivity(AddAttachments.class, new Intent(addRequest)).setup();
        add.get().findViewById(R.id.btnFileAdd).performClick();
        Intent pickRequest = shadowOf(add.get()).getNextStartedActivityForResult().intent;
        // Attachments is paused while the picker is up and resumed after it receives the picker's
        // result, following the usual activity order.
        add.pause();
        FilePicker picker = Robolectric.buildActivity(FilePicker.class, new Intent(pickRequest)).setup().get();
        // The picker is walked up until its title reads "/", so the descent below always starts
        // from the root.
        while (!picker.getTitle().toString().equals("/"))
            picker.findViewById(R.id.btnFolderUp).performClick();
        ListView lst = picker.findViewById(R.id.lstFolders);
        // Each click opens the folder on the file's path or picks the file itself, and the picker
        // finishes once a file is picked; the same ListView is read after each folder change.
        while (!picker.isFinishing()) {
            int pos = -1;
            for (int i = 0; i < lst.getAdapter().getCount(); i++) {
                String p = ((FileChoiceItem) lst.getAdapter().getItem(i)).mPath;
                // A row matches when its path is the file or one of the file's parent folders;
                // adding "/" keeps /tmp/ab from matching /tmp/abc/x.txt, and the last matching row
                // wins.
                if (file.getAbsolutePath().equals(p) || file.getAbsolutePath().startsWith(p + "/"))
                    pos = i;
            }
            // A level that lists no matching row fails here instead of looping forever.
            assertTrue("not listed: " + file, pos >= 0);
            lst.performItemClick(null, pos, pos);
        }
        // The picker's result code and intent go back to Attachments against the request it
        // started.
        shadowOf(add.get()).receiveResult(pickRequest, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        add.resume();
        ShadowLooper.idleMainLooper();
        // Selecting ends the Attachments screen, and its result is handed to Compose.
        add.get().findViewById(R.id.btnAttsSelect).performClick();
        shadowOf(compose).receiveResult(addRequest, shadowOf(add.get()).getResultCode(), shadowOf(add.get()).getResultIntent());
    }

    /** A TLS context with a self-signed certificate for 127.0.0.1, made with keytool. */
    private SSLContext selfSigned() throws Exception {
        File ks = new File(tmp.getRoot(), "dav.p12");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "dav",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "secret", "-keypass", "secret")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Exit code 0 is required, so a missing or failing keytool stops the test here.
        assertEquals(0, p.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ks)) {
            keys.load(in, "secret".toCharArray());
        }
        // The key managers serve the generated certificate; passing null trust managers and null
        // randomness leaves the defaults in place.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, "secret".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** ServerSearch: searches for the term and returns the subjects listed, sorted. */
    public static String serverSearch(Activity s, String term) throws Exception {
        text(s, R.id.txtSearch, term);
        s.findViewById(R.id.BtnSearch).performClick();
        ListView lst = s.findViewById(R.id.lstResults);
        // The adapter object in place before the search is kept; the wait ends when the list
        // receives a different adapter, so a search that reused the same adapter would time out
        // after 30 s.
        ListAdapter emptied = lst.getAdapter(); // the list is emptied at once and filled when the search is done
        waitFor(() -> lst.getAdapter() != emptied);
        List<String> subjects = new ArrayList<String>();
        for (int i = 0; i < lst.getCount(); i++)
            subjects.add(((TextView) lst.getAdapter().getView(i, null, lst).findViewById(R.id.subject)).getText().toString());
        // Sorting makes the result independent of the server's order, e.g. "[Parts, Pump
        // inspection]".
        Collections.sort(subjects);
        return subjects.toString();
    }

    /** Answers yes to the confirmation the screen shows. */
    static void confirm() {
        // Fails with a NullPointerException if no alert dialog has been shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void waitFor(Callable<Boolean> cond) throws Exception {
        // The deadline is 30000 ms; each failed check idles the main looper and sleeps 20 ms
        // before checking again.
        long end = System.currentTimeMillis() + 30000;
        while (!cond.call()) {
            // Past the deadline the test fails with "timed out".
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // One last idle runs any work posted by the step that made the condition true.
        ShadowLooper.idleMainLooper();
    }

    /** Starts the activity the intent resolves to in the manifest. */
    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) throws Exception {
        // The intent is resolved through the manifest, so an implicit intent maps to its activity
        // class as well.
        ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no activity for " + intent, ri);
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(ri.activityInfo.name);
        // A new instance is built from a copy of the intent and taken through setup, so each call
        // shows current data.
        return Robolectric.buildActivity(type, new Intent(intent)).setup().get();
    }

    public static boolean shows(Activity a, String text) {
        // Start.texts collects the texts under the window's decor view; the list is printed to
        // make a failed check easier to read.
        List<String> texts = Start.texts(a.getWindow().getDecorView());
        System.out.println(a.getClass().getSimpleName() + " shows " + texts);
        // The match is exact against whole texts, not a substring search.
        return texts.contains(text);
    }

    /**
     * The view is cast to EditText, so an id for another kind of view fails with a
     * ClassCastException, and an unknown id fails with a NullPointerException.
     */
    static void text(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /** Runs the refresh the app started, as the system would start its service, and waits for it. */
    public static void refresh() throws Exception {
        // drainRefreshes returns how many refreshes it ran; zero means the app never queued one.
        assertTrue("no refresh started", drainRefreshes() > 0);
    }

    /** Runs every refresh service started so far (other services are left alone); returns how many. */
    static int drainRefreshes() throws Exception {
        // Services started while a refresh runs join the queue too, so the loop drains them in the
        // same call.
        int n = 0;
        Intent svc;
        // getNextStartedService removes each intent from the queue, so services of other classes
        // are dropped without being run.
        while ((svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (!svc.getComponent().getClassName().equals(ExchangeListenerSvc.class.getName()))
                continue;
            ExchangeListenerSvc s = Robolectric.buildService(ExchangeListenerSvc.class, svc).create().get();
            // Called with flags 0 and start id 1, as the system would start the service.
            s.onStartCommand(svc, 0, 1);
            // The refresh works on a thread kept in a static field of StartupReceiver, read here
            // by reflection.
            Field f = StartupReceiver.class.getDeclaredField("ListenerThread");
            f.setAccessible(true);
            Thread t = (Thread) f.get(null);
            // The join waits at most 60000 ms; a null field means no thread was started.
            if (t != null)
                t.join(60000);
            // A thread still alive after the join fails the test with "refresh still running".
            assertTrue("refresh still running", t == null || !t.isAlive());
            ShadowLooper.idleMainLooper();
            n++;
        }
        return n;
    }
}
