/*
 * Maps one row of the ND_Folder SQLite table to a serializable Java object for the DBBase
 * framework. The constructor sets the table name and column list, and getCreationScript builds the
 * matching CREATE TABLE statement. loadFromRow copies a Cursor row into the public fields,
 * saveRowContentMap turns those fields back into ContentValues for writing, and
 * getPrimaryKeyValues identifies the row by _id alone. The FLD_ constants, the columnNames array,
 * the creation script and both mapping methods each name the same sixteen columns, so a new column
 * needs an entry in every one of them.
 */
package com.fennolix.data.dataobjects;

import android.content.ContentValues;
import android.database.Cursor;

import com.fennolix.libraries.data.DBBase;

import java.io.Serializable;
import java.util.Hashtable;

public class ND_FolderData extends DBBase implements Serializable  {

	private static final long serialVersionUID = 1L;

	public ND_FolderData()
	{
		tableName ="ND_Folder";
		// Lists every column, _id first, in the same order as the field declarations below.
		columnNames = new String[] { FLD__ID,FLD_FOLDERID,FLD_FOLDERCHANGEKEY,FLD_ACCOUNTID,FLD_NAME,FLD_PARENTFOLDERID,FLD_DISTINGIUSHEDNAME,FLD_ISDISTINGIUSHED,FLD_PATH,FLD_ISFIXED,FLD_FOLDERTYPE,FLD_ASFOLDERTYPE,FLD_ASSYNCKEY,FLD_ASFOLDERID,FLD_ASPARENTFOLDERID,FLD_ISENABLED};
	}
	@Override
	public DBBase newInstance()	{	return new ND_FolderData();	}

	
		public static final String FLD__ID = "_id";
		public int _id;
		public static final String FLD_FOLDERID = "FolderID";
		public String FolderID;
		public static final String FLD_FOLDERCHANGEKEY = "FolderChangeKey";
		public String FolderChangeKey;
		public static final String FLD_ACCOUNTID = "AccountID";
		public String AccountID;
		public static final String FLD_NAME = "Name";
		public String Name;
		public static final String FLD_PARENTFOLDERID = "ParentFolderID";
		public String ParentFolderID;
		public static final String FLD_DISTINGIUSHEDNAME = "DistingiushedName";
		public String DistingiushedName;
		public static final String FLD_ISDISTINGIUSHED = "IsDistingiushed";
		public boolean IsDistingiushed;
		public static final String FLD_PATH = "Path";
		public String Path;
		public static final String FLD_ISFIXED = "IsFixed";
		public boolean IsFixed;
		public static final String FLD_FOLDERTYPE = "FolderType";
		public String FolderType;
		public static final String FLD_ASFOLDERTYPE = "ASFolderType";
		public String ASFolderType;
		public static final String FLD_ASSYNCKEY = "ASSyncKey";
		public String ASSyncKey;
		public static final String FLD_ASFOLDERID = "ASFolderID";
		public String ASFolderID;
		public static final String FLD_ASPARENTFOLDERID = "ASParentFolderID";
		public String ASParentFolderID;
		public static final String FLD_ISENABLED = "IsEnabled";
		public boolean IsEnabled;
	


	/**
	 * _id is declared INTEGER PRIMARY KEY, which SQLite treats as the rowid, so an insert that
	 * omits it gets a number chosen by the database. The three boolean fields are stored as
	 * INTEGER columns.
	 */
	public static String getCreationScript()
	{
		String strReturn = "CREATE TABLE ND_Folder (";
		strReturn = strReturn + "_id INTEGER PRIMARY KEY,";
		strReturn = strReturn + "FolderID TEXT,";
		strReturn = strReturn + "FolderChangeKey TEXT,";
		strReturn = strReturn + "AccountID TEXT,";
		strReturn = strReturn + "Name TEXT,";
		strReturn = strReturn + "ParentFolderID TEXT,";
		strReturn = strReturn + "DistingiushedName TEXT,";
		strReturn = strReturn + "IsDistingiushed INTEGER,";
		strReturn = strReturn + "Path TEXT,";
		strReturn = strReturn + "IsFixed INTEGER,";
		strReturn = strReturn + "FolderType TEXT,";
		strReturn = strReturn + "ASFolderType TEXT,";
		strReturn = strReturn + "ASSyncKey TEXT,";
		strReturn = strReturn + "ASFolderID TEXT,";
		strReturn = strReturn + "ASParentFolderID TEXT,";
		strReturn = strReturn + "IsEnabled INTEGER";
		strReturn = strReturn + ");";
		return strReturn;
	}

	@Override
	public String toString() {
		// A folder with no Name prints as the text "null", since %s formats a null argument that
		// way.
		return String.format("%s", Name);
	}

