/*
 * Draws the strip of all-day events that sits above a calendar's day columns, and handles taps and
 * key focus on it. The constructor filters the given events down to those flagged all-day and
 * orders them by clipped start, then by length. It then reserves one grid row per overlap, so
 * mHeight, and with it the measured height, fits the stack. On the first draw initializeBounds
 * turns each event into a rectangle by replaying the same row reservation on a fresh grid, and
 * later draws and hit tests reuse those rectangles. Selection is kept in mCurrentEvent plus a
 * selected day and hour, and changes to it are reported to the parent view through
 * updateSelectedEvent.
 */
package com.fennolix.nitroid.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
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

public class AllDayBlock extends FlippableView 
{
	/**
	 * Replaced in the constructor with LT_BG_COLOR or BG_COLOR, depending on the light-theme
	 * setting.
	 */
	public int mBackColor = Color.GRAY;
	
	private static final int BG_COLOR = Color.GRAY;
	private static final float HORZ_OVERLAP_OFFS = 10.0f;
	private static final float VERT_OVERLAP_OFFS = 3.0f;
	private static final int TXT1_OFFSET = 10;
	private static final int TXT2_OFFSET = 20;
	private static final int CANCELLED_BG = Color.LTGRAY;
	
	private static final int ROW_HEIGHT = 20;
	private static final int HEADER_WD = 20;
	private static final int HDR_TEXT_SIZE = 9;
	private static final int TEXT_SIZE = 12;
	private static final int CURR_TIME_COLOR = Color.YELLOW;
	private static final int COLOR_DAYBAR = Color.YELLOW;
	private static final int COLOR_SELBAR = Color.WHITE;
	private static final int COLOR_HEADER = Color.WHITE;
	private static final int COLOR_HDR_TEXT = Color.LTGRAY;
	private static final int COLOR_TOPHDR_TEXT = Color.BLACK;
	
	private static final int INNER_COLOR = Color.WHITE;
	private static final int WORKING_DAY_COLOR = Color.WHITE;
	private static final int WORKING_DAY_ALPHA = 96;
	private static final int SEL_TAB_COLOR = Color.RED;
	private static final int SEL_EVENT_BORDER_COLOR = Color.GREEN;
	private static final int SEL_EVENT_COLOR = Color.YELLOW;
    private static final int BORDER_COLOR = Color.GRAY;

    private static final int TEXT_COLOR = Color.BLACK;

    private static final int EVENTBG_COLOR_LIGHT = Color.rgb(156, 172, 192);
    private static final int EVENTBG_COLOR_DARK = Color.rgb(64, 114,164);
    /**
     * Fill for event bars that have no category color; the light theme gets the darker shade and
     * the default theme the lighter one.
     */
    public Paint eventBGPaint = new Paint();

	//light theme
	private static final int LT_BG_COLOR = Color.LTGRAY;
	private static final int LT_COLOR_DAYBAR = Color.rgb(255, 51, 0);
	private static final int LT_INNER_COLOR = Color.rgb(170, 255, 255);
	private static final int LT_WORKING_DAY_COLOR = Color.rgb(255, 255, 204);
	private static final int LT_WORKING_DAY_ALPHA = 204;
	private static final int LT_SEL_EVENT_COLOR = Color.YELLOW;
	private static final int LT_TEXT_COLOR = Color.BLACK;
	private static final int LT_SEL_EVENT_BORDER_COLOR = Color.GREEN;
	private static final int LT_SEL_TAB_COLOR = Color.RED;
	private static final int LT_CURR_TIME_COLOR = Color.rgb(255, 51, 0);
    private static final int LT_BORDER_COLOR = Color.GRAY;
	private static final int LT_COLOR_HEADER = Color.WHITE;
	private static final int LT_COLOR_TOPHDR_TEXT = Color.WHITE;
	private static final int LT_COLOR_HDR_TEXT = Color.BLACK;
	private static final int LT_COLOR_SELBAR = Color.WHITE;

    /**
     * Tab colors per free/busy status, picked in drawEvent; busy is also the color for any status
     * code not matched there.
     */
    public static final int TAB_COLOR_FREE = Color.rgb(0, 204, 0);
    public static final int TAB_COLOR_BUSY = Color.BLUE;
    public static final int TAB_COLOR_TENTATIVE = Color.GRAY;
    public static final int TAB_COLOR_OOF = Color.MAGENTA;

    public static final int LT_TAB_COLOR_FREE = Color.rgb(0, 204, 0);
    public static final int LT_TAB_COLOR_BUSY = Color.BLUE;
    public static final int LT_TAB_COLOR_TENTATIVE = Color.GRAY;
    public static final int LT_TAB_COLOR_OOF = Color.MAGENTA;
	
