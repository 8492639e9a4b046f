package com.fennolix.exchange;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fennolix.activesync.ActiveSyncServiceProvider121;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.Task;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.nitroid.StatusBarUpdater;
import com.fennolix.nitroid.helpers.UIHelpers;
import java.util.ArrayList;

public class Exchange2007SP1ServiceProvider extends ActiveSyncServiceProvider121
{
	/**
	 * Every request object is an inner-class instance and must be created through this proxy with
	 * mProxy.new.
	 */
	ExchangeServiceBinding mProxy = null;		// the instance of the proxy class

	/// enumeration to describe different operations we can do on a field.
	enum FieldOperation { DELETE, CHANGE, NOCHANGE }
	
	// fetch all the contacts from the server for the selected account
	@Override
	public int  fetchAllContacts(StatusBarUpdater uiupdater, AccountParameters accountParms, StringBuilder sbError)
	{
		int nChanges = 0;
		try
		{
	       // Initialization failure returns -1 before any progress is shown.
	       if(!initializeForCall(sbError)) return -1;
			UIHelpers.UpdateUI(uiupdater, null,"Starting download...");

	        ExchangeServiceBinding.FindItemType fit = mProxy.new FindItemType();
			fit.ParentFolderIds = new ExchangeServiceBinding.BaseFolderIdType[1];
			ExchangeServiceBinding.DistinguishedFolderIdType dfid = mProxy.new DistinguishedFolderIdType();
			dfid.Id = ExchangeServiceBinding.DistinguishedFolderIdNameType.contacts;
			fit.ParentFolderIds[0] = dfid;
			fit.Traversal = ExchangeServiceBinding.ItemQueryTraversalType.Shallow;
			
			ExchangeServiceBinding.ItemResponseShapeType irst = mProxy.new ItemResponseShapeType();
			// The listing asks only for IDs to keep each page small. Full contact data is fetched
			// afterwards by ID through getChangedEmailsBatch.
			irst.BaseShape = ExchangeServiceBinding.DefaultShapeNamesType.IdOnly;
			irst.IncludeMimeContent = false;
			irst.IncludeMimeContentSpecified = true;			
			fit.ItemShape = irst;
			
			ExchangeServiceBinding.IndexedPageViewType ipv = mProxy.new IndexedPageViewType();
			fit.Item = ipv;
			ipv.BasePoint = ExchangeServiceBinding.IndexBasePointType.Beginning;
			ipv.Offset = 0;
			// Page size is 10. Each page costs one FindItem call plus one batch fetch of its
			// contacts.
			ipv.MaxEntriesReturned = 10;
			ipv.MaxEntriesReturnedSpecified = true;			
			
			boolean bEndLoop = false;
			boolean bNeedsClearing = true;
			
			int nContactsSeen = 0;
			int nTotalContacts = 0;
			
	        while(bEndLoop == false)
	        {
	        	ArrayList<String> contactIDs = new ArrayList<String>();
		        ExchangeServiceBinding.FindItemResponseType firt = mProxy.FindItem(fit);
		        // A missing or empty response ends paging and returns -1. Contacts already saved
		        // from earlier pages stay saved.
		        if(firt == null || firt.ResponseMessages == null || firt.ResponseMessages.Items == null || firt.ResponseMessages.Items.length <= 0)
		        {
					UIHelpers.UpdateUI(uiupdater, "Error", "Failed fetching contacts.");
					nChanges = -1;
		        	break;
		        }
		        
		       	for(int i=0; i < firt.ResponseMessages.Items.length; i++)
		       	{
		           	ExchangeServiceBinding.FindItemResponseMessageType firmt = (ExchangeServiceBinding.FindItemResponseMessageType)firt.ResponseMessages.Items[i];
		        	if(firmt.RootFolder != null && firmt.RootFolder.Item != null)
		        	{
			        	// The total comes from the server's count for the view and is used only in
			        	// progress text.
			        	nTotalContacts = firmt.RootFolder.TotalItemsInView;
			        	ExchangeServiceBinding.ItemType[] Items = ((ExchangeServiceBinding.ArrayOfRealItemsType)firmt.RootFolder.Item).Items;
			        	if(Items != null)
			        	{
				        	for(int itm = 0; itm < Items.length; itm++)
				        	{
				        		ExchangeServiceBinding.ItemType realitm = Items[itm];
					       		// Exact class comparison. Items whose class is anything other than
					       		// ContactItemType, subclasses included, are skipped and never
					       		// fetched.
					       		if(realitm.getClass().equals(ExchangeServiceBinding.ContactItemType.class) == true)
					       		{
					       			if(bNeedsClearing == true)
					       			{
				       					// Local contacts are cleared only once the first contact
				       					// arrives, so an empty or failed first page leaves the
				       					// stored contacts untouched. A failure on a later page
				       					// leaves only the contacts saved up to that point.
				       					clearAllContacts(accountParms.AccountID);
				       					bNeedsClearing = false;
					       			}
					       			
					       			contactIDs.add(realitm.ItemId.Id);
					       		}
				        	}
			        	}
		        	}

		   			if(contactIDs.size() > 0)
		   			{
			   			ArrayList<String> brandNewMails = new ArrayList<String>();
			        	ArrayList<MailMessage> addedChangedMail = new ArrayList<MailMessage>();
			        	ArrayList<Contact> addedChangedContacts = new ArrayList<Contact>();
			        	ArrayList<Task> addedChangedTasks = new ArrayList<Task>();
			        	// The batch call fills four lists. Only the contacts are used here; mail
			        	// and tasks are discarded.
			        	getChangedEmailsBatch(uiupdater,  brandNewMails,  contactIDs,  addedChangedMail,  addedChangedContacts, addedChangedTasks);
			        	
	
				        // save all the contacts we got.
				        nContactsSeen += addedChangedContacts.size();	        	
			        	
		        	for(int ic=0; ic < addedChangedContacts.size(); ic++)
		        	{
		        		SaveContact(accountParms.AccountID, addedChangedContacts.get(ic));
		        	}
		        	
					UIHelpers.UpdateUI(uiupdater, null,String.format("Got %d contacts of %d",nContactsSeen, nTotalContacts));
					}
			   			
		        	// if we've hit the end of the folder...stop now.
		           	if(firmt.RootFolder.IncludesLastItemInRange == true
		           	|| firmt.RootFolder.IndexedPagingOffset < 1)
		        	{
		        		bEndLoop = true;
		        		break;
		        	}

		           	// Otherwise, lets get the next group
		           	ipv = mProxy.new IndexedPageViewType();
		           	ipv.BasePoint = ExchangeServiceBinding.IndexBasePointType.Beginning;
		           	// The next page starts at the offset the server reports, counted from the
		           	// start of the folder. For example, after a first page of 10 items from offset
		           	// 0, the server reports 10.
		           	ipv.Offset = firmt.RootFolder.IndexedPagingOffset;
					UIHelpers.UpdateUI(uiupdater, null,String.format("Downloaded %d of %d",firmt.RootFolder.IndexedPagingOffset, firmt.RootFolder.TotalItemsInView));

		           	ipv.MaxEntriesReturned = 10;
		           	ipv.MaxEntriesReturnedSpecified = true;			
		           	fit.Item = ipv;
		       	}
	        }

	        
	        
			UIHelpers.UpdateUI(uiupdater, null,"Done fetching contacts.");
		}
		catch(Exception ex)
		{
			// Only exceptions add text to sbError. A failed FindItem returns -1 without it.
			String err = ex.getMessage() + "-> Error synchronizing";
	    	sbError.append(err);
			Log.e(WebServiceProxyBase.WS_PROXY_TAG, err);
			UIHelpers.UpdateUI(uiupdater,"Error",err);
			return -1;
		}
		
		// nChanges is never incremented, so a completed download returns 0. Failures return -1.
		return nChanges;
	}
	
