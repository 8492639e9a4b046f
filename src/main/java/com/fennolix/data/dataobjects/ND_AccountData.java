/*
 * Maps one row of the ND_Account SQLite table to a plain object with one public field per column,
 * on top of the DBBase row plumbing. The constructor fills the inherited table name and column
 * list, and getCreationScript gives the matching CREATE TABLE text. loadFromRow copies a Cursor
 * row into the fields by column name, and saveRowContentMap turns the fields back into
 * ContentValues for an insert or update keyed by getPrimaryKeyValues. Strings and byte arrays map
 * to TEXT and BLOB, booleans and ints to INTEGER, and each Date to INTEGER milliseconds. The
 * column-name constants are the shared link, so a new column needs a constant, a field, a
 * columnNames entry, a script line and a step in both the load and save methods.
 */
package com.fennolix.data.dataobjects;

import android.content.ContentValues;
import android.database.Cursor;

import com.fennolix.libraries.data.DBBase;

import java.io.Serializable;
import java.util.Date;
import java.util.Hashtable;

/**
 * Serializable lets a whole account object be passed or stored as one value, apart from the
 * database row it mirrors.
 */
public class ND_AccountData extends DBBase implements Serializable{
	
	/**
	 * Fixed at 1 so serialized forms stay readable while this value is unchanged; changing it
	 * makes earlier serialized objects incompatible.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Name of the primary-key column, which saveRowContentMap never writes and getPrimaryKeyValues
	 * alone exposes.
	 */
	public static final String FLD__ID = "_id";

	/**
	 * Each constant is the exact text used as the column name in the script, the cursor lookup and
	 * the ContentValues key, so a rename here without changing an existing table makes loadFromRow
	 * miss that column.
	 */
	public static final String FLD_ACCOUNTID = "AccountID";
	public static final String FLD_SERVERNAME = "ServerName";
	public static final String FLD_SERVERTYPE = "ServerType";
	public static final String FLD_SERVERCLASS = "ServerClass";
	public static final String FLD_EWSPATH = "EWSPath";
	public static final String FLD_ASSERVERNAME = "ASServerName";
	public static final String FLD_ASYNCPATH = "ASYNCPath";
	public static final String FLD_ISSSL = "IsSSL";
	public static final String FLD_USERID = "UserID";
	public static final String FLD_SMTPADDRESS = "SMTPAddress";
	public static final String FLD_DOMAIN = "Domain";
	public static final String FLD_PASSWORD = "Password";
	public static final String FLD_ISPOLLINGENABLED = "IsPollingEnabled";
	public static final String FLD_MAXMESSAGES = "MaxMessages";
	public static final String FLD_MAXDAYS = "MaxDays";
	public static final String FLD_POLLINTERVAL = "PollInterval";

	public static final String FLD_SUBSCRIPTIONID = "SubscriptionID";
	public static final String FLD_LASTWATERMARK = "LastWaterMark";
	public static final String FLD_SUBSCRIPTIONEXPIRATION = "SubscriptionExpiration";
	
	
	public static final String FLD_CURRENTOPENFOLDER = "CurrentOpenFolder";
	public static final String FLD_LICENSEKEY = "LicenseKey";
	public static final String FLD_INSTALLATIONDATE = "InstallationDate";
	public static final String FLD_MESSAGESIGNATURE = "MessageSignature";
	public static final String FLD_OPTIONFLAGS = "OptionFlags";
	public static final String FLD_EMAILADDRESS = "EmailAddress";
	public static final String FLD_ISAFLAGS = "ISAFlags";
	
	
	public static final String FLD_AUTOSNOOZEMINS = "AutoSnoozeMins";
	public static final String FLD_MAILNOTIFICATIONOPTIONS = "MailNotificationOptions";
	public static final String FLD_EVENTNOTIFICATIONOPTIONS = "EventNotificationOptions";
	public static final String FLD_EVENTNOTIFICATIONLEDCOLOR = "EventNotificationLEDColor";
	public static final String FLD_EVENTNOTIFICATIONLEDONOFFTIMES = "EventNotificationLEDOnOffTimes";
	public static final String FLD_MAILNOTIFICATIONLEDCOLOR = "MailNotificationLEDColor";
	public static final String FLD_MAILNOTIFICATIONLEDONOFFTIMES = "MailNotificationLEDOnOffTimes";
	public static final String FLD_EMAILNOTIFICATIONURL = "EmailNotificationURL";
	public static final String FLD_APPOINTMENTNOTIFICATIONURL = "AppointmentNotificationURL";
	public static final String FLD_LASTREFRESHTIME = "LastRefreshTime";
	
