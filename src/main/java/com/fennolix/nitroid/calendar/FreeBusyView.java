/*
 * A custom View that draws a free/busy grid: for each day, a header showing the date and hour
 * labels; for each FreeBusyData, a row of 48 half-hour cells per day coloured by getBlockColor;
 * and a legend of five codes underneath. Cell, header, row and text sizes are scaled by the zoom
 * percent in RuntimeSettings. Horizontal scrolling is done by drawing every column shifted by
 * -mScrollX, not by View scrolling. The selection is held as the start times of its first and last
 * half-hour slot; setTap and setTimes change it, getStartTime and getEndTime read it, and both
 * draw loops highlight it. updateFreeBusyData must run before measuring, drawing or setTap,
 * because mFBData starts as null.
 */
package com.fennolix.nitroid.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.fennolix.data.appobjects.RuntimeSettings;
import com.fennolix.nitroid.helpers.FreeBusyData;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class FreeBusyView extends View {
	
	
	private static final int BG_COLOR = Color.LTGRAY;
	private static final int DAY_HEADER_COLOR = Color.DKGRAY;
	private static final int DAY_HEADER_SEL_COLOR = Color.rgb(0, 128, 0);
	private static final int BORDER_COLOR_HDR = Color.LTGRAY;
	private static final int HOUR_TEXT_COLOR = Color.YELLOW;
	private static final int TEXT_SIZE = 10;
	private static final int DAY_TEXT_COLOR = Color.WHITE;
	private static final int USER_THICKBORDER_COLOR = Color.DKGRAY;
	private static final int USER_BORDER_COLOR = Color.GRAY;
	private static final int USER_BG_COLOR = Color.WHITE;
	private static final int USER_TEXT_COLOR = Color.DKGRAY;
	private static final int USER_HEIGHT = 40;
	private static final int LEGEND_HEIGHT = 20;
	private static final int LEGEND_MARGIN = 5;
	
	
	public int mWidth = 100;
	/**
	 * Used only as the height of the background fill in onDraw.
	 */
	protected int mHeight = 500;
	protected GestureDetector   mGestureDetector=null;	
	protected int TEXT_BOT_OFFSET = 6;
	protected int TEXT_LEFT_OFFSET = 6;
	int LegendHeight = LEGEND_HEIGHT;
  
	/**
	 * Null until updateFreeBusyData; measureHeight, onDraw and setTap call size() on it.
	 */
	protected ArrayList<FreeBusyData> mFBData = null;
	
	
	  int BASE_HALF_HOUR_WIDTH = 30;
	  int BASE_HEADER_HEIGHT = 40;
	  int HalfHourWidth = BASE_HALF_HOUR_WIDTH;
	  /**
	   * 48 half-hour columns per day; at the base width this is 30 × 48 = 1440 px.
	   */
	  int DayWidth = HalfHourWidth * 48;		
	  int HeaderHeight =  BASE_HEADER_HEIGHT;
	  int nDays = 14;
	  Date mStartDate = new Date();
	  int zoomedTextSize = TEXT_SIZE;
	  int UserHeight = USER_HEIGHT;
	  /**
	   * Start times, inclusive, of the first and last selected slot; 0 in either means no
	   * selection.
	   */
	  long mSelectedDateStart = 0;  // in msecs
	  long mSelectedDateEnd = 0;
	  
	  Paint dayHeaderPaint = null;
	  Paint dayHeaderSelPaint = null;
	  Paint borderHeaderPaint = null;
	  Paint HourTextPaint = null;
	  Paint DayTextPaint = null;
	  Paint userRowPaint = null;
	  Paint userBorderPaint = null;
	  Paint userBorderPaintThick = null;
	  Paint UserTextPaint = null;
	  
	  /**
	   * Offset subtracted from every column's x in onDraw and drawUser.
	   */
	  int mScrollX = 0;
	  
	  	public FreeBusyView(Context context, GestureDetector gd) {
			super(context);
			 mGestureDetector = gd;
			 
			 
		        RuntimeSettings rs = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(context);	       
		        // Zoom percents giving a factor below 0.5 (including 0) reset the text, row and
		        // legend scale to 1, but the cell and header widths below still use the raw
		        // percent. Example at 200: HalfHourWidth 60, DayWidth 2880, HeaderHeight 80, text
		        // 20, UserHeight 80, LegendHeight 40.
		        double zoomFactor = rs.CalendarZoomPercent / 100.0;
		        if (zoomFactor < 0.5) zoomFactor = 1;
		        
		        if (rs.CalendarZoomPercent > 0)
		        {
		        	HalfHourWidth = (int)((float)BASE_HALF_HOUR_WIDTH / 100.0f * (float)rs.CalendarZoomPercent);
		        	HeaderHeight = (int)((float)BASE_HEADER_HEIGHT / 100.0f * (float)rs.CalendarZoomPercent);
		        	DayWidth = HalfHourWidth * 48;		
		        	zoomedTextSize = (int)((double)TEXT_SIZE  * zoomFactor);
		        	UserHeight = (int)((double)USER_HEIGHT * zoomFactor);
		        	LegendHeight = (int)((double)LEGEND_HEIGHT * zoomFactor);
		        }
	    
		        dayHeaderPaint = new Paint();
		        dayHeaderPaint.setColor(DAY_HEADER_COLOR);
		        dayHeaderPaint.setStyle(Paint.Style.FILL);
		        
		        dayHeaderSelPaint = new Paint();
		        dayHeaderSelPaint.setColor(DAY_HEADER_SEL_COLOR);
		        dayHeaderSelPaint.setStyle(Paint.Style.FILL);
		        
		        borderHeaderPaint = new Paint();
		        borderHeaderPaint.setColor(BORDER_COLOR_HDR);
		        borderHeaderPaint.setStyle(Paint.Style.STROKE);
		        borderHeaderPaint.setStrokeWidth(1);
		        
		        HourTextPaint = new Paint();
		        HourTextPaint.setColor(HOUR_TEXT_COLOR);
		        HourTextPaint.setAntiAlias(true);
		        HourTextPaint.setTextSize(zoomedTextSize);
		        
		        DayTextPaint = new Paint();
		        DayTextPaint.setColor(DAY_TEXT_COLOR);
		        DayTextPaint.setAntiAlias(true);
		        DayTextPaint.setTextSize(zoomedTextSize);
		     
		        userRowPaint = new Paint();
		        userRowPaint.setColor(USER_BG_COLOR);
		        userRowPaint.setStyle(Paint.Style.FILL);
		        
		        userBorderPaint = new Paint();
		        userBorderPaint.setColor(USER_BORDER_COLOR);
		        userBorderPaint.setStyle(Paint.Style.STROKE);
		        userBorderPaint.setStrokeWidth(1);
		        
		        userBorderPaintThick = new Paint();
		        userBorderPaintThick.setColor(USER_THICKBORDER_COLOR);
		        userBorderPaintThick.setStyle(Paint.Style.STROKE);
		        userBorderPaintThick.setStrokeWidth(2);
		        
		        UserTextPaint = new Paint();
		        UserTextPaint.setColor(USER_TEXT_COLOR);
		        UserTextPaint.setAntiAlias(true);
		        UserTextPaint.setTextSize(zoomedTextSize);
		     
		
	  	}
	  
	  public boolean onTouchEvent(MotionEvent evt) {
		    // Forwards to the detector owned by Availability, so taps and scrolls on the grid
		    // reach that activity's listener.
		    return (mGestureDetector != null)
	      ? mGestureDetector.onTouchEvent(evt)
	      : false;
	 }  
	  
	 @Override
	  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    setMeasuredDimension(measureWidth(widthMeasureSpec),
	                         measureHeight(heightMeasureSpec));
	    
	  }

	  protected int measureWidth(int measureSpec) {
	    int result = 10;
	    int specMode = MeasureSpec.getMode(measureSpec);
	    int specSize = MeasureSpec.getSize(measureSpec);

	     // The natural width is the whole span, e.g. 14 × 1440 = 20160 px at base zoom; EXACTLY
	     // replaces it and AT_MOST caps it.
	     result = DayWidth * nDays;

	    if (specMode == MeasureSpec.EXACTLY) {
	      result = specSize;
	    } else if (specMode == MeasureSpec.AT_MOST) {
	      result = Math.min(result, specSize);
	    }
	      return result;
	  }
	  
	 
	 protected int measureHeight(int measureSpec) {
		    int result = 10;
		    int specMode = MeasureSpec.getMode(measureSpec);
		    int specSize = MeasureSpec.getSize(measureSpec);

		     // Header plus one row per user plus the legend; at base zoom with three users that is
		     // 40 + 120 + 5 + 20 = 185.
		     result = HeaderHeight + (mFBData.size() * UserHeight) + LEGEND_MARGIN + LegendHeight;

		    if (specMode == MeasureSpec.EXACTLY) {
		      result = specSize;
		    } else if (specMode == MeasureSpec.AT_MOST) {
		      result = Math.min(result, specSize);
		    }
		      return result;
		  }
	 
	  @Override
	  protected void onDraw(Canvas canvas) {
	    super.onDraw(canvas);
	    
	    Paint paint = new Paint();  
	    
	    paint.setColor(BG_COLOR);
	    canvas.drawRect(0, 0, getWidth(), mHeight, paint);

	    Calendar cal = Calendar.getInstance();
	    cal.setTime(mStartDate);
	    
	    // drawDay returns the x where the next day starts, or the sentinel -1000000 once a day
	    // starts past the right edge, which ends the loop.
	    int nextX = 0 - mScrollX;
	    for (int i = 0; i < nDays; i++)
	    {
	    	nextX = drawDay(canvas, cal, nextX);
	    	if (nextX == -1000000) break;
	    	
	    	cal.add(Calendar.DATE, 1);
	    }
	    	
	    int nextY = 0 + HeaderHeight;
	    cal.setTime(mStartDate);
	    for (int i = 0; i < mFBData.size(); i++)
	    {
	    	// Reset for each user because drawUser moves the calendar forward one day per column
	    	// it handles.
	    	cal.setTime(mStartDate);
	    	drawUser(canvas, cal, mFBData.get(i), nextY);
	    	nextY += UserHeight;
	    }
	    
	   drawLegends(canvas, nextY);
	  }

	  private void drawLegends(Canvas canvas, int nextY) {
		  
		  // The width is split into five equal legend slots for codes 0 to 4, each with a swatch
		  // 10 px wide.
		  int wd = (getWidth() / 5);
		  int currX = 0;
		  nextY += LEGEND_MARGIN;
		  final float cornerSize = 3;
		  Paint paint = new Paint();
		  
		  paint.setAntiAlias(true);
		  for (int i = 0; i < 5; i++)
		  {
			  
			  paint.setColor(FreeBusyData.getColorForCode(i));
			  
			  RectF r = new RectF(currX, nextY, currX + 10, LegendHeight + nextY);
			  canvas.drawRoundRect(r, cornerSize, cornerSize, paint );
			  
			  
			  
			  canvas.drawText(FreeBusyData.getNameForCode(i), currX + 10 + this.TEXT_LEFT_OFFSET, LegendHeight+nextY-TEXT_BOT_OFFSET, UserTextPaint);
			  currX += wd;
		  }
		
	}

	private void drawUser(Canvas canvas, Calendar cal,	FreeBusyData userData, int nextY)
	{
		int nextX = 0 - mScrollX;
		for (int i = 0; i < nDays; i++)
	    {
	    	nextX = drawUserDay(canvas, cal, userData, nextX, nextY);
	    	if (nextX == -1000000) break;
	    	
	    	cal.add(Calendar.DATE, 1);
	    }
  
	    	
	}
	
	private int drawUserDay(Canvas canvas, Calendar cal, FreeBusyData userData,	int nextX, int nextY)   /// returns next X
	{
		Calendar tCal = (Calendar)cal.clone();
		
		
		
		// A day ending left of x = 0 is skipped but still advances x; a day starting past the
		// right edge returns the stop sentinel.
		int offset = 0 - DayWidth;	
		if (nextX < offset )
		{
			return nextX + DayWidth;
		}
		
		if (nextX > getWidth())
		{
			return -1000000;
		}
		
		int LEFT_OFFSET = 0;
		int topY = nextY;
		int lineY = topY + (UserHeight / 2);
		int botY = topY + UserHeight;
		
		// The top half of the row holds the label; the cells fill the bottom half, from lineY to
		// botY.
		canvas.drawRect(nextX, topY + 1, nextX + DayWidth, topY + UserHeight, userRowPaint);
		canvas.drawLine(nextX, topY+1, nextX + DayWidth, topY + 1, userBorderPaintThick);
		
		int LEFT_OFFSET_TEXT = 0;
		
		// Drawn at a fixed x, not relative to nextX, so the address stays at the left edge while
		// the grid scrolls.
		canvas.drawText(userData.getLabel(), LEFT_OFFSET_TEXT + TEXT_LEFT_OFFSET, nextY + (UserHeight / 2) - TEXT_BOT_OFFSET, UserTextPaint);
		int x = nextX + LEFT_OFFSET;
		Paint p = new Paint(); 
		for (int i = 0; i < 48; i++)
		{
			if (x > getWidth()) 
			{
	    		break;
			}
			int code = userData.getBlockColor(tCal);
			// Selected slots are recoloured: slots with a block colour become cyan, and empty
			// slots (code -1) get FB_COLOR_SELECTED.
			if ((tCal.getTimeInMillis() >= mSelectedDateStart) &&
				(tCal.getTimeInMillis() <= mSelectedDateEnd))
			{
				if (code != -1)
				{
					code = Color.CYAN;
				}
				else
				{
					code = FreeBusyData.FB_COLOR_SELECTED;
				}
			}
			
			if (code != -1)
			{
				p.setColor(code);
				canvas.drawRect(x,lineY,x + (DayWidth / 48),botY,p);
				
			}
			canvas.drawLine(x,lineY,x, botY, userBorderPaint);		/// half hour tick
			
			// Even slots start on the hour and get the thicker tick.
			if (i % 2 == 0)			
				canvas.drawLine(x, lineY, x, botY, userBorderPaintThick);
			
			x += DayWidth / 48;
			
			// tCal is a clone, so cal stays at the start of the day for the caller, which adds one
			// day.
			tCal.add(Calendar.MINUTE, 30);
		}
		canvas.drawRect(nextX, lineY, nextX + DayWidth, topY + UserHeight, userBorderPaint);
		
		
		return nextX + DayWidth;
		
	}
	