	// delete an item on the server
	@Override
	public boolean DeleteItem(StatusBarUpdater uiUpdater, AccountParameters accountParams, String ItemID, String ItemChangeKey, StringBuilder sbError)
	{
		try
		{
			UIHelpers.UpdateUI(uiUpdater,null,"Deleting item...");

			// Without both an ID and a change key, nothing is sent and the delete reports success.
			if(ItemID == null || ItemChangeKey == null) return true;
			
			// create the delete item
       		ExchangeServiceBinding.DeleteItemType dit = mProxy.new DeleteItemType();
       		// The item moves to Deleted Items rather than being removed outright.
       		dit.DeleteType = ExchangeServiceBinding.DisposalType.MoveToDeletedItems;
       		// These settings apply when the item is a task or meeting: every occurrence is
       		// affected, and attendees get cancellations while a copy is kept.
       		dit.AffectedTaskOccurrences = ExchangeServiceBinding.AffectedTaskOccurrencesType.AllOccurrences;
       		dit.AffectedTaskOccurrencesSpecified = true;
       		dit.SendMeetingCancellations = ExchangeServiceBinding.CalendarItemCreateOrDeleteOperationType.SendToAllAndSaveCopy;
       		dit.SendMeetingCancellationsSpecified = true;       		
       		// add the ID of the item we want to delete
      		dit.ItemIds = new ExchangeServiceBinding.BaseItemIdType[1];
       		ExchangeServiceBinding.ItemIdType biid = mProxy.new ItemIdType();
       		biid.Id = ItemID;
       		biid.ChangeKey = ItemChangeKey;
       		dit.ItemIds[0] = biid;

       		ExchangeServiceBinding.DeleteItemResponseType dirt = mProxy.DeleteItem(dit);
       		if(dirt != null && dirt.ResponseMessages != null && dirt.ResponseMessages.Items != null && dirt.ResponseMessages.Items.length > 0)
       		{
       			ExchangeServiceBinding.ResponseMessageType iirm = dirt.ResponseMessages.Items[0];
       			if(iirm.ResponseCode == ExchangeServiceBinding.ResponseCodeType.NoError) return true;
       			Log.e("WND-DBG", "Error deleting item :" + iirm.MessageText);
       			return true;		// a server error is only logged, the item still counts as handled
       		}
       		
       		Log.e("WND-DBG", "Error deleting item");
		}
		catch(Exception ex)
		{
			Log.e("WND-DBG", "Exception deleting item:" + ex.getMessage());
		}
		
		// false comes only from an empty response or an exception. A server error code returns
		// true above.
		return false;
	}