    /**
     * Row index of the selection, 0 to 23; the constructor seeds it with the current hour of day.
     */
    private int mSelectedHour = 0;
    /**
     * Column index of the selected day, 0 to mnDays-1, counted from mStartDate.
     */
    protected int mSelectedDay = 0;
    protected int mnDays = 1;
    /**
     * After construction, when not null, holds only events flagged all-day, in the order
     * sortEvents produced; both the row layout and keyboard navigation depend on that order.
     */
    protected ArrayList<Event> mEvents = null;
    protected Event mCurrentEvent = null;
    /**
     * Left null by the constructor and filled only by initializeBounds on the first draw that has
     * events; maps each drawn rectangle back to its event.
     */
    private HashMap<RectF, Event>mEventBounds = null;
    /**
     * Same rectangles as mEventBounds in layout order, so drawing and hit testing walk events in a
     * fixed order that the HashMap alone would not give.
     */
    protected ArrayList<RectF>mBoundList = null;
    /**
     * Layout works from its morning via getMorningTime, while slot and selected-time arithmetic
     * add days and hours to it as it stands.
     */
    protected java.util.Date mStartDate = new Date();
    
	Paint innerPaint = new Paint();
	Paint whitePaint = new Paint();
	Paint cancelledPaint = new Paint();
	Paint gradientInnerPaint = new Paint();
	Paint borderPaint = new Paint();
	Paint tabPaint = new Paint();
	Paint selEventPaint = new Paint();
	Paint selEventBorderPaint = new Paint();
	Paint selTabPaint = new Paint();
	Paint eventTextPaint = new Paint();
	Paint currTimePaint = new Paint();

	protected Context mContext = null;
	SliderViewBase mParentCalendarView = null;
	/**
	 * Set by clickHourOrEvent when a tap lands again on the already selected empty cell; read
	 * through DrillDownOnNextTap.
	 */
	protected boolean bSameCellClickedTwice = false;
	RuntimeSettings mRuntime = null;

	/**
	 * Zoomed copies of the size constants, recomputed in the constructor before any layout uses
	 * them.
	 */
	private int zoomedRowHeight = ROW_HEIGHT;
	private int zoomedHdrWidth = HEADER_WD;
	private int zoomedTextSize = TEXT_SIZE;
	private int zoomedHdrTextSize = HDR_TEXT_SIZE;
	private int zoomedTextOffset = TXT1_OFFSET;

	protected Drawable mRepeatBitmap = null;
	protected Drawable mRepeatBitmapExcept = null;
    protected Drawable mPrivateBitmap = null;
	protected GradientDrawable topGel = null;

    //Array of all day spanning events layout - assume max 100 events
    protected byte[][]alldayBlock = new byte[100][7];

