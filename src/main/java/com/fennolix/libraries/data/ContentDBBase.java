/*
 * Keeps a table in sync through the app's ContentResolver, using one content URI per table,
 * instead of the SQLiteDatabase passed in. Loads, saves and deletes go through the resolver. Raw
 * statements, scalar queries and row counts still run directly on the database handle. Every
 * method locks on DBBase.mLock, and before a query or save it registers the table's match code and
 * projection map with TouchDownContentProvider. A save first tries an update keyed by primary-key
 * values and falls back to an insert.
 */
package com.fennolix.libraries.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.helpers.CallLogger;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

public class ContentDBBase extends DBBase {

    /**
     * Provider match code of this table; the table's rows ("Table/#") use the code + 1, so codes
     * are even.
     */
    public int getItemCode()
    {
    	// The mask keeps 30 bits, so the value is non-negative, and the shift doubles it. For
    	// example, a masked hash of 5 gives code 10, and its rows use 11. The largest result,
    	// 2^31-2, still fits in a positive int.
    	return (getTableName().hashCode() & 0x3FFFFFFF) << 1;
    }

    public HashMap<String,String> getProjectionMap()
    {
    	return getColumnNamesExt();
    }

    private Uri getUri()
    {
    	// All tables share one authority and differ only by their path segment.
    	return Uri.parse("content://com.fennolix.droid20.dataproviders.TouchDownContentProvider/" + getTableName() + "/");  	
    }
	
	@Override
	@SuppressWarnings("deprecation")
	public ArrayList<DBBase> loadWhere(SQLiteDatabase dbInstance, boolean bDistinct, String[] fields, String where, String[] Params, String groupBy, String having, String orderBy, String limit, String err)
	{
		synchronized(DBBase.mLock){
		ContentResolver cr = MainApp.Instance.getContentResolver();
		ArrayList<DBBase> al = new ArrayList<DBBase>();				
		Cursor curs =null;
		try
		{
			TouchDownContentProvider.updateProjectionMap(getItemCode(), getTableName(), this.getProjectionMap());
			
			// Of the filtering arguments, only fields, where, Params and orderBy reach the
			// resolver.
			curs = cr.query(getUri(), fields, where, Params, orderBy);
			
			// A null cursor returns null rather than an empty list, so callers must treat null as
			// failure and an empty list as no rows.
			if (curs==null) return null;
			if (curs.moveToFirst())
			{
				do
				{
					// Each row fills a fresh instance. Rows whose loadFromRow returns false are
					// dropped, and afterLoad runs only on the rows that are kept.
					DBBase obj = this.newInstance();
					boolean bRet = obj.loadFromRow(curs);
					if (bRet) 
					{
						obj.afterLoad(); 
						al.add(obj);
					}
				}while(( curs.moveToNext()) && !curs.isAfterLast());
			}
			
		}
		catch (Exception x)
		{
			Log.e("WND-DBG", "Exception performing query on table '" + getTableName() + "' :" + x.getMessage());
			// Any exception discards the rows collected so far and returns null.
			al = null;
		}
		finally
		{
			 
			if ((curs != null) )
				try{ curs.close();} catch(Exception x2) {Log.e("WND-DBG", "Exception performing query on table '" + getTableName() + "' :" + x2.getMessage());}
			
		}
		return al;
		}
	}

	@Override
	public boolean save(SQLiteDatabase dbInstance, String err)
	{
		synchronized(DBBase.mLock){
		boolean bRet = false;
		// A false beforeSave aborts before any provider call, and afterSave is then skipped.
		if (!this.beforeSave()) return false;
		try
		{
			ContentResolver cr = MainApp.Instance.getContentResolver();

			TouchDownContentProvider.updateProjectionMap(getItemCode(), getTableName(), this.getProjectionMap());
			
			ContentValues cv = this.saveRowContentMap();
			
			try
			{
				Hashtable <String, String> hpk = this.getPrimaryKeyValues();
				 
				Enumeration<String> en = hpk.keys();
				 
				 if ((hpk != null) && (en.hasMoreElements()))
				 {
					 // This builds an AND-joined literal filter such as "id='5' AND ver='2'".
					 // Single quotes in values are doubled, so O'Neil becomes 'O''Neil'.
					 String sq = "" ;
					 while (en.hasMoreElements())
					 {
						 if (sq.length() > 0) sq +=" AND ";
			            String colname = en.nextElement();
			        	sq += colname + "='" + String.valueOf(hpk.get(colname)).replace("'", "''") + "'"; 
					 }
					 
					int nUpdated = cr.update(getUri() ,cv,sq,null);
					// Zero updated rows counts as a missing row and is thrown so the catch below
					// inserts instead.
					if (nUpdated < 1)
					{
						 Exception x = new Exception();
						 throw x;
					}
					bRet = true;
				 }
				 else
				 {
					 // An empty key set also falls through to the insert path.
					 Exception x = new Exception();
					 throw x;
				 }
			}
			catch(Exception x)
			{
				//This is an insert. 
				try
				{
		            Hashtable<String ,String> hpk = this.getPrimaryKeyValues();
		            
		            String strCol = "";
		            if (hpk != null && (hpk.size() >0))
		            {  
		            	Enumeration<String> eKeys = hpk.keys();            	
		            	strCol = eKeys.nextElement();	            	
		            }
		            
					// The insert counts as successful only when the provider returns a row URI.
					Uri uri = cr.insert(getUri(), cv);
					if (uri == null)
						bRet = false;
					else
						bRet = true;
				}
				catch (Exception uex)
				{
					CallLogger.Log("Exception inserting into table '" + getTableName() + "' :" +  uex.getMessage(),uex);
					bRet = false;			
				}
			}
		}
		catch (Exception xx)
		{
			String s = "Exception saving to table '" + getTableName() + "' :" + xx.getMessage();
			CallLogger.Log(s, xx);			
			Log.e("WND-DBG", s);
			bRet = false;
		}
		
		// afterSave runs even after a failed save, and its false result overrides bRet.
		if (!this.afterSave())
			return false;
		
		return bRet;
		}		
	}
	