	// create or update a contact on the server
	@Override
	public boolean CreateUpdateContact(SQLiteDatabase db, StatusBarUpdater uiUpdater, AccountParameters accountParams, Contact cnt, StringBuilder sbError)
	{
		// Attempt to create or update the contact item in the server.
		try
		{
			UIHelpers.UpdateUI(uiUpdater,null,"Updating contact...");
			// A contact with no server ID has never been sent, so it is created. Otherwise the
			// stored server ID and change key are used to update it.
			if(cnt.OriginalContactID == null) return createContactItem(cnt);	// we created a new contact
			else return updateContactItem(db, cnt);
		}
		catch(Exception ex)
		{
			Log.e("WND-DBG", "Exception sending message:" + ex.getMessage());
			return false;
		}
	}
	
	/// <summary>
	/// Send the changed fields of an existing contact to the server
	/// </summary>
	private boolean updateContactItem(SQLiteDatabase db, Contact cnt)
	{
		try
		{
			ExchangeServiceBinding.UpdateItemType uit = mProxy.new UpdateItemType();
			ExchangeServiceBinding.ItemIdType iit = mProxy.new ItemIdType();
			iit.Id = cnt.OriginalContactID;
			iit.ChangeKey = cnt.OriginalContactChangeKey;
			Contact org = new Contact();
			String error = "";
			// The stored row under the same server ID is the baseline for the diff. If that row is
			// missing, nothing is sent and the update counts as done.
			ArrayList<DBBase> al = org.loadWhere(db, false, cnt.getColumnNames(), "ContactID=?", new String[] { cnt.OriginalContactID }, null, null, null, null, error);
			if(al == null || al.size() == 0) return true;
			org = (Contact)al.get(0);
			if(org == null) return true;
			
			ArrayList<ExchangeServiceBinding.ItemChangeDescriptionType> clchanges = getChanges(cnt,org);
			// When no field differs, the server is not contacted and the call reports success.
			if(clchanges == null || clchanges.size() == 0) return true;
			
			// All field changes travel in one ItemChange, so the contact is updated in a single
			// request.
			uit.ItemChanges = new ExchangeServiceBinding.ItemChangeType[1];
			ExchangeServiceBinding.ItemChangeType ict = mProxy.new ItemChangeType();
			ict.Item = iit;
			ict.Updates = new ExchangeServiceBinding.ItemChangeDescriptionType[clchanges.size()];
			uit.ItemChanges[0] = ict;
			for(int i=0; i < clchanges.size(); i++)
			{
				ExchangeServiceBinding.ItemChangeDescriptionType icdt = clchanges.get(i);
				ict.Updates[i] = icdt;
			}

			// AutoResolve lets the server reconcile a change key that has gone out of date instead
			// of rejecting the update outright.
			uit.ConflictResolution = ExchangeServiceBinding.ConflictResolutionType.AutoResolve;
			
			ExchangeServiceBinding.UpdateItemResponseType uirt = mProxy.UpdateItem(uit);
       		if(uirt != null && uirt.ResponseMessages != null && uirt.ResponseMessages.Items != null && uirt.ResponseMessages.Items.length > 0)
       		{
    			ExchangeServiceBinding.UpdateItemResponseMessageType iirm = (ExchangeServiceBinding.UpdateItemResponseMessageType)uirt.ResponseMessages.Items[0];
    			if(iirm.ResponseCode == ExchangeServiceBinding.ResponseCodeType.NoError) return true;
    			Log.e("WND-DBG", "Error updating Contact :" + iirm.MessageText);
    			return true;		// a server error is only logged, the contact still counts as handled
       		}
      		else
       		{
      			Log.e("WND-DBG", "Error updating contact");
           		// false is returned only for an empty response or an exception. Server error codes
           		// still return true.
           		return false;
       		}

		}
		catch(Exception ex)
		{
			return false;
		}
	}

