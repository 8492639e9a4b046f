/*
 * Checks that a refresh request reaches NitroidMain's home list only when it names the MainScreen
 * view type. A task written straight to the database stays off the list after an EmailList refresh
 * and shows up after a MainScreen one.
 */
package com.fennolix.nitroid.helpers;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.fennolix.data.appobjects.Task;
import com.fennolix.nitroid.NitroidMain;
import com.fennolix.nitroid.R;
import com.fennolix.nitroid.StartJobsTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Background changes reach the screen in the foreground: NitroidMain reloads its home list for MainScreen requests only. */
@RunWith(RobolectricTestRunner.class)
public class RefreshManagerTest {

    /**
     * Running freshDatabase both before and after keeps the saved task out of other tests.
     */
    @Before
    @After
    public void freshDatabase() {
        StartJobsTest.freshDatabase();
    }

    @Test
    public void registeredScreenRefreshesForItsTypeOnly() {
        NitroidMain main = StartJobsTest.start();
        ListView list = (ListView) main.findViewById(R.id.lstToday);
        assertEquals(0, list.getAdapter().getCount());
        Task task = new Task();
        task.Subject = "Synced task";
        task.save(StartJobsTest.db(), "");

        RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.EmailList);
        RefreshManager.performRefresh();
        // Idling the main looper runs any work the refresh queued there before the list count is
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals(0, list.getAdapter().getCount());

        RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.MainScreen);
        RefreshManager.performRefresh();
        ShadowLooper.idleMainLooper();
        // The count goes from 0 to 2 only after the MainScreen request, so the list was reloaded.
        assertEquals(2, list.getAdapter().getCount());
    }
}
