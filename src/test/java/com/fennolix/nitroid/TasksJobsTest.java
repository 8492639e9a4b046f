/*
 * Drives the task screens end to end under Robolectric: each test starts at the home screen,
 * follows the Tasks button, and moves between the list, viewer and editor by reading the intent
 * each click started and building the activity it names. newTask, subjects and open wrap the
 * repeated steps. back replays the list's lifecycle after a child screen closes, so the list has
 * run its stop and restart hooks before its rows are inspected. The @Before step drops the
 * database and account state that BaseServiceProvider holds, so each test starts from an empty
 * store. next, back and text are public static because the calendar tests reuse them.
 */
package com.fennolix.nitroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennolix.daemon.ExchangeListenerSvc;
import com.fennolix.data.appobjects.RuntimeSettings;
import com.fennolix.data.appobjects.Task;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The task jobs, run from the home screen's Tasks button on tasks entered here. */
@RunWith(RobolectricTestRunner.class)
public class TasksJobsTest {

    @Before
    public void freshDatabase() {
        // The clears come before getDatabase, so the database passed to loadRuntimeSettings is
        // opened afresh rather than one an earlier test in the same process left open.
        BaseServiceProvider.clearDatabaseSettings();
        BaseServiceProvider.clearAccountSettings();
        RuntimeSettings.loadRuntimeSettings(BaseServiceProvider.getDatabase(RuntimeEnvironment.getApplication(), false));
    }

    /** Builds, resumed, the activity that the last startActivity of from asked for. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> next(Activity from) throws Exception {
        // getNextStartedActivity removes the intent from the shadow's queue, so repeated calls
        // walk through the starts in order; null means the click started nothing.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        // Resolving through the package manager makes implicit intents, those with only an action,
        // map to the manifest's activity class as well.
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        // The same intent is handed to the new activity, so its getIntent extras are the ones the
        // caller sent; the unchecked cast trusts the caller's T and only fails where the result is
        // used.
        return Robolectric.buildActivity((Class<T>) Class.forName(name), intent).setup();
    }

    /** The screen the user comes back to: stopped, then started and resumed again. */
    public static void back(ActivityController<?> c) {
        // The steps run in Android's lifecycle order, so the screen's stop, restart and resume
        // hooks all run as they do when a covering screen closes.
        c.pause().stop().restart().start().resume();
    }

