/*
 * Lists the calendar events in ActiveReminders. Each row shows the event's text and due time, plus
 * an overdue or coming-up icon. Tapping a row opens the event through an intent. In non-Lite
 * builds, a long press builds a context menu to open, dismiss, snooze or delete the event, and
 * onMenuItemSelected routes the choice to the matching helper. Dismiss and delete update the
 * database and rebuild the list in place. Snooze closes this dialog and passes the event to the
 * parent's snooze dialog. Dismiss All cancels every active reminder in the database and closes.
 */
package com.fennolix.nitroid;

import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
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

import com.fennolix.data.appobjects.Event;
import com.fennolix.nitroid.calendar.CalendarViewBase;
import com.fennolix.nitroid.helpers.LicenseHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;

/// <summary>
/// Dialog to show Calendar Alarms
/// </summary>
public class DlgReminders extends Dialog {
	public boolean Cancelled = false;
	/**
	 * The caller must assign this list before the dialog starts. While it is null, the list view
	 * gets no adapter.
	 */
	public ArrayList<Event> ActiveReminders = null;	
	protected CalendarViewBase mParent = null;
	
	/**
	 * Recorded when a context menu is built for a row.
	 */
	int mSelectedEventPos = -1;

	public DlgReminders(CalendarViewBase par) {
		super(par);
		mParent = par;
		setContentView(R.layout.pop_reminders);
		setCancelable(true);
		setTitle("Reminders");			
		
		setButtonHandlers();
	}

	@Override
	protected void onStart() {
		super.onStart();
		setupListRows();
	}

