/*
 * Mirrors contacts from the app's own database into the phone's address book through the legacy
 * android.provider.Contacts provider. The public entry points check a phone number, copy one or
 * all contacts, delete a person, refresh a photo and empty the app's named contact group.
 * insertContactToPhone does most of the work: it updates or inserts a People row and writes the
 * resulting person ID back to the Contact and its database row. It then adds phone, email,
 * organization and address rows, sets the photo, and puts new people into the groups. A shared
 * LongWrapper carries the group ID from one call to the next, and most failures are logged through
 * CallLogger and returned as false.
 */
package com.fennolix.contacthelpers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.Contacts;
import android.provider.Contacts.GroupMembership;
import android.provider.Contacts.GroupsColumns;
import android.provider.Contacts.People;
import android.provider.Contacts.PeopleColumns;
import android.telephony.PhoneNumberUtils;
import android.widget.Toast;

import com.fennolix.data.appobjects.Contact;
import com.fennolix.nitroid.ContactColumns;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.servicemanager.LongWrapper;

import java.util.ArrayList;

public class ContactsBridge {
	
	/**
	 * Returns true only when no phone row matched the number and findInsertContact then copied a
	 * matching app contact into the phone. A number already on the phone returns false, and so
	 * does any exception.
	 */
	public static boolean EnsureContactForPhoneNo(Context ctx ,String PhoneNo)
	{
		try
		{
			String PhoneNoFormatted = PhoneNumberUtils.formatNumber(PhoneNo);
			// remove country code, avoid false negatives
			if (PhoneNoFormatted.startsWith("1-")) PhoneNoFormatted = PhoneNoFormatted.substring(2);
			ContentValues ctm = new ContentValues();
			ctm.put("number_key", PhoneNoFormatted);
			CallLogger.Log("Looking for phone no " + PhoneNoFormatted);
			// The leading wildcard makes both LIKE tests suffix matches. For example,
			// "1-555-123-4567" is trimmed to "555-123-4567" and the pattern "%555-123-4567"
			// matches a stored number with or without the country prefix.
			String sp = "%" + PhoneNoFormatted;
			
			Cursor curs = ctx.getContentResolver().query(Contacts.Phones.CONTENT_URI,
					new String[]{Contacts.Phones.PERSON_ID},
					"number_key LIKE ?"+ 
					" OR number LIKE ?" ,
					new String[]  {sp,sp},
					PeopleColumns.NAME + " ASC");
			// A match only logs and closes the cursor, then falls through to the final return
			// false.
			if(curs != null && curs.getCount()>0) {	
				curs.close();
				CallLogger.Log("Contact found in phone database, exiting!");
			}
			else 
			{
				if(curs != null) curs.close();
				CallLogger.Log("Contact not found in phone database, inserting!");
				return findInsertContact(ctx,PhoneNoFormatted);
			}
		}
		catch(Exception ex)
		{
			CallLogger.Log("Exception "+ex.getMessage());
		}
		return false;
	}
	
	/**
	 * Looks the number up in the app database, opened with true as getDatabase's flag. A hit is
	 * copied with a null group wrapper, so the group is looked up by name, and a toast is shown. A
	 * miss or an exception returns false.
	 */
	private static boolean findInsertContact(Context ctx, String phoneNoFormatted) {
		SQLiteDatabase db = BaseServiceProvider.getDatabase(ctx, true);
		
		try
		{
			CallLogger.Log("Looking up phone :" + phoneNoFormatted);
			Contact ct = Contact.getContactForPhone(db, phoneNoFormatted);
			if(ct != null)
			{
				CallLogger.Log("Contact found :" + ct.FullName  );
				return insertContactToPhone(ctx, ct,null,true);
			}
			else
			{
				CallLogger.Log("Contact not found !" );
			}
		}
		catch(Exception ex)
		{
			
		}
		return false;
	}

