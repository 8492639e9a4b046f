/*
 * Maps one row of the ND_Contact SQLite table to a Java object and back. The constructor gives the
 * inherited DBBase fields the table name and the ordered column list, and getCreationScript
 * returns the matching CREATE TABLE text. loadFromRow fills the public fields from an Android
 * Cursor by column name, and saveRowContentMap turns them into ContentValues for writing.
 * getPrimaryKeyValues supplies the _id key on its own, because the save map leaves _id out. Each
 * column therefore appears in six places (FLD_ constant, field, columnNames, script, load, save),
 * which must be kept in step when a column is added or renamed.
 */
package com.fennolix.data.dataobjects;

import com.fennolix.libraries.data.DBBase;

import java.io.Serializable;

/**
 * Each instance holds one contact row in public fields, so any code can read or set them directly
 * before a save or after a load. Serializable lets a whole row, Photo bytes included, pass through
 * Java serialization.
 */
public class ND_ContactData extends DBBase implements Serializable 
{
	private static final long serialVersionUID = 1L;
	
	//------------------------------------------------------------------------------------------------------
	// Table Columns
	//------------------------------------------------------------------------------------------------------	
	public static final String FLD__ID		= "_id";
	/**
	 * The FLD_ constants are the exact SQL column names. loadFromRow and saveRowContentMap look
	 * columns up by these strings, so each value must match the text in getCreationScript letter
	 * for letter.
	 */
	public static final String FLD_ACCOUNTID		= "AccountID";
	public static final String FLD_CONTACTID		= "ContactID";
	public static final String FLD_PHONEBOOKID		= "PhoneBookID";
	public static final String FLD_CONTACTCHANGEKEY		= "ContactChangeKey";
	public static final String FLD_FULLNAME		= "FullName";
	public static final String FLD_FIRSTNAME		= "FirstName";
	public static final String FLD_LASTNAME		= "LastName";
	public static final String FLD_MI		= "MI";
	public static final String FLD_ASSISTANTNAME		= "AssistantName";
	public static final String FLD_SPOUSENAME		= "SpouseName";
	/**
	 * Birthday and WeddingAnniversary live in INTEGER columns as milliseconds since the epoch,
	 * written with Date.getTime and read back with new Date(long).
	 */
	public static final String FLD_BIRTHDAY		= "Birthday";
	public static final String FLD_WEDDINGANNIVERSARY		= "WeddingAnniversary";
	public static final String FLD_HPHONE		= "HPhone";
	public static final String FLD_WPHONE		= "WPhone";
	public static final String FLD_MPHONE		= "MPhone";
	public static final String FLD_HFAX		= "HFax";
	public static final String FLD_WFAX		= "WFax";
	public static final String FLD_OFAX		= "OFax";
	public static final String FLD_ASSISTPHONE		= "AssistPhone";
	public static final String FLD_PRIMARYPHONE		= "PrimaryPhone";
	public static final String FLD_EMAIL1		= "Email1";
	public static final String FLD_EMAIL2		= "Email2";
	public static final String FLD_EMAIL3		= "Email3";
	public static final String FLD_IM1		= "IM1";
	public static final String FLD_IM2		= "IM2";
	public static final String FLD_IM3		= "IM3";
	public static final String FLD_HADDRESS		= "HAddress";
	public static final String FLD_WADDRESS		= "WAddress";
	public static final String FLD_OADDRESS		= "OAddress";
	public static final String FLD_ORGANIZATION		= "Organization";
	public static final String FLD_TITLE		= "Title";
	public static final String FLD_NOTE		= "Note";
	public static final String FLD_DIRECTION		= "Direction";
	public static final String FLD_STATUS		= "Status";
	public static final String FLD_OPERATION		= "Operation";
	public static final String FLD_RETRYCOUNT		= "RetryCount";
	public static final String FLD_ERRORMESSAGE		= "ErrorMessage";
	public static final String FLD_ORIGINALCONTACTID		= "OriginalContactID";
	public static final String FLD_ORIGINALCONTACTCHANGEKEY		= "OriginalContactChangeKey";
	/**
	 * Photo is the only BLOB column; its byte array goes into ContentValues as is and comes back
	 * out through getBlob.
	 */
	public static final String FLD_PHOTO		= "Photo";
	public static final String FLD_CATIDS		= "CatIDs";
	