	private void setupListRows()
	{
		if(ActiveReminders != null)
		{
			ListView lst = (ListView) findViewById(R.id.lstReminders);

			// The base adapter fills txtReminderTitle from each Event's toString(). The override
			// then adds the due time and the status icon.
			ArrayAdapter<Event> arrad  =  new ArrayAdapter<Event>(getContext(), R.layout.row_reminder, R.id.txtReminderTitle, ActiveReminders)        		       							  
			{
				// Builds the row view for a reminder
				public View getView(int position, View convertView, ViewGroup parent){
					try{              
						// Set the layout                     
						convertView = super.getView(position, convertView, parent);  						

						// Set the Text that should be displayed for the record                     
						TextView titleText = (TextView) convertView.findViewById(R.id.txtReminderTitle);   			
						Event evt = ActiveReminders.get(position);                     
						titleText.setText(evt.toString());                     	            				            				            				            				
						
						TextView dueByText = (TextView) convertView.findViewById(R.id.txtReminderDueBy);   			
						dueByText.setText(evt.getTimeToStr());           
						
						// Set the status icon that should be displayed for the record                     
						if(evt.IsPast())
						{
							ImageView imgOverdue = (ImageView) convertView.findViewById(R.id.imgReminderStatusOverdue);
							imgOverdue.setVisibility(View.VISIBLE);
							ImageView imgComingUp = (ImageView) convertView.findViewById(R.id.imgReminderStatusComingUp);
							imgComingUp.setVisibility(View.GONE);
						}
						else
						{
							ImageView imgOverdue = (ImageView) convertView.findViewById(R.id.imgReminderStatusOverdue);
							imgOverdue.setVisibility(View.GONE);
							ImageView imgComingUp = (ImageView) convertView.findViewById(R.id.imgReminderStatusComingUp);
							imgComingUp.setVisibility(View.VISIBLE);
						}

					}catch(Exception ex)
					{}				
					return convertView;                                     
				}
			};                   
			lst.setAdapter(arrad);                 

			// Register the ListView for Context menu  
			registerForContextMenu(lst);
			lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Event evt = ActiveReminders.get(position);
					openEvent(evt);  
					
				}
			});
		}
	}
	
	/// <summary>
	/// Function to dismiss a particular reminder
	/// </summary>
	protected void dismissReminder(Event evt) 
	{
		String error="";						
		SQLiteDatabase db = BaseServiceProvider.getDatabase(getContext(),false);
		try{
			// The status and the cleared ReminderAt are written through save(). Because removal
			// and the list rebuild follow in the same try, an exception during save leaves the row
			// in the list.
			evt.ReminderStatus=12;
			evt.ReminderAt=null;
			evt.save(db,error);
			ActiveReminders.remove(evt);
			// Rebuilds the adapter from the shortened list so the dismissed row disappears.
			setupListRows();
		}catch (Exception ex) {
			Log.e("WND-DBG", "Exception restoring events:"+ ex.getMessage());				
		}						
	}

	private void setButtonHandlers() {
		Button btnDismissAll = (Button)findViewById(R.id.btnDismissAll);		

		btnDismissAll.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) 
			{
				// Only the database is changed. The list is not rebuilt, because the dialog closes
				// right after.
				cancelActiveReminders();
				dismiss();
			}
		});

		Button btnClose = (Button)findViewById(R.id.btnClose);		

		btnClose.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) 
			{
				cancel();
			}
		});					
	}
	/// <summary>
	/// Function to cancel all the active reminders
	/// </summary>
	private void cancelActiveReminders() 
	{
		SQLiteDatabase db = BaseServiceProvider.getDatabase(getContext(),false);
		try{
			Event.cancelActiveReminders(db);
		}catch (Exception ex) {
			Log.e("WND-DBG", "Exception restoring events:"+ ex.getMessage());				
		}        			
	}
	/// <summary>
	/// Method called to populate the context menu
	/// </summary>
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		try{
			// If menuInfo is not adapter menu info, the cast throws and the menu stays empty.
			AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
			onContextMenuRequested(menu,acmi.position,acmi.id);
		}catch (Exception ex) {

		}
	}
	/// <summary>
	/// Method called to process context menu request
	/// </summary>
	protected void onContextMenuRequested(Menu mnu, int pos, long itemid)
	{
		// Lite builds, and positions below zero, get no menu items.
		if(LicenseHelpers.IsLite()==false && pos>=0)
		{
			mSelectedEventPos = pos;

			// now redo the context menu
			Event evt=ActiveReminders.get(pos);
			if(evt!=null){
				try{	

					// Each item's id is its string resource id, which is the value the switch in
					// onMenuItemSelected matches on.
					mnu.add(Menu.NONE, R.string.cmenu_appt_open, 1, R.string.cmenu_appt_open);
					mnu.add(Menu.NONE, R.string.cmenu_appt_dismiss, 1, R.string.cmenu_appt_dismiss);
					MenuItem snz = mnu.add(Menu.NONE, R.string.cmenu_appt_snooze, 2, R.string.cmenu_appt_snooze);
					// Snooze is disabled for events that are already past.
					snz.setEnabled(!evt.IsPast());
					mnu.add(Menu.NONE, R.string.cmenu_appt_delete, 3, R.string.cmenu_appt_delete);
				}catch(Exception ex)
				{}
			}
		}			
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {		
		try{
			AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			// The event is found from the selected item's own menu info, not from
			// mSelectedEventPos.
			Event evt=ActiveReminders.get(acmi.position);
			if(evt==null) return false;
			switch(item.getItemId())
			{
			case R.string.cmenu_appt_dismiss:
				dismissReminder(evt);
				break;
			case R.string.cmenu_appt_snooze:
				snoozeEvent(evt);
				break;
			case R.string.cmenu_appt_delete:
				deleteEvent(evt);
				break;
			case R.string.cmenu_appt_open:
				openEvent(evt);
				break;
			}	
		}catch(Exception ex)
		{}	
		// Returns true even when the id matches no case or a step throws, so the selection always
		// counts as handled.
		return true;		
	}
	/// <summary>
	/// Function to open a selected event
	/// </summary>
	private void openEvent(Event evt) 
	{
		Intent data=new Intent();
		// The event id goes in the "windroid.extra.ITEM_ID" long extra, and the
		// "windroid.SHOW_EVENT" action selects the screen that shows it.
		data.putExtra("windroid.extra.ITEM_ID", (long)evt._id);
		data.setAction("windroid.SHOW_EVENT");
		getContext().startActivity(data);    				
	}
	
	private void deleteEvent(Event evt) 
	{		
		// The row is removed and the list rebuilt before the database delete, so a failed delete
		// is only logged and the row stays gone from the list.
		ActiveReminders.remove(evt);
		setupListRows();		
		SQLiteDatabase db = BaseServiceProvider.getDatabase(getContext(),false);
		try{				
			String error="";
			evt.deleteWhere(db, "_id=" + evt._id, error);
		}catch (Exception ex) {
			Log.e("WND-DBG", "Exception deleting event:"+ ex.getMessage());
		}        			
	}
	private void snoozeEvent(Event evt)
	{
		// This dialog closes before the parent opens its snooze dialog, so the two are not on
		// screen together.
		this.dismiss();
		mParent.snoozeDialog(evt);		
	}
}