	/**
	 * Deletes whole People rows, not just their group membership, for everyone in the group with
	 * the fixed name. With bPreserveExisting set, only people for whom Contact.phoneContactExists
	 * reports false are deleted. Returns false when the group cannot be found.
	 */
	public static boolean clearPhoneGroups(Context ctx,boolean bPreserveExisting)
	{
		
		//first find the groupID
		Cursor curs = ctx.getContentResolver().query(Contacts.Groups.CONTENT_URI, 
				new String[] {GroupsColumns.NAME,Contacts.Groups._ID},
				GroupsColumns.NAME +"=?",
				new String[]{"TouchDown-Exchange"},
				GroupsColumns.NAME + " ASC");
		
		
		if (curs != null && curs.getCount() >=1)
		{
			curs.moveToFirst();
			int nIndex = curs.getColumnIndex( Contacts.Groups._ID);
			long tchdwnGroupID = curs.getLong(nIndex);
			try
			{
				if (curs != null) curs.close(); 
			}
			catch(Exception ex2)
			{	
				
			}
			// The ID comes from the first row sorted by name, so if several groups share the name
			// only that one is cleared.
			if(tchdwnGroupID == -1)
			{
				CallLogger.Log("Error clearing phone groups : TouchDown Group ID not found");
				return false;
			}
			else
			{
				CallLogger.Log("Clearing phone group:"+tchdwnGroupID);
			}
			String[] projection = new String[] {
				GroupMembership.GROUP_ID,
				GroupMembership.PERSON_ID,
				GroupMembership._ID
			};
			
			// Every membership row is read with no selection, and rows are then filtered against
			// the group ID inside the loop.
			curs =  ctx.getContentResolver().query(Contacts.GroupMembership.CONTENT_URI,projection,null, null, GroupMembership.GROUP_ID + " ASC");
			ArrayList<Long> contactIDs = new ArrayList<Long>();
			if(curs != null && curs.getCount()>0) {	
				curs.moveToFirst();
				
				while (!curs.isAfterLast())
				{
					nIndex = curs.getColumnIndex( GroupMembership.PERSON_ID );
					long pid = curs.getLong(nIndex);
					nIndex = curs.getColumnIndex( GroupMembership.GROUP_ID );
					long gid = curs.getLong(nIndex);
					if(gid == tchdwnGroupID)
					{
						contactIDs.add(new Long(pid));	
					}
					curs.moveToNext();
				}
			}
			else
			{
				CallLogger.Log("No persons found in touchdown group.");
			}
			try
			{
				if(curs != null)curs.close();
			}
			catch(Exception ex)
			{}
			// A single empty Contact instance is reused only to call phoneContactExists for each
			// collected ID.
			Contact cnt = new Contact();
			for (int i=0;contactIDs != null && i < contactIDs.size();i++)
			{
				if(bPreserveExisting)
				{
					if(cnt.phoneContactExists(ctx,contactIDs.get(i)) == false)
					{
						ctx.getContentResolver().delete(
								ContentUris.withAppendedId(Contacts.People.CONTENT_URI,contactIDs.get(i)),
								null,null);
					}
				}
				else
				{
					ctx.getContentResolver().delete(
							ContentUris.withAppendedId(Contacts.People.CONTENT_URI,contactIDs.get(i)),
							null,null);
				}
			}
			CallLogger.Log("Persons deleted from touchdown group");
		}
		else
		{
			if(curs != null) curs.close();
			CallLogger.Log("Error clearing phone groups : cannot find touchdown contact group");
			return false;
		}
		return true;
	}
	
	
	/**
	 * Returns false for a null contact, a failed insert, a non-positive person ID, or a failure to
	 * save the ID for a newly inserted person. An exception later in the method is only logged,
	 * and true is still returned.
	 */
	public static boolean insertContactToPhone(Context ctx, Contact ct,LongWrapper exchangeGroupID, boolean showToast)
	{
		if(ct == null) {
		    return false;
		}
		boolean bIsNew = false; 
		try
		{
			// Insert a new person
			ContentValues values = new ContentValues();
			values.put(People.NAME, ct.getFNameMILName());
			if(ct.Note != null) {
			    values.put(People.NOTES, ct.Note);
			}
			Uri newPerson = null;
			// A positive PhoneBookID means the contact was mirrored before. If the update changes
			// no row, for example because the person was removed from the phone, newPerson stays
			// null and a fresh person is inserted.
			if(ct.PhoneBookID >0)
			{
				Uri sURL = ContentUris.withAppendedId(People.CONTENT_URI, ct.PhoneBookID);
				if (ctx.getContentResolver().update(sURL, values,null,null) >= 1)
				{
					newPerson   = sURL;
					CallLogger.Log("Contact Exists, updating.");
					// Child rows are deleted first so the inserts below replace them instead of
					// adding duplicates.
					clearAssociatedInformation(ctx, ct.PhoneBookID); // clear stuff so old values maybe replaced with new ones
				}
			}
			if(newPerson == null)
			{
				newPerson   = ctx.getContentResolver().insert(People.CONTENT_URI, values);
				bIsNew = true;
			}
			
			if(newPerson == null)
			{
				CallLogger.Log("Failed inserting person");
				return false; 
			}

			// we should now have a person ID
			long personID = ContentUris.parseId(newPerson);
			
			
			if(personID <=0) {
			    CallLogger.Log("Invalid Person ID");
			    return false;
			}
			else
			{
				// The ID is stored on the object and in the app database so later updates and
				// deletes can address the same phone row.
				ct.PhoneBookID = (int) personID;
				SQLiteDatabase db = BaseServiceProvider.getDatabase(ctx, false);
				try
				{
					ct.updatePhoneBookID((int)personID, db);
				}
				catch(Exception ex)
				{
					CallLogger.Log("Exception saving phone book ID",ex);
					// Only a newly inserted person is rolled back. An existing person whose ID
					// could not be saved is still filled in below.
					if(bIsNew)
					{
						ctx.getContentResolver().delete(newPerson,null,null);
						return false;
					}
				}
			}
			// Only the work phone is marked primary, so if it is empty no phone row gets the
			// primary flag.
			if(ct.WPhone != null && ct.WPhone.length() >0) {
				insertPhone(ctx,ct.WPhone,Contacts.Phones.TYPE_WORK,null,personID,true);
			}
			if(ct.HPhone != null && ct.HPhone.length() >0) {
				insertPhone(ctx,ct.HPhone,Contacts.Phones.TYPE_HOME,null,personID,false);
			}
			
			if(ct.MPhone != null && ct.MPhone.length() >0) {
				insertPhone(ctx,ct.MPhone,Contacts.Phones.TYPE_MOBILE,null,personID,false);
			}
			
			if(ct.OFax != null && ct.OFax.length() >0) {
				insertPhone(ctx,ct.OFax,Contacts.Phones.TYPE_FAX_WORK,null,personID,false);
			}
			
			if(ct.HFax != null && ct.HFax.length() >0) {
				insertPhone(ctx,ct.HFax,Contacts.Phones.TYPE_FAX_HOME,null,personID,false);
			}
			
			if(ct.AssistPhone != null && ct.AssistPhone.length() >0) {
				insertPhone(ctx,ct.AssistPhone,Contacts.Phones.TYPE_CUSTOM,"Assistant Phone",personID,false);
			}
			
			// Email types follow the order in which addresses are present: the first non-empty one
			// gets work, the next home, then other. For example, with only Email2 and Email3 set,
			// Email2 is work and Email3 is home, and neither is primary because only Email1 passes
			// true.
			int EmailType = Contacts.ContactMethods.TYPE_WORK;
			if(ct.Email1 != null && ct.Email1.length() >0) {
				insertEmail(ctx,ct.Email1,EmailType,null,personID,true);
				EmailType = nextEmailType(EmailType);
			}
			if(ct.Email2 != null && ct.Email2.length() >0) {
				insertEmail(ctx,ct.Email2,EmailType,null,personID,false);	
				EmailType = nextEmailType(EmailType);
			}
			if(ct.Email3 != null && ct.Email3.length() >0) {
				insertEmail(ctx,ct.Email3,EmailType,null,personID,false);
			}
			// An empty but non-null organization still produces an organization row, with the
			// title attached when it is present.
			if(ct.Organization != null) {
				insertOrg(ctx, ct.Organization, Contacts.Organizations.TYPE_WORK, ct.Title, personID);
			}
			
			if(!StoopidHelpers.isNullOrEmpty(ct.HAddress)) {
				insertAddress(ctx, ct.HAddress, Contacts.ContactMethods.TYPE_HOME, personID,null);
			}
			if(!StoopidHelpers.isNullOrEmpty(ct.WAddress)) {
				insertAddress(ctx, ct.WAddress, Contacts.ContactMethods.TYPE_WORK, personID,null);
			}
			if(!StoopidHelpers.isNullOrEmpty(ct.OAddress)) {
				insertAddress(ctx, ct.OAddress, Contacts.ContactMethods.TYPE_OTHER, personID,null);
			}
			
			try{
			
				Contacts.People.setPhotoData(ctx.getContentResolver(),newPerson,ct.Photo);
			}
			catch(Exception e) {
			    CallLogger.Log("Exception setting Photo",e);
			}
			
			
			// Group membership is added only for new people, so an updated person keeps whatever
			// groups it already had.
			if(bIsNew)
			{
				People.addToMyContactsGroup(ctx.getContentResolver(),ContentUris.parseId(newPerson));
				// now lets add the contact to TouchDown group
				Uri tchdwnGroupUri = null;
				// A cached non-negative ID skips the lookup. copyAllContacts starts the wrapper at
				// -1, so its first insert performs the lookup.
				if(exchangeGroupID != null && exchangeGroupID.Value >= 0)
				{
					tchdwnGroupUri = ContentUris.withAppendedId(Contacts.Groups.CONTENT_URI, exchangeGroupID.Value);
				}
				else
				{
					Cursor curs = ctx.getContentResolver().query(Contacts.Groups.CONTENT_URI, 
							new String[] {GroupsColumns.NAME,Contacts.Groups._ID},
							GroupsColumns.NAME +"=?",
							new String[]{"TouchDown-Exchange"},
							GroupsColumns.NAME + " ASC");
			
					if (curs != null && curs.getCount() >=1 )
					{
						curs.moveToFirst();
						int nIndex = curs.getColumnIndex( Contacts.Groups._ID);
						long tchdwnGroupID = curs.getLong(nIndex);
						tchdwnGroupUri = ContentUris.withAppendedId(Contacts.Groups.CONTENT_URI, tchdwnGroupID);
					}
					else
					{
						// group doesnt exist, lets create it
						ContentValues cv = new ContentValues();
						cv.put(GroupsColumns.NAME,"TouchDown-Exchange");
						cv.put(Contacts.GroupsColumns.NOTES, "Automatically created by TouchDown: Please do not remove");
						tchdwnGroupUri = ctx.getContentResolver().insert(Contacts.Groups.CONTENT_URI,cv);
					}
					try
					{
						if (curs != null) curs.close(); 
					}
					catch(Exception ex2)
					{
						
					}
				}
				if (tchdwnGroupUri != null)
				{
					long gid = ContentUris.parseId(tchdwnGroupUri);
					// Writing the ID back lets later calls that share the same wrapper reuse it
					// without querying again.
					if(exchangeGroupID != null)exchangeGroupID.Value = gid;
					People.addToGroup(ctx.getContentResolver(), ContentUris.parseId(newPerson), gid);
				}
			}
			
			if(showToast) {
			    try {
        			Toast t = Toast.makeText(ctx,
        					ct.getFNameMILName() + "\n"+"Added to phone contacts",Toast.LENGTH_LONG);
        			t.show();
			    }
			    catch(Exception ex) {
			        
			    }
			}
			
		}
		catch(Exception ex) {
		    CallLogger.Log("Exception adding contact",ex);
		}
		return true;
	}
	
