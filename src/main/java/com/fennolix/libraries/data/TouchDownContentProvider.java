package com.fennolix.libraries.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.fennolix.nitroid.helpers.CallLogger;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantLock;

public class TouchDownContentProvider extends ContentProvider 
{
	  protected static boolean bResetOnNextOperation = false;
	  protected static ReentrantLock mLock = new ReentrantLock();
	
	protected static Hashtable<Integer,HashMap<String, String>> mProjectionMaps = new Hashtable<Integer,HashMap<String, String>>();
	protected static Hashtable<Integer,String> mTableNames = new Hashtable<Integer,String>();
	private static UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	
	
	private String mLimitClause = null;
	
	private DBHelpers mDBHelper = null;
	private String mOpenedDBPath = null;

	
	private boolean openDB(){
    	try 
    	{
		    PackageInfo pi = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
		    mDBHelper = new DBHelpers(getContext().getApplicationContext(), DBHelpers.getDBPath(), null, pi.versionCode, false);
		    
		    mOpenedDBPath = DBHelpers.getDBPath();
		    return true;
    	} 
    	catch (Exception e)
    	{
    		CallLogger.Log(true, "FATAL Exception opening database, getting dbhelper:" + e.getMessage());
    		return false;
    	}
	}
	
    public void reinitHelpers()
    {
    	if(mOpenedDBPath == null || !DBHelpers.getDBPath().equals(mOpenedDBPath) || bResetOnNextOperation)
    	{
    		bResetOnNextOperation = false;
    		
    		try 
        	{
    			if(mDBHelper != null){
    				mDBHelper.close(); mDBHelper = null; mOpenedDBPath=null;
    			}
    			
    			openDB();
        	} 
        	catch (Exception e)
        	{
        		CallLogger.Log(true, "FATAL Exception opening database, getting dbhelper:" + e.getMessage());
        	}
    	}
    }   
    
 	public static void resetNextOperation(){
    	bResetOnNextOperation = true;
    }
    
    public void setLimit(int nLimit)
    {
    	if(nLimit <= 0){
    		mLimitClause = null;
    	}
    	else{
    		mLimitClause=""+nLimit;
    	}
    }
	
    public static void updateProjectionMap(Integer itemCode, String TableName, HashMap<String, String> fieldProjections)
    {
    	synchronized (mLock) {
    		if(!mProjectionMaps.containsKey(itemCode)){
    			mProjectionMaps.put(itemCode, fieldProjections);
    			mTableNames.put(itemCode,TableName);
    			
    			mMatcher.addURI("com.fennolix.droid20.dataproviders.TouchDownContentProvider", TableName, itemCode);
    			mMatcher.addURI("com.fennolix.droid20.dataproviders.TouchDownContentProvider", TableName + "/#", itemCode + 1);
    		}
		}
    }
    
    
    
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		
		synchronized (mLock) {
	        
			try
			{
				reinitHelpers();
				
				 // Access the writable database. Note that we don't supply a 'compile-time' check of
		        //   the provider to ensure the Uri is valid
		        Integer iId = mMatcher.match(uri);
		        SQLiteDatabase db = mDBHelper.getWritableDatabase();
		        
		        return db.delete(mTableNames.get(iId), selection, selectionArgs);
			}
			catch(Exception e)
			{
				Log.e("WND-DBG", e.getMessage() + ": inserting..");
				return 0;
			}
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		
		synchronized (mLock) {
	        
			try
			{
				reinitHelpers();
				
				 // Access the writable database. Note that we don't supply a 'compile-time' check of
		        //   the provider to ensure the Uri is valid
		        Integer iId = mMatcher.match(uri);
		        SQLiteDatabase db = mDBHelper.getWritableDatabase();
		        
		        ContentValues cvalues;
		        if (values != null) {
		            cvalues = new ContentValues(values);
		        } else {
		            cvalues = new ContentValues();
		        }
		        
		        //insert returns the new row id
		        long id = db.insert(mTableNames.get(iId),"_id", cvalues);
		        
		        if (id > 0) {
		            return ContentUris.withAppendedId(uri, id);
		        }
			}
			catch(Exception e)
			{
				Log.e("WND-DBG", e.getMessage() + ": inserting..");				
			}
			
			return null;
		}
	}

	@Override
	public boolean onCreate() {
		synchronized (mLock) {
	        
			return openDB();
		}    	
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

        synchronized (mLock) {
	        // Using SQLiteQueryBuilder instead of query() method
	        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
	        
			try
			{
				reinitHelpers();
				
				SQLiteDatabase db = mDBHelper.getReadableDatabase();
				
				
		        // Set the table
		        Integer iId = mMatcher.match(uri);
		        HashMap<String, String> projMap = mProjectionMaps.get(iId);
		        if (projMap == null)
		        {
		        	CallLogger.Log("Error getting projection map for URI " + uri);
		        	return null;
		        }
		        
		        qb.setTables(mTableNames.get(iId));
		        qb.setProjectionMap(projMap);
		        
		        String orderBy;
		        if (TextUtils.isEmpty(sortOrder)) {
		            orderBy = null;
		        } else {
		            orderBy = sortOrder;
		        }
		       
		        //The first projection entry of the form "X Y" is replaced by Y and used as the group by column
		        
            	String GroupByClause = null;
            	
            	for(int i =0 ; projection != null && i < projection.length; i++){
            		String s = projection[i];
            		
            		String[] ss = s.split(" ");
            		if(ss == null || ss.length!= 2){
            			continue;
            		}
            		
            		GroupByClause = ss[1];
            		projection[i] = ss[1];
            		break;
            	}
            	
		        Cursor c = qb.query(db, projection,  selection, selectionArgs, 
		        		            GroupByClause, null, orderBy, mLimitClause);
		        
		        return c;
			}
			catch(Exception e)
			{
				Log.e("WND-DBG", e.getMessage() + ": getting cursor");
				return null;
			}
        }
	}

	@Override
	public int update(Uri uri, ContentValues values,
			String selection, String[] selectionArgs) {
		
		synchronized (mLock) {
	        // Arguments to SQLite are Objects or, more precisely, Strings
	        // So, instead of putting the filter arguments in the query string
	        // (i.e. like 'where filter = filter-argument') in the SQL string,
	        // we just pass them into the query separately and they get turned into
	        // Strings as regular arguments

			try
			{
				reinitHelpers();
				
				 // Access the writable database. Note that we don't supply a 'compile-time' check of
		        //   the provider to ensure the Uri is valid
		        Integer iId = mMatcher.match(uri);
		        SQLiteDatabase db = mDBHelper.getWritableDatabase();
		        
		        ContentValues cvalues;
		        if (values != null) {
		            cvalues = new ContentValues(values);
		        } else {
		            cvalues = new ContentValues();
		        }
		        
		        return db.update(mTableNames.get(iId),cvalues, selection, selectionArgs);
			}
			catch(Exception e)
			{
				Log.e("WND-DBG", e.getMessage() + ": inserting..");
				return 0;
			}
		}
	}

}
