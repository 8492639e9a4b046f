package com.fennolix.exchange;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fennolix.activesync.ActiveSyncServiceProvider121;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.nitroid.StatusBarUpdater;
import com.fennolix.nitroid.helpers.UIHelpers;
import java.util.ArrayList;
import java.util.Calendar;

public class Exchange2007SP1ServiceProvider extends ActiveSyncServiceProvider121 {

	/**
	 * Must be set before splitAddress or RenewSubscription runs, since their request objects are
	 * created as inner instances of this binding.
	 */
	ExchangeServiceBinding mProxy = null; 
	
	private Contact extractContact(ExchangeServiceBinding.ContactItemType citype)
	{
		Contact cnt = new Contact();
		
		// Extract ID
		if (citype.ItemId != null) {
			cnt.ContactChangeKey = citype.ItemId.ChangeKey; 
			cnt.ContactID =  citype.ItemId.Id;
		}
		
		// Extract Direction.
		cnt.Direction = 1; 
		
		// Extract Email Addresses
		if (citype.EmailAddresses != null) {
			// A key that appears more than once keeps the last value seen. The same holds for the
			// loops below.
			for (int i=0; i<citype.EmailAddresses.length; i++) {
				ExchangeServiceBinding.EmailAddressDictionaryEntryType em = citype.EmailAddresses[i]; 
				if (em.Key == ExchangeServiceBinding.EmailAddressKeyType.EmailAddress1)
					cnt.Email1 = em.Value; 
				if (em.Key == ExchangeServiceBinding.EmailAddressKeyType.EmailAddress2)
					cnt.Email2 = em.Value; 
				if (em.Key == ExchangeServiceBinding.EmailAddressKeyType.EmailAddress3)
					cnt.Email3 = em.Value; 
			}
		}
		
		// Extract Phone numbers
		if (citype.PhoneNumbers != null) {
			for (int i=0; i<citype.PhoneNumbers.length; i++) {
				ExchangeServiceBinding.PhoneNumberDictionaryEntryType ph = citype.PhoneNumbers[i]; 
				
				if (ph.Key == ExchangeServiceBinding.PhoneNumberKeyType.HomePhone) 
					cnt.HPhone= ph.Value; 
				if (ph.Key == ExchangeServiceBinding.PhoneNumberKeyType.BusinessPhone) 
					cnt.WPhone= ph.Value; 
				if (ph.Key == ExchangeServiceBinding.PhoneNumberKeyType.MobilePhone) 
					cnt.MPhone= ph.Value; 
				if (ph.Key == ExchangeServiceBinding.PhoneNumberKeyType.HomeFax) 
					cnt.HFax= ph.Value; 
				if (ph.Key == ExchangeServiceBinding.PhoneNumberKeyType.BusinessFax) 
					cnt.WFax= ph.Value; 
				if (ph.Key == ExchangeServiceBinding.PhoneNumberKeyType.OtherFax) 
					cnt.OFax= ph.Value; 
				if (ph.Key == ExchangeServiceBinding.PhoneNumberKeyType.AssistantPhone) 
					cnt.AssistPhone= ph.Value; 
				if (ph.Key == ExchangeServiceBinding.PhoneNumberKeyType.PrimaryPhone) 
					cnt.PrimaryPhone= ph.Value; 
				
			}
		}
		
		
		// Extract IM Addresses
		if (citype.ImAddresses != null) {
			for (int i=0; i<citype.ImAddresses.length; i++) {
				ExchangeServiceBinding.ImAddressDictionaryEntryType im = citype.ImAddresses[i]; 
				
				if (im.Key == ExchangeServiceBinding.ImAddressKeyType.ImAddress1)
					cnt.IM1 = im.Value; 
				if (im.Key == ExchangeServiceBinding.ImAddressKeyType.ImAddress2)
					cnt.IM2 = im.Value; 
				if (im.Key == ExchangeServiceBinding.ImAddressKeyType.ImAddress3)
					cnt.IM3 = im.Value; 
			}
		}
		
		// Extract Addresses
		if (citype.PhysicalAddresses != null) {
			for (int i=0; i<citype.PhysicalAddresses.length; i++) {
				ExchangeServiceBinding.PhysicalAddressDictionaryEntryType pa = citype.PhysicalAddresses[i]; 
				
				if (pa.Key == ExchangeServiceBinding.PhysicalAddressKeyType.Home)
					cnt.HAddress = stringizeAddress(pa); 
				if (pa.Key == ExchangeServiceBinding.PhysicalAddressKeyType.Business)
					cnt.WAddress = stringizeAddress(pa); 
				if (pa.Key == ExchangeServiceBinding.PhysicalAddressKeyType.Other)
					cnt.OAddress = stringizeAddress(pa); 
			}
		}
		
		cnt.AssistantName = citype.AssistantName; 
		cnt.Birthday = citype.Birthday; 
		cnt.Organization = citype.CompanyName; 
		cnt.Title = citype.JobTitle; 
		cnt.WeddingAnniversary = citype.WeddingAnniversary; 
		cnt.SpouseName = citype.SpouseName; 
		

		// The structured name is preferred. Otherwise the loose name fields are used, with FileAs
		// ahead of DisplayName for the full name.
		if (citype.CompleteName != null) {
			cnt.FirstName = citype.CompleteName.FirstName; 
			cnt.LastName = citype.CompleteName.LastName; 
			cnt.MI = citype.CompleteName.MiddleName;
			cnt.FullName = citype.CompleteName.FullName; 
		}
		else {
			cnt.FirstName = citype.GivenName; 
			cnt.LastName = citype.Surname; 
			cnt.MI = citype.MiddleName;
			if (citype.FileAs != null)
				cnt.FullName = citype.FileAs; 
			else
				cnt.FullName = citype.DisplayName; 
		}
		
		// Extract body
		if (citype.Body != null && citype.Body.Value != null) {
			// HTML notes have their tags stripped. Any other body type is kept as is.
			if (citype.Body.BodyType1 == ExchangeServiceBinding.BodyTypeType.HTML) {
				// Strip off XML tags
				cnt.Note = MailMessage.StripXML(citype.Body.Value);  					
			}
			else
				cnt.Note = citype.Body.Value;  					
		}
		
		UIHelpers.UpdateUI(null, null, "Contact: " + cnt.FullName); 
		return cnt; 
	}
	