	/**
	 * Maps work to home, and any other value to other, so the third address and beyond are all
	 * typed as other.
	 */
	private static int nextEmailType(int emailType) {
		if(emailType == Contacts.ContactMethods.TYPE_WORK) {
			return Contacts.ContactMethods.TYPE_HOME;
		}
		else if(emailType == Contacts.ContactMethods.TYPE_HOME) {
			return Contacts.ContactMethods.TYPE_OTHER;
		}
		return Contacts.ContactMethods.TYPE_OTHER;
	}

	/**
	 * Stores the whole address as one postal ContactMethods row, with an optional custom label.
	 */
	private static void insertAddress(Context ctx, String address,int addType, long personID,String custom) {
		ContentValues addrValues;
		addrValues = new ContentValues();
		addrValues.clear();
		addrValues.put(Contacts.ContactMethods.PERSON_ID,personID);
		if(custom != null)addrValues.put(Contacts.ContactMethodsColumns.LABEL,custom);
		addrValues.put(Contacts.ContactMethods.DATA,address);
		addrValues.put(Contacts.ContactMethods.KIND,Contacts.KIND_POSTAL);
		addrValues.put(Contacts.ContactMethods.TYPE, addType);
		ctx.getContentResolver().insert(Contacts.ContactMethods.CONTENT_URI, addrValues);
	}
/* called when updating ensures that old values in various tables are removed*/	
	private static void clearAssociatedInformation(Context ctx, long newPersonID) {
		// Each child table is queried for the person's row IDs, and the rows are then deleted one
		// URI at a time.
		ArrayList<Long> rowids;
		rowids = getObjIDs(ctx, newPersonID,Contacts.Organizations.CONTENT_URI,BaseColumns._ID,Contacts.OrganizationColumns.PERSON_ID);
		deleteObjectsWithID(ctx, rowids, Contacts.Organizations.CONTENT_URI);
		
		rowids = getObjIDs(ctx, newPersonID,Contacts.Phones.CONTENT_URI,BaseColumns._ID,Contacts.OrganizationColumns.PERSON_ID);
		deleteObjectsWithID(ctx, rowids, Contacts.Phones.CONTENT_URI);
		
		rowids = getObjIDs(ctx, newPersonID,Contacts.ContactMethods.CONTENT_URI,BaseColumns._ID,Contacts.ContactMethods.PERSON_ID);
		deleteObjectsWithID(ctx, rowids, Contacts.ContactMethods.CONTENT_URI);
	}