	//------------------------------------------------------------------------------------------------------------------------
	//	Data elements 
	//------------------------------------------------------------------------------------------------------------------------
	public int _id;
	public String AccountID;
	public String ContactID;
	/**
	 * PhoneBookID is a primitive int, so it can't be null: a new object holds 0, and
	 * saveRowContentMap always writes the number, never NULL.
	 */
	public int PhoneBookID;
	public String ContactChangeKey;
	/**
	 * toString prints FullName alone, and a null FullName prints as the text "null" through
	 * String.format.
	 */
	public String FullName;
	public String FirstName;
	public String LastName;
	public String MI;
	public String AssistantName;
	public String SpouseName;
	/**
	 * A null Date is saved as SQL NULL and loads back as null, so a missing date survives a save
	 * and load.
	 */
	public java.util.Date Birthday;
	public java.util.Date WeddingAnniversary;
	public String HPhone;
	public String WPhone;
	public String MPhone;
	public String HFax;
	public String WFax;
	public String OFax;
	public String AssistPhone;
	public String PrimaryPhone;
	public String Email1;
	public String Email2;
	public String Email3;
	public String IM1;
	public String IM2;
	public String IM3;
	public String HAddress;
	public String WAddress;
	public String OAddress;
	public String Organization;
	public String Title;
	public String Note;
	/**
	 * Direction, Status, Operation and RetryCount are primitives like PhoneBookID: they start at 0
	 * and are always written as numbers.
	 */
	public int Direction;
	public int Status;
	public int Operation;
	public int RetryCount;
	public String ErrorMessage;
	public String OriginalContactID;
	public String OriginalContactChangeKey;
	public byte[] Photo;
	// Category ids as ",id,,id," (Categorizer).
	public String CatIDs;
		

	//------------------------------------------------------------------------------------------------------------------------
	//	Constructor 
	//------------------------------------------------------------------------------------------------------------------------
	public ND_ContactData()
	{
		
		//
		// Setup the table metadata to make base class general processing possible. 
		//
		tableName = "ND_Contact";
		
		//
		// Setup the array of column names 
		//
		columnNames = new String[ ] { FLD__ID, FLD_ACCOUNTID, FLD_CONTACTID, FLD_PHONEBOOKID, FLD_CONTACTCHANGEKEY, FLD_FULLNAME, FLD_FIRSTNAME, FLD_LASTNAME, FLD_MI, FLD_ASSISTANTNAME, FLD_SPOUSENAME, FLD_BIRTHDAY, FLD_WEDDINGANNIVERSARY, FLD_HPHONE, FLD_WPHONE, FLD_MPHONE, FLD_HFAX, FLD_WFAX, FLD_OFAX, FLD_ASSISTPHONE, FLD_PRIMARYPHONE, FLD_EMAIL1, FLD_EMAIL2, FLD_EMAIL3, FLD_IM1, FLD_IM2, FLD_IM3, FLD_HADDRESS, FLD_WADDRESS, FLD_OADDRESS, FLD_ORGANIZATION, FLD_TITLE, FLD_NOTE, FLD_DIRECTION, FLD_STATUS, FLD_OPERATION, FLD_RETRYCOUNT, FLD_ERRORMESSAGE, FLD_ORIGINALCONTACTID, FLD_ORIGINALCONTACTCHANGEKEY, FLD_PHOTO, FLD_CATIDS };
		
	}
	