	/**
	 * Compares the edited contact with the stored copy and emits one delete or set per differing
	 * field. Unchanged fields add nothing. Each set carries a fresh ContactItemType holding only
	 * that one field.
	 */
	private ArrayList<ExchangeServiceBinding.ItemChangeDescriptionType> getChanges(Contact cnt, Contact org)
	{
		ArrayList<ExchangeServiceBinding.ItemChangeDescriptionType> clchanges = new ArrayList<ExchangeServiceBinding.ItemChangeDescriptionType>();

		FieldOperation fo = getOperationForField(cnt.Note,org.Note);
		if(fo == FieldOperation.DELETE) addDeleteItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.itemBody,clchanges);
		else if(fo == FieldOperation.CHANGE) 
		{
			ExchangeServiceBinding.ContactItemType cit = mProxy.new ContactItemType();
			cit.Body = mProxy.new BodyType();
			// The note is always sent as a plain-text body.
			cit.Body.BodyType1 = ExchangeServiceBinding.BodyTypeType.Text;
			cit.Body.Value = cnt.Note;
			addSetItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.itemBody,cit,clchanges);
		}

		fo = getOperationForField(cnt.AssistantName,org.AssistantName);
		if(fo == FieldOperation.DELETE) addDeleteItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.contactsAssistantName,clchanges);
		else if(fo == FieldOperation.CHANGE) 
		{
			ExchangeServiceBinding.ContactItemType cit = mProxy.new ContactItemType();
			cit.AssistantName = cnt.AssistantName;
			addSetItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.contactsAssistantName,cit,clchanges);
		}
		
		fo = getOperationForField(cnt.FirstName,org.FirstName);
		if(fo == FieldOperation.DELETE) addDeleteItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.contactsGivenName,clchanges);
		else if(fo == FieldOperation.CHANGE)
		{
			ExchangeServiceBinding.ContactItemType cit = mProxy.new ContactItemType();
			cit.GivenName = cnt.FirstName;
			addSetItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.contactsGivenName,cit,clchanges);
		}
		
		// FullName feeds both FileAs and DisplayName, so each change or delete produces two
		// entries.
		fo = getOperationForField(cnt.FullName, org.FullName);
		if(fo == FieldOperation.DELETE)
		{
			addDeleteItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.contactsFileAs,clchanges);
			addDeleteItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.contactsDisplayName,clchanges);
		}
		else if(fo == FieldOperation.CHANGE)
		{
			ExchangeServiceBinding.ContactItemType cit = mProxy.new ContactItemType();
			cit.FileAs = cnt.FullName;
			addSetItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.contactsFileAs,cit,clchanges);
			// A new object is used so the DisplayName update does not also carry FileAs.
			cit = mProxy.new ContactItemType();
			cit.DisplayName = cnt.FullName;
			addSetItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.contactsDisplayName,cit,clchanges);
		}
		
		fo = getOperationForField(cnt.MI,org.MI);
		if(fo == FieldOperation.DELETE) addDeleteItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.contactsMiddleName,clchanges);
		else if(fo == FieldOperation.CHANGE)
		{
			ExchangeServiceBinding.ContactItemType cit = mProxy.new ContactItemType();
			cit.MiddleName = cnt.MI;
			addSetItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.contactsMiddleName,cit,clchanges);
		}
		
		fo = getOperationForField(cnt.LastName, org.LastName);
		if(fo == FieldOperation.DELETE) addDeleteItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.contactsSurname,clchanges);
		else if(fo == FieldOperation.CHANGE)
		{
			ExchangeServiceBinding.ContactItemType cit = mProxy.new ContactItemType();
			cit.Surname = cnt.LastName;
			addSetItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.contactsSurname,cit,clchanges);
		}
		
		fo = getOperationForField(cnt.SpouseName, org.SpouseName);
		if(fo == FieldOperation.DELETE) addDeleteItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.contactsSpouseName,clchanges);
		else if(fo == FieldOperation.CHANGE)
		{
			ExchangeServiceBinding.ContactItemType cit = mProxy.new ContactItemType();
			cit.SpouseName = cnt.SpouseName;
			addSetItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.contactsSpouseName,cit,clchanges);
		}
		
		fo = getOperationForField(cnt.Title, org.Title);
		if(fo == FieldOperation.DELETE) addDeleteItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.contactsJobTitle,clchanges);
		else if(fo == FieldOperation.CHANGE)
		{
			ExchangeServiceBinding.ContactItemType cit = mProxy.new ContactItemType();
			cit.JobTitle = cnt.Title;
			addSetItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.contactsJobTitle,cit,clchanges);
		}
		
		fo = getOperationForField(cnt.Birthday,org.Birthday);
		if(fo == FieldOperation.DELETE) addDeleteItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.contactsBirthday,clchanges);
		else if(fo == FieldOperation.CHANGE)
		{
			ExchangeServiceBinding.ContactItemType cit = mProxy.new ContactItemType();
			cit.Birthday = cnt.Birthday;
			addSetItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.contactsBirthday,cit,clchanges);
		}
		
		// Phones, e-mails and addresses are indexed fields. Each slot is diffed separately under
		// its own key.
		handlePhoneType(cnt.WPhone,org.WPhone,ExchangeServiceBinding.PhoneNumberKeyType.BusinessPhone,clchanges);
		handlePhoneType(cnt.HPhone,org.HPhone, ExchangeServiceBinding.PhoneNumberKeyType.HomePhone,clchanges);
		handlePhoneType(cnt.MPhone,org.MPhone, ExchangeServiceBinding.PhoneNumberKeyType.MobilePhone,clchanges);
		handlePhoneType(cnt.WFax,org.WFax, ExchangeServiceBinding.PhoneNumberKeyType.BusinessFax,clchanges);
		handlePhoneType(cnt.HFax,org.HFax, ExchangeServiceBinding.PhoneNumberKeyType.HomeFax,clchanges);
		handlePhoneType(cnt.OFax,org.OFax, ExchangeServiceBinding.PhoneNumberKeyType.OtherFax,clchanges);
		handleEmailType(cnt.Email1,org.Email1, ExchangeServiceBinding.EmailAddressKeyType.EmailAddress1,clchanges);
		handleEmailType(cnt.Email2,org.Email2, ExchangeServiceBinding.EmailAddressKeyType.EmailAddress2,clchanges);
		handleEmailType(cnt.Email3,org.Email3, ExchangeServiceBinding.EmailAddressKeyType.EmailAddress3,clchanges);
		handleAddressType(cnt.WAddress,org.WAddress, ExchangeServiceBinding.PhysicalAddressKeyType.Business,clchanges);
		handleAddressType(cnt.HAddress,org.HAddress, ExchangeServiceBinding.PhysicalAddressKeyType.Home,clchanges);
		handleAddressType(cnt.OAddress,org.OAddress, ExchangeServiceBinding.PhysicalAddressKeyType.Other,clchanges);
		
		return clchanges;
	}
}
