/*
 * Builds a PROPFIND that reads one calendar item's properties, sent with a Depth 0 header. The
 * body names no target, so the item read depends on the URL the request is sent to. The requested
 * list includes the mail, sensitivity and calendar fields that GetCalendarResponse later maps onto
 * an Event.
 */
package com.fennolix.exchange.e2003;

import com.fennolix.data.appobjects.AccountParameters;

import java.util.Hashtable;

public class GetCalendarItem extends WebDavRequest
{

	protected static final String OPERATION = "PROPFIND";
	
	protected String mUserID = null;

	protected String rootPath  = null;

	protected boolean bHTMLEmail = true;

	

	
	public GetCalendarItem(String userID, boolean bHTML)
	{
		mUserID = userID;
		// Combines the account folder name and user, e.g. "/ex/bob".
		rootPath = "/" + AccountParameters.OWAFolderName + "/" + mUserID;
		bHTMLEmail = bHTML;
	}

	@Override
	public String getRequestBody()
	{
		StringBuilder sb = new StringBuilder();
		String sRequest = "<?xml version=\"1.0\"?>" + "<D:propfind xmlns:D = \"DAV:\" xmlns:R=\"http://schemas.microsoft.com/repl/\" xmlns:M=\"urn:schemas:httpmail:\" xmlns:c=\"urn:schemas:calendar:\" xmlns:e=\"http://schemas.microsoft.com/exchange/\">";
				
		sRequest += "<D:prop><D:parentname/><R:repl-uid/><D:href/><M:subject/>";
		
		// The plain-text description is requested here regardless of the HTML flag passed to the
		// constructor.
		sRequest += "<M:textdescription/><e:sensitivity/>";
		
		// Includes busystatus, dtstart, dtend, duration, reminderoffset and remindernexttime. The
		// response parser reads these to fill an Event.
		sRequest += "<M:hasattachment/><c:alldayevent/><c:attendeerole/><c:attendeestatus/><c:busystatus/><c:contacturl/><c:created/>" + 
				    "<c:descriptionurl/><c:dtend/><c:dtstart/><c:exdate/><c:duration/><c:exrule/><c:fburl/><c:geolatitude/>" +
				    "<c:geolongitude/><c:instancetype/><c:isorganizer/><c:lastmodified/><c:lastmodifiedtime/><c:location/>" + 
				    "<c:lastmodifiedtime/><c:locationurl/><c:meetingstatus/><c:method/><c:organizer/><c:prodid/><c:rdate/>" +
				    "<c:recurrenceid/><c:recurrenceidrange/><c:remindernexttime/><c:reminderoffset/><c:replytime/>" + 
				    "<c:resources/><c:responserequested/><c:rrule/><c:rsvp/><c:sequence/><c:timezone/>" + 
				    "<c:timezoneid/><c:transparent/><c:uid/><c:version/>";
						
		sRequest +=	"</D:prop>" +
					   "</D:propfind>";
		
		return sRequest;
	}
	
	@Override
	public Hashtable<String, String> getRequestHeaders()
	{
		Hashtable<String, String> hdrs = new Hashtable<String, String>();
		// Depth 0 so only the addressed item is returned.
		hdrs.put("Depth", "0");
		return hdrs;
	}

	@Override
	public String getRequestOperation()
	{
		return OPERATION;
	}

	
}