    static ActivityController<ViewTasks> openTasks() throws Exception {
        // Only the home screen is built directly; the task list is reached through the real button
        // and receives whatever intent that button sends.
        Activity main = Robolectric.buildActivity(NitroidMain.class).setup().get();
        main.findViewById(R.id.BtnTasks).performClick();
        return next(main);
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void newTask(ActivityController<ViewTasks> lc, String subject) throws Exception {
        // clickMenuItem calls the activity's options-menu handler with this id; next then picks up
        // the editor that the handler started.
        shadowOf(lc.get()).clickMenuItem(R.id.mnuTaskNew);
        EditTask edit = TasksJobsTest.<EditTask>next(lc.get()).get();
        ((EditText) edit.findViewById(R.id.edtSubject)).setText(subject);
        ((EditText) edit.findViewById(R.id.edtDescription)).setText("two of them");
        // The create button must both save and finish the editor; the list is then resumed so it
        // shows the new row.
        edit.findViewById(R.id.btnCreate).performClick();
        assertTrue(edit.isFinishing());
        back(lc);
    }

    static List<String> subjects(ViewTasks list) {
        ListView lst = (ListView) list.findViewById(R.id.lstTasks);
        // Child views exist only after populateItems, so without it getChildCount would return 0
        // and the result would be empty.
        shadowOf(lst).populateItems();
        List<String> found = new ArrayList<String>();
        for (int i = 0; i < lst.getChildCount(); i++)
            found.add(((TextView) lst.getChildAt(i).findViewById(R.id.Subject)).getText().toString());
        return found;
    }

    static ShowTask open(ViewTasks list, int row) throws Exception {
        ListView lst = (ListView) list.findViewById(R.id.lstTasks);
        shadowOf(lst).populateItems();
        // performItemClick uses the adapter position, so row 0 is the first subject that subjects
        // returns.
        shadowOf(lst).performItemClick(row);
        return TasksJobsTest.<ShowTask>next(list).get();
    }

    @Test
    public void createShowCompleteEditDeleteTask() throws Exception {
        ActivityController<ViewTasks> lc = openTasks();
        ViewTasks list = lc.get();
        newTask(lc, "Buy milk");
        newTask(lc, "Call Bob");
        assertEquals(java.util.Arrays.asList("Buy milk", "Call Bob"), subjects(list));

        ShowTask show = open(list, 0);
        assertEquals("Buy milk", text(show, R.id.txtSubjectTask));
        show.findViewById(R.id.BtnComplete).performClick();
        assertEquals("Complete", text(show, R.id.txtStatus));
        back(lc);
        // After completion the finished task sorts after the open one, so "Buy milk" is now at
        // position 1, which is why the next open uses row 1.
        assertEquals(java.util.Arrays.asList("Call Bob", "Buy milk"), subjects(list));
        show = open(list, 1);
        show.findViewById(R.id.BtnIncomplete).performClick();
        assertEquals("In Progress", text(show, R.id.txtStatus));

        show.findViewById(R.id.BtnEdit).performClick();
        // Edit closes the viewer before the editor opens, so the editor is read from the viewer's
        // started intents.
        assertTrue(show.isFinishing());
        EditTask edit = TasksJobsTest.<EditTask>next(show).get();
        assertEquals("Buy milk", ((EditText) edit.findViewById(R.id.edtSubject)).getText().toString());
        ((EditText) edit.findViewById(R.id.edtSubject)).setText("Buy bread");
        edit.findViewById(R.id.btnCreate).performClick();
        back(lc);
        assertEquals(java.util.Arrays.asList("Buy bread", "Call Bob"), subjects(list));

        show = open(list, 0);
        show.findViewById(R.id.BtnDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's positive handler may post its work, so the main looper is idled before the
        // viewer is checked for finishing.
        ShadowLooper.idleMainLooper();
        assertTrue(show.isFinishing());
        back(lc);
        assertEquals(java.util.Arrays.asList("Call Bob"), subjects(list));
        // Ordering by _id keeps the queue's insertion order, and the expected list below depends
        // on that order.
        Cursor c = BaseServiceProvider.getDatabase(list, true).rawQuery("select Operation from " + new Task().getTableName() + " where Direction=2 order by _id", null);
        List<Integer> ops = new ArrayList<Integer>();
        while (c.moveToNext()) ops.add(c.getInt(0));
        c.close();
        // queued for the server: Call Bob's creation, then complete, incomplete, edit and delete
        assertEquals(java.util.Arrays.asList(1, 4, 5, 2, 3), ops);
        // getNextStartedService returns the oldest service start that has not been read yet, and
        // it must be the exchange listener.
        assertEquals(ExchangeListenerSvc.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void editKeepsChangesWhenTheScreenComesBack() throws Exception {
        ActivityController<ViewTasks> lc = openTasks();
        ViewTasks list = lc.get();
        newTask(lc, "Buy milk");
        ShowTask show = open(list, 0);
        show.findViewById(R.id.BtnEdit).performClick();
        ActivityController<EditTask> ec = TasksJobsTest.<EditTask>next(show);
        EditTask edit = ec.get();
        ((EditText) edit.findViewById(R.id.edtSubject)).setText("Buy bread");
        back(ec); // e.g. the screen went off and on
        // The edited subject must survive the editor's stop and restart; the screen must not
        // reload it from the saved task.
        assertEquals("Buy bread", text(edit, R.id.edtSubject));
        edit.findViewById(R.id.btnCreate).performClick();
        back(lc);
        assertEquals(java.util.Arrays.asList("Buy bread"), subjects(list));
    }

    @Test
    public void searchTheList() throws Exception {
        ActivityController<ViewTasks> lc = openTasks();
        ViewTasks list = lc.get();
        newTask(lc, "Buy milk");
        newTask(lc, "Call Bob");
        // typing on the list opens the search bar with that letter
        ((ListView) list.findViewById(R.id.lstTasks)).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C));
        assertEquals(View.VISIBLE, list.findViewById(R.id.searchBar).getVisibility());
        // Matching ignores case: "c" matches the C of "Call Bob" and "Buy milk" holds no c; below,
        // "bu" matches only "Buy milk".
        assertEquals(java.util.Arrays.asList("Call Bob"), subjects(list));
        assertEquals("Tasks matching c", list.getTitle().toString());
        ((EditText) list.findViewById(R.id.txtTaskSearch)).setText("bu");
        assertEquals(java.util.Arrays.asList("Buy milk"), subjects(list));
        list.findViewById(R.id.btnClearSearch).performClick();
        assertEquals(java.util.Arrays.asList("Buy milk", "Call Bob"), subjects(list));
    }

    /** DlgFilters is shown by no screen of this version; it is opened over the list here. */
    @Test
    public void taskFiltersAreKept() throws Exception {
        ActivityController<ViewTasks> lc = openTasks();
        // REQ_TASK_FILTERS selects the task variant of the filter dialog, which shows
        // spn_TaskFilter.
        DlgFilters dlg = new DlgFilters(lc.get(), DlgFilters.REQ_TASK_FILTERS);
        dlg.show();
        // Layout and the spinner's initial selection are posted, so the looper is idled before the
        // selection is read.
        ShadowLooper.idleMainLooper();
        Spinner mode = (Spinner) dlg.findViewById(R.id.spn_TaskFilter);
        assertEquals("All", mode.getSelectedItem());
        // Position 3 is the Overdue entry, as the second dialog below asserts; idling lets the
        // spinner's posted selection callback run before Apply.
        mode.setSelection(3);
        ShadowLooper.idleMainLooper();
        dlg.findViewById(R.id.btnApply).performClick();
        assertFalse(dlg.isShowing());
        // Reloading from the database proves the choice was saved, not just kept in memory by the
        // first dialog.
        RuntimeSettings.loadRuntimeSettings(BaseServiceProvider.getDatabase(lc.get(), true));
        dlg = new DlgFilters(lc.get(), DlgFilters.REQ_TASK_FILTERS);
        dlg.show();
        ShadowLooper.idleMainLooper();
        assertEquals("Overdue", ((Spinner) dlg.findViewById(R.id.spn_TaskFilter)).getSelectedItem());
        assertEquals(DlgFilters.TASK_OVERDUE, RuntimeSettings.loadRuntimeSettingsIfNotLoaded(lc.get()).TaskFilterMode);
    }
}
