/*
 * Turns one Event into a PROPPATCH property update that writes an appointment. getRequestBody
 * shifts start and end from local time to UTC, then adds free/busy, privacy, all-day and reminder
 * values. It XML-escapes the location, subject and body, and joins attendees through getAttendees.
 * getRequestHeaders sends only a Content-Type taken from getContentType. The event's StartDateTime
 * and EndDateTime must be non-null before the body is built.
 */
package com.fennolix.exchange.e2003;

import com.fennolix.data.appobjects.Event;
import com.fennolix.nitroid.helpers.Addressee;
import com.fennolix.nitroid.helpers.ExchangeDateFormats;
import com.fennolix.nitroid.helpers.StoopidHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

public class CreateEventRequest extends WebDavRequest
{

	protected static final String OPERATION = "PROPPATCH";
	protected Event mEvent = null;
	
	public CreateEventRequest(Event evt)
	{
		mEvent = evt;
	}

	@Override
	public String getRequestBody()
	{
		String sRequestHdr = "xmlns:g=\"DAV:\" " + "xmlns:e=\"http://schemas.microsoft.com/exchange/\" "
				+ "xmlns:mapi=\"http://schemas.microsoft.com/mapi/\" "
				+ "xmlns:mapit=\"http://schemas.microsoft.com/mapi/proptag/\" "
				+ "xmlns:x=\"xml:\" " + "xmlns:cal=\"urn:schemas:calendar:\" "
				+ "xmlns:dt=\"urn:uuid:c2f41010-65b3-11d1-a29f-00aa00c14882/\" "
				+ "xmlns:header=\"urn:schemas:mailheader:\" "
				+ "xmlns:mail=\"urn:schemas:httpmail:\">";
		
		// The default time zone supplies the local offset used to turn both dates into UTC.
		Calendar cal = Calendar.getInstance();
		TimeZone tz = cal.getTimeZone();
		// The offset is taken once, at the start instant, and applied to start and end alike. In a
		// UTC+2 zone it is 7,200,000 ms, so 10:00 local is written as 08:00.
		long nOffset = tz.getOffset(mEvent.StartDateTime.getTime());
		
		//send UTC
		Calendar c = Calendar.getInstance();
		c.setTime(mEvent.StartDateTime); 
		// Whole-hour and half-hour zone offsets stay far below the int range, so the cast keeps
		// the value.
		c.add(Calendar.MILLISECOND, (int)-nOffset);
		Date start = c.getTime();
		
		Calendar c2 = Calendar.getInstance();
		c2.setTime(mEvent.EndDateTime); 
		c2.add(Calendar.MILLISECOND, (int)-nOffset);
		Date end = c2.getTime();
		
		// Instance type 0, CONFIRMED meeting status and a response request are written the same
		// way for every event.
		String strCalInfo = "<cal:dtstart dt:dt=\"dateTime.tz\">"
				+ ExchangeDateFormats.convertToExchangeDate(start) + "</cal:dtstart>"
				+ "<cal:dtend dt:dt=\"dateTime.tz\">"
				+ ExchangeDateFormats.convertToExchangeDate(end) + "</cal:dtend>"
				+ "<cal:instancetype dt:dt=\"int\">0</cal:instancetype>"
				+ "<cal:busystatus>" + getFBString(mEvent) + "</cal:busystatus>"
				+ "<e:sensitivity>" + mEvent.Privacy + "</e:sensitivity>"
				+ "<cal:meetingstatus>CONFIRMED</cal:meetingstatus>"
				+ "<cal:alldayevent dt:dt=\"boolean\">" + (mEvent.IsAllDay ? "1" : "0") + "</cal:alldayevent>"
				+ "<cal:responserequested dt:dt=\"boolean\">1</cal:responserequested>";

		String strReminder = "";
		
		Date now = new Date();
		// A reminder is written only when it is switched on, falls before the start and is still
		// in the future. Start 10:00 with a reminder at 09:45 gives (900,000 ms)/1000 = 900
		// seconds.
		if (mEvent.ReminderStatus == 1)
		{
			if (mEvent.ReminderAt != null
					&& mEvent.ReminderAt.getTime() < mEvent.StartDateTime.getTime()
					&& mEvent.ReminderAt.getTime() > now.getTime())
			{
				// ok reminder is valid to write out...

				strReminder = "<cal:reminderoffset dt:dt=\"int\">"
						+ (mEvent.StartDateTime.getTime() - mEvent.ReminderAt.getTime())
						/ 1000 + "</cal:reminderoffset>";
			}
		}

		String strLoc = "";
		// An empty or null location omits the element entirely.
		if (mEvent.Location != null && mEvent.Location.length() > 0)
		{
			strLoc = "<cal:location>" + StoopidHelpers.EncodeXML(mEvent.Location) + "</cal:location>";
		}
		// A null or empty attendee string leaves out the to header.
		String strTo = getAttendees();
		if (strTo != null && strTo.length() > 0)
		{
			strTo = "<header:to>" + strTo + "</header:to>";
		}
		else
		{
			strTo = "";
		}

		String sSubject = "";
		// A null subject omits the element; an empty string still writes an empty subject element.
		if (mEvent.Subject != null)
		{
			sSubject = "<mail:subject>" + StoopidHelpers.EncodeXML(mEvent.Subject) + "</mail:subject>";
		}
		
		String sDesc = "";
		if (mEvent.Body != null)
		{
			sDesc = "<mail:textdescription>" + StoopidHelpers.EncodeXML(mEvent.Body) + "</mail:textdescription>";			
		}
		
		// sRequestHdr ends with '>', so it closes the propertyupdate start tag. The fragments
		// follow in a fixed order inside a single set/prop.
		String strApptRequest = 
				"<?xml version=\"1.0\"?>" + "<g:propertyupdate "
						+ sRequestHdr
						+ "<g:set><g:prop>"
						+ "<g:contentclass>urn:content-classes:appointment</g:contentclass>"
						+ "<e:outlookmessageclass>IPM.Appointment</e:outlookmessageclass>"
                        + strCalInfo + strReminder + strLoc + strTo + sSubject + sDesc				
						+ "<mapi:finvited dt:dt=\"boolean\">1</mapi:finvited>"
						+ "</g:prop></g:set>" + "</g:propertyupdate>";
		
		return strApptRequest;
	}

