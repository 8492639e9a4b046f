package com.fennolix.exchange;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fennolix.activesync.ActiveSyncServiceProvider121;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.exchange.ExchangeServiceBinding.*;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import java.util.ArrayList;
import java.util.Date;

public class Exchange2007SP1ServiceProvider extends ActiveSyncServiceProvider121 {
	
	/**
	 * Every request object below is an inner class of the binding and is created with mProxy.new,
	 * so this must be set before any helper runs.
	 */
	ExchangeServiceBinding mProxy = null;
	
	/**
	 * Queues a removal of a whole non-dictionary field, such as a single-valued contact property.
	 */
	private void addDeleteItemTypeUnindexed(UnindexedFieldURIType fldtype, ArrayList<ItemChangeDescriptionType> clchanges)
	{
		DeleteItemFieldType dift = mProxy.new DeleteItemFieldType();
		PathToUnindexedFieldType pift = mProxy.new PathToUnindexedFieldType();
		pift.FieldURI = fldtype;
		dift.Item = pift;
		clchanges.add(dift);
	}
	/**
	 * The outcome of comparing an edited value with the original, deciding which change entry, if
	 * any, is queued.
	 */
	enum FieldOperation
	{
		DELETE,
		CHANGE,
		NOCHANGE
	}
	
	/**
	 * Both null or empty gives NOCHANGE. Only the new value empty gives DELETE, e.g. ("", "555")
	 * clears the field. Only the old value empty gives CHANGE. Otherwise an exact, case-sensitive
	 * equals decides.
	 */
	private FieldOperation getOperationForField(String newfld, String oldfld)
	{
		if (!StoopidHelpers.isNullOrEmpty(newfld) || !StoopidHelpers.isNullOrEmpty(oldfld))
		{
			if (StoopidHelpers.isNullOrEmpty(newfld) && !StoopidHelpers.isNullOrEmpty(oldfld))
			{
				return FieldOperation.DELETE;
			}
			if (!StoopidHelpers.isNullOrEmpty(newfld) && StoopidHelpers.isNullOrEmpty(oldfld))
			{
				return FieldOperation.CHANGE;
			}
			// Both values are non-empty here, so equals is reached only when each side holds text.
			if (newfld.equals(oldfld))
			{
				return FieldOperation.NOCHANGE;
			}
			return FieldOperation.CHANGE;
		}
		return FieldOperation.NOCHANGE;
	}
	
	/**
	 * A set entry pairs the path naming the field with an item that carries only the new value for
	 * that field.
	 */
	private void addSetItemTypeUnindexed(UnindexedFieldURIType fldtype, ContactItemType cit, ArrayList<ItemChangeDescriptionType> clchanges)
	{
		PathToUnindexedFieldType pift = mProxy.new PathToUnindexedFieldType();
		pift.FieldURI = fldtype;
		SetItemFieldType sift = mProxy.new SetItemFieldType();
		sift.Item = pift;
		sift.Item1 = cit;
		clchanges.add(sift);
	}
	
	private void addSetItemTypeUnindexed(UnindexedFieldURIType fldtype, CalendarItemType cit, ArrayList<ItemChangeDescriptionType> clchanges)
	{
		PathToUnindexedFieldType pift = mProxy.new PathToUnindexedFieldType();
		pift.FieldURI = fldtype;
		SetItemFieldType sift = mProxy.new SetItemFieldType();
		sift.Item = pift;
		sift.Item1 = cit;
		clchanges.add(sift);
	}
	
	private void addSetItemTypeUnindexed(UnindexedFieldURIType fldtype, TaskType cit, ArrayList<ItemChangeDescriptionType> clchanges)
	{
		PathToUnindexedFieldType pift = mProxy.new PathToUnindexedFieldType();
		pift.FieldURI = fldtype;
		SetItemFieldType sift = mProxy.new SetItemFieldType();
		sift.Item = pift;
		sift.Item1 = cit;
		clchanges.add(sift);
	}

