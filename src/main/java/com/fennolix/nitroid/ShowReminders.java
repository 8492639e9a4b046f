/*
 * Shows the events that have reminders due in a list, and lets the user open, dismiss, snooze or
 * delete them. setupListRows loads the reminders from the database into ActiveReminders, which
 * backs the list adapter, and it closes the activity when there are none. Row clicks and
 * context-menu choices find their Event by adapter position in ActiveReminders. Each change
 * rebuilds the list from the database. Snoozing uses a managed dialog: snoozeDialog stores the
 * event in mEventToSnooze, and onPrepareDialog hands it to the dialog and clears the field.
 */
package com.fennolix.nitroid;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennolix.daemon.AppointmentReminderSvc;
import com.fennolix.data.appobjects.Event;
import com.fennolix.nitroid.helpers.LicenseHelpers;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;

public class ShowReminders extends BaseActivity 
{	
	
	/**
	 * Dialog id shared by showDialog, onCreateDialog and onPrepareDialog; all three must use the
	 * same value.
	 */
	private static final int DLG_SNOOZE=2;
	/**
	 * Backs the list adapter, so an adapter position is also an index into this list;
	 * setupListRows replaces it on every rebuild.
	 */
	public ArrayList<Event> ActiveReminders = null;
	int mSelectedEventPos  = -1;
	/**
	 * Passes the event from snoozeDialog to onPrepareDialog; it is set to null once the dialog has
	 * taken it.
	 */
	Event mEventToSnooze = null;
	
	@Override
	protected boolean needsPINPrompt() 
	{
		return false;
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        StoopidHelpers.setContentViewWithCatch(this, R.layout.reminder_list);
        
		setButtonHandlers();
		
		
		
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Runs on every start, so coming back from an opened event shows the reminders as they now
		// are in the database.
		setupListRows();
		
		// Still runs when setupListRows has called finish(), because finish() does not stop this
		// method.
		AppointmentReminderSvc.clearAppointmentReminder(this);
		
	}
	
