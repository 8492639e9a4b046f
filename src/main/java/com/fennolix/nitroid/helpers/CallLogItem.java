/*
 * Holds one call-log entry and renders its age as localized relative text in minutes, hours or
 * days.
 */
package com.fennolix.nitroid.helpers;

import android.telephony.PhoneNumberUtils;

import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.R;

import java.util.Calendar;
import java.util.Date;

public class CallLogItem {
    public String Number = null;
    public String DisplayName = null;
    public Date CallDate = null;
    public int CallType = 0;
    public CallLogItem(String nm, String Num, Date dt, int tp)
    {
    	DisplayName = nm;
    	Number = Num;
    	CallDate = dt;
    	CallType = tp;
        // Overwrites Number with the PhoneNumberUtils formatted form of the given number.
        Number = PhoneNumberUtils.formatNumber(Number);
    }
    
    /**
     * Integer division truncates each unit: 59 minutes old gives mins 59, 90 minutes gives hours 1
     * and the singular hour text, and 30 hours gives days 1. Under 24 hours uses hours or minutes,
     * otherwise days; every result starts with a space. A future CallDate makes diff negative and
     * lands in the minutes branch.
     */
    public String getDateFormatted()
    {
    	Calendar now = Calendar.getInstance() ;
    	String stime = ""; 
    	long hourmillis = 1000*60*60;
    	long minutemillis = 1000*60;
    	long diff = (now.getTimeInMillis() - CallDate.getTime()) ;
    	long days = diff / (hourmillis * 24);
    	long hours = diff / (hourmillis);
    	long mins = diff / ( minutemillis);
    	if(hours < 24)
    	{
    		if(hours < 1)
    		{
    			if(mins != 1)
    				stime += String.format(" " + MainApp.Instance.getString(R.string._d_mins_ago_), mins);
    			else
    				stime += String.format(" " + MainApp.Instance.getString(R.string._d_min_ago_), mins);
    		}
			else if(hours != 1)
				stime += String.format(" " + MainApp.Instance.getString(R.string._d_hours_ago_), hours);
			else
				stime += String.format(" " + MainApp.Instance.getString(R.string._d_hour_ago_), hours);
    	}
    	else
    	{
			if(days != 1)
				stime += String.format(" " + MainApp.Instance.getString(R.string._d_days_ago_), days);
			else
				stime += String.format(" " + MainApp.Instance.getString(R.string._d_day_ago_), days);
    	}
    	return stime;
    }

}
