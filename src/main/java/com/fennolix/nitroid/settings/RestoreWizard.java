/*
 * Restores an account from a settings file named by the launching intent's data path. It then
 * walks the user through two pages: credentials first, then a background configuration run.
 * onCreate parses the file into mAccountParams, rts and peaks before any view is built, and closes
 * the activity if parsing fails. Every page change goes through pageChanged, which swaps the page
 * into the holder and rewires the shared Back/Next buttons and the page's own listeners. Showing
 * page two starts doEZConfigBG, whose worker thread saves the settings and reports progress to the
 * UI thread through shared fields and a posted Runnable.
 */
package com.fennolix.nitroid.settings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennolix.activesync.ActiveSyncRequestBase;
import com.fennolix.daemon.ActiveSyncListenerSvc;
import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.PeakSettings;
import com.fennolix.data.appobjects.RuntimeSettings;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.libraries.data.DBHelpers;
import com.fennolix.nitroid.BaseActivity;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.R;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.ConnectionUtils;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.UIHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.io.File;
import java.util.ArrayList;

public class RestoreWizard extends BaseActivity {
	/**
	 * Filled from the file by parsePCFFile, then overwritten with the credentials entered on page
	 * 1 before the worker saves it.
	 */
	AccountParameters mAccountParams=null;
	/**
	 * rts and peaks are filled by restoreSettings during parsing and written to the database by
	 * the worker thread.
	 */
	RuntimeSettings rts = new RuntimeSettings();
	ArrayList<PeakSettings> peaks = new ArrayList<PeakSettings>();
	public String mUserID = null;
	public String mDomain = null;
	public String mEmailAddress = null;	
	public String mServer = null;
	public String mPassword=null;
	public boolean mbActiveSync=true;;
	public boolean mb2003=true;
	public boolean mb2007=true;
	/**
	 * Result codes passed to setResult by the Close button; RES_CONFIGURED is used only when
	 * mbSuccess was set by a successful run.
	 */
	public static final int RES_CONFIGURED=1;
	public static final int RES_CANCELLED=2;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try
        {
        	// Any exception from the title request is swallowed, so failing to drop the title bar
        	// never stops the wizard.
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception fetx){}
    	StoopidHelpers.setContentViewWithCatch(this,R.layout.wiz_config_main);
        Intent intent = getIntent();
        // Without a data URI carrying a non-empty path there is no file to restore, so the
        // activity closes before showing any page.
        if (intent == null || intent.getData() == null || StoopidHelpers.isNullOrEmpty(intent.getData().getPath())) { 
        	//<--finish because we didn't get the correct intent.
        	this.finish();
        	return;
        }
        // Parsing runs before initViews so that mServer and mDomain already hold the file's values
        // when page 1 is filled and page 2 starts configuration.
        if (!parsePCFFile(intent.getData().getPath()))
        {
        	this.finish();
        	return;
        }
        initViews();
        setupHandlers();
        pageChanged();
                
    }
    /**
     * Returns false when the file is missing, when restoreSettings reports failure, or when the
     * restored server name is null or empty. On success it seeds mServer and mDomain from the
     * file.
     */
    private boolean parsePCFFile(String filename)
    {
   	 boolean bDone=true;
     File pcfFile = new File(filename);	
     if (!pcfFile.exists()) return false;
  	 mAccountParams=new AccountParameters();
   	 mAccountParams.init();
   	 StringBuilder sbError = new StringBuilder();
   	ArrayList<String> fldrs = new ArrayList<String>();
   	 bDone=mAccountParams.restoreSettings(sbError , fldrs,rts,peaks, pcfFile);
   	 if (!bDone) return false;
   	 mServer = mAccountParams.ServerName;
   	 mDomain = mAccountParams.Domain;
   	 return (!StoopidHelpers.isNullOrEmpty(mServer));
    }
    
    protected String getUIUserID()
    {
    	String []splitted=mUserID.split("\\\\");
    	if (splitted==null || splitted.length==0) return "";
    	else {
    		if (splitted.length==1) return splitted[0];
    		return splitted[1];
    	}    	
    }
    
     
    protected String getUIDomain()
    {
    	String sDomain="";
    	if (!StoopidHelpers.isNullOrEmpty(mDomain))
    	{
    		sDomain=mDomain;	
    		
    	}else if (!StoopidHelpers.isNullOrEmpty(mUserID))
    	{
    		String []splitted=mUserID.split("\\\\");
        	if (splitted!=null && splitted.length>=2)  sDomain=splitted[0];    		            		
    	}
    	return sDomain;
    }
    
    /**
     * Pages are kept in display order and nCurrentPage indexes them; prevPage and nextPage keep it
     * between 0 and size-1.
     */
    ArrayList<View> mPages = new ArrayList<View>();
    int nCurrentPage=0;
    private void initViews()
    {
    	mPages.clear();
    	// Pages are inflated once, so their field contents survive moving back and forth between
    	// them.
    	mPages.add(StoopidHelpers.inflateWithCatch(this, R.layout.wiz_restore_p1,null));
    	mPages.add(StoopidHelpers.inflateWithCatch(this, R.layout.wiz_restore_p2,null));    	
    	nCurrentPage=0;    	
    }
    
   
    private void setupHandlers()
    { 	          
        Button btnNext =(Button)findViewById(R.id.btnNext);
        Button btnBack =(Button)findViewById(R.id.btnBack);
        
        // With two pages, page 0 shows only Next and page 1 only Back, until setupPage2Handlers
        // shows Next again as Close.
        btnBack.setVisibility(nCurrentPage<=0 ? View.GONE : View.VISIBLE);
        btnNext.setVisibility(nCurrentPage>= (mPages.size()-1) ? View.GONE : View.VISIBLE);
        // The label is reset here because page 2 relabels this button as Close.
        btnNext.setText(this.getResources().getText(R.string.txtNext));
    	// Replacing the listener on every call undoes page 2's Close listener when the user
    	// returns to page 1.
    	btnNext.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				nextPage();
			}
		});
    	
    	btnBack.setOnClickListener(new View.OnClickListener(){

    		@Override
			public void onClick(View v)
			{
				prevPage();				
			}
    	});
   }
    
    
    protected void prevPage()
    {    
    	if (nCurrentPage>0) nCurrentPage--;
    	pageChanged();
    }
    
    /**
     * Validation runs first. The page stays put if validation fails or the current page is already
     * the last one.
     */
    protected void nextPage() 
    {    
       //validate current page
       if (validateCurrentPage()==false) return;
       if (nCurrentPage<(mPages.size()-1))
       {
    	   nCurrentPage++;
    	   pageChanged();
       }
    }
    
    private boolean validateCurrentPage()
    {
    	View vPage = mPages.get(nCurrentPage);
    	// Pages are told apart by the root view id of their inflated layout. Only page 1 is
    	// checked; any other page passes.
    	if (vPage.getId()==R.id.wiz_restore_page1)
    	{
    		return validatePage1(vPage);
    	}
    	return true;
    }
    
    
    
    
    private boolean validatePage1(View p)
    { 
    	String msg = null;
    	// The fields are found through the activity because the current page is attached to the
    	// holder at this point.
    	mUserID = ((EditText)findViewById(R.id.txtUserID)).getText().toString().trim();
    	mDomain = ((EditText)findViewById(R.id.txtDomain)).getText().toString().trim();
    	mEmailAddress = ((EditText)findViewById(R.id.txtEmailAddress)).getText().toString().trim();
    	// The password is not trimmed, so leading and trailing spaces stay part of it.
    	mPassword=((EditText)findViewById(R.id.txtPassword)).getText().toString();    	    	    	
    	// Domain and password may be empty. The user ID is checked first, so its message wins when
    	// both required fields are empty.
    	if (mUserID.length() == 0) 	msg = getResources().getString(R.string.msg_user_id_null);
         else if (mEmailAddress.length() == 0)  msg = getResources().getString(R.string.msg_email_null);
         if (msg != null)
         {
        	 UIHelpers.showMessage(getResources().getString(R.string.msg_error), msg,this);
        	 return false;
         }
         return true;
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    
    }
    
    /**
     * Only one page sits in the holder at a time. The old page must be removed before the next
     * addView, because a view with a parent cannot be added again.
     */
    private void pageChanged() {
    	LinearLayout ll = (LinearLayout)findViewById(R.id.frmWizHolder);
    	//remove current page;
    	ll.removeAllViews();
    	
    	ll.addView(mPages.get(nCurrentPage));
		
    	// General button setup runs first so that the page-specific setup can override the Next
    	// button on page 2.
    	setupHandlers();
    	setupHandlers(mPages.get(nCurrentPage));
    	  	
    }
    private void setupHandlers(View p)    
    {
    	if (p.getId()==R.id.wiz_restore_page1) 
    		{
    			setupPage1Handlers(p);
    		}else if (p.getId()==R.id.wiz_restore_page2)
    		{    			
    			setupPage2Handlers(p);
    		}
    }
    
    
    
    private void setupPage1Handlers(View p)
    {
    	// While the box is ticked, the email field is set to the user ID and hidden along with its
    	// label.
    	CompoundButton.OnCheckedChangeListener chkuidlistener=new CompoundButton.OnCheckedChangeListener()
    	{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
					{
					    String txt =((EditText)findViewById(R.id.txtUserID)).getText().toString();
					    ((EditText)findViewById(R.id.txtEmailAddress)).setText(txt.toString());
					}
				((EditText)findViewById(R.id.txtEmailAddress)).setVisibility(isChecked ? View.GONE:View.VISIBLE);
				((TextView)findViewById(R.id.lbl_EmailAddress)).setVisibility(isChecked ? View.GONE:View.VISIBLE);
			}    		
    	};
    	((CheckBox)findViewById(R.id.chkUIDIsEmail)).setOnCheckedChangeListener(chkuidlistener);
    	// Repopulates page 1 from the file (domain) or from an earlier visit when the user comes
    	// back.
    	if (mUserID!=null) ((EditText)findViewById(R.id.txtUserID)).setText(getUIUserID());
    	if (mDomain!=null) ((EditText)findViewById(R.id.txtDomain)).setText(getUIDomain());    	
    	if (mEmailAddress!=null) ((EditText)findViewById(R.id.txtEmailAddress)).setText(mEmailAddress);
    	// Ticking the box here fires the listener above, which copies the user ID into the email
    	// field and hides it.
    	if (mUserID!=null && mEmailAddress!=null && mUserID.equals(mEmailAddress))
    					((CheckBox)findViewById(R.id.chkUIDIsEmail)).setChecked(true);
    	if (mPassword!=null) ((EditText)findViewById(R.id.txtPassword)).setText(mPassword);
    	// Keeps the email field in step with the user ID as it is typed, but only while the box is
    	// ticked.
    	TextWatcher uidwatcher = new TextWatcher()
    	{

			@Override
			public void afterTextChanged(Editable txt) {
				if ((((CheckBox)findViewById(R.id.chkUIDIsEmail)).isChecked()))
					((EditText)findViewById(R.id.txtEmailAddress)).setText(txt.toString());
											
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
    	};
    	((EditText)findViewById(R.id.txtUserID)).addTextChangedListener(uidwatcher);
    	
    	
    }
    
	private void setupPage2Handlers(View p)
    {
    	
        // The activity is captured so the Close listener can pass it to LaunchMainScreen.
        final RestoreWizard wizard = this;
		Button btnNext =(Button)findViewById(R.id.btnNext);
    	btnNext.setText(this.getResources().getText(R.string.txtClose));
		btnNext.setVisibility(View.VISIBLE);
		btnNext.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The result reflects mbSuccess at the moment of the press; pressing before the
				// worker succeeds gives RES_CANCELLED.
				RestoreWizard.this.setResult(mbSuccess ? RES_CONFIGURED : RES_CANCELLED);
				RestoreWizard.this.finish();
				BaseActivity.LaunchMainScreen(wizard);				
			}
		});

		((EditText)findViewById(R.id.edt_wiz_config_log)).setText("");
		// The log is cleared and a configuration run starts each time page 2 is shown.
		doEZConfigBG(getUIUserID(), getUIDomain(), mEmailAddress, mPassword,mServer);
    	
    }
    
    /**
     * Does nothing when no "Exchange Mail" provider exists. Otherwise it refreshes folders, then
     * releases the connection and cleans up the databases.
     */
    protected void doRefreshFolders()
    { 
    	BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(this,"Exchange Mail");
    	if (bsp!=null)
    	{
    		bsp.refreshInboxFolders();
    		bsp.releaseConnection();
    		BaseServiceProvider.cleanupDatabases();
    	}
    }
    
    /**
     * Written by the worker thread and read by runInUIThread to update the progress dialog.
     */
    protected String ProgressTitle = "";
    protected String ProgressMessage = "";
    
    ProgressDialog configProgress=null;
	public boolean mbSuccess = false;
    protected String mOutcomeMessage = null;
       
	protected String mWarnMessage = null;

	/**
	 * The outcome is passed between threads under the activity's lock. takeOutcomeMessage clears
	 * it, so each message is shown once, and a later set replaces any message the UI thread has
	 * not yet taken.
	 */
	private synchronized void setOutcomeMessage(String msg) {
		mOutcomeMessage = msg;
	}

	private synchronized String takeOutcomeMessage() {
		String msg = mOutcomeMessage;
		mOutcomeMessage = null;
		return msg;
	}
	
    /**
     * Shows an indeterminate progress dialog and copies the credentials into mAccountParams, with
     * the email also used as the SMTP address. A worker thread then wipes the database, saves the
     * account, runtime and peak settings, checks and initializes the protocol, and saves the
     * security config.
     */
    protected void doEZConfigBG(final String userID, final String domain, final String email, final String pwd,final String srvr) {
    	
   	     ProgressTitle = getString(R.string.setting_up_);
   	     configProgress = ProgressDialog.show(this, getString(R.string.please_wait), getString(R.string.inspecting_server_configuration), true);
   	     // The Handler is created on the UI thread, so Runnables posted from the worker run where
   	     // views may be touched.
   	     final Handler uiThreadCallback = new Handler();
   	     final Runnable runInUIThread = new Runnable() {
   		 @Override
		public void run() {				
   			// Refreshes the dialog text, shows any pending outcome, then appends the pending
   			// warning to the log and clears it.
   			ProgressDialog pd = configProgress;
   			if (pd!=null && (ProgressTitle!=null))
				{
		   			pd.setTitle(ProgressTitle);
		   			pd.setMessage(ProgressMessage);
				}
   			String outcome = takeOutcomeMessage();
   			if (outcome!=null)
   			{
   				((TextView)findViewById(R.id.lbl_config_result)).setText(outcome);
   			}
			if (mWarnMessage!=null)
			{
			  EditText txtLog=(EditText)findViewById(R.id.edt_wiz_config_log);
			  String logText = txtLog.getText().toString();
			  logText += "\n" + mWarnMessage;
			  txtLog.setText(logText);
			  mWarnMessage=null;
			}
		 }};
		 mAccountParams.UserID=userID;
		 mAccountParams.Domain=domain;
		 mAccountParams.EmailAddress=email;
		 mAccountParams.SMTPAddress=email;
		 mAccountParams.StrPassword=pwd;
		 new Thread()	{
			 @Override
			 public void run() {			
			   	  boolean bDone=false;
			   	   try {				   		 
				   		  try
				   		  {
			  		    	// The existing database is deleted first so the restored settings
			  		    	// replace old data. A failure here is only logged, and configuration
			  		    	// continues.
			  		    	DBHelpers.deleteDatabase(MainApp.Instance,true);
				   		  }catch (Exception dbE){Log.e("WND-DBG", "Exception deleting database:" + dbE.getMessage());}
				   		 ProgressMessage="Initializing settings";
				   		 setOutcomeMessage("Initializing settings");
				   		 uiThreadCallback.post(runInUIThread);
				   		 SQLiteDatabase sdb = BaseServiceProvider.getDatabase(MainApp.Instance,false);
				   		 String error = "";
				   		 StringBuilder sbError = new StringBuilder();
				   		 bDone = mAccountParams.save(sdb, error);
				   		 if (!bDone) { CallLogger.Log(sbError.toString());setOutcomeMessage("Failed to save settings");uiThreadCallback.post(runInUIThread);}
				   		 else				   		
				   		 {
					   		 mAccountParams.reload(sdb);
					   		 //save runtime settings
					   		 ConnectionUtils.mOverrideTimeout=40000;
					   		//save configs
							  BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(MainApp.Instance,"Exchange Mail");				
							  sdb= bsp.getDatabase();
							  RuntimeSettings.saveSettings(sdb,rts);
							  // Each restored peak is registered first, then all are written
							  // together by savePeakInfo.
							  for (int i=0;i<peaks.size();i++)
							  {
								  PeakSettings.setPeakInfo(peaks.get(i));
							  }
							  PeakSettings.savePeakInfo(sdb);
				   		        SecurityConfig newsc = new SecurityConfig();
				   		    	newsc.init();
				   		    	newsc._id=0;
				   		        newsc.Domain=mAccountParams.Domain;
				   		        newsc.UserID=mAccountParams.UserID;
				   		        newsc.ServerName=mAccountParams.ASServerName;		   		        
				   		        try
				   		        {
				   		        	// A failure to get a device ID is ignored, and configuration
				   		        	// goes on without one.
				   		        	newsc.DeviceID=ActiveSyncRequestBase.initDeviceID(MainApp.Instance);
				   		        }catch (Exception dideX){}

				   		        // Push is stopped before the protocol check and restarted only
				   		        // after a successful run.
				   		        ActiveSyncListenerSvc.stopPush(MainApp.Instance);

				   		        bsp = BaseServiceProvider.getServiceProviderForAccount(MainApp.Instance,"Exchange Mail");
				   		        bDone=false;
	                       ProgressMessage="Checking for connection";
				   		        uiThreadCallback.post(runInUIThread);				   		        
				   		        // If the protocol check fails, bDone stays false; if
				   		        // initForProtocol fails, bDone is false too. Either way the
				   		        // "Configuration failed." set below can replace these outcomes
				   		        // before the UI thread takes them.
				   		        if (bsp.checkProtocol(mAccountParams, newsc, sbError))
				   		        {
				   		        	ProgressMessage="Initializing account";
										     mAccountParams.save(sdb, error);
										     bsp = BaseServiceProvider.getServiceProviderForAccount(MainApp.Instance,"Exchange Mail");
										     uiThreadCallback.post(runInUIThread);
										     bDone = bsp.initForProtocol(mAccountParams, newsc, sbError);
										     if (bDone) {
										    	 ProgressMessage="Setting folders";
										    	 uiThreadCallback.post(runInUIThread);
										    	 bsp.selectDefaultFolders(mAccountParams);
										     }
				   		        	else {																
				   		        		setOutcomeMessage("Unable to initialize");
									}												
				   		        }else
				   		        	{
			   				  				setOutcomeMessage("Specified connection mode not found");
			   				  		};		   		        
					   		  // The security config is saved whether the run succeeded or failed.
					   		  newsc.save(sdb, error);
					   		  
				   		 // Only on success are mbSuccess set, push restarted and a background
				   		 // folder refresh started. The collected error text becomes the warning on
				   		 // both paths.
				   		 if (bDone) {
				   			setOutcomeMessage("Finished configuration.");
				   			mbSuccess = true;
				   			mWarnMessage = sbError.toString();
				   			ActiveSyncListenerSvc.startPush(getApplicationContext(), true);
					   		 //do refresh folders in background if necessary
				   			  StartupReceiver.startRefreshing(MainApp.Instance, null, true, false, false);
				   		 } 
				   		 else {
				   			setOutcomeMessage("Configuration failed.");
				   		    mWarnMessage = sbError.toString();
				   		 }
				   		 uiThreadCallback.post(runInUIThread);
				   		          
				   		 }}catch (Exception exy){
				   			Log.e("WND-DBG", "Exception during setup:" + exy.getMessage());
				   			setOutcomeMessage("Configuration failed.");
				   			uiThreadCallback.post(runInUIThread);
				   		 } finally { 				   			 				   					   		     		    	 
				   		   // Runs even after an exception, so the timeout override is reset and
				   		   // databases are cleaned up on every path. An exception is logged and
				   		   // shown as a failed configuration.
				   		   ConnectionUtils.mOverrideTimeout=0;
				   		 	BaseServiceProvider.cleanupDatabases();					   		 					   		     					  					   	  					   								  
				   		 }				 			   	  
				   		 // Runs after the finally block, so the dialog is dismissed whether the
				   		 // run succeeded, failed or threw.
				   		 if (configProgress!=null) {
				   			configProgress.dismiss();				   
				   			configProgress=null;
				   		 }
				   	  }
	   	  }.start();      			
     }
}