	public static final String FLD_TEXTSIZE = "TextSize";
	public static final String FLD_FOLDERLANGUAGE = "FolderLanguage";
	public static final String FLD_LASTOPENCALENDARVIEW = "LastOpenCalendarView";
	public static final String FLD_RUNTIMEFLAGS = "RuntimeFlags";
	
	

	/**
	 * Row key, read back by loadFromRow but never put in the save map, so a new row gets its value
	 * from SQLite, where an INTEGER PRIMARY KEY column aliases the rowid.
	 */
	public int _id;
	public String AccountID;
	public String ServerName;
	public String ServerType;
	public String ServerClass;
	public String EWSPath;
	public String ASServerName;
	public String ASYNCPath;
	/**
	 * Stored as INTEGER; only a stored 1 reads back as true, so 0, NULL or any other number leaves
	 * it false.
	 */
	public boolean IsSSL;
	public String UserID;
	public String SMTPAddress;
	public String Domain;
	/**
	 * Raw bytes kept as a BLOB column, copied in and out without any conversion by this class.
	 */
	public byte[] Password;
	public boolean IsPollingEnabled;
	public int MaxMessages;
	public int MaxDays;
	public int PollInterval;
	
	
	public String SubscriptionID;
	public String LastWaterMark;
	/**
	 * Date fields are stored as milliseconds since the epoch in INTEGER columns, converted by
	 * getTime on save and new Date(long) on load.
	 */
	public Date SubscriptionExpiration;

	
	public String CurrentOpenFolder;
	public String LicenseKey;
	public Date InstallationDate;
	public String MessageSignature;
	/**
	 * Plain int columns are written on every save, so a zero value is stored as 0, never as NULL.
	 */
	public int OptionFlags;
	public String EmailAddress;
	public String ISAFlags;
	
	

	public int AutoSnoozeMins;
	public int MailNotificationOptions;
	public int EventNotificationOptions;
	public int EventNotificationLEDColor;
	public int EventNotificationLEDOnOffTimes;
	public int MailNotificationLEDColor;
	public int MailNotificationLEDOnOffTimes;
	public String EmailNotificationURL;
	public String AppointmentNotificationURL;
	public Date LastRefreshTime;
	public String TextSize;
	public String FolderLanguage;
	public int LastOpenCalendarView;
	
	public int RuntimeFlags;

	

	/**
	 * Returns the key that identifies this row, as a column-to-string map; for _id 7 the map holds
	 * "_id" mapped to "7", and on an object never loaded it holds "0".
	 */
	@Override
	public Hashtable<String, String> getPrimaryKeyValues()
	{
	
		Hashtable<String, String> cv = new Hashtable<String, String>();

		// Concatenating with an empty string turns the int into its decimal text, since a
		// Hashtable of String values cannot hold the int itself.
		cv.put(ND_AccountData.FLD__ID, "" + _id);
		
		return cv;
		
	}


	/**
	 * Every instance carries its own table name and column list in the inherited fields, so any
	 * code holding a DBBase reference can query this table without knowing the subclass.
	 */
	public ND_AccountData()
	{
		
		// Must match the name in getCreationScript, since both refer to the same table.
		tableName = "ND_Account";
		// Holds the same 41 columns in the same order as the creation script; loadFromRow looks
		// columns up by name, so this order does not affect reading.
		columnNames = new String[] 
				{
					ND_AccountData.FLD__ID, ND_AccountData.FLD_ACCOUNTID, ND_AccountData.FLD_SERVERNAME
					, ND_AccountData.FLD_SERVERTYPE, ND_AccountData.FLD_SERVERCLASS, ND_AccountData.FLD_EWSPATH
					, ND_AccountData.FLD_ASSERVERNAME, ND_AccountData.FLD_ASYNCPATH, ND_AccountData.FLD_ISSSL
					, ND_AccountData.FLD_USERID, ND_AccountData.FLD_SMTPADDRESS, ND_AccountData.FLD_DOMAIN
					, ND_AccountData.FLD_PASSWORD, ND_AccountData.FLD_ISPOLLINGENABLED, ND_AccountData.FLD_MAXMESSAGES
					, ND_AccountData.FLD_MAXDAYS, ND_AccountData.FLD_POLLINTERVAL
					, ND_AccountData.FLD_SUBSCRIPTIONID, ND_AccountData.FLD_LASTWATERMARK, ND_AccountData.FLD_SUBSCRIPTIONEXPIRATION
					, ND_AccountData.FLD_CURRENTOPENFOLDER  , ND_AccountData.FLD_LICENSEKEY, ND_AccountData.FLD_INSTALLATIONDATE
					, ND_AccountData.FLD_MESSAGESIGNATURE, ND_AccountData.FLD_OPTIONFLAGS, ND_AccountData.FLD_EMAILADDRESS
					, ND_AccountData.FLD_ISAFLAGS, ND_AccountData.FLD_AUTOSNOOZEMINS, ND_AccountData.FLD_MAILNOTIFICATIONOPTIONS
					, ND_AccountData.FLD_EVENTNOTIFICATIONOPTIONS 
					, ND_AccountData.FLD_EVENTNOTIFICATIONLEDCOLOR, ND_AccountData.FLD_EVENTNOTIFICATIONLEDONOFFTIMES
					, ND_AccountData.FLD_MAILNOTIFICATIONLEDCOLOR, ND_AccountData.FLD_MAILNOTIFICATIONLEDONOFFTIMES
					, ND_AccountData.FLD_EMAILNOTIFICATIONURL, ND_AccountData.FLD_APPOINTMENTNOTIFICATIONURL
					, ND_AccountData.FLD_LASTREFRESHTIME
					, ND_AccountData.FLD_TEXTSIZE, ND_AccountData.FLD_FOLDERLANGUAGE, ND_AccountData.FLD_LASTOPENCALENDARVIEW 
					, ND_AccountData.FLD_RUNTIMEFLAGS
				};

		
	}


