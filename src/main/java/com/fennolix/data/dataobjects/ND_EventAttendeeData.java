/*
 * Maps one row of the ND_EventAttendee table, made of an EventID text, an attendee name and
 * e-mail, and two int codes, to a Java object and back, in the same way as ND_ContactData. The
 * constructor sets the inherited table name and column list, getCreationScript gives the DDL,
 * loadFromRow reads a Cursor by column name, saveRowContentMap builds ContentValues without _id,
 * and getPrimaryKeyValues returns _id as text.
 */
package com.fennolix.data.dataobjects;

import com.fennolix.libraries.data.DBBase;

import java.io.Serializable;

public class ND_EventAttendeeData extends DBBase implements Serializable 
{
	private static final long serialVersionUID = 1L;
	
	//------------------------------------------------------------------------------------------------------
	// Table Columns
	//------------------------------------------------------------------------------------------------------	
	public static final String FLD__ID		= "_id";
	/**
	 * EventID is a plain TEXT column with no constraint or index in the script, so nothing here
	 * checks it against any other row.
	 */
	public static final String FLD_EVENTID		= "EventID";
	public static final String FLD_ATTENDEENAME		= "AttendeeName";
	public static final String FLD_ATTENDEEEMAIL		= "AttendeeEmail";
	public static final String FLD_ATTENDEESTATUS		= "AttendeeStatus";
	public static final String FLD_ATTENDEETYPE		= "AttendeeType";
	
	//------------------------------------------------------------------------------------------------------------------------
	//	Data elements 
	//------------------------------------------------------------------------------------------------------------------------
	public int _id;
	public String EventID;
	public String AttendeeName;
	public String AttendeeEmail;
	/**
	 * AttendeeStatus and AttendeeType are plain ints: 0 by default, stored as INTEGER and always
	 * written, never NULL.
	 */
	public int AttendeeStatus;
	public int AttendeeType;
		

	//------------------------------------------------------------------------------------------------------------------------
	//	Constructor 
	//------------------------------------------------------------------------------------------------------------------------
	public ND_EventAttendeeData()
	{
		
		//
		// Setup the table metadata to make base class general processing possible. 
		//
		tableName = "ND_EventAttendee";
		
		//
		// Setup the array of column names 
		//
		columnNames = new String[ ] { FLD__ID, FLD_EVENTID, FLD_ATTENDEENAME, FLD_ATTENDEEEMAIL, FLD_ATTENDEESTATUS, FLD_ATTENDEETYPE };
		
	}
	
	@Override
	public DBBase newInstance()
	{
		return new ND_EventAttendeeData();
	}
		
	
	 /**
	  * Same DDL pattern as the contact table: TEXT for strings, INTEGER for the ints, and _id as
	  * the SQLite rowid alias.
	  */
	 public static String getCreationScript()
	 {
		 String creationScript = 
				 "CREATE TABLE ND_EventAttendee (" +
				"_id INTEGER PRIMARY KEY" +
				",EventID TEXT" +
				",AttendeeName TEXT" +
				",AttendeeEmail TEXT" +
				",AttendeeStatus INTEGER" +
				",AttendeeType INTEGER" +
				
					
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
		return String.format("%s", AttendeeName);
	}

	
	/**
	 * Each column is read by name in its own try/catch. A missing column or a failed read leaves
	 * that field as it was, the remaining columns are still read, and the method returns true
	 * regardless.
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
			ndx = curs.getColumnIndex(FLD_EVENTID);	
			EventID = curs.getString(ndx);
		}
		catch(Exception e){ // Database Internal Loading issue. !		
		}
		try{		
			ndx = curs.getColumnIndex(FLD_ATTENDEENAME);	
			AttendeeName = curs.getString(ndx);
		}
		catch(Exception e){ // Database Internal Loading issue. !		
		}
		try{		
			ndx = curs.getColumnIndex(FLD_ATTENDEEEMAIL);	
			AttendeeEmail = curs.getString(ndx);
		}
		catch(Exception e){ // Database Internal Loading issue. !		
		}
		// Once read into the int, a NULL AttendeeStatus can't be told apart from 0.
		try{		
			ndx = curs.getColumnIndex(FLD_ATTENDEESTATUS);	
			AttendeeStatus = curs.getInt(ndx);
		}
		catch(Exception e){ // Database Internal Loading issue. !		
		}
		try{		
			ndx = curs.getColumnIndex(FLD_ATTENDEETYPE);	
			AttendeeType = curs.getInt(ndx);
		}
			catch(Exception e){ // Database Internal Loading issue. !		
		}
		
		
		return true;
	}
	
   /**
    * Writes EventID, name and e-mail as values or explicit NULLs and the two ints as numbers; _id
    * stays out of the map so an insert lets SQLite assign it.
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
		if ( EventID != null )
		cv.put(FLD_EVENTID, EventID);
		else
			cv.putNull(FLD_EVENTID);
		if ( AttendeeName != null )
		cv.put(FLD_ATTENDEENAME, AttendeeName);
		else
			cv.putNull(FLD_ATTENDEENAME);
		if ( AttendeeEmail != null )
		cv.put(FLD_ATTENDEEEMAIL, AttendeeEmail);
		else
			cv.putNull(FLD_ATTENDEEEMAIL);
		  cv.put(FLD_ATTENDEESTATUS, this.AttendeeStatus);
		  cv.put(FLD_ATTENDEETYPE, this.AttendeeType);
	
		return cv;
   }
	
	/**
	 * Builds a new Hashtable on each call; for example, _id 7 comes back as {"_id" -> "7"}.
	 */
	@Override
	public java.util.Hashtable<String,String> getPrimaryKeyValues( )
	{
		java.util.Hashtable<String,String> cv = new java.util.Hashtable<String,String>();
		cv.put(FLD__ID, _id + "");
		
		return cv;
	}
	
}