	/**
	 * Each non-null part is followed by a newline in the order Street, City, State, PostalCode,
	 * CountryOrRegion. Street "1 Main" and City "Town" give "1 Main\nTown\n"; all parts null give
	 * "".
	 */
	protected String stringizeAddress(ExchangeServiceBinding.PhysicalAddressDictionaryEntryType pa) {
		StringBuilder sb = new StringBuilder(); 
		if (pa.Street != null)
			sb.append(pa.Street).append("\n"); 
		if (pa.City!= null)
			sb.append(pa.City).append("\n"); 
		if (pa.State != null)
			sb.append(pa.State).append("\n"); 
		if (pa.PostalCode != null)
			sb.append(pa.PostalCode).append("\n"); 
		if (pa.CountryOrRegion != null)
			sb.append(pa.CountryOrRegion).append("\n"); 
		
		return sb.toString(); 
	}
	
	/**
	 * Fields are filled by line position only: 0 Street, 1 City, 2 State, 3 CountryOrRegion, 4
	 * PostalCode. Missing trailing lines leave those fields unset, and a null input returns an
	 * empty entry.
	 */
	protected ExchangeServiceBinding.PhysicalAddressDictionaryEntryType splitAddress(String pa) {
		ExchangeServiceBinding.PhysicalAddressDictionaryEntryType pad = mProxy.new PhysicalAddressDictionaryEntryType(); 
		
		if (pa != null) {
			// String.split drops trailing empty strings, so the trailing newline from
			// stringizeAddress adds no extra element.
			String[] lines = pa.split("\n"); 
			
			// The order is
			// 0 - Street
			// 1 - City
			// 2 - State
			// 3 - Country 
			// 4 - Postal Code 
			if (lines.length >= 1) pad.Street = lines[0]; 
			if (lines.length >= 2) pad.City = lines[1]; 
			if (lines.length >= 3) pad.State = lines[2]; 
			if (lines.length >= 4) pad.CountryOrRegion = lines[3];
			if (lines.length >= 5) pad.PostalCode = lines[4]; 
		}
		
		return pad; 
	}
	
