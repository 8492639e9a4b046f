/*
 * Snoozes the reminder of mEvent, which the caller must assign before Set is pressed. onStart
 * fills a spinner with labelled durations, and each selection records the matching number of
 * minutes. Set negates that number when the "before event" box is checked and passes it to
 * mEvent.snooze. It then asks the "Exchange Mail" service provider to refresh appointment alarms
 * and dismisses the dialog. Close only cancels.
 */
package com.fennolix.nitroid;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.fennolix.data.appobjects.Event;
import com.fennolix.servicemanager.BaseServiceProvider;

/// <summary>
/// Dialog to snooze reminders
/// </summary>
public class DlgSnooze extends Dialog {
	public boolean Cancelled = false;

	//formatting string
	final String[] reminders = {"None", "5 Minutes", "10 Minutes", "15 Minutes", "20 Minutes", "25 Minutes", "30 Minutes", 
			"45 Minutes", "1 Hour", "2 Hours", "3 Hours", "12 Hours", "24 Hours"};
	final int[] ReminderMins = {0, 5, 10, 15, 20, 25, 30, 45, 60, 120, 180, 720, 1440};
	
	/**
	 * Stays -1 until the spinner reports a selection, and is set back to -1 when nothing is
	 * selected.
	 */
	int nReminderMins = -1;
	public Event mEvent = null;
	
	public DlgSnooze(Context context) {
		super(context);
		setContentView(R.layout.pop_evtsnooze);
		setCancelable(true);
		setTitle("Reminders");			
		
		setButtonHandlers();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		setupSpinner();
	}

	private void setupSpinner() 
	{		
		Spinner spn = (Spinner)findViewById(R.id.spn_EventSnooze);        		
		
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
				getContext(),
				android.R.layout.simple_spinner_item,		 
				reminders);

		// The drop down view        
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn.setAdapter(spinnerArrayAdapter);
		spn.setSelection(0);

		// Let's listen to events        
		spn.setOnItemSelectedListener(new  AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int pos, long id) {
				// Choosing "12 Hours" (position 11) sets 720.
				nReminderMins = ReminderMins[pos];								
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				nReminderMins = -1;                
			}        		
		});		
	}
	private void setButtonHandlers() {
		Button btnSet = (Button)findViewById(R.id.btnSet);		
		btnSet.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{				
				CheckBox cb = (CheckBox)findViewById(R.id.chkBeforeEvent);
				if(cb.isChecked())
					nReminderMins=-nReminderMins;				
				setReminderTime(nReminderMins);
				dismiss();
			}
		});		
		Button btnClose = (Button)findViewById(R.id.btnClose);		
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				cancel();
			}
		});					
	}
	/// <summary>
	/// Function to set reminder time
	/// </summary>
	protected void setReminderTime(int snoozeMinutes)
	{				
		// A null mEvent makes this call throw. The negative-minutes case is handled inside
		// snooze().
		mEvent.snooze(getContext(),snoozeMinutes);        		
		// The provider is looked up by the fixed account name "Exchange Mail". Its appointment
		// alarms are refreshed so the new snooze time takes effect.
		BaseServiceProvider bsp=BaseServiceProvider.getServiceProviderForAccount(getContext(),"Exchange Mail");
		bsp.RefreshAppointmentAlarms();
		dismiss();
	}
}
