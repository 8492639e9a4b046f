/*
 * Maps one row of the ND_SecurityConfigData SQLite table to public fields and back, as a DBBase
 * subclass. The constructor sets the table name and column list, and getCreationScript gives the
 * matching CREATE TABLE statement. loadFromRow copies a cursor row into the fields,
 * saveRowContentMap turns the fields into a ContentValues map for writing, and getPrimaryKeyValues
 * identifies the row by its _id. The column name constants tie these paths together, so each
 * column must appear consistently in the constructor, the creation script, the load code and the
 * save code.
 */
package com.fennolix.data.dataobjects;

import android.content.ContentValues;
import android.database.Cursor;

import com.fennolix.libraries.data.DBBase;

import java.io.Serializable;
import java.util.Date;
import java.util.Hashtable;

/**
 * Each instance holds one row's values in public mutable fields, read and written directly by
 * callers. Strings stay strings, ints stay ints, booleans are stored as 0 or 1, and Date values
 * are stored as millisecond longs in INTEGER columns. Serializable lets a whole row object be
 * passed where Java serialization is used; serialVersionUID is fixed, so changing the field set
 * changes what older serialized forms can be read back into.
 */
public class ND_SecurityConfigData extends DBBase implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Column name constants, one per field, each holding the field's own name. They are the only
	 * link between the field assignments, the schema text and the ContentValues keys. Renaming a
	 * constant's value renames the column everywhere in this class but not in a table that already
	 * exists.
	 */
	public static final String FLD_SMSWIPEOUTCODE = "SMSWipeoutCode";
	public static final String FLD_LASTPINCHANGETIME = "LastPinChangeTime";
	public static final String FLD_FAILEDLOGINATTEMPTCOUNT = "FailedLoginAttemptCount";
	public static final String FLD_PINHISTORY = "PinHistory";
	public static final String FLD_PINIFREQUIRED = "PINIfRequired";
	public static final String FLD_APPROVEDAPPLICATIONLIST = "ApprovedApplicationList";
	public static final String FLD_UNAPPROVEDINROMAPPLICATIONLIST = "UnapprovedInROMApplicationList";
	public static final String FLD_ALLOWINTERNETSHARING = "AllowInternetSharing";
	public static final String FLD_ALLOWREMOTEDESKTOP = "AllowRemoteDesktop";
	public static final String FLD_ALLOWCONSUMEREMAIL = "AllowConsumerEmail";
	public static final String FLD_ALLOWBROWSER = "AllowBrowser";
	public static final String FLD_ALLOWSMIMESOFTCERTS = "AllowSMIMESoftCerts";
	public static final String FLD_ALLOWSMIMEENCRYPTIONALGORITHMNEGOTIATION = "AllowSMIMEEncryptionAlgorithmNegotiation";
	public static final String FLD_REQUIREENCRYPTIONSMIMEALGORITHM = "RequireEncryptionSMIMEAlgorithm";
	public static final String FLD_REQUIRESIGNEDSMIMEALGORITHM = "RequireSignedSMIMEAlgorithm";
	public static final String FLD_REQUIREENCRYPTEDSMIMEMESSAGES = "RequireEncryptedSMIMEMessages";
	public static final String FLD_REQUIRESIGNEDSMIMEMESSAGES = "RequireSignedSMIMEMessages";
	public static final String FLD_MAXEMAILHTMLBODYTRUNCATIONSIZE = "MaxEmailHTMLBodyTruncationSize";
	public static final String FLD_MAXEMAILBODYTRUNCATIONSIZE = "MaxEmailBodyTruncationSize";
	public static final String FLD_MAXEMAILAGEFILTER = "MaxEmailAgeFilter";
	public static final String FLD_ALLOWHTMLEMAIL = "AllowHTMLEmail";
	public static final String FLD_MAXCALENDARAGEFILTER = "MaxCalendarAgeFilter";
	public static final String FLD_ALLOWDESKTOPSYNC = "AllowDesktopSync";
	public static final String FLD_REQUIREMANUALSYNCWHENROAMING = "RequireManualSyncWhenRoaming";
	public static final String FLD_ALLOWIRDA = "AllowIrDA";
	public static final String FLD_ALLOWBLUETOOTH = "AllowBluetooth";
	public static final String FLD_ALLOWPOPIMAPEMAIL = "AllowPOPIMAPEmail";
	public static final String FLD_ALLOWTEXTMESSAGING = "AllowTextMessaging";
	public static final String FLD_ALLOWWIFI = "AllowWiFi";
	public static final String FLD_MINDEVICEPASSWORDCOMPLEXCHARACTERS = "MinDevicePasswordComplexCharacters";
	public static final String FLD_ALLOWUNSIGNEDINSTALLATIONPACKAGES = "AllowUnsignedInstallationPackages";
	public static final String FLD_ALLOWUNSIGNEDAPPLICATIONS = "AllowUnsignedApplications";
	public static final String FLD_REQUIREDEVICEENCRYPTION = "RequireDeviceEncryption";
	public static final String FLD_REQUIRESTORAGECARDENCRYPTION = "RequireStorageCardEncryption";
	public static final String FLD_ALLOWCAMERA = "AllowCamera";
	public static final String FLD_ALLOWSTORAGECARD = "AllowStorageCard";
	public static final String FLD_DEVICEPASSWORDHISTORY = "DevicePasswordHistory";
	public static final String FLD_DEVICEPASSWORDEXPIRATION = "DevicePasswordExpiration";
	public static final String FLD_ALLOWSIMPLEDEVICEPASSWORD = "AllowSimpleDevicePassword";
	public static final String FLD_MAXATTACHMENTSIZE = "MaxAttachmentSize";
	public static final String FLD_MAXDEVICEPASSWORDFAILEDATTEMPTS = "MaxDevicePasswordFailedAttempts";
	public static final String FLD_MAXINACTIVITYTIMEDEVICELOCK = "MaxInactivityTimeDeviceLock";
	public static final String FLD_MINDEVICEPASSWORDLENGTH = "MinDevicePasswordLength";
	public static final String FLD_ATTACHMENTSENABLED = "AttachmentsEnabled";
	public static final String FLD_DEVICEENCRYPTIONENABLED = "DeviceEncryptionEnabled";
	public static final String FLD_PASSWORDRECOVERYENABLED = "PasswordRecoveryEnabled";
	public static final String FLD_ALPHANUMERICDEVICEPASSWORDREQUIRED = "AlphaNumericDevicePasswordRequired";
	public static final String FLD_DEVICEPASSWORDENABLED = "DevicePasswordEnabled";
	public static final String FLD_ASVERSIONS = "ASVersions";
	public static final String FLD_LASTPINPROMPTTIME = "LastPINPromptTime";
	public static final String FLD_FOLDERSYNCKEY = "FolderSyncKey";
	public static final String FLD_LASTPOLICYGET = "LastPolicyGet";
	public static final String FLD_POLICYKEY = "PolicyKey";
	public static final String FLD_POLICYSTATUS = "PolicyStatus";
	public static final String FLD_ACTIVESYNCSTATUS = "ActiveSyncStatus";
	public static final String FLD_DOMAIN = "Domain";
	public static final String FLD_USERID = "UserID";
	public static final String FLD_SERVERNAME = "ServerName";
	public static final String FLD_DEVICEID = "DeviceID";
	public static final String FLD_ACCOUNTID = "AccountID";
	/**
	 * The primary key column; it is the only column missing from saveRowContentMap.
	 */
	public static final String FLD__ID = "_id";

	/**
	 * Row key loaded from the INTEGER PRIMARY KEY column and reported by getPrimaryKeyValues. It
	 * is never written by saveRowContentMap, so on insert SQLite picks the value itself. A fresh
	 * object keeps the default 0 until a row is loaded.
	 */
	public int _id;
	public String AccountID;
	public String DeviceID;   
	public String ServerName;
	public String UserID;
	public String Domain;
	/**
	 * Plain int columns are copied without range checks in both directions.
	 */
	public int ActiveSyncStatus;
	public int PolicyStatus;
	public String PolicyKey;
	/**
	 * Nullable timestamp. A null Date is saved as a NULL column and loads back as null, while a
	 * set Date round-trips by its millisecond value.
	 */
	public Date LastPolicyGet;
	public String FolderSyncKey;
	public Date LastPINPromptTime;
	public String ASVersions;
	/**
	 * Boolean columns from here on are written through ContentValues as 1 or 0 and read back as
	 * true only when the stored integer is exactly 1.
	 */
	public boolean DevicePasswordEnabled;
	public boolean AlphaNumericDevicePasswordRequired;
	public boolean PasswordRecoveryEnabled;
	public boolean DeviceEncryptionEnabled;
	public boolean AttachmentsEnabled;
	public int MinDevicePasswordLength;
	public int MaxInactivityTimeDeviceLock;
	public int MaxDevicePasswordFailedAttempts;
	public int MaxAttachmentSize;
	public boolean AllowSimpleDevicePassword;
	public boolean DevicePasswordExpiration;
	public boolean DevicePasswordHistory;
	public boolean AllowStorageCard;
	public boolean AllowCamera;
	public boolean RequireStorageCardEncryption;
	public boolean RequireDeviceEncryption;
	public boolean AllowUnsignedApplications;
	public boolean AllowUnsignedInstallationPackages;
	public int MinDevicePasswordComplexCharacters;
	public boolean AllowWiFi;
	public boolean AllowTextMessaging;
	public boolean AllowPOPIMAPEmail;
	public boolean AllowBluetooth;
	public boolean AllowIrDA;
	public boolean RequireManualSyncWhenRoaming;
	public boolean AllowDesktopSync;
	public int MaxCalendarAgeFilter;
	public boolean AllowHTMLEmail;
	public int MaxEmailAgeFilter;
	public int MaxEmailBodyTruncationSize;
	public int MaxEmailHTMLBodyTruncationSize;
	public boolean RequireSignedSMIMEMessages;
	public boolean RequireEncryptedSMIMEMessages;
	public boolean RequireSignedSMIMEAlgorithm;
	public boolean RequireEncryptionSMIMEAlgorithm;
	public boolean AllowSMIMEEncryptionAlgorithmNegotiation;
	public boolean AllowSMIMESoftCerts;
	public boolean AllowBrowser;
	public boolean AllowConsumerEmail;
	public boolean AllowRemoteDesktop;
	public boolean AllowInternetSharing;
	/**
	 * Text fields whose contents are stored and loaded as opaque strings; this class does not
	 * parse or check them.
	 */
	public String UnapprovedInROMApplicationList;
	public String ApprovedApplicationList;
	public String PINIfRequired;
	public String PinHistory;
	/**
	 * Stored as a plain INTEGER. Nothing in this class increments or resets it; callers set the
	 * value before saving.
	 */
	public int FailedLoginAttemptCount;
	public Date LastPinChangeTime;
	public String SMSWipeoutCode;
	
	
	/**
	 * Returns a blank instance of this concrete type with the table name and columns already set
	 * by the constructor. Code that only holds a DBBase reference can use it to obtain another row
	 * object of the same kind.
	 */
	@Override
	public DBBase newInstance() {
		return new ND_SecurityConfigData();
	}

	/**
	 * Sets the inherited tableName and columnNames. The array lists the same columns in the same
	 * order as getCreationScript, with _id first. When a column is added, it must go into this
	 * array as well as into the schema, loadFromRow and saveRowContentMap.
	 */
	public ND_SecurityConfigData() {
		this.tableName = "ND_SecurityConfigData";
		this.columnNames = new String[] {
				FLD__ID,
				FLD_ACCOUNTID,
				FLD_DEVICEID,
				FLD_SERVERNAME,
				FLD_USERID,
				FLD_DOMAIN,
				FLD_ACTIVESYNCSTATUS,
				FLD_POLICYSTATUS,
				FLD_POLICYKEY,
				FLD_LASTPOLICYGET,
				FLD_FOLDERSYNCKEY,
				FLD_LASTPINPROMPTTIME,
				FLD_ASVERSIONS,
				FLD_DEVICEPASSWORDENABLED,
				FLD_ALPHANUMERICDEVICEPASSWORDREQUIRED,
				FLD_PASSWORDRECOVERYENABLED,
				FLD_DEVICEENCRYPTIONENABLED,
				FLD_ATTACHMENTSENABLED,
				FLD_MINDEVICEPASSWORDLENGTH,
				FLD_MAXINACTIVITYTIMEDEVICELOCK,
				FLD_MAXDEVICEPASSWORDFAILEDATTEMPTS,
				FLD_MAXATTACHMENTSIZE,
				FLD_ALLOWSIMPLEDEVICEPASSWORD,
				FLD_DEVICEPASSWORDEXPIRATION,
				FLD_DEVICEPASSWORDHISTORY,
				FLD_ALLOWSTORAGECARD,
				FLD_ALLOWCAMERA,
				FLD_REQUIRESTORAGECARDENCRYPTION,
				FLD_REQUIREDEVICEENCRYPTION,
				FLD_ALLOWUNSIGNEDAPPLICATIONS,
				FLD_ALLOWUNSIGNEDINSTALLATIONPACKAGES,
				FLD_MINDEVICEPASSWORDCOMPLEXCHARACTERS,
				FLD_ALLOWWIFI,
				FLD_ALLOWTEXTMESSAGING,
				FLD_ALLOWPOPIMAPEMAIL,
				FLD_ALLOWBLUETOOTH,
				FLD_ALLOWIRDA,
				FLD_REQUIREMANUALSYNCWHENROAMING,
				FLD_ALLOWDESKTOPSYNC,
				FLD_MAXCALENDARAGEFILTER,
				FLD_ALLOWHTMLEMAIL,
				FLD_MAXEMAILAGEFILTER,
				FLD_MAXEMAILBODYTRUNCATIONSIZE,
				FLD_MAXEMAILHTMLBODYTRUNCATIONSIZE,
				FLD_REQUIRESIGNEDSMIMEMESSAGES,
				FLD_REQUIREENCRYPTEDSMIMEMESSAGES,
				FLD_REQUIRESIGNEDSMIMEALGORITHM,
				FLD_REQUIREENCRYPTIONSMIMEALGORITHM,
				FLD_ALLOWSMIMEENCRYPTIONALGORITHMNEGOTIATION,
				FLD_ALLOWSMIMESOFTCERTS,
				FLD_ALLOWBROWSER,
				FLD_ALLOWCONSUMEREMAIL,
				FLD_ALLOWREMOTEDESKTOP,
				FLD_ALLOWINTERNETSHARING,
				FLD_UNAPPROVEDINROMAPPLICATIONLIST,
				FLD_APPROVEDAPPLICATIONLIST,
				FLD_PINIFREQUIRED,
				FLD_PINHISTORY,
				FLD_FAILEDLOGINATTEMPTCOUNT,
				FLD_LASTPINCHANGETIME,
				FLD_SMSWIPEOUTCODE};
	}
	/**
	 * Builds the schema text by concatenation. The table name is repeated here as a literal
	 * instead of being read from tableName, so the two must be kept equal by hand. No column has
	 * NOT NULL or a default, so any column other than the key may hold NULL. The output begins
	 * "CREATE TABLE ND_SecurityConfigData (_id INTEGER PRIMARY KEY,AccountID TEXT," and ends with
	 * "SMSWipeoutCode TEXT);". Only the last column lacks a trailing comma, so a new last column
	 * must move that comma.
	 */
	public static String getCreationScript() {
		return "CREATE TABLE " + "ND_SecurityConfigData" + " ("
				+ FLD__ID + " INTEGER PRIMARY KEY,"
				+ FLD_ACCOUNTID + " TEXT,"
				+ FLD_DEVICEID + " TEXT,"
				+ FLD_SERVERNAME + " TEXT,"
				+ FLD_USERID + " TEXT,"
				+ FLD_DOMAIN + " TEXT,"
				+ FLD_ACTIVESYNCSTATUS + " INTEGER,"
				+ FLD_POLICYSTATUS + " INTEGER,"
				+ FLD_POLICYKEY + " TEXT,"
				+ FLD_LASTPOLICYGET + " INTEGER,"
				+ FLD_FOLDERSYNCKEY + " TEXT,"
				+ FLD_LASTPINPROMPTTIME + " INTEGER,"
				+ FLD_ASVERSIONS + " TEXT,"
				+ FLD_DEVICEPASSWORDENABLED + " INTEGER,"
				+ FLD_ALPHANUMERICDEVICEPASSWORDREQUIRED + " INTEGER,"
				+ FLD_PASSWORDRECOVERYENABLED + " INTEGER,"
				+ FLD_DEVICEENCRYPTIONENABLED + " INTEGER,"
				+ FLD_ATTACHMENTSENABLED + " INTEGER,"
				+ FLD_MINDEVICEPASSWORDLENGTH + " INTEGER,"
				+ FLD_MAXINACTIVITYTIMEDEVICELOCK + " INTEGER,"
				+ FLD_MAXDEVICEPASSWORDFAILEDATTEMPTS + " INTEGER,"
				+ FLD_MAXATTACHMENTSIZE + " INTEGER,"
				+ FLD_ALLOWSIMPLEDEVICEPASSWORD + " INTEGER,"
				+ FLD_DEVICEPASSWORDEXPIRATION + " INTEGER,"
				+ FLD_DEVICEPASSWORDHISTORY + " INTEGER,"
				+ FLD_ALLOWSTORAGECARD + " INTEGER,"
				+ FLD_ALLOWCAMERA + " INTEGER,"
				+ FLD_REQUIRESTORAGECARDENCRYPTION + " INTEGER,"
				+ FLD_REQUIREDEVICEENCRYPTION + " INTEGER,"
				+ FLD_ALLOWUNSIGNEDAPPLICATIONS + " INTEGER,"
				+ FLD_ALLOWUNSIGNEDINSTALLATIONPACKAGES + " INTEGER,"
				+ FLD_MINDEVICEPASSWORDCOMPLEXCHARACTERS + " INTEGER,"
				+ FLD_ALLOWWIFI + " INTEGER,"
				+ FLD_ALLOWTEXTMESSAGING + " INTEGER,"
				+ FLD_ALLOWPOPIMAPEMAIL + " INTEGER,"
				+ FLD_ALLOWBLUETOOTH + " INTEGER,"
				+ FLD_ALLOWIRDA + " INTEGER,"
				+ FLD_REQUIREMANUALSYNCWHENROAMING + " INTEGER,"
				+ FLD_ALLOWDESKTOPSYNC + " INTEGER,"
				+ FLD_MAXCALENDARAGEFILTER + " INTEGER,"
				+ FLD_ALLOWHTMLEMAIL + " INTEGER,"
				+ FLD_MAXEMAILAGEFILTER + " INTEGER,"
				+ FLD_MAXEMAILBODYTRUNCATIONSIZE + " INTEGER,"
				+ FLD_MAXEMAILHTMLBODYTRUNCATIONSIZE + " INTEGER,"
				+ FLD_REQUIRESIGNEDSMIMEMESSAGES + " INTEGER,"
				+ FLD_REQUIREENCRYPTEDSMIMEMESSAGES + " INTEGER,"
				+ FLD_REQUIRESIGNEDSMIMEALGORITHM + " INTEGER,"
				+ FLD_REQUIREENCRYPTIONSMIMEALGORITHM + " INTEGER,"
				+ FLD_ALLOWSMIMEENCRYPTIONALGORITHMNEGOTIATION + " INTEGER,"
				+ FLD_ALLOWSMIMESOFTCERTS + " INTEGER,"
				+ FLD_ALLOWBROWSER + " INTEGER,"
				+ FLD_ALLOWCONSUMEREMAIL + " INTEGER,"
				+ FLD_ALLOWREMOTEDESKTOP + " INTEGER,"
				+ FLD_ALLOWINTERNETSHARING + " INTEGER,"
				+ FLD_UNAPPROVEDINROMAPPLICATIONLIST + " TEXT,"
				+ FLD_APPROVEDAPPLICATIONLIST + " TEXT,"
				+ FLD_PINIFREQUIRED + " TEXT,"
				+ FLD_PINHISTORY + " TEXT,"
				+ FLD_FAILEDLOGINATTEMPTCOUNT + " INTEGER,"
				+ FLD_LASTPINCHANGETIME + " INTEGER,"
				+ FLD_SMSWIPEOUTCODE + " TEXT"
				+ ")" + ";";
	}


	/**
	 * Uses only AccountID as the display text. String.format with %s turns a null AccountID into
	 * the text "null" rather than throwing.
	 */
	@Override
	public String toString() {
		return String.format("%s", AccountID);
	}

	/**
	 * Copies the cursor's current row into the fields; the caller must already have moved the
	 * cursor onto a row. Each column is read in its own try block, so an exception from one
	 * column, such as one missing from the query, is swallowed. That field then keeps whatever
	 * value it had before, and the remaining columns still load. Because of this, a partial
	 * projection leaves the unselected fields unchanged rather than reset.
	 */
	@Override
	public boolean loadFromRow(Cursor curs) {
		// Reused index slot; each statement looks up its own column by name, so the query's column
		// order does not matter.
		int ndx = 0;

		// Key column; when absent from the cursor, the field keeps its previous value (0 on a new
		// object).
		try { ndx = curs.getColumnIndex(FLD__ID); _id = curs.getInt(ndx); } catch (Exception e) {  }
		// String columns are read with getString, so a NULL column yields a null field and the
		// save path writes it back as NULL.
		try { ndx = curs.getColumnIndex(FLD_ACCOUNTID); AccountID = curs.getString(ndx); } catch (Exception e) {  }
		try { ndx = curs.getColumnIndex(FLD_DEVICEID); DeviceID = curs.getString(ndx); } catch (Exception e) {  }
		try { ndx = curs.getColumnIndex(FLD_SERVERNAME); ServerName = curs.getString(ndx); } catch (Exception e) {  }
		try { ndx = curs.getColumnIndex(FLD_USERID); UserID = curs.getString(ndx); } catch (Exception e) {  }
		try { ndx = curs.getColumnIndex(FLD_DOMAIN); Domain = curs.getString(ndx); } catch (Exception e) {  }
		// Integer codes are read raw; no mapping or validation happens here.
		try { ndx = curs.getColumnIndex(FLD_ACTIVESYNCSTATUS); ActiveSyncStatus = curs.getInt(ndx); } catch (Exception e) {  }
		try { ndx = curs.getColumnIndex(FLD_POLICYSTATUS); PolicyStatus = curs.getInt(ndx); } catch (Exception e) {  }
		try { ndx = curs.getColumnIndex(FLD_POLICYKEY); PolicyKey = curs.getString(ndx); } catch (Exception e) {  }
		// The stored long goes straight into new Date. A NULL column, meaning a time saved as
		// null, loads back as null.
		try { ndx = curs.getColumnIndex(FLD_LASTPOLICYGET); LastPolicyGet = curs.isNull(ndx) ? null : new Date(curs.getLong(ndx)); } catch (Exception e) {  }
		try { ndx = curs.getColumnIndex(FLD_FOLDERSYNCKEY); FolderSyncKey = curs.getString(ndx); } catch (Exception e) {  }
		// Same null check as LastPolicyGet: isNull is tested first so that a NULL column yields
		// null instead of a Date at epoch zero.
		try { ndx = curs.getColumnIndex(FLD_LASTPINPROMPTTIME); LastPINPromptTime = curs.isNull(ndx) ? null : new Date(curs.getLong(ndx)); } catch (Exception e) {  }
		try { ndx = curs.getColumnIndex(FLD_ASVERSIONS); ASVersions = curs.getString(ndx); } catch (Exception e) {  }
		// Booleans are decoded as "stored value equals 1". A stored 1 gives true, while 0, 2 or -1
		// all give false, so any other nonzero value written by other code reads back as false.
		try { ndx = curs.getColumnIndex(FLD_DEVICEPASSWORDENABLED); DevicePasswordEnabled = curs.getInt(ndx) == 1; } catch (Exception e) {  }
		try { ndx = curs.getColumnIndex(FLD_ALPHANUMERICDEVICEPASSWORDREQUIRED); AlphaNumericDevicePasswordRequired = curs.getInt(ndx) == 1; } catch (Exception e) {  }
		try { ndx = curs.getColumnIndex(FLD_PASSWORDRECOVERYENABLED); PasswordRecoveryEnabled = curs.getInt(ndx) == 1; } catch (Exception e) {  }
		try { ndx = curs.getColumnIndex(FLD_DEVICEENCRYPTIONENABLED); DeviceEncryptionEnabled = curs.getInt(ndx) == 1; } catch (Exception e) {  }
		try { ndx = curs.getColumnIndex(FLD_ATTACHMENTSENABLED); AttachmentsEnabled = curs.getInt(ndx) == 1; } catch (Exception e) {  }
		// Numeric limits load as stored. A value saved as 0 comes back as 0, and this class does
		// not interpret it.
		try { ndx = curs.getColumnIndex(FLD_MINDEVICEPASSWORDLENGTH); MinDevicePasswordLength = curs.getInt(ndx); } catch (Exception e) {  }
		try { ndx = curs.getColumnIndex(FLD_MAXINACTIVITYTIMEDEVICELOCK); MaxInactivityTimeDeviceLock = curs.getInt(ndx); } catch (Exception e) {  }
		try { ndx = curs.getColumnIndex(FLD_MAXDEVICEPASSWORDFAILEDATTEMPTS); MaxDevicePasswordFailedAttempts = curs.getInt(ndx); } catch (Exception e) {  }
		try { ndx = curs.getColumnIndex(FLD_MAXATTACHMENTSIZE); MaxAttachmentSize = curs.getInt(ndx); } catch (Exception e) {  }
		try { ndx = curs.getColumnIndex(FLD_ALLOWSIMPLEDEVICEPASSWORD); AllowSimpleDevicePassword = curs.getInt(ndx) == 1; } catch (Exception e) {  }
		try { ndx = curs.getColumnIndex(FLD_DEVICEPASSWORDEXPIRATION); DevicePasswordExpiration = curs.getInt(ndx) == 1; } catch (Exception e) {  }
		try { ndx = curs.getColumnIndex(FLD_DEVICEPASSWORDHISTORY); DevicePasswordHistory = curs.getInt(ndx) == 1; } catch (Exception e) {  }
		try { ndx = curs.getColumnIndex(FLD_ALLOWSTORAGECARD); AllowStorageCard = curs.getInt(ndx) == 1; } catch (Exception e) {  }
		try { ndx = curs.getColumnIndex(FLD_ALLOWCAMERA); AllowCamera = curs.getInt(ndx) == 1; } catch (Exception e) {  }
		try { ndx = curs.getColumnIndex(FLD_REQUIRESTORAGECARDENCRYPTION); RequireStorageCardEncryption = curs.getInt(ndx) == 1; } catch (Exception e) {  }
		try { ndx = curs.getColumnIndex(FLD_REQUIREDEVICEENCRYPTION); RequireDeviceEncryption = curs.getInt(ndx) == 1; } catch (Exception e) {  }
		try { ndx = curs.getColumnIndex(FLD_ALLOWUNSIGNEDAPPLICATIONS); AllowUnsignedApplications = curs.getInt(ndx) == 1; } catch (Exception e) {  }
		try { ndx = curs.getColumnIndex(FLD_ALLOWUNSIGNEDINSTALLATIONPACKAGES); AllowUnsignedInstallationPackages = curs.getInt(ndx) == 1; } catch (Exception e) {  }
		// This one is an int, not a boolean, despite sitting among the boolean columns; it is read
		// with getInt and no comparison.
		try { ndx = curs.getColumnIndex(FLD_MINDEVICEPASSWORDCOMPLEXCHARACTERS); MinDevicePasswordComplexCharacters = curs.getInt(ndx); } catch (Exception e) {  }
		try { ndx = curs.getColumnIndex(FLD_ALLOWWIFI); AllowWiFi = curs.getInt(ndx) == 1; } catch (Exception e) {  }
		try { ndx = curs.getColumnIndex(FLD_ALLOWTEXTMESSAGING); AllowTextMessaging = curs.getInt(ndx) == 1; } catch (Exception e) {  }
		try { ndx = curs.getColumnIndex(FLD_ALLOWPOPIMAPEMAIL); AllowPOPIMAPEmail = curs.getInt(ndx) == 1; } catch (Exception e) {  }
		try { ndx = curs.getColumnIndex(FLD_ALLOWBLUETOOTH); AllowBluetooth = curs.getInt(ndx) == 1; } catch (Exception e) {  }
		try { ndx = curs.getColumnIndex(FLD_ALLOWIRDA); AllowIrDA = curs.getInt(ndx) == 1; } catch (Exception e) {  }
		try { ndx = curs.getColumnIndex(FLD_REQUIREMANUALSYNCWHENROAMING); RequireManualSyncWhenRoaming = curs.getInt(ndx) == 1; } catch (Exception e) {  }
		try { ndx = curs.getColumnIndex(FLD_ALLOWDESKTOPSYNC); AllowDesktopSync = curs.getInt(ndx) == 1; } catch (Exception e) {  }
		try { ndx = curs.getColumnIndex(FLD_MAXCALENDARAGEFILTER); MaxCalendarAgeFilter = curs.getInt(ndx); } catch (Exception e) {  }
		try { ndx = curs.getColumnIndex(FLD_ALLOWHTMLEMAIL); AllowHTMLEmail = curs.getInt(ndx) == 1; } catch (Exception e) {  }
		try { ndx = curs.getColumnIndex(FLD_MAXEMAILAGEFILTER); MaxEmailAgeFilter = curs.getInt(ndx); } catch (Exception e) {  }
		try { ndx = curs.getColumnIndex(FLD_MAXEMAILBODYTRUNCATIONSIZE); MaxEmailBodyTruncationSize = curs.getInt(ndx); } catch (Exception e) {  }
		try { ndx = curs.getColumnIndex(FLD_MAXEMAILHTMLBODYTRUNCATIONSIZE); MaxEmailHTMLBodyTruncationSize = curs.getInt(ndx); } catch (Exception e) {  }
		try { ndx = curs.getColumnIndex(FLD_REQUIRESIGNEDSMIMEMESSAGES); RequireSignedSMIMEMessages = curs.getInt(ndx) == 1; } catch (Exception e) {  }
		try { ndx = curs.getColumnIndex(FLD_REQUIREENCRYPTEDSMIMEMESSAGES); RequireEncryptedSMIMEMessages = curs.getInt(ndx) == 1; } catch (Exception e) {  }
		try { ndx = curs.getColumnIndex(FLD_REQUIRESIGNEDSMIMEALGORITHM); RequireSignedSMIMEAlgorithm = curs.getInt(ndx) == 1; } catch (Exception e) {  }
		try { ndx = curs.getColumnIndex(FLD_REQUIREENCRYPTIONSMIMEALGORITHM); RequireEncryptionSMIMEAlgorithm = curs.getInt(ndx) == 1; } catch (Exception e) {  }
		try { ndx = curs.getColumnIndex(FLD_ALLOWSMIMEENCRYPTIONALGORITHMNEGOTIATION); AllowSMIMEEncryptionAlgorithmNegotiation = curs.getInt(ndx) == 1; } catch (Exception e) {  }
		try { ndx = curs.getColumnIndex(FLD_ALLOWSMIMESOFTCERTS); AllowSMIMESoftCerts = curs.getInt(ndx) == 1; } catch (Exception e) {  }
		try { ndx = curs.getColumnIndex(FLD_ALLOWBROWSER); AllowBrowser = curs.getInt(ndx) == 1; } catch (Exception e) {  }
		try { ndx = curs.getColumnIndex(FLD_ALLOWCONSUMEREMAIL); AllowConsumerEmail = curs.getInt(ndx) == 1; } catch (Exception e) {  }
		try { ndx = curs.getColumnIndex(FLD_ALLOWREMOTEDESKTOP); AllowRemoteDesktop = curs.getInt(ndx) == 1; } catch (Exception e) {  }
		try { ndx = curs.getColumnIndex(FLD_ALLOWINTERNETSHARING); AllowInternetSharing = curs.getInt(ndx) == 1; } catch (Exception e) {  }
		// The two application list columns and the two PIN-related text columns load as raw
		// strings, null when the column is NULL.
		try { ndx = curs.getColumnIndex(FLD_UNAPPROVEDINROMAPPLICATIONLIST); UnapprovedInROMApplicationList = curs.getString(ndx); } catch (Exception e) {  }
		try { ndx = curs.getColumnIndex(FLD_APPROVEDAPPLICATIONLIST); ApprovedApplicationList = curs.getString(ndx); } catch (Exception e) {  }
		try { ndx = curs.getColumnIndex(FLD_PINIFREQUIRED); PINIfRequired = curs.getString(ndx); } catch (Exception e) {  }
		try { ndx = curs.getColumnIndex(FLD_PINHISTORY); PinHistory = curs.getString(ndx); } catch (Exception e) {  }
		// Counter column; it loads with getInt like the other numeric limits.
		try { ndx = curs.getColumnIndex(FLD_FAILEDLOGINATTEMPTCOUNT); FailedLoginAttemptCount = curs.getInt(ndx); } catch (Exception e) {  }
		// The third nullable timestamp, decoded with the same isNull check as the other Date
		// fields.
		try { ndx = curs.getColumnIndex(FLD_LASTPINCHANGETIME); LastPinChangeTime = curs.isNull(ndx) ? null : new Date(curs.getLong(ndx)); } catch (Exception e) {  }
		// Last column of the schema; it loads the same way as the other text columns.
		try { ndx= curs.getColumnIndex(FLD_SMSWIPEOUTCODE); SMSWipeoutCode = curs.getString(ndx);} catch (Exception e) {  }

		

		// Always reports success. Column failures are swallowed above, so true does not mean that
		// every field was loaded.
		return true;
	}

	/**
	 * Builds the write map for every column except _id. Nullable reference fields are put as
	 * explicit NULLs instead of being left out, so an update through this map clears a column
	 * whose field is now null rather than leaving the old value in place. Primitive fields are
	 * always present. The map is newly built on each call, and later changes to the fields do not
	 * affect a map already returned.
	 */
	@Override
	public ContentValues saveRowContentMap() {
		ContentValues cv = new ContentValues();

		// Null check pattern for each String column: put the value when set, otherwise an explicit
		// NULL.
		if (AccountID != null)
			cv.put(FLD_ACCOUNTID, AccountID);
		else
			cv.putNull(FLD_ACCOUNTID);
		if (DeviceID != null)
			cv.put(FLD_DEVICEID, DeviceID);
		else
			cv.putNull(FLD_DEVICEID);
		if (ServerName != null)
			cv.put(FLD_SERVERNAME, ServerName);
		else
			cv.putNull(FLD_SERVERNAME);
		if (UserID != null)
			cv.put(FLD_USERID, UserID);
		else
			cv.putNull(FLD_USERID);
		if (Domain != null)
			cv.put(FLD_DOMAIN, Domain);
		else
			cv.putNull(FLD_DOMAIN);
		// Primitive ints cannot be null, so they are put without a check. An unset field writes 0.
		cv.put(FLD_ACTIVESYNCSTATUS, ActiveSyncStatus);
		cv.put(FLD_POLICYSTATUS, PolicyStatus);
		if (PolicyKey != null)
			cv.put(FLD_POLICYKEY, PolicyKey);
		else
			cv.putNull(FLD_POLICYKEY);
		// Dates are stored as getTime milliseconds. For example, new Date(1000) is written as 1000
		// and loadFromRow rebuilds it as new Date(1000), so the two sides must keep using the same
		// unit.
		if (LastPolicyGet != null)
			cv.put(FLD_LASTPOLICYGET, LastPolicyGet.getTime());
		else
			cv.putNull(FLD_LASTPOLICYGET);
		if (FolderSyncKey != null)
			cv.put(FLD_FOLDERSYNCKEY, FolderSyncKey);
		else
			cv.putNull(FLD_FOLDERSYNCKEY);
		if (LastPINPromptTime != null)
			cv.put(FLD_LASTPINPROMPTTIME, LastPINPromptTime.getTime());
		else
			cv.putNull(FLD_LASTPINPROMPTTIME);
		if (ASVersions != null)
			cv.put(FLD_ASVERSIONS, ASVersions);
		else
			cv.putNull(FLD_ASVERSIONS);
		// Boolean objects in ContentValues are bound to SQLite as 1 for true and 0 for false,
		// which matches the "equals 1" test in loadFromRow and makes the pair round-trip.
		cv.put(FLD_DEVICEPASSWORDENABLED, DevicePasswordEnabled);
		cv.put(FLD_ALPHANUMERICDEVICEPASSWORDREQUIRED, AlphaNumericDevicePasswordRequired);
		cv.put(FLD_PASSWORDRECOVERYENABLED, PasswordRecoveryEnabled);
		cv.put(FLD_DEVICEENCRYPTIONENABLED, DeviceEncryptionEnabled);
		cv.put(FLD_ATTACHMENTSENABLED, AttachmentsEnabled);
		cv.put(FLD_MINDEVICEPASSWORDLENGTH, MinDevicePasswordLength);
		cv.put(FLD_MAXINACTIVITYTIMEDEVICELOCK, MaxInactivityTimeDeviceLock);
		cv.put(FLD_MAXDEVICEPASSWORDFAILEDATTEMPTS, MaxDevicePasswordFailedAttempts);
		cv.put(FLD_MAXATTACHMENTSIZE, MaxAttachmentSize);
		cv.put(FLD_ALLOWSIMPLEDEVICEPASSWORD, AllowSimpleDevicePassword);
		cv.put(FLD_DEVICEPASSWORDEXPIRATION, DevicePasswordExpiration);
		cv.put(FLD_DEVICEPASSWORDHISTORY, DevicePasswordHistory);
		cv.put(FLD_ALLOWSTORAGECARD, AllowStorageCard);
		cv.put(FLD_ALLOWCAMERA, AllowCamera);
		cv.put(FLD_REQUIRESTORAGECARDENCRYPTION, RequireStorageCardEncryption);
		cv.put(FLD_REQUIREDEVICEENCRYPTION, RequireDeviceEncryption);
		cv.put(FLD_ALLOWUNSIGNEDAPPLICATIONS, AllowUnsignedApplications);
		cv.put(FLD_ALLOWUNSIGNEDINSTALLATIONPACKAGES, AllowUnsignedInstallationPackages);
		// Written as an int, matching its getInt read, not as a boolean like its neighbours.
		cv.put(FLD_MINDEVICEPASSWORDCOMPLEXCHARACTERS, MinDevicePasswordComplexCharacters);
		cv.put(FLD_ALLOWWIFI, AllowWiFi);
		cv.put(FLD_ALLOWTEXTMESSAGING, AllowTextMessaging);
		cv.put(FLD_ALLOWPOPIMAPEMAIL, AllowPOPIMAPEmail);
		cv.put(FLD_ALLOWBLUETOOTH, AllowBluetooth);
		cv.put(FLD_ALLOWIRDA, AllowIrDA);
		cv.put(FLD_REQUIREMANUALSYNCWHENROAMING, RequireManualSyncWhenRoaming);
		cv.put(FLD_ALLOWDESKTOPSYNC, AllowDesktopSync);
		cv.put(FLD_MAXCALENDARAGEFILTER, MaxCalendarAgeFilter);
		cv.put(FLD_ALLOWHTMLEMAIL, AllowHTMLEmail);
		cv.put(FLD_MAXEMAILAGEFILTER, MaxEmailAgeFilter);
		cv.put(FLD_MAXEMAILBODYTRUNCATIONSIZE, MaxEmailBodyTruncationSize);
		cv.put(FLD_MAXEMAILHTMLBODYTRUNCATIONSIZE, MaxEmailHTMLBodyTruncationSize);
		cv.put(FLD_REQUIRESIGNEDSMIMEMESSAGES, RequireSignedSMIMEMessages);
		cv.put(FLD_REQUIREENCRYPTEDSMIMEMESSAGES, RequireEncryptedSMIMEMessages);
		cv.put(FLD_REQUIRESIGNEDSMIMEALGORITHM, RequireSignedSMIMEAlgorithm);
		cv.put(FLD_REQUIREENCRYPTIONSMIMEALGORITHM, RequireEncryptionSMIMEAlgorithm);
		cv.put(FLD_ALLOWSMIMEENCRYPTIONALGORITHMNEGOTIATION, AllowSMIMEEncryptionAlgorithmNegotiation);
		cv.put(FLD_ALLOWSMIMESOFTCERTS, AllowSMIMESoftCerts);
		cv.put(FLD_ALLOWBROWSER, AllowBrowser);
		cv.put(FLD_ALLOWCONSUMEREMAIL, AllowConsumerEmail);
		cv.put(FLD_ALLOWREMOTEDESKTOP, AllowRemoteDesktop);
		cv.put(FLD_ALLOWINTERNETSHARING, AllowInternetSharing);
		// Free-text list columns; an empty string is kept as an empty string, and only null
		// becomes NULL.
		if (UnapprovedInROMApplicationList != null)
			cv.put(FLD_UNAPPROVEDINROMAPPLICATIONLIST, UnapprovedInROMApplicationList);
		else
			cv.putNull(FLD_UNAPPROVEDINROMAPPLICATIONLIST);
		if (ApprovedApplicationList != null)
			cv.put(FLD_APPROVEDAPPLICATIONLIST, ApprovedApplicationList);
		else
			cv.putNull(FLD_APPROVEDAPPLICATIONLIST);
		// PIN-related text columns follow the same value-or-NULL rule as the other strings.
		if (PINIfRequired != null)
			cv.put(FLD_PINIFREQUIRED, PINIfRequired);
		else
			cv.putNull(FLD_PINIFREQUIRED);
		if (PinHistory != null)
			cv.put(FLD_PINHISTORY, PinHistory);
		else
			cv.putNull(FLD_PINHISTORY);
		// Written as a plain int, so an unset counter is saved as 0.
		cv.put(FLD_FAILEDLOGINATTEMPTCOUNT, FailedLoginAttemptCount);
		// Same millisecond encoding as the other timestamps; a null Date becomes a NULL column,
		// which loadFromRow turns back into null.
		if (LastPinChangeTime != null)
			cv.put(FLD_LASTPINCHANGETIME, LastPinChangeTime.getTime());
		else
			cv.putNull(FLD_LASTPINCHANGETIME);
		// Last column in the map, matching its place at the end of the schema and of columnNames.
		if(SMSWipeoutCode != null)
			cv.put(FLD_SMSWIPEOUTCODE, SMSWipeoutCode);
		else
			cv.putNull(FLD_SMSWIPEOUTCODE);

		// The returned map has one entry per column except _id, keyed by the FLD_ constants.
		return cv;
	}

	/**
	 * Identifies this row by _id alone, converted to its decimal string. For example, _id 42 gives
	 * the single entry "_id" → "42". An object that was never loaded or inserted reports "0".
	 */
	@Override
	public Hashtable<String, String> getPrimaryKeyValues() {
		Hashtable<String, String> cv = new Hashtable<String, String>();
		cv.put(FLD__ID, "" + _id);
		return cv;
	}


}
