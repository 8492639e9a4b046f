package com.fennolix.nitroid.calendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennolix.daemon.AppointmentReminderSvc;
import com.fennolix.data.appobjects.RuntimeSettings;
import com.fennolix.nitroid.DlgReminders;
import com.fennolix.nitroid.DlgSnooze;
import com.fennolix.nitroid.NitroidMain;
import com.fennolix.nitroid.R;
import com.fennolix.nitroid.ShowEvent;
import com.fennolix.nitroid.Start;
import com.fennolix.servicemanager.BaseServiceProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CalendarJobsTest {

    @Before
    public void freshDatabase() {
        BaseServiceProvider.clearDatabaseSettings();
        BaseServiceProvider.clearAccountSettings();
        RuntimeSettings.loadRuntimeSettings(BaseServiceProvider.getDatabase(RuntimeEnvironment.getApplication(), false));
    }

    /** Builds, resumed, the activity that the last startActivity of from asked for. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        return Robolectric.buildActivity((Class<T>) Class.forName(name), intent).setup();
    }

    /** The screen the user comes back to: stopped, then started and resumed again. */
    static void back(ActivityController<?> c) {
        c.pause().stop().restart().start().resume();
    }

    static ActivityController<CalendarView> openCalendar() throws Exception {
        Activity main = Robolectric.buildActivity(NitroidMain.class).setup().get();
        main.findViewById(R.id.BtnCalendar).performClick();
        return next(main);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** New event from the calendar menu, starting now, with a 15 minute reminder. */
    static void newEvent(ActivityController<CalendarView> cc, String title, boolean allDay) throws Exception {
        shadowOf(cc.get()).clickMenuItem(R.id.mnuCalendarNewEvent);
        EditEvent edit = CalendarJobsTest.<EditEvent>next(cc.get()).get();
        ((EditText) edit.findViewById(R.id.edtTitle)).setText(title);
        ((EditText) edit.findViewById(R.id.edtLocation)).setText("Room 4");
        ((CheckBox) edit.findViewById(R.id.chkAllDay)).setChecked(allDay);
        ((Spinner) edit.findViewById(R.id.spn_Reminders)).setSelection(3);
        ((EditText) edit.findViewById(R.id.txtToEmail)).setText("ann@example.com");
        edit.findViewById(R.id.btnAddTo).performClick();
        edit.findViewById(R.id.btnCreate).performClick();
        assertTrue(edit.isFinishing());
        back(cc);
    }

    static void swipe(Activity a, float fromX, float toX) {
        ShadowLooper.idleMainLooper();
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, toX, 300, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    static void dump(android.view.View v, String ind) {
        int[] loc = new int[2]; v.getLocationInWindow(loc);
        System.out.println("V " + ind + v.getClass().getSimpleName() + " " + loc[0] + "," + loc[1] + " " + v.getWidth() + "x" + v.getHeight() + " vis=" + v.getVisibility());
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + "  ");
    }

    @Test
    public void viewsAndNavigation() throws Exception {
        ActivityController<CalendarView> cc = openCalendar();
        CalendarView cal = cc.get();
        newEvent(cc, "Team meeting", false);
        shadowOf(cal).clickMenuItem(R.id.mnuCalendarDay);
        System.out.println("DAY " + text(cal, R.id.calHeader));
        ShadowLooper.idleMainLooper();
        dump(cal.getWindow().getDecorView(), "");
        cal.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        System.out.println("SEL " + Start.texts(cal.getWindow().getDecorView()));
        swipe(cal, 300, 20);
        System.out.println("NEXT " + text(cal, R.id.calHeader));
        swipe(cal, 20, 300);
        System.out.println("PREV1 " + text(cal, R.id.calHeader));
        swipe(cal, 20, 300);
        System.out.println("PREV2 " + text(cal, R.id.calHeader));
        swipe(cal, 300, 20);
        System.out.println("NEXT2 " + text(cal, R.id.calHeader));
        shadowOf(cal).clickMenuItem(R.id.mnuCalendarToday);
        System.out.println("TODAY " + text(cal, R.id.calHeader));
        shadowOf(cal).clickMenuItem(R.id.mnuCalendarWeek);
        System.out.println("WEEK " + text(cal, R.id.calHeader)+ " " + Start.texts(cal.getWindow().getDecorView()));
        swipe(cal, 300, 20);
        System.out.println("WEEKNEXT " + text(cal, R.id.calHeader));
        shadowOf(cal).clickMenuItem(R.id.mnuCalendarMonth);
        System.out.println("MONTH " + text(cal, R.id.calHeader));
        swipe(cal, 300, 20);
        System.out.println("MONTHNEXT " + text(cal, R.id.calHeader));
        shadowOf(cal).clickMenuItem(R.id.mnuCalendarAgenda);
        System.out.println("AGENDA " + text(cal, R.id.calHeader) + ((ListView) cal.findViewById(R.id.lstAppointments)).getAdapter().getCount());
    }

    @Test
    public void reminderPopupSnoozeAndDismiss() throws Exception {
        ActivityController<CalendarView> cc = openCalendar();
        newEvent(cc, "Dentist", false);
        Robolectric.buildService(AppointmentReminderSvc.class).create().startCommand(0, 1);
        back(cc);
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("DLG " + d + " " + (d != null && d.isShowing()));
        DlgReminders rem = (DlgReminders) d;
        ListView lst = (ListView) rem.findViewById(R.id.lstReminders);
        shadowOf(lst).populateItems();
        System.out.println("REM " + Start.texts(rem.getWindow().getDecorView()));
        lst.showContextMenuForChild(lst.getChildAt(0));
        Dialog menu = ShadowDialog.getLatestDialog();
        System.out.println("MENU " + menu + " " + Start.texts(menu.getWindow().getDecorView()));
        ShadowAlertDialog sm = shadowOf((AlertDialog) menu);
        sm.clickOnItem(2);
        Dialog sn = ShadowDialog.getLatestDialog();
        System.out.println("SN " + sn);
    }
}
