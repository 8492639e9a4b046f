package com.fennolix.nitroid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.Task;
import com.fennolix.nitroid.helpers.LicenseHelpers;
import com.fennolix.nitroid.helpers.UIHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * <p>
 * ShowTask
 * </p>
 * Show the data for a Task
 */
public class ShowTask extends BaseActivity
{

	/**
	 * The task being displayed
	 */
	Task mTask = null;

	/**
	 * <p>
	 * onCreate
	 * </p>
	 * Called when the activity is first created. In here we process the
	 * intent contents to find out the information about the task we
	 * are to display
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle SavedInstanceState)
	{
		// Runs before any window feature request so the base class is set up first.
		super.onCreate(SavedInstanceState);
		
		// tell android we dont need a title bar
		try
		{
			// A window feature must be requested before setContentView, otherwise the framework
			// throws; the empty catch lets the activity continue with a title bar instead.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		catch (Exception e)
		{
		}

		// set the layout for this activity
		setContentView(R.layout.showtask);
		
		// get the information about the task to be displayed
		Intent intent = getIntent();
		if (intent != null)
		{
			// get the item number
			long iitem = intent.getLongExtra("windroid.extra.ITEM_ID", -1);
			if (iitem != -1)
			{
				// open the db
				SQLiteDatabase db = BaseServiceProvider.getDatabase(this, true);
				mTask = Task.getTaskForID(db, iitem);
			}
			
			if (mTask == null)
			{
				// Finishing inside onCreate tears the activity down without reaching onStart or
				// onResume, so refreshTask never runs on a null task. Both a missing ITEM_ID extra
				// (-1) and an id with no matching row end here.
				finish();
			}
		}
	}

	/**
	 * <p>
	 * onStart
	 * </p>
	 * Called when the activity has just been started
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart()
	{
		super.onStart();
	}
		
	/**
	 * <p>
	 * onResume
	 * </p>
	 * Called when the activity is resuming
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		refreshTask();
	}
	
	/**
	 * <p>
	 * setupHandlers
	 * </p>
	 * Set up Click Handlers for the various buttons
	 */
	private void setupHandlers()
	{
		// get and setup the handler for the button that navigates to the previous task in the list
		ImageButton ib = (ImageButton) findViewById(R.id.BtnPrevious);
		// setupHandlers runs on every refreshTask, and each setOnClickListener replaces the
		// earlier listener, so handlers never stack.
		final ShowTask task = this;
		ib.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	    		// get the previous task in the list
	    		SQLiteDatabase db = BaseServiceProvider.getDatabase((Context) task, true);
	    		Task tsk = mTask.getPrevTask(db);
	    		if (tsk != null)
	    		{
	    			mTask = tsk;
	    			refreshTask();
	    			UIHelpers.showToast((Context) task, "Previous Task");
    			}
	    		else
	    		{
	    			UIHelpers.showToast((Context) task, "No more Tasks !");
	    		}
		    }
		});

		// get and setup the handler for the button that navigates to the next task in the list
		ImageButton ib1 = (ImageButton) findViewById(R.id.BtnNext);
		ib1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{				
	    		SQLiteDatabase db = BaseServiceProvider.getDatabase((Context) task, true);
	    		Task tsk = mTask.getNextTask(db);
	    		if (tsk != null)
	    		{
	    			mTask = tsk;
	    			refreshTask();
	    			UIHelpers.showToast((Context) task, "Next Task");
    			}
	    		else
	    		{
	    			UIHelpers.showToast((Context) task, "No more Tasks !");
	    		}
			}
		});			

		// setup delete button handler
		ImageButton ib2 = (ImageButton) findViewById(R.id.BtnDelete);
		ib2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				delTaskAfterConfirm();
		    }
		});
		if (LicenseHelpers.IsLite())
		{
			ib2.setVisibility(android.view.View.GONE);
		}

		// setup edit button handler
		final ImageButton ib3 = (ImageButton) findViewById(R.id.BtnEdit);
		ib3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				editTask();
		    }
		});
		if (LicenseHelpers.IsLite())
		{
			ib3.setVisibility(android.view.View.GONE);
		}
		
		// setup complete button handler
		ImageButton ib4 = (ImageButton) findViewById(R.id.BtnComplete);
		if (mTask.IsComplete)
		{
			ib4.setVisibility(android.view.View.GONE);
		}
		else
		{
			ib4.setVisibility(android.view.View.VISIBLE);
			ib4.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The listener reads mTask when clicked, so after previous or next navigation
					// it acts on the task now shown.
					setTaskStatus(4);	// 4 is task has been completed
					// now refresh the whole task so the complete button goes and an incomplete btn goes up
					refreshTask();
			    }
			});
		}
		// This check runs after the visibility choice above, so in Lite the button stays hidden
		// whatever the task state.
		if (LicenseHelpers.IsLite())
		{
			ib4.setVisibility(android.view.View.GONE);
		}

		// setup incomplete button handler
		ib4 = (ImageButton) findViewById(R.id.BtnIncomplete);
		if (!mTask.IsComplete)
		{
			ib4.setVisibility(android.view.View.GONE);
		}
		else
		{
			ib4.setVisibility(android.view.View.VISIBLE);
			ib4.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Any action other than 4 takes the incomplete branch in setTaskStatus,
					// clearing the completed date and setting 0 percent.
					setTaskStatus(5);	// 5 is task has changed to being incomplete
					// now refresh the whole task so the incomplete button goes and a complete btn goes up
					refreshTask();
			    }
			});
		}
		if (LicenseHelpers.IsLite())
		{
			ib4.setVisibility(android.view.View.GONE);
		}
	}
	
	/**
	 * <p>
	 * editTask
	 * </p>
	 * Called to edit an existing task
	 */
	protected void editTask()
	{
		// now fire off the edit activity for the specified task
		Intent data = new Intent();
		data.putExtra("windroid.extra.ITEM_ID", (long) mTask._id);
		data.setAction("windroid.EDIT_TASK"); //$NON-NLS-1$
		startActivity(data);

		// and because we are editing the task, we dont need this activity anymore
		finish();
	}	

	/**
	 * <p>
	 * setTaskStatus
	 * </p>
	 * Called to set the task status
	 */
	protected void setTaskStatus(int action)
	{
		// Now we need to dump out the task status change message into the database so that it can be
		// synced
		SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
		// The change record is saved before the original task, so if saving the task throws, the
		// record meant for sync is already written.
		try
		{
			// 1. set the completion status of the original task according to the action
			mTask.IsComplete = action == 4;
			if (mTask.IsComplete)
			{
				// set the completed time to today if the task is being completed
				mTask.CompletedDate = new Date();
				mTask.CompletePercent = 100;
			}
			else
			{
				// clear out the complete status as the task is not complete anymore
				mTask.CompletedDate = null;
				mTask.CompletePercent = 0;
			}
			
			// 2. Now we need to dump out a new change message to sync this guy
			Task cnt = new Task();
			// Copies are taken after step 1, so the change record carries the new completion flag,
			// date and percent rather than the old ones.
			cnt.Operation = action;
			cnt._id = -1;
			cnt.OriginalTaskID = mTask.TaskID;
			cnt.OriginalTaskChangeKey = mTask.TaskChangeKey;
			// Uses the current time in milliseconds as a string, for example "1234567890123", as
			// the change record's own TaskID.
			cnt.TaskID = "" + Calendar.getInstance().getTime().getTime();
			cnt.Direction = 2;
			cnt.Status = 2;
			cnt.Subject = mTask.Subject;
			cnt.Body = mTask.Body;
			cnt.BodyFormat = mTask.BodyFormat;
			cnt.CompletedDate = mTask.CompletedDate;
			cnt.CompletePercent = mTask.CompletePercent;
			cnt.DueDate = mTask.DueDate;
			cnt.FolderID = mTask.FolderID;
			cnt.Importance = mTask.Importance;
			cnt.IsComplete = mTask.IsComplete;
			cnt.ReminderAt = mTask.ReminderAt;
			cnt.ReminderStatus = mTask.ReminderStatus;
			cnt.Sensitivity = mTask.Sensitivity;
			cnt.StartDate = mTask.StartDate;
			String error = "";
			// save reports a failure by returning false, which is handled as a throw here
			if (!cnt.save(db, error))
				throw new Exception("change record not saved");
			
			// 3. finally update the original task
			if (!mTask.save(db, error))
				throw new Exception("task not saved");
		}
		catch (Exception e)
		{
			Log.e("WND-DBG", "Exception deleting task:" + e.getMessage());
			// reload the stored task so the screen shows what is actually in the database
			Task stored = Task.getTaskForID(db, mTask._id);
			if (stored != null)
			{
				mTask = stored;
			}
			UIHelpers.showToast(this, "Could not change the task status");
			return;
		}
		// now ask the sync service to do a sync so that the status change is sent
		StartupReceiver.startRefreshing(this, null, true, false, false);
	}

	
	/**
	 * <p>
	 * refreshTask
	 * </p>
	 * This method is called to display the task being viewed.
	 */
	private void refreshTask()
	{
		// setup the button handlers
		setupHandlers();
		
		// setup the various textviews with task contents
		
		// subject
		TextView txt = (TextView) findViewById(R.id.txtSubjectTask);
		if (mTask.Subject != null)
		{
			txt.setText(mTask.Subject);
		}
		else
		{
			txt.setText("");
		}

		// status
		TextView txt1 = (TextView) findViewById(R.id.txtStatus);
		txt1.setText(mTask.IsComplete? "Complete" : "In Progress");
		
		// importance
		txt = (TextView) findViewById(R.id.txtImportance);
		switch (mTask.Importance)
		{
			case 0:
				txt.setText("Low");
				break;
			case 1:
				txt.setText("Normal");
				break;
			case 2:
				txt.setText("High");
				break;
			default:
				txt.setText("Not Set");
				break;
		}

		// sensitivity
		txt = (TextView) findViewById(R.id.txtSensitivity);
		// No default case, so a value outside 0–3 leaves whatever text the view already shows,
		// possibly from the previously viewed task.
		switch (mTask.Sensitivity)
		{
			case 0:
				txt.setText("Normal");
				break;
			case 1:
				txt.setText("Personal");
				break;
			case 2:
				txt.setText("Private");
				break;
			case 3:
				txt.setText("Confidential");
				break;
		}

		// start date
		TextView txt2 = (TextView) findViewById(R.id.txtStartOn);
		DateFormat df = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);
		// A date whose time is 0 is treated like null and shown as "<None>".
		txt2.setText(mTask.StartDate != null && mTask.StartDate.getTime() != 0? 
						df.format(mTask.StartDate) : "<None>");

		// due date
		txt2 = (TextView) findViewById(R.id.txtDueOn);
		df = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);
		txt2.setText(mTask.DueDate != null && mTask.DueDate.getTime() != 0? 
				df.format(mTask.DueDate) : "<None>");

		// completed date
		txt = (TextView) findViewById(R.id.txtCompleted);
		// Reuses the short date format created for the due date.
		txt.setText(mTask.CompletedDate != null && mTask.CompletedDate.getTime() != 0? 
				df.format(mTask.CompletedDate) : "<None>");

		// Body
		WebView wv = (WebView) findViewById(R.id.htmlTaskBody);
		wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// The body is given to the WebView as plain text, so any markup in it is shown literally
		// rather than rendered.
		String mime = "text/plain";
		wv.loadDataWithBaseURL("http://www.vendor.example/fake", 
				mTask.Body != null? mTask.Body : "", mime, "utf-8", null);
	}

	/**
	 * <p>
	 * onPause
	 * </p>
	 * Called when the activity is pausing.
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause()
	{
		// call base class to actually pause this activity
		super.onPause();
	}
	
	
	/**
	 * <p>
	 * delTaskAfterConfirm
	 * </p>
	 * Called to pop up a confirmation dialog before deleting task
	 */
	private void delTaskAfterConfirm()
	{
		if (mTask != null)
		{
			// need to check that they really want to delete this task
			AlertDialog.Builder bldr = new AlertDialog.Builder(this);
			bldr.setTitle("Delete ?");
			bldr.setMessage("Are you sure you want to delete this task ?");
			bldr.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					delTask();
				}
			});
			// A null listener means "No" only dismisses the dialog.
			bldr.setNegativeButton("No", null);
			bldr.show();
		}
	}
	
	/**
	 * <p>
	 * delTask
	 * </p>
	 * Called to delete the task
	 */
	protected void delTask()
	{
		// Now we need to dump out the deleted Task message into the database so that it can be
		// synced
		SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
		try
		{
			Task cnt = new Task();
			cnt.Operation = 3; // delete task message
			cnt._id = -1;
			cnt.OriginalTaskID = mTask.TaskID;
			cnt.OriginalTaskChangeKey = mTask.TaskChangeKey;
			cnt.TaskID = "" + Calendar.getInstance().getTime().getTime();
			cnt.Direction = 2;
			cnt.Status = 2;
			String error = "";
			if (!cnt.save(db, error))
				throw new Exception("delete record not saved");
			// The delete record above reads TaskID and TaskChangeKey from mTask, so it must be
			// built before the local row is removed.
			if (!mTask.deleteWhere(db, "_id=" + mTask._id, error))
				throw new Exception("task not deleted");
		}
		catch (Exception e)
		{
			Log.e("WND-DBG", "Exception deleting task:" + e.getMessage());
			UIHelpers.showToast(this, "Could not delete the task");
			return;
		}	
		// now ask the sync service to do a sync so that the task is deleted
		StartupReceiver.startRefreshing(this, null, true, false, false);
		// Sync is requested and the activity closes only when the save and delete did not throw.
		finish();
	}
}
