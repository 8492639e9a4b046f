/*
 * Base calendar activity that turns touch drags and D-pad keys into navigation and shows reminder
 * and snooze dialogs. Touches go through a GestureDetector with the activity as listener. onDown
 * resets the drag state, the first onScroll starts a scroll anchored at the down point, later
 * moves past a 30-pixel dead zone call scrollToX with the offset, and dispatchTouchEvent calls
 * endScroll on release. D-pad presses go to mFlipView when one is set. Each onResume loads active
 * reminders and shows the reminders dialog if there are any, and snoozeDialog stores its event
 * before the snooze dialog is prepared.
 */
package com.fennolix.nitroid.calendar;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Window;

import com.fennolix.data.appobjects.Event;
import com.fennolix.nitroid.BaseActivity;
import com.fennolix.nitroid.StatusBarUpdater;
import com.fennolix.nitroid.helpers.LicenseHelpers;

import java.util.ArrayList;

public class CalendarViewBase extends BaseActivity implements 
	GestureDetector.OnGestureListener 


{
    /**
     * Reminders loaded by popupReminders and handed to the reminders dialog in onPrepareDialog.
     */
    protected ArrayList<Event> mActiveReminders = null;

    protected GestureDetector mGestureDetector = null;

    protected StatusBarUpdater mSBUpdater = null;

    private static final int DLG_REMINDERS = 1;
    private static final int DLG_SNOOZE = 2;

    /**
     * Target of D-pad navigation. While it is null, dispatchKeyEvent passes every key straight to
     * the superclass.
     */
    protected FlippableView mFlipView = null;

    /**
     * @param SavedInstanceState
     *            Our previous state (in case we've been killed and are being restored)
     */
    @Override
    public void onCreate(Bundle SavedInstanceState)
    {
        super.onCreate(SavedInstanceState);
        try  
        {
        	// Any exception from requesting the untitled window is ignored, so creation carries
        	// on.
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        catch(Exception ex)
        {
        	
        }
        // The activity is its own gesture listener, so onDown, onScroll and the other callbacks
        // below receive its touches.
        mGestureDetector = new GestureDetector(this);
        if (LicenseHelpers.getRunMode() != 0)
            LicenseHelpers.CheckLicensing(this);
    }

    public void onResume()
    {
        super.onResume();
        popupReminders();
    }
    
    public void onPause()
    {
    	super.onPause();
    	mSBUpdater.Deactivate();
    	mSBUpdater = null;
    }

    private void popupReminders()
    {
        SQLiteDatabase db = com.fennolix.servicemanager.BaseServiceProvider.getDatabase(this, true);
        mActiveReminders = null;
        mActiveReminders = com.fennolix.data.appobjects.Event.getReminders(db);
        if (mActiveReminders != null && mActiveReminders.size() > 0)
        {
            // Managed dialog: onCreateDialog builds it the first time, and onPrepareDialog fills
            // it with mActiveReminders on every showing.
            showDialog(DLG_REMINDERS);
        }
    }

    protected void refreshEvents(boolean bForce)
    {

    }

    public boolean dispatchKeyEvent(android.view.KeyEvent event)
    {
        boolean bret = false;
        if (mFlipView == null)
            return super.dispatchKeyEvent(event);

        switch (event.getKeyCode())
        {
            case android.view.KeyEvent.KEYCODE_DPAD_UP:
                // Only key-down acts. The matching key-up leaves bret false and goes to the
                // superclass.
                if (event.getAction() == android.view.KeyEvent.ACTION_DOWN)
                    bret = mFlipView.focusPrevEvent();
                break;
            case android.view.KeyEvent.KEYCODE_DPAD_DOWN:
                if (event.getAction() == android.view.KeyEvent.ACTION_DOWN)
                    bret = mFlipView.focusNextEvent();
                break;
            case android.view.KeyEvent.KEYCODE_DPAD_LEFT:
                if (event.getAction() == android.view.KeyEvent.ACTION_DOWN)
                    bret = mFlipView.focusPrevColumnEvent();
                break;
            case android.view.KeyEvent.KEYCODE_DPAD_RIGHT:
                if (event.getAction() == android.view.KeyEvent.ACTION_DOWN)
                    bret = mFlipView.focusNextColumnEvent();
                break;
            case android.view.KeyEvent.KEYCODE_DPAD_CENTER:
                if (event.getAction() == android.view.KeyEvent.ACTION_DOWN)
                    bret = mFlipView.selectCell();
                break;
        }

        // Keys the view does not handle, and non-navigation keys, fall through to normal dispatch.
        if (!bret)
            return super.dispatchKeyEvent(event);

        return bret;
    }

    
    @Override
    public boolean dispatchTouchEvent(MotionEvent me)
    {
        // Release is caught here, ahead of any child view, so a drag in progress ends with
        // endScroll. A drag anchored at raw x 200 and released at 80 ends with endScroll(-120).
        if (me.getAction() == MotionEvent.ACTION_UP && bScrolling)
        {
            bIsDown = false;
            bScrolling = false;

            int dx = (int) me.getRawX() - mOriginalX;

            endScroll(dx);

            mOriginalX = 0;
        }

        if (me.getAction() == MotionEvent.ACTION_MOVE && bScrolling)
        {

            int dx = (int) me.getRawX() - mOriginalX;
            // Moves more than 30 pixels from the anchor are fed to the detector here too, so
            // onScroll still sees them when a child view consumes the event.
            if (Math.abs(dx) > 30)
            {
                mGestureDetector.onTouchEvent(me);
            }
        }

        return super.dispatchTouchEvent(me);
    }

    @Override
    public boolean onTouchEvent(MotionEvent me)
    {
        return mGestureDetector.onTouchEvent(me);
    }

    private boolean bScrolling = false;
    private boolean bIsDown = false;

    protected int mOriginalX = 0;
    protected int mCurrentScrollX = 0;

    public boolean onDown(MotionEvent e)
    {
        // A new touch clears any drag state and puts the view back at offset 0.
        bIsDown = true;
        bScrolling = false;
        mCurrentScrollX = 0;
        mOriginalX = 0;

        scrollToX(0);

        return true;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        return false;
    }

    public void onLongPress(MotionEvent e)
    {
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        // Casting to int ignores sub-pixel moves: a distance of 0.6 truncates to 0 and does
        // nothing.
        if (Math.abs((int) distanceX) > 0)
        {
            // The first real move only starts the scroll and anchors mOriginalX at the down
            // event's raw x; it returns false.
            if (bIsDown && !bScrolling)
            {
                startScroll(0);
                mOriginalX = (int) e1.getRawX();
            }
            else
                if (bScrolling)
                {
                    int dx = (int) e2.getRawX() - mOriginalX;
                    // Offsets of 30 pixels or less are a dead zone. Anchored at 100, a move to 145
                    // scrolls to 45, but a move to 120 (offset 20) is ignored and returns false.
                    if (Math.abs(dx) > 30)
                    {
                        scrollToX(dx);
                        return true;
                    }
                }

        }

        return false;

    }

    private void continueScroll(int distanceX)
    {
        mCurrentScrollX += distanceX;

        scrollToX(mCurrentScrollX);

    }

    /**
     * Does nothing here. It receives the offset in pixels from the drag anchor, which is negative
     * for leftward drags.
     */
    protected void scrollToX(int x)
    {

    }

    /**
     * Does nothing here. It receives the final offset from the anchor when the finger lifts.
     */
    protected void endScroll(int currentScrollX)
    {

    }

    private void startScroll(int startX)
    {
        bScrolling = true;
        mCurrentScrollX = startX;

        scrollToX(mCurrentScrollX);

    }

    public void onShowPress(MotionEvent e)
    {
    }

    public boolean onSingleTapUp(MotionEvent e)
    {
        return false;
    }

    protected void nextDay()
    {
    }

    protected void prevDay()
    {
    }

    public Dialog onCreateDialog(int dlgid)
    {
        Dialog dlg = null;

        // Any other id yields null.
        switch (dlgid)
        {
            case DLG_REMINDERS:
                dlg = new com.fennolix.nitroid.DlgReminders(this);
                break;
            case DLG_SNOOZE:
                dlg = new com.fennolix.nitroid.DlgSnooze(this);
                break;
        }
        return dlg;
    }

    public void onPrepareDialog(int dlgid, Dialog dlg)
    {
        switch (dlgid)
        {
            case DLG_REMINDERS:
                dlg.setTitle("Reminders");
                com.fennolix.nitroid.DlgReminders rem = (com.fennolix.nitroid.DlgReminders) dlg;
                rem.ActiveReminders = mActiveReminders;
                // Cancelled is reset on every showing because a managed dialog is reused.
                rem.Cancelled = false;

                dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
                {

                    public void onDismiss(DialogInterface dialog)
                    {
                    	updateView(false);
                    }
                    
                        
                });
                break;
            case DLG_SNOOZE:
                dlg.setTitle("Snooze");
                com.fennolix.nitroid.DlgSnooze sn = (com.fennolix.nitroid.DlgSnooze) dlg;
                sn.mEvent = mEventToSnooze;
                sn.Cancelled = false;
                // The event is cleared once handed over, so the next snooze must call snoozeDialog
                // again to supply one.
                mEventToSnooze = null;
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
                {

                    public void onDismiss(DialogInterface dialog)
                    {
                    	updateView(false);
                    	// After snoozing, reminders are checked again, so the reminders dialog
                    	// returns if any are still active.
                    	popupReminders();
                    }
                    
                        
                });
                break;
        }
    }

    protected void updateView(boolean bRefresh)
    {
    	
    }
    
    Event mEventToSnooze = null;

    public void snoozeDialog(Event evt)
    {
        // Must be set before showDialog, since onPrepareDialog reads it while preparing the
        // dialog.
        mEventToSnooze = evt;
        showDialog(DLG_SNOOZE);
    }
}