	/**
	 * Returns a fresh object whose constructor has already set the table name and column list,
	 * with every data field at its Java default.
	 */
	@Override
	public DBBase newInstance() {
		return new ND_AccountData();
	}

	/**
	 * Builds the CREATE TABLE statement as one string with no spaces after the commas, beginning
	 * "CREATE TABLE ND_Account (_id INTEGER PRIMARY KEY,AccountID TEXT," and ending "RuntimeFlags
	 * INTEGER);".
	 */
	public static String getCreationScript()
	{
		
		StringBuilder builder = new StringBuilder();
		builder.append("CREATE TABLE ND_Account (");
		// Declaring _id as INTEGER PRIMARY KEY makes SQLite assign it on insert when the save map
		// leaves it out.
		builder.append(ND_AccountData.FLD__ID + " INTEGER PRIMARY KEY,");
		builder.append(ND_AccountData.FLD_ACCOUNTID + " TEXT,");
		builder.append(ND_AccountData.FLD_SERVERNAME + " TEXT,");
		builder.append(ND_AccountData.FLD_SERVERTYPE + " TEXT,");
		builder.append(ND_AccountData.FLD_SERVERCLASS + " TEXT,");
		builder.append(ND_AccountData.FLD_EWSPATH + " TEXT,");
		builder.append(ND_AccountData.FLD_ASSERVERNAME + " TEXT,");
		builder.append(ND_AccountData.FLD_ASYNCPATH + " TEXT,");
		builder.append(ND_AccountData.FLD_ISSSL + " INTEGER,");
		builder.append(ND_AccountData.FLD_USERID + " TEXT,");
		builder.append(ND_AccountData.FLD_SMTPADDRESS + " TEXT,");
		builder.append(ND_AccountData.FLD_DOMAIN + " TEXT,");
		// BLOB keeps the byte array intact, matching the getBlob call on load and the byte[] put
		// on save.
		builder.append(ND_AccountData.FLD_PASSWORD + " BLOB,");
		builder.append(ND_AccountData.FLD_ISPOLLINGENABLED + " INTEGER,");
		builder.append(ND_AccountData.FLD_MAXMESSAGES + " INTEGER,");
		builder.append(ND_AccountData.FLD_MAXDAYS + " INTEGER,");
		builder.append(ND_AccountData.FLD_POLLINTERVAL + " INTEGER,");
		builder.append(ND_AccountData.FLD_SUBSCRIPTIONID + " TEXT,");
		builder.append(ND_AccountData.FLD_LASTWATERMARK + " TEXT,");
		// Dates go in INTEGER columns because they are saved as the long from getTime.
		builder.append(ND_AccountData.FLD_SUBSCRIPTIONEXPIRATION + " INTEGER,");
		builder.append(ND_AccountData.FLD_CURRENTOPENFOLDER + " TEXT,");
		builder.append(ND_AccountData.FLD_LICENSEKEY + " TEXT,");
		builder.append(ND_AccountData.FLD_INSTALLATIONDATE + " INTEGER,");
		builder.append(ND_AccountData.FLD_MESSAGESIGNATURE + " TEXT,");
		builder.append(ND_AccountData.FLD_OPTIONFLAGS + " INTEGER,");
		builder.append(ND_AccountData.FLD_EMAILADDRESS + " TEXT,");
		builder.append(ND_AccountData.FLD_ISAFLAGS + " TEXT,");
		
		
		builder.append(ND_AccountData.FLD_AUTOSNOOZEMINS + " INTEGER,");
		builder.append(ND_AccountData.FLD_MAILNOTIFICATIONOPTIONS + " INTEGER,");
		builder.append(ND_AccountData.FLD_EVENTNOTIFICATIONOPTIONS + " INTEGER,");
		builder.append(ND_AccountData.FLD_EVENTNOTIFICATIONLEDCOLOR + " INTEGER,");
		builder.append(ND_AccountData.FLD_EVENTNOTIFICATIONLEDONOFFTIMES + " INTEGER,");
		builder.append(ND_AccountData.FLD_MAILNOTIFICATIONLEDCOLOR + " INTEGER,");
		builder.append(ND_AccountData.FLD_MAILNOTIFICATIONLEDONOFFTIMES + " INTEGER,");
		builder.append(ND_AccountData.FLD_EMAILNOTIFICATIONURL + " TEXT,");
		builder.append(ND_AccountData.FLD_APPOINTMENTNOTIFICATIONURL + " TEXT,");
		builder.append(ND_AccountData.FLD_LASTREFRESHTIME + " INTEGER,");
		
		builder.append(ND_AccountData.FLD_TEXTSIZE + " TEXT,");
		builder.append(ND_AccountData.FLD_FOLDERLANGUAGE + " TEXT,");
		builder.append(ND_AccountData.FLD_LASTOPENCALENDARVIEW + " INTEGER,");
		// The last column has no trailing comma, so any column added after it must also move the
		// comma onto this line.
		builder.append(ND_AccountData.FLD_RUNTIMEFLAGS + " INTEGER");
		
		builder.append(");");
		

		return builder.toString();
		
	}
	
