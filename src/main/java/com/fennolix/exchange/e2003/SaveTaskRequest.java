/*
 * Builds a WebDAV PROPPATCH request that writes a Task to Exchange as a task item. getRequestBody
 * emits subject, importance, body text, start, due, completion and reminder properties inside one
 * propertyupdate, leaving out each optional one that is absent. Text is escaped through escapeXml,
 * and dates go through formatDate or, for the reminder, through StoopidHelpers.toGMT and
 * ExchangeDateFormats.
 */
package com.fennolix.exchange.e2003;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Task;
import com.fennolix.nitroid.helpers.ExchangeDateFormats;
import com.fennolix.nitroid.helpers.StoopidHelpers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

public class SaveTaskRequest extends WebDavRequest
{
    protected static final String OPERATION = "PROPPATCH";

	protected String rootPath = null; 
    
	protected String mUserID = null;
	protected Task mTask = null; 
	
	public SaveTaskRequest(Task tsk, String userID)
	{
		mTask = tsk; 
		mUserID = userID;
        rootPath = "/" + AccountParameters.OWAFolderName + "/" + mUserID; 
	}
	
	@Override
	public String getRequestBody()
	{
		StringBuilder sb = new StringBuilder(); 
		
		// Every prefix used in the properties below, including b for the data-type attributes and
		// h for the id-addressed properties, must be declared here.
		String strXMLNSInfo = "xmlns:g=\"DAV:\" xmlns:e=\"http://schemas.microsoft.com/exchange/\" xmlns:b=\"urn:uuid:c2f41010-65b3-11d1-a29f-00aa00c14882/\" xmlns:f=\"urn:schemas:mailheader:\"  xmlns:M=\"urn:schemas:httpmail:\"  xmlns:h=\"http://schemas.microsoft.com/mapi/id/{00062003-0000-0000-C000-000000000046}/\""; 
		
    	String compTime = ""; 
		// The completion property is sent only for completed tasks; an incomplete task sends no
		// completion element at all.
		if (mTask.IsComplete){
			// a completed task without a completion date is stamped with the current time
			if (StoopidHelpers.isNullOrEmpty(mTask.CompletedDate)){
				// The stamp is written back to the Task object, so later calls reuse it instead of
				// taking a new time.
				mTask.CompletedDate = new Date(); 
			}
			compTime = "<h:0x810f b:dt=\"dateTime.tz\">" + formatDate(mTask.CompletedDate) + "</h:0x810f>";
		}
		
		String strTextDescription = getBody(mTask); 
		
		// Importance is always written, as an int. Start, due and completion dates use formatDate,
		// while the reminder takes a separate conversion path.
		String sRequest =  "<?xml version=\"1.0\"?>" + 
							"<g:propertyupdate " + strXMLNSInfo + ">" + 
							"<g:set>" + 
								"<g:prop>" + 
								"<g:contentclass>urn:content-classes:task</g:contentclass>" + 
								"<e:outlookmessageclass>IPM.Task</e:outlookmessageclass>" + 
								(StoopidHelpers.isNullOrEmpty(mTask.Subject)?"":
								("<f:subject>" + escapeXml(mTask.Subject) + "</f:subject>")) +
								"<M:importance b:dt=\"int\">" + mTask.Importance + "</M:importance>" + 
								strTextDescription + 
								(StoopidHelpers.isNullOrEmpty(mTask.StartDate)?"":
									("<h:0x8104 b:dt=\"dateTime.tz\">" + formatDate(mTask.StartDate) + "</h:0x8104>")) +
								(StoopidHelpers.isNullOrEmpty(mTask.DueDate)?"":
									("<h:0x8105 b:dt=\"dateTime.tz\">" + formatDate(mTask.DueDate) + "</h:0x8105>")) +
								compTime + 
								(StoopidHelpers.isNullOrEmpty(mTask.ReminderAt)?"":
									("<h:0x8502 b:dt=\"dateTime.tz\">" + ExchangeDateFormats.convertToExchangeDate(StoopidHelpers.toGMT(mTask.ReminderAt)) + "</h:0x8502>")) +
								"</g:prop>" + 
								"</g:set>" + 
							"</g:propertyupdate>"; 
			return sRequest; 
	}
	
	/**
	 * Keeps only the calendar date, formatted in the default time zone, and appends a fixed
	 * midnight UTC suffix, so any time of day is discarded. If formatting throws, the empty string
	 * is returned.
	 */
	private String formatDate(Date dt)
	{
		String s = ""; 
		try
		{
			DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			s = formatter.format(dt) + "T00:00:00.000Z";
		}
		catch (Exception ex){}
		return s;
	}	
	
	private String getBody(Task tsk) {
		String pi = ""; 
		// An empty body is skipped as well as a null one.
		if (tsk.Body != null && tsk.Body.length() > 0)
		{
			pi += "<M:textdescription>" + escapeXml(tsk.Body) +  "</M:textdescription>"; 
		}
		return pi;

	}

	/**
	 * Same five-character escaping as in SaveContactRequest; null passes through unchanged.
	 */
	private static String escapeXml(String s) {
		if (s == null)
		{
			return s; 
		}
		StringBuilder b = new StringBuilder(s.length()); 
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i); 
			switch (c)
			{
				case '&': b.append("&amp;"); break; 
				case '<': b.append("&lt;"); break; 
				case '>': b.append("&gt;"); break; 
				case '"': b.append("&quot;"); break; 
				case '\'': b.append("&apos;"); break; 
				default: b.append(c); 
			}
		}
		return b.toString(); 
	}

	@Override
	public Hashtable<String,String> getRequestHeaders()
	{
		Hashtable<String,String> hdrs = new Hashtable<String, String>(); 
		hdrs.put("Depth", "0"); 
		return hdrs; 
	}

	@Override
	public String getRequestOperation() {
		return OPERATION; 
	}

}
