/*
 * Domain object for one contact row that normalises the note and phone fields before saving and
 * keeps a search-index entry in step with each successful save. Static finders query the contacts
 * table by _id, ContactID, email or trailing phone digits, and getContactNames builds address-book
 * style picker entries. New instances default to incoming, received, zero retries. cleanQueue
 * deletes rows whose status is not received. Lookups catch any exception and return null, so
 * callers must treat null as both "not found" and "query failed".
 */
package com.fennolix.data.appobjects;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.fennolix.data.dataobjects.ND_ContactData;
import com.fennolix.libraries.data.BlobDBHelper;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.io.Serializable;
import java.util.ArrayList;

public class Contact extends ND_ContactData implements Serializable {
	public static final int CNT_STATUS_RECEIVED=1;
	public static final int CNT_STATUS_QUEUED=2;
	public static final int CNT_STATUS_SENT=3;
	public static final int CNT_STATUS_RETRY=4;
	public static final int CNT_STATUS_ERROR=5;
	

	public static final int CNT_DIRECTION_IN=1;
	public static final int CNT_DIRECTION_OUT=2;
	

	public static final int CNT_OPERATION_CREATE=1;
	public static final int CNT_OPERATION_UPDATE=2;
	public static final int CNT_OPERATION_DELETE=3;
	public static final int CNT_OPERATION_UPDATE_PHOTO=4;
	
	@Override
	public DBBase newInstance() {
		return new Contact();
	}
	
	/**
	 * Points this instance at the same table name and column-name array as ct, so both share those
	 * references rather than copies.
	 */
	public void copyInternalFields(Contact ct)
	{
		this.tableName=ct.tableName;
		this.columnNames=ct.columnNames;;
	}

	@Override
	public boolean beforeSave() {
		// Note passes through MailMessage.StripXML before any phone formatting runs.
		if (Note!=null)
		{
			Note=MailMessage.StripXML(Note);
		}
		
		// One try covers all seven fields, so an exception leaves the fields formatted so far with
		// their new values and the rest unchanged. The method returns true in every case.
		try
		{
			//Format phone and fax numbers
			if (HPhone!=null)
			{
				HPhone=PhoneNumberUtils.formatNumber(HPhone);
			}
			if (WPhone!=null)
			{
				WPhone=PhoneNumberUtils.formatNumber(WPhone);
			}
			if (MPhone!=null)
			{
				MPhone=PhoneNumberUtils.formatNumber(MPhone);
			}
			
			if (AssistPhone!=null)
			{
				AssistPhone=PhoneNumberUtils.formatNumber(AssistPhone);
			}
			

			if (HFax!=null)
			{
				HFax=PhoneNumberUtils.formatNumber(HFax);
			}
			if (WFax!=null)
			{
				WFax=PhoneNumberUtils.formatNumber(WFax);
			}

			if (OFax!=null)
			{
				OFax=PhoneNumberUtils.formatNumber(OFax);
			}
			
		}
		catch (Exception ex)
		{
			
		}
		
		return true;
	}

	/**
	 * Every save also writes the contact's entry in the search index that SearchAny reads: the
	 * note, and the name, company, addresses and phones as its search fields.
	 */
	@Override
	public boolean save(SQLiteDatabase db, String errMsg) {
		boolean b = super.save(db, errMsg);
		// The index is written only when the base save succeeded and ContactID is set, and the
		// entry is keyed by ContactID rather than _id.
		if (b && ContactID != null)
			BlobDBHelper.writeBlob(ContactID, 3, Note, BlobDBHelper.joinFields(FullName, Organization, Email1, Email2, Email3, WPhone, MPhone, HPhone), FullName);
		return b;
	}
	
	public Contact()
	{
		super();
		
		// These defaults make a new contact count as received, so cleanQueue keeps it.
		Direction=CNT_DIRECTION_IN;
		Status=CNT_STATUS_RECEIVED;
		RetryCount=0;
		
	}		
	
