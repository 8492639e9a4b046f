/*
 * Edits one signed minute count in a dialog: 0 means no repeat, a positive value repeats after
 * that many minutes, and a negative value marks the before-start option with the same magnitude.
 * The caller sets SnoozeMinutes, and optionally ReminderSetting to relabel the screen, before
 * showing the dialog; onStart loads the value into the widgets and OK writes it back through
 * saveSettings.
 */
package com.fennolix.nitroid.settings;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fennolix.nitroid.R;

public class DlgSnoozeSettings extends Dialog{
	public int SnoozeMinutes=0;
	public boolean Cancelled=false;
	public boolean ReminderSetting=false;
	
	public DlgSnoozeSettings(Context context) {
	    super(context);
	    
            setContentView(R.layout.pop_snoozesettings);
    		setCancelable(true);   
    		
    		setRbtnHandlers();
    		
    		setCheckHandler();
    		
    		setButtonHandlers();
    		
    		// Default count shown until onStart writes the caller's value.
    		EditText txt=(EditText)findViewById(R.id.txtrepeatmins);
    		txt.setText("5");
    	
    }
	
	private void setButtonHandlers() {
		Button btn=(Button) findViewById(R.id.btnOK);
		btn.setOnClickListener(new android.view.View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				saveSettings();
				dismiss();
			}
		});
		
		Button btn1=(Button) findViewById(R.id.btnCancel);
		btn1.setOnClickListener(new android.view.View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		
	}
	/**
	 * Example: Repeat with "10" and before-start ticked saves -10, and with the box unticked saves
	 * 10; No Repeat saves 0 whatever the text.
	 */
	protected void saveSettings() {
		int isnooze=0;
		
		RadioButton rb;
		rb=(RadioButton) findViewById(R.id.radNoRepeat);
		if(rb.isChecked()){
			isnooze=0;
		}
		else{
			CheckBox cb;
			cb=(CheckBox)findViewById(R.id.chkBeforeStart);
			if(cb.isChecked()){
				isnooze=-getMins();
			}
			else{
				isnooze=getMins();
			}
		}
		
	
		SnoozeMinutes=isnooze;
			
		
	}
		
	/**
	 * Parses the minutes box; empty or non-numeric text gives 0, which saveSettings then stores
	 * the same as no repeat.
	 */
	private int getMins() {
		int i=0;
		try {
			EditText edt = (EditText) findViewById(R.id.txtrepeatmins);
			i = Integer.parseInt(edt.getText().toString());
		} catch (Exception e) {
			i=0;
		}
		
		return i;
	}

	public void EnableSave(boolean benable){
		Button btn=(Button) findViewById(R.id.btnOK);
		btn.setEnabled(benable);
	}
	private void setCheckHandler() {
		//set all to save
		CompoundButton.OnCheckedChangeListener chksave=new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
							
				EnableSave(true);
			}
		};
		
		CheckBox cb;
		
		cb=(CheckBox) findViewById(R.id.chkBeforeStart);
		cb.setOnCheckedChangeListener(chksave);
		
		
	}
	
   @Override
   protected void onStart() {
	  
    	super.onStart();
  
    	RadioButton rbtn;
    	// Any nonzero value, positive or negative, selects the Repeat radio.
    	if (SnoozeMinutes==0){
    		rbtn=(RadioButton) findViewById(R.id.radNoRepeat);
    		rbtn.setChecked(true);
    	}	    	
    	else{
    		// Checking Repeat can run its listener, which resets the minutes box to 5.
    		rbtn=(RadioButton) findViewById(R.id.radRepeat);
    		rbtn.setChecked(true);
    	}
    	
    	CheckBox cb;
    	
    	cb=(CheckBox) findViewById(R.id.chkBeforeStart);
    	cb.setChecked( (SnoozeMinutes<0));
    	
    	// Written after the radio is set, so the listener's default of 5 does not overwrite the
    	// restored count. The sign is carried by the before-start box; for example, -15 shows 15
    	// with the box ticked.
    	EditText txt=(EditText)findViewById(R.id.txtrepeatmins);
    	//do trick to convert to positive
    	
		txt.setText(""+Math.abs(SnoozeMinutes));
		
		// Only the labels change; the stored value keeps the same sign rules.
		if(ReminderSetting){
			TextView lbl=(TextView) findViewById(R.id.lbl_repeat);
			lbl.setText("Remind me in (mins)");
			
			rbtn=(RadioButton)findViewById(R.id.radNoRepeat);
			rbtn.setText("No Reminder");
			
			rbtn=(RadioButton)findViewById(R.id.radRepeat);
			rbtn.setText("Set Reminder");
				
		}
    }

	private void setRbtnHandlers() {
		RadioButton rbtn;
		
		rbtn=(RadioButton) findViewById(R.id.radNoRepeat);
		rbtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					enableCustomGroup(false);
					
				}
				EnableSave(true);
			}
		});
		
		rbtn=(RadioButton) findViewById(R.id.radRepeat);
		rbtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Switching to Repeat shows the minutes group and resets the count to 5 every
				// time.
				if(isChecked){
					enableCustomGroup(true);
					
					EditText txt=(EditText)findViewById(R.id.txtrepeatmins);
					txt.setText("5");
				}
				EnableSave(true);
				
			}
		});
		
	}
	
	/**
	 * Hiding uses GONE, so the group takes no layout space.
	 */
	protected void enableCustomGroup(boolean b) {
		LinearLayout lay;
		lay=(LinearLayout)findViewById(R.id.llayCustom);
		lay.setVisibility(b?View.VISIBLE:View.GONE);
		
	}

}
