/*
 * Edits a notification setup in a dialog, held as a bit mask plus a sound file path. The caller
 * sets CurrentOptions and CurrentURL before showing the dialog. onStart copies them into the radio
 * buttons and check boxes and points the folder box at the sound's folder, and OK packs the
 * widgets back into the two fields through saveSettings. Typing a folder path lists that folder's
 * files in the sound spinner, and choosing one plays a preview on a background thread. Radio and
 * check box listeners show, hide or enable dependent groups and re-enable the OK button.
 */
package com.fennolix.nitroid.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.fennolix.nitroid.R;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

public class DlgNotifications extends Dialog{
	
	/**
	 * Parallel arrays indexed by spinner position, holding the full path and display name of each
	 * file in the current sound folder; both stay null until a folder with at least one file has
	 * been listed.
	 */
	String soundPaths[]= null;
	String soundNames[]=null;
	/**
	 * Spinner position of the chosen sound, or -1 when nothing is selected; saveSettings and
	 * playSound index soundPaths with it.
	 */
	int mSelectedSoundOffset=-1;
	
	/**
	 * Path of the chosen sound file. It is read to preselect the spinner and to pick the starting
	 * folder, and saveSettings overwrites it only when a valid entry is selected.
	 */
	public  String CurrentURL=null;
	/**
	 * Bit mask: 1 no notification, 2 default notification, 4 vibrate, 8 sound, 0x10 custom sound,
	 * 0x20 lights, 0x40 nag; with neither 1 nor 2 set, the custom radio is used.
	 */
	public int CurrentOptions=0;
	public boolean Cancelled=false;
	
    public DlgNotifications(Context context) {
             super(context);  

             setContentView(R.layout.pop_notifications);
     		setCancelable(true);   
     		
     		setRbtnHandlers();
     		setPathHandlers();
     		setSpinnerHandler();
     		
     		setCheckHandler();
     		
     		setButtonHandlers();
     		
     		// Setting the text already fires the folder watcher's updateSounds; the explicit call
     		// lists the default folder a second time.
     		EditText txt=(EditText)findViewById(R.id.txtSoundFolder);
     		txt.setText("/system/media/audio/notifications");
     		updateSounds(txt.getText().toString());
     	
    }

    /**
     * Screen that shows the light colour dialog; it stays null with the one-argument constructor,
     * and then ticking Lights only re-enables OK.
     */
    Context mOwner=null;

    /**
     * For an owner screen (a rule): ticking Lights opens the owner's light colour dialog (id 6).
     */
    public DlgNotifications(Context context, Context owner) {
    	this(context);
    	// Assigned after the chained constructor has finished, so that constructor's initial
    	// setChecked calls run with no owner.
    	mOwner=owner;
    }
	private void setButtonHandlers() {
		Button btn=(Button) findViewById(R.id.btnOK);
		btn.setOnClickListener(new android.view.View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// The public fields change only here; Cancel leaves CurrentOptions and CurrentURL
				// as the caller set them.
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
	 * Packs the widgets into CurrentOptions. For example, Default with Lights, Vibrate and Sound
	 * ticked gives 2|0x20|4|8 = 0x2E. The custom radio adds no bit, so it is stored as neither 1
	 * nor 2.
	 */
	protected void saveSettings() {
		int iset=0;
		
		RadioButton rb;
		rb=(RadioButton) findViewById(R.id.radNoNotification);
		if(rb.isChecked()){
			iset|=1;
		}
		
		rb=(RadioButton) findViewById(R.id.radDefaultNotification);
		if(rb.isChecked()){
			iset|=2;
		}
		
		
		CheckBox cb;
		
		cb=(CheckBox) findViewById(R.id.chkLights);
		if(cb.isChecked()){
			iset|=0x20;
		}
		cb=(CheckBox) findViewById(R.id.chkVibrate);
		if(cb.isChecked()){
			iset|=4;
		}
		
		cb=(CheckBox) findViewById(R.id.chkNag);
		if(cb.isChecked()){
			iset|=0x40;
		}
		
		cb=(CheckBox) findViewById(R.id.chkSound);
		if(cb.isChecked()){
			iset|=8;
		}
		cb=(CheckBox) findViewById(R.id.chkCustomSound);
		if(cb.isChecked()){
			iset|=0x10;
		}
		
		CurrentOptions=iset;
		
		// Guarded so that a cleared selection or an empty list keeps the previous CurrentURL
		// instead of indexing out of range.
		if(soundPaths!=null&&soundPaths.length>0&&mSelectedSoundOffset>=0&&mSelectedSoundOffset<soundPaths.length){
			CurrentURL=soundPaths[mSelectedSoundOffset];
		}
		
	
	}
	/**
	 * Every listener calls this with true, so any change made after setup leaves OK enabled.
	 */
	public void EnableSave(boolean benable){
		Button btn=(Button) findViewById(R.id.btnOK);
		btn.setEnabled(benable);
	}
	private void setCheckHandler() {
		CheckBox cb;
		
		cb=(CheckBox) findViewById(R.id.chkSound);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
				// Ticking Sound enables the custom-sound box; the folder box, sound label and
				// spinner need both boxes ticked.
				View v =findViewById(R.id.chkCustomSound);
				v.setEnabled(isChecked);
				CheckBox cb=(CheckBox) findViewById(R.id.chkCustomSound);
				
				v=findViewById(R.id.txtSoundFolder);
				v.setEnabled(isChecked&&cb.isChecked());
				
				v=findViewById(R.id.lbl_Sound);
				v.setEnabled(isChecked&&cb.isChecked());
				
				v=findViewById(R.id.spn_Sound);
				v.setEnabled(isChecked&&cb.isChecked());
				
				EnableSave(true);
			}
		});
		
