/*
 * An Android calendar screen that shows stored events as a seven-day agenda list, a day or week
 * timeline, or a six-week month grid, and asks the background refresher in StartupReceiver for
 * more data when the shown range is empty or a refresh is forced. onStart picks the start date and
 * mode from the launching intent or the account's remembered mode. onResume attaches a status
 * updater whose completion callback either redraws or requests another refresh. updateView aligns
 * mStartDate to the mode's grid, rebuilds the child view through viewDayInitialize and saves the
 * mode; navigation, menu items and taps change mMode, mStartDate, nDays and nCurrDay and then call
 * updateView.
 */
package com.fennolix.nitroid.calendar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.RuntimeSettings;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.R;
import com.fennolix.nitroid.StatusBarUpdater;
import com.fennolix.nitroid.helpers.EventAgendaList;
import com.fennolix.nitroid.helpers.LicenseHelpers;
import com.fennolix.nitroid.helpers.RefreshableView;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.widgets.CalendarWidgetProvider;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CalendarView extends SliderViewBase {

	/**
	 * The ordinal of each constant is saved in AccountParameters.LastOpenCalendarView and read
	 * from the CALENDAR_MODE extra, so reordering the constants changes the meaning of stored
	 * values.
	 */
	public enum VIEW_MODE {
		Agenda,
		Day,
		Week,
		Month
	}
	
	/**
	 * Number of consecutive days the agenda list covers, counted from its start date.
	 */
	private static final int MAX_AGENDA_DAYS = 7;
	
	RuntimeSettings mRuntime = null;
	protected VIEW_MODE mMode = VIEW_MODE.Day; // start with a day view..
	/**
	 * Static, so one value is shared by every instance of this screen; after updateView it holds
	 * the first day of the displayed range, not necessarily the day the user picked.
	 */
	protected static Date mStartDate = new Date();
	/**
	 * Days loaded and drawn: 1 for Agenda and Day, the configured week length for Week, 42 for the
	 * Month grid.
	 */
	protected int nDays = 1;
	/**
	 * Offset from mStartDate to the day the user is really on. In Month mode it counts the steps
	 * back to the grid start; for example, Wed 15 March with the 1st on a Wednesday steps back 14
	 * days to the 1st, then 3 more to Sunday 26 February, giving 17.
	 */
	protected int nCurrDay = 0;
	/**
	 * Left margin in pixels of the week view; onSingleTapUp subtracts it before mapping a tap to a
	 * column.
	 */
	protected int HeaderMargin = 20;
	/**
	 * Set when a refresh was wanted while the background thread was busy, so the completion
	 * callback refreshes again and the screen shows data for the current range.
	 */
	protected static boolean mbForceRefresh = false;
	/**
	 * Raw X of the last ACTION_DOWN in the agenda list, or -1 while no gesture is in progress.
	 */
	protected static int lastx = -1;
	/**
	 * Adapter behind the agenda list; kept so the item click listener can fetch the clicked row.
	 */
	EventAgendaList mEventList = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The settings drive the week length, the first weekday and the agenda lock used by
		// updateView and the header code.
		mRuntime = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(this);
		
		// determine what to start with...
		mStartDate = StoopidHelpers.getTodayDateOnly(); // we start with todays date
		
        Intent intent = this.getIntent();

        if (intent != null)
        {
        	// The extra carries epoch milliseconds, and -1 means it is absent; a failure while
        	// converting it leaves mStartDate null, which the check at the end of this method
        	// turns back into today.
        	long dateMillis = intent.getLongExtra("windroid.extra.SHOW_DATE", -1);
        	if (dateMillis != -1)
        	{
        		try
        		{
        			mStartDate = new Date(StoopidHelpers.getMorningTime(dateMillis));
        		}
        		catch (Exception e)
        		{
        			mStartDate = null;
        		}
        	}
        	
        	// is there a mode specified to start..
        	// check extra params
        	int iMode = intent.getIntExtra("windroid.extra.CALENDAR_MODE", -1);
        	AccountParameters ap = BaseServiceProvider.getAccountInfo(this, "Exchange Mail");

        	// An explicit mode in the intent wins over the remembered one; the remembered one is
        	// used only when the extra is missing.
        	if ((ap != null) && (iMode == -1))
        	{
        		iMode = ap.LastOpenCalendarView;
        	}

        	// set default
        	if (iMode == -1)
				iMode = VIEW_MODE.Day.ordinal();
        	
        	// iMode must be a valid VIEW_MODE ordinal, 0 to 3.
        	mMode = VIEW_MODE.values()[iMode];
        	
        	// Only an initial value; updateView sets nDays again for every mode.
        	switch (mMode)
        	{
        	case Agenda:
        		nDays = 1;
        		break;
        	case Day:
        		nDays = 1;
        		break;
        	case Week:
        		nDays = 7;
        		break;
        	case Month:
        		nDays = 42; // lets always try to display a 7*6 grid :-)
        		break;
        	}
        }
        
        // Covers a failed date conversion above.
        if (mStartDate ==null)
        	mStartDate = StoopidHelpers.getTodayDateOnly(); 
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// ok start a refresh..
		TextView tvLine1 = (TextView) findViewById(R.id.txtStatus1);
		
		// Passed to StatusBarUpdater for both callback slots and run when a background refresh
		// ends. If the refresher's last range matches the current start and day count and no
		// forced refresh is pending, the view is simply redrawn from the database; otherwise a
		// refresh is requested for the current range. Exceptions are swallowed.
		Runnable CompletionThread = new Runnable() {
			@Override
			public void run() {
				try
				{
					if (mSBUpdater != null)
						showStatusPane(false);
					
					if (StartupReceiver.getCalendarRefreshDate().equals(mStartDate) &&
							(StartupReceiver.getCalendarRefreshDays() == nDays) &&
							!mbForceRefresh)
					{
						// Without folding nCurrDay in first, Month mode would realign from the
						// grid start, which can lie in the previous month (26 February realigns to
						// February), and show the wrong month.
						normalize();
						updateView(false);
					}
					else
						refreshEvents(mbForceRefresh);
				}
				catch (Exception ex)
				{
				}
			}
		};
		
		// Shows the pane before the new updater is attached, so a refresh already running is
		// visible at once.
		if (StartupReceiver.isThreadRunning())
			showStatusPane(true); // lets show it immediately

		// A fresh updater per resume, bound to this screen's status text, replaces any one
		// registered by an earlier screen.
		mSBUpdater = new StatusBarUpdater(tvLine1, null , CompletionThread, CompletionThread);
		StartupReceiver.setUIUpdater(mSBUpdater); // always attach the latest UpdateProgress
		
		if (StartupReceiver.isThreadRunning() == false)
		{
			showStatusPane(false);
		}
		// Draws from the database straight away and may start a refresh for the shown range.
		updateView(true);
		
		CalendarWidgetProvider.forceUpdate(MainApp.Instance);
	}

	/**
	 * Resets nCurrDay, moves mStartDate to the first cell of the mode's layout, rebuilds the view,
	 * optionally starts a refresh and, when the mode differs from the stored one, saves it to the
	 * account.
	 */
	@Override
	protected void updateView(boolean bRefresh) {
		// lets go fromn the startDate onwards
		Calendar cal = Calendar.getInstance();
		cal.setTime(mStartDate);

		nCurrDay = 0; // lets reset it
		
		switch (mMode)
		{
		case Agenda:
		case Day:
		{
			nDays = 1; // make sure to reset nDays here..
			viewDayInitialize(true);
			break;
		}
		case Week:
		{
			nDays = mRuntime.getNumWeekDays();
			int nFirstDOW = Calendar.SUNDAY;
			// Walks back one day at a time until the weekday matches; for example, a Thursday with
			// Sunday as first day steps back 4 days. nCurrDay stays 0 in Week mode.
			if (mRuntime.CustomWeekDays) nFirstDOW = mRuntime.FirstDay + 1; // to make it day to calendar conform...
			
			while (cal.get(Calendar.DAY_OF_WEEK) != nFirstDOW)
				cal.add(Calendar.DAY_OF_MONTH, -1);

			mStartDate = cal.getTime();
			viewDayInitialize(true);
			break;
		}
		case Month:
		{
			nDays = 42; // lets always try to display a 7*6 grid :-)
			// we always start on Day 1
			while (cal.get(Calendar.DAY_OF_MONTH) > 1)
			{
				cal.add(Calendar.DAY_OF_MONTH, -1);
				nCurrDay++;
			}
			
			while (cal.get(Calendar.DAY_OF_WEEK) > Calendar.SUNDAY)
			{
				cal.add(Calendar.DAY_OF_MONTH, -1);
				nCurrDay++;
			}
			mStartDate = cal.getTime();
			viewDayInitialize(true);
			break;
		}
		}
		
		// Passes the pending force flag so a refresh deferred while the thread was busy is not
		// lost.
		if (bRefresh)
			refreshEvents(mbForceRefresh);
		
		// save the last open calendar view mode
    	AccountParameters ap = BaseServiceProvider.getAccountInfo(this, "Exchange Mail");
    	// Only writes when the mode changed, so a plain redraw does not touch the database; any
    	// save error is ignored and the mode is then not persisted.
    	if ((ap != null) && (ap.LastOpenCalendarView != mMode.ordinal()))
    	{
    		ap.LastOpenCalendarView = mMode.ordinal();
			SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
			try
			{
				String error="";
				ap.save(db, error);
			}
			catch (Exception ex)
			{
				// do nothing..
			}
    	}
	}

	@Override
	protected void refreshEvents(boolean bForce) {
		refreshEvents(mStartDate, nDays, bForce);
	}

	/**
	 * Acts only for providers that report requiresCalendarRefresh. A refresh is needed when the
	 * range has no non-recurring appointments. While the background thread runs, this screen
	 * reattaches its updater and records the need in mbForceRefresh; otherwise it starts a refresh
	 * when needed or forced and clears the flag.
	 */
	private void refreshEvents(Date startDate, int numDays, boolean bForce) {
		BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
		if (bsp != null)
		{
			if (bsp.requiresCalendarRefresh())
			{
				SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
				boolean bRefreshNeeded = (Event.GetNumAppointmentsForDayNonRecur(db, startDate, numDays) < 1);
				
				if (StartupReceiver.isThreadRunning())
				{
					StartupReceiver.setUIUpdater(mSBUpdater); // reassociate to this view
					mSBUpdater.setStatusValues("Waiting for current refresh..", null);
					mbForceRefresh = (bForce || bRefreshNeeded); // ensure that we show correct data after refresh is done
				}
				else
				{
					if (bRefreshNeeded || bForce)
					{
						showStatusPane(true);
						// store the requested date & numberof days
						StartupReceiver.setCalendarRefreshDate(startDate, numDays);
						StartupReceiver.startRefreshing(this, mSBUpdater, false, false, true);
					}
					
					mbForceRefresh = false;
				}
			}
		}
	}
	
	/**
	 * Reached from the refresh menu for providers that do not report requiresCalendarRefresh;
	 * nothing happens until the user confirms.
	 */
	private void fullRefreshCalendar() {
		AlertDialog.Builder bldr = new AlertDialog.Builder(this);
		bldr.setTitle("Confirm ?");
		bldr.setMessage("With this account, a calendar refresh will first remove all calendar entries and then ensure that when the next update happens, the entire calendar is refreshed.\nAre you sure you want to do this?");
		final Context context = this;
		
		bldr.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// remove existing appointments first...
				BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(context, "Exchange Mail");
				bsp.FullCalendarRefresh();
				refreshEvents(false);
			}});
		bldr.setNegativeButton("No", null);
		bldr.show();
	}
	
	private void viewDayInitialize(boolean bScrollTo)
	{
		// Loads events for nDays from the morning of mStartDate; the same list feeds the child
		// view and the weekday headers.
		SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
		// now read events for start date + nDays
		ArrayList<Event> dayEvents = Event.getEvents(db,new Date( StoopidHelpers.getMorningTime(mStartDate.getTime()) ), nDays);
		
		// Cleared first so Agenda mode leaves it null; onShowPress and addEvent check for null
		// before using it.
		mFlipView = null;
		switch (mMode)
		{
		case Agenda:
		{
			showList(true);
			initializeAgendaView();
			SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM d, yyyy");
			
			// A locked agenda always starts today, so its header names today rather than the
			// navigated date.
			if (mRuntime.LockAgendaView) 
				mHeader.setText(sdf.format(new Date()) + " (Today)");
			else
				mHeader.setText(sdf.format(getOffsetedDate(mStartDate,nCurrDay)));
			break;
		}
		case Day:
		case Week:
		{
			showList(false);
			// now lets add a day view element to the layout...
			DayView dayView = new DayView(this, this, 
					mGestureDetector, dayEvents, new Date( StoopidHelpers.getMorningTime(mStartDate.getTime())), nDays, nCurrDay);
			SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM d, yyyy");
			mFlipView = dayView;
			boolean bReverse = false;
			// Only Day mode checks for spanning events on its single day and passes the result to
			// initializeView; Month always passes false.
			if (mMode == VIEW_MODE.Day)
			{
				Calendar cal = Calendar.getInstance();
				cal.setTime(mStartDate);
				bReverse = hasSpanningEventsOn(cal, dayEvents);
			}
			initializeView( sdf.format(getOffsetedDate(mStartDate,nCurrDay)), dayView, 
					bScrollTo, bReverse);
			break;
		}
		case Month:
		{
			showList(false);
			ScrollView sv = (ScrollView)findViewById(R.id.viewScroll);
			MonthView monthView = new MonthView(this, this, 
					mGestureDetector, dayEvents, new Date( StoopidHelpers.getMorningTime(mStartDate.getTime())), nDays, nCurrDay, sv);
			mFlipView = monthView;
			SimpleDateFormat sdf = new SimpleDateFormat("MMMMM yyyy");
			
			initializeView( sdf.format(getOffsetedDate(mStartDate,nCurrDay)), monthView, 
					bScrollTo, false);
			break;
		}
		default:
			break;
		}
		
		updateHeaders(dayEvents);
	}
	
	private void showList(boolean show)
	{
		// Exactly one of the list and the scroll view is visible at a time.
		ScrollView scr = (ScrollView)findViewById(R.id.viewScroll); 
		ListView lst = (ListView) findViewById(R.id.lstAppointments);
		
		lst.setVisibility(show ? View.VISIBLE : View.GONE);
		scr.setVisibility(show ? View.GONE : View.VISIBLE);
	}
	
	private void initializeAgendaView()
	{
		final ListView lst = (ListView) findViewById(R.id.lstAppointments); 
		// Splits gestures: on ACTION_DOWN both the list and the screen's gesture handling see the
		// event; later events that drift 20 px or more horizontally go to the screen to slide
		// days, others scroll the list. For example, down at x=100 then a move to x=125 counts as
		// a slide. A locked agenda removes the listener, so it cannot slide.
		if (!mRuntime.LockAgendaView)
		{
			lst.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					try
					{
						if (event.getAction() == MotionEvent.ACTION_DOWN)
						{
							lastx = (int) event.getRawX();
							lst.onTouchEvent(event);
							return onTouchEvent(event);
						}
						else
							if (Math.abs((int)event.getRawX() - lastx) >= 20)
							{
								// we need to do a slideshow..
								return onTouchEvent(event);
							}
							else
								return lst.onTouchEvent(event);
					}
					catch (Exception e)
					{
						// ignore
						return true;
					}
					finally
					{
						if (event.getAction() == MotionEvent.ACTION_UP)
							lastx = -1;
					}
				}});
		}
		else
			lst.setOnTouchListener(null);
		
		SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
		
		// Mixes String day headings and Event rows; clicking a heading fails the Event cast in the
		// click listener, and that exception is ignored.
		ArrayList<Object> agendaEvents = new ArrayList<Object>();
		Calendar cal = Calendar.getInstance();
		Date startDate = StoopidHelpers.getTodayDateOnly();
		
		if (!mRuntime.LockAgendaView)
			startDate = mStartDate;
		
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM d, yyyy");
		
		for (int i=0;i<MAX_AGENDA_DAYS;i++)
		{
			cal.setTime(startDate);
			cal.add(Calendar.DATE, i);
			Date dt = cal.getTime();
			ArrayList<Event> evts = Event.getEvents(db,dt,1);

			ArrayList<Event> trimmed = new ArrayList<Event>();
			// A separate copy lets events be removed without shifting the indices of the loop over
			// evts.
			if (evts != null)
				trimmed.addAll(evts);
						
			// Locked mode drops today's events that have already ended and skips empty days,
			// adding a placeholder line only when today is empty; unlocked mode also skips empty
			// days, with a placeholder only for the first day.
			if (mRuntime.LockAgendaView)
			{
				// if first Day in Agenda filter out events in the past...
				if (i == 0 && evts != null)
				{
					for (int j =0;j<evts.size();j++)
					{
						Event ev = evts.get(j);
						if (ev.IsEndPast())
							trimmed.remove(ev);
					}
				}
							
				if (trimmed.size() == 0)
				{
					// only do this for today
					if (i == 0)
						agendaEvents.add("No more appointments today");
					
					continue;
				}
			}
			else if (trimmed.size() == 0) // if no events simply dont include..
			{
				if (i == 0)
					agendaEvents.add("No appointments for this day");
				
				continue;
			}
			
			// For example, i=1 gives " (1 day away)" and i=3 gives " (3 days away)"; the first day
			// has no suffix.
			String daysAway = "";
			if (i > 0)
				daysAway = " (" + i + ((i == 1) ? " day away)" : " days away)");
						
			agendaEvents.add(sdf.format(dt) + daysAway);
			agendaEvents.addAll(trimmed);
		}
		
		mEventList = new EventAgendaList(this, R.layout.day_event_row, R.id.txtSubject, agendaEvents);
		lst.setAdapter(mEventList);
		
		AdapterView.OnItemClickListener clicklistener = new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int pos, long itemid) {
				// work out which item was actually clicked...
				try
				{
					Event evt = (Event)mEventList.getItem(pos);
					startEventView(evt._id);
				}
				catch (Exception ex)
				{
					// ignore
				}
			}
		};
		
		lst.setOnItemClickListener(clicklistener);
	}

	/**
	 * For example, 135 minutes gives 2 hours and 15 left, so "Duration: 2 Hrs 15 Mins "; exactly
	 * 60 gives "Duration:  1 Hr. ", and 0 gives just "Duration: ".
	 */
	protected CharSequence formatDuration(int minutes) {
		int hours = minutes / 60;
		int remMinutes = minutes - (hours * 60);
		
		String sdur = "Duration: ";
		if (hours == 1)
			sdur += " 1 Hr. ";
		else if (hours > 1)
			sdur += hours + " Hrs ";
		
		if (remMinutes == 1)
			sdur += " 1 Min. ";
		else if (remMinutes > 1)
			sdur += remMinutes + " Mins ";
		
		return sdur;
	}

	protected CharSequence formatStartTime(long startTime) {
		// The quoted text is literal, so 9:30 in the morning prints as "From 9:30AM", with the
		// AM/PM marker taken from the default locale.
		SimpleDateFormat sdf = new SimpleDateFormat("'From 'h:mma");
		return sdf.format(new Date(startTime));
	}
	
	protected CharSequence formatEndTime(long endTime) {
		SimpleDateFormat sdf = new SimpleDateFormat("'To 'h:mma");
		return sdf.format(new Date(endTime));
	}

	/**
	 * The result comes from the field mStartDate plus currDay days; every caller here passes that
	 * same field as startDate.
	 */
	private Date getOffsetedDate(Date startDate, int currDay) {
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(mStartDate);
		cal.add(Calendar.DATE, currDay);
		return cal.getTime();
	}
	
	private void updateHeaders(ArrayList<Event> dayEvents)
	{
		TableLayout header = (TableLayout)findViewById(R.id.weekdayHdr);
		// Week and Month show a row of up to seven weekday cells starting at mStartDate; Month
		// labels show only weekday names, because updateView has already aligned the grid to a
		// Sunday.
		if ((mMode == VIEW_MODE.Week) || (mMode == VIEW_MODE.Month))
		{
			header.setVisibility(View.VISIBLE);
			TextView dayHeaders [] = {(TextView)findViewById(R.id.col1),
					(TextView)findViewById(R.id.col2),
					(TextView)findViewById(R.id.col3),
					(TextView)findViewById(R.id.col4),
					(TextView)findViewById(R.id.col5),
					(TextView)findViewById(R.id.col6),
					(TextView)findViewById(R.id.col7)};
			SimpleDateFormat sdf;
			if (mMode == VIEW_MODE.Week)
				sdf = new SimpleDateFormat("EEE d");
			else
				sdf = new SimpleDateFormat("EEE");

			Calendar cal = Calendar.getInstance();
			cal.setTime(mStartDate);

			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			// Matches the week view's left margin so the header columns line up with the day
			// columns.
			int leftOffset = (mMode == VIEW_MODE.Month) ? 0 : 20;

			TableLayout tl= (TableLayout)findViewById(R.id.weekdayHdr);
			tl.setPadding(leftOffset,0, 0, 0);
			
			// The column count comes from the runtime settings in Week mode, is always 7 in Month
			// mode, and shadows the field. For example,
			// 480 px wide in Week with 7 days gives (480 - 20) / 7 = 65 px per column. Cells past
			// the count are hidden.
			int nDays = (mMode == VIEW_MODE.Month) ? 7 : mRuntime.getNumWeekDays();

			int columnWidth = (displayMetrics.widthPixels - leftOffset)/nDays;

			for (int i=0;i<7;i++)
			{
				dayHeaders[i].setVisibility( (i >= nDays) ? View.GONE : View.VISIBLE);
				dayHeaders[i].setText( sdf.format(cal.getTime() ) );
				dayHeaders[i].setWidth(columnWidth);
				
				// In Week mode a day with a spanning event gets a blue header; every other cell is
				// reset to black on transparent, because the cells are reused between redraws.
				if ((mMode != VIEW_MODE.Month) && hasSpanningEventsOn(cal, dayEvents))
				{
					dayHeaders[i].setTextColor(Color.WHITE);
					dayHeaders[i].setBackgroundColor(Color.BLUE);
				}
				else
				{
					dayHeaders[i].setTextColor(Color.BLACK);
					dayHeaders[i].setBackgroundColor(Color.TRANSPARENT);
				}
				cal.add(Calendar.DATE, 1);
			}
		}
		else
			header.setVisibility(View.GONE);
		
	}

	/**
	 * Builds a window from the morning of the given day to 24 hours later, skips events wholly
	 * outside it, and returns true as soon as an overlapping event says it is shown as spanning
	 * for that day; a null list gives false.
	 */
	private boolean hasSpanningEventsOn(Calendar cal, ArrayList<Event> dayEvents) {
		
		if (dayEvents != null)
		{
			long sttime = StoopidHelpers.getMorningTime(cal.getTimeInMillis());
			long entime = sttime + 86400000L; // one day in milliseconds
			
			for (int i=0;i<dayEvents.size();i++)
			{
				Event evt = dayEvents.get(i);

				if (evt.StartDateTime.getTime() >= entime)
					continue;
				
				if (evt.EndDateTime.getTime() <= sttime)
					continue;
							
				if (evt.isShownAsSpanningEvent(cal.getTime(), 1))
					return true;
			}
		}
		return false;
	}

	/**
	 * Folds the offset into the start date; for example, grid start 26 February with nCurrDay 17
	 * becomes 15 March with nCurrDay 0.
	 */
	private void normalize() {
		// normalise to currdate by moving mstartdate to this new setting
		Calendar cal = Calendar.getInstance();
		cal.setTime(mStartDate);
		if (nCurrDay > 0)
			cal.add(Calendar.DATE, nCurrDay);
		
		mStartDate = cal.getTime();
		nCurrDay = 0;
	}

	@Override
	protected void nextDay()
	{
		// Steps from the day the user is on rather than the grid start, then lets updateView
		// realign. A month step from 31 January lands on the last day of February, since Calendar
		// clamps the day.
		normalize();
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(mStartDate);
		switch (mMode)
		{
		case Agenda:
		case Day:
		{
			cal.add(Calendar.DATE, 1);
			break;
		}
		case Week:
			cal.add(Calendar.WEEK_OF_YEAR, 1);
			break;
		case Month:
			cal.add(Calendar.MONTH, 1);
			break;
		}
		
		mStartDate = cal.getTime();
		updateView(true);
	}

	@Override
	protected void prevDay()
	{
		// The mirror of nextDay: normalize, step back by the mode's unit, then realign through
		// updateView.
		normalize();
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(mStartDate);
		switch (mMode)
		{
		case Agenda:
		case Day:
		{
			cal.add(Calendar.DATE, -1);
			break;
		}
		case Week:
			cal.add(Calendar.WEEK_OF_YEAR, -1);
			break;
		case Month:
			cal.add(Calendar.MONTH, -1);
			break;
		}
		
		mStartDate = cal.getTime();
		updateView(true);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.cal_dayview, menu);

	    // Lite builds cannot create events, so the menu item is removed.
	    if (LicenseHelpers.IsLite())
	    {
	    	menu.removeItem(R.id.mnuCalendarNewEvent);
	    }
	    
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// One Intent serves both implicit actions; actions that are not started leave it unused.
		Intent data = new Intent ();
		
		switch (item.getItemId())
		{
		// Without a provider the status pane is hidden again. Providers that need calendar
		// refreshes get a forced refresh of the shown range; others get the full-refresh
		// confirmation.
		case R.id.mnuCalendarRefresh:
			showStatusPane(true);
			BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
			if (bsp == null)
				showStatusPane(false);
			else if (bsp.requiresCalendarRefresh())
				this.refreshEvents(mStartDate, nDays , true);
			else
				this.fullRefreshCalendar();
			break;
		// Each mode item acts only when the mode changes, and it restarts the new mode at today.
		// The Today item keeps the current mode.
		case R.id.mnuCalendarDay:
			if (mMode != VIEW_MODE.Day){
				mMode = VIEW_MODE.Day;
				nDays = 1;
				mStartDate = StoopidHelpers.getTodayDateOnly();
				nCurrDay = 0;
				normalize();
				updateView(true);
			}
			break;
		case R.id.mnuCalendarWeek:
			if (mMode != VIEW_MODE.Week) {
				mMode = VIEW_MODE.Week;
				mStartDate = StoopidHelpers.getTodayDateOnly();
				nCurrDay = 0;
				nDays = 7;
				normalize();
				updateView(true);
			}
			break;
		case R.id.mnuCalendarMonth:
			if (mMode != VIEW_MODE.Month)
			{
				mMode = VIEW_MODE.Month;
				mStartDate = StoopidHelpers.getTodayDateOnly();
				nCurrDay = 0;
				nDays = 42;
				normalize();
				updateView(true);
			}
			break;
		case R.id.mnuCalendarAgenda:
			if (mMode != VIEW_MODE.Agenda)
			{
				mMode = VIEW_MODE.Agenda;
				mStartDate = StoopidHelpers.getTodayDateOnly();
				nCurrDay = 0;
				nDays = 1;
				normalize();
				updateView(true);
			}
			break;
		case R.id.mnuCalendarNewEvent:
			data.setAction("windroid.EDIT_EVENT");
			startActivity(data);
			break;
		case R.id.mnuCalendarToday:
			this.mStartDate = StoopidHelpers.getTodayDateOnly();
			nCurrDay = 0;
			normalize();
			updateView(true);
			break;
		case R.id.mnuCalendarOptions:
			data.setAction("windroid.CALENDAR_OPTIONS");
			startActivity(data);
			break;
		}
		// Returns true for every item, including ones not handled above.
		return true;
	}

	/**
	 * After confirmation, restores all dismissed events and redraws from the database without a
	 * refresh; failures are logged with the exception message.
	 */
	private void restoreEventsAfterConfirm() {
		
		AlertDialog.Builder bldr = new AlertDialog.Builder(this);
		bldr.setTitle("Restore ?");
		bldr.setMessage("Are you sure you want to restore all dismissed events ?");
		final Context context = this;
		
		bldr.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SQLiteDatabase db = BaseServiceProvider.getDatabase(context, false);
				try
				{
					Event.restoreAll(db);
					normalize();
					updateView(false);
				}
				catch (Exception e)
				{
					Log.e("WND-DBG", "Exception restoring events:" + e.getMessage());
				}
			}});
		bldr.setNegativeButton("No", null);
		bldr.show();
	}

	private void showStatusPane(boolean show) {
		LinearLayout statusPane = (LinearLayout) findViewById(R.id.paneStatus);
		statusPane.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * In Week mode, when the flip view has armed a drill-down, the tap X maps to a column over 7
	 * equal columns: with a width of 480, wd is 460 and a column is 65 px, so x=300 gives (280)/65
	 * = 4, the fifth day. x=479 gives 7, which is clamped to the last day. In Month mode a tap at
	 * (200, 250) on 480 by 600 gives column 200/68 = 2 and row 250/100 = 2, so cell 16, which is
	 * 16 days after the grid start. Either way the screen switches to Day mode without starting a
	 * refresh, and always returns false.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// lets do want happens if we are in week and user taps on a day
		if ((mMode == VIEW_MODE.Week) && mFlipView.DrillDownOnNextTap() )
		{
			ScrollView sv = (ScrollView)findViewById(R.id.viewScroll);
			int wd = sv.getWidth() - HeaderMargin;

			// inside range of week view, so we need to open day view that contained this date
			if ((e.getX() > HeaderMargin) && (e.getX() < sv.getWidth()))
			{
				int pos = (int)((e.getX() - HeaderMargin)/(wd/7));
				
				// validate pos
				if ((pos >= 0) && (pos<= 7)) 
				{
					if (pos == 7) pos = 6; // if somehow we end up here set to last day
					
					Calendar cal = Calendar.getInstance();
					cal.setTime(mStartDate);
					cal.add(Calendar.DATE, pos);
					// set date for day
					mStartDate = cal.getTime();
					nDays = 1;
					nCurrDay = 0;
					mMode = VIEW_MODE.Day;
					refreshAll();
					updateView(false);
				}
			}
		}
		else
			if (mMode == VIEW_MODE.Month)
			{
				ScrollView sv = (ScrollView)findViewById(R.id.viewScroll);
				int wd = sv.getWidth();
				int ht = sv.getHeight();

				// inside range of month view, so we need to open day view that contained this date
				if ((e.getX() > 0) && (e.getX() < wd))
				{
					int xpos = Math.min((int)(e.getX()/(wd/7)), 6);
					int ypos = (int)(e.getY()/(ht/6));

					int pos = (ypos * 7) + xpos;
					// validate pos
					if ((pos >= 0) && (pos< 42)) 
					{
						Calendar cal = Calendar.getInstance();
						cal.setTime(mStartDate);
						cal.add(Calendar.DATE, pos);
						// set date for day
						mStartDate = cal.getTime();
						nDays = 1;
						nCurrDay = 0;
						mMode = VIEW_MODE.Day;
						refreshAll();
						updateView(false);
					}
				}
			}

		return false;
	}
	
	
	@Override
	public void onShowPress( MotionEvent e )
	{
		// now check if there is an active day view item that has a doubletap registered
		if (mFlipView != null)
		{
			// In Day mode, a press while drill-down is armed opens the new-event editor, except in
			// Lite builds.
			mFlipView.onShowPress(e);
			if ((mMode == VIEW_MODE.Day) && (mFlipView.DrillDownOnNextTap()) && !LicenseHelpers.IsLite())
				addEvent();
		}
	}

	@Override
	public void addEvent()
	{
		// add event at date & time determined by selectedTime in day-view
		if ((mFlipView != null) && !LicenseHelpers.IsLite())
		{
			// The editor receives the selected time as epoch milliseconds in START_TIME.
			Date selectedTime = mFlipView.getSelectedTime();

			Intent data = new Intent();
			data.putExtra("windroid.extra.START_TIME", selectedTime.getTime());
			data.setAction("windroid.EDIT_EVENT");
			startActivity(data);
		}
	}
	
	/**
	 * Switches to Day mode on the given date, redraws everything from the database and starts no
	 * network refresh.
	 */
	@Override
	public void showDay(Date startDate) {
		mStartDate = startDate;
		mMode = VIEW_MODE.Day;
		nDays = 1;
		nCurrDay = 0;
		// refresh all..
		refreshAll();
		updateView(false);
	}

	@Override
	public RefreshableView.VIEW_TYPE getViewType() {
		return RefreshableView.VIEW_TYPE.Calendar;
	}

	/**
	 * Redraws from the database only; no refresh is requested.
	 */
	@Override
	public void doRefreshView() {
		updateView(false);
	}
}
