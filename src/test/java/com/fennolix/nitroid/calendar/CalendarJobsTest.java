/*
 * Drives the calendar screens under Robolectric from the home screen's Calendar button, moving
 * between activities with next, back and text from TasksJobsTest. newEvent fills the editor,
 * setting dates and times through the real picker dialogs via pick, then brings the calendar back
 * to the front. draw gives the views real sizes and swipe feeds a touch stream, so the view
 * flipping can be tested. Other tests build events directly in the database or start activities
 * and services by intent to reach reminders, availability, recurrence and series deletion.
 * TabActivityShadow is registered for the whole class so tabbed screens such as ComposeMessage can
 * be built.
 */
package com.fennolix.nitroid.calendar;

import static com.fennolix.nitroid.TasksJobsTest.back;
import com.fennolix.nitroid.TasksJobsTest;
import static com.fennolix.nitroid.TasksJobsTest.next;
import static com.fennolix.nitroid.TasksJobsTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennolix.daemon.AppointmentReminderSvc;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.RuntimeSettings;
import com.fennolix.nitroid.ComposeJobsTest;
import com.fennolix.nitroid.ComposeMessage;
import com.fennolix.nitroid.DlgReminders;
import com.fennolix.nitroid.DlgSnooze;
import com.fennolix.nitroid.NitroidMain;
import com.fennolix.nitroid.R;
import com.fennolix.nitroid.ShowEvent;
import com.fennolix.nitroid.Start;
import com.fennolix.nitroid.TabActivityShadow;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The calendar jobs, each run from the home screen's Calendar button on events entered here. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TabActivityShadow.class)
public class CalendarJobsTest {

    @Before
    public void freshDatabase() {
        // This is the same reset as in the task tests, so events saved by one test never appear in
        // the next.
        BaseServiceProvider.clearDatabaseSettings();
        BaseServiceProvider.clearAccountSettings();
        RuntimeSettings.loadRuntimeSettings(BaseServiceProvider.getDatabase(RuntimeEnvironment.getApplication(), false));
    }

    static ActivityController<CalendarView> openCalendar() throws Exception {
        Activity main = Robolectric.buildActivity(NitroidMain.class).setup().get();
        // The calendar is reached through the home screen's button, so it receives the intent that
        // button sends.
        main.findViewById(R.id.BtnCalendar).performClick();
        return next(main);
    }


