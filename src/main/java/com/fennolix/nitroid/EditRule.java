/*
 * Creates a new mail rule or edits an existing one, with one condition and one notification
 * action. On the first resume it loads the rule whose id came in the launching intent, or builds a
 * new rule, and copies the first action's notification parameters into working fields. It then
 * fills the form and wires every input so that a change enables the save button. The
 * condition-type spinner chooses which of three sub-layouts is visible: folder, search string or
 * importance. Managed dialogs for the folder and notification settings write their results back
 * through dismiss listeners, unless the dialog was cancelled. saveRule copies the form back into
 * the rule's first condition and action, and closes the screen only when storing succeeds.
 */
package com.fennolix.nitroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.Rule;
import com.fennolix.data.appobjects.RuleAction;
import com.fennolix.data.appobjects.RuleCondition;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.settings.DlgLightColor;
import com.fennolix.nitroid.settings.DlgNotifications;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.Calendar;

public class EditRule extends BaseActivity 
{

	/**
	 * Stays null until onResume loads or creates the rule; every later method assumes it is
	 * non-null and has at least one condition and one action.
	 */
	Rule mRule = null;
	/**
	 * Folder for a folder-type condition, taken from the stored operand in updateData or from the
	 * chooser dialog; saveRule writes its FolderID back, and a null folder clears the operand.
	 */
	Folder mFolder = null;
	
	/**
	 * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog, where a literal
	 * 6 selects the light color dialog.
	 */
	private static final int DLG_CHOOSE_FOLDER = 1; 
	private static final int DLG_RULE_NOTIFICATIONS = 2;

	int CurrentRuleOffs=0;
	int CurrentImportanceOffs=2;
	
	/**
	 * Working copies of the first action's ActionParamInt1, ActionParamInt2 and
	 * ActionParamString1; the dialogs change these, and only saveRule copies them back to the
	 * action.
	 */
	int mNotificationOpts=0;
	int mNotificationLights=0;
	String mNotificationPath=null;
	
	private boolean mFormLoaded=false;
	
