/*
 * Drives the app end to end under Robolectric against an ActiveSyncStub whose Mailbox the tests
 * fill and later inspect. Each test first sets up the account, through the Quick Configure wizard,
 * the settings page or the restore wizard. It then runs refreshes and checks the screens, database
 * or widget, or the mailbox, for what changed. Button clicks only queue intents: started() builds
 * the activity an intent names, and runRefresh() uses refreshAsked() to find the requested
 * ExchangeListenerSvc start, runs it and waits on StartupReceiver's thread flag. The static
 * refreshStart and pushStart intents are shared across helpers and reset in setUp. tearDown stops
 * push and the stub, waits for background threads, removes new sdcard files and clears the account
 * and database settings, so tests do not depend on one another.
 */
package com.fennolix.activesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.PeakSettings;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.data.appobjects.Task;
import com.fennolix.daemon.ActiveSyncListenerSvc;
import com.fennolix.daemon.ExchangeListenerSvc;
import com.fennolix.daemon.StartupReceiver;
import com.fennolix.nitroid.NitroidMain;
import com.fennolix.nitroid.DlgGAL;
import com.fennolix.nitroid.DlgGetNumber;
import com.fennolix.nitroid.Start;
import com.fennolix.nitroid.ViewEmail;
import com.fennolix.nitroid.ViewMessage;
import com.fennolix.nitroid.settings.ConfigWizard;
import com.fennolix.nitroid.settings.DlgActiveSync;
import com.fennolix.nitroid.settings.Oof;
import com.fennolix.nitroid.R;
import com.fennolix.nitroid.ServerSearch;
import com.fennolix.nitroid.settings.PgSettings;
import com.fennolix.nitroid.settings.RestoreWizard;
import com.fennolix.nitroid.widgets.TaskWidgetProvider;
import com.fennolix.exchange.e2003.WebDavJobsTest;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.stubs.activesync.ActiveSyncStub;
import com.fennolix.stubs.activesync.Mailbox;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

