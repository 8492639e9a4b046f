/*
 * Per-weekday peak-hour settings, cached in a static table keyed by Day 0–6 where Sunday is 0.
 * loadPeakInfo or loadPeakInfoIfNotLoaded fill the cache from the database, setPeakInfo edits one
 * day in memory, and savePeakInfo replaces every stored row with the cache contents. isPeakTimeNow
 * reads only the cache, so it treats every time as peak until a load has supplied the current day.
 */
package com.fennolix.data.appobjects;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.fennolix.data.dataobjects.ND_PeakData;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

public class PeakSettings extends ND_PeakData {

	public static final int TYPE_NONE=0;
	public static final int TYPE_RANGE=1;
	public static final int TYPE_ALLDAY=2;
	
	/**
	 * Defaults are all-day peak (type 2) and an 08:00–18:00 window, of which isPeakTimeNow uses
	 * only the hour and minute.
	 */
	public PeakSettings(Integer day)
	{
		this._id=-1;
		Reverse=false;
		PeakType=2;
		StartTime=new Date(1970,1,1,8,0);
		EndTime=new Date(1970,1,1,18,0);
		
		this.Day=day;
	}

	public PeakSettings()
	{
		this._id=-1;
		Reverse=false;
		PeakType=2;
		StartTime=new Date(1970,1,1,8,0);
		EndTime=new Date(1970,1,1,18,0);
		
	}
	
	@Override
	public DBBase newInstance() {
		return new PeakSettings();
	}
	
	/**
	 * Shared by every caller in the process; getDaySettings and isPeakTimeNow read it, and the
	 * load, set and save methods change or persist it.
	 */
	static protected Hashtable<Integer, PeakSettings> mPeakInfo=new Hashtable<Integer, PeakSettings>();
	
	/**
	 * Clears the cache before querying, so a failed query leaves it empty. Rows with Day outside
	 * 0–6 are skipped, and a later row for the same Day replaces an earlier one.
	 */
	public static boolean loadPeakInfo(SQLiteDatabase db) {
		try
		{
			mPeakInfo.clear();
			PeakSettings ps=new PeakSettings();

			String error=""; 
			ArrayList<DBBase> al=ps.loadWhere(db, false, ps.columnNames, "1=1", null, null, null, "Day", null, error);
			if (al!=null)
			{
				for (int i=0; i< al.size(); i++)
				{
					PeakSettings p=(PeakSettings) al.get(i);
					
					if (p.Day>=0 && p.Day<7)
					{
						mPeakInfo.put(p.Day, p);	
					}
				}
				return false;
			}
		}
		catch (Exception e)
		{
			
		}
		return false;
	}
	
	/**
	 * Returns true only when the cache already held entries and nothing was loaded. An empty table
	 * means every call queries the database again.
	 */
	public static boolean loadPeakInfoIfNotLoaded(Context ctx) 
	{
		if (mPeakInfo.size()>0)
			return true;
		
		SQLiteDatabase db=BaseServiceProvider.getDatabase(ctx, true);
		try
		{
			mPeakInfo.clear();
			PeakSettings ps=new PeakSettings();

			String error=""; 
			ArrayList<DBBase> al=ps.loadWhere(db, false, ps.columnNames, "1=1", null, null, null, "Day", null, error);
			if (al!=null)
			{
				for (int i=0; i< al.size(); i++)
				{
					PeakSettings p=(PeakSettings) al.get(i);
					
					if (p.Day>=0 && p.Day<7)
					{
						mPeakInfo.put(p.Day, p);	
					}
				}
			}
		}
		catch (Exception e)
		{
			
		}
		return false;
	}


	/**
	 * Gives null for a day with no cached entry, and also for a null day, since Hashtable rejects
	 * null keys with an exception that is caught here.
	 */
	public static PeakSettings getDaySettings(Integer day)
	{
		PeakSettings settings=null;
		try
		{
			settings=mPeakInfo.get(day);
		}
		catch (Exception ex)
		{
			
		}
		
		return settings;
	}

	
	public static String formatTime(Date tm)
	{
		// Twelve-hour time with an AM/PM marker, so 18:00 formats as 06:00 PM.
		SimpleDateFormat sdf=new SimpleDateFormat("hh:mm a");
		return sdf.format(tm);
	}
	
	public static void setPeakInfo(PeakSettings currentPeak) {
		
		try
		{
			mPeakInfo.remove(currentPeak.Day);
			mPeakInfo.put(currentPeak.Day,currentPeak);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Deletes every row first, then saves each cached entry with _id reset to -1. An exception
	 * after the delete leaves only the entries saved so far.
	 */
	public static void savePeakInfo(SQLiteDatabase db) 
	{
		try
		{
			PeakSettings ps=new PeakSettings();

			String error="";
			
			//first clean up the table
			ps.deleteWhere(db, "1=1", error);
			
			Iterator<PeakSettings> itr=mPeakInfo.values().iterator();
			if (itr!=null)
			{
				while (itr.hasNext())
				{
					PeakSettings ps1=itr.next();
					ps1._id=-1;
					ps1.save(db, error);
				}
			}
					
		}
		catch (Exception e)
		{
			
		}
		
	}
	
	public static boolean isPeakTimeNow() 
	{
		Calendar cal=Calendar.getInstance();
		
		//peak time
		int dow=cal.get(Calendar.DAY_OF_WEEK);
		
		// DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so subtracting 1 gives the 0–6 cache key.
		PeakSettings ps=PeakSettings.getDaySettings(dow-1);
		if (ps==null)
		{
			return true; //if settings are undefined, assume everything is peak.
		}		

		if (ps.PeakType==PeakSettings.TYPE_NONE)
		{
			return false; //No peaks... everythings offpeak
		}
		else if (ps.PeakType==PeakSettings.TYPE_ALLDAY)
		{
			return true; //everythings peak. nothing is offpeak
		}

		try
		{
			Calendar calstart=Calendar.getInstance();
			calstart.setTime(ps.StartTime);

			Calendar calend=Calendar.getInstance();
			calend.setTime(ps.EndTime);

			// Times are compared as minutes since midnight with both ends inclusive. For
			// 08:00–18:00 that is 480..1080, so at 18:00 (1080) the day is still peak. Reverse
			// inverts the answer, and any PeakType other than 0 or 2 uses this window.
			int startdaymin=(calstart.get(Calendar.HOUR_OF_DAY)*60) + calstart.get(Calendar.MINUTE);
			int enddaymin=(calend.get(Calendar.HOUR_OF_DAY)*60) + calend.get(Calendar.MINUTE);
			int currdaymin=(cal.get(Calendar.HOUR_OF_DAY)*60) + cal.get(Calendar.MINUTE);

			if (ps.Reverse)
			{
				if (currdaymin>=startdaymin && currdaymin<=enddaymin)
					return false;
				return true;
			}
			else
			{
				if (currdaymin>=startdaymin && currdaymin<=enddaymin)
				{
					return true;
				}
				return false;
			}

		}
		catch (Exception e)
		{

		}

		return true;

	}

}
