/*
 * Base calendar view that hands its touch events to a GestureDetector given at construction. Each
 * navigation method reports false, so the key handler in CalendarViewBase falls back to default
 * dispatch, and getSelectedTime returns the current time.
 */
package com.fennolix.nitroid.calendar;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.Date;

public class FlippableView extends View
{
	public int mWidth = 100;
	protected int mHeight = 500;
	protected GestureDetector mGestureDetector = null;

	public FlippableView(Context context, GestureDetector gd)
	{
		super(context);
		mGestureDetector = gd;
	}

	@Override
	public boolean onTouchEvent(MotionEvent evt)
	{
		// Without a detector, touches are left unhandled.
		if (mGestureDetector != null)
			return mGestureDetector.onTouchEvent(evt);
		
		return false;
	}
	
	public int getScrollPosition()
	{
		return 0;
	}
	
	public void onShowPress(MotionEvent e)
	{
		
	}
	
	public boolean DrillDownOnNextTap()
	{
		return false;
	}
	
	public boolean focusNextEvent()
	{
		return false;
	}
	
	public boolean focusPrevEvent()
	{
		return false;
	}
	
	public boolean focusNextColumnEvent()
	{
		return false;
	}
	
	public boolean focusPrevColumnEvent()
	{
		return false;
	}
	
	public boolean selectCell()
	{
		return false;
	}
	
	public Date getSelectedTime()
	{
		return new Date();
	}

}
