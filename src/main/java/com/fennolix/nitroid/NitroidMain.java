/*
 * Runs the home screen: it shows the today list, a status bar with licensing and poll text, a
 * push-email indicator and buttons that open the other screens through intent actions. onCreate
 * sets the layout, checks that the database opens and may jump straight to the email list. onStart
 * wires the buttons, and onResume resets the status lines, reruns the licensing checks (which can
 * disable buttons and replace the send button's action) and rebuilds the list. initializePage
 * stores the instance in a static field that onPause clears, so liveUpdatePushStatus can post
 * indicator updates from other threads only while this screen is in front. The push indicator,
 * options menu and dialogs lead to push toggling, refreshes, moving the database and clearing
 * queues.
 */
package com.fennolix.nitroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennolix.activesync.ActiveSyncServiceProvider;
import com.fennolix.daemon.ActiveSyncListenerSvc;
import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.Task;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.libraries.data.DBHelpers;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.LicenseHelpers;
import com.fennolix.nitroid.helpers.RefreshableView;
import com.fennolix.nitroid.helpers.TodayList;
import com.fennolix.nitroid.helpers.UIHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/*
 * This module represents the main-page of the application.
 * It contains links to the other modules like Email, Calendar etc.
 */
public class NitroidMain extends BaseActivity {

	/**
	 * Dialog id passed to showDialog from the menu and matched in both onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int DLG_QUEUE_MANAGER = 1;
	/**
	 * Instance currently in front, set in initializePage and cleared in onPause;
	 * liveUpdatePushStatus does nothing while it is null.
	 */
	protected static NitroidMain activeMainWnd = null;
	/**
	 * Created with the activity on the UI thread, so work posted to it from other threads runs
	 * where views may be touched.
	 */
	Handler uiThreadCallback = new Handler();

	//return false if the launch was aborted.
	@Override
	protected boolean initializePage(){
		// The checks below read the inherited mAccountParams and mSecurityConfig, so they must
		// come after the parent initialization.
		super.initializePage();
		activeMainWnd = this;

		// The push listener is started only when all hold: account parameters and a security
		// config exist, the account has push on, the listener is not already active, and the
		// edition is not lite.
		if(mAccountParams != null && mSecurityConfig != null && mAccountParams.isPushEnabled() && !ActiveSyncListenerSvc.isPushActive()){
			if(!LicenseHelpers.IsLite()){
				ActiveSyncListenerSvc.startPush(this,true);
			}
		}

		// A missing security config reports an aborted launch; onProfileChanged ignores this
		// result and continues.
		if(mSecurityConfig == null)
			return false;

		return true;
	}

	/**
	 * The send-email button doubles as the activation button: image and click action are switched
	 * together. onStart always sets the send action, but onResume runs later and reaches this
	 * method through initLicensing, so the action set here is the one that stays.
	 */
	protected void showActivationUI(boolean bShow){
		ImageButton ibtn = (ImageButton) findViewById(R.id.BtnSendEmail);
		if(bShow)
			ibtn.setImageResource(R.drawable.buy);
		else
			ibtn.setImageResource(R.drawable.sendemail);

		if(bShow)
			ibtn.setOnClickListener(mOnClickActivate);
		else
			ibtn.setOnClickListener(mOnClickSendEmail);
	}

	//************************************** INITIALIZATION *****************************************
	//Initialize the controls, show the license information etc. etc.
	StatusBarUpdater mSBUpdater = null;
	ProgressDialog copyProgress = null;
	
	//This is the first function called when the application is launched. We need to do all the init work here.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
   
