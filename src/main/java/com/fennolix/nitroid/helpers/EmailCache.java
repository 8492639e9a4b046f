package com.fennolix.nitroid.helpers;

import android.database.Cursor;
import android.database.MatrixCursor;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Most-recent-first cache of seen addresses keyed by Email and capped at MAX_ADDRESSES. The map
 * and the list must always hold the same entries.
 */
public class EmailCache {
 
	private static final int MAX_ADDRESSES =100; // maximum addresses to cache

	
	protected static Hashtable<String,Addressee> mAddresses = new Hashtable<String,Addressee>();
	protected static ArrayList<Addressee> mAddressesList = new ArrayList<Addressee>();
	
	private static final String[] CONTACT_PROJECTION = new String[] {
        "_id",
        "FullName",
        "Email1",
        "Email2",
    };
	
	/**
	 * Addresses without an Email are ignored.
	 */
	public static void cacheEmail(Addressee adr)
	{
		// we cache every email seen up to a certain max number (100)
		if (!StoopidHelpers.isNullOrEmpty(adr.Email))
		{
			try
			{
				// a repeated address is removed first so that it moves to the front
				// of the list and is not counted twice against the max.
				Addressee oldaAddressee= mAddresses.get(adr.Email);
				
				if(oldaAddressee!=null)
				{
					//remove the old entry.
					mAddresses.remove(adr.Email);
					mAddressesList.remove(oldaAddressee);
				}
				
				mAddresses.put(adr.Email, adr);
				
				//add at the beginning so it'll be first.
				mAddressesList.add(0, adr);
				
				//keep the size managed.
				while (mAddressesList.size() > MAX_ADDRESSES)
				{
					// The oldest entries sit at the end of the list, so trimming from there evicts
					// the least recently seen.
					int last=mAddressesList.size() - 1;
					oldaAddressee=mAddressesList.get(last);
					mAddresses.remove(oldaAddressee.Email);
					mAddressesList.remove(last);
				}
			} catch (Exception e)
			{
			} 
		}
		
	}

	// extract and add users from the addresses that were provided.
	public static void extractAndAdd(String strTo) {

		// should extract the users.
		try
		{
			ArrayList<Addressee> addrs=Addressee.ParseAddresses(strTo);
			
			for(int i=0;addrs!=null && i<addrs.size() ;i++)
			{
				Addressee ad=addrs.get(i);			
				EmailCache.cacheEmail(ad);
			}
		}
		catch(Exception e){
			
		}
		
	}
    
    //build a matrix cursor from cached email addresses.
   	public static Cursor getCursor(String seq)
   	{
       	// Case-insensitive prefix match on email or name, in recency order. A null seq gives null;
       	// an empty seq matches every entry with a name or email. Every row has _id 0 and repeats
       	// Email in both email columns.
       	if(seq!=null)
       	{
       		seq = seq.toLowerCase();
      		MatrixCursor mc=new MatrixCursor(CONTACT_PROJECTION);

       		Object[] rowData= new Object[4];

       		for(int i=0;i<EmailCache.mAddressesList.size();i++)
       		{
       			Addressee ad=EmailCache.mAddressesList.get(i); 
       			{
       				if((ad.Email!=null && ad.Email.toLowerCase().startsWith(seq))||(ad.Name!=null && ad.Name.toLowerCase().startsWith(seq)))
           			{
       					rowData= new Object[4];
       					rowData[0] = new Long(0);
       					rowData[1] = ad.Name;
       					rowData[2] = ad.Email;
       					rowData[3] = ad.Email;
       					mc.addRow(rowData);
           			}
       			}
       		}
       		
			 return mc;
       	}
       	else
       		return null;
   	}

	
}