	/**
	 * Issues one delete per row ID. A null or empty list does nothing.
	 */
	private static void deleteObjectsWithID(Context ctx, ArrayList<Long> rowids,
			Uri contentUri) {
		
		 if(rowids != null) for(int i=0; i < rowids.size();i++)
		  {
			  ctx.getContentResolver().delete(
						ContentUris.withAppendedId(contentUri,rowids.get(i)),
						null,null);
		  }
	}

	/**
	 * The projection holds only IDField, so column 0 is always that field. The person ID is bound
	 * as a string, and a null cursor or no rows yields an empty list.
	 */
	private static ArrayList<Long> getObjIDs(Context ctx, long newPersonID,Uri ContentUri, String IDField,String PersonIDField) {
		Cursor curs = ctx.getContentResolver().query(ContentUri,
				new String[]{IDField},
				PersonIDField+"=?",
				new String[]  {""+newPersonID},
				null);
			
		ArrayList<Long> rowids = new ArrayList<Long>();
		if(curs != null && curs.getCount() >0)
		{
			curs.moveToFirst();
			while (!curs.isAfterLast())
			{
				long pid = curs.getLong(0);
				rowids.add(new Long(pid));
				curs.moveToNext();
			}
		}
		try
		{
			if(curs != null)curs.close();
		}
		catch(Exception ex)
		{
			
		}
		return rowids; 
	}

