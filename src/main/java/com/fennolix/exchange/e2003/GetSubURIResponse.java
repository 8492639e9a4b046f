/*
 * Pulls the text of the first sendmsg element out of a WebDAV reply body, matching on the local
 * name through a namespace-aware parser.
 */
package com.fennolix.exchange.e2003;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GetSubURIResponse {

	/**
	 * Returns that text when it is non-empty; an empty element, a body with no sendmsg, or any
	 * parse exception gives null.
	 */
	public String getURI(String sBody)
	{
		String suri = null;
		try
		{
			XmlPullParserFactory parserFact = org.xmlpull.v1.XmlPullParserFactory.newInstance();
			parserFact.setNamespaceAware(true);
			XmlPullParser xpp = parserFact.newPullParser();
			xpp.setInput(new StringReader(sBody));
	        
	        //find response objects we're looking for down the document tree
	        int currEvent = xpp.getEventType();
	        String sEvent = xpp.getName();
	        
	        while(currEvent != XmlPullParser.END_DOCUMENT)
	        {
	        	if (currEvent == XmlPullParser.START_TAG)
	        		sEvent = xpp.getName();
	        	
	        	//if we found a start tag, check its name
	        	if (currEvent == XmlPullParser.START_TAG && (sEvent.equals("sendmsg")))
	        	{
	        		// Returns at the first sendmsg found, so any later ones are ignored.
	        		String stext = xpp.nextText();
	        		if (stext != null && stext.length() > 0)
	        			return stext;
	        		else
	        			return null;
	        	}
	  
	        	currEvent = xpp.next();
	        }
	        	        
		}
		
		catch(Exception e)
		{
		}
		
		return suri;
	}
}
