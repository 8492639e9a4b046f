/*
 * Builds the PROPPATCH request that turns a mail item into an appointment reply, with a response
 * status chosen from the message's send action in the constructor. WebDAV sends it, taking the
 * body from getRequestBody and the Content-Type header from getRequestHeaders.
 */
package com.fennolix.exchange.e2003;

import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.nitroid.helpers.ExchangeDateFormats;

import java.util.Date;
import java.util.Hashtable;

public class UpdateCalendarEntry extends WebDavRequest {
	protected static final String OPERATION = "PROPPATCH";
	
	protected MailMessage mMail = null;
	protected String MeetingOP = "CONFIRMED";
	/**
	 * Response status written into the body; it stays 3 for any send action other than 9, 10 or
	 * 11.
	 */
	protected int mResponseCode =3;

	
	public UpdateCalendarEntry(MailMessage mms) {
		mMail = mms;
		
		// map the send action (accept / decline / tentative) to the MAPI response status
		switch(mms.SendAction)
		{
		case 9:
			mResponseCode = 3;
			break;
		case 10:
			mResponseCode = 4;
			break;
		case 11:
			mResponseCode = 2;
			break;
		}
	}
	
	/**
	 * Assembles the XML in two appends: the namespace declarations, then one set block. The
	 * timestamp is taken when this is called, so each call yields a fresh dtstamp; busy status is
	 * "tentative" only when SendAction equals the tentative constant, and "busy" otherwise.
	 */
	public String getRequestBody() {
		StringBuilder sRequest = new StringBuilder(); 
		String sBody ="<?xml version=\"1.0\"?>"+
					"<D:propertyupdate xmlns:D = \"DAV:\" "+
					"xmlns:R=\"http://schemas.microsoft.com/repl/\" "+
					"xmlns:e=\"http://schemas.microsoft.com/exchange/\" "+
					"xmlns:M=\"urn:schemas:httpmail:\" "+
					"xmlns:I=\"http://schemas.microsoft.com/mapi/\" "+
					"xmlns:MAPI=\"http://schemas.microsoft.com/mapi/proptag/\" "+
					"xmlns:d=\"urn:schemas:mailheader:\" "+
					"xmlns:c=\"urn:schemas:calendar:\">";
		
		sRequest.append(sBody);
		
		sBody="<D:set>"+
				
			 "<D:prop>"+
			 "<e:outlookmessageclass>IPM.Appointment</e:outlookmessageclass>"+
			 "<D:contentclass>urn:content-classes:appointment</D:contentclass>"+	
			

			"<c:dtstamp>"+ExchangeDateFormats.convertToExchangeDate(new Date())+"</c:dtstamp>"+
			"<c:meetingstatus>"+mMail.MeetingStatus+"</c:meetingstatus>"+
			"<c:busystatus>"+(mMail.SendAction == MailMessage.MSG_SEND_ACTION_TENTATIVE ? "tentative" : "busy")+"</c:busystatus>"+
			"<c:method>REQUEST</c:method>"+
			"<I:responsestatus>"+mResponseCode+"</I:responsestatus>"+
			"</D:prop>"+
			
			 
			"</D:set>"+
		"</D:propertyupdate>";
		
		sRequest.append(sBody);
		return sRequest.toString();
	}

	public Hashtable<String,String> getRequestHeaders() {
		Hashtable<String,String> hdrs = new Hashtable<String,String>();
		hdrs.put("Content-Type", getContentType());
		return hdrs;
	}

	public String getRequestOperation() {
		return OPERATION;
	}
	
}