private int drawDay(Canvas canvas, Calendar cal, int nextX) {
		
		Calendar tCal = (Calendar)cal.clone();
		
		DateFormat df2 = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
		DateFormat dfDay = SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG);
		
		int offset = 0 - DayWidth;	
		if (nextX < offset )
		{
			return nextX + DayWidth;
		}
		
		if (nextX > getWidth())
		{
			return -1000000;
		}
		
		int LEFT_OFFSET = 0;
		int bottomY = HeaderHeight;
		int lineY = HeaderHeight / 2;
		
		canvas.drawRect(nextX, 0, nextX + DayWidth, HeaderHeight, dayHeaderPaint);
		canvas.drawRect(nextX, 0, nextX + DayWidth, HeaderHeight, borderHeaderPaint);
		
		int LEFT_OFFSET_TEXT = 0;
		canvas.drawRect(nextX, 0, nextX + DayWidth, lineY, borderHeaderPaint);
		
		int minCellWidth = DayWidth / 48;
		// When a day is partly scrolled off the left edge, its label is pinned at the left edge
		// while more than three columns are still visible. At 30 px cells that means nextX is
		// between -1350 and 0; past that point the label is not drawn.
		if (nextX < 0 && nextX > (0 - (minCellWidth * 45)))
		{
			canvas.drawText(dfDay.format(cal.getTime()), LEFT_OFFSET_TEXT + TEXT_LEFT_OFFSET, lineY - TEXT_BOT_OFFSET, DayTextPaint);
		}
		else if (nextX >= 0)
		{
			canvas.drawText(dfDay.format(cal.getTime()), LEFT_OFFSET_TEXT + nextX + TEXT_LEFT_OFFSET, lineY - TEXT_BOT_OFFSET, DayTextPaint);
		}
		
		// A separate clone, so tCal is still at the start of the day for the hour-label loop
		// below.
		Calendar tCalendar = (Calendar)tCal.clone();
		int x = nextX + LEFT_OFFSET;
		for (int i = 0; i < 48; i++)
		{
			if (x > getWidth()) 
			{
	    		break;
			}
			if ((tCalendar.getTimeInMillis() >= mSelectedDateStart) &&
				(tCalendar.getTimeInMillis() <= mSelectedDateEnd))
				{
					// Selected slots are marked in the lower half of the header, under the hour
					// labels.
					canvas.drawRect(x,HeaderHeight / 2,x + (DayWidth / 48),HeaderHeight, dayHeaderSelPaint);
				}
			
			x += DayWidth / 48;
			
			tCalendar.add(Calendar.MINUTE, 30);
		}
	    
		x = nextX + LEFT_OFFSET;
		for (int i = 0; i < 48; i++)
		{
			if (x > getWidth()) 
			{
	    		break;
			}
			if (i % 2 == 0)
			{
				// Every other slot, i.e. on each hour, gets a tick and a short-format time label.
				canvas.drawLine(x+1,lineY,x+1, HeaderHeight, borderHeaderPaint);		/// hour tick
				canvas.drawText(df2.format(tCal.getTime()),x + TEXT_LEFT_OFFSET,bottomY - TEXT_BOT_OFFSET, HourTextPaint);
			}
			x += DayWidth / 48;
			
			tCal.add(Calendar.MINUTE, 30);
		}
		
		
		
		return nextX + DayWidth;
		
	}	

	public void updateFreeBusyData( ArrayList<FreeBusyData> FBdata, int scrollX, int scrollY, int days, Date startDate)
	{
		// Stores the caller's list reference and only redraws; the scroll arguments are not read
		// here.
		this.mFBData = FBdata;
		nDays = days;
		mStartDate = startDate;
		invalidate();
	}
	
	public void scrollX(int x)
	{
		this.mScrollX = x;
		invalidate();
	}
	
	public boolean setTap(int x, int y)
	{
		///from half hour offset: x/halfhourwidth;
		boolean rc = false;
		// Passes for any tap above the bottom of the last row, header included; taps on the legend
		// fall to the else branch and clear the selection.
		if ((y - HeaderHeight) < (mFBData.size() * UserHeight))
		{
			// The column counts half-hours from mStartDate: with 30 px cells, x = 95 gives column
			// 3, which is start + 90 minutes.
			int col = x / (DayWidth / 48);
		
			Calendar cal = Calendar.getInstance();
			cal.setTime(this.mStartDate);
			cal.add(Calendar.MINUTE, (col * 30));
			// Tapping either end of the selection clears it, and the method returns false.
			if ((cal.getTimeInMillis() == mSelectedDateStart) || (cal.getTimeInMillis() == mSelectedDateEnd))
			{
				mSelectedDateEnd = 0;
				mSelectedDateStart = 0;
			}
			else
			{
				// If a selection exists and the tap falls after it starts, the tap becomes the new
				// end, which can grow or shrink the range. Example: with 10:00–11:00 selected, a
				// tap at 10:30 sets the end to 10:30. A tap before the start moves the start
				// instead, e.g. 9:00.
				if ((mSelectedDateEnd > 0) && 
					((cal.getTimeInMillis() > mSelectedDateEnd) ||
					(cal.getTimeInMillis() > mSelectedDateStart)))
				{
					mSelectedDateEnd = cal.getTimeInMillis();
				}
				else
					if ((mSelectedDateStart > 0) && 
					((cal.getTimeInMillis() < mSelectedDateStart) ||
				    (cal.getTimeInMillis() < mSelectedDateEnd)))
					{
						mSelectedDateStart = cal.getTimeInMillis();
					}
					
				// With nothing selected, both ends are 0, so the first tap selects just that
				// single slot.
				if ((mSelectedDateEnd == 0) || (mSelectedDateStart == 0))
					mSelectedDateEnd = mSelectedDateStart = cal.getTimeInMillis();
				
				rc = true;
			}
		}
		else
		{
			// Taps below the rows clear the selection.
			mSelectedDateStart = 0;
			mSelectedDateEnd = 0;
		}
		
		invalidate();
		return rc;
		
	}
	public long getStartTime() {
		
		return mSelectedDateStart;
	}

	public long getEndTime() {
		// Adds 1,800,000 ms so callers get the end of the last slot; a last slot starting at 10:30
		// gives 11:00.
		return mSelectedDateEnd + 30 * 60 * 1000;
	}

	public void setTimes(long startTime, long endTime) 
	{   		
		// Rounds down to a multiple of 30 minutes counted from the epoch. The end time is also
		// moved back one slot, so an end of 11:10 is stored as 10:30, and getEndTime returns
		// 11:00.
		mSelectedDateStart = startTime - (startTime % (30 * 60 * 1000));
		mSelectedDateEnd = endTime - (endTime % (30 * 60 * 1000)) - 30 * 60 * 1000;  /// one interval
		
	}
}