	@Override
    public void onCreate(final Bundle SavedInstanceState) {
            super.onCreate(SavedInstanceState);
			StoopidHelpers.setContentViewWithCatch(this, R.layout.editrule);    	
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onResume()
    {
    	
    	super.onResume();
    	// The form is filled once per activity instance, so edits survive a pause and resume.
    	if(mFormLoaded)
    		return;
    	mFormLoaded=true;

        final Intent intent = getIntent();
        if( intent != null ) {
                // The value -1 means no rule id was supplied, so a new rule is built below.
                int itemId = intent.getIntExtra("windroid.extra.ITEM_ID", -1);
                if(itemId!=-1)
                {
                	final SQLiteDatabase db = BaseServiceProvider.getDatabase(this, true);
                	// If no rule matches the id and this returns null, the null check below falls
                	// through to creating a new rule.
                	mRule = Rule.getRule(db, itemId);                	
                }
        }
        
        Button btn;

        btn = (Button)findViewById(R.id.btnCreate);

        if(mRule==null)
        {
        	mRule = new Rule();
    		// The cast keeps only the low 32 bits of the millisecond time, so the new id can be
    		// negative.
    		mRule.RuleID = (int) Calendar.getInstance().getTimeInMillis();
        	// A new rule starts with one default action and one default condition, so the get(0)
        	// calls that follow always succeed.
        	mRule.mActions.add(new RuleAction());
        	mRule.mConditions.add(new RuleCondition());        	
        }
        else
        {
        	//an existing rule has to be UPDATED.
        	btn.setText(R.string.update);
        }
        
        // A loaded rule may have empty lists; padding them guarantees that index 0 exists for the
        // rest of the screen.
        if(mRule.mActions.size()==0)
        	mRule.mActions.add(new RuleAction());
        if(mRule.mConditions.size()==0)
        	mRule.mConditions.add(new RuleCondition());
    	//currently we only consider just ONE action.
        mNotificationOpts=mRule.mActions.get(0).ActionParamInt1;
        mNotificationLights=mRule.mActions.get(0).ActionParamInt2;
        mNotificationPath=mRule.mActions.get(0).ActionParamString1;
        
        btn = (Button)findViewById(R.id.btnCreate);
    	btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closes the activity only when Rule.saveRule reports success; on failure the form
				// stays open with its edits.
				if(saveRule())
					finish();
			}
		});        
    	// Save starts disabled and only a change listener enables it, so an untouched form cannot
    	// be saved.
    	btn.setEnabled(false);

        btn = (Button)findViewById(R.id.btnNotificationProps);
    	btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Managed dialogs are created once and reused; onPrepareDialog reloads their state
				// before each showing.
				showDialog(DLG_RULE_NOTIFICATIONS);
			}
		});    	
        
        btn = (Button)findViewById(R.id.btnCancel);
    	btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cancelAfterConfirm();
			}
		});
    	
    	final View.OnClickListener folderListener = new View.OnClickListener() {
			
			public void onClick(View v) {
				showDialog(DLG_CHOOSE_FOLDER);
			}
		};
		btn = (Button)findViewById(R.id.btnChooseFolder);
		btn.setOnClickListener(folderListener );
          
      // The fields are filled before the text and checkbox listeners are attached, so loading the
      // stored values does not enable saving.
      updateData();
      

      EditText et = (EditText)findViewById(R.id.edtSearchString);
      
      // One watcher is shared by the search-string and rule-name fields; any edit enables saving,
      // even one that restores the original text.
      TextWatcher tv= new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			enableSaving(true);			
		}
	};
      
      et.addTextChangedListener(tv);
      et = (EditText)findViewById(R.id.edtRuleName);
      et.addTextChangedListener(tv);
      
      CompoundButton.OnCheckedChangeListener ocl = new CompoundButton.OnCheckedChangeListener() {
		
			// Any toggle enables saving, even one that returns a box to its loaded state.
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				enableSaving(true);
			}
      };
                 
      (((CheckBox)findViewById(R.id.chkSearchFrom))).setOnCheckedChangeListener(ocl);
      (((CheckBox)findViewById(R.id.chkSearchTo))).setOnCheckedChangeListener(ocl);
      (((CheckBox)findViewById(R.id.chkSearchCC))).setOnCheckedChangeListener(ocl);
      (((CheckBox)findViewById(R.id.chkSearchSubject))).setOnCheckedChangeListener(ocl);
      (((CheckBox)findViewById(R.id.chkSearchBody))).setOnCheckedChangeListener(ocl);
      
      // Runs after updateData; handleConditionSpinner also makes the sub-layout for the stored
      // type visible.
      handleConditionSpinner();
      handleImportanceSpinner();
    }

    //Fills the form fields from the rule being edited.
	private void updateData() 
	{
	  	SQLiteDatabase sdb = BaseServiceProvider.getDatabase(this, false);

		EditText etname = (EditText)findViewById(R.id.edtRuleName);
	  	String s=etname.getText().toString();
	  	// A null or empty stored name leaves the field's layout text in place.
	  	if(!StoopidHelpers.isNullOrEmpty(mRule.RuleName))
	  		etname.setText(mRule.RuleName);
	      
	  	//currently we only consider just ONE condition.
	  	RuleCondition cond = mRule.mConditions.get(0);
	  	
    	// Only the widgets for the stored condition type are filled; the widgets for the other
    	// types keep their layout defaults.
    	switch(cond.getConditionTypeCode())
    	{
    	case 1: // folder
    	
    		// With an empty operand the folder label is left as the layout set it; an operand with
    		// no matching folder shows the not-set text.
    		if(!StoopidHelpers.isNullOrEmpty(cond.OperandRHS))
    		{
    			mFolder = Folder.getFolderForFolderID(sdb, cond.OperandRHS);
		
    			TextView tv = (TextView)findViewById(R.id.txt_FolderName);
    			if(mFolder!=null)
    				tv.setText(mFolder.Name);
    			else
    				tv.setText(R.string._not_set_);
    		}
    		
    		break;
    		
    	case 2: // search string
    		EditText et = (EditText)findViewById(R.id.edtSearchString);
    		// A null operand is replaced with an empty string on the condition object itself, not
    		// only in the field.
    		if(cond.OperandRHS==null)
    			cond.OperandRHS="";
    		
    		((CheckBox)findViewById(R.id.chkSearchFrom)).setChecked(cond.searchFrom());
    		((CheckBox)findViewById(R.id.chkSearchTo)).setChecked(cond.searchTo());
    		((CheckBox)findViewById(R.id.chkSearchCC)).setChecked(cond.searchCC());
    		((CheckBox)findViewById(R.id.chkSearchSubject)).setChecked(cond.searchSubject());
    		((CheckBox)findViewById(R.id.chkSearchBody)).setChecked(cond.searchBody());
    		
			et.setText(cond.OperandRHS);
    		break;
    		
    	case 3: // importance
    		Spinner spn = (Spinner)findViewById(R.id.spn_ConditionImportance);
    		// The stored importance is used directly as the spinner position in the
    		// rule_importance array.
    		spn.setSelection(mRule.mConditions.get(0).OperandRHSInt);
    		break;	
    	
    	default:break;
    	}    	
	}

	private void handleConditionSpinner() {
		
		Spinner spn = (Spinner)findViewById(R.id.spn_RuleCondition);
		
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
		        this, R.array.rule_types, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        spn.setAdapter(adapter);
        // Type codes start at 1 while spinner positions start at 0, so code 2, the search string,
        // selects position 1.
        spn.setSelection(mRule.mConditions.get(0).getConditionTypeCode()-1);
        updateLayouts(mRule.mConditions.get(0).getConditionTypeCode());
        
        spn.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos,
                    long arg3) 
            {
            	boolean bChanged;
            	// The comparison is with the stored type, not the previous selection, so the
            	// selection event fired for the initial position does not enable saving.
            	int oldVal = mRule.mConditions.get(0).getConditionTypeCode();
            	// Converts back to a type code; the rule is not changed here, only the visible
            	// layout, until saveRule reads the spinner.
            	int newVal=pos+1;
            	updateLayouts(newVal);
            	bChanged=(oldVal!=newVal);
            	if(bChanged)
            		enableSaving(true);
            }

            public void onNothingSelected(AdapterView<?> arg0) 
            {
            	// No selection also counts as a change.
            	enableSaving(true);
            }
        });
	}

	private void handleImportanceSpinner() {
		
		Spinner spn = (Spinner)findViewById(R.id.spn_ConditionImportance);
		
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
		        this, R.array.rule_importance, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        spn.setAdapter(adapter);
        spn.setSelection(mRule.mConditions.get(0).OperandRHSInt);
        
        spn.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos,
                    long arg3) 
            {
            	boolean bChanged;
            	// The selection event for the initial position matches the stored value and is
            	// ignored; any other position enables saving.
            	bChanged=(mRule.mConditions.get(0).OperandRHSInt!=pos);
            	if(bChanged)
            		enableSaving(true);
            }

            public void onNothingSelected(AdapterView<?> arg0) 
            {
            	enableSaving(true);
            }
        });		
	}

	/**
	 * A code outside 1 to 3 leaves all three sub-layouts as they were.
	 */
	private void updateLayouts(int conditionTypeCode) {
	
		switch(conditionTypeCode)
    	{
    	case 1: // folder
			findViewById(R.id.lay_FolderSel).setVisibility(View.VISIBLE);
			findViewById(R.id.lay_ImportanceSel).setVisibility(View.GONE);
			findViewById(R.id.lay_SearchString).setVisibility(View.GONE);
    		break;
    		
    	case 2: // search string
			findViewById(R.id.lay_FolderSel).setVisibility(View.GONE);
			findViewById(R.id.lay_ImportanceSel).setVisibility(View.GONE);
			findViewById(R.id.lay_SearchString).setVisibility(View.VISIBLE);
    		break;	

    	case 3: // importance
			findViewById(R.id.lay_FolderSel).setVisibility(View.GONE);
			findViewById(R.id.lay_ImportanceSel).setVisibility(View.VISIBLE);
			findViewById(R.id.lay_SearchString).setVisibility(View.GONE);
    		break;
    	}
	}

	/**
	 * Controls only the create/update button; passing false disables it.
	 */
	protected void enableSaving(boolean b) 
	{
		Button btn;
		btn = (Button)findViewById(R.id.btnCreate);
		btn.setEnabled(b);
	}

	protected boolean saveRule() {

		Spinner spn = (Spinner)findViewById(R.id.spn_RuleCondition);

        EditText etname = (EditText)findViewById(R.id.edtRuleName);
		String s=etname.getText().toString();
		// An empty name field keeps the rule's previous name instead of clearing it.
		if(s.length()>0)
			mRule.RuleName = s;
        
		int condtype = spn.getSelectedItemPosition()+1;

        // The type is written before the switch, so the stored type always matches the spinner
        // even when its operand fields are not touched.
        mRule.mConditions.get(0).setConditionTypeCode(condtype);
        
    	RuleCondition cond = mRule.mConditions.get(0);
    	
    	// Only the operand for the chosen type is overwritten; values left from other types stay
    	// on the condition.
    	switch(condtype)
    	{
    	case 1: // folder
    		if(mFolder!=null)
    			cond.OperandRHS = mFolder.FolderID;
    		else
    			cond.OperandRHS = null;
    		break;
    		
    	case 2: // search string
    		// Flags is zeroed before the checkbox setters run, so the result does not start from
    		// the loaded value.
    		cond.Flags=0;
    		cond.searchFrom( (((CheckBox)findViewById(R.id.chkSearchFrom))).isChecked());
    		cond.searchTo( (((CheckBox)findViewById(R.id.chkSearchTo))).isChecked());
    		cond.searchCC( (((CheckBox)findViewById(R.id.chkSearchCC))).isChecked());
    		cond.searchSubject( (((CheckBox)findViewById(R.id.chkSearchSubject))).isChecked());
    		cond.searchBody( (((CheckBox)findViewById(R.id.chkSearchBody))).isChecked());
    		
    		
    		EditText et=(EditText)findViewById(R.id.edtSearchString);
    		cond.OperandRHS = et.getText().toString();
    		break;	

    	case 3: // importance
    		Spinner spnImp = (Spinner)findViewById(R.id.spn_ConditionImportance);
    		cond.OperandRHSInt = spnImp.getSelectedItemPosition();
    		break;
    	}
    	
    	// The notification working copies go to the first action whatever the condition type is.
    	mRule.mActions.get(0).ActionParamInt1 = mNotificationOpts;
    	mRule.mActions.get(0).ActionParamInt2 = mNotificationLights;    	
    	mRule.mActions.get(0).ActionParamString1 = mNotificationPath;
    	
    	//actually save rule.
    	SQLiteDatabase sdb = BaseServiceProvider.getDatabase(this, false);
		      
		// The result of the database save decides whether the click handler closes the screen.
		return Rule.saveRule(sdb, mRule);
	}

    @Override
    public void onPause() {
        super.onPause();
    }
    
    private void cancelAfterConfirm() {

            final AlertDialog.Builder bldr = new AlertDialog.Builder(this);
            bldr.setTitle(R.string.discard_);
            bldr.setMessage(R.string.are_you_sure_you_want_to_abandon_your_changes_);
            bldr.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                    		finish();
                    }
            });
            // A null listener just closes the alert and leaves the form unchanged.
            bldr.setNegativeButton(R.string.no, null);
            bldr.show();
    }    
    
    
    @Override
    public Dialog onCreateDialog(final int dlgid) {
            // Returns null for an id not listed here.
            Dialog dlg = null;
            switch(dlgid) {
        	    case DLG_CHOOSE_FOLDER:
        	    	
        	            dlg = new DlgChooseFolder(this, DlgChooseFolder.DISPLAY_STYLE.display_folder, null, true);
        	            break;        
        	            
        	    case DLG_RULE_NOTIFICATIONS:
        	    	DlgNotifications emn = new DlgNotifications(this, this);
                    dlg = emn;
                    break;
                    
        	    case 6: // light color
                    dlg = new DlgLightColor(this);
                    break;        	            
            }
            return dlg;
    }

    @Override
    public void onPrepareDialog(final int dlgid, final Dialog dlg) {
            switch(dlgid) {
        	    case DLG_CHOOSE_FOLDER:        	
        	    	
        	    	DlgChooseFolder fld = (DlgChooseFolder) dlg;
        	    	
        	    	// Reset before each showing; the cancel listener sets it, and the dismiss
        	    	// listener, which also runs after a cancel, reads it to tell a back-press from
        	    	// a selection.
        	    	fld.Cancelled = false;
        	    	fld.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            
   					public void onCancel(final DialogInterface dialog) {
   							((DlgChooseFolder)dialog).Cancelled = true;
                    }
        	    	});
        	    	
        	    	fld.setOnDismissListener(new DialogInterface.OnDismissListener() {
        	    		public void onDismiss(DialogInterface dialog) 
        	    		{
        	    			DlgChooseFolder chooser = (DlgChooseFolder)dialog;
        	    			if(!chooser.Cancelled)
        	    			{
        	    				// A null selection is accepted and shows the not-set label.
        	    				mFolder = chooser.mSelectedFolder;
        	    				enableSaving(true);
        	    				TextView tv = (TextView)findViewById(R.id.txt_FolderName);
        	    				if(mFolder!=null)
        	    					tv.setText(mFolder.Name);
        	    				else
        	    					tv.setText(R.string._not_set_);
        	    			}
        	    		}
        	        });        	    	
        	    	break;        		    	
        	    case DLG_RULE_NOTIFICATIONS:
        	    	
        	    	dlg.setTitle(R.string.custom_notification);
        	    	
        	    	DlgNotifications dlgnot2 = (DlgNotifications) dlg;
        	    	
        	    	// The dialog is seeded with the current working values, so reopening it shows
        	    	// choices that have not been saved yet.
        	    	dlgnot2.CurrentOptions = mNotificationOpts;
        	    	dlgnot2.CurrentURL = mNotificationPath;
        	    	
        	    	dlgnot2.Cancelled = false;
        	    	dlgnot2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            
   					public void onCancel(final DialogInterface dialog) {
   							((DlgNotifications)dialog).Cancelled = true;
                    }
        	    	});
   					
        	    	dlgnot2.setOnDismissListener(new DialogInterface.OnDismissListener() {
        	    		public void onDismiss(DialogInterface dialog) 
        	    		{
        	    			// Only the options and path come back from this dialog; the light
        	    			// value is not touched here.
        	    			if(!((DlgNotifications)dialog).Cancelled)
        	    			{
        	    				mNotificationOpts = ((DlgNotifications)dialog).CurrentOptions;
        	    				mNotificationPath = ((DlgNotifications)dialog).CurrentURL;
        	    				enableSaving(true);;
        	    			}
        	    		}
        	        });        	        
                    break;        	            
                    
        	    case 6: // light color
                    dlg.setTitle(R.string.set_light_color);                    
                    
                    final DlgLightColor lcol = (DlgLightColor)dlg;
                    // Seeded with the working light value; on a non-cancelled dismiss mColor
                    // replaces it and saving is enabled.
                    lcol.setColor(mNotificationLights);
                    lcol.Cancelled = false;
                    lcol.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    
                    public void onCancel(final DialogInterface dialog) {
                                    ((DlgLightColor)dialog).Cancelled = true;
                            }
                    });
                    
                    lcol.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {
                                    if(!((DlgLightColor)dialog).Cancelled)
                                    	{
                                    	mNotificationLights = ((DlgLightColor)dialog).mColor;
                                    	enableSaving(true);
                                    	}
                            }
                    });            
                    break;                    
            }
    }    
}
