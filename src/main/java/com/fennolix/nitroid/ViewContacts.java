/*
 * Shows the stored contacts whose Direction column is "1" in a list, and lets the user narrow it
 * by first letter (seek bar or horizontal fling), by a typed prefix in a search bar, or page
 * through it in batches with a footer button. refreshList is the hub: filter changes, resume,
 * status-bar callbacks and deletions all route through it. Each time it releases the old cursor,
 * runs one of three queries chosen by bSearchMode, mFilterStr and mCurrentLimit, binds a new
 * SimpleCursorAdapter and restores the scroll position saved in mSelection and mSelectionOffset.
 * Context and options menu actions load a Contact by id and open, edit, delete, call, email or
 * copy it through intents and helper classes.
 */
package com.fennolix.nitroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolix.contacthelpers.ContactsBridge;
import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.LicenseHelpers;
import com.fennolix.nitroid.helpers.RefreshableView;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Implements the gesture listener so that dispatchTouchEvent can feed every touch to
 * mGestureDetector, which reports flings to onFling.
 */
public class ViewContacts extends BaseActivity implements GestureDetector.OnGestureListener {

    /**
     * Bound to the current cursor. It is replaced on every refresh and set to null by
     * cleanupCursor.
     */
    SimpleCursorAdapter 	mAdapter 		= null;

    /**
     * Created in onResume and deactivated and nulled in onPause. The status runnables test it for
     * null so they only reload the list while the activity is resumed.
     */
    StatusBarUpdater 	mSBUpdater		= null;
    /**
     * A single toast is reused so that rapid seek or fling changes update its text instead of
     * queueing new toasts.
     */
    Toast 		mSeekToast				= null;
    GestureDetector 	mGestureDetector 	= null;
    /**
     * Null means no letter filter. Otherwise it holds one lowercase letter, used as a LIKE prefix
     * on FullName.
     */
    String 		mFilterStr 				= null;

    /**
     * -1 means no contact is chosen. Context-menu actions set it before the confirm dialogs read
     * it.
     */
    int 		mCurrentContactID		= -1;
    int 		mCurrentFirstVisibleItem= 0;
    /**
     * List position to restore on the next refresh, or -1 for none. refreshList resets it to -1
     * after using it.
     */
    int 		mSelection 				= -1;
    /**
     * Pixel distance from the list top handed to setSelectionFromTop. It is computed as
     * (mSelection - first visible row) * row height.
     */
    int 		mSelectionOffset 		= 0;
    int 		mItemHeight 			= 0;
    int 		mLimitSize 				= 500;

    final int 	INITIAL_LIMIT 			= 500;
    /**
     * Row cap for the unfiltered query. Each footer press raises it by mCurrentIncrement, for
     * example 500 then 600 then 700.
     */
    int     	mCurrentLimit 			= INITIAL_LIMIT;
    final int 	INITIAL_INCREMENT 		= 100;
    int     	mCurrentIncrement 		= INITIAL_INCREMENT;
    protected View mFooterView			= null;

    /**
     * True while the search bar is shown. In refreshList it takes precedence over mFilterStr when
     * choosing the query.
     */
    boolean 	bSearchMode 			= false;

    /**
     * Kept in fields so the chooser's click listener can map the tapped index back to a number or
     * address.
     */
    ArrayList<CharSequence> mContactNumbersToCall  = null;
    ArrayList<CharSequence> mContactEmailsToSend  = null;

