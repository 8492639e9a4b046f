/*
 * Runs a server-side mail search for the "Exchange Mail" account and lists the results, which are
 * rows flagged IsSearchResult=1 in the local email content provider. onStart picks the folder to
 * search, and onResume wires the search box, options panel, folder chooser, subfolder checkbox and
 * date-range spinner. doSearch clears old results and runs doSearchBG on a worker thread behind a
 * progress dialog, then posts refreshList back to the UI thread. mCurrentFolder is shared by
 * onStart, the folder dialog and the search. mSearchError carries a failure from the worker thread
 * to the UI thread, and the selection fields let refreshList restore the last clicked row.
 */
package com.fennolix.nitroid;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.RuntimeSettings;
import com.fennolix.nitroid.helpers.Addressee;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.LicenseHelpers;
import com.fennolix.nitroid.helpers.RefreshableView;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;
import java.util.Hashtable;

public class ServerSearch extends BaseActivity {

    /**
     * Static, so it is shared by every instance; onStart sets it from the account settings and
     * refreshList passes it to each new EmailListAdapter.
     */
    static boolean bHighlightSender = false;
    public static Hashtable<Integer, Integer> mSelectionIDs = new Hashtable<Integer, Integer>();

    @Override
    public void onCreate(Bundle SavedInstanceState) {
        super.onCreate(SavedInstanceState);
        StoopidHelpers.setContentViewWithCatch(this, R.layout.view_searchemail);
        
        // These reset the position fields that refreshList uses to scroll back to the last clicked
        // row, so a new screen starts at the top.
        mSelection = -1;
        mCurrentFirstVisibleItem = 0;
        mSelectionOffset = 0;
        mItemHeight = 0;
        // The licensing check is skipped when the run mode is 0.
        if (LicenseHelpers.getRunMode() != 0) {
          LicenseHelpers.CheckLicensing(this);        	
        }
    }
    
    @Override
    public void onStart()
    {
    	super.onStart();
    	
    	// If no provider exists for the account, mCurrentFolder keeps its current value, which is
    	// null on a fresh instance.
    	BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
    	if (bsp != null)
    	{
    		bHighlightSender = bsp.mAccountParams.isHighlightSender();
    		
    		RuntimeSettings rts = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(this);
        	SQLiteDatabase db = BaseServiceProvider.getDatabase(this, true);
        	Folder fld = null;
        	try
        	{
        		// The folder is chosen in this order: the saved CurrentSearchFolder, then the
        		// account's currently open folder, then the inbox when either lookup returns null.
        		if (!StoopidHelpers.isNullOrEmpty(rts.CurrentSearchFolder))
        		{
        			fld = Folder.getFolderForFolderID(db, rts.CurrentSearchFolder);
        		}
        		else
        		{
        			fld = Folder.getFolderForFolderID(db, bsp.mAccountParams.CurrentOpenFolder);
        		}
        		
        		if (fld == null)
        			fld = Folder.getInboxFolder(db);
        	}
        	catch(Exception ex)
        	{
        		
        	}
        	// Assigned even when a lookup threw, so mCurrentFolder may be null here; doSearchBG
        	// then fails and reports the error.
        	mCurrentFolder = fld;                  		
    	}
    }
    
