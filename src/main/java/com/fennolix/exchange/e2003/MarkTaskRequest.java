/*
 * Builds a WebDAV PROPPATCH that marks one task complete or incomplete on the server. The
 * constructor stores the task, the completion flag and the user. getRequestBody turns them into
 * the XML property update, and getRequestHeaders and getRequestOperation supply the header and
 * method sent with it. When marking a task complete, building the body also stores a completion
 * date in the task if it had none.
 */
package com.fennolix.exchange.e2003;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Task;
import com.fennolix.nitroid.helpers.StoopidHelpers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

public class MarkTaskRequest extends WebDavRequest {
	protected static final String OPERATION = "PROPPATCH";
	protected String rootPath = null;
	protected String mUserID = null;

	protected Task mTask = null;
	/**
	 * When true, the body sets the completed values and a completion date; when false, it sets the
	 * open values and sends no date element.
	 */
	boolean bComplete = false;
	
	public MarkTaskRequest(Task tsk, boolean complete, String userID) {
		mTask = tsk;
		bComplete = complete; 
		mUserID = userID;
		rootPath = "/" + AccountParameters.OWAFolderName + "/" + mUserID;
	}
	
	@Override
	public String getRequestBody() {
	    StringBuilder sbl = new StringBuilder();
	    
	    String strXMLNSInfo = "xmlns:g=\"DAV:\" "
			+ "xmlns:e=\"http://schemas.microsoft.com/exchange/\" "
			+ "xmlns:b=\"urn:uuid:c2f41010-65b3-11d1-a29f-00aa00c14882/\" "
			+ "xmlns:f=\"urn:schemas:mailheader:\"  "
			+ "xmlns:M=\"urn:schemas:httpmail:\"  " 
			+ "xmlns:h=\"http://schemas.microsoft.com/mapi/id/{00062003-0000-0000-C000-000000000046}/\"";

	   String compTime = ""; 	   
	    // The completion date is written into the shared Task object, so the caller's task keeps
	    // it and a later call reuses that same date.
	    if (bComplete) {
	    	// use the current time when the task has no completion date yet
	    	if (StoopidHelpers.isNullOrEmpty(mTask.CompletedDate)) mTask.CompletedDate = new Date();
	    	compTime = "<h:0x810f b:dt=\"dateTime.tz\">" + formatDate(mTask.CompletedDate) + "</h:0x810f>";
	    }
 	    
	    // The two trailing properties depend on the flag: complete sends 2 and 1.0, incomplete
	    // sends 1 and 0.0.
	    String sRequest =
			new StringBuilder()
			.append("<?xml version=\"1.0\"?>")
			.append( "<g:propertyupdate ")
			.append(strXMLNSInfo)
			.append(">")
	    	.append("<g:set>")
            .append("<g:prop><g:contentclass>urn:content-classes:task</g:contentclass>")
            .append("<e:outlookmessageclass>IPM.Task</e:outlookmessageclass>")
            .append(compTime)
            .append("<h:0x8101 b:dt=\"int\">").append(bComplete? "2" : "1").append("</h:0x8101><h:0x8102 b:dt=\"float\">").append(bComplete ? "1.0" : "0.0").append("</h:0x8102>")
            .append("</g:prop>")
	    	.append("</g:set>")
	    	.append( "</g:propertyupdate>")
			.toString()
	    	
	    		;
			
	    return sRequest;
	}
	
	/**
	 * Keeps only the calendar day in the default time zone and appends a fixed midnight UTC time;
	 * if formatting throws, the result is an empty string and the date element goes out empty.
	 */
	private String formatDate(Date dt) {
		String s = "";
    	try {
    		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    		s = formatter.format(dt) + "T00:00:00.000Z" ;    		
    	} catch (Exception ex) {
    		
    	}
    	return s;
	}
	
	private String getBody(Task tsk) {
		String pi = "";
	    if (tsk.Body != null && tsk.Body.length() > 0) {
	    	pi += "<M:textdescription>" + StoopidHelpers.EncodeXML(tsk.Body) + "</M:textdescription>";
	    }
	    return pi;		
	}

	
	@Override
	public Hashtable<String, String> getRequestHeaders() {
		Hashtable<String, String> hdrs = new Hashtable<String, String>();
		// Depth 0 limits the property update to the task resource itself.
		hdrs.put("Depth", "0");
		return hdrs;
	}

	@Override
	public String getRequestOperation() {
		return OPERATION;
	}

}