	/**
	 * Returns a fresh, empty row object of this same type; its constructor has already set
	 * tableName and columnNames, so it is ready for loadFromRow.
	 */
	@Override
	public DBBase newInstance()
	{
		return new ND_ContactData();
	}
		
	
	 /**
	  * Builds the DDL for the table: String fields map to TEXT, int fields and the two dates to
	  * INTEGER, and Photo to BLOB. _id is INTEGER PRIMARY KEY, which in SQLite aliases the rowid,
	  * so an insert without _id gets the next rowid.
	  */
	 public static String getCreationScript()
	 {
		 // The columns here follow the same order as columnNames. The statement has no IF NOT
		 // EXISTS, so running it against a database that already has ND_Contact raises an SQL
		 // error.
		 String creationScript = 
				 "CREATE TABLE ND_Contact (" +
				"_id INTEGER PRIMARY KEY" +
				",AccountID TEXT" +
				",ContactID TEXT" +
				",PhoneBookID INTEGER" +
				",ContactChangeKey TEXT" +
				",FullName TEXT" +
				",FirstName TEXT" +
				",LastName TEXT" +
				",MI TEXT" +
				",AssistantName TEXT" +
				",SpouseName TEXT" +
				",Birthday INTEGER" +
				",WeddingAnniversary INTEGER" +
				",HPhone TEXT" +
				",WPhone TEXT" +
				",MPhone TEXT" +
				",HFax TEXT" +
				",WFax TEXT" +
				",OFax TEXT" +
				",AssistPhone TEXT" +
				",PrimaryPhone TEXT" +
				",Email1 TEXT" +
				",Email2 TEXT" +
				",Email3 TEXT" +
				",IM1 TEXT" +
				",IM2 TEXT" +
				",IM3 TEXT" +
				",HAddress TEXT" +
				",WAddress TEXT" +
				",OAddress TEXT" +
				",Organization TEXT" +
				",Title TEXT" +
				",Note TEXT" +
				",Direction INTEGER" +
				",Status INTEGER" +
				",Operation INTEGER" +
				",RetryCount INTEGER" +
				",ErrorMessage TEXT" +
				",OriginalContactID TEXT" +
				",OriginalContactChangeKey TEXT" +
				",Photo BLOB" +
				",CatIDs TEXT" +
				
					
				");";
		 return creationScript;
	 }
	
	
     
	
	//------------------------------------------------------------------------------------------------------------------------
	 //	Methods to map the data elements into and out of the database. 
	//------------------------------------------------------------------------------------------------------------------------

