/*
 * Keeps a per-thread SQLite database of text blobs for app objects, with an FTS3 table alongside
 * it for searching. getDatabase lazily opens one connection per thread and caches it in
 * thread-locals. It also registers the connection in a shared map, so clearDatabaseSettings can
 * close the connections of all threads while cleanupDatabases closes only the caller's. Every data
 * method fetches its connection first, and all of them except deleteBlobs then hold
 * Blob.mBlobLock. searchFor runs a prefix MATCH joined to the blob table on rowid, then
 * ExcludeInvalidIDs drops hits whose IDs are gone from the matching object table in the main
 * database.
 */
package com.fennolix.libraries.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fennolix.data.appobjects.Blob;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.Task;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.ObjectRef;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantLock;

public class BlobDBHelper extends SQLiteOpenHelper {
   
  /**
   * Helper and connection are cached per thread, so each thread gets its own connection to the
   * blob file.
   */
  protected static ThreadLocal<BlobDBHelper> dbHelper = new ThreadLocal<BlobDBHelper>();
  protected static ThreadLocal<SQLiteDatabase> threadDB = new ThreadLocal<SQLiteDatabase>();
  /**
   * Maps each connection opened by getDatabase to "threadName:threadId"; shared across threads for
   * logging and bulk closing.
   */
  protected static Hashtable<SQLiteDatabase,String> threadDBMap = new Hashtable<SQLiteDatabase,String>();
  public  static final ReentrantLock mThreadDBLock = new ReentrantLock(true);
  public static final int MAX_CONTACTS = 20;

  

  public static final int MAX_RESULTS = 100;
  
