/*
 * Parses a WebDAV multistatus reply to a mail PROPFIND into MailMessage objects and saves them.
 * saveMailItems walks the document and passes each response element to processMailResponseNode.
 * That method collects the href and has processPropStats fill the message from the propstat. It
 * saves the message only when the href is a key of folderPathMap, which supplies the folder.
 * Before saving, it marks messages in the deleted or drafts folder as deleted, updates new-mail
 * registration and the newMails counter, and swaps in a fixed notice body for oversize items.
 */
package com.fennolix.exchange.e2003;

import android.database.sqlite.SQLiteDatabase;

import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.helpers.language.LanguageHelpers;
import com.fennolix.nitroid.helpers.Addressee;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.servicemanager.IntWrapper;

import java.io.IOException;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * This class is responsible for parsing the response received from mail download operations
 *  
 *
 */
public class GetMailResponse {
	
	/**
	 * Set for the mails of a server search: they are saved as search results (saveSearchResult)
	 * and take no part in new-mail notification.
	 */
	public boolean mSearchResults = false;
	
	/**
	 * Returns true when the whole reply was walked and false if anything threw; messages saved
	 * before the failure stay saved. newMails is added to, never reset, so it can accumulate
	 * across calls.
	 */
	public boolean saveMailItems(String sBody,IntWrapper newMails,BaseServiceProvider bsp,Hashtable<String, String> folderPathMap,boolean oversize)
	{
		
		try
		{
			XmlPullParserFactory parserFact = org.xmlpull.v1.XmlPullParserFactory.newInstance();
			// Namespace awareness makes getName yield local names such as "response" and "href",
			// whatever prefix the server uses.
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
	        	if (currEvent == XmlPullParser.START_TAG && (sEvent.equals("response")))
	        	{
	        	    // Consumes the element up to its end tag; the next() below then moves past it.
	        	    processMailResponseNode(xpp,newMails,bsp,folderPathMap,oversize);
	        	}
	  
	        	currEvent = xpp.next();
	        }
	        
			return true;
		}
		
		catch(Exception e)
		{
		}
		