    /** Lays out and draws the screen, as the device does before the user touches it. */
    static void draw(Activity a) {
        // Pending layout posts run first, so the decor view has a nonzero size;
        // Bitmap.createBitmap throws on a width or height of 0.
        ShadowLooper.idleMainLooper();
        View root = a.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        // Advancing the clock a second lets delayed callbacks queued by the draw, such as
        // animation steps, finish before the caller goes on.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    static void swipe(Activity a, float fromX, float toX) {
        draw(a);
        // SystemClock here is Robolectric's clock, so the event times agree with the looper's.
        long t = SystemClock.uptimeMillis();
        // The events are 50 ms apart at y 300; for swipe(a, 300, 20) the finger moves left through
        // x 160 to 20, and the day view below then shows the next day, while 20 to 300 goes back.
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, toX, 300, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    /** Picks date and time in the editor's picker dialogs behind the two buttons. */
    static void pick(Activity a, int dateButton, int timeButton, Calendar c) {
        a.findViewById(dateButton).performClick();
        // The date button must open its dialog synchronously, or getLatestDialog would return an
        // older dialog.
        DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog takes a zero-based month like Calendar.MONTH, so the value is passed
        // without adjustment.
        dp.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // Pressing the positive button fires the editor's date listener, which stores the date;
        // the time dialog is handled the same way below.
        dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        a.findViewById(timeButton).performClick();
        TimePickerDialog tp = (TimePickerDialog) ShadowDialog.getLatestDialog();
        tp.updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        tp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs anything the time listener posted before the next field is set.
        ShadowLooper.idleMainLooper();
    }

    /** A new event from the calendar's menu, with a 15 minute reminder and the attendees (ann when none is named). */
    static void newEvent(ActivityController<CalendarView> cc, String title, Calendar start, Calendar end, String... attendees) throws Exception {
        shadowOf(cc.get()).clickMenuItem(R.id.mnuCalendarNewEvent);
        EditEvent edit = TasksJobsTest.<EditEvent>next(cc.get()).get();
        ((EditText) edit.findViewById(R.id.edtTitle)).setText(title);
        ((EditText) edit.findViewById(R.id.edtLocation)).setText("Room 4");
        ((EditText) edit.findViewById(R.id.edtNote)).setText("Bring the figures");
        pick(edit, R.id.btnStartDate, R.id.btnStartTime, start);
        pick(edit, R.id.btnEndDate, R.id.btnEndTime, end);
        ((Spinner) edit.findViewById(R.id.spn_Reminders)).setSelection(3);
        ShadowLooper.idleMainLooper();
        // Each address is typed and added one at a time; with two addresses, btnAddTo is pressed
        // twice.
        for (String a : attendees.length > 0 ? attendees : new String[] {"ann@example.com"}) {
            ((EditText) edit.findViewById(R.id.txtToEmail)).setText(a);
            edit.findViewById(R.id.btnAddTo).performClick();
        }
        edit.findViewById(R.id.btnCreate).performClick();
        assertTrue(edit.isFinishing());
        back(cc);
    }

    /**
     * inMinutes(0) is simply now, and the tests use it for "today" and for events that start
     * immediately.
     */
    static Calendar inMinutes(int minutes) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutes);
        return c;
    }

    /**
     * Seconds and milliseconds are kept from now, so at 14:23:17 tomorrowAt(10, 0) is tomorrow at
     * 10:00:17; the tests only compare minutes and dates.
     */
    static Calendar tomorrowAt(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 1);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c;
    }

    @Test
    public void viewsTodayNextAndPrevious() throws Exception {
        ActivityController<CalendarView> cc = openCalendar();
        CalendarView cal = cc.get();
        newEvent(cc, "Team meeting", inMinutes(0), inMinutes(60));
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("EEE, MMM d, yyyy");
        String today = day.format(inMinutes(0).getTime());
        String tomorrow = day.format(tomorrowAt(0, 0).getTime());

        shadowOf(cal).clickMenuItem(R.id.mnuCalendarDay);
        assertEquals(today, text(cal, R.id.calHeader));
        // A right-to-left swipe moves forward one day, and the swipe after it moves back one day.
        swipe(cal, 300, 20);
        assertEquals(tomorrow, text(cal, R.id.calHeader));
        swipe(cal, 20, 300);
        assertEquals(today, text(cal, R.id.calHeader));
        draw(cal);
        // the day view marks today's event, whose bar then opens it
        cal.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_DOWN));
        // DPAD_DOWN marks the first event of the day, here the only one.
        assertEquals("Team meeting", text(cal, R.id.txtAppointmentName));
        cal.findViewById(R.id.flipperPane).performClick();
        // Clicking the pane opens the viewer for the marked event.
        assertEquals("Team meeting", text(TasksJobsTest.<ShowEvent>next(cal).get(), R.id.txtSubjectAppointment));

        // The calendar is first moved off today so that the Today menu item has something to undo.
        swipe(cal, 300, 20);
        shadowOf(cal).clickMenuItem(R.id.mnuCalendarToday);
        assertEquals(today, text(cal, R.id.calHeader));

        shadowOf(cal).clickMenuItem(R.id.mnuCalendarWeek);
        Calendar c = Calendar.getInstance();
        // This moves c back to this week's Sunday: Calendar.SUNDAY is 1, so on a Wednesday (4) it
        // adds -3. The week view starts at Sunday, and col1 shows that day.
        c.add(Calendar.DATE, Calendar.SUNDAY - c.get(Calendar.DAY_OF_WEEK));
        assertEquals(day.format(c.getTime()), text(cal, R.id.calHeader));
        assertEquals(new java.text.SimpleDateFormat("EEE d").format(c.getTime()), text(cal, R.id.col1));
        swipe(cal, 300, 20);
        // One left swipe in the week view moves on exactly 7 days.
        c.add(Calendar.DATE, 7);
        assertEquals(day.format(c.getTime()), text(cal, R.id.calHeader));

        shadowOf(cal).clickMenuItem(R.id.mnuCalendarMonth);
        java.text.SimpleDateFormat month = new java.text.SimpleDateFormat("MMMMM yyyy");
        c = Calendar.getInstance();
        assertEquals(month.format(c.getTime()), text(cal, R.id.calHeader));
        swipe(cal, 20, 300);
        // Setting the day to 1 before the month is subtracted keeps the arithmetic on the first of
        // a month, e.g. 31 March becomes 1 March, then 1 February.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, -1);
        assertEquals(month.format(c.getTime()), text(cal, R.id.calHeader));

        shadowOf(cal).clickMenuItem(R.id.mnuCalendarAgenda);
        // The agenda header adds " (Today)" to the day format.
        assertEquals(today + " (Today)", text(cal, R.id.calHeader));
        ListView agenda = (ListView) cal.findViewById(R.id.lstAppointments);
        // Position 0 of the agenda adapter is not the event; the event follows it at position 1.
        assertEquals("Team meeting", ((Event) agenda.getAdapter().getItem(1)).Subject);
    }

    @Test
    public void createShowEditDeleteEvent() throws Exception {
        ActivityController<CalendarView> cc = openCalendar();
        CalendarView cal = cc.get();
        newEvent(cc, "Team meeting", tomorrowAt(10, 0), tomorrowAt(11, 30));
        ListView agenda = (ListView) cal.findViewById(R.id.lstAppointments);
        shadowOf(agenda).populateItems();
        // agenda rows: today's "no more appointments", tomorrow's date, the event
        shadowOf(agenda).performItemClick(2);
        ShowEvent show = TasksJobsTest.<ShowEvent>next(cal).get();
        show.findViewById(R.id.btnShowAttendees).performClick();
        // Start.texts gathers the texts of the view tree in order, and the first eight are
        // compared; the reminder line is the 15 minute reminder before the 10:00 start, 9:45.
        assertEquals(java.util.Arrays.asList("Team meeting", "10:00 am  - 11:30 am", "Location", "Next reminder at 9:45AM",
                "Hide Parties", "Required", "ann", "ann@example.com"), Start.texts(show.findViewById(R.id.txtSubjectAppointment).getRootView()).subList(0, 8));

        shadowOf(show).clickMenuItem(R.id.mnuEditEvent);
        EditEvent edit = TasksJobsTest.<EditEvent>next(show).get();
        assertEquals("Room 4", ((EditText) edit.findViewById(R.id.edtLocation)).getText().toString());
        ((EditText) edit.findViewById(R.id.edtTitle)).setText("Team review");
        ((CheckBox) edit.findViewById(R.id.chkAllDay)).setChecked(true);
        edit.findViewById(R.id.btnCreate).performClick();
        assertTrue(edit.isFinishing());
        back(cc);
        shadowOf(agenda).populateItems();
        shadowOf(agenda).performItemClick(2);
        show = TasksJobsTest.<ShowEvent>next(cal).get();
        assertEquals("Team review", text(show, R.id.txtSubjectAppointment));
        assertEquals("<All Day>", text(show, R.id.txtFromTo));

        shadowOf(show).clickMenuItem(R.id.mnuDeleteEvent);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(show.isFinishing());
        back(cc);
        // With the event gone, the agenda adapter holds a single row.
        assertEquals(1, agenda.getAdapter().getCount());
    }

    @Test
    public void shownEventShowsItsEditOnReturnAndMapsItsPlace() throws Exception {
        ActivityController<CalendarView> cc = openCalendar();
        newEvent(cc, "Team meeting", tomorrowAt(10, 0), tomorrowAt(11, 30));
        ListView agenda = (ListView) cc.get().findViewById(R.id.lstAppointments);
        shadowOf(agenda).populateItems();
        shadowOf(agenda).performItemClick(2);
        ActivityController<ShowEvent> sc = next(cc.get());
        shadowOf(sc.get()).clickMenuItem(R.id.mnuEditEvent);
        EditEvent edit = TasksJobsTest.<EditEvent>next(sc.get()).get();
        // The viewer is paused and stopped while the editor covers it; back then restarts it, and
        // the viewer must show the edited title instead of the one loaded at creation.
        sc.pause().stop();
        ((EditText) edit.findViewById(R.id.edtTitle)).setText("Team review");
        ((EditText) edit.findViewById(R.id.edtLocation)).setText("Suite #5, 12 Main St");
        edit.findViewById(R.id.btnCreate).performClick();
        assertTrue(edit.isFinishing());
        back(sc);
        assertEquals("Team review", text(sc.get(), R.id.txtSubjectAppointment));
        sc.get().findViewById(R.id.btnMapLocation).performClick();
        Intent map = shadowOf(sc.get()).getNextStartedActivity();
        // The location follows "0,0?q=" with spaces turned into '+' and the '#' and ',' kept as
        // typed.
        assertEquals("0,0?q=Suite+#5,+12+Main+St", map.getData().getSchemeSpecificPart());
    }

    @Test
    public void replyAllWritesToEachAttendee() throws Exception {
        ActivityController<CalendarView> cc = openCalendar();
        CalendarView cal = cc.get();
        newEvent(cc, "Budget review", tomorrowAt(10, 0), tomorrowAt(11, 0), "vera.kowalski@example.com", "ted.mbeki@example.com");
        ListView agenda = (ListView) cal.findViewById(R.id.lstAppointments);
        shadowOf(agenda).populateItems();
        shadowOf(agenda).performItemClick(2);
        ShowEvent show = TasksJobsTest.<ShowEvent>next(cal).get();
        shadowOf(show).clickMenuItem(R.id.mnuEvtReplyAll);
        ComposeMessage c = TasksJobsTest.<ComposeMessage>next(show).get();
        // Reply all puts each attendee in the CC list, so two attendees give two rows.
        assertEquals(2, ((ListView) c.findViewById(R.id.lstSendCC)).getAdapter().getCount());
        c.findViewById(R.id.btnSend).performClick();
        // StrCC joins one "name<address>" entry per attendee with ';', where the name is the
        // address's part before '@'.
        assertEquals("vera.kowalski<vera.kowalski@example.com>;ted.mbeki<ted.mbeki@example.com>", ComposeJobsTest.outbox().get(0).StrCC);
    }

    @Test
    public void calendarOptionsShapeTheViews() throws Exception {
        ActivityController<CalendarView> cc = openCalendar();
        CalendarView cal = cc.get();
        shadowOf(cal).clickMenuItem(R.id.mnuCalendarOptions);
        Activity opts = next(cal).get();
        ((CheckBox) opts.findViewById(R.id.chk5DayWeek)).setChecked(true);
        ((Spinner) opts.findViewById(R.id.spn_WWeekStartDay)).setSelection(1);
        ((Spinner) opts.findViewById(R.id.spn_WWeekEndDay)).setSelection(5);
        ((CheckBox) opts.findViewById(R.id.chkLockAgenda)).setChecked(false);
        ((CheckBox) opts.findViewById(R.id.chk24h)).setChecked(true);
        // Idling lets the spinners' posted selection callbacks store their values before OK reads
        // them.
        ShadowLooper.idleMainLooper();
        opts.findViewById(R.id.btnOK).performClick();
        assertTrue(opts.isFinishing());
        back(cc);

        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("EEE, MMM d, yyyy");
        // The header is today's date without the agenda's " (Today)" suffix.
        assertEquals(day.format(new java.util.Date()), text(cal, R.id.calHeader));
        shadowOf(cal).clickMenuItem(R.id.mnuCalendarWeek);
        assertTrue(text(cal, R.id.col1).startsWith("Mon"));
        assertTrue(text(cal, R.id.col5).startsWith("Fri"));
        // With a five-day week, the sixth column is removed from layout rather than left empty.
        assertEquals(View.GONE, cal.findViewById(R.id.col6).getVisibility());
        newEvent(cc, "Standup", tomorrowAt(9, 0), tomorrowAt(9, 15));
        // The first event returned for tomorrow is the Standup, the only event this test creates.
        Event evt = Event.getEvents(BaseServiceProvider.getDatabase(cal, true), tomorrowAt(0, 0).getTime(), 1).get(0);
        // In 24-hour mode the times print without am/pm, unlike the "10:00 am  - 11:30 am" of the
        // default format.
        assertEquals("09:00  - 09:15", evt.getTimingStringShort());
    }

    @Test
    public void reminderPopupAndSnooze() throws Exception {
        ActivityController<CalendarView> cc = openCalendar();
        // A start in 10 minutes with a 15 minute reminder puts the reminder 5 minutes in the past,
        // so it is already due.
        newEvent(cc, "Dentist", inMinutes(10), inMinutes(40));
        // the reminder (15 minutes before) is due: the alarm service marks it active
        Robolectric.buildService(AppointmentReminderSvc.class).create().startCommand(0, 1);
        // The reminder dialog appears when the calendar returns to the front, which is why the
        // looked-up dialog must be DlgReminders.
        back(cc);
        DlgReminders rem = (DlgReminders) ShadowDialog.getLatestDialog();
        assertTrue(rem.isShowing());
        ListView lst = (ListView) rem.findViewById(R.id.lstReminders);
        shadowOf(lst).populateItems();
        assertEquals("Dentist", ((TextView) lst.getChildAt(0).findViewById(R.id.txtReminderTitle)).getText().toString());
        lst.showContextMenuForChild(lst.getChildAt(0));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2); // Open, Dismiss, Snooze, Delete
        ShadowLooper.idleMainLooper();
        DlgSnooze snooze = (DlgSnooze) ShadowDialog.getLatestDialog();
        ((Spinner) snooze.findViewById(R.id.spn_EventSnooze)).setSelection(1); // 5 minutes
        ShadowLooper.idleMainLooper();
        // Set saves the snooze, closes the dialog and opens no other, so the closed snooze dialog
        // is still the latest one.
        snooze.findViewById(R.id.btnSet).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(snooze.isShowing());
        assertSame(snooze, ShadowDialog.getLatestDialog());
        // The first event returned from now is the Dentist, the only event this test creates.
        Event evt = Event.getEvents(BaseServiceProvider.getDatabase(cc.get(), true), new java.util.Date(), 2).get(0);
        assertEquals(Event.EVT_REMINDER_ON, evt.ReminderStatus);
        // The reminder is set again to about 5 minutes from now, with 5 seconds allowed for the
        // time the test takes.
        assertEquals(5 * 60000, evt.ReminderAt.getTime() - System.currentTimeMillis(), 5000);
    }

    @Test
    public void showRemindersByIntent() throws Exception {
        ActivityController<CalendarView> cc = openCalendar();
        newEvent(cc, "Dentist", inMinutes(10), inMinutes(40));
        Robolectric.buildService(AppointmentReminderSvc.class).create().startCommand(0, 1);
        // The reminders screen is started directly by intent, without the calendar in front.
        Activity rem = Robolectric.buildActivity(com.fennolix.nitroid.ShowReminders.class,
                new Intent(RuntimeEnvironment.getApplication(), com.fennolix.nitroid.ShowReminders.class)).setup().get();
        ListView lst = (ListView) rem.findViewById(R.id.lstReminders);
        shadowOf(lst).populateItems();
        assertEquals("Dentist", ((TextView) lst.getChildAt(0).findViewById(R.id.txtReminderTitle)).getText().toString());
        // Tapping a reminder row opens that event's viewer.
        shadowOf(lst).performItemClick(0);
        assertEquals("Dentist", text(TasksJobsTest.<ShowEvent>next(rem).get(), R.id.txtSubjectAppointment));
        rem.findViewById(R.id.btnDismissAll).performClick();
        assertTrue(rem.isFinishing());
        // After Dismiss all, getReminders returns null rather than an empty result.
        assertNull(Event.getReminders(BaseServiceProvider.getDatabase(rem, true)));
    }

    @Test
    public void availabilityByIntent() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), Availability.class);
        // The extra carries the attendees to check, separated by ';'.
        i.putExtra("windroid.extra.FREEBUSY_EMAILS", "ann@example.com;bob@example.com");
        Availability av = Robolectric.buildActivity(Availability.class, i).setup().get();
        draw(av);
        // Apply stays disabled until a time is picked on the grid.
        assertFalse(av.findViewById(R.id.btnApply).isEnabled());
        // A tap at (100, 60) lands in a time slot; the tap is sent straight to onSingleTapUp
        // instead of through touch dispatch.
        av.onSingleTapUp(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 60, 0));
        assertTrue(av.findViewById(R.id.btnApply).isEnabled());
        av.findViewById(R.id.btnApply).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(av).getResultCode());
        long start = shadowOf(av).getResultIntent().getLongExtra("windroid.extra.START_TIME", 0);
        long today = com.fennolix.nitroid.helpers.StoopidHelpers.getTodayDateOnly().getTime();
        // getTodayDateOnly is today's midnight, so the start must lie in today, within [today,
        // today + 86400000).
        assertTrue(start >= today && start < today + 86400000L);
        // The result's end is 30 minutes after its start.
        assertEquals(start + 30 * 60000, shadowOf(av).getResultIntent().getLongExtra("windroid.extra.END_TIME", 0));
    }

    /** Saving an all-day event adds the day after its last one as its end, so reopening it must not. */
    @Test
    public void editingAnAllDayEventKeepsItsDays() throws Exception {
        ActivityController<CalendarView> cc = openCalendar();
        shadowOf(cc.get()).clickMenuItem(R.id.mnuCalendarNewEvent);
        EditEvent edit = TasksJobsTest.<EditEvent>next(cc.get()).get();
        ((EditText) edit.findViewById(R.id.edtTitle)).setText("Holiday");
        pick(edit, R.id.btnStartDate, R.id.btnStartTime, tomorrowAt(9, 0));
        pick(edit, R.id.btnEndDate, R.id.btnEndTime, tomorrowAt(10, 0));
        ((CheckBox) edit.findViewById(R.id.chkAllDay)).setChecked(true);
        edit.findViewById(R.id.btnCreate).performClick();
        Event evt = Event.getEvents(BaseServiceProvider.getDatabase(edit, true), tomorrowAt(0, 0).getTime(), 1).get(0);
        // The id is cast to long because getLongExtra returns its default for an int extra.
        Intent again = new Intent("windroid.EDIT_EVENT").putExtra("windroid.extra.ITEM_ID", (long) evt._id);
        edit = Robolectric.buildActivity(EditEvent.class, again).setup().get();
        edit.findViewById(R.id.btnCreate).performClick();
        evt = Event.getEventForID(BaseServiceProvider.getDatabase(edit, true), evt._id);
        // The reopened event is saved a second time, and its span must still be one day, 86400000
        // ms; adding a second day would give 172800000.
        assertEquals(86400000L, evt.EndDateTime.getTime() - evt.StartDateTime.getTime());
    }

    /** A yearly event every second year is expanded into every second year. */
    @Test
    public void yearlyEventEveryTwoYearsSkipsTheYearBetween() throws Exception {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, 1);
        // The event starts on the 10th of next month at 9:00:00; the year is read after the month
        // is added, so a December run is based on January of the next year.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 10, 9, 0, 0);
        Event evt = new Event();
        evt.EventID = "checkup";
        evt.Subject = "Checkup";
        evt.StartDateTime = c.getTime();
        evt.EndDateTime = new java.util.Date(c.getTimeInMillis() + 3600000L);
        evt.IsRecurrence = true;
        evt.RecType = 5;
        evt.RecInterval = 2;
        // RecMonthOfYear is one-based while Calendar.MONTH is zero-based, hence the + 1.
        evt.RecMonthOfYear = c.get(Calendar.MONTH) + 1;
        evt.RecDayOfMonth = 10;
        android.database.sqlite.SQLiteDatabase db = BaseServiceProvider.getDatabase(RuntimeEnvironment.getApplication(), false);
        evt.expandRecurrences(db, null, 3, false, null);
        // A TreeSet sorts the years and drops duplicates, so the check below compares years rather
        // than single occurrences.
        java.util.TreeSet<Integer> years = new java.util.TreeSet<Integer>();
        for (Event child : evt.getRecurrenceChildren(db).values()) {
            Calendar at = Calendar.getInstance();
            at.setTime(child.StartDateTime);
            years.add(at.get(Calendar.YEAR));
        }
        int year = c.get(Calendar.YEAR);
        // With interval 2, the expanded children fall two and four years on, and the year between
        // is skipped.
        assertEquals(java.util.Arrays.asList(year + 2, year + 4), new java.util.ArrayList<Integer>(years));
    }

    /** Coming back to the editor of an event keeps the unsaved edits, and lists and saves each attendee once. */
    @Test
    public void editorResumedKeepsEditsAndEachAttendeeOnce() throws Exception {
        ActivityController<CalendarView> cc = openCalendar();
        newEvent(cc, "Budget review", tomorrowAt(10, 0), tomorrowAt(11, 0), "vera.kowalski@example.com");
        Event evt = Event.getEvents(BaseServiceProvider.getDatabase(cc.get(), true), tomorrowAt(0, 0).getTime(), 1).get(0);
        ActivityController<EditEvent> ec = Robolectric.buildActivity(EditEvent.class,
                new Intent("windroid.EDIT_EVENT").putExtra("windroid.extra.ITEM_ID", (long) evt._id)).setup();
        ((EditText) ec.get().findViewById(R.id.edtTitle)).setText("Budget review moved");
        // The editor is stopped and restarted before saving; the typed title must survive, and the
        // attendee list must not be loaded a second time.
        back(ec);
        ec.get().findViewById(R.id.btnCreate).performClick();
        Event saved = Event.getEventForID(BaseServiceProvider.getDatabase(ec.get(), true), evt._id);
        // Equal attendees before and after show that vera.kowalski is saved only once.
        assertEquals(evt.Attendees, saved.Attendees);
        assertEquals("Budget review moved", saved.Subject);
    }

    /** Deleting an occurrence deletes its series, as the prompt says: the parent and every occurrence go. */
    @Test
    public void deletingAnOccurrenceRemovesItsSeries() throws Exception {
        CalendarView cal = openCalendar().get();
        android.database.sqlite.SQLiteDatabase db = BaseServiceProvider.getDatabase(cal, true);
        // Builds the series parent S1 at 9:00 and its occurrences S1_REC_2 and S1_REC_3 at 10:00
        // and 11:00 tomorrow, each pointing to S1 through RecurrenceParent.
        for (int n = 1; n <= 3; n++) {
            Event evt = new Event();
            evt.Subject = "Standup";
            evt.EventID = n == 1 ? "S1" : "S1_REC_" + n;
            evt.RecurrenceParent = n == 1 ? null : "S1";
            evt.IsRecurrence = n == 1;
            evt.StartDateTime = tomorrowAt(8 + n, 0).getTime();
            evt.EndDateTime = tomorrowAt(8 + n, 15).getTime();
            evt.Status = Event.EVT_STATUS_RECEIVED;
            evt.save(db, "");
        }
        // Only the middle occurrence is selected; the context item is faked with the delete
        // string's id as its item id.
        cal.updateSelectedEvent(Event.getEventForID(db, "S1_REC_2"));
        cal.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(R.string.cmenu_event_delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The parent and the occurrence that was not selected must both be gone.
        assertNull(Event.getEventForID(db, "S1"));
        assertNull(Event.getEventForID(db, "S1_REC_3"));
    }
}