	@Override
	public String toString()
	{
		//
		// To string 
		//
		return String.format("%s", FullName);
	}

	
	/**
	 * Copies the cursor's current row into the fields, finding each column by name, so the cursor
	 * may list its columns in any order. The cursor must already sit on a row; this method never
	 * moves it. Each read has its own try/catch: if a column is missing or its read throws, the
	 * exception is dropped, that field keeps whatever it held before, and the next column is still
	 * read.
	 */
	@Override
	public boolean loadFromRow(android.database.Cursor curs)
	{
		//------------------------------------------------------------------------------------------------------
		// Read row into data object 
		//------------------------------------------------------------------------------------------------------
		
		//
		// Read primary key columns 
		//
		int ndx;
		try {
			// getColumnIndex gives -1 for a name the cursor lacks; the read that follows then runs
			// with -1, and anything it throws lands in the empty catch.
			ndx = curs.getColumnIndex(FLD__ID);
			_id = curs.getInt(ndx);
		}
		catch(Exception e)
		{
		}
		
		
		
		//
		// Read Columns   
		//
		try{		
			ndx = curs.getColumnIndex(FLD_ACCOUNTID);	
			AccountID = curs.getString(ndx);
		}
		catch(Exception e){ // Database Internal Loading issue. !		
		}
		try{		
			ndx = curs.getColumnIndex(FLD_CONTACTID);	
			ContactID = curs.getString(ndx);
		}
		catch(Exception e){ // Database Internal Loading issue. !		
		}
		try{		
			ndx = curs.getColumnIndex(FLD_PHONEBOOKID);	
			// No isNull test here, unlike the dates below, so once the value is in the int a NULL
			// PhoneBookID can't be told apart from 0.
			PhoneBookID = curs.getInt(ndx);
		}
		catch(Exception e){ // Database Internal Loading issue. !		
		}
		try{		
			ndx = curs.getColumnIndex(FLD_CONTACTCHANGEKEY);	
			ContactChangeKey = curs.getString(ndx);
		}
		catch(Exception e){ // Database Internal Loading issue. !		
		}
		try{		
			ndx = curs.getColumnIndex(FLD_FULLNAME);	
			FullName = curs.getString(ndx);
		}
		catch(Exception e){ // Database Internal Loading issue. !		
		}
		try{		
			ndx = curs.getColumnIndex(FLD_FIRSTNAME);	
			FirstName = curs.getString(ndx);
		}
		catch(Exception e){ // Database Internal Loading issue. !		
		}
		try{		
			ndx = curs.getColumnIndex(FLD_LASTNAME);	
			LastName = curs.getString(ndx);
		}
		catch(Exception e){ // Database Internal Loading issue. !		
		}
		try{		
			ndx = curs.getColumnIndex(FLD_MI);	
			MI = curs.getString(ndx);
		}
		catch(Exception e){ // Database Internal Loading issue. !		
		}
		try{		
			ndx = curs.getColumnIndex(FLD_ASSISTANTNAME);	
			AssistantName = curs.getString(ndx);
		}
		catch(Exception e){ // Database Internal Loading issue. !		
		}
		try{		
			ndx = curs.getColumnIndex(FLD_SPOUSENAME);	
			SpouseName = curs.getString(ndx);
		}
		catch(Exception e){ // Database Internal Loading issue. !		
		}
		try{		
			// Example: a stored value of 86400000 loads as a Date one day (86,400,000 ms) after
			// the epoch.
			ndx = curs.getColumnIndex(FLD_BIRTHDAY);	
			// A date saved as NULL loads back as null.
			Birthday = curs.isNull(ndx) ? null : new java.util.Date( curs.getLong(ndx));
		}
		catch(Exception e){ // Database Internal Loading issue. !		
		}
		try{		
			ndx = curs.getColumnIndex(FLD_WEDDINGANNIVERSARY);	
			// Same NULL rule as Birthday: a NULL column loads as null.
			WeddingAnniversary = curs.isNull(ndx) ? null : new java.util.Date( curs.getLong(ndx));
		}
		catch(Exception e){ // Database Internal Loading issue. !		
		}
		try{		
			ndx = curs.getColumnIndex(FLD_HPHONE);	
			HPhone = curs.getString(ndx);
		}
		catch(Exception e){ // Database Internal Loading issue. !		
		}
		try{		
			ndx = curs.getColumnIndex(FLD_WPHONE);	
			WPhone = curs.getString(ndx);
		}
		catch(Exception e){ // Database Internal Loading issue. !		
		}
		try{		
			ndx = curs.getColumnIndex(FLD_MPHONE);	
			MPhone = curs.getString(ndx);
		}
		catch(Exception e){ // Database Internal Loading issue. !		
		}
		try{		
			ndx = curs.getColumnIndex(FLD_HFAX);	
			HFax = curs.getString(ndx);
		}
		catch(Exception e){ // Database Internal Loading issue. !		
		}
		try{		
			ndx = curs.getColumnIndex(FLD_WFAX);	
			WFax = curs.getString(ndx);
		}
		catch(Exception e){ // Database Internal Loading issue. !		
		}
		try{		
			ndx = curs.getColumnIndex(FLD_OFAX);	
			OFax = curs.getString(ndx);
		}
		catch(Exception e){ // Database Internal Loading issue. !		
		}
		try{		
			ndx = curs.getColumnIndex(FLD_ASSISTPHONE);	
			AssistPhone = curs.getString(ndx);
		}
		catch(Exception e){ // Database Internal Loading issue. !		
		}
		try{		
			ndx = curs.getColumnIndex(FLD_PRIMARYPHONE);	
			PrimaryPhone = curs.getString(ndx);
		}
		catch(Exception e){ // Database Internal Loading issue. !		
		}
		try{		
			ndx = curs.getColumnIndex(FLD_EMAIL1);	
			Email1 = curs.getString(ndx);
		}
		catch(Exception e){ // Database Internal Loading issue. !		
		}
		try{		
			ndx = curs.getColumnIndex(FLD_EMAIL2);	
			Email2 = curs.getString(ndx);
		}
		catch(Exception e){ // Database Internal Loading issue. !		
		}
		try{		
			ndx = curs.getColumnIndex(FLD_EMAIL3);	
			Email3 = curs.getString(ndx);
		}
		catch(Exception e){ // Database Internal Loading issue. !		
		}
			try{		
			ndx = curs.getColumnIndex(FLD_IM1);	
			IM1 = curs.getString(ndx);
		}
		catch(Exception e){ // Database Internal Loading issue. !		
		}
		try{		
			ndx = curs.getColumnIndex(FLD_IM2);	
			IM2 = curs.getString(ndx);
		}
		catch(Exception e){ // Database Internal Loading issue. !		
		}
		try{		
			ndx = curs.getColumnIndex(FLD_IM3);	
			IM3 = curs.getString(ndx);
		}
		catch(Exception e){ // Database Internal Loading issue. !		
		}
		try{		
			ndx = curs.getColumnIndex(FLD_HADDRESS);	
			HAddress = curs.getString(ndx);
		}
		catch(Exception e){ // Database Internal Loading issue. !		
		}
		try{		
			ndx = curs.getColumnIndex(FLD_WADDRESS);	
			WAddress = curs.getString(ndx);
		}
		catch(Exception e){ // Database Internal Loading issue. !		
		}
		try{		
			ndx = curs.getColumnIndex(FLD_OADDRESS);	
			OAddress = curs.getString(ndx);
		}
		catch(Exception e){ // Database Internal Loading issue. !		
		}
		try{		
			ndx = curs.getColumnIndex(FLD_ORGANIZATION);	
			Organization = curs.getString(ndx);
		}
		catch(Exception e){ // Database Internal Loading issue. !		
		}
		try{		
			ndx = curs.getColumnIndex(FLD_TITLE);	
			Title = curs.getString(ndx);
		}
		catch(Exception e){ // Database Internal Loading issue. !		
		}
		try{		
			ndx = curs.getColumnIndex(FLD_NOTE);	
			Note = curs.getString(ndx);
		}
		catch(Exception e){ // Database Internal Loading issue. !		
		}
		try{		
			ndx = curs.getColumnIndex(FLD_DIRECTION);	
			Direction = curs.getInt(ndx);
		}
		catch(Exception e){ // Database Internal Loading issue. !		
		}
		try{		
			ndx = curs.getColumnIndex(FLD_STATUS);	
			Status = curs.getInt(ndx);
		}
		catch(Exception e){ // Database Internal Loading issue. !		
		}
		try{		
			ndx = curs.getColumnIndex(FLD_OPERATION);	
			Operation = curs.getInt(ndx);
		}
		catch(Exception e){ // Database Internal Loading issue. !		
		}
		try{		
			ndx = curs.getColumnIndex(FLD_RETRYCOUNT);	
			RetryCount = curs.getInt(ndx);
		}
		catch(Exception e){ // Database Internal Loading issue. !		
		}
		try{		
			ndx = curs.getColumnIndex(FLD_ERRORMESSAGE);	
			ErrorMessage = curs.getString(ndx);
		}
		catch(Exception e){ // Database Internal Loading issue. !		
		}
		try{		
			ndx = curs.getColumnIndex(FLD_ORIGINALCONTACTID);	
			OriginalContactID = curs.getString(ndx);
		}
		catch(Exception e){ // Database Internal Loading issue. !		
		}
		try{		
			ndx = curs.getColumnIndex(FLD_ORIGINALCONTACTCHANGEKEY);	
			OriginalContactChangeKey = curs.getString(ndx);
		}
		catch(Exception e){ // Database Internal Loading issue. !		
		}
		try{		
			ndx = curs.getColumnIndex(FLD_PHOTO);	
			Photo = curs.getBlob(ndx);
		}
			catch(Exception e){ // Database Internal Loading issue. !		
		}
		// Nothing here splits or checks the CatIDs text; it is copied as stored and written back
		// unchanged by saveRowContentMap.
		try{
			ndx = curs.getColumnIndex(FLD_CATIDS);
			CatIDs = curs.getString(ndx);
		}
		catch(Exception e){
		}
		
		
		// Always true, even when every read above failed.
		return true;
	}
	
