/*
 * An activity that hosts a calendar view inside a scroll view, with a header, an agenda list and a
 * bar showing the selected event. Horizontal drags slide the content (scrollToX) and, past a 128
 * px threshold, switch the day (endScroll). The selected event is kept in mCurrentEvent. The
 * context menu uses it to offer edit and delete, and deletion queues a server delete record before
 * removing local rows and starting a refresh.
 */
package com.fennolix.nitroid.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.Event;
import com.fennolix.nitroid.R;
import com.fennolix.nitroid.helpers.LicenseHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.Calendar;
import java.util.Date;

public class SliderViewBase extends CalendarViewBase {

	protected LinearLayout mflipperPane = null;
	LinearLayout mPaneHeader = null;
	TextView mHeader = null;
	ScrollView mFlipScrollview = null;
	ListView mAgendaListview = null;
	LinearLayout mEventBar = null;
	Event mCurrentEvent = null;
		
	@Override
    public void onCreate(Bundle SavedInstanceState) {
        super.onCreate(SavedInstanceState);
        
        // Requesting a window feature must happen before setContentView; any failure is ignored so
        // the activity still loads.
        try { requestWindowFeature(android.view.Window.FEATURE_NO_TITLE); } catch(Exception ex) { }
        setContentView(R.layout.view_flipper);
        mflipperPane = (LinearLayout)findViewById(R.id.flipperPane);
        mPaneHeader = (LinearLayout)findViewById(R.id.paneHdr);
        mEventBar = (LinearLayout)findViewById(R.id.paneEvent);
        mAgendaListview = (ListView)findViewById(R.id.lstAppointments);
        mFlipScrollview = (ScrollView)findViewById(R.id.viewScroll);
        mFlipScrollview.setVerticalFadingEdgeEnabled(false);
        mHeader = (TextView)findViewById(R.id.calHeader);
        mflipperPane.setLongClickable(true);
        // Long-clicks on the pane open the context menu built by onContextMenuRequested.
        registerForContextMenu(mflipperPane);

    }
	
	
	/**
	 * Replaces the scroll view's content with the given view. It keeps the current vertical scroll
	 * offset unless bScrollTo asks for the view's own preferred position. bReverse switches the
	 * header background to blue.
	 */
	protected void initializeView(String header, FlippableView view, boolean bScrollTo, boolean bReverse)
	{
		mHeader.setText(header);
		if(bReverse)
		{
			mHeader.setBackgroundColor(Color.BLUE);
		}
		else
		{
			mHeader.setBackgroundColor(Color.TRANSPARENT);
		}
		
		int ipos = mFlipScrollview.getScrollY();
		mFlipScrollview.removeAllViews();
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(params);
		mFlipScrollview.addView(view);
		
		if(bScrollTo)
		{
			DisplayMetrics dm = new DisplayMetrics();
	        getWindowManager().getDefaultDisplay().getMetrics(dm);
			ipos = view.getScrollPosition();
		}
		mFlipScrollview.smoothScrollTo(0, ipos);
	}
	