	private MailMessage extractMailMessage(ExchangeServiceBinding.MessageType msg) {
		MailMessage mms = new MailMessage(); 
		
		// ItemId and ParentFolderId are dereferenced without a null check, so the message must
		// carry both.
		mms.MessageID = msg.ItemId.Id;
		mms.MessageChangeKey = msg.ItemId.ChangeKey; 
		
		if (msg.Body != null) {
			mms.Body = msg.Body.Value;
			mms.BodyFormat = msg.Body.BodyType1.toString(); 
		}
		
		mms.IsSeen = msg.IsRead; 
		mms.Subject = msg.Subject; 
		mms.ReceivedOn = msg.DateTimeReceived; 
		mms.FolderID = msg.ParentFolderId.Id; 
		mms.StrFrom = extractRecipient(msg.From); 
		// High maps to 2 and Low to 0. Normal or a missing importance maps to 1.
		if (msg.Importance == ExchangeServiceBinding.ImportanceChoicesType.High) 
			mms.Importance = 2; 
		else if (msg.Importance == ExchangeServiceBinding.ImportanceChoicesType.Low) 
			mms.Importance = 0; 
		else 
			mms.Importance = 1; 
		
		// Extract the attachment names 
		if (msg.Attachments != null && msg.Attachments.length > 0) {
			mms.AttachmentList = "";
			
			for (int iatt=0; iatt<msg.Attachments.length; iatt++) {
				ExchangeServiceBinding.AttachmentType att =  msg.Attachments[iatt]; 
				
				// Only file attachments are counted. 
				// Skip inline attachments (those with a content id or location)
				if (att.ContentId == null && att.ContentLocation == null && att.ParentTag.equalsIgnoreCase("FileAttachment")) {
					try {
						// Each entry is "id<TAB>name<NEWLINE>". An entry that throws is skipped
						// and not counted.
						mms.AttachmentList = String.format("%s%s\t%s\n", mms.AttachmentList, att.AttachmentId.Id, att.Name); 
						mms.AttachmentCount++; 
					} catch (Exception ex) {
						
					}   					
				}
			}
		}
		
		try { 
			// Entries are joined with ";" as Name<address>. Angle brackets in names become square
			// brackets, so only the address sits inside "<>". If an entry throws, the list built
			// so far is kept.
			if (msg.ToRecipients != null && msg.ToRecipients.length > 0) {
				mms.StrTo = ""; 
				for (int ito=0; ito<msg.ToRecipients.length; ito++) {
					ExchangeServiceBinding.EmailAddressType eat = msg.ToRecipients[ito]; 
					if (mms.StrTo.length() > 0)
						mms.StrTo = mms.StrTo + ";"; 
					
					if (eat.Name!= null)
						mms.StrTo = mms.StrTo + eat.Name.replace('<', '[').replace('>', ']'); 
					if (eat.EmailAddress != null)
						mms.StrTo = mms.StrTo + "<" + eat.EmailAddress + ">"; 
				}
			}
		} catch (Exception ex) {
			
		}
		
		try { 
			if (msg.CcRecipients != null && msg.CcRecipients.length > 0) {
				mms.StrCC = ""; 
				for (int ito=0; ito<msg.CcRecipients.length; ito++) {
					ExchangeServiceBinding.EmailAddressType eat = msg.CcRecipients[ito]; 
					if (mms.StrCC.length() > 0)
						mms.StrCC = mms.StrCC + ";"; 
					
					if (eat.Name!= null)
						mms.StrCC = mms.StrCC + eat.Name.replace('<', '[').replace('>', ']'); 
					if (eat.EmailAddress != null)
						mms.StrCC = mms.StrCC + "<" + eat.EmailAddress + ">"; 
				}
			}
		} catch (Exception ex) {

		}
		
		UIHelpers.UpdateUI(null, null, "Message: " + mms.Subject); 
		return mms; 
	}
	
