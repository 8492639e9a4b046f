/*
 * Stores each text record across two tables. A main-table row holds ObjectID, ObjectType and
 * Length, and an FTS-table row with the same rowid holds StringBlob and SearchFields. save
 * replaces any record for the ObjectID by deleting both rows and inserting new ones inside one
 * transaction. getBlobForID loads the main row and then fills in its text with loadBlob. Writers
 * synchronize on the static lock object mBlobLock.
 */
package com.fennolix.data.appobjects;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fennolix.data.dataobjects.ND_BLOBData;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.nitroid.helpers.CallLogger;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class Blob extends ND_BLOBData {

	/**
	 * Shared by every Blob through getLock; deleteBlob and save synchronize on it.
	 */
	public static final  ReentrantLock mBlobLock = new  ReentrantLock(true);
	@Override
	public DBBase newInstance() {
		return new Blob();
	}
	
	/**
	 * Builds a throwaway instance only to read the instance-level table name.
	 */
	public static String tableName()
	{
		Blob blb = new Blob();
		return blb.getTableName();
	}
	public static String tableNameFTS()
	{
		Blob blb = new Blob();
		return blb.getTableName()+"_FTS";
	}

	/**
	 * Returns the _id of the first row whose ObjectID matches, or -1 when there is no match or any
	 * exception occurs.
	 */
	public static int getBlobRowForID(SQLiteDatabase db, String str)
	{
		String qry ="SELECT _id FROM "+tableName()+" WHERE ObjectID = ?";
        Cursor crs = null;
        try
        {
        	db.beginTransaction();
            crs = db.rawQuery(qry, new String[]{str});

            if (crs != null)
            {
	            if (crs.moveToFirst())
	            {
               	  return  crs.getInt(0);
	            }
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (crs != null)
            {
            	crs.deactivate();
                crs.close();
            }
            // Runs in finally, so the transaction is marked successful even after the early
            // return; the query changes no data.
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    	return -1;
	}

	
	/**
	 * Deletes the FTS row first and then the main row, both by the same rowid inside one
	 * transaction. Errors are swallowed, and the transaction is then ended without being marked
	 * successful.
	 */
	public static void deleteBlob(SQLiteDatabase db, String str)
	{
		synchronized(mBlobLock)
		{
			int iRow = getBlobRowForID(db,str);
			if (iRow != -1)
			{
				try
				{
					db.beginTransaction();
					String qry = "DELETE FROM "+tableNameFTS()+" WHERE rowid ="+iRow;
					db.execSQL(qry);
					qry = "DELETE FROM "+tableName()+" WHERE rowid="+iRow;
					db.execSQL(qry);
					db.setTransactionSuccessful();
				}
				catch (Exception e)
				{
					
				}
				finally
				{
					db.endTransaction();
				}
			}
		}
	}
	
	/**
	 * Uses only the first matching row; returns null when nothing matches.
	 */
	public static Blob getBlobForID(SQLiteDatabase db,String str)
	{
		Blob blb = new Blob();
		// quotes in the ID are doubled so the literal stays intact
		String escaped = (str == null) ? null : str.replace("'", "''");
		ArrayList<DBBase> blbs = blb.loadWhere(db, false, null, "ObjectID='"+escaped+"'",null,null,null,null,null,null);
		if (blbs != null && blbs.size() >=1)
		{
			Blob blbOut = ((Blob)blbs.get(0));

			blbOut.loadBlob(db);
			return blbOut;
		}
		return null;
	}

	public Blob()
	{
		
	}
	/**
	 * Reads the text from the FTS row whose rowid equals _id; StringBlob keeps its old value if
	 * there is no such row or the query fails.
	 */
	public void loadBlob(SQLiteDatabase db) {
		CallLogger.logQuery(tableNameFTS(), "Load Blob");
        String qry="SELECT StringBlob FROM "+tableNameFTS()+" WHERE rowid="+_id;
        Cursor crs = null;
        try
        {
        	db.beginTransaction();
            crs = db.rawQuery(qry, null);
            if (crs != null)
            {
                if (crs.moveToFirst())
                {
                	StringBlob =  crs.getString(0);
                }
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (crs != null)
            {
            	crs.deactivate();
                crs.close();
            }
            db.setTransactionSuccessful();
            db.endTransaction();
    		CallLogger.logQueryEnd();
        }
	}
	
	@Override
	public ReentrantLock getLock()
	{
		return mBlobLock;
	}

	/**
	 * Indexed text stored beside StringBlob in the same FTS row.
	 */
	public String SearchFields =null;
	/**
	 * The text itself; it is kept in the FTS table (loadBlob, save), not in a column of this table.
	 */
	public String StringBlob = null;
	
	@Override
	public boolean save(SQLiteDatabase db, String error) {
		synchronized(getLock())
		{
		// Deleting first makes save a replace. If both text fields are empty, the old record is
		// still removed, nothing is inserted and the method returns true.
		deleteBlob(db, ObjectID);
		if (
				(StringBlob != null && StringBlob.length() != 0)
				|| (SearchFields != null && SearchFields.length() != 0)
			)
		{
			synchronized(getLock())
			{
				try {
			    	db.beginTransaction();
			    	// ObjectType and Length are concatenated into the SQL text, while ObjectID is
			    	// bound as a parameter.
			    	String qry = "INSERT INTO "+tableName+" (ObjectID,ObjectType,Length) VALUES "+"(?,"+ObjectType+","+Length+")";
			    	db.execSQL(qry, new Object[]{ObjectID});
			    	// last_insert_rowid() gives the FTS row the rowid of the main row inserted
			    	// just above, so the two inserts must stay in this order.
			    	qry = "INSERT INTO "+tableNameFTS()+" (rowid, StringBlob, SearchFields) VALUES (last_insert_rowid(),?, ?)";
			    	db.execSQL(qry, new Object[]{StringBlob,SearchFields});
			    	db.setTransactionSuccessful();
				} catch(Exception e) {
					// The transaction was not marked successful, so endTransaction discards both
					// inserts.
					return false;
					
				} finally {
					db.endTransaction();
				}
			}
		}
		}
		return true;
	}
}
