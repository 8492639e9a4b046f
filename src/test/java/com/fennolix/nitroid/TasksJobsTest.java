package com.fennolix.nitroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TasksJobsTest {

    /** Builds, resumed, the activity that the last startActivity of from asked for. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        return (T) Robolectric.buildActivity((Class<T>) Class.forName(name), intent).setup().get();
    }

    @Test
    public void createShowCompleteEditDeleteTask() throws Exception {
        Activity main = Robolectric.buildActivity(NitroidMain.class).setup().get();
        main.findViewById(R.id.BtnTasks).performClick();
        ViewTasks list = next(main);
        shadowOf(list).clickMenuItem(R.id.mnuTaskNew);
        EditTask edit = next(list);
        ((EditText) edit.findViewById(R.id.edtSubject)).setText("Buy milk");
        ((EditText) edit.findViewById(R.id.edtDescription)).setText("two litres");
        edit.findViewById(R.id.btnCreate).performClick();
        assertTrue(edit.isFinishing());

        list.doRefreshView();
        ListView lst = (ListView) list.findViewById(R.id.lstTasks);
        assertEquals(1, lst.getAdapter().getCount());
        shadowOf(lst).populateItems();
        shadowOf(lst).performItemClick(0);
        ShowTask show = next(list);
        assertEquals("Buy milk", ((TextView) show.findViewById(R.id.txtSubjectTask)).getText().toString());
        show.findViewById(R.id.BtnComplete).performClick();
        assertEquals("Complete", ((TextView) show.findViewById(R.id.txtStatus)).getText().toString());
        show.findViewById(R.id.BtnIncomplete).performClick();
        assertEquals("In Progress", ((TextView) show.findViewById(R.id.txtStatus)).getText().toString());
        show.findViewById(R.id.BtnEdit).performClick();
        EditTask edit2 = next(show);
        assertEquals("Buy milk", ((EditText) edit2.findViewById(R.id.edtSubject)).getText().toString());
        ((EditText) edit2.findViewById(R.id.edtSubject)).setText("Buy bread");
        edit2.findViewById(R.id.btnCreate).performClick();
        list.doRefreshView();
        assertEquals(1, lst.getAdapter().getCount());
        shadowOf(lst).populateItems();
        shadowOf(lst).performItemClick(0);
        ShowTask show2 = next(list);
        assertEquals("Buy bread", ((TextView) show2.findViewById(R.id.txtSubjectTask)).getText().toString());
        show2.findViewById(R.id.BtnDelete).performClick();
        AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(show2.isFinishing());
        list.doRefreshView();
        assertEquals(0, lst.getAdapter().getCount());
    }
}
