/*
 * Runs a five-page setup wizard that collects account details, then probes the server with each
 * enabled protocol and keeps the first configuration that works. Pages are inflated once into
 * mPages and swapped into one holder view. Moving forward with Next copies a page's widgets into
 * the m* fields, and showing a page copies those fields back into its widgets. Showing the last
 * page starts a worker thread that runs doEZConfig; it tries the providers in a fixed order and
 * writes the saved account and security settings back when none succeeds. The worker reports
 * through synchronized update* methods that fill shared fields, and a Runnable posted to the UI
 * thread copies them into the dialog and labels.
 */
package com.fennolix.nitroid.settings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fennolix.activesync.ActiveSyncRequestBase;
import com.fennolix.activesync.ActiveSyncServiceProvider25;
import com.fennolix.daemon.ActiveSyncListenerSvc;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.exchange.Exchange2007SP1ServiceProvider;
import com.fennolix.exchange.e2003.Exchange2003ServiceProvider;
import com.fennolix.libraries.data.DBHelpers;
import com.fennolix.nitroid.BaseActivity;
import com.fennolix.nitroid.R;
import com.fennolix.nitroid.helpers.ConnectionUtils;
import com.fennolix.nitroid.helpers.FakeX509TrustManager;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.UIHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;

public class ConfigWizard extends BaseActivity
{
	
	/**
	 * Result codes that the Close button on the last page passes to setResult; RES_CONFIGURED is
	 * used only when the probe run set mbSuccess.
	 */
	public static final int RES_CONFIGURED = 1;
	public static final int RES_CANCELLED = 2;
	
	/**
	 * Used as a two-bit mask: bit 1 means try SSL and bit 2 means try plain. SSL_OPT_ALL (3) has
	 * both bits, so each enabled protocol is tried with SSL and then without.
	 */
	private static final int 	SSL_OPT_YES = 1;
	private static final int 	SSL_OPT_NO = 2;
	private static final int 	SSL_OPT_ALL = 3;
	
	/**
	 * Wizard state shared by all pages. The defaults (all three protocols on, both SSL modes) are
	 * what pages 2 and 3 show until the user changes them. The first four fields may be prefilled
	 * from the launching Intent.
	 */
	public String mUserID = null;
	public String mEmailAddress = null;
	public String mServer = null;
	public String mPassword = null;
	public String mSerialNumber = null;
	public int mSSLOption = SSL_OPT_ALL;
	public boolean mbActiveSync = true;
	public boolean mb2003 = true;
	public boolean mb2007 = true;
	
	/**
	 * Set by doEZConfigBG on the UI thread and cleared by the worker thread when it ends, so any
	 * reader must allow for null.
	 */
	ProgressDialog configProgress = null;
	
	/**
	 * Written by doEZConfig on the worker thread and read by the Close button to pick the result
	 * code.
	 */
	public boolean mbSuccess = false;
	
	
	/**
	 * Pages are inflated once and kept, so widget values survive moving back and forth;
	 * nCurrentPage indexes this list and ranges from 0 to 4.
	 */
	ArrayList<View> mPages = new ArrayList<View>();
	int nCurrentPage = 0;
	
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        try
        {
        	// Window features must be requested before setContentView, which is why this call
        	// comes first; any failure is ignored and the title bar stays.
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        catch(Exception e){}
        
        setContentView(R.layout.wiz_config_main);
        
        // Extras prefill page 1. A missing extra leaves its field null, and setupPage1Handlers
        // copies only non-null values into the widgets.
        Intent intent = this.getIntent();
        if(intent!=null)
        {
        	mUserID = intent.getStringExtra("windroid.extra.USERID");
        	mEmailAddress = intent.getStringExtra("windroid.extra.EMAIL");
        	mServer = intent.getStringExtra("windroid.extra.SERVER");
        	mPassword = intent.getStringExtra("windroid.extra.PASSWORD");
        	try
        	{
        		this.mSerialNumber = intent.getStringExtra("windroid.extra.SERIAL_NO");
        	}
        	catch(Exception e)
        	{}
        }
        
        // initViews must fill mPages before setupHandlers reads its size to decide button
        // visibility. pageChanged then shows page 0 and repeats the button setup.
        initViews();
        setupHandlers();
        pageChanged();
        
    }
    
