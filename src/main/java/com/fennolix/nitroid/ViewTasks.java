/*
 * Shows the locally stored tasks in a list sorted with incomplete tasks first, then by due date,
 * then by subject, and lets the user search, open, edit, delete or toggle completion of a task.
 * Each refreshList call releases the old cursor, runs a new query, builds a new adapter and
 * binder, and restores the row position saved by the click and context-menu handlers. Completing,
 * reopening and deleting a task each save an extra Task row with an Operation code and Direction 2
 * that points back to the original task, and then start a refresh through invokeRefreshThread. The
 * status bar updater exists only between onResume and onPause, and its callbacks refresh the list
 * only while it is set.
 */
package com.fennolix.nitroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.Task;
import com.fennolix.nitroid.helpers.LicenseHelpers;
import com.fennolix.nitroid.helpers.RefreshableView;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ViewTasks extends BaseActivity {
	
	/**
	 * Rebuilt on every refreshList call; cleanupCursor releases its cursor and sets it back to
	 * null.
	 */
	SimpleCursorAdapter mAdapter = null;
	/**
	 * Created in onResume and deactivated and nulled in onPause, so a non-null value means the
	 * activity is in the foreground.
	 */
	StatusBarUpdater mSBUpdater = null;
	/**
	 * Extra clause appended to the non-search query; onStart resets it to null.
	 */
	String mFilterStr = null;
	/**
	 * Row id of the task waiting for delete confirmation; -1 means none, and delTaskAfterConfirm
	 * shows its dialog only when this is set.
	 */
	int mCurrentTaskID = -1;
	int mCurrentFirstVisibleItem = 0;
	/**
	 * Position to scroll back to after a refresh; refreshList sets it to -1 once used, so each
	 * saved position is applied by one refresh only.
	 */
	int mSelection = -1;
	/**
	 * Pixel distance from the top of the list at which the restored row is placed.
	 */
	int mSelectionOffset = 0;
	int mItemHeight = 0;

	/**
	 * True while the search bar is shown; it switches refreshList from the plain query to the
	 * Subject/Body prefix match.
	 */
	boolean bSearchMode = false;
	protected String getPrefix() {
		EditText et = (EditText)findViewById(R.id.txtTaskSearch);
		return et.getText().toString();
	}
	
	@Override
	public void onCreate(Bundle SavedInstanceState) {
		super.onCreate(SavedInstanceState);
		setContentView(R.layout.viewtasks);
		final ListView lst = (ListView)findViewById(R.id.lstTasks);
		mSelection = -1;
		mCurrentFirstVisibleItem = 0;
		mSelectionOffset = 0;mItemHeight=0;
		mCurrentTaskID = -1;
		// typing a character in the list opens the search bar with that character
		lst.setOnKeyListener(new View.OnKeyListener() {
			// getUnicodeChar returns 0 for non-printing keys such as the arrows, so these return
			// false and the list handles them normally. A printable key opens the search bar with
			// that character already typed and the cursor after it.
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				int chr = event.getUnicodeChar();
				
				if (chr != 0) {
					setFilter(0);
					LinearLayout slay = (LinearLayout)findViewById(R.id.searchBar);
					slay.setVisibility(View.VISIBLE);
					EditText et = (EditText)findViewById(R.id.txtTaskSearch);
					et.requestFocus();
					// setText fires afterTextChanged, which refreshes while bSearchMode is still
					// false. The explicit refreshList below runs after the flag is set and applies
					// the search query.
					et.setText(""+(char)chr);
					Selection.setSelection(et.getText(),1);
					bSearchMode = true;
					refreshList();
					return true;
				} else return false;
			}
		});
		EditText et = (EditText)findViewById(R.id.txtTaskSearch);
		et.addTextChangedListener(new TextWatcher() {
			

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			// Every edit runs a new query, so the list follows the prefix as it is typed.
			public void afterTextChanged(Editable s) {
				refreshList();
				
			}
		});
		ImageView btn = (ImageView)findViewById(R.id.btnClearSearch);
		btn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Search mode is left before the text is cleared, so the refresh that setText("")
				// triggers already uses the unfiltered query.
				bSearchMode = false;
				((LinearLayout)findViewById(R.id.searchBar)).setVisibility(View.GONE);
				((EditText)findViewById(R.id.txtTaskSearch)).setText("");
				refreshList();
			}
		});
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		mFilterStr = null;
		
	}

	@Override
	public void onResume() {
		super.onResume();
		Runnable CompletionThread = new Runnable() {
			public void run() {
				// The null check stops callbacks that arrive after onPause from refreshing a
				// paused activity.
				if (mSBUpdater != null) refreshList();
			}
		};
		Runnable RefreshThread = new Runnable() {
			public void run() {
				if (mSBUpdater != null) refreshList();
			}
		};
		mSBUpdater = new StatusBarUpdater(null, null, CompletionThread, RefreshThread);
		
		refreshList();
	}
	// maps 1..26 to the letters 'a'..'z'; 0 clears the filter
	protected void setFilter(int nLetter) {
		// For example, 3 + 96 = 99, which is 'c'.
		if (nLetter == 0) mFilterStr = null;
		else mFilterStr = ""+((char)(nLetter+96)); 
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		cleanupCursor();
		
		mSBUpdater.Deactivate();
		mSBUpdater = null;
	}

	
	
	
	
	
	/**
	 * Stops the activity from managing the cursor before changeCursor(null) closes it, so the
	 * activity never touches a closed cursor later. Exceptions are swallowed so that a refresh
	 * continues in any case.
	 */
	private void cleanupCursor() {
		if (mAdapter != null) {
			try {
				
				Cursor curs = mAdapter.getCursor();
				if (curs != null) stopManagingCursor(curs);
				mAdapter.changeCursor(null);
				mAdapter = null;
				ListView view = (ListView)findViewById(R.id.lstTasks);
			} catch(Exception ex) {
				
			}
		}
	}
	/**
	 * With true, a new thread fetches all tasks through the "Exchange Mail" provider, ignores
	 * errors, and cleans up the databases in finally whether or not the fetch worked. With false,
	 * the provider is looked up on the calling thread and StartupReceiver is asked to start
	 * refreshing.
	 */
	protected void invokeRefreshThread(boolean bRefreshAll) {
		if (bRefreshAll) {
			final ViewTasks tasks = this;
			new Thread() {
				public void run() {
					
					try {
						BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(tasks,"Exchange Mail");
						if (bsp != null) {
							StringBuilder sbError = new StringBuilder();
							bsp.fetchAllTasks(sbError);
						}
					} catch (Exception ex) {}
					finally {
						BaseServiceProvider.cleanupDatabases();
					}
				}
			}.start();
		} else {
			BaseServiceProvider.getServiceProviderForAccount(this,"Exchange Mail");
			StartupReceiver.startRefreshing(this, null, true, false, false);
		}
		
	}
  	
	
	
	protected void refreshList()  {
		final ListView lst = (ListView)findViewById(R.id.lstTasks);
		Cursor cursor = null;
		String[] projection = {
				"_id","Subject","Body","DueDate","IsComplete","Importance"
		};
		// The previous cursor is released before the new query replaces it.
		cleanupCursor();
		if (!bSearchMode) {
			String sFilter = "";
			if (mFilterStr != null && mFilterStr.length() > 0) {
				sFilter = "and "+ mFilterStr;
			}
			// The two "1" arguments bind to Direction and Operation in that order.
			cursor = managedQuery(TaskColumns.CONTENT_URI, projection, "(Direction=? OR Operation=?)"+sFilter, new String[] {"1","1"}, "IsComplete ASC,DueDate ASC,Subject ASC");
		} else {
			String sPrefix = getPrefix();
			// A prefix "ab" becomes the pattern "ab%", which matches tasks whose subject or body
			// starts with ab and that also pass the Direction/Operation test.
			cursor = managedQuery(TaskColumns.CONTENT_URI, projection, "(Subject LIKE ? OR Body LIKE ?)and (Direction=? OR Operation=?)", new String[] {sPrefix+"%",sPrefix+"%","1","1"}, "IsComplete ASC,DueDate ASC,Subject ASC");

		}
		// Columns pair with views by order, but the binder below ignores columnIndex and reads by
		// fixed position in the projection (1 Subject, 2 Body, 3 DueDate, 4 IsComplete, 5
		// Importance). Reordering the projection would break the binding.
		mAdapter = new SimpleCursorAdapter(this,
				R.layout.taskrow,cursor,
				new String[] {"Subject","Body","DueDate","IsComplete","Importance"},
				new int[] {R.id.Subject,R.id.imgTaskImportance,R.id.DueDate,R.id.bodySummary});
		mAdapter.setStringConversionColumn(1);
		mAdapter.runQueryOnBackgroundThread(null);
		mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			
			
			// Returns true for the four handled view ids so the adapter's default binding is
			// skipped for them.
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) { 
				

				long due = cursor.getLong(3);
				// A due value of 0 means no due date, so the task is never overdue; otherwise it
				// is overdue once the due time is not after now.
				boolean bOverdue = due > 0 && due <= Calendar.getInstance().getTimeInMillis();
				int isComplete = cursor.getInt(4);
				boolean bRet= false;
				if (view.getId() == R.id.DueDate) {
					
					String str = "";
					if (due > 0) str = getDateString(due);
					TextView tv = (TextView)view;
					tv.setText(str);
					bRet = true;
					
				}
				else if (view.getId() == R.id.Subject) {
					String str = cursor.getString(1);
					if (str == null) str = "";
					TextView tv = (TextView)view;
					tv.setText(str);
					// Both branches set the typeface, strike-through flag, colour and the row
					// background (the subject view's grandparent) because list rows are recycled
					// and would otherwise keep the look of an earlier task.
					if (isComplete > 0) {
						tv.setTypeface(Typeface.DEFAULT);
						tv.setTextColor(Color.BLACK);
						tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
						((LinearLayout)tv.getParent().getParent()).setBackgroundResource(R.color.veryltgray);
						
					} else {
						tv.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
						tv.setPaintFlags(tv.getPaintFlags() &~ Paint.STRIKE_THRU_TEXT_FLAG);
						((LinearLayout)tv.getParent().getParent()).setBackgroundColor(Color.TRANSPARENT);
						if (bOverdue) tv.setTextColor(Color.RED);
						else tv.setTextColor(Color.BLACK);
						
					}
					bRet=true;
				} else if (view.getId() == R.id.imgTaskImportance) {
					int imp = cursor.getInt(5);
					ImageView iv = (ImageView)view;
					if (isComplete > 0) iv.setImageResource(R.drawable.task_complete);
					else  {
						// 0, 1 and 2 select low, normal and high icons; any other value leaves the
						// image that the recycled view already had.
						switch(imp) {
						case 1: iv.setImageResource(R.drawable.small_task); break;
						case 0: iv.setImageResource(R.drawable.priority_low); break;
						case 2: iv.setImageResource(R.drawable.priority_high); break;
						}
					}
					bRet=true;
					
				} else if (view.getId() == R.id.bodySummary) {
					String str = cursor.getString(2);
					if (str==null) str = "";
					TextView tv = (TextView)view;
					tv.setText(str.trim());
					bRet = true;
				}
				
				return bRet;
				
			}
		});
		lst.setAdapter(mAdapter);
		AdapterView.OnItemClickListener clicklistener = new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int pos, long itemid) {
				
				// For example, with the first visible row 5, a click on row 8 and rows 60 px high,
				// the offset is (8-5)*60 = 180. After the refresh, row 8 reappears 180 px from the
				// top. A row at or above the first visible one gets offset 0.
				mSelection = pos;
				mItemHeight = view.getHeight();
				int nOffs = 0;
				if (mCurrentFirstVisibleItem < mSelection && mCurrentFirstVisibleItem >= 0 && mItemHeight > 0) {
					
					nOffs = (mSelection - mCurrentFirstVisibleItem) * mItemHeight;
				}
				mSelectionOffset  = nOffs;
				startTaskView(itemid);
			}
			
		};
		lst.setOnItemClickListener(clicklistener);
		AbsListView.OnScrollListener scrollist = new AbsListView.OnScrollListener() {

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// Kept current so the click and context handlers can compute the offset.
				mCurrentFirstVisibleItem = firstVisibleItem;
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
		};
		lst.setOnScrollListener(scrollist);
		// Restores only when the saved position lies within the new cursor's row count, so a
		// shorter list after a delete never receives an out-of-range position.
		if (cursor != null && cursor.getCount() > 0 && mSelection >= 0 && mSelection < cursor.getCount()) {
			lst.setSelectionFromTop(mSelection, mSelectionOffset);
		}
		this.registerForContextMenu(lst);
		if (bSearchMode) {
			String sPrefix = getPrefix();
			setTitle("Tasks matching "+sPrefix);
		} else {
			setTitle("Tasks");
		}
		if (cursor != null && cursor.getCount() > 0 && mSelection >= 0 && mSelection < cursor.getCount()) {
			lst.setSelectionFromTop(mSelection, mSelectionOffset);
		}
		// Clears the saved position so that later refreshes keep the user's own scroll position.
		mSelection = -1;
	}
	
	/**
	 * Formats a millisecond time as "MMM dd", adding " yyyy" when the year differs from the
	 * current one, using the default locale and time zone.
	 */
	public static String getDateString(long val) {
		String str;
		SimpleDateFormat sdfDate = new SimpleDateFormat("MMM dd");
		SimpleDateFormat sdfDateYr = new SimpleDateFormat("MMM dd yyyy");
		SimpleDateFormat sdf = sdfDate;
		Calendar cal = Calendar.getInstance();
		Calendar today = Calendar.getInstance();
		cal.setTime(new Date(val));
		// show the year only for dates outside the current year
		if (cal.get(Calendar.YEAR) != today.get(Calendar.YEAR)) {
			sdf = sdfDateYr;
		}
		str = sdf.format(cal.getTime());
		return str;
	}
	
	
	
	
	protected void startTaskView(long itemid) {
		startTaskView(this, itemid);
	}

	/**
	 * Static so any activity can open a task view. The target is chosen by the action string, and
	 * the row id is passed as the extra.
	 */
	public static void startTaskView(Activity act, long itemid) {
		Intent data = new Intent();
		data.putExtra("windroid.extra.ITEM_ID",itemid);
		
		data.setAction("windroid.SHOW_TASK");
		act.startActivity(data);
	}
	
	

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.viewtasks, menu);
		// Lite builds disable New; the exception guard covers a menu that lacks the item.
		if (LicenseHelpers.IsLite()) {
			try {
				menu.findItem(R.id.mnuTaskNew).setEnabled(false);
			} catch (Exception ex) {}
		}
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.mnuTaskRefresh: confirmRefresh(); break;
		case R.id.mnuTaskNew: newTask(); break;
		}
		return true;
	}
	
	private void newTask() {
		Intent data = new Intent();
		data.setAction("windroid.EDIT_TASK");
		startActivity(data);
	}


	private void selectView() {
		
	}

	private void selectCategory() {
		
	}

	/**
	 * A full refresh starts only after Yes; No closes the dialog and does nothing else.
	 */
	protected void confirmRefresh() {
		AlertDialog.Builder bldr = new AlertDialog.Builder(this);
		bldr.setTitle("Refresh ?");
		bldr.setMessage("Are you sure you want to refresh ALL your tasks ? (This may take a long time)");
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
 
	/**
	 * Lite builds get no context menu. Items are added only when the task loads, and string
	 * resource ids serve as both item ids and titles, which onContextItemSelected switches on.
	 */
	protected void onContextMenuRequested(Menu mnu,int pos,long itemid) {
		if (LicenseHelpers.IsLite()) return;
		Task tsk = getTask((int)itemid);
		if (tsk != null) {
			mnu.add(0, R.string.cmenu_task_open, 1, R.string.cmenu_task_open);
			if (!LicenseHelpers.IsLite()) {
				mnu.add(0, R.string.cmenu_task_edit, 2, R.string.cmenu_task_edit);
				mnu.add(0, R.string.cmenu_task_delete, 3, R.string.cmenu_task_delete);
				if (!tsk.IsComplete) mnu.add(0, R.string.cmenu_task_complete, 4, R.string.cmenu_task_complete);
				else mnu.add(0, R.string.cmenu_task_incomplete, 4, R.string.cmenu_task_incomplete);
			}
		}
	}
	/**
	 * Returns null and logs the message if the lookup throws.
	 */
	private Task getTask(int id) {
		SQLiteDatabase db = BaseServiceProvider.getDatabase(this,false);
		try {
			return Task.getTaskForID(db, id);
		} catch(Exception ex) {
			Log.e("WND-DBG","Exception getting task:"+ex.getMessage());
			return null;
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Records the selection and its pixel offset the same way as a row click. Any exception,
		// such as menu info that is not adapter info, is swallowed, and true is always returned.
		try {
			mCurrentTaskID = -1;
			AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			mSelection = acmi.position;
			mItemHeight = acmi.targetView.getHeight();
			int nOffs = 0;
			if (mCurrentFirstVisibleItem < mSelection && mCurrentFirstVisibleItem >= 0 && mItemHeight > 0) {
				
				nOffs = (mSelection - mCurrentFirstVisibleItem) * mItemHeight;
			}
			mSelectionOffset  = nOffs;
			switch (item.getItemId()) {
			case R.string.cmenu_task_open:
				startTaskView( acmi.id);
				break;
			case R.string.cmenu_task_edit: startTaskEdit(acmi.id); break;
			case R.string.cmenu_task_delete:
				// The id is kept in a field because the confirmation dialog calls delTask later.
				mCurrentTaskID = (int)acmi.id;
				delTaskAfterConfirm(); break;
			case R.string.cmenu_task_complete:
				markTask(acmi.id,true);
				break;
			case R.string.cmenu_task_incomplete:
				markTask(acmi.id,false);
				break;
			}
		} catch (Exception ex) {
			
		}
		return true;
	}
	/**
	 * Loads the task, sets or clears completion (date now and 100 percent, or null and 0), then
	 * saves a copy with Operation 4 when completing or 5 when reopening. The copy refers to the
	 * original through OriginalTaskID/ChangeKey and takes a new TaskID from the current
	 * milliseconds. The original is saved after the copy. The refresh at the end runs even if an
	 * exception was logged.
	 */
	private void markTask(long id, boolean b) {
		SQLiteDatabase db = BaseServiceProvider.getDatabase(this,false);
		try {
			Task tsk = Task.getTaskForID(db, id);
			tsk.IsComplete = b;
			int action = 4;
			if (tsk.IsComplete) {
				tsk.CompletedDate = new Date();
				tsk.CompletePercent = 100;
			} else {
				action = 5;
				tsk.CompletedDate = null;
				tsk.CompletePercent = 0;
			}
			Task cnt = new Task();
			cnt.Operation = action;
			cnt._id = -1;
			cnt.OriginalTaskID = tsk.TaskID;
			cnt.OriginalTaskChangeKey = tsk.TaskChangeKey;
			cnt.TaskID = ""+Calendar.getInstance().getTime().getTime();
			cnt.Direction = 2;
			cnt.Status = 2;
			cnt.Subject = tsk.Subject;
			cnt.Body = tsk.Body;
			cnt.BodyFormat = tsk.BodyFormat;
			cnt.CompletedDate = tsk.CompletedDate;
			cnt.CompletePercent = tsk.CompletePercent;
			cnt.DueDate = tsk.DueDate;
			cnt.FolderID = tsk.FolderID;
			cnt.Importance = tsk.Importance;
			cnt.IsComplete = tsk.IsComplete;
			cnt.ReminderAt = tsk.ReminderAt;
			cnt.ReminderStatus = tsk.ReminderStatus;
			cnt.Sensitivity = tsk.Sensitivity;
			cnt.StartDate = tsk.StartDate;
			String error ="";
			cnt.save(db, error);
			tsk.save(db, error);
			refreshList();
		} catch (Exception ex) {
			Log.e("WND-DBG","Exception marking task:"+ex.getMessage());
		}
		invokeRefreshThread(false);
	}
	private void delTaskAfterConfirm() {
		if (mCurrentTaskID != -1) {
			AlertDialog.Builder bldr = new AlertDialog.Builder(this);
			bldr.setTitle("Delete ?");
			bldr.setMessage("Are you sure you want to delete this task ?");
			bldr.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					delTask();				
				}
			});
			bldr.setNegativeButton("No", null);
			bldr.show();
		}
		
	}

	/**
	 * Saves a row with Operation 3 that refers to the original task, then deletes the local row by
	 * _id. If the task is not found, the early return still runs finally but skips
	 * invokeRefreshThread at the end.
	 */
	protected void delTask() {
		SQLiteDatabase db = BaseServiceProvider.getDatabase(this,false);
		try {
			Task orgcnt = Task.getTaskForID(db, mCurrentTaskID);
			if (orgcnt==null) return;
			Task tsk = new Task();
			tsk.Operation = 3;
			tsk._id = -1;
			tsk.OriginalTaskID = orgcnt.TaskID;
			tsk.OriginalTaskChangeKey = orgcnt.TaskChangeKey;
			tsk.TaskID = ""+Calendar.getInstance().getTime().getTime();
			tsk.Direction = 2;
			tsk.Status = 2;
			String error ="";
			tsk.save(db, error);
			
			tsk.deleteWhere(db, "_id="+orgcnt._id, error);
			Toast tst = Toast.makeText(this, "Task marked for deletion", Toast.LENGTH_SHORT);
			tst.show();
			
		} catch(Exception ex) {
			Log.e("WND-DBG","Exception deleting task:"+ex.getMessage());
		} finally {
			int oldsel = mSelection;
			refreshList();
			// refreshList resets mSelection to -1, so the old value is put back for a later
			// refresh.
			mSelection = oldsel;
		}
		invokeRefreshThread(false);

	}
	private void startTaskEdit(long id) {
		Intent data = new Intent();
		data.putExtra("windroid.extra.ITEM_ID",id);
		data.setAction("windroid.EDIT_TASK");
		startActivity(data);
		
	}

	
	
	

	/**
	 * Forwards the pressed row's position and id; exceptions from a menu info that is not adapter
	 * info are swallowed.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		try {
			AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
			this.onContextMenuRequested(menu, acmi.position, acmi.id);
		} catch (Exception ex) {
			
		}
	}
	


	public RefreshableView.VIEW_TYPE getViewType() {
		
		return RefreshableView.VIEW_TYPE.Tasks;
	}


	/**
	 * Lets outside callers requery and redraw the list.
	 */
	public void doRefreshView() {
		refreshList();
		
	}

}
