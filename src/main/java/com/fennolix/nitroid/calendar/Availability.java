/*
 * Shows a grid of free/busy time for a list of addresses over fourteen days and returns the time
 * range the user picks. onResume reads the intent extras and builds one placeholder FreeBusyData
 * row per address. It then puts a new FreeBusyView inside the ScrollView and starts fetchFreeBusy.
 * That method calls getFBInfo on a background thread and, on success, posts a redraw to the UI
 * thread with the fetched rows. mFBdata is shared by both threads: it is only ever replaced as a
 * whole, under synchronized(this). Horizontal scrolling goes through the gesture callbacks and
 * mScrollX, vertical scrolling through the ScrollView, and taps set the selection that Apply
 * returns.
 */
package com.fennolix.nitroid.calendar;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ScrollView;

import com.fennolix.nitroid.BaseActivity;
import com.fennolix.nitroid.R;
import com.fennolix.nitroid.helpers.FreeBusyData;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;
import java.util.Date;

public class Availability extends BaseActivity
                          implements GestureDetector.OnGestureListener {
	
	/**
	 * Number of days in the grid; it sets the end date, the width the view is told to draw and the
	 * span asked of the service provider.
	 */
	private static final int NUMDAYS = 14;  
	
	protected GestureDetector   mGestureDetector=null;	
	ScrollView mFBScrollview = null;
	FreeBusyView mFBView = null;
	Date mStartTime = null;
	Date mEndTime = null;
	int mInterval = 30;
	/**
	 * Replaced as a whole rather than changed in place, so the fetch thread can compare references
	 * to detect a newer list.
	 */
	volatile ArrayList<FreeBusyData> mFBdata = new ArrayList<FreeBusyData>();
	/**
	 * Horizontal pixel offset of the grid, kept at zero or above by onScroll; the view draws
	 * itself shifted by it.
	 */
	int mScrollX = 0;
	int mScrollY = 0;
	
	ProgressDialog refreshProgress = null;
	
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        try
	        {
	        	// Must run before the content view is set; any exception is swallowed and the
	        	// activity carries on with its default window.
	        	requestWindowFeature(Window.FEATURE_NO_TITLE);
	        }
	        catch (Exception e)
	        {
	    	
	        }
	        // The activity is the listener, and the same detector is handed to FreeBusyView, so
	        // touches on either one reach the callbacks below.
	        mGestureDetector = new GestureDetector(this);	    
	        
	        StoopidHelpers.setContentViewWithCatch(this, R.layout.view_freebusy);
	        
	        mFBScrollview = (ScrollView)findViewById(R.id.viewScroll);
	
	        Button bapply = (Button)findViewById(R.id.btnApply);
	        // Stays disabled until a tap in onSingleTapUp reports a new selection.
	        bapply.setEnabled(false);
	        bapply.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	Intent data = new Intent();
	            	data.putExtra("windroid.extra.START_TIME", mFBView.getStartTime());
	            	// getEndTime adds one half-hour to the stored last slot, so this is the end of
	            	// the last selected slot.
	            	data.putExtra("windroid.extra.END_TIME", mFBView.getEndTime());
					setResult(RESULT_OK, data);
					finish();
	            }
	        });
	        
	        
	        Button bcancel = (Button)findViewById(R.id.btnCancel);
	        bcancel.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	setResult(RESULT_CANCELED);
	            	finish();
	            }
	        });

	                
	        
	 }

	    @Override
		public void onResume()
		{
	    	super.onResume();
	    	
	    	ArrayList<FreeBusyData> rows = new ArrayList<FreeBusyData>();
	    	
	    	long startTime = 0;
	    	long endTime = 0;
	    	Intent data = getIntent();
	        if (data != null)
	        {
	        	String emails = data.getStringExtra("windroid.extra.FREEBUSY_EMAILS");
	        	long freeBusyStart = data.getLongExtra("windroid.extra.FREEBUSY_START_TIME", 0);
	        	startTime = data.getLongExtra("windroid.extra.START_TIME", 0);
	        	endTime = data.getLongExtra("windroid.extra.END_TIME", 0);
	        
	        	// Defaults to today's date; a positive FREEBUSY_START_TIME extra replaces it with
	        	// the morning of that day.
	        	mStartTime = StoopidHelpers.getTodayDateOnly();
	        	if (freeBusyStart > 0)
	        	{
	        		mStartTime = new Date(StoopidHelpers.getMorningTime(freeBusyStart));
	        	}
	          
	          	// Computed in int arithmetic: 14 × 86,400,000 = 1,209,600,000 ms fits, but a
	          	// NUMDAYS of 25 or more would exceed the int range.
	          	mEndTime = new Date(mStartTime.getTime() + NUMDAYS * 60 * 60 * 24 * 1000);
	          
	          	if (!StoopidHelpers.isNullOrEmpty(emails))
	          	{
	            	// Each ';'-separated entry becomes one placeholder row; String.split drops
	            	// trailing empty entries.
	            	String splat[] = emails.split(";");
	            	for (int i = 0; i < splat.length; i++)
	            	{
	            		rows.add(new FreeBusyData(splat[i], mStartTime, mEndTime, mInterval));
	            	}
	         	}
	        }
	        
	        
	        // Done under the same lock getFBInfo uses, so a fetch started for an older list cannot
	        // overwrite this one.
	        synchronized (this)
	        {
	        	mFBdata = rows;
	        }
	        // A new view is built on every resume, so any earlier selection is lost; setTimes
	        // below re-applies the selection from the intent, if any.
	        mFBView = new FreeBusyView(this, mGestureDetector);
	        mFBScrollview.removeAllViews();
	        mFBScrollview.addView(mFBView);
	        // Both extras must be positive before a preselection is drawn.
	        if (startTime > 0 && endTime > 0)
	        {
	        	mFBView.setTimes(startTime, endTime);
	        }
	        mScrollX = 0;
	        mScrollY = 0;
	        mFBScrollview.scrollTo(0,0);
	        mFBView.updateFreeBusyData( mFBdata, mScrollX, mScrollY, NUMDAYS, mStartTime);

	        fetchFreeBusy();
		}

	    @Override
		public void onPause()
		{
	    	super.onPause();
	    	
		}

	    
	    @Override 
	    public boolean dispatchTouchEvent(MotionEvent me)
	    {
	      return super.dispatchTouchEvent(me);
	    }
	    
	    @Override
	    public boolean onTouchEvent(MotionEvent me)
	    {
	        // Pass event on to gesture detector
	     return  mGestureDetector.onTouchEvent( me );                  
	    }

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}
	
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			return false;
		}
	
		public void onLongPress(MotionEvent e) {
		}
  
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// distanceX is positive when the finger moves left, so the offset grows; the clamp
			// stops scrolling before the start date.
			mScrollX = (int)Math.max(mScrollX + distanceX, 0);
			mFBView.scrollX(mScrollX);
			return true;
		}
  
		public void onShowPress(MotionEvent e) {
		}

		public boolean onSingleTapUp(MotionEvent e) {
			
			// Turns the tap into grid coordinates: horizontal from this activity's own offset,
			// vertical from the ScrollView's offset.
			int x = (int)e.getX() + mScrollX;
			int y = (int)e.getY() + mFBScrollview.getScrollY();
			Button bapply = (Button)findViewById(R.id.btnApply);
			// setTap returns false when the tap cleared the selection, which disables Apply again.
			bapply.setEnabled(mFBView.setTap(x,y));
			return true;
		}
		
		protected void updateView(boolean bRefresh)
		{
			
		}
		 protected void fetchFreeBusy()
	        {
	     	
	     		// Created on the calling UI thread, so the runnables posted to it run there.
	     		final Handler uiThreadCallback = new Handler();
	        final Runnable doneInUIThread = new Runnable() {
	            public void run() 
	            {
	            	mScrollX = 0;
	          	  mScrollY = 0;
	          	  
	          	  mFBScrollview.scrollTo(0,0);
	          	  // Reads mFBdata when it runs, by which time getFBInfo has swapped in the fetched
	          	  // list.
	          	  mFBView.updateFreeBusyData(  mFBdata, mScrollX, mScrollY, NUMDAYS, mStartTime);
	                
	            }
	        }; 
	        
	 
	            final Runnable rollback = new Runnable() {
	                public void run() {
	                

	                
	                }
	            
	        };
		        
	        final Thread fetchThread = new Thread() {
	            @Override
	            public void run() {
	                try {
	                	
	                	// Exceptions are swallowed, so a failed fetch leaves the placeholder rows
	                	// on screen.
	                	boolean ok = getFBInfo();
	                	
	                    if (ok) 
	                    {
	                        uiThreadCallback.post(doneInUIThread);
	                    }
	                } catch (Exception ex) {
	                    
	                }
	                if (refreshProgress != null)
						refreshProgress.dismiss();
	            }
	            
	        };                
	     
	        
	        	fetchThread.start();

	        
	        }	

		 /**
		  * Takes a snapshot of the current list, asks the provider for those addresses over
		  * NUMDAYS days in 30-minute slots, and accepts the result only if it has one entry per
		  * requested row. Returns true only when the list was swapped.
		  */
		 private boolean getFBInfo()
	        {
	        	
	        	BaseServiceProvider serviceProvider = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
	        	ArrayList<FreeBusyData> requested = mFBdata;
	        	ArrayList<String> emailID = new ArrayList<String>();
	        	for (int i = 0; i < requested.size(); i++)
	        	{
	        		emailID.add(requested.get(i).mSMTP);
	        	}
	        	ArrayList<FreeBusyData>freeBusy = serviceProvider.getFreeBusyInfo(emailID, mStartTime, NUMDAYS, 30);  
	        	
	        	if ((freeBusy != null) && (freeBusy.size() == requested.size()))
	        	{
	        		synchronized (this)
	        		{
	        			// Identity check: if onResume installed a new list during the fetch, this
	        			// result is stale and is dropped.
	        			if (mFBdata == requested)
	        			{
	        				mFBdata = freeBusy;
	        				return true;
	        			}
	        		}
	        	}
	        	return false;
				
	        	
	        }	        
}
