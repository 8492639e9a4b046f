/*
 * Drives the app's screens under Robolectric against an in-process EWS stub server and checks the
 * result in the stub's mailbox model. Each test configures the account through Settings or the
 * wizard and then clicks through activities as a user would. Started activities are not launched
 * on their own: open resolves each recorded intent against the manifest and builds the activity.
 * runRefresh and runRefreshes start each recorded ExchangeListenerSvc intent by hand and wait for
 * the sync thread that StartupReceiver reports. waitFor idles the main looper in a loop, because
 * network work runs on other threads. setUp and tearDown clear static account state in
 * BaseServiceProvider, so tests do not see one another's settings.
 */
package com.fennolix.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.fennolix.daemon.ExchangeListenerSvc;
import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.nitroid.AddAttachments;
import com.fennolix.nitroid.ComposeMessage;
import com.fennolix.nitroid.DlgGAL;
import com.fennolix.nitroid.NitroidMain;
import com.fennolix.nitroid.R;
import com.fennolix.nitroid.ServerSearch;
import com.fennolix.nitroid.Start;
import com.fennolix.nitroid.ViewEmail;
import com.fennolix.nitroid.ViewMessage;
import com.fennolix.nitroid.ViewTasks;
import com.fennolix.nitroid.calendar.Availability;
import com.fennolix.nitroid.helpers.FreeBusyData;
import com.fennolix.nitroid.settings.ConfigWizard;
import com.fennolix.nitroid.settings.PgSettings;
import com.fennolix.exchange.e2003.WebDavJobsTest;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.stubs.ews.EwsMailbox;
import com.fennolix.stubs.ews.EwsStubServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/** The Exchange 2007 (web services) jobs, each run from the start against the EWS stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { EwsJobsTest.RealTabActivity.class, EwsJobsTest.RealTabHost.class, EwsJobsTest.RealTabSpec.class })
public class EwsJobsTest
{
	/** Robolectric's TabActivity/TabHost shadows leave out the tab content; these let the real ones run (Settings). */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {}
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {}
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {}

	// Each file made with attachment() lives in its own folder here, and the rule deletes them
	// after the test.
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// A fresh stub server and mailbox for every test, so items added in one test never reach
	// another.
	EwsStubServer stub;
	EwsMailbox box;
	File download;		// a downloaded attachment, removed after the test

	@Before
	public void setUp() throws Exception
	{
		// The field is static and outlives a single test in the same JVM, so it is cleared before
		// anything reads it.
		BaseServiceProvider.mLastSavedAccountInfo = null;
		// These credentials and this address are the ones setUpAccount and the wizard type into
		// the screens.
		stub = new EwsStubServer("user", "secret", "user@example.com").start(0);
		box = stub.getMailbox();
		Context app = RuntimeEnvironment.getApplication();
		// Gives the shadow TelephonyManager a fixed device ID, so code that reads one gets a
		// value.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
	}

	@After
	public void tearDown()
	{
		stub.stop();
		// Only attachmentDownloads sets this field; the file is deleted first, then the per-item
		// folder that holds it.
		if (download != null)
		{
			download.delete();
			download.getParentFile().delete();
		}
		// Clears both static stores, so the next test starts with no configured account.
		BaseServiceProvider.clearAccountSettings();
		BaseServiceProvider.clearDatabaseSettings();
		BaseServiceProvider.mLastSavedAccountInfo = null;
	}

	// ------------------------------------------------------------ jobs

	@Test
	public void configWizardPicksExchange2007() throws Exception
	{
		NitroidMain main = Robolectric.buildActivity(NitroidMain.class).setup().get();
		main.findViewById(R.id.BtnSettings).performClick();
		PgSettings s = (PgSettings) open(shadowOf(main).getNextStartedActivity());
		// Confirms the dialog Settings shows on opening, which starts the wizard for a result.
		yes();		// "Quick Configure?"
		Intent wi = shadowOf((Activity) s).getNextStartedActivityForResult().intent;
		ConfigWizard w = (ConfigWizard) open(wi);
		type(w, R.id.txtUserID, "user");
		type(w, R.id.txtEmailAddress, "user@example.com");
		type(w, R.id.txtPassword, "secret");
		type(w, R.id.txtServer, stub.getServerName());
		w.findViewById(R.id.btnNext).performClick();
		((RadioButton) w.findViewById(R.id.rbtnSSLNo)).setChecked(true);
		w.findViewById(R.id.btnNext).performClick();
		((CheckBox) w.findViewById(R.id.chkSvrTypeAS)).setChecked(false);
		((CheckBox) w.findViewById(R.id.chkSvrType2003)).setChecked(false);
		w.findViewById(R.id.btnNext).performClick();
		w.findViewById(R.id.btnNext).performClick();
		// The pattern also matches a failure text, so a failed configuration ends the wait at once
		// and the assertion prints the wizard's log.
		waitFor(() -> text(w, R.id.lbl_config_result).matches("SUCCESS.*|Unable.*"));
		assertEquals(text(w, R.id.edt_wiz_config_log), "SUCCESS: Configured in Microsoft Exchange Server 2007 mode", text(w, R.id.lbl_config_result));
		w.findViewById(R.id.btnNext).performClick();			// Close
		// Robolectric does not deliver results by itself, so the wizard's result code and intent
		// are handed back to Settings here.
		shadowOf((Activity) s).receiveResult(wi, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
		runRefresh();
		AccountParameters ap = BaseServiceProvider.getAccountInfo(main, "Exchange Mail");
		assertEquals(Exchange2007SP1ServiceProvider.class.getName(), ap.ServerClass);
		assertNotNull(ap.SubscriptionID);
		// F-inbox is the inbox folder ID the stub reports.
		assertEquals("F-inbox", Folder.getInboxFolder(db()).FolderID);
	}

	@Test
	public void settingsSaveAndRefreshFolders() throws Exception
	{
		// Adds a folder under the inbox, so a finished folder refresh yields more than one folder.
		box.addFolder("inbox", "Projects", "IPF.Note");
		PgSettings s = setUpAccount();
		assertEquals(Exchange2007SP1ServiceProvider.class.getName(), BaseServiceProvider.getAccountInfo(s, "Exchange Mail").ServerClass);
		s.findViewById(R.id.btnAdvancedRefreshFolders).performClick();
		// Waits for more than one folder, which is only reached once the refresh has stored the
		// folder list.
		waitFor(() -> Folder.getFolderArray(db()) != null && Folder.getFolderArray(db()).size() > 1);
		String names = "";
		for (Folder f : Folder.getFolderArray(db()))
			names += f.Name + ",";
		assertTrue(names, names.contains("Projects"));
	}

	@Test
	public void refreshBringsNewMailEventsContactsAndTasks() throws Exception
	{
		// what is there before the account: the calendar range and the contacts are fetched whole
		long now = System.currentTimeMillis();
		// 3600000 ms is one hour, so the event runs from one to two hours from now.
		box.addEvent("Planning", new Date(now + 3600000L), new Date(now + 7200000L), "Room 4");
		box.addContact("Grace", "Hopper", "grace@example.com", "555-0100");
		// 86400000 ms is one day, so the task is due tomorrow.
		box.addTask("File expenses", new Date(now + 86400000L), "NotStarted");
		setUpAccount();
		refreshFromHome();		// subscribes
		// new mail comes by the pull subscription
		box.addMail(null, "ann@example.com", "Quarterly figures", "See the sheet.");
		refreshFromHome();
		// Each screen call opens the screen through home, which runs any refresh it asks for
		// before the texts are read.
		String mails = screen(R.id.BtnEmail), events = screen(R.id.BtnCalendar);
		assertTrue(mails, mails.contains("Quarterly figures"));
		assertTrue(events, events.contains("Planning"));
		// contacts and tasks come by their screens' Refresh (all)
		Activity contacts = home(R.id.BtnContacts);
		shadowOf(contacts).clickMenuItem(R.id.mnuContactsRefresh);
		yes();
		runRefresh();
		assertTrue(screen(R.id.BtnContacts), screen(R.id.BtnContacts).contains("Hopper"));
		refreshTasks("File expenses");
	}

	@Test
	public void mailChangesReachTheServer() throws Exception
	{
		// addFolder returns the new folder's ID, which is used to read the archive's items at the
		// end.
		String archive = box.addFolder("msgfolderroot", "Archive", "IPF.Note");
		connect();
		box.addMail(null, "ann@example.com", "Budget", "Numbers, please.");
		box.addMail(null, "bob@example.com", "Lunch", "At noon?");
		box.addMail(null, "cy@example.com", "Old news", "Archive me.");
		box.addMail(null, "dan@example.com", "Spam", "Buy now.");
		refreshFromHome();
		// reply (opening the mail marks it read)
		ViewMessage m = (ViewMessage) openRow(mailList(), R.id.lstEmails, "Budget");
		m.findViewById(R.id.BtnReply).performClick();
		send((ComposeMessage) open(shadowOf(m).getNextStartedActivity()), null, null, "Here they are.", null);
		// forward
		m = (ViewMessage) openRow(mailList(), R.id.lstEmails, "Lunch");
		m.findViewById(R.id.BtnForward).performClick();
		send((ComposeMessage) open(shadowOf(m).getNextStartedActivity()), "eve@example.com", null, "FYI", null);
		// move (to any folder, as the mail list's menu allows)
		shadowOf(mailList()).clickMenuItem(R.id.mnuMoveToAnyFolder);
		m = (ViewMessage) openRow(mailList(), R.id.lstEmails, "Old news");
		shadowOf(m).clickMenuItem(R.id.mnuMsgMove);
		pick("Archive");
		// delete
		m = (ViewMessage) openRow(mailList(), R.id.lstEmails, "Spam");
		m.findViewById(R.id.BtnDelete).performClick();
		yes();
		// a new mail with an attachment
		ViewEmail list = mailList();
		shadowOf(list).clickMenuItem(R.id.mnuEmailCompose);
		ComposeMessage c = (ComposeMessage) open(shadowOf(list).getNextStartedActivity());
		send(c, "ann@example.com", "Report", "The report.", attachment("report.txt", "figures"));
		// A single runRefresh runs every queued refresh, so all five changes reach the server
		// here.
		runRefresh();

		StringBuilder sent = new StringBuilder();
		for (EwsMailbox.Item it : box.sent)
			sent.append(it.get("Subject")).append(" -> ").append(it.recipients("ToRecipients")).append(" ").append(it.attachments.size()).append("; ");
		// The RE: and FW: prefixes show that the reply and the forward were sent as such.
		assertTrue(sent.toString(), sent.indexOf("RE: Budget -> [ann@example.com] 0") >= 0);
		assertTrue(sent.toString(), sent.indexOf("FW: Lunch -> [eve@example.com] 0") >= 0);
		assertTrue(sent.toString(), sent.indexOf("Report -> [ann@example.com] 1") >= 0);
		assertEquals("true", box.items("inbox").get(0).get("IsRead"));
		assertEquals(1, box.items(archive).size());
		assertEquals("Old news", box.items(archive).get(0).get("Subject"));
		assertEquals("Spam", box.items("deleteditems").get(0).get("Subject"));
	}

	@Test
	public void contactCreateEditDeleteReachTheServer() throws Exception
	{
		connect();
		Activity list = home(R.id.BtnContacts);
		shadowOf(list).clickMenuItem(R.id.mnuContactNew);
		Activity edit = open(shadowOf(list).getNextStartedActivity());
		type(edit, R.id.edtFirstName, "Per");
		// The ampersand and the non-ASCII letter check that the name is escaped and encoded on the
		// way out.
		type(edit, R.id.edtLastName, "Hansen & Sønn");
		type(edit, R.id.txtEmail1, "per@example.com");
		type(edit, R.id.txtWorkPhone, "555-0101");
		shadowOf(edit).clickMenuItem(R.id.mnuSaveContact);
		runRefresh();
		assertEquals(1, box.items("contacts").size());
		// This reference stays in use after the edit, so the later assertions show the edit
		// updated the same server item rather than creating a new one.
		EwsMailbox.Item per = box.items("contacts").get(0);
		assertEquals("Hansen & Sønn", per.get("Surname"));

		Activity show = openRow(home(R.id.BtnContacts), R.id.lstContacts, "Hansen & Sønn");
		shadowOf(show).clickMenuItem(R.id.mnuEditContact);
		edit = open(shadowOf(show).getNextStartedActivity());
		// Both & and < must survive the XML round trip in the job title.
		type(edit, R.id.edtTitle, "R&D <lead>");
		type(edit, R.id.txtWorkPhone, "555-0199");
		shadowOf(edit).clickMenuItem(R.id.mnuSaveContact);
		runRefresh();
		assertEquals("R&D <lead>", per.get("JobTitle"));
		assertTrue(per.child("PhoneNumbers").getTextContent(), per.child("PhoneNumbers").getTextContent().contains("555-0199"));

		show = openRow(home(R.id.BtnContacts), R.id.lstContacts, "Hansen & Sønn");
		shadowOf(show).clickMenuItem(R.id.mnuDeleteContact);
		yes();
		runRefresh();
		assertEquals(0, box.items("contacts").size());
	}

	/** A name with an emoji, and a work address typed in five lines, reach the server whole: the postal code and country in their own fields. */
	@Test
	public void contactNameWithAnEmojiAndAddressReachTheServer() throws Exception
	{
		connect();
		Activity list = home(R.id.BtnContacts);
		shadowOf(list).clickMenuItem(R.id.mnuContactNew);
		Activity edit = open(shadowOf(list).getNextStartedActivity());
		type(edit, R.id.edtFirstName, "Ola");
		// The surrogate pair is one emoji outside the Basic Multilingual Plane, so the code point
		// must arrive whole.
		type(edit, R.id.edtLastName, "Berg \uD83D\uDE00");
		// Five lines: by the assertions below, the fourth line goes to PostalCode and the fifth to
		// CountryOrRegion.
		type(edit, R.id.txtWAddress, "Storgata 1\nOslo\nOslo\n0150\nNorway");
		shadowOf(edit).clickMenuItem(R.id.mnuSaveContact);
		runRefresh();
		assertEquals("Berg \uD83D\uDE00", box.items("contacts").get(0).get("Surname"));
		org.w3c.dom.Element address = box.items("contacts").get(0).child("PhysicalAddresses");
		// The wildcard namespace matches the element whatever prefix the stub stored it under.
		assertEquals("0150", address.getElementsByTagNameNS("*", "PostalCode").item(0).getTextContent());
		assertEquals("Norway", address.getElementsByTagNameNS("*", "CountryOrRegion").item(0).getTextContent());
	}

	@Test
	public void taskCreateEditCompleteDeleteReachTheServer() throws Exception
	{
		connect();
		Activity list = home(R.id.BtnTasks);
		shadowOf(list).clickMenuItem(R.id.mnuTaskNew);
		Activity edit = open(shadowOf(list).getNextStartedActivity());
		type(edit, R.id.edtSubject, "Tom & Jerry DVDs");
		type(edit, R.id.edtDescription, "two litres");
		edit.findViewById(R.id.btnCreate).performClick();
		runRefresh();
		assertEquals(1, box.items("tasks").size());
		EwsMailbox.Item dvds = box.items("tasks").get(0);
		assertEquals("Tom & Jerry DVDs", dvds.get("Subject"));
		// Brings the new task into the local list, so openRow below can find its row.
		refreshTasks("Tom & Jerry DVDs");

		Activity show = openRow(home(R.id.BtnTasks), R.id.lstTasks, "Tom & Jerry DVDs");
		show.findViewById(R.id.BtnEdit).performClick();
		edit = open(shadowOf(show).getNextStartedActivity());
		type(edit, R.id.edtSubject, "Tom & Jerry <box>");
		edit.findViewById(R.id.btnCreate).performClick();
		runRefresh();
		assertEquals("Tom & Jerry <box>", dvds.get("Subject"));

		show = openRow(home(R.id.BtnTasks), R.id.lstTasks, "Tom & Jerry <box>");
		// Completing a task is sent as a Status change, checked as Completed below.
		show.findViewById(R.id.BtnComplete).performClick();
		runRefresh();
		assertEquals("Completed", dvds.get("Status"));

		show = openRow(home(R.id.BtnTasks), R.id.lstTasks, "Tom & Jerry <box>");
		show.findViewById(R.id.BtnDelete).performClick();
		yes();
		runRefresh();
		assertEquals(0, box.items("tasks").size());
	}

	@Test
	public void eventCreateEditDeleteReachTheServer() throws Exception
	{
		connect();
		Activity cal = home(R.id.BtnCalendar);
		shadowOf(cal).clickMenuItem(R.id.mnuCalendarNewEvent);
		Activity edit = open(shadowOf(cal).getNextStartedActivity());
		type(edit, R.id.edtTitle, "R&D review");
		type(edit, R.id.edtLocation, "Lab <2>");
		type(edit, R.id.txtToEmail, "ann@example.com");
		// Moves the typed address into the attendee list; with an attendee, saving also sends a
		// meeting request.
		edit.findViewById(R.id.btnAddTo).performClick();
		edit.findViewById(R.id.btnCreate).performClick();
		// A finishing activity shows that the event passed the screen's checks and was saved.
		assertTrue(edit.isFinishing());
		runRefresh();
		assertEquals(1, box.items("calendar").size());
		EwsMailbox.Item planning = box.items("calendar").get(0);
		assertEquals("Lab <2>", planning.get("Location"));
		assertEquals("[ann@example.com]", planning.recipients("RequiredAttendees").toString());
		// The first item the stub received is the meeting request for the attendee.
		assertEquals("MeetingRequest", box.sent.get(0).kind);

		// The event is opened from the home screen's lstToday list, not from the calendar screen.
		Activity show = openRow(Robolectric.buildActivity(NitroidMain.class).setup().get(), R.id.lstToday, "R&D review");
		shadowOf(show).clickMenuItem(R.id.mnuEditEvent);
		edit = open(shadowOf(show).getNextStartedActivity());
		type(edit, R.id.edtTitle, "R&D review (moved)");
		type(edit, R.id.edtLocation, "Lab <3>");
		edit.findViewById(R.id.btnCreate).performClick();
		runRefresh();
		assertEquals("R&D review (moved)", planning.get("Subject"));
		assertEquals("Lab <3>", planning.get("Location"));

		show = openRow(Robolectric.buildActivity(NitroidMain.class).setup().get(), R.id.lstToday, "R&D review (moved)");
		shadowOf(show).clickMenuItem(R.id.mnuDeleteEvent);
		yes();
		runRefresh();
		assertEquals(0, box.items("calendar").size());
	}

	@Test
	public void meetingResponseReachesTheServer() throws Exception
	{
		connect();
		long now = System.currentTimeMillis();
		// A request from a colleague for a meeting one to two hours from now.
		box.addMeetingRequest("bob@example.com", "Design review", new Date(now + 3600000L), new Date(now + 7200000L), "Room 7");
		refreshFromHome();
		ViewMessage m = (ViewMessage) openRow(mailList(), R.id.lstEmails, "Design review");
		m.findViewById(R.id.BtnMeeting).performClick();
		yes();		// OK on the first choice, Accept
		refreshFromHome();
		// The reply is the last item sent, so it is read from the end of the list.
		EwsMailbox.Item answer = box.sent.get(box.sent.size() - 1);
		assertEquals("Accepted: Design review", answer.get("Subject"));
		assertEquals("[bob@example.com]", answer.recipients("ToRecipients").toString());
		// Accepting puts the meeting on the calendar as Busy.
		assertEquals("Busy", box.items("calendar").get(0).get("LegacyFreeBusyStatus"));
	}

	@Test
	public void attachmentDownloads() throws Exception
	{
		connect();
		// addMail returns the new item, which addAttachment uses to attach the file to that mail.
		box.addAttachment(box.addMail(null, "ann@example.com", "Plan", "Attached."), "plan.txt", "step one".getBytes("UTF-8"));
		refreshFromHome();
		ViewMessage m = (ViewMessage) openRow(mailList(), R.id.lstEmails, "Plan");
		// The download goes to a folder named after the local item ID from the opening intent (-1
		// if absent); it is kept in the field so tearDown removes it.
		download = new File(AccountParameters.getAttachmentCacheFolder() + "/" + m.getIntent().getLongExtra("windroid.extra.ITEM_ID", -1), "plan.txt");
		m.findViewById(R.id.BtnAttachments).performClick();
		Activity atts = open(shadowOf(m).getNextStartedActivity());
		ListView lst = (ListView) atts.findViewById(R.id.lstAttachments);
		// populateItems builds the row views, which performItemClick needs before it can tap row
		// 0.
		shadowOf(lst).populateItems();
		shadowOf(lst).performItemClick(0);
		// The row's text changes to Downloaded once the background download has finished.
		waitFor(() -> listTexts(lst).contains("Downloaded"));
		assertEquals("step one", new String(Files.readAllBytes(download.toPath()), "UTF-8"));
	}

	@Test
	public void namesResolveAndGalSearchFinds() throws Exception
	{
		box.addPerson("Grace Hopper", "grace@example.com");
		connect();
		// a name that is no address is resolved when the mail goes out
		ViewEmail list = mailList();
		shadowOf(list).clickMenuItem(R.id.mnuEmailCompose);
		// "Grace" is a name, not an address, so the app must resolve it before sending.
		send((ComposeMessage) open(shadowOf(list).getNextStartedActivity()), "Grace", "Compiler", "Ready?", null);
		runRefresh();
		assertEquals("[grace@example.com]", box.sent.get(0).recipients("ToRecipients").toString());
		// Contacts, menu GAL: search, pick the person
		Activity contacts = home(R.id.BtnContacts);
		shadowOf(contacts).clickMenuItem(R.id.mnuContactsGAL);
		// The GAL search opens as a dialog, not an activity, and is taken as the latest dialog.
		DlgGAL gal = (DlgGAL) ShadowDialog.getLatestDialog();
		((EditText) gal.findViewById(R.id.txtGalSearch)).setText("hopper");
		gal.findViewById(R.id.btnFind).performClick();
		ListView found = (ListView) gal.findViewById(R.id.lstContacts);
		// The search runs in the background, so this waits until the adapter holds at least one
		// result.
		waitFor(() -> found.getAdapter() != null && found.getAdapter().getCount() > 0);
		shadowOf(found).populateItems();
		shadowOf(found).performItemClick(0);
		// Idling runs the click's handler, which starts the contact screen checked next.
		idle();
		Activity show = open(shadowOf(contacts).getNextStartedActivity());
		String shown = Start.texts(show.getWindow().getDecorView()).toString();
		assertTrue(shown, shown.contains("grace@example.com"));
	}

	@Test
	public void serverSearchListsTheMailsThatHoldTheTerm() throws Exception
	{
		box.addMail(null, "ann@example.com", "Pump inspection", "On Friday.");
		box.addMail(null, "bob@example.com", "Parts", "The new pump parts came.");
		box.addMail(null, "ann@example.com", "Lunch", "At noon.");
		connect();
		Activity s = Start.show(ServerSearch.class.getName());
		// "pump" is in one mail's subject and in another mail's body; the third mail has neither
		// and is left out.
		assertEquals("[Parts, Pump inspection]", WebDavJobsTest.serverSearch(s, "pump"));
		// A term no mail holds gives an empty list.
		assertEquals("[]", WebDavJobsTest.serverSearch(s, "zebra"));
	}

	@Test
	public void availabilityShowsAColleaguesMeetingAsBusy() throws Exception
	{
		// Tomorrow at 10:00 local time, so the meeting cannot already be over.
		Calendar ten = Calendar.getInstance();
		ten.add(Calendar.DATE, 1);
		ten.set(Calendar.HOUR_OF_DAY, 10);
		ten.set(Calendar.MINUTE, 0);
		// A second mailbox whose one-hour meeting runs from 10:00 to 11:00 tomorrow.
		stub.addMailbox("Carol White", "carol@example.com").addEvent("Budget", ten.getTime(), new Date(ten.getTimeInMillis() + 3600000L), "Room 3");
		setUpAccount();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Availability.class);
		// Semicolon-separated addresses; the second one has no mailbox on the server.
		i.putExtra("windroid.extra.FREEBUSY_EMAILS", "carol@example.com;nobody@example.com");
		Activity av = Robolectric.buildActivity(Availability.class, i).setup().get();
		// The free/busy rows live in the scroll view's first child, in its private mFBData field,
		// which is read by reflection.
		View view = ((ScrollView) av.findViewById(R.id.viewScroll)).getChildAt(0);
		// Waits until the fetched data has labelled the first row with the colleague's address.
		waitFor(() -> ReflectionHelpers.<List<FreeBusyData>>getField(view, "mFBData").get(0).getLabel().equals("carol@example.com"));
		List<FreeBusyData> rows = ReflectionHelpers.getField(view, "mFBData");
		// 10:30 falls inside the 10:00 to 11:00 meeting.
		ten.add(Calendar.MINUTE, 30);
		assertEquals(Color.BLUE, rows.get(0).getBlockColor(ten));		// busy
		assertEquals(Color.BLACK, rows.get(1).getBlockColor(ten));		// no data for an unknown address
		// 11:30 is after the meeting has ended, so the slot is available.
		ten.add(Calendar.HOUR_OF_DAY, 1);
		assertEquals(FreeBusyData.FB_COLOR_AVAILABLE, rows.get(0).getBlockColor(ten));
	}

	@Test
	public void oofGetAndSetInTheOofScreen() throws Exception
	{
		// Preset on the server, so the OOF screen must load Enabled and this text.
		box.oofState = "Enabled";
		box.oofInternalReply = "Away";
		PgSettings s = setUpAccount();
		View oofButton = s.findViewById(R.id.btnAdvancedOOF);
		// The OOF button is visible with the account in this mode.
		assertEquals(View.VISIBLE, oofButton.getVisibility());
		oofButton.performClick();
		Activity oof = open(shadowOf((Activity) s).getNextStartedActivity());
		waitFor(() -> text(oof, R.id.txtOOFTextInternal).equals("Away"));
		assertTrue(((RadioButton) oof.findViewById(R.id.rbtnEnableOOF)).isChecked());
		type(oof, R.id.txtOOFTextInternal, "Back Monday & Tuesday");
		((CheckBox) oof.findViewById(R.id.chkOOFExternal)).setChecked(true);
		type(oof, R.id.txtOOFTextExternal, "Out <until> Monday");
		oof.findViewById(R.id.btnOK).performClick();
		// Saving runs off the main thread, so the test waits for the last value it sets before
		// checking the other two.
		waitFor(() -> "Out <until> Monday".equals(box.oofExternalReply));
		assertEquals("Back Monday & Tuesday", box.oofInternalReply);
		assertEquals("Enabled", box.oofState);
	}

	// ------------------------------------------------------------ helpers

	/** Tasks, menu Refresh, Yes: waits until the list shows text. */
	static void refreshTasks(String text) throws Exception
	{
		ViewTasks list = (ViewTasks) home(R.id.BtnTasks);
		shadowOf(list).clickMenuItem(R.id.mnuTaskRefresh);
		yes();
		ListView lst = (ListView) list.findViewById(R.id.lstTasks);
		// The list is rebuilt from local data on every poll, because the refresh writes that data
		// from another thread.
		waitFor(() -> { list.doRefreshView(); return listTexts(lst).contains(text); });
	}

	/** The screen a home button opens; a refresh it asks for runs at once, as it would on the device. */
	static Activity home(int button) throws Exception
	{
		NitroidMain main = Robolectric.buildActivity(NitroidMain.class).setup().get();
		main.findViewById(button).performClick();
		Activity a = open(shadowOf(main).getNextStartedActivity());
		// runRefreshes rather than runRefresh, so a screen that asks for no refresh does not fail
		// the test.
		runRefreshes();
		return a;
	}

	/** Taps the row of the list that shows text and opens the screen it starts. */
	static Activity openRow(Activity a, int listId, String text) throws Exception
	{
		ListView lst = (ListView) a.findViewById(listId);
		// Only laid-out child views are searched, so populateItems creates them first.
		shadowOf(lst).populateItems();
		for (int i = 0; i < lst.getChildCount(); i++)
		{
			if (Start.texts(lst.getChildAt(i)).toString().contains(text))
			{
				shadowOf(lst).performItemClick(i);
				return open(shadowOf(a).getNextStartedActivity());
			}
		}
		// The failure lists every row text, to show what the list held instead.
		throw new AssertionError(text + " not listed: " + listTexts(lst));
	}

	/** Settings as setUpAccount, Refresh Folders there, then the first refresh from home (it subscribes). */
	void connect() throws Exception
	{
		PgSettings s = setUpAccount();
		s.findViewById(R.id.btnAdvancedRefreshFolders).performClick();
		// The folder list must be stored before the first refresh from home, which subscribes.
		waitFor(() -> Folder.getFolderArray(db()) != null && Folder.getFolderArray(db()).size() > 1);
		refreshFromHome();
	}

	static ViewEmail mailList() throws Exception
	{
		NitroidMain main = Robolectric.buildActivity(NitroidMain.class).setup().get();
		main.findViewById(R.id.BtnEmail).performClick();
		return (ViewEmail) open(shadowOf(main).getNextStartedActivity());
	}

	/** Fills in compose (a To address, the subject, the body, an attachment picked as a file) and sends. */
	static void send(ComposeMessage c, String to, String subject, String body, String file) throws Exception
	{
		// A null argument leaves that field as it is; the body is always typed.
		if (subject != null)
			type(c, R.id.edtSubject, subject);
		if (to != null)
		{
			type(c, R.id.txtToEmail, to);
			// The typed address counts only once it is moved into the recipients with this button.
			c.findViewById(R.id.btnAddTo).performClick();
		}
		type(c, R.id.edtEmailBody, body);
		if (file != null)
		{
			c.findViewById(R.id.btnAttachments).performClick();
			// Compose starts AddAttachments for a result; it is built by hand from a copy of that
			// intent.
			Intent ai = shadowOf((Activity) c).getNextStartedActivityForResult().intent;
			ActivityController<AddAttachments> ac = Robolectric.buildActivity(AddAttachments.class, new Intent(ai)).setup();
			ac.get().findViewById(R.id.btnFileAdd).performClick();
			Intent pi = shadowOf((Activity) ac.get()).getNextStartedActivityForResult().intent;
			// Stands in for the file picker by returning the path in the SELECTED_PATH extra.
			shadowOf((Activity) ac.get()).receiveResult(pi, Activity.RESULT_OK, new Intent().putExtra("windroid.extra.SELECTED_PATH", file));
			// Pauses and resumes the screen, as the system would when the picker closes, before
			// Select is pressed.
			ac.pause().resume();
			ac.get().findViewById(R.id.btnAttsSelect).performClick();
			// Only the result code is passed back to compose; the data intent is null.
			shadowOf((Activity) c).receiveResult(ai, shadowOf(ac.get()).getResultCode(), null);
		}
		c.findViewById(R.id.btnSend).performClick();
		idle();
		// A finishing compose screen shows that the send was accepted.
		assertTrue(c.isFinishing());
	}

	/** A file on the device to attach; removed after the test. */
	String attachment(String name, String content) throws Exception
	{
		// A new folder on every call, so two attachments with the same name do not clash.
		File f = new File(tmp.newFolder(), name);
		Files.write(f.toPath(), content.getBytes("UTF-8"));
		return f.getPath();
	}

	/** Clicks the item with that label in the latest list dialog. */
	static void pick(String label)
	{
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The label must equal an item text in full to be found.
		shadowOf(d).clickOnItem(Arrays.asList(shadowOf(d).getItems()).indexOf(label));
		idle();
	}

	/** Home, Settings: the account, Exchange 2007 mode, no SSL; Save. */
	PgSettings setUpAccount() throws Exception
	{
		NitroidMain main = Robolectric.buildActivity(NitroidMain.class).setup().get();
		main.findViewById(R.id.BtnSettings).performClick();
		PgSettings s = (PgSettings) open(shadowOf(main).getNextStartedActivity());
		// The Quick Configure prompt may not appear; when it does, dismissing it counts as No.
		if (ShadowDialog.getLatestDialog() != null)
			ShadowDialog.getLatestDialog().dismiss();		// "Quick Configure?" No
		type(s, R.id.txtUserID, "user");
		type(s, R.id.txtEmailAddress, "user@example.com");
		type(s, R.id.txtPassword, "secret");
		type(s, R.id.txtServerName, stub.getServerName());
		((CheckBox) s.findViewById(R.id.chkSSL)).setChecked(false);
		((Spinner) s.findViewById(R.id.spn_ConnectionMode)).setSelection(2);
		// Idling lets the spinner's selection take effect before Save is pressed.
		idle();
		s.findViewById(R.id.btnAccountSave).performClick();
		return s;
	}

	/** Starts the activity the intent resolves to in the manifest. */
	static Activity open(Intent intent) throws Exception
	{
		ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		assertNotNull("no activity for " + intent, ri);
		// The activity is built from a copy of the intent, so the recorded one is left untouched;
		// setup runs it through create, start and resume.
		return Robolectric.buildActivity(Class.forName(ri.activityInfo.name).asSubclass(Activity.class), new Intent(intent)).setup().get();
	}

	static void type(Activity a, int id, String s)
	{
		((EditText) a.findViewById(id)).setText(s);
	}

	static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Yes (the positive button) in the latest alert. */
	static void yes()
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for at most 20 s. */
	static void waitFor(BooleanSupplier cond) throws InterruptedException
	{
		// 20000 ms gives the 20 s limit; the assertion fails on the first check after it has
		// passed.
		long end = System.currentTimeMillis() + 20000;
		while (!cond.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			// The short sleep gives background threads time to run between looper idles.
			Thread.sleep(20);
		}
		// One more idle runs anything posted just as the condition turned true.
		idle();
	}

	/** Runs each refresh the app asked for since the last call, in order, as the system would start the service. */
	static void runRefresh() throws Exception
	{
		assertTrue("no refresh started", runRefreshes() > 0);
	}

	static int runRefreshes() throws Exception
	{
		int n = 0;
		// Drains the application's queue of started services; intents for other services are taken
		// off the queue but not run.
		for (Intent si; (si = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;)
		{
			if (!si.getComponent().getClassName().equals(ExchangeListenerSvc.class.getName()))
				continue;
			n++;
			// Creates the service and delivers one start command, with flags 0 and start ID 1.
			Robolectric.buildService(ExchangeListenerSvc.class, si).create().startCommand(0, 1);
			long started = System.currentTimeMillis();
			// Waits up to one second for the sync thread to start; if it never starts, the wait
			// below ends at once.
			while (!StartupReceiver.isThreadRunning() && System.currentTimeMillis() - started < 1000)
				Thread.sleep(5);
			waitFor(() -> !StartupReceiver.isThreadRunning());
		}
		return n;
	}

	/** Home, menu Refresh. */
	static void refreshFromHome() throws Exception
	{
		NitroidMain main = Robolectric.buildActivity(NitroidMain.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.mnuRefresh);
		runRefresh();
	}

	/** The texts a screen shows (list rows included) after the home button opens it. */
	static String screen(int button) throws Exception
	{
		View root = home(button).getWindow().getDecorView();
		List<String> texts = Start.texts(root);
		// Adds the texts of every adapter row, including rows that are not laid out.
		addListTexts(root, texts);
		return texts.toString();
	}

	static void addListTexts(View v, List<String> texts)
	{
		// An adapter view's rows are built fresh with getView and a null convertView; its own
		// child views are not walked.
		if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null)
		{
			Adapter ad = ((AdapterView<?>) v).getAdapter();
			for (int i = 0; i < ad.getCount(); i++)
				texts.addAll(Start.texts(ad.getView(i, null, (ViewGroup) v)));
		}
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				addListTexts(((ViewGroup) v).getChildAt(i), texts);
	}

	static String listTexts(ListView lst)
	{
		List<String> texts = new ArrayList<String>();
		addListTexts(lst, texts);
		return texts.toString();
	}

	static SQLiteDatabase db()
	{
		return BaseServiceProvider.getDatabase(RuntimeEnvironment.getApplication(), false);
	}
}
