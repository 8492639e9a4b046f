package com.fennolix.activesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.EditText;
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
import com.fennolix.nitroid.settings.ConfigWizard;
import com.fennolix.nitroid.R;
import com.fennolix.nitroid.settings.PgSettings;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.stubs.activesync.ActiveSyncStub;

import java.util.ArrayList;
import java.util.Date;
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
	public void setUpAccountInSettings() throws Exception
	{
		PgSettings s = setUpAccount();
		SecurityConfig sc = SecurityConfig.getConfig(db(), "Exchange Mail");
		assertEquals(stub.getPolicyKey(), sc.PolicyKey);
		ArrayList<Folder> flds = Folder.getFolderArray(db());
		assertEquals(stub.mailbox.folders().size(), flds.size());
	}
}
