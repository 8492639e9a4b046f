/*
 * Parses a multistatus calendar reply and stores each event through a BaseServiceProvider.
 * saveCalendarItems walks the responses, reports progress, and clears the requested day range once
 * before the first response. processCalendarResponseNode records the response href, then fills an
 * Event through processPropStats for each status-200 propstat and saves it. Free/busy text is
 * mapped back to the codes CreateEventRequest writes. A parse error ends the walk without error,
 * and the returned count covers only the responses begun up to that point.
 */
package com.fennolix.exchange.e2003;

import com.fennolix.data.appobjects.Event;
import com.fennolix.nitroid.StatusBarUpdater;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.UIHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.io.IOException;
import java.io.StringReader;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class GetCalendarResponse
{

	public int saveCalendarItems(StatusBarUpdater uiupdater,
			                      String body,
			                      BaseServiceProvider bsp,
			                      boolean                 bNeedsClearing,
			                      Date                    day,
			                      int                     nDays
			                     ) 
	{
		int nCals = 0;
		try
		{
			XmlPullParserFactory parserFact;
			
			parserFact = XmlPullParserFactory.newInstance();
			
			parserFact.setNamespaceAware(true);
			XmlPullParser xpp = parserFact.newPullParser();
		
			xpp.setInput(new StringReader(body));			
			
			int currEvent = xpp.getEventType();
			String sEvent = xpp.getName();
			while(currEvent != XmlPullParser.END_DOCUMENT)
			{
				if (currEvent == XmlPullParser.START_TAG)
				{
					sEvent = xpp.getName();
				}
				
				if (currEvent == XmlPullParser.START_TAG && sEvent.equals("response"))
				{
					// Shows a 1-based count: the first response displays "Processing event 1".
					UIHelpers.UpdateUI(uiupdater, null, "Processing event " + (nCals+1));
					// Clearing waits for the first response, so an empty or unparsable reply keeps
					// the existing events for that range.
					if (bNeedsClearing && day != null)
					{
						bsp.clearEventsForDay(bsp.mAccountParams.AccountID, day, nDays);
						bNeedsClearing = false;
					}
					processCalendarResponseNode(xpp, bsp);
					// Counted even when no propstat in the response was saved.
					nCals++;
				}
				
				currEvent = xpp.next();
			}
			
		}
		catch(Exception ex)
		{
			
		}
		
		return nCals;
	}

	private void processCalendarResponseNode(XmlPullParser xpp, BaseServiceProvider bsp) throws XmlPullParserException, IOException
	{
		String href = null;
		// One Event is shared by every propstat in this response. A second status-200 propstat
		// overwrites its fields and saves it again.
		Event evt = new Event();
		
		int currEvent = xpp.getEventType();
		String sEvent = xpp.getName();
		
		while(!(currEvent == XmlPullParser.END_TAG && xpp.getName().equals("response")))
		{
			if (currEvent == XmlPullParser.START_TAG)
				sEvent = xpp.getName();
			
			if (currEvent == XmlPullParser.START_TAG && sEvent.equals("href"))
			{
				// Only an href met before a propstat is used; otherwise EventID stays null.
				href = xpp.nextText();
			}
			
			if (currEvent == XmlPullParser.START_TAG && sEvent.equals("propstat"))
			{
				if(processPropStats(xpp, bsp, evt))
				{
					// Runs after processPropStats, so the response-level href replaces the href
					// read from the properties.
					evt.EventID = href;
					bsp.SaveEvent(bsp.mAccountParams.AccountID, evt, true, false, null);					
				}
			}
			
			currEvent = xpp.next();
		}
		
	}

	private boolean processPropStats(XmlPullParser xpp, BaseServiceProvider bsp, Event evt) throws XmlPullParserException, IOException
	{
		boolean bResult = false;

		try
		{
			PropstatInfo psi = PropstatInfo.parsePropStat(xpp);
			if (psi != null)
			{
				if (psi.StatusCode == 200)
				{
					evt.AccountID = bsp.mAccountParams.AccountID;
					evt.Direction = 1;
					evt.Status = 1;
					evt.FBStatus = getFBCode(psi.getStringProperty("busystatus"));
					// Missing values fall back to defaults: sensitivity 0, attendee status 5, not
					// all-day.
					evt.Privacy = psi.getIntProperty("sensitivity", 0);
					evt.AttendeeStatus = psi.getIntProperty("attendeestatus", 5);
					evt.MeetingStatus = psi.getStringProperty("meetingstatus");
					evt.EventChangeKey = psi.getStringProperty("repl-uid");
					evt.IsAllDay = psi.getIntProperty("alldayevent", 0) == 1;
					evt.Body = psi.getStringProperty("textdescription");
					// Duration arrives in seconds: 5400 gives 90 minutes, and a missing value
					// defaults to 3600, which gives 60.
					evt.DurationMins = psi.getIntProperty("duration", 3600) / 60;
					evt.EndDateTime = psi.getDateProperty("dtend", null);
					evt.IsUTC = true;
					evt.EventID = psi.getURLProperty("href");
					evt.IsRecurrence = psi.getIntProperty("instancetype", 0) != 0;
					evt.Location = psi.getStringProperty("location");
					evt.Organizers = psi.getStringProperty("organizer");					
					evt.StartDateTime = psi.getDateProperty("dtstart", StoopidHelpers.getTodayDateOnly());
					evt.Subject = psi.getStringProperty("subject");
					evt.ReminderAt = psi.getDateProperty("remindernexttime", null);
					// A next-reminder time before tomorrow's midnight counts as an active reminder
					// as given.
					if (evt.ReminderAt != null && evt.ReminderAt.getTime() < StoopidHelpers.getTomorrowDateOnly().getTime())
					{
						evt.ReminderType = 1;
						evt.ReminderStatus = 1;
					}
					else
					{
						// Otherwise the offset is applied to the start: start 10:00 with offset
						// 900 gives 09:45. A missing offset (-1) switches the reminder off.
						int nsecsPrior = psi.getIntProperty("reminderoffset", -1);
						if (nsecsPrior >= 0 && evt.StartDateTime != null)
						{
							evt.ReminderAt = new Date(evt.StartDateTime.getTime() - (nsecsPrior * 1000));
							evt.ReminderType = 1;
							evt.ReminderStatus = 1;
						}
						else
						{
							evt.ReminderType = 2;
							evt.ReminderStatus = 2;
						}
					}
					bResult = true;
				}
			}
		}
		catch(Exception ex)
		{
		}
		
		return bResult;
	}

	/**
	 * Matching ignores case, and unknown text maps to 2 (Busy). Null input throws, which
	 * processPropStats catches and returns false.
	 */
	private int getFBCode(String stringProperty)
	{
		int nCode = 0;
		
		if (stringProperty.equalsIgnoreCase("Free"))
		{
			nCode = 0;
		}
		else if (stringProperty.equalsIgnoreCase("Tentative"))
		{
			nCode = 1;
		}
		else if (stringProperty.equalsIgnoreCase("Busy"))
		{
			nCode = 2;
		}
		else if (stringProperty.equalsIgnoreCase("OOF"))
		{
			nCode = 3;
		}
		else
		{
			nCode = 2;
		}
		
		return nCode;
	}
	
	
}
