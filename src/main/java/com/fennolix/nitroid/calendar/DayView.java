/*
 * Draws a 24-row hour grid with one column per day and places each event in it as a rectangle,
 * then turns taps and focus keys into a selected hour cell or a selected event. The constructor
 * prepares the event list: it splits timed events that cross midnight into per-day copies and
 * sorts the list by start time. It also sets up the theme paints. onDraw paints the layers in
 * order and builds mEventBounds and mBoundList once. Drawing and hit-testing share these two
 * collections, so taps find no events until the first draw has run. After each change to the
 * selection (mSelectedHour, mSelectedDay, mCurrentEvent), the new selected event is passed to
 * mParentCalendarView.updateSelectedEvent.
 */
package com.fennolix.nitroid.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.RuntimeSettings;
import com.fennolix.nitroid.R;
import com.fennolix.nitroid.helpers.StoopidHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class DayView extends FlippableView 
{
	/**
	 * Dark-theme colors; the matching LT_ constant is used instead wherever
	 * RuntimeSettings.LightTheme is set.
	 */
	private static final int TEXT_COLOR = Color.BLACK;
	private static final int COLOR_HEADER = Color.WHITE;
	private static final int COLOR_TOPHDR_TEXT = Color.BLACK;
	private static final int COLOR_HDR_TEXT = Color.LTGRAY;
	private static final int COLOR_SELBAR = Color.WHITE;
	private static final int SEL_EVENT_COLOR = Color.YELLOW;
	private static final int COLOR_DAYBAR = Color.YELLOW;
	private static final int INNER_COLOR = Color.WHITE;
	private static final int WORKING_DAY_COLOR = Color.WHITE;
	/**
	 * The constructor also applies this alpha to the tab, current-time and selected-tab paints in
	 * both themes.
	 */
	private static final int WORKING_DAY_ALPHA = 96;
	/**
	 * Tab colors for each free/busy state; drawEvent picks one from Event.FBStatus.
	 */
	public static final int TAB_COLOR_FREE = Color.rgb(0, 204, 0);
	public static final int TAB_COLOR_TENTATIVE = Color.GRAY;
	public static final int TAB_COLOR_BUSY = Color.BLUE;
	public static final int TAB_COLOR_OOF = Color.MAGENTA;
	private static final int SEL_TAB_COLOR = Color.RED;
	private static final int SEL_EVENT_BORDER_COLOR = Color.GREEN;
	private static final int BORDER_COLOR = Color.GRAY;
	private static final int CURR_TIME_COLOR = Color.YELLOW;
	
	private static final int LT_TEXT_COLOR = Color.BLACK;
	private static final int LT_COLOR_HEADER = Color.WHITE;
	private static final int LT_COLOR_TOPHDR_TEXT = Color.WHITE;
	private static final int LT_COLOR_HDR_TEXT = Color.BLACK;
	private static final int LT_COLOR_SELBAR = Color.WHITE;
	private static final int LT_SEL_EVENT_COLOR = Color.YELLOW;
	private static final int LT_COLOR_DAYBAR = Color.rgb(255,  51, 0);
	private static final int LT_INNER_COLOR = Color.rgb(0xaa, 0xff, 0xff);
	private static final int LT_WORKING_DAY_COLOR = Color.rgb(0xff, 0xff, 0xcc);
	private static final int LT_WORKING_DAY_ALPHA = 204;
	public static final int LT_TAB_COLOR_FREE = Color.rgb(0, 204, 0);
	public static final int LT_TAB_COLOR_TENTATIVE = Color.GRAY;
	public static final int LT_TAB_COLOR_BUSY = Color.BLUE;
	public static final int LT_TAB_COLOR_OOF = Color.MAGENTA;
	private static final int LT_SEL_TAB_COLOR = Color.RED;
	private static final int LT_SEL_EVENT_BORDER_COLOR = Color.GREEN;
	private static final int LT_BORDER_COLOR = Color.GRAY;
	private static final int LT_CURR_TIME_COLOR = Color.rgb(((255)),  ((51)),  ((0)));
	private static final int LT_BG_COLOR = Color.LTGRAY;
	private static final int BG_COLOR = Color.DKGRAY;
	
	/**
	 * Pixel layout: each hour row is ROW_HEIGHT tall, so the whole day is 24 * 40 = 960 px. The
	 * hour labels sit in the left HEADER_WD column, and day columns start at HEADER_WD + 2. The
	 * TXT offsets are the text baselines inside a row.
	 */
	private static final int TXT1_OFFSET = 10;
	private static final int TXT2_OFFSET = 20;
	private static final int HEADER_WD = 20;
	private static final int ROW_HEIGHT = 40;
	/**
	 * Downward step that checkforOverlaps gives to a rectangle overlapping an earlier one.
	 */
	private static final float VERT_OVERLAP_OFFS = 3.0f;
	private static final float HORZ_OVERLAP_OFFS = 10.0f;

	
	public int mBackColor = BG_COLOR;
	/**
	 * The selected cell is an hour row (0..23) and a day column (0..mnDays-1); drawSelectionBar
	 * draws nothing when either value is outside its range.
	 */
	private int mSelectedHour = 0;
	protected int  mSelectedDay = 0;
	protected int mnDays = 1;
	/**
	 * mCurrentEvent is the selected event. It is matched against list entries by identity (==),
	 * not by equality.
	 */
	protected ArrayList<Event> mEvents = null;
	protected Event mCurrentEvent = null;
	/**
	 * Each layout rectangle is mapped to its event. mBoundList holds the same rectangles in the
	 * order they were added, which follows the sorted event order, and that order sets draw order
	 * and hit-stack order. Both stay null until the first onDraw, and they are built only while
	 * null.
	 */
	private HashMap<RectF, Event> mEventBounds = null;
	protected ArrayList<RectF> mBoundList = null;
	
	/**
	 * Day 0 of the view; event positions are millisecond offsets from this instant.
	 */
	protected Date mStartDate =new Date();
	
	Paint innerPaint = new Paint();
	Paint borderPaint = new Paint();
	Paint tabPaint = new Paint();
	Paint selEventPaint = new Paint();
	Paint selEventBorderPaint = new Paint();
	Paint selTabPaint = new Paint();
	Paint eventTextPaint = new Paint();
	Paint currTimePaint = new Paint();
	
	protected Drawable mRepeatBitmap = null;
	protected Drawable mPrivateBitmap = null;
	protected Context mContext = null;
	
	SliderViewBase mParentCalendarView = null;
	/**
	 * Set by clickHourOrEvent when a tap lands on the cell that was already selected and no event
	 * was selected before or after the tap.
	 */
	protected boolean bSameCellClickedTwice = false;
	RuntimeSettings mRuntime = null;

	public DayView(Context context, SliderViewBase parentView, GestureDetector gd, ArrayList<Event> dayEvents, Date startDate, int nDays, int currDay) 
	{
		super(context, gd);
		
		// These settings supply the theme, working hours, 24-hour labels and the AllDaysOnTop
		// placement used throughout the drawing code.
		mRuntime = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(context);

		mRepeatBitmap = context.getResources().getDrawable(R.drawable.event_repeat_small);	
		mPrivateBitmap = context.getResources().getDrawable(R.drawable.event_private_small);	
		
		mParentCalendarView = parentView;
		this.mContext = context;
		
		// Preferred height is 24 rows * 40 = 960 px; measureHeight returns it unless the measure
		// spec says otherwise.
		mHeight = 24 * ROW_HEIGHT;
		
		mSelectedDay = currDay;
		Calendar cal = Calendar.getInstance();
		// The selected hour starts at the current wall-clock hour.
		mSelectedHour = cal.get(Calendar.HOUR_OF_DAY);
		
		mnDays = nDays;
		
		mEvents = dayEvents;
		// Splitting must run before sorting, because the split copies are appended to the end of
		// the list; sorting afterwards moves them to their start-time positions.
		splitMultiDayEvents();
		sortEvents();
		mCurrentEvent = null;
		
		mStartDate = startDate;
		
		// Clearing the bounds makes the next onDraw lay out the new event list from scratch.
		mEventBounds = null;
		mBoundList = null;
		mParentCalendarView.updateSelectedEvent(mCurrentEvent);
		
		if(mRuntime.LightTheme)
			mBackColor = LT_BG_COLOR;
		else
			mBackColor = BG_COLOR;
		innerPaint.setColor(mRuntime.LightTheme ? LT_INNER_COLOR : INNER_COLOR);
		innerPaint.setAlpha(220);
		innerPaint.setAntiAlias(true);
		borderPaint.setColor(mRuntime.LightTheme ? LT_BORDER_COLOR : BORDER_COLOR);
		borderPaint.setAlpha(128);
		borderPaint.setAntiAlias(true);
		borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1);
        // This color is only a starting value; drawEvent recolors tabPaint for every event.
        tabPaint.setColor(mRuntime.LightTheme ? LT_TAB_COLOR_BUSY : TAB_COLOR_BUSY);
        tabPaint.setAlpha(WORKING_DAY_ALPHA);
        tabPaint.setStyle(Paint.Style.FILL);        
        
        currTimePaint.setColor(mRuntime.LightTheme ? LT_CURR_TIME_COLOR : CURR_TIME_COLOR);
        currTimePaint.setAlpha(WORKING_DAY_ALPHA);
        currTimePaint.setStyle(Paint.Style.FILL);
        
        selEventPaint.setColor(mRuntime.LightTheme ? LT_SEL_EVENT_COLOR  : SEL_EVENT_COLOR);
		selEventPaint.setAlpha(220);
		selEventPaint.setAntiAlias(true);
		
		selTabPaint.setColor(mRuntime.LightTheme ? LT_SEL_TAB_COLOR : SEL_TAB_COLOR);
		selTabPaint.setAlpha(WORKING_DAY_ALPHA);
		selTabPaint.setStyle(Paint.Style.FILL);
		
		selEventBorderPaint.setColor(mRuntime.LightTheme ? LT_SEL_EVENT_BORDER_COLOR : SEL_EVENT_BORDER_COLOR);
		selEventBorderPaint.setAlpha(128);
		selEventBorderPaint.setAntiAlias(true);
		selEventBorderPaint.setStyle(Paint.Style.STROKE);
        selEventBorderPaint.setStrokeWidth(2);
        
        eventTextPaint.setColor(mRuntime.LightTheme ? LT_TEXT_COLOR : TEXT_COLOR);
        eventTextPaint.setAntiAlias(true);
        eventTextPaint.setTextSize(12);		
	}
	
	/**
	 * Insertion sort into a new list. Each event goes in front of the first placed event whose
	 * start is strictly later, so events with equal starts keep their input order. Example: A
	 * 10:00, B 9:00, C 10:00 gives [B, A, C]. Every event needs a non-null StartDateTime.
	 */
	private void sortEvents() {
		if(mEvents != null)
		{
			ArrayList<Event> sorted = new ArrayList<Event>();
			
			for(int i = 0; i < mEvents.size(); i++)
			{
				boolean bAdded = false;
				Event evt = mEvents.get(i);
				for(int j = 0; j < sorted.size(); j++)
				{
					Event evt2 = sorted.get(j);
					if(evt2.StartDateTime.getTime() > evt.StartDateTime.getTime())
					{
						sorted.add(j, evt);
						bAdded = true;
						break;
					}					
				}
				if(!bAdded)
				{
					sorted.add(evt);
				}
			}
			mEvents = sorted;
		}
	}

	/**
	 * Runs only when two or more days are shown. It skips all-day events, events missing a start
	 * or end, and events whose start and end give the same StoopidHelpers.getMorningTime value.
	 * The original event is kept unchanged, and one clone per following day is collected and
	 * appended once the loop over the list has finished.
	 */
	private void splitMultiDayEvents() {
		if(mEvents != null && mnDays >= 2)
		{
			Calendar cal = Calendar.getInstance();
			
			ArrayList<Event> evtsToAdd = new ArrayList<Event>();
			for(int i = 0; i < mEvents.size(); i++)
			{
				Event evt = mEvents.get(i);
				if(evt.IsAllDay || evt.StartDateTime == null || evt.EndDateTime == null)
					continue;
				if(StoopidHelpers.getMorningTime(evt.StartDateTime.getTime()) == StoopidHelpers.getMorningTime(evt.EndDateTime.getTime()))
					continue;
				
				// add one copy per following day the event runs into
				Event runningEvt = evt;	
				while(StoopidHelpers.getMorningTime(runningEvt.StartDateTime.getTime()) != StoopidHelpers.getMorningTime(runningEvt.EndDateTime.getTime()))
				{
					Event cloned = (Event) runningEvt.clone();
					
					// Each clone starts one calendar day after the getMorningTime value of the
					// previous piece's start.
					cal.setTimeInMillis(StoopidHelpers.getMorningTime(runningEvt.StartDateTime.getTime()));
					cal.add(Calendar.DATE, 1);
					
					cloned.StartDateTime = cal.getTime();
					
					// The next piece is copied before this clone's end is changed, so the loop
					// condition keeps comparing the new start with the original end.
					runningEvt = (Event) cloned.clone();
					// Date.getDay is the weekday. When it differs from the new start's weekday,
					// this clone's end is moved one more day forward from the clone start.
					if(cloned.EndDateTime.getDay() != cloned.StartDateTime.getDay())
					{
						cal.add(Calendar.DATE, 1);
						cloned.EndDateTime = cal.getTime();
					}
					
					// A clone whose start equals its end ends the loop and is not added.
					if(cloned.StartDateTime.getTime() != cloned.EndDateTime.getTime())
					{
						evtsToAdd.add(cloned);
					}
					else
					{
						break;
					}
				}
			}
			mEvents.addAll(evtsToAdd);
		}
	}
	
	@Override
	public int getScrollPosition() {
		// Row 8 is the default. The method returns a pixel offset: a work start of 9:30 gives 9 *
		// 40 = 360, and an hour outside 0..19, or any Throwable while loading the settings, gives
		// 8 * 40 = 320.
		int istart = 8;
		try
		{
			RuntimeSettings rts = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(mContext);
			if(rts != null && rts.WorkStartTime != null && rts.WorkStartTime.getHours() < 20 && rts.WorkStartTime.getHours() >= 0)
			{
                istart = rts.WorkStartTime.getHours();
			}
		}
		catch (Throwable e) {
			
		}
		
		return istart * ROW_HEIGHT;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent me) 
	{
		// Trackball events are reported as not handled.
		return false;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
        setMeasuredDimension(measureWidth(widthMeasureSpec),
            measureHeight(heightMeasureSpec));
    }

	/**
	 * Standard MeasureSpec handling: EXACTLY uses the spec size, AT_MOST caps mWidth at the spec
	 * size, and UNSPECIFIED returns mWidth.
	 */
	protected int measureWidth(int measureSpec) 
    {
        int result = mWidth;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) 
        {
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) 
        {
            result = Math.min(result, specSize);
        }
        return result;
    }
	
	protected int measureHeight(int measureSpec) 
    {
        // Same rules as measureWidth, with mHeight (960 px) as the preferred size.
        int result = mHeight;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) 
        {
            result = specSize;
        }
        else if (specMode == MeasureSpec.AT_MOST) 
        {
            result = Math.min(result, specSize);
        }
        return result;
    }
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);
		
		Paint pnt = new Paint();
		pnt.setColor(mBackColor);
		// The background covers all 24 rows (mHeight), not just the visible area.
		canvas.drawRect(0, 0, getWidth(), mHeight, pnt);
		
		// Later layers paint over earlier ones: cell fills, working hours, the selection bar,
		// events, then the current-time band on top. initializeBounds must run before drawEvents,
		// because drawEvents does nothing while mBoundList is null.
		drawHeaders(canvas, getWidth());
		drawWorkTimes(canvas, getWidth());
		drawSelectionBar(canvas, getWidth());
		initializeBounds(getWidth());
		drawEvents(canvas, getWidth());
		
		drawCurrentTime(canvas, getWidth());
		
	}

	

	/**
	 * y is the current time of day in pixels: 14:30 gives 14 * 40 + 0.5 * 40 = 580. A 10 px band
	 * from y - 10 to y fades from transparent at the top to the time color at y. It starts at x =
	 * 3, so it also crosses the hour-label column.
	 */
	private void drawCurrentTime(Canvas canvas, int width) {
		Calendar cal = Calendar.getInstance();
		float y = cal.get(Calendar.HOUR_OF_DAY) * ROW_HEIGHT + (cal.get(Calendar.MINUTE) / 60f) * ROW_HEIGHT;
		Shader sh = new LinearGradient(0, y - 10, 0, y, Color.TRANSPARENT, mRuntime.LightTheme ? LT_COLOR_DAYBAR : CURR_TIME_COLOR, Shader.TileMode.CLAMP);
		
		RectF tabBound = new RectF(3, y - 10, width, y);
		currTimePaint.setShader(sh);
		canvas.drawRect(tabBound, currTimePaint);

	}

	/**
	 * Day and minute come from millisecond offsets against mStartDate using fixed 86,400,000 ms
	 * days. Events starting before mStartDate are moved to its start, and events starting mnDays
	 * or more days later are skipped. Example: width 480 and 3 days give nDayWidth = 458 / 3 =
	 * 152. A 9:15–10:45 event on day 1 then gets x 174..325 and y 555 * 40 / 60 = 370 to 645 * 40
	 * / 60 = 430.
	 */
	private void initializeBounds(int wd) 
	{
		if(mEventBounds == null && mEvents != null)
		{			
			mEventBounds = new HashMap<RectF, Event>();
			mBoundList = new ArrayList<RectF>();
			
			long basemillis = mStartDate.getTime();
			long nmillisperday = 24 * 60 * 60 * 1000;
			int nDayWidth = (wd - HEADER_WD - 2) / mnDays;
			long minlength = 60000;
			
			for(int i = 0; i < mEvents.size(); i++)
			{
				Event evt = mEvents.get(i);				
				long startmillis = evt.StartDateTime.getTime();
				
				if(startmillis < basemillis)
					startmillis = basemillis;
				long diff = startmillis - basemillis;
				if(diff / nmillisperday >= 0 && diff / nmillisperday < mnDays)
				{
					int nday = (int)(diff / nmillisperday);
					int nmin = (int)((diff % nmillisperday) / minlength);
					int startx = (nday * nDayWidth) + HEADER_WD + 2;
					
					long endmillis = evt.EndDateTime.getTime();
					diff = endmillis - basemillis;
					if(diff / nmillisperday >= 0)
					{
						int nendday = (int)(diff / nmillisperday);
						int nendmin = (int)((diff % nmillisperday) / minlength);
						// All-day events get one rectangle per covered column. When the end falls
						// on a later day, that day is dropped, so the end counts as exclusive, and
						// the range is cut off at the last column.
						if(evt.IsAllDay)
						{
							if(evt.IsAllDay && nendday - nday > 0)
		                    	nendday--;
							int maxdays = Math.min(nendday, mnDays - 1);
							for(int iday = nday; iday <= maxdays; iday++)
		                    {
		                    	startx = (iday * nDayWidth) + HEADER_WD + 2;
		                    	
		                    	RectF bound;
		                    	// With AllDaysOnTop the rectangle is the top 40 px (hour row 0);
		                    	// otherwise it covers the working hours from getAllDayBounds.
		                    	if(mRuntime.AllDaysOnTop)
		                    		bound = new RectF(startx, 0, startx + nDayWidth - 1, 40);
		                    	else
		                    		bound = getAllDayBounds(startx, nDayWidth);
		                    	
		                    	// The overlap check runs before the rectangle is added, so it is
		                    	// compared only with rectangles placed earlier.
		                    	checkforOverlaps(bound, mBoundList);
		                    	mEventBounds.put(bound, evt);
		                    	mBoundList.add(bound);
		                    }
							
						}
						else
						{
							// A timed event running past its start day is cut at 24 * 60 minutes
							// (960 px); its later days come from the copies made by
							// splitMultiDayEvents. An event with equal start and end minutes is
							// given 15 minutes (10 px) so it stays visible.
							if(nendday > nday)
			                	nendmin = 24 * 60;
							if(nmin == nendmin)
			                	nendmin = nmin + 15;
							RectF bound = new RectF(startx, nmin * ROW_HEIGHT / 60, startx + nDayWidth - 1, nendmin * ROW_HEIGHT / 60);
							checkforOverlaps(bound, mBoundList);
							mEventBounds.put(bound, evt);
							mBoundList.add(bound);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Converts fractional work hours to pixels: 8:30 to 17:00 gives 8.5 * 40 = 340 to 17 * 40 =
	 * 680. WorkStartTime and WorkEndTime must be non-null.
	 */
	private RectF getAllDayBounds(int startx, int dayWidth) {
		return new RectF(startx, (mRuntime.WorkStartTime.getHours() + mRuntime.WorkStartTime.getMinutes() / 60f) * ROW_HEIGHT,
				startx + dayWidth - 1, (mRuntime.WorkEndTime.getHours() + mRuntime.WorkEndTime.getMinutes() / 60f) * ROW_HEIGHT );
	}

	// shifts an overlapping bound right and down so the event below stays visible
	private void checkforOverlaps(RectF bound, ArrayList<RectF> boundList) {
		// The bound is checked against each earlier rectangle in list order and changed in place,
		// so later checks see the shifted values; its bottom never moves. Example: three
		// 9:00–10:00 events in column x 174..325. The second moves to left 174 + 151 / 4 = 211.75
		// and top 363. The third is shifted by the first to 211.75 and 363, then by the second to
		// 211.75 + 113.25 / 4 ≈ 240.06 and top 366.
		if(boundList != null)
		{
			for(int i = 0; i < boundList.size(); i++)
			{
				RectF other = boundList.get(i);
				if(other.intersects(bound.left,  bound.top,  bound.right, bound.bottom))
				{
					float offswidth = other.left + other.width() / 4;
					if(bound.left < offswidth && bound.right > offswidth)
						bound.left = offswidth;
					
					if(bound.top < other.top + VERT_OVERLAP_OFFS)
						bound.top = other.top + VERT_OVERLAP_OFFS;
				}
			}
		}
	}

	private void drawEvents(Canvas canvas, int width) 
	{
		// Only the first rectangle found for the selected event is moved to the end. With nothing
		// selected, selBound stays null, and the null that gets appended is skipped by drawEvent's
		// null check.
		if(mEvents != null && mBoundList != null)
		{
			ArrayList<RectF> tBounds = new ArrayList<RectF>();
			RectF selBound = null;
			tBounds.addAll(mBoundList);
			
			for(int i = 0; i < mBoundList.size(); i++)
            {
                RectF bound = mBoundList.get(i);
                Event evt = mEventBounds.get(bound);
	            if(evt == mCurrentEvent)
	            {
	            	selBound = bound;
	            	break;
	            }
            }
			
			// the selected event is drawn last so it stays on top
			tBounds.remove(selBound);
			tBounds.add(selBound);
			
			for(int i = 0; i < tBounds.size(); i++)
            {
                RectF bound = tBounds.get(i);
                Event evt = mEventBounds.get(bound);
                drawEvent(canvas, evt, bound);
            }			
		}
	}
	
	
	/**
	 * FBStatus 0 is free, 1 tentative and 3 out-of-office; every other value uses the busy color.
	 * The shared tabPaint is recolored on every call, but the selected event uses selTabPaint
	 * instead, which keeps its fixed color.
	 */
	private void drawEvent(Canvas canvas, Event evt, RectF bound) 
	{
		if(bound != null)
		{
	        Paint tab = tabPaint;
	        
		    switch(evt.FBStatus)
		    {
		    	case 0:
		    		tabPaint.setColor(mRuntime.LightTheme ? LT_TAB_COLOR_FREE : TAB_COLOR_FREE);
		    		break;
		    	
		    	case 1:
		    		tabPaint.setColor(mRuntime.LightTheme ? LT_TAB_COLOR_TENTATIVE : TAB_COLOR_TENTATIVE);
		    		break;
		    		
		    	case 3:
		    		tabPaint.setColor(mRuntime.LightTheme ? LT_TAB_COLOR_OOF : TAB_COLOR_OOF);
		    		break;
		    		
		    	case 2:
		    	case 4:
		    	default:
		    		tabPaint.setColor(mRuntime.LightTheme ? LT_TAB_COLOR_BUSY : TAB_COLOR_BUSY);
		    		break;
	        }
            
	        if(evt != mCurrentEvent)
	        {
	        	canvas.drawRoundRect(bound, 3, 3, innerPaint);
	        	canvas.drawRoundRect(bound, 3, 3, borderPaint);
	        }
	        else
	        {
	        	tab = selTabPaint;
	            canvas.drawRoundRect(bound, 3, 3, selEventPaint);
	            canvas.drawRoundRect(bound, 3, 3, selEventBorderPaint);
	        }
	        // A 3 px wide status strip is drawn 2 px inside the left edge of the rectangle.
	        RectF tabBound = new RectF(bound.left + 2, bound.top + 2, bound.left + 5, bound.bottom - 2);
	        canvas.drawRect(tabBound, tab);
	        
	        String str = evt.Subject;
	    	if(str != null)
	    	{
	    		str = evt.Subject;
	    		// Clipping to the rectangle cuts off long subjects. The save and restore pair
	    		// keeps that clip from affecting later drawing.
	    		canvas.save(Canvas.CLIP_SAVE_FLAG);
	    		canvas.clipRect(bound);

	    		canvas.drawText(str, bound.left + 7, bound.top + 12, eventTextPaint);
	        
	    		canvas.restore();
	    	}
	        
	        // rightoffs is where the repeat icon ends. It moves 12 px left when the private icon
	        // (Privacy == 2) is drawn, so the two icons sit side by side in the bottom-right
	        // corner.
	        int rightoffs = (int)bound.right;
	        // private event
	        if(evt.Privacy == 2)
	        {
	        	mPrivateBitmap.setBounds((int)bound.right - 12, (int)bound.bottom - 16, (int)bound.right - 5, (int)bound.bottom - 5);
	        	mPrivateBitmap.draw(canvas);
	        	rightoffs -= 12;
	        }
	        
	        if(evt.IsRecurrence || evt.RecurrenceParent != null)
	        {
	            mRepeatBitmap.setBounds(rightoffs - 16, (int)bound.bottom - 15, rightoffs - 5, (int)bound.bottom - 5);        
	            mRepeatBitmap.draw(canvas);
	        }
		}
	}

	private void drawSelectionBar(Canvas canvas, int wd) 
	{
	    int startx = 0;
	    if(mSelectedHour < 0 || mSelectedHour >= 24 || mSelectedDay < 0 || mSelectedDay >= mnDays)
	    	return; // no valid cell selected
	    
	    // Half-transparent highlight over the selected hour, in both the label column and the
	    // selected day cell.
	    Paint pnt = new Paint();
	    pnt.setColor(mRuntime.LightTheme ? LT_COLOR_SELBAR : COLOR_SELBAR);
	    pnt.setAlpha(128);
	    canvas.drawRect(0, mSelectedHour * ROW_HEIGHT, HEADER_WD + 2, (mSelectedHour + 1) * ROW_HEIGHT - 1, pnt);
	
	    int nDayWidth = (wd - HEADER_WD - 2) / mnDays;
	    startx = (mSelectedDay * nDayWidth) + HEADER_WD + 2;
	    int wdDiff = 0;
	    // The last column takes the pixels left over from the integer division: width 480 and 3
	    // days leave 458 % 3 = 2 extra px. The -1 on each edge leaves a 1 px gap between cells.
	    if(mSelectedDay == mnDays - 1)
	    	wdDiff = (wd - HEADER_WD - 2) % mnDays;
	    canvas.drawRect(startx, mSelectedHour * ROW_HEIGHT, startx + nDayWidth + wdDiff - 1, (mSelectedHour + 1) * ROW_HEIGHT - 1, pnt);
	}
		
	private void drawWorkTimes(Canvas canvas, int wd) 
	{
        // Only whole hours are filled, from the WorkStartTime hour up to but not including the
        // WorkEndTime hour. Work hours of 8:30–17:45 fill rows 8 to 16, and nothing is filled when
        // the end hour is not after the start hour.
        Paint pnt = new Paint();
        pnt.setColor(mRuntime.LightTheme ? LT_WORKING_DAY_COLOR : WORKING_DAY_COLOR);
		pnt.setAlpha(mRuntime.LightTheme ? LT_WORKING_DAY_ALPHA : WORKING_DAY_ALPHA);
		
        int nDayWidth = (wd - HEADER_WD - 2) / mnDays;
        RuntimeSettings rts = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(mContext);
        
        for(int i = rts.WorkStartTime.getHours(); i < rts.WorkEndTime.getHours(); i++)
        {
        	for(int iday = 0; iday < mnDays; iday++)
	        {
                int startx = (iday * nDayWidth) + HEADER_WD + 2;
                int wdDiff = 0;
                if(iday == mnDays - 1)
                	wdDiff = (wd - HEADER_WD - 2) % mnDays;
                canvas.drawRect(startx, i * ROW_HEIGHT, startx + nDayWidth + wdDiff - 1, (i + 1) * ROW_HEIGHT - 1, pnt);
	        }
        }
	}

	private void drawHeaders(Canvas canvas, int wd) {

        Paint pnt = new Paint();
        pnt.setColor(mRuntime.LightTheme ? LT_COLOR_HDR_TEXT : COLOR_HDR_TEXT);
        pnt.setAntiAlias(true);
        pnt.setTextAlign(Paint.Align.RIGHT);

        Typeface tf = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);  
        pnt.setTypeface(tf);
        
        pnt.setTextSize(12);
        String s;
        
        RuntimeSettings rts = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(mContext);
        
        
        // Hour labels are right-aligned at x = HEADER_WD, 10 px below the top of each row. In
        // 12-hour mode the sequence is 12, 1..12, 1..11; in 24-hour mode labels are zero-padded,
        // so 7 becomes "07".
        for(int i = 0; i < 24; i++)
        {
        	if(rts.Is24Hour)
        	{
        		s = (i < 10 ? "0" : "") + i;
        	}
        	else if(i == 0)
        		s = "12";
        	else if(i <= 12)
        		s = "" + i;
        	else
        		s = "" + (i - 12);
            canvas.drawText(s, HEADER_WD, TXT1_OFFSET + (i * ROW_HEIGHT), pnt);
        }
        
        pnt.setColor(mRuntime.LightTheme ? LT_COLOR_HDR_TEXT : COLOR_HDR_TEXT);
        pnt.setTextSize(9);
        s = null;
        // AM at row 0 and PM at row 12 are drawn in 9 px text whether or not the 24-hour setting
        // is on.
        for(int i = 0; i < 24; i++)
        {
        	if(i == 0)
        		s = "AM";
        	else if(i == 12)
        		s = "PM";
        	else s = null;
        	if(s != null)
        		canvas.drawText(s, HEADER_WD, TXT2_OFFSET + (i * ROW_HEIGHT), pnt);
        }
        
        // Every cell of every day is filled with the header color. The 1 px gaps that show the
        // background act as grid lines, and later layers draw on top of these fills.
        pnt = new Paint();
        pnt.setColor(mRuntime.LightTheme ? LT_COLOR_HEADER : COLOR_TOPHDR_TEXT);
        
        int nDayWidth = (wd - HEADER_WD - 2) / mnDays;
        int wdDiff = (wd - HEADER_WD - 2) % mnDays;

        for(int i = 0; i < 24; i++)
        {
        	for(int day = 0; day < mnDays; day++)
        	{
        		int startx = (day * nDayWidth) + HEADER_WD + 2;
        		int diff = 0;
        		
        		if(day == mnDays - 1)
        			diff = wdDiff;
        	    canvas.drawRect(startx, i * ROW_HEIGHT, startx + nDayWidth + diff - 1, (i + 1) * ROW_HEIGHT - 1, pnt);
        	}
        }
        
	}

	@Override
	public void onShowPress(MotionEvent e) 
	{		
		// Selection is updated as soon as the press is shown, before the gesture finishes.
		int x = (int) e.getX();
		int y = (int) e.getY();
		
		clickHourOrEvent(x, y);
	}
	
	/**
	 * The hour row is y / 40, so y = 365 selects row 9. The day column is (x - HEADER_WD) /
	 * nDayWidth, so x = 175 with a 152 px column selects column 1. A coordinate outside the grid
	 * leaves that part of the selection as it was.
	 */
	private void clickHourOrEvent(int x, int y) {
		
		int nPreviousHour = mSelectedHour;
		int nPreviousDay = mSelectedDay;
		bSameCellClickedTwice = false;
		
		if(y > 0 && y < mHeight)
		{
			int nNewHour = y / ROW_HEIGHT;
			if(nNewHour != mSelectedHour && nNewHour < 24 && nNewHour >= 0)
				mSelectedHour = nNewHour;
		}
		int nDayWidth = (getWidth() - HEADER_WD - 2) / mnDays;
		if(x > HEADER_WD && x < getWidth())
		{
			int nNewDay = (x - HEADER_WD) / nDayWidth;
			if(nNewDay != mSelectedDay && nNewDay < mnDays && nNewDay >= 0)
				mSelectedDay = nNewDay;
		}
		
		ArrayList<Event> hitStack = getHitStack(x, y);
		Event previousCurrentEvent = mCurrentEvent;
		Event evt = getHitEvent(hitStack, mCurrentEvent);
		
		mCurrentEvent = evt;
		// The parent is notified on every tap, even when the selection has not changed.
		mParentCalendarView.updateSelectedEvent(mCurrentEvent);
		if(mCurrentEvent == null && previousCurrentEvent == null &&
				nPreviousHour == mSelectedHour && nPreviousDay == mSelectedDay)
		{
			bSameCellClickedTwice = true;
		}
	}

	// cycles through the events stacked under the tapped point
	private Event getHitEvent(ArrayList<Event> hitStack, Event currentEvent) 
	{
		// The stack follows mBoundList order. When the current event is not in the stack, the last
		// entry is chosen; otherwise each tap steps one entry back and wraps from the first entry
		// to the last. Example: [A, B, C] picks C, then B, then A, then C again. A stack holding
		// only the already-selected event returns null, so tapping it again deselects it.
		Event proposed = null;
		boolean bFound = false;
		
		if(hitStack == null || hitStack.size() == 0)
			return null;
		for(int i = 0; i < hitStack.size(); i++)
		{
			Event evt = hitStack.get(i);
			
			if(evt == currentEvent)
				bFound = true;
			if(evt == currentEvent && i > 0)
			{
				proposed = hitStack.get(i - 1);
				break;
			}
			if(evt == currentEvent && i == 0 && hitStack.size() > 1)
			{
				proposed = hitStack.get(hitStack.size() - 1);
				break;
			}
		}
		
		if(!bFound && hitStack.size() > 0)
			return hitStack.get(hitStack.size() - 1);
		
		return proposed;
	}

	private ArrayList<Event> getHitStack(int x, int y) 
	{
		// Every rectangle containing the point contributes its event. Before the first draw the
		// method returns null, which getHitEvent treats as no hit.
		ArrayList<Event> stack = new ArrayList<Event>();
		
		if(mEventBounds == null || mEvents == null || mBoundList == null)
			return null;
		
		for(int i = 0; i < mBoundList.size(); i++)
		{
			RectF bound = mBoundList.get(i);
			Event evt = mEventBounds.get(bound);
			if(bound != null && bound.contains(x, y))
				stack.add(evt);
		}
					
		return stack;
	}

	@Override
	public boolean DrillDownOnNextTap() 
	{
		// Reports whether the most recent tap landed on the same empty cell a second time.
		return bSameCellClickedTwice;
	}

	@Override
	public boolean focusNextEvent() 
	{
		// Starts from the selected event's index or, with none selected, from the first event in
		// the selected hour slot. Stepping past the end wraps to 0 and forces a move to the next
		// hour. Example with A 9:00, B 9:30, C 11:00 and hour 9 selected: successive calls select
		// A, then B, then clear the event and move to hour 10.
		boolean bNextHour = true;
		int icurr = getCurrentEventIndex(false);
		if(icurr == -1 && mEvents != null && mEvents.size() > 0)
			icurr = 0;
		
		boolean bWrapped = false;
		if(mEvents != null && mEvents.size() > 0 && icurr >= 0 && icurr < mEvents.size())
		{
			if(mCurrentEvent != null)
			{
				if(icurr < mEvents.size() - 1)
				{
					icurr++;
				}
				else
				{
					icurr = 0;
					bWrapped = true;
				}
			}
			
			Event newEvent = mEvents.get(icurr);
			while(!bWrapped && !eventInCurrentSlot(newEvent) && icurr < mEvents.size())
			{
				newEvent = mEvents.get(icurr);
				icurr++;
			}
			
			if(!bWrapped && eventInCurrentSlot(newEvent))
			{
				mCurrentEvent = newEvent;
                bNextHour = false;
			}
			else
			{
				bNextHour = true;
			}
		}
		
		// Moving on from hour 23 goes to hour 0 of the next day; on the last column the hour stays
		// at 23. The method returns true in every case.
		if(bNextHour)
		{
			mCurrentEvent = null;
			
			mSelectedHour++;
			if(mSelectedHour == 24 && mSelectedDay < mnDays - 1)
			{
				mSelectedDay++;
				mSelectedHour = 0;
			}
			
			if(mSelectedHour == 24)
				mSelectedHour = 23;
		}
		
		ensureCellVisible();
		mParentCalendarView.updateSelectedEvent(mCurrentEvent);
		return true;
	}

	/**
	 * The slot is mStartDate plus mSelectedDay calendar days and mSelectedHour hours, one hour
	 * long. A start time counts when it is at least the slot start and before the slot end, so
	 * hour 9 covers 9:00 up to but not including 10:00. A null event is never in a slot.
	 */
	private boolean eventInCurrentSlot(Event newEvent) 
	{		
		if(newEvent == null)
			return false;
		
		Calendar st = Calendar.getInstance();
		st.setTime(mStartDate);
		st.add(Calendar.DATE, mSelectedDay);
		st.add(Calendar.HOUR_OF_DAY, mSelectedHour);
		long slotStart = st.getTimeInMillis();
		
		st.add(Calendar.HOUR_OF_DAY, 1);
		long slotEnd = st.getTimeInMillis(); 
		
		long evtTime = newEvent.StartDateTime.getTime();

		// all-day and spanning events belong to the first slot of the day
		return 
				(evtTime >= slotStart && evtTime < slotEnd)
				||
				(
					((mRuntime.AllDaysOnTop && newEvent.IsAllDay) || newEvent.isShownAsSpanningEvent(mStartDate, mSelectedDay))
						&&
						mSelectedHour == 0
				);
	}

	/**
	 * Returns the index of mCurrentEvent, matched by identity. With nothing selected it returns
	 * the first in-slot index, or the last when bReverse is set. If neither applies it returns -1,
	 * which also happens when the selected event is not in the list.
	 */
	private int getCurrentEventIndex(boolean bReverse) {
		int firsti = -1;
		int lasti = -1;
		for(int i = 0; mEvents != null && i < mEvents.size(); i++)
		{
			Event evt = mEvents.get(i);
			if(evt == mCurrentEvent)
				return i;
			if(mCurrentEvent == null && eventInCurrentSlot(evt))
			{
				if(firsti == -1)
					firsti = i;
				lasti = i;
			}
		}
		
		return bReverse ? lasti : firsti;
	}

	@Override
	public boolean focusPrevEvent() 
	{
		// Mirror of focusNextEvent that scans backwards. Stepping from hour 0 moves to hour 23 of
		// the previous day; on day 0 the hour stays at 0.
		boolean bPrevHour = true;
		int icurr = getCurrentEventIndex(true);
		if(icurr == -1 && mEvents != null && mEvents.size() > 0)
			icurr = 0;
		
		boolean bWrapped = false;
		if(mEvents != null && mEvents.size() > 0 && icurr >= 0 && icurr < mEvents.size())
		{
			if(mCurrentEvent != null)
			{
				if(icurr > 0)
				{
					icurr--;
				}
				else
				{
					icurr = mEvents.size() - 1;
					bWrapped = true;
				}
			}
			
			
			Event newEvent = mEvents.get(icurr);
			while(!bWrapped && !eventInCurrentSlot(newEvent) && icurr >= 0)
			{
				newEvent = mEvents.get(icurr);
				icurr--;
			}
			
			if(!bWrapped && eventInCurrentSlot(newEvent))
			{
				bPrevHour = false;
				mCurrentEvent = newEvent;					
			}
			else
			{
				bPrevHour = true;
			}
		}
		
		if(bPrevHour)
		{
			mCurrentEvent = null;
			
			mSelectedHour--;
			if(mSelectedHour < 0 && mSelectedDay > 0)
			{
				mSelectedDay--;
				mSelectedHour = 23;
			}
			
			if(mSelectedHour < 0)
				mSelectedHour = 0;
		}
		
		ensureCellVisible();
		mParentCalendarView.updateSelectedEvent(mCurrentEvent);
		return true;
	}

	private void ensureCellVisible() {
		// Asks the parent to scroll the selected row into view: hour 15 covers pixels 600 to 640.
		// Only the vertical position is involved.
		int visibleYStart = mSelectedHour * ROW_HEIGHT;
		
		mParentCalendarView.ensureRectVisible(visibleYStart, ROW_HEIGHT);		
	}

	@Override
	public boolean focusNextColumnEvent() 
	{
        // Returns false without changing anything on the last column. Otherwise the hour is kept
        // and any selected event is cleared.
        if(mSelectedDay >= mnDays - 1)
			return false;
		mSelectedDay++;
		mCurrentEvent = null;
		mParentCalendarView.updateSelectedEvent(mCurrentEvent);
        return true;
	}


	@Override
	public boolean focusPrevColumnEvent() 
	{
        if(mSelectedDay <= 0)
			return false;
		mSelectedDay--;
		mCurrentEvent = null;
		mParentCalendarView.updateSelectedEvent(mCurrentEvent);
        return true;
	}
	
	@Override
	public boolean selectCell() 
	{
		// Opens the selected event by its _id; returns false when no event is selected.
		if(mCurrentEvent != null)
		{
			mParentCalendarView.startEventView(mCurrentEvent._id);
			return true;
		}
		return false;
	}

	@Override
	public Date getSelectedTime() 
	{
		// Adds calendar days and then hours to mStartDate: starting Monday 00:00 with day 2 and
		// hour 14 gives Wednesday 14:00.
		Calendar c = Calendar.getInstance();
		c.setTime(mStartDate);
		c.add(Calendar.DATE, mSelectedDay);
		c.add(Calendar.HOUR_OF_DAY, mSelectedHour);
		return c.getTime();
	}

}