	/**
	 * Maps code 0 to Free, 1 to Tentative and 3 to OOF. Code 2 and any other value become Busy.
	 * These are the same codes GetCalendarResponse.getFBCode produces when reading events back.
	 */
	private String getFBString(Event event)
	{
		String s = "";
		
		switch(mEvent.FBStatus)
		{
		case 3:
			s = "OOF";
			break;
		case 0:
			s = "Free";
			break;
		case 1:
			s = "Tentative";
			break;
		default:
			s = "Busy";
			break;
		}
		
		return s;
	}

	/**
	 * Each attendee is written as "Name"&lt;email&gt;. The angle brackets are already escaped
	 * because the string goes straight into the XML body. Returns null when there is no attendee
	 * text or nothing parses.
	 */
	private String getAttendees()
	{
		if (mEvent.Attendees == null || mEvent.Attendees.length() == 0)
			return null;

		// Send to each person in the list
		ArrayList<Addressee> adds = Addressee.ParseAddresses(mEvent.Attendees);
		if (adds == null || adds.size() < 1)
		{
			return null;
		}

		String sList = "";
		for (int i = 0; i < adds.size(); i++)
		{
			Addressee ad = adds.get(i);

			String s = "";

			if (ad.Name != null && ad.Name.length() > 0)
			{
				s += "\"" + StoopidHelpers.EncodeXML(ad.Name) + "\"";
			}
			if (ad.Email != null && ad.Email.length() > 0)
			{
				s += "&lt;" + ad.Email + "&gt;";
			}

			// The comma is added only when both the list and this entry are non-empty, so an
			// attendee with neither name nor email leaves no stray separator.
			if (sList.length() > 0 && s.length() > 0)
			{
				sList += ", ";
			}
			sList += s; 
			
		}

		return sList;

	}
	
	
	@Override
	public Hashtable<String, String> getRequestHeaders()
	{
		Hashtable<String, String> hdrs = new Hashtable<String, String>();
		// No Depth header is sent; the body's content type comes from the base request.
		hdrs.put("Content-Type", getContentType());
		return hdrs;
	}

	

	@Override
	public String getRequestOperation()
	{
		return OPERATION;
	}

	
}