	@Override
	public boolean loadFromRow(Cursor curs)
	{
		int ndx;
		// Each column is read in its own try block, so a missing column or a failed read leaves
		// only that field at its previous value and the rest still load.
		try { ndx = curs.getColumnIndex(FLD__ID);	_id=curs.getInt(ndx);	} catch(Exception e) { ; }

		try { ndx = curs.getColumnIndex(FLD_FOLDERID);	FolderID=curs.getString(ndx);	} catch(Exception e) { ; }

		try { ndx = curs.getColumnIndex(FLD_FOLDERCHANGEKEY);	FolderChangeKey=curs.getString(ndx);	} catch(Exception e) { ; }

		try { ndx = curs.getColumnIndex(FLD_ACCOUNTID);	AccountID=curs.getString(ndx);	} catch(Exception e) { ; }

		try { ndx = curs.getColumnIndex(FLD_NAME);	Name=curs.getString(ndx);	} catch(Exception e) { ; }

		try { ndx = curs.getColumnIndex(FLD_PARENTFOLDERID);	ParentFolderID=curs.getString(ndx);	} catch(Exception e) { ; }

		try { ndx = curs.getColumnIndex(FLD_DISTINGIUSHEDNAME);	DistingiushedName=curs.getString(ndx);	} catch(Exception e) { ; }

		// Only a stored value of exactly 1 becomes true, so 0, 2 or -1 all read back as false.
		try { ndx = curs.getColumnIndex(FLD_ISDISTINGIUSHED);	IsDistingiushed=curs.getInt(ndx) == 1;	} catch(Exception e) { ; }

		try { ndx = curs.getColumnIndex(FLD_PATH);	Path=curs.getString(ndx);	} catch(Exception e) { ; }

		try { ndx = curs.getColumnIndex(FLD_ISFIXED);	IsFixed=curs.getInt(ndx) == 1;	} catch(Exception e) { ; }

		try { ndx = curs.getColumnIndex(FLD_FOLDERTYPE);	FolderType=curs.getString(ndx);	} catch(Exception e) { ; }

		try { ndx = curs.getColumnIndex(FLD_ASFOLDERTYPE);	ASFolderType=curs.getString(ndx);	} catch(Exception e) { ; }

		try { ndx = curs.getColumnIndex(FLD_ASSYNCKEY);	ASSyncKey=curs.getString(ndx);	} catch(Exception e) { ; }

		try { ndx = curs.getColumnIndex(FLD_ASFOLDERID);	ASFolderID=curs.getString(ndx);	} catch(Exception e) { ; }

		try { ndx = curs.getColumnIndex(FLD_ASPARENTFOLDERID);	ASParentFolderID=curs.getString(ndx);	} catch(Exception e) { ; }

		try { ndx = curs.getColumnIndex(FLD_ISENABLED);	IsEnabled=curs.getInt(ndx) == 1;	} catch(Exception e) { ; }

		// Reports success even when some or all of the columns above could not be read.
		return true;
	}

	@Override
	public ContentValues saveRowContentMap()
	{
		// _id is never put into the map, so writes built from it leave the row key to the database
		// and to getPrimaryKeyValues.
		ContentValues cv = new ContentValues();
		
		// A null field is written as an explicit NULL rather than left out, so an update clears
		// the stored value instead of keeping the old one.
		if(FolderID != null) { cv.put(FLD_FOLDERID,FolderID); } else { cv.putNull(FLD_FOLDERID); }

		

		if(FolderChangeKey != null) { cv.put(FLD_FOLDERCHANGEKEY,FolderChangeKey); } else { cv.putNull(FLD_FOLDERCHANGEKEY); }

		

		if(AccountID != null) { cv.put(FLD_ACCOUNTID,AccountID); } else { cv.putNull(FLD_ACCOUNTID); }

		

		if(Name != null) { cv.put(FLD_NAME,Name); } else { cv.putNull(FLD_NAME); }

		

		if(ParentFolderID != null) { cv.put(FLD_PARENTFOLDERID,ParentFolderID); } else { cv.putNull(FLD_PARENTFOLDERID); }

		

		if(DistingiushedName != null) { cv.put(FLD_DISTINGIUSHEDNAME,DistingiushedName); } else { cv.putNull(FLD_DISTINGIUSHEDNAME); }

		

		// The boolean is put as a Boolean, which SQLite stores as 1 or 0, matching the == 1 check
		// in loadFromRow.
		cv.put(FLD_ISDISTINGIUSHED,IsDistingiushed);

		if(Path != null) { cv.put(FLD_PATH,Path); } else { cv.putNull(FLD_PATH); }

		

		cv.put(FLD_ISFIXED,IsFixed);

		if(FolderType != null) { cv.put(FLD_FOLDERTYPE,FolderType); } else { cv.putNull(FLD_FOLDERTYPE); }

		

		if(ASFolderType != null) { cv.put(FLD_ASFOLDERTYPE,ASFolderType); } else { cv.putNull(FLD_ASFOLDERTYPE); }

		

		if(ASSyncKey != null) { cv.put(FLD_ASSYNCKEY,ASSyncKey); } else { cv.putNull(FLD_ASSYNCKEY); }

		

		if(ASFolderID != null) { cv.put(FLD_ASFOLDERID,ASFolderID); } else { cv.putNull(FLD_ASFOLDERID); }

		

		if(ASParentFolderID != null) { cv.put(FLD_ASPARENTFOLDERID,ASParentFolderID); } else { cv.putNull(FLD_ASPARENTFOLDERID); }

		

		cv.put(FLD_ISENABLED,IsEnabled);

		

		return cv;
	}

	@Override
	public Hashtable<String,String> getPrimaryKeyValues()
	{
		Hashtable<String,String> cv = new Hashtable<String,String>();
		// The key is sent as text, so _id 42 becomes "42", and an object never loaded from a row
		// gives "0".
		cv.put(FLD__ID,""+_id);

		
		return cv;
	}

}
