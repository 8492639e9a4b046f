/*
 * Parses a WebDAV replication search reply. It sorts each changed item's href into per-type lists,
 * collects deleted items by replication id, and saves the folder's collection blob as its change
 * key. parseReplicationResponse walks the whole document and passes every response element to
 * processSearchResponseNode, which reads the element's fields and then classifies it. The
 * refresh-mode flag is kept in a field for that second method. The caller owns the lists, and this
 * code only appends to them.
 */
package com.fennolix.exchange.e2003;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Folder;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ReplicationSearchResponse {

	/**
	 * Set at the start of each parse; in refresh mode, entries whose change type is missing or
	 * "delete" can still be listed.
	 */
	boolean mbRefreshMode = false;
	public boolean parseReplicationResponse(String body,
			ArrayList<String> oversizeItems,
			ArrayList<String> AddedChangedMailIDs,
			ArrayList<String> AddedChangedTaskIDs,
			ArrayList<String> AddedChangedNoteIDs,
			ArrayList<String> AddedChangedContactIDs,
			ArrayList<String> AddedChangedCalendarIDs,
			ArrayList<String> DeletedMailIDs, 
			AccountParameters accparams,
			Folder folder,
			boolean bRefreshMode) {
		boolean result = false;
	    
		try {
			
			mbRefreshMode = bRefreshMode;
			
		    XmlPullParserFactory parserFact = XmlPullParserFactory
			.newInstance();
		    // With namespace awareness on, getName returns local names such as "response" whatever
		    // prefix the server uses.
		    parserFact.setNamespaceAware(true);
		    XmlPullParser xpp = parserFact.newPullParser();		    
		    xpp.setInput(new StringReader(body));
		    
		    int currEvent = xpp.getEventType();
		    String sEvent = xpp.getName();
		    // next is called only in the last branch. After the response handler or nextText, the
		    // parser sits on an end tag; the loop rereads that event, falls into the else branch
		    // and moves on from there.
		    while (currEvent != XmlPullParser.END_DOCUMENT) {
		    	currEvent = xpp.getEventType();
	    		if (currEvent == XmlPullParser.START_TAG) sEvent = xpp.getName(); 
		    	if (currEvent == XmlPullParser.START_TAG && sEvent.equals("response")) {
		    		
		    		processSearchResponseNode(xpp, oversizeItems, AddedChangedMailIDs, AddedChangedTaskIDs, AddedChangedNoteIDs, AddedChangedContactIDs, AddedChangedCalendarIDs, DeletedMailIDs);		    		
		    	} else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("collblob")) {
		    		folder.FolderChangeKey = xpp.nextText();
		    	} else {
		    		currEvent = xpp.next();
		    	}
		    }
		    
			// Any exception, such as malformed XML or a non-numeric size, makes the method return
			// false, but lists filled before the failure keep their entries.
			result = true;
		} catch (Exception ex)
		{
		}
		return result;
	}
	
	
	private void processSearchResponseNode(XmlPullParser xpp,
			ArrayList<String> oversizeItems,
			ArrayList<String> addedChangedMailItems, 
			ArrayList<String> AddedChangedTaskIDs, 
			ArrayList<String> AddedChangedNoteIDs, 
			ArrayList<String> AddedChangedContactIDs, 
			ArrayList<String> AddedChangedCalendarIDs, 
			ArrayList<String> deletedMailIDs) throws XmlPullParserException, IOException {

		String chgType = null;
		String itmType = null;
		String href = null;
		String repluid = null;
		long itemSize = 0;
		boolean bHasAttachments = false;

		int currEvent = xpp.getEventType();
		String sEvent = xpp.getName();
		// Stops on this response's end tag; if a field occurs twice, its last value wins.
		while (currEvent != XmlPullParser.END_TAG || !xpp.getName().equals("response")) {

			if (currEvent == XmlPullParser.START_TAG) sEvent = xpp.getName();
			
			if (currEvent == XmlPullParser.START_TAG && sEvent.equals("changetype")) {
				chgType = xpp.nextText();
			}

			if (currEvent == XmlPullParser.START_TAG && sEvent.equals("contentclass")) {
				itmType = xpp.nextText();
			}
			
			if (currEvent == XmlPullParser.START_TAG && sEvent.equals("href")) {
				href = xpp.nextText();				
			}
			
			if (currEvent == XmlPullParser.START_TAG && sEvent.equals("repl-uid")) {
				repluid = xpp.nextText();
			}

			// An empty size or attachment flag (a property the server did not find) leaves the
			// defaults.
			if (currEvent == XmlPullParser.START_TAG && sEvent.equals("getcontentlength")) {
				String len = xpp.nextText();
				// A non-numeric length throws here and ends the whole parse.
				if (len.length() > 0) itemSize = Long.parseLong(len);
			}

			if (currEvent == XmlPullParser.START_TAG && sEvent.equals("hasattachment")) {
				bHasAttachments = xpp.nextText().equals("1");
			}
			currEvent = xpp.next();
		}
		
		// Non-delete changes that carry an href, a content class and a change type are listed by
		// type, and an empty class counts as mail. Classes not listed go into no type list but can
		// still be flagged oversize. Otherwise, refresh mode lists entries whose change type is
		// missing or "delete" as mail, task or note only, so calendar items, contacts and empty
		// classes are skipped there.
		if (href != null && itmType != null && chgType != null && !chgType.equals("delete")) {
			// mail items
			if (itmType == null || itmType.length() == 0 || itmType.equals("urn:content-classes:message") || itmType.equals("urn:content-classes:calendarmessage")
					|| itmType.equals("urn:content-classes:mdn") || itmType.equals("urn:content-classes:recallreport") ) 
			{
				addedChangedMailItems.add(href);
			} else if (itmType.equals("urn:content-classes:appointment"))
			{ // calendar items
				AddedChangedCalendarIDs.add(href);
			} else if (itmType.equals("urn:content-classes:person"))
			{
				AddedChangedContactIDs.add(href);
			} else if (itmType.equals("urn:content-classes:task"))
			{
				AddedChangedTaskIDs.add(href);
			} else if (itmType.equals("urn:content-classes:note"))
			{
				AddedChangedNoteIDs.add(href);
			} 
			
			// Items over 500000 bytes with no attachment are flagged: 600000 bytes with no
			// attachment is flagged, and the same size with an attachment is not.
			if (itemSize > 500000 && ! bHasAttachments) oversizeItems.add(href);
		}
		else if (mbRefreshMode && href != null && itmType != null)
		{
			// mail items
			if (itmType.equals("urn:content-classes:message") || itmType.equals("urn:content-classes:calendarmessage")
					|| itmType.equals("urn:content-classes:mdn") || itmType.equals("urn:content-classes:recallreport") ) 
			{
				addedChangedMailItems.add(href);
			} else if (itmType.equals("urn:content-classes:task"))
			{
				AddedChangedTaskIDs.add(href);
			} else if (itmType.equals("urn:content-classes:note"))
			{
				AddedChangedNoteIDs.add(href);
			} 						
			
			if (itemSize > 500000 && ! bHasAttachments) oversizeItems.add(href);
		}
		
		// Deletions are recorded by replication id rather than href, in both modes.
		if (repluid != null && chgType != null && chgType.equals("delete"))
		{
			deletedMailIDs.add(repluid);
		}
	}
}