    protected String getUIUserID()
    {
    	String[] spl = mUserID.split("\\\\");
    	if(spl==null || spl.length==0)
    		return "";
    	else if(spl.length == 1)
        	return spl[0];
        else
        	return spl[1];
    }
    /**
     * Companion of getUIUserID: "DOM\jo" gives "DOM", and a value without a backslash gives an
     * empty domain.
     */
    protected String getUIDomain()
    {
    	String[] spl = mUserID.split("\\\\");
    	if(spl==null || spl.length<2)
    		return "";
    	else
    		return spl[0];
    }
    
    /**
     * The order of layouts here is the page order. validateCurrentPage and setupHandlers(View)
     * identify a page by the id of its layout's root view, not by its index.
     */
    private void initViews()
    {
    	mPages.clear();
    	mPages.add(getLayoutInflater().inflate(R.layout.wiz_config_p1, null));
    	mPages.add(getLayoutInflater().inflate(R.layout.wiz_config_p2, null));
    	mPages.add(getLayoutInflater().inflate(R.layout.wiz_config_p3, null));
    	mPages.add(getLayoutInflater().inflate(R.layout.wiz_config_p4, null));
    	mPages.add(getLayoutInflater().inflate(R.layout.wiz_config_p5, null));
    	
    	nCurrentPage = 0;
    }

