/*
 * Runs a tabbed settings screen (Account, Connection and Advanced) that edits the single stored
 * account record with AccountID "Exchange Mail". loadInitialData reads that record, or builds
 * defaults, into the widgets and into mAccountParams. Change listeners and dialogs call
 * enableSaving to turn on the three Save buttons, and saveData copies the widgets back, packs the
 * checkboxes into OptionFlags bits, saves, reloads and may start ActiveSync initialization. Folder
 * refresh, ActiveSync discovery, certificate fetch, backup, restore and wipe each run on a worker
 * Thread and post back through a Handler made on the UI thread. Most handlers dereference
 * mAccountParams, so loadInitialData must have succeeded before the user can touch them.
 */
package com.fennolix.nitroid.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolix.activesync.ActiveSyncRequestBase;
import com.fennolix.daemon.ActiveSyncListenerSvc;
import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.helpers.language.LanguageHelpers;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.libraries.data.DBHelpers;
import com.fennolix.nitroid.R;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.FakeX509TrustManager;
import com.fennolix.nitroid.helpers.LicenseHelpers;
import com.fennolix.nitroid.helpers.MyTrustManagerFactory;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.UIHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class PgSettings extends TabActivity {
  /**
   * Every folder read from the database by setupFolderList, including disabled ones; chooseFolders
   * edits IsEnabled and the sync keys of these objects in place, and saveFolderSelections writes
   * each one back.
   */
  protected ArrayList<Folder> mFolderSelList; 
  /**
   * The record being edited; assigned only at the end of a successful loadInitialData, so it stays
   * null if loading throws, and saveData then returns without saving.
   */
  protected AccountParameters mAccountParams = null;
  /**
   * Set through enableSaving(..., true) once folder choices are stored; saveData treats it like
   * changed credentials and clears LastWaterMark and SubscriptionExpiration.
   */
  boolean bFoldersSelectionsChanged = false;
  /**
   * True once any item is toggled in the current folder dialog; the dialog's OK only applies the
   * selections when it is set.
   */
  boolean bFoldersSelectionsChangedInDialog = false;
  /**
   * Shared by every background operation: each one stores its new ProgressDialog here and its
   * worker thread dismisses it when done.
   */
  ProgressDialog refreshProgress = null;
  /**
   * Checked states shown by the open folder dialog; the dialog writes into this same array, and OK
   * sets it back to null.
   */
  boolean [] mFolderSelections = null;
  /**
   * Set by performASInit for the length of one discovery; discoverActiveSync reads it to choose
   * between saving at once and only enabling Save.
   */
  private boolean mbSaveSettings = false;
  /**
   * Filled from the account's service provider in loadInitialData and used to show or hide the
   * out-of-office button.
   */
  boolean bSupportsOOF = false;

	/**
	 * Dialog ids passed to showDialog; each has a case in onCreateDialog and onPrepareDialog.
	 */
	private static final int DLG_EMAIL_NOTIFICATIONS = 1;
	private static final int DLG_EVENT_NOTIFICATIONS = 2;
  public static final int DLG_EVENT_REMINDERS = 3;
  protected static final int DLG_ACTIVESYNC = 4;
  public static final int DLG_EASY_CONFIG = 5;
  /**
   * Request code for startActivityForResult, a separate numbering from the dialog ids, so sharing
   * the value 1 with DLG_EMAIL_NOTIFICATIONS causes no clash.
   */
  protected static final int REQ_EASY_CONFIG = 1;

	
  /**
   * Any database opened through this Activity as a Context goes through
   * DBHelpers.openDBCreateIfAbsent instead of the platform's own open call.
   */
  public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory)
  {
  	return DBHelpers.openDBCreateIfAbsent(this, name, mode, factory);
  }
	
	/**
	 * Builds the tabs, fills the widgets from storage, attaches listeners and finally disables
	 * Save, so that setup-triggered listener calls don't leave Save enabled.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    try
    {
    	// A window feature has to be requested before any content is added, which is why this
    	// comes before the inflate; a failure is ignored and the title bar simply stays.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
    catch (Exception ex)
    {
    	
    }
	
    final TabHost tabHost = getTabHost(); 
    // One layout holds the bodies of all three tabs; inflating it with attach=true into the tab
    // content view lets each setContent(id) below find its body by id.
    LayoutInflater.from(this).inflate(R.layout.view_settings_account, tabHost.getTabContentView(), true);
    tabHost.addTab(tabHost.newTabSpec("tabAccount")
            .setIndicator("Account", getResources().getDrawable(R.drawable.tabaccount))
    		    .setContent(R.id.vw_settings_account));
    tabHost.addTab(tabHost.newTabSpec("tabConnection")
    		    .setIndicator("Connection", getResources().getDrawable(R.drawable.tabconnection))
    		    .setContent(R.id.vw_settings_connection));
    tabHost.addTab(tabHost.newTabSpec("tabAdvanced")
    		    .setIndicator("Advanced", getResources().getDrawable(R.drawable.tabadvanced))
    		    .setContent(R.id.vw_settings_advanced));

  // loadInitialData fills the widgets before setupHandlers attaches the watchers, so the initial
  // setText calls don't fire them; an exception here skips the remaining steps.
  try {
    loadInitialData();
    setupHandlers();
    setupFolderList();
    } catch (Exception e)
    {
    	
    }
    
    
    // Spinner positions 0 to 4 are SMALLEST through LARGEST; the selection is set before the
    // listener is attached.
    Spinner spn = (Spinner) findViewById(R.id.spn_TextSize);
    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.text_sizes, android.R.layout.simple_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spn.setAdapter(adapter);
    spn.setSelection(getCurrentTextSizeOffset());
    spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
	   {

		// Stores the enum name, e.g. position 3 becomes "LARGER", which getCurrentTextSizeOffset
		// later parses back with valueOf.
		public void onItemSelected(AdapterView<?> parent, View view,
				int pos, long id) {
	      boolean bChanged = false;            
		    String oldString = mAccountParams.TextSize;

		    switch (pos)
		    {
		    case 0:
				  mAccountParams.TextSize = WebSettings.TextSize.SMALLEST.toString();
		      break;
		    case 1:
				  mAccountParams.TextSize = WebSettings.TextSize.SMALLER.toString();
		      break;
		    case 2:
				  mAccountParams.TextSize = WebSettings.TextSize.NORMAL.toString();
		      break;
		    case 3:
				  mAccountParams.TextSize = WebSettings.TextSize.LARGER.toString();
		      break;
		    case 4:
				  mAccountParams.TextSize = WebSettings.TextSize.LARGEST.toString();
		      break;
		    default:
				  mAccountParams.TextSize = WebSettings.TextSize.NORMAL.toString();
		    }
	        
		    // Only a real change enables Save, so the callback the spinner makes for its initial
		    // selection leaves Save disabled.
		    if (!mAccountParams.TextSize.equals(oldString))
		  	  bChanged = true;
		    
		    if (bChanged)
		    {
		  	  enableSaving(true, false);
		    }
			}

			// With nothing selected the size falls back to NORMAL and Save is enabled.
			public void onNothingSelected(AdapterView<?> parent) {
		    mAccountParams.TextSize = WebSettings.TextSize.NORMAL.toString();
		    enableSaving(true, false);
			}

	   });
    
    handleLanguageSpinner();
    
    handleConnectionSpinner();
    
    final ScrollView svAccount = (ScrollView)findViewById(R.id.settings_account_Scrollview);
    svAccount.isFillViewport();
    final ScrollView svConnection = (ScrollView)findViewById(R.id.settings_connection_Scrollview);
    svConnection.isFillViewport();
    final ScrollView svAdvanced = (ScrollView)findViewById(R.id.settings_advanced_Scrollview);
    svAdvanced.isFillViewport();

    // Runs after the listeners are attached, so unchecking push inside disableForLite fires the
    // push listener; the enableSaving(false, false) below turns Save off again.
    if (LicenseHelpers.IsLite())
    {
      disableForLite();
    }
    
    try
    {
      // updateActiveSyncMessage can uncheck push, which fires its listener and enables Save; the
      // next line disables Save again so the screen opens unmodified.
      updateActiveSyncMessage();
      enableSaving(false, false);
      // An empty server name is taken as a fresh install and offers the quick configuration.
      if (mAccountParams.ServerName == null ||
    		  mAccountParams.ServerName.length() == 0)
      {
    	  //appears to be a virgin installation 
    	  askforQuickConfigure();
      }
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Yes hands off to startEasyConfig; No just closes the prompt with nothing changed.
   */
  private void askforQuickConfigure() {
    AlertDialog.Builder bldr = new AlertDialog.Builder(this);
    String title = "Quick Configure?";
    String msg = "It looks like your settings have not been initialized. TouchDown can try to detect common configurations based on some information you enter.\n\n"
   		       + "Would you like to perform a Quick Configuration ?";

    bldr.setTitle(title);
    bldr.setMessage(msg);
    bldr.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
				    startEasyConfig();
					}
				});
    bldr.setNegativeButton("No", null);
    bldr.show();	
	}

	/**
	 * Fills the connection-mode spinner: position 0 is ActiveSync, 1 is Exchange 2003/2007 and 2
	 * is Exchange 2007 SP1, matching getCurrentConnectionTypeOffset.
	 */
	private void handleConnectionSpinner() {
			Spinner spn = (Spinner) findViewById(R.id.spn_ConnectionMode);
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.connections, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spn.setAdapter(adapter);
            spn.setSelection(getCurrentConnectionTypeOffset());
            spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
		
				public void onItemSelected(AdapterView<?> parent, View view,
						int pos, long id) {
		  		  // The offset is read before and after the new position is applied, and Save is
		  		  // enabled only if the resulting server type differs.
		  		  int iOffset = getCurrentConnectionTypeOffset();

		  		  setCurrentConnectionTypeOffset(pos);
		  		  
		  		  boolean bChanged = false;
		  		  if (getCurrentConnectionTypeOffset() != iOffset)
		  			  bChanged = true;
		  		  if (bChanged)
		  		  {
		    	      enableSaving(true, false);
		  		  }
				}
		
				public void onNothingSelected(AdapterView<?> parent) {
				}
		
		    });
    		// Brings field visibility in line with the loaded server type before the user changes
    		// anything.
    		UpdateCheckBoxDependentFields();		            
	}

	/**
	 * Maps ServerClass to a spinner position: both ActiveSync classes give 0, the two Exchange
	 * classes give 1 and 2, and an unknown class also gives 0; e.g.
	 * "...ActiveSyncServiceProvider121" gives 0. ServerClass must be non-null.
	 */
	protected int getCurrentConnectionTypeOffset() {
    String ServerClass = mAccountParams.ServerClass;
    
		if (ServerClass.equalsIgnoreCase("com.fennolix.activesync.ActiveSyncServiceProvider25") ||
			ServerClass.equalsIgnoreCase("com.fennolix.activesync.ActiveSyncServiceProvider121"))
					return 0;
		else if (ServerClass.equalsIgnoreCase("com.fennolix.exchange.e2003.Exchange2003ServiceProvider"))
			return 1;
		else if (ServerClass.equalsIgnoreCase("com.fennolix.exchange.Exchange2007SP1ServiceProvider"))
			return 2;
		return 0;
 	}
	/**
	 * Writes ServerClass and ServerType for a spinner position; default falls through into case 2,
	 * so any position outside 0 to 2 becomes Exchange 2007 SP1.
	 */
	protected void setCurrentConnectionTypeOffset(int pos) {
		String strClass = "";
		String oldsc = mAccountParams.ServerClass;

		switch (pos)
		{
		  default:
		  case 2:
			  strClass = "com.fennolix.exchange.Exchange2007SP1ServiceProvider";
			  mAccountParams.ServerClass = strClass;			
			  mAccountParams.ServerType = "Exchange 2007 SP1";
			  break;
		  case 1:
			  strClass = "com.fennolix.exchange.e2003.Exchange2003ServiceProvider";
			  mAccountParams.ServerClass = strClass;			
			  mAccountParams.ServerType = "Exchange 2003/2007";
			  break;
		  case 0:
			// For ActiveSync the exact class depends on the stored security configuration, see
			// getASServerClass.
			strClass = getASServerClass(); 
			mAccountParams.ServerClass = strClass;			
			mAccountParams.ServerType = "ActiveSync 2.5";
			break;
		}
	    // Visibility is refreshed for the new type before the change check; oldsc must be non-null
	    // for the comparison.
	    UpdateCheckBoxDependentFields();		            
	  if (!oldsc.equals(mAccountParams.ServerClass))
	  {
		  //changed..
	      enableSaving(true, false);
	  }
		
	}

	/**
	 * Picks the ActiveSync provider class: the 121 class when the stored configuration reports
	 * ActiveSync 12.1, otherwise the 2.5 class, including when no configuration can be read.
	 */
	private String getASServerClass() {
		SecurityConfig sc = getActiveSyncInfo();
		if (sc == null)
		{
		  return "com.fennolix.activesync.ActiveSyncServiceProvider25";
		}
		
		if (sc.IsActiveSync121())
			return "com.fennolix.activesync.ActiveSyncServiceProvider121";
		else
			return "com.fennolix.activesync.ActiveSyncServiceProvider25";
	}

	/**
	 * Selects the stored folder language in the spinner, matching names without regard to case;
	 * with no match the default index 2 is used, and with several matches the last one wins since
	 * the loop does not stop.
	 */
	private void handleLanguageSpinner() {
		int isel = 2;
		int i;
		final String[] Langs = LanguageHelpers.getLanguageArray(); 
		
		for (i = 0; i < Langs.length; i++){
	    if (mAccountParams != null &&
	    	mAccountParams.FolderLanguage != null)
	    {
	      if (Langs[i].equalsIgnoreCase(mAccountParams.FolderLanguage))
	      {
	    	  isel = i;
	      }
	    }
		}
    Spinner spn = (Spinner) findViewById(R.id.spn_FolderLanguage);
    // The adapter takes a second getLanguageArray call while the listener indexes the first; the
    // positions line up only if both calls return the same order.
    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, LanguageHelpers.getLanguageArray());
    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spn.setAdapter(spinnerArrayAdapter);
    spn.setSelection(isel);
    spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
	   {

		public void onItemSelected(AdapterView<?> parent, View view,
				int pos, long id) {
	      boolean bChanged = false;            
		    String oldString = mAccountParams.FolderLanguage;

		    // pos indexes the same array the selection was computed from.
		    mAccountParams.FolderLanguage = Langs[pos];
		    
	      if (!mAccountParams.FolderLanguage.equals(oldString))
	    	  bChanged = true;
	    
	      if (bChanged)
	      {
	    	  enableSaving(true, false);
	      }
			}

			// With nothing selected the first language in the array is used and Save is enabled.
			public void onNothingSelected(AdapterView<?> parent) {
				mAccountParams.FolderLanguage = Langs[0];
				enableSaving(true, false);
			}

	   });
		
	}

	/**
	 * Inverse of the text-size listener: e.g. "LARGEST" gives 4. valueOf throws on a null or
	 * unknown name, and the catch then returns 2, the NORMAL position.
	 */
	private int getCurrentTextSizeOffset() {
		try
		{
	    WebSettings.TextSize tx = WebSettings.TextSize.valueOf(mAccountParams.TextSize);
	    if (tx == WebSettings.TextSize.SMALLEST)
	    	return 0;
	    else if (tx == WebSettings.TextSize.SMALLER)
	    	return 1;
	    else if (tx == WebSettings.TextSize.NORMAL)
	    	return 2;
	    else if (tx == WebSettings.TextSize.LARGER)
	    	return 3;
	    else if (tx == WebSettings.TextSize.LARGEST)
	    	return 4;
	    return 2;
		}
		catch (Exception ex)
		{
			return 2;
		}
	}

	/**
	 * Hides the folder, email-notification and reminder buttons, and disables the other features
	 * that are not offered in Lite mode; push is also unchecked.
	 */
	private void disableForLite() {
		findViewById(R.id.btnAdvancedChooseFolders).setEnabled(false);
		findViewById(R.id.btnAdvancedChooseFolders).setVisibility(View.GONE);
		findViewById(R.id.btnAdvancedEmailNotifications).setEnabled(false);
		findViewById(R.id.btnAdvancedEmailNotifications).setVisibility(View.GONE);
		findViewById(R.id.btnAdvancedReminderSettings).setEnabled(false);
		findViewById(R.id.btnAdvancedReminderSettings).setVisibility(View.GONE);
		findViewById(R.id.btnConnectionActiveSync).setEnabled(false);
		((EditText)findViewById(R.id.txtNDays)).setEnabled(false);
		((EditText)findViewById(R.id.txtPollInterval)).setEnabled(false);
		((CheckBox)findViewById(R.id.chkPoll)).setEnabled(false);
		((CheckBox)findViewById(R.id.chkPush)).setEnabled(false);
		((CheckBox)findViewById(R.id.chkPush)).setChecked(false);
    
	    // now lite features
	    ((CheckBox)findViewById(R.id.chkSuppressServerDelete)).setEnabled(false);
	    ((CheckBox)findViewById(R.id.chkSuppressServerRead)).setEnabled(false);
	    ((CheckBox)findViewById(R.id.chkConstantContactSync)).setEnabled(false);
	    ((CheckBox)findViewById(R.id.chkDeferUpdates)).setEnabled(false);
	    ((CheckBox)findViewById(R.id.chkDisableSmart)).setEnabled(false);
	    ((CheckBox)findViewById(R.id.chkNotifyOnPollingSuccess)).setEnabled(false);
	    ((CheckBox)findViewById(R.id.chkNotifyOnPollingFailure)).setEnabled(false);
	    ((CheckBox)findViewById(R.id.chkNotifyOnNewMessages)).setEnabled(false);
	    ((CheckBox)findViewById(R.id.chkEnableAppointmentReminder)).setEnabled(false);
	    ((CheckBox)findViewById(R.id.chkShowEmailAtStartup)).setEnabled(false);
	    ((CheckBox)findViewById(R.id.chkEnableHTMLEmail)).setEnabled(false);
	    ((Spinner)findViewById(R.id.spn_TextSize)).setEnabled(false);
	    ((EditText)findViewById(R.id.txtSignatureLine)).setEnabled(false);

	}

	/**
	 * Rebuilds the visible folder list from the database, showing only enabled folders as
	 * TextViews tagged with their Folder; the full list, disabled folders included, is kept in
	 * mFolderSelList for chooseFolders.
	 */
	private void setupFolderList() {
	
		LinearLayout lytFolders = (LinearLayout)findViewById(R.id.lytFolderList);
		
		SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
		
		try
		{
		    mFolderSelList = Folder.getFolderArray(db);
		    // With a null list the layout keeps its old rows; any exception is swallowed and
		    // likewise leaves it unchanged.
		    if (mFolderSelList != null)
		    {
			    lytFolders.removeAllViewsInLayout();
			    for (int i = 0; i < mFolderSelList.size(); i++)
			    {
			    	if (mFolderSelList.get(i).IsEnabled)
			    	{
			    		TextView tv = new TextView(this);
			    		tv.setText(mFolderSelList.get(i).Name);
			    		tv.setTag(mFolderSelList.get(i));
			    		tv.setTextColor(getResources().getColor(R.color.black));
			    		lytFolders.addView(tv);
			    	}
			    }
		    }
		}
  		catch (Exception e)
  		{
  		}		
	}

	/**
	 * Wires every button on the three tabs; each Save button shares one listener that saves and
	 * runs ActiveSync initialization, and each Close button finishes without saving.
	 */
	private void setupHandlers() {
	  ((Button)findViewById(R.id.btnEasyConfig)).setOnClickListener(new View.OnClickListener() {
		  public void onClick(View v) {
              startEasyConfig();
		  }
		 });

	  View.OnClickListener saveClickListener = new View.OnClickListener() {
					public void onClick(View v) {
				    saveData(true);
					}
				};

		findViewById(R.id.btnAccountSave).setOnClickListener(saveClickListener);
		findViewById(R.id.btnConnectionSave).setOnClickListener(saveClickListener);
		findViewById(R.id.btnAdvancedSave).setOnClickListener(saveClickListener);

		  View.OnClickListener cancelClickListener = new View.OnClickListener() {
				public void onClick(View v) {
			    finish();
				}
			};

		findViewById(R.id.btnAccountClose).setOnClickListener(cancelClickListener);
		findViewById(R.id.btnConnectionClose).setOnClickListener(cancelClickListener);
		findViewById(R.id.btnAdvancedClose).setOnClickListener(cancelClickListener);

		// Attaches the text and checkbox change listeners that enable Save.
		HandlersForChangeChecking();

		  View.OnClickListener refreshClickListener = new View.OnClickListener() {
					public void onClick(View v) {
				    refreshFolders();
					}
				};

		findViewById(R.id.btnAdvancedRefreshFolders).setOnClickListener(refreshClickListener);

		  View.OnClickListener chooseClickListener = new View.OnClickListener() {
				public void onClick(View v) {
			    chooseFolders();
				}
			};

		findViewById(R.id.btnAdvancedChooseFolders).setOnClickListener(chooseClickListener);

		  View.OnClickListener notifyEmailClickListener = new View.OnClickListener() {
				public void onClick(View v) {
					setEmailNotificationSettings();
				}
			};

		findViewById(R.id.btnAdvancedEmailNotifications).setOnClickListener(notifyEmailClickListener);

		  View.OnClickListener notifyApptClickListener = new View.OnClickListener() {
				public void onClick(View v) {
					setEventNotificationSettings();
				}
			};

		findViewById(R.id.btnAdvancedAppointmentNotifications).setOnClickListener(notifyApptClickListener);

		  View.OnClickListener reminderClickListener = new View.OnClickListener() {
				public void onClick(View v) {
					setReminderSettings();
				}
			};
       findViewById(R.id.btnAdvancedReminderSettings).setOnClickListener(reminderClickListener);

		  View.OnClickListener activesyncClickListener = new View.OnClickListener() {
				public void onClick(View v) {
							showDialog(DLG_ACTIVESYNC);
				}
			};

	   findViewById(R.id.btnConnectionActiveSync).setOnClickListener(activesyncClickListener);
	   
		  View.OnClickListener clientcertClickListener = new View.OnClickListener() {
				public void onClick(View v) {
					clientCertClicked();
				}
			};
      findViewById(R.id.btnClientCerts).setOnClickListener(clientcertClickListener);
      
		  View.OnClickListener peaktimesClickListener = new View.OnClickListener() {
				public void onClick(View v) {
		          // Peak times and out-of-office are separate screens reached through custom
		          // action strings.
		          Intent data = new Intent();
                  data.setAction("windroid.PEAKTIMES");
                  startActivity(data);
				}
			};
     findViewById(R.id.btnAdvancedPeakTimes).setOnClickListener(peaktimesClickListener);
	      
		  View.OnClickListener oofClickListener = new View.OnClickListener() {
				public void onClick(View v) {
		          Intent data = new Intent();
                  data.setAction("windroid.OOF");
                  startActivity(data);
				}
			};
    findViewById(R.id.btnAdvancedOOF).setOnClickListener(oofClickListener);

	}

    /**
     * Opens the easy-configuration screen prefilled with what the form holds so far; setPackage
     * limits the intent to this app, and the result comes back in onActivityResult under
     * REQ_EASY_CONFIG.
     */
    protected void startEasyConfig() {
    	Intent data = new Intent();
    	data.setAction("windroid.EZ_CONFIG");
    	data.setPackage(getPackageName());
    	try
    	{
    		// pre-fill the easy configuration with what has been entered so far
    		data.putExtra("windroid.extra.USERID", ((EditText)findViewById(R.id.txtUserID)).getText().toString());
    		data.putExtra("windroid.extra.EMAIL", ((EditText)findViewById(R.id.txtEmailAddress)).getText().toString());
    		data.putExtra("windroid.extra.SERVER", ((EditText)findViewById(R.id.txtServerName)).getText().toString());
    		data.putExtra("windroid.extra.PASSWORD", ((EditText)findViewById(R.id.txtPassword)).getText().toString());
    		// The license key is passed only when one is stored; a failure while reading the
    		// fields still lets the screen start, just with fewer extras.
    		if (mAccountParams != null && mAccountParams.LicenseKey != null)
    		{
    			data.putExtra("windroid.extra.SERIAL_NO", mAccountParams.LicenseKey);
    		}
    	}
    	catch (Exception ex)
    	{
    	}
    	startActivityForResult(data, REQ_EASY_CONFIG);
   }
    
  @Override
  public void onActivityResult(int reqCode, int resCode, Intent data) {
    super.onActivityResult(reqCode, resCode, data);

    // Success is the literal result code 1, which is Activity.RESULT_FIRST_USER rather than
    // RESULT_OK (-1); any other code keeps this screen open.
    if (reqCode == REQ_EASY_CONFIG)
    {
    	if (resCode == 1)
    	{
    		//we successfully did the EZ configuration.. return the user back to the inbox..
    		this.finish();
    		//quickly kick off both account init and sync folders 
      		StartupReceiver.startRefreshing(getContext(), null, true, true, true);
    	}
    }
  }

  /**
   * Clear drops the client certificates at once; Set loads one from the SD card via
   * loadClientCert; Cancel does nothing.
   */
  protected void clientCertClicked() {
    AlertDialog.Builder bldr = new AlertDialog.Builder(this);
    String title = "Choose";
    String msg = "Choose the operation you want to perform\n"
               + "Clear - Clear Certs\n"
               + "Set - Set Cert from /client.cer on the sd card";


    bldr.setTitle(title);
    bldr.setMessage(msg);
    bldr.setPositiveButton("Clear", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
				        MyTrustManagerFactory.clearCerts();
					}
				});
    bldr.setNeutralButton("Set...", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		      loadClientCert();
		    }
	    });	
    bldr.setNegativeButton("Cancel", null);
    bldr.show();
    
	}

	/**
	 * Prefers /sdcard/client.cer and tries /sdcard/client.pfx only when the .cer file is absent;
	 * with neither, the not-found text is shown, and a null result from the loader shows nothing.
	 */
	protected void loadClientCert() {
      try 
      {
    	  String result = "Client certificate file does not exist on SD card.";
          File cerFile = new File("/sdcard/client.cer");
          if (cerFile.exists())
          {
              result = MyTrustManagerFactory.loadClientCert("/sdcard/client.cer");
          }
          else
          {
              File pfxFile = new File("/sdcard/client.pfx");
              if (pfxFile.exists())
              {
                  result = MyTrustManagerFactory.loadClientCert("/sdcard/client.pfx");
              }
          }
          
          if (result != null)
          {
        	  StoopidHelpers.showMessage(this, "Client Cert", result);
          }
      } 
      catch (Exception ex)
      {
      }
  }    
  
    /**
     * Shows every folder with its enabled state checked; nothing happens when the list is null or
     * empty.
     */
    protected void chooseFolders() {
		if (mFolderSelList == null || mFolderSelList.size() < 1)
			return;
		String[] folderlist = new String[mFolderSelList.size()];
		mFolderSelections = new boolean[mFolderSelList.size()];
		for (int i = 0; i < mFolderSelList.size(); i++)
		{
			folderlist[i] = mFolderSelList.get(i).Name;
			mFolderSelections[i] = mFolderSelList.get(i).IsEnabled;
		}
		bFoldersSelectionsChangedInDialog = false;
		AlertDialog.Builder bldr = new AlertDialog.Builder(this);
		bldr.setMultiChoiceItems(folderlist, mFolderSelections, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// Guards the index against a shorter array before recording the toggle.
				if (mFolderSelections != null && mFolderSelections.length > which)
				{
				   mFolderSelections[which] = isChecked;
				   bFoldersSelectionsChangedInDialog = true;
				   mFolderSelList.get(which).FolderChangeKey = null;
				   mFolderSelList.get(which).ASSyncKey = null;
				}
			}
		});
		bldr.setNegativeButton("Cancel", null);
		bldr.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Applies the choices only if something was toggled and the array still
						// matches the list; e.g. an enabled folder that is now unchecked gets its
						// keys cleared and IsEnabled set to false before everything is saved and
						// the visible list rebuilt.
						if (bFoldersSelectionsChangedInDialog && 
							mFolderSelList != null && 
							mFolderSelections != null &&
							mFolderSelections.length == mFolderSelList.size())
						{
							for (int i = 0; i < mFolderSelections.length; i++)
							{
								if (mFolderSelections[i] != mFolderSelList.get(i).IsEnabled)
								{
									//if there is a change in mind, then clear out the tokens 
									//which will become next sync or refresh operation a complete sync..
									mFolderSelList.get(i).FolderChangeKey = null;
									mFolderSelList.get(i).ASSyncKey = null;
								}
								mFolderSelList.get(i).IsEnabled = mFolderSelections[i];
							}
							saveFolderSelections();
							setupFolderList();
						}
						// Reset after OK whether or not anything was applied; Cancel leaves them
						// as they are, and the next open rebuilds both.
						mFolderSelections = null;
						bFoldersSelectionsChangedInDialog = false;
					}
		});
		bldr.setTitle("Select folders");
		bldr.show();
	}

	/**
	 * Saves every folder, changed or not, ignoring save errors, then enables Save and marks
	 * folders as changed so the next saveData resets the sync watermark.
	 */
	protected void saveFolderSelections() {
		SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);

		String error = "";
	    for (int i = 0; i < mFolderSelList.size(); i++)
	    {
	    	Folder fld = mFolderSelList.get(i);
    		fld.save(db, error);
	    }
	    enableSaving(true, true);
	}

	/**
	 * Refreshes the folder list from the server on a worker thread; the Handler is made here on
	 * the UI thread, so the posted setupFolderList runs there.
	 */
	protected void refreshFolders() {
		refreshProgress = ProgressDialog.show(this, "Please wait", "Refreshing folders from server...", true);

		final Handler uiThreadCallback = new Handler();
		final Runnable runInUIThread = new Runnable() {
			   public void run() {
			       setupFolderList();
		       }
		    };
		
		final Thread driver = new Thread() {
			  public void run() { 
				try
				{ 
					// A failure is swallowed so the progress dialog is still dismissed and the
					// list still rebuilt from whatever the database holds.
					doRefreshFolders();
				}
				catch (Exception ex)
				{
				}
		    	if (refreshProgress != null)
		    		refreshProgress.dismiss();
		        uiThreadCallback.post(runInUIThread);
		        BaseServiceProvider.cleanupDatabases();
			  }
      };
		driver.start();	
	}

	/**
	 * Runs on the worker thread; asks the provider for the inbox folders, then releases its
	 * connection and database handles.
	 */
	protected void doRefreshFolders()
	{
		BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
		if (bsp != null) {
		  bsp.refreshInboxFolders();
		}
		if (bsp != null)
		{
		  bsp.releaseConnection();
		  BaseServiceProvider.cleanupDatabases();
		}
	}

	/**
	 * Attaches the listeners that enable Save; txtServerName gets both the plain watcher and
	 * svrwatcher, so both run on each edit.
	 */
	private void HandlersForChangeChecking()
	{
	    TextWatcher watcher = new TextWatcher()
	    {

		// Any edit to the watched fields enables Save; no comparison with the stored value is
		// made.
		public void afterTextChanged(Editable s) {
	      enableSaving(true, false);
		    
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}

	    };
    
	    ((EditText)findViewById(R.id.txtNDays)).addTextChangedListener(watcher);
	    ((EditText)findViewById(R.id.txtPassword)).addTextChangedListener(watcher);
	    ((EditText)findViewById(R.id.txtPollInterval)).addTextChangedListener(watcher);
	    ((EditText)findViewById(R.id.txtServerName)).addTextChangedListener(watcher);
	    ((EditText)findViewById(R.id.txtSMTP)).addTextChangedListener(watcher);
	    ((EditText)findViewById(R.id.txtSignatureLine)).addTextChangedListener(watcher);
	    ((EditText)findViewById(R.id.txtLicenseKey)).addTextChangedListener(watcher);
	    ((EditText)findViewById(R.id.txtISAFlags)).addTextChangedListener(watcher);
	    
	    TextWatcher uidwatcher = new TextWatcher()
	    {

		// While "user ID is email" is checked, the whole user ID text, any domain prefix included,
		// is copied into the email field.
		public void afterTextChanged(Editable txt) {
		    CheckBox chk = (CheckBox)findViewById(R.id.chkUIDIsEmail);
		    if (chk.isChecked())
		    {
		    	EditText et = (EditText)findViewById(R.id.txtEmailAddress);
		    	et.setText(txt.toString());
		    }
	        enableSaving(true, false);
		}
        
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
			
	    };

	    ((EditText)findViewById(R.id.txtUserID)).addTextChangedListener(uidwatcher);
	    
	    TextWatcher svrwatcher = new TextWatcher()
	    {

		// While "same server" is checked, the server name is mirrored into the ActiveSync server
		// field.
		public void afterTextChanged(Editable txt) {
		    CheckBox chk = (CheckBox)findViewById(R.id.chkASSame);
		    if (chk.isChecked())
		    {
		    	EditText et = (EditText)findViewById(R.id.txtASServerName);
		    	et.setText(txt.toString());
		    }
	        enableSaving(true, false);
		}
        
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
			
	    };

	    ((EditText)findViewById(R.id.txtServerName)).addTextChangedListener(svrwatcher);
	    
	    CompoundButton.OnCheckedChangeListener chklistener = new CompoundButton.OnCheckedChangeListener()
	    {

		// Beyond enabling Save, refreshes dependent widgets, e.g. checking chkPoll enables the
		// poll interval field.
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
	        enableSaving(true, false);
		    UpdateCheckBoxDependentFields();
		}
			
	    };

	    ((CheckBox)findViewById(R.id.chkPoll)).setOnCheckedChangeListener(chklistener);
	    ((CheckBox)findViewById(R.id.chkSSL)).setOnCheckedChangeListener(chklistener);
	    ((CheckBox)findViewById(R.id.chkNotifyOnPollingSuccess)).setOnCheckedChangeListener(chklistener);
	    ((CheckBox)findViewById(R.id.chkNotifyOnPollingFailure)).setOnCheckedChangeListener(chklistener);
	    ((CheckBox)findViewById(R.id.chkNotifyOnNewMessages)).setOnCheckedChangeListener(chklistener);
	    ((CheckBox)findViewById(R.id.chkEnableAppointmentReminder)).setOnCheckedChangeListener(chklistener);
	    ((CheckBox)findViewById(R.id.chkShowEmailAtStartup)).setOnCheckedChangeListener(chklistener);
	    ((CheckBox)findViewById(R.id.chkEnableHTMLEmail)).setOnCheckedChangeListener(chklistener);
	    ((CheckBox)findViewById(R.id.chkSuppressServerDelete)).setOnCheckedChangeListener(chklistener);
	    ((CheckBox)findViewById(R.id.chkSuppressServerRead)).setOnCheckedChangeListener(chklistener);
	    ((CheckBox)findViewById(R.id.chkDeferUpdates)).setOnCheckedChangeListener(chklistener);
	    ((CheckBox)findViewById(R.id.chkDisableSmart)).setOnCheckedChangeListener(chklistener);
	    ((CheckBox)findViewById(R.id.chk2003ISA)).setOnCheckedChangeListener(chklistener);

	    CompoundButton.OnCheckedChangeListener chkConstContactlistener = new CompoundButton.OnCheckedChangeListener()
	    {

		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
	        enableSaving(true, false);
	        UpdateCheckBoxDependentFields();

	        // Only turning contact sync on triggers the duplicate-contact check.
	        if (isChecked)
	        {
	        	verifyAndWarnContactSync();
	        }
		}
	    };
	    ((CheckBox)findViewById(R.id.chkConstantContactSync)).setOnCheckedChangeListener(chkConstContactlistener);

	    CompoundButton.OnCheckedChangeListener chkCertlistener = new CompoundButton.OnCheckedChangeListener()
	    {

		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
	        // Fetches or clears the stored certificate for the entered servers; the change is not
	        // marked for saving here.
	        updateCertTrust(isChecked);		    
		}
			
	    };
	    ((CheckBox)findViewById(R.id.chkSelfCert)).setOnCheckedChangeListener(chkCertlistener);

	    CompoundButton.OnCheckedChangeListener chkuidlistener = new CompoundButton.OnCheckedChangeListener()
	    {

		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {

			// On checking, the user ID is copied into the email field and into the SMTP field only
			// when that field is still empty.
			if (isChecked)
			{
			  String txt = ((EditText)findViewById(R.id.txtUserID)).getText().toString();
			  ((EditText)findViewById(R.id.txtEmailAddress)).setText(txt.toString());
			  
			  EditText et = (EditText)findViewById(R.id.txtSMTP);
		      if (et.getText().length() == 0)
			  {
		          ((EditText)findViewById(R.id.txtSMTP)).setText(txt.toString());
			  }
			} 
	        enableSaving(true, false);
		    UpdateCheckBoxDependentFields();
		}
			
	    };
	    ((CheckBox)findViewById(R.id.chkUIDIsEmail)).setOnCheckedChangeListener(chkuidlistener);

	    CompoundButton.OnCheckedChangeListener chksvrlistener = new CompoundButton.OnCheckedChangeListener()
	    {

		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {

			// On checking, the server name is copied into the ActiveSync server field.
			if (isChecked)
			{
			  String txt = ((EditText)findViewById(R.id.txtServerName)).getText().toString();
			  ((EditText)findViewById(R.id.txtASServerName)).setText(txt.toString());
			}
	        enableSaving(true, false);
		    UpdateCheckBoxDependentFields();
		}
			
	    };
	    ((CheckBox)findViewById(R.id.chkASSame)).setOnCheckedChangeListener(chksvrlistener);

	    final PgSettings settings = this;
	    
	    CompoundButton.OnCheckedChangeListener chkPushlistener = new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView,
					                    boolean isChecked) {

		        enableSaving(true, false);
		        // Checking push saves the form and runs ActiveSync discovery if needed, starting
		        // push afterwards; unchecking stops the push service at once.
		        if (isChecked)
		        {
		        	initializeActiveSync(((EditText)findViewById(R.id.txtASServerName)).getText().toString().trim(), getUIUserID(), getUIDomain(), true, true, true);			
		        }
		        else
		        {
		  		   ActiveSyncListenerSvc.stopPush(settings);
		        }
			}
    	 
	    };
	    ((CheckBox)findViewById(R.id.chkPush)).setOnCheckedChangeListener(chkPushlistener);	
	}

	/**
	 * Warns when any contact has no phone book id (null or 0), i.e. at least one row matches the
	 * where clause.
	 */
	protected void verifyAndWarnContactSync() {
		Contact cnt = new Contact();
        SQLiteDatabase db = BaseServiceProvider.getDatabase(this, true);
        
        String bdelwhere = "PhoneBookID is null or PhoneBookID=0";
        if (cnt.getRowCount(db, bdelwhere) > 0)
        {
	      UIHelpers.showMessage("Warning", "You must first perform a 'Copy to Phone' operation in the Contacts view to avoid creating duplicates", this);	
        }
	}

	/**
	 * Discovery runs when a server is given and the stored configuration differs from the form in
	 * server, user or domain (ignoring case), ActiveSync was never initialized, or bForceCheck is
	 * set and the policy is uninitialized; e.g. stored "user1" and entered "USER1" count as equal.
	 * Otherwise push is just started or stopped.
	 */
	protected void initializeActiveSync(String server, String user, String domain, boolean bForceCheck, boolean bSave, boolean bSaveAfterDiscover) {

		SecurityConfig sc = getActiveSyncInfo();
		boolean bDiscover = false;
		if (sc != null && server != null && server.length() > 0 &&
			(
			 !sc.ServerName.equalsIgnoreCase(server) ||
			 !sc.UserID.equalsIgnoreCase(user) ||
			 !sc.Domain.equalsIgnoreCase(domain) ||
			 sc.ActiveSyncStatus == 0 ||
			 (bForceCheck && sc.PolicyStatus == 0)
			 ))
		{
			bDiscover = true;
		}
		else
		{
			//update the push start/stop
			 startStopActiveSync();
		}
		
		if (bDiscover)
		{
			// saveData(false) keeps saveData from calling back into initializeActiveSync.
			if (bSave)
			{
		      saveData(false);
			}
			performASInit(bSaveAfterDiscover);
		}
	}

	/**
	 * Starts or stops the push service to match the push checkbox; Lite mode never touches it.
	 */
	private void startStopActiveSync() {
		if (LicenseHelpers.IsLite())
			return;
		
		if (((CheckBox)findViewById(R.id.chkPush)).isChecked())
		{
			//start if enabled 
			ActiveSyncListenerSvc.startPush(this, true);
		}
		else
		{
			ActiveSyncListenerSvc.stopPush(this);
		}
	}

	/**
	 * Runs ActiveSync discovery on a worker thread under a progress dialog; the flag tells
	 * discoverActiveSync whether to save once the server class has been settled.
	 */
	private void performASInit(boolean bSaveSettingsAutomatically) {
		if (LicenseHelpers.IsLite())
			return;

		refreshProgress = ProgressDialog.show(this, "Please wait", "Initializing ActiveSync...", true);
    	mbSaveSettings = bSaveSettingsAutomatically;
		final Handler uiThreadCallback = new Handler();
		// Runs on the UI thread after discovery: clears the flag, refreshes the status label,
		// applies push and rebuilds the folder list.
		final Runnable runInUIThread = new Runnable() {
			   public void run() {
				   mbSaveSettings = false;
			       updateActiveSyncMessage();
			       //update the push start/stop
			       startStopActiveSync();
			       setupFolderList();
		       }
		    };
		
		final Thread driver = new Thread() {
			  public void run() { 
				try
				{ 
			      // A failure is swallowed so the dialog is dismissed and the UI update still
			      // posted.
			      discoverActiveSync();
				}
				catch (Exception ex)
				{
				}
		        if (refreshProgress != null)
		    		refreshProgress.dismiss();
		        uiThreadCallback.post(runInUIThread);
		        BaseServiceProvider.cleanupDatabases();
			  }
        };
		driver.start();	
	}
	
	/**
	 * Runs on the worker thread; setupActiveSync refreshes the stored configuration, and an
	 * account already on an ActiveSync class is then moved to the 2.5 or 121 class it now reports.
	 */
	protected void discoverActiveSync()
	{
		BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
		if (bsp != null) {
			String oldSC = mAccountParams.ServerClass;
			StringBuilder asVersion = new StringBuilder();
			StringBuilder sbError = new StringBuilder();
			bsp.setupActiveSync(asVersion, sbError);
			if ((oldSC.equals("com.fennolix.activesync.ActiveSyncServiceProvider25") ||
					oldSC.equals("com.fennolix.activesync.ActiveSyncServiceProvider121") ))
			{
				mAccountParams.ServerClass = getASServerClass();
			}
			// Only a changed class needs saving; mbSaveSettings decides between saving at once and
			// just enabling Save.
			if (oldSC == null || !mAccountParams.ServerClass.equals(oldSC))
			{
			 // the form is read and updated on the UI thread, before the init's own UI update
			 runOnUiThread(new Runnable() {
				public void run() {
				 if (mbSaveSettings)
				   saveData(false);
				 else
				   enableSaving(true, false);
				}
			 });
			}
		}

		if (bsp != null)
		{
		  bsp.releaseConnection();
		  BaseServiceProvider.cleanupDatabases();
		}		
	}

	/**
	 * Shows the ActiveSync status only when the stored configuration matches the server, user and
	 * domain on the form; push stays checked only when ActiveSync is ready (status 2 with policy 1
	 * or 2). E.g. status 2 with policy 3 shows the corrupt-policy message and unchecks push.
	 */
	protected void updateActiveSyncMessage() {
		
		SecurityConfig sc = getActiveSyncInfo();
		boolean bEnablePush = false;
		
		if (sc != null && sc.ServerName != null && sc.UserID != null )
		{
			//if server name or the user is different
			if (sc.ServerName.equalsIgnoreCase(((EditText)findViewById(R.id.txtASServerName)).getText().toString().trim()) &&
				sc.UserID.equalsIgnoreCase(getUIUserID()) &&
				sc.Domain.equalsIgnoreCase(getUIDomain()))
			{
				if (sc.ActiveSyncStatus == 0)
					showASError("ActiveSync not initialized");
				else if (sc.ActiveSyncStatus == 1)
					showASError("ActiveSync support not found");
				else if (sc.ActiveSyncStatus == 2)
				{
					if (sc.PolicyStatus == 0)
						showASError("ActiveSync policy not initialized");
					else if (sc.PolicyStatus == 3)
						showASError("ActiveSync policy corrupt on server");
					else if (sc.PolicyStatus == 1)
					{
						showASError("ActiveSync ready");
						bEnablePush = ((CheckBox)findViewById(R.id.chkPush)).isChecked();						
					}
					else if (sc.PolicyStatus == 2)
					{
						showASError("ActiveSync ready");
						bEnablePush = ((CheckBox)findViewById(R.id.chkPush)).isChecked();						
					}
				}
			}
			else
			{
				// A stored configuration for another server or user needs a fresh discovery.
				showASError("ActiveSync requires re-initialization");				
			}
		}
		// Unchecking fires the push listener, which stops the push service and enables Save.
		if (!bEnablePush)
		{
			((CheckBox)findViewById(R.id.chkPush)).setChecked(false);							
		}
	}

	/**
	 * Returns the stored ActiveSync configuration; when it is missing or lacks a server, user,
	 * domain or device id, every row is deleted ("1=1") and a new one built from the form is saved
	 * and read back. Any exception gives null.
	 */
	private SecurityConfig getActiveSyncInfo() {
		SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
		SecurityConfig sc = null;
		
		String error = "";

		try
		{
			sc = SecurityConfig.getConfig(db, "Exchange Mail");
		    if (sc == null ||
		        sc.ServerName == null ||
		        sc.UserID == null || 
		        sc.Domain == null ||
		        sc.DeviceID == null)
		    {
		    	sc = new SecurityConfig();
			    sc._id = 0;
			    sc.AccountID = "Exchange Mail";
  		        sc.ServerName = ((EditText)findViewById(R.id.txtASServerName)).getText().toString().trim();
			    sc.UserID = getUIUserID();
			    sc.Domain = getUIDomain();
			    sc.DeviceID = ActiveSyncRequestBase.initDeviceID(this); 
			    sc.init();
			    sc.deleteWhere(db, "1=1", error);
			    sc.save(db, error);
			    sc = SecurityConfig.getConfig(db, "Exchange Mail");
			    if (sc == null)
			    {
			    	CallLogger.Log("Error initializing ActiveSync information");
			    	showASError("Error initializing ActiveSync information");
			    }
		    }
		    // Clears the warning label before returning.
		    showASError(null);
  		}
  		catch (Exception e) 
  		{
  			sc = null;
		}
 	    return sc;		
	}

	protected String getUIUserID() {
		String strs[] = ((EditText)findViewById(R.id.txtUserID)).getText().toString().trim().split("\\\\");
		
		if (strs == null || strs.length == 0)
		  return "";
		
		if (strs.length == 1)//means there was no domain in the account name
  		  return strs[0];
		else // means there is a domain in the account
		  return strs[1];
	}

	protected String getUIDomain() {
		String strs[] = ((EditText)findViewById(R.id.txtUserID)).getText().toString().trim().split("\\\\");
		if (strs == null || strs.length < 2)
		  return "";
		return strs[0];
	}

	/**
	 * null hides the warning label; any other text shows it with that message.
	 */
	private void showASError(String message) {
		if (message == null)
		  ((TextView)findViewById(R.id.lbl_noPushWarning)).setVisibility(View.GONE);	
		else
		{
		  ((TextView)findViewById(R.id.lbl_noPushWarning)).setVisibility(View.VISIBLE);
		  ((TextView)findViewById(R.id.lbl_noPushWarning)).setText(message);
		}
	}

    protected void updateCertTrust() {
    	String svr = ((EditText)findViewById(R.id.txtServerName)).getText().toString();
    	if (!svr.startsWith("https://"))
    	{
    		svr = "https://" + StoopidHelpers.getHostNameOnly(svr); 
    	}
    	((CheckBox)findViewById(R.id.chkSelfCert)).setChecked(FakeX509TrustManager.checkHostTrusted(svr));
	}

	/**
	 * Fetches or clears the certificate for the server and, when its text differs, for the
	 * ActiveSync server too.
	 */
	protected void updateCertTrust(boolean isChecked) {
		String svr = ((EditText)findViewById(R.id.txtServerName)).getText().toString();
		String assvr = ((EditText)findViewById(R.id.txtASServerName)).getText().toString();
		fetchOrClearCertForServer(svr, isChecked);
 
		if (!svr.equals(assvr)) {
			fetchOrClearCertForServer(assvr, isChecked);
		}
	}

	/**
	 * Normalizes the name the same way as updateCertTrust, then clears the certificate or starts a
	 * background fetch.
	 */
	private void fetchOrClearCertForServer(String svr, boolean isChecked) {
		if (!svr.startsWith("https://"))
    	{
    		svr = "https://" + StoopidHelpers.getHostNameOnly(svr); 
    	}
		
	    if (!isChecked)
	    {
	    	FakeX509TrustManager.clearHostCertificate(svr);
	    }
	    else
	    {
	    	getHostCertificate(svr);
	    }		
	}

	public Context getContext() {
		return this;
	}

	/**
	 * Fetches the certificate on a worker thread; back on the UI thread updateCertTrust rechecks
	 * the box from the trust store, and the box's state picks the toast. If the fetch failed the
	 * box is unchecked, which fires its listener and clears the certificate.
	 */
	private void getHostCertificate(String svr) {
		final Handler uiThreadCallback = new Handler();
		final Toast tst = Toast.makeText(this, "Getting Server Certificate for " + svr + "...", Toast.LENGTH_SHORT); 
		tst.show();
		final Runnable runInUIThread = new Runnable() {
			   public void run() {
			       updateCertTrust();
			       if (! ((CheckBox)findViewById(R.id.chkSelfCert)).isChecked())
			       {
					   Toast.makeText(getContext(), "Error getting Server Certificate, please verify the server name.", Toast.LENGTH_LONG).show();
			       }
			       else
			       {
					   Toast.makeText(getContext(), "Certificate installed successfully", Toast.LENGTH_LONG).show();
			       }
		       }
		    }; 

		final String servername = svr;

		final Thread driver = new Thread() {
			  public void run() { 
				  dogetHostCertificate(servername);
				  uiThreadCallback.post(runInUIThread);
			  }
      };
		driver.start();	
	}

	protected void dogetHostCertificate(String svr) {
	    if (!svr.startsWith("https://"))
	    	svr = "https://" + StoopidHelpers.getHostNameOnly(svr);
		FakeX509TrustManager.saveHostCertificate(svr);
	}

	/**
	 * Shows or enables fields that depend on checkboxes and the server type.
	 */
	protected void UpdateCheckBoxDependentFields() 
	{
		((EditText)findViewById(R.id.txtPollInterval)).setEnabled(((CheckBox)findViewById(R.id.chkPoll)).isChecked());
		
		((CheckBox)findViewById(R.id.chkSelfCert)).setEnabled(
					((CheckBox)findViewById(R.id.chkSSL)).isChecked());
		
		// Type 1 shows SMTP, the ISA option and "same server"; type 0 hides them; other types hide
		// SMTP but keep the ISA and "same server" options.
		int svrtype = getCurrentConnectionTypeOffset();

		switch (svrtype)
		{
		case 1:
		   ((EditText)findViewById(R.id.txtSMTP)).setVisibility(View.VISIBLE);
		   ((TextView)findViewById(R.id.lbl_SMTP)).setVisibility(View.VISIBLE);
		   ((CheckBox)findViewById(R.id.chk2003ISA)).setVisibility(View.VISIBLE);
		   ((CheckBox)findViewById(R.id.chkASSame)).setVisibility(View.VISIBLE);
		   break;
		// Checking chkASSame fires its listener, which copies the server name and calls back into
		// this method; the nested call stops because setChecked(true) on a checked box fires
		// nothing.
		case 0:
		   ((EditText)findViewById(R.id.txtSMTP)).setVisibility(View.GONE);
		   ((TextView)findViewById(R.id.lbl_SMTP)).setVisibility(View.GONE);
		   ((CheckBox)findViewById(R.id.chk2003ISA)).setVisibility(View.GONE);
		   ((EditText)findViewById(R.id.txtISAFlags)).setVisibility(View.GONE);
		   ((TextView)findViewById(R.id.lbl_ISAFlags)).setVisibility(View.GONE);
		   //since this as the AS server is always the same as the server name
		   ((CheckBox)findViewById(R.id.chkASSame)).setChecked(true);
		   ((CheckBox)findViewById(R.id.chkASSame)).setVisibility(View.GONE);
		   break;
		default:
		   ((EditText)findViewById(R.id.txtSMTP)).setVisibility(View.GONE);
		   ((TextView)findViewById(R.id.lbl_SMTP)).setVisibility(View.GONE);
		   ((CheckBox)findViewById(R.id.chk2003ISA)).setVisibility(View.VISIBLE);
		   ((CheckBox)findViewById(R.id.chkASSame)).setVisibility(View.VISIBLE);
		   break;
			
		}
		
		// The email field is hidden while it mirrors the user ID.
		if (((CheckBox)findViewById(R.id.chkUIDIsEmail)).isChecked())
		{
		    ((TextView)findViewById(R.id.lbl_EmailAddress)).setVisibility(View.GONE);
		    ((EditText)findViewById(R.id.txtEmailAddress)).setVisibility(View.GONE);
		}
		else
		{
		    ((TextView)findViewById(R.id.lbl_EmailAddress)).setVisibility(View.VISIBLE);
		    ((EditText)findViewById(R.id.txtEmailAddress)).setVisibility(View.VISIBLE);
		}
		// The ActiveSync server field appears only when "same server" is offered and unchecked.
		if (((CheckBox)findViewById(R.id.chkASSame)).getVisibility() == View.VISIBLE && 
			!((CheckBox)findViewById(R.id.chkASSame)).isChecked())
		{
			((TextView)findViewById(R.id.lbl_asserverName)).setVisibility(View.VISIBLE);
		    ((EditText)findViewById(R.id.txtASServerName)).setVisibility(View.VISIBLE);
		}		
		else
		{
			((TextView)findViewById(R.id.lbl_asserverName)).setVisibility(View.GONE);
		    ((EditText)findViewById(R.id.txtASServerName)).setVisibility(View.GONE);
		}
		// ISA flags appear only when the ISA option is both visible and checked.
		if (((CheckBox)findViewById(R.id.chk2003ISA)).getVisibility() == View.VISIBLE && ((CheckBox)findViewById(R.id.chk2003ISA)).isChecked())
		{
			((EditText)findViewById(R.id.txtISAFlags)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.lbl_ISAFlags)).setVisibility(View.VISIBLE);
		}		
		else
		{
			((EditText)findViewById(R.id.txtISAFlags)).setVisibility(View.GONE);
			((TextView)findViewById(R.id.lbl_ISAFlags)).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sets all three Save buttons together; bFoldersChanged can only raise the folder flag, since
	 * passing false leaves it as it was.
	 */
	public void enableSaving(boolean b, boolean bFoldersChanged)
	{
	    findViewById(R.id.btnAccountSave).setEnabled(b);
		findViewById(R.id.btnAdvancedSave).setEnabled(b);
		findViewById(R.id.btnConnectionSave).setEnabled(b);
	    if (bFoldersChanged)
	    {
	    	bFoldersSelectionsChanged = true;
	    }
	}

	/**
	 * Copies the form into mAccountParams, saves it, reloads the form and reapplies polling and
	 * licensing; bdoASInit also runs ActiveSync initialization afterwards.
	 */
	public void saveData(boolean bdoASInit) {
	  if (mAccountParams == null)
	  {
		  Log.e("WND-DBG", "Failed saving account parameters: No pre existing object found..");
		  return;
	  }
	  
	  // Must run before the fields are overwritten, since it compares the stored values with the
	  // form.
	  if (getAccountFieldsChanged() || bFoldersSelectionsChanged)
	  {
		  // treat this as a new account, let next refresh trigger a re set up
		  mAccountParams.LastWaterMark = null;
		  mAccountParams.SubscriptionExpiration = null;
	  }
	  
	  mAccountParams.Domain = getUIDomain();
	  // an empty or unreadable number keeps the value saved before
	  try { mAccountParams.MaxDays = Integer.parseInt(((EditText)findViewById(R.id.txtNDays)).getText().toString()); } catch (NumberFormatException ex) { }
	  try { mAccountParams.PollInterval = Integer.parseInt(((EditText)findViewById(R.id.txtPollInterval)).getText().toString()); } catch (NumberFormatException ex) { }
	  mAccountParams.StrPassword = ((EditText)findViewById(R.id.txtPassword)).getText().toString();
	  mAccountParams.ServerName = ((EditText)findViewById(R.id.txtServerName)).getText().toString().trim();
	  mAccountParams.ASServerName = ((EditText)findViewById(R.id.txtASServerName)).getText().toString().trim();
      mAccountParams.MessageSignature = ((EditText)findViewById(R.id.txtSignatureLine)).getText().toString().trim();
	  // A vendor signature, when set, replaces whatever was typed.
	  if (LicenseHelpers.mVendorSignatureLine != null)
	  {
	    mAccountParams.MessageSignature = LicenseHelpers.mVendorSignatureLine;   	  
	  }
      mAccountParams.UserID = getUIUserID();
	  mAccountParams.EmailAddress = ((EditText)findViewById(R.id.txtEmailAddress)).getText().toString().trim();
      mAccountParams.IsSSL = ((CheckBox)findViewById(R.id.chkSSL)).isChecked();
      mAccountParams.IsPollingEnabled = ((CheckBox)findViewById(R.id.chkPoll)).isChecked();
 	  mAccountParams.LicenseKey = ((EditText)findViewById(R.id.txtLicenseKey)).getText().toString().trim();
      mAccountParams.SMTPAddress = ((EditText)findViewById(R.id.txtSMTP)).getText().toString().trim();

      // Rebuilt from zero, so any bit without a checkbox here is 0 after every save; e.g. with
      // only HTML email and push checked it becomes 1 | 512 = 513. The bits match the ones
      // loadInitialData reads.
      mAccountParams.OptionFlags = 0;
      mAccountParams.OptionFlags |= (((CheckBox)findViewById(R.id.chkNotifyOnPollingSuccess)).isChecked()? 
    		  32 : 0);
      mAccountParams.OptionFlags |= (((CheckBox)findViewById(R.id.chkNotifyOnNewMessages)).isChecked()? 
    		  8 : 0);
      mAccountParams.OptionFlags |= (((CheckBox)findViewById(R.id.chkNotifyOnPollingFailure)).isChecked()? 
    		  16 : 0);
      mAccountParams.OptionFlags |= (((CheckBox)findViewById(R.id.chkEnableAppointmentReminder)).isChecked()? 
    		  4 : 0);
      mAccountParams.OptionFlags |= (((CheckBox)findViewById(R.id.chkEnableHTMLEmail)).isChecked()? 
    		  1 : 0);
      mAccountParams.OptionFlags |= (((CheckBox)findViewById(R.id.chkShowEmailAtStartup)).isChecked()? 
    		  2 : 0);
      mAccountParams.OptionFlags |= (((CheckBox)findViewById(R.id.chk2003ISA)).isChecked()? 
    		  128 : 0);
      mAccountParams.OptionFlags |= (((CheckBox)findViewById(R.id.chkPush)).isChecked()? 
  	          512 : 0);
      mAccountParams.OptionFlags |= (((CheckBox)findViewById(R.id.chkSuppressServerDelete)).isChecked()? 
	          1024 : 0);
      mAccountParams.OptionFlags |= (((CheckBox)findViewById(R.id.chkSuppressServerRead)).isChecked()? 
	          2048 : 0);
      mAccountParams.OptionFlags |= (((CheckBox)findViewById(R.id.chkConstantContactSync)).isChecked()? 
	          4096 : 0);
      mAccountParams.OptionFlags |= (((CheckBox)findViewById(R.id.chkDeferUpdates)).isChecked()? 
	          8192 : 0);
      mAccountParams.OptionFlags |= (((CheckBox)findViewById(R.id.chkDisableSmart)).isChecked()? 
	          16384 : 0);
	  mAccountParams.ISAFlags = ((EditText)findViewById(R.id.txtISAFlags)).getText().toString().trim();
      
	  ((EditText)findViewById(R.id.txtLicenseKey)).setVisibility(LicenseHelpers.IsDynamicLicense()? View.GONE : View.VISIBLE);
	  ((TextView)findViewById(R.id.lbl_license)).setVisibility(LicenseHelpers.IsDynamicLicense()? View.GONE : View.VISIBLE);
      
	  SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
      
	  String error = "";
	  
	  // Lite limits are applied after the form is read, so they override the user's entries.
	  if (LicenseHelpers.IsLite()){
		overrideForLite(mAccountParams);  
	  }	
	  
	  // A failed save is only logged; the rest of the steps still run.
	  if (!mAccountParams.save(db, error))
	  {
		  Log.e("WND-DBG", "Failed saving account parameters: " + error);
	  }
	  
	  // Reloading makes the form show what was stored, Lite overrides included; its setText calls
	  // fire the watchers, which is why Save is disabled again below.
	  loadInitialData();

	  // Cleared so service providers pick up the new settings.
	  BaseServiceProvider.clearAccountSettings();
	  
	  StartupReceiver.setPollingParameters(this, mAccountParams.IsPollingEnabled, mAccountParams.PollInterval);
	  
	  LicenseHelpers.CheckLicensing(this);

	  enableSaving(false, false);

	  if (bdoASInit)
	  {
	    // forceCheck and save are false here, since the settings were just saved.
	    initializeActiveSync(mAccountParams.ASServerName, mAccountParams.UserID, mAccountParams.Domain, false, false, true);			
	  }
  
	}

    /**
     * Lite limits: one day back and no polling; OptionFlags keeps only bit 128 (the ISA option)
     * and adds 1 (HTML email), e.g. 8328 becomes 128 | 1 = 129.
     */
    private void overrideForLite(AccountParameters ap)
    {
      //only one day look back
	  ap.MaxDays = 1;
			
	  ap.PollInterval = 60;
		//polling not suppported
	  ap.IsPollingEnabled = false;
			
	  //keep only the ISA gateway flag and turn on HTML email
	  ap.OptionFlags = ((ap.OptionFlags & 0x80) | 1);	
    }
    
	private boolean getAccountFieldsChanged() {
      // TextUtils.equals counts two nulls as equal, so an unset field matching an empty-to-null
      // value isn't affected; any difference marks the account as changed.
      return  (
   		  !TextUtils.equals(mAccountParams.Domain, getUIDomain()) ||
   		  !TextUtils.equals(mAccountParams.StrPassword, ((EditText)findViewById(R.id.txtPassword)).getText().toString()) ||
   		  !TextUtils.equals(mAccountParams.ASServerName, ((EditText)findViewById(R.id.txtServerName)).getText().toString()) ||
   		  !TextUtils.equals(mAccountParams.UserID, getUIUserID()) );
		
	}

    //loads all values that have been previously read out of the database 
    public void loadInitialData()
    {
        // Queries the stored account; with no row, defaults are built with _id 1 and the same
        // AccountID. Lite limits are applied, the widgets filled, and mAccountParams assigned
        // last, so any exception leaves the previous object in place (null on the first run).
        BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
        if (bsp != null)
        {
        	bSupportsOOF = bsp.supportsOOF();
        }
        
        SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
    
    	try
		{
    		AccountParameters account = null;
    		AccountParameters ap = new AccountParameters();
    		
    		String error = "";
  	 	    ArrayList<DBBase> al = ap.loadWhere(db, false, ap.getColumnNames(), "AccountID=?", new String[] {"Exchange Mail"}, null, null, null, null, error);
 	 	    if (al != null && al.size() != 0)
 	 	    {
 	 	    	account = (AccountParameters)al.get(0);
 	 	    }
 	 	    else
 	 	    {
 	 	    	AccountParameters defAccount = new AccountParameters();
 	 	    	defAccount.AccountID = "Exchange Mail";
 	 	    	defAccount.ASYNCPath = "/Microsoft-ActiveSync";
 	 	    	defAccount.EWSPath = "/ews/exchange.asmx";
 	 	    	defAccount.IsSSL = true;
 	 	    	defAccount.ServerClass = "com.fennolix.activesync.ActiveSyncServiceProvider25";
 	 	    	defAccount.ServerType = "ActiveSync 2.5";
 	 	    	defAccount.MaxMessages = 100;
 	 	        defAccount.MaxDays = 3;
 	 	        defAccount.PollInterval = 60;
 	 	        // The bits listed in saveData decide which checkboxes start checked.
 	 	        defAccount.OptionFlags = 8525;
 	 	        defAccount.RuntimeFlags = 5;
 	 	        defAccount.ISAFlags = "destination=Z2F&flags=0";
 	 	        defAccount.AutoSnoozeMins = 5;
 	 	        defAccount.EventNotificationOptions = 2;
 	 	        defAccount.MailNotificationOptions = 2;
 	 	        defAccount.IsPollingEnabled = false;
 	 	        defAccount.InstallationDate = Calendar.getInstance().getTime();
 	 	        
 	 	        
 	 	        defAccount.MessageSignature = "Sent from my Android phone using TouchDown (www.vendor.example)";

 	 	        defAccount._id = 1;
 	 	        
 	 	        account = defAccount;
			}
 	 	    
	        if (LicenseHelpers.IsLite())
	        {
	        	overrideForLite(account);
	        }
 	 	    
	        ((EditText)findViewById(R.id.txtNDays)).setText("" + account.MaxDays);
			((EditText)findViewById(R.id.txtPassword)).setText(account.StrPassword);
			((EditText)findViewById(R.id.txtPollInterval)).setText("" + account.PollInterval);
			((EditText)findViewById(R.id.txtLicenseKey)).setText((account.LicenseKey != null? account.LicenseKey : ""));
			((EditText)findViewById(R.id.txtServerName)).setText(account.ServerName);
			((EditText)findViewById(R.id.txtASServerName)).setText(account.ASServerName);
			setUIUserID(account.Domain, account.UserID);
			((EditText)findViewById(R.id.txtEmailAddress)).setText((account.EmailAddress != null? account.EmailAddress : ""));
            ((EditText)findViewById(R.id.txtSignatureLine)).setText(account.MessageSignature);
			((EditText)findViewById(R.id.txtSMTP)).setText(account.SMTPAddress);

			((CheckBox)findViewById(R.id.chkSSL)).setChecked(account.IsSSL);
			((CheckBox)findViewById(R.id.chkPoll)).setChecked(account.IsPollingEnabled);
			((CheckBox)findViewById(R.id.chkEnableHTMLEmail)).setChecked((account.OptionFlags & 1) == 1);

    	    ((CheckBox)findViewById(R.id.chkNotifyOnNewMessages)).setChecked((account.OptionFlags & 8) == 8);
    	    ((CheckBox)findViewById(R.id.chkNotifyOnPollingFailure)).setChecked((account.OptionFlags & 0x10) == 16);
    	    ((CheckBox)findViewById(R.id.chkNotifyOnPollingSuccess)).setChecked((account.OptionFlags & 0x20) == 32);
    	    ((CheckBox)findViewById(R.id.chkEnableAppointmentReminder)).setChecked((account.OptionFlags & 4) == 4);
    	    ((CheckBox)findViewById(R.id.chkShowEmailAtStartup)).setChecked((account.OptionFlags & 2) == 2);
  	        ((CheckBox)findViewById(R.id.chk2003ISA)).setChecked((account.OptionFlags & 0x80) == 128);
  	        ((EditText)findViewById(R.id.txtISAFlags)).setText((account.ISAFlags != null? account.ISAFlags : ""));
  	        ((CheckBox)findViewById(R.id.chkPush)).setChecked((account.OptionFlags & 0x200) == 512);
   	        ((CheckBox)findViewById(R.id.chkSuppressServerDelete)).setChecked((account.OptionFlags & 0x400) == 1024);
	        ((CheckBox)findViewById(R.id.chkSuppressServerRead)).setChecked((account.OptionFlags & 0x800) == 2048);
	        ((CheckBox)findViewById(R.id.chkConstantContactSync)).setChecked((account.OptionFlags & 0x1000) == 4096);
	        ((CheckBox)findViewById(R.id.chkDeferUpdates)).setChecked((account.OptionFlags & 0x2000) == 8192);
	        ((CheckBox)findViewById(R.id.chkDisableSmart)).setChecked((account.OptionFlags & 0x4000) == 16384);
	        
	        // The email checkbox starts checked only when user ID and email match exactly, case
	        // included.
	        boolean bsame = (account.UserID != null && 
	        		         account.EmailAddress != null && 
	        		         account.UserID.equals(account.EmailAddress));
	        ((CheckBox)findViewById(R.id.chkUIDIsEmail)).setChecked(bsame);

	        bsame = (account.ASServerName != null && 
   		         account.ServerName != null && 
   		         account.ServerName.equals(account.ASServerName));
	        ((CheckBox)findViewById(R.id.chkASSame)).setChecked(bsame);
	        
		    // Sets the self-signed checkbox; on a reload from saveData its listener is attached,
		    // so a changed state fetches or clears the certificate.
		    updateCertTrust();

	        mAccountParams = account;
	    	UpdateCheckBoxDependentFields();
	    	// The signature can't be edited in any run mode other than 0, or when a vendor
	    	// signature is set.
	    	if (LicenseHelpers.getRunMode() != 0 ||
	    		LicenseHelpers.mVendorSignatureLine != null	)
    	    {
    	       ((EditText)findViewById(R.id.txtSignatureLine)).setEnabled(false);
    	    }
    	    // Only providers that support out-of-office get the button.
    	    findViewById(R.id.btnAdvancedOOF).setVisibility(bSupportsOOF? View.VISIBLE : View.GONE);
		} 
		catch (Exception e) 
		{
		}
    }

	private void setUIUserID(String domain, String userID) {
		if (domain != null && domain.length() > 0)
		  ((EditText)findViewById(R.id.txtUserID)).setText(domain + "\\" + userID);
		else
			((EditText)findViewById(R.id.txtUserID)).setText(userID);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	   super.onCreateOptionsMenu(menu);
	   getMenuInflater().inflate(R.menu.settings, menu);
	   return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	  // Returns true for every item, unknown ids included.
	  switch (item.getItemId())	{
	  case R.id.mnuSettingsSave:
		saveData(true);
	    break;
	  case R.id.mnuSettingsWipe:
	    wipeDataAfterConfirm();
	    break;
	  case R.id.mnuSettingsBackup:
		backupDataAfterConfirm();
		break;
  	  case R.id.mnuSettingsRestore:
		restoreDataAfterConfirm();
		break;
	  default:
		break;
	  }
	  return true;
	}
    
	/**
	 * Asks before a backup, since a new backup replaces the previous one.
	 */
	private void backupDataAfterConfirm() {
		AlertDialog.Builder bldr = new AlertDialog.Builder(this);
		bldr.setTitle("Backup Database ?");
		bldr.setMessage("This will overwrite the previous backup.\nAre you sure you want to backup your database ?");
		bldr.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						doBackgroundBackup();
					}
				});
		bldr.setNegativeButton("No", null);
		bldr.show();	
	}
	
	/**
	 * Backs up on a worker thread; success shows a toast and closes the screen, failure logs and
	 * toasts, and an exception posts neither but still dismisses the progress dialog.
	 */
	protected void doBackgroundBackup() {
		refreshProgress = ProgressDialog.show(this, "Please wait", "Backing up all data...", true);

		final PgSettings settings = this;
		
		final Handler uiThreadCallback = new Handler();
		final Runnable doneInUIThread = new Runnable() {
			   public void run() {
				   Toast tst = Toast.makeText(settings, "Backup Completed", Toast.LENGTH_SHORT);
				   tst.show();
				   settings.finish();
		       }
		    };
		    
		final Runnable failedInUIThread = new Runnable() {
			   public void run() {
				   Toast tst = Toast.makeText(settings, "Backup failed", Toast.LENGTH_SHORT);
				   tst.show();
		    	}
		    };
		    
		final Thread driver = new Thread() {
			  public void run() { 
				try
				{
					String err = DBHelpers.doBackup();
					if (err != null)
					{
						CallLogger.Log(err);
 					    uiThreadCallback.post(failedInUIThread);
					}
					else
 					    uiThreadCallback.post(doneInUIThread);
				}
				catch (Exception ex)
				{	
				}
				
		    	if (refreshProgress != null)
		    		refreshProgress.dismiss();
		    	BaseServiceProvider.cleanupDatabases();
		    	}
        };
		driver.start();	
	}

	/**
	 * Offers a restore only when a backup exists with a nonzero time, showing that time in the
	 * confirmation.
	 */
	private void restoreDataAfterConfirm() {
        long lBackupTime = DBHelpers.getBackupTime();
        if (!DBHelpers.backupExists() || lBackupTime == 0)
        {
  		  AlertDialog.Builder bldr = new AlertDialog.Builder(this);
  		  bldr.setTitle("No backup");
  		  bldr.setMessage("Cannot restore, no backups found.");
  		  bldr.setNeutralButton("OK", null);
  		  bldr.show();	
          return;
        }
    	Date dt = new Date(lBackupTime);
		AlertDialog.Builder bldr = new AlertDialog.Builder(this);
		bldr.setTitle("Restore Database ?");
		bldr.setMessage("This will overwrite your database with the backup taken at " + 
				         dt.toLocaleString() + ".\nAre you sure you want to do this ?");
		bldr.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						doBackgroundRestore();
					}
				});
		bldr.setNegativeButton("No", null);
		bldr.show();	
	}

	/**
	 * Same flow as doBackgroundBackup, with DBHelpers.doRestore.
	 */
	protected void doBackgroundRestore() {
		refreshProgress = ProgressDialog.show(this, "Please wait", "Restoring data...", true);

		final PgSettings settings = this;
		
		final Handler uiThreadCallback = new Handler();
		final Runnable doneInUIThread = new Runnable() {
			   public void run() {
				   Toast tst = Toast.makeText(settings, "Restore Completed", Toast.LENGTH_SHORT);
				   tst.show();
				   settings.finish();
		       }
		    };
		    
		final Runnable failedInUIThread = new Runnable() {
			   public void run() {
				   Toast tst = Toast.makeText(settings, "Restore failed", Toast.LENGTH_SHORT);
				   tst.show();
		    	}
		    };
		    
		final Thread driver = new Thread() {
			  public void run() { 
				try
				{
					String err = DBHelpers.doRestore();
					if (err != null)
					{
						CallLogger.Log(err);
 					    uiThreadCallback.post(failedInUIThread);
					}
					else
 					    uiThreadCallback.post(doneInUIThread);
				}
				catch (Exception ex)
				{	
				}
				
		    	if (refreshProgress != null)
		    		refreshProgress.dismiss();
		    	BaseServiceProvider.cleanupDatabases();			  
		    	}
        };
		driver.start();	
	}

	/**
	 * Asks before deleting all emails, events and contacts.
	 */
	private void wipeDataAfterConfirm() {
		AlertDialog.Builder bldr = new AlertDialog.Builder(this);
		bldr.setTitle("Wipe all Data ?");
		bldr.setMessage("Are you sure you want to wipe out all emails, events and contacts ?");
		bldr.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						doBackgroundWipe();
					}
				});
		bldr.setNegativeButton("No", null);
		bldr.show();	
	}

	/**
	 * Runs doWipeData on a worker thread under a progress dialog, then releases the database
	 * handles.
	 */
	protected void doBackgroundWipe() {
		refreshProgress = ProgressDialog.show(this, "Please wait", "Cleaning up all data...", true);

		final Handler uiThreadCallback = new Handler();
		final Runnable runInUIThread = new Runnable() {
			   public void run() {
		       }
		    };
		    
		final Thread driver = new Thread() {
			  public void run() { 
				try
				{ 
 				  doWipeData();
				}
				catch (Exception ex)
				{	
				}
				
		    	if (refreshProgress != null)
		    		refreshProgress.dismiss();
		    	
		    	uiThreadCallback.post(runInUIThread);
		    	
		    	BaseServiceProvider.cleanupDatabases();
		    	
		  }
        };
 		driver.start();	
	}

	/**
	 * Deletes the database; a failure is logged, and reopening still runs afterwards, so a fresh
	 * database exists in either case.
	 */
	protected void doWipeData() {		
		try
     	{
            DBHelpers.deleteDatabase(this, true);
 		}
 		catch (Exception ex)
 		{
			Log.e("WND-DBG", "Exception restoring events:" + ex.getMessage());
 		}
		// reopen so a fresh database gets created
		BaseServiceProvider.getDatabase(this, false);
	}

    protected void setEmailNotificationSettings() {
		showDialog(DLG_EMAIL_NOTIFICATIONS);
	}
	
    protected void setReminderSettings() {
		showDialog(DLG_EVENT_REMINDERS);
	}
	
	/**
	 * Called by showDialog the first time an id is used; both notification ids build a
	 * DlgNotifications, and onPrepareDialog sets which fields it edits. An unknown id returns
	 * null.
	 */
	public Dialog onCreateDialog(int dlgid)
	{
		Dialog dlg = null;
		switch (dlgid)
		{
		case DLG_ACTIVESYNC:
		{
			DlgActiveSync act = new DlgActiveSync(this);
			dlg = act;
		}
		  break;
		case DLG_EVENT_REMINDERS:
		{
		  DlgSnoozeSettings rem = new DlgSnoozeSettings(this);
		  dlg = rem;
		  break;
		}
		case DLG_EMAIL_NOTIFICATIONS:
		{
		  DlgNotifications emn = new DlgNotifications(this);
		  dlg = emn;
		  break;
		}
		case DLG_EVENT_NOTIFICATIONS:
		{
		  DlgNotifications emn = new DlgNotifications(this);
		  dlg = emn;
		  break;
		}
		}
		return dlg;
	}
	
	/**
	 * Runs before each showing, so every dialog is refilled from mAccountParams and its listeners
	 * set again.
	 */
	@Override
	public void onPrepareDialog(int dlgid, Dialog dlg)
	{
		switch (dlgid)
		{
		case DLG_ACTIVESYNC:
		{
			dlg.setTitle("ActiveSync");
			DlgActiveSync act = (DlgActiveSync)dlg;
			act.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dlg) 
			{
			    ((DlgActiveSync)dlg).Cancelled = true;
			}
		    });

		    act.setOnDismissListener(new DialogInterface.OnDismissListener() {
	  		public void onDismiss(DialogInterface dlg) 
	  		{
	  			// Unless cancelled, an account on an ActiveSync class is moved to the 2.5 or 121
	  			// class the stored configuration now reports, and Save is enabled if the class
	  			// changed.
	  			if (!(((DlgActiveSync)dlg).Cancelled))
	  			{
	  				String oldSC = mAccountParams.ServerClass;
	  				if (oldSC.equals("com.fennolix.activesync.ActiveSyncServiceProvider25") ||
	  				    oldSC.equals("com.fennolix.activesync.ActiveSyncServiceProvider121") )
	  				{
	  					mAccountParams.ServerClass = getASServerClass();
	  				}
	  	  			if (oldSC == null || !mAccountParams.ServerClass.equals(oldSC))
	  	  			{
	  	  				//changed..
	  	  				enableSaving(true, false);
	  	  			}
	  			}
	  		}
	  	    });

		    break;
		}
		case DLG_EVENT_REMINDERS:
			{
			dlg.setTitle("Event Reminders");
  		    DlgSnoozeSettings rem = (DlgSnoozeSettings)dlg;
		    // Loaded from the account and reset so this showing starts uncancelled.
		    rem.SnoozeMinutes = mAccountParams.AutoSnoozeMins;
			rem.Cancelled = false;
			rem.setOnCancelListener(new DialogInterface.OnCancelListener() {
		
			public void onCancel(DialogInterface dlg) 
			{
			    ((DlgSnoozeSettings)dlg).Cancelled = true;
			}
		    });
			rem.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dlg) 
			{
				// Only a dismissal without cancel copies the snooze minutes back.
				if (!(((DlgSnoozeSettings)dlg).Cancelled))
				{
					mAccountParams.AutoSnoozeMins = ((DlgSnoozeSettings) dlg).SnoozeMinutes;
					enableSaving(true, false);
				}
			}
		    });
			break;
			}
		case DLG_EMAIL_NOTIFICATIONS:
					{
					dlg.setTitle("Email Alerts");
  		    		DlgNotifications dlgnot = (DlgNotifications)dlg;
  		    		// Email alerts use MailNotificationOptions and EmailNotificationURL.
  		    		dlgnot.CurrentOptions = mAccountParams.MailNotificationOptions;
  		    		dlgnot.CurrentURL = mAccountParams.EmailNotificationURL;
  		    		dlgnot.Cancelled = false;
					dlgnot.setOnCancelListener(new DialogInterface.OnCancelListener() {
		
					public void onCancel(DialogInterface dlg) 
					{
					    ((DlgNotifications)dlg).Cancelled = true;
					}
					});
					dlgnot.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dlg) 
					{
						// Only a dismissal without cancel copies the options and URL back and
						// enables Save.
						if (!(((DlgNotifications)dlg).Cancelled))
						{
							mAccountParams.MailNotificationOptions = ((DlgNotifications) dlg).CurrentOptions;
							mAccountParams.EmailNotificationURL = ((DlgNotifications) dlg).CurrentURL;
							
							enableSaving(true, false);
						}
					}
					});
					break;
					}
		case DLG_EVENT_NOTIFICATIONS:
			{
			dlg.setTitle("Appointment Alerts");
  		    DlgNotifications dlgnot = (DlgNotifications)dlg;
  		    // Appointment alerts use EventNotificationOptions and AppointmentNotificationURL in
  		    // the same dialog class.
  		    dlgnot.CurrentOptions = mAccountParams.EventNotificationOptions;
  		    dlgnot.CurrentURL = mAccountParams.AppointmentNotificationURL;
  		    dlgnot.Cancelled = false;
			dlgnot.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dlg) 
			{
			    ((DlgNotifications)dlg).Cancelled = true;
			}
		    });
			dlgnot.setOnDismissListener(new DialogInterface.OnDismissListener() {
		      public void onDismiss(DialogInterface dlg) 
		      {
		    	  if (!(((DlgNotifications)dlg).Cancelled))
		    	  {
			         mAccountParams.EventNotificationOptions = ((DlgNotifications) dlg).CurrentOptions;
			         mAccountParams.AppointmentNotificationURL = ((DlgNotifications) dlg).CurrentURL;
			         enableSaving(true, false);
		    	  }
			  }
			});
			break;
			}
		}
	}

	/**
	 * Opens the appointment-alert dialog built under DLG_EVENT_NOTIFICATIONS.
	 */
	protected void setEventNotificationSettings() {
		showDialog(DLG_EVENT_NOTIFICATIONS);
	}	

}
