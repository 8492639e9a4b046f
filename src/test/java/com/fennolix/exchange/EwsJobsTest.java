package com.fennolix.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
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
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.fennolix.daemon.ExchangeListenerSvc;
import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.nitroid.NitroidMain;
import com.fennolix.nitroid.AddAttachments;
import com.fennolix.nitroid.ComposeMessage;
import com.fennolix.nitroid.R;
import com.fennolix.nitroid.ViewEmail;
import com.fennolix.nitroid.ViewMessage;
import com.fennolix.nitroid.ViewTasks;
import com.fennolix.nitroid.Start;
import com.fennolix.nitroid.settings.ConfigWizard;
import com.fennolix.nitroid.settings.PgSettings;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.stubs.ews.EwsMailbox;
import com.fennolix.stubs.ews.EwsStubServer;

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

	@org.junit.Rule
	public org.junit.rules.TemporaryFolder tmp = new org.junit.rules.TemporaryFolder();

	EwsStubServer stub;
	EwsMailbox box;

	@Before
	public void setUp() throws Exception
	{
		BaseServiceProvider.mLastSavedAccountInfo = null;
		stub = new EwsStubServer("user", "secret", "user@example.com").start(0);
		box = stub.getMailbox();
		if (new java.io.File("/tmp/ewsdebug").exists()) com.fennolix.nitroid.helpers.CallLogger.EnableLogging();
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
	}

	@After
	public void tearDown()
	{
		if (new java.io.File("/tmp/ewsdebug").exists()) try { System.out.println(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("/data/data/com.fennolix.nitroid/ocr.ap")))); new java.io.File("/data/data/com.fennolix.nitroid/ocr.ap").delete(); } catch (Exception e) {}
		stub.stop();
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
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();	// "Quick Configure?" Yes
		idle();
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
		waitFor(() -> text(w, R.id.lbl_config_result).matches("SUCCESS.*|Unable.*"));
		assertEquals(text(w, R.id.edt_wiz_config_log), "SUCCESS: Configured in Microsoft Exchange Server 2007 mode", text(w, R.id.lbl_config_result));
		w.findViewById(R.id.btnNext).performClick();			// Close
		shadowOf((Activity) s).receiveResult(wi, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
		runRefresh();
		AccountParameters ap = BaseServiceProvider.getAccountInfo(main, "Exchange Mail");
		assertEquals(Exchange2007SP1ServiceProvider.class.getName(), ap.ServerClass);
		assertNotNull(ap.SubscriptionID);
		assertEquals("F-inbox", Folder.getInboxFolder(db()).FolderID);
	}

	@Test
	public void settingsSaveAndRefreshFolders() throws Exception
	{
		box.addFolder("inbox", "Projects", "IPF.Note");
		PgSettings s = setUpAccount();
		assertEquals(Exchange2007SP1ServiceProvider.class.getName(), BaseServiceProvider.getAccountInfo(s, "Exchange Mail").ServerClass);
		s.findViewById(R.id.btnAdvancedRefreshFolders).performClick();
		waitFor(() -> Folder.getFolderArray(db()) != null && Folder.getFolderArray(db()).size() > 1);
		String names = "";
		for (Folder f : Folder.getFolderArray(db()))
			names += f.Name + ",";
		assertTrue(names, names.contains("Projects"));
	}

	@Test
	public void refreshBringsNewMailEventsContactsAndTasks() throws Exception
	{
		setUpAccount();
		refreshFromHome();		// subscribes
		long now = System.currentTimeMillis();
		box.addMail(null, "ann@example.com", "Quarterly figures", "See the sheet.");
		box.addEvent("Planning", new Date(now + 3600000L), new Date(now + 7200000L), "Room 4");
		box.addContact("Grace", "Hopper", "grace@example.com", "555-0100");
		box.addTask("File expenses", new Date(now + 86400000L), "NotStarted");
		refreshFromHome();
		String mails = screen(R.id.BtnEmail), events = screen(R.id.BtnCalendar), contacts = screen(R.id.BtnContacts);
		assertTrue(mails, mails.contains("Quarterly figures"));
		assertTrue(events, events.contains("Planning"));
		assertTrue(contacts, contacts.contains("Hopper"));
		// tasks come by the Tasks screen's Refresh (all tasks)
		NitroidMain main = Robolectric.buildActivity(NitroidMain.class).setup().get();
		main.findViewById(R.id.BtnTasks).performClick();
		ViewTasks list = (ViewTasks) open(shadowOf(main).getNextStartedActivity());
		shadowOf(list).clickMenuItem(R.id.mnuTaskRefresh);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ListView lst = (ListView) list.findViewById(R.id.lstTasks);
		waitFor(() -> { list.doRefreshView(); return lst.getAdapter().getCount() > 0; });
		assertTrue(listTexts(lst), listTexts(lst).contains("File expenses"));
	}

	@Test
	public void mailChangesReachTheServer() throws Exception
	{
		connect();
		box.addMail(null, "ann@example.com", "Budget", "Numbers, please.");
		box.addMail(null, "bob@example.com", "Lunch", "At noon?");
		box.addMail(null, "cy@example.com", "Old news", "Archive me.");
		box.addMail(null, "dan@example.com", "Spam", "Buy now.");
		String archive = box.addFolder("msgfolderroot", "Archive", "IPF.Note");
		refreshFromHome();
		// reply (opening the mail marks it read)
		ViewMessage m = openMail("Budget");
		m.findViewById(R.id.BtnReply).performClick();
		send((ComposeMessage) open(shadowOf(m).getNextStartedActivity()), null, "Here they are.", null);
		// forward
		m = openMail("Lunch");
		m.findViewById(R.id.BtnForward).performClick();
		send((ComposeMessage) open(shadowOf(m).getNextStartedActivity()), "eve@example.com", "FYI", null);
		// move (to any folder, as the mail list's menu allows)
		shadowOf(mailList()).clickMenuItem(R.id.mnuMoveToAnyFolder);
		m = openMail("Old news");
		shadowOf(m).clickMenuItem(R.id.mnuMsgMove);
		pick("Archive");
		// delete
		m = openMail("Spam");
		m.findViewById(R.id.BtnDelete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// a new mail with an attachment
		ViewEmail list = mailList();
		shadowOf(list).clickMenuItem(R.id.mnuEmailCompose);
		ComposeMessage c = (ComposeMessage) open(shadowOf(list).getNextStartedActivity());
		send(c, "ann@example.com", "Report", attachment("report.txt", "figures"));
		runRefresh();

		StringBuilder sent = new StringBuilder();
		for (EwsMailbox.Item it : box.sent)
			sent.append(it.get("Subject")).append(" -> ").append(it.recipients("ToRecipients")).append(" ").append(it.attachments.size()).append("; ");
		assertTrue(sent.toString(), sent.indexOf("RE: Budget -> [ann@example.com] 0") >= 0);
		assertTrue(sent.toString(), sent.indexOf("FW: Lunch -> [eve@example.com] 0") >= 0);
		assertTrue(sent.toString(), sent.indexOf("Report -> [ann@example.com] 1") >= 0);
		assertEquals("true", box.items("inbox").get(0).get("IsRead"));
		assertEquals(1, box.items(archive).size());
		assertEquals("Old news", box.items(archive).get(0).get("Subject"));
		assertEquals("Spam", box.items("deleteditems").get(0).get("Subject"));
	}

	// ------------------------------------------------------------ helpers

	/** Settings as setUpAccount, Refresh Folders there, then the first refresh from home (it subscribes). */
	void connect() throws Exception
	{
		PgSettings s = setUpAccount();
		s.findViewById(R.id.btnAdvancedRefreshFolders).performClick();
		waitFor(() -> Folder.getFolderArray(db()) != null && Folder.getFolderArray(db()).size() > 1);
		refreshFromHome();
	}

	static ViewEmail mailList() throws Exception
	{
		NitroidMain main = Robolectric.buildActivity(NitroidMain.class).setup().get();
		main.findViewById(R.id.BtnEmail).performClick();
		return (ViewEmail) open(shadowOf(main).getNextStartedActivity());
	}

	/** Home, Email, a tap on the mail with that subject. */
	static ViewMessage openMail(String subject) throws Exception
	{
		ViewEmail v = mailList();
		ListView lst = (ListView) v.findViewById(R.id.lstEmails);
		shadowOf(lst).populateItems();
		for (int i = 0; i < lst.getChildCount(); i++)
		{
			TextView sub = (TextView) lst.getChildAt(i).findViewById(R.id.subject);
			if (sub != null && sub.getText().toString().equals(subject))
			{
				shadowOf(lst).performItemClick(i);
				return (ViewMessage) open(shadowOf(v).getNextStartedActivity());
			}
		}
		throw new AssertionError(subject + " not listed: " + listTexts(lst));
	}

	/** Fills in compose (a To address, the body, an attachment picked as a file) and sends. */
	static void send(ComposeMessage c, String to, String body, String file) throws Exception
	{
		if (to != null)
		{
			type(c, R.id.txtToEmail, to);
			c.findViewById(R.id.btnAddTo).performClick();
		}
		type(c, R.id.edtEmailBody, body);
		if (file != null)
		{
			c.findViewById(R.id.btnAttachments).performClick();
			Intent ai = shadowOf((Activity) c).getNextStartedActivityForResult().intent;
			org.robolectric.android.controller.ActivityController<AddAttachments> ac = Robolectric.buildActivity(AddAttachments.class, new Intent(ai)).setup();
			ac.get().findViewById(R.id.btnFileAdd).performClick();
			Intent pi = shadowOf((Activity) ac.get()).getNextStartedActivityForResult().intent;
			shadowOf((Activity) ac.get()).receiveResult(pi, Activity.RESULT_OK, new Intent().putExtra("windroid.extra.SELECTED_PATH", file));
			ac.pause().resume();
			ac.get().findViewById(R.id.btnAttsSelect).performClick();
			shadowOf((Activity) c).receiveResult(ai, shadowOf(ac.get()).getResultCode(), null);
		}
		c.findViewById(R.id.btnSend).performClick();
		idle();
		assertTrue(c.isFinishing());
	}

	/** A file on the device to attach; removed after the test. */
	String attachment(String name, String content) throws Exception
	{
		java.io.File f = new java.io.File(tmp.newFolder(), name);
		java.nio.file.Files.write(f.toPath(), content.getBytes("UTF-8"));
		return f.getPath();
	}

	/** Clicks the item with that label in the latest list dialog. */
	static void pick(String label)
	{
		android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(java.util.Arrays.asList(shadowOf(d).getItems()).indexOf(label));
		idle();
	}

	/** Home, Settings: the account, Exchange 2007 mode, no SSL; Save. */
	PgSettings setUpAccount() throws Exception
	{
		NitroidMain main = Robolectric.buildActivity(NitroidMain.class).setup().get();
		main.findViewById(R.id.BtnSettings).performClick();
		PgSettings s = (PgSettings) open(shadowOf(main).getNextStartedActivity());
		if (ShadowDialog.getLatestDialog() != null)
			ShadowDialog.getLatestDialog().dismiss();		// "Quick Configure?" No
		type(s, R.id.txtUserID, "user");
		type(s, R.id.txtEmailAddress, "user@example.com");
		type(s, R.id.txtPassword, "secret");
		type(s, R.id.txtServerName, stub.getServerName());
		((CheckBox) s.findViewById(R.id.chkSSL)).setChecked(false);
		((Spinner) s.findViewById(R.id.spn_ConnectionMode)).setSelection(2);
		idle();
		s.findViewById(R.id.btnAccountSave).performClick();
		return s;
	}

	/** Starts the activity the intent resolves to in the manifest. */
	static Activity open(Intent intent) throws Exception
	{
		ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		assertNotNull("no activity for " + intent, ri);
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

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for at most 20 s. */
	static void waitFor(BooleanSupplier cond) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 20000;
		while (!cond.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			Thread.sleep(20);
		}
		idle();
	}

	/** Starts the refresh service that was asked for, as the system would, and waits for its thread. */
	static void runRefresh() throws Exception
	{
		Intent si;
		do
			si = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (si != null && !si.getComponent().getClassName().equals(ExchangeListenerSvc.class.getName()));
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

	/** The texts a screen shows (list rows included) after the home button opens it. */
	static String screen(int button) throws Exception
	{
		NitroidMain main = Robolectric.buildActivity(NitroidMain.class).setup().get();
		main.findViewById(button).performClick();
		Activity a = open(shadowOf(main).getNextStartedActivity());
		idle();
		List<String> texts = Start.texts(a.getWindow().getDecorView());
		addListTexts(a.getWindow().getDecorView(), texts);
		return texts.toString();
	}

	static void addListTexts(View v, List<String> texts)
	{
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
		List<String> texts = new java.util.ArrayList<String>();
		addListTexts(lst, texts);
		return texts.toString();
	}

	static SQLiteDatabase db()
	{
		return BaseServiceProvider.getDatabase(RuntimeEnvironment.getApplication(), false);
	}
}
