package com.fennolix.activesync;

import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.nitroid.helpers.Addressee;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.ExchangeDateFormats;
import com.fennolix.wbxml.WBXMLPullParser;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Collects contacts from a Search response. A DisplayName starts a new contact and the end of
 * Properties stores it, so each result becomes one Contact. The list stays null when no result had
 * properties. A search of the Mailbox store (mMails set) collects mails instead.
 */
public class ASResponseSearch extends ActiveSyncResponseBase {

	ArrayList<Contact> mGalContacts = null;
	/**
	 * Set (by the caller's list) for a search of the Mailbox store: each Result then becomes a
	 * mail in this list instead of a contact.
	 */
	ArrayList<MailMessage> mMails = null;
	MailMessage mMail = null;
	
	@Override
	protected boolean parseResponse(WBXMLPullParser pp) throws XmlPullParserException, IOException {
		return parseResponse(pp, (byte) 14);
	}
	
	Contact mContact = null;
	
	@Override
	protected void processResponseNode(String currentStack, String sstring)
	{
		CallLogger.Log(currentStack + " = "+sstring);
		if(mMails != null)
			processMailNode(currentStack, sstring);
		else if(currentStack.endsWith("/Properties/DisplayName"))
		{
			// A DisplayName while a contact is still open means the previous result was never
			// closed, so that contact is stored before a new one starts.
			if(mContact != null)
				addCurrentContact();
			ensureContact();
			mContact.FullName = sstring;
		}
		else if(currentStack.endsWith("/Properties/FirstName"))
		{
			// Fields other than DisplayName also create the contact, so a result without a
			// DisplayName is still kept.
			ensureContact();
			mContact.FirstName = sstring;
		}
		else if(currentStack.endsWith("/Properties/LastName"))
		{
			ensureContact();
			mContact.LastName = sstring;
		}
		else if(currentStack.endsWith("/Properties/EmailAddress"))
		{
			ensureContact();
			mContact.Email1 = sstring;
		}
		else if(currentStack.endsWith("/Properties/Title"))
		{
			ensureContact();
			mContact.Title = sstring;
		}
		else if(currentStack.endsWith("/Properties/Company"))
		{
			ensureContact();
			mContact.Organization = sstring;
		}
		else if(currentStack.endsWith("/Properties/Office"))
		{
			ensureContact();
			mContact.WAddress = sstring;
		}
		else if(currentStack.endsWith("/Properties/Phone"))
		{
			ensureContact();
			mContact.WPhone = sstring;
		}
		else if(currentStack.endsWith("/Properties/HomePhone"))
		{
			ensureContact();
			mContact.HPhone = sstring;
		}
		else if(currentStack.endsWith("/Properties/MobilePhone"))
		{
			ensureContact();
			mContact.MPhone = sstring;
		}		
	}
	
	/**
	 * A mail result: LongId is the id the server gives a search result, CollectionId its folder;
	 * the Email and AirSyncBase properties fill the mail as a mail Sync does.
	 */
	private void processMailNode(String currentStack, String sstring)
	{
		if(mMail == null)
			mMail = new MailMessage();
		if(currentStack.endsWith("/Result/LongId"))
			mMail.MessageID = sstring;
		else if(currentStack.endsWith("/Result/CollectionId"))
			mMail.FolderID = sstring;
		else if(currentStack.endsWith("/Properties/Subject"))
			mMail.Subject = sstring;
		else if(currentStack.endsWith("/Properties/From"))
			mMail.StrFrom = Addressee.canonicalizeAddressList(sstring);
		else if(currentStack.endsWith("/Properties/To"))
			mMail.StrTo = Addressee.canonicalizeAddressList(sstring);
		else if(currentStack.endsWith("/Properties/CC"))
			mMail.StrCC = Addressee.canonicalizeAddressList(sstring);
		else if(currentStack.endsWith("/Properties/DateReceived"))
			mMail.ReceivedOn = ExchangeDateFormats.parseDate(sstring);
		else if(currentStack.endsWith("/Properties/Read"))
			mMail.IsSeen = sstring.equals("1");
		else if(currentStack.endsWith("/Properties/Importance"))
		{
			try { mMail.Importance = Integer.parseInt(sstring); }
			catch(Exception ex) { }
		}
		else if(currentStack.endsWith("/Properties/Body/Type"))
			mMail.BodyFormat = sstring.equals("2") ? "HTML" : "Text";
		else if(currentStack.endsWith("/Properties/Body/Data"))
			mMail.Body = sstring;
	}
	
	private void addCurrentContact()
	{
		if(mContact != null)
		{
			if(mGalContacts == null)
				mGalContacts = new ArrayList<Contact>();
			// Duplicate check depends on Contact equality; the same instance is never added twice.
			if(!mGalContacts.contains(mContact))
				mGalContacts.add(mContact);
			mContact = null;
		}
	}
	
	private void ensureContact()
	{
		if(mContact == null)
			mContact = new Contact();
	}
	
	/**
	 * Closing Properties commits the contact and clears mContact, so the next result starts empty.
	 */
	protected void processEndTag(String currentStack)
	{
		if(mMails != null)
		{
			// The end of a Result commits the mail; a Result without an id is not kept.
			if(currentStack.endsWith("/Result") && mMail != null && mMail.MessageID != null)
				mMails.add(mMail);
			if(currentStack.endsWith("/Result"))
				mMail = null;
		}
		else if(currentStack.endsWith("/Properties"))
		{
			addCurrentContact();
		}
	}
}