	private void setupListRows()
	{
		
		SQLiteDatabase db = BaseServiceProvider.getDatabase(this, true);
		ActiveReminders = Event.getReminders(db);
		// With no reminders the screen closes, and the early return leaves the list view without
		// an adapter.
		if(ActiveReminders == null || ActiveReminders.size() == 0)
		{
			this.finish();
			return;
		}
		final ListView lst = (ListView)findViewById(R.id.lstReminders);
		ArrayAdapter<Event> arrad = new ArrayAdapter<Event>(
				this, R.layout.row_reminder, R.id.txtReminderTitle, ActiveReminders) {
			
			@Override
			public View getView(int pos, View convertView, ViewGroup parent) {
				try
				{
					// The base adapter inflates row_reminder and fills txtReminderTitle from
					// toString(); the code below only adds the due time and the status icons.
					convertView = super.getView(pos,convertView,parent);
					TextView txt = (TextView)convertView.findViewById(R.id.txtReminderTitle);
					Event evt = ActiveReminders.get(pos);
					txt.setText(evt.toString());
					TextView txt1 = (TextView)convertView.findViewById(R.id.txtReminderDueBy);
					txt1.setText(evt.getTimeToStr());

					// Overdue rows hide the coming-up icon and show the overdue icon; other rows
					// do the reverse.
					if(evt.IsPast())
					{
						((ImageView)convertView.findViewById(R.id.imgReminderStatusOverdue)).setVisibility(View.VISIBLE);
						((ImageView)convertView.findViewById(R.id.imgReminderStatusComingUp)).setVisibility(View.GONE);

					}
					else
					{
						((ImageView)convertView.findViewById(R.id.imgReminderStatusOverdue)).setVisibility(View.GONE);
						((ImageView)convertView.findViewById(R.id.imgReminderStatusComingUp)).setVisibility(View.VISIBLE);
					}
					
				}
				catch(Exception ex)
				{
					
				}
				// If any view lookup or cast throws, the row is returned only as far as it was
				// filled before the failure.
				return convertView;
			}
		};
		lst.setAdapter(arrad);
		// Lets a long press reach onCreateContextMenu with AdapterContextMenuInfo for the row
		// pressed.
		registerForContextMenu(lst);
		lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// The adapter wraps ActiveReminders itself, so the click position indexes it
				// directly.
				Event evt = ActiveReminders.get(position);
				openEvent(evt);
			}
		});

	}
	
	protected void dismissReminder(Event evt)
	{
		String error="";
		SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
		try
		{
			// Changes the status and clears the reminder time before saving; the rebuild below
			// then shows only the rows that getReminders still returns.
			evt.ReminderStatus = 12;
			evt.ReminderAt = null;
			evt.save(db, error);
			ActiveReminders.remove(evt);
			setupListRows();
		}
		catch(Exception ex)
		{
			Log.e("WND-DBG", "Exception restoring events:" + ex.getMessage());			
		}

	}
	

	private void setButtonHandlers()
	{ 
		// Dismiss All cancels every active reminder in the database and closes the screen without
		// rebuilding the list.
		Button btn = (Button)this.findViewById(R.id.btnDismissAll);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cancelActiveReminders();
				ShowReminders.this.finish();
			}
		});
		
		btn = (Button)this.findViewById(R.id.btnClose);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ShowReminders.this.finish();
			}
		});
	}
	
	private void cancelActiveReminders()
	{

		SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
		try
		{
			Event.cancelActiveReminders(db);
		}
		catch(Exception ex)
		{
			Log.e("WND-DBG", "Exception restoring events:" + ex.getMessage());			
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo)
	{
		try
		{
			AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)menuInfo;
			
			// Only an AdapterContextMenuInfo gets through the cast; any other kind of menu info
			// throws and no menu items are added.
			onContextMenuRequested(menu, acmi.position, acmi.id);
		}
		catch(Exception ex)
		{}
			
	}
	
	protected void onContextMenuRequested(Menu mnu, int pos, long itemid)
	{
		// Lite builds get no context menu items.
		if(!LicenseHelpers.IsLite())
		{
			if(pos >= 0)
			{
				mSelectedEventPos = pos;
				Event evt = this.ActiveReminders.get(pos);
				if(evt != null)
				{
					try
					{
						// Each item id is its string resource id, so onMenuItemSelected can switch
						// on the same constants.
						mnu.add(0, R.string.cmenu_appt_open, 1, R.string.cmenu_appt_open);
						mnu.add(0, R.string.cmenu_appt_dismiss, 1, R.string.cmenu_appt_dismiss);
						mnu.add(0, R.string.cmenu_appt_snooze, 2, R.string.cmenu_appt_snooze);
						mnu.add(0, R.string.cmenu_appt_delete, 3, R.string.cmenu_appt_delete);
					}
					catch(Exception ex)
					{
						
					}
				}
				
			}
		}
		
	}
	

	@Override
	public boolean onMenuItemSelected(int featureId,MenuItem item)
	{
		try
		{
			AdapterView.AdapterContextMenuInfo acmi =(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			// If the cast or the lookup throws, the catch swallows it and the method still returns
			// true.
			Event evt = ActiveReminders.get(acmi.position);
			if(evt == null) return false;
			
			switch(item.getItemId())
			{
			case R.string.cmenu_appt_open:
				openEvent(evt);
				break;
				
			case R.string.cmenu_appt_dismiss:
				dismissReminder(evt);
				break;
				
			case R.string.cmenu_appt_snooze:
				snoozeEvent(evt);
				break;
				
			case R.string.cmenu_appt_delete:
				deleteEvent(evt);
				break;
			}
		}
		catch(Exception ex)
		{
			
		}
		
		return true;
	}

	private void openEvent(Event evt) 
	{
		Intent data = new Intent();
		// The event id goes as a long extra, and the action picks the activity that shows the
		// event.
		data.putExtra("windroid.extra.ITEM_ID", (long)evt._id);
		data.setAction("windroid.SHOW_EVENT");
		startActivity(data);
	}

	private void deleteEvent(Event evt)
	{
		SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
        try
        {
            String error="";
            // Deletes the row by its _id; if that was the last reminder, the rebuild below closes
            // the screen.
            evt.deleteWhere(db,"_id=" + evt._id,error);
        }
        catch(Exception ex)
        {
            Log.e("WND-DBG", "Exception deleting event:" + ex.getMessage());          
        }

        setupListRows();
		
		
	}

	private void snoozeEvent(Event evt) 
	{
		snoozeDialog(evt);
	}

	
	@Override
	public Dialog onCreateDialog(int dlgid) 
	{
		Dialog dlg = null;

		switch(dlgid)
		{
			case DLG_SNOOZE:
				// The framework creates this dialog once and reuses it; everything that changes
				// per showing is set in onPrepareDialog.
				dlg = new DlgSnooze(this);
				break;
		}
		return dlg;
	}

	

	@Override
	public void onPrepareDialog(int dlgid, Dialog dlg)
	{
		switch(dlgid)
		{
			case DLG_SNOOZE:
				dlg.setTitle(R.string.snooze);
				DlgSnooze sn  =(DlgSnooze)dlg;
				// Hands over the pending event and then clears the field, so a later showing
				// cannot pick up an event from an earlier one.
				sn.mEvent = this.mEventToSnooze;
				sn.Cancelled = false;
				this.mEventToSnooze = null;
				// Rebuilds the list when the dialog closes, whether or not the event was snoozed.
				sn.setOnDismissListener(new DialogInterface.OnDismissListener(){

					@Override
					public void onDismiss(DialogInterface dialog) 
					{
						setupListRows();
						
					}});
				break;
		}
	}
	
	
	
	protected void updateView(boolean bRefresh)
	{
		
	}
	public void snoozeDialog(Event evt)
	{
		// Must be set before showDialog, because onPrepareDialog reads it during that call.
		this.mEventToSnooze = evt;
		showDialog(DLG_SNOOZE);
		
	}
}