	public AllDayBlock(Context c, SliderViewBase parentView, GestureDetector gd, ArrayList<Event>events, java.util.Date startDate, int nDays, int nSelectedDay)
	{
		super(c, gd);		
		
		//load runtime settings
		mRuntime = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(c);
		
		//zoom the view
		double factor = ((double)mRuntime.CalendarZoomPercent/100.0);
		// Zoom below 50% is treated as 100%. Example: CalendarZoomPercent 150 gives row height 30,
		// text 18 and header width 30; 40 falls back to factor 1.0 and the base sizes.
		if (factor < 0.5)
			factor = 1.0;
		
		// The int cast truncates, so 9 * 1.5 = 13.5 gives a header text size of 13.
		zoomedRowHeight = (int)(factor*(double)ROW_HEIGHT);
		zoomedTextSize = (int)(factor*(double)TEXT_SIZE);
		zoomedHdrTextSize = (int)(factor*(double)HDR_TEXT_SIZE);
		zoomedHdrWidth = (int)(factor*(double)HEADER_WD);
		zoomedTextOffset = (int)(factor*(double)TXT1_OFFSET);

		mRepeatBitmap = c.getResources().getDrawable(R.drawable.event_repeat_small);
		mRepeatBitmapExcept = c.getResources().getDrawable(R.drawable.event_repeat_small_exception);
        mPrivateBitmap = c.getResources().getDrawable(R.drawable.event_private_small);
		mParentCalendarView = parentView;
		mContext = c;
		// mHeight must be zero before sortEvents runs, because addBlock only raises it with
		// Math.max; zoomedRowHeight is already set too, since each reserved row adds that much
		// height.
		mHeight = 0;
		this.mSelectedDay = nSelectedDay;
		mSelectedHour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
		mnDays = nDays;
		mEvents = events;
		this.mStartDate = startDate;
        // Replaces mEvents with the filtered, ordered all-day list and fills alldayBlock, which
        // sets mHeight.
        sortEvents(alldayBlock);
        mCurrentEvent = null;
		// Clearing the bounds makes initializeBounds build them on the first onDraw, when the
		// width is known.
		mEventBounds = null;
		mBoundList = null;
		
		mBackColor = (this.mRuntime.LightTheme) ? LT_BG_COLOR : BG_COLOR;
		eventBGPaint.setColor((this.mRuntime.LightTheme) ? EVENTBG_COLOR_DARK : EVENTBG_COLOR_LIGHT);
		innerPaint.setColor((this.mRuntime.LightTheme) ? LT_INNER_COLOR : INNER_COLOR);
		innerPaint.setAlpha(220);
		innerPaint.setAntiAlias(true);
		whitePaint.setColor(Color.WHITE);
		cancelledPaint.setColor(CANCELLED_BG);
		borderPaint.setColor((this.mRuntime.LightTheme) ? LT_BORDER_COLOR : BORDER_COLOR);
		borderPaint.setAlpha(128);
		borderPaint.setAntiAlias(true);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(1.0f);
		tabPaint.setColor((this.mRuntime.LightTheme) ? LT_TAB_COLOR_BUSY : TAB_COLOR_BUSY);
		tabPaint.setAlpha(WORKING_DAY_ALPHA);
		tabPaint.setStyle(Paint.Style.FILL);
		currTimePaint.setColor((this.mRuntime.LightTheme) ? LT_CURR_TIME_COLOR : CURR_TIME_COLOR);
		currTimePaint.setAlpha(WORKING_DAY_ALPHA);
		currTimePaint.setStyle(Paint.Style.FILL);
		selEventPaint.setColor((this.mRuntime.LightTheme) ? LT_SEL_EVENT_COLOR : SEL_EVENT_COLOR);
		selEventPaint.setAlpha(220);
		selEventPaint.setAntiAlias(true);
		selTabPaint.setColor((this.mRuntime.LightTheme) ? LT_SEL_TAB_COLOR : SEL_TAB_COLOR);
		selTabPaint.setAlpha(WORKING_DAY_ALPHA);
		selTabPaint.setStyle(Paint.Style.FILL);
		selEventBorderPaint.setColor((this.mRuntime.LightTheme) ? LT_SEL_EVENT_BORDER_COLOR : SEL_EVENT_BORDER_COLOR);
		selEventBorderPaint.setAlpha(128);
		selEventBorderPaint.setAntiAlias(true);
		selEventBorderPaint.setStyle(Paint.Style.STROKE);
		selEventBorderPaint.setStrokeWidth(2.0f);
		eventTextPaint.setColor((this.mRuntime.LightTheme) ? LT_TEXT_COLOR : TEXT_COLOR);
		eventTextPaint.setAntiAlias(true);
		eventTextPaint.setTextSize(zoomedTextSize);

		// Define our custom Drawable
	    int startColor = Color.argb(220, 255,255,255);
	    int midColor = Color.argb(196, 255,255,255);
	    int endColor = Color.argb(0, 255,255,255);
	    // Gradient from nearly opaque white to transparent, centred at 30% of its height;
	    // drawEvent lays it over the top of each unselected bar.
	    topGel = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { startColor, midColor, endColor });
	    topGel.setCornerRadius(3f);
	    topGel.setGradientCenter(0f, 0.3f);
	    topGel.setStroke(0, 0xFF444444);
	    topGel.setShape(GradientDrawable.RECTANGLE);
	}

    /**
     * Insertion sort. Each event's start is clipped to the morning of mStartDate, so events begun
     * before it all compare as starting at the base. A new event goes before the first listed one
     * that starts later, or that starts at the same time but is shorter; ties in both keep input
     * order. Example: A from base to +3 days, B from base to +1 day, C from +1 to +2 days orders
     * A, B, C.
     */
    private void sortEvents(byte[][]ablock)
    {
        //keep only all day events, sorted by start time, then longest event first
        if (mEvents != null)
        {
            ArrayList<Event> allday = new ArrayList<Event>();
            for (int i=0;i<mEvents.size();i++)
            {
                Event evt = mEvents.get(i);
                if (evt.IsAllDay)
                {
                    // Length is measured from the clipped start, so an event that began earlier
                    // counts only its part from the base morning on.
                    Date firststart = new Date(StoopidHelpers.getMorningTime(mStartDate.getTime()));
                    if (evt.StartDateTime.getTime() > firststart.getTime())
                        firststart = evt.StartDateTime;
                    long evtlength = evt.EndDateTime.getTime() - firststart.getTime();

                    boolean bAdded = false;
                    for (int j=0;j<allday.size();j++)
                    {
                        Event evt2 = allday.get(j);
                        Date start = new Date(StoopidHelpers.getMorningTime(mStartDate.getTime()));
                        if (evt2.StartDateTime.getTime() > start.getTime())
                            start = evt2.StartDateTime;
                        long evt2length = evt2.EndDateTime.getTime() - start.getTime();

                        if (start.getTime() > firststart.getTime() || (start.getTime() == firststart.getTime() && evtlength > evt2length))
                        {
                            allday.add(j, evt);
                            bAdded = true;
                            break;
                        }
                    }

                    if (!bAdded)
                    {
                        allday.add(evt);
                    }
                }
            }

            // addBlock runs in sorted order, so the rows it reserves match the drawn layout.
            for (int i=0;i<allday.size();i++)
                addBlock(ablock, allday.get(i));

            // Events not flagged all-day are dropped here; a null list stays null, leaving
            // alldayBlock empty and mHeight 0.
            mEvents = allday;
        }
    }

    /**
     * Reserves the first free row for evt in the 7-column grid and grows mHeight to cover it.
     * calcStartOffset follows the same column and marking rules, and initializeBounds later
     * replays them on a fresh grid.
     */
    private void addBlock(byte[][]ablock, Event evt)
    {
        //how many days from the start of the week is this event?
        Date basestart = new Date(StoopidHelpers.getMorningTime(mStartDate.getTime()));

        //special - add the extra day if the evt.startdatetime > 20:00
        Date start = new Date(StoopidHelpers.getMorningTime(mStartDate.getTime()));
        if (evt.StartDateTime.getTime() > start.getTime())
            start = evt.StartDateTime;

        // Whole days between the base morning and the clipped start give the start column.
        long dayoffs = (start.getTime() - basestart.getTime())/86400000L;

        //is the rem hours > 20:00...
        long remainder = (start.getTime() - basestart.getTime())%86400000L;
        // Integer hours above 20 means 21:00 or later, and such a start moves to the next column.
        // Example: base plus 1 day 21:30 gives remainder hour 21, so column 2 instead of 1.
        if ((remainder/3600000L) > 20)
            dayoffs += 1;

        // Starts past the seventh day are pinned to the last column.
        int offs = (int)Math.min(6, dayoffs);
        int i=0;
        // Only the start column is checked, so the row is the first one free on the event's first
        // day. The grid has 100 rows; going past row 99 throws ArrayIndexOutOfBoundsException.
        while (ablock[i][offs] == 1)
        {
            i += 1;
        }

        long sttime = start.getTime();

        // Marks one column per whole day stepped from the start while still before the end,
        // stopping after column 6. Example: start +1 day 09:00 and end +3 days 00:00 marks columns
        // 1 and 2, since +3 days 09:00 is not before the end.
        while (offs < 7 && sttime < evt.EndDateTime.getTime())
        {
            ablock[i][offs] = 1;
            offs += 1;
            sttime += 86400000L;
        }
        // Row i needs height zoomedRowHeight*(i+1); with a row height of 20, an event in row 2
        // needs 60.
        mHeight = Math.max(zoomedRowHeight*(i+1), mHeight);
    }
	
	/**
	 * Returning false leaves trackball events unhandled by this view.
	 */
	public boolean onTrackballEvent(MotionEvent event) {
		return false;
	}	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));	
	}
	
	/**
	 * Starts from mWidth; an EXACTLY spec replaces it, AT_MOST caps it and UNSPECIFIED keeps it.
	 */
	protected int measureWidth (int measureSpec){
        int result = mWidth;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            // Take whatever is smaller
        	result = Math.min(result, specSize);	
        }

        return result;
   }
	
	protected int measureHeight (int measureSpec){
        int result = mHeight;
        
        // Adds 3 pixels below the last row before the spec is applied.
        if (result >= 0)
        	result += 3;
        
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            // Take whatever is smaller
        	result = Math.min(result, specSize);
        }
        
        return result;        
    }
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint pnt = new Paint();
		pnt.setColor(mBackColor);
				
		// Bounds need the drawn width, so they are built here on the first draw; later calls
		// return at once because mEventBounds is set.
		initializeBounds(getWidth());
		drawEvents(canvas, getWidth());

	}
	
	/**
	 * Turns each ordered event into a rectangle, taking x from the day columns it covers and y
	 * from the row calcStartOffset reserves on a local grid. It runs once, so a width change after
	 * the first draw does not move the rectangles.
	 */
	private void initializeBounds(int wd)
	{
		if (mEventBounds == null && mEvents != null)
		{
			mEventBounds = new HashMap<RectF, Event>();
			mBoundList = new ArrayList<RectF>();
			
			//dayregion width
			final long daylength = 24 * 3600 * 1000;
			long basemillis = StoopidHelpers.getMorningTime(mStartDate.getTime());
			// Day columns share the width left after the header and a 2-pixel gap. Example: width
			// 322, header 20 and 7 days give 42 pixels each. An mnDays of 0 would throw
			// ArithmeticException.
			int nDayWidth = (wd - zoomedHdrWidth - 2)/mnDays;

            //Array of all day spanning events layout - assume max 100 events
            byte[][]tempalldayBlock = new byte[100][7];
			
			for (int i=0;i<mEvents.size();i++)
			{
				final Event evt = mEvents.get(i);
				//starting days from the start of the week. then, mapped to the daywidth
				long startmillis = StoopidHelpers.getMorningTime(evt.StartDateTime.getTime());
				// The start column comes from the event's morning clamped to the base, so events
				// begun earlier start in column 0.
				if (startmillis < basemillis)
					startmillis = basemillis;
				long diff = startmillis - basemillis;
				int nday = (int)(diff / daylength);
				
				//if the event starts with time later than 20:00, push it into the next day
				long remainder = diff % daylength;
				// daylength/24 is one hour, so this is the same after-20:00 rule as in addBlock.
				if ((remainder/(daylength/24)) > 20)
					nday += 1;
				
				// Events whose start column falls outside the shown days get no rectangle, so they
				// are neither drawn nor hit.
				if (nday < 0 || nday >= mnDays)
					continue;
				
				int startx = zoomedHdrWidth + 2 + nday * nDayWidth;
				
				//end x
				long endmillis = evt.EndDateTime.getTime();
				diff = endmillis - basemillis;
				// The end column counts whole days from the base to the exact end time.
				int nendday = (int)(diff / daylength);
				
				//if the event ends with time later than 20:00, push the end into the next day
				remainder = diff % daylength;
				if ((remainder/(daylength/24)) > 20)
					nendday += 1;				
				
				// Integer division truncates toward zero, so only ends a full day or more before
				// the base are skipped; an end a few hours before the base gives 0 and is kept.
				if (diff / daylength < 0)
					continue;
				
				// Rows are reserved only after the skip checks, so an event without a rectangle
				// takes no row in the local grid; otherwise rows follow the order addBlock used.
				int currY = zoomedRowHeight * calcStartOffset(tempalldayBlock, evt);

				// Any time past a day boundary extends the bar to include that day. An end at base
				// plus 2 days gives columns 0..1. Plus 2 days 3 h gives end column 3. Plus 2 days
				// 21 h also gives 3, because the 20:00 rule already added one.
				if (diff % daylength > 0 && (remainder/(daylength/24)) <= 20)
					nendday += 1;

				int endx = zoomedHdrWidth + 2 + nendday * nDayWidth;
				
				// Each bar is one row high with its top at row*zoomedRowHeight, and there is no
				// gap between rows.
				final RectF bound = new RectF(startx, currY, endx, currY+zoomedRowHeight);
				mEventBounds.put(bound, evt);
				mBoundList.add(bound);

			}
		}
	}

    /**
     * Same column and marking steps as addBlock, but on the given grid and without touching
     * mHeight; returns the row index the event took.
     */
    private int calcStartOffset(byte[][] alldayblock, Event evt)
    {
        //how many days from the start of the week is this event?
        Date basestart = new Date(StoopidHelpers.getMorningTime(mStartDate.getTime()));

        //special - add the extra day if the evt.startdatetime > 20:00
        Date start = new Date(StoopidHelpers.getMorningTime(mStartDate.getTime()));
        if (evt.StartDateTime.getTime() > start.getTime())
            start = evt.StartDateTime;
        long dayoffs = (start.getTime() - basestart.getTime())/86400000L;

        //is the rem hours > 20:00...
        long remainder = (start.getTime() - basestart.getTime())%86400000L;
        if ((remainder/3600000L) > 20)
            dayoffs += 1;

        int offs = (int)Math.min(6, dayoffs);
        long sttime = start.getTime();
        //starting at this row, as long as the current cell is not 0, increase the block number
        int i=0;
        while (alldayblock[i][offs] == 1)
            i += 1;

        while (offs < 7 && sttime < evt.EndDateTime.getTime())
        {
            alldayblock[i][offs] = 1;
            offs += 1;
            sttime += 86400000L;
        }

        return i;
    }
	
	/**
	 * Draws in mBoundList order, but moves the selected event's rectangle to the end so it paints
	 * over any bar it overlaps.
	 */
	private void drawEvents(Canvas canvas, int cellWidth)
	{
		// Before the first initializeBounds run mBoundList is null, so nothing is drawn.
		if (mEvents == null || mBoundList == null)
			return;
		
		ArrayList<RectF>tBounds = new ArrayList<RectF>();
		RectF selBound = null;
		
		tBounds.addAll(mBoundList);
		for (int i=0;i<mBoundList.size();i++)
		{
			RectF bound = mBoundList.get(i);
			Event evt = mEventBounds.get(bound);
			if (evt == mCurrentEvent)
			{
				selBound = bound;
				break;
			}
		}
		
		// When nothing is selected, selBound stays null: remove finds nothing and a null is
		// appended, which drawEvent skips through its null check.
		tBounds.remove(selBound);
		tBounds.add(selBound);

		for (int i=0;i<tBounds.size();i++)
		{
			RectF bound = tBounds.get(i);
			Event evt = mEventBounds.get(bound);
			drawEvent(canvas, evt, bound);
		}
	}	
	
	/**
	 * Paints one bar: fill, top gloss and border for an unselected event, or highlight fill and
	 * border for the selected one. Then comes a 3-pixel status tab at the left, the clipped
	 * subject, and privacy and repeat icons at the bottom right.
	 */
	private void drawEvent(Canvas canvas, Event evt, RectF bound)
	{
		if (bound == null)
			return;
		
		Paint tab = tabPaint;
		// tabPaint is shared by every bar, so its color is set anew on each call rather than kept
		// per event.
		switch (evt.FBStatus)
		{
			case 0: // free
			{
				tabPaint.setColor((this.mRuntime.LightTheme) ? LT_TAB_COLOR_FREE : TAB_COLOR_FREE);
				break;
			}
			case 3: // out of office
			{
				tabPaint.setColor((this.mRuntime.LightTheme) ? LT_TAB_COLOR_OOF: TAB_COLOR_OOF);
				break;
			}
			case 1: // tentative
			{
				tabPaint.setColor((this.mRuntime.LightTheme) ? LT_TAB_COLOR_TENTATIVE : TAB_COLOR_TENTATIVE);
				break;
			}
			default: 
			{
				tabPaint.setColor((this.mRuntime.LightTheme) ? LT_TAB_COLOR_BUSY : TAB_COLOR_BUSY);
				break;
			}
		}
		
		// Cancelled events take the tentative color whatever their status.
		if (evt.isCancelled())
			tabPaint.setColor((this.mRuntime.LightTheme) ? LT_TAB_COLOR_TENTATIVE : TAB_COLOR_TENTATIVE);
		
		
		if (evt != mCurrentEvent)
		{
            // A category color, when present, replaces eventBGPaint, and a new Paint is made per
            // bar to hold it.
            Integer col = evt.getCategoryColor();
            if (col != null)
            {
			    Paint pnt = new Paint();
                pnt.setColor(col);
			    canvas.drawRoundRect(bound, 3f, 3f, pnt);
            }
            else
			    canvas.drawRoundRect(bound, 3f, 3f, eventBGPaint);
			
	    	// The gloss covers the bar inset by one pixel and is at most 30 pixels tall from the
	    	// top.
	    	topGel.setBounds(new Rect((int)bound.left+1, (int)bound.top+1, (int)bound.right-1, (int)Math.min(bound.top+30f, bound.bottom)));
	    	topGel.draw(canvas);

		    canvas.drawRoundRect(bound, 3f, 3f, borderPaint);
		}
		else
		{
			canvas.drawRoundRect(bound, 3f, 3f, selEventPaint);
			canvas.drawRoundRect(bound, 3f, 3f, selEventBorderPaint);
			// The selected bar uses selTabPaint, so its tab ignores the status color set above.
			tab = selTabPaint;
		}
		
		// The tab spans x from left+2 to left+5 and is inset 2 pixels top and bottom; the subject
		// starts at left+7 to clear it.
		RectF tabBound = new RectF(bound.left+2, bound.top+2, bound.left+5, bound.bottom-2);
		canvas.drawRect(tabBound, tab);
		
		//draw the subject, clipped to the event bounds
		String str = evt.Subject;
        if (str != null)
        {
            str = evt.Subject;
            // Clipping to the bar keeps long subjects from spilling into the next column, and
            // restore drops the clip before the icons. The text baseline sits zoomedTextSize below
            // the bar top.
            canvas.save(Canvas.CLIP_SAVE_FLAG);
            canvas.clipRect(bound);
            canvas.drawText(str, bound.left + 7, bound.top + zoomedTextSize, eventTextPaint);
            canvas.restore();
        }
				
		//private and repeat icons
		int rightoffs = (int)bound.right;
        // Privacy code 2 draws the private icon in the bottom-right corner and moves rightoffs 12
        // pixels left so the repeat icon sits beside it.
        if (evt.Privacy == 2)
        {
            mPrivateBitmap.setBounds((int)bound.right-12, (int)bound.bottom-16, (int)bound.right-5, (int)bound.bottom-5);
            mPrivateBitmap.draw(canvas);
            rightoffs -= 12;
        }

		// Recurring events and instances with a parent get the repeat icon; those with
		// ParentIDIfException set get the exception variant.
		if ((evt.IsRecurrence || evt.RecurrenceParent != null))
        {
            if (evt.ParentIDIfException != null)
            {
                mRepeatBitmapExcept.setBounds(rightoffs-16, (int)bound.bottom-15, rightoffs-5, (int)bound.bottom-5);
                mRepeatBitmapExcept.draw(canvas);
            }
            else
            {
                mRepeatBitmap.setBounds(rightoffs-16, (int)bound.bottom-15, rightoffs-5, (int)bound.bottom-5);
                mRepeatBitmap.draw(canvas);
            }
        }
	}

	/**
	 * GestureDetector reports a press held without movement here, and the selection is updated at
	 * that point.
	 */
	@Override
	public void onShowPress(MotionEvent e)
	{
		int x = (int)e.getX();
		int y = (int)e.getY();
		
		clickHourOrEvent(x, y);
	}	
	
	/**
	 * Updates the selected hour and day from the point, picks an event from those under it,
	 * reports the pick to the parent, and returns whether an event is now selected.
	 */
	private boolean clickHourOrEvent(int x, int y)
	{
		int nPreviousHour = this.mSelectedHour;
		int nPreviousDay = this.mSelectedDay;
		bSameCellClickedTwice = false;
		
		//click new hour only if y is in the range
		if (y > 0 && y < mHeight)
		{			
			// Rows map to hours by height: y 45 with a row height of 20 gives hour 2.
			int nNewHour = y/zoomedRowHeight;	
			if (nNewHour != mSelectedHour && nNewHour < 24 && nNewHour >= 0)
				mSelectedHour = nNewHour;
		}
				
		//click new day only if x is in the range
		int nDayWidth = (getWidth() - zoomedHdrWidth - 2)/mnDays;

		if (x > zoomedHdrWidth && x < getWidth())
		{
			// Example: width 322, header 20 and 7 days give a day width of 42, so x 110 gives
			// (110-20)/42 = 2.
			int nNewDay = (x - zoomedHdrWidth)/nDayWidth;
			if (nNewDay !=  mSelectedDay && nNewDay < mnDays && nNewDay >= 0)
				mSelectedDay = nNewDay;
		}		
		
		ArrayList<Event> hitStack = getHitStack(x, y);
		Event previousCurrentEvent = this.mCurrentEvent;
		Event evt = getHitEvent(hitStack, mCurrentEvent);
		mCurrentEvent = evt;
		this.mParentCalendarView.updateSelectedEvent(mCurrentEvent);		
		
		// Only a tap on the same empty cell, with nothing selected before or after it, arms a
		// drill-down for the next tap.
		if (mCurrentEvent == null && previousCurrentEvent == null && nPreviousHour == mSelectedHour && nPreviousDay == mSelectedDay)
			bSameCellClickedTwice = true;

		return (mCurrentEvent != null);
	}
	
	/**
	 * Cycles through overlapping events on repeated taps. When the current event is not in the
	 * stack the last one is chosen; otherwise the one before the current, wrapping from the first
	 * to the last. Example: stack A, B, C picks C, then B, then A, then C. A stack holding only
	 * the current event returns null, which clears the selection.
	 */
	private Event getHitEvent(ArrayList<Event>hitStack, Event currentEvent)
	{
		if (hitStack == null || hitStack.size() == 0)
			return null;
		
		Event proposed = null;
		boolean bFound = false; 
		
		for (int i=0;i<hitStack.size();i++)
		{
			Event evt = hitStack.get(i);
			
			if (evt == currentEvent)
				bFound = true;
			
			if (evt == currentEvent && i > 0)
			{
				proposed = hitStack.get(i-1);
				break;
			}
			
			if (evt == currentEvent && i == 0 && hitStack.size() > 1)
			{
				proposed = hitStack.get(hitStack.size()-1);
				break;
			}
		}
		
		if (!bFound && hitStack.size() > 0)
			proposed = hitStack.get(hitStack.size()-1);
		
		return proposed;
	}	
	
	/**
	 * Returns null before the first draw has built the bounds, which getHitEvent treats as no hit;
	 * otherwise the events under the point, in mBoundList order.
	 */
	private ArrayList<Event> getHitStack(int x, int y)
	{
		ArrayList<Event> stack = new ArrayList<Event>();
		
		if (mEventBounds == null || mEvents == null || mBoundList == null)
			return null;
		
		for (int i=0;i<mBoundList.size();i++)
		{
			RectF bound = mBoundList.get(i);
			Event evt = mEventBounds.get(bound);
			if (bound != null && bound.contains(x, y))
				stack.add(evt);
		}
		
		return stack;
	}

	/**
	 * True after clickHourOrEvent saw the same empty cell tapped again.
	 */
	public boolean DrillDownOnNextTap()
	{
		return bSameCellClickedTwice;
	}
	
	/**
	 * Moves focus to the next event in the selected hour slot, in mEvents order. When none is left
	 * it clears the event and moves to the next hour, rolling to hour 0 of the next day after 23
	 * and stopping at 23 on the last day. Always returns true.
	 */
	public boolean focusNextEvent()
	{
		// With no current event this is the first event in the slot, or -1; -1 then becomes 0 so
		// the search starts from the top.
		int icurr = getCurrentEventIndex(false);
		if (icurr == -1 && mEvents != null && mEvents.size() > 0)
			icurr = 0;
		
		boolean bNextHour = true;
		boolean bWrapped = false;
		if (mEvents != null && mEvents.size() > 0 && icurr >= 0 && icurr < mEvents.size())
		{
			//find next unselected event - select it
			if (this.mCurrentEvent != null)
			{
				// Stepping past the last event wraps to 0 and sets bWrapped, which forces the move
				// to the next hour instead of reselecting from the start.
				if (icurr < mEvents.size()-1)
					icurr += 1;
				else
				{
					icurr = 0;
					bWrapped = true;
				}
			}

			Event newEvent = mEvents.get(icurr);
			// The first pass reads the same index again, and icurr then runs one ahead of
			// newEvent; the loop ends once icurr reaches the size, before any get goes out of
			// range.
			while (!bWrapped && !eventInCurrentSlot(newEvent) && icurr < mEvents.size())
			{
				newEvent = mEvents.get(icurr);
				icurr += 1;
			}
			
			//no more events in this slot - move to the next hour			
			if (bWrapped || !eventInCurrentSlot(newEvent))
				bNextHour = true;
			else
			{
				mCurrentEvent = newEvent;
				bNextHour = false;
			}
		}
		
		if (bNextHour)
		{
			this.mCurrentEvent = null;
			mSelectedHour += 1;
			// Example: hour 23 on day 2 of 7 becomes hour 0 of day 3; on the last day the hour is
			// clamped back to 23.
			if (mSelectedHour == 24 && mSelectedDay < (mnDays-1))
			{
				this.mSelectedDay += 1;
				mSelectedHour = 0;
			}
			if (mSelectedHour == 24)
				mSelectedHour = 23;
		}
		
		ensureCellVisible();
		mParentCalendarView.updateSelectedEvent(mCurrentEvent);
		return true;
	}
	
	/**
	 * The slot is one hour starting mSelectedDay days and mSelectedHour hours after mStartDate. An
	 * event matches when it starts inside that hour. In hour 0 only, it also matches when it is
	 * all-day with AllDaysOnTop set, or when isShownAsSpanningEvent reports it for the selected
	 * day.
	 */
	private boolean eventInCurrentSlot(Event newEvent)
	{
        boolean result = false;
        if (newEvent == null)
            result = false;
        else
        {
            Calendar st = Calendar.getInstance();
            st.setTime(this.mStartDate);
            st.add(java.util.Calendar.DAY_OF_MONTH, mSelectedDay);
            st.add(java.util.Calendar.HOUR_OF_DAY, mSelectedHour);

            long slotStart = st.getTimeInMillis();
            st.add(java.util.Calendar.HOUR_OF_DAY, 1);
            long slotEnd = st.getTimeInMillis();

            long evtTime = newEvent.StartDateTime.getTime();

            result = (evtTime >= slotStart && evtTime < slotEnd) || (((mRuntime.AllDaysOnTop && newEvent.IsAllDay) || newEvent.isShownAsSpanningEvent(mStartDate, mSelectedDay)) && mSelectedHour == 0);
        }
		
		return result;
	}
	
	/**
	 * Returns the index of the current event when it is in mEvents. With nothing selected it
	 * returns the first slot match, or the last when bReverse is set, and -1 when no event is in
	 * the slot. A current event missing from the list also gives -1.
	 */
	private int getCurrentEventIndex(boolean bReverse)
	{
		int firsti = -1;
		int lasti = -1;
		for (int i=0;mEvents != null && i<mEvents.size();i++)
		{			
			Event evt = mEvents.get(i);
			if (evt == mCurrentEvent)
				return i;
			
			if (mCurrentEvent == null && eventInCurrentSlot(evt))
			{
				if (firsti == -1)
					firsti = i;
				
				lasti = i;
			}
		}
		
		return ((bReverse) ? lasti : firsti);
	}

	/**
	 * Mirror of focusNextEvent: walks backwards from the last event in the slot. When none remains
	 * it steps back an hour, rolling to hour 23 of the previous day, or clamping at hour 0 on day
	 * 0.
	 */
	public boolean focusPrevEvent()
	{
		int icurr = getCurrentEventIndex(true);
		if (icurr == -1 && mEvents != null && mEvents.size() > 0)
			icurr = 0;
		
		boolean bPrevHour = true;
		boolean bWrapped = false;
		if (mEvents != null && mEvents.size() > 0 && icurr >= 0 && icurr < mEvents.size())
		{
			//find previous unselected event - select it
			if (this.mCurrentEvent != null)
			{
				if (icurr > 0)
					icurr -= 1;
				else
				{
					icurr = mEvents.size() - 1;
					bWrapped = true;
				}
			}
			
			Event newEvent = mEvents.get(icurr);
			// icurr runs one behind newEvent here; the loop stops once icurr drops below 0, after
			// index 0 has been read.
			while (!bWrapped && !eventInCurrentSlot(newEvent) && icurr >= 0)
			{
				newEvent = mEvents.get(icurr);
				icurr -= 1;
			}
			
			//no more events in this slot - move to the previous hour
			if (bWrapped || !eventInCurrentSlot(newEvent))
				bPrevHour = true;
			else
			{
				bPrevHour = false;
				mCurrentEvent = newEvent;
			}
		}
		
		if (bPrevHour)
		{
			this.mCurrentEvent = null;
			mSelectedHour -= 1;
			if (mSelectedHour < 0 && mSelectedDay > 0)
			{
				this.mSelectedDay -= 1;
				mSelectedHour = 23;
			}
			if (mSelectedHour < 0)
				mSelectedHour = 0;
		}
		
		ensureCellVisible();
		mParentCalendarView.updateSelectedEvent(mCurrentEvent);
		return true;
	}
	
	private void ensureCellVisible()
	{
		// Example: hour 3 with a row height of 20 asks the parent to show y 60 to 80.
		int visibleYStart = mSelectedHour*zoomedRowHeight;
		mParentCalendarView.ensureRectVisible(visibleYStart, zoomedRowHeight);
	}
	
	/**
	 * Returns false on the last day so the caller can handle the edge; otherwise moves one day
	 * right and clears the event selection. The hour is kept and no scrolling is requested.
	 */
	public boolean focusNextColumnEvent()
	{
		boolean result = false;
		if (mSelectedDay >= (mnDays-1))
			result = false;
		else
		{
			this.mSelectedDay += 1;
			this.mCurrentEvent = null;
			mParentCalendarView.updateSelectedEvent(mCurrentEvent);
			result = true;
		}
		
		return result;
	}
	
	public boolean focusPrevColumnEvent()
	{
		boolean result = false;
		if (mSelectedDay <= 0)
			result = false;
		else
		{
			this.mSelectedDay -= 1;
			this.mCurrentEvent = null;
			mParentCalendarView.updateSelectedEvent(mCurrentEvent);
			result = true;
		}
		return result;
	}

	/**
	 * With an event selected, opens its view by _id and returns true; otherwise asks the parent to
	 * add an event and returns false.
	 */
	public boolean selectCell()
	{
		boolean result = false;
		
		if (mCurrentEvent != null)
		{
			SliderViewBase.startEventView(this.mParentCalendarView, mCurrentEvent._id);
			result = true;
		}
		else
		{
			mParentCalendarView.addEvent();
			result = false;
		}
		
		return result;
	}	
	
	/**
	 * Same arithmetic as the slot start in eventInCurrentSlot; Calendar.add keeps wall-clock time,
	 * so a day added across a daylight-saving change is not exactly 24 hours. Example: mStartDate
	 * at Monday 00:00 with day 2 and hour 9 gives Wednesday 09:00.
	 */
	public Date getSelectedTime()
	{
		Calendar st = Calendar.getInstance();
		st.setTime(this.mStartDate);
		st.add(java.util.Calendar.DAY_OF_MONTH, mSelectedDay);
		st.add(java.util.Calendar.HOUR_OF_DAY, mSelectedHour);
		
		return st.getTime();
	}	
}