/** The ActiveSync jobs, each run from the start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ActiveSyncJobsTest.RealTabActivity.class, ActiveSyncJobsTest.RealTabHost.class, ActiveSyncJobsTest.RealTabSpec.class})
public class ActiveSyncJobsTest
{
	/** Robolectric's TabActivity/TabHost shadows hand out a detached TabHost; these let the real ones run (Settings). */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {}
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {}
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {}

	// Replaced by a fresh instance in setUp, and by one with another account in the restore test;
	// tearDown stops whichever instance the field holds at that point.
	ActiveSyncStub stub;
	/** The last starts of the refresh and the push service that the app asked for. */
	static Intent refreshStart, pushStart;
	/** What the host's /sdcard held before the test; anything the test adds there is removed after it. */
	List<File> sdcardBefore = new ArrayList<File>();

	@Before
	public void setUp() throws Exception
	{
		// start() returns the stub itself, so the running instance is what gets stored.
		stub = new ActiveSyncStub().start();
		// Being static, these survive from one test to the next in the same JVM; without the
		// reset, refreshAsked() could report a request made by an earlier test.
		refreshStart = pushStart = null;
		new BaseServiceProvider()		// a mail sent in an earlier test of this JVM leaves the upload-only flag set
		{
			{
				// The anonymous subclass is built only so that this initializer block can write
				// the flag; the object itself is discarded at once.
				bUploadOnNextSync = false;
			}
		};
		// When /sdcard does not exist, list() adds nothing and the snapshot stays empty, so every
		// later entry counts as new.
		list(new File(SDCARD), sdcardBefore);
		Context app = RuntimeEnvironment.getApplication();
		// Gives the shadowed TelephonyManager a fixed device ID, so any code that reads it gets a
		// set value instead of the shadow's default.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
	}

	@After
	public void tearDown() throws Exception
	{
		// Push is stopped before the stub, so its thread is told to end while the server can still
		// answer.
		ActiveSyncListenerSvc.stopPush(RuntimeEnvironment.getApplication());
		stub.stop();
		// Unlike waitFor, this 5 s wait polls every 20 ms and does not fail on timeout; tearDown
		// just carries on.
		long end = System.currentTimeMillis() + 5000;
		while ((ActiveSyncListenerSvc.isPushActive() || StartupReceiver.isThreadRunning()) && System.currentTimeMillis() < end)
			Thread.sleep(20);
		List<File> after = new ArrayList<File>();
		list(new File(SDCARD), after);
		// Walks backwards because list() puts parents before their children: files are removed
		// first, so an emptied directory can then be deleted too.
		for (int i = after.size() - 1; i >= 0; i--)
			if (!sdcardBefore.contains(after.get(i))
					&& (after.get(i).isDirectory() || after.get(i).getPath().startsWith(AccountParameters.getAttachmentCacheFolder())))
				after.get(i).delete();		// a directory goes only when empty
		// Clears the stored account and database settings, so the next test starts with no
		// account, as a fresh install would.
		BaseServiceProvider.clearAccountSettings();
		BaseServiceProvider.clearDatabaseSettings();
	}

	/** Attachments are cached below it: a host path under Robolectric. */
	static final String SDCARD = "/sdcard";

	/** The file and everything below it, parents first. */
	static void list(File f, List<File> into)
	{
		// A missing path contributes nothing, which lets setUp and tearDown call this even when
		// /sdcard is absent.
		if (!f.exists())
			return;
		into.add(f);
		// listFiles() returns null for a plain file (and on an I/O error), which is where the
		// recursion stops.
		File[] kids = f.listFiles();
		if (kids != null)
			for (File k : kids)
				list(k, into);
	}

	/** Idles the main looper until the condition holds, for at most 20 s. */
	static void waitFor(BooleanSupplier cond) throws InterruptedException
	{
		// The deadline is fixed once; each pass checks the condition, then idles the main looper
		// so work posted from background threads can run, then sleeps 20 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!cond.getAsBoolean())
		{
			// Fails with "timed out" on the first pass after 20 s, so a stuck condition ends the
			// test rather than hanging it.
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// One last idle after the condition holds runs whatever is still queued, so the caller's
		// checks see the views updated.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity a, int id)
	{
		// Works for EditText fields too, since EditText extends TextView.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Home, Settings: user, password, server, ActiveSync mode, no SSL; Save. */
	PgSettings setUpAccount() throws Exception
	{
		NitroidMain main = home();
		main.findViewById(R.id.BtnSettings).performClick();
		PgSettings s = (PgSettings) started(main);
		// Declining the Quick Configure offer keeps the user on the settings page, so the fields
		// below can be filled by hand.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();	// "Quick Configure?" No
		((EditText) s.findViewById(R.id.txtUserID)).setText("user");
		((EditText) s.findViewById(R.id.txtEmailAddress)).setText("user@example.com");
		((EditText) s.findViewById(R.id.txtPassword)).setText("password");
		((EditText) s.findViewById(R.id.txtServerName)).setText(stub.getServerName());
		((CheckBox) s.findViewById(R.id.chkSSL)).setChecked(false);
		((Spinner) s.findViewById(R.id.spn_ConnectionMode)).setSelection(0);
		// Lets the main looper deliver the spinner selection and any other posted work before Save
		// is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		s.findViewById(R.id.btnAccountSave).performClick();
		// Save's checks finish off the click, so the test polls for up to 20 s until the warning
		// label reads "ActiveSync ready".
		waitFor(() -> text(s, R.id.lbl_noPushWarning).equals("ActiveSync ready"));
		return s;
	}

	/** Settings, Quick Configure: the wizard's pages (account, no SSL, ActiveSync only), then Close; waits for the refresh it starts. */
	void configure() throws Exception
	{
		NitroidMain main = home();
		main.findViewById(R.id.BtnSettings).performClick();
		PgSettings s = (PgSettings) started(main);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();	// "Quick Configure?" Yes
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric records an activity started for a result but does not start it, so the
		// wizard is built here from that recorded intent.
		Intent wi = shadowOf((Activity) s).getNextStartedActivityForResult().intent;
		// Built from a copy, so the recorded intent stays as it was for the receiveResult call
		// below.
		ConfigWizard w = Robolectric.buildActivity(ConfigWizard.class, new Intent(wi)).setup().get();
		((EditText) w.findViewById(R.id.txtUserID)).setText("user");
		((EditText) w.findViewById(R.id.txtEmailAddress)).setText("user@example.com");
		((EditText) w.findViewById(R.id.txtPassword)).setText("password");
		((EditText) w.findViewById(R.id.txtServer)).setText(stub.getServerName());
		// The first Next leaves the account page; the next one leaves the SSL page, where "No" is
		// chosen.
		w.findViewById(R.id.btnNext).performClick();
		((RadioButton) w.findViewById(R.id.rbtnSSLNo)).setChecked(true);
		w.findViewById(R.id.btnNext).performClick();
		((CheckBox) w.findViewById(R.id.chkSvrType2003)).setChecked(false);
		((CheckBox) w.findViewById(R.id.chkSvrType2007)).setChecked(false);
		// Two more Next clicks move past the type page and start the configuration run, whose
		// outcome appears in lbl_config_result.
		w.findViewById(R.id.btnNext).performClick();
		w.findViewById(R.id.btnNext).performClick();
		waitFor(() -> text(w, R.id.lbl_config_result).startsWith("SUCCESS"));
		w.findViewById(R.id.btnNext).performClick();			// Close
		assertTrue(w.isFinishing());
		// Hands the wizard's result code and intent back to the settings page, as the system would
		// when the wizard finishes.
		shadowOf((Activity) s).receiveResult(wi, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
		// The configuration asks for a refresh, which runRefresh asserts and runs, so every caller
		// starts with one refresh already done.
		runRefresh();
	}

	/** Takes the services the app asked to start; true once a refresh was asked for. */
	static boolean refreshAsked()
	{
		// Drains every service start queued on the application. Only the last intent of each of
		// the two services is kept; any other service is dropped.
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			if (next.getComponent().getClassName().equals(ExchangeListenerSvc.class.getName()))
				refreshStart = next;
			else if (next.getComponent().getClassName().equals(ActiveSyncListenerSvc.class.getName()))
				pushStart = next;
		// Also true while an earlier call's refreshStart has not yet been consumed by runRefresh.
		return refreshStart != null;
	}

	/** Starts the refresh service that was last asked for, as the system would, and waits for its thread. */
	static void runRefresh() throws Exception
	{
		// Idles first so that startService calls still posted on the main looper reach the queue
		// that refreshAsked reads.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("no refresh started", refreshAsked());
		Intent si = refreshStart;
		// Clearing it means the next runRefresh needs a new request and cannot run this one twice.
		refreshStart = null;
		// Builds the service with the recorded intent and calls onStartCommand with flags 0 and
		// start id 1.
		Robolectric.buildService(ExchangeListenerSvc.class, si).create().startCommand(0, 1);
		long started = System.currentTimeMillis();
		// Gives the service up to 1 s to report its thread as running; if the refresh ends before
		// the first poll, the loop just times out and waitFor below returns at once.
		while (!StartupReceiver.isThreadRunning() && System.currentTimeMillis() - started < 1000)
			Thread.sleep(5);
		waitFor(() -> !StartupReceiver.isThreadRunning());
	}

	/** The launcher's home screen. */
	static NitroidMain home()
	{
		// Each call builds a new NitroidMain through the full setup() lifecycle; nothing from an
		// earlier call is reused.
		return Robolectric.buildActivity(NitroidMain.class).setup().get();
	}

	/** Home, menu Refresh. */
	static void refreshFromHome() throws Exception
	{
		NitroidMain main = home();
		// Robolectric calls the activity's menu handler for the item directly, with no menu shown.
		shadowOf(main).clickMenuItem(R.id.mnuRefresh);
		runRefresh();
	}

	/** The texts a screen shows after the home button opens it, with all rows of its lists. */
	static String screen(int button) throws Exception
	{
		NitroidMain main = home();
		main.findViewById(button).performClick();
		// The decor view holds the whole window, so titles outside the content view are read too.
		View root = started(main).getWindow().getDecorView();
		List<String> texts = Start.texts(root);
		// Each row is built from the adapter with getView(i, null, lst), so rows that are not laid
		// out on screen are read as well.
		for (ListView lst : lists(root))
			for (int i = 0; i < lst.getCount(); i++)
				texts.addAll(Start.texts(lst.getAdapter().getView(i, null, lst)));
		// List.toString() joins the texts as "[a, b]", so callers' contains() checks match any
		// substring of any text.
		return texts.toString();
	}

	/** The lists below the view. */
	static List<ListView> lists(View v)
	{
		List<ListView> res = new ArrayList<ListView>();
		// The search stops at a ListView, so a list inside another list's rows is not collected; a
		// view that is not a ViewGroup yields nothing.
		if (v instanceof ListView)
			res.add((ListView) v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				res.addAll(lists(((ViewGroup) v).getChildAt(i)));
		return res;
	}

	/** Home, Mail: the list of the open folder. */
	static ViewEmail mailList() throws Exception
	{
		NitroidMain main = home();
		main.findViewById(R.id.BtnEmail).performClick();
		return (ViewEmail) started(main);
	}

	/** The row of the list that shows this text, scrolled into view. */
	static View row(ListView lst, String text)
	{
		// The first row whose texts contain the text anywhere wins, so a short text can match a
		// longer subject.
		for (int i = 0; i < lst.getCount(); i++)
			if (Start.texts(lst.getAdapter().getView(i, null, lst)).toString().contains(text))
			{
				// setSelection scrolls the row into range and populateItems makes the shadow lay
				// out child views. The child index is the position minus the first visible one:
				// position 5 with first visible 3 gives child 2.
				lst.setSelection(i);
				shadowOf(lst).populateItems();
				return lst.getChildAt(i - lst.getFirstVisiblePosition());
			}
		// Thrown instead of returning null, so a missing row fails at once with its text in the
		// message.
		throw new AssertionError(text + " not listed");
	}

	/** Taps the row of the list that shows this text; returns the activity that starts. */
	static Activity tap(Activity a, ListView lst, String text) throws Exception
	{
		View r = row(lst, text);
		// Maps the laid-out child back to its adapter position, which performItemClick needs along
		// with the adapter's item id.
		int pos = lst.getPositionForView(r);
		lst.performItemClick(r, pos, lst.getItemIdAtPosition(pos));
		return started(a);
	}

	/** Ticks the selection box of the listed mail with this subject. */
	static void select(ViewEmail v, String subject)
	{
		// Sends only an ACTION_DOWN with zero times and coordinates to the row's selection box; no
		// ACTION_UP follows.
		row((ListView) v.findViewById(R.id.lstEmails), subject).findViewById(R.id.laySelCheck)
				.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	/** Opens the listed mail with this subject. */
	static ViewMessage open(ViewEmail v, String subject) throws Exception
	{
		return (ViewMessage) tap(v, (ListView) v.findViewById(R.id.lstEmails), subject);
	}

	/** The activity the last intent sent by from starts, as the system would start it. */
	static Activity started(Activity from) throws Exception
	{
		// Idles first so that startActivity calls posted from click handlers reach the queue.
		shadowOf(Looper.getMainLooper()).idle();
		// Each call takes one intent from the queue, so a second call sees the next started
		// activity, not the same one.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started by " + from, i);
		// An explicit intent names its class; an implicit one is resolved through the package
		// manager. asSubclass throws if the class is not an Activity.
		Class<? extends Activity> type = Class.forName(i.getComponent() != null ? i.getComponent().getClassName()
				: RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0).activityInfo.name).asSubclass(Activity.class);
		Activity a = Robolectric.buildActivity(type, new Intent(i)).setup().get();
		// Runs the work the new activity posted while it was created and resumed, so its views are
		// filled before the caller reads them.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/** Compose (new, reply or forward): adds a recipient, sets subject and text when given, and sends. */
	static void send(Activity compose, String to, String subject, String text)
	{
		// Passing null keeps the recipients the compose screen already holds, as for a reply.
		if (to != null)
		{
			((EditText) compose.findViewById(R.id.txtToEmail)).setText(to);
			// The typed address only counts once the Add button has taken it in.
			compose.findViewById(R.id.btnAddTo).performClick();
		}
		// Null keeps the subject the screen filled in, such as a reply's or forward's.
		if (subject != null)
			((EditText) compose.findViewById(R.id.edtSubject)).setText(subject);
		EditText body = (EditText) compose.findViewById(R.id.edtEmailBody);
		// Puts the new text before what the body already holds, so quoted text stays; the reply
		// checks look for both the new text and the quoted original.
		body.setText(text + body.getText());
		compose.findViewById(R.id.btnSend).performClick();
		// Lets the send handler's posted work run before the caller asks for a refresh.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the event or task with this subject in the home screen's list of today. */
	static Activity openFromHome(String subject) throws Exception
	{
		NitroidMain main = home();
		ListView lst = (ListView) main.findViewById(R.id.lstToday);
		for (int i = 0; i < lst.getCount(); i++)
		{
			// Matches on the item's type and its exact Subject, unlike row(), which matches a
			// substring of the shown texts.
			Object it = lst.getItemAtPosition(i);
			if ((it instanceof Event && subject.equals(((Event) it).Subject)) || (it instanceof Task && subject.equals(((Task) it).Subject)))
			{
				// Clicks by adapter position, with no row needing to be laid out.
				shadowOf(lst).performItemClick(i);
				return started(main);
			}
		}
		throw new AssertionError(subject + " not listed");
	}

	/** Home, Contacts: taps the listed contact with this text. */
	static Activity openContact(String name) throws Exception
	{
		NitroidMain main = home();
		main.findViewById(R.id.BtnContacts).performClick();
		Activity contacts = started(main);
		// Matches the listed contact by a substring of its row texts, so a surname alone is
		// enough.
		return tap(contacts, (ListView) contacts.findViewById(R.id.lstContacts), name);
	}

	static void setText(Activity a, int id, String text)
	{
		((EditText) a.findViewById(id)).setText(text);
	}

	static void menu(Activity a, int id)
	{
		// Idling afterwards lets dialogs and activity starts that the menu handler posts show up
		// before the caller looks for them.
		shadowOf(a).clickMenuItem(id);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The positive button of the latest alert, or the item with this label. */
	static void answer(String item)
	{
		// Takes the most recent alert, so it must be called right after the action that opens the
		// dialog.
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		// Null presses the positive button; otherwise the item whose label equals the text is
		// clicked by its index. A label that is not listed gives index -1.
		if (item == null)
			dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		else
			shadowOf(dlg).clickOnItem(Arrays.asList(shadowOf(dlg).getItems()).indexOf(item));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static SQLiteDatabase db()
	{
		// Opens the app's database through the same provider the app uses, so the row counts
		// reflect what the refreshes stored.
		return BaseServiceProvider.getDatabase(RuntimeEnvironment.getApplication(), false);
	}

	@Test
	public void configWizardPicksActiveSyncAndFirstRefreshBringsEverything() throws Exception
	{
		long now = System.currentTimeMillis();
		stub.mailbox.addMail("Inbox", "Ann <ann@example.com>", "user@example.com", "Quarterly figures", "See the sheet.");
		stub.mailbox.addEvent("Calendar", "Planning", new Date(now + 3600000L), new Date(now + 7200000L), "Room 4");
		stub.mailbox.addContact("Contacts", "Grace", "Hopper", "grace@example.com");
		stub.mailbox.addTask("Tasks", "File expenses", new Date(now + 86400000L));
		configure();
		// The account saved by the wizard names this provider class for the stub as started in
		// setUp.
		assertEquals("com.fennolix.activesync.ActiveSyncServiceProvider121", BaseServiceProvider.mLastSavedAccountInfo.ServerClass);
		refreshFromHome();		// the first sync of a folder only gets its sync key
		// Each screen() call builds its own home screen and opens the screen through its button.
		String mails = screen(R.id.BtnEmail), events = screen(R.id.BtnCalendar), contacts = screen(R.id.BtnContacts), tasks = screen(R.id.BtnTasks);
		assertTrue(mails, mails.contains("Quarterly figures"));
		assertTrue(events, events.contains("Planning"));
		assertTrue(contacts, contacts.contains("Hopper"));
		assertTrue(tasks, tasks.contains("File expenses"));
	}

	@Test
	public void aSyncedTaskShowsTheDueDateTheServerSent() throws Exception
	{
		// The due date is given at midnight UTC, so the displayed day shows whether the date the
		// server sent survives time zone handling.
		stub.mailbox.addTask("Tasks", "Pay rent", Date.from(java.time.Instant.parse("2026-12-18T00:00:00.000Z")));
		configure();
		refreshFromHome();
		Context app = RuntimeEnvironment.getApplication();
		AppWidgetManager awm = AppWidgetManager.getInstance(app);
		// Binds widget id 1 to the task widget provider and sends the update broadcast straight to
		// its onReceive, as the system would.
		shadowOf(awm).bindAppWidgetId(1, new ComponentName(app, TaskWidgetProvider.class));
		new TaskWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {1}));
		// Reads the texts of the views the shadow holds for widget 1.
		assertTrue(Start.texts(shadowOf(awm).getViewFor(1)).contains("Due on Dec 18"));
		String tasks = screen(R.id.BtnTasks);
		assertTrue(tasks, tasks.contains("Dec 18"));
	}

	@Test
	public void mailMarkedDeletedAndMovedOnTheDeviceChangesOnTheServer() throws Exception
	{
		Mailbox mb = stub.mailbox;
		// A user mail folder, used later as the target of the move.
		mb.addFolder("Archive", Mailbox.USER_MAIL, "0");
		for (String subject : new String[] {"Alpha", "Bravo", "Charlie"})
			mb.addMail("Inbox", "Ann <ann@example.com>", mb.email, subject, "Text of " + subject);
		configure();
		refreshFromHome();
		ViewEmail v = mailList();
		select(v, "Alpha");
		// The change is made on the device first; answer(null) confirms it, and the following
		// refresh carries it to the server.
		menu(v, R.id.mnuEmailMarkRead);
		answer(null);
		menu(v, R.id.mnuEmailRefresh);		// updates wait for the next refresh by default
		runRefresh();
		// find() with only a subject looks in every folder, so it works wherever the mail now is.
		assertEquals("1", mb.find("Alpha").get("Read"));
		select(v, "Alpha");
		menu(v, R.id.mnuEmailMarkUnread);
		answer(null);
		menu(v, R.id.mnuEmailRefresh);		// updates wait for the next refresh by default
		runRefresh();
		assertEquals("0", mb.find("Alpha").get("Read"));
		select(v, "Bravo");
		menu(v, R.id.mnuEmailDelete);
		answer(null);
		menu(v, R.id.mnuEmailRefresh);		// updates wait for the next refresh by default
		runRefresh();
		// Deleting on the device moves the mail to Deleted Items on the server rather than
		// dropping it.
		assertNotNull(mb.find("Deleted Items", "Bravo"));
		assertNull(mb.find("Inbox", "Bravo"));
		// Picked before the selection; the Move below then offers folders by name, and "Archive"
		// is chosen from that list.
		menu(v, R.id.mnuMoveToAnyFolder);
		select(v, "Charlie");
		menu(v, R.id.mnuEmailMove);
		answer("Archive");
		menu(v, R.id.mnuEmailRefresh);
		runRefresh();
		assertNotNull(mb.find("Archive", "Charlie"));
		assertNull(mb.find("Inbox", "Charlie"));
	}

	@Test
	public void sentRepliedForwardedMailAndMeetingResponsesReachTheServer() throws Exception
	{
		Mailbox mb = stub.mailbox;
		long now = System.currentTimeMillis();
		mb.addMail("Inbox", "Bob <bob@example.com>", mb.email, "Lunch?", "Noon at the usual place?");
		Mailbox.Item report = mb.addMail("Inbox", "Ann <ann@example.com>", mb.email, "Report", "The report is attached.");
		// The attachment lets the forward below be checked for carrying the file along.
		mb.addAttachment(report, "report.txt", "figures".getBytes("UTF-8"));
		for (String s : new String[] {"Review", "Offsite", "Retro"})
			mb.addMeetingRequest("Inbox", "Carol <carol@example.com>", s, new Date(now + 86400000L), new Date(now + 90000000L), "Room 7");
		configure();
		refreshFromHome();

		NitroidMain main = home();
		main.findViewById(R.id.BtnSendEmail).performClick();
		send(started(main), "dave@example.com", "Hello Dave", "How are you?");
		// runRefresh asserts that sending asked for a refresh, then runs it so the mail reaches
		// the server.
		runRefresh();
		Mailbox.Item sent = mb.find("Sent Items", "Hello Dave");
		assertNotNull(sent);
		assertTrue(sent.get("Body"), sent.get("Body").contains("How are you?"));

		ViewEmail v = mailList();
		ViewMessage m = open(v, "Lunch?");
		m.findViewById(R.id.BtnReply).performClick();
		// Null recipient and subject keep those the reply screen filled in from the original.
		send(started(m), null, null, "Yes, see you.");
		m = open(v, "Report");
		m.findViewById(R.id.BtnForward).performClick();
		send(started(m), "erin@example.com", null, "For you.");
		runRefresh();
		Mailbox.Item reply = null, fwd = null;
		// Subjects are matched by substring, since reply and forward subjects carry text around
		// the original subject.
		for (Mailbox.Item it : mb.items("Sent Items"))
			if (it.get("Subject").contains("Lunch?"))
				reply = it;
			else if (it.get("Subject").contains("Report"))
				fwd = it;
		assertTrue(reply.get("To"), reply.get("To").contains("bob@example.com"));
		assertTrue(reply.get("Body"), reply.get("Body").contains("Yes, see you.") && reply.get("Body").contains("Noon at the usual place?"));
		assertTrue(fwd.get("To"), fwd.get("To").contains("erin@example.com"));
		assertEquals("report.txt", fwd.attachments.get(0).fileName);

		String[] subjects = {"Review", "Offsite", "Retro"};
		for (int i = 0; i < 3; i++)		// Accept, Decline, Tentative
		{
			m = open(v, subjects[i]);
			m.findViewById(R.id.BtnMeeting).performClick();
			AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
			// The item index picks the response; the positive button then confirms it.
			shadowOf(dlg).clickOnItem(i);
			dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		menu(v, R.id.mnuEmailRefresh);
		runRefresh();
		// The declined meeting is gone from the server's calendar; the accepted and tentative ones
		// remain, each with the busy status the stub recorded for it.
		assertEquals("2", mb.find("Calendar", "Review").get("BusyStatus"));
		assertNull(mb.find("Calendar", "Offsite"));
		assertEquals("1", mb.find("Calendar", "Retro").get("BusyStatus"));
		// Each request is found in Deleted Items after being answered.
		for (String s : subjects)
			assertNotNull(mb.find("Deleted Items", s));
		String sentSubjects = "";
		for (Mailbox.Item it : mb.items("Sent Items"))
			sentSubjects += it.get("Subject") + ";";
		// Each response goes out with its subject prefixed by the response word and a colon.
		assertTrue(sentSubjects, sentSubjects.contains("Accepted:Review") && sentSubjects.contains("Declined:Offsite")
				&& sentSubjects.contains("Tentative:Retro"));
		assertEquals("IPM.Schedule.Meeting.Resp.Pos", mb.find("Sent Items", "Accepted:Review").get("MessageClass"));	// sent as METHOD=REPLY
		assertEquals("IPM.Schedule.Meeting.Resp.Neg", mb.find("Sent Items", "Declined:Offsite").get("MessageClass"));
		assertEquals("IPM.Schedule.Meeting.Resp.Tent", mb.find("Sent Items", "Tentative:Retro").get("MessageClass"));
	}

	@Test
	public void eventsContactsAndTasksMadeOnTheDeviceReachTheServer() throws Exception
	{
		Mailbox mb = stub.mailbox;
		configure();
		refreshFromHome();

		NitroidMain main = home();
		main.findViewById(R.id.BtnCalendar).performClick();
		Activity cal = started(main);
		menu(cal, R.id.mnuCalendarNewEvent);
		Activity edit = started(cal);
		setText(edit, R.id.edtTitle, "Standup");
		setText(edit, R.id.edtLocation, "Room 2");
		edit.findViewById(R.id.btnCreate).performClick();
		// The calendar menu's refresh starts the refresh that carries the new event to the server.
		menu(cal, R.id.mnuCalendarRefresh);
		runRefresh();
		assertEquals("Room 2", mb.find("Calendar", "Standup").get("Location"));
		Activity show = openFromHome("Standup");
		menu(show, R.id.mnuEditEvent);
		edit = started(show);
		setText(edit, R.id.edtTitle, "Daily standup");
		edit.findViewById(R.id.btnCreate).performClick();
		refreshFromHome();
		assertEquals("Room 2", mb.find("Calendar", "Daily standup").get("Location"));
		// The edit changed the existing item rather than adding a second one.
		assertEquals(1, mb.items("Calendar").size());
		show = openFromHome("Daily standup");
		menu(show, R.id.mnuDeleteEvent);
		answer(null);
		refreshFromHome();
		assertEquals(0, mb.items("Calendar").size());

		// Reuses the home screen built above; its buttons still queue intents for started().
		main.findViewById(R.id.BtnContacts).performClick();
		Activity contacts = started(main);
		menu(contacts, R.id.mnuContactNew);
		edit = started(contacts);
		setText(edit, R.id.edtFirstName, "Alan");
		setText(edit, R.id.edtLastName, "Turing");
		setText(edit, R.id.txtEmail1, "alan@example.com");
		menu(edit, R.id.mnuSaveContact);
		// Saving a contact asks for a refresh on its own; runRefresh fails if none was asked.
		runRefresh();
		// get(0) relies on the new contact being the only one in the folder.
		assertEquals("alan@example.com", mb.items("Contacts").get(0).get("Email1Address"));
		show = openContact("Turing");
		menu(show, R.id.mnuEditContact);
		edit = started(show);
		setText(edit, R.id.txtMobilePhone, "555 0100");
		menu(edit, R.id.mnuSaveContact);
		runRefresh();
		assertEquals("555 0100", mb.items("Contacts").get(0).get("MobilePhoneNumber"));
		show = openContact("Turing");
		menu(show, R.id.mnuDeleteContact);
		answer(null);
		refreshFromHome();
		assertEquals(0, mb.items("Contacts").size());

		main.findViewById(R.id.BtnTasks).performClick();
		Activity tasks = started(main);
		menu(tasks, R.id.mnuTaskNew);
		edit = started(tasks);
		setText(edit, R.id.edtSubject, "Book flights");
		edit.findViewById(R.id.btnCreate).performClick();
		runRefresh();
		assertNotNull(mb.find("Tasks", "Book flights"));
		// The new task appears in the home screen's list of today, from where it is opened.
		show = openFromHome("Book flights");
		show.findViewById(R.id.BtnEdit).performClick();
		edit = started(show);
		setText(edit, R.id.edtSubject, "Book flights and hotel");
		edit.findViewById(R.id.btnCreate).performClick();
		runRefresh();
		assertNotNull(mb.find("Tasks", "Book flights and hotel"));
		// Still one task: the edit replaced the subject instead of creating a new item.
		assertEquals(1, mb.items("Tasks").size());
		show = openFromHome("Book flights and hotel");
		show.findViewById(R.id.BtnDelete).performClick();
		answer(null);
		refreshFromHome();
		assertEquals(0, mb.items("Tasks").size());
	}

	@Test
	public void aTaskWithAReminderMadeOnTheDeviceReachesTheServerWithIt() throws Exception
	{
		configure();
		refreshFromHome();
		NitroidMain main = home();
		main.findViewById(R.id.BtnTasks).performClick();
		Activity tasks = started(main);
		menu(tasks, R.id.mnuTaskNew);
		Activity edit = started(tasks);
		setText(edit, R.id.edtSubject, "Renew passport");
		((CheckBox) edit.findViewById(R.id.chkRemind)).setChecked(true);
		edit.findViewById(R.id.btnCreate).performClick();
		runRefresh();
		// The server's copy has its reminder field set to the value the stub stores for a set
		// reminder.
		assertEquals("1", stub.mailbox.find("Tasks", "Renew passport").get("ReminderSet"));
	}

	@Test
	public void aPlainTextMailShowsAsText() throws Exception
	{
		Mailbox mb = stub.mailbox;
		// The body uses CRLF line endings; the view is expected to show them as a single "\n".
		mb.addMail("Inbox", "Ann <ann@example.com>", mb.email, "Agenda", "1. Budget\r\n2. Hiring");
		configure();
		refreshFromHome();
		ViewMessage m = open(mailList(), "Agenda");
		assertEquals(View.VISIBLE, m.findViewById(R.id.EmailBody).getVisibility());
		assertEquals("1. Budget\n2. Hiring", text(m, R.id.EmailBody));
	}

	@Test
	public void fetchOlderMailAndOpenAnAttachment() throws Exception
	{
		Mailbox mb = stub.mailbox;
		mb.addMail("Inbox", "Ann <ann@example.com>", mb.email, "Today", "New.");
		Mailbox.Item old = mb.addMail("Inbox", "Ann <ann@example.com>", mb.email, "Plans", "Plans attached.");
		// Backdates the second mail by two days, inside the account's 3-day window.
		old.fields.put("DateReceived", Mailbox.date(new Date(System.currentTimeMillis() - 2 * 86400000L)));
		mb.addAttachment(old, "plans.pdf", "%PDF-1.4 plans".getBytes("UTF-8"));
		configure();
		refreshFromHome();
		// The title counts the mails listed in the open folder.
		assertEquals("Inbox (2)", mailList().getTitle().toString());		// the account keeps 3 days
		// With a 1-day window the two-day-old mail no longer counts; widening it to 3 days below
		// brings it back.
		assertEquals("Inbox (1)", fetchOlder("1").getTitle().toString());
		ViewEmail v = fetchOlder("3");
		assertEquals("Inbox (2)", v.getTitle().toString());

		ViewMessage m = open(v, "Plans");
		m.findViewById(R.id.BtnAttachments).performClick();
		Activity atts = started(m);
		ListView lst = (ListView) atts.findViewById(R.id.lstAttachments);
		// The first tap downloads the attachment; the test waits until its row shows "Downloaded".
		shadowOf(lst).performItemClick(0);
		waitFor(() -> Start.texts(lst).toString().contains("Downloaded"));
		// The second tap opens the cached file with an ACTION_VIEW intent; the file it points to
		// must hold the bytes the server sent.
		shadowOf(lst).performItemClick(0);
		Intent view = shadowOf(atts).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("%PDF-1.4 plans", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), "UTF-8"));
	}

	/** Mail list, Fetch older for that many days; the refresh it starts and the next one; the list again. */
	static ViewEmail fetchOlder(String days) throws Exception
	{
		ViewEmail v = mailList();
		menu(v, R.id.mnuEmailFetch);
		// The Fetch menu opens a DlgGetNumber, taken as the latest dialog.
		DlgGetNumber dlg = (DlgGetNumber) ShadowDialog.getLatestDialog();
		((EditText) dlg.findViewById(R.id.txtvalue)).setText(days);
		dlg.findViewById(R.id.btnOK).performClick();
		// Waits until the OK click has asked for a refresh, since that request is posted after the
		// click returns.
		waitFor(() -> refreshAsked());
		runRefresh();
		// A second refresh follows the one Fetch asked for, before the list is opened again.
		refreshFromHome();
		return mailList();
	}

	@Test
	public void directorySearchFromContactsAndCompose() throws Exception
	{
		stub.mailbox.addContact("Contacts", "Grace", "Hopper", "grace@example.com");
		configure();
		NitroidMain main = home();
		main.findViewById(R.id.BtnContacts).performClick();
		Activity contacts = started(main);
		menu(contacts, R.id.mnuContactsGAL);
		// A partial surname is enough for the directory search; picking the entry opens its
		// details from the contacts screen.
		pickFromDirectory("hop", "Grace Hopper");
		Activity shown = started(contacts);
		assertTrue(Start.texts(shown.getWindow().getDecorView()).contains("grace@example.com"));

		main.findViewById(R.id.BtnSendEmail).performClick();
		Activity compose = started(main);
		((EditText) compose.findViewById(R.id.txtToEmail)).setText("gra");
		compose.findViewById(R.id.btnAddToGAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// With a null query the search field is left as the dialog opened it.
		pickFromDirectory(null, "Grace Hopper");
		// No recipient is typed, since picking the directory entry already added it.
		send(compose, null, "Hi Grace", "Hello.");
		runRefresh();
		assertTrue(stub.mailbox.find("Sent Items", "Hi Grace").get("To").contains("grace@example.com"));
	}

	/** In the directory dialog: searches (for the text, when given) and picks the entry. */
	static void pickFromDirectory(String query, String entry) throws Exception
	{
		// Taken as the latest dialog, so it must be called right after the action that opens the
		// directory.
		DlgGAL gal = (DlgGAL) ShadowDialog.getLatestDialog();
		if (query != null)
			((EditText) gal.findViewById(R.id.txtGalSearch)).setText(query);
		gal.findViewById(R.id.btnFind).performClick();
		ListView lst = (ListView) gal.findViewById(R.id.lstContacts);
		// The search runs off the click; the wait ends once the adapter has at least one row.
		waitFor(() -> lst.getAdapter() != null && lst.getAdapter().getCount() > 0);
		// Lays out the list's child views, so Start.texts(lst) can read the rows.
		shadowOf(lst).populateItems();
		assertTrue(Start.texts(lst).toString(), Start.texts(lst).contains(entry));
		// Always clicks position 0, whichever row holds the entry; the assertion above only checks
		// that the entry is listed.
		shadowOf(lst).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void outOfOfficeIsReadAndSet() throws Exception
	{
		// Preset server state that the out-of-office screen must show when it opens.
		stub.mailbox.oof.put("OofState", "1");
		stub.mailbox.oof.put("AppliesToInternal.Enabled", "1");
		stub.mailbox.oof.put("AppliesToInternal.ReplyMessage", "Back on Monday");
		// known external senders only: the unknown ones' disabled block must not untick External
		stub.mailbox.oof.put("AppliesToExternalKnown.Enabled", "1");
		stub.mailbox.oof.put("AppliesToExternalKnown.ReplyMessage", "Away this week");
		configure();
		NitroidMain main = home();
		main.findViewById(R.id.BtnSettings).performClick();
		PgSettings s = (PgSettings) started(main);
		// The out-of-office button is shown for this account.
		assertEquals(View.VISIBLE, s.findViewById(R.id.btnAdvancedOOF).getVisibility());
		s.findViewById(R.id.btnAdvancedOOF).performClick();
		Oof oof = (Oof) started(s);
		// The screen fills in the server's settings after it opens, so the test waits for the
		// internal reply text.
		waitFor(() -> text(oof, R.id.txtOOFTextInternal).equals("Back on Monday"));
		assertTrue(((RadioButton) oof.findViewById(R.id.rbtnEnableOOF)).isChecked());
		assertEquals("Away this week", text(oof, R.id.txtOOFTextExternal));
		assertTrue(((CheckBox) oof.findViewById(R.id.chkOOFExternal)).isChecked());

		((RadioButton) oof.findViewById(R.id.rbtnDisableOOF)).setChecked(true);
		oof.findViewById(R.id.btnOK).performClick();
		waitFor(() -> "0".equals(stub.mailbox.oof.get("OofState")));
		((RadioButton) oof.findViewById(R.id.rbtnEnableOOF)).setChecked(true);
		((CheckBox) oof.findViewById(R.id.chkOOFExternal)).setChecked(true);
		((EditText) oof.findViewById(R.id.txtOOFTextExternal)).setText("On leave");
		oof.findViewById(R.id.btnOK).performClick();
		waitFor(() -> "1".equals(stub.mailbox.oof.get("OofState")));
		assertTrue(stub.mailbox.oof.get("AppliesToExternalKnown.ReplyMessage").contains("On leave"));
		assertEquals("1", stub.mailbox.oof.get("AppliesToExternalKnown.Enabled"));
	}

	@Test
	public void serverSearchListsTheMailsThatHoldTheTerm() throws Exception
	{
		Mailbox mb = stub.mailbox;
		mb.addMail("Inbox", "Ann <ann@example.com>", mb.email, "Pump inspection", "On Friday.");
		mb.addMail("Inbox", "Bob <bob@example.com>", mb.email, "Parts", "The new pump parts came.");
		mb.addMail("Inbox", "Ann <ann@example.com>", mb.email, "Lunch", "At noon.");
		configure();
		Activity s = Start.show(ServerSearch.class.getName());
		// "Pump" in a subject matches the lower-case term, and "Parts" matches only through its
		// body; "Lunch" holds neither.
		assertEquals("[Parts, Pump inspection]", WebDavJobsTest.serverSearch(s, "pump"));
		assertEquals("[]", WebDavJobsTest.serverSearch(s, "zebra"));
		stub.stop();	// the server is down: the search says so instead of listing nothing
		assertEquals("[]", WebDavJobsTest.serverSearch(s, "pump"));
		// A failed search leaves an empty list, so the toast is what tells the failure apart from
		// no matches.
		assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Search failed\n"));
	}

	@Test
	public void fullCalendarRefreshFetchesTheCalendarAgain() throws Exception
	{
		long now = System.currentTimeMillis();
		stub.mailbox.addEvent("Calendar", "Planning", new Date(now + 3600000L), new Date(now + 7200000L), "Room 4");
		configure();
		refreshFromHome();
		NitroidMain main = home();
		main.findViewById(R.id.BtnCalendar).performClick();
		Activity cal = started(main);
		menu(cal, R.id.mnuCalendarRefresh);
		// Confirms the full refresh the calendar menu offers.
		answer(null);
		// Every event row is deleted at once, before any refresh runs.
		assertEquals(0, new Event().getRowCount(db(), "1=1"));
		runRefresh();
		// The refresh the menu asked for runs first, then one more from home; only after both must
		// the event be back.
		refreshFromHome();
		// Exactly one row, so the fetch again did not add a duplicate.
		assertEquals(1, new Event().getRowCount(db(), "Subject='Planning'"));
		assertTrue(screen(R.id.BtnCalendar).contains("Planning"));
	}

	@Test
	public void weeklyMeetingOnTheServerShowsOnEachOfItsDays() throws Exception
	{
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -20);		// three weeks before tomorrow: tomorrow's weekday, older than the two weeks synced
		c.set(Calendar.HOUR_OF_DAY, 12);
		c.set(Calendar.MINUTE, 0);
		Mailbox.Item it = stub.mailbox.addEvent("Calendar", "Design sync", c.getTime(), new Date(c.getTimeInMillis() + 3600000L), "Room 3");
		int w = c.get(Calendar.DAY_OF_WEEK) - 1;		// weekly on that day and three days on
		it.fields.put("Recurrence.Type", "1");
		it.fields.put("Recurrence.Interval", "1");
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so w is 0 to 6. For Thursday, w =
		// 4 and (4 + 3) % 7 = 0, giving bits 4 and 0: 16 | 1 = 17.
		it.fields.put("Recurrence.DayOfWeek", String.valueOf(1 << w | 1 << (w + 3) % 7));
		configure();
		refreshFromHome();
		NitroidMain main = home();
		main.findViewById(R.id.BtnCalendar).performClick();
		Activity cal = started(main);
		menu(cal, R.id.mnuCalendarAgenda);
		ListView lst = (ListView) cal.findViewById(R.id.lstAppointments);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < lst.getCount(); i++)
			rows.add(lst.getItemAtPosition(i) instanceof Event ? ((Event) lst.getItemAtPosition(i)).Subject : (String) lst.getItemAtPosition(i));
		SimpleDateFormat day = new SimpleDateFormat("EEE, MMM d, yyyy");
		c = Calendar.getInstance();
		c.add(Calendar.DATE, 1);
		String first = day.format(c.getTime()) + " (1 day away)";
		c.add(Calendar.DATE, 3);
		// Rows from index 1 are compared: only tomorrow and four days later, each a day header
		// followed by the meeting.
		assertEquals(Arrays.asList(first, "Design sync", day.format(c.getTime()) + " (4 days away)", "Design sync"), rows.subList(1, rows.size()));
	}

	@Test
	public void setUpAccountInSettingsAndRecheckInTheActiveSyncDialog() throws Exception
	{
		PgSettings s = setUpAccount();
		SecurityConfig sc = SecurityConfig.getConfig(db(), "Exchange Mail");
		// Setting up the account stored the policy key the stub issued.
		assertEquals(stub.getPolicyKey(), sc.PolicyKey);
		assertEquals("com.fennolix.activesync.ActiveSyncServiceProvider121", BaseServiceProvider.getAccountInfo(s, "Exchange Mail").ServerClass);
		ArrayList<Folder> flds = Folder.getFolderArray(db());
		// One Folder row for each folder the stub's mailbox holds.
		assertEquals(stub.mailbox.folders().size(), flds.size());

		// Kept to show that the check below gets a new key.
		String key = stub.getPolicyKey();
		s.findViewById(R.id.btnConnectionActiveSync).performClick();
		DlgActiveSync dlg = (DlgActiveSync) ShadowDialog.getLatestDialog();
		dlg.findViewById(R.id.btnChkAS).performClick();
		// The check runs off the click; the wait ends when the status label reads ENABLED.
		waitFor(() -> text(dlg, R.id.lbl_asStatus).equals("Status : ENABLED"));
		assertEquals("Policies: SET", text(dlg, R.id.lbl_asPolicies));
		assertTrue(text(dlg, R.id.lbl_asVersion).contains("12.1"));
		assertTrue(((CheckBox) dlg.findViewById(R.id.chkAttachmentsEnabled)).isChecked());
		// The check made the stub issue a new key, and the stored config holds that new key.
		assertTrue(!key.equals(stub.getPolicyKey()) && stub.getPolicyKey().equals(SecurityConfig.getConfig(db(), "Exchange Mail").PolicyKey));
	}

	static String text(Dialog d, int id)
	{
		// The Dialog counterpart of text(Activity, int), used for DlgActiveSync.
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void refreshFromHomeMailListAndAtBootBringsServerChanges() throws Exception
	{
		Mailbox mb = stub.mailbox;
		long now = System.currentTimeMillis();
		Mailbox.Item first = mb.addMail("Inbox", "Ann <ann@example.com>", mb.email, "First", "One.");
		Mailbox.Item second = mb.addMail("Inbox", "Ann <ann@example.com>", mb.email, "Second", "Two.");
		configure();
		refreshFromHome();
		mb.addMail("Inbox", "Bob <bob@example.com>", mb.email, "Third", "Three.");
		refreshFromHome();
		assertTrue(screen(R.id.BtnEmail).contains("Third"));

		// A server-side change and delete that the mail list's refresh must show.
		mb.change(first, "Subject", "First (revised)");
		mb.delete(second);
		ViewEmail v = mailList();
		menu(v, R.id.mnuEmailRefresh);
		runRefresh();
		String mails = screen(R.id.BtnEmail);
		assertTrue(mails, mails.contains("First (revised)") && !mails.contains("Second"));

		mb.addEvent("Calendar", "Offsite", new Date(now + 3600000L), new Date(now + 7200000L), "Lodge");
		mb.addContact("Contacts", "Ada", "Lovelace", "ada@example.com");
		mb.addTask("Tasks", "Renew badge", new Date(now + 86400000L));
		for (int i = 1; i <= 25; i++)		// more than the 20 a Sync asks for: MoreAvailable
			mb.addMail("Inbox", "Bob <bob@example.com>", mb.email, "Bulk " + i, "Many.");
		// Sends the boot broadcast straight to the receiver, as the system would; runRefresh
		// asserts it asked for a refresh.
		new StartupReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		runRefresh();
		// All 25 mails are stored, so one refresh kept fetching until nothing more was available.
		assertEquals(25, new MailMessage().getRowCount(db(), "Subject like 'Bulk %'"));
		assertTrue(screen(R.id.BtnCalendar).contains("Offsite"));
		assertTrue(screen(R.id.BtnContacts).contains("Lovelace"));
		assertTrue(screen(R.id.BtnTasks).contains("Renew badge"));
	}

	@Test
	public void pushWaitsInPingAndSyncsWhenTheServerReportsAChange() throws Exception
	{
		configure();
		refreshFromHome();
		assertNotNull("a refresh starts push", pushStart);
		// Starts the push service with the intent the refresh asked for, as the system would.
		Robolectric.buildService(ActiveSyncListenerSvc.class, pushStart).create().startCommand(0, 1);
		waitFor(() -> ActiveSyncListenerSvc.isPushActive());
		Thread.sleep(300);			// the thread is in Ping now
		stub.mailbox.addMail("Inbox", "Ann <ann@example.com>", stub.mailbox.email, "Pushed", "Arrived by push.");
		// The new mail arrives with no refresh run by the test, only through the push thread.
		waitFor(() -> new MailMessage().getRowCount(db(), "Subject='Pushed'") == 1);
		// Push is still running after the sync it triggered.
		assertTrue(ActiveSyncListenerSvc.isPushActive());
		assertTrue(screen(R.id.BtnEmail).contains("Pushed"));
	}

	@Test
	public void protocol25SetsUpAndSyncsBothWays() throws Exception
	{
		// The stub offers only these protocol versions, so the wizard must pick the older
		// provider.
		stub.setProtocolVersions("2.0,2.5");
		Mailbox mb = stub.mailbox;
		long now = System.currentTimeMillis();
		mb.addMail("Inbox", "Ann <ann@example.com>", mb.email, "Quarterly figures", "See the sheet.");
		mb.addEvent("Calendar", "Planning", new Date(now + 3600000L), new Date(now + 7200000L), "Room 4");
		mb.addContact("Contacts", "Grace", "Hopper", "grace@example.com");
		mb.addTask("Tasks", "File expenses", new Date(now + 86400000L));
		configure();
		assertEquals("com.fennolix.activesync.ActiveSyncServiceProvider25", BaseServiceProvider.mLastSavedAccountInfo.ServerClass);
		// A policy key was issued under the older protocol too.
		assertNotNull(stub.getPolicyKey());
		refreshFromHome();
		assertTrue(screen(R.id.BtnEmail).contains("Quarterly figures"));
		assertTrue(screen(R.id.BtnCalendar).contains("Planning"));
		assertTrue(screen(R.id.BtnContacts).contains("Hopper"));
		assertTrue(screen(R.id.BtnTasks).contains("File expenses"));

		ViewEmail v = mailList();
		ViewMessage m = open(v, "Quarterly figures");
		m.findViewById(R.id.BtnReply).performClick();
		send(started(m), null, null, "Thanks.");
		runRefresh();
		// Replying marked the original as read on the server.
		assertEquals("1", mb.find("Quarterly figures").get("Read"));
		// get(0) relies on the reply being the only sent item.
		Mailbox.Item reply = mb.items("Sent Items").get(0);
		assertTrue(reply.get("Body"), reply.get("Body").contains("Thanks.") && reply.get("Body").contains("See the sheet."));
	}

	@Test
	public void restoreWizardSetsUpTheAccountOfAPcfFile() throws Exception
	{
		// Stops setUp's stub; the new one runs with the account the file describes, and tearDown
		// stops it through the field.
		stub.stop();
		stub = new ActiveSyncStub("ljansen", "geheim", "l.jansen@polder.example").start();
		// The inbox has a localized name, which matches the folder language set in the file.
		stub.mailbox.addFolder("Postvak IN", Mailbox.USER_MAIL, "0");		// the Dutch inbox
		stub.mailbox.addMail("Postvak IN", "Ann <ann@example.com>", stub.mailbox.email, "Weekly report", "Attached.");
		File pcf = File.createTempFile("polder", ".pcf");
		// The file holds key=value lines for the account and one peak period. Its times are built
		// with Date(70, 0, 1, h, m), local time on the first day of 1970, and written in
		// milliseconds.
		Files.write(pcf.toPath(), Arrays.asList("Account.ServerName=" + stub.getServerName(), "Account.IsSSL=false",
				"Account.Domain=POLDER", "Account.UserID=ljansen", "Account.EmailAddress=l.jansen@polder.example", "Account.MaxDays=14",
				"Account.PollInterval=45", "Account.MessageSignature=Groet, Lies", "Account.FolderLanguage=Dutch", "Peak.0.Day=3",
				"Peak.0.PeakType=1", "Peak.0.StartTime=" + new Date(70, 0, 1, 7, 0).getTime(), "Peak.0.EndTime=" + new Date(70, 0, 1, 16, 0).getTime()));
		// A VIEW intent for the file, aimed explicitly at RestoreWizard.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.fromFile(pcf)).setClassName(RuntimeEnvironment.getApplication(), RestoreWizard.class.getName());
		RestoreWizard w = Robolectric.buildActivity(RestoreWizard.class, i).setup().get();
		// The file is deleted right after setup, so the wizard must have read it while being
		// created.
		pcf.delete();
		// The domain comes from the file; the credentials are typed in next.
		assertEquals("POLDER", text(w, R.id.txtDomain));
		setText(w, R.id.txtUserID, "ljansen");
		setText(w, R.id.txtEmailAddress, "l.jansen@polder.example");
		setText(w, R.id.txtPassword, "geheim");
		w.findViewById(R.id.btnNext).performClick();
		// The configuration runs off the click; the wait ends on the final label text.
		waitFor(() -> text(w, R.id.lbl_config_result).endsWith("configuration."));
		assertEquals("Finished configuration.", text(w, R.id.lbl_config_result));
		AccountParameters ap = BaseServiceProvider.getAccountInfo(w, "Exchange Mail");
		// Checks four restored values at once: 14 days, a 45 poll interval, the folder language
		// and the signature.
		assertEquals("14 45 Dutch Groet, Lies", ap.MaxDays + " " + ap.PollInterval + " " + ap.FolderLanguage + " " + ap.MessageSignature);
		PeakSettings.loadPeakInfo(db());
		// Loads the peak settings from the database first; the end time built from 16:00 shows as
		// "04:00 PM".
		assertEquals("04:00 PM", PeakSettings.formatTime(PeakSettings.getDaySettings(3).EndTime));
		runRefresh();
		refreshFromHome();		// the first sync of a folder only gets its sync key
		assertTrue(screen(R.id.BtnEmail).contains("Weekly report"));
	}
}
