/*
 * Base for SQLite-backed records: subclasses supply the table name, columns, row loading, content
 * map and primary keys, and inherit load, save, delete, raw SQL and count operations. Each
 * operation holds the static lock shared by all instances, opens a transaction, and in its finally
 * block marks that transaction successful and ends it, even after a caught exception. loadWhere
 * builds results through newInstance, loadFromRow and afterLoad. save runs beforeSave, then an
 * update keyed on getPrimaryKeyValues, falls back to an insert, and ends with afterSave. Failures
 * are logged and reported as null, false or -1 rather than thrown.
 */
package com.fennolix.libraries.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fennolix.nitroid.helpers.CallLogger;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Base class used for database operations. Implements save,load updates and delete.
 * Derived from this class please implement : the save row content map, the constructor, the column names, and get primary keys.
 *
 */
public abstract class DBBase
	{	
        /**
         * Serializes database access across all instances.
         */
        protected static ReentrantLock mLock = new ReentrantLock();
    	/**
    	 * Stays null until a subclass sets it; every query, update, insert and delete here targets
    	 * the table reached through getTableName.
    	 */
    	protected String tableName = null;
    	
        /**
         * Lets callers hold the shared lock across several operations. Because the lock is
         * reentrant, the methods below still proceed on the same thread. Every lockDBAccess must
         * be matched by one unlockDBAccess.
         */
        public static void lockDBAccess()
        {
        	mLock.lock();
        }
    	public static void unlockDBAccess()
    	{
    		mLock.unlock();
    	}

    	protected String[] columnNames = null;

	    /**
	     * loadWhere calls this once per row, so a subclass must return a fresh instance here. With
	     * this base version, the first row raises an exception that is caught, and loadWhere
	     * returns null.
	     */
	    public DBBase newInstance()
		{
	    	return null;
		}
	    
	    public String toString()
		{	    
	    	return "";
		}	    
	    
	    public String[] getColumnNames()
	   		{
	    		return columnNames;
	   		}
	    
		public static String getCreationScript()
		{
			return null;
		}
		
		/**
		 * Returning false makes loadWhere skip the row, so with this base version every row is
		 * skipped.
		 */
		public boolean loadFromRow(Cursor dr)
		{
			return false;
		}
		
		/**
		 * loadWhere ignores this result; the row is kept whatever it returns.
		 */
		public boolean afterLoad()
		{
			return true;
		}
		
		/**
		 * Returns an empty list when nothing matches and null when the database or cursor is null
		 * or any step throws.
		 */
		public ArrayList<DBBase> loadWhere(SQLiteDatabase sqlDb, boolean doDistinct,String[] sflds,String where,String[] wargs,String groupby,String havingCause,String sortOrder,String limitStr,String errMsg)
		{
			if (sqlDb == null)
				{
				CallLogger.Log("Error in load : database is null ");
				return null;
				}
				
			Cursor theCursor;
			ArrayList<DBBase> al = new ArrayList<DBBase>();
			
			theCursor = null;
			
			try
				{
				mLock.lock();
				try
					{
					sqlDb.beginTransaction();
					theCursor = sqlDb.query(doDistinct,getTableName(),sflds,where,wargs,groupby,havingCause,sortOrder,limitStr);
					if (theCursor == null)
						{
						return null;
						}					
					if (theCursor.moveToFirst())
						{
						do
							{
							// If a row's loadFromRow returns false, only that row is dropped. For
							// example, three matching rows where the second fails yield a list of
							// two.
							DBBase cc = newInstance();
							if (cc.loadFromRow(theCursor))
								{
								cc.afterLoad();
								al.add(cc);								
								}
							}
						while (theCursor.moveToNext() && !theCursor.isAfterLast());
						}						
					}
				catch(Exception ax)
					{
					// A failure part-way discards the rows already collected rather than returning
					// a partial list.
					al = null;
					Log.e("WND-DBG","Exception performing query on table '" + getTableName() + "' :" + ax.getMessage());
					}
				finally
					{
					if (theCursor != null)
						theCursor.close();
					try
						{
						sqlDb.setTransactionSuccessful();
						}
					catch(Exception exc)
						{							
						}
					sqlDb.endTransaction();
					}				
				}
			catch(Exception x)
				{
				Log.e("WND-DBG","Exception performing query on table '" + getTableName() + "' :" + x.getMessage());
				}
			finally
				{
				mLock.unlock();
				}									
			return al;				
		}
			
		public String getTableName()
			{
				return tableName;
			}

		/**
		 * Maps every column name to itself, for SQLiteQueryBuilder.setProjectionMap.
		 */
		public HashMap<String,String> getColumnNamesExt()
			{
				HashMap<String,String> map = new HashMap<String,String>();
				for (int i = 0; columnNames != null && i < columnNames.length; i++)
					map.put(columnNames[i], columnNames[i]);
				return map;
			}

		/**
		 * The lock that guards this table's writes; the shared DB lock unless a subclass keeps its
		 * own.
		 */
		public ReentrantLock getLock()
			{
				return mLock;
			}
			
		/**
		 * Returning false aborts save before the lock is taken or a transaction opened.
		 */
		public boolean beforeSave()
			{
			return true;
			}

		/**
		 * Runs after a save; false makes the save report failure.
		 */
		public boolean afterSave()
			{
			return true;
			}

	/**
	 * Built once per save and reused unchanged by both the update and the insert attempt.
	 */
	public ContentValues saveRowContentMap()
		{
		return null;
		}
	
	/**
	 * A null or empty result makes save return false without trying the insert fallback.
	 */
	public Hashtable<String,String> getPrimaryKeyValues()
	{
		return null;
	}

	
	public boolean save(SQLiteDatabase db,String errMsg)
		{
			if (!beforeSave())
				{
				return false;
				}
			
			String spk = "";
			try
				{
				mLock.lock();
				try
					{
						db.beginTransaction();
						ContentValues cv = saveRowContentMap();			
						int nRowCount = 0;
						try
							{
								Hashtable<String,String> hpk = getPrimaryKeyValues();
								Enumeration<String> enPk = (hpk == null) ? null : hpk.keys();
								// This return leaves the method directly, so a record without keys
								// is never inserted.
								if (hpk == null || (!enPk.hasMoreElements()))
									{
									return false;
									}
								
								ArrayList<String> keyArgs = new ArrayList<String>();
								// Joins every key into one clause with matching arguments in the
								// same order. For example, keys {id=7, owner=a} give "id=? AND
								// owner=?" with ["7","a"], though the order follows the
								// Hashtable's enumeration. nRowCount counts keys here and is then
								// reused for the update result.
								while (enPk.hasMoreElements())
									{
										if (nRowCount > 0)
											spk += " AND ";
										String ccol = enPk.nextElement();
										spk += ccol + "=?";
										keyArgs.add(String.valueOf(hpk.get(ccol)));
										nRowCount ++;
									}
										
									// Zero updated rows is turned into an exception, so control
									// falls to the insert below. Any exception from the update
									// takes the same path.
									nRowCount = db.update(getTableName(),cv,spk,keyArgs.toArray(new String[keyArgs.size()]));
									if (nRowCount < 1)
										{											
										throw new Exception();																				
										}
							return afterSave();
							}
						catch (Exception ex)
							{								
							}
						
						// no row was updated, so insert a new one
						try
							{	
								Hashtable<String,String> pk = getPrimaryKeyValues();
								String scn = null;
								// The first key column becomes the null-column hack, which SQLite
								// needs only when the content map is empty.
								if (pk != null && pk.size() > 0)
									{									
									scn = pk.keys().nextElement();
									}
								// A returned row id of 1 or more counts as success. A failed
								// insert is logged, and save ends with false.
								if (db.insertOrThrow(getTableName(), scn, cv) >= 1)
									{
									return afterSave();
									}
							}					
						catch(Exception ax)
							{
								CallLogger.Log("Exception inserting into table '" + getTableName() + "' :" + ax.getMessage(),ax);
							}						
					}
				catch (Exception ex)
					{
						String ers = "Exception saving to table '" + getTableName() + "' :" + ex.getMessage();
						CallLogger.Log(ers,ex);
						Log.e("WND-DBG",ers);
					}
				finally
					{
						try
							{
							db.setTransactionSuccessful();
							}
						catch(Exception exc)
							{
							}
						db.endTransaction();
					}					
				}
			catch ( Exception ex)
				{											
				}
			finally
				{
				mLock.unlock();
				}
			return false;
		}

	/**
	 * The clause is used with no arguments, so it must be literal with no ? placeholders. The
	 * method returns true whenever no exception occurs, even if no row matched. A null or empty
	 * clause deletes nothing and returns false.
	 */
	public boolean deleteWhere(SQLiteDatabase db,String spk,String errMsg)
		{
			try
				{
					mLock.lock();
					if (spk != null && spk.length() > 0)
						{
						try
							{
							db.beginTransaction();

							db.delete(getTableName(),spk,null);																						
							}
						catch(Exception ax)
							{
							String ers = "Error deleting :" + ax.getMessage();
							CallLogger.Log(ers,ax);
							Log.e("WND-DBG",ers);
							return false;
							}
						finally
							{
							try
								{
								db.setTransactionSuccessful();
								}
							catch (Exception axx)
								{									
								}
							db.endTransaction();
							}									
						return true;
						}
					db.beginTransaction();
					try
						{
						db.setTransactionSuccessful();
						}
					catch (Exception axx)
						{									
						}
					db.endTransaction();
				}
			catch (Exception ex)
				{											
				}
			finally
				{
					mLock.unlock();
				}
			return false;
			}
			
		/**
		 * Runs one statement through execSQL and returns true unless it throws. A null or empty
		 * string returns false.
		 */
		public boolean doQuery(SQLiteDatabase db,String sql,String errMsg)
		{
			try
				{
					mLock.lock();
					if (sql != null && sql.length() > 0)
						{
						try
							{
							db.beginTransaction();
							db.execSQL(sql);
							}
						catch(Exception ax)
							{
							String ers = "Exception performing query:" + ax.getMessage();
							CallLogger.Log(ers,ax);
							Log.e("WND-DBG",ers);
							return false;
							}
						finally
							{
							try
								{
								db.setTransactionSuccessful();
								}
							catch (Exception axx)
								{									
								}
							db.endTransaction();
							}						
						return true;
						}
					db.beginTransaction();
					try
						{
						db.setTransactionSuccessful();
						}
					catch (Exception axx)
						{									
						}
					db.endTransaction();
				}
			catch (Exception ex)
				{											
				}
			finally
				{
				mLock.unlock();
				}
			return false;
		}
		
		/**
		 * Returns the first column of the first row as an int, or -1 when the where clause is
		 * empty, no row matches or the query throws. For example, column "count(*)" with where
		 * "1=1" returns the table's row count.
		 */
		public int doScalarQuery(SQLiteDatabase db,String column,String where,String[] whereArgs,String errMsg)
		{
	       Cursor cd = null;
			try
				{
					mLock.lock();
					if (where != null && where.length() > 0)
						{
						try
							{
							db.beginTransaction();
							cd = db.query(getTableName(),new String[]{column}, where, whereArgs,null,null,null);
							if (cd != null)
								{
								if (cd.moveToFirst())
									{
									return cd.getInt(0);
									}
								}
							}
						catch(Exception ax)
							{
							String ers = "Exception performing query:" + ax.getMessage();
							CallLogger.Log(ers,ax);
							Log.e("WND-DBG",ers);
							}
						finally
							{
							if (cd != null)
								cd.close();
							try
								{
								db.setTransactionSuccessful();
								}
							catch (Exception axx)
								{									
								}							
							db.endTransaction();
							}											
						}
					else
						{
						db.beginTransaction();
						try
							{
							db.setTransactionSuccessful();
							}
						catch (Exception axx)
							{									
							}
						db.endTransaction();
						}
				}
			catch (Exception ex)
				{											
				}
			finally
				{
					mLock.unlock();
				}						
			return -1;			
		}

		/**
	 * Count the rows in the table.
	 * @return the number of rows.
	 */
		public int getRowCount(SQLiteDatabase db)
		{
			int rtn = -1;
			try
				{
				mLock.lock();
				try
					{
					String err = "";
					// doScalarQuery refuses an empty where clause, so this always-true condition
					// is what makes it count every row.
					String qry = "1=1";
					// This outer transaction and lock nest with the ones doScalarQuery takes
					// again, which works because both the lock and SQLite transactions are
					// reentrant on the same thread.
					db.beginTransaction();			
					rtn = doScalarQuery(db,"count(*)",qry,null,err);
					}
				catch (Exception exc)
					{
					Log.e("WND-DBG","Exception getting count:" +  exc.getMessage());
					}
				finally
					{
					try
						{
						db.setTransactionSuccessful();
						}
					catch (Exception ex2)
						{							
						}
					db.endTransaction();
					}
				}
			catch (Exception ex)
				{
				return -1;
				}
			finally
				{
				mLock.unlock();
				}				
			return rtn;
		}
		
		/**
		 * Count the rows in the table that match the given selection.
		 * @return the number of rows.
		 */
			public int getRowCount(SQLiteDatabase db,String qry)
			{
				// A null or empty qry makes doScalarQuery return -1. qry takes no arguments, so it
				// must be a literal clause.
				int rtn = -1;
				try
					{
					mLock.lock();
					try
						{
						String err = "";
						db.beginTransaction();			
						rtn = doScalarQuery(db,"count(*)",qry,null,err);
						}
					catch (Exception exc)
						{
						Log.e("WND-DBG","Exception getting count:" +  exc.getMessage());
						}
					finally
						{
						try
							{
							db.setTransactionSuccessful();
							}
						catch (Exception ex2)
							{							
							}
						db.endTransaction();
						}
					}
				catch (Exception ex)
					{
					return -1;
					}
				finally
					{
					mLock.unlock();
					}				
				return rtn;
			}
		
	}