	// A null date or a zero time counts as an unset value
	private FieldOperation getOperationForField(Date newfld, Date oldfld)
	{
		if (newfld != null && newfld.getTime() != 0 || oldfld != null && oldfld.getTime() != 0)
		{
			// A new value set while the old is unset is a plain CHANGE, e.g. (new 1000 ms, old 0)
			// sets the field.
			if (newfld != null && newfld.getTime() > 0)
			{
				if (oldfld == null || oldfld.getTime() == 0)
				{
					return FieldOperation.CHANGE;
				}
			}
			// The reverse, new unset and old set, clears the field on the server instead of
			// writing a zero date.
			if ((newfld == null || newfld.getTime() == 0) && oldfld != null && oldfld.getTime() > 0)
			{
				return FieldOperation.DELETE;
			}
			if (newfld.equals(oldfld))
			{
				return FieldOperation.NOCHANGE;
			}
			else
			{
				return FieldOperation.CHANGE;
			}
		}
		else
		{
			return FieldOperation.NOCHANGE;
		}
	}
	
	/**
	 * Dictionary fields such as phone numbers are addressed by URI plus FieldIndex, so one entry
	 * can change without touching the others.
	 */
	private void addDeleteItemTypeIndexed(DictionaryURIType fldType, String index, ArrayList<ItemChangeDescriptionType> clchanges)
	{
		PathToIndexedFieldType pift = mProxy.new PathToIndexedFieldType();
		// The index is the key's toString, so it matches the Key placed in the entry sent with a
		// matching set.
		pift.FieldIndex = index;
		pift.FieldURI = fldType;
		DeleteItemFieldType dift = mProxy.new DeleteItemFieldType();
		dift.Item = pift;
		clchanges.add(dift);
	}

	private void addSetItemTypeIndexed(DictionaryURIType fldtype, String index, ContactItemType cit, ArrayList<ItemChangeDescriptionType> clchanges)
	{
		PathToIndexedFieldType pift = mProxy.new PathToIndexedFieldType();
		pift.FieldIndex = index;
		pift.FieldURI = fldtype;
		SetItemFieldType sift = mProxy.new SetItemFieldType();
		sift.Item = pift;
		sift.Item1 = cit;
		clchanges.add(sift);	
	}
	
	/**
	 * Produces at most one change entry for the phone slot named by key. Nothing is queued when
	 * both values are empty or equal.
	 */
	private void handlePhoneType(String valnew, String valorg, PhoneNumberKeyType key, ArrayList<ItemChangeDescriptionType> clchanges)
	{
		FieldOperation fo = getOperationForField(valnew, valorg);
		if (fo == FieldOperation.DELETE)
		{
			addDeleteItemTypeIndexed(DictionaryURIType.contactsPhoneNumber, key.toString(), clchanges);
		}
		else if (fo == FieldOperation.CHANGE)
		{
			ContactItemType newcontact = mProxy.new ContactItemType();
			newcontact.PhoneNumbers = new PhoneNumberDictionaryEntryType[1];
			PhoneNumberDictionaryEntryType pdet = mProxy.new PhoneNumberDictionaryEntryType();
			pdet.Key = key;
			pdet.Value = valnew;
			newcontact.PhoneNumbers[0] = pdet;
			addSetItemTypeIndexed(DictionaryURIType.contactsPhoneNumber, key.toString(), newcontact, clchanges);			
		}
	}
	
	private void handleEmailType(String valnew, String valorg, EmailAddressKeyType key, ArrayList<ItemChangeDescriptionType> clchanges)
	{
		FieldOperation fo = getOperationForField(valnew, valorg);
		if (fo == FieldOperation.DELETE)
		{
			addDeleteItemTypeIndexed(DictionaryURIType.contactsEmailAddress, key.toString(), clchanges);
		}
		else if (fo == FieldOperation.CHANGE)
		{
			ContactItemType newcontact = mProxy.new ContactItemType();
			newcontact.EmailAddresses = new EmailAddressDictionaryEntryType[1];
			EmailAddressDictionaryEntryType pdet = mProxy.new EmailAddressDictionaryEntryType();
			pdet.Key = key;
			pdet.Value = valnew;
			newcontact.EmailAddresses[0] = pdet;
			addSetItemTypeIndexed(DictionaryURIType.contactsEmailAddress, key.toString(), newcontact, clchanges);			
		}
	}
	
