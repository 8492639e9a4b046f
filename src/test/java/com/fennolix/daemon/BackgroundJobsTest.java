/*
 * Drives the app's background entry points through Robolectric: a boot broadcast, connectivity
 * broadcasts, the poll alarm and the attachment cleanup thread. Broadcasts go to the app's own
 * package and run when the main looper is idled. The services they ask for are read from the
 * shadow application, built and started by hand, and their worker thread is joined before anything
 * is asserted. setUp resets statics in BaseServiceProvider and StartupReceiver, which outlive a
 * test, and tearDown removes the attachment folders made on the host file system.
 */
package com.fennolix.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.io.File;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    private Application app;
    /**
     * Two attachment folders under the real cache path: the cleanup test ages one and leaves the
     * other fresh, and tearDown removes both whatever the outcome.
     */
    private final File oldDir = new File(AccountParameters.getAttachmentCacheFolder(), "990001");
    private final File newDir = new File(AccountParameters.getAttachmentCacheFolder(), "990002");

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The app keeps database handles, account and notification context in statics across tests.
        BaseServiceProvider.clearDatabaseSettings();
        BaseServiceProvider.clearAccountSettings();
        // Points StartupReceiver's static context at this test's application, replacing any
        // context left by an earlier test.
        StartupReceiver.setContext(app);
        // A phone has a device id; ActiveSync requests carry it.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
    }

    @After
    public void tearDown() {
        // Only what this test made under the host's /sdcard, then the parents it left empty.
        for (File dir : new File[] { oldDir, newDir }) {
            // The file goes first because File.delete removes only empty directories. A failed
            // delete just returns false, so a run where cleanup already removed oldDir passes
            // through.
            new File(dir, "a.txt").delete();
            dir.delete();
        }
        // Climbs from the cache folder itself toward /sdcard, deleting each level; a level still
        // holding other entries stays. The walk needs the cache folder to lie beneath /sdcard.
        for (File dir = oldDir.getParentFile(); !dir.getPath().equals("/sdcard"); dir = dir.getParentFile())
            dir.delete();
    }

    /** Runs ExchangeListenerSvc as its start asked, and its refresh thread to the end. */
    private void refresh() throws Exception {
        // The start asked for by the previous boot or alarm; Robolectric records the start without
        // running the service.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ExchangeListenerSvc.class.getName(), start.getComponent().getClassName());
        // create and startCommand run the service lifecycle on this thread, and the refresh then
        // runs on StartupReceiver.ListenerThread.
        Robolectric.buildService(ExchangeListenerSvc.class, start).create().startCommand(0, 1);
        Thread refresh = StartupReceiver.ListenerThread;
        assertNotNull(refresh);
        // join waits at most 30 s and does not throw on timeout, so the isAlive check is what
        // fails a hung refresh. The thread must also have cleared isThreadRunning.
        refresh.join(30000);
        assertFalse(refresh.isAlive());
        assertFalse(StartupReceiver.isThreadRunning());
        shadowOf(app).clearStartedServices(); // the push start that ExchangeListenerSvc asks for
    }

    private void boot() {
        // setPackage limits the broadcast to this app. Idling the main looper then runs the
        // receivers, which queue the service start that refresh() takes.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
    }

    /** The poll alarm: ExchangeListenerSvc as a timed launch, about 15 minutes from now. */
    private ScheduledAlarm pollAlarm(ShadowAlarmManager alarms) {
        // Peeks without removing, so the caller can still fire this alarm.
        ScheduledAlarm poll = alarms.peekNextScheduledAlarm();
        Intent timed = shadowOf(poll.operation).getSavedIntent();
        assertEquals(ExchangeListenerSvc.class.getName(), timed.getComponent().getClassName());
        assertTrue(timed.getBooleanExtra("windroid.extra.TIMED_LAUNCH", false));
        // 15 * 60000 is 900000 ms, matching PollInterval 15. The 10 s slack covers time spent
        // since the alarm was set, so this check must run soon after the refresh that set it.
        assertTrue(Math.abs(poll.getTriggerAtMs() - (System.currentTimeMillis() + 15 * 60000)) < 10000);
        return poll;
    }

    @Test
    public void bootRefreshRunsAndPollsOnSchedule() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        boot();
        refresh(); // without an account
        // With no account saved, the refresh leaves no alarm behind.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // An account pointed at a port where nothing listens, polling every 15 minutes.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        AccountParameters ap = new AccountParameters();
        ap.init();
        ap.ServerName = "127.0.0.1:" + closed.getLocalPort();
        ap.IsSSL = false;
        ap.UserID = "ann";
        ap.StrPassword = "secret";
        ap.IsPollingEnabled = true;
        ap.PollInterval = 15;
        ap.save(BaseServiceProvider.getDatabase(app, false), "");
        boot();
        refresh();
        // Firing starts ExchangeListenerSvc with the timed-launch intent. After the second
        // refresh, a fresh alarm about 15 minutes from the later clock must be set.
        alarms.fireAlarm(pollAlarm(alarms));
        refresh();
        pollAlarm(alarms);
    }

    @Test
    public void connectingStartsPush() {
        // new Intent(change) copies the base intent, so the down and up broadcasts each carry only
        // their own NetworkInfo extra.
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).setPackage(app.getPackageName());
        NetworkInfo down = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        app.sendBroadcast(new Intent(change).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, down));
        ShadowLooper.idleMainLooper();
        // A disconnect starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        NetworkInfo up = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(change).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, up));
        ShadowLooper.idleMainLooper();
        assertEquals(ActiveSyncListenerSvc.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void attachmentCleanupRemovesOldAttachmentFolders() throws Exception {
        for (File dir : new File[] { oldDir, newDir }) {
            dir.mkdirs();
            new File(dir, "a.txt").createNewFile();
        }
        // This runs after the file is created, because creating it updates the folder's time. 10 *
        // 86400000 ms is ten days, past the three days kept, while newDir keeps its current time.
        oldDir.setLastModified(System.currentTimeMillis() - 10 * 86400000L);
        AccountParameters ap = new AccountParameters();
        ap.init(); // MaxDays 3

        StartupReceiver.startAttachmentCleanup(ap);
        // The cleanup runs on its own thread; the join bounds the wait at 10 s before the result
        // is checked.
        StartupReceiver.mAttachmentCleanup.join(10000);

        assertFalse(oldDir.exists());
        assertTrue(new File(newDir, "a.txt").exists());
    }
}
