/*
 * Converts between Date and the string forms used in Exchange requests. parseDate tries four
 * patterns in turn, each after the previous one throws, and never returns null. parseDateOnly does
 * the same for date-only strings. The convert methods format in the device's default time zone,
 * and only convertToASExchangeDateZulu first shifts by the zone offset. Each convert method
 * returns "" if formatting throws.
 */
package com.fennolix.nitroid.helpers;

import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ExchangeDateFormats
{
	/**
	 * Tries the patterns yyyyMMdd'T'HHmmss, yyyy-MM-dd'T'HH:mm:ss, yyyy-MM-dd, then HH:mm:ss.
	 * SimpleDateFormat is lenient by default and ignores trailing text such as Z or fractional
	 * seconds.
	 */
	public static Date parseDate(String string)
	{
		Date date;
		Calendar cal = Calendar.getInstance();
		TimeZone tz = cal.getTimeZone();
		try 
		{
            DateFormat formatter;
            formatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
            date = formatter.parse(string);
            // A trailing z or Z adds the local zone offset at that instant; in a UTC+2 zone that
            // is 7200000 ms.
            if (string.toLowerCase().endsWith("z"))
            {
	            int nOffset = tz.getOffset(date.getTime());
	            Calendar c = Calendar.getInstance();
		    	c.setTime(date);
		    	c.add(Calendar.MILLISECOND, nOffset);
		    	date=c.getTime();        
            }
        } 
		catch (Exception e) 
		{
        	try 
        	{
		        DateFormat formatter;
		        formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				date = formatter.parse(string);
	            if (string.toLowerCase().endsWith("z"))
	            {
		            int nOffset = tz.getOffset(date.getTime());
		            Calendar c = Calendar.getInstance();
			    	c.setTime(date);
			    	c.add(Calendar.MILLISECOND, nOffset);
			    	date=c.getTime();        
	            }
			} 
        	catch (Exception e2) 
        	{
        		Log.e("WND-DBG","Exception parsing date from " + string + " :" + e2.getMessage());
        		try 
        		{
			        DateFormat formatter;
			        Log.e("WND-DBG","Tring to parse with yyyy-MM-dd : " + string);
			        formatter = new SimpleDateFormat("yyyy-MM-dd");
					date = formatter.parse(string);
		            if (string.toLowerCase().endsWith("z"))
		            {
			            int nOffset = tz.getOffset(date.getTime());
			            Calendar c = Calendar.getInstance();
				    	c.setTime(date);
				    	c.add(Calendar.MILLISECOND, nOffset);
				    	date=c.getTime();        
		            }
				} 
        		catch (Exception e3) 
        		{
        			// try parsing the hms date
    			    Log.e("WND-DBG","Exception parsing yyyy-MM-dd from " + string + " :" + e3.getMessage());
        			try 
        			{
				        DateFormat formatter;
				        
				        Log.e("WND-DBG","Tring to parse with HH:mm:ss : " + string);
				        formatter = new SimpleDateFormat("HH:mm:ss");
				        date = formatter.parse(string);
			            if (string.toLowerCase().endsWith("z"))
			            {
				            int nOffset = tz.getOffset(date.getTime());
				            Calendar c = Calendar.getInstance();
					    	c.setTime(date);
					    	c.add(Calendar.MILLISECOND, nOffset);
					    	date=c.getTime();        
			            }
					} 
        			catch (Exception e5) 
        			{
        				Log.e("WND-DBG","Exception parsing HH:mm:ss from " + string + " :" + e5.getMessage());
        				// When every pattern fails, the result is the current time, so a caller
        				// cannot tell a failed parse from a real one.
        				date = new Date();
        			}
        		}
        	}
		}
		return date;
	}
	
	
	/**
	 * Formats in the default zone and appends a literal Z without shifting the time.
	 */
	public static String convertToExchangeDate(Date dt)
	{
		String s="";
		
		    try 
		    {
	            DateFormat formatter;
	            formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	            s=formatter.format(dt);
	        } catch (Exception e) 
	        {
	        }
		
	    return s;
	}
	
	
	/**
	 * Compact form with a literal Z; the time is not shifted.
	 */
	public static String convertToASExchangeDate(Date dtgmt)
	{
		String s="";
		
		    try 
		    {
	            DateFormat formatter;
	            formatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
	            s=formatter.format(dtgmt);
	        } catch (Exception e) 
	        {
	        }
		
	    return s;
	}


	
	/**
	 * Seconds precision, with a fixed ".000Z" suffix appended instead of real milliseconds.
	 */
	public static String convertToASExchangeDateSymbols(Date dtgmt)
	{
		String s="";
		
		    try 
		    {
	            DateFormat formatter;
	            formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	            s=formatter.format(dtgmt)+".000Z";
	        } catch (Exception e) 
	        {
	        }
		
	    return s;
	}
		


	/**
	 * Subtracts the zone offset at dt before formatting; in a UTC+2 zone, 7200000 ms are removed.
	 * If formatting throws, the result is "".
	 */
	public static String convertToASExchangeDateZulu(Date dt)
	{
		String s="";
		
		    try 
		    {
		    	Calendar cal = Calendar.getInstance();
		    	TimeZone tz = cal.getTimeZone();
		    	long nOffset = tz.getOffset(dt.getTime());
		    	Calendar c = Calendar.getInstance();
		    	c.setTime(dt);
		    	c.add(Calendar.MILLISECOND, (int) -nOffset);
		    	Date dtgmt=c.getTime();
		    	
	            DateFormat formatter;
	            formatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
	            s=formatter.format(dtgmt);
	            
	        } catch (Exception e) 
	        {
	        }
		
	    return s;
	}
		
	
	
	/**
	 * Tries the strict compact yyyyMMdd first; with lenient off, an out-of-range month such as 13
	 * throws. It then tries lenient yyyy-MM-dd, and if that fails too, returns today's date from
	 * StoopidHelpers.getTodayDateOnly.
	 */
	public static Date parseDateOnly(String string)
	{
		Date date;
		Calendar cal = Calendar.getInstance();
		try 
		{
            DateFormat formatter;
            formatter = new SimpleDateFormat("yyyyMMdd");
            formatter.setLenient(false);
            date = formatter.parse(string);
        } 
		catch (Exception e) 
		{
        	try 
        	{
		        DateFormat formatter;
		        formatter = new SimpleDateFormat("yyyy-MM-dd");
				date = formatter.parse(string);
			} 
        	catch (Exception e2) 
			{
        		date=StoopidHelpers.getTodayDateOnly();
        	}
		}
		 return date;
	}
	
	

}