	public BlobDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Indexes are built after the tables because they reference the blob table.
		createTables(db);
		reCreateIndexes(db);
	}

	/**
	 * Drops and recreates the ObjectID index used for ID lookups and the SortColumn index used for
	 * search ordering; IF EXISTS lets the drops pass on a fresh database, and any failure is
	 * swallowed, leaving an index missing.
	 */
	private void reCreateIndexes(SQLiteDatabase db) {
		try{
			 Blob blb = new Blob();
					 
			 String qry = "drop index IF EXISTS NDX_BLOB_ID";
			 DBHelpers.runQuery(db, qry);
			 qry = "create index NDX_BLOB_ID ON " + blb.getTableName() + "(ObjectID)";
			 DBHelpers.runQuery(db, qry);
			 
			 qry = "drop index IF EXISTS NDX_SORT_KEY";
			 DBHelpers.runQuery(db, qry);
			 qry = "create index NDX_SORT_KEY ON " + blb.getTableName() + "(SortColumn)";
			 DBHelpers.runQuery(db, qry);

			 }catch (Exception ignored){}     
	}

	private void createTables(SQLiteDatabase db) {
		 // Create the blob table and its full-text search table
	    String screate = Blob.getCreationScript();
	    Blob blb = new Blob();
		DBHelpers.runQuery(db, screate);
	    // The FTS3 table is named after the blob table plus "_FTS"; searchFor and the delete
	    // methods pair its rows with blob rows by rowid.
	    screate = "CREATE VIRTUAL TABLE " + blb.getTableName() + "_FTS USING FTS3(StringBlob TEXT, SearchFields TEXT)";
	    DBHelpers.runQuery(db, screate);
	}

	/**
	 * Returns the calling thread's cached connection while it is open; otherwise it discards the
	 * stale entry, reopens through the existing helper or builds a new helper with the app version
	 * code, and records the result. Returns null if any step throws.
	 */
	public static SQLiteDatabase getDatabase(){
	    synchronized (mThreadDBLock) {
	      synchronized (Blob.mBlobLock){
		  	try{
				if (threadDB != null && threadDB.get() != null) {
			        SQLiteDatabase db = threadDB.get();
			        if (db.isOpen())
			          return db;
			        threadDB.remove();
			        threadDBMap.remove(db);
			      }
			      if (dbHelper.get() != null){
			    	 // Closing the helper first makes getWritableDatabase below open a fresh
			    	 // connection.
			    	 dbHelper.get().close();
			      }else{
			        BlobDBHelper bh = new BlobDBHelper(MainApp.Instance, DBHelpers.getDBPathBLOB(), null, MainApp.getVersionCode());
			        dbHelper.set(bh);
			      }
			      SQLiteDatabase db = dbHelper.get().getWritableDatabase();
			      threadDB.set(db);
			      threadDBMap.put(db, Thread.currentThread().getName() + ":" + Thread.currentThread().getId());
			      return db;
		  	}catch (Exception ignored){
		  	
		  	}
	    }
  		return null;
	  }
	}

	  /**
	   * Closes the calling thread's connection only when the map still holds a thread name for it,
	   * but always clears the thread-local entry. Then it closes and drops the helper. Unlike
	   * getDatabase, it does not take Blob.mBlobLock.
	   */
	  public static void cleanupDatabases() {
		    synchronized (mThreadDBLock) {
		      if (threadDB.get() != null) {
		        String threadName = null;
		        try {
		          threadName = threadDBMap.get(threadDB.get());
		          threadDBMap.remove(threadDB.get());
		        } catch (Exception ignored) { }
		        if (threadName != null) {
		          com.fennolix.nitroid.helpers.CallLogger.Log("Closing BLOB database for thread :" + threadName );
		          try {
		            threadDB.get().close();
		          } catch (Exception e) {
		        	  com.fennolix.nitroid.helpers.CallLogger.Log("Exception closing BLOB database for thread :" + e.getMessage());
		          }
		        }
		        threadDB.remove();
		      }
		      if (dbHelper.get() != null) {
		        BlobDBHelper dbh = dbHelper.get();
		        dbh.close();
		        dbHelper.remove();
		      }
		    }
	  }
	  
	  /**
	   * Closes every open connection registered by any thread, then swaps in new, empty containers
	   * so that each thread's next getDatabase call opens a new connection. Helpers are dropped
	   * without being closed.
	   */
	  public static void clearDatabaseSettings(){
		  //Clear all the database stuff..
		    synchronized (mThreadDBLock) {
		      synchronized (Blob.mBlobLock){
			  	try{
					//Close if there are any open databases..
				      Enumeration<SQLiteDatabase> thrds = threadDBMap.keys();
				      while(thrds.hasMoreElements()){
				    	  SQLiteDatabase db = thrds.nextElement();
				    	  if (db != null){
				    		  try{
				    			  if (db.isOpen())
				    					  db.close();
				    		  }catch (Exception ignored){}
				    	  }
				      }
					}catch (Exception ignored){ }
			  	
			  	try{
					//Clear the databases..
					threadDB = new ThreadLocal<SQLiteDatabase>();
				    threadDBMap = new Hashtable<SQLiteDatabase, String>();
				    dbHelper = new ThreadLocal<BlobDBHelper>();					  
				}catch (Exception ignored){ }
		      }
		    }
	  }
	  
  public static boolean writeBlob(String ObjectID, int ObjectType, String sBlob, String sSearchFields,
      String SortKey) {
   
    
    // Fetching the connection before entering Blob.mBlobLock keeps the lock order getDatabase
    // uses: mThreadDBLock first, then mBlobLock.
    SQLiteDatabase db = getDatabase();
    synchronized (Blob.mBlobLock) {
      boolean b = false;
      try {
        // When both the blob and the search fields are null or empty, the row is deleted and true
        // is returned; for example writeBlob(id, t, "", null, k) deletes id.
        if ((sBlob == null || sBlob.length() == 0) && (sSearchFields == null || sSearchFields.length() == 0)) {
          // We have blob empty.. delete...
          Blob.deleteBlob(db, ObjectID);
          return true;
        }
        Blob bb = Blob.getBlobForID(db, ObjectID);
        // An existing row is updated in place and keeps its stored ObjectType; ObjectType and
        // ObjectID are only set when a row is created.
        if (bb != null) {
          // We have existing blob..
          bb.StringBlob = sBlob;
          bb.SearchFields = sSearchFields;
          bb.SortColumn = SortKey;
        } else {
          // We do not have any existing blob.. create..
          bb = new Blob();
          bb._id = -1;
          bb.StringBlob = sBlob;
          bb.SearchFields = sSearchFields;
          bb.SortColumn = SortKey;
          bb.ObjectID = ObjectID;
          bb.ObjectType = ObjectType;
        }
        b = bb.save(db, null);
      } catch (Exception e) { }
      // False when save reports failure or anything above throws.
      return b;
    }
  }

  /**
   * The values that are neither null nor empty, joined by spaces: the search fields of an item.
   */
  public static String joinFields(String... values) {
    StringBuilder sb = new StringBuilder();
    for (String v : values) {
      if (v != null && v.length() > 0)
        sb.append(sb.length() > 0 ? " " : "").append(v);
    }
    return sb.toString();
  }

  /**
   * Null both when no row exists for the ID and when the lookup throws.
   */
  public static String getBlobString(String ObjectID) {
    SQLiteDatabase db = getDatabase();
    synchronized (Blob.mBlobLock) {
      try {
        Blob bb = Blob.getBlobForID(db, ObjectID);
        if (bb != null) {
          return bb.StringBlob;
        }
      } catch (Exception e) {
        return null;
      }
      return null;
    }
  }

  public static void cleanupUnusedBLOBS(){
    //Remove full-text search rows that no longer have a matching blob row
    SQLiteDatabase db = getDatabase();
    synchronized (Blob.mBlobLock) {
      try {
        Date dt = new Date();
        // The finally block marks the transaction successful even after an exception, so any work
        // done so far is committed.
        db.beginTransaction();
        
        String qry = "DELETE FROM " + Blob.tableNameFTS() + " WHERE rowid NOT IN (SELECT rowid FROM " + Blob.tableName() + ")" ;
        DBHelpers.runQuery(db, qry);
        
        Date now = new Date();
        CallLogger.Log("Time to cleanup BLOBS (ms):" + (now.getTime() - dt.getTime()));
        
      } catch (Exception ignored) {
      } finally{
          try{db.setTransactionSuccessful();}catch (Exception ignored) { }
          db.endTransaction();      	  
        }
    }
  }

  
  /**
   * Deletes one ID at a time without Blob.mBlobLock; a null list does nothing, and the first
   * exception skips the remaining IDs and is logged.
   */
  public static void deleteBlobs(ArrayList<String> strIDs) {
    SQLiteDatabase db = getDatabase();
    try {
      for (int i = 0; strIDs != null && i < strIDs.size(); i++) {
        Blob.deleteBlob(db, strIDs.get(i));
      }
    } catch (Exception e) {
      CallLogger.Log("Error deleting blobs", e);
    }
  }

  public static void deleteBlob(String messageID) {
    SQLiteDatabase db = getDatabase();
    synchronized (Blob.mBlobLock) {
      try {
        Blob.deleteBlob(db, messageID);
      } catch (Exception e) {
        CallLogger.Log("Error deleting blobs", e);
      }
    }
  }

  public static ArrayList<ObjectRef> searchFor(String mSearchTerm, int objtype, int maxResults) {
	    ArrayList<ObjectRef> res = new ArrayList<ObjectRef>();
	    // Terms shorter than three characters after trimming return an empty list without touching
	    // the database; a null term throws.
	    if(mSearchTerm.trim().length() < 3)
	      return res;
	  
	    Date dt = new Date();
	    SQLiteDatabase db = getDatabase();
	    synchronized (Blob.mBlobLock) {
	      Cursor crs = null;
	      try {
	        db.beginTransaction();
	        // The type and limit are concatenated as ints, while the term is bound as a parameter;
	        // MATCH on the table name searches both FTS columns.
	        String qry = "SELECT ObjectID, ObjectType FROM " + Blob.tableName() + " dt, " 
	                           		+ Blob.tableNameFTS() + " vt WHERE dt.rowid=vt.rowid"
	                      			+ " AND (" + Blob.tableNameFTS() + " MATCH ?)"
						  			+ " AND dt.ObjectType=" + objtype
						  			+ " ORDER BY dt.SortColumn ASC LIMIT " + maxResults;							  
	        // The trailing "*" makes a prefix query: "joh" matches "john", and in "john sm" only
	        // the last word is a prefix.
	        crs = db.rawQuery(qry, new String[]{mSearchTerm+ "*"});
	        
	        if (crs != null && crs.moveToFirst()) {
	          do {
	            ObjectRef oref = new ObjectRef();
	            oref.ObjectID = crs.getString(0);
	            oref.ObjectType = crs.getInt(1);
	            res.add(oref);
	          } while (crs.moveToNext());
	        }
	        // The cursor is closed and nulled here so the finally block does not close it a second
	        // time.
	        crs.deactivate();
	        crs.close();
	        crs = null;
	      } catch (Exception ex) {
	        com.fennolix.nitroid.helpers.CallLogger.Log("Error performing search", ex);
	      } finally {
	        if (crs != null) {
	          crs.deactivate();
	          crs.close();
	        }
	        try{db.setTransactionSuccessful();}catch (Exception ignored) { } 
	        db.endTransaction();
	      }
	    }
	   
	    //Time to exclude items which no longer exist...
	    DBBase objSample = null;
	    String IDfldName = null;	    
	    // Object types 1 to 4 map to the mail, event, contact and task tables with their ID
	    // columns; any other type keeps the FTS hits unfiltered.
	    switch (objtype){
	    case 1:{
	    	objSample = new MailMessage();
	    	IDfldName = "MessageID";
	    	break;
	    }
	    case 2:{
	    	objSample = new Event();
	    	IDfldName = "EventID";
	    	break;
	    }
	    case 3:{
	    	objSample = new Contact();
	    	IDfldName = "ContactID";
	    	break;
	    }
	    case 4:{
	    	objSample = new Task();
	    	IDfldName = "TaskID";
	    	break;
	    }
	    }
	    
	    if(objSample != null && res.size() > 0){
	      ExcludeInvalidIDs(res, objSample.getTableName(), IDfldName);
	    }
	    Date now = new Date();
	    com.fennolix.nitroid.helpers.CallLogger.Log("Time to SEARCH (ms):" + (now.getTime() - dt.getTime()));
	    return res;
	  }

  /**
   * Replaces the contents of res with the refs whose IDs exist in TableName, in their original order.
   * Duplicate IDs collapse to one ref.
   */
  public static void ExcludeInvalidIDs(ArrayList<ObjectRef> res, String TableName, String IDField) {
	  try {
		    // Uses the main app database under DBBase.mLock, not the blob database.
		    synchronized (DBBase.mLock) {        
		      SQLiteDatabase db = BaseServiceProvider.getDatabase(MainApp.Instance, true);
		      String qry = "select " + IDField + " from " + TableName + " where " + IDField + " in (";
		      
		      
		      Hashtable<String, ObjectRef> refs = new Hashtable<String, ObjectRef>();
		      for (int i = 0; i < res.size(); i++) {
		        ObjectRef obj = res.get(i);
		        // Quotes inside the ID are doubled so the literal stays intact
		        qry += "'" + String.valueOf(obj.ObjectID).replace("'", "''") + "',";
		        refs.put(obj.ObjectID, obj);
		      }
		      // Drops the final comma; callers must pass a non-empty list, as searchFor does, or
		      // the query ends in "in ()".
		      if (qry.endsWith(",")) qry = qry.substring(0, qry.length() - 1);
		      qry += ")";
		      // The copy preserves the original order because res is cleared before the query
		      // runs; any exception after this point leaves res empty.
		      ArrayList<ObjectRef> orig = new ArrayList<ObjectRef>(res);
		      res.clear();
		      Cursor crs = db.rawQuery(qry, null);
		      Hashtable<String, ObjectRef> found = new Hashtable<String, ObjectRef>();
		      if (crs != null && crs.moveToFirst()) {
		        do {
		          String ObjectID = crs.getString(0);
		          ObjectRef objr = refs.get(ObjectID);
		          if (objr != null) found.put(ObjectID, objr);
		        } while (crs.moveToNext());
		      }
		      crs.close();
		      for (ObjectRef o : orig) {
		        // A duplicate ID is placed at its first position but carries the last ref stored
		        // under that ID in refs.
		        ObjectRef f = found.remove(o.ObjectID);
		        if (f != null) res.add(f);
		      }
		    }
		  } catch (Exception ignored) {
		  }	  
  }

  public static void deleteBlobsForType(int type) {
    SQLiteDatabase db = getDatabase();
    synchronized (Blob.mBlobLock) {
      try {
        // FTS rows are deleted first because the subquery needs the blob rows still present to
        // find their rowids.
        db.beginTransaction();
        String qry = "DELETE FROM " + Blob.tableNameFTS() + " WHERE rowid in( "
            + "SELECT rowid from " + Blob.tableName() + " WHERE ObjectType=" + type + ")";
        db.execSQL(qry);
        qry = "DELETE FROM " + Blob.tableName() + " WHERE ObjectType=" + type;
        db.execSQL(qry);
      } catch (Exception ex) {
        CallLogger.Log("Error performing search", ex);
      } finally {
        // Committed even after an error, so a failure on the second delete leaves only the FTS
        // rows removed.
        try{db.setTransactionSuccessful();}catch (Exception ignored) { } 
        db.endTransaction();
      }
    }
  }

  public static void clearData() {
    //Delete all blob data, including the full-text search table
    
    SQLiteDatabase db = getDatabase();
    synchronized (Blob.mBlobLock) {
    	// The outer try also swallows exceptions thrown by endTransaction.
    	try{
    	      try {
    	        db.beginTransaction();
    	        String qry = "DELETE FROM " + Blob.tableNameFTS();
    	        db.execSQL(qry);
    	        qry = "DELETE FROM " + Blob.tableName();
    	        db.execSQL(qry);
    	      } catch (Exception ex) {
    	        CallLogger.Log("Error performing search", ex);
    	      } finally {
    	    	  try{db.setTransactionSuccessful();}catch (Exception ignored) { } 
    	          db.endTransaction();
    	      }    		
    	}catch (Exception ignored){}
    }
  }
}
