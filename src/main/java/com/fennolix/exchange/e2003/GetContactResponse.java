/*
 * Parses a WebDAV multistatus reply to a contact PROPFIND and stores each contact through the
 * service provider. saveContactItems scans for response elements and reports progress to the
 * status bar. When asked, it clears the account's contacts once, before the first response. It
 * then hands the parser to processContactResponseNode, which reads up to the matching end tag,
 * takes the href and calls processPropStats for each propstat. processPropStats fills a Contact
 * from a PropstatInfo, and a successful fill saves the contact with the href as its ID.
 */
package com.fennolix.exchange.e2003;

import com.fennolix.data.appobjects.Contact;
import com.fennolix.nitroid.StatusBarUpdater;
import com.fennolix.nitroid.helpers.Addressee;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.UIHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class GetContactResponse {
	
	/**
	 * Returns how many response elements were handled, including ones whose properties failed to
	 * parse; nContactsSoFar only offsets the progress number. If parsing throws, the count reached
	 * so far is returned.
	 */
	public int saveContactItems(StatusBarUpdater uiupdater,String sBody,BaseServiceProvider bsp,boolean bNeedsClearing,int nContactsSoFar)
	{
		int nContacts = 0;
		try
		{
			XmlPullParserFactory parserFact = org.xmlpull.v1.XmlPullParserFactory.newInstance();
			// Namespace awareness makes getName return local names, so "response" matches the DAV
			// element whatever prefix the server uses.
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
	        	    // The number shown counts from one across batches: with 40 contacts from
	        	    // earlier calls and this being the second response here, it reads "Processing
	        	    // contact 42".
	        	    UIHelpers.UpdateUI(uiupdater, null, "Processing contact " + (nContactsSoFar + nContacts+1));
	        	    
	        	    // Clearing runs once, just before the first response, so an empty reply leaves
	        	    // stored contacts untouched; resetting this parameter does not change the
	        	    // caller's flag.
	        	    if (bNeedsClearing) 
	        	    {
	        	    	bsp.clearAllContacts(bsp.mAccountParams.AccountID);
	                	bNeedsClearing = false;
	                }
	        	    
	        	    // Returns with the parser on the response end tag, so the next() below moves
	        	    // past it.
	        	    processContactResponseNode(xpp,bsp);
	        		nContacts++;
	        	}
	        			   
	        		        		
	        	currEvent = xpp.next();
	        }
	        
			return nContacts;
		}
		
		catch(Exception e)
		{
		}
		return nContacts;
	}
	
	private void processContactResponseNode(XmlPullParser xpp,BaseServiceProvider bsp) throws XmlPullParserException, IOException
	{
		String href = null;
		Contact cnt = new Contact();
		//we got the response node so let's collect things
		int currEvent = xpp.getEventType();
        String sEvent = xpp.getName();
        // Loops until the end tag of response; short-circuit evaluation means getName is consulted
        // only on END_TAG events.
        while(currEvent != XmlPullParser.END_TAG || !xpp.getName().equals("response"))
        {
        	if (currEvent == XmlPullParser.START_TAG)
        		sEvent = xpp.getName();
        	
        	//if we found a href, collect it
        	if (currEvent == XmlPullParser.START_TAG && (sEvent.equals("href")))
        	{
        		// The href must come before the propstat, because the Contact takes whatever href
        		// holds when the propstat succeeds, null if none was seen yet.
        		href = xpp.nextText();
        	}
        	
        	//assume this is a propstat tag containing properties for us  
        	if (currEvent == XmlPullParser.START_TAG && (sEvent.equals("propstat")))
        	{
        		if (processPropStats(xpp,bsp,cnt))
        		{
        			cnt.ContactID = href;        		
        		
        			//save the item
        			CallLogger.Log("Saving contact:" + cnt.ContactID);
        			bsp.SaveContact(bsp.mAccountParams.AccountID, cnt);
        		}
        	}
        		        		
        	currEvent = xpp.next();
        }
	}
	
	/**
	 * Returns true only when the propstat has status 200 and every field copy finished; any
	 * exception gives false, so the caller skips saving and keeps walking the document.
	 */
	private boolean processPropStats(XmlPullParser xpp,BaseServiceProvider bsp,Contact cnt) throws XmlPullParserException, IOException
	{
		try
		{
            PropstatInfo psi = PropstatInfo.parsePropStat(xpp);
            if (psi == null || psi.StatusCode != 200) return false;
            
            cnt.AccountID = bsp.mAccountParams.AccountID;
        
            cnt.Direction = 1;
            cnt.Status = 1;
            
            cnt.ContactChangeKey = psi.getStringProperty("repl-uid");
            cnt.FullName = psi.getStringProperty("fileas");
            cnt.AssistantName = psi.getStringProperty("secretarycn");
            
            cnt.AssistPhone = psi.getStringProperty("secretaryphone");
            // The second argument is the default, so Birthday stays null when bday is absent.
            cnt.Birthday = psi.getDateProperty("bday", null);
                        
            cnt.Note = psi.getStringProperty("textdescription");
            
            // E-mail values are read as URL properties and passed through
            // Addressee.tryExtractEmail before being stored.
            cnt.Email1 = Addressee.tryExtractEmail(psi.getURLProperty("email1"));
            cnt.Email2 = Addressee.tryExtractEmail(psi.getURLProperty("email2"));
            cnt.Email3 = Addressee.tryExtractEmail(psi.getURLProperty("email3"));
            
            cnt.FirstName = psi.getStringProperty("givenName");
            cnt.HAddress = psi.getStringProperty("homepostaladdress");
            cnt.HFax = psi.getStringProperty("homefax");
            cnt.HPhone = psi.getStringProperty("homePhone");
                       
            cnt.LastName = psi.getStringProperty("sn");
            cnt.MI = psi.getStringProperty("middlename");
            cnt.MPhone = psi.getStringProperty("mobile");
            cnt.OAddress = psi.getStringProperty("otherpostaladdress");
            cnt.OFax = psi.getStringProperty("otherfax");
            
            cnt.Organization = psi.getStringProperty("o");
            cnt.SpouseName = psi.getStringProperty("spousecn");
            cnt.Title = psi.getStringProperty("title");
            cnt.WAddress = psi.getStringProperty("workaddress");
            cnt.WeddingAnniversary = psi.getDateProperty("weddinganniversary", null);
            cnt.WPhone = psi.getStringProperty("telephoneNumber");
            cnt.WFax = psi.getStringProperty("facsimiletelephonenumber");

            return true;
            

		}
		catch(Exception e)
		{
			//catch here to prevent screwing up the enumeration
			return false;
		}
	
	}
}
