/*
 * Holds the app's global settings as one database row and keeps a static cached copy for other
 * code to read. loadRuntimeSettings reads the table into mInstance and copies the 24-hour flag
 * into Event. loadRuntimeSettingsIfNotLoaded loads only on first use. saveSettings replaces the
 * stored row and then reloads the cache. clone gives a separate copy to edit, and getNumWeekDays
 * counts the days of the configured week.
 */
package com.fennolix.data.appobjects;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.fennolix.data.dataobjects.ND_RuntimeData;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;
import java.util.Date;

// these are all our saved global settings.
public class RuntimeSettings extends ND_RuntimeData implements Cloneable
{

	/**
	 * Null until the first load. After that it holds the stored row, or a default instance when
	 * the table does not hold exactly one row.
	 */
	protected static RuntimeSettings mInstance = null;

	public RuntimeSettings()
	{
		_id=-1;
		Is24Hour = false;
		WorkStartTime = new Date(1970,1,1,9,0);//09h00
        WorkEndTime= new Date(1970,1,1,17,0);//17h00
        CustomWeekDays = false;
        LockAgendaView = true;
        FirstDay = 0;
        LastDay = 6;
        AllDaysOnTop = false;
        LightTheme = false;
        AutoSaveInterval = 20;
        EmailSelector = true;
        NoServerDelete = false;
        NoServerMark = false;
        EmailTextSize = 2;
        ContactExportFormat = "L, F";
	}

	@Override
	public Object clone()
	{
		// The copy comes from the constructor, so its _id stays -1 instead of being copied. The
		// two dates are cloned so that changing the copy's times leaves this object's untouched;
		// all other fields are assigned directly.
		RuntimeSettings rts = new RuntimeSettings();
		rts.Is24Hour = Is24Hour;
		rts.CustomWeekDays = CustomWeekDays;
		rts.FirstDay = FirstDay;
		rts.LastDay = LastDay;
		rts.WorkEndTime = (Date) this.WorkEndTime.clone();
		rts.WorkStartTime = (Date) this.WorkStartTime.clone();
		rts.LockAgendaView = LockAgendaView;
		rts.AllDaysOnTop = AllDaysOnTop;
		rts.LightTheme = LightTheme;
		rts.AutoSaveInterval = AutoSaveInterval;
		rts.EmailSelector = EmailSelector;
		rts.NoServerDelete = NoServerDelete;
		rts.NoServerMark = NoServerMark;
		rts.EmailTextSize = EmailTextSize;
		rts.ContactExportFormat = ContactExportFormat;
		rts.CalendarZoomPercent = CalendarZoomPercent;
		rts.ContactsFilterCategories = ContactsFilterCategories;
		rts.ContactsFilterMode = ContactsFilterMode;
		rts.CurrentContactFolder = CurrentContactFolder;
		rts.EventFilterCategories = EventFilterCategories;
		rts.EventFilterMode = EventFilterMode;
		rts.CurrentEventFolder = CurrentEventFolder;
		rts.TaskFilterCategories = TaskFilterCategories;
		rts.TaskFilterMode = TaskFilterMode;
		rts.CurrentTaskFolder = CurrentTaskFolder;
		rts.CurrentSearchFolder = CurrentSearchFolder;
		rts.CurrentSearchHistoryCode = CurrentSearchHistoryCode;
		return rts;
	}

	@Override
	public DBBase newInstance()
	{
		return new RuntimeSettings();
	}

	public static boolean loadRuntimeSettings(SQLiteDatabase db)
	{
		try
		{
			// Defaults are put in place first, so a missing row, several rows or a failed query
			// all leave usable settings and return false.
			mInstance = new RuntimeSettings();
			RuntimeSettings ps = new RuntimeSettings();
			String error = "";
			ArrayList<DBBase> al = ps.loadWhere(db, false, ps.columnNames, "1=1", null,
					null, null, null, null, error);
			if (al != null && al.size()==1)
			{
				mInstance = (RuntimeSettings) al.get(0);
				return true;
			}

		} catch (Exception e)
		{
		}
		finally
		{
			// Runs on every outcome, so Event's 24-hour flag follows whatever settings end up
			// cached, defaults included.
			if (mInstance != null)
				Event.mb24HourTimes = mInstance.Is24Hour;
		}


		return false;
	}
	
	public static RuntimeSettings loadRuntimeSettingsIfNotLoaded(Context ctx)
	{
		if (mInstance!=null)
			return mInstance;
		
		SQLiteDatabase db = BaseServiceProvider.getDatabase(ctx, true);
		try
		{
			loadRuntimeSettings(db);
		} catch (Exception e)
		{
		}
		
		// When loading found no single row, this returns the defaults rather than null.
		return mInstance;
		
		
	}

	public static void saveSettings(SQLiteDatabase db,RuntimeSettings rs)
	{
		try
		{
			String error = "";
			// Every row is deleted first so that the table holds only this one afterwards, which
			// is the only case loadRuntimeSettings accepts.
			rs.deleteWhere(db, "1=1", error);
			// _id is reset to -1, as the constructor does, before saving. The reload afterwards
			// refreshes mInstance from the table.
			rs._id=-1;
			rs.save(db, error);	
			loadRuntimeSettings(db);
		} catch (Exception e)
		{
		}
	}

	
	public int getNumWeekDays()
	{
		// Without custom week days the full week is counted, whatever FirstDay and LastDay hold.
		if (!CustomWeekDays)
			return 7;
		
		// A range that does not wrap: FirstDay 1 and LastDay 5 gives 5 days.
		if (FirstDay <= LastDay)
		{
			return (LastDay - FirstDay)+1;
		}
		else
		{
			// the week wraps around, so count the days not skipped
			int daysBetween = (FirstDay - LastDay)-1;
			// Example: FirstDay 5 and LastDay 1 skip days 2 to 4, so daysBetween is 3 and 4 days
			// remain (5, 6, 0, 1).
			int rest = 7-daysBetween;
			return rest;
		}
	}
	
}
