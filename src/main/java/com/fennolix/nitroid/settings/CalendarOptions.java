/*
 * Settings screen for calendar display and working hours. onStart loads the stored
 * RuntimeSettings, or falls back to 9:00 to 17:00, then fills the two weekday spinners, draws the
 * time buttons and wires the listeners. The fields mStartTime, mEndTime, WkDayStart and WkDayEnd
 * hold the edits in progress and are shared by the spinner listeners, the time picker callbacks
 * and updateTimes. Each checkbox or time change reruns updateTimes to redraw from those fields. OK
 * runs saveAndClose, which validates, writes a modified copy of the settings to the database and
 * finishes; Cancel finishes without saving.
 */
package com.fennolix.nitroid.settings;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.fennolix.data.appobjects.RuntimeSettings;
import com.fennolix.nitroid.BaseActivity;
import com.fennolix.nitroid.R;
import com.fennolix.nitroid.helpers.UIHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.servicemanager.IntWrapper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CalendarOptions  extends BaseActivity{
	
	private static final int START_DAY_DIALOG_ID = 1;
	private static final int END_DAY_DIALOG_ID = 2;
	/**
	 * Dialog IDs passed to showDialog by the two time buttons; onCreateDialog and onPrepareDialog
	 * switch on the same values.
	 */
	private static final int START_TIME_DIALOG_ID = 3;
	private static final int END_TIME_DIALOG_ID = 4;

	
	/**
	 * Working start and end times being edited; only their hour and minute are shown or changed,
	 * and onStart replaces them with copies of the stored times.
	 */
	Date mStartTime = new Date();
	Date mEndTime = new Date();
	/**
	 * Spinner entries; a selected position is stored as is, so 0 means Sunday and 6 means Saturday
	 * in FirstDay and LastDay.
	 */
	final String [] wkdays = new String [] {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
	/**
	 * Selected weekday positions, written by the spinner listeners and read by updateSpinner and
	 * saveAndClose.
	 */
	IntWrapper WkDayStart = new IntWrapper(0);
	IntWrapper WkDayEnd = new IntWrapper(0);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar_options);
    }  
    
    
    /**
     * Updates the week day spinners and their visibility, and the
     * text of the workday start and end time buttons.
     */
    protected void updateTimes()
    {
       	//Update spinners
        updateSpinner(R.id.spn_WWeekStartDay, true);
     	// This only re-applies the stored positions, so handleSpinner must already have set each
     	// adapter; onStart does that before its first call here.
     	updateSpinner(R.id.spn_WWeekEndDay, false);

     	
     	// Both weekday spinners and their labels show only while the five-day-week box is checked.
     	findViewById(R.id.spn_WWeekStartDay).setVisibility(((CheckBox)findViewById(R.id.chk5DayWeek)).isChecked() ? View.VISIBLE : View.GONE);
     	findViewById(R.id.spn_WWeekEndDay).setVisibility(((CheckBox)findViewById(R.id.chk5DayWeek)).isChecked() ? View.VISIBLE : View.GONE);
     	findViewById(R.id.lbl_WWeekStartDay).setVisibility(((CheckBox)findViewById(R.id.chk5DayWeek)).isChecked() ? View.VISIBLE : View.GONE);
     	findViewById(R.id.lbl_WWeekEndDay).setVisibility(((CheckBox)findViewById(R.id.chk5DayWeek)).isChecked() ? View.VISIBLE : View.GONE);
    	   	
     	boolean b24h = ((CheckBox)findViewById(R.id.chk24h)).isChecked();
        Button btn = (Button)findViewById(R.id.btnWorkdayStart);
        // The 24-hour box picks the pattern: 17:05 shows as "17:05" when checked and as "5:05 PM"
        // otherwise.
        SimpleDateFormat sdf = new SimpleDateFormat(b24h ? "HH:mm" : "h:mm a");
        btn.setText(sdf.format(mStartTime));
        
        btn = (Button)findViewById(R.id.btnWorkdayEnd);
        sdf = new SimpleDateFormat(b24h ? "HH:mm" : "h:mm a");
        btn.setText(sdf.format(mEndTime));
    }
    
	/**
	 * Gives the spinner a new weekday adapter and a listener that copies the chosen position into
	 * WkDayStart or WkDayEnd, then selects the stored position; onStart calls it on each start.
	 */
	private void handleSpinner(int SpinnerID, final boolean bStart) {
		Spinner spn = (Spinner)findViewById(SpinnerID);
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, wkdays);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn.setAdapter(spinnerArrayAdapter);
		final boolean bStartWeek = bStart;
		spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int pos, long arg3) {
				if (bStartWeek) {
					WkDayStart.Value = pos;
				}
				else {
					WkDayEnd.Value = pos;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		// Setting the selection can fire onItemSelected, which writes the same position back, so
		// the field keeps its value.
		if (bStart) spn.setSelection(WkDayStart.Value);
		else spn.setSelection(WkDayEnd.Value);
	}	
	
	/**
	 * Moves the selection only; unlike handleSpinner it leaves the adapter and listener in place.
	 */
	private void updateSpinner(int SpinnerID, final boolean bStart) {
		Spinner spn = (Spinner)findViewById(SpinnerID);
		if (bStart) spn.setSelection(WkDayStart.Value);
		else spn.setSelection(WkDayEnd.Value);		
	}
    
    /**
     * Wires both checkboxes to redraw through updateTimes, OK to saveAndClose, Cancel to a plain
     * finish, and the two time buttons to their picker dialogs.
     */
    private void setupHandlers()
    {    	
    	CheckBox chk24h = (CheckBox)findViewById(R.id.chk24h);
    	chk24h.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	updateTimes();
		    }
		}); 

    	CheckBox chk5day = (CheckBox)findViewById(R.id.chk5DayWeek);
    	chk5day.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	updateTimes();
		    }
		}); 

    	   	
    	Button btnOK = (Button)findViewById(R.id.btnOK);
    	Button btnCancel = (Button)findViewById(R.id.btnCancel);
    	
    	btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();				
			}
		});	

    	btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveAndClose();				
			}
		});
    	
    	Button btn = (Button)findViewById(R.id.btnWorkdayStart);	   
    	btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(START_TIME_DIALOG_ID);
			}
		});	

    	btn = (Button)findViewById(R.id.btnWorkdayEnd);	   
    	btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(END_TIME_DIALOG_ID);
			}
		});	

    }
    
    /**
     * Saves and closes the configuration dialog.
     */
    protected void saveAndClose()
    {
    	// The equal-day check applies only when custom week days are on; with the box unchecked
    	// any pair of days is saved.
    	if (((CheckBox)findViewById(R.id.chk5DayWeek)).isChecked() )
		{
    		if (WkDayStart.Value == WkDayEnd.Value) {
    			UIHelpers.showMessage("Error", "Week day cannot start and end on the same day", this);
    			return;
    		}
		}
    	
    	// Only the hour fields are compared, so 8:30 to 17:00 passes, while 9:00 to 9:45 or 17:00
    	// to 9:00 is refused and the screen stays open.
    	if ( mStartTime.getHours() >=  mEndTime.getHours()) {
			UIHelpers.showMessage("Error", "Invalid working hours specified", this);
			return;
    	}
    	
    	try {
	    	RuntimeSettings org = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(this);
	    	// Edits go into a clone of the loaded settings and are saved from it; if any step
	    	// throws, the catch below shows a message and the screen stays open.
	    	RuntimeSettings rts = (RuntimeSettings)org.clone();
	    	
	    	rts.CustomWeekDays = ((CheckBox)findViewById(R.id.chk5DayWeek)).isChecked();
	    	rts.FirstDay = WkDayStart.Value;
	    	rts.LastDay = WkDayEnd.Value;	   	
	    	rts.Is24Hour = ((CheckBox)findViewById(R.id.chk24h)).isChecked();
	    	rts.LockAgendaView = ((CheckBox)findViewById(R.id.chkLockAgenda)).isChecked();
	    	// The Dates are cloned so later edits to mStartTime and mEndTime on this screen do not
	    	// change the object being saved.
	    	rts.WorkStartTime = (Date)mStartTime.clone();
	    	rts.WorkEndTime = (Date)mEndTime.clone();
	    	rts.LightTheme = ((CheckBox)findViewById(R.id.chkLightTheme)).isChecked();
	    	rts.AllDaysOnTop = ((CheckBox)findViewById(R.id.chkAllDaysOnTop)).isChecked();

	    	SQLiteDatabase sdb = BaseServiceProvider.getDatabase(this, false);
	    	RuntimeSettings.saveSettings(sdb, rts);	   
	    	// finish is reached only after saveSettings returns without throwing.
	    	finish();    	
    	} catch (Exception ex) {
    		UIHelpers.showMessage("Error", "Settings could not be saved", this);
    	}
    }
    
    

	/**
     * Handler for a set time event on the workday start.
     */
    private TimePickerDialog.OnTimeSetListener mStartTimeSetListener = new TimePickerDialog.OnTimeSetListener()
    {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Changes the hour and minute of the existing Date in place, keeping its date part,
			// then redraws the button text.
			mStartTime.setHours(hourOfDay);
			mStartTime.setMinutes(minute);		     
		    updateTimes();
		}                                	
    };
    
    /**
     * Handler for a set time event on the workday end.
     */
    private TimePickerDialog.OnTimeSetListener mEndTimeSetListener = new TimePickerDialog.OnTimeSetListener()
    {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Same as the start handler, but for mEndTime.
			mEndTime.setHours(hourOfDay);
			mEndTime.setMinutes(minute);		     
		    updateTimes();
		}                                	
    };
    
    /**
     * Creates the time picker dialog for the workday start or end time,
     * along with the handler for the selected time.
     */
	@Override
    protected Dialog onCreateDialog(int id) {
		// Called once per dialog ID, after which the dialog is reused, so onPrepareDialog sets its
		// time before each showing; an unknown ID returns null.
		TimePickerDialog  td = null;
        Calendar cal = Calendar.getInstance();

        switch (id) {    	
        	case START_TIME_DIALOG_ID:  
	            cal.setTime(mStartTime);
	            td = new TimePickerDialog(this, mStartTimeSetListener, cal.get(Calendar.HOUR), cal.get(Calendar.MINUTE), false);
	            break;
	        case END_TIME_DIALOG_ID:  
	            cal.setTime(mEndTime);
	            td = new TimePickerDialog(this, mEndTimeSetListener, cal.get(Calendar.HOUR), cal.get(Calendar.MINUTE), false);
	            break;
        }
        
        return td;
	}
	
    /**
     * Updates the time picker dialog with the current start
     * or end time before it is displayed.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Resets the reused picker to the current field value each time, so reopening it after a
        // change shows the new time; HOUR_OF_DAY gives 0 to 23, for example 17 for 5 PM.
        Calendar cal = Calendar.getInstance();
        
        switch (id) {
	    	case START_TIME_DIALOG_ID:
	            cal.setTime(mStartTime);
	            ((TimePickerDialog)dialog).updateTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
	            break;
	        case END_TIME_DIALOG_ID:
	            cal.setTime(mEndTime);
	            ((TimePickerDialog)dialog).updateTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
	            break;
        }
    }
        
	@Override
	public void onStart()
	{
		super.onStart();
	
		// When no settings come back, the times default to 9:00 and 17:00 on today's date, and the
		// weekday positions keep their current values, 0 on a first start.
		RuntimeSettings rts = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(this);
		if (rts != null)
		{
			mStartTime = (Date)rts.WorkStartTime.clone();			
			mEndTime = (Date)rts.WorkEndTime.clone();			
	    	WkDayStart.Value = rts.FirstDay;
	    	WkDayEnd.Value = rts.LastDay;	    	
		}
		else
		{
			mStartTime.setHours(9);
			mStartTime.setMinutes(0);
			mEndTime.setHours(17);
			mEndTime.setMinutes(0);
		}
		
        // Adapters and listeners must exist before updateTimes, which only moves the selection.
        handleSpinner(R.id.spn_WWeekStartDay, true);
        handleSpinner(R.id.spn_WWeekEndDay, false); 
        
     	updateTimes();
        // Handlers go in before the saved checkbox states are set, so any box that setChecked
        // actually changes fires its listener and reruns updateTimes with the new state.
        setupHandlers();		
        		
		if (rts != null)
		{
	    	((CheckBox)findViewById(R.id.chk24h)).setChecked(rts.Is24Hour);
	    	((CheckBox)findViewById(R.id.chk5DayWeek)).setChecked(rts.CustomWeekDays);
	    	((CheckBox)findViewById(R.id.chkLockAgenda)).setChecked(rts.LockAgendaView);
	    	((CheckBox)findViewById(R.id.chkAllDaysOnTop)).setChecked(rts.AllDaysOnTop);
	    	((CheckBox)findViewById(R.id.chkLightTheme)).setChecked(rts.LightTheme);
		}		
	}
}
