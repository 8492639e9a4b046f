package com.fennolix.nitroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolix.activesync.ActiveSyncRequestBase;
import com.fennolix.activesync.ActiveSyncServiceProvider;
import com.fennolix.daemon.ActiveSyncListenerSvc;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.exchange.Exchange2007SP1ServiceProvider;
import com.fennolix.exchange.e2003.Exchange2003ServiceProvider;
import com.fennolix.libraries.data.DBHelpers;
import com.fennolix.nitroid.helpers.FakeX509TrustManager;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.UIHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

public class DlgEZConfig extends Dialog {

	public boolean Cancelled = false;
	/**
	 * This is the progress dialog for the current probe. The worker thread sets it to null after
	 * dismissing it, so later UI updates skip the progress text.
	 */
	ProgressDialog configProgress = null;

	/**
	 * These are optional prefill values. onStart copies the non-null ones into the fields, so they
	 * must be set before the dialog is shown.
	 */
	public String mUserID = null;
	public String mEmailAddress = null;
	public String mServer = null;
	public String mPassword = null;

	/**
	 * Cleared at the start of each probe and set only when one of the six attempts succeeds.
	 */
	public boolean mbSuccess = false;

	public DlgEZConfig(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pop_ezconfig);
		setCancelable(true);
		// This must run after setContentView, because it looks up the views the layout creates.
		setButtonHandlers();
	}


	@Override
	protected void onStart() {
		super.onStart();

		if (mUserID != null) {
			((EditText)findViewById(R.id.txtUserID)).setText(mUserID);
		}
		
		if (mEmailAddress != null) {
			((EditText)findViewById(R.id.txtEmailAddress)).setText(mEmailAddress);
		}
		
		// The "user ID is email" box is ticked only when both prefilled values are equal. Its
		// listener then copies the ID and hides the email field.
		if (mUserID != null && mEmailAddress != null) {
			if (mUserID.equals(mEmailAddress)) {
				((CheckBox)findViewById(R.id.chkUIDIsEmail)).setChecked(true);
			}
		}
		
		if (mServer != null) {
			((EditText)findViewById(R.id.txtServer)).setText(mServer);
		}
		
		if (mPassword != null) {
			((EditText)findViewById(R.id.txtPassword)).setText(mPassword);
		}
	}

	protected String getUIUserID() {
		String []strs = ((EditText)findViewById(R.id.txtUserID)).getText().toString().trim().split("\\\\");
		if ((strs == null) || (strs.length == 0)) return "";
		if (strs.length == 1) return strs[0];
		return strs[1];
	}
	
	protected String getUIDomain() {
		String []strs = ((EditText)findViewById(R.id.txtUserID)).getText().toString().trim().split("\\\\");
		if ((strs == null) || (strs.length < 2)) return "";
		return strs[0];
	}
	
	private void setButtonHandlers() {
		Button btn = (Button)findViewById(R.id.btnGo);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doEasyConfig();
			}
		});

		Button btn1 = (Button)findViewById(R.id.btnClose);
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mbSuccess) {
					Toast.makeText(getContext(), "Configuration applied.\nPlease wait while TouchDown initializes...", Toast.LENGTH_SHORT).show();
					dismiss();
				}
				cancel();
			}
		});

		TextWatcher uidwatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable txt) {
				// While the box is ticked, each edit of the user ID is copied verbatim into the
				// email field, including any DOMAIN\ prefix.
				if (((CheckBox)findViewById(R.id.chkUIDIsEmail)).isChecked()) {
					((EditText)findViewById(R.id.txtEmailAddress)).setText(txt.toString());
				}
			}
		};

		((EditText)findViewById(R.id.txtUserID)).addTextChangedListener(uidwatcher);
		
		CompoundButton.OnCheckedChangeListener chkuidlistener = new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Ticking the box copies the current ID once, and the text watcher keeps it in
				// step afterwards. Unticking only shows the field again and leaves the copied text
				// in it.
				if (isChecked) {
					String txt = ((EditText)findViewById(R.id.txtUserID)).getText().toString();
					((EditText)findViewById(R.id.txtEmailAddress)).setText(txt.toString());
				} 
				((EditText)findViewById(R.id.txtEmailAddress)).setVisibility(isChecked ? View.GONE : View.VISIBLE);
				((TextView)findViewById(R.id.lbl_EmailAddress)).setVisibility(isChecked ? View.GONE : View.VISIBLE);
			}
		};
		
		((CheckBox)findViewById(R.id.chkUIDIsEmail)).setOnCheckedChangeListener(chkuidlistener);
	}

	/**
	 * Checks only that the raw, untrimmed fields are non-empty, so whitespace passes the check and
	 * an empty password is accepted. Email, password and server are fixed when Go is pressed. The
	 * user ID and domain are split again from the field when Proceed is clicked.
	 */
	protected void doEasyConfig() {
		((TextView)findViewById(R.id.lbl_result)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.lbl_resultmsg)).setVisibility(View.GONE);

		final String uid = ((EditText)findViewById(R.id.txtUserID)).getText().toString();
		final String pwd = ((EditText)findViewById(R.id.txtPassword)).getText().toString();
		final String email = ((EditText)findViewById(R.id.txtEmailAddress)).getText().toString();
		final String srvr = ((EditText)findViewById(R.id.txtServer)).getText().toString();

		if (uid.length() == 0) {
			UIHelpers.showMessage("Error", "User ID cannot be empty", getContext());
			return;
		}
		
		if (email.length() == 0) {
			UIHelpers.showMessage("Error", "Email address cannot be empty", getContext());
			return;
		}
		
		if (srvr.length() == 0) {
			UIHelpers.showMessage("Error", "Server Name cannot be empty", getContext());
			return;
		}
		
		AlertDialog.Builder bldr = new AlertDialog.Builder(getContext());
		String title = "Warning";
		String msg = "If you proceed, TouchDown will attempt to find the optimal configuration for you.\n" +
				"Existing configuration and data will be overwritten.\n" +
				"Are you sure?";
		bldr.setTitle(title);
		bldr.setMessage(msg);
		DialogInterface.OnClickListener dListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The work starts only from Proceed. Cancel has no listener and simply closes the
				// warning.
				doEZConfigBG(getUIUserID(), getUIDomain(), email, pwd, srvr);
			}			
		};
		bldr.setPositiveButton("Proceed",dListener);
		bldr.setNegativeButton("Cancel", null);
		bldr.show();
	}

	/**
	 * The Handler is created on the calling UI thread, so runnables posted by the worker run
	 * there. runInUIThread reads the fields that updateProgress sets just before it runs.
	 */
	protected void doEZConfigBG(String userID, String domain, String email, String pwd, String srvr) {
		configProgress = ProgressDialog.show(getContext(), "Please wait", "Inspecting server configuration", true);
		final Handler uiThreadCallback = new Handler();
		final Runnable runInUIThread = new Runnable() {

			@Override
			public void run() {
				// A null title leaves the progress text as it is. A non-null outcome reveals the
				// result labels and renames Go to "Retry" so the user can run the probe again.
				if ( (configProgress != null) && (ProgressTitle != null) ) { 
					configProgress.setTitle(ProgressTitle);
					configProgress.setMessage(ProgressMessage);
				}
				if (mOutcomeMessage != null) {
					((TextView)findViewById(R.id.lbl_result)).setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.lbl_resultmsg)).setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.lbl_resultmsg)).setText(mOutcomeMessage);
					((Button)findViewById(R.id.btnGo)).setText("Retry");
				}	
			}
		};

		final String uid = userID;
		final String Domain = domain;
		final String Email = email;
		final String Pwd = pwd;
		final String Srvr = srvr;
		
		final Thread thread = new Thread() {
			@Override
			public void run() {
				// These are snapshots for restoring after an exception. If reading them throws,
				// they stay null and nothing is restored.
				AccountParameters originalAP = null;
				SecurityConfig originalsc = null;
				try {
					originalAP = BaseServiceProvider.getAccountInfo(getContext(), "Exchange Mail");
					originalsc = SecurityConfig.getConfig(BaseServiceProvider.getDatabase(getContext(), true), "Exchange Mail");
					doEZConfig(uid, Domain, Email, Pwd, Srvr, configProgress, uiThreadCallback, runInUIThread);
				} catch(Exception e) {
					// The exception text becomes the outcome, and the saved config and parameters
					// are written back. Any failure while restoring is ignored.
					updateProgress(null, null, "Error: " + e.getMessage(), uiThreadCallback, runInUIThread);
					try {
						SQLiteDatabase rdb = BaseServiceProvider.getDatabase(getContext(), true);
						if (originalsc != null) originalsc.save(rdb, "");
						if (originalAP != null) originalAP.save(rdb, "");
					} catch(Exception e2) {}
				}
				// The progress dialog is closed and the databases are cleaned up whether the probe
				// succeeded, failed or threw.
				if (configProgress != null) {
					configProgress.dismiss();
					configProgress = null;
				}
				BaseServiceProvider.cleanupDatabases();
			}
		};

		thread.start();	
	}

	protected void doEZConfig(String uid, String Domain, String email, String Pwd,
			String srvr, ProgressDialog prog,
			final Handler uicallback, final Runnable runInUIThread) {

		// Push is stopped and the originals are read before any attempt writes new settings, so
		// the failure path at the end can put them back.
		mbSuccess = false;
		
		ActiveSyncListenerSvc.stopPush(getContext());
		AccountParameters originalAP = BaseServiceProvider.getAccountInfo(getContext(), "Exchange Mail");
		SQLiteDatabase db = BaseServiceProvider.getDatabase(getContext(), true);
		SecurityConfig originalsc = SecurityConfig.getConfig(db, "Exchange Mail");

		String svrPath = "https://" + StoopidHelpers.getHostNameOnly(srvr);
		try {
			updateProgress("Inspecting Configuration", "Checking Server Certificate", null, uicallback, runInUIThread);
			// The certificate result is only reported. An exception or an untrusted result does
			// not stop the protocol attempts.
			boolean bNewCert = FakeX509TrustManager.certIsUntrusted(uid, Pwd, "TouchDown", Domain, svrPath);
			if (bNewCert) {
				updateProgress("Inspecting Configuration", "The server certificate is not trusted", null, uicallback, runInUIThread);
			}
		} catch(Exception e) {}
		
		BaseServiceProvider bsp = null;

		// fall through to ActiveSync Check
		
		updateProgress("Inspecting Configuration", "Checking for ActiveSync support with SSL", null, uicallback, runInUIThread);
		bsp = new ActiveSyncServiceProvider();
		bsp.setContext(getContext());

		// The same provider object is reused for the SSL and non-SSL attempts, because each
		// attempt replaces its mAccountParams. The method returns at the first success, leaving
		// the later providers untried.
		if (doEZConfig(uid, Domain, email, Pwd, srvr, bsp, true, prog, uicallback, runInUIThread)) {
			updateProgress(null, null, "SUCCESS: Configured in ActiveSync mode", uicallback, runInUIThread);
			mbSuccess = true;
			return;
		}
		updateProgress("Inspecting Configuration", "Checking for ActiveSync support, without SSL", null, uicallback, runInUIThread);

		
		if (doEZConfig(uid, Domain, email, Pwd, srvr, bsp, false, prog, uicallback, runInUIThread)) {
			updateProgress(null, null, "SUCCESS: Configured in ActiveSync mode", uicallback, runInUIThread);
			mbSuccess = true;
			return;
		}

		// fall through to E2007 check

		bsp = new Exchange2007SP1ServiceProvider();
		bsp.setContext(getContext());
		updateProgress("Inspecting Configuration", "Checking for Microsoft Exchange Server 2007 support with SSL", null, uicallback, runInUIThread);

		if (doEZConfig(uid, Domain, email, Pwd, srvr, bsp, true, prog, uicallback, runInUIThread)) {
			updateProgress(null, null, "SUCCESS: Configured in Microsoft Exchange Server 2007 mode", uicallback, runInUIThread);
			mbSuccess = true;
			return;
		}
		updateProgress("Inspecting Configuration", "Checking for Microsoft Exchange Server 2007 support without SSL", null, uicallback, runInUIThread);

		
		if (doEZConfig(uid, Domain, email, Pwd, srvr, bsp, false, prog, uicallback, runInUIThread)) {
			updateProgress(null, null, "SUCCESS: Configured in Microsoft Exchange Server 2007 mode", uicallback, runInUIThread);
			mbSuccess = true;
			return;
		}

		// fall through to E2003 check

		bsp = new Exchange2003ServiceProvider();
		bsp.setContext(getContext());
		updateProgress("Inspecting Configuration", "Checking for Microsoft Exchange Server 2003 support with SSL", null, uicallback, runInUIThread);

		if (doEZConfig(uid, Domain, email, Pwd, srvr, bsp, true, prog, uicallback, runInUIThread)) {
			updateProgress(null, null, "SUCCESS: Configured in Microsoft Exchange Server 2003 mode", uicallback, runInUIThread);
			mbSuccess = true;
			return;
		}
		updateProgress("Inspecting Configuration", "Checking for Microsoft Exchange Server 2003 support without SSL", null, uicallback, runInUIThread);

		
		if (doEZConfig(uid, Domain, email, Pwd, srvr, bsp, false, prog, uicallback, runInUIThread)) {
			updateProgress(null, null, "SUCCESS: Configured in Microsoft Exchange Server 2003 mode", uicallback, runInUIThread);
			mbSuccess = true;
			return;
		}
		// Reached only when all six attempts fail. The snapshot taken at the start is saved back
		// over whatever the attempts wrote.
		updateProgress(null, null, "Unable to perform auto configuration, none of the protocols could be found.", uicallback, runInUIThread);

		db = BaseServiceProvider.getDatabase(getContext(), true);
		String error = "";
		originalsc.save(db, error);
		originalAP.save(db, error);
	}

	/**
	 * These fields are written inside the posted runnable, so they change on the Handler's thread
	 * in post order, just before runInUIThread reads them.
	 */
	protected String ProgressTitle = "";
	protected String ProgressMessage = "";
	protected String mOutcomeMessage = null;
	/**
	 * The arguments are copied to finals for the anonymous runnable. Each call overwrites all
	 * three fields; a later call with a null outcome clears mOutcomeMessage but does not hide
	 * labels that are already shown.
	 */
	private void updateProgress(String Title, String Message, String Outcome, final Handler uicallback, final Runnable runInUIThread) {
		final String t = Title;
		final String m = Message;
		final String o = Outcome;
		uicallback.post(new Runnable() {
			@Override
			public void run() {
				ProgressTitle = t;
				ProgressMessage = m;
				mOutcomeMessage = o;
				runInUIThread.run();
			}
		});
	}

	/**
	 * Runs one attempt. It builds fresh account parameters and a security config from the inputs
	 * and saves the parameters before asking bsp to check the protocol. Returns false if the
	 * device ID, the protocol check or the protocol init fails; the parameters saved before the
	 * check then remain until the caller restores the originals.
	 */
	private boolean doEZConfig(String uid, String domain, String email, String pwd,
			String srvr, BaseServiceProvider bsp, boolean bSSL, ProgressDialog prog,
			final Handler uicallback, final Runnable runInUIThread) {

		AccountParameters newParams = new AccountParameters();
		newParams.init();

		newParams.Domain = domain;
		newParams.UserID = uid;
		newParams.ServerName = srvr;
		newParams.ASServerName = srvr;
		newParams.EmailAddress = email;
		newParams.StrPassword = pwd;
		newParams.IsSSL = bSSL;
		

		
		bsp.mAccountParams = newParams;

		StringBuilder sb = new StringBuilder();

		String error = "";

		SecurityConfig newsc = new SecurityConfig();
		newsc.init();
		newsc._id = 0;
		newsc.Domain = domain;
		newsc.UserID = uid;
		newsc.ServerName = srvr;

		try {
			newsc.DeviceID = ActiveSyncRequestBase.initDeviceID(getContext());
		} catch(Exception e) {
			// A device ID failure ends only this attempt, and the caller goes on to the next
			// provider or SSL mode.
			updateProgress(null, null, "Error, exception getting device ID:" + e.getMessage(), uicallback, runInUIThread);
			return false;
		}

		SQLiteDatabase sdb = BaseServiceProvider.getDatabase(getContext(), false);
		
		newParams.save(sdb, error);

		if (bsp.checkProtocol(newParams, newsc, sb)) {
			
			// blow all data
			sdb = BaseServiceProvider.getDatabase(getContext(), false);
			// Existing data is wiped only after a protocol has answered, so failed attempts leave
			// it in place.
			DBHelpers.wipeData(sdb);
			
			newParams.save(sdb, error);
			
			// The account's provider is looked up again by account name instead of reusing bsp. It
			// is this provider that initialises the protocol, finds the language and picks the
			// default folders.
			BaseServiceProvider serviceProviderForAccount = BaseServiceProvider.getServiceProviderForAccount(getContext(), "Exchange Mail");
			if (serviceProviderForAccount.initForProtocol(newParams, newsc, sb)) {
				
				serviceProviderForAccount.discoverLanguage(newParams);		
				
				sdb = BaseServiceProvider.getDatabase(getContext(), false);
				Folder fldinbox = Folder.getInboxFolder(sdb);
				// If no inbox is found, CurrentOpenFolder keeps the value set by init.
				if (fldinbox != null) {
					newParams.CurrentOpenFolder = fldinbox.FolderID;
				} 
				
				newParams.save(sdb, error);
				serviceProviderForAccount.selectDefaultFolders(newParams);
				
				return true;
			}
		}
		return false;
	}
}
