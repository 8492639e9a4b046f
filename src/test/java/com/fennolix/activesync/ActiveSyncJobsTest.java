package com.fennolix.activesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.daemon.ExchangeListenerSvc;
import com.fennolix.daemon.StartupReceiver;
import com.fennolix.nitroid.NitroidMain;
import com.fennolix.nitroid.Start;
import com.fennolix.nitroid.ViewEmail;
import com.fennolix.nitroid.ViewMessage;
import com.fennolix.nitroid.settings.ConfigWizard;
import com.fennolix.nitroid.R;
import com.fennolix.nitroid.settings.PgSettings;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.stubs.activesync.ActiveSyncStub;
import com.fennolix.stubs.activesync.Mailbox;

import java.util.ArrayList;
import java.util.Arrays;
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

	ActiveSyncStub stub;

	@Before
	public void setUp() throws Exception
	{
		stub = new ActiveSyncStub().start();
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
	}

	@After
	public void tearDown()
	{
		stub.stop();
		BaseServiceProvider.clearAccountSettings();
		BaseServiceProvider.clearDatabaseSettings();
	}

	/** Idles the main looper until the condition holds, for at most 20 s. */
	static void waitFor(BooleanSupplier cond) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 20000;
		while (!cond.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Home, Settings: user, password, server, ActiveSync mode, no SSL; Save. */
	PgSettings setUpAccount() throws Exception
	{
		NitroidMain main = Robolectric.buildActivity(NitroidMain.class).setup().get();
		main.findViewById(R.id.BtnSettings).performClick();
		Intent i = shadowOf(main).getNextStartedActivity();
		PgSettings s = Robolectric.buildActivity(PgSettings.class, i).setup().get();
		if (ShadowDialog.getLatestDialog() != null)
			ShadowDialog.getLatestDialog().dismiss();		// "Quick Configure?" No
		((EditText) s.findViewById(R.id.txtUserID)).setText("user");
		((EditText) s.findViewById(R.id.txtEmailAddress)).setText("user@example.com");
		((EditText) s.findViewById(R.id.txtPassword)).setText("password");
		((EditText) s.findViewById(R.id.txtServerName)).setText(stub.getServerName());
		((CheckBox) s.findViewById(R.id.chkSSL)).setChecked(false);
		((Spinner) s.findViewById(R.id.spn_ConnectionMode)).setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		s.findViewById(R.id.btnAccountSave).performClick();
		waitFor(() -> text(s, R.id.lbl_noPushWarning).equals("ActiveSync ready"));
		return s;
	}

	/** Settings, Quick Configure: the wizard's pages (account, no SSL, ActiveSync only), then Close; waits for the refresh it starts. */
	void configure() throws Exception
	{
		NitroidMain main = Robolectric.buildActivity(NitroidMain.class).setup().get();
		main.findViewById(R.id.BtnSettings).performClick();
		PgSettings s = Robolectric.buildActivity(PgSettings.class, shadowOf(main).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();	// "Quick Configure?" Yes
		shadowOf(Looper.getMainLooper()).idle();
		Intent wi = shadowOf((Activity) s).getNextStartedActivityForResult().intent;
		ConfigWizard w = Robolectric.buildActivity(ConfigWizard.class, new Intent(wi)).setup().get();
		((EditText) w.findViewById(R.id.txtUserID)).setText("user");
		((EditText) w.findViewById(R.id.txtEmailAddress)).setText("user@example.com");
		((EditText) w.findViewById(R.id.txtPassword)).setText("password");
		((EditText) w.findViewById(R.id.txtServer)).setText(stub.getServerName());
		w.findViewById(R.id.btnNext).performClick();
		((RadioButton) w.findViewById(R.id.rbtnSSLNo)).setChecked(true);
		w.findViewById(R.id.btnNext).performClick();
		((CheckBox) w.findViewById(R.id.chkSvrType2003)).setChecked(false);
		((CheckBox) w.findViewById(R.id.chkSvrType2007)).setChecked(false);
		w.findViewById(R.id.btnNext).performClick();
		w.findViewById(R.id.btnNext).performClick();
		waitFor(() -> text(w, R.id.lbl_config_result).startsWith("SUCCESS"));
		w.findViewById(R.id.btnNext).performClick();			// Close
		assertTrue(w.isFinishing());
		shadowOf((Activity) s).receiveResult(wi, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
		runRefresh();
	}

	/** Starts the refresh service that was last asked for, as the system would, and waits for its thread. */
	static void runRefresh() throws Exception
	{
		shadowOf(Looper.getMainLooper()).idle();
		Intent si = null, next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			if (next.getComponent().getClassName().equals(ExchangeListenerSvc.class.getName()))
				si = next;
		assertNotNull("no refresh started", si);
		Robolectric.buildService(ExchangeListenerSvc.class, si).create().startCommand(0, 1);
		long started = System.currentTimeMillis();
		while (!StartupReceiver.isThreadRunning() && System.currentTimeMillis() - started < 1000)
			Thread.sleep(5);
		waitFor(() -> !StartupReceiver.isThreadRunning());
	}

	/** Home, menu Refresh. */
	static void refreshFromHome() throws Exception
	{
		NitroidMain main = Robolectric.buildActivity(NitroidMain.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.mnuRefresh);
		runRefresh();
	}

	/** The texts a screen shows after the home button opens it. */
	static String screen(int button) throws Exception
	{
		NitroidMain main = Robolectric.buildActivity(NitroidMain.class).setup().get();
		main.findViewById(button).performClick();
		Intent i = shadowOf(main).getNextStartedActivity();
		Class<? extends Activity> type = Class.forName(RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(i, 0).activityInfo.name).asSubclass(Activity.class);
		Activity a = Robolectric.buildActivity(type, i).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return Start.texts(a.getWindow().getDecorView()).toString();
	}

	/** Home, Mail: the list of the open folder. */
	static ViewEmail mailList() throws Exception
	{
		NitroidMain main = Robolectric.buildActivity(NitroidMain.class).setup().get();
		main.findViewById(R.id.BtnEmail).performClick();
		ViewEmail v = Robolectric.buildActivity(ViewEmail.class, shadowOf(main).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return v;
	}

	/** Ticks the selection box of the listed mail with this subject. */
	static void select(ViewEmail v, String subject)
	{
		ListView lst = (ListView) v.findViewById(R.id.lstEmails);
		shadowOf(lst).populateItems();
		for (int i = 0; i < lst.getChildCount(); i++)
		{
			TextView sub = (TextView) lst.getChildAt(i).findViewById(R.id.subject);
			if (sub != null && sub.getText().toString().equals(subject))
			{
				lst.getChildAt(i).findViewById(R.id.laySelCheck).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
				return;
			}
		}
		throw new AssertionError(subject + " not listed");
	}

	/** Opens the listed mail with this subject. */
	static ViewMessage open(ViewEmail v, String subject) throws Exception
	{
		ListView lst = (ListView) v.findViewById(R.id.lstEmails);
		shadowOf(lst).populateItems();
		for (int i = 0; i < lst.getChildCount(); i++)
		{
			TextView sub = (TextView) lst.getChildAt(i).findViewById(R.id.subject);
			if (sub != null && sub.getText().toString().equals(subject))
			{
				shadowOf(lst).performItemClick(i);
				return (ViewMessage) started(v);
			}
		}
		throw new AssertionError(subject + " not listed");
	}

	/** The activity the last intent sent by from starts, as the system would start it. */
	static Activity started(Activity from) throws Exception
	{
		shadowOf(Looper.getMainLooper()).idle();
		Intent i = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started by " + from, i);
		Class<? extends Activity> type = Class.forName(i.getComponent() != null ? i.getComponent().getClassName()
				: RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0).activityInfo.name).asSubclass(Activity.class);
		Activity a = Robolectric.buildActivity(type, new Intent(i)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/** Compose (new, reply or forward): adds a recipient, sets subject and text when given, and sends. */
	static void send(Activity compose, String to, String subject, String text)
	{
		if (to != null)
		{
			((EditText) compose.findViewById(R.id.txtToEmail)).setText(to);
			compose.findViewById(R.id.btnAddTo).performClick();
		}
		if (subject != null)
			((EditText) compose.findViewById(R.id.edtSubject)).setText(subject);
		EditText body = (EditText) compose.findViewById(R.id.edtEmailBody);
		body.setText(text + body.getText());
		compose.findViewById(R.id.btnSend).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void menu(Activity a, int id)
	{
		shadowOf(a).clickMenuItem(id);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The positive button of the latest alert, or the item with this label. */
	static void answer(String item)
	{
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		if (item == null)
			dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		else
			shadowOf(dlg).clickOnItem(Arrays.asList(shadowOf(dlg).getItems()).indexOf(item));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static SQLiteDatabase db()
	{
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
		assertEquals("com.fennolix.activesync.ActiveSyncServiceProvider121", BaseServiceProvider.mLastSavedAccountInfo.ServerClass);
		refreshFromHome();		// the first sync of a folder only gets its sync key
		String mails = screen(R.id.BtnEmail), events = screen(R.id.BtnCalendar), contacts = screen(R.id.BtnContacts), tasks = screen(R.id.BtnTasks);
		assertTrue(mails, mails.contains("Quarterly figures"));
		assertTrue(events, events.contains("Planning"));
		assertTrue(contacts, contacts.contains("Hopper"));
		assertTrue(tasks, tasks.contains("File expenses"));
	}

	@Test
	public void mailMarkedDeletedAndMovedOnTheDeviceChangesOnTheServer() throws Exception
	{
		Mailbox mb = stub.mailbox;
		mb.addFolder("Archive", Mailbox.USER_MAIL, "0");
		for (String subject : new String[] {"Alpha", "Bravo", "Charlie"})
			mb.addMail("Inbox", "Ann <ann@example.com>", mb.email, subject, "Text of " + subject);
		configure();
		refreshFromHome();
		ViewEmail v = mailList();
		select(v, "Alpha");
		menu(v, R.id.mnuEmailMarkRead);
		answer(null);
		menu(v, R.id.mnuEmailRefresh);		// updates wait for the next refresh by default
		runRefresh();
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
		assertNotNull(mb.find("Deleted Items", "Bravo"));
		assertNull(mb.find("Inbox", "Bravo"));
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
		mb.addAttachment(report, "report.txt", "figures".getBytes("UTF-8"));
		for (String s : new String[] {"Review", "Offsite", "Retro"})
			mb.addMeetingRequest("Inbox", "Carol <carol@example.com>", s, new Date(now + 86400000L), new Date(now + 90000000L), "Room 7");
		configure();
		refreshFromHome();

		NitroidMain main = Robolectric.buildActivity(NitroidMain.class).setup().get();
		main.findViewById(R.id.BtnSendEmail).performClick();
		send(started(main), "dave@example.com", "Hello Dave", "How are you?");
		runRefresh();
		Mailbox.Item sent = mb.find("Sent Items", "Hello Dave");
		assertNotNull(sent);
		assertTrue(sent.get("Body"), sent.get("Body").contains("How are you?"));

		ViewEmail v = mailList();
		ViewMessage m = open(v, "Lunch?");
		m.findViewById(R.id.BtnReply).performClick();
		send(started(m), null, null, "Yes, see you.");
		m = open(v, "Report");
		m.findViewById(R.id.BtnForward).performClick();
		send(started(m), "erin@example.com", null, "For you.");
		runRefresh();
		Mailbox.Item reply = null, fwd = null;
		for (Mailbox.Item it : mb.items("Sent Items"))
			if (it.get("Subject").contains("Lunch?"))
				reply = it;
			else if (it.get("Subject").contains("Report"))
				fwd = it;
		assertTrue(reply.get("To"), reply.get("To").contains("bob@example.com"));
		assertTrue(reply.get("Body"), reply.get("Body").contains("Yes, see you.") && reply.get("Body").contains("Noon at the usual place?"));
		assertTrue(fwd.get("To"), fwd.get("To").contains("erin@example.com"));
		assertEquals("report.txt", fwd.attachments.get(0).fileName);

		String[] answers = {"Accept", "Decline", "Tentative"}, subjects = {"Review", "Offsite", "Retro"};
		for (int i = 0; i < 3; i++)
		{
			m = open(v, subjects[i]);
			m.findViewById(R.id.BtnMeeting).performClick();
			AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
			shadowOf(dlg).clickOnItem(i);
			dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		menu(v, R.id.mnuEmailRefresh);
		runRefresh();
		assertEquals("2", mb.find("Calendar", "Review").get("BusyStatus"));
		assertNull(mb.find("Calendar", "Offsite"));
		assertEquals("1", mb.find("Calendar", "Retro").get("BusyStatus"));
		for (String s : subjects)
			assertNotNull(mb.find("Deleted Items", s));
		String sentSubjects = "";
		for (Mailbox.Item it : mb.items("Sent Items"))
			sentSubjects += it.get("Subject") + ";";
		assertTrue(sentSubjects, sentSubjects.contains("Accepted:Review") && sentSubjects.contains("Declined:Offsite")
				&& sentSubjects.contains("Tentative:Retro"));
	}

	@Test
	public void setUpAccountInSettings() throws Exception
	{
		PgSettings s = setUpAccount();
		SecurityConfig sc = SecurityConfig.getConfig(db(), "Exchange Mail");
		assertEquals(stub.getPolicyKey(), sc.PolicyKey);
		ArrayList<Folder> flds = Folder.getFolderArray(db());
		assertEquals(stub.mailbox.folders().size(), flds.size());
	}
}