	/**
	 * Matches on the row _id and returns a contact only when exactly one row matches; no match or
	 * an exception gives null.
	 */
	public static Contact getContactForID(SQLiteDatabase db,long iContact)
	{
		try
		{
			Contact cnt=new Contact();
			String error=""; 
			ArrayList<DBBase> al=cnt.loadWhere(db, false, cnt.getColumnNames(), "_id=?", new String[] {"" + iContact}, null, null, null, null, error);
			if (al!=null && al.size()==1)
			{
				return (Contact) al.get(0);
			}
		}
		catch (Exception e)
		{
			
		}
		return null;
	}
	
	
	/**
	 * Loads only incoming contacts and only the listed columns, then adds entries just for
	 * contacts with a primary email. For example, FullName "Ann Lee" with only Email2 "a@x" adds
	 * "Ann Lee<a@x>" and "a@x(Ann Lee)". Any exception stops filling, and arr keeps whatever was
	 * already added.
	 */
	public static void getContactNames(SQLiteDatabase db,ArrayAdapter<String> arr)
	{
		try
		{
			Contact cnt=new Contact();
			String error=""; 
			String[] columnNames=new String[] {"_id","FullName","FirstName","LastName","MI","Email1","Email2","Email3"}; 
			ArrayList<DBBase> al=cnt.loadWhere(db, false, columnNames, "Direction=?", new String[] {"" + CNT_DIRECTION_IN}, null, null, null, null, error);
			if (al!=null)
			{
				for (int i=0; i< al.size(); i++)
				{
					Contact cnt2=(Contact) al.get(i);
					String pe=cnt2.getPrimaryEmail();
					String nm=cnt2.getName();
					if (pe!=null && pe.length()!=0)
					{
						//Add one entry for the full name and one for each email
						if (cnt2.FullName!=null && cnt2.FullName.length()>0)
						{
							arr.add(cnt2.FullName + "<" + pe + ">");
						}
						
						if (cnt2.Email1!=null && cnt2.Email1.length()>0)
						{
							arr.add(cnt2.Email1 + "(" + nm + ")");
						}
						
						if (cnt2.Email2!=null && cnt2.Email2.length()>0)
						{
							arr.add(cnt2.Email2 + "(" + nm + ")");
						}
						
						if (cnt2.Email3!=null && cnt2.Email3.length()>0)
						{
							arr.add(cnt2.Email3 + "(" + nm + ")");
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			
		}
		return;
		
	}
	
	
	/**
	 * Takes the first non-empty of Email1, Email2, Email3 and returns "" when all are empty or
	 * null.
	 */
	private String getPrimaryEmail()
	{
		String s=this.Email1;
		if (s==null||s.length()==0)
		{
			s= this.Email2;
		}
		if (s==null || s.length()==0)
		{
			s=this.Email3;
		}
		
		if (s==null)
			s="";
		
		return s;
	}
	
	/**
	 * Falls back to the built first/middle/last name when FullName is null or empty.
	 */
	private String getName()
	{
		String s=this.FullName;
		if (s==null || s.length()==0)
			s=getFNameMILName();
		return s;
	}

	/**
	 * Only status 1 (CNT_STATUS_RECEIVED) survives, so queued, sent, retry and error rows are all
	 * removed.
	 */
	public static void cleanQueue(SQLiteDatabase db)
    {

        try
        {
            Contact obj = new Contact();
            String err = "";
            String qry = "delete from " + obj.getTableName() + " where Status not in (1)";
            obj.doQuery(db, qry, err);
        }
        catch (Exception ex)
        {
            Log.e("WND-DBG", "Exception cleaning contacts queue:" + ex.getMessage());
        }

    }

    public boolean hasPhoneNo()
    {
        if ((WPhone!=null && WPhone.length()>0) || (MPhone!=null && MPhone.length()>0) || (HPhone!=null && HPhone.length()>0))
            return true;

        return false;
    }

    public boolean hasEmailAddress()
    {
        if ((Email1!=null && Email1.length()>0) || (Email2!=null && Email2.length()>0) || (Email3!=null && Email3.length()>0))
            return true;

        return false;
    }

    /**
     * The leading % makes each LIKE a suffix match, so "555-1234" finds a stored "(212) 555-1234".
     * Of several matches, the first row returned is used.
     */
    public static Contact getContactForPhone(SQLiteDatabase db, String phoneNo)
    {
        try
        {
            Contact cnt=new Contact();
            String error="";

            String sp="%" + phoneNo;

            ArrayList<DBBase> al=cnt.loadWhere(db,false,cnt.getColumnNames(),"HPhone LIKE ? OR MPhone LIKE ? OR WPhone LIKE ?",new String[] {sp,sp,sp},null,null,null,null, error);
            if (al!=null&&al.size()>0)
            {
                return (Contact)al.get(0);
            }
        }
        catch (Exception e)
        {

        }
        return null;
    }

    /**
     * Joins the non-empty parts with one space, so FirstName null and LastName "Doe" gives "Doe",
     * and both null gives "".
     */
    public String getFNameLName()
    {
        String sName="";
        if (FirstName!=null)
            sName+=FirstName;

        if (LastName!=null && LastName.length()>0)
        {
            if (sName.length()>0)
                sName+=" "+ LastName;
            else
            {
                sName+=LastName;
            }
        }

        return sName;
    }

    /**
     * Builds the name the same way with MI in between. For example, FirstName null, MI "J" and
     * LastName "Doe" gives "J Doe".
     */
    public String getFNameMILName()
    {
        String sName="";
        if (FirstName!=null)
            sName+=FirstName;

        if (MI!=null && MI.length()>0)
        {
            if (sName.length()>0)
                sName+=" "+ MI;
            else
            {
                sName+=MI;
            }
        }

        if (LastName!=null && LastName.length()>0)
        {
            if (sName.length()>0)
                sName+=" "+ LastName;
            else
            {
                sName+=LastName;
            }
        }

        return sName;
    }

    /**
     * Looks up by the ContactID column, not _id, and takes the first row when several match.
     */
    public static Contact getContactForID(SQLiteDatabase db, String sstring)
    {
        try
        {
            Contact cnt=new Contact();
            String error="";
            ArrayList<DBBase> al=cnt.loadWhere(db, false, cnt.getColumnNames(), "ContactID = ?", new String[] {sstring}, null, null, null, null, error);
            if (al!=null && al.size()>0)
            {
                return (Contact) al.get(0);
            }
        }
        catch (Exception e)
        {

        }
        return null;
    }

    /**
     * Requires an exact match against any of the three email columns and returns the first
     * matching row.
     */
    public static Contact getContactForEmail(SQLiteDatabase db, String email1) {

        try
        {
            Contact cnt=new Contact();
            String error="";
            ArrayList<DBBase> al=cnt.loadWhere(db, false, cnt.getColumnNames(), "Email1=? OR Email2=? OR Email3=?", new String[] {email1,email1,email1}, null, null, null, null, error);
            if (al!=null && al.size()>0)
            {
                return (Contact) al.get(0);
            }
        }
        catch (Exception e)
        {

        }

        return null;
    }

    public void updatePhoneBookID(int personID, SQLiteDatabase db)
    {

        String err="";

        // Writes directly by this contact's _id, so the contact must already be saved for any row
        // to change.
        doQuery(db,"UPDATE " +getTableName() +" set PhoneBookID=" + personID + " where _id=" + this._id, err);


    }

    /**
     * Reports true only for a count of exactly one row with that PhoneBookID. Zero, several or an
     * exception give false.
     */
    public boolean phoneContactExists(Context ctx, Long phoneid)
    {
        SQLiteDatabase db = BaseServiceProvider.getDatabase(ctx, false);

        try
        {
            String err="";
            String whereClause = "PhoneBookID=?";
            String[] whereArgs = new String[]{""+phoneid};

            int count = doScalarQuery(db, "count(*)", whereClause, whereArgs, err);
            if (count == 1) {
                return true;
            }

            return false;
        }
        catch (Exception ex)
        {
        }
        return false;
    }


}
