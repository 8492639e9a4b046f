/*
 * Runs a screen where the user creates a new task or edits an existing one, then writes it to the
 * database. onResume fills the form once, either with defaults or from the task whose id arrives
 * in the intent extra. It also wires the check boxes, date and time buttons, spinners, and the
 * save and cancel actions. The date buttons open picker dialogs whose callbacks change the three
 * Date fields in place and relabel the buttons. Saving from the button or the menu builds a record
 * with a fresh TaskID; an edit also copies the changed fields back onto the original row, and each
 * successful save ends by requesting a refresh through StartupReceiver.
 */
package com.fennolix.nitroid;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.Task;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * This is the task editor activity.
 */
public class EditTask extends BaseActivity {

	protected SQLiteDatabase mLastDatabase = null;
	/**
	 * The task being edited, or null for a new one; saveTask fills and reuses this object and may
	 * replace it.
	 */
	private Task mTask = null;
	/**
	 * Working values for the pickers; the picker callbacks change these objects in place, and
	 * saveTask hands the same objects to the task.
	 */
	private Date mStartDate = new Date();
	private Date mDueDate = new Date();
	private Date mReminderAt = new Date();
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
	 */
	private static final int START_DATE_DIALOG_ID = 1;
	private static final int DUE_DATE_DIALOG_ID = 2;
	private static final int REM_DATE_DIALOG_ID = 3;
	private static final int REM_TIME_DIALOG_ID = 4;
	/**
	 * Current spinner values held as codes from ImportanceCodes and PrivacyCodes; the defaults are
	 * Normal importance (code 1) and Normal privacy (code 0).
	 */
	private int nImportance = 1;
	private int nSensitivity = 0;
	/**
	 * Set on the first onResume so that later resumes skip reloading the form.
	 */
	private boolean mFieldsLoaded = false;
	
	@Override
	public void onCreate(Bundle SavedInstanceState){
		super.onCreate(SavedInstanceState);
		// no title bar
		try
		{
			// requestWindowFeature has to come before setContentView; any exception is ignored so
			// that the screen still loads with a title bar.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		catch(Exception ex)
		{}
		
		//NEED to have this set. else it will try and get from MainDesk (the base layout).
		setContentView(R.layout.edittask);

		// Placeholders only; onResume replaces all three before the form is shown.
		mStartDate = new Date();
		mDueDate = new Date();
		mReminderAt = new Date();
	}

	@Override
	public void onStart(){
		super.onStart();
	}	
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}	
	
