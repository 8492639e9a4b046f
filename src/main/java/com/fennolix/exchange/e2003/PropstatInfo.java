/*
 * Reads one WebDAV propstat element from a pull parser into a status line, a numeric status code
 * and a map of property names to text. parsePropStat must be called while the parser is on the
 * propstat start tag. It passes the status text to setStatus and each prop element to
 * processProps, then returns with the parser on the propstat end tag. The typed getters read the
 * map afterwards and fall back to null or a caller default instead of throwing.
 */
package com.fennolix.exchange.e2003;

import com.fennolix.nitroid.helpers.ExchangeDateFormats;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PropstatInfo {
	public String Status = "";
	/**
	 * Stays -1 when the status is missing or holds no parsable code.
	 */
	public int StatusCode = -1;
	public Hashtable<String, String> Properties = new Hashtable<String, String>();

	public static PropstatInfo parsePropStat(XmlPullParser xpp) throws XmlPullParserException, IOException {
		
		int currEvent = xpp.getEventType();
		// Any other parser position returns null without moving the parser.
		if (currEvent != XmlPullParser.START_TAG || !xpp.getName().equals("propstat")) {
			return null;
		}
		
		PropstatInfo psi = new PropstatInfo();
		String sEvent = xpp.getName();
		while (currEvent != XmlPullParser.END_TAG || !xpp.getName().equals("propstat")) {
			if (currEvent == XmlPullParser.START_TAG) sEvent = xpp.getName();
			if (currEvent == XmlPullParser.START_TAG && sEvent.equals("status")) {
				psi.setStatus(xpp.nextText());
			}
			
			if (currEvent == XmlPullParser.START_TAG && sEvent.equals("prop")) {
				psi.processProps(xpp);
			}
			
			currEvent = xpp.next();
		}
		return psi;
	}
	
	private void processProps(XmlPullParser xpp) throws XmlPullParserException, IOException {
		
		int currEvent = xpp.getEventType();
		if (currEvent != XmlPullParser.START_TAG || !xpp.getName().equals("prop")) return;
		
		String sEvent = xpp.getName();
		// Each child's text is stored under its element name. A repeated name overwrites the
		// earlier value, and a child holding nested elements makes nextText throw out of the whole
		// parse.
		while (currEvent != XmlPullParser.END_TAG || !xpp.getName().equals("prop")) {			
			if (currEvent == XmlPullParser.START_TAG) sEvent = xpp.getName();
			if (currEvent == XmlPullParser.START_TAG && !sEvent.equals("prop")) {
				String sPropVal = xpp.nextText();
				if (sPropVal != null) {
					try {
						Properties.put(sEvent, sPropVal);
					}
					catch (Exception e) {
					}
				}
			}
			currEvent = xpp.next();
		}
	}
	
	/**
	 * For "HTTP/1.1 200 OK" the spaces are at 8 and 12, so the text between them gives 200; a line
	 * with only one space, such as "HTTP/1.1 200", leaves StatusCode unchanged.
	 */
	private void setStatus(String s) {
		//HTTP/1.1 200 OK
		Status = s;
		int spcndx = s.indexOf(' ');
		if (spcndx < 0) return;
		int spcndx2 = s.indexOf(' ', spcndx+1);
		if (spcndx2 < spcndx) return;
		String s1 = s.substring(spcndx+1, spcndx2);
		try {
			StatusCode = Integer.parseInt(s1);
		} catch (Exception ex) {
		}
	}
	
	public String getStringProperty(String propName) {
		String sprop = Properties.get(propName);
		return (sprop== null) ? null : sprop; 
	}

	public String getURLProperty(String propName) {
		String s = null;
		try {
			String sprop = Properties.get(propName);
			// Decoding uses the platform default charset, and both "%20" and "+" become a space.
			s = (sprop== null) ? null : URLDecoder.decode(sprop); 
		} catch (Exception ex) {
		}
		return s; 
	}
	
	public int getIntProperty(String propName, int defaultint) {
		int ds = defaultint;
		try {
			// A missing property makes parseInt throw, so missing and non-numeric values both
			// return the default.
			ds = Integer.parseInt(Properties.get(propName));
		} catch (Exception ex) {
		}
		return ds;
	}

	public Date getDateProperty(String propName, Date defdate) {
		Date d = defdate;
		try {
			String sprop = Properties.get(propName);
			if (sprop != null && sprop.length() != 0) d = ExchangeDateFormats.parseDate(sprop);
		} catch (Exception e) {
		}
		return d;
	}
}