    /**
     * Runs again on every page change. Back is hidden on page 0 and Next on the last page. Next's
     * text and listener are reset each time because setupPage5Handlers turns it into a Close
     * button.
     */
    private void setupHandlers()
    {
    	Button btnNext = (Button)findViewById(R.id.btnNext);
    	Button btnBack = (Button)findViewById(R.id.btnBack);
    	
    	btnBack.setVisibility(nCurrentPage <= 0 ? View.GONE : View.VISIBLE);
    	btnNext.setVisibility(nCurrentPage >= (mPages.size() -1) ? View.GONE : View.VISIBLE);
    	
    	btnNext.setText(this.getResources().getText(R.string.txtNext));
    	
    	btnNext.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				nextPage();
			}
		});
    	btnBack.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				prevPage();
			}
		});
    }
    
    /**
     * Going back skips validation, so values typed on the current page are stored only when the
     * user later moves forward past it.
     */
    protected void prevPage()
    {
    	if(nCurrentPage > 0)
    		nCurrentPage--;
    	
    	pageChanged();

    }
    /**
     * The page advances only when its validator accepts it. For example, on page 3 with every
     * protocol unticked, nCurrentPage stays put and an error is shown.
     */
    protected void nextPage()
    {
    	if(validateCurrentPage() && (nCurrentPage < (mPages.size() -1)))
    	{
    		nCurrentPage++;
    		pageChanged();
    	}
    }
    
    /**
     * Pages 4 and 5 have no validator and always pass.
     */
    private boolean validateCurrentPage()
    {
    	View v = mPages.get(nCurrentPage);
    	
    	if(v.getId() == R.id.wiz_config_page1)
    		return validatePage1(v);
    	else if(v.getId() == R.id.wiz_config_page2)
    		return validatePage2(v);
    	else if(v.getId() == R.id.wiz_config_page3)
    		return validatePage3(v);
    	
    	return true;
    }
    /**
     * Reads through the activity's findViewById, which works because the page is attached to the
     * holder at this point. The password may be empty, and only the first missing field among user
     * ID, email and server is reported.
     */
    private boolean validatePage1(View v)
    {
    	String strMsg = null;
    	mUserID = ((EditText)findViewById(R.id.txtUserID)).getText().toString();
    	mEmailAddress = ((EditText)findViewById(R.id.txtEmailAddress)).getText().toString();
    	mServer = ((EditText)findViewById(R.id.txtServer)).getText().toString();
    	mPassword = ((EditText)findViewById(R.id.txtPassword)).getText().toString();

    	if(mUserID.length() == 0)
    	{
    		strMsg = this.getResources().getString(R.string.msg_user_id_null);
    	}
    	else if(mEmailAddress.length() == 0)
    		strMsg = this.getResources().getString(R.string.msg_email_null);
    	else if(mServer.length() == 0)
    		strMsg = this.getResources().getString(R.string. msg_server_null);
    	
    	if(strMsg!=null)
    	{
    		UIHelpers.showMessage(this.getResources().getString(R.string.msg_error), strMsg, this);
    		return false;
    	}
    	
    	return true;
    }
    /**
     * Starts from SSL_OPT_ALL and lets the last checked button win, so with no button checked the
     * option stays 3.
     */
    private boolean validatePage2(View v)
    {
    	mSSLOption = SSL_OPT_ALL;
    	
    	RadioButton rbtn  = (RadioButton)v.findViewById(R.id.rbtnSSLYes);
    	if(rbtn.isChecked())
    		mSSLOption = SSL_OPT_YES;
    	rbtn  = (RadioButton)v.findViewById(R.id.rbtnSSLNo);
    	if(rbtn.isChecked())
    		mSSLOption = SSL_OPT_NO;
    	rbtn  = (RadioButton)v.findViewById(R.id.rbtnSSLIDontKnow);
    	if(rbtn.isChecked())
    		mSSLOption = SSL_OPT_ALL;
    	
    	return true;
    }
    
    /**
     * Stores the three flags even when rejecting the page, so they show again the next time page 3
     * is displayed.
     */
    private boolean validatePage3(View v)
    {
    	
    	mbActiveSync = ((CheckBox)v.findViewById(R.id.chkSvrTypeAS)).isChecked();
    	mb2003 = ((CheckBox)v.findViewById(R.id.chkSvrType2003)).isChecked();
    	mb2007 = ((CheckBox)v.findViewById(R.id.chkSvrType2007)).isChecked();
    	
    	if(!mbActiveSync && !mb2003 && !mb2007)
    	{
    		UIHelpers.showMessage(this.getResources().getString(R.string.msg_error), this.getResources().getString(R.string.msg_need_protocol), this);
    		return false;
    	}
    	
    	return true;
    }
    
    @Override
    public void onStart()
    {
    	super.onStart();
    	
    }
    /**
     * The generic button setup must run before the page-specific one, since on the last page
     * setupHandlers() hides Next and setupPage5Handlers then shows it again as Close.
     */
    private void pageChanged()
    {
    	LinearLayout fl = (LinearLayout)findViewById(R.id.frmWizHolder);
    	
    	fl.removeAllViews();
    	fl.addView(mPages.get(this.nCurrentPage));
    	
    	setupHandlers();
    	setupHandlers(mPages.get(this.nCurrentPage));
    }
    /**
     * Dispatches on the root view id of the page; a page with any other id gets no extra setup.
     */
    private void setupHandlers(View v)
    {
    	if(v.getId() == R.id.wiz_config_page1)
    		setupPage1Handlers(v);
    	else if(v.getId() == R.id.wiz_config_page2)
    		setupPage2Handlers(v);
    	else if(v.getId() == R.id.wiz_config_page3)
    		setupPage3Handlers(v);
    	else if(v.getId() == R.id.wiz_config_page4)
    		setupPage4Handlers(v);
    	else if(v.getId() == R.id.wiz_config_page5)
    		setupPage5Handlers(v);
    }
    private void setupPage1Handlers(View v)
    {
		// The listener is attached before the fields are filled. When the saved user ID equals the
		// saved email, setChecked(true) below already fires it and hides the email row.
		CheckBox chkuid = ((CheckBox)findViewById(R.id.chkUIDIsEmail));
		
		
		
		CompoundButton.OnCheckedChangeListener chkuidlistener = new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				// With the box ticked, the user ID is copied into the hidden email field, so
				// validatePage1 still reads a non-empty email.
				if(isChecked)
				{
					String txt = ((EditText)findViewById(R.id.txtUserID)).getText().toString();
					((EditText)findViewById(R.id.txtEmailAddress)).setText(txt.toString());
				}
				((EditText)findViewById(R.id.txtEmailAddress)).setVisibility(isChecked ? View.GONE : View.VISIBLE);
				((TextView)findViewById(R.id.lbl_EmailAddress)).setVisibility(isChecked ? View.GONE : View.VISIBLE);
				
			}
		};
		
		chkuid.setOnCheckedChangeListener(chkuidlistener);
		
		if(this.mUserID != null)
			((EditText)findViewById(R.id.txtUserID)).setText(this.mUserID);
		if(this.mEmailAddress != null)
			((EditText)findViewById(R.id.txtEmailAddress)).setText(this.mEmailAddress);
		if(mUserID!=null && mEmailAddress!=null && mUserID.equals(mEmailAddress))
			chkuid.setChecked(true);
		if(this.mServer != null)
			((EditText)findViewById(R.id.txtServer)).setText(this.mServer);
		if(this.mPassword != null)
			((EditText)findViewById(R.id.txtPassword)).setText(this.mPassword);

		// Added after the fields are filled, so the setText calls above do not pass through this
		// watcher. While the box is ticked, every edit of the user ID is mirrored into the email
		// field.
		TextWatcher uidwatcher = new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
			}
			
			public void afterTextChanged(Editable txt) {
				if(((CheckBox)findViewById(R.id.chkUIDIsEmail)).isChecked())
				{
					((EditText)findViewById(R.id.txtEmailAddress)).setText(txt.toString());
				}
				
			}
		};
		
		((EditText)findViewById(R.id.txtUserID)).addTextChangedListener(uidwatcher);
		
    }
    
    private void setupPage2Handlers(View v)
    {
		// Restores the radio buttons from mSSLOption; a value other than the three constants
		// leaves them as they are.
		switch(mSSLOption)
		{
			case SSL_OPT_YES:
				((RadioButton)v.findViewById(R.id.rbtnSSLYes)).setChecked(true);
				break;
			case SSL_OPT_NO:
				((RadioButton)v.findViewById(R.id.rbtnSSLNo)).setChecked(true);
				break;
			case SSL_OPT_ALL:
				((RadioButton)v.findViewById(R.id.rbtnSSLIDontKnow)).setChecked(true);
				break;
		}

    }
    private void setupPage3Handlers(View v)
    {
    	((CheckBox)v.findViewById(R.id.chkSvrTypeAS)).setChecked(this.mbActiveSync);
    	((CheckBox)v.findViewById(R.id.chkSvrType2003)).setChecked(this.mb2003);
    	((CheckBox)v.findViewById(R.id.chkSvrType2007)).setChecked(this.mb2007);
    }
    private void setupPage4Handlers(View v)
    {
    }
    /**
     * Each time this page is shown, the log is cleared and a new probe run starts. Going Back to
     * page 4 and Next again repeats the whole configuration.
     */
    private void setupPage5Handlers(View v)
    {
    	Button btnNext = (Button)findViewById(R.id.btnNext);
    	
    	btnNext.setText(this.getResources().getText(R.string.txtClose));
    	btnNext.setVisibility(View.VISIBLE);
    	btnNext.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Reads mbSuccess as the last probe run left it.
				setResult(mbSuccess? RES_CONFIGURED : RES_CANCELLED);
				finish();
			}
		});

    	((EditText)findViewById(R.id.edt_wiz_config_log)).setText("");
    	
    	doEZConfigBG(getUIUserID(), getUIDomain(), this.mEmailAddress, this.mPassword, this.mServer);
    }
    
    /**
     * Hand-off fields between the worker thread and runInUIThread. They are written inside the
     * synchronized update* methods and read under the same lock.
     */
    protected String ProgressTitle = "";
    protected String ProgressMessage = "";
    protected String mOutcomeMessage = null;
    protected String mWarnMessage = null;
    protected String mConfigItem = null;
    protected void doEZConfigBG(String userID, String domain, String email, String pwd, String srvr)
    {
    	
    	// An indeterminate dialog shown on the UI thread; the worker later reaches it through
    	// configProgress.
    	configProgress = ProgressDialog.show(ConfigWizard.this, "Please wait","Inspecting server configuration", true);

		// Created on the UI thread, so Runnables posted to it run there, the only thread where the
		// views below may be touched.
		final Handler uiThreadCallback = new Handler();
		final Runnable runInUIThread = new Runnable() {

			public void run() {
				// Locks the activity, the same monitor the synchronized update* methods use, so
				// each field is read and cleared in one step. A null title leaves the dialog text
				// unchanged.
				synchronized(ConfigWizard.this) {
				// Read once: the worker thread clears configProgress when it finishes.
				ProgressDialog prog = configProgress;
				if(prog!=null && ProgressTitle!=null)
				{
					prog.setTitle(ProgressTitle);
					prog.setMessage(ProgressMessage);
				}
				if(mOutcomeMessage!=null)
				{
					((TextView)findViewById(R.id.lbl_config_result)).setText(mOutcomeMessage);
					mOutcomeMessage = null;
				}
				if(mConfigItem!=null)
				{
					((TextView)findViewById(R.id.lbl_config_item)).setText(mConfigItem);
					mConfigItem = null;
				}

				if(mWarnMessage!=null)
				{
					// Each batch of warnings is appended on its own line, and earlier log text is
					// kept.
					EditText txtLog = (EditText)findViewById(R.id.edt_wiz_config_log);
					
					String str = txtLog.getText().toString();

					str = str + "\n" + mWarnMessage;
					
					txtLog.setText(str);
					
					mWarnMessage = null;
				}
				}
			}
		};

		final String uid = userID;
		final String Domain = domain;
		final String Email = email;
		final String Pwd = pwd;
		final String Srvr = srvr;

		Thread t = new Thread() {
			@Override
			public void run() {
				AccountParameters originalAP = null;
				SecurityConfig originalsc = null;
				
				try
				{
					// The override timeout holds for the whole run and is set back to 0 in
					// finally, whether the run succeeds or throws.
					ConnectionUtils.mOverrideTimeout = 40000;
					// Snapshots of the current account and security settings, written back in the
					// catch block if the run throws.
					originalAP = BaseServiceProvider.getAccountInfo(ConfigWizard.this, "Exchange Mail");
					originalsc = SecurityConfig.getConfig(BaseServiceProvider.getDatabase(ConfigWizard.this, true), "Exchange Mail");
					doEZConfig(uid, Domain, Email, Pwd, Srvr, configProgress, uiThreadCallback, runInUIThread);
				}
				catch(Exception e)
				{
					updateProgress(null, null, "Unable to perform auto configuration: " + e.getMessage(), uiThreadCallback, runInUIThread);
					try
					{
						SQLiteDatabase db = BaseServiceProvider.getDatabase(ConfigWizard.this, true);
						String error = "";
						if(originalsc != null)
							originalsc.save(db, error);
						if(originalAP != null)
							originalAP.save(db, error);
					}
					catch(Exception restoreError){}
					
				}
				finally
				{
					// Runs on success and on failure, before the dialog is dismissed.
					ConnectionUtils.mOverrideTimeout = 0;
					BaseServiceProvider.cleanupDatabases();
				}
				
				if(configProgress!=null)
				{
					configProgress.dismiss();
					configProgress=null;
				}
				
			}
		};
		t.start();

    }
    
    /**
     * Tries the enabled protocols in a fixed order: ActiveSync, then 2007, then 2003, each with
     * SSL first and then without, as the mask bits allow, and stops at the first success. With
     * mSSLOption 3 and all three protocols on, it makes up to six attempts. With mSSLOption 1
     * (1&1=1, 1&2=0), it makes at most three attempts, all with SSL.
     */
    protected void doEZConfig(String uid, String Domain,String email, String Pwd, String srvr, ProgressDialog prog, Handler uicallback, Runnable runInUIThread)
    {
    	mbSuccess = false;


    	// Push is stopped before trial configurations overwrite the stored account.
    	ActiveSyncListenerSvc.stopPush(this);
		
    	AccountParameters originalAP = BaseServiceProvider.getAccountInfo(this, "Exchange Mail");
    	SQLiteDatabase db = BaseServiceProvider.getDatabase(this, true);
    	SecurityConfig originalsc = SecurityConfig.getConfig(db, "Exchange Mail");
    	
    	updateError("Checking Certificate...", uicallback, runInUIThread);
    	// The certificate check runs for SSL_OPT_YES and SSL_OPT_ALL. Its outcome is only logged
    	// and does not stop the protocol attempts.
    	if(this.mSSLOption != SSL_OPT_NO)
    	{
    		// The certificate check uses only the host part of the entered server, with an https
    		// prefix.
    		String svrPath = "https://" + StoopidHelpers.getHostNameOnly(srvr);
    		
        	try
        	{
        		updateConfigItem("SSL Certificate", uicallback, runInUIThread);
        		updateProgress("Inspecting Configuration", "Checking Server Certificate", null, uicallback, runInUIThread);
    			if(FakeX509TrustManager.certIsUntrusted(uid, Pwd, "TouchDown", Domain, svrPath))
    			{
    				updateError("The server certificate is not trusted. To trust it, tick \"Accept all certificates\" in Settings.", uicallback, runInUIThread);
    			}
        	}
        	catch(Exception e)
        	{
        		updateError("Exception fetching certificate :" + e.getMessage(), uicallback, runInUIThread);
        	}
    	}
    	if(this.mbActiveSync)
    	{
    		// First do SSL
    		if((mSSLOption & SSL_OPT_YES) == SSL_OPT_YES)
    		{
        		updateConfigItem("ActiveSync with SSL", uicallback, runInUIThread);
    			updateError("Checking ActiveSync with SSL...", uicallback, runInUIThread);
        		updateProgress("Inspecting Configuration", "Checking for ActiveSync support with SSL", null, uicallback, runInUIThread);
    			BaseServiceProvider bsp = new ActiveSyncServiceProvider25();
    			bsp.setContext(this);
    			if(doEZConfig(uid, Domain, email, Pwd, srvr, bsp, true, prog, uicallback, runInUIThread))
    			{
    				updateProgress(null, null, "SUCCESS: Configured in ActiveSync mode", uicallback, runInUIThread);
    				mbSuccess = true;
        			
    				return;
    			}
    		}
    		// Now try without SSL
    		if((mSSLOption & SSL_OPT_NO) == SSL_OPT_NO)
    		{
        		updateConfigItem("ActiveSync without SSL", uicallback, runInUIThread);
    			updateError("Checking ActiveSync without SSL...", uicallback, runInUIThread);
        		updateProgress("Inspecting Configuration", "Checking for ActiveSync support, without SSL", null, uicallback, runInUIThread);
    			BaseServiceProvider bsp = new ActiveSyncServiceProvider25();
    			if(doEZConfig(uid, Domain, email, Pwd, srvr, bsp, false, prog, uicallback, runInUIThread))
    			{
    				updateProgress(null, null, "SUCCESS: Configured in ActiveSync mode", uicallback, runInUIThread);
    				mbSuccess = true;
    				return;
    			}
    		}

    	}
    	if(this.mb2007)
    	{
    		// One provider instance serves both the SSL attempt and the plain attempt.
    		BaseServiceProvider bsp = new Exchange2007SP1ServiceProvider();
    		bsp.setContext(this);
    		// First do SSL
    		if((mSSLOption & SSL_OPT_YES) == SSL_OPT_YES)
    		{
        		updateConfigItem("Exchange 2007 with SSL", uicallback, runInUIThread);
    			updateError("Checking 2007 with SSL...", uicallback, runInUIThread);
        		updateProgress("Inspecting Configuration", "Checking for Microsoft Exchange Server 2007 support with SSL", null, uicallback, runInUIThread);
    			if(doEZConfig(uid, Domain, email, Pwd, srvr, bsp, true, prog, uicallback, runInUIThread))
    			{
    				updateProgress(null, null, "SUCCESS: Configured in Microsoft Exchange Server 2007 mode", uicallback, runInUIThread);
    				mbSuccess = true;
    				return;
    			}
    		}
    		// Now try without SSL
    		if((mSSLOption & SSL_OPT_NO) == SSL_OPT_NO)
    		{
    			updateConfigItem("Exchange 2007 without SSL", uicallback, runInUIThread);
    			updateError("Checking 2007 without SSL...", uicallback, runInUIThread);
        		updateProgress("Inspecting Configuration", "Checking for Microsoft Exchange Server 2007 support without SSL", null, uicallback, runInUIThread);
    			if(doEZConfig(uid, Domain, email, Pwd, srvr, bsp, false, prog, uicallback, runInUIThread))
    			{
    				updateProgress(null, null, "SUCCESS: Configured in Microsoft Exchange Server 2007 mode", uicallback, runInUIThread);
    				mbSuccess = true;
    				return;
    			}
    		}

    	}
    	if(this.mb2003)
    	{
    		BaseServiceProvider bsp = new Exchange2003ServiceProvider();
    		bsp.setContext(this);
    		// First do SSL
    		if((mSSLOption & SSL_OPT_YES) == SSL_OPT_YES)
    		{
        		updateConfigItem("Exchange 2003 with SSL", uicallback, runInUIThread);
    			updateError("Checking 2003 with SSL...", uicallback, runInUIThread);
        		updateProgress("Inspecting Configuration", "Checking for Microsoft Exchange Server 2003 support with SSL", null, uicallback, runInUIThread);
    			if(doEZConfig(uid, Domain, email, Pwd, srvr, bsp, true, prog, uicallback, runInUIThread))
    			{
    				updateProgress(null, null, "SUCCESS: Configured in Microsoft Exchange Server 2003 mode", uicallback, runInUIThread);
    				mbSuccess = true;
    				return;
    			}
    		}
    		// Now try without SSL
    		if((mSSLOption & SSL_OPT_NO) == SSL_OPT_NO)
    		{
        		updateConfigItem("Exchange 2003 without SSL", uicallback, runInUIThread);
        		updateError("Checking 2003 without SSL...", uicallback, runInUIThread);
        		updateProgress("Inspecting Configuration", "Checking for Microsoft Exchange Server 2003 support without SSL", null, uicallback, runInUIThread);
    			if(doEZConfig(uid, Domain, email, Pwd, srvr, bsp, false, prog, uicallback, runInUIThread))
    			{
    				updateProgress(null, null, "SUCCESS: Configured in Microsoft Exchange Server 2003 mode", uicallback, runInUIThread);
    				mbSuccess = true;
    				return;
    			}
    		}

    	}
    	
		// Reached only when every enabled attempt failed. The saved originals are then written
		// back over the trial settings.
		updateConfigItem("Completed", uicallback, runInUIThread);
		

		updateProgress(null, null, "Unable to perform auto configuration, none of the protocols could be found.", uicallback, runInUIThread);
		
		db = BaseServiceProvider.getDatabase(this, true);
		
		String error = "";
		originalsc.save(db, error);
		originalAP.save(db, error);
		
    }
    
    /**
     * Moves the builder's text into mWarnMessage and empties the builder, so calling this again
     * with the same builder posts nothing new. Text queued before the UI reads it is joined with
     * no separator.
     */
    private synchronized void updateError(StringBuilder sb, Handler uicallback, Runnable runInUIThread)
    {
    	if(sb == null)
    		return;
    	
    	if(sb.length() == 0)
    		return;
    	
    	if(mWarnMessage == null)
    	{
    		mWarnMessage = sb.toString();
    	}
    	else
    	{
    		mWarnMessage += sb.toString();
    	}
    	
    	try
    	{
    		sb.delete(0, sb.length());
    	}
    	catch(Exception e){}
    	
    	uicallback.post(runInUIThread);
    }
    
    /**
     * Same as the StringBuilder form, but leaves the string untouched; null or empty text posts
     * nothing.
     */
    private synchronized void updateError(String err, Handler uicallback, Runnable runInUIThread)
    {
    	if(err == null)
    		return;
    	
    	if(err.length() == 0)
    		return;
    	
    	if(mWarnMessage == null)
    	{
    		mWarnMessage = err.toString();
    	}
    	else
    	{
    		mWarnMessage += err.toString();
    	}
    	
    	uicallback.post(runInUIThread);
    }
    
    /**
     * Replaces any item the UI has not shown yet; null or empty items are ignored.
     */
    private synchronized void updateConfigItem(String itm, Handler uicallback, Runnable runInUIThread)
    {
    	if(itm == null)
    		return;
    	
    	if(itm.length() == 0)
    		return;
    	
    	mConfigItem = itm;
    	
    	uicallback.post(runInUIThread);
    }
    
    /**
     * Always overwrites all three fields, nulls included. A null Title leaves the dialog text as
     * it is, and a null Outcome leaves the result label alone.
     */
    private synchronized void updateProgress(String Title, String Message, String Outcome, Handler uicallback, Runnable runInUIThread)
    {
    	
    	ProgressTitle = Title;
    	ProgressMessage = Message;
    	this.mOutcomeMessage = Outcome;
    	uicallback.post(runInUIThread);
    }
    
    /**
     * Makes a single attempt with one provider. The trial account is saved and checkProtocol runs;
     * only if both it and initForProtocol return true is the account saved again and the folders
     * and language set up. Returns false if the device ID cannot be read or either check fails.
     */
    private boolean doEZConfig(String uid, String domain, String email, String pwd, String srvr, BaseServiceProvider bsp, boolean bSSL, ProgressDialog prog, Handler uicallback, Runnable runInUIThread)
    {
    	AccountParameters newParams = new AccountParameters();
    	newParams.init();
    	
    	newParams.Domain = domain;
    	newParams.UserID = uid;
    	newParams.ServerName = srvr;
    	newParams.ASServerName = srvr;
    	newParams.EmailAddress = email;
    	newParams.StrPassword = pwd;
    	// MaxDays 3 and a LicenseKey taken from the serial number are fixed parts of every trial
    	// account.
    	newParams.MaxDays = 3;
    	newParams.IsSSL = bSSL;
    	newParams.LicenseKey = this.mSerialNumber;
    	
    	bsp.mAccountParams = newParams;
    	
    	StringBuilder sb = new StringBuilder();
    	
    	String error = "";
    	SecurityConfig newsc = new SecurityConfig();
    	newsc.init();
    	newsc._id = 0;
    	newsc.Domain = domain;
    	newsc.UserID = uid;
    	newsc.ServerName = srvr;
    	try
    	{
    		newsc.DeviceID = ActiveSyncRequestBase.initDeviceID(this);
    	}
    	catch(Exception e)
    	{
    		updateProgress(null, null, "Error, exception getting device ID:" + e.getMessage(), uicallback, runInUIThread);
    		return false;
    	}
    	
    	SQLiteDatabase sdb = BaseServiceProvider.getDatabase(this, false);
    	// The trial account is saved before checkProtocol, whether or not the check then passes.
    	newParams.save(sdb, error);
    	
    	if(bsp.checkProtocol(newParams, newsc, sb))
    	{
    		updateError(sb, uicallback, runInUIThread);
    		
    		sdb = BaseServiceProvider.getDatabase(this, false);
    		// DBHelpers.wipeData runs only after the protocol check passes, and the account is
    		// saved again right after it.
    		DBHelpers.wipeData(sdb);
    		
    		newParams.save(sdb, error);
        	// The account's provider is looked up again here instead of reusing bsp.
        	BaseServiceProvider serviceProviderForAccount = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
        	if(serviceProviderForAccount.initForProtocol(newParams, newsc, sb))
        	{
        		updateError(sb, uicallback, runInUIThread);
            	serviceProviderForAccount.discoverLanguage(newParams);

                sdb = BaseServiceProvider.getDatabase(this, false);
                // The inbox may be absent; CurrentOpenFolder is set only when it is found.
                Folder fldinbox = Folder.getInboxFolder(sdb);
                if(fldinbox!=null)
                	newParams.CurrentOpenFolder = fldinbox.FolderID;
            	newParams.save(sdb, error);

            	serviceProviderForAccount.selectDefaultFolders(newParams);
        		
        		return true;
        	}
        	else
        	{
        		updateError(sb, uicallback, runInUIThread);
        	}
    	}
		// After a failed init the builder is already empty, so this posts nothing more; it reports
		// text only when checkProtocol itself failed.
		updateError(sb, uicallback, runInUIThread);
    	return false;
    }
}