	/**
	 * Both strings are split into parts, and each part is compared and queued on its own. Editing
	 * only the city yields one city entry, and the street, state, country and postal code stay as
	 * they are on the server.
	 */
	private void handleAddressType(String valnew, String valorg, PhysicalAddressKeyType key, ArrayList<ItemChangeDescriptionType> clchanges)
	{
		PhysicalAddressDictionaryEntryType newadd = splitAddress(valnew);
		PhysicalAddressDictionaryEntryType orgadd = splitAddress(valorg);
		FieldOperation fo = getOperationForField(newadd.Street, orgadd.Street);
		if (fo == FieldOperation.DELETE)
		{
			addDeleteItemTypeIndexed(DictionaryURIType.contactsPhysicalAddressStreet, key.toString(), clchanges);
		}
		else if (fo == FieldOperation.CHANGE)
		{
			ContactItemType newcontact = mProxy.new ContactItemType();
			newcontact.PhysicalAddresses = new PhysicalAddressDictionaryEntryType[1];
			// Each set entry carries just the one part named by its path, and the other parts of
			// the entry stay unset.
			PhysicalAddressDictionaryEntryType pdet = mProxy.new PhysicalAddressDictionaryEntryType();
			pdet.Key = key;
			pdet.Street = newadd.Street;
			newcontact.PhysicalAddresses[0] = pdet;
			addSetItemTypeIndexed(DictionaryURIType.contactsPhysicalAddressStreet, key.toString(), newcontact, clchanges);			
		}
		fo = getOperationForField(newadd.City, orgadd.City);
		if (fo == FieldOperation.DELETE)
		{
			addDeleteItemTypeIndexed(DictionaryURIType.contactsPhysicalAddressCity, key.toString(), clchanges);
		}
		else if (fo == FieldOperation.CHANGE)
		{
			ContactItemType newcontact = mProxy.new ContactItemType();
			newcontact.PhysicalAddresses = new PhysicalAddressDictionaryEntryType[1];
			PhysicalAddressDictionaryEntryType pdet = mProxy.new PhysicalAddressDictionaryEntryType();
			pdet.Key = key;
			pdet.City = newadd.City;
			newcontact.PhysicalAddresses[0] = pdet;
			addSetItemTypeIndexed(DictionaryURIType.contactsPhysicalAddressCity, key.toString(), newcontact, clchanges);			
		}
		fo = getOperationForField(newadd.State, orgadd.State);
		if (fo == FieldOperation.DELETE)
		{
			addDeleteItemTypeIndexed(DictionaryURIType.contactsPhysicalAddressState, key.toString(), clchanges);
		}
		else if (fo == FieldOperation.CHANGE)
		{
			ContactItemType newcontact = mProxy.new ContactItemType();
			newcontact.PhysicalAddresses = new PhysicalAddressDictionaryEntryType[1];
			PhysicalAddressDictionaryEntryType pdet = mProxy.new PhysicalAddressDictionaryEntryType();
			pdet.Key = key;
			pdet.State = newadd.State;
			newcontact.PhysicalAddresses[0] = pdet;
			addSetItemTypeIndexed(DictionaryURIType.contactsPhysicalAddressState, key.toString(), newcontact, clchanges);			
		}
		fo = getOperationForField(newadd.CountryOrRegion, orgadd.CountryOrRegion);
		if (fo == FieldOperation.DELETE)
		{
			addDeleteItemTypeIndexed(DictionaryURIType.contactsPhysicalAddressCountryOrRegion, key.toString(), clchanges);
		}
		else if (fo == FieldOperation.CHANGE)
		{
			ContactItemType newcontact = mProxy.new ContactItemType();
			newcontact.PhysicalAddresses = new PhysicalAddressDictionaryEntryType[1];
			PhysicalAddressDictionaryEntryType pdet = mProxy.new PhysicalAddressDictionaryEntryType();
			pdet.Key = key;
			pdet.CountryOrRegion = newadd.CountryOrRegion;
			newcontact.PhysicalAddresses[0] = pdet;
			addSetItemTypeIndexed(DictionaryURIType.contactsPhysicalAddressCountryOrRegion, key.toString(), newcontact, clchanges);			
		}
		fo = getOperationForField(newadd.PostalCode, orgadd.PostalCode);
		if (fo == FieldOperation.DELETE)
		{
			addDeleteItemTypeIndexed(DictionaryURIType.contactsPhysicalAddressPostalCode, key.toString(), clchanges);
		}
		else if (fo == FieldOperation.CHANGE)
		{
			ContactItemType newcontact = mProxy.new ContactItemType();
			newcontact.PhysicalAddresses = new PhysicalAddressDictionaryEntryType[1];
			PhysicalAddressDictionaryEntryType pdet = mProxy.new PhysicalAddressDictionaryEntryType();
			pdet.Key = key;
			pdet.PostalCode = newadd.PostalCode;
			newcontact.PhysicalAddresses[0] = pdet;
			addSetItemTypeIndexed(DictionaryURIType.contactsPhysicalAddressPostalCode, key.toString(), newcontact, clchanges);			
		}
	}
	