	/**
	 * Builds and sends a pull subscription for contacts, calendar, inbox and every enabled folder.
	 * It returns true only when the server answers with a response message. Otherwise it appends
	 * the reason to sbError and returns false.
	 */
	private boolean RenewSubscription(StatusBarUpdater uiUpdater, AccountParameters AccountParams, StringBuilder sbError) {
		SQLiteDatabase db = getDatabase(mContext, true, true); 
		
		try {
			
			UIHelpers.UpdateUI(uiUpdater, null, "Renewing subscription..."); 
			
			ExchangeServiceBinding.DistinguishedFolderIdType dfid = null; 
			ExchangeServiceBinding.FolderIdType fitype = null; 
			ExchangeServiceBinding.SubscribeType st = mProxy.new SubscribeType(); 
			ExchangeServiceBinding.PullSubscriptionRequestType psrt = mProxy.new PullSubscriptionRequestType();
			st.Item = psrt; 
			
			// Reload to get the last watermark. 
			AccountParams.reload(db); 
			
			psrt.Watermark = AccountParams.LastWaterMark; 
			
			// Add all the enabled folders
			ArrayList<Folder> enabledFolders = null; 
			
			try
			{
				enabledFolders = Folder.getEnabledFolders(db, true); 
			}  
			catch (Exception ex) 
			{
				// Ignored; only the basic folders are subscribed then
			}
			
			int nFolders = 3;  // We always start with the 3 basic folders
			
			// But we might have more
			if (enabledFolders != null && enabledFolders.size() > 0) {
				nFolders = nFolders + enabledFolders.size(); 
			}
			
			// Allocate the array
			psrt.FolderIds = new ExchangeServiceBinding.BaseFolderIdType[nFolders]; 
			
			// Add the three basic folders
			dfid = mProxy.new DistinguishedFolderIdType(); 
			dfid.Id = ExchangeServiceBinding.DistinguishedFolderIdNameType.contacts;
			psrt.FolderIds[0] = dfid; 
			dfid = mProxy.new DistinguishedFolderIdType(); 
			dfid.Id = ExchangeServiceBinding.DistinguishedFolderIdNameType.calendar;
			psrt.FolderIds[1] = dfid; 
			dfid = mProxy.new DistinguishedFolderIdType(); 
			dfid.Id = ExchangeServiceBinding.DistinguishedFolderIdNameType.inbox;
			psrt.FolderIds[2] = dfid; 
			
			if (enabledFolders != null && enabledFolders.size() > 0) {
				for (int i=0; i<enabledFolders.size(); i++) {
					Folder fld = (Folder)enabledFolders.get(i); 
					
					// If it's not a distinguished folder then we can add it using it's ID.
					// Otherwise, we must use the Distinguished folder type to pick it
					// up. 
					if (fld.IsDistingiushed == false) {
						fitype = mProxy.new FolderIdType(); 
						fitype.Id = fld.FolderID; 
						// Slots 0 to 2 hold the basic folders, so enabled folder i goes to slot
						// 3+i. The array was sized 3 + enabledFolders.size() to match.
						psrt.FolderIds[3+i] = fitype; 
					}
					else {
						dfid = mProxy.new DistinguishedFolderIdType(); 
						dfid.Id = ExchangeServiceBinding.DistinguishedFolderIdNameType.inbox;
						psrt.FolderIds[3+i] = dfid; 
					}
				}
			}
			
			// Add all the notification event types
			psrt.EventTypes =  new ExchangeServiceBinding.NotificationEventTypeType[] {
					ExchangeServiceBinding.NotificationEventTypeType.CopiedEvent,
					ExchangeServiceBinding.NotificationEventTypeType.CreatedEvent,
					ExchangeServiceBinding.NotificationEventTypeType.DeletedEvent,
					ExchangeServiceBinding.NotificationEventTypeType.ModifiedEvent,
					ExchangeServiceBinding.NotificationEventTypeType.MovedEvent, 
					ExchangeServiceBinding.NotificationEventTypeType.NewMailEvent
			};
			
			// The subscription timeout is in minutes (1440 = 24 hours). The local expiration below
			// adds the same 1440 minutes and must change with it.
			psrt.Timeout = 1440; 
			
			ExchangeServiceBinding.SubscribeResponseType srt = mProxy.Subscribe(st); 
			if (srt != null && srt.ResponseMessages != null && srt.ResponseMessages.Items != null && srt.ResponseMessages.Items.length > 0) {
				// Only the first response message is read, and it is cast to a subscribe response.
				ExchangeServiceBinding.SubscribeResponseMessageType srmt = (ExchangeServiceBinding.SubscribeResponseMessageType)srt.ResponseMessages.Items[0]; 

				AccountParams.SubscriptionID = srmt.SubscriptionId; 
				AccountParams.LastWaterMark = srmt.Watermark; 
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.MINUTE, 1440); 
				AccountParams.SubscriptionExpiration = cal.getTime(); 
				
				String error = ""; 
				
				// The database is fetched again before the new subscription ID, watermark and
				// expiration are saved.
				db = getDatabase(mContext, true, true); 
				AccountParams.saveRuntime(db, error); 
				
				return true; 
			}
			else {
				sbError.append("Error renewing subscription: Refresh folder list and try again."); 
			}
		} catch (Exception ex) {
			String err = String.format("%s-> Error renewing a subscription", ex.getMessage()); 
			sbError.append(err); 
			Log.e(WebServiceProxyBase.WS_PROXY_TAG, err); 
		}
		
		return false; 
	}	


}