	/**
	 * Shows the account by its AccountID alone; String.format turns a null AccountID into the text
	 * "null" rather than throwing.
	 */
	@Override
	public String toString()
	{
		return String.format("%s", AccountID);		
	}
	
	/**
	 * Copies each column of the cursor's current row into its field, looking each one up by name,
	 * and returns true whether or not every column was read. The cursor must already be positioned
	 * on a row; this method does not move it.
	 */
	@Override
	public boolean loadFromRow( Cursor curs)
	{
	
		int ndx;
		
		// a column that is missing or unreadable leaves its field unchanged
		try
		{
			// The index is fetched by name each time, so the method does not rely on the column
			// order of the query that produced the cursor.
			ndx = curs.getColumnIndex(ND_AccountData.FLD__ID);
			_id = curs.getInt(ndx);
			
		}
		catch(Exception ex)
		{
		}

		try
		{  
			ndx = curs.getColumnIndex(ND_AccountData.FLD_ACCOUNTID);
			AccountID = curs.getString(ndx);
			
		}
		catch(Exception ex)
		{
		}
		
		try
		{
			ndx = curs.getColumnIndex(ND_AccountData.FLD_SERVERNAME);
			ServerName = curs.getString(ndx);
			
		}
		catch(Exception ex)
		{
		}
		
		try
		{
			ndx = curs.getColumnIndex(ND_AccountData.FLD_SERVERTYPE);
			ServerType = curs.getString(ndx);
			
		}
		catch(Exception ex)
		{
		}
		
		try
		{
			ndx = curs.getColumnIndex(ND_AccountData.FLD_SERVERCLASS);
			ServerClass = curs.getString(ndx);
			
		}
		catch(Exception ex)
		{
		}
		
		try
		{
			ndx = curs.getColumnIndex(ND_AccountData.FLD_EWSPATH);
			EWSPath = curs.getString(ndx);
			
		}
		catch(Exception ex)
		{
		}
		
		try
		{
			ndx = curs.getColumnIndex(ND_AccountData.FLD_ASSERVERNAME);
			ASServerName = curs.getString(ndx);
			
		}
		catch(Exception ex)
		{
		}
		
		try
		{
			ndx = curs.getColumnIndex(ND_AccountData.FLD_ASYNCPATH);
			ASYNCPath = curs.getString(ndx);
			
		}
		catch(Exception ex)
		{
		}
		
		try
		{
			ndx = curs.getColumnIndex(ND_AccountData.FLD_ISSSL);
			// Compares with 1 rather than casting, so a stored 1 gives true and every other value
			// gives false; saveRowContentMap writes true as 1.
			IsSSL = (curs.getInt(ndx) == 1);
			
		}
		catch(Exception ex)
		{
		}
		
		try
		{
			ndx = curs.getColumnIndex(ND_AccountData.FLD_USERID);
			UserID = curs.getString(ndx);
			
		}
		catch(Exception ex)
		{
		}
		
		try
		{
			ndx = curs.getColumnIndex(ND_AccountData.FLD_SMTPADDRESS);
			SMTPAddress = curs.getString(ndx);
			
		}
		catch(Exception ex)
		{
		}
		
		try
		{
			ndx = curs.getColumnIndex(ND_AccountData.FLD_DOMAIN);
			Domain = curs.getString(ndx);
			
		}
		catch(Exception ex)
		{
		}
		
		try
		{
			ndx = curs.getColumnIndex(ND_AccountData.FLD_PASSWORD);
			// The byte array comes back as stored by saveRowContentMap, or null when the column
			// holds NULL.
			Password = curs.getBlob(ndx);
			
		}
		catch(Exception ex)
		{
		}
		
		try
		{
			ndx = curs.getColumnIndex(ND_AccountData.FLD_ISPOLLINGENABLED);
			IsPollingEnabled = (curs.getInt(ndx) == 1);
			
		}
		catch(Exception ex)
		{
		}
		
		try
		{
			ndx = curs.getColumnIndex(ND_AccountData.FLD_MAXMESSAGES);
			MaxMessages = curs.getInt(ndx);
			
		}
		catch(Exception ex)
		{
		}
		
		try
		{
			ndx = curs.getColumnIndex(ND_AccountData.FLD_MAXDAYS);
			MaxDays = curs.getInt(ndx);
			
		}
		catch(Exception ex)
		{
		}
		
		try
		{
			ndx = curs.getColumnIndex(ND_AccountData.FLD_POLLINTERVAL);
			PollInterval = curs.getInt(ndx);
			
		}
		catch(Exception ex)
		{
		}
		
		try
		{
			ndx = curs.getColumnIndex(ND_AccountData.FLD_SUBSCRIPTIONID);
			SubscriptionID = curs.getString(ndx);
			
		}
		catch(Exception ex)
		{
		}
		
		try
		{
			ndx = curs.getColumnIndex(ND_AccountData.FLD_LASTWATERMARK);
			LastWaterMark = curs.getString(ndx);
			
		}
		catch(Exception ex)
		{
		}
		
		try
		{
			ndx = curs.getColumnIndex(ND_AccountData.FLD_SUBSCRIPTIONEXPIRATION);
			// A stored value of 86400000 becomes a Date one day after the epoch; the inverse of
			// the getTime call in saveRowContentMap.
			SubscriptionExpiration = new Date(curs.getLong(ndx));;
			
		}
		catch(Exception ex)
		{
		}
		
		
		
		
		try
		{
			ndx = curs.getColumnIndex(ND_AccountData.FLD_CURRENTOPENFOLDER);
			CurrentOpenFolder = curs.getString(ndx);
			
		}
		catch(Exception ex)
		{
		}
		
		try
		{
			ndx = curs.getColumnIndex(ND_AccountData.FLD_LICENSEKEY);
			LicenseKey = curs.getString(ndx);
			
		}
		catch(Exception ex)
		{
		}
		
		try
		{
			ndx = curs.getColumnIndex(ND_AccountData.FLD_INSTALLATIONDATE);
			// Same millisecond conversion as SubscriptionExpiration, so install time round-trips
			// to the millisecond.
			InstallationDate = new Date(curs.getLong(ndx));;
			
		}
		catch(Exception ex)
		{
		}
		
		try
		{
			ndx = curs.getColumnIndex(ND_AccountData.FLD_MESSAGESIGNATURE);
			MessageSignature = curs.getString(ndx);
			
		}
		catch(Exception ex)
		{
		}
		
		try
		{
			ndx = curs.getColumnIndex(ND_AccountData.FLD_OPTIONFLAGS);
			// Flag words are read as plain ints; this class gives no meaning to individual bits.
			OptionFlags = curs.getInt(ndx);
			
		}
		catch(Exception ex)
		{
		}
		
		try
		{
			ndx = curs.getColumnIndex(ND_AccountData.FLD_EMAILADDRESS);
			EmailAddress = curs.getString(ndx);
			
		}
		catch(Exception ex)
		{
		}
		
		try
		{
			ndx = curs.getColumnIndex(ND_AccountData.FLD_ISAFLAGS);
			ISAFlags = curs.getString(ndx);
			
		}
		catch(Exception ex)
		{
		}
		
		try
		{
			ndx = curs.getColumnIndex(ND_AccountData.FLD_AUTOSNOOZEMINS);
			AutoSnoozeMins = curs.getInt(ndx);
			
		}
		catch(Exception ex)
		{
		}
		
		try
		{
			ndx = curs.getColumnIndex(ND_AccountData.FLD_MAILNOTIFICATIONOPTIONS);
			MailNotificationOptions = curs.getInt(ndx);
			
		}
		catch(Exception ex)
		{
		}
		
		try
		{
			ndx = curs.getColumnIndex(ND_AccountData.FLD_EVENTNOTIFICATIONOPTIONS);
			EventNotificationOptions = curs.getInt(ndx);
			
		}
		catch(Exception ex)
		{
		}
		
		try
		{
			ndx = curs.getColumnIndex(ND_AccountData.FLD_EVENTNOTIFICATIONLEDCOLOR);
			EventNotificationLEDColor = curs.getInt(ndx);
			
		}
		catch(Exception ex)
		{
		}
		
		try
		{
			ndx = curs.getColumnIndex(ND_AccountData.FLD_EVENTNOTIFICATIONLEDONOFFTIMES);
			EventNotificationLEDOnOffTimes = curs.getInt(ndx);
			
		}
		catch(Exception ex)
		{
		}
		
		try
		{
			ndx = curs.getColumnIndex(ND_AccountData.FLD_MAILNOTIFICATIONLEDCOLOR);
			MailNotificationLEDColor = curs.getInt(ndx);
			
		}
		catch(Exception ex)
		{
		}
		
		try
		{
			ndx = curs.getColumnIndex(ND_AccountData.FLD_MAILNOTIFICATIONLEDONOFFTIMES);
			MailNotificationLEDOnOffTimes = curs.getInt(ndx);
			
		}
		catch(Exception ex)
		{
		}
		
		try
		{
			ndx = curs.getColumnIndex(ND_AccountData.FLD_EMAILNOTIFICATIONURL);
			EmailNotificationURL = curs.getString(ndx);
			
		}
		catch(Exception ex)
		{
		}
		
		try
		{
			ndx = curs.getColumnIndex(ND_AccountData.FLD_APPOINTMENTNOTIFICATIONURL);
			AppointmentNotificationURL = curs.getString(ndx);
			
		}
		catch(Exception ex)
		{
		}
		
		try
		{
			ndx = curs.getColumnIndex(ND_AccountData.FLD_LASTREFRESHTIME);
			// Same millisecond conversion as the other Date columns.
			LastRefreshTime = new Date(curs.getLong(ndx));
			
		}
		catch(Exception ex)
		{
		}
		
		try
		{
			ndx = curs.getColumnIndex(ND_AccountData.FLD_TEXTSIZE);
			TextSize = curs.getString(ndx);
			
		}
		catch(Exception ex)
		{
		}
		
		try
		{
			ndx = curs.getColumnIndex(ND_AccountData.FLD_FOLDERLANGUAGE);
			FolderLanguage = curs.getString(ndx);
			
		}
		catch(Exception ex)
		{
		}
		
		try
		{
			ndx = curs.getColumnIndex(ND_AccountData.FLD_LASTOPENCALENDARVIEW);
			LastOpenCalendarView = curs.getInt(ndx);
			
		}
		catch(Exception ex)
		{
		}
		
		try
		{
			ndx = curs.getColumnIndex(ND_AccountData.FLD_RUNTIMEFLAGS);
			// Last of the 41 columns, matching the final entry of columnNames and the script.
			RuntimeFlags = curs.getInt(ndx);
			
		}
		catch(Exception ex)
		{
		}
		
		
		// Always true, since every read failure is caught inside its own block above.
		return true;
		
	}
	