	/**
	 * Writes a single organization row of work type with the company and, when it is non-empty,
	 * the title.
	 */
	private static void insertOrg(Context ctx, String organization,
			int typeWork, String title, long personID) {
		ContentValues orgValues = new ContentValues();
		orgValues.clear();
		orgValues.put(Contacts.ContactMethods.PERSON_ID,personID);
		orgValues.put(Contacts.Organizations.COMPANY, organization);
		orgValues.put(Contacts.OrganizationColumns.TYPE,Contacts.Organizations.TYPE_WORK);
		if(title != null && title.length() >0)orgValues.put(Contacts.Organizations.TITLE, title);
		ctx.getContentResolver().insert(Contacts.Organizations.CONTENT_URI, orgValues);
	}

	/**
	 * The number is written unchanged into both NUMBER and NUMBER_KEY, and
	 * EnsureContactForPhoneNo's number_key test matches against these values. ISPRIMARY is only
	 * set when bPrimary is true.
	 */
	private static void insertPhone(Context ctx, String phone,int type,String label,long personId,boolean bPrimary) {
		ContentValues phneValues = new ContentValues();
		phneValues.clear();
		phneValues.put(Contacts.Phones.PERSON_ID,personId);
		if(label != null)phneValues.put(Contacts.PhonesColumns.LABEL,label);
		
		phneValues.put(Contacts.Phones.NUMBER, phone);
		phneValues.put(Contacts.Phones.NUMBER_KEY, phone);
		if(bPrimary) {
			phneValues.put(Contacts.PhonesColumns.ISPRIMARY,1);
		}
		phneValues.put(Contacts.PhonesColumns.TYPE, type);
		
		ctx.getContentResolver().insert(Contacts.Phones.CONTENT_URI, phneValues);
	}
	/**
	 * Writes an email-kind ContactMethods row with the given type, an optional label and an
	 * optional primary flag.
	 */
	private static void insertEmail(Context ctx, String email, int type,String label,long personId,boolean isPrimary) {
		ContentValues emailValues;
		emailValues = new ContentValues();
		emailValues.clear();
		emailValues.put(Contacts.ContactMethods.PERSON_ID,personId);
		if(label != null)emailValues.put(Contacts.ContactMethodsColumns.LABEL,label);
		emailValues.put(Contacts.ContactMethods.DATA,email);
		emailValues.put(Contacts.ContactMethods.KIND,Contacts.KIND_EMAIL);
		emailValues.put(Contacts.ContactMethods.TYPE, type);
		if(isPrimary) {
			emailValues.put(Contacts.ContactMethodsColumns.ISPRIMARY,1);
		}
		ctx.getContentResolver().insert(Contacts.ContactMethods.CONTENT_URI, emailValues);
	}

