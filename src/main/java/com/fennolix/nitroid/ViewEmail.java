/*
 * Shows the messages of one mail folder as a scrolling list, filled by a managed query on the
 * email content provider that sorts newest first and caps rows with a limit that a footer button
 * raises batch by batch. onResume builds a StatusBarUpdater with two callbacks and loads the
 * folder; onPause releases the cursor and drops the updater, and callbacks check for it. Row
 * selection lives in the static mSelectionIDs table of message _id values, which the row
 * checkboxes and the bulk mark, delete and move actions share. Edits are written to the local
 * database and server operations are queued, unless the account suppresses server delete or read
 * changes, after which an instant refresh is started.
 */
package com.fennolix.nitroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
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
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.nitroid.helpers.Addressee;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.LicenseHelpers;
import com.fennolix.nitroid.helpers.RefreshableView;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.UIHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.servicemanager.IntWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * ViewEmail shows the list of emails in the currently open folder
 */
public class ViewEmail extends BaseActivity {
	
	/**
	 * Dialog id passed to showDialog by fetchOlderEmail and matched in onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int DLG_FETCH_HISTORY=0;
	/**
	 * Copied from the account parameters on every updateListForCurrentFolder; the row binder reads
	 * it to show or hide each row's checkbox.
	 */
	static boolean bSelectorsEnabled=false;
	/**
	 * When set, the move dialogs list every folder instead of only the enabled ones.
	 */
	static boolean bMoveToAny=false;
	/**
	 * When set, deletes remove rows from the local database only and no server delete is queued.
	 */
	static boolean bNoServerDelete=false;
	/**
	 * When set, read and unread changes touch only the local IsSeen column and no server operation
	 * is queued.
	 */
	static boolean bNoServerRead=false;
	/**
	 * Keys are message _id values and each value equals its key, so the table works as a set. It
	 * is cleared on a folder change, when selectors are toggled and after each bulk action.
	 */
	public  static Hashtable<Integer, Integer> mSelectionIDs=new Hashtable<Integer, Integer>();
	
	/**
	 * Formats chosen by getDateString: time of day for today, month and day for other days this
	 * year, and month, day and year for any other year.
	 */
	static SimpleDateFormat sdfTime=new SimpleDateFormat("hh:mma");
	static SimpleDateFormat sdfDate=new SimpleDateFormat("MMM dd");
	static SimpleDateFormat sdfDateYr=new SimpleDateFormat("MMM dd yyyy");

	/**
	 * Replaced on every refreshList; cleanupCursor releases its cursor before a new one is
	 * created.
	 */
	SimpleCursorAdapter mAdapter=null;
	/**
	 * Created in onResume and set to null in onPause, so a null value marks the activity as paused
	 * for the status callbacks.
	 */
	StatusBarUpdater    mSBUpdater=null;
	Folder              mCurrentFolder=null;
	ArrayList<Folder>   mActiveFolders=null;
	
	/**
	 * Kept current by the scroll listener and used with mItemHeight to work out a pixel offset
	 * when restoring a position.
	 */
	int mCurrentFirstVisibleItem=0;
	/**
	 * List position to restore after the next requery; -1 means no position is restored.
	 * mSelectionOffset is the matching pixel distance from the top given to setSelectionFromTop.
	 */
	int mSelection=-1;
	int mSelectionOffset=0;
	/**
	 * Height of the last clicked row; while it is 0 every computed offset stays 0.
	 */
	int mItemHeight=0;
	/**
	 * Maps the item index of a move dialog to its folder, because the current folder is skipped
	 * and indices no longer match the folder list.
	 */
	Hashtable<Integer, Folder> mFolderOffsetMap=null;
	/**
	 * Shared scratch value: it holds the chosen response index while the appointment dialog is
	 * open and the message id of a pending single move, with -1 meaning no move is pending.
	 */
	long               tempiitem=-1;
	final int INITIAL_LIMIT=100;
	/**
	 * Row cap for the query, starting at 100 and raised by mCurrentIncrement (50) each time the
	 * footer button is pressed.
	 */
	int	 mCurrentLimit=INITIAL_LIMIT;
	final int INITIAL_INCREMENT=50;
	int	 mCurrentIncrement=INITIAL_INCREMENT;
	/**
	 * Footer row inflated once in onCreate and attached to or detached from the list as more rows
	 * become available or not.
	 */
	protected View mFooterView=null;
	/**
	 * Held so onResume can detach the previous watcher before adding a new one; otherwise each
	 * resume would add another watcher and every keystroke would requery several times.
	 */
	TextWatcher mSearchWatcher=null;
	