	/**
	 * Slides the content horizontally by x pixels during a drag. A positive x shows the previous
	 * arrow in a 128 px strip just left of the content's edge. A negative x shows the next arrow
	 * at width+x: with a 480 px holder and x=-100, the strip starts at 380.
	 */
	protected void scrollToX(int x)
	{
		LinearLayout llarrows = (LinearLayout)findViewById(R.id.lvNextDay);
		ImageView ivleft = (ImageView)findViewById(R.id.img_prev);
		ImageView ivright = (ImageView)findViewById(R.id.img_next);
		
		ivleft.setVisibility((x>0)?View.VISIBLE:View.GONE);
		ivright.setVisibility((x<0)?View.VISIBLE:View.GONE);

		AbsoluteLayout al = (AbsoluteLayout)findViewById(R.id.flipHolder);
		
		if(x>0)
		{
			llarrows.setLayoutParams(new AbsoluteLayout.LayoutParams(128, llarrows.getHeight(), x-128, 0));		
		}
		
		if(x<0)
		{
			llarrows.setLayoutParams(new AbsoluteLayout.LayoutParams(128, llarrows.getHeight(), al.getWidth()+x, 0));					
		}
		
		
		mFlipScrollview.setLayoutParams(new AbsoluteLayout.LayoutParams(al.getWidth(), al.getHeight(), x, 0));
		mAgendaListview.setLayoutParams(new AbsoluteLayout.LayoutParams(al.getWidth(), al.getHeight(), x, 0));				
	}
	
	
	/**
	 * Puts the content back at offset 0 and hides both arrows. A drag of more than 128 px right
	 * goes to the previous day, and more than 128 px left to the next day; shorter drags change
	 * nothing.
	 */
	protected void endScroll(int currentScrollX)
	{
		ImageView ivleft = (ImageView)findViewById(R.id.img_prev);
		ImageView ivright = (ImageView)findViewById(R.id.img_next);
		ivleft.setVisibility(View.GONE);
		ivright.setVisibility(View.GONE);

		AbsoluteLayout layout = (AbsoluteLayout)findViewById(R.id.flipHolder);				
		mFlipScrollview.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, 0, 0));
		mAgendaListview.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, 0, 0));				

		if(currentScrollX > 128) { prevDay();  }
		else if(currentScrollX < -128)	{ nextDay();  }
	}

	
	
	/**
	 * A null event hides the event bar and removes its click action. Otherwise the bar is filled
	 * with the event's subject, timing and location, and clicking the pane opens that event.
	 */
	public void updateSelectedEvent(final Event currentEvent)
	{
		if(currentEvent == null)
		{
			mCurrentEvent = null;
			mflipperPane.removeView(mEventBar);
			mflipperPane.setOnClickListener(null);
			refreshAll();
		}
		else
		{			
			mCurrentEvent = currentEvent;
			
			mEventBar.setVisibility(View.VISIBLE);
			
			// Adding a view that already has a parent throws, so a bar that is already shown is
			// left in place.
			try { mflipperPane.addView(mEventBar); } catch (Exception ex) {}
			TextView txtAppointmentName = (TextView)findViewById(R.id.txtAppointmentName);
			TextView txtAppointmentTime = (TextView)findViewById(R.id.txtAppointmentTime);
			TextView txtAppointmentLoc = (TextView)findViewById(R.id.txtAppointmentLocation);
					
			txtAppointmentName.setText(currentEvent.Subject);
			txtAppointmentTime.setText(currentEvent.getTimingString());
			txtAppointmentLoc.setText(currentEvent.Location != null ? currentEvent.Location : "");
			
			mflipperPane.requestLayout();
			refreshAll();
			
			final Event shownEvent = currentEvent;
	        mflipperPane.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startEventView(shownEvent._id);
				}
			});

		}
	}

	public void startEventView(long itemid)
	{
		startEventView(this, itemid);
	}

	/**
	 * Opens the event screen by action name rather than by class, passing the event row id as a
	 * long extra.
	 */
	public static void startEventView(Activity act, long itemid)
	{
        Intent data = new Intent();
        data.putExtra("windroid.extra.ITEM_ID", itemid);
        data.setAction("windroid.SHOW_EVENT");
        act.startActivity(data);
	}
	

	/**
	 * Scrolls as little as needed to show the band from visibleYStart to visibleYStart+rowHeight.
	 * For example, with scroll 0, a 400 px viewport, start 380 and row height 50, the band ends at
	 * 430, so it scrolls to 30.
	 */
	public void ensureRectVisible(int visibleYStart, int rowHeight) 
	{
		int topy = mFlipScrollview.getScrollY();

		if(topy > visibleYStart)
		{
			mFlipScrollview.smoothScrollTo(0, visibleYStart);
		}
		else if((topy + mFlipScrollview.getHeight()) < (visibleYStart + rowHeight))
		{
			mFlipScrollview.smoothScrollTo(0, visibleYStart + rowHeight - mFlipScrollview.getHeight());
		}
		
	}

	/**
	 * Does nothing here; MonthView.selectCell calls it to hand over the chosen date.
	 */
	public void showDay(Date startDate) {}

	public void refreshAll()
	{
		// Marks the pane's layout as stale before requesting a new pass, so it is measured again.
		mflipperPane.forceLayout();
		mflipperPane.requestLayout();
	}

	
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		try
		{ onContextMenuRequested(menu); } catch(Exception ex) { }	
	}
		

	protected void onContextMenuRequested(Menu mnu)
	{
		// The lite build gets an empty menu. Otherwise "add" is always offered. Edit appears only
		// for an event that is neither recurring nor an occurrence of a series, and delete for any
		// selected event.
		if(LicenseHelpers.IsLite() == true) { return; }
		mnu.add(0, R.string.cmenu_event_add, 1, R.string.cmenu_event_add);
		if(mCurrentEvent != null)
		{
			if((mCurrentEvent.IsRecurrence == false) && (mCurrentEvent.RecurrenceParent == null)){ mnu.add(0, R.string.cmenu_event_edit, 2, R.string.cmenu_event_edit); }
			mnu.add(0, R.string.cmenu_event_delete, 3, R.string.cmenu_event_delete);
		}
	}
	
	/**
	 * Menu item ids are the string resource ids used in onContextMenuRequested. Errors are
	 * swallowed, and it always reports the item as handled.
	 */
	public boolean onContextItemSelected(MenuItem item) 
	{
		try
		{
		switch(item.getItemId())
		{
			case R.string.cmenu_event_add: addEvent(); break;
			case R.string.cmenu_event_edit:
		        Intent data = new Intent();
		        data.putExtra("windroid.extra.ITEM_ID", (long)mCurrentEvent._id);
		        data.setAction("windroid.EDIT_EVENT");
		        startActivity(data);
		        break;

			case R.string.cmenu_event_delete: delEventAfterConfirm(); break;
		}
		} catch(Exception ex) { }
		return true;
	}

	
	public void addEvent() {	}

	
    public void onLongPress(MotionEvent e) 
    {
    	try { if(mFlipView != null) { openContextMenu(mFlipView); } } catch (Exception ex) { }
    }

    
    /**
     * Asks for confirmation first. For an occurrence of a series, the prompt explains that the
     * whole series will be deleted, matching what deleteEvent does.
     */
    private void delEventAfterConfirm()
    {
    	if(mCurrentEvent != null)
    	{
    		String tit = "Delete Event";
    		String msg = "Are you sure you want to delete this event ?";
    		
			if(mCurrentEvent.RecurrenceParent != null) 
			{
				tit = "Delete Parent Series";
				msg = "Touchdown does not delete individual events in a recurring series. Would you like to delete the series to which this event belongs ?";
			}
    		
			AlertDialog.Builder bldr = new AlertDialog.Builder(SliderViewBase.this);
			bldr.setTitle(tit);
			bldr.setMessage(msg);
			bldr.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteEvent();
				}});
			bldr.setNegativeButton("No", null);
			bldr.show(); 
    	}
    }

    // quotes a value as an SQL string literal, doubling embedded quotes
    private static String sqlQuote(String value)
    {
    	// A value such as it's becomes 'it''s'; a null value becomes the text 'null' in quotes.
    	return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * Queues a delete record for the server, then removes the local row, every row with the
     * EventID the request targets (the parent series for an occurrence) and every occurrence
     * whose RecurrenceParent is that EventID.
     */
    protected void deleteEvent() 
    {
		SQLiteDatabase db = BaseServiceProvider.getDatabase(SliderViewBase.this, false);
		try
		{
			// queue up a delete request to the server
			Event evt = new Event();
			evt.Operation = 3;
			evt._id = -1;
			evt.OriginalEventID = mCurrentEvent.EventID;
			evt.OriginalEventChangeKey = mCurrentEvent.EventChangeKey;
			// The current time in milliseconds gives the queued record an EventID of its own,
			// apart from the event it targets.
			evt.EventID = "" + Calendar.getInstance().getTime().getTime();
			evt.Direction = 2;
			evt.Status = 2;
			
			// For an occurrence, the request targets the parent series, and the two deleteWhere
			// calls below then remove the series row and all its occurrences.
			if(mCurrentEvent.RecurrenceParent != null) { evt.OriginalEventID = mCurrentEvent.RecurrenceParent; }
			
			String error = "";
			// The server request is saved before any local row is removed, so an exception during
			// the local deletes still leaves the request queued.
			evt.save(db, error);
			
			mCurrentEvent.deleteWhere(db, "_id=" + mCurrentEvent._id, error);
			mCurrentEvent.deleteWhere(db, "EventID=" + sqlQuote(evt.OriginalEventID), error);
			mCurrentEvent.deleteWhere(db, "RecurrenceParent=" + sqlQuote(evt.OriginalEventID), error);
		}
		catch(Exception ex)
		{
			Log.e("WND-DBG", "Exception deleting message:" + ex.getMessage());
		}

		// Runs even after a database error, so a sync starts and the events are reloaded either
		// way.
		StartupReceiver.startRefreshing(SliderViewBase.this, null, true, false, false);
		refreshEvents(false);
    }
      
 }
