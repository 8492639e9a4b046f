package com.fennolix.nitroid;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.fennolix.nitroid.helpers.CallLogItem;
import com.fennolix.nitroid.helpers.CallLogList;
import com.fennolix.nitroid.helpers.StoopidHelpers;

import java.util.ArrayList;
import java.util.Date;

/**
 * Picks a call-log entry: a tap stores SelectedNumber and SelectedName and dismisses the dialog,
 * while Close cancels and leaves both unset.
 */
public class DlgCallLog extends Dialog {
	
	// Stores whether the user cancelled the operation (or OK'd it)
	public boolean Cancelled = false;
	
	// Holds a reference to the cursor for the call logs
	Cursor mCursor = null;

	// Contains the selected number and name
	public String SelectedNumber = null;
	public String SelectedName = null;
	
	protected void onStart ()
	{
		super.onStart();
		// The call log is queried again every time the dialog is shown.
		fillUpCallLog();
	}
	
	protected void onStop ()
	{
		// fillUpCallLog already closes the cursor and clears it, so onStop normally finds null
		// here.
		if (mCursor != null)
		{
			try
			{
				mCursor.close();
				mCursor.deactivate();
				mCursor = null;
			}
			catch (Exception ex) {}
		}
	}
	
	public DlgCallLog(Context context) {
		super(context);
		StoopidHelpers.setContentViewWithCatch(this,R.layout.pop_calllog);
		setCancelable(true);
		
		// Wire up the button handlers
		setButtonHandlers();
	}
	
	private void fillUpCallLog()
	{
		// Query the phone's call log, newest first
		mCursor = getContext().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null,
                CallLog.Calls.DEFAULT_SORT_ORDER);
		
		// Columns are resolved by name because the query projects every column.
		int numberColumn = mCursor.getColumnIndex(Calls.NUMBER);
		int nameColumn = mCursor.getColumnIndex(Calls.CACHED_NAME);
		int dateColumn = mCursor.getColumnIndex(Calls.DATE);
		int typeColumn = mCursor.getColumnIndex(Calls.TYPE);
		
		// Array for the list of CallLogItem
		ArrayList<CallLogItem> callList = new ArrayList<CallLogItem>();
		if (mCursor.moveToFirst()) 
		{
			for(int i=0;;)
			{
			    String callerName = mCursor.getString(nameColumn);
			    String callerPhoneNumber = mCursor.getString(numberColumn);
			    long millis = mCursor.getLong(dateColumn);
			    Date callDate = new Date(millis);
		
			    //get the incoming, outgoing, or missed callLog number
			    int callType = mCursor.getInt(typeColumn);
			    callList.add(new CallLogItem(callerName, callerPhoneNumber, callDate,callType));
			    
			    // At most 201 entries: i is compared before it is incremented, and it always
			    // equals the entry count minus one.
			    if(!mCursor.moveToNext() || i++ >= 200)
			    	break;
			}
		}
		mCursor.close();
		mCursor = null;
		ListView lv = (ListView)findViewById(R.id.lstCallLog);
		CallLogList cll = new CallLogList(this.getContext(),0,0,callList);
		lv.setAdapter(cll);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) 
			{
				try
				{
					// Exceptions are swallowed; on failure the dialog stays open with nothing
					// selected.
					CallLogItem cli = (CallLogItem)arg0.getItemAtPosition(pos);
					SelectedNumber = cli.Number;
					SelectedName = cli.DisplayName;
					// Now we close the popup
					dismiss();
				}
				catch(Exception ex) {}
			}
		});
	}
	
	// Inits the buttons and adds handlers
	private void setButtonHandlers()
	{
		Button btn = (Button)findViewById(R.id.btnClose);
		btn.setOnClickListener(new View.OnClickListener()
		{
			public  void onClick(View view)
			{
				cancel();
			}
		});
	}
}
