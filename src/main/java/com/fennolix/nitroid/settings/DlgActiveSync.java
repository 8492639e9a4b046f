/*
 * Popup that runs ActiveSync discovery for the "Exchange Mail" account and shows the result. The
 * check button starts performASInit, which runs discoverActiveSync on a worker thread that fills
 * mASVersion, then posts updateActiveSyncVersion to the UI thread. That method reads the stored
 * SecurityConfig and turns its status codes into labels and read-only policy checkboxes. The
 * policy panel starts hidden and appears only when the stored policy status is 1.
 */
package com.fennolix.nitroid.settings;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fennolix.daemon.ActiveSyncListenerSvc;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.nitroid.R;
import com.fennolix.servicemanager.BaseServiceProvider;

public class DlgActiveSync extends Dialog{

	ProgressDialog refreshProgress = null;
	StringBuilder mASVersion = new StringBuilder();
	public boolean Cancelled = false;
	
	
	public DlgActiveSync(Context context) {
		super(context);		
		setContentView(R.layout.pop_activesync);
		this.setCancelable(true);
		setButtonHandlers();
		// Hides the policy panel until a check has loaded a config with policies set.
		updatePolicies(null);
	}
	
	
    private void setButtonHandlers()
    {
    	Button btn = (Button)findViewById(R.id.btnClose);
    	btn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					DlgActiveSync.this.dismiss();
				}
			}
    	);
    	
    	btn = (Button)findViewById(R.id.btnChkAS);
    	btn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					performASInit();
				}
			}
    	);
    }
    
    
    /**
     * Runs the ActiveSync discovery in a background thread behind a progress
     * dialog, then updates the displayed status in the UI thread.
     */
    private void performASInit() {
    	// Replaced before each run so discovery writes into an empty builder; the worker fills it
    	// and updateActiveSyncVersion reads it.
    	mASVersion = new StringBuilder();
		refreshProgress = ProgressDialog.show(this.getContext(), "Please wait", "Initializing ActiveSync...", true);	
    	// Created here on the UI thread, so runnables the worker posts to it run on that thread,
    	// where the views may be touched.
    	final Handler uiThreadCallback = new Handler();
        final Runnable runInUIThread = new Runnable() {
                    public void run() {
                            updateActiveSyncVersion();
                    }
            };    	
    	new Thread(){
			public void run()
			{
				Exception failure = null;
				try {
					discoverActiveSync();
				}
				catch (Exception ex) { failure = ex; }
				// The status refresh is posted before the error text, so on failure the error
				// message is applied last and replaces the status line.
				if (refreshProgress != null) refreshProgress.dismiss();
				uiThreadCallback.post(runInUIThread);	
				if (failure != null) {
					final String errText = "Status : ERROR - " + failure.toString();
					uiThreadCallback.post(new Runnable() {
						public void run() {
							((TextView)findViewById(R.id.lbl_asStatus)).setText(errText);
						}
					});
				}
				BaseServiceProvider.cleanupDatabases();
			}
		}.start();
    }


	protected void updateActiveSyncVersion() {
		
		// The version label is hidden when discovery produced no text.
		findViewById(R.id.lbl_asVersion).setVisibility(mASVersion.toString().length() > 0 ? View.VISIBLE : View.GONE);
		((TextView)findViewById(R.id.lbl_asVersion)).setText(mASVersion.toString());
	
		
		SecurityConfig sc = null;
    	SQLiteDatabase database = BaseServiceProvider.getDatabase(getContext(), false, false);
    	
    	try
    	{
    		// A lookup failure is swallowed and leaves sc null, and then no status or policy label
    		// changes.
    		sc = SecurityConfig.getConfig(database, "Exchange Mail");
    	}
    	catch (Exception ex){}
    	
		if (sc != null)
		{
			// Codes outside 0 to 2 here, or outside 0 to 3 for PolicyStatus below, leave the
			// matching label as it was.
			switch (sc.ActiveSyncStatus){
				case 0:
					((TextView)findViewById(R.id.lbl_asStatus)).setText("Status : NOT CHECKED");
					break;
				case 1:
					((TextView)findViewById(R.id.lbl_asStatus)).setText("Status : NOT FOUND");
					break;
				case 2:
					((TextView)findViewById(R.id.lbl_asStatus)).setText("Status : ENABLED");				
					break;
			}
			switch (sc.PolicyStatus){
				case 0:
					updatePolicies(null);
					((TextView)findViewById(R.id.lbl_asPolicies)).setText("Policies: NOT INITIALIZED");
					break;
				case 1:
					updatePolicies(sc);
					((TextView)findViewById(R.id.lbl_asPolicies)).setText("Policies: SET");				
					break;
				case 2:
					updatePolicies(null);
					((TextView)findViewById(R.id.lbl_asPolicies)).setText("Policies: NONE");				
					break;
				case 3:
					updatePolicies(null);
					((TextView)findViewById(R.id.lbl_asPolicies)).setText("Policies CORRUPT");				
					break;
			}
		}
	}


	/**
	 * Fills the checkboxes from sc, or hides the panel and leaves them untouched.
	 */
	private void updatePolicies(SecurityConfig sc) {
		// Policy status 1 means policies are set
		if (sc == null || sc.PolicyStatus != 1)
		{
			findViewById(R.id.llayPolicies).setVisibility(View.GONE);
			return;
		}
		
		findViewById(R.id.llayPolicies).setVisibility(View.VISIBLE);
		updateCheckBox(R.id.chkDevicePasswordEnabled, sc.DevicePasswordEnabled);
		updateCheckBox(R.id.chkDevicePasswordHistory, sc.DevicePasswordHistory);
		updateCheckBox(R.id.chkDevicePasswordExpiration, sc.DevicePasswordExpiration);
		updateCheckBox(R.id.chkAlphaNumericDevicePasswordRequired, sc.AlphaNumericDevicePasswordRequired);
		updateCheckBox(R.id.chkAttachmentsEnabled, sc.AttachmentsEnabled);
		updateCheckBox(R.id.chkAllowSimpleDevicePassword, sc.AllowSimpleDevicePassword);
		updateCheckBox(R.id.chkAllowStorageCard, sc.AllowStorageCard);
		updateCheckBox(R.id.chkAllowHTMLEmail, sc.AllowHTMLEmail);
	}
	
	
	private void updateCheckBox(int chk, boolean val)
	{		
		// Disabled so the boxes only display the policies and cannot be toggled.
		findViewById(chk).setEnabled(false);
		((CheckBox)findViewById(chk)).setChecked(val);
	}


	protected void discoverActiveSync() {
		// With no provider for that account nothing runs and mASVersion stays empty, which hides
		// the version label.
		BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(this.getContext(), "Exchange Mail");	 
		if (bsp != null){			
			// Push listening is stopped before the setup call.
			ActiveSyncListenerSvc.stopPush(getContext());		
			StringBuilder sbError = new StringBuilder();
			bsp.setupActiveSync(mASVersion, sbError);	
		}
	}
	
	public String getASVersion(){
		return mASVersion.toString();
	}
}
