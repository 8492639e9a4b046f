/*
 * Lets the user view and change an account's out-of-office settings: whether they are on, off or
 * scheduled, an internal and an external reply text, and a start and end time. Each time the
 * screen becomes visible, a worker thread reads the settings through a service provider into mOOF
 * and records success in mbOOFOK. A Handler made on the UI thread then runs updateOOFState to fill
 * the controls from that data. OK rebuilds mOOF from the controls in updateOOF and writes it back
 * on a worker thread the same way. mOOF, mbOOFOK, mStartTime and mEndTime are shared between these
 * background calls, the UI refresh and the date and time picker listeners.
 */
package com.fennolix.nitroid.settings;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TimePicker;

import com.fennolix.data.appobjects.OofSettings;
import com.fennolix.nitroid.BaseActivity;
import com.fennolix.nitroid.R;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Oof extends BaseActivity {
    
    /**
     * Shown while a background get or set runs, and dismissed by the worker thread when the call
     * ends; each new call replaces it.
     */
    ProgressDialog refreshProgress = null;
    
    /**
     * Holds the settings last read from the server by doGetOOF, or the settings built by updateOOF
     * that are about to be sent; updateOOFState reads it to fill the controls.
     */
    OofSettings mOOF = new OofSettings();
    /**
     * Result of the last get or set call, written on the worker thread; when false, updateOOFState
     * shows default values instead of mOOF.
     */
    boolean mbOOFOK = false;
    
    /**
     * Schedule bounds that the pickers edit in place and that updateOOF hands to mOOF; they start
     * as the current moment and are replaced by updateOOFState.
     */
    private Date mStartTime = new Date();
    private Date mEndTime = new Date();
    
    /**
     * Distinct keys passed to showDialog and matched in onCreateDialog and onPrepareDialog to pick
     * the dialog type and the time it edits.
     */
    private static final int START_DATE_DIALOG_ID = 1;
    private static final int END_DATE_DIALOG_ID = 2;
    private static final int START_TIME_DIALOG_ID = 3;
    private static final int END_TIME_DIALOG_ID = 4;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oof);
        
        // Must follow setContentView, because setupHandlers looks up views from the inflated
        // layout.
        setupHandlers();
    }
    
    /**
     * Called after every picker change; keeps the end after the start and rewrites the four date
     * and time buttons.
     */
    protected void updateTimes()
    {
    	// An end at or before the start becomes exactly 24 hours (86,400,000 ms) after the start,
    	// e.g. start 9:00 and end 8:00 on the same day gives an end of 9:00 the next day.
    	if (mStartTime.getTime() >= mEndTime.getTime())
    		mEndTime = new Date(mStartTime.getTime() + (24*60*60*1000));
    	
        Button btnStartDate = (Button) this.findViewById(R.id.btnStartDate);
        
        // Dates show as day, short month and year; times as a 12-hour clock with AM/PM, e.g.
        // "3:05PM".
        SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy");
        
        btnStartDate.setText(sdf.format(mStartTime));
        
        Button btnEndDate = (Button) this.findViewById(R.id.btnEndDate);
        
        btnEndDate.setText(sdf.format(mEndTime));
        
        SimpleDateFormat tsdf = new SimpleDateFormat("h:mma");
        
        Button btnStartTime = (Button) this.findViewById(R.id.btnStartTime);
        
        btnStartTime.setText(tsdf.format(mStartTime));
        
        Button btnEndTime = (Button) this.findViewById(R.id.btnEndTime);
        
        btnEndTime.setText(tsdf.format(mEndTime));
        
        

    }

    /**
     * Wires every control once per creation; visibility of the message area and schedule table
     * follows whichever radio button becomes checked.
     */
    private void setupHandlers()
    {
        RadioButton rbtnEnable = (RadioButton) this.findViewById(R.id.rbtnEnableOOF);
        
        rbtnEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton parent, boolean isChecked)
            {
                // Only the newly checked button acts, so each switch between radio buttons runs
                // only one of these three handlers.
                if(isChecked) {
                    validateAndEnable(true);
                    TableLayout tblSchedule = (TableLayout) Oof.this.findViewById(R.id.tblSchedule);
                    // Immediate mode has no schedule, so the start and end pickers are hidden.
                    tblSchedule.setVisibility(View.GONE);
                }                    
            }
        });
        
        RadioButton rbtnSchedule = (RadioButton) this.findViewById(R.id.rbtnScheduleOOF);
        
        rbtnSchedule.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton parent, boolean isChecked)
            {
                if(isChecked) {
                    validateAndEnable(true);
                    TableLayout tblSchedule = (TableLayout) Oof.this.findViewById(R.id.tblSchedule);
                    tblSchedule.setVisibility(View.VISIBLE);
                }                    
            }
        });
             

        
        RadioButton rbtnDisable = (RadioButton) this.findViewById(R.id.rbtnDisableOOF);
        
        rbtnDisable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton parent, boolean isChecked)
            {
                if(isChecked) {
                    // Disabling hides the message area, so the texts cannot be edited while
                    // out-of-office is off.
                    validateAndEnable(false);

                    TableLayout tblSchedule = (TableLayout) Oof.this.findViewById(R.id.tblSchedule);
                    tblSchedule.setVisibility(View.GONE);

                }
                    
            }
        });
        
        CheckBox chkInternal = (CheckBox) this.findViewById(R.id.chkOOFInternal);
        
        chkInternal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton parent, boolean isChecked)
            {
                EditText edtInternal= (EditText) Oof.this.findViewById(R.id.txtOOFTextInternal);
                // The reply text box is shown only while its checkbox is ticked; updateOOF also
                // ignores the text when the box is unticked.
                edtInternal.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        
        CheckBox chkExternal = (CheckBox) this.findViewById(R.id.chkOOFExternal);
        
        chkExternal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton parent, boolean isChecked)
            {
                EditText edtExternal= (EditText) Oof.this.findViewById(R.id.txtOOFTextExternal);
                edtExternal.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        
        Button btnOK = (Button) this.findViewById(R.id.btnOK);
        Button btnCancel = (Button) this.findViewById(R.id.btnCancel);
        
        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                // Leaves without sending anything to the server.
                Oof.this.finish();
            }
        });
        
        btnOK.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                // Builds the settings from the controls and starts the background write.
                updateOOF();
            }
        });
        
        Button btnStartDate = (Button) this.findViewById(R.id.btnStartDate);
        
        btnStartDate.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                // showDialog builds the dialog once through onCreateDialog; later calls reuse it
                // after onPrepareDialog refreshes it.
                showDialog(START_DATE_DIALOG_ID);
            }
        });

        Button btnEndDate = (Button) this.findViewById(R.id.btnEndDate);
        
        btnEndDate.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                showDialog(END_DATE_DIALOG_ID);
            }
        });

        Button btnStartTime = (Button) this.findViewById(R.id.btnStartTime);
        
        btnStartTime.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                showDialog(START_TIME_DIALOG_ID);
            }
        });

        Button btnEndTime = (Button) this.findViewById(R.id.btnEndTime);
        
        btnEndTime.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                showDialog(END_TIME_DIALOG_ID);
            }
        });
        
    }
    
    private DatePickerDialog.OnDateSetListener mStartDateSetListener =
            new DatePickerDialog.OnDateSetListener()
            {
                public void onDateSet(DatePicker view, int year, int monthOfYear,
                        int dayOfMonth)
                {
                    // start from the 1st so that changing month/year cannot roll the day over
                    mStartTime.setDate(1);
                    mStartTime.setYear(year-1900);
                    mStartTime.setMonth(monthOfYear);
                    mStartTime.setDate(dayOfMonth);
                    updateTimes();
                }
            };

    private DatePickerDialog.OnDateSetListener mEndDateSetListener =
            new DatePickerDialog.OnDateSetListener()
            {
                public void onDateSet(DatePicker view, int year, int monthOfYear,
                        int dayOfMonth)
                {
                    // start from the 1st so that changing month/year cannot roll the day over
                    mEndTime.setDate(1);
                    mEndTime.setYear(year-1900);
                    mEndTime.setMonth(monthOfYear);
                    mEndTime.setDate(dayOfMonth);
                    updateTimes();
                }
            };

    private TimePickerDialog.OnTimeSetListener mStartTimeSetListener =
            new TimePickerDialog.OnTimeSetListener()
            {
                public void onTimeSet(TimePicker view, int hourOfDay,
                        int minute)
                {
                    // Only hours and minutes change; seconds and the date part of the Date are
                    // kept.
                    mStartTime.setHours(hourOfDay);
                    mStartTime.setMinutes(minute);
                    updateTimes();
                }
            };
            
    private TimePickerDialog.OnTimeSetListener mEndTimeSetListener =
            new TimePickerDialog.OnTimeSetListener()
            {
                public void onTimeSet(TimePicker view, int hourOfDay,
                        int minute)
                {
                    mEndTime.setHours(hourOfDay);
                    mEndTime.setMinutes(minute);
                    updateTimes();
                }
            };
            
    /**
     * Called once per dialog ID; the picker listeners write back into mStartTime or mEndTime and
     * then call updateTimes. An unknown ID returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog d = null;
        
        Calendar cal = Calendar.getInstance();
        
        switch(id) 
        {
            case START_DATE_DIALOG_ID:
                cal.setTime(mStartTime);
                d = new DatePickerDialog(this, mStartDateSetListener, cal.get(Calendar.YEAR),cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                break;
            case END_DATE_DIALOG_ID:
                cal.setTime(mEndTime);
                d = new DatePickerDialog(this, mEndDateSetListener, cal.get(Calendar.YEAR),cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                break;
            case START_TIME_DIALOG_ID:
                cal.setTime(mStartTime);
                // The false argument shows the picker in 12-hour mode.
                d = new TimePickerDialog(this,mStartTimeSetListener,cal.get(Calendar.HOUR),cal.get(Calendar.MINUTE), false);
                break;
            case END_TIME_DIALOG_ID:
                cal.setTime(mEndTime);
                d = new TimePickerDialog(this,mEndTimeSetListener,cal.get(Calendar.HOUR),cal.get(Calendar.MINUTE), false);
                break;
        }
        return d;
    }


    /**
     * Runs before every showing of a cached dialog, so the picker always opens on the current
     * mStartTime or mEndTime rather than the value it had when first built.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        Calendar cal = Calendar.getInstance();
        
        switch(id) 
        {
            case START_DATE_DIALOG_ID:
                cal.setTime(mStartTime);
                ((DatePickerDialog)dialog).updateDate(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                break;
            case END_DATE_DIALOG_ID:
                cal.setTime(mEndTime);
                ((DatePickerDialog)dialog).updateDate(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                break;
            case START_TIME_DIALOG_ID:
                cal.setTime(mStartTime);
                ((TimePickerDialog)dialog).updateTime(cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE));
                break;
            case END_TIME_DIALOG_ID:
                cal.setTime(mEndTime);
                ((TimePickerDialog)dialog).updateTime(cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE));
                break;
        }
        
    }
    
    /**
     * Turns the controls into a fresh OofSettings and sends it with updateOOFBG; every branch ends
     * in that call.
     */
    protected void updateOOF()
    {
        RadioButton rbtnEnable = (RadioButton) this.findViewById(R.id.rbtnEnableOOF);
        RadioButton rbtnSchedule = (RadioButton) this.findViewById(R.id.rbtnScheduleOOF);
        RadioButton rbtnDisable = (RadioButton) this.findViewById(R.id.rbtnDisableOOF);
        
        CheckBox chkExternal = (CheckBox) this.findViewById(R.id.chkOOFExternal);
        CheckBox chkInternal = (CheckBox) this.findViewById(R.id.chkOOFInternal);
        
        EditText edtInternal= (EditText) this.findViewById(R.id.txtOOFTextInternal);
        EditText edtExternal= (EditText) this.findViewById(R.id.txtOOFTextExternal);
        

        mOOF = new OofSettings();
        
        // A ticked box with an empty text counts as not specified; in that case its text is
        // cleared to null and its flag is set to false.
        mOOF.bExternalOOFSpecified = chkExternal.isChecked();
        mOOF.bInternalOOFSpecified = chkInternal.isChecked();
        
        if(mOOF.bExternalOOFSpecified && edtExternal.getText().toString().length() > 0)
            mOOF.ExternalOOF = edtExternal.getText().toString();
        else
        {
            mOOF.ExternalOOF = null;
            mOOF.bExternalOOFSpecified = false;
        }
        
        if (mOOF.bInternalOOFSpecified && edtInternal.getText().toString().length() > 0)
        	mOOF.InternalOOF = edtInternal.getText().toString();
        else
        {
        	mOOF.InternalOOF = null;
        	mOOF.bInternalOOFSpecified = false;
        }

        // With no usable message the state is forced to DISABLED whatever radio is checked; e.g.
        // Enable checked with both boxes ticked but both texts empty is sent as DISABLED.
        if(rbtnDisable.isChecked() || (!mOOF.bInternalOOFSpecified && !mOOF.bExternalOOFSpecified))
        {
            mOOF.mState = OofSettings.OOFSTATE.DISABLED;
            updateOOFBG();
            return;
        }
        else if(rbtnSchedule.isChecked())
        {
            mOOF.mState = OofSettings.OOFSTATE.SCHEDULED;
            // These are the same Date objects the pickers edit, not copies.
            mOOF.OOFStart = mStartTime;
            mOOF.OOFEnd = mEndTime;
        }
        else
        {
            // Reached when Enable is checked, and also when no radio button is checked; start and
            // end are cleared because they apply only to a schedule.
            mOOF.mState = OofSettings.OOFSTATE.ENABLED;
            mOOF.OOFEnd = null;
            mOOF.OOFStart = null;
        }
        
        


        updateOOFBG();

    }
    /**
     * Runs doSetOOF off the UI thread so the network call does not block the screen, then
     * refreshes the controls on the UI thread.
     */
    private void updateOOFBG()
    {
        refreshProgress = ProgressDialog.show(this, "Please wait",
                "Setting OOF settings on server...", true);

        // Created here on the UI thread, so the runnable it posts runs updateOOFState on that
        // thread.
        final Handler uiThreadCallback = new Handler();

        final Runnable runInUIThread = new Runnable()
        {

            @Override
            public void run()
            {

                // After a set, this redisplays the settings that were sent, or the defaults if the
                // call failed.
                updateOOFState();
            }
        };
        Thread th = new Thread()
        {
            public void run()
            {
                try
                {
                    doSetOOF();
                }
                catch (Exception e)
                {
                    // an error counts as a failed call; the UI is refreshed from mbOOFOK below
                    mbOOFOK = false;
                }
                if (refreshProgress != null) refreshProgress.dismiss();
                uiThreadCallback.post(runInUIThread);
                // Runs after the refresh is posted, so it may overlap updateOOFState on the UI
                // thread.
                BaseServiceProvider.cleanupDatabases();
            }
        };
        th.start();
    }
    
    /**
     * Shows or hides the layout holding the message checkboxes and texts.
     */
    protected void validateAndEnable(boolean bEnabled)
    {
        LinearLayout layDetails = (LinearLayout) this.findViewById(R.id.laytMessages);
        
        layDetails.setVisibility(bEnabled ? View.VISIBLE : View.GONE);
        
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Reloads on every start, so returning to the screen replaces any edits not yet sent.
        this.startGetOOF();
    }
    
    /**
     * Same worker-thread pattern as updateOOFBG, but it reads the settings instead of writing
     * them.
     */
    protected void startGetOOF()
    {
        refreshProgress = ProgressDialog.show(this, "Please wait",
                "Getting OOF settings from server...", true);

        final Handler uiThreadCallback = new Handler();

        final Runnable runInUIThread = new Runnable()
        {

            @Override
            public void run()
            {

                updateOOFState();
            }
        };
        Thread th = new Thread()
        {
            public void run()
            {
                try
                {
                    doGetOOF();
                }
                catch (Exception e)
                {
                    // an error counts as a failed call; the UI is refreshed from mbOOFOK below
                    mbOOFOK = false;
                }
                if (refreshProgress != null) refreshProgress.dismiss();
                uiThreadCallback.post(runInUIThread);
                BaseServiceProvider.cleanupDatabases();
            }
        };
        th.start();
    }
    
    /**
     * Fills every control from mOOF, or from defaults when the last call failed. It must run on
     * the UI thread, since it touches views.
     */
    protected void updateOOFState()
    {
        RadioButton rbtnEnable = (RadioButton) this.findViewById(R.id.rbtnEnableOOF);
        RadioButton rbtnSchedule = (RadioButton) this.findViewById(R.id.rbtnScheduleOOF);
        RadioButton rbtnDisable = (RadioButton) this.findViewById(R.id.rbtnDisableOOF);
        
        CheckBox chkExternal = (CheckBox) this.findViewById(R.id.chkOOFExternal);
        CheckBox chkInternal = (CheckBox) this.findViewById(R.id.chkOOFInternal);
        
        EditText edtInternal= (EditText) this.findViewById(R.id.txtOOFTextInternal);
        EditText edtExternal= (EditText) this.findViewById(R.id.txtOOFTextExternal);
        

        
        if (!mbOOFOK)
        {
            // Checking Disable fires its listener, which hides the message area and the schedule
            // table; the pickers are reset to today and tomorrow.
            rbtnDisable.setChecked(true);
            mStartTime = StoopidHelpers.getTodayDateOnly();
            mEndTime = StoopidHelpers.getTomorrowDateOnly();
            
            chkInternal.setChecked(false);
            chkExternal.setChecked(false);
            edtInternal.setText("");
            edtExternal.setText("");
        } else {
            
            // SCHEDULED is shown only with both bounds present; a SCHEDULED state missing either
            // bound is not ENABLED, so it falls through and shows Disable.
            if(mOOF.mState == OofSettings.OOFSTATE.SCHEDULED && mOOF.OOFEnd != null && mOOF.OOFStart != null)
                rbtnSchedule.setChecked(true);
            else if(mOOF.mState==OofSettings.OOFSTATE.ENABLED )
                rbtnEnable.setChecked(true);
            else
                rbtnDisable.setChecked(true);
        
            // May set null when the state has no schedule; the check below replaces null with
            // today and tomorrow.
            mStartTime = mOOF.OOFStart;
            mEndTime = mOOF.OOFEnd;
            
            edtInternal.setText(mOOF.InternalOOF);
            edtExternal.setText(mOOF.ExternalOOF);
            chkInternal.setChecked(mOOF.bInternalOOFSpecified);
            chkExternal.setChecked(mOOF.bExternalOOFSpecified);
            // Set directly because setChecked calls the checkbox listeners only when the checked
            // state actually changes.
            edtExternal.setVisibility(mOOF.bExternalOOFSpecified ? View.VISIBLE : View.GONE);
            edtInternal.setVisibility(mOOF.bInternalOOFSpecified ? View.VISIBLE : View.GONE);
        }
        
        // Unlike updateTimes, this path does not force the end after the start; it only fills in
        // missing bounds.
        if(mStartTime == null || mEndTime == null) {
            mStartTime = StoopidHelpers.getTodayDateOnly();
            mEndTime = StoopidHelpers.getTomorrowDateOnly();
        }
        
        Button btnStartDate = (Button) this.findViewById(R.id.btnStartDate);
        
        SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy");
        
        btnStartDate.setText(sdf.format(mStartTime));
        
        Button btnEndDate = (Button) this.findViewById(R.id.btnEndDate);
        
        btnEndDate.setText(sdf.format(mEndTime));
        
        SimpleDateFormat tsdf = new SimpleDateFormat("h:mma");
        
        Button btnStartTime = (Button) this.findViewById(R.id.btnStartTime);
        
        btnStartTime.setText(tsdf.format(mStartTime));
        
        Button btnEndTime = (Button) this.findViewById(R.id.btnEndTime);
        
        btnEndTime.setText(tsdf.format(mEndTime));
        
    }
    
    /**
     * Runs on the worker thread; the provider fills a new OofSettings and returns whether the read
     * succeeded.
     */
    protected void doGetOOF()
    {
        BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
        StringBuilder sbError = new StringBuilder();
        mOOF = new OofSettings();
        mbOOFOK = bsp.getOOF(mOOF, sbError);
    }
    
    /**
     * Sends the mOOF built by updateOOF; mbOOFOK records whether the provider accepted it.
     */
    protected void doSetOOF()
    {
        BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
        StringBuilder sbError = new StringBuilder();

        mbOOFOK = bsp.setOOF(mOOF, sbError);
    }
    

}