       	// requestWindowFeature has to run before setContentView; a failure is ignored so the
       	// screen still opens, just with a title.
       	try{
       		//This should remove the window title from all windows.
        	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        catch(Exception e){
        	//Failure is ignored.
        }
    
        // The today layout supplies every button, status line and list looked up by id in the rest
        // of the class.
        setContentView(R.layout.today);

        try
        {
	        // Taken before the database is opened below, so a database that exists but fails to
	        // open can be told apart from one not created yet.
	        boolean bDBExists = DBHelpers.checkDBExists();
	        
	        //Do all licensing checks here.
	        initLicensing();

	        BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(this,"Exchange Mail");
	        if(bsp != null && bsp.mAccountParams != null && bsp.mAccountParams.isOpenEmailOnStart()){
		        //On some phones and some reloads, the complete application resets. So only do this if running state is days/expiry since the functionality isnt available in lite.
	        	if(LicenseHelpers.getRunMode() != 2 && LicenseHelpers.getRunMode() != 3){
	        		showEmailPage();
	        	}
	        }
	        

	       	// A null handle means opening failed; doAnalysis still gets it, and any exception it
	       	// raises is swallowed.
	       	SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false,false);
	       	boolean bDatabaseOpened = (db != null);
        	try
        	{
        		DBHelpers.doAnalysis(db);
        	}
        	catch(Exception e){
        		
        	}
        	
        	// The error message appears only when the database existed but would not open; a first
        	// launch with no database shows nothing.
        	if(bDBExists && !bDatabaseOpened){
	        	StringBuilder bldr = new StringBuilder();
	        	DBHelpers.checkDatabaseStatus(bldr);
	        	String sStats = bldr.toString();
	        	
	        	UIHelpers.showMessage("Database Error",sStats,this);
        	}
	        
			// The tasks button is hidden only when a provider exists and reports no task support;
			// with no provider it stays visible.
			if(bsp != null && !bsp.supportsTasks()){
				ImageButton btnTsk = (ImageButton) findViewById(R.id.BtnTasks);
				btnTsk.setVisibility(View.GONE);
			}
			
			//Show the EULA if necessary.
			LicenseHelpers.showEULAIfNecessary(this);
        }
        catch(Exception e)
        {
        	// Any failure above is only logged, so later steps in the block, such as hiding the
        	// tasks button or the EULA check, are skipped but the activity still opens.
        	CallLogger.Log("Exception during activity creation:" + e.getMessage());
        }
    }
    
    @Override
    public void onStart(){
    	super.onStart();
    	
    	ImageButton btnEmails = (ImageButton)findViewById(R.id.BtnEmail);
    	btnEmails.setOnClickListener(mOnClickEmail);
    	
    	ImageButton btnCalendar = (ImageButton)findViewById(R.id.BtnCalendar);
    	btnCalendar.setOnClickListener(mOnClickCalendar);
    	
    	ImageButton btnContacts = (ImageButton)findViewById(R.id.BtnContacts);
    	btnContacts.setOnClickListener(mOnClickContacts);
    	
    	ImageButton btnTasks = (ImageButton)findViewById(R.id.BtnTasks);
    	btnTasks.setOnClickListener(mOnClickTasks);
    	
    	ImageButton btnSettings = (ImageButton)findViewById(R.id.BtnSettings);
    	btnSettings.setOnClickListener(mOnClickSettings);

    	ImageButton btnSend = (ImageButton)findViewById(R.id.BtnSendEmail);
    	btnSend.setOnClickListener(mOnClickSendEmail);
    }
    
    //Since a lot of logic here depends on what we do in init calendar, we will do all action here instead of onstart
    @Override
    public void onResume(){
    	super.onResume();
    	
    	//Set the status bar updater. This will update the status bar until we move out of this activity.
		TextView tvLine1 = (TextView) findViewById(R.id.mainViewStatusLine1);
		TextView tvLine2 = (TextView) findViewById(R.id.mainViewStatusLine2);

		// No-op completion action handed to the status bar updater.
		Runnable CompletionThread = new Runnable(){

			@Override
			public void run() {
			}
			
		};

		// Status lines are reset to "" and "Ready." first; initLicensing below then overwrites
		// them with licensing or poll text.
		cleanupStatus();
		// A fresh updater is made on each resume and dropped in onPause; doRefresh passes it to
		// the refresh so progress shows in these two lines.
		mSBUpdater = new StatusBarUpdater(tvLine1,tvLine2,CompletionThread,null);

        try
        {
        	//Initialize the licensing.
            initLicensing();
        }
        catch(Exception e)
        {
        	CallLogger.Log("Exception during activity resume:" + e.getMessage());
        }
        
        // The home list is rebuilt on every resume so it reflects data synced while the screen was
        // away.
        prepareHomeList();
    }
    
    
    /**
     * Compared with LicenseHelpers.getRunMode() to choose the top status line and whether the
     * activation button is shown.
     */
    private static final int RUNMODE_TRIAL	=	0;
    
    //**************************************************************************************
    //Check licensing. Update UI to show whats locked, expired etc.
    private void initLicensing(){
    	//Check what editiong we have. And accordingly lock the menu/button etc.
        LicenseHelpers.CheckLicensing(this);
        // Run mode 2 disables the email, calendar and contacts buttons; every other value enables
        // them.
        int iRunMode = LicenseHelpers.getRunMode();
   	    
        ImageButton btnEmails = (ImageButton) findViewById(R.id.BtnEmail);
        ImageButton btnCalendar = (ImageButton) findViewById(R.id.BtnCalendar);
        ImageButton btnContacts = (ImageButton) findViewById(R.id.BtnContacts);

        btnCalendar.setEnabled(iRunMode != 2);
        btnEmails.setEnabled(iRunMode != 2);
        btnContacts.setEnabled(iRunMode != 2);
        
        //Keep a check on whether the license has expired or not
    	TextView tvLine1 = (TextView) findViewById(R.id.mainViewStatusLine1);
    	TextView tvLine2 = (TextView) findViewById(R.id.mainViewStatusLine2);
    	AccountParameters ap = BaseServiceProvider.getAccountInfo(this, "Exchange Mail");
    	
    	// Formats times such as 3:07PM.
    	SimpleDateFormat sdf = new SimpleDateFormat("h:mma");
    	// Outside trial mode the top line shows the licensing message; in trial mode it shows the
    	// last update time, or stays empty if the account has never refreshed.
    	if(LicenseHelpers.getRunMode() != RUNMODE_TRIAL){
    		tvLine1.setText(LicenseHelpers.getLicensingMessage());
    	}
    	else
    	{
    		String sTopline = "";
    		//If the account has been acquired. Then we need to show the sync statistics.
        	if(ap != null && ap.LastRefreshTime != null)
        		sTopline = "Last update : " + sdf.format(ap.LastRefreshTime);
        	
    		tvLine1.setText(sTopline);
    	}
    		
    	// The next poll time is shown only with a known last refresh, polling on and a positive
    	// interval; otherwise the purchase message fills the line.
    	if(ap == null || ap.LastRefreshTime == null || !ap.IsPollingEnabled || ap.PollInterval <= 0){
    		tvLine2.setText(LicenseHelpers.getPurchaseLocationMessage());
    	}
    	else
    	{
    		long next = ap.LastRefreshTime.getTime();
    		// PollInterval is in minutes: a last refresh at 10:00AM with PollInterval 15 adds
    		// 900000 ms and shows "Next Poll : 10:15AM".
    		next += (ap.PollInterval * 60000);
    		tvLine2.setText("Next Poll : " + sdf.format(new Date(next)));
    	}

    	// A lite edition with push saved as on has it switched off through updatePush, which saves
    	// the flag and stops the listener.
    	if(ap != null && ap.isPushEnabled()){
    		if(LicenseHelpers.IsLite()){
    			//Switch off push
    			updatePush(false);
    		}
    	}
    	
    	updatePushStatus();

    	// The activation button replaces send in every run mode except trial.
    	boolean bShowActivationStuff = (LicenseHelpers.getRunMode() != RUNMODE_TRIAL);
    	showActivationUI(bShowActivationStuff);

    	// Runs last, so for a lite edition it can disable again the buttons enabled above.
    	checkLicensingForActiveSync();
    }
    
    /*
     * Lite edition should be blocked from attempting to operate in activesync mode.
     */
    private void checkLicensingForActiveSync(){
    	if(!LicenseHelpers.IsLite())
    		return; //only relevant to lite;
    	
		BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
		// A missing provider is treated the same as one that requires a license: message shown and
		// main buttons disabled.
		if(bsp == null || bsp.requiresLicense()){
			//Tell the user that the feature is not supported.
	    	UIHelpers.showMessage("Licensing", "Free edition does not support ActiveSync mode. You have the following options:\n" +
	    		  "1. Purchase and activate the product.\n" +
	    		  "2. Change the Connection Mode in settings to another option." , this);
	    	

	        ImageButton btnEmails = (ImageButton) findViewById(R.id.BtnEmail);
	        ImageButton btnCalendar = (ImageButton) findViewById(R.id.BtnCalendar);
	        ImageButton btnContacts = (ImageButton) findViewById(R.id.BtnContacts);

	        btnCalendar.setEnabled(false);
	        btnEmails.setEnabled(false);
	        btnContacts.setEnabled(false);
		}		
    }

    /**
     * Callable from any thread; the update is posted to the UI thread, and any failure is ignored.
     */
    public static void liveUpdatePushStatus(){
    	if(activeMainWnd != null){
    		try
    		{
    			activeMainWnd.updatePushStatusThread();
    		}
    		catch(Exception e){
    			//If this fails, who cares.
    		}
    	}
    }
    
    private void updatePushStatusThread(){
    	uiThreadCallback.post(new Runnable () {

			@Override
			public void run() {
				updatePushStatus();				
			}
    		
    	});
    }
    
    /**
     * Sets the push indicator image and its click action from the current account and listener
     * state; the old click listener is cleared first so no stale action remains when push cannot
     * be enabled.
     */
    private void updatePushStatus(){
    	boolean bPushEnabled = (mAccountParams != null && mAccountParams.isPushEnabled());
    	ImageView img = (ImageView) findViewById(R.id.imgPushCheck);
    	boolean bPushPossible = false;
    	img.setOnClickListener(null);
    	if(!bPushEnabled){
        	//On a lite edition push should not be enable-able.
        	bPushPossible = !LicenseHelpers.IsLite() && mSecurityConfig != null && (mSecurityConfig.PolicyStatus == 1 || mSecurityConfig.PolicyStatus == 2);
    		if(bPushPossible){
	    		img.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						enableDisablePush(true);
					}
	        	});
    		}
    		img.setImageResource(R.drawable.close_btn);
    	}
    	else
    	{
    		// With push on, a tap always offers to disable it, whatever the image shows.
    		img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					enableDisablePush(false);
				}    		
    		});
    		
    		//Push is enabled.
    		if(StartupReceiver.isThreadRunning() || ActiveSyncServiceProvider.isUpdating()){
    		    img.setImageResource(R.drawable.update_active);
    		}
    		else
    		{
	    		if(ActiveSyncListenerSvc.isPushActive())
	    			img.setImageResource(R.drawable.checked_item);
	    		else
	    			img.setImageResource(R.drawable.unchecked_item);
    		}
    	}
    }
    
    /**
     * Asks before changing push; updatePush runs only on Yes, and No just closes the dialog.
     */
    protected void enableDisablePush(boolean bEnable){
    	//Show a message to enable push ?
    	AlertDialog.Builder bldr = new AlertDialog.Builder(this);
    	
    	String title = bEnable ? "Enable Push ?" : "Disable Push ?";
    	String s = bEnable ? "Do you want to enable Push Email ?" : "Do you want to disable Push Email ?";
    	bldr.setTitle(title);
    	bldr.setMessage(s);
    	
    	// Final copy so the click handler can read the requested state.
    	final boolean bPushON = bEnable;
    	bldr.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				updatePush(bPushON);
			}
    	});
    	
    	bldr.setNegativeButton("No", null);

    	bldr.show();
    }
    
    /**
     * Reloads the account parameters from the database, changes the push flag and saves them back.
     * The listener is started or stopped in every outcome: after a normal save, after an Exception
     * (including null account parameters) it follows the request and refreshes the indicator, and
     * after any other Throwable it follows the request and rethrows.
     */
    protected void updatePush(boolean pushON)
    {
    	SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
    	try
    	{
    		String err = "";
    		mAccountParams.reload(db);
    		mAccountParams.enablePush(pushON);
    		mAccountParams.save(db, err);
    	}
    	catch(Exception e)
    	{
    		if(pushON)
    			ActiveSyncListenerSvc.startPush(this, false);    		
    		else
    		{
    			ActiveSyncListenerSvc.stopPush(this);
    		}
    		
    		updatePushStatus();    		
    		return;
    	}
    	catch(Throwable e)
    	{
    		if(pushON)
    			ActiveSyncListenerSvc.startPush(this, false);
    		else
    		{
    			ActiveSyncListenerSvc.stopPush(this);
    		}
    		// The service state has already been made to match the request before the error
    		// propagates.
    		throw e;
    	}
    	
    	if(pushON)
    		ActiveSyncListenerSvc.startPush(this, false);    		
    	else
    	{
    		ActiveSyncListenerSvc.stopPush(this);
    	}
    	
    	updatePushStatus();
    }
    
    
    //Save the current state on sleeping. (or whatever).
    @Override
    public void onPause(){
    	super.onPause();
    	
        // The updater stops writing to the status lines and is dropped; onResume makes a new one.
        mSBUpdater.Deactivate();
        mSBUpdater = null;
        // Clearing the static reference stops background push updates from reaching a paused
        // screen.
        activeMainWnd = null;
    }
    
    @Override
    public void onStop(){
    	super.onStop();

		// Database cleanup is left to BaseServiceProvider once the screen is hidden; the next
		// resume gets the database again through getDatabase.
		BaseServiceProvider.cleanupDatabases();
    }
    
    protected void cleanupStatus(){
    	TextView tvLine1 = (TextView) findViewById(R.id.mainViewStatusLine1);
		TextView tvLine2 = (TextView) findViewById(R.id.mainViewStatusLine2);
		
		tvLine1.setText("");
		// The second line defaults to "Ready." until licensing or a refresh overwrites it.
		tvLine2.setText("Ready.");
    }
    
    
    //************************** BUTTON ON-CLICK METHODS (returns, signatures etc.) *************************************
    private View.OnClickListener mOnClickActivate = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Each button opens its screen by an intent action string that must match an activity
			// the app registers.
			Intent data = new Intent();
			data.setAction("windroid.ACTIVATE");
			startActivity(data);
		}
    };
    
    private View.OnClickListener mOnClickEmail = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Same path that onCreate uses to open the email list on start.
			showEmailPage();
		}
    };
    
    private View.OnClickListener mOnClickCalendar = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent data = new Intent();
			data.setAction("windroid.VIEW_CALENDAR_DAY");
			startActivity(data);
		}
    };

    private View.OnClickListener mOnClickContacts = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent data = new Intent();
            data.setAction("windroid.VIEW_CONTACTS");
            startActivity(data);
        }
    };

    private View.OnClickListener mOnClickTasks = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent data = new Intent();
            data.setAction("windroid.VIEW_TASKS");
            startActivity(data);
        }
    };

    private View.OnClickListener mOnClickSettings = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent data = new Intent();
            data.setAction("windroid.SETTINGS");
            startActivity(data);
        }
    };

    private View.OnClickListener mOnClickSendEmail = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent data = new Intent();
            data.setAction("windroid.SEND_MAIL");
            startActivity(data);
        }
    };

    //************************** TOP-MENU FUNCTIONALITY (returns, signatures etc.) *************************************
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	MenuInflater infl = getMenuInflater();
    	infl.inflate(R.menu.homeview, menu);
    	// Change PIN stays visible but disabled for lite, with no security config or with device
    	// password off.
    	if(LicenseHelpers.IsLite() || mSecurityConfig == null || !mSecurityConfig.DevicePasswordEnabled){
    		MenuItem itm = menu.findItem(R.id.mnuChangePIN);
    		itm.setEnabled(false);
    	}
    	
    	// Lite also loses the database move and the queued-messages dialog.
    	if(LicenseHelpers.IsLite()){
    		MenuItem itm = menu.findItem(R.id.mnuDBLocation);
    		itm.setEnabled(false);
    		menu.findItem(R.id.mnuOutbound).setEnabled(false);
    	}
    	return true;
    }

    //Show the e-mail page..
    protected void showEmailPage(){
    	Intent data = new Intent();
		data.setAction("windroid.VIEW_EMAILLIST");
		startActivity(data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Every selection returns true, including ids not listed here.
    	switch(item.getItemId()){
    	case R.id.mnuRefresh:
    		doRefresh();
    		break;
    	case R.id.mnuDiagnostics:
    		{
    			Intent data = new Intent();
    			data.setAction("windroid.DIAGNOSTICS");
    			startActivity(data);
    		}
    		break;
    	case R.id.mnuDBLocation:
    		confirmAndCopyDB();
    		break;
    	case R.id.mnuAbout:
    		{
    			Intent data = new Intent();
    			data.setAction("windroid.ABOUT");
    			startActivity(data);
    		}
    		break;
    	case R.id.mnuCleanupQueue:
    		cleanupAfterConfirm();
    		break;
    	case R.id.mnuChangePIN:
    		setNewPIN();
    		break;
    	case R.id.mnuOutbound:
    		// The dialog is built once by onCreateDialog and prepared again by onPrepareDialog
    		// before each show.
    		showDialog(DLG_QUEUE_MANAGER);
    		break;
    	}
    	return true;
    }
 
    //Create the custom dialog. First enumerate all messages in the queue.
    @Override
    public Dialog onCreateDialog(int dlgid){
    	// An unknown id returns null.
    	Dialog dlg = null;
    	switch(dlgid){
    	case DLG_QUEUE_MANAGER:
    		DlgQueueManager rem = new DlgQueueManager(this);
    		dlg = rem;
    		break;
    	}
    	return dlg;
    }
    
    @Override
    public void onPrepareDialog(int dlgid, Dialog dlg)
    {
    	switch(dlgid){
    	case DLG_QUEUE_MANAGER:
    		dlg.setTitle("Queued Messages");
    		DlgQueueManager rem = (DlgQueueManager)dlg;
    		// The same dialog instance is reused, so the flag is reset before each show.
    		rem.Cancelled = false;
    		// A cancel also leads to a dismiss; this flag is what tells the dismiss listener not
    		// to open anything.
    		rem.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dlg) {
					((DlgQueueManager)dlg).Cancelled = true;
				}
    		});
    		
    		rem.setOnDismissListener(new DialogInterface.OnDismissListener() {				
				@Override
				public void onDismiss(DialogInterface dlg) {
					//If the cancel was not pressed. Launch the message.
					if(!((DlgQueueManager) dlg).Cancelled){
						MailMessage launch = ((DlgQueueManager) dlg).ItemToLaunch;
						if(launch != null){
							Intent data = new Intent();
							data.setAction("windroid.SEND_MAIL");
							data.putExtra("windroid.extra.DRAFT_ITEMID", (long)launch._id);
							startActivity(data);
						}
					}
				}
    		});
    		break;    	    		
    	}
    }
    
    private void doRefresh(){
    	// With a refresh thread running, the user must confirm killing it; otherwise a refresh
    	// starts at once with the current status updater.
    	if(StartupReceiver.isThreadRunning()){
	    	AlertDialog.Builder bldr = new AlertDialog.Builder(this);
	    	bldr.setTitle("Refresh in progress");
	    	bldr.setMessage("It is not recommended to kill a running refresh.\nDo you want to force it to stop and start a new one?");
	    	bldr.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					forceRefresh();
				}
	    	});
	    	
	    	bldr.setNegativeButton("No", null);
	    	bldr.show();
    	}
    	else
    		StartupReceiver.startRefreshing(this, mSBUpdater, true,false,false);
    }
    
    protected void forceRefresh(){
    	// Kills the running refresh, waits 200 ms on the UI thread before starting a new one, and
    	// ignores an interrupted sleep.
    	StartupReceiver.killThread();
    	try
    	{
    		Thread.sleep(200);
    	}
    	catch(java.lang.InterruptedException e){
    		//should never happen.
    	}
    	StartupReceiver.startRefreshing(this, mSBUpdater, true,false,false);
    }
    
    private void confirmAndCopyDB(){
    	String strTitle = "Move Database to SD Card?";
    	String strMessage = "TouchDown Database is currently on the device.\n\nMoving it to SD card will increase risk of data loss.\n\nDo you wish to move your database to your SD Card ?";
    	
    	// A non-null location means the database is on the SD card, so the title and question
    	// switch to moving it back.
    	if(DBHelpers.getCurrentDatabaseLocation() != null){
    		strTitle = "Move Database to Device ?";
    		strMessage = "TouchDown Database is currently on the SD Card.\n\nDo you wish to move your database back to your device ?"; 
    	}
    	
		AlertDialog.Builder bldr = new AlertDialog.Builder(this);
		bldr.setTitle(strTitle);
		bldr.setMessage(strMessage);
		bldr.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				moveDatabase();
			}
		});
		
		bldr.setNegativeButton("No", null);
		bldr.show();
	}
    
    /**
     * Starts a thread that opens the database, loads the enabled folders and then sleeps for
     * 10000000 ms; any exception, including an interrupt, ends it quietly.
     */
    protected void bgLoader(){
    	//Initiate a thread which grabs a large amount of data. And then sleeps for ever.. Hope this keeps it in physical memory.
    	Context x = this;
    	final Context main = x;
    	new Thread(){
    		public void run(){
    			try
    			{
    				SQLiteDatabase db = BaseServiceProvider.getDatabase(main, false);
    				Folder.getEnabledFolders(db);
    				Thread.sleep(10000000);
    			}
    			catch(Exception e)
    			{
    				//do nothing. Background load failed so we just do nothing.
    			}
    		}
    	}.start();
    
    }
    
    protected void moveDatabase(){
    	try
    	{
    		CallLogger.Log("Moving Database...");
    		// Passes true when the database is on the device (no current location), i.e. move to
    		// SD card; false moves it back. getDatabase then reopens it at the new place.
    		DBHelpers.moveDB(DBHelpers.getCurrentDatabaseLocation() == null);
    		BaseServiceProvider.getDatabase(this, false);
    	}
    	catch(Exception e){
    		// Move failures are only logged; the screen shows nothing.
    		CallLogger.Log("Moving Database",e);
    	}
    }
        
    private void cleanupAfterConfirm(){
   		AlertDialog.Builder bldr = new AlertDialog.Builder(this);
		bldr.setTitle("Cleanup ?");
		bldr.setMessage("Are you sure you want to cleanup all queued data ?");
		
		final Context main = this;
		bldr.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clears the mail, event and contact queues in that order inside one try, so a
				// failure stops the remaining ones and is only logged.
				SQLiteDatabase db = BaseServiceProvider.getDatabase(main, false);
				try
				{
					MailMessage.cleanQueue(db);
					Event.cleanQueue(db);
					Contact.cleanQueue(db);
				}
				catch(Exception e){
					Log.e("WND-DBG","Exception dismissing event:" + e.getMessage());
				}
			}
		});
		bldr.setNegativeButton("No", null);
		bldr.show();
    }

    private void prepareHomeList(){
    	ListView lst = (ListView) findViewById(R.id.lstToday);
    	lst.setClickable(true);
    	lst.setFocusable(true);
    	lst.setEnabled(true);

    	AccountParameters ap = BaseServiceProvider.getAccountInfo(this, "Exchange Mail");
    	SQLiteDatabase db = BaseServiceProvider.getDatabase(this,false);
    	
    	// Mixed list of section header strings, each followed by its items; empty sections are
    	// left out. With 2 unread mails, no appointments and 1 task the list is "Unread Emails",
    	// m1, m2, "Active Tasks", t1.
    	ArrayList<Object> HomeItems = new ArrayList<Object>();
    	//GetUnreadMails
    	ArrayList<DBBase> mails =  MailMessage.getHomeMail(db,ap);
    	if(mails != null && mails.size() > 0){
    		HomeItems.add("Unread Emails");
    		HomeItems.addAll(mails);
    	}
    	
    	//GetApptsStart 
    	ArrayList<Event> appts =  Event.getHomeAppts(db,ap,1);
    	if(appts != null && appts.size() > 0){
    		HomeItems.add("Appointments");
    		HomeItems.addAll(appts);
    	}
	
    	//Active Tasks	
    	ArrayList<Task> tasks =  Task.getActiveTasks(db,ap);
    	if(tasks != null && tasks.size() > 0){
    		HomeItems.add("Active Tasks");
    		HomeItems.addAll(tasks);
    	}
    	
    	// TodayList renders the headers and items from this mixed list.
    	TodayList mTodayList = new TodayList(this, R.layout.today_row,R.id.txtSubject,HomeItems);
    	lst.setAdapter(mTodayList);
    	
    	final Context main = this;
    	AdapterView.OnItemClickListener clicklistener = new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int pos, long itemid) {
				// Headers are strings, so they match no branch and a tap on them does nothing;
				// matching is by exact class.
				Object itm = parent.getItemAtPosition(pos);
				if(itm == null){
					return;
				}
				else if(itm.getClass().equals(MailMessage.class)){
					MailMessage msg = (MailMessage) itm;
					// An unseen message's MessageID goes to StartupReceiver.removeNewMessage
					// before the message opens.
					if(!msg.IsSeen)
						StartupReceiver.removeNewMessage(main, msg.MessageID);
					Intent data = new Intent();
					data.putExtra("windroid.extra.ITEM_ID", (long) msg._id);
					data.setAction("windroid.VIEW_MESSAGE");
					startActivity(data);
				}
				else if(itm.getClass().equals(Event.class)){
					Event evt = (Event) itm;
					Intent data = new Intent();					
					data.putExtra("windroid.extra.ITEM_ID", (long)evt._id);
					data.setAction("windroid.SHOW_EVENT");
					startActivity(data);
				}
				else if(itm.getClass().equals(Task.class)){
					Task evt = (Task) itm;
					Intent data = new Intent();					
					data.putExtra("windroid.extra.ITEM_ID", (long)evt._id);
					data.setAction("windroid.SHOW_TASK");
					startActivity(data);
				}
			}
    	};

    	lst.setOnItemClickListener(clicklistener);
    }
    
	@Override
	public RefreshableView.VIEW_TYPE getViewType() {
		// Identifies this screen to the refresh mechanism as the main screen.
		return RefreshableView.VIEW_TYPE.MainScreen;
	}

	@Override
	public void doRefreshView() {
		// A view refresh only rebuilds the today list; status lines and licensing state stay as
		// they are.
		prepareHomeList();		
	}    

	/**
	 * After a profile switch the page, licensing state and home list are loaded again under the
	 * new profile.
	 */
	public void onProfileChanged() {
		// Reruns the push start check and returns to licensing and the list even if initializePage
		// reports an abort.
		initializePage();
		initLicensing();
		prepareHomeList();
	}
}
