/*
 * Runs a text search over stored email, contacts, calendar events and tasks, merges the hits into
 * one list and opens the item the user taps. onResume wires the search button, the options button
 * and a text watcher, and each of these sets mSearchTerm and calls refreshList, which queries
 * BlobDBHelper.searchFor once per enabled type and shows the combined results through an
 * ItemArrayAdapter. Which types are searched is read from mAccountParams, and the option setters
 * change it and save it to the database for the "Exchange Mail" account. A tap records the item's
 * position and pixel offset so the next refreshList can restore the scroll position.
 */
package com.fennolix.nitroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.RuntimeSettings;
import com.fennolix.data.appobjects.Task;
import com.fennolix.libraries.data.BlobDBHelper;
import com.fennolix.nitroid.calendar.SliderViewBase;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.LicenseHelpers;
import com.fennolix.nitroid.helpers.ObjectRef;
import com.fennolix.nitroid.helpers.RefreshableView;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;

public class SearchAny extends BaseActivity {

	ItemArrayAdapter mAdapter = null;
	int mCurrentFirstVisibleItem = 0;
	/**
	 * Index of the last tapped result, or -1 when none; refreshList uses it with mSelectionOffset
	 * to scroll back to that row.
	 */
	int mSelection = -1;
	/**
	 * Pixel distance from the top of the list to the tapped row, passed to setSelectionFromTop.
	 */
	int mSelectionOffset = 0; 
	int mItemHeight = 0;
	int mCurrentLimit = 100;
	boolean bOptionsOpen = false;
	int mCurrentFirstVisibleItemConv = 0;
	int mCurrentExpandedGroupItemConv = -1;
	int mCurrentSelectedChildItemConv = -1;
	
	@Override
	public void onCreate(Bundle SavedInstanceState) {
		// Selection state is reset here, so a new instance always starts at the top of the list.
		super.onCreate(SavedInstanceState);

		StoopidHelpers.setContentViewWithCatch(this, R.layout.view_searchany);
		mSelection = -1;
		mCurrentFirstVisibleItem = 0;
		mSelectionOffset = 0;
		mItemHeight = 0;
	    
	    // The licence check runs only when the run mode is non-zero.
	    if (LicenseHelpers.getRunMode() != 0)
	    {
	    	LicenseHelpers.CheckLicensing(this);
	    }
	}
	
	@Override
	public void onStart() {
		super.onStart();
		BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
		if (bsp != null) {
			// Runtime settings are loaded only if a provider for the "Exchange Mail" account
			// exists.
			RuntimeSettings.loadRuntimeSettingsIfNotLoaded(this);
		}
	}
	
	private void cleanupCursor()
	{
		
	}