		return false;
	}
	
	private void processMailResponseNode(XmlPullParser xpp,IntWrapper newMails,BaseServiceProvider bsp,Hashtable<String, String> folderPathMap,boolean oversize) throws XmlPullParserException, IOException
	{
		String href = null;
		MailMessage mms = new MailMessage();
		
		//WebDAV will respond in a multistatus, so let's get the stuff down under here and 
		//build a MailMessage object out of it.
		int currEvent = xpp.getEventType();
        String sEvent = xpp.getName();
        // Stops on the end tag of response; getName is asked only on END_TAG events, thanks to
        // short-circuit evaluation.
        while(currEvent != XmlPullParser.END_TAG || !xpp.getName().equals("response"))
        {
        	if (currEvent == XmlPullParser.START_TAG)
        		sEvent = xpp.getName();
        	
        	//if we found a href, collect it 
        	if (currEvent == XmlPullParser.START_TAG && (sEvent.equals("href")))
        	{
        		// Must precede the propstat, since the message ID and the folder lookup use
        		// whatever href holds once the propstat is done.
        		href = xpp.nextText();
        	}
        	
        	//if we find status, just eat it
        	if (currEvent == XmlPullParser.START_TAG && (sEvent.equals("status")))
        	{
        		// nextText moves the parser past the status text and the value is dropped.
        		String stext = xpp.nextText();
        	}
        	
        	//assume this is a propstat tag containing properties for us  
        	if (currEvent == XmlPullParser.START_TAG && (sEvent.equals("propstat")))
        	{
        		// A null folderPathMap, or an href not among its keys, means the parsed message is
        		// discarded without being saved or registered.
        		if (processPropStats(xpp,bsp,mms) && folderPathMap != null && folderPathMap.containsKey(href))
        		{
        			mms.MessageID = href;
        			mms.FolderID = folderPathMap.get(href);
        			
        			//elminate deleted and drafts notifications
        			boolean bNoNotify = false;
        			SQLiteDatabase db = bsp.getDatabase();
        			try
        			{
	        			// Folder names are compared without case against the localized names from
	        			// LanguageHelpers; if the lookup throws, the message is treated as
	        			// ordinary and can still notify.
	        			Folder fld = Folder.getFolderForFolderID(db, mms.FolderID);
	        			//Just silently mark these as deleted
	        			if (fld.Name.equalsIgnoreCase(LanguageHelpers.getDeletedsName())
	        			|| fld.Name.equalsIgnoreCase(LanguageHelpers.getDraftsName()))
	        			{
	        				bNoNotify = true;
	        				mms.IsDeleted = true;
	        			}
        			}
        			catch(Exception fex)
        			{
        			}
        			
        			// Read messages and ones in the deleted or drafts folder are unregistered;
        			// only the rest, search results aside, count toward newMails.
        			if(mms.IsSeen || bNoNotify)
        				bsp.unRegisterNewMail(mms.MessageID);
        			else if (!mSearchResults)
        			{
        				newMails.Value++;         			
        				bsp.registerNewMail(mms.MessageID,mms.FolderID);
        			}
        			        			
        			if (oversize == true)
        			{
        				// Replaces whatever body was read with this fixed notice.
        				mms.Body = "This message was not stored by TouchDown because the size of the message exceeded the maximum allowed limit.\nAttempting to save this messace could have resulted in TouchDown running out of memory.";
        			}
        			
        			//save the item
        			CallLogger.Log("Saving message : " + mms.MessageID);
        			if (mSearchResults)
        				bsp.saveSearchResult(mms);
        			else
        				bsp.saveMessage(mms, bsp.mAccountParams.AccountID);
        		}
        	}
        		        		
        	currEvent = xpp.next();
        }
	}
	
	/**
	 * Fills mms and returns true only when the propstat status is 200 and no step threw; false
	 * makes the caller skip the message.
	 */
	private boolean processPropStats(XmlPullParser xpp,BaseServiceProvider bsp,MailMessage mms) throws XmlPullParserException, IOException
	{
		try
		{
            PropstatInfo psi = PropstatInfo.parsePropStat(xpp);
            if (psi == null || psi.StatusCode != 200) return false;
            
            mms.AccountID = bsp.mAccountParams.AccountID;
            mms.AttachmentCount = psi.getIntProperty("hasattachment", 0);
            // The HTML body is preferred; without htmldescription the text body is used with
            // BodyFormat Text, and if neither is present Body stays null with format Text.
            mms.Body = psi.getStringProperty("htmldescription");
            mms.BodyFormat = "HTML";
            if (mms.Body == null)
            {
            	mms.Body = psi.getStringProperty("textdescription");
            	mms.BodyFormat = "Text";
            }
            mms.Direction = 1;
            mms.IsReplied = false;
            // Any nonzero read value marks the message seen; a missing value defaults to 0,
            // unseen.
            mms.IsSeen = psi.getIntProperty("read", 0) != 0 ? true : false;
            mms.MessageChangeKey = psi.getStringProperty("repl-uid");
            // Without a usable datereceived, the current time is used.
            mms.ReceivedOn = psi.getDateProperty("datereceived", Calendar.getInstance().getTime());
            mms.Status = 1;
            mms.StrBCC = psi.getStringProperty("bcc");
            mms.StrCC = psi.getStringProperty("cc");
            mms.StrFrom = psi.getStringProperty("from");
            mms.StrTo = psi.getStringProperty("to");
            
            mms.StrTo = Addressee.canonicalizeAddressList(mms.StrTo);
            mms.StrFrom = Addressee.canonicalizeAddressList(mms.StrFrom);
            mms.StrCC = Addressee.canonicalizeAddressList(mms.StrCC);
            mms.StrBCC = Addressee.canonicalizeAddressList(mms.StrBCC);
            
            String impstr = psi.getStringProperty("importance");
            // high maps to 2, low to 0 and anything else to 1; when importance is absent, the
            // field keeps the MailMessage default.
            if (impstr != null)
            {
            	if (impstr.equalsIgnoreCase("high"))
            		mms.Importance = 2;
            	else if (impstr.equalsIgnoreCase("low"))
            		mms.Importance = 0;
            	else
            		mms.Importance = 1; //normal
            	
            }
            
            //set message type etc if you've got those return values            
            String contentclass = psi.getStringProperty("contentclass");
            String method = psi.getStringProperty("method");
            String status = psi.getStringProperty("meetingstatus");
            int attstatus = psi.getIntProperty("attendeestatus", 5);
             
            
            // MessageType is a bit set rebuilt from zero: recallreport gives 0x8, mdn 0x4 and
            // calendarmessage 0x1, and since contentclass can equal only one of these, at most one
            // of those bits is set.
            mms.MessageType = 0;
            if (contentclass != null && contentclass.equalsIgnoreCase("urn:content-classes:recallreport"))
            {
            	mms.MessageType |= 0x8;
            }
            
            if (contentclass != null && contentclass.equalsIgnoreCase("urn:content-classes:mdn"))
            {
            	mms.MessageType |= 0x4;
            }
            
            if (contentclass != null && contentclass.equalsIgnoreCase("urn:content-classes:calendarmessage"))
            {
            	mms.MessageType |= 0x1;
            }
            
            // A calendar message whose method is request also gets 0x2, making MessageType 0x1 |
            // 0x2 = 3, and only then are the meeting and attendee statuses copied; attendeestatus
            // defaults to 5 when absent.
            if (    contentclass != null && method != null && 
            		contentclass.equalsIgnoreCase("urn:content-classes:calendarmessage") &&
            		method.equalsIgnoreCase("request")
            	)
            {           	
            	mms.MessageType |= 0x2;
            	mms.MeetingStatus = status;
            	mms.AttendeeStatus = attstatus;            	
            }
            
            mms.Subject = psi.getStringProperty("subject");
            
            return true;
            

		}
		catch(Exception e)
		{
			//catch here to prevent screwing up the enumeration
			return false;
		}
	
	}
}
