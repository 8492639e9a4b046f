package com.fennolix.nitroid.helpers;

import com.fennolix.data.appobjects.Event;

import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The first VEVENT of an iCalendar text. mContents holds that event's own lines; the lines of its
 * VALARM are kept apart, and other components (VTIMEZONE, later events) are skipped, so their
 * DTSTART lines are not taken for the event's.
 */
public class vCalendarData extends BaseContentFile {

	protected ArrayList<ContentLine> mAlarm = new ArrayList<ContentLine>();

	public vCalendarData(String rawContent)
	{
		mContents = new ArrayList<ContentLine>();
		ArrayList<ContentLine> all = getContentLines(rawContent);
		if(all == null)
			return;
		boolean bInEvent = false;
		String nested = null;
		for(int i = 0; i < all.size(); i++)
		{
			ContentLine cl = all.get(i);
			// A BEGIN line leaves only the component name, with no other parts.
			boolean bBegin = cl.mCmdParts.size() == 0 && cl.mValParts.size() == 0;
			boolean bEnd = "END".equalsIgnoreCase(cl.mCommand);
			if(!bInEvent)
			{
				if(bBegin && "VEVENT".equalsIgnoreCase(cl.mCommand))
					bInEvent = true;
				continue;
			}
			if(nested != null)
			{
				if(bEnd && nested.equalsIgnoreCase(cl.getValue()))
					nested = null;
				else if("VALARM".equalsIgnoreCase(nested))
					mAlarm.add(cl);
				continue;
			}
			if(bEnd)
				break;
			if(bBegin)
				nested = cl.mCommand;
			else
				mContents.add(cl);
		}
	}

	/**
	 * Builds an unsaved Event. Times with a Z suffix are converted to local time; other times,
	 * including those with a TZID, are taken as local.
	 */
	public Event getEvent()
	{
		Event evt = new Event();
		evt.Subject = getText("SUMMARY");
		evt.Body = getText("DESCRIPTION");
		evt.Location = getText("LOCATION");
		evt.EventChangeKey = getText("UID");

		ContentLine cl = getCommand("DTSTART");
		if(cl != null && cl.getValue() != null)
		{
			evt.StartDateTime = parseDate(cl.getValue());
			evt.IsAllDay = cl.getValue().length() == 8;
		}
		cl = getCommand("X-MICROSOFT-CDO-ALLDAYEVENT");
		if(cl != null && "TRUE".equalsIgnoreCase(cl.getValue()))
			evt.IsAllDay = true;

		cl = getCommand("DTEND");
		if(cl != null && cl.getValue() != null)
			evt.EndDateTime = parseDate(cl.getValue());
		else
		{
			cl = getCommand("DURATION");
			long mins = cl == null ? NO_DURATION : getDurationMins(cl.getValue());
			if(evt.StartDateTime != null && mins >= 0)
				evt.EndDateTime = new Date(evt.StartDateTime.getTime() + mins * 60000L);
		}
		if(evt.StartDateTime != null && evt.EndDateTime != null)
			evt.DurationMins = (int)((evt.EndDateTime.getTime() - evt.StartDateTime.getTime()) / 60000L);

		cl = getCommand("ORGANIZER");
		if(cl != null)
			evt.Organizers = getAddress(cl);

		ArrayList<ContentLine> atts = getCommands("ATTENDEE");
		for(int i = 0; i < atts.size(); i++)
		{
			ContentLine att = atts.get(i);
			String sadd = getAddress(att);
			if(att.isParamsFound("ROLE=OPT-PARTICIPANT", null))
				evt.Optionals = StoopidHelpers.isNullOrEmpty(evt.Optionals) ? sadd : evt.Optionals + ";" + sadd;
			else
				evt.Attendees = StoopidHelpers.isNullOrEmpty(evt.Attendees) ? sadd : evt.Attendees + ";" + sadd;
		}

		evt.ReminderType = Event.EVT_REMINDER_OFF;
		for(int i = 0; i < mAlarm.size(); i++)
		{
			ContentLine al = mAlarm.get(i);
			if("TRIGGER".equalsIgnoreCase(al.mCommand) && evt.StartDateTime != null)
			{
				long mins = getDurationMins(al.getValue());
				if(mins != NO_DURATION)
				{
					// Triggers are offsets from the start; "-PT15M" is 15 minutes before it.
					evt.ReminderType = Event.EVT_REMINDER_ON;
					evt.ReminderAt = new Date(evt.StartDateTime.getTime() + mins * 60000L);
				}
				break;
			}
		}
		return evt;
	}

	private String getText(String cmd)
	{
		ContentLine cl = getCommand(cmd);
		if(cl == null || cl.getValues() == null || cl.getValues().size() == 0)
			return null;
		return vCardData.unescape(vCardData.joinValues(cl.getValues()));
	}

	private static Date parseDate(String val)
	{
		if(val.length() == 8)
			return ExchangeDateFormats.parseDateOnly(val);
		return ExchangeDateFormats.parseDate(val);
	}

	/**
	 * "Name<email>", as the providers store attendees; the name comes from the CN parameter.
	 */
	private static String getAddress(ContentLine cl)
	{
		String email = cl.getValue();
		if(email != null && email.toLowerCase().startsWith("mailto:"))
			email = email.substring(7);
		String name = "";
		for(int i = 0; i < cl.mCmdParts.size(); i++)
		{
			String p = cl.mCmdParts.get(i);
			if(p.toUpperCase().startsWith("CN="))
				name = p.substring(3).replace("\"", "").replace('<', '[').replace('>', ']');
		}
		return name + "<" + (email == null ? "" : email) + ">";
	}

	private static final long NO_DURATION = Long.MIN_VALUE;
	private static final Pattern DURATION = Pattern.compile("([+-]?)P(?:(\\d+)W)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?");

	/**
	 * Minutes of an RFC 2445 duration such as "PT1H30M" or "-P1D", negative when it has a minus
	 * sign; NO_DURATION for a value that is not a duration.
	 */
	private static long getDurationMins(String val)
	{
		if(val == null)
			return NO_DURATION;
		Matcher m = DURATION.matcher(val.trim().toUpperCase());
		if(!m.matches())
			return NO_DURATION;
		long mins = num(m.group(2)) * 7 * 24 * 60 + num(m.group(3)) * 24 * 60 + num(m.group(4)) * 60 + num(m.group(5)) + num(m.group(6)) / 60;
		return "-".equals(m.group(1)) ? -mins : mins;
	}

	private static long num(String s)
	{
		return s == null ? 0 : Long.parseLong(s);
	}
}
