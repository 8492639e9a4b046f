/*
 * Lets the user edit peak-time settings one weekday at a time and save them through PeakSettings.
 * onCreate loads every day's settings from the database, then setupHandlers wires the controls and
 * checks Sunday. Checking Sunday makes that day's settings mCurrentPeak and copies them into the
 * controls through refreshDay. Switching days or pressing OK first writes the controls back with
 * updateDay, and OK then calls savePeakInfo. The time buttons open a time picker, and the static
 * bStartTime flag tells the dialog callbacks whether they read and change the start or the end
 * time.
 */
package com.fennolix.nitroid.settings;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TimePicker;

import com.fennolix.data.appobjects.PeakSettings;
import com.fennolix.nitroid.BaseActivity;
import com.fennolix.nitroid.R;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.Calendar;
import java.util.Date;

public class PeakTimes extends BaseActivity {

	/**
	 * Settings of the day shown in the controls. It is null until the first day button is checked,
	 * and it is the object that updateDay and onTimeSet change.
	 */
	PeakSettings mCurrentPeak = null;
	private static final int TIME_DIALOG_ID=0;
	/**
	 * Set by setTime just before the dialog opens: true means the picker works on StartTime, false
	 * means EndTime.
	 */
	protected static boolean bStartTime=false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView; any exception is ignored
        // so the screen still loads.
        try { requestWindowFeature(Window.FEATURE_NO_TITLE); } catch (Exception ex) {}         
        setContentView(R.layout.peaktimes);           
        SQLiteDatabase db = BaseServiceProvider.getDatabase(this, true);
        // Runs before setupHandlers, because that method's final Sunday check already calls
        // PeakSettings.getDaySettings.
        PeakSettings.loadPeakInfo(db);
        setupHandlers();
    }  
    
    
    private void setupHandlers()
    {    	
    	// Shared by all seven day buttons. Each button's tag holds its day number as text, and
    	// that number is passed to refreshDay.
    	CompoundButton.OnCheckedChangeListener DayButtons = new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Object o=buttonView.getTag();
				Integer iReturn=0;
				try
				{
					String iDayNo=o.toString();
					iReturn=Integer.parseInt(iDayNo);
					// Only the button that becomes checked carries on. A null or non-numeric tag
					// throws inside the try, which also ends the call.
					if (isChecked==false)
						return;					
				}
				catch(Exception ex) { return; }
				// Order matters: updateDay stores the controls into the previous day's
				// mCurrentPeak before refreshDay replaces it, so edits survive a switch from
				// Sunday to Monday.
				updateDay();
				refreshDay(iReturn);
			}
		};    			
    	RadioButton rBtnSunday=(RadioButton)findViewById(R.id.rbtnSunday);
    	rBtnSunday.setOnCheckedChangeListener(DayButtons);
    	RadioButton rBtnMonday=(RadioButton)findViewById(R.id.rbtnMonday);
    	rBtnMonday.setOnCheckedChangeListener(DayButtons);
    	RadioButton rBtnTuesday=(RadioButton)findViewById(R.id.rbtnTuesday);
    	rBtnTuesday.setOnCheckedChangeListener(DayButtons);
    	RadioButton rBtnWednesday=(RadioButton)findViewById(R.id.rbtnWednesday);
    	rBtnWednesday.setOnCheckedChangeListener(DayButtons);
    	RadioButton rBtnThursday=(RadioButton)findViewById(R.id.rbtnThursday);
    	rBtnThursday.setOnCheckedChangeListener(DayButtons);
    	RadioButton rBtnFriday=(RadioButton)findViewById(R.id.rbtnFriday);
    	rBtnFriday.setOnCheckedChangeListener(DayButtons);
    	RadioButton rBtnSaturday=(RadioButton)findViewById(R.id.rbtnSaturday);
    	rBtnSaturday.setOnCheckedChangeListener(DayButtons);
    	
    	CompoundButton.OnCheckedChangeListener refreshListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				enableDisable();				
			}
		};
		
		RadioButton chkNoPeakHour=(RadioButton)findViewById(R.id.chkNoPeakHour);
		chkNoPeakHour.setOnCheckedChangeListener(refreshListener);
		
		RadioButton chkAllDay=(RadioButton)findViewById(R.id.chkAllDay);
		chkAllDay.setOnCheckedChangeListener(refreshListener);
		
		RadioButton chkRange=(RadioButton)findViewById(R.id.chkRange);
		chkRange.setOnCheckedChangeListener(refreshListener);
		
		Button btnOK=(Button)findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new OnClickListener() {

			// updateDay runs first so that the edits for the day still on screen are part of what
			// save writes.
			public void onClick(View arg0) {
				updateDay();
				save();
				finish();
			}
		});
		
		Button btnCancel=(Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				
				finish();
			}
		});
		
		Button btnStButton=(Button)findViewById(R.id.btnStartTime);
		btnStButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setTime(true);				
			}
		});
		
		Button btnEndButton=(Button)findViewById(R.id.btnEndTime);
		btnEndButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setTime(false);				
			}
		});
		
		
		// This check fires DayButtons, which first sets mCurrentPeak and fills the controls; until
		// then updateDay does nothing.
		RadioButton rb=(RadioButton)findViewById(R.id.rbtnSunday);
		rb.setChecked(true);		
    }
    
    /**
     * The flag must be set before showDialog, because onCreateDialog and onPrepareDialog both read
     * it.
     */
    protected void setTime(boolean start)
    {
    	bStartTime=start;
    	showDialog(TIME_DIALOG_ID);
    }

    /**
     * Android calls this only the first time the id is shown; it builds a 12-hour picker seeded
     * from the selected time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

   	 Calendar cal= Calendar.getInstance();
   	 if(bStartTime==true)
   		 cal.setTime(mCurrentPeak.StartTime);
   	 else
   		 cal.setTime(mCurrentPeak.EndTime);   		 

       Dialog dialog = null;

       switch(id) {
       case TIME_DIALOG_ID:
           dialog = new TimePickerDialog(this, mTimeSetListener, cal.get(Calendar.HOUR), cal.get(Calendar.MINUTE), false);
           break;
       }
       return dialog;
    }

    /**
     * Runs before every showing, so the reused dialog is reset to the time now stored; for
     * example, 17:30 appears as 5:30 PM.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {

    	 Calendar cal= Calendar.getInstance();
    	 if(bStartTime==true)
       		 cal.setTime(mCurrentPeak.StartTime);
       	 else
       		 cal.setTime(mCurrentPeak.EndTime);   		 

       	 switch(id) {	
         case TIME_DIALOG_ID:
             ((TimePickerDialog) dialog).updateTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
             break;
       }
    }

    /**
     * The edits for the current day must already have gone through updateDay, because savePeakInfo
     * writes only what PeakSettings holds.
     */
    protected void save()
    {
    	SQLiteDatabase db=BaseServiceProvider.getDatabase(this, true);
    	PeakSettings.savePeakInfo(db);
    }

    /**
     * Copies the controls into mCurrentPeak and passes it to PeakSettings.setPeakInfo; it does
     * nothing before a day is selected.
     */
    protected void updateDay()
    {
    	if(mCurrentPeak!=null)
    	{
    		RadioButton allDayButton=(RadioButton)findViewById(R.id.chkAllDay);		
    		RadioButton rangeButton=(RadioButton)findViewById(R.id.chkRange);
    		RadioButton noPeakButton=(RadioButton)findViewById(R.id.chkNoPeakHour);		
    		CheckBox reverseBox=(CheckBox)findViewById(R.id.chkReverse);
    		    		
    		// Type codes: 2 means all day, 1 a time range and 0 no peak. If no button is checked,
    		// the old value stays.
    		if(allDayButton.isChecked())
    			mCurrentPeak.PeakType=2;
    		else if(rangeButton.isChecked())
    			mCurrentPeak.PeakType=1;
    		else if(noPeakButton.isChecked())
    			mCurrentPeak.PeakType=0;
    		
    		mCurrentPeak.Reverse=reverseBox.isChecked();

    		Button startButton=(Button)findViewById(R.id.btnStartTime);
		    Button endButton=(Button)findViewById(R.id.btnEndTime);
    		// The times come from the Date objects that refreshTimes stored in the button tags,
    		// not from the button text.
    		mCurrentPeak.StartTime=(Date)startButton.getTag();
    		mCurrentPeak.EndTime=(Date)endButton.getTag();
    		
    		
    		PeakSettings.setPeakInfo(mCurrentPeak);
    		
    	}
    }
        
       
    protected void refreshDay(Integer day)
    {
    	PeakSettings peak=PeakSettings.getDaySettings(day);
    	// A day with no stored settings starts from a new PeakSettings for that day.
    	if(peak==null)
    	{
    		peak=new PeakSettings(day);
    	}
    	
    	mCurrentPeak=peak;
    	    	
    	RadioButton allDayButton=(RadioButton)findViewById(R.id.chkAllDay);		
		allDayButton.setChecked(mCurrentPeak.PeakType==2);
		
		RadioButton rangeButton=(RadioButton)findViewById(R.id.chkRange);
		rangeButton.setChecked(mCurrentPeak.PeakType==1);
		
		RadioButton noPeakButton=(RadioButton)findViewById(R.id.chkNoPeakHour);		
		noPeakButton.setChecked(mCurrentPeak.PeakType==0);
		
		CheckBox reverseBox=(CheckBox)findViewById(R.id.chkReverse);
		reverseBox.setChecked(mCurrentPeak.Reverse);
				
		enableDisable();
		
		refreshTimes();
    }
    
    /**
     * The tags keep the Date objects themselves, so updateDay can read them back without parsing
     * the formatted caption.
     */
    private void refreshTimes()
    {
    	Button startButton=(Button)findViewById(R.id.btnStartTime);
    	Button endButton=(Button)findViewById(R.id.btnEndTime);
	    startButton.setText(PeakSettings.formatTime(mCurrentPeak.StartTime));
    	endButton.setText(PeakSettings.formatTime(mCurrentPeak.EndTime));
    	startButton.setTag(mCurrentPeak.StartTime);
    	endButton.setTag(mCurrentPeak.EndTime);    
    }
    
    /**
     * The start, end and reverse controls are usable only in range mode; otherwise they are
     * disabled but keep their values.
     */
    private void enableDisable()
    {
    	RadioButton rangeButton=(RadioButton)findViewById(R.id.chkRange);
		CheckBox reverseBox=(CheckBox)findViewById(R.id.chkReverse);

    	Button startButton=(Button)findViewById(R.id.btnStartTime);
    	startButton.setEnabled(rangeButton.isChecked());
	    
    	Button endButton=(Button)findViewById(R.id.btnEndTime);
    	endButton.setEnabled(rangeButton.isChecked());

    	reverseBox.setEnabled(rangeButton.isChecked());         
    }
    
    /** Callback received when the user "picks" a time in the dialog */
    private TimePickerDialog.OnTimeSetListener
            mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {		

		// Changes the hour and minute of the chosen Date in place, leaving its date part alone,
		// then redraws the captions and tags.
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {			
        	if(bStartTime==true)
        	{        		   		
        		mCurrentPeak.StartTime.setHours(hourOfDay);
            		mCurrentPeak.StartTime.setMinutes(minute);
        	}
        	else
        	{        		  		
        		mCurrentPeak.EndTime.setHours(hourOfDay);
            		mCurrentPeak.EndTime.setMinutes(minute);
        	}
        	refreshTimes();
        }
    };
    
    @Override
    public void onStart()
    {
    	super.onStart();
    }
}
