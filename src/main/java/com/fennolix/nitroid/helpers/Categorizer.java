/*
 * Lets the user pick categories in a multi-choice dialog and stores the choice as a string of
 * comma-wrapped category ids. setCategories fills name, id and selection arrays in fields that the
 * dialog listeners read later. On OK the string goes onto an Event, Task or Contact, which is
 * saved as a new change record, or into a caller's StringBuilder.
 */
package com.fennolix.nitroid.helpers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;

import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.CategoryInfo;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.Task;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.nitroid.BaseActivity;
import com.fennolix.nitroid.R;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.Calendar;
import java.util.UUID;

public class Categorizer {
	String[] catNames = null;
	int[] catIDs = null;
	boolean[] catsel = null;
	int iLastChoice = -1;
	DBBase baseObject = null;
	String CatID = null;
	BaseActivity activeView = null;
	StringBuilder CategoriesSB = null;
	/**
	 * A non-null sbCats overrides orgCats as the preselected id string; with no category names the
	 * method returns without a dialog.
	 */
	public void setCategories(DBBase baseObj, String orgCats,StringBuilder sbCats, BaseActivity view)
	{
		baseObject = baseObj;
		CatID = orgCats;
		activeView = view;
		CategoriesSB = sbCats;
		if(CategoriesSB != null)
		{
			CatID = CategoriesSB.toString();
		}
		AlertDialog.Builder bldr = new AlertDialog.Builder(activeView);
		catNames = CategoryManager.getCategoryNames();

		if(catNames == null || catNames.length == 0)
			return;
		catsel = new boolean[catNames.length];
		catIDs = new int[catNames.length];
		if(!StoopidHelpers.isNullOrEmpty(CatID))
		{
			// Stored strings like ,3,,5, split into empty and numeric pieces; empties are skipped
			// and each id's category name ticks the matching entry.
			String[] ids = CatID.split(",");
			for(int i = 0; i < ids.length; i++)
			{
				if(ids[i] != null && ids[i].length() != 0)
				{
					CategoryInfo ci = CategoryManager.getCategory(Integer.parseInt(ids[i]));
					for(int j = 0; j < catNames.length; j++)
					{
						if(catNames[j].equalsIgnoreCase(ci.CatName))
							catsel[j] = true;
					}	
				}
			}
		}
		// Keeps catIDs index-aligned with catNames so a dialog position maps straight to an id.
		for(int j = 0; j < catNames.length; j++)
		{
			CategoryInfo ci = CategoryManager.getCategory(catNames[j]);
			catIDs[j] = ci._id;
		}
		bldr.setMultiChoiceItems(catNames, catsel, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which,
					boolean isChecked) {
				// catsel is the array the dialog was built with; unchecking leaves iLastChoice as
				// it was, so OK rechecks catsel at that index.
				catsel[which] = isChecked;
				if(isChecked)
					iLastChoice = which;
				
			} 
		});
		bldr.setNegativeButton(R.string.cancel, null);
		bldr.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				// the most recently checked category goes first
				String s = "";
				// Example: indices 0 and 2 checked with ids 4 and 9, index 2 last, gives ,9,,4,;
				// no selection gives an empty string.
				if(iLastChoice >= 0 && catsel[iLastChoice])
				{
					s += ("," +catIDs[iLastChoice] + ",");		
					
				}

				for(int i = 0; i < catsel.length;i++)
				{
					if(catsel[i])
					{
						if(i != iLastChoice)
						{
							s += ("," +catIDs[i] + ",");
						}
					}
				}
				
				if(baseObject != null)
				{
					if(baseObject.getClass().equals(Event.class))
					{
						Event evt = (Event)baseObject;
						evt.CatIDs = s;
						updateEvent(evt);
					}
					if(baseObject.getClass().equals(Task.class))
					{
						Task tsk = (Task)baseObject;
						tsk.CatIDs = s;
						updateTask(tsk);
					}
					if(baseObject.getClass().equals(Contact.class))
					{
						Contact cnt = (Contact)baseObject;
						cnt.CatIDs = s;
						updateContact(cnt);
					}
				}
				else
				{
					// With no target object the string goes into the caller's builder; if that is
					// null too, the choice is dropped.
					if(CategoriesSB != null)
					{
						if(CategoriesSB.length() > 0)
							CategoriesSB.replace(0,CategoriesSB.length(),s);
						else
							CategoriesSB.append(s);
					}
				}
			}



			});
		bldr.setTitle(R.string.select_categories);

		bldr.show();
	} 
	
	/**
	 * Saves a clone under a new 32-character id instead of editing in place, with OriginalEventID
	 * pointing at the first id in the chain. Only a successful save refreshes the view and starts
	 * a background refresh.
	 */
	protected boolean updateEvent(Event evt)
	{
		Event newEvent = (Event)evt.clone();
		
		if(StoopidHelpers.isNullOrEmpty(evt.OriginalEventID))
		{
			newEvent.OriginalEventID = evt.EventID;
		}
		else
		{
			newEvent.OriginalEventID = evt.OriginalEventID;
		} 
		newEvent.EventChangeKey = evt.EventChangeKey;
		newEvent.OriginalEventChangeKey = evt.EventChangeKey;
		newEvent.EventID = UUID.randomUUID().toString().replace("-","");
			
		newEvent.Operation = 2;
		newEvent.Direction = 2;
		newEvent.Status = 2;
		
		boolean z;
		SQLiteDatabase db = BaseServiceProvider.getDatabase(activeView, false);
		String error = "";
		if(!newEvent.save(db, error))
		{
			z = false;
		}
		else
		{
			activeView.doRefreshView();
			startRefresh();
			z = true;
		}
		return z; 	
	}
	private void startRefresh() {

		StartupReceiver.startRefreshing(activeView,
				null,  true, false,false);
	}

	/**
	 * Like updateEvent, but the clone gets _id -1 and an id from the current time in milliseconds,
	 * and the original task is saved too; the first failed save returns false and skips the
	 * refresh.
	 */
	protected boolean updateTask(Task tsk) {
		Task newTask = (Task)tsk.clone();
		
		newTask._id = -1;
		if(StoopidHelpers.isNullOrEmpty(tsk.OriginalTaskID))
		{
			newTask.OriginalTaskID = tsk.TaskID;
		}
		else
		{
			newTask.OriginalTaskID = tsk.OriginalTaskID;
		}
		newTask.TaskChangeKey = tsk.TaskChangeKey;
		newTask.OriginalTaskChangeKey = tsk.TaskChangeKey;

		newTask.TaskID = "" + Calendar.getInstance().getTime().getTime();
		newTask.Operation = 2;
		newTask.Direction = 2;
		newTask.Status = 2;

		boolean z; 
		SQLiteDatabase db = BaseServiceProvider.getDatabase(activeView, false);
		String error = "";
		if(!newTask.save(db, error))
		{
			z = false;
		}
		else if(!tsk.save(db, error))
		{
			z = false;
		}
		else
		{
			activeView.doRefreshView();
			startRefresh();
			z = true;
		}
		return z; 
	
	}
	/**
	 * Edits the contact itself rather than a clone; the original id and change key are recorded
	 * only the first time, so later edits keep the earliest ones.
	 */
	protected boolean updateContact(Contact cnt) {
		if(cnt == null)
			return false;
		cnt.Operation = 2;
		cnt._id = -1;
		if(StoopidHelpers.isNullOrEmpty(cnt.OriginalContactID))
		{
			cnt.OriginalContactID = cnt.ContactID;
			cnt.OriginalContactChangeKey = cnt.ContactChangeKey;
		}

		cnt.ContactID = "" + Calendar.getInstance().getTime().getTime();
		cnt.Direction = 2;
		cnt.Status = 2;

		SQLiteDatabase db = BaseServiceProvider.getDatabase(activeView, false);
		boolean z;
		String error = "";
		if(!cnt.save(db, error))
		{
			z = false;
		}
		else
		{
			activeView.doRefreshView();
			startRefresh();
			z = true;
		}   
		return z;
	}
	public void pickCategories(StringBuilder currentCats, BaseActivity view)
	{
		setCategories(null,null,currentCats,view);
	}
}