    /**
     * Returns the search box text, used as the LIKE prefix in search mode and in the title.
     */
    protected String getPrefix()
    {
    	EditText et = (EditText)findViewById(R.id.txtContactSearch);
    	return et.getText().toString();
    }
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle SavedInstanceState) {
        super.onCreate(SavedInstanceState);

        setContentView(R.layout.viewcontacts);

        // The footer is inflated once and then attached to or detached from the list by
        // showFooterLayout and hideFooterLayout.
        mFooterView = getLayoutInflater().inflate(R.layout.emailfooterrow, null);
    	ListView lst = (ListView)this.findViewById(R.id.lstContacts);
    	Button tv = (Button)mFooterView.findViewById(R.id.btnNext);
    	tv.setOnClickListener(
    			new View.OnClickListener() {
					
					public void onClick(View v) {
						loadNextBatch();
					}
				}
			);
        mGestureDetector = new GestureDetector(this);
        mSelection = -1;
        mCurrentFirstVisibleItem=0;
        mSelectionOffset = 0;
        mItemHeight = 0;
        mCurrentContactID = -1;
    	// Any key that yields a character starts a search prefilled with that character. Keys with
    	// no character (getUnicodeChar returns 0), such as arrows, are left to the list.
    	lst.setOnKeyListener(
    			new View.OnKeyListener() {
					
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						boolean bRet = false;
						int chr = event.getUnicodeChar();
						if(chr != 0)
						{
							invokeSearchBar(""+(char)chr);
							bRet = true;
						}
						return bRet;
					}
				});
    	EditText et = (EditText)findViewById(R.id.txtContactSearch);
        // Every edit reruns the query, so search results follow each keystroke.
        et.addTextChangedListener(
        		new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			public void afterTextChanged(Editable s) {
				refreshList();
			}
		});

        ImageView btn = (ImageView)findViewById(R.id.btnClearSearch);
        btn.setOnClickListener(
        		new View.OnClickListener() {
			
			// bSearchMode is cleared before the text is emptied, so the refresh fired by the text
			// watcher already runs the non-search query.
			public void onClick(View v) {
				bSearchMode = false;
				((LinearLayout)findViewById(R.id.searchBar)).setVisibility(View.GONE);
				((EditText)findViewById(R.id.txtContactSearch)).setText("");
				refreshList();
			}
		});
	}

    /**
     * Hides the slider and clears the letter filter so that the prefix search replaces them rather
     * than combining with them.
     */
    protected void invokeSearchBar(String text) {
    	
    	hideSlider();
    	setFilter(0);
		
        LinearLayout slay = (LinearLayout)findViewById(R.id.searchBar);
        slay.setVisibility(View.VISIBLE);
        
    	EditText et = (EditText)findViewById(R.id.txtContactSearch);
        et.requestFocus();
    	bSearchMode = true;
    	
    	// setText also fires the watcher's refresh. Placing the cursor at index 1, just after the
    	// single typed character, makes further typing append to it.
    	if(!StoopidHelpers.isNullOrEmpty(text))
    	{
    		et.setText(text);
    		Selection.setSelection(et.getText(), 1);
    		refreshList();
    	}
    	else
    	{
    		et.setText("");
    	}
	}
    /**
     * Makes the first row of the new batch the restore position. Example: limit 500, increment
     * 100, first visible row 480, row height 60 gives mSelection 500, limit 600 and offset
     * (500-480)*60 = 1200, so the view does not jump. If no row height has been measured yet
     * (mItemHeight 0), the offset stays 0 and row 500 goes to the top.
     */
    protected void loadNextBatch() {
    	
    	mSelection = mCurrentLimit;
    	mCurrentLimit += mCurrentIncrement;
        int nOffs = 0;
        if(mCurrentFirstVisibleItem < mSelection && mCurrentFirstVisibleItem >= 0)
        {
        	if(mItemHeight > 0)
        	{
        		nOffs = (mSelection - mCurrentFirstVisibleItem)*mItemHeight;
        	}
        }
        mSelectionOffset = nOffs;
    	refreshList();
	}
    @Override
    public void onStart()
    {
    	super.onStart();
    	// The letter filter is dropped on each start, so the activity reopens on all contacts.
    	mFilterStr = null;
    }
	@Override
	public void onResume() {
		super.onResume();
		LinearLayout bar = (LinearLayout)findViewById(R.id.StatusBar);
		bar.setVisibility(View.GONE);
		

        TextView tvLine1 = (TextView)findViewById(R.id.contactViewStatusLine1);
        TextView tvLine2 = (TextView)findViewById(R.id.contactViewStatusLine2);

        // The completion runnable hides the status bar and the progress runnable shows it. Each
        // reloads the list only while mSBUpdater is non-null.
        Runnable CompletionThread = new Runnable()
        {
			public void run() 
					{
						LinearLayout bar = (LinearLayout)findViewById(R.id.StatusBar);
						bar.setVisibility(View.GONE);
						if(mSBUpdater != null)
						{
						  	refreshList();
					    }
					}
		};
                                                                        
	    Runnable RefreshThread = new Runnable()
	    {
				public void run() 
						{
							LinearLayout bar = (LinearLayout)findViewById(R.id.StatusBar);
							bar.setVisibility(View.VISIBLE);
							
							if(mSBUpdater != null)
							{
							    refreshList();
						    }
						}
		};
		mSBUpdater = new StatusBarUpdater(tvLine1,tvLine2,CompletionThread,RefreshThread);
		refreshList();
        
        mSeekToast = Toast.makeText(this,"",  Toast.LENGTH_SHORT);
        final SeekBar  sbar = (SeekBar)findViewById(R.id.seekContact);
        // Dragging only updates mFilterStr and the toast. The query runs once, when the thumb is
        // released.
        sbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					public void onStopTrackingTouch(SeekBar seekBar) {

						  refreshList();
					}
					
					public void onStartTrackingTouch(SeekBar seekBar) {
						
					}
					
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Progress 0 means all contacts. Otherwise progress+96 gives a lowercase
						// letter, so 1 shows "A" and 3 shows "C".
						if(progress > 0)
						{
						  String fltChar = ""+(char)(progress+96);
						      mSeekToast.setText(""+ fltChar.toUpperCase());
						}
						else
						{
							mSeekToast.setText("All Contacts");
						}
						
						mSeekToast.show();
						setFilter(progress);
					}
				});
	}

	/**
	 * Same mapping as the seek bar: index 0 clears the filter, 1 gives 'a' and 26 gives 'z'.
	 */
	protected void setFilter(int index) {

		   if(index == 0)
		   {
		 	  mFilterStr = null;
		   }
		   else
		   {
               mFilterStr = ""+ (char)(index+96);
		   }
	}

    @Override
	public void onPause() {
    	super.onPause();
    	// The footer and the cursor are released before the updater is deactivated and dropped.
    	hideFooterLayout();
    	cleanupCursor();

        mSBUpdater.Deactivate();
        mSBUpdater = null;
	}
	/**
	 * Stops the activity from managing the cursor and detaches it from the adapter. Exceptions are
	 * swallowed so a refresh can still continue.
	 */
	private void cleanupCursor() {
        if(mAdapter != null)
    	{
    		try
    		{
    		  Cursor curs = mAdapter.getCursor();
    		  if(curs != null) stopManagingCursor(curs);
        	  mAdapter.changeCursor(null);
        	  mAdapter = null;
              ListView view= (ListView)this.findViewById(R.id.lstContacts);
    		}
    		catch(Exception ex){}
        }
	}

	/**
	 * Shows the status bar, then asks StartupReceiver to refresh with mSBUpdater for progress. The
	 * menu passes true for a full refresh; delContact passes false.
	 */
	protected void invokeRefreshThread(boolean bRefreshAll)
	{
		LinearLayout statBar =(LinearLayout)findViewById(R.id.StatusBar);
		statBar.setVisibility(View.VISIBLE);
		StartupReceiver.startRefreshing(this, mSBUpdater, !bRefreshAll, bRefreshAll, false);

	}
    protected void refreshList()
    {
    	ListView lst = (ListView)this.findViewById(R.id.lstContacts);
    	
    	// The view binder reads columns by position, so this order matters: 2 to 4 are phones and
    	// 5 to 7 are emails.
    	String[] projection = new String[] {
    			"_id",
    			"FullName", 
    			"WPhone",
    			"MPhone",
    			"HPhone",
    			"Email1",
    			"Email2",
    			"Email3",
    			"Organization" 
    	};
    	cleanupCursor();

    	// If the saved position lies past the cap, the cap is raised so that row is loaded.
    	// Example: selection 650, limit 600, increment 100 gives a limit of 750.
    	if(mSelection >= 0 && mSelection >= mCurrentLimit)
    	{
    		mCurrentLimit = mSelection + mCurrentIncrement;
    	}
    	hideFooterLayout();
    	Cursor cursor =null;
    	
    	Calendar cNow = Calendar.getInstance();
    	long tm = cNow.getTimeInMillis();
    	if(!bSearchMode)
    	{
    		if(mFilterStr == null)
    		{
    			// managedQuery takes no separate limit, so LIMIT is appended to the sort clause.
    			// The letter and search queries are uncapped.
    			cursor = managedQuery(ContactColumns.CONTENT_URI,projection,"Direction=?",new String[]{"1"},"FullName ASC LIMIT "+mCurrentLimit);
    		}
    		else
    		{
    			cursor = managedQuery(ContactColumns.CONTENT_URI,projection,"FullName LIKE ? and Direction=?",new String[]{ mFilterStr+"%","1"},"FullName ASC");
    		}
    	}
    	else
    	{
    		String sPrefix = getPrefix();
    	    // Matches the prefix against FirstName, LastName, Organization or Email1, while still
    	    // sorting by FullName.
    	    cursor = managedQuery(ContactColumns.CONTENT_URI,projection,"(FirstName LIKE ? OR "+
    	    	                                                             "LastName LIKE ? OR "+ 
    	    	                                                             "Organization LIKE ? OR "+
    										                                 "Email1 LIKE ? )and Direction=?",
		                                 new String[]{ sPrefix+"%",sPrefix+"%",sPrefix+"%",sPrefix+"%","1"},"FullName ASC");

    	}
    	long tmend = Calendar.getInstance().getTimeInMillis();

        mAdapter = new SimpleCursorAdapter(this,R.layout.contactrow,cursor,new String[]{"FullName","Organization","Email1","WPhone"},new int[]{R.id.fullName,R.id.Company,R.id.emailAddress,R.id.PhoneNo});
        mAdapter.setStringConversionColumn(1);
        mAdapter.runQueryOnBackgroundThread(null);
        // The email view shows the first non-null of Email1 to Email3, passed through
        // cleanupEmail. The phone view shows the first non-null of WPhone, MPhone and HPhone.
        // Returning false lets the adapter bind the mapped column itself, which covers the other
        // views and rows where all three are null.
        mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				if(view.getId() == R.id.emailAddress)
				{
					String str = cursor.getString(5);
					if(str == null) str = cursor.getString(6);
					if(str == null) str = cursor.getString(7);
					
					if(str != null)
					{
						  TextView tv = (TextView)view;
						  String sEmail = cleanupEmail(str);
						  tv.setText(sEmail);
					      return true;
					}
				}
				if(view.getId() == R.id.PhoneNo)
				{
					String str = cursor.getString(2);
					if(str == null) str = cursor.getString(3);
					if(str == null) str = cursor.getString(4);
					
					if(str != null)
					{
						  TextView tv = (TextView)view;
						  tv.setText(str);
					      return true;
					}
				}
				return false;
			}
		});
        // The paging button appears only for the unfiltered list when the cursor filled the cap,
        // for example 500 rows at a cap of 500. Fewer rows mean the end was reached.
        if(cursor != null && !bSearchMode && mFilterStr == null &&
           cursor.getCount() >= mCurrentLimit)
        {
        	setFooterButtonText(mCurrentIncrement);
        }
        else
        {
        	setFooterStatusText("");
        }
        lst.setAdapter(mAdapter);

    	long tmend2 = Calendar.getInstance().getTimeInMillis();
    	Log.d("WND-DBG", "Time to Set adapter (ms):"+(tmend2-tmend));

        // A tap saves the position, row height and offset, so the refresh after returning from the
        // contact view restores the same scroll.
        AdapterView.OnItemClickListener clicklistener = new AdapterView.OnItemClickListener() {
        	
			public void onItemClick(AdapterView<?> parent, View view, int pos, long itemid) {
				
				mSelection = pos;
        	    mItemHeight = view.getHeight();
        	    int nOffs = 0;
        	    if(mCurrentFirstVisibleItem < mSelection && mCurrentFirstVisibleItem >= 0)
        	    {
        	    	if(mItemHeight > 0)
        	    	{
        	    		nOffs = (mSelection - mCurrentFirstVisibleItem)*mItemHeight;
        	    	}
        	    }
        	    mSelectionOffset = nOffs;
                startContactView(itemid);
			}};
        lst.setOnItemClickListener(clicklistener);
        // Tracks the first visible row for the offset computations in the tap, paging and context
        // handlers.
        lst.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				mCurrentFirstVisibleItem = firstVisibleItem; 
			}
		});
        // Restores the position only when it falls within the loaded rows.
        if(cursor !=null && cursor.getCount() > 0 && 
           mSelection >= 0 && 
           mSelection < cursor.getCount()) lst.setSelectionFromTop(mSelection, mSelectionOffset);
       	registerForContextMenu(lst);
       	
       	// The title names the active mode: prefix search, single letter, or all contacts.
       	if(bSearchMode)
       	{
       		String sPrefix = getPrefix();
       		setTitle("Contacts matching "+sPrefix);
       	}
       	else
       	{
          	if(mFilterStr == null) setTitle("All Contacts");
          	else setTitle("Contacts starting with "+mFilterStr.toUpperCase());
       	}
       	if(cursor !=null && cursor.getCount() > 0 && 
           mSelection >= 0 && 
           mSelection < cursor.getCount()) lst.setSelectionFromTop(mSelection, mSelectionOffset);
       	// The saved position is consumed so later refreshes do not jump back to it.
       	mSelection = -1;
    }
	/**
	 * Reattaches the footer in button mode showing the increment, for example "Show next 100
	 * items".
	 */
	private void setFooterButtonText(int currentIncrement) {
		showFooterLayout();
		TextView tv = (TextView)mFooterView.findViewById(R.id.txtStatus);
		tv.setVisibility(View.GONE);
		Button btn = (Button)mFooterView.findViewById(R.id.btnNext);
		btn.setVisibility(View.VISIBLE);
		btn.setText("Show next "+currentIncrement+" items");
	}
	private void setFooterStatusText(String s) {
		hideFooterLayout();
		TextView tv = (TextView)mFooterView.findViewById(R.id.txtStatus);
		tv.setVisibility(View.VISIBLE);
		tv.setText(s);
		Button btn = (Button)mFooterView.findViewById(R.id.btnNext);
		btn.setVisibility(View.GONE);
	}
	/**
	 * Failures of removeFooterView are ignored, so this can be called when the footer is not
	 * attached.
	 */
	private void hideFooterLayout() {
    	ListView lst = (ListView)this.findViewById(R.id.lstContacts);
		try
    	{
    	  lst.removeFooterView(mFooterView);
    	}
    	catch(Exception ex){};
    	LinearLayout lyt = (LinearLayout)mFooterView.findViewById(R.id.lytLayout);
    	lyt.setVisibility(View.GONE);
	}
	private void showFooterLayout() {
    	ListView lst = (ListView)this.findViewById(R.id.lstContacts);
		try
    	{
    	  // The footer is removed first so that repeated calls do not add it twice.
    	  lst.removeFooterView(mFooterView);
    	}
    	catch(Exception ex){};
		lst.addFooterView(mFooterView, null, true);

    	LinearLayout lyt = (LinearLayout)mFooterView.findViewById(R.id.lytLayout);
    	lyt.setVisibility(View.VISIBLE);
	}
	/**
	 * Returns the text after the last "cn=" when that occurs past index 0, so "o=x/cn=bob" gives
	 * "bob". A string starting with "cn=", or one without it, is returned unchanged.
	 */
	public static String cleanupEmail(String str) {
		int i = str.lastIndexOf(COMMON_NAME_STR);
		if(i>0)
		{
			return str.substring(i+COMMON_NAME_STR.length());
		}
		else return str;
	}
	private static final String COMMON_NAME_STR = "cn=";

	protected void startContactView(long itemid)
	{
		startContactView(this, itemid);
	}

	/**
	 * Static so other activities can open a contact by row id through the same show-contact
	 * action.
	 */
	public static void startContactView(Activity act, long itemid)
	{
    	Intent data = new Intent();
    	data.putExtra("windroid.extra.ITEM_ID", itemid);
    	data.setAction("windroid.SHOW_CONTACT");
    	act.startActivity(data);
	}

	/**
	 * Passes the whole Contact object as an extra. It is used for the contact chosen in the DlgGAL
	 * dialog rather than for a list row.
	 */
	protected void startContactView(Contact ct)
	{
    	Intent data = new Intent();
    	data.putExtra("windroid.extra.CONTACT_OBJECT", ct);
    	data.setAction("windroid.SHOW_CONTACT");
    	startActivity(data);
	}
	/**
	 * A timestamp from today formats as time only ("hh:mma"). Any other day gets a day and month
	 * prefix.
	 */
	public static String getDateString(long val)
	{
		String s = "";
		Calendar cal = Calendar.getInstance();
		Calendar today = Calendar.getInstance();
		cal.setTime(new Date(val));
		if(cal.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
		   cal.get(Calendar.MONTH)== today.get(Calendar.MONTH) &&
		   cal.get(Calendar.DAY_OF_MONTH)== today.get(Calendar.DAY_OF_MONTH))
		{
	       SimpleDateFormat sdf = new SimpleDateFormat("hh:mma");
	       s = sdf.format(cal.getTime());
		}
		else
		{
	       SimpleDateFormat sdf = new SimpleDateFormat("dd MMM hh:mma");
	       s = sdf.format(cal.getTime());
		}
		
		return s;
	}

	private static final int DLG_GET_GAL=1;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
	    getMenuInflater().inflate(R.menu.viewcontacts, menu);

	    // The lite license disables the new, copy-all and GAL menu items. Exceptions from a
	    // missing item are ignored.
	    if(LicenseHelpers.IsLite())
			try
            {
	    	  menu.findItem(R.id.mnuContactNew).setEnabled(false);
	    	  menu.findItem(R.id.mnuContactsCopyAll).setEnabled(false);
	    	  menu.findItem(R.id.mnuContactsGAL).setEnabled(false);
            }
	        catch(Exception ex){}
	    return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.mnuContactsGAL:
			galSearch();
			break;
		case R.id.mnuContactsSearch:
			invokeSearchBar(null);
			break;
		case R.id.mnuContactNew:
	    	Intent data = new Intent();
	    	data.setAction("windroid.EDIT_CONTACT");
	    	startActivity(data);
			break;
		case R.id.mnuContactsRefresh:
			confirmRefresh();
			break;
		case R.id.mnuContactsCopyAll:
			confirmCopyAll();
			break;

		default:
			break;
		}
		return true;
	}
	private void galSearch()
	{
		showDialog(DLG_GET_GAL);
	}
	@Override
	public Dialog onCreateDialog(int dlgid)
	{
		Dialog dlg = null;
		switch(dlgid)
		{
		case DLG_GET_GAL:
			// The dialog is built once here; onPrepareDialog rewires it on every show.
			DlgGAL rem = new DlgGAL(this);
			dlg = rem;
			break;
		}
		return dlg;
	}
	@Override
	public void onPrepareDialog(int dlgid, Dialog dlg)
	{
		switch(dlgid)
		{
		case DLG_GET_GAL:
			dlg.setTitle("GAL Search");
			DlgGAL rem = (DlgGAL)dlg;
			// Cancel also dismisses the dialog, so this flag lets the dismiss handler skip opening
			// a contact after a cancel. It is reset on each show.
			rem.Cancelled = false;
			rem.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dlg) {
					((DlgGAL)dlg).Cancelled = true;
				}
			});
			rem.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dlg) {
					DlgGAL dgal = (DlgGAL)dlg;
					if(!dgal.Cancelled && dgal.mSelectedContact !=null)
					{
						startContactView(dgal.mSelectedContact);
					}
				}
			});
			break;
		}
	}


	protected void confirmRefresh()
	{
		AlertDialog.Builder bldr = new AlertDialog.Builder(this);
		bldr.setTitle("Refresh ?");
		bldr.setMessage("Are you sure you want to refresh ALL your contacts ? (This may take a long time)");
		bldr.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				invokeRefreshThread(true);
			}
		});
		bldr.setNegativeButton("No", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		bldr.show();
	}
	protected void confirmCopyAll()
	{
		AlertDialog.Builder bldr = new AlertDialog.Builder(this);
		bldr.setTitle("Copy All ?");
		bldr.setMessage("Are you sure you want to copy all your contacts to the phone book ? (This may take a long time)");
		bldr.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				invokeCopyAllThread();
			}
		});
		bldr.setNegativeButton("No", null);
		bldr.show();
	}
	protected void invokeCopyAllThread()
    {
		  // The copy runs on a worker thread behind a progress dialog. Exceptions are logged, and
		  // then the dialog is dismissed, runInUIThread is posted and the databases are cleaned
		  // up, whether or not the copy succeeded.
		  final ProgressDialog refreshProgress = ProgressDialog.show(this, "Please wait", "Copying contacts to phonebook...", true);
		  final Handler uiThreadCallback = new Handler();
		  final Runnable runInUIThread = new Runnable() {
		            public void run()
		            {
		            }
		        };
		   final Context contacts = this;
		        Thread checkUpdate = new Thread() {
		            public void run()
		            {
		            	try
		            	{
		            		ContactsBridge.copyAllContacts(contacts);
		            	}
		            	catch(Exception ex)
		            	{
		            		CallLogger.Log("Exception copying contacts :", ex);
		            	}
		            	if(refreshProgress !=null) refreshProgress.dismiss();
		            	uiThreadCallback.post(runInUIThread);
		            	BaseServiceProvider.cleanupDatabases();
		            }
		        };
		        checkUpdate.start();
    }
	@Override
	public boolean dispatchTouchEvent(MotionEvent evt) {
	     boolean bret = super.dispatchTouchEvent(evt);
	     // The non-short-circuit | makes the gesture detector see every event even when normal
	     // dispatch consumed it.
	     return bret | mGestureDetector.onTouchEvent(evt);
	}
	
	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Ignored in search mode. A fling counts as horizontal when |vx| > 5*|vy| and |vx| > 1000,
		// for example vx=1500 and vy=200 steps to the next letter. Vertical flings under the
		// mirrored test toggle the slider.
		if(bSearchMode == false)
		{
		   if(Math.abs(velocityX) > Math.abs(velocityY)*5 &&
		      Math.abs(velocityX) > 1000)
		   {
			   if(velocityX > 0.0)
			   {
				   flingFilter(1);
			   }
			   else
			   {
				   flingFilter(-1);
			   }
		   }
		   if(Math.abs(velocityY) > 0.0 &&
		      Math.abs(velocityY)> Math.abs(velocityX)*5  &&
		      Math.abs(velocityY)> 1000)
		   {
			   flipSlider();
		   }
		}
		return false;
	}

	private void flipSlider() {
		SeekBar  sbar = (SeekBar)findViewById(R.id.seekContact);
		if(sbar.getVisibility()  == View.GONE)
		{
		  sbar.setVisibility(View.VISIBLE);
		}
		else
		{
		  sbar.setVisibility(View.GONE);
		}
	}
	private void hideSlider() {
		  SeekBar  sbar = (SeekBar)findViewById(R.id.seekContact);
		  sbar.setVisibility(View.GONE);
	}
	/**
	 * Acts only when a letter filter is set, and clamps the result to 'a' to 'z'. At 'z' a
	 * rightward fling leaves the letter unchanged and skips the refresh. The slider is hidden
	 * either way.
	 */
	private void flingFilter(int step)
	{
		if(mFilterStr != null)
		{
		   char ch = mFilterStr.charAt(0);
		   char newch;
		   
		   if((ch + step) > 122) newch='z';
		   else
		   if((ch + step) < 97) newch='a';
		   else newch= (char)( ch + step);
		   
		   if(newch != ch)
		   {
		       mFilterStr = ""+newch;
		       refreshList();
	           mSeekToast.setText(mFilterStr.toUpperCase());
	           mSeekToast.show();
		   }
           hideSlider();
		}
	}
	
	public void onLongPress(MotionEvent e) {
	}
	
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}
	
	public void onShowPress(MotionEvent e) {
	}
	
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	/**
	 * Lite builds get no items, and nothing is added if the contact fails to load. Call and email
	 * are enabled only when the contact has a phone or address.
	 */
	protected void onContextMenuRequested(Menu mnu, int pos,long itemid)
	{
		if(!LicenseHelpers.IsLite())
		{

			Contact cnt = getContact((int)itemid);
			
			if(cnt != null)
			{
				mnu.add(0,R.string.cmenu_contact_open,1,R.string.cmenu_contact_open);
				mnu.add(0,R.string.cmenu_contact_edit,2,R.string.cmenu_contact_edit);
				mnu.add(0,R.string.cmenu_contact_delete,3,R.string.cmenu_contact_delete);
				MenuItem itm =mnu.add(0,R.string.cmenu_contact_call,4,R.string.cmenu_contact_call);
				itm.setEnabled(cnt.hasPhoneNo());
				itm =mnu.add(0,R.string.cmenu_contact_email,5,R.string.cmenu_contact_email);
				itm.setEnabled(cnt.hasEmailAddress());
				mnu.add(0,R.string.cmenu_contact_add2phone,6,R.string.cmenu_contact_add2phone);
			}
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
    	try
    	{
    	    // Saves the position and offset exactly as a tap does, so the list returns to the same
    	    // place after a refresh. The contact id is reset and set only by the actions that need
    	    // it. Any exception, such as menu info of another type, is swallowed, and the method
    	    // returns true regardless.
    	    mCurrentContactID = -1;
    		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
    	    mSelection = acmi.position;
    	    mItemHeight = acmi.targetView.getHeight();
    	    int nOffs = 0;
    	    if(mCurrentFirstVisibleItem < mSelection && mCurrentFirstVisibleItem >= 0)
    	    {
    	    	if(mItemHeight > 0)
    	    	{
    	    		nOffs = (mSelection - mCurrentFirstVisibleItem)*mItemHeight;
    	    	}
    	    }
    	    mSelectionOffset = nOffs;
	
    	switch(item.getItemId())
    	{
    	case R.string.cmenu_contact_open:
    		startContactView(acmi.id);
    		break;
    	case R.string.cmenu_contact_edit:
    		  
    		startContactEdit(acmi.id);
    		break;
    	case R.string.cmenu_contact_delete:
    	    mCurrentContactID = (int)acmi.id;
    	    delContactAfterConfirm();
    		break;
    	case R.string.cmenu_contact_call:
    	    mCurrentContactID = (int)acmi.id;
    		callContactAfterConfirm();
    		break;
    	case R.string.cmenu_contact_email:
    	    mCurrentContactID = (int)acmi.id;
    	    emailContactAfterConfirm();
    		break;
    	case R.string.cmenu_contact_add2phone:
    	  mCurrentContactID = (int)acmi.id;
  		  checkAddContactToPhone();
    		break;
    	}
    } catch (Exception e) {
          } 
      return true;
	}
	

	
    /**
     * If a contact with the same name already exists in the phone book, the user must confirm
     * before the insert.
     */
    private void checkAddContactToPhone() {
		final Contact cnt = getContact(mCurrentContactID);
		
		if(cnt != null)
		{
	      if(ContactsBridge.ContactExists(this, cnt))
	      {
	    	    AlertDialog.Builder bldr = new AlertDialog.Builder(this);
				bldr.setTitle("Add ?");
	    	    bldr.setMessage("A person with the same name exists in the contacts list. \nDo you still want to add the contact ?");
				bldr.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						addContactToPhone(cnt);
					}
				});
				bldr.setNegativeButton("No", null);
				bldr.show();
	      }
	      else
	      {
	    	  addContactToPhone(cnt);
	      }
		}
    }
    private void addContactToPhone(Contact cnt)
    {
    	 ContactsBridge.insertContactToPhone(this, cnt, null,true);
    }

	private void callContactAfterConfirm()
	{
		if(mCurrentContactID != -1)
		{
    	    AlertDialog.Builder bldr = new AlertDialog.Builder(this);
			bldr.setTitle("Select phone number to Call");
			Contact cnt = getContact(mCurrentContactID);
			if(cnt != null)
			{
				// Collects the non-empty numbers in work, mobile, home order. A chosen number is
				// dialed through ACTION_CALL with a tel: URI.
				mContactNumbersToCall = new ArrayList<CharSequence>();
				if(cnt.WPhone !=null && cnt.WPhone.length()> 0) mContactNumbersToCall.add(cnt.WPhone);
				if(cnt.MPhone !=null && cnt.MPhone.length()> 0) mContactNumbersToCall.add(cnt.MPhone);
				if(cnt.HPhone !=null && cnt.HPhone.length()> 0) mContactNumbersToCall.add(cnt.HPhone);
				CharSequence[] items = getCharSequenceArray(mContactNumbersToCall);
				
				bldr.setSingleChoiceItems(items,-1, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								callNumber(mContactNumbersToCall.get(which));
								dialog.dismiss();
							}
							
							private void callNumber(CharSequence num) {
								if(num != null)
								{
									Intent i = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+num));
									startActivity(i);
								}
							}
						});
				bldr.setNegativeButton("Cancel", null);
				bldr.show();
			}
		}
	}
	/**
	 * A null or empty list gives a zero-length array, which produces an empty chooser.
	 */
	private CharSequence[] getCharSequenceArray(
			ArrayList<CharSequence> arr) {
		CharSequence[] cs;
		
		if(arr != null && arr.size() > 0)
		{ 
			 cs = new CharSequence[arr.size()];
			 for(int i=0;i<arr.size();i++)
			 {
				 cs[i] = arr.get(i);
			 }
		}
		else
		{
			 cs = new CharSequence[0];
		}
		return cs;
	}
	private void emailContactAfterConfirm()
	{
		if(mCurrentContactID != -1)
		{
    	    AlertDialog.Builder bldr = new AlertDialog.Builder(this);
			bldr.setTitle("Select Email Address");
			Contact cnt = getContact(mCurrentContactID);
			if(cnt != null)
			{
				// Collects the non-empty addresses after cleanupEmail, in Email1 to Email3 order.
				// The chosen one is sent to the mail action as an extra.
				mContactEmailsToSend = new ArrayList<CharSequence>();
				if(cnt.Email1 !=null && cnt.Email1.length()> 0) mContactEmailsToSend.add(cleanupEmail(cnt.Email1));
				if(cnt.Email2 !=null && cnt.Email2.length()> 0) mContactEmailsToSend.add(cleanupEmail(cnt.Email2));
				if(cnt.Email3 !=null && cnt.Email3.length()> 0) mContactEmailsToSend.add(cleanupEmail(cnt.Email3));
				CharSequence[] items = getCharSequenceArray(mContactEmailsToSend);
				
				bldr.setSingleChoiceItems(items,-1, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								sendEmail(mContactEmailsToSend.get(which));
								dialog.dismiss();
							}
							
							private void sendEmail(CharSequence eml) {
								if(eml != null)
								{
									Intent i = new Intent("windroid.SEND_MAIL");
									i.putExtra("windroid.extra.TO_ADDRESS", eml);
									startActivity(i);
								}
							}
						});
				bldr.setNegativeButton("Cancel", null);
				bldr.show();
			}
		}
	}

	/**
	 * Returns null when the lookup throws, so every caller checks for null.
	 */
	private Contact getContact(int id)
	{
    	SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
    	Contact orgcnt = null;
		try 
		{
		  orgcnt = Contact.getContactForID(db, (long)id);
		} 
		catch (Exception e1) 
		{
	 	  Log.e("WND-DBG", "Exception getting contact:"+e1.getMessage());
		}
		return orgcnt;

	}
	private void delContactAfterConfirm()
	{
		if(mCurrentContactID != -1)
		{
    	    AlertDialog.Builder bldr = new AlertDialog.Builder(this);
			bldr.setTitle("Delete ?");
	    	bldr.setMessage("Are you sure you want to delete this contact ?");
			bldr.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					delContact();
				}
			});
			bldr.setNegativeButton("No", null);
			bldr.show();
		}
	}
    protected void delContact()
    {
    	SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);

		try 
		{
			// A missing contact returns early. The finally block still refreshes, but the later
			// refresh thread is skipped.
			Contact orgcnt = Contact.getContactForID(db, mCurrentContactID);
			if(orgcnt == null) return;
			
			// Instead of only deleting, saves a new row carrying the original's ContactID,
			// PhoneBookID and change key, with a ContactID taken from the current time in
			// milliseconds. It then removes the original local row by _id.
			Contact cnt = new Contact();
			cnt.Operation = 3;
			cnt._id = -1;
			cnt.OriginalContactID = orgcnt.ContactID;
		    cnt.PhoneBookID = orgcnt.PhoneBookID;

		    cnt.OriginalContactChangeKey = orgcnt.ContactChangeKey;
		    cnt.ContactID = ""+Calendar.getInstance().getTime().getTime();
			cnt.Direction = 2;
		    cnt.Status = 2;
		    String error = "";
		    cnt.save(db, error);
		    cnt.deleteWhere(db, "_id="+orgcnt._id, error);
		    Toast tst = Toast.makeText(this, "Contact marked for deletion",  Toast.LENGTH_SHORT);
		    tst.show();
		} 
		catch (Exception e1) 
		{
	 	  Log.e("WND-DBG", "Exception deleting message:"+e1.getMessage());
		}
		finally
		{
			// refreshList resets mSelection to -1, so it is saved and put back around the call.
			int oldsel = mSelection;
			refreshList();
			mSelection = oldsel;
		}
	    invokeRefreshThread(false);
    }
	private void startContactEdit(long id)
	{
    	Intent data = new Intent();
    	data.putExtra("windroid.extra.ITEM_ID", id);
    	data.setAction("windroid.EDIT_CONTACT");
    	startActivity(data);
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Exceptions, such as menu info of another type, are ignored and leave the menu empty.
		try
    	{
    	 AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)menuInfo;
    	 onContextMenuRequested(menu,acmi.position,acmi.id);
    	} catch (Exception e) {}
	}
    @Override
    public RefreshableView.VIEW_TYPE getViewType() {
        return RefreshableView.VIEW_TYPE.ContactsList;

    }

    @Override
    public void doRefreshView() {
        refreshList();
    }
}