    @Override
    public void onResume() {
        super.onResume();

        ImageButton btn = (ImageButton)findViewById(R.id.BtnSearch);
        btn.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v)
        	{
        		EditText et = (EditText)findViewById(R.id.txtSearch);
        		String sterm = et.getText().toString();
        		if (!StoopidHelpers.isNullOrEmpty(sterm))
        		{
        			doSearch();
        		}
        	}
        });
        
        // Enabled only while the search field holds at least one character; the click handler checks
        // again for an empty term.
        btn.setEnabled(((EditText)findViewById(R.id.txtSearch)).getText().length() > 0);
    	EditText et = (EditText)findViewById(R.id.txtSearch);
    	// onResume runs on every return to the screen, so the old watcher is removed first;
    	// otherwise the listeners would pile up on the same EditText.
    	if (mSearchWatcher != null)
    		et.removeTextChangedListener(mSearchWatcher);
    	mSearchWatcher = new TextWatcher() {
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {}			
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {}			
			public void afterTextChanged(Editable s) {
				findViewById(R.id.BtnSearch).setEnabled(s.toString().length() > 0);
			}
		};
    	et.addTextChangedListener(mSearchWatcher);
    	updateOptions();
    	
    	ImageButton optbtn = (ImageButton)findViewById(R.id.BtnOptions);
        optbtn.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v)
        	{
        		// Toggles the options panel; updateOptions swaps the icon and shows or hides the
        		// panel to match.
        		bOptionsOpen = !bOptionsOpen;
        		updateOptions();
        	}
        });

        LinearLayout layFolder = (LinearLayout)findViewById(R.id.layFolder);
        layFolder.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v)
        	{
        		// The dialog is built once in onCreateDialog, and onPrepareDialog reattaches its
        		// listeners each time it is shown.
        		showDialog(DLG_CHOOSE_FOLDER);
        	}
        });
        
        CheckBox chk = (CheckBox)findViewById(R.id.chkSearchSubfolders);
        // The box is filled from the saved account setting; a listener left from an earlier
        // onResume may fire here and saves the same value back.
        chk.setChecked(getSearchRecursive());
        chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				setSearchRecursive(isChecked);				
			}
		});                
            
        // Shows the search rows already in the database, so earlier results stay visible after the
        // activity returns.
        refreshList();
        
        rangeSpinnerUpdate();
    }
        
    boolean bOptionsOpen = false;
    TextWatcher mSearchWatcher = null;
    /**
     * Sets the options button icon and panel visibility from bOptionsOpen, and shows the current
     * folder's name, or an empty label when no folder is set.
     */
    private void updateOptions()
    {
    	ImageButton optbtn = (ImageButton)findViewById(R.id.BtnOptions);
    	if (bOptionsOpen)
    		optbtn.setImageResource(R.drawable.search_settings_close);
    	else
    		optbtn.setImageResource(R.drawable.search_settings_open);
    	
    	findViewById(R.id.layOptions).setVisibility(bOptionsOpen? View.VISIBLE: View.GONE);
    	((TextView)findViewById(R.id.txtFolder)).setText(mCurrentFolder != null ? mCurrentFolder.Name : "");
    }
    
    private void rangeSpinnerUpdate() {
    	Spinner spn = (Spinner)findViewById(R.id.spn_SearchHistory);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.searchhistory_options,
                android.R.layout.simple_spinner_item);
        
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        spn.setAdapter(adapter);
        
    	int msel = getSearchHistorySelection();
    	// The saved code is selected before the listener is attached; the first onItemSelected
    	// callback then reports the same position, and the bChanged check avoids saving it again.
    	spn.setSelection(msel);
    	
    	spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				boolean bChanged = pos != getSearchHistorySelection();
				if (bChanged)
					setSearchHistorySelection(pos);
	    	}
			public void onNothingSelected(AdapterView<?> arg0) { }    		
    	});    	
	}

	/**
	 * The spinner position itself is stored as the history code, so the order of
	 * R.array.searchhistory_options decides the code passed to searchMessages; save failures are
	 * ignored.
	 */
	protected void setSearchHistorySelection(int pos) {

    	RuntimeSettings rts = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(this);
		rts.CurrentSearchHistoryCode = pos;
		SQLiteDatabase db = BaseServiceProvider.getDatabase(this, true);
		try
		{  	
	    	String err = "";
	    	rts.save(db, err);
		} catch(Exception ex) {}
	}
	
	private int getSearchHistorySelection() {
    	RuntimeSettings rts = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(this);
		return rts.CurrentSearchHistoryCode;
	}

	/**
	 * Reloads the account info into mAccountParams before changing the flag, so the save writes
	 * the current settings plus the new value.
	 */
	protected void setSearchRecursive(boolean b) {
    	mAccountParams = BaseServiceProvider.getAccountInfo(this, "Exchange Mail");
    	mAccountParams.setRecursiveSearch(b);
    	SQLiteDatabase db = BaseServiceProvider.getDatabase(this, true);
		try
		{  	
	    	String err = "";
	    	mAccountParams.save(db, err);
		} catch(Exception ex) {}
	}
	
	private boolean getSearchRecursive()
	{
		return mAccountParams.recursiveSearch();
	}
	
	/**
	 * Clearing and refreshing first empties the list at once; the worker thread then fills the
	 * results, and the posted runnable shows them.
	 */
	protected void doSearch() {
		MailMessage.clearSearchResults();
		refreshList();
		
    	// Created on the calling UI thread, so runnables posted to it from the worker thread run
    	// on the UI thread, where list and Toast calls belong.
    	final Handler uiThreadCallback = new Handler();
    	
    	final Runnable runInUIThread = new Runnable() {
			public void run() {
				refreshList();				
				if (mSearchError != null)
					Toast.makeText(ServerSearch.this, mSearchError, Toast.LENGTH_LONG).show();
			}
    	};
    	
    	final ProgressDialog refreshProgress = ProgressDialog.show(this,
				getString(R.string.please_wait),
				getString(R.string.performing_search_on_server), true);
    	
    	// the search runs off the UI thread; the list is refreshed and a failure shown on the UI thread afterwards
    	new Thread() {
			@Override
			public void run() {
				// doSearchBG records its own failures in mSearchError; anything else thrown is
				// dropped here, so the dialog is still dismissed and the list still refreshed.
				try {
					doSearchBG();
				} catch (Exception ex) {
				}
				if (refreshProgress != null)
					refreshProgress.dismiss();
				uiThreadCallback.post(runInUIThread);
				BaseServiceProvider.cleanupDatabases();
			}
		}.start();
    	
	}

	/**
	 * Written by the worker thread in doSearchBG and read by the posted runnable; null means the
	 * search succeeded.
	 */
	String mSearchError = null;

	protected void doSearchBG() {
		// Reset first so an earlier failure is not shown again after a successful search.
		mSearchError = null;
		try {
			BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");	
			if (bsp != null)
			{
				StringBuilder sbError = new StringBuilder();
				
	    		EditText et = (EditText)findViewById(R.id.txtSearch);
	    		String sterm = et.getText().toString();
	    		
				// Searches the chosen folder, optionally with subfolders, limited by the saved
				// history range code. Errors go into sbError, which is shown when the search fails.
				try {
				// A false return produces the search_failed text, a newline and whatever
				// searchMessages appended to sbError, e.g. "Search failed\n" plus the server's
				// reason.
				if (!bsp.searchMessages(sterm, mCurrentFolder.FolderID, 
						((CheckBox)findViewById(R.id.chkSearchSubfolders)).isChecked(),
						getSearchHistorySelection(), sbError))
					mSearchError = getString(R.string.search_failed) + "\n" + sbError.toString();
				
				} finally {
				// The connection is released after searchMessages returns or throws; an exception
				// is then shown as the search's failure.
				if (bsp != null)
				{
					// The connection is released whether searchMessages returned or threw; an
					// exception still reaches the outer catch after this block.
					bsp.releaseConnection();
					BaseServiceProvider.cleanupDatabases();
				}
				}
			}
		} catch (Exception ex) {
			// This also catches a null mCurrentFolder, whose FolderID access throws before the
			// search starts, and reports it as a failed search.
			mSearchError = getString(R.string.search_failed) + "\n" + ex.toString();
		}
	}

    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The cursor is dropped on pause; onResume rebuilds it through refreshList.
        cleanupCursor();        
    }

	/**
	 * Detaches the adapter's cursor from activity management before changeCursor(null) closes it,
	 * so the activity does not later requery or close a closed cursor. The method does nothing
	 * once mAdapter is null.
	 */
	private void cleanupCursor() {
		if (mAdapter != null)
		{
			Cursor curs = mAdapter.getCursor();
			if (curs != null)
				stopManagingCursor(curs);
			
			mAdapter.changeCursor(null);
			mAdapter = null;
		}
	}
    
    
    EmailListAdapter mAdapter = null;
    StatusBarUpdater mSBUpdater = null;
    
    int mCurrentFirstVisibleItem = 0;
    int mSelection = -1;
    int mSelectionOffset = 0;
    int mItemHeight = 0;
    
    /**
     * Requeries the search results and rebuilds the adapter and list listeners each time, then
     * scrolls back to the last clicked row if it still exists.
     */
    protected void refreshList() {
        final String[] projection = new String[] {
                "_id",
                "Subject",
                "StrFrom",
                "ReceivedOn",
                "IsSeen",
                "AttachmentCount",
                "MessageType",
                "Importance",
                "IsSentItem",
                "StrTo",
                "TruncatedBodySize",
                "FlagStatus",
                "IsReplied",
                "IsForwarded",
                "MessageFlags"
        };
        
        cleanupCursor();
        
        ListView lst = (ListView)findViewById(R.id.lstResults);
        lst.setVisibility(View.VISIBLE);
        
        // Only search-result rows with Direction 1 are listed, newest received first.
        Cursor cursor = managedQuery(EmailColumns.CONTENT_URI, projection, "Direction=? and IsSearchResult=1", new String[] { "1" }, "ReceivedOn DESC");
                   
        mAdapter = new EmailListAdapter(this, R.layout.emailrow, cursor, new String[] {"Subject"}, new int[] {R.id.subject}, false, bHighlightSender);
        lst.setAdapter(mAdapter);

    	final ServerSearch search = this;
        AdapterView.OnItemClickListener clicklistener = new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View view, int pos, long itemid) {
				CallLogger.Log("Clicked an email item");
        		mSelection = pos;
        		CallLogger.Log("Setting item height");
        		mItemHeight = view.getHeight();
        		// The offset keeps the clicked row at the same height on return: first visible 3,
        		// clicked 5, row height 80 gives (5-3)*80 = 160 px. A row at or above the first
        		// visible one, or an unknown height, gives 0.
        		int nOffs = 0;
        		if (mCurrentFirstVisibleItem < mSelection && mCurrentFirstVisibleItem >= 0 && mItemHeight > 0)
        		{
        			nOffs = (mSelection - mCurrentFirstVisibleItem) * mItemHeight;
        		}
        		mSelectionOffset = nOffs;
				CallLogger.Log("Start email view");
        		startEmailView(search, itemid);
        	}
        };
        lst.setOnItemClickListener(clicklistener);
        
    	lst.setOnScrollListener(new AbsListView.OnScrollListener() {
    		public void onScroll(AbsListView view,
    				int firstVisibleItem, int visibleItemCount,
    				int totalItemCount) {
    			// Kept current while scrolling so the click handler can compute the clicked row's
    			// offset from the top.
    			mCurrentFirstVisibleItem = firstVisibleItem;
    		}
    		public void onScrollStateChanged(AbsListView view,
    				int scrollState) {
    		}
    	});

    	registerForContextMenu(lst);

    	// An empty result clears the saved row; otherwise the saved row is restored only while it
    	// is still within the new count.
    	if (cursor == null || cursor.getCount() == 0) {
        	mSelection = -1;
        }
        else 
        {
        	if (mSelection >= 0 && mSelection < cursor.getCount())
        		lst.setSelectionFromTop(mSelection, mSelectionOffset);    	
        }
    }
     
    
    /**
     * Returns the Name of the first parsed addressee; when parsing yields none, it returns the raw
     * string, or "" for null.
     */
    public static CharSequence formatFromWho(String from) {
    	ArrayList<Addressee> ads = Addressee.ParseAddresses(from);
    	
    	String s;
    	if (ads != null && ads.size() >= 1) {
    		Addressee adse = ads.get(0);
    			s = adse.Name;
    	} else
    		s = from != null? from: "";
    	
    	return s;
	}
    
   
   /**
    * Joins every parsed addressee's Name with ", ", e.g. two addressees A and B give "A, B";
    * otherwise it falls back like formatFromWho.
    */
   public static CharSequence formatToWho(String to) {
	   	ArrayList<Addressee> ads = Addressee.ParseAddresses(to);
    	
    	String sTo;
    	if (ads != null && ads.size() >= 1) {
    		sTo = "";
    		for(int i = 0; i < ads.size(); i++)
    		{
    			if (sTo.length() != 0)
    				sTo += ", ";
    			sTo += ads.get(i).Name;
    		}
    		return sTo;
    	} else
    		sTo = to != null? to: "";
    	
    	return sTo;
	}

	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
	 */
	private static final int DLG_CHOOSE_FOLDER = 1;
  private static final int DLG_SPEAK_MESSAGE = 2;
    /**
     * Opens the message with an implicit intent by action; IS_SEARCH_MODE tells the receiver that
     * the id is a search-result row.
     */
    public static void startEmailView(Activity act, long itemid) {
    	Intent data = new Intent();
    	data.putExtra("windroid.extra.ITEM_ID", itemid);
    	data.putExtra("windroid.extra.IS_SEARCH_MODE", true);
    	data.setAction("windroid.VIEW_MESSAGE");

		CallLogger.Log("Calling start activity");
    	act.startActivity(data);
		CallLogger.Log("DONE Calling start activity");
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	// Lite builds get the refresh-only menu, others the server-search menu.
    	super.onCreateOptionsMenu(menu);
    	if (LicenseHelpers.IsLite())
    		getMenuInflater().inflate(R.menu.refreshonly, menu);
    	else
    		getMenuInflater().inflate(R.menu.serversearch, menu);
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) 
        {
        // Clears the stored results and requeries, leaving the list empty; any other item is also
        // reported as handled.
        case R.id.mnuSearchClear:
          MailMessage.clearSearchResults();
      		refreshList();
            break;
        }
        return true;
    }
    
    protected void onContextMenuRequested(Menu mnu, int pos, long itemid) {
    	if (LicenseHelpers.IsLite() || itemid >= 0) { }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	try {
        long itemid = -1;
        if (item.getMenuInfo().getClass().equals(AdapterView.AdapterContextMenuInfo.class))
        {
          AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
          itemid = acmi.id;
        }
        if (itemid != -1)
        switch(item.getItemId())
        {
        }
    	} catch(Exception ex) {}
        return true;
    }

    /**
     * The menuInfo is cast to AdapterContextMenuInfo to pass the row's position and id on; a
     * failed cast is ignored, so no menu items are added.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	try {
    		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)menuInfo;
    		onContextMenuRequested(menu, acmi.position, acmi.id);
    	} catch(Exception ex) {}
    }

    long tempiitem = 0;    // temp storage for item while it is being processed elsewhere.
    
    //folders stuff
    int mCurrentFirstVisibleItemConv = 0;
    int mCurrentExpandedGroupItemConv = -1;
    int mCurrentSelectedChildItemConv = -1;
    Folder mCurrentFolder = null;
    
    
    @Override
    public Dialog onCreateDialog(int dlgid) {
        // Called once per id; an unknown id returns null.
        Dialog dlg = null;
        switch(dlgid)
        {
        case DLG_CHOOSE_FOLDER:
            DlgChooseFolder fld = new DlgChooseFolder(this, DlgChooseFolder.DISPLAY_STYLE.display_folder, null, true);
            dlg = fld;
            break;

        case DLG_SPEAK_MESSAGE:
            DlgSpeakMessage spk = new DlgSpeakMessage(this,true);
            dlg = spk;
            break;
        }

        return dlg;
    }

    @Override
    public void onPrepareDialog(int dlgid, Dialog dlg) {
        switch(dlgid)
        {
        case DLG_CHOOSE_FOLDER:
            DlgChooseFolder fld = (DlgChooseFolder)dlg;
            // Cancelled is reset on each show; a cancel sets it before the dismiss listener runs,
            // so only a normal dismiss applies the chosen folder.
            fld.Cancelled = false;
            fld.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dlg) {
                    ((DlgChooseFolder)dlg).Cancelled = true;                    
                }
            });
            
            fld.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dlg) {
                    DlgChooseFolder chooser = (DlgChooseFolder)dlg;
                    if (!chooser.Cancelled)
                    {
                    	mCurrentFolder = chooser.mSelectedFolder;
                    	updateOptions();
                    }
                }
            });
            
            break;

        case DLG_SPEAK_MESSAGE:
            DlgSpeakMessage spk = (DlgSpeakMessage)dlg;
            spk.Cancelled = false;
            // Passes the message id held in tempiitem to the speak dialog each time it is shown.
            spk.mCurrentMessageID = tempiitem;
            break;
        }

    }
    
   
    /**
     * Identifies this screen to RefreshableView as an email list; doRefreshView below does nothing
     * here.
     */
    public RefreshableView.VIEW_TYPE getViewType() {
        return RefreshableView.VIEW_TYPE.EmailList; }
    
    public void doRefreshView() { }

   
}