		// setChecked notifies only on a change, so setting true then false forces the listener to
		// run once and leaves the dependent views disabled from the start.
		cb.setChecked(true);
		cb.setChecked(false);
		
		cb=(CheckBox) findViewById(R.id.chkCustomSound);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				View v;
			
				CheckBox cb=(CheckBox) findViewById(R.id.chkSound);
			
				v=findViewById(R.id.lbl_soundfolder);
				v.setEnabled(isChecked&&cb.isChecked());
				
				v=findViewById(R.id.txtSoundFolder);
				v.setEnabled(isChecked&&cb.isChecked());
				
				v=findViewById(R.id.lbl_Sound);
				v.setEnabled(isChecked&&cb.isChecked());
				
				v=findViewById(R.id.spn_Sound);
				v.setEnabled(isChecked&&cb.isChecked());
				
				EnableSave(true);
			}
		});
		
		// The same toggle for the custom box, which also disables the folder label at the start.
		cb.setChecked(true);
		cb.setChecked(false);
		
		cb=(CheckBox) findViewById(R.id.chkLights);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				CheckBox cb=(CheckBox) findViewById(R.id.chkLights);
				// isShowing() stops changes made before the dialog is displayed from opening the
				// owner's dialog, and only an Activity owner can show it.
				if (isChecked && isShowing() && mOwner instanceof Activity)
					((Activity) mOwner).showDialog(6);
				
				EnableSave(true);
			}
		});
		cb.setChecked(false);
		
		//set all to save
		CompoundButton.OnCheckedChangeListener chksave=new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
							
				EnableSave(true);
			}
		};
		cb=(CheckBox) findViewById(R.id.chkVibrate);
		cb.setOnCheckedChangeListener(chksave);
		cb=(CheckBox) findViewById(R.id.chkNag);
		cb.setOnCheckedChangeListener(chksave);
		
		
	}
	
	   @Override
	   protected void onStart() {
		  
	    	super.onStart();
	  
	    	RadioButton rbtn;
	    	// Radios are restored in priority order: bit 1 wins over bit 2, and with neither set
	    	// the custom radio is chosen. For example, 0x2C selects Default and ticks Lights,
	    	// Vibrate and Sound.
	    	if ((CurrentOptions&1)==1){
	    		rbtn=(RadioButton) findViewById(R.id.radNoNotification);
	    		rbtn.setChecked(true);
	    	}	    	
	    	else if((CurrentOptions&2)==2){
	    		rbtn=(RadioButton) findViewById(R.id.radDefaultNotification);
	    		rbtn.setChecked(true);
	    	}
	    	else{
	    		rbtn=(RadioButton) findViewById(R.id.radCustomNotification);
	    		rbtn.setChecked(true);
	    	}
	    	
	    	CheckBox cb;
	    	
	    	cb=(CheckBox) findViewById(R.id.chkLights);
	    	cb.setChecked( ((CurrentOptions&0x20)==0x20));
	    	
	    	cb=(CheckBox) findViewById(R.id.chkVibrate);
	    	cb.setChecked( ((CurrentOptions&4)==4));
	    	
	    	cb=(CheckBox) findViewById(R.id.chkSound);
	    	cb.setChecked( ((CurrentOptions&8)==8));
	    	
	    	cb=(CheckBox) findViewById(R.id.chkCustomSound);
	    	cb.setChecked( ((CurrentOptions&0x10)==0x10));
	    	
	    	cb=(CheckBox) findViewById(R.id.chkNag);	    	
	    	cb.setChecked( ((CurrentOptions&0x40)==0x40));
	    	
	    	// new File(null) throws NullPointerException, so with no CurrentURL the catch keeps
	    	// the default folder; a file that does not exist keeps it as well.
	    	try {
	    		
	    		File fl=new File(CurrentURL);
	    		if(fl.exists()){
	    			EditText txt=(EditText)findViewById(R.id.txtSoundFolder);
	    			// Writing the folder fires the watcher's updateSounds, and the direct call
	    			// lists it again; each listing preselects the entry that matches CurrentURL.
	    			txt.setText(fl.getParent());
	    			updateSounds(fl.getParent());
	    		}
	    		
	    	} catch (Exception e) {
	    		
	    	}
	  
	   }
	private void setSpinnerHandler() {
		
		Spinner spn=(Spinner) findViewById(R.id.spn_Sound);
		spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				// Stores the position for saveSettings before the preview starts.
				mSelectedSoundOffset=pos;
				playSound();
				EnableSave(true);
				
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				mSelectedSoundOffset=-1;
				EnableSave(true);
				
			}
		});
		
	}
	protected void playSound() {
		
		// Previews only while the dialog is visible and the spinner is enabled, so selections made
		// during setup, or with custom sound off, play nothing.
		if(isShowing()){
			Spinner spn=(Spinner) findViewById(R.id.spn_Sound);
			if(!spn.isEnabled())return;
			
			// preview the selected sound for a few seconds
			new Thread()
			{
				public void run() {
					MediaPlayer mp=null;
					try {
						
						mp=new MediaPlayer();
						
						mp.setDataSource(soundPaths[mSelectedSoundOffset]);
						
						mp.setLooping(false);
						mp.prepare();
						mp.start();
						
						Thread.sleep(3000);
						mp.stop();
						
					} catch (IllegalArgumentException e) {
						
					} catch (IllegalStateException e) {
					
					} catch (IOException e) {
					
					} catch (InterruptedException e) {
						
					}
					catch (Exception ex) {
					
					}
					finally {
						// Released in every case, including failures before playback starts.
						if(mp!=null) mp.release();
					}
				}
			}.start();
		}
		
	}
	private void setPathHandlers() {
		EditText txt=(EditText) findViewById(R.id.txtSoundFolder);
		txt.addTextChangedListener(new TextWatcher() {
		
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable txt) {
				
				// Lists the folder again on every edit; a partial path that is not an existing
				// directory leaves the previous list in place.
				updateSounds(txt.toString());
			}
		});
	}
	/**
	 * Lists the plain files of pth into soundPaths, soundNames and the spinner, in the order
	 * listFiles returns them. Nothing changes when pth is not an existing directory, holds no
	 * files, or throws. Example: with files a.ogg and b.ogg and a CurrentURL ending in b.ogg in
	 * any case, isel is 1, so b.ogg is preselected.
	 */
	protected void updateSounds(String pth) {
		FileFilter fileFilter=null;
		
		try {
		
			File fl=new File(pth);
			if(fl.exists()&&fl.isDirectory()){
			
				fileFilter = new FileFilter() {
			         public boolean accept(File file) {
			             return !file.isDirectory();
			          }
			     };
			    
			     File files[]=fl.listFiles(fileFilter);
			     
			     if(files!=null&&files.length>0){
			    	
			    	 soundPaths= new String[files.length];
			    	 soundNames= new String[files.length];
			    	 int isel=-1;
			    	 
			    	 for(int i=0;i<files.length;i++){
			    		 File sf=files[i];
			    		 
			    		 soundPaths[i]=sf.getAbsolutePath();
			    		 soundNames[i]=sf.getName();
			    		 
			    		 // The match ignores case; if several entries match, the last one wins.
			    		 if(CurrentURL!=null&&soundPaths[i].equalsIgnoreCase(CurrentURL)){
			    			 isel=i;
			    		 }
			    	 }
			    	 
			    	 Spinner spn=(Spinner) findViewById(R.id.spn_Sound);
			    	 
			    	 ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, soundNames);
			    	 spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			         
			    	 spn.setAdapter(spinnerArrayAdapter);
			    	 
			    	 if(isel!=-1) spn.setSelection(isel);
			     
			     }
			}
		} catch (Exception e) {
		
		}
	}
	/**
	 * Each radio sets group visibility only when it becomes checked: No hides all three groups,
	 * Default shows the outer and lights groups, and Custom shows all three.
	 */
	private void setRbtnHandlers() {
		RadioButton rbtn;
		
		rbtn=(RadioButton) findViewById(R.id.radNoNotification);
		rbtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					enableOuterGroup(false);
					enableCustomGroup(false);
					enableLightsGroup(false);
				}
				EnableSave(true);
			}
		});
		
		rbtn=(RadioButton) findViewById(R.id.radDefaultNotification);
		rbtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					enableOuterGroup(true);
					enableCustomGroup(false);
					enableLightsGroup(true);
				}
				EnableSave(true);
				
			}
		});
		rbtn=(RadioButton) findViewById(R.id.radCustomNotification);
		rbtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					enableOuterGroup(true);
					enableCustomGroup(true);
					enableLightsGroup(true);
				}
				EnableSave(true);
			
			}
		});
	}
	/**
	 * GONE rather than INVISIBLE, so a hidden group takes no layout space.
	 */
	protected void enableOuterGroup(boolean b) {
		LinearLayout lay;
		lay=(LinearLayout)findViewById(R.id.llayOuter);
		lay.setVisibility(b?View.VISIBLE:View.GONE);
		
	}
	
	protected void enableCustomGroup(boolean b) {
		LinearLayout lay;
		lay=(LinearLayout)findViewById(R.id.llayCustom);
		lay.setVisibility(b?View.VISIBLE:View.GONE);
		
	}

	protected void enableLightsGroup(boolean b) {
		LinearLayout lay;
		lay=(LinearLayout)findViewById(R.id.llayLights);
		lay.setVisibility(b?View.VISIBLE:View.GONE);
	
	}

	
   
}
