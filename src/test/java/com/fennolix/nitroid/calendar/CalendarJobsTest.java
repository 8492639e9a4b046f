package com.fennolix.nitroid.calendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennolix.nitroid.NitroidMain;
import com.fennolix.nitroid.R;
import com.fennolix.nitroid.ShowEvent;
import com.fennolix.nitroid.Start;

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

    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        return (T) Robolectric.buildActivity((Class<T>) Class.forName(name), intent).setup().get();
    }

    /** The screen the user comes back to: paused, stopped and resumed again. */
    static void back(ActivityController<?> c) {
        c.pause().stop().restart().start().resume();
    }

    static String header(Activity cal) {
        return ((TextView) cal.findViewById(R.id.calHeader)).getText().toString();
    }

    @Test
    public void createShowEditDeleteEventInViews() throws Exception {
        Activity main = Robolectric.buildActivity(NitroidMain.class).setup().get();
        main.findViewById(R.id.BtnCalendar).performClick();
        Intent ci = shadowOf(main).getNextStartedActivity();
        ActivityController<CalendarView> cc = Robolectric.buildActivity(CalendarView.class, ci).setup();
        CalendarView cal = cc.get();
        System.out.println("DAY " + header(cal) + " " + Start.texts(cal.getWindow().getDecorView()));
        shadowOf(cal).clickMenuItem(R.id.mnuCalendarNewEvent);
        EditEvent edit = next(cal);
        System.out.println("EDIT " + Start.texts(edit.getWindow().getDecorView()));
        ((EditText) edit.findViewById(R.id.edtTitle)).setText("Team meeting");
        ((EditText) edit.findViewById(R.id.edtLocation)).setText("Room 4");
        ((EditText) edit.findViewById(R.id.edtNote)).setText("Agenda items");
        ((Spinner) edit.findViewById(R.id.spn_Reminders)).setSelection(3);
        ((EditText) edit.findViewById(R.id.txtToEmail)).setText("ann@example.com");
        edit.findViewById(R.id.btnAddTo).performClick();
        edit.findViewById(R.id.btnEndTime).performClick();
        TimePickerDialog tp = (TimePickerDialog) ShadowDialog.getLatestDialog();
        tp.updateTime(23, 59);
        tp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        System.out.println("EDIT2 " + Start.texts(edit.getWindow().getDecorView()));
        edit.findViewById(R.id.btnCreate).performClick();
        assertTrue(edit.isFinishing());
        back(cc);
        System.out.println("BACK " + header(cal) + " " + Start.texts(cal.getWindow().getDecorView()));

        shadowOf(cal).clickMenuItem(R.id.mnuCalendarAgenda);
        System.out.println("AGENDA " + header(cal) + " " + Start.texts(cal.getWindow().getDecorView()));
        ListView lst = (ListView) cal.findViewById(R.id.lstAppointments);
        shadowOf(lst).populateItems();
        shadowOf(lst).performItemClick(1);
        ShowEvent show = next(cal);
        System.out.println("SHOW " + Start.texts(show.getWindow().getDecorView()));
        shadowOf(cal).clickMenuItem(R.id.mnuCalendarWeek);
        System.out.println("WEEK " + header(cal) + " " + Start.texts(cal.getWindow().getDecorView()));
        shadowOf(cal).clickMenuItem(R.id.mnuCalendarMonth);
        System.out.println("MONTH " + header(cal) + " " + Start.texts(cal.getWindow().getDecorView()));
        shadowOf(cal).clickMenuItem(R.id.mnuCalendarDay);
        System.out.println("DAY " + header(cal));
        shadowOf(cal).clickMenuItem(R.id.mnuCalendarOptions);
        Activity opts = next(cal);
        System.out.println("OPTS " + Start.texts(opts.getWindow().getDecorView()));
    }
}