   /**
    * Builds the column-to-value map used to write this row. _id is never put in the map, so an
    * insert leaves it to SQLite, and the key comes from getPrimaryKeyValues instead. Every other
    * column is always present: null references become explicit NULLs, so an update sets the column
    * to NULL rather than keeping its old value.
    */
   @Override
   public android.content.ContentValues saveRowContentMap( )
   {
	   
	   	//------------------------------------------------------------------------------------------------------------------------
		//	Prepare for the save of the data into the table.
		//------------------------------------------------------------------------------------------------------------------------
		
		android.content.ContentValues cv = new android.content.ContentValues();
				
		
		//
		// Write Columns 
		//
		if ( AccountID != null )
		cv.put(FLD_ACCOUNTID, AccountID);
		else
			cv.putNull(FLD_ACCOUNTID);
		if ( ContactID != null )
		cv.put(FLD_CONTACTID, ContactID);
		else
			cv.putNull(FLD_CONTACTID);
		  // Primitive columns go in without a null test; a PhoneBookID that was never set is
		  // written as 0.
		  cv.put(FLD_PHONEBOOKID, this.PhoneBookID);
		if ( ContactChangeKey != null )
		cv.put(FLD_CONTACTCHANGEKEY, ContactChangeKey);
		else
			cv.putNull(FLD_CONTACTCHANGEKEY);
		if ( FullName != null )
		cv.put(FLD_FULLNAME, FullName);
		else
			cv.putNull(FLD_FULLNAME);
		if ( FirstName != null )
		cv.put(FLD_FIRSTNAME, FirstName);
		else
			cv.putNull(FLD_FIRSTNAME);
		if ( LastName != null )
		cv.put(FLD_LASTNAME, LastName);
		else
			cv.putNull(FLD_LASTNAME);
		if ( MI != null )
		cv.put(FLD_MI, MI);
		else
			cv.putNull(FLD_MI);
		if ( AssistantName != null )
		cv.put(FLD_ASSISTANTNAME, AssistantName);
		else
			cv.putNull(FLD_ASSISTANTNAME);
		if ( SpouseName != null )
		cv.put(FLD_SPOUSENAME, SpouseName);
		else
			cv.putNull(FLD_SPOUSENAME);
		// Dates go in as epoch milliseconds, the same long that loadFromRow turns back into a
		// Date.
		if ( Birthday != null )
		cv.put(FLD_BIRTHDAY, Birthday.getTime());
		else
			cv.putNull(FLD_BIRTHDAY);
		if ( WeddingAnniversary != null )
		cv.put(FLD_WEDDINGANNIVERSARY, WeddingAnniversary.getTime());
		else
			cv.putNull(FLD_WEDDINGANNIVERSARY);
		if ( HPhone != null )
		cv.put(FLD_HPHONE, HPhone);
		else
			cv.putNull(FLD_HPHONE);
		if ( WPhone != null )
		cv.put(FLD_WPHONE, WPhone);
		else
			cv.putNull(FLD_WPHONE);
		if ( MPhone != null )
		cv.put(FLD_MPHONE, MPhone);
		else
			cv.putNull(FLD_MPHONE);
		if ( HFax != null )
		cv.put(FLD_HFAX, HFax);
		else
			cv.putNull(FLD_HFAX);
		if ( WFax != null )
		cv.put(FLD_WFAX, WFax);
		else
			cv.putNull(FLD_WFAX);
		if ( OFax != null )
		cv.put(FLD_OFAX, OFax);
		else
			cv.putNull(FLD_OFAX);
		if ( AssistPhone != null )
		cv.put(FLD_ASSISTPHONE, AssistPhone);
		else
			cv.putNull(FLD_ASSISTPHONE);
		if ( PrimaryPhone != null )
		cv.put(FLD_PRIMARYPHONE, PrimaryPhone);
		else
			cv.putNull(FLD_PRIMARYPHONE);
		if ( Email1 != null )
		cv.put(FLD_EMAIL1, Email1);
		else
			cv.putNull(FLD_EMAIL1);
		if ( Email2 != null )
		cv.put(FLD_EMAIL2, Email2);
		else
			cv.putNull(FLD_EMAIL2);
		if ( Email3 != null )
		cv.put(FLD_EMAIL3, Email3);
		else
			cv.putNull(FLD_EMAIL3);
		if ( IM1 != null )
		cv.put(FLD_IM1, IM1);
		else
			cv.putNull(FLD_IM1);
		if ( IM2 != null )
		cv.put(FLD_IM2, IM2);
		else
			cv.putNull(FLD_IM2);
		if ( IM3 != null )
		cv.put(FLD_IM3, IM3);
		else
			cv.putNull(FLD_IM3);
		if ( HAddress != null )
		cv.put(FLD_HADDRESS, HAddress);
		else
			cv.putNull(FLD_HADDRESS);
		if ( WAddress != null )
		cv.put(FLD_WADDRESS, WAddress);
		else
			cv.putNull(FLD_WADDRESS);
		if ( OAddress != null )
		cv.put(FLD_OADDRESS, OAddress);
		else
			cv.putNull(FLD_OADDRESS);
		if ( Organization != null )
		cv.put(FLD_ORGANIZATION, Organization);
		else
			cv.putNull(FLD_ORGANIZATION);
		if ( Title != null )
		cv.put(FLD_TITLE, Title);
		else
			cv.putNull(FLD_TITLE);
		if ( Note != null )
		cv.put(FLD_NOTE, Note);
		else
			cv.putNull(FLD_NOTE);
		  // Same rule as PhoneBookID: these four ints are written every time, as 0 when never set.
		  cv.put(FLD_DIRECTION, this.Direction);
		  cv.put(FLD_STATUS, this.Status);
		  cv.put(FLD_OPERATION, this.Operation);
		  cv.put(FLD_RETRYCOUNT, this.RetryCount);
		if ( ErrorMessage != null )
		cv.put(FLD_ERRORMESSAGE, ErrorMessage);
		else
			cv.putNull(FLD_ERRORMESSAGE);
		if ( OriginalContactID != null )
		cv.put(FLD_ORIGINALCONTACTID, OriginalContactID);
		else
			cv.putNull(FLD_ORIGINALCONTACTID);
		if ( OriginalContactChangeKey != null )
		cv.put(FLD_ORIGINALCONTACTCHANGEKEY, OriginalContactChangeKey);
		else
			cv.putNull(FLD_ORIGINALCONTACTCHANGEKEY);
		if ( Photo != null )
		cv.put(FLD_PHOTO, Photo);
		else
			cv.putNull(FLD_PHOTO);
		if ( CatIDs != null )
			cv.put(FLD_CATIDS, CatIDs);
		else
			cv.putNull(FLD_CATIDS);
	
		return cv;
   }
	
	/**
	 * Returns the key as a map from column name to text, holding only _id, turned into a string by
	 * concatenation. For example, _id 42 gives {"_id" -> "42"}. An object that was never loaded or
	 * given an id still returns {"_id" -> "0"}, since _id defaults to 0.
	 */
	@Override
	public java.util.Hashtable<String,String> getPrimaryKeyValues( )
	{
		// A new Hashtable on each call, so a caller may change it without touching this object.
		java.util.Hashtable<String,String> cv = new java.util.Hashtable<String,String>();
		cv.put(FLD__ID, _id + "");
		
		return cv;
	}
	
}