	@Override
	public boolean deleteWhere(SQLiteDatabase dbInstance, String where, String err)
	{
		synchronized(DBBase.mLock){
		try
		{
			ContentResolver cr = MainApp.Instance.getContentResolver();

			// A null or empty filter returns false without contacting the provider.
			if ((where == null) || (where.length() == 0))
				return false;
			// The deleted-row count is ignored, so the method returns true even if nothing
			// matched.
			cr.delete(getUri(), where, null);


		}
		catch(Exception xx)
		{
			String s = "Error deleting :" + xx.getMessage();
			CallLogger.Log(s, xx);
			Log.e("WND-DBG", s);
			return false;
		}
		return true;
		}
	}
	
	@Override
	public boolean doQuery(SQLiteDatabase dbInstance, String query, String error)
	{
		synchronized(DBBase.mLock){
		try
		{
			if ((query == null) || (query.length() == 0)) return false;						
            // The statement runs inside a transaction. A failure in endTransaction makes the
            // method return false.
            dbInstance.beginTransaction();						
			dbInstance.execSQL(query);
		}
		catch (Exception x)
		{
			String s = "Exception performing query:" + x.getMessage();
			CallLogger.Log(s,x);
			Log.e("WND-DBG",s);
			return false;
		}
		finally
		{
			try {dbInstance.setTransactionSuccessful();} catch (Exception xx){}
			try {dbInstance.endTransaction();} catch (Exception x2){ return false; }
			
		}
		return true;
		}
	}
	
	@Override
	public int doScalarQuery(SQLiteDatabase dbInstance, String fieldsCommaSeparatedQuoted,String queryWithWhereClause, String params[], String errorStringBuffer)
	{
		synchronized(DBBase.mLock){
		Cursor crs = null;
		int value = -1;
		try
		{
			if ((queryWithWhereClause == null) || (queryWithWhereClause.length() == 0)) return -1;						
            dbInstance.beginTransaction();
			// The field string is passed as a single column expression, such as "count(*)", and
			// read as an int from column 0. The method returns -1 when the where clause is empty,
			// when there is no row or when an error occurs.
			crs = dbInstance.query(getTableName(), new String[] { fieldsCommaSeparatedQuoted } , queryWithWhereClause, params, null, null ,null);
			if ((crs !=null) && (crs.moveToFirst())) 
			{
				value = crs.getInt(0);
			}
		}
		catch (Exception x)
		{
			String s = "Exception performing query:" + x.getMessage();
			CallLogger.Log(s,x);
			Log.e("WND-DBG",s);
			return -1;
		}
		finally
		{
			try
			{
				if(crs != null) crs.close();
				try {dbInstance.setTransactionSuccessful();} catch (Exception xx){}
				dbInstance.endTransaction();
			}
			catch (Exception x2){ return -1; }
		}
		return value;
		}
	}
    	
	@Override
	public int getRowCount(SQLiteDatabase dbInstance)
	{
		synchronized(DBBase.mLock){
		int count = 0;
		try
		{
			String err = "";
			// "1=1" is an always-true filter, so it passes doScalarQuery's empty check and counts
			// the whole table.
			String qry = "1=1";
			dbInstance.beginTransaction();
			count = doScalarQuery(dbInstance,"count(*)",qry,null,err);
		}
		catch (Exception x)
		{
			Log.e("WND-DBG", "Exception getting count:" + x.getMessage());
			return -1;
		}
		finally
		{
			try {dbInstance.setTransactionSuccessful();} catch (Exception xx){}
			try {dbInstance.endTransaction();} catch (Exception x2){ return -1; }
		}
		return count;
		}
	}

	@Override
	public int getRowCount(SQLiteDatabase dbInstance,String qry)
	{
		synchronized(DBBase.mLock){
		int count = 0;
		try
		{
			String err = "";
	
			// doScalarQuery opens its own transaction nested inside this one. An empty qry makes
			// it return -1.
			dbInstance.beginTransaction();
			count = doScalarQuery(dbInstance,"count(*)", qry, null,err);
		}
		catch (Exception x)
		{
			Log.e("WND-DBG", "Exception getting count:" + x.getMessage());
			return -1;
		}
		finally
		{
			try {dbInstance.setTransactionSuccessful();} catch (Exception xx){}
			try {dbInstance.endTransaction();} catch (Exception x2){ return -1; }
		}
		return count;
		}
	}
	
}
