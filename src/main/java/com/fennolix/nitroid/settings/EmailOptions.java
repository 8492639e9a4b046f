/*
 * Edits per-account email display options. onStart copies the stored settings from mAccountParams
 * into the check boxes and into the toolbar and delete-action fields. It then builds both spinners
 * from those fields and wires the buttons. The spinner listeners keep the fields in step with the
 * user's picks. OK reloads the parameters from the database, applies every widget and field value,
 * saves and closes, while Cancel closes without saving.
 */
package com.fennolix.nitroid.settings;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Toast;

import com.fennolix.nitroid.BaseActivity;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.R;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

public class EmailOptions extends BaseActivity {

	// 0 = show, 1 = hide, 2 = toggle on shake
	int cmdBarOption = 0;
	/**
	 * At most one of these two flags is true; both false means no message is opened after a
	 * delete.
	 */
	boolean mbOpenNext = false;
	boolean mbOpenPrev = false;

    /**
     * Entry order must match the cmdBarOption codes, since the selected position is stored as the
     * option directly.
     */
    final String tboptions[] = {MainApp.Instance.getString(R.string.show),MainApp.Instance.getString(R.string.hide),MainApp.Instance.getString(R.string.toggle_on_shake)};
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	        
	    StoopidHelpers.setContentViewWithCatch(this, R.layout.email_options);
	    
    }

	private void handleSpinner(int SpinnerID) {
		Spinner spn = (Spinner)findViewById(SpinnerID);		
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tboptions);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn.setAdapter(spinnerArrayAdapter);
        spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
            	cmdBarOption = pos;
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }

         });
        // Starts the spinner at the value read in onStart, so it must run after onStart has set
        // cmdBarOption.
        spn.setSelection(cmdBarOption);
	}
	
	private void handleDeleteSpinner() {
		Spinner spn = (Spinner)findViewById(R.id.spn_DeleteAction);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
		        this, R.array.delete_options, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn.setAdapter(adapter);
		// Maps the flags to a position the same way the switch below maps back: next is 1, prev is
		// 2, anything else is 0.
		spn.setSelection(getCurrentDeleteOption());
        spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
            	
            	// Positions follow the order of the delete_options resource array.
            	switch (pos)
            	{
            	case 1: // next
            		mbOpenNext = true;
            		mbOpenPrev = false;
            		break;
            	case 2: // prev
            		mbOpenNext = false;
            		mbOpenPrev = true;
            		break;
            	default:
            		mbOpenNext = false;
            		mbOpenPrev = false;
            		break;            		
            	}
            }

            public void onNothingSelected(AdapterView<?> arg0) {
        		mbOpenNext = false;
        		mbOpenPrev = false;
            }

         });
        
	}
	
	/**
	 * If both flags were true, next wins and 1 is returned.
	 */
	private int getCurrentDeleteOption(){
		if (mbOpenNext)
			return 1;
		else if (mbOpenPrev)
			return 2;
		else
			return 0;
	}
	
	private void setupHandlers() {
    	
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
	}
	
	
	protected void saveAndClose() {
		try
		{
			SQLiteDatabase sdb = BaseServiceProvider.getDatabase(this, false);
			// Reloads first, then overwrites only the options this screen edits before saving.
			mAccountParams.reload(sdb);
			// Worked values: option 2 gives toggle on and bar shown, 1 gives toggle off and bar
			// hidden, 0 gives toggle off and bar shown.
			mAccountParams.setToggleToolbar(cmdBarOption == 2);
			mAccountParams.setShowCommandBar(cmdBarOption != 1);
			// Checked means confirmation is on, the inverse of noDeleteConfirmation read in
			// onStart.
			mAccountParams.setDeleteConfirmation(((CheckBox)findViewById(R.id.chkConfirmDelete)).isChecked());
			mAccountParams.setForwardOnToolbar(((CheckBox)findViewById(R.id.chkForwardOnToolbar)).isChecked());
			mAccountParams.setPreviewImageAttachments(((CheckBox)findViewById(R.id.chkPreviewImageAttachments)).isChecked());			
			mAccountParams.enableMoveToAnyFolder(((CheckBox)findViewById(R.id.chkMoveToAny)).isChecked());
			mAccountParams.enableSelector(((CheckBox)findViewById(R.id.chkShowSelector)).isChecked());
			mAccountParams.highlightSender(((CheckBox)findViewById(R.id.chkHighlightSender)).isChecked());
			mAccountParams.setInstantSearchEmail(((CheckBox)findViewById(R.id.chkSearchAsUType)).isChecked());			
			mAccountParams.setAutoDownloadEmbeddedImages(((CheckBox)findViewById(R.id.chkAutoDownloadEmbedded)).isChecked());			
			mAccountParams.setOpenNextPrevOnDelete(mbOpenNext, mbOpenPrev);
			String error = "";
			mAccountParams.save(sdb, error);
			finish();
			return;
		}
		catch (Exception e)
		{
			// On any failure the message is shown and the screen stays open, so the user's edits
			// are not lost.
			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
			
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// Without parameters the fields keep their defaults, so the toolbar shows and no message
		// opens after delete.
		if (mAccountParams != null)
		{
			// Toggle is tested first because saveAndClose stores the bar as shown whenever toggle
			// is on; checking showCommandBar first would turn option 2 into 0.
			if (mAccountParams.isToggleToolbar())
			{
				cmdBarOption = 2;
			}
			else if (mAccountParams.showCommandBar())
				cmdBarOption = 0;
			else
				cmdBarOption = 1;
			
			((CheckBox)findViewById(R.id.chkConfirmDelete)).setChecked(!mAccountParams.noDeleteConfirmation());
			((CheckBox)findViewById(R.id.chkForwardOnToolbar)).setChecked(mAccountParams.forwardOnToolbar());
			((CheckBox)findViewById(R.id.chkPreviewImageAttachments)).setChecked(mAccountParams.previewImageAttachments());
			((CheckBox)findViewById(R.id.chkShowSelector)).setChecked(mAccountParams.isSelectorEnabled());
			((CheckBox)findViewById(R.id.chkHighlightSender)).setChecked(mAccountParams.isHighlightSender());
			((CheckBox)findViewById(R.id.chkSearchAsUType)).setChecked(mAccountParams.instantSearchEmail());
			((CheckBox)findViewById(R.id.chkMoveToAny)).setChecked(mAccountParams.isMoveToAnyFolder());
			((CheckBox)findViewById(R.id.chkAutoDownloadEmbedded)).setChecked(mAccountParams.autoDownloadEmbeddedImages());
			
			// Read into the fields before handleDeleteSpinner, which picks its starting position
			// from them.
			mbOpenNext = mAccountParams.openNextEmailOnDelete();
			mbOpenPrev = mAccountParams.openPrevEmailOnDelete();
		}
				
		handleSpinner(R.id.spn_ToolbarVisibility);
		handleDeleteSpinner();
		
		// Runs on every onStart, replacing the button listeners each time the activity becomes
		// visible.
		setupHandlers();
							
	}
	
	
}
