package com.fennolix.nitroid;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageButton;

import com.fennolix.libraries.data.DBHelpers;
import com.fennolix.nitroid.calendar.CalendarView;

public class GetShortcuts extends Activity {
	@Override
	public SQLiteDatabase openOrCreateDatabase (String name, int mode, SQLiteDatabase.CursorFactory factory)	{
		return DBHelpers.openDBCreateIfAbsent(this, name, mode, factory);
	}
	/** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.getshortcuts);
        
		ImageButton ibEmail = (ImageButton) findViewById(R.id.BtnEmail);
		ibEmail.setOnClickListener(new View.OnClickListener()	{

			public void onClick(View v)
			{
				setupShortcut("windroid.VIEW_EMAILLIST", "EMail", R.drawable.icon_email, ViewEmail.class.getName());
				 //Close this activity once the shortcut is chosen
				finish();
			}
		});

		ImageButton ibContacts = (ImageButton) findViewById(R.id.BtnContacts);
		ibContacts.setOnClickListener(new View.OnClickListener()	{

			public void onClick(View v)
			{
				setupShortcut("windroid.VIEW_CONTACTS", "Contacts", R.drawable.icon_contacts, com.fennolix.nitroid.ViewContacts.class.getName());
				 //Close this activity once the shortcut is chosen
				finish();
			}
		});

		ImageButton ibCalendar = (ImageButton) findViewById(R.id.BtnCalendar);
		ibCalendar.setOnClickListener(new View.OnClickListener()	{

			public void onClick(View v)
			{
				setupShortcut("windroid.VIEW_CALENDAR_DAY", "Calendar", R.drawable.icon_calendar, com.fennolix.nitroid.calendar.CalendarView.class.getName());
				 //Close this activity once the shortcut is chosen
				finish();
			}
		});
		
		ImageButton ibTask = (ImageButton) findViewById(R.id.BtnTasks);
		ibTask.setOnClickListener(new View.OnClickListener()	{

			public void onClick(View v)
			{
				setupShortcut("windroid.VIEW_TASKS", "Tasks", R.drawable.icon_task, com.fennolix.nitroid.ViewTasks.class.getName());
				 //Close this activity once the shortcut is chosen
				finish();
			}
		});

    }
    private void setupShortcut(String Action, String SCName, int icon, String ClassName)
    {
    	// Create the shortcut intent for the launcher to launch
    	Intent shortcutIntent = new Intent(Action); 
    	shortcutIntent.setClassName(GetShortcuts.this, ClassName);
    	
    	// Set the name of the shortcut as it will appear in the Launcher
    	Intent resultIntent = new Intent();
    	resultIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
    	resultIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, SCName);
    	
    	// Set the resource for the icon for the shortcut
    	Parcelable iconResource = Intent.ShortcutIconResource.fromContext(
    			GetShortcuts.this,   // Our application's context
    			icon); // The resource of the icon 
    	
    	
    	resultIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

    	// Now, return the result to the launcher
    	setResult(RESULT_OK, resultIntent);
    	
    }
}
