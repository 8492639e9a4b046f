/*
 * Draws a 6×7 month grid of day cells, each with a strip of 24 hour marks showing which hours have
 * events, and lets the user move a selection around it. The constructor precomputes the per-hour
 * busy flags for all 42 cells from the event list, and drawBlocks reads them when painting. Two
 * indexes into the grid are shared by drawing and navigation: mSelectedDay, the committed
 * selection, and nTempSelDay, a temporary highlight set by a press or a focus move. selectCell
 * turns the highlighted cell into a date and hands it to the parent calendar.
 */
package com.fennolix.nitroid.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.fennolix.data.appobjects.Event;
import com.fennolix.nitroid.helpers.StoopidHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MonthView extends DayView {

	/**
	 * Cell index 0–41 of the temporary highlight, or -1 for none; while it is set, drawing shows
	 * it instead of mSelectedDay.
	 */
	int nTempSelDay = -1;
	int mNonMonthColor = Color.BLACK;
	int mMonthColor = Color.WHITE;
	int mtodayColor = Color.LTGRAY;
	int mseldayColor = Color.argb(128, 255, 215, 0);
	int mEventColor = Color.rgb(0, 136, 0);
 	ScrollView vwParent = null;
 	int [] mGradColors = new int[] { Color.argb(96, 128, 128, 128), Color.argb(00, 128, 128, 128) };
	int [] mGrad2Colors = new int[] { Color.argb(200, 127, 127, 127), Color.argb(200, 255, 255, 255) };
	
 	/**
 	 * One 24-entry busy array per grid cell, indexed the same way as cells (row*7 + column).
 	 */
 	ArrayList<boolean[]> mDayPops = new ArrayList<boolean[]>();
 	 	
	public MonthView(Context context, SliderViewBase parentCalendarView, GestureDetector gd,
		ArrayList<Event> monthEvents, Date startDate, int nDays, int currDay, ScrollView parentView) {

		super(context, parentCalendarView, gd, monthEvents, startDate, nDays, currDay);
		vwParent = parentView;
		// Starting height only; onDraw replaces it with the parent scroll view's height.
		mHeight = 20;
		nTempSelDay = -1;
		initializeEventList(monthEvents);
	}

	/**
	 * Walks the 42 days from mStartDate and, for each day, consumes events from mEvents in list
	 * order, so it expects events sorted by start time. lastoffs remembers the last event
	 * examined, so each day resumes where the previous day stopped.
	 */
	private void initializeEventList(ArrayList<Event> monthEvents)
	{
		Calendar tcal = Calendar.getInstance();
		Calendar cal = Calendar.getInstance();
		cal.setTime(mStartDate);
		
		int lastoffs = -1;
		mDayPops = new ArrayList<boolean[]>();
		
		// 42 cells fill the 6 rows × 7 columns that drawBlocks paints.
		for (int i=0;i<42;i++)
		{
			boolean [] bbusy = new boolean[24];
			for (int h=0; h<24; h++) { bbusy[h] = false; }
			mDayPops.add(bbusy);
							
			for (int day=lastoffs+1; (mEvents != null) && day<mEvents.size(); day++)
			{
				Event evt = mEvents.get(day);
				// Stops at the first event that starts on a later day; it is left for a later
				// cell.
				if(StoopidHelpers.getNextDayMorningTime(evt.StartDateTime.getTime()) > StoopidHelpers.getNextDayMorningTime(cal.getTimeInMillis())) { break; }
				cal.getTime();
				if(StoopidHelpers.getMorningTime(evt.StartDateTime.getTime()) == StoopidHelpers.getMorningTime(cal.getTimeInMillis()))
				{
					tcal.setTime(evt.StartDateTime);
					int starthour = tcal.get(Calendar.HOUR_OF_DAY);
					tcal.setTime(evt.EndDateTime);
					int endhour = tcal.get(Calendar.HOUR_OF_DAY);
					
					// Marks every hour from the start hour through the end hour inclusive: an
					// event from 9:30 to 11:15 marks hours 9, 10 and 11. If the end hour is below
					// the start hour, no hour is marked.
					for (int hr=starthour; (hr <= endhour) & (hr < 24); hr++) 
					{
						bbusy[hr] = true;
					}	
				}
				// Advances past every event looked at, matched or not, so events dated before the
				// current cell are skipped for good.
				lastoffs = day;
			}
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}		
	}
	
	
  @Override  
  protected int measureHeight(int measureSpec) {  
    // With an UNSPECIFIED spec the view asks for mHeight as it stands.
    int result = mHeight;  
    int specMode = View.MeasureSpec.getMode(measureSpec);  
    int specSize = View.MeasureSpec.getSize(measureSpec);  
    if (specMode == View.MeasureSpec.EXACTLY) { result = specSize; }   
    else if (specMode == View.MeasureSpec.AT_MOST) { result = Math.min(result, specSize); }  
    return result;  
  }  

  
	@Override	
	protected void onDraw(Canvas canvas) {

		// When the parent's height has changed, the view adopts it, re-attaches itself and asks
		// for a new layout and redraw instead of painting in this pass. The next pass, with the
		// heights equal, paints the grid.
		if(mHeight != vwParent.getHeight())
		{
			mHeight = vwParent.getHeight();
    		vwParent.removeAllViews();
    		vwParent.addView(this);
    		vwParent.requestLayout();
			invalidate();
		}
		else
		{
			Paint pnt = new Paint();
			pnt.setColor(mBackColor);
			canvas.drawRect(0,0, getWidth(), vwParent.getHeight(), pnt);
			drawBlocks(canvas, getWidth(), vwParent.getHeight());
		}
 	}
	
	
	/**
	 * Cells fill the view. The width and height remainders go to the last column and last row, so
	 * the grid reaches the edges. For example, a width of 480 gives columns of 68 px and a
	 * remainder of 4, so the seventh column is 72 px wide.
	 */
	private void drawBlocks(Canvas canvas, int width, int height)
	{
		Calendar today = Calendar.getInstance();
		today.get(Calendar.DAY_OF_MONTH);
		Calendar currcal = Calendar.getInstance();
		currcal.setTime(mStartDate);
		// The month of the selected cell decides which cells count as in-month; cells of other
		// months get the non-month colour and no gradients or hour strip.
		currcal.add(Calendar.DAY_OF_MONTH, mSelectedDay);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(mStartDate);
		
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, mGradColors);
		gd.setShape(GradientDrawable.RECTANGLE);
		gd.setCornerRadius(3f);
		
		GradientDrawable gd2 = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, mGrad2Colors);
		gd2.setShape(GradientDrawable.RECTANGLE);
		gd2.setCornerRadius(3f);
			
		final int colwidth = (width)/7;
		final int rowheight = (height)/6;
		final int colremainder = width % 7;
		final int rowremainder = height % 6;
		
		int currx = 0; int curry = 0;
		
		Paint txtpnt = new Paint();
		txtpnt.setColor(Color.DKGRAY);
		txtpnt.setAntiAlias(true);
		txtpnt.setTextAlign(Paint.Align.LEFT);
		Typeface tf = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
		txtpnt.setTypeface(tf);
		txtpnt.setTextSize(16);
		
		Paint busypaint = new Paint();
		busypaint.setColor(mEventColor);

		Paint todaypnt = new Paint();
		todaypnt.setColor(mtodayColor);
		Paint seldaypnt = new Paint();
		seldaypnt.setColor(mseldayColor);
		
		Paint outpnt = new Paint();
		outpnt.setColor(mNonMonthColor);

		Paint inpnt = new Paint();
		inpnt.setColor(mMonthColor);
		
		RectF rct = new RectF();
		
		for (int y=0; y<6; y++)
		{
			for (int x=0; x<7; x++)
			{
			    GradientDrawable drawgd = null;
			    GradientDrawable drawgd2 = null;
				// Later checks override earlier ones: month colour, then today, then the committed
				// selection (only while no temporary highlight exists), then the temporary
				// highlight.
				Paint pnt = inpnt;
				
				if(cal2.get(Calendar.MONTH) != currcal.get(Calendar.MONTH))
				{
					pnt = outpnt;
				}
				else
				{
					drawgd = gd;
					drawgd2 = gd2;
				}
				
				int xdiff = 0;
				if(x==6) { xdiff+= colremainder; }

				int ydiff = 0;
				if(y==5) { ydiff+= rowremainder; }
				
				rct.set(currx, curry, currx + colwidth + xdiff - 1, curry + rowheight + ydiff - 1);
				// Today is matched on year, month and day of month.
				if((cal2.get(Calendar.YEAR) == today.get(Calendar.YEAR)) && (cal2.get(Calendar.MONTH) == today.get(Calendar.MONTH)) && (cal2.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)))
				{
					pnt = todaypnt;
				}
				
				if((((y*7) + x) == mSelectedDay) && (nTempSelDay == -1))
				{
					pnt = seldaypnt;
				}
				
				if(((y*7) + x) == nTempSelDay)
				{
					pnt = seldaypnt;
				}

				canvas.drawRoundRect(rct, 3f, 3f, pnt);
				canvas.drawText("" + cal2.get(Calendar.DAY_OF_MONTH), currx + 5, rct.top + 20, txtpnt);
				
				if(drawgd != null)
				{
					// The first gradient shades the lower half of the cell. The second is a 10
					// px-high bar 5 px above the cell bottom, and the hour marks are drawn inside
					// it.
					drawgd.setBounds(currx + 2, (rowheight/2) + curry + ydiff - 1 - 2, currx + colwidth + xdiff - 1 - 2, curry + rowheight + ydiff - 1 - 2);
					drawgd.draw(canvas);

					drawgd2.setBounds(currx + 5, curry + rowheight + ydiff - 1 - 2 - 15, currx + colwidth + xdiff - 1 - 2 - 5, curry + rowheight + ydiff - 1 - 2 - 5);
					drawgd2.draw(canvas);
					
					int topy = curry + rowheight + ydiff - 1 - 2 - 15 + 1;
					int boty = curry + rowheight + ydiff - 1 - 2 - 5 - 1;
					int topx = currx + 5 + 3;
					
					// Pixels per hour mark, rounded down: a 68 px column gives (68-10)/24 = 2, so
					// each busy hour is two 1-px lines. Columns narrower than 34 px give 0, and no
					// marks are drawn.
					final int lnwd = (colwidth - 4 - 6)/24;
					boolean[] pops = mDayPops.get((y*7) + x);

					if(pops != null)
					{
					
					for (int i=0; i<pops.length; i++)
					{
						if(pops[i] == true)
						{
							for (int l=0;l<lnwd;l++) 
							{
								canvas.drawLine(topx + l, topy, topx + l, boty, busypaint);
							}
						}
						// Advances even for free hours, so each mark sits at its hour's fixed
						// position.
						topx += lnwd;
					}
					}
					
				}
				
				currx += colwidth;
				cal2.add(Calendar.DAY_OF_MONTH, 1);
			}
			
			currx  = 0; curry += rowheight;
		}

	}

	
	
	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		
		// Any touch drops the temporary highlight before normal gesture handling.
		nTempSelDay = -1;
		return super.onTouchEvent(evt);
		
	}

	
	
	/**
	 * Maps the press position to a cell and highlights it. The column is clamped to 6 because the
	 * last column is widened by the remainder: x=475 in a 480 px view gives 475/68 = 6. Rows past
	 * the sixth give indexes of 42 or more and are ignored.
	 */
	public void onShowPress(MotionEvent e) {

		int x = (int) e.getX();
		int y = (int) e.getY();
		
		int colwidth = (getWidth())/7;
		int rowheight = vwParent.getHeight()/6;
		
			int col = Math.min(x/colwidth, 6);
			int row = (y/rowheight);

			int nNewDay = (row * 7) + col;
			if((nNewDay >= 0) && (nNewDay < 42))
			{
				nTempSelDay = nNewDay;
				invalidate();
			}
	}
	

	@Override
	public boolean focusNextEvent() {

		if(nTempSelDay == -1) { nTempSelDay = mSelectedDay; }
		
		boolean moved = false;
		
		if((nTempSelDay + 7) < 42)
		{
			nTempSelDay += 7;
			invalidate();
			moved = true;
		}
		
		return moved;
	}


	/**
	 * Moves the highlight one row up; on the first row it returns false.
	 */
	public boolean focusPrevEvent() {
 
		if(nTempSelDay == -1) { nTempSelDay = mSelectedDay; }
		
		boolean moved = false;
		
		if((nTempSelDay - 7) >= 0)
		{
			nTempSelDay -= 7;
			invalidate();
			moved = true;
		}
		
		return moved;
	}
	
	/**
	 * Steps one cell forward in index order, so moving right from the last column wraps to the
	 * first cell of the next row; it stops only at cell 41.
	 */
	public boolean focusNextColumnEvent() { 
		
		if(nTempSelDay == -1) { nTempSelDay = mSelectedDay; }

		boolean moved = false;
		
		if((nTempSelDay + 1) < 42)
		{
			nTempSelDay += 1;
			invalidate();
			moved = true;
		}
		
		return moved;
	};
	
	/**
	 * Steps one cell back in index order, wrapping to the previous row's last column; it stops at
	 * cell 0.
	 */
	public boolean focusPrevColumnEvent() { 

		if(nTempSelDay == -1) { nTempSelDay = mSelectedDay; }
		
		boolean moved = false;
		
		if((nTempSelDay - 1) >= 0)
		{
			nTempSelDay -= 1;
			invalidate();
			moved = true;
		}
		
		return moved;
		
	}


	@Override
	public boolean selectCell() {

		Calendar cal = Calendar.getInstance();
		cal.setTime(mStartDate);
		if(nTempSelDay >= 0)
		{ cal.add(Calendar.DAY_OF_MONTH, nTempSelDay); }
		else
		{ cal.add(Calendar.DAY_OF_MONTH, mSelectedDay); }
		
		mStartDate = cal.getTime();
		mParentCalendarView.showDay(mStartDate);
		return true; 
	}
	
	
	@Override
	public Date getSelectedTime() {
		Calendar st = Calendar.getInstance();
		st.setTime(mStartDate);
		st.add(Calendar.DAY_OF_MONTH, mSelectedDay);
		Calendar now = Calendar.getInstance();
		st.add(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
		st.add(Calendar.MINUTE, now.get(Calendar.MINUTE));
		st.add(Calendar.SECOND, 0);
		return st.getTime();
	}

}
