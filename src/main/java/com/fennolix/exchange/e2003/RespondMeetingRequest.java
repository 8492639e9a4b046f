/*
 * Builds a WebDAV PROPPATCH that turns a received meeting request into an accept, decline or
 * tentative reply. The constructor picks the subject prefix, message class and response code from
 * the message's send action. getRequestBody then writes those values, together with the original
 * subject, sender and meeting status, into the property update. getRequestHeaders sends only the
 * content type taken from the base class.
 */
package com.fennolix.exchange.e2003;

import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.nitroid.helpers.Addressee;
import com.fennolix.nitroid.helpers.ExchangeDateFormats;
import com.fennolix.nitroid.helpers.StoopidHelpers;

import java.util.Date;
import java.util.Hashtable;

public class RespondMeetingRequest extends WebDavRequest {
	protected static final String OPERATION = "PROPPATCH";

	protected MailMessage mMail = null;
	protected String mBody = null;
	protected String ResponsePrefix = "Accepted:";
	protected String strMyEmail = null;
	
	protected String responseType = "IPM.Schedule.Meeting.Resp.Pos";
	/**
	 * These start at the accept values, so a send action other than 9, 10 or 11 leaves them in
	 * place.
	 */
	protected int mResponseCode = 3;
	
	public RespondMeetingRequest(MailMessage mms, String strMe) {
		mMail = mms;
	    switch (mms.SendAction) {
	    case 9: // accept
	    	ResponsePrefix = "Accepted:";
	    	responseType = "IPM.Schedule.Meeting.Resp.Pos";
	    	mResponseCode = 3;
	    	break;
	    case 10: // decline
	    	ResponsePrefix = "Declined:";
	    	responseType = "IPM.Schedule.Meeting.Resp.Neg";
	    	mResponseCode = 4;
		    break;
	    case 11: // tentative
	    	ResponsePrefix = "Tentative:";
	    	responseType = "IPM.Schedule.Meeting.Resp.Tent";
	    	mResponseCode = 2;
		    break;		    
	    }	    
		strMyEmail = strMe; 
	}
	
	@Override
	public String getRequestBody() {
		StringBuilder sbl = new StringBuilder();
		String sRequest = 
		  	"<?xml version=\"1.0\"?>"	
		+ "<D:propertyupdate xmlns:D = \"DAV:\" xmlns:R=\"http://schemas.microsoft.com/repl/\" "
		+ "xmlns:e=\"http://schemas.microsoft.com/exchange/\" xmlns:M=\"urn:schemas:httpmail:\" "
		+ "xmlns:I=\"http://schemas.microsoft.com/mapi/\" xmlns:MAPI=\"http://schemas.microsoft.com/mapi/proptag/\" "
		+ "xmlns:d=\"urn:schemas:mailheader:\" xmlns:c=\"urn:schemas:calendar:\">"
		
		+ "<D:set>";
		// dtstamp is the time the body is built, so each call gives a new value. The prefix is
		// joined to the subject with no space: "Declined:" and "Lunch" give "Declined:Lunch". The
		// reply goes to the address extracted from the original sender field.
		sRequest = sRequest 
		+ "<D:prop>"
		+ "<e:outlookmessageclass>" + responseType + "</e:outlookmessageclass>"
		+ "<D:contentclass>urn:content-classes:calendarmessage</D:contentclass>"
		+ "<c:dtstamp>" + ExchangeDateFormats.convertToExchangeDate(new Date()) + "</c:dtstamp>"
		+ "<c:meetingstatus>" + StoopidHelpers.EncodeXML(String.valueOf(mMail.MeetingStatus)) + "</c:meetingstatus>"
		+ "<c:method>REPLY</c:method>"
		+ "<M:subject>"  + ResponsePrefix + StoopidHelpers.EncodeXML(mMail.Subject) + "</M:subject>"
		+ "<d:to>" + StoopidHelpers.EncodeXML(Addressee.tryExtractEmail(mMail.StrFrom)) + "</d:to>"
		+ "<d:from>" + strMyEmail + "</d:from>"
		+ "<d:cc></d:cc><d:bcc></d:bcc>"
		;

		// The code is 3 for accept, 4 for decline and 2 for tentative, as set in the constructor.
		sRequest = sRequest 
		+ "<I:responsestatus>" + mResponseCode + "</I:responsestatus>"		
		+ "</D:prop>"
		+ "</D:set>"
		+ "</D:propertyupdate>";
		return sRequest;
	}
	
	@Override
	public Hashtable<String, String> getRequestHeaders() {
		Hashtable<String, String> hdrs = new Hashtable<String, String>();
		hdrs.put("Content-Type", getContentType());
		return hdrs;
	}

	@Override
	public String getRequestOperation() {
		return OPERATION;
	}

}