	/**
	 * Returns true only when the first response message reports NoError. A failed response, a
	 * missing response or any exception gives false.
	 */
	private boolean createContactItem(Contact cnt) {
		try {
			ContactItemType cnit = mProxy.new ContactItemType();
			CreateItemType cit = mProxy.new CreateItemType();
			cit.Items = mProxy.new NonEmptyArrayOfAllItemsType();
			cit.Items.Items = new ItemType[1];
			cit.Items.Items[0] = cnit;
			cnit.GivenName = cnt.FirstName;
			cnit.Surname = cnt.LastName;
			cnit.MiddleName = cnt.MI;
			// The full name fills FileAs, Subject and DisplayName alike.
			cnit.FileAs = cnt.FullName;
			cnit.Subject = cnt.FullName;
			cnit.DisplayName = cnt.FullName;
			cnit.CompanyName = cnt.Organization;
			cnit.JobTitle = cnt.Title;
			ArrayList<ExchangeServiceBinding.PhoneNumberDictionaryEntryType> phones = new ArrayList<ExchangeServiceBinding.PhoneNumberDictionaryEntryType>();
			// Only a null value is skipped here, so an empty string is still sent as an entry.
			if (cnt.WPhone != null) {
				PhoneNumberDictionaryEntryType pdt = mProxy.new PhoneNumberDictionaryEntryType();
				pdt.Key = PhoneNumberKeyType.BusinessPhone;
				pdt.Value = cnt.WPhone;
				phones.add(pdt);
			}
			if (cnt.HPhone != null) {
				PhoneNumberDictionaryEntryType pdt = mProxy.new PhoneNumberDictionaryEntryType();
				pdt.Key = PhoneNumberKeyType.HomePhone;
				pdt.Value = cnt.HPhone;
				phones.add(pdt);
			}
			if (cnt.MPhone != null) {
				PhoneNumberDictionaryEntryType pdt = mProxy.new PhoneNumberDictionaryEntryType();
				pdt.Key = PhoneNumberKeyType.MobilePhone;
				pdt.Value = cnt.MPhone;
				phones.add(pdt);
			}
			// With no entries the dictionary stays null rather than becoming a zero-length array.
			if (phones.size() > 0) {
				cnit.PhoneNumbers = new ExchangeServiceBinding.PhoneNumberDictionaryEntryType[phones.size()];
				for (int i = 0; i < phones.size(); i++) {
					cnit.PhoneNumbers[i] = phones.get(i);
				}
			}
			ArrayList<ExchangeServiceBinding.EmailAddressDictionaryEntryType> emails = new ArrayList<ExchangeServiceBinding.EmailAddressDictionaryEntryType>();
			if (cnt.Email1 != null) {
				EmailAddressDictionaryEntryType pdt = mProxy.new EmailAddressDictionaryEntryType();
				pdt.Key = EmailAddressKeyType.EmailAddress1;
				pdt.Value = cnt.Email1;
				emails.add(pdt);
			}
			if (cnt.Email2 != null) {
				EmailAddressDictionaryEntryType pdt = mProxy.new EmailAddressDictionaryEntryType();
				pdt.Key = EmailAddressKeyType.EmailAddress2;
				pdt.Value = cnt.Email2;
				emails.add(pdt);
			}
			if (cnt.Email3 != null) {
				EmailAddressDictionaryEntryType pdt = mProxy.new EmailAddressDictionaryEntryType();
				pdt.Key = EmailAddressKeyType.EmailAddress3;
				pdt.Value = cnt.Email3;
				emails.add(pdt);
			}
			if (emails.size() > 0) {
				cnit.EmailAddresses = new ExchangeServiceBinding.EmailAddressDictionaryEntryType[emails.size()];
				for (int i = 0; i < emails.size(); i++) {
					cnit.EmailAddresses[i] = emails.get(i);
				}
			}
			ArrayList<ExchangeServiceBinding.PhysicalAddressDictionaryEntryType> addresses = new ArrayList<ExchangeServiceBinding.PhysicalAddressDictionaryEntryType>();
			if (cnt.WAddress != null) {
				// The key is set after splitting, so an address entry always carries the slot it
				// was read from.
				ExchangeServiceBinding.PhysicalAddressDictionaryEntryType pdt = splitAddress(cnt.WAddress);
				pdt.Key = PhysicalAddressKeyType.Business;
				addresses.add(pdt);
			}
			if (cnt.HAddress != null) {
				ExchangeServiceBinding.PhysicalAddressDictionaryEntryType pdt = splitAddress(cnt.HAddress);
				pdt.Key = PhysicalAddressKeyType.Home;
				addresses.add(pdt);
			}
			if (cnt.OAddress != null) {
				ExchangeServiceBinding.PhysicalAddressDictionaryEntryType pdt = splitAddress(cnt.OAddress);
				pdt.Key = PhysicalAddressKeyType.Other;
				addresses.add(pdt);
			}
			if (addresses.size() > 0) {
				cnit.PhysicalAddresses = new ExchangeServiceBinding.PhysicalAddressDictionaryEntryType[addresses.size()];
				for (int i = 0; i < addresses.size(); i++) {
					cnit.PhysicalAddresses[i] = addresses.get(i);
				}
			}
			if (cnt.Note != null) {
				cnit.Body = mProxy.new BodyType();
				// The note goes out as plain text, not HTML.
				cnit.Body.BodyType1 = BodyTypeType.Text;
				cnit.Body.Value = cnt.Note;
			}
			CreateItemResponseType cirt = mProxy.CreateItem(cit);
			if (cirt != null && cirt.ResponseMessages != null
					&& cirt.ResponseMessages.Items != null
					&& cirt.ResponseMessages.Items.length > 0) {
				// One item was sent, so only the first response message is checked.
				ItemInfoResponseMessageType iirm = (ExchangeServiceBinding.ItemInfoResponseMessageType) cirt.ResponseMessages.Items[0];
				if (iirm.ResponseCode == ResponseCodeType.NoError) {
					return true;
				} else {
					Log.e("WND-DBG", "Error saving contact:"
							+ iirm.MessageText);
				}
			} else {
				Log.e("WND-DBG", "Error saving contact");
			}
		} catch (Exception e) {
		}
		return false;
	}

    @Override
    public void refreshInboxFolders()
    {
    	// The base refresh always runs first. The ActiveSync folder refresh below is an addition
    	// to it.
    	super.refreshInboxFolders();
    	SQLiteDatabase db = getDatabase(mContext, false, true);
    	SecurityConfig sc = null;
    	// A failed config lookup leaves sc null, which only skips the extra refresh below.
    	try {
    		sc = SecurityConfig.getConfig(db, mAccountParams.AccountID);
    	}
    	catch (Exception iex)
    	{
    		
    	}
    	// The extra refresh runs only for an account whose security config is marked provisioned.
    	if (sc != null && sc.isProvisioned())
    	{
    			refreshActiveSyncFolders(false);
    	}
    }

}