	/**
	 * This is called when the view is created
	 */
	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.viewemail);

        // Clears restore and scroll state so the first load starts at the top of the list.
        mSelection=-1;
        
        mCurrentFirstVisibleItem=0;
        mSelectionOffset=0;
        mItemHeight=0;
        
        // Inflated without a parent; showFooterLayout attaches it to the list later.
        mFooterView=getLayoutInflater().inflate(R.layout.emailfooterrow, null);
        Button tv=(Button)mFooterView.findViewById(R.id.btnNext);
        tv.setOnClickListener(new View.OnClickListener() {
        	  public void onClick(View v) {
					// Raises the row limit and requeries while keeping the view near the previous
					// last row.
					loadNextBatch();
       	 }
        });
        
    	// The licensing check is skipped when the run mode is 0.
    	if (LicenseHelpers.getRunMode()!=0)
    		LicenseHelpers.CheckLicensing(this);	

    }

	@Override
	public void onStart() {
		super.onStart();
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		StartupReceiver.clearTotalNewMessages(this);
		
		TextView tvLine1=(TextView)findViewById(R.id.emailViewStatusLine1);
		TextView tvLine2=(TextView)findViewById(R.id.emailViewStatusLine2);
		
		EditText et=(EditText)findViewById(R.id.txtEmailSearch);
		
		// The watcher is rebuilt on each resume, so the old one is removed first.
		if (mSearchWatcher!=null)
			et.removeTextChangedListener(mSearchWatcher);
		mSearchWatcher=new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
					// Every text change requeries; refreshList filters only while bSearchMode is
					// on and the text is not empty.
					refreshList();
			}
		};
		et.addTextChangedListener(mSearchWatcher);
		
		ImageView btn=(ImageView)findViewById(R.id.btnClearSearch);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Search mode is turned off before the text is cleared, so the refresh fired by
				// the watcher from setText already runs the unfiltered query.
				bSearchMode=false;
				
				LinearLayout lyt=((LinearLayout)findViewById(R.id.searchBar));
				lyt.setVisibility(LinearLayout.GONE);
				
				EditText et=(EditText)findViewById(R.id.txtEmailSearch);
				et.setText("");
				
				refreshList();
			}
		});
		
		// Create the runnable that will be called when the
		// status bar has been updated and all records have
		// been fetched from the server
		Runnable CompletionThread= new Runnable() {
			// Hides the status bar and reloads the list only if the updater still exists, so a
			// completion that arrives after onPause does not query. Exceptions are swallowed so a
			// late callback cannot bring down the activity.
			public void run() {
				try {
					LinearLayout statBar=(LinearLayout)findViewById(R.id.StatusBar);
					statBar.setVisibility(LinearLayout.GONE);
					
					if (mSBUpdater!=null)
						updateListForCurrentFolder();
					
					
				} catch (Exception ex) {
					/* ignore */
				}
			}
		};

		// Create the runnable that will be called when the
		// status bar updater has nudged us to fetch records
		Runnable RefreshThread= new Runnable() {
			// Shows the status bar and reloads while the updater exists; after onPause this does
			// nothing.
			public void run() {
				try {
					if (mSBUpdater!=null) {
						LinearLayout statBar=(LinearLayout)findViewById(R.id.StatusBar);
						statBar.setVisibility(LinearLayout.VISIBLE);
						
						updateListForCurrentFolder();
					}
				} catch (Exception ex) {
					/* ignore */
				}
			}
		};

		// A fresh updater for each resume, which onPause deactivates and releases.
		mSBUpdater=new StatusBarUpdater(tvLine1,tvLine2, CompletionThread, RefreshThread);

		// Get all information we need and refresh the list
		updateListForCurrentFolder();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}
	
	/**
	 * Finds the account, copies its four option flags into the statics, picks the stored open
	 * folder if it exists and is enabled, or else the inbox, loads the selectable enabled folders,
	 * sets the title and requeries. Without an account only the status lines change and the list
	 * is left as it was.
	 */
	private void updateListForCurrentFolder() {
		BaseServiceProvider bsp=BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
		if (bsp==null) {
			mSBUpdater.setStatusValues("Account not configured.", "Please setup an account first.");
		} else {
			bSelectorsEnabled=bsp.mAccountParams.isSelectorEnabled();
			bMoveToAny=bsp.mAccountParams.isMoveToAnyFolder();
			bNoServerDelete=bsp.mAccountParams.isServerDeleteSuppressed();
			bNoServerRead=bsp.mAccountParams.isServerReadSuppressed();
			
			SQLiteDatabase db=BaseServiceProvider.getDatabase(this, true);
			
			Folder fld=null;
			
			try {
				if (bsp.mAccountParams.CurrentOpenFolder!=null)
					fld=Folder.getFolderForFolderID(db, bsp.mAccountParams.CurrentOpenFolder);
				
				// A stored folder that no longer exists or has been disabled falls back to the
				// inbox.
				if (fld==null || !fld.IsEnabled)
					fld=Folder.getInboxFolder(db);

				mCurrentFolder=fld;
				
				mActiveFolders=Folder.getEnabledFolders(db, true);
				
				// Keeps only folders whose type is null or the mail-note type, so the folder menu
				// offers only those.
				mActiveFolders=trimNonSelectableFolders(mActiveFolders);
				
				setTitle(formTitle(db, mCurrentFolder));
			} catch (Exception ex) {
				/* ignore */
			}
			
			refreshList();
		}
	}
	
	// Title is the folder name followed by the unread count, if any
	private String formTitle(SQLiteDatabase db, Folder fld) {
		String st="Emails";
		
		if (fld==null) {
			st="Emails";
		} else {
			st=fld.Name;
		
			IntWrapper nUnread=new IntWrapper(0);
			IntWrapper nTotal=new IntWrapper(0);
			
			if (MailMessage.getMessageCounts(db, fld.FolderID, nTotal, nUnread)) {
				// Example: a folder named Inbox with 3 unread messages gives "Inbox (3)"; zero
				// unread, or a count lookup that returns false, gives just the name.
				if (nUnread.Value > 0) 
					st=st+" ("+nUnread.Value+")";
			}
		}
		
		return st;
	}
	
	/**
	 * This method is called when a folder is selected from the
	 * folder menu
	 * 
	 * @param fid offset of the folder in the list of active folders
	 */
	protected void selectFolderByoffset(long fid) {
		boolean bNeedRefresh=false;
		// Selected ids belong to the folder being left, so they are cleared before anything else,
		// even when the offset turns out to be out of range.
		mSelectionIDs.clear();
		
		BaseServiceProvider bsp=BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
		SQLiteDatabase db=BaseServiceProvider.getDatabase(this, false);
		try {
			ArrayList<Folder> fldrs=mActiveFolders;
			
			// An offset past the end returns without changing the folder or the saved settings.
			if (fldrs==null || fldrs.size()<=fid)
				return;
			
			mCurrentFolder=fldrs.get((int)fid);
			
			// A requery happens only when the chosen folder differs from the one stored as open;
			// choosing the current folder just saves it again.
			if (bsp.mAccountParams.CurrentOpenFolder==null || !bsp.mAccountParams.CurrentOpenFolder.equals(mCurrentFolder.FolderID))
				bNeedRefresh=true;
			
			bsp.mAccountParams.CurrentOpenFolder=mCurrentFolder.FolderID;
			String error="";
			bsp.mAccountParams.save(db, error);
		} catch (Exception ex) {
		}
		
		if (bNeedRefresh) {
			// The new folder opens at the top rather than at a position from the old list.
			mSelection=-1;
			updateListForCurrentFolder();
		}
	}
	
	@Override
	public void onPause() {
		// Detaches the footer, releases the cursor and deactivates the updater; setting it to null
		// makes the status callbacks skip their reload from then on.
		super.onPause();
		hideFooterLayout();
		cleanupCursor();
		mSBUpdater.Deactivate();
		mSBUpdater=null;
	}

	/**
	 * Stops activity management before changeCursor(null) closes the cursor, so the activity does
	 * not later try to requery or deactivate a closed cursor.
	 */
	private void cleanupCursor() {
		if (mAdapter!=null) {
        	Cursor curs=mAdapter.getCursor();
    	
        	if (curs!=null) 
        		stopManagingCursor(curs);
        
        	mAdapter.changeCursor(null);
        	
        	mAdapter=null;
        }
	}
	
	/**
	 * With instantRefresh true, used after local edits, the call returns early unless the account
	 * allows instant refresh; a manual refresh (false) always proceeds and shows the status bar
	 * first.
	 */
	protected void invokeRefreshThread(boolean instantRefresh) {
		BaseServiceProvider bsp=BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
		if (instantRefresh && !bsp.instantRefresh())
			return;
		
		if (!instantRefresh) {
			LinearLayout statBar=(LinearLayout)findViewById(R.id.StatusBar);
			statBar.setVisibility(LinearLayout.VISIBLE);
		}
		
		// The updater is passed so the refresh can report progress to the status lines and fire
		// its callbacks.
		StartupReceiver.startRefreshing(this, mSBUpdater, true, false, false);
	}
	
	/**
	 * Builds a new cursor and adapter on every call and restores the position in mSelection, if it
	 * is set, once the data is loaded.
	 */
	protected void refreshList() {
        ListView lst=(ListView)findViewById(R.id.lstEmails);
    	
    	// Column order matters: the binder reads columns by index, with 0 as _id, 1 as Subject, 2
    	// as StrFrom, 3 as ReceivedOn and 4 as IsSeen.
    	String[] projection = {
    		    "_id",
    		    "Subject",
    		    "StrFrom",
    		    "ReceivedOn",
    		    "IsSeen",
    		    "AttachmentCount",
    		    "MessageType",
    		    "Importance"
    		};

    	cleanupCursor();
    	
    	if (mCurrentFolder==null) {
			mSBUpdater.setStatusValues("No folder selected", "Select a folder first");
		} else {
        	// Make sure the folder is there by making sure any
        	// folder aliases are fixed
        	checkAndReloadFolder();

        	// If we are selecting something while bulk loading, increase the limit to whatever is being selected
        	// plus loading increment 
        	if (mSelection>=0 && mSelection>=mCurrentLimit) {
        		// Example: with a limit of 100, a saved position of 120 and an increment of 50,
        		// the limit becomes 170, so row 120 is in the result.
        		mCurrentLimit=mSelection+mCurrentIncrement;
        	}
        	
        	String sPrefix=getPrefix();
        	
        	Cursor cursor=null;
        	
        	// The search text is wrapped in % for a substring LIKE match, and the same pattern is
        	// bound to all five address and subject columns. Both queries keep only rows with
        	// Direction 1 in the current folder.
        	if (bSearchMode && !StoopidHelpers.isNullOrEmpty(sPrefix)) {
           		sPrefix="%"+sPrefix+"%";
           		cursor =managedQuery(EmailColumns.CONTENT_URI, projection, 
        				"Direction=? and FolderID=? and (Subject LIKE ? OR StrFrom LIKE ? OR StrTo LIKE ? OR StrCC LIKE ? OR StrBCC LIKE ?)", 
        				new String[]{"1", mCurrentFolder.FolderID, sPrefix, sPrefix, sPrefix, sPrefix, sPrefix}, "ReceivedOn DESC LIMIT "+mCurrentLimit);
        	} else {
        		// The LIMIT is appended to the sort order string because managedQuery has no
        		// separate limit argument.
        		cursor =managedQuery(EmailColumns.CONTENT_URI, projection, "Direction=? and FolderID=?", new String[]{"1", mCurrentFolder.FolderID}, "ReceivedOn DESC LIMIT "+mCurrentLimit);
        	}

        	// AttachmentCount is mapped twice, to the paperclip and to the checkbox layout, so the
        	// binder gets a call for the checkbox view on every row; that call ignores the column
        	// value.
        	mAdapter = new SimpleCursorAdapter(
        			this,
        			R.layout.emailrow,
        			cursor,
        			new String[]{ "Subject", "ReceivedOn", "StrFrom", "AttachmentCount", "AttachmentCount", "MessageType", "Importance" },
        			new int[] { R.id.subject, R.id.EmailTimeStamp, R.id.EmailFromWho, R.id.imgEmailPaperClip, R.id.laySelCheck, R.id.imgEmailType, R.id.imgEmailImportance });
        	
        	mAdapter.setViewBinder(new MyResourceCursorBinder()	);
        	
        	// A full result may mean more rows exist, so the footer offers another batch. Example:
        	// 100 rows at a limit of 100 shows "Show next 50 items", while 73 rows detaches the
        	// footer.
        	if (cursor!=null && cursor.getCount()>=mCurrentLimit) {
        		setFooterButtonText(mCurrentIncrement);
        	} else {
        		setFooterStatusText("");
        	}
        	
        	// The footer is attached before setAdapter because older ListView versions do not
        	// accept a footer added after the adapter.
        	lst.setAdapter(mAdapter);
        	
        	AdapterView.OnItemClickListener clicklistener=new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos,
						long itemid) {
					CallLogger.Log("Clicked an email item");
					// The footer row is selectable and reaches this listener too, but its own
					// button handles it, so it is skipped here.
					if (view!=mFooterView) { 
						mSelection=pos;
						CallLogger.Log("Setting item height");
						// The row height and the clicked row's pixel distance from the top are
						// saved, so returning to the list can put the row back where it was.
						mItemHeight=view.getHeight();
						int nOffs=0;
						
						// Example: first visible row 10, clicked row 13 and a height of 60 give an
						// offset of 180; a click on the first visible row gives 0.
						if (mCurrentFirstVisibleItem<mSelection && mCurrentFirstVisibleItem>=0 && mItemHeight>0)
							nOffs=(mSelection-mCurrentFirstVisibleItem)*mItemHeight;
						
						mSelectionOffset=nOffs;
						
						CallLogger.Log("Start email view");
						startEmailView(itemid);
					}
				}
			};

        	lst.setOnItemClickListener(clicklistener);
        	
        	lst.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// Only the first visible position is needed, for offset calculations.
					mCurrentFirstVisibleItem=firstVisibleItem;
				}

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					
				}
			});
        	
        	// Long presses open the context menu built in onCreateContextMenu.
        	registerForContextMenu(lst);

        	// An empty result also drops any pending restore position.
        	if (cursor==null || cursor.getCount()==0) {
        		mSBUpdater.setStatusValues("No Emails", "Press Menu button for options");
        		mSelection=-1;
        	} else { 
        		// The position is restored only if it lies within the rows just loaded.
        		if (mSelection>=0 && mSelection<cursor.getCount())
        			lst.setSelectionFromTop(mSelection, mSelectionOffset);
        	}
		}
	}
	
	protected void loadNextBatch() {
		// Example: limit 100, increment 50, first visible row 90 and row height 60 give mSelection
		// 100, limit 150 and offset (100-90)*60 = 600, so row 100 comes back 600 pixels from the
		// top.
		mSelection=mCurrentLimit;	// Save position on last item such that as it will load the next items
		mCurrentLimit+=mCurrentIncrement;
		int nOffs=0;
		
		if (mCurrentFirstVisibleItem<mSelection && mCurrentFirstVisibleItem>=0 && mItemHeight>0)
			nOffs=(mSelection-mCurrentFirstVisibleItem)*mItemHeight;
		
		mSelectionOffset=nOffs;
		refreshList();
	}
	
	private void setFooterButtonText(int currentIncrement) {
		// Shows the footer with only the next-batch button visible.
		showFooterLayout();
		TextView tv=(TextView)mFooterView.findViewById(R.id.txtStatus);
		tv.setVisibility(TextView.GONE);
		Button btn=(Button)mFooterView.findViewById(R.id.btnNext);
		btn.setVisibility(Button.VISIBLE);
		String buttonText="Show next "+currentIncrement+" items";
		btn.setText(buttonText);
	}

	private void setFooterStatusText(String s) {
		// Detaches the footer and hides its layout, leaving the status text visible and the button
		// gone inside it.
		hideFooterLayout();
		TextView tv=(TextView)mFooterView.findViewById(R.id.txtStatus);
		tv.setVisibility(TextView.VISIBLE);
		tv.setText(s);
		Button btn=(Button)mFooterView.findViewById(R.id.btnNext);
		btn.setVisibility(Button.GONE);
	}
	private void hideFooterLayout() {
		ListView lst=(ListView)findViewById(R.id.lstEmails);
		try {
			// Exceptions from the removal are ignored, so this can be called whether or not the
			// footer is attached.
			lst.removeFooterView(mFooterView);
		} catch (Exception ex) {
			/* Don't do anything if there is any exception */
		}
		LinearLayout lyt=(LinearLayout)mFooterView.findViewById(R.id.lytLayout);
		lyt.setVisibility(LinearLayout.GONE);
	}
	private void showFooterLayout() {
		ListView lst=(ListView)findViewById(R.id.lstEmails);
		try {
			// Removed before adding so the footer is never attached twice.
			lst.removeFooterView(mFooterView);
		} catch (Exception ex) {
			/* Don't do anything if there is any exception */
		}
		// Selectable, so footer clicks reach the item listener, which skips the footer.
		lst.addFooterView(mFooterView, null, true);
		LinearLayout lyt=(LinearLayout)mFooterView.findViewById(R.id.lytLayout);
		lyt.setVisibility(LinearLayout.VISIBLE);
	}

	/**
	 * Returning true tells SimpleCursorAdapter the view is fully bound; false lets it fall back to
	 * its default text or image binding.
	 */
	private class MyResourceCursorBinder implements SimpleCursorAdapter.ViewBinder {
		
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
 				try {
					TextView tv=null;
					// The exact class check means TextView subclasses such as Button are not
					// styled here and tv stays null for them.
					if (view.getClass().equals(TextView.class)) {
						tv=(TextView)view;
						// Column 4 is IsSeen in the projection; it is read whichever column is
						// being bound, so every plain text view in the row gets the read or unread
						// style.
						int iSeen=cursor.getInt(4);	// read this just in case we are coloring read/unread
						
						// Unread rows get bold text; read rows get black normal text. The
						// background is set only while binding the subject, so it changes once per
						// row, on the ancestor four levels up, which depends on how the row layout
						// is nested.
						if (iSeen==0) {
							tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
							if (view.getId()==R.id.subject) 
    							 ((LinearLayout)tv.getParent().getParent().getParent().getParent()).setBackgroundColor(0x00000000);
						} else {
							tv.setTextColor(0xFF000000);
							tv.setTypeface(Typeface.DEFAULT);
							if (view.getId()==R.id.subject) 
   							 ((LinearLayout)tv.getParent().getParent().getParent().getParent()).setBackgroundResource(R.color.veryltgray);
						}
					} // if it's a textview
					
					if (view.getId()==R.id.imgEmailPaperClip) {
						int atts=cursor.getInt(columnIndex);
						
						// Any attachment count above 0 shows the paperclip.
						if (atts>0)
							view.setVisibility(ImageView.VISIBLE);
						else
							view.setVisibility(ImageView.GONE);
						
						return true;
					}
					
					if (view.getId()==R.id.imgEmailImportance) {
						int imp=cursor.getInt(columnIndex);
						
						// 1 is normal importance, 0 is low
						if (imp==1) {
							view.setVisibility(ImageView.GONE);
						} else {
							// Any value other than 0 or 1 shows the high icon; for example, 2
							// shows high.
							view.setVisibility(ImageView.VISIBLE);
							ImageView iv=(ImageView)view;
							if (imp==0)
								iv.setImageResource(R.drawable.priority_low);
							else
								iv.setImageResource(R.drawable.priority_high);
						}
						
						return true;
					}
					
					if (view.getId()==R.id.imgEmailType) {
						int msgType=cursor.getInt(columnIndex);
						ImageView iv=(ImageView)view;
						
						// Checks run in order and the first match wins, so a type that fits
						// several tests gets the earlier icon; anything unmatched shows the plain
						// mail icon.
						if (MailMessage.IsRecallReport(msgType))
							iv.setImageResource(R.drawable.recall_report);
						else if (MailMessage.IsDeliveryNotification(msgType))
							iv.setImageResource(R.drawable.delivery_not);
						else if (MailMessage.IsMeetingRequest(msgType))
							iv.setImageResource(R.drawable.meeting_req);
						else if (MailMessage.IsCalendarMessage(msgType))
							iv.setImageResource(R.drawable.calendar_msg);
						else 
							iv.setImageResource(R.drawable.email_from);
							
						return true;
					}
					
					if (view.getId()==R.id.laySelCheck) {
						if (!bSelectorsEnabled) {
							view.setVisibility(LinearLayout.GONE);
						} else {
							view.setVisibility(LinearLayout.VISIBLE);
							
							view.setClickable(true);
							// Row views are recycled, so the tag is reset on every bind to the
							// current row's _id from column 0.
							view.setTag(Integer.valueOf(cursor.getInt(0)));
							view.setOnTouchListener(new View.OnTouchListener() {
								
								@Override
								public boolean onTouch(View v, MotionEvent event) {
						            Object id=v.getTag();
						            // The toggle acts only on ACTION_DOWN, and returning true
						            // consumes every touch, so touching the checkbox never fires
						            // the row click that opens the message.
						            if(event.getAction()==MotionEvent.ACTION_DOWN && id!=null && id.getClass().equals(Integer.class)) {
							                toggleSelectedID((Integer)id);
							                
							                ImageView iv=(ImageView)v.findViewById(R.id.imgSelCheck);
							                if (isIdSelected((Integer)id))
							                	iv.setImageResource(R.drawable.checked_item);
							                else
							                	iv.setImageResource(R.drawable.unchecked_item);
							           }
							          return true;
								}
							});
							
							// Sets the check image from the current selection, since a recycled
							// view may still show the previous row's state.
							ImageView iv=(ImageView)view.findViewById(R.id.imgSelCheck);
			                if (isIdSelected(cursor.getInt(0)))
			                	iv.setImageResource(R.drawable.checked_item);
			                else
			                	iv.setImageResource(R.drawable.unchecked_item);
							
						}
						
						return true;
					}
					
					// Column 3 is ReceivedOn, a millisecond time formatted by getDateString.
					if (columnIndex==3) {
						long lng=cursor.getLong(columnIndex);
						tv.setText(getDateString(lng));
						return true;
					}
					
					// Column 2 is the sender string, shown as the first parsed display name.
					if (columnIndex==2) {
						String sFrom=cursor.getString(columnIndex);
						tv.setText(formatFromWho(sFrom));	
						return true;
					}
					
					if (columnIndex==1) {
						String sSub=cursor.getString(columnIndex);
						// A null subject shows as empty text.
						if (sSub!=null)
							tv.setText(sSub);
						else
							tv.setText("");
						return true;
					}
				} catch (Exception ex) {
					// Any failure returns false, so the adapter applies its default binding
					// instead.
					return false;
				}

				return false;
			}
	}
	
	/**
	 * see is an ID is selected
	 * 
	 * @param id - ID of item to look for
	 * 
	 * @return boolean indicating whether item is selected
	 */
	public static boolean isIdSelected(Integer id) {
		return mSelectionIDs.containsKey(id);
	}
	
	/**
	 * Select or unselect an ID 
	 * 
	 * @param id - ID of item to select or unselect
	 * 
	 * @return boolean indicating item is selected
	 */
	protected static boolean toggleSelectedID(Integer id) {
		if (mSelectionIDs.containsKey(id)) {
			mSelectionIDs.remove(id);
			return false;
		} else {
			mSelectionIDs.put(id, id);
			return true;
		}
	}
	
	/**
	 * Unselect an ID 
	 * 
	 * @param id - ID of item to unselect
	 */
	protected static void removeSelectedID(Integer id) {
		if (mSelectionIDs.containsKey(id)) {
			mSelectionIDs.remove(id);
		}
	}
	
	public static CharSequence formatFromWho(String from) {
		// Only the first parsed addressee's name is used; if nothing parses, the raw string is
		// shown, or "" for null.
		ArrayList<Addressee> ads=Addressee.ParseAddresses(from);
		String s;
		
		if (ads==null || ads.size()<1) {
			if (from!=null) s=from; else s="";
		} else {
			Addressee adse=ads.get(0);
			s=adse.Name;
		}
		
		return s;
	}

	/**
	 * Every parsed name joined with ", "; falls back to the raw string, or "" for null.
	 */
	public static CharSequence formatToWho(String to) {
		ArrayList<Addressee> ads=Addressee.ParseAddresses(to);
		if (ads==null || ads.size()<1)
			return to!=null ? to : "";
		String sTo="";
		// Example: parsed names A and B give "A, B"; the separator is added only once sTo is
		// non-empty.
		for (int i=0; i<ads.size(); i++) {
			if (sTo.length()!=0)
				sTo+=", ";
			sTo+=ads.get(i).Name;
		}
		return sTo;
	}
	
	/**
	 * When the folder's ID equals its distinguished name, the row is reloaded by its local _id to
	 * pick up the stored folder ID; if the reload fails, the current folder is kept.
	 */
	private void checkAndReloadFolder() {
		BaseServiceProvider bsp=BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
		
		if (bsp!=null) {
			if (mCurrentFolder.DistingiushedName!=null && mCurrentFolder.FolderID.equals(mCurrentFolder.DistingiushedName)) {
	        	SQLiteDatabase db=BaseServiceProvider.getDatabase(this, true, false);
	        	try {
					mCurrentFolder=Folder.getFolderForID(db, mCurrentFolder._id);
				} catch (Exception e) {
				}
			}
		}
	}
	
	protected void startEmailView(long itemid) {
		startEmailView(this, itemid);
	}

	/**
	 * Starts the message viewer through the implicit view-message action with the row id as an
	 * extra; it is static so other activities can open a message the same way.
	 */
	public static void startEmailView(Activity act, long itemid) {
		Intent data = new Intent();
 		data.putExtra("windroid.extra.ITEM_ID", itemid);
		data.setAction("windroid.VIEW_MESSAGE");
		
		CallLogger.Log("Calling start activity");
		
		act.startActivity(data);
		
		CallLogger.Log("DONE Calling start activity");
	}
	
	/**
	 * Marks one message seen locally and, when it was unseen, the run mode is not 3 and server
	 * read changes are allowed, queues a server mark-read. The refresh in finally starts only if
	 * an operation was queued.
	 */
	private void markItemSeen(long itemid) {
		SQLiteDatabase db=BaseServiceProvider.getDatabase(this, false, false);
		boolean bMarked=false;
		
		try {
			MailMessage msg=MailMessage.getMessageForID(db,itemid);
			
			if (msg!=null) {
				
				if (!msg.IsSeen && LicenseHelpers.getRunMode()!=3 && !bNoServerRead) {
					MailMessage.queueOperation(db, itemid, MailMessage.MSG_SEND_ACTION_MARK_READ, false, true);
					bMarked=true;
				}
				
				String error="";
			   	
				// Produces, for example, "Update <table> set IsSeen=1 where _id=42" for row 42.
				String qry=String.format("Update %s set %s=1 where %s=%d", msg.getTableName(), "IsSeen", "_id", itemid);

				if (!msg.doQuery(db, qry,error)) {
					Log.e("WND-DBG", error);
			    }
				
				// The title is rebuilt so the unread count drops at once.
				setTitle(formTitle(db, mCurrentFolder));
			}
		} catch (Exception ex) {
			/* ignore */
		} finally {
			if (bMarked) 
				invokeRefreshThread(true);
		}
	}
	
	/**
	 * Returns null when the row is missing or the lookup throws.
	 */
	private MailMessage getEmailItem(long itemid) {
		SQLiteDatabase db=BaseServiceProvider.getDatabase(this, false, false);
		MailMessage message=null;
		
		try {      	
			message=MailMessage.getMessageForID(db,itemid);
		} catch (Exception ex) {
			/* ignore */
		} 
		
		return message;
	}
	
	/**
	 * Defaults to month and day; a time on the current calendar day switches to time of day, and
	 * any other year adds the year. Both calendars use the device's default time zone.
	 */
	public static String getDateString(long val) {
		SimpleDateFormat sdf=sdfDate;
		Calendar cal=Calendar.getInstance();
		Calendar today=Calendar.getInstance();
		
		cal.setTime(new java.util.Date(val));
		
		if (cal.get(Calendar.YEAR)==today.get(Calendar.YEAR) &&
		    cal.get(Calendar.MONTH)==today.get(Calendar.MONTH) &&
		    cal.get(Calendar.DAY_OF_MONTH)==today.get(Calendar.DAY_OF_MONTH)) {
			sdf=sdfTime;
		} else if (cal.get(Calendar.YEAR)!=today.get(Calendar.YEAR)){
			sdf=sdfDateYr;
		}
		
		return sdf.format(cal.getTime());
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// The lite build gets a menu with only refresh; the full menu's checkable items reflect
		// the current static flags.
		if (LicenseHelpers.IsLite()) {
			getMenuInflater().inflate(R.menu.refreshonly, menu);
		} else {
			getMenuInflater().inflate(R.menu.viewemail, menu);
			menu.findItem(R.id.mnuEmailToggleSelector).setChecked(bSelectorsEnabled);
			menu.findItem(R.id.mnuMoveToAnyFolder).setChecked(bMoveToAny);
	
			// The folder item is removed when there is no other folder list to offer.
			if (mActiveFolders==null || mActiveFolders.size()<1)  {
				menu.removeItem(R.id.mnuEmailFolders);
			}
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
	    	case R.id.mnuEmailRefresh:
	    		invokeRefreshThread(false);
	    		break;
	    		
	    	case R.id.mnuEmailFolders:
	    		selectFolder();
	    		break;

	    	case R.id.mnuEmailCompose:
	    		Intent data = new Intent();
		 		data.setAction("windroid.SEND_MAIL");
		 		startActivity(data);
		 		break;
	    
	    	case R.id.mnuEmailDelete:
	    		confirmDeleteSelections();
	    		break;
	    		
	    	case R.id.mnuEmailMove:
	    		confirmMoveMessages();
	    		break;
	    		
	    	case R.id.mnuEmailMarkRead:
	    		confirmMarkSelections(true);
	    		break;
	    		
	    	case R.id.mnuEmailMarkUnread:
	    		confirmMarkSelections(false);
	    		break;

	    	case R.id.mnuEmailSelectAll:
	    		// Replaces the selection with the ids of the loaded rows only, up to the current
	    		// limit, and not the whole folder.
	    		mSelectionIDs=getAllEmailIDs();
	    		redrawList();
	    		break;
	    		
	    	case R.id.mnuEmailUnselect:
	    		mSelectionIDs.clear();
	    		redrawList();
	    		break;

	    	case R.id.mnuEmailFetch:
	    		fetchOlderEmail();
	    		break;
	    		
	    	case R.id.mnuEmailSearch:
	    		invokeSearchBar(null);
	    		break;
	    		
	    	case R.id.mnuEmailToggleSelector:
	    		// Checkable option items are not toggled by the platform, so the check is flipped
	    		// by hand before its new state is applied.
	    		item.setChecked(!item.isChecked());
	    		enableSelectors(item.isChecked());
	    		break;
	    		
	    	case R.id.mnuMoveToAnyFolder:
	    		item.setChecked(!item.isChecked());
	    		enableMoveToAnyFolder(item.isChecked());
	    		break;
	    		
    	}
    	
    	return true;
	}

	/**
	 * Walks the adapter's cursor from the first row and collects column 0; an exception partway
	 * returns the ids collected so far.
	 */
	private Hashtable<Integer, Integer> getAllEmailIDs() {
		Hashtable<Integer, Integer> ids=new Hashtable<Integer, Integer>();
		
		if (mAdapter!=null && mAdapter.getCount()!=0) {
			try {
		    	Cursor curs=mAdapter.getCursor();
		    	
		    	curs.moveToFirst();
		    	
		    	while (!curs.isAfterLast()) {
		    		Integer id=Integer.valueOf(curs.getInt(0));
		    		ids.put(id, id);
		    		curs.moveToNext();
		    	}
			} catch (Exception ex) {
				/* ignore */
			}
		}
		
		return ids;
	}
	
	private void fetchOlderEmail() {
		showDialog(DLG_FETCH_HISTORY);
	}
	
	private void confirmMarkSelections(boolean markRead) {
		if (mSelectionIDs.size()<1) {
			UIHelpers.showMessage("Oops!", "Nothing is selected.", this);
 		} else {
 			// Saved in a field because the dialog's click listener runs later and reads it then.
 			bMarkReadAction=markRead;
 			
	  		final ViewEmail email=this;
 			
 			AlertDialog.Builder bldr = new AlertDialog.Builder(this);
 			bldr.setTitle("Confirm ?");
 			// The question mentions "on the device" only when server read changes are suppressed.
 			bldr.setMessage("Are you sure you want to mark the selected messages as "+(markRead?"READ":"UNREAD")+(bNoServerRead?" on the device":"")+" ?");
 			bldr.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			
 				@Override
 				public void onClick(DialogInterface dialog, int which) {
 					SQLiteDatabase db=BaseServiceProvider.getDatabase(email, false);
 					try {
				     	String error="";
				    	MailMessage msg=new MailMessage();
				    	Enumeration<Integer> keys=mSelectionIDs.keys();
				    	// For each selected id: queue the server mark unless suppressed, then set
				    	// IsSeen to 1 or 0 locally.
				    	while (keys.hasMoreElements()) {
				    		int iitem=keys.nextElement().intValue();;
				    		if (!bNoServerRead) MailMessage.queueOperation(db, iitem, (bMarkReadAction?MailMessage.MSG_SEND_ACTION_MARK_READ:MailMessage.MSG_SEND_ACTION_MARK_UNREAD), false, true);
				    		
						   	String qry=String.format("Update %s set %s="+(bMarkReadAction?"1":"0")+" where %s=%d", msg.getTableName(), "IsSeen", "_id", iitem);
		    				if (!msg.doQuery(db, qry, error)) {
		    					Log.e("WND-DBG", error);
		    			    }
				    	}

				    	setTitle(formTitle(db, mCurrentFolder));
	 				} catch (Exception ex) {
	 					Log.e("WND-DBG", "Exception marking message:"+ex.getMessage());
	 				}
			
 					// Clears the selection and redraws at the same scroll position; a refresh runs
 					// only when server operations were queued.
 					mSelectionIDs.clear();
 					redrawList();
 					if (!bNoServerRead)
 						invokeRefreshThread(true);
				}

			});
 			bldr.setNegativeButton("No", null);
 			bldr.show();
 		}
 	}
	

 	private void confirmDeleteSelections() {
 		if (mSelectionIDs.size()<1) {
 			UIHelpers.showMessage("Oops!", "Nothing is selected.", this);
 		} else {
	  		final ViewEmail email=this;
 			
 			AlertDialog.Builder bldr = new AlertDialog.Builder(this);
 			bldr.setTitle("Delete ?");
 			bldr.setMessage("Are you sure you want to delete the selected messages "+(bNoServerDelete?"from the device":"")+" ?");
 			bldr.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			
 				@Override
 				public void onClick(DialogInterface dialog, int which) {
 					SQLiteDatabase db=BaseServiceProvider.getDatabase(email, false);
 					try {
				     	String error="";
				    	MailMessage msg=new MailMessage();
				    	
				    	Enumeration<Integer> keys=mSelectionIDs.keys();
				    	// Builds "_id IN (3,7,12," and then cuts the trailing comma at the next
				    	// step to give "_id IN (3,7,12)".
				    	String DelQuery="_id IN (";
				    	while (keys.hasMoreElements()) {
				    		int iitem=keys.nextElement().intValue();;
				    		if (!bNoServerDelete) MailMessage.queueOperation(db, iitem, MailMessage.MSG_SEND_ACTION_DELETE, true, true);
				    		DelQuery+=iitem+",";
				    	}
				    	DelQuery=DelQuery.substring(0,DelQuery.length()-1)+")";
				    	
				    	// We need to delete, only if we are supressing server change
				    	if (bNoServerDelete) {
			    			// When server delete is allowed, no local delete happens here and only
			    			// the queued operations are recorded.
			    			msg.deleteWhere(db, DelQuery, error);
				    	}

				    	setTitle(formTitle(db, mCurrentFolder));
	 				} catch (Exception ex) {
	 					Log.e("WND-DBG", "Exception deleting message:"+ex.getMessage());
	 				}
			
 					mSelectionIDs.clear();
 					redrawList();
 					if (!bNoServerDelete)
 						invokeRefreshThread(true);
				}

			});
 			bldr.setNegativeButton("No", null);
 			bldr.show();
 		}
 	}
 	
 	private void enableSelectors(boolean checked) {
 		// The selection is cleared because checkboxes appear or vanish, then the choice is saved
 		// to the account parameters.
 		bSelectorsEnabled=checked;
 		mSelectionIDs.clear();
 		redrawList();
 		AccountParameters ap=BaseServiceProvider.getAccountInfo(this, "Exchange Mail");
 		if (ap!=null) {
 			ap.enableSelector(checked);
			try {
				String error="";
				SQLiteDatabase db=BaseServiceProvider.getDatabase(this, false);
				ap.save(db, error);
			} catch (Exception ex) {
				/* ignore */
			}
 		}
 	}
 	
	private void enableMoveToAnyFolder(boolean checked) {
 		// Saved so the next move dialog lists every folder or only enabled ones.
 		bMoveToAny=checked;
 		AccountParameters ap=BaseServiceProvider.getAccountInfo(this, "Exchange Mail");
 		if (ap!=null) {
 			ap.enableMoveToAnyFolder(checked);
			try {
				String error="";
				SQLiteDatabase db=BaseServiceProvider.getDatabase(this, false);
				ap.save(db, error);
			} catch (Exception ex) {
				/* ignore */
			}
 		}		
 	}
 	
 	private void redrawList() {
        ListView lst=(ListView)findViewById(R.id.lstEmails);
		// Records the first visible row and its top pixel so refreshList can restore the view;
		// mSelection goes back to -1 afterwards so later requeries do not jump. Example: row 25
		// with top -12 comes back 12 pixels scrolled up.
		mSelection=lst.getFirstVisiblePosition();
		View vTop=lst.getChildAt(0);
		mSelectionOffset=(vTop==null)?0:vTop.getTop();
 		refreshList();
		mSelection=-1;
 	}
 	
 	private void selectFolder() {
		if (mActiveFolders!=null && mActiveFolders.size()>=1) {
			String[] folderlist=new String[mActiveFolders.size()];
			SQLiteDatabase db=BaseServiceProvider.getDatabase(this, true);
			try {
				for (int i=0; i<mActiveFolders.size();i++) {
					// Labels come from formTitle, so each shows its unread count; a dialog index
					// maps straight to a position in mActiveFolders.
					folderlist[i]=formTitle(db, mActiveFolders.get(i));
				}
			} catch (Exception ex) {
				/* ignore */
			}
	
			AlertDialog.Builder bldr = new AlertDialog.Builder(this);
			bldr.setItems(folderlist, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					if (which>=0 && which<mActiveFolders.size())
						selectFolderByoffset(which);
					
				}
			});
			
			bldr.setTitle("Select folder");
			bldr.show();
		}  	
 	}
 	
 	private void confirmMoveMessages() {
 		if (mSelectionIDs.size()<1) {
 			UIHelpers.showMessage("Oops!", "Nothing is selected.", this);
 		} else {
			 	
			String[] folderlist=null;
			SQLiteDatabase db=BaseServiceProvider.getDatabase(this, true);
			
			mFolderOffsetMap=new Hashtable<Integer, Folder>();
			
			try {
				ArrayList<Folder> fldrs=null;
				
				if (bMoveToAny) {
					fldrs=Folder.getFolderArray(db);
				} else {
					fldrs=Folder.getEnabledFolders(db);
				}
				
				// At least two selectable folders are needed because the current folder is left
				// out. Example: three folders including the current one give two entries, indices
				// 0 and 1, each mapped in mFolderOffsetMap.
				if (fldrs==null || trimNonSelectableFolders(fldrs).size()<2) {
					UIHelpers.showMessage("Oops!", "You don't have other enabled folders to move these messages to.", this);
					return;
				}
				
				fldrs=trimNonSelectableFolders(fldrs);
				
				folderlist=new String[fldrs.size()-1];
				
				for (int i=0,dest=0; i<fldrs.size();i++) {
					if (fldrs.get(i).FolderID.equals(mCurrentFolder.FolderID))
						continue;
					
					mFolderOffsetMap.put(Integer.valueOf(dest),fldrs.get(i));
					folderlist[dest++]=fldrs.get(i).Name;
				}
			} catch (Exception ex) {
				/* ignore */
			}
	
			final ViewEmail email=this;
			
			AlertDialog.Builder bldr = new AlertDialog.Builder(this);
			bldr.setItems(folderlist, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						Folder fldr=mFolderOffsetMap.get(Integer.valueOf(which));
						if (fldr!=null)
							email.moveToFolder(fldr);
					} catch (Exception ex) {
						/* ignore */
					}					
				}
			});
			
			bldr.setTitle("Move message to");
			bldr.show();
		}  	
 	}
 	
 	/**
 	 * Returns a new list and leaves the input untouched, keeping folders with a null type or the
 	 * mail-note type compared without case.
 	 */
 	public static ArrayList<Folder> trimNonSelectableFolders(ArrayList<Folder> fldrs) {
 		ArrayList<Folder> newfldrs=new ArrayList<Folder>();
 		
 		for (int i=0; i<fldrs.size(); i++) {
 			if (fldrs.get(i).FolderType==null || fldrs.get(i).FolderType.equalsIgnoreCase("IPF.Note"))
 				newfldrs.add(fldrs.get(i));
 		}
 		
 		return newfldrs;
 	}
 	
 	
 	/**
 	 * For each selected id, queues a move to the target folder and deletes the local row so it
 	 * leaves the list at once; finally clears the selection, redraws and refreshes.
 	 */
 	protected void moveToFolder(Folder fldr) {
		SQLiteDatabase db=BaseServiceProvider.getDatabase(this, false);
		try {
			MailMessage msg=new MailMessage();
			
			String error="";
			
			Enumeration<Integer> keys=mSelectionIDs.keys();
			while (keys.hasMoreElements()) {
				int iitem=keys.nextElement().intValue();;
	    		MailMessage.queueMoveOperation(db, iitem, fldr.FolderID);
	    		
		    	if (!msg.deleteWhere(db, "_id='"+iitem+"'", error)) {
			    		Log.e("WND-DBG", error);
			    }
			}
			
		} catch (Exception ex) {
			/* ignore */
		} finally {
			mSelectionIDs.clear();
			redrawList();
			invokeRefreshThread(true);
		}
 	}
 	
 	
 

 	protected void onContextMenuRequested(Menu mnu, int pos, long itemid) {
    	if (!LicenseHelpers.IsLite()) {
			// Only the full build with a valid row id gets items; the respond item is added for
			// meeting requests. String resource ids act as both item ids and titles, and
			// onContextItemSelected switches on them.
			if (itemid>=0) {
	    		MailMessage msg=getEmailItem(itemid);
	    		if (msg!=null && msg.IsMeetingRequest()) {
	    			mnu.add(0, R.string.cmenu_appt_respond, 1, R.string.cmenu_appt_respond);
	    		}
	    		mnu.add(0, R.string.cmenu_email_mark_read, 1, R.string.cmenu_email_mark_read);
				mnu.add(0, R.string.cmenu_email_mark_unread, 2, R.string.cmenu_email_mark_unread);
	
				mnu.add(0, R.string.cmenu_email_delete, 3, R.string.cmenu_email_delete);
				mnu.add(0, R.string.cmenu_email_move, 4, R.string.cmenu_email_move);
				mnu.add(0, R.string.cmenu_email_reply, 5, R.string.cmenu_email_reply);
				mnu.add(0, R.string.cmenu_email_reply_all, 6, R.string.cmenu_email_reply_all);
				mnu.add(0, R.string.cmenu_email_forward, 7, R.string.cmenu_email_forward);
			}
    	}
	}

	
	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		try {
			// The menu info gives the adapter row id, which is the message _id; any failure is
			// swallowed and the event still counts as handled.
			AdapterView.AdapterContextMenuInfo acmi=(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
	
			switch(item.getItemId()) 
			{
				case R.string.cmenu_appt_respond:
					respondAppointment(acmi.id);
					break;
					
				case R.string.cmenu_email_delete:
					deleteItem(acmi.id);
					break;
					
				case R.string.cmenu_email_mark_read:
					markItem(acmi.id, true);
					break;
					
				case R.string.cmenu_email_mark_unread:
					markItem(acmi.id, false);
					break;
					
				case R.string.cmenu_email_move:
					confirmMoveMessage(acmi.id);
					break;
					
				case R.string.cmenu_email_reply:
					replyMessage(acmi.id);
					break;
					
				case R.string.cmenu_email_reply_all:
					replyAllMessage(acmi.id);
					break;
					
				case R.string.cmenu_email_forward:
					forwardMessage(acmi.id);
					break;
			}
		} catch (Exception ex) {
			/* ignore */
		}
			
		return true;
	}
	
	private void respondAppointment(long id) {
		 // Reset to 0 to match the default checked choice, so pressing OK without touching the
		 // list sends an accept.
		 tempiitem=0L;
		 final long messageItemID=id;
		 final String[] Choices= { "Accept", "Decline", "Tentative" };

		 AlertDialog.Builder bldr = new AlertDialog.Builder(this);
		 bldr.setSingleChoiceItems(Choices, 0, new DialogInterface.OnClickListener() {
					
						@Override public void onClick(DialogInterface dialog, int which) {
							// Holds the choice index until OK is pressed.
							tempiitem=which;
						}
		 			});
		 bldr.setNegativeButton("Cancel", null);
		 bldr.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// 9 = accept, 10 = decline, 11 = tentative
            	int response=9;
            	switch((int)tempiitem) {
            		case 0:
            			response=9;
            			break;
            		case 1:
            			response=10;
            			break;
            		case 2:
            			response=11;
            			break;
            	}
            	
            	respondAppointment(response, messageItemID); 
            }
        });

		 bldr.setTitle("Select response");
		 bldr.show();
	}
	
	protected void respondAppointment(int response, long messageItemID) {
		SQLiteDatabase db=BaseServiceProvider.getDatabase(this, false);
		try {
	    	String error="";
	    	MailMessage msg=new MailMessage();
	
	    	// Removes any local rows with this id and Direction 2, then queues the chosen
	    	// response; no refresh starts here, as the toast says.
	    	if (!msg.deleteWhere(db, "_id='"+messageItemID+"'"+" AND "+"Direction=2", error)) {
	    		Log.e("WND-DBG", error);
		    }
	    	
	    	MailMessage.queueOperation(db, messageItemID, response, true, true);
		} catch (Exception ex) {
			Log.e("WND-DBG", "Exception deleting message:"+ex.getMessage());
		} finally {
			removeSelectedID((int)messageItemID);
			redrawList();
			Toast tst=Toast.makeText(this, "Your response will be sent on next refresh", Toast.LENGTH_SHORT);
			tst.show();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		try {
			// Any cast or lookup failure is ignored, leaving the menu empty.
			AdapterView.AdapterContextMenuInfo acmi=(AdapterView.AdapterContextMenuInfo)menuInfo;
			onContextMenuRequested(menu, acmi.position, acmi.id);
		} catch (Exception ex) {
			/* ignore */
		}
	}

	protected void deleteItem(long iitem) {
		SQLiteDatabase db=BaseServiceProvider.getDatabase(this, false);
		try {
	    	String error="";
	    	MailMessage msg=new MailMessage();
	 
	    	// Either queues a server delete, leaving the local row, or deletes the row locally
	    	// when server delete is suppressed.
	    	if (!bNoServerDelete) {
	    		MailMessage.queueOperation(db, iitem, MailMessage.MSG_SEND_ACTION_DELETE, true, true);
	    	} else {
				msg.deleteWhere(db, "_id="+iitem, error);
	    	}

	    	setTitle(formTitle(db, mCurrentFolder));
		} catch (Exception ex) {
			Log.e("WND-DBG", "Exception deleting message:"+ex.getMessage());
		} finally {
			// The item leaves the selection and the list is redrawn whether or not the delete
			// threw.
			removeSelectedID((int)iitem);
			redrawList();
			Toast tst=Toast.makeText(this, "Message marked for deletion", Toast.LENGTH_SHORT);
			tst.show();
			
			if (!bNoServerDelete)
				invokeRefreshThread(true);
		}
 	}

 	protected void markItem(long iitem, boolean bread) {
		SQLiteDatabase db=BaseServiceProvider.getDatabase(this, false);
		try {
	    	String error="";
	 	    	
	    	MailMessage msg=new MailMessage();
	    	
	    	// Same steps as the bulk mark, for one row.
	    	if (!bNoServerRead) MailMessage.queueOperation(db, iitem, (bread?MailMessage.MSG_SEND_ACTION_MARK_READ:MailMessage.MSG_SEND_ACTION_MARK_UNREAD), false, true);
	    	
	    	String qry=String.format("Update %s set %s="+(bread?"1":"0")+" where %s=%d", msg.getTableName(), "IsSeen", "_id", iitem);
			if (!msg.doQuery(db, qry,error)) {
				Log.e("WND-DBG", error);
		    }

			setTitle(formTitle(db, mCurrentFolder));
		} catch (Exception ex) {
			Log.e("WND-DBG", "Exception deleting message:"+ex.getMessage());
		} finally {
			redrawList();
			Toast tst=Toast.makeText(this, "Item marked "+(bread?"READ":"UNREAD"), Toast.LENGTH_SHORT);
			tst.show();
			
			if (!bNoServerRead)
				invokeRefreshThread(true);
		}
 	}
 	
 	private void confirmMoveMessage(long iitem) {
		String[] folderlist=null;
		SQLiteDatabase db=BaseServiceProvider.getDatabase(this, true);
		
		mFolderOffsetMap=new Hashtable<Integer, Folder>();
		
		try {
			ArrayList<Folder> fldrs=null;
		
			if (bMoveToAny) {
				fldrs=Folder.getFolderArray(db);
			} else {
				fldrs=Folder.getEnabledFolders(db);
			}
			
			if (fldrs==null || trimNonSelectableFolders(fldrs).size()<2) {
				UIHelpers.showMessage("Oops!", "You don't have other enabled folders to move the message to.", this);
				return;
			}
			
			fldrs=trimNonSelectableFolders(fldrs);
			
			// Builds the same index-to-folder map as the bulk move, without the current folder.
			folderlist=new String[fldrs.size()-1];
			
			for (int i=0,dest=0; i<fldrs.size(); i++) {
				if (fldrs.get(i).FolderID.equals(mCurrentFolder.FolderID)) continue;
				mFolderOffsetMap.put(Integer.valueOf(dest),fldrs.get(i));
				folderlist[dest++]=fldrs.get(i).Name; 
			}
		} catch (Exception ex) {
			/* ignore */
		}
	
		// Remembers the message for moveItemToFolder, since the dialog listener only gets the
		// chosen index.
		tempiitem=iitem;
		
		final ViewEmail email=this;
		
		AlertDialog.Builder bldr = new AlertDialog.Builder(this);
		bldr.setItems(folderlist, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					Folder fldr=mFolderOffsetMap.get(Integer.valueOf(which)); 
					if (fldr!=null)
						email.moveItemToFolder(fldr);
				} catch (Exception ex) {
					/* ignore */
				}
			}
		});
		
		bldr.setTitle("Move message to");
		bldr.show();
	}
 	
     
    protected void moveItemToFolder(Folder fldr) {
 		// -1 means no move is pending. Unlike the bulk move, only the move is queued and the local
 		// row is not deleted; tempiitem goes back to -1 afterwards.
 		if (tempiitem!=-1) {
			SQLiteDatabase db=BaseServiceProvider.getDatabase(this, false);
			try {
				MailMessage.queueMoveOperation(db, tempiitem, fldr.FolderID);
			} catch (Exception ex) {
				/* ignore */
			} finally {
				removeSelectedID((int)tempiitem);
				redrawList();
				Toast tst=Toast.makeText(this, "Message moved", Toast.LENGTH_SHORT);
				tst.show();
				
				tempiitem=-1;
				invokeRefreshThread(true);
			}
		}
 	}
    
 	protected void forwardMessage(long iitem) {
		Intent data = new Intent();
 		// Each of the three compose launches sends the same send-mail action but puts the item id
 		// under a different extra key.
 		data.putExtra("windroid.extra.FWD_ITEM_ID", iitem);
		data.setAction("windroid.SEND_MAIL");
		startActivity(data);
	}
 	
 	protected void replyMessage(long iitem) {
		Intent data = new Intent();
	    data.putExtra("windroid.extra.REPLY_ITEM_ID", iitem);
		data.setAction("windroid.SEND_MAIL");
		startActivity(data);
	}
 	
 	protected void replyAllMessage(long iitem) {
		Intent data = new Intent();
	    data.putExtra("windroid.extra.REPLYALL_ITEM_ID", iitem);
		data.setAction("windroid.SEND_MAIL");
		startActivity(data);
	}
 	
 	/**
 	 * Set by invokeSearchBar, cleared by the clear button and read by refreshList.
 	 */
 	public boolean bSearchMode=false;
 	public boolean bMarkReadAction=false;
 	
 	@Override
 	public Dialog onCreateDialog(int dialogid)
 	{
		Dialog dlg=null;
		
		switch (dialogid) {
			case DLG_FETCH_HISTORY:
				// Managed dialogs are created once per id and reused; the entry is limited to 1
				// through the account's MaxDays.
				DlgGetNumber rem=new DlgGetNumber(this,"Fetch Old Emails" , 
													"Fetch History", 
													"Enter the number of days you want to fetch history for. \nThis number cannot be greater than "+mAccountParams.MaxDays+
													"\nWARNING: If you press OK, this operation can take a LONG time", 
													1, 
													mAccountParams.MaxDays);
				
				dlg=rem;
				
				break;
 		}
 		
 		return dlg;
 	}
 	
 	@Override
 	public void onPrepareDialog(int dialogid, final Dialog dlg)
 	{
 		switch (dialogid) {
			case DLG_FETCH_HISTORY:
				dlg.setTitle("Fetch All");
				DlgGetNumber rem=(DlgGetNumber)dlg;
				// The reused dialog's flag is reset on every show. Cancelling also dismisses, so
				// the cancel listener sets the flag first and the dismiss listener then skips the
				// fetch.
				rem.Cancelled=false;
				
				rem.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dlg) {
						((DlgGetNumber)dlg).Cancelled=true;
					}
				});
				
				rem.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dlg) {
						if (!((DlgGetNumber)dlg).Cancelled)
							fetchOlderEmails(((DlgGetNumber)dlg).mEnteredNumber);
					}
				});
				
			break;	 
		}
 	}

    protected	void fetchOlderEmails(int enteredNumber) {
    	LinearLayout statBar=(LinearLayout)findViewById(R.id.StatusBar);
		statBar.setVisibility(LinearLayout.VISIBLE);
		final int nDays=enteredNumber;
		// The updater is captured in a final local because onPause may set the field to null while
		// the thread runs.
		final StatusBarUpdater sbUpdater=mSBUpdater;
		
		final ViewEmail email=this;
		
    	// The history fetch runs on its own thread so the UI stays responsive; errors are ignored
    	// and the databases are cleaned up in finally.
    	new Thread() {
    		public void run() {
    			try {
    		        	BaseServiceProvider bsp=BaseServiceProvider.getServiceProviderForAccount(email, "Exchange Mail");
    		        	if (bsp!=null) {
    		        		StringBuilder sbError=new StringBuilder();
    		        		// we don't care about the error
    		        		bsp.getEmailHistory(sbUpdater, nDays, sbError);
    		        		sbUpdater.onCompleted();
    		        	}
    			} catch (Exception ex) {
    				/* ignore, nothing to be done */
    			} finally {
    				BaseServiceProvider.cleanupDatabases();
    			}
    		}
    	}.start();
    }

	@Override
	public RefreshableView.VIEW_TYPE getViewType() {
		return RefreshableView.VIEW_TYPE.EmailList;
	}

	@Override
	public void doRefreshView() {
		// Reloads the account settings, the folder and the list.
		updateListForCurrentFolder();
	}

	/**
	 * Returns the raw search box text; refreshList adds the wildcards.
	 */
	protected String getPrefix() {
		EditText et=(EditText)findViewById(R.id.txtEmailSearch);
		return et.getText().toString();
	}
	
	/**
	 * Shows the bar, focuses the box and turns search mode on. Given text, setText fires the
	 * watcher's refresh and the cursor is placed after the first character; without text the box
	 * is cleared.
	 */
	protected void invokeSearchBar(String searchText) {
		LinearLayout lyt=((LinearLayout)findViewById(R.id.searchBar));
		lyt.setVisibility(LinearLayout.VISIBLE);
		EditText et=(EditText)findViewById(R.id.txtEmailSearch);
		et.requestFocus();
		bSearchMode=true;
		
		if (!StoopidHelpers.isNullOrEmpty(searchText)) {
			et.setText(searchText);
			Selection.setSelection(et.getText(), 1);
			refreshList();
		} else {
			et.setText("");
		}
	}
}
