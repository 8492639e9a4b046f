/*
 * Shows the mail send/receive queue read from the database and lets the user act on it. Each time
 * the dialog starts, onStart reloads the queue and updateMessages rebuilds the list and the button
 * states. Tapping a row sets ItemToLaunch to that message and dismisses the dialog. Clear and Send
 * All each open a Yes/No confirmation and cancel this dialog at once. Their Yes handlers clear the
 * queue, or mark it for resending and start a refresh. Any errors from those database calls are
 * ignored.
 */
package com.fennolix.nitroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.nitroid.helpers.QueuedMessagesList;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;

/// <summary>
/// Dialog to show the send/receive queue & let user manage the queue
/// </summary>
public class DlgQueueManager extends Dialog {
	public boolean Cancelled = false;
	/**
	 * Reset to null on every load and set only when a row is tapped. A caller checks it after the
	 * dialog is dismissed.
	 */
	public MailMessage ItemToLaunch = null;


	public DlgQueueManager(Context context) {
		super(context);
		setContentView(R.layout.pop_queue);
		setCancelable(true);
		setButtonHandlers();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Loading here, not in the constructor, rebuilds the list every time the dialog is shown.
		loadQueue();
	}

	/// <summary>
	/// Function to load the queue from the database
	/// </summary>
	private void loadQueue() 
	{
		ItemToLaunch = null;
		SQLiteDatabase db = BaseServiceProvider.getDatabase(getContext(), false, false);
		try{
			ArrayList<MailMessage> queue = MailMessage.getMessageQueue(db);
			updateMessages(queue);					
		}catch(Exception ex){
			// Any failure reading the queue closes the dialog instead of showing a partial list.
			this.cancel();
		}
	}
	/// <summary>
	/// Function to show the current messages in the queue
	/// </summary>
	protected void updateMessages(ArrayList<MailMessage> queue) 
	{
		ListView lst = (ListView)findViewById(R.id.lstQueue);
		// Only a null queue shows the "empty" label. A non-null empty list takes the other branch:
		// it shows an empty list with Clear and Send All disabled.
		if(queue==null){
			findViewById(R.id.lbl_queueempty).setVisibility(View.VISIBLE);
			lst.setVisibility(View.GONE);
			findViewById(R.id.lbl_title).setVisibility(View.GONE);
		}
		else{
			findViewById(R.id.lbl_queueempty).setVisibility(View.GONE);
			lst.setVisibility(View.VISIBLE);
			findViewById(R.id.lbl_title).setVisibility(View.VISIBLE);
			Button btnClear = (Button)findViewById(R.id.btnClear);
			btnClear.setEnabled(queue.size() > 0);
			Button btnSendAll = (Button)findViewById(R.id.btnSendAll);
			btnSendAll.setEnabled(queue.size() > 0);
			
			QueuedMessagesList arr = new QueuedMessagesList(getContext(), R.layout.contactrow, R.id.fullName, queue);
			lst.setAdapter(arr);

			// Row positions index straight into this list because the adapter is built from the
			// same list.
			final ArrayList<MailMessage> itemqueue = queue;
			lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos,
						long id) {
					// A position outside the list throws here, and the catch ignores it, so the
					// dialog stays open.
					try{
						MailMessage mms = itemqueue.get(pos);
						if(mms!=null)
						{
							ItemToLaunch = mms;
							dismiss();
						}
					}catch(Exception ex)
					{}
				}
			});
		}
	}

	private void setButtonHandlers() {
		Button btnClear = (Button)findViewById(R.id.btnClear);		

		btnClear.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) 
			{
				AlertDialog.Builder bldr = new AlertDialog.Builder(getContext());
				bldr.setTitle("Clear queue ?");
				bldr.setMessage("Are you sure you want to clear all the items in the queue?");
				// This handler runs after the queue dialog has already been cancelled below,
				// because the confirmation is shown and this dialog is closed immediately.
				bldr.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
				{
					@Override 
					public void onClick(DialogInterface dialog, int which) 
					{
						SQLiteDatabase db = BaseServiceProvider.getDatabase(getContext(), false, false);
						try{
							MailMessage.cleanQueue(db);
						}catch(Exception ex)
						{}
						cancel();
					}
				}); 
				// A null listener means "No" only closes the confirmation, and the queue is left
				// untouched.
				bldr.setNegativeButton("No", null); 
				bldr.show();
				// Cancelling straight after show() leaves only the confirmation on screen.
				cancel();
			}
		});
		
		Button btnClose = (Button)findViewById(R.id.btnClose);		

		btnClose.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) 
			{
				cancel();
			}
		});
		
		Button btnSendAll = (Button)findViewById(R.id.btnSendAll);		

		btnSendAll.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) 
			{
				AlertDialog.Builder bldr = new AlertDialog.Builder(getContext());
				bldr.setTitle("Send All?");
				bldr.setMessage("Are you sure you want to re-send all items in the queue ?");
				bldr.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
				{
					@Override 
					public void onClick(DialogInterface dialog, int which) 
					{
						SQLiteDatabase db = BaseServiceProvider.getDatabase(getContext(), false, false);
						try{
							// The refresh starts only if resendQueue does not throw, because both
							// calls share the same try.
							MailMessage.resendQueue(db);
							StartupReceiver.startRefreshing(getContext(), null, true, false, false);
						}catch(Exception ex)
						{}
						cancel();
					}
				}); 
				bldr.setNegativeButton("No", null); 
				bldr.show();
				cancel();
			}
		});		
	}
}