	/**
	 * Builds the column-to-value map for an insert or update, with one entry for every column
	 * except _id. The row to update is chosen elsewhere through getPrimaryKeyValues, so _id is
	 * left out here and cannot be changed by a save.
	 */
	@Override
	public ContentValues saveRowContentMap() {
		
		// Each String, byte array and Date field writes either its value or an explicit NULL, so
		// an update clears a column whose field is null instead of keeping its old value.
		ContentValues cv = new ContentValues();
		
		// Null check needed because ContentValues keys a null differently only through putNull;
		// both branches still set the key so the column is always part of the update.
		if(this.AccountID != null)
		{
			cv.put(ND_AccountData.FLD_ACCOUNTID, this.AccountID);			
		}
		else
		{
			cv.putNull(ND_AccountData.FLD_ACCOUNTID);
		}
		
		if(this.ServerName != null)
		{
			cv.put(ND_AccountData.FLD_SERVERNAME, this.ServerName);			
		}
		else
		{
			cv.putNull(ND_AccountData.FLD_SERVERNAME);
		}
		
		if(this.ServerType != null)
		{
			cv.put(ND_AccountData.FLD_SERVERTYPE, this.ServerType);			
		}
		else
		{
			cv.putNull(ND_AccountData.FLD_SERVERTYPE);
		}
		
		if(this.ServerClass != null)
		{
			cv.put(ND_AccountData.FLD_SERVERCLASS, this.ServerClass);			
		}
		else
		{
			cv.putNull(ND_AccountData.FLD_SERVERCLASS);
		}
		
		if(this.EWSPath != null)
		{
			cv.put(ND_AccountData.FLD_EWSPATH, this.EWSPath);			
		}
		else
		{
			cv.putNull(ND_AccountData.FLD_EWSPATH);
		}
		
		if(this.ASServerName != null)
		{
			cv.put(ND_AccountData.FLD_ASSERVERNAME, this.ASServerName);			
		}
		else
		{
			cv.putNull(ND_AccountData.FLD_ASSERVERNAME);
		}
		
		if(this.ASYNCPath != null)
		{
			cv.put(ND_AccountData.FLD_ASYNCPATH, this.ASYNCPath);			
		}
		else
		{
			cv.putNull(ND_AccountData.FLD_ASYNCPATH);
		}
		
		// The Boolean overload of put is used; SQLite stores it as 1 or 0, the form loadFromRow
		// expects.
		if(this.IsSSL == true)
		{
			cv.put(ND_AccountData.FLD_ISSSL, true);
		}
		else
		{
			cv.put(ND_AccountData.FLD_ISSSL, false);
		}
		
		if(this.UserID != null)
		{
			cv.put(ND_AccountData.FLD_USERID, this.UserID);			
		}
		else
		{
			cv.putNull(ND_AccountData.FLD_USERID);
		}
		
		if(this.SMTPAddress != null)
		{
			cv.put(ND_AccountData.FLD_SMTPADDRESS, this.SMTPAddress);			
		}
		else
		{
			cv.putNull(ND_AccountData.FLD_SMTPADDRESS);
		}
		
		if(this.Domain != null)
		{
			cv.put(ND_AccountData.FLD_DOMAIN, this.Domain);			
		}
		else
		{
			cv.putNull(ND_AccountData.FLD_DOMAIN);
		}
		
		// The whole byte array is written as the BLOB value.
		if(this.Password != null)
		{
			cv.put(ND_AccountData.FLD_PASSWORD, this.Password);			
		}
		else
		{
			cv.putNull(ND_AccountData.FLD_PASSWORD);
		}
		
		if(this.IsPollingEnabled == true)
		{
			cv.put(ND_AccountData.FLD_ISPOLLINGENABLED, true);
		}
		else
		{
			cv.put(ND_AccountData.FLD_ISPOLLINGENABLED, false);
		}
		
		
		// Int fields need no null check since they always hold a value.
		cv.put(ND_AccountData.FLD_MAXMESSAGES, this.MaxMessages);
		cv.put(ND_AccountData.FLD_MAXDAYS, this.MaxDays);
		cv.put(ND_AccountData.FLD_POLLINTERVAL, this.PollInterval);
		
		if(this.SubscriptionID != null)
		{
			cv.put(ND_AccountData.FLD_SUBSCRIPTIONID, this.SubscriptionID);			
		}
		else
		{
			cv.putNull(ND_AccountData.FLD_SUBSCRIPTIONID);
		}

		if(this.LastWaterMark != null)
		{
			cv.put(ND_AccountData.FLD_LASTWATERMARK, this.LastWaterMark);			
		}
		else
		{
			cv.putNull(ND_AccountData.FLD_LASTWATERMARK);
		}
		
		if(this.SubscriptionExpiration != null)
		{
			// getTime gives milliseconds since the epoch, the same long that loadFromRow passes to
			// new Date.
			cv.put(ND_AccountData.FLD_SUBSCRIPTIONEXPIRATION, this.SubscriptionExpiration.getTime());			
		}
		else
		{
			cv.putNull(ND_AccountData.FLD_SUBSCRIPTIONEXPIRATION);
		}
		
		if(this.CurrentOpenFolder != null)
		{
			cv.put(ND_AccountData.FLD_CURRENTOPENFOLDER, this.CurrentOpenFolder);			
		}
		else
		{
			cv.putNull(ND_AccountData.FLD_CURRENTOPENFOLDER);
		}

		if(this.LicenseKey != null)
		{
			cv.put(ND_AccountData.FLD_LICENSEKEY, this.LicenseKey);			
		}
		else
		{
			cv.putNull(ND_AccountData.FLD_LICENSEKEY);
		}
		
		if(this.InstallationDate != null)
		{
			cv.put(ND_AccountData.FLD_INSTALLATIONDATE, this.InstallationDate.getTime());			
		}
		else
		{
			cv.putNull(ND_AccountData.FLD_INSTALLATIONDATE);
		}
		
		if(this.MessageSignature != null)
		{
			cv.put(ND_AccountData.FLD_MESSAGESIGNATURE, this.MessageSignature);			
		}
		else
		{
			cv.putNull(ND_AccountData.FLD_MESSAGESIGNATURE);
		}
		
		// Written whatever its bits are, including 0.
		cv.put(ND_AccountData.FLD_OPTIONFLAGS, this.OptionFlags);
		
		if(this.EmailAddress != null)
		{
			cv.put(ND_AccountData.FLD_EMAILADDRESS, this.EmailAddress);			
		}
		else
		{
			cv.putNull(ND_AccountData.FLD_EMAILADDRESS);
		}
		
		if(this.ISAFlags != null)
		{
			cv.put(ND_AccountData.FLD_ISAFLAGS, this.ISAFlags);			
		}
		else
		{
			cv.putNull(ND_AccountData.FLD_ISAFLAGS);
		}
		
		
		// All of these notification settings are ints, so each is written directly, with 0 kept as
		// 0.
		cv.put(ND_AccountData.FLD_AUTOSNOOZEMINS, this.AutoSnoozeMins);
		cv.put(ND_AccountData.FLD_MAILNOTIFICATIONOPTIONS, this.MailNotificationOptions);
		cv.put(ND_AccountData.FLD_EVENTNOTIFICATIONOPTIONS, this.EventNotificationOptions);
		cv.put(ND_AccountData.FLD_EVENTNOTIFICATIONLEDCOLOR, this.EventNotificationLEDColor);
		cv.put(ND_AccountData.FLD_EVENTNOTIFICATIONLEDONOFFTIMES, this.EventNotificationLEDOnOffTimes);
		cv.put(ND_AccountData.FLD_MAILNOTIFICATIONLEDCOLOR, this.MailNotificationLEDColor);
		cv.put(ND_AccountData.FLD_MAILNOTIFICATIONLEDONOFFTIMES, this.MailNotificationLEDOnOffTimes);
		
		if(this.EmailNotificationURL != null)
		{
			cv.put(ND_AccountData.FLD_EMAILNOTIFICATIONURL, this.EmailNotificationURL);			
		}
		else
		{
			cv.putNull(ND_AccountData.FLD_EMAILNOTIFICATIONURL);
		}
		
		if(this.AppointmentNotificationURL != null)
		{
			cv.put(ND_AccountData.FLD_APPOINTMENTNOTIFICATIONURL, this.AppointmentNotificationURL);			
		}
		else
		{
			cv.putNull(ND_AccountData.FLD_APPOINTMENTNOTIFICATIONURL);
		}
		
		if(this.LastRefreshTime != null)
		{
			// Same millisecond form as the other Date columns, so a refresh time written here is
			// read back unchanged.
			cv.put(ND_AccountData.FLD_LASTREFRESHTIME, this.LastRefreshTime.getTime());			
		}
		else
		{
			cv.putNull(ND_AccountData.FLD_LASTREFRESHTIME);
		}
		
		
		if(this.TextSize != null)
		{
			cv.put(ND_AccountData.FLD_TEXTSIZE, this.TextSize);			
		}
		else
		{
			cv.putNull(ND_AccountData.FLD_TEXTSIZE);
		}
		
		if(this.FolderLanguage != null)
		{
			cv.put(ND_AccountData.FLD_FOLDERLANGUAGE, this.FolderLanguage);			
		}
		else
		{
			cv.putNull(ND_AccountData.FLD_FOLDERLANGUAGE);
		}
		
		// Calendar view and runtime flags are ints and always present in the map.
		cv.put(ND_AccountData.FLD_LASTOPENCALENDARVIEW, this.LastOpenCalendarView);
		cv.put(ND_AccountData.FLD_RUNTIMEFLAGS, this.RuntimeFlags);
		
		// The returned map holds 40 entries, one per column listed in columnNames except _id.
		return cv;
		
	}

}