	@Override
	public void onResume() {
		super.onResume();
		
		ImageButton btn = (ImageButton) findViewById(R.id.BtnSearch);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText et = (EditText) findViewById(R.id.txtSearch);
				String sterm = et.getText().toString();
				// A term needs at least 3 characters; refreshList clears the list for anything
				// shorter, so a shorter click would only empty the results.
				if (StoopidHelpers.isNullOrEmpty(sterm)==false && sterm.length()>=3)
				{
					mSearchTerm = sterm;
					SearchAny.this.refreshList();
				}
			}
		});
		// Enabled only while the field holds text, and the text watcher keeps this current. Clicks
		// with fewer than 3 characters still do nothing.
		btn.setEnabled(((EditText) findViewById(R.id.txtSearch)).getText().length() > 0);
		
		ImageButton optbtn = (ImageButton) findViewById(R.id.BtnOptions);
		optbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectOptions();
			}
		});
		
		EditText et = (EditText) findViewById(R.id.txtSearch);
		// Removing the previous watcher first keeps repeated onResume calls from stacking watchers
		// that would each start a refresh.
		if (mSearchWatcher != null)
			et.removeTextChangedListener(mSearchWatcher);
		mSearchWatcher = new TextWatcher() {
			public void afterTextChanged(Editable s) {
				findViewById(R.id.BtnSearch).setEnabled(s.toString().length() > 0);
				// Instant search runs only when the account enables it; otherwise typing only
				// toggles the search button.
				if (mAccountParams.instantSearchEmail())
				{
					String sterm = s.toString();
					if (StoopidHelpers.isNullOrEmpty(sterm)==false && sterm.length()>=3)
					{
						mSearchTerm = sterm;
						SearchAny.this.refreshList();
					}
				}
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			public void onTextChanged(CharSequence s, int start, int before, int count){}
		};
		et.addTextChangedListener(mSearchWatcher);
		
		// Reruns the last accepted term, so the results reappear after returning from a detail
		// screen.
		refreshList();
	}
	
	
	protected void selectOptions()
	{
		AlertDialog.Builder bldr = new AlertDialog.Builder(this);
		bldr.setTitle(R.string.choose_items_to_search);
		
		// The indices 0 to 3 must match the order of R.array.search_options and the switch cases
		// below.
		boolean[] bselections = new boolean[4];
		bselections[0] = getSearchEmail();
		bselections[1] = getSearchContacts();
		bselections[2] = getSearchCalendar();
		bselections[3] = getSearchTasks();
		
		bldr.setMultiChoiceItems(R.array.search_options, bselections, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				switch (which)
				{
				case 0:
					setSearchEmail(isChecked);
					break;
				case 1:
					setSearchContacts(isChecked);
					break;
				case 2:
					setSearchCalendar(isChecked);
					break;
				case 3:
					setSearchTasks(isChecked);
					break;
				}
			}
		});
		
		// Each tick is saved as it happens, so OK only needs to close the dialog.
		bldr.setPositiveButton(R.string.ok, null);
		
		bldr.show();
	}
	

	protected void setSearchEmail(boolean b)
	{
		// The account info is reloaded before the change, so only this flag differs from the
		// stored record. The flag is set in memory before saving, so searches in this session use
		// it even if the save throws.
		mAccountParams = BaseServiceProvider.getAccountInfo(this, "Exchange Mail");
		mAccountParams.setSearchEmail(b);
		
		SQLiteDatabase db = BaseServiceProvider.getDatabase(this, true);
		try
		{
			String err = "";
			mAccountParams.save(db, err);
		}
		catch (Exception e){}
	}
	private boolean getSearchEmail()
	{
		return mAccountParams.getSearchEmail();
	}
	
	protected void setSearchContacts(boolean b)
	{
		mAccountParams = BaseServiceProvider.getAccountInfo(this, "Exchange Mail");
		mAccountParams.setSearchContacts(b);
		
		SQLiteDatabase db = BaseServiceProvider.getDatabase(this, true);
		try
		{
			String err = "";
			mAccountParams.save(db, err);
		}
		catch (Exception e){}
	}
	private boolean getSearchContacts()
	{
		return mAccountParams.getSearchContacts();
	}
	
	protected void setSearchCalendar(boolean b)
	{
		mAccountParams = BaseServiceProvider.getAccountInfo(this, "Exchange Mail");
		mAccountParams.setSearchCalendar(b);
		
		SQLiteDatabase db = BaseServiceProvider.getDatabase(this, true);
		try
		{
			String err = "";
			mAccountParams.save(db, err);
		}
		catch (Exception e){}
	}
	private boolean getSearchCalendar()
	{
		return mAccountParams.getSearchCalendar();
	}
	
	protected void setSearchTasks(boolean b)
	{
		mAccountParams = BaseServiceProvider.getAccountInfo(this, "Exchange Mail");
		mAccountParams.setSearchTasks(b);
		
		SQLiteDatabase db = BaseServiceProvider.getDatabase(this, true);
		try
		{
			String err = "";
			mAccountParams.save(db, err);
		}
		catch (Exception e){}
	}
	private boolean getSearchTasks()
	{
		return mAccountParams.getSearchTasks();
	}
	
	private void updateOptions()
	{
		ImageButton optbtn = (ImageButton) findViewById(R.id.BtnOptions);
		if (bOptionsOpen)
			optbtn.setImageResource(R.drawable.search_settings_close);
		else
			optbtn.setImageResource(R.drawable.search_settings_open);
		
		findViewById(R.id.layOptions).setVisibility(bOptionsOpen ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();

		cleanupCursor();
	}

	protected void refreshList(){
		ListView lst = (ListView) findViewById(R.id.lstResults);
		lst.setVisibility(ListView.VISIBLE);
		
		// For a missing or short term, the list stays visible but has no adapter, so it shows
		// nothing.
		if (StoopidHelpers.isNullOrEmpty(mSearchTerm) || mSearchTerm.length()< 3)
		{
			lst.setAdapter(null);
			return;
		}

		ArrayList<ObjectRef> objs = new ArrayList<ObjectRef>();
		
		// Object types: 1 = email, 2 = calendar, 3 = contact, 4 = task
		if (getSearchContacts())
		{
			// Each type returns at most 100 hits, so the combined list holds up to 400, in the
			// order contacts, email, calendar, tasks.
			ArrayList<ObjectRef> objscont = BlobDBHelper.searchFor(mSearchTerm, 3, 100);
			objs.addAll(objscont);
		}
		
		// Email is the fallback type: with all four options off, email is still searched, so a
		// search never queries nothing.
		if (getSearchEmail() || (!getSearchTasks() && !getSearchContacts() && !getSearchCalendar()))
		{
			ArrayList<ObjectRef> objeml = BlobDBHelper.searchFor(mSearchTerm, 1, 100);
			objs.addAll(objeml);
		}
		
		if (getSearchCalendar())
		{
			ArrayList<ObjectRef> objcal = BlobDBHelper.searchFor(mSearchTerm, 2, 100);
			objs.addAll(objcal);
		}
		
		if (getSearchTasks())
		{
			ArrayList<ObjectRef> objtask = BlobDBHelper.searchFor(mSearchTerm, 4, 100);
			objs.addAll(objtask);
		}
		
		// A new adapter is built on every refresh, and the click listener reads mAdapter when the
		// tap happens, so it always matches the list on screen.
		mAdapter = new ItemArrayAdapter(this, 0, objs, false, mAccountParams.isHighlightSender());
		lst.setAdapter(mAdapter);
		
		// Captured so the anonymous listener can pass this activity to the start methods.
		SearchAny currentContext = this;
		
		AdapterView.OnItemClickListener clicklistener = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long itemid) {
				
				// Find what was clicked and open it.
		        ObjectRef item = mAdapter.getItem(pos);
				// Each branch looks the record up by ObjectID and opens it only if found, while
				// the selection is recorded even when nothing opened.
				SQLiteDatabase db = BaseServiceProvider.getAppDatabase();
				
				if(item.ObjectType==1){
					CallLogger.Log("Start email view");
					MailMessage msg = MailMessage.getMessageForMessageIDCompact(db, item.ObjectID);
					if (msg != null)
					{
						ViewEmail.startEmailView((Activity)currentContext, msg._id);
					}
				}else if(item.ObjectType==4){
					CallLogger.Log("Start task view");
					Task tsk = Task.getTaskForTaskID(db, item.ObjectID);
					if (tsk != null)
					{
						ViewTasks.startTaskView((Activity)currentContext, tsk._id);
					}
				}else if(item.ObjectType==2){
					CallLogger.Log("Start event view");
					Event evt = Event.getEventForID(db, item.ObjectID);
					if (evt != null)
					{
						SliderViewBase.startEventView((Activity)currentContext, evt._id);
					}
				}else if(item.ObjectType==3){
					CallLogger.Log("Start contact view");
					Contact cnt = Contact.getContactForID(db, item.ObjectID);
					if (cnt != null)
					{
						ViewContacts.startContactView((Activity)currentContext, cnt._id);
					}
				}

		        mSelection = pos;
		        CallLogger.Log("Setting item height");
		        mItemHeight = view.getHeight();
		        int nOffs = 0;
		        
	        	// The offset is the number of rows between the first visible row and the tapped
	        	// row, times the row height. For example, with first visible 5, tapped 8 and
	        	// height 120, the offset is 3 × 120 = 360. If the tapped row is at or above the
	        	// first visible row, the offset stays 0.
	        	if (mCurrentFirstVisibleItem < mSelection && mCurrentFirstVisibleItem>=0 && mItemHeight>0)
	        	{
	        		nOffs = (mSelection - mCurrentFirstVisibleItem) * mItemHeight;
	        	}
	        	
		        mSelectionOffset = nOffs;
			}
		};
		
		lst.setOnItemClickListener(clicklistener);

		lst.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	            // Kept current so a later tap can compute its offset from the top visible row.
	            mCurrentFirstVisibleItem = firstVisibleItem;
	        }
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});
		
		registerForContextMenu(lst);
		
		// The saved position is restored only if it still indexes the new results; an empty result
		// clears it.
		if (objs == null || objs.size()==0)
		{
			mSelection = -1;
		}
		else if (mSelection >= 0 && mSelection < objs.size())
		{
			lst.setSelectionFromTop(mSelection, mSelectionOffset);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Lite builds get the refresh-only menu, others the server search menu.
		if (LicenseHelpers.IsLite())
			getMenuInflater().inflate(R.menu.refreshonly, menu);
		else
			getMenuInflater().inflate(R.menu.serversearch, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// No menu ids are handled, so every selection is reported as consumed.
		switch (item.getItemId()) {
		}
		return true;
	}

	protected void onContextMenuRequested(Menu mnu, int pos, long itemid)
	{
		if (LicenseHelpers.IsLite() || itemid < 0)
		{
		}
		else
		{
			
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		long itemid = -1;
		try
		{
			// An exact class match is required, so a subclass of AdapterContextMenuInfo leaves
			// itemid at -1 and nothing runs.
			if(item.getMenuInfo().getClass().equals(AdapterView.AdapterContextMenuInfo.class)) { 
				AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			    itemid = acmi.id;
			} 
			
			if (itemid!=-1)
			{			
				switch (item.getItemId()) {
				}
			}
		}
		catch(Exception e){}
		return true;
	}


	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	

		try
		{
			// A menu whose info is not an AdapterContextMenuInfo fails the cast and is dropped
			// silently.
			AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)menuInfo;
			onContextMenuRequested(menu, acmi.position, acmi.id);
		}
		catch (Exception e)
		{
		}
	}
	/**
	 * Dialog id shared by onCreateDialog and onPrepareDialog.
	 */
	private static final int DLG_SPEAK_MESSAGE = 2;
	
	@Override
	public Dialog onCreateDialog(int dlgid)
	{

		Dialog dlg = null;
		switch (dlgid)
		{
		case DLG_SPEAK_MESSAGE:
			// The dialog is built once by the framework, and onPrepareDialog resets it before each
			// showing.
			DlgSpeakMessage spk = new DlgSpeakMessage(this, false);
			dlg = spk;
			break;
		}
		return dlg;
	}

	long tempiitem = 0;
	
	@Override
	public void onPrepareDialog(int dlgid, Dialog dlg)
	{
		switch (dlgid)
		{
		case DLG_SPEAK_MESSAGE:
			DlgSpeakMessage spk = ((DlgSpeakMessage)dlg);
			// Cleared each time so a cancel from an earlier showing does not carry over.
			spk.Cancelled = false;
			// The message id comes from tempiitem, which must be set before the dialog is shown.
			spk.mCurrentMessageID = tempiitem;
			break;
		}
	}

	@Override
	public void doRefreshView() {
		
		
	}
	@Override
	public RefreshableView.VIEW_TYPE getViewType() {
		// Reports this screen as the email list view type.
		return RefreshableView.VIEW_TYPE.EmailList;
	}
	/**
	 * Last accepted search term, null until a term of at least 3 characters is entered.
	 */
	String mSearchTerm = null;
	/**
	 * Kept so onResume can detach the watcher before adding a new one.
	 */
	TextWatcher mSearchWatcher = null;
		
}