	@Override
	public void onResume(){
		super.onResume();
		// The form is filled once; later resumes keep the user's edits.
		if(mFieldsLoaded)
			return;
		// Set before loading, so a failure partway through still stops later resumes from
		// reloading.
		mFieldsLoaded = true;
		
		//get the id to edit. 
		Intent intent =  this.getIntent();
		if(intent != null)
		{
			// -1 means there is no id extra, so the form stays in new-task mode.
			long iitem = intent.getLongExtra("windroid.extra.ITEM_ID", -1l);
			if(iitem != -1l)
			{
				SQLiteDatabase db = BaseServiceProvider.getDatabase(this, true);
				mTask = Task.getTaskForID(db, iitem);
			}
		}
		
		// Defaults for a new task are start today and due tomorrow, with a reminder tomorrow at
		// 08:00, since 28800000 ms is 8 hours after midnight.
		mStartDate = StoopidHelpers.getTodayDateOnly();
		mDueDate = StoopidHelpers.getTomorrowDateOnly();
		mReminderAt = new Date(StoopidHelpers.getTomorrowDateOnly().getTime() + 28800000l);//default remind at morning

		if(mTask != null){
			//get the details
			EditText et = (EditText)this.findViewById(R.id.edtSubject);
			et.setText(mTask.Subject != null ? mTask.Subject : "");

			et = (EditText)this.findViewById(R.id.edtDescription);
			et.setText(mTask.Body != null ? mTask.Body : "");

			// A stored date of zero milliseconds is treated like null, so the default is kept.
			if(mTask.StartDate != null) if(mTask.StartDate.getTime() != 0l)mStartDate = mTask.StartDate;
			if(mTask.DueDate != null) if(mTask.DueDate.getTime() != 0l)mDueDate = mTask.DueDate;
			if(mTask.ReminderAt != null) if(mTask.ReminderAt.getTime() != 0l)mReminderAt = mTask.ReminderAt;
			Button btn = ((Button)this.findViewById(R.id.btnCreate));
			btn.setText("Update");
			
			this.nSensitivity = mTask.Sensitivity;
			this.nImportance = mTask.Importance;
		}
		
		// -1 means the date has no separate time button.
		updateDateButtons(mStartDate, R.id.btnStartDate, -1);
		updateDateButtons(mDueDate, R.id.btnDueDate, -1);
		updateDateButtons(mReminderAt, R.id.btnRemDate, R.id.btnRemTime);
						
		//onclick handlers
		Button btnstdate = (Button)this.findViewById(R.id.btnStartDate);
		Button btndudate = (Button)this.findViewById(R.id.btnDueDate);
		Button btnremdate = (Button)this.findViewById(R.id.btnRemDate);
		Button btnremtime = (Button)this.findViewById(R.id.btnRemTime);
		CheckBox startDateCheck = (CheckBox)this.findViewById(R.id.chkStartDate);
		CheckBox remindCheck = (CheckBox)this.findViewById(R.id.chkRemind);
		
		// One box controls both the start and due buttons, because saveTask stores or clears those
		// two dates together.
		startDateCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Button btn = ((Button)EditTask.this.findViewById(R.id.btnStartDate));
				btn.setEnabled(isChecked);
				btn = ((Button)EditTask.this.findViewById(R.id.btnDueDate));
				btn.setEnabled(isChecked);
			}
		});
		remindCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Button btn = ((Button)EditTask.this.findViewById(R.id.btnRemDate));
				btn.setEnabled(isChecked);
				btn = ((Button)EditTask.this.findViewById(R.id.btnRemTime));
				btn.setEnabled(isChecked);
			}
		});
		
		// In edit mode each box is checked only when the matching stored date is present and not
		// zero.
		if(this.mTask != null){
			//edit mode - enable/disable ckeckboxes based on existing data
			startDateCheck.setChecked(mTask.StartDate != null && mTask.StartDate.getTime() != 0l);
			remindCheck.setChecked(mTask.ReminderAt != null && mTask.ReminderAt.getTime() != 0l);
		}else
		{
			//new mode
			startDateCheck.setChecked(false);
			remindCheck.setChecked(false);
		}
		
		//enable buttons based on check box status
		btnstdate.setEnabled(startDateCheck.isChecked());
		btndudate.setEnabled(startDateCheck.isChecked());
		
		btnremdate.setEnabled(remindCheck.isChecked());
		btnremtime.setEnabled(remindCheck.isChecked());
		
		Button btn = ((Button)this.findViewById(R.id.btnStartDate));
		btn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				// showDialog builds the dialog once through onCreateDialog, then calls
				// onPrepareDialog before every display.
				EditTask.this.showDialog(START_DATE_DIALOG_ID);
			}
		});
		
		btn = ((Button)this.findViewById(R.id.btnDueDate));
		btn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				EditTask.this.showDialog(DUE_DATE_DIALOG_ID);
			}
		});		
		
		btn = ((Button)this.findViewById(R.id.btnRemDate));
		btn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				EditTask.this.showDialog(REM_DATE_DIALOG_ID);
			}
		});
		
		btn = ((Button)this.findViewById(R.id.btnRemTime));
		btn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				EditTask.this.showDialog(REM_TIME_DIALOG_ID);
			}
		});

		btn = ((Button)this.findViewById(R.id.btnCreate));
		btn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
				// The screen closes only if the save succeeded, so a failed save leaves the user's
				// input in place.
				if(EditTask.this.saveTask())EditTask.this.finish();
			}
		});

		btn = ((Button)this.findViewById(R.id.btnCancel));
		btn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				EditTask.this.cancelAfterConfirm();
			}
		});
		
		// The spinners are set up last so their first selection reflects the importance and
		// sensitivity loaded from the task.
		handleImportanceSpinner();
		handlePrivacySpinner();
	}

	//update date button syntax based on given date.
	private void updateDateButtons(Date dt, int btnID, int bttimeID){
		// Labels the date button, and the optional time button, from dt. Both are disabled when dt
		// is null or zero. The time uses the "h:mma" pattern, so 08:00 shows as "8:00AM".
		Button btn = ((Button)this.findViewById(btnID));
		Button btnTime = null; 
		if(bttimeID != -1)
			btnTime = ((Button)this.findViewById(bttimeID));
		
		if(dt == null || dt.getTime() == 0l){
			//start and due date need to be null at the same time. else just one doesnt make sence.
			btn.setEnabled(false);
			if(btnTime != null)btnTime.setEnabled(false);
		}else{
			btn.setEnabled(true);
			if(btnTime != null)btnTime.setEnabled(true);
		}
		
		DateFormat df = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
		btn.setText(df.format(dt));
		
		if(btnTime != null){
			DateFormat df2 = new SimpleDateFormat("h:mma");
			btnTime.setText(df2.format(dt));//time
		}		
	}	
	
	//create the dialog.
    @Override
    protected Dialog onCreateDialog(int id) {    	
    	// Each picker starts at the value of the field it edits. The same Calendar is reused and
    	// reset by setTime in every case.
    	Dialog ret = null;
    	Calendar cal = Calendar.getInstance();
    	
        switch (id) {
        	case START_DATE_DIALOG_ID:
        		cal.setTime(mStartDate);
        		ret = new DatePickerDialog(this, mStartDateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        		break;
           	case DUE_DATE_DIALOG_ID:
        		cal.setTime(mDueDate);
        		ret = new DatePickerDialog(this, mDueDateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        		break;
           	case REM_DATE_DIALOG_ID:
        		cal.setTime(this.mReminderAt);
        		ret = new DatePickerDialog(this, mRemDateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        		break;
           	case REM_TIME_DIALOG_ID:
        		cal.setTime(this.mReminderAt);
        		ret = new TimePickerDialog(this, mRemTimeSetListener, cal.get(Calendar.HOUR), cal.get(Calendar.MINUTE), false);
        		break;
        }
        return ret;
    }
    
	//when it is showned again, set date.
	@Override
	protected void onPrepareDialog(int id, Dialog dialog){
		// showDialog caches dialogs, so this resets the picker to the field's current value each
		// time it is shown.
		Calendar cal = Calendar.getInstance();
		
        switch (id) {
        case START_DATE_DIALOG_ID:
    		cal.setTime(this.mStartDate);
    		((DatePickerDialog)dialog).updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    		break;
    	case DUE_DATE_DIALOG_ID:
    		cal.setTime(this.mDueDate);
    		((DatePickerDialog)dialog).updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    		break;
    	case REM_DATE_DIALOG_ID:
    		cal.setTime(this.mReminderAt);
    		((DatePickerDialog)dialog).updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    		break;
       	case REM_TIME_DIALOG_ID:
    		cal.setTime(this.mReminderAt);
    		((TimePickerDialog)dialog).updateTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    		break;
		}
	}	
		
    //callback for the date picker dialog.
	private DatePickerDialog.OnDateSetListener mStartDateSetListener = new DatePickerDialog.OnDateSetListener() {
	    @SuppressWarnings("deprecation")
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	        // The day is set to 1 first so a month change cannot roll over. On Jan 31, setting
	        // February directly would give Feb 31, which becomes March 3. setYear takes years
	        // since 1900, and the time of day is kept.
	        mStartDate.setDate(1);
	        mStartDate.setMonth(monthOfYear);
	        mStartDate.setYear(year - 1900);
	        mStartDate.setDate(dayOfMonth);
			updateDateButtons(mStartDate, R.id.btnStartDate, -1);
	    }
	};	
	
	//callback for the date picker dialog.
	private DatePickerDialog.OnDateSetListener mDueDateSetListener = new DatePickerDialog.OnDateSetListener() {
	    @SuppressWarnings("deprecation")
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	        // Same order as the start date: day 1, then month, year and day, so a short month
	        // cannot roll the date forward.
	        mDueDate.setDate(1);
	        mDueDate.setMonth(monthOfYear);
	        mDueDate.setYear(year - 1900);
	        mDueDate.setDate(dayOfMonth);
			updateDateButtons(mDueDate, R.id.btnDueDate, -1);
	    }
	};	

	//callback for the date picker dialog.
	private DatePickerDialog.OnDateSetListener mRemDateSetListener = new DatePickerDialog.OnDateSetListener() {
	    @SuppressWarnings("deprecation")
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	        // Changes only the reminder's date, keeping its time of day, and relabels both
	        // reminder buttons.
	        mReminderAt.setDate(1);
	        mReminderAt.setMonth(monthOfYear);
	        mReminderAt.setYear(year - 1900);
	        mReminderAt.setDate(dayOfMonth);
			updateDateButtons(mReminderAt, R.id.btnRemDate, R.id.btnRemTime);
	    }
	};
	
	//callback for the time picker dialog.
	private TimePickerDialog.OnTimeSetListener mRemTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
	    @SuppressWarnings("deprecation")
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
	        // Changes only the reminder's hour and minute, keeping its date.
	        mReminderAt.setHours(hourOfDay);
	        mReminderAt.setMinutes(minute);
			updateDateButtons(mReminderAt, R.id.btnRemDate, R.id.btnRemTime);
	    }
	};	
	
	@Override
	public void onPause(){
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		MenuInflater inflater = this.getMenuInflater();
		// The menu items are handled in onOptionsItemSelected and mirror the save and cancel
		// buttons.
		inflater.inflate(R.menu.edittask, menu);

		return true;
	}
	
	//Importance 
	final String[] Importance ={
		"Low",
		"Normal",
		"High"};
	
	/**
	 * ImportanceCodes[i] is the stored value for the label Importance[i], so choosing "High" at
	 * position 2 stores 2.
	 */
	final int[] ImportanceCodes = {
		0,
		1,
		2};
	
	//privacy
	final String[] Privacy = {
		"Normal",
		"Personal",
		"Private",
		"Confidential"
	};
	
	/**
	 * PrivacyCodes[i] is the stored value for Privacy[i], so "Confidential" at position 3 stores
	 * 3.
	 */
	final int[] PrivacyCodes = {
		0,
		1,
		2,
		3
	};	
	
	//handle clicks on menu items.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Other item ids fall through, and true is returned for every item.
		switch(item.getItemId()){
		case R.id.mnuSaveTask:
			if(saveTask())EditTask.this.finish();
			break;
			
		case R.id.mnuDiscardTask:
			cancelAfterConfirm();
			break;
		}
		return true;
	}

	//call when the create/save button is clicked. creates a task in the db.
	private boolean saveTask(){
		//required is maily title
		String txtTitle = getControlText(R.id.edtSubject);
		// getControlText returns null for blank or whitespace-only text, so such a title is
		// rejected and the screen stays open.
		if(txtTitle == null){
			AlertDialog.Builder bldr = new AlertDialog.Builder(this);
			bldr.setTitle("Error !");
			bldr.setMessage("Cannot save task without a title.");
			bldr.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {}
			});
			bldr.setCancelable(false);			
			bldr.show();	
			return false;
		}else{
			// Stays -1 for a new task; it decides both the copy-back to the original row and what
			// is reloaded on failure.
			int OriginalTaskID = -1;
			int Operation;
			if(mTask == null){
				//new
				mTask = new Task();
				// Operation 1 marks a create and 2 a modify, and _id is reset to -1 in both
				// branches.
				Operation = 1;
				mTask._id = -1;
				// The new TaskID is the current time in epoch milliseconds, as a string.
				mTask.TaskID = "" + Calendar.getInstance().getTime().getTime();
			}
			else{
				//modify: save as a new record, remembering the original
				OriginalTaskID = mTask._id;
				Operation = 2;
				mTask._id = -1;
				// The old TaskID and change key are kept in the Original fields before TaskID is
				// replaced below.
				mTask.OriginalTaskID = mTask.TaskID;
				mTask.TaskChangeKey = mTask.TaskChangeKey;
				mTask.OriginalTaskChangeKey = mTask.TaskChangeKey;
				mTask.TaskID = "" + Calendar.getInstance().getTime().getTime();
			}

			mTask.Operation = Operation;
			mTask.Direction = 2;
			mTask.Status = 2;
			
			mTask.Importance = nImportance;
			mTask.Sensitivity = nSensitivity;
			
			//only if date set - use dates
			CheckBox chk = (CheckBox)this.findViewById(R.id.chkStartDate);
			// Start and due dates are stored or cleared together, following the one check box.
			if(chk.isChecked()){
				mTask.StartDate = mStartDate;
				mTask.DueDate = mDueDate;			
			}else{
				mTask.StartDate = null;
				mTask.DueDate = null;
			}
			
			mTask.Subject = txtTitle;
			
			mTask.Body = getControlText(R.id.edtDescription);
			
			CheckBox remindChk = ((CheckBox)this.findViewById(R.id.chkRemind));

			// ReminderStatus is 1 when the reminder box is checked and 2 otherwise.
			mTask.ReminderStatus = remindChk.isChecked() ? 1 : 2;
			if(remindChk.isChecked())
			{
				mTask.ReminderAt = this.mReminderAt;
			}else mTask.ReminderAt = null;
			
			SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
			String error = "";
			if(!mTask.save(db, error)){
				// restore the task state so that another save starts from the original
				mTask = (OriginalTaskID != -1) ? Task.getTaskForID(db, OriginalTaskID) : null;
				AlertDialog.Builder bldr = new AlertDialog.Builder(this);
				bldr.setTitle("Error !");
				bldr.setMessage("Could not save the task.");
				bldr.setPositiveButton("OK", null);
				bldr.show();
				return false;
			}else{
				//save done. if org then make change there also
				if(OriginalTaskID != -1){
					// After the new record is saved, the original row is reloaded, given the same
					// task fields, and saved again.
					Task org = Task.getTaskForID(db, OriginalTaskID);
					if(org != null){
						//same set of attributes
						org.Subject = mTask.Subject;
						org.Body = mTask.Body;
						org.BodyFormat = mTask.BodyFormat;
						org.CompletedDate = mTask.CompletedDate;
						org.CompletePercent = mTask.CompletePercent;
						org.DueDate = mTask.DueDate;
						org.FolderID = mTask.FolderID;
						org.Importance = mTask.Importance;
						org.IsComplete = mTask.IsComplete;
						org.ReminderAt = mTask.ReminderAt;
						org.ReminderStatus = mTask.ReminderStatus;
						org.Sensitivity = mTask.Sensitivity;
						org.StartDate = mTask.StartDate;
						org.Status = mTask.Status;
						
						org.save(db, error);
					}
				}
				
				//fire a rescan and end.
				StartupReceiver.startRefreshing(this, null, true, false, false);
				return true;				
			}		
		}
	}

	//return the trimmed text or null if empty
	private String getControlText(int id){
		// Returns the trimmed text, so "  Buy milk " becomes "Buy milk", and whitespace-only input
		// returns null.
		EditText txt = (EditText)this.findViewById(id);
		String s = txt.getText().toString().trim(); 
		if(s.length() == 0)return null;
		else return s;
	}
	
	private void cancelAfterConfirm(){
		// Only "Yes" closes the screen; "No" just dismisses the prompt and keeps the edits.
		AlertDialog.Builder bldr = new AlertDialog.Builder(this);
		bldr.setTitle("Discard ?");
		bldr.setMessage("Are you sure you want to abandon your changes ?");
		bldr.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				EditTask.this.finish();
			}
		});
		bldr.setNegativeButton("No", null);
		bldr.show();	
	}	

	
	//handles spinner
	private void handleImportanceSpinner(){
		// Binds the labels, preselects the current code's position, and writes the chosen code
		// back into nImportance.
		Spinner spn = (Spinner)this.findViewById(R.id.spn_Importance);
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Importance);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn.setAdapter(spinnerArrayAdapter);
		spn.setSelection(getImportanceSelection());
		spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int pos, long arg3) {
				nImportance = ImportanceCodes[pos]; 
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				// With nothing selected, importance falls back to Normal (code 1).
				nImportance = 1;
			}
		});
	}
	
	//gets the appropriate selected index.
	private int getImportanceSelection(){
		// Maps a code to its spinner position by linear search, so code 2 gives position 2. An
		// unknown code gives position 1.
		int imp = nImportance;
		for(int i =0;i < ImportanceCodes.length;i++){
			if(ImportanceCodes[i] == imp)return i;
		}
		return 1;
	}
	
	//handles spinner
	private void handlePrivacySpinner(){
		// Same pattern as the importance spinner, writing codes from PrivacyCodes into
		// nSensitivity.
		Spinner spn = (Spinner)this.findViewById(R.id.spn_Sensitivity);
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Privacy);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn.setAdapter(spinnerArrayAdapter);
		spn.setSelection(getPrivacySelection());
		spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int pos, long arg3) {
				nSensitivity = PrivacyCodes[pos]; 
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				// With nothing selected, sensitivity falls back to Normal (code 0).
				nSensitivity = 0;
			}
		});
	}
	
	//gets the appropriate selected index.
	private int getPrivacySelection(){
		// Maps a sensitivity code to its position by linear search. An unknown code gives position
		// 1, which is "Personal".
		int imp = nSensitivity;
		for(int i =0;i < PrivacyCodes.length;i++){
			if(PrivacyCodes[i] == imp)return i;
		}
		return 1;
	}	
}
