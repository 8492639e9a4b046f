/*
 * Parses a WebDAV multistatus reply to a task PROPFIND and saves each task through the service
 * provider. saveTaskItems walks the response elements and sums how many tasks each
 * processTaskResponseNode call saved. That method collects the href, has processPropStats fill a
 * Task from the propstat, and saves it with the href as TaskID. The account's tasks are cleared at
 * most once, right before a save within the first response.
 */
package com.fennolix.exchange.e2003;

import com.fennolix.data.appobjects.Task;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.io.IOException;
import java.io.StringReader;
import java.util.Calendar;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * This class is responsible for parsing the response received from task download operations
 *  
 *
 */
public class GetTaskResponse {
	
	/**
	 * Returns the number of tasks saved, or 0 when parsing throws.
	 */
	public int saveTaskItems(String sBody,BaseServiceProvider bsp,boolean bClear)
	{
		try
		{
			XmlPullParserFactory parserFact = org.xmlpull.v1.XmlPullParserFactory.newInstance();
			parserFact.setNamespaceAware(true);
			XmlPullParser xpp = parserFact.newPullParser();
			xpp.setInput(new StringReader(sBody));
	        
	        //find response objects we're looking for down the document tree
	        int currEvent = xpp.getEventType();
	        String sEvent = xpp.getName();
	        int total = 0;
	        
	        while(currEvent != XmlPullParser.END_DOCUMENT)
	        {
	        	if (currEvent == XmlPullParser.START_TAG)
	        		sEvent = xpp.getName();
	        	
	        	//if we found a start tag, check its name
	        	if (currEvent == XmlPullParser.START_TAG && (sEvent.equals("response")))
	        	{
	        	    total += processTaskResponseNode(xpp,bsp,bClear);
	        	    // Only the first response node receives the caller's bClear; every later one
	        	    // gets false.
	        	    bClear = false;
	        	}
	        			   
	        		        		
	        	currEvent = xpp.next();
	        }
	        
			return total;
		}
		
		catch(Exception e)
		{
		}
		return 0;
	}
	
	private int processTaskResponseNode(XmlPullParser xpp,BaseServiceProvider bsp,boolean bClear) throws XmlPullParserException, IOException
	{
		String href = null;
		Task tsk = new Task();
		int items = 0;
		
		//we got the response node so let's collect things
		int currEvent = xpp.getEventType();
        String sEvent = xpp.getName();
        // Loops until the end tag of response; getName is consulted only on END_TAG events.
        while(currEvent != XmlPullParser.END_TAG || !xpp.getName().equals("response"))
        {
        	if (currEvent == XmlPullParser.START_TAG)
        		sEvent = xpp.getName();
        	
        	//if we found a href, collect it
        	if (currEvent == XmlPullParser.START_TAG && (sEvent.equals("href")))
        	{
        		// The href has to arrive before the propstat, since TaskID takes its current
        		// value.
        		href = xpp.nextText();
        	}
        	
        	//if we find status, just eat it
        	if (currEvent == XmlPullParser.START_TAG && (sEvent.equals("status")))
        	{
        		String stext = xpp.nextText();
        	}
        	        	
        	//assume this is a propstat tag containing properties for us  
        	if (currEvent == XmlPullParser.START_TAG && (sEvent.equals("propstat")))
        	{
        		if (processPropStats(xpp,bsp,tsk))
        		{
        			tsk.TaskID = href;
        		
        		        			
        			//save the item
        			if (bClear)
        			{
        				bsp.clearAllTasks(bsp.mAccountParams.AccountID);
        				bClear = false;
        			}
        			
        			CallLogger.Log("Saving task: " + tsk.TaskID);
        			bsp.SaveTask(tsk);
        			// Counts saves, not responses: a response with several good propstats counts
        			// each one, and each saves the same Task.
        			items++;
        		}
        	}
        		        		
        	currEvent = xpp.next();
        }
        return items;
	}
	
	/**
	 * Returns true only when the propstat status is 200 and no step threw; the caller then saves.
	 */
	private boolean processPropStats(XmlPullParser xpp,BaseServiceProvider bsp,Task tsk) throws XmlPullParserException, IOException
	{
		try
		{
            PropstatInfo psi = PropstatInfo.parsePropStat(xpp);
            if (psi == null || psi.StatusCode != 200) return false;
            
            tsk.Body = psi.getStringProperty("textdescription");
            tsk.BodyFormat = "HTML";
                        
            tsk.Direction = 1;
            tsk.TaskChangeKey = psi.getStringProperty("repl-uid");
            tsk.CompletedDate = psi.getDateProperty("0x810f", null);
            tsk.StartDate = psi.getDateProperty("0x8104", null);
            tsk.DueDate = psi.getDateProperty("0x8105", null);
            
            int complete = psi.getIntProperty("0x8101", 1); //default to not completed
            // A missing 0x8101 defaults to 1, so a task counts as complete only when the value is
            // exactly 2.
            tsk.IsComplete = (complete == 2 ? true : false);
            
            tsk.ReminderAt = psi.getDateProperty("0x8502", null);
            // No reminder gives ReminderStatus 2, a reminder time before now gives 12, and a later
            // one gives 1; a reminder set an hour ago yields 12.
            if (StoopidHelpers.isNullOrEmpty(tsk.ReminderAt))
            		tsk.ReminderStatus = 2;
            else
            {
            	if (tsk.ReminderAt.getTime() < Calendar.getInstance().getTimeInMillis())
            	{
            		tsk.ReminderStatus = 12;
            	}
            	else
            	{
            		tsk.ReminderStatus = 1;
            	}
            }
            
            String impstr = psi.getStringProperty("importance");
            if (impstr != null)
            {
            	// Unlike mail, task importance is compared as a number string: "2" maps to 2, "0"
            	// to 0 and anything else to 1.
            	if (impstr.equalsIgnoreCase("2"))
            		tsk.Importance = 2;
            	else if (impstr.equalsIgnoreCase("0"))
            		tsk.Importance = 0;
            	else
            		tsk.Importance = 1; //normal
            	            	
            }
            
            tsk.Subject = psi.getStringProperty("subject");
            
            return true;
            

		}
		catch(Exception e)
		{
			//catch here to prevent screwing up the enumeration
			return false;
		}
	
	}
}