	/**
	 * Matches People rows whose name exactly equals either cont.getFNameMILName() or
	 * cont.getFNameLName(). A null cursor or an exception returns false.
	 */
	public static boolean ContactExists(Context ctx, Contact cont) {
		try
		{	
			Cursor curs = ctx.getContentResolver().query(Contacts.People.CONTENT_URI,
					new String[]{PeopleColumns.NAME},
					PeopleColumns.NAME + "=? OR " + 
					PeopleColumns.NAME +"=?",
					new String[]  {cont.getFNameMILName(),cont.getFNameLName()},
					PeopleColumns.NAME + " ASC");
			try
			{
				if(curs == null) return false;
				else
				{
					if(curs.getCount() > 0) return true;
					else return false;
				}
			}
			finally
			{
				// The finally block closes the cursor after either return inside the try.
				try
				{
					if(curs != null)curs.close();
				}
				catch(Exception ex2)
				{
					
				}
			}
		}
		catch(Exception ex)
		{
			CallLogger.Log("Exception "+ex.getMessage());
		}
		return false;
	}

	/**
	 * First clears the group while preserving the people that phoneContactExists reports. It then
	 * copies every provider row with Direction equal to 1, in FullName order, without toasts.
	 */
	public static void copyAllContacts(Context ctx) throws Exception
	{
		clearPhoneGroups(ctx,true);
		long[] contactIDs = null;
		Cursor cursor = ctx.getContentResolver().query(ContactColumns.CONTENT_URI,
				new String[]{BaseColumns._ID},"Direction=?",
				new String[]{"1"},"FullName ASC");
		if(cursor != null && cursor.getCount() > 0)
		{
			// The IDs are copied into an array sized by the cursor count, so the cursor can be
			// closed before the slower per-contact inserts run.
			contactIDs  = new long[cursor.getCount()];
			cursor.moveToFirst();
			int i=0;
			while(!cursor.isAfterLast())
			{
				contactIDs[i++] = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
				cursor.moveToNext();
			}
		}
		try
		{
			if(cursor != null)cursor.close();
		}
		catch(Exception ex)
		{
			
		}
		// One wrapper is shared by all inserts, so the group is looked up or created at most once
		// during the copy.
		LongWrapper exchangeGroupID = new LongWrapper(-1L);
		for(int i=0;contactIDs != null && i < contactIDs.length; i++)
		{
			try
			{
				// The database is fetched again for each contact. Rethrowing an exception stops
				// the remaining copies and passes the exception to the caller.
				SQLiteDatabase sdb = BaseServiceProvider.getDatabase(ctx,true);
				if(sdb != null)
				{
					Contact ct = Contact.getContactForID(sdb, contactIDs[i]);
					if(ct != null)
					{
						CallLogger.Log("Inserting contact :" + ct.getFNameMILName()+"("+ contactIDs[i]+")");
						insertContactToPhone(ctx, ct,exchangeGroupID,false);
					}
				}
			}
			catch(Exception ex)
			{
				throw ex;
			}
		}
	}

	/**
	 * Does nothing unless the contact has a positive PhoneBookID. The ID on the object is left
	 * unchanged after the delete.
	 */
	public static void deleteContactFromPhone(Context ctx, Contact ct) {
		if (ct != null && ct.PhoneBookID >0)
		{
			ctx.getContentResolver().delete(
					ContentUris.withAppendedId(Contacts.People.CONTENT_URI,ct.PhoneBookID),
					null,null);
		}
	}

	/**
	 * Replaces the photo of an already mirrored person. A failure is logged rather than thrown.
	 */
	public static void insertContactPhotoToPhone(Context ctx, Contact ct) {
		if(ct != null && ct.PhoneBookID >0)
		{
			Uri sURL = ContentUris.withAppendedId(People.CONTENT_URI, ct.PhoneBookID);
			try{
				Contacts.People.setPhotoData(ctx.getContentResolver(),sURL,ct.Photo);
			}
			catch(Exception e)
			{
				CallLogger.Log("Exception setting Photo",e);
			}
		}
	}
}
