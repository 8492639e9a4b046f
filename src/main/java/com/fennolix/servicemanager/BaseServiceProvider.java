/*
 * Supplies the shared base for an account's service providers. It hands each thread its own SQLite
 * handle, builds and configures the provider class for an account, and runs a generic sync cycle
 * whose protocol steps subclasses supply by overriding methods. fetchChanges first pushes locally
 * queued mail, task, contact and event changes through the overridable send methods. It then calls
 * synchronizeAll repeatedly and stores each batch through saveCreateUpdateChanges,
 * saveDeleteChanges, updateSyncParameters and trimDatabase. State shared across instances is
 * static: per-thread database handles, a cache of the last loaded account parameters, and two
 * string monitors that serialize outbound mail work and folder sync-key work.
 */
package com.fennolix.servicemanager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.util.Log;

import com.fennolix.activesync.ActiveSyncRequestBase;
import com.fennolix.contacthelpers.ContactsBridge;
import com.fennolix.daemon.ActiveSyncListenerSvc;
import com.fennolix.daemon.AppointmentReminderSvc;
import com.fennolix.daemon.StartupReceiver;
import com.fennolix.daemon.TaskReminderSvc;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.NotificationMails;
import com.fennolix.data.appobjects.OofSettings;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.data.appobjects.Task;
import com.fennolix.helpers.language.LanguageHelpers;
import com.fennolix.helpers.language.LanguageInfo;
import com.fennolix.libraries.data.BlobDBHelper;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.libraries.data.DBHelpers;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.StatusBarUpdater;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.FreeBusyData;
import com.fennolix.nitroid.helpers.RefreshManager;
import com.fennolix.nitroid.helpers.RefreshableView;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.UIHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Instances are made by reflection in getServiceProviderForAccount, so each subclass needs an
 * accessible no-argument constructor. mContext and mAccountParams are assigned right after
 * construction rather than passed in.
 */
public class BaseServiceProvider implements IServiceProvider 
{
	
	/**
	 * A string literal is interned, so every provider instance in the process locks this same
	 * object, and reloadFolder and saveFolderList never run at once on different threads.
	 */
	private static final String FOLDER_SYNC_LOCK = "Folder_Save_Lock_PushThread";
	
	/**
	 * Monitor for processOutboundMails; being an interned literal, it lets only one thread at a
	 * time, across all instances, run the outbound mail pass.
	 */
	private static final String OUT_BOUND_MAIL_SYNC = "OUTBOUND_MAIL_SYNC";
	
	/**
	 * Static, so one value is shared by every instance and subclass; setUploadOnlyMode sets it to
	 * true.
	 */
	protected static boolean bUploadOnNextSync = false;



	private static AccountParameters mLKGAccountInfo = null;
	
	public Context getContext()
	{
		return mContext;
	}
	
	/**
	 * When no network is active, getActiveNetworkInfo returns null and the next line throws; the
	 * exception is caught and logged, so the result is false rather than an error.
	 */
	public static boolean isConnected(Context ctx) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo active_network_info = connectivityManager.getActiveNetworkInfo();
            CallLogger.Log("Active Network state:" + active_network_info.getDetailedState().toString());
            if (active_network_info.isConnected())
            {
            	return true;
            }
        } catch (Exception ex) {
        	CallLogger.Log("Getting Active Network state:", ex);       	
		}
		
		return false;
	}

	/**
	 * Set by getServiceProviderForAccount; syncContactToPhone, deletePhoneContact, instantRefresh
	 * and several other methods dereference it without a null check, so a provider created another
	 * way must set it before use.
	 */
	public AccountParameters mAccountParams = null;
	protected Context mContext = null;
	
	public SQLiteDatabase getDatabase()
	{
		return getDatabase(mContext);
	}
	
	/**
	 * bReadOnly is ignored; the caller gets the same writable per-thread handle as every other
	 * overload.
	 */
	public static SQLiteDatabase getDatabase(Context cont, boolean bReadOnly)
	{
		return getDatabase(cont,bReadOnly, false);
	}
	
	/**
	 * Neither flag nor a separate database is used: this returns the calling thread's ordinary
	 * handle, the same one getDatabase hands out.
	 */
	public static SQLiteDatabase getActiveSyncDatabase(Context cont, boolean bReadOnly)
	{
		return getDatabase(cont);
	}
	
	/**
	 * Per-thread state: each thread keeps its own helper and open handle, and threadDBMap labels
	 * every handed-out handle as "threadName:threadId" so listDBs and clearDatabaseSettings can
	 * reach the handles of other threads.
	 */
	protected static ThreadLocal<DBHelpers> dbHelper = new ThreadLocal<DBHelpers>();
	protected static ThreadLocal<SQLiteDatabase> threadDB = new ThreadLocal<SQLiteDatabase>();
	protected static Hashtable<SQLiteDatabase,String> threadDBMap = new Hashtable<SQLiteDatabase, String>();
	/**
	 * In this class these three are only ever reset to null, by clearDatabaseSettings.
	 */
	protected static DBHelpers mDBHelper = null;
	protected static DBHelpers mBGDBHelper = null;
	protected static DBHelpers mASDBHelper = null;
	
	/**
	 * Resolves the calling thread's handle in three steps: reuse an open cached handle, else
	 * reopen through the thread's existing helper, else create a new helper and open through it.
	 * The result is registered in the thread slot and map in the finally block. Returns null when
	 * the helper or handle cannot be made.
	 */
	private static SQLiteDatabase getDatabase(Context cont)
	{
		SQLiteDatabase db = null;
		try
		{
			// Held for the whole lookup and released in the finally block on every path, including
			// the early return. clearDatabaseSettings takes the same lock, so it cannot replace
			// the ThreadLocals in the middle of this method.
			DBBase.lockDBAccess();
			if (threadDB != null  && threadDB.get() != null)
			{
				db = threadDB.get();
				// A handle closed elsewhere, for example by clearDatabaseSettings, is dropped from
				// the slot and a new one is opened below.
				if (db.isOpen())
					return db;
				
				threadDB.remove();				
			}
			
			try
			{
				// If this reopen throws, db stays null, and because the helper still exists the
				// creation block below is skipped, so the method returns null.
				if (dbHelper.get() != null)
				{
					dbHelper.get().close();					
					db = dbHelper.get().getWritableDatabase();
				}
			}
			catch (Exception ex)
			{
				StoopidHelpers.emergencyLogStack("SEVERE Exception opening database from cached handle:" + ex.getMessage() + "\nContext class was :" + cont.getClass().getName());
			}
			
			if (dbHelper.get() == null)
			{
				try
				{
					
					// The installed package's versionCode is passed to DBHelpers as its version
					// argument, and the path comes from DBHelpers.getDBPath.
					PackageInfo pi = cont.getPackageManager().getPackageInfo(cont.getPackageName(), 0);
					
					DBHelpers dbh = new DBHelpers(cont, DBHelpers.getDBPath(), null,  pi.versionCode,false);
					dbHelper.set(dbh);
					
					CallLogger.Log("Request for database in thread " + Thread.currentThread().getId() + " returned a new thread local helper.");
				}	
				catch (Exception ex)
				{		
					if (!CallLogger.isEnabled())
						CallLogger.EnableLogging();

					CallLogger.Log(true,"FATAL Exception opening database, getting dbhelper:" + ex.getMessage());
					CallLogger.Log(true,"Context class was :" + cont.getClass().getName());
					// The finally block still runs after this return: it logs the null result and
					// releases the lock.
					return null;
				}
				
				try
				{
					dbHelper.get().close();					
					db = dbHelper.get().getWritableDatabase();
				}
				catch (Exception ex)
				{
					if (!CallLogger.isEnabled())
						CallLogger.EnableLogging();
					
					CallLogger.Log(true,"FATAL Exception opening database, getting writable database:" + ex.getMessage());
					CallLogger.Log(true,"Context class was :" + cont.getClass().getName());
				}
				
			}
		}
		catch (Exception ex)
		{
			if (!CallLogger.isEnabled())
				CallLogger.EnableLogging();
			
			CallLogger.Log(true,"FATAL Exception opening database:" + ex.getMessage());
			
			CallLogger.Log(true,"Context class was :" + cont.getClass().getName());
		}
		finally
		{
			if (db == null)
			{

				StoopidHelpers.emergencyLogStack("returning NULL database");
				
			}
			else
			{
				// Only a handle that differs from the thread's current one is stored and labelled,
				// so reusing the cached handle leaves the map untouched.
				if (threadDB.get() != db)
				{
					threadDB.set(db);
					threadDBMap.put(db, Thread.currentThread().getName() + ":" + Thread.currentThread().getId());
				}
			}
			
				
			DBBase.unlockDBAccess();
		}
		return db;
	}
	
	/**
	 * Works only on the calling thread's slots, because a ThreadLocal reaches only the current
	 * thread's values; each thread that used getDatabase must call this itself. The handle is
	 * closed only when it was found in threadDBMap, but the slot is emptied either way.
	 */
	public static void cleanupDatabases()
	{
		if (threadDB.get() != null)
		{
			String threadName = null;
			try
			{
				threadName = threadDBMap.get(threadDB.get());
				threadDBMap.remove(threadDB.get());
				CallLogger.Log("Remove database for thread :" + threadName);
				listDBs();
			}
			catch (Exception ex)
			{
				CallLogger.Log("Unable to remove database for thread :" + ex.getMessage());
			}
			if (threadName != null)
			{
				CallLogger.Log("Closing database for thread :" + threadName);
				try
				{
					threadDB.get().releaseReference();
					threadDB.get().close();
				}
				catch (Exception ex2)
				{
					CallLogger.Log("Exception closing database for thread :" + ex2.getMessage());
				}
			}
			
			threadDB.remove();
		}
		
		
		
		if (dbHelper.get() != null)
		{
			DBHelpers dbh = dbHelper.get();
			dbh.close();
			dbHelper.remove();
			
		}
		// The thread's connection to the search index (written by the item saves) goes too.
		BlobDBHelper.cleanupDatabases();
	}
	
	/**
	 * Builds one line per handle still registered in threadDBMap, meaning handles whose thread has
	 * not run cleanupDatabases since clearDatabaseSettings last reset the map. It logs the text
	 * and returns it; an empty string means none remain.
	 */
	public static String listDBs()
	{
		String sres = "";
		
		try
		{
			Enumeration<String> thrds = threadDBMap.elements();
			while(thrds.hasMoreElements())
			{
				String elt = thrds.nextElement();
				sres += "DB Still allocated for thread :" + elt + "\n";
			}							
		}
		catch (Exception ex)
		{
			
		}
		
		CallLogger.Log(sres);
		return sres;
	}

	public static SQLiteDatabase getDatabase(Context cont, boolean bReadOnly, boolean bBackground) 
	{
		return getDatabase(cont);
	}
	
	/**
	 * Closes every registered handle of every thread, then swaps in new ThreadLocal and map
	 * instances. This drops all threads' cached handles and helpers at once, and the next
	 * getDatabase on any thread builds a fresh helper.
	 */
	public static void clearDatabaseSettings()
	{
		// The search index lies beside the database, so its connections are reset as well.
		BlobDBHelper.clearDatabaseSettings();
		DBBase.lockDBAccess();
		try
		{
			mDBHelper = null;
			mBGDBHelper = null;
			mASDBHelper = null;
			try
			{
				Enumeration<SQLiteDatabase> thrds = threadDBMap.keys();
				while(thrds.hasMoreElements())
				{
					SQLiteDatabase db = thrds.nextElement();
					if (db != null)
					{
						try
						{
							if (db.isOpen())
								db.close();
						}
						catch (Exception ex)
						{
							
						}
					}
				}
			}			
			catch (Exception ex)
			{
				// the assignments below must still be done if closing failed
			}
			// Replacing the ThreadLocal objects, rather than calling remove, is what clears the
			// slots of threads other than the caller.
			threadDB = new ThreadLocal<SQLiteDatabase>();
			threadDBMap = new Hashtable<SQLiteDatabase, String>();
			dbHelper = new ThreadLocal<DBHelpers>();
			
		}
		catch (Exception ex)
		{
			
		}
		finally
		{
			DBBase.unlockDBAccess();
		}
		
		
	}

	/**
	 * With the cache empty, the next getServiceProviderForAccount reads the account row from the
	 * database again.
	 */
	public static void clearAccountSettings() 
	{
		mLastSavedAccountInfo = null;
	}

	@Override
	public void updateInBoxID(SQLiteDatabase db) 
	{
		
	} 

	// escapes single quotes for use inside a quoted SQL literal
	private static String escapeSql(String value)
	{
		// Doubles each quote: O'Neil becomes O''Neil. A null input returns null, which a caller
		// concatenating it into quotes turns into the text 'null'.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Loads the account parameters, from the static cache or the AccountID row, then instantiates
	 * the class named in ServerClass and hands it the context and parameters. Returns null only
	 * when instantiation fails.
	 */
	public static BaseServiceProvider getServiceProviderForAccount(Context cont, String AccountID)
	{
			 
		AccountParameters ap = null;
		
		// Once the cache is filled it is returned for every AccountID, without comparing the ID.
		if(mLastSavedAccountInfo == null) {
				
			SQLiteDatabase db = getDatabase(cont,false);
			
			
			try
			{
				String error = "";
				DBBase.lockDBAccess();
				AccountParameters tap = new AccountParameters();
				// AccountID is bound as a parameter, so it needs no escaping; only the first
				// matching row is used.
				ArrayList<DBBase> al = tap.loadWhere(db, false, tap.getColumnNames(),"AccountID=?", new String[]{ AccountID }, null, null, null, null, error);
				if (al != null && al.size() > 0)
				{
					ap = (AccountParameters)(al.get(0));
					mLastSavedAccountInfo = ap;
				}
				
				// When no row matches, default parameters from init() are used and are not cached,
				// so the next call queries the database again.
				if (ap == null)
				{
					String se = "Unable to find account configuration for : " + AccountID;
					Log.e("WND-DBG", se);
					ap = new AccountParameters();
					ap.init();
				}
			}
			finally 
			{				
				DBBase.unlockDBAccess();				
			}

		}
		else {
			DBBase.lockDBAccess();
			ap = mLastSavedAccountInfo;
			DBBase.unlockDBAccess();
		}

		
		
		
		// A missing class name falls back to a fixed provider class, so an account row without one
		// still gets a provider.
		if (ap.ServerClass == null)
			ap.ServerClass = "com.fennolix.activesync.ActiveSyncServiceProvider25";
		
		try
		{
			// Any failure here, such as an unknown class, a class that is not a
			// BaseServiceProvider (ClassCastException) or a throwing constructor, is caught,
			// logged and turned into a null result.
			BaseServiceProvider bsp = (BaseServiceProvider)Class.forName(ap.ServerClass).newInstance();
			if (bsp != null)
			{
				bsp.mContext = cont;
				bsp.mAccountParams = ap;
				
				StartupReceiver.setAccountParameters(ap);
				return bsp;
			}
		}
		catch (Exception ex)
		{
			Log.e("WND-DBG", "Exception intantiating Service Provider :" + ap.ServerClass + " - " + ex.getMessage());
		}
		
		return null;
	}

	
	/**
	 * Cache filled by getServiceProviderForAccount on a successful load and emptied by
	 * clearAccountSettings.
	 */
	public static AccountParameters mLastSavedAccountInfo = null;

	/**
	 * Returns the total number of changes fetched, or -1 when initialization fails, no network is
	 * connected, synchronizeAll reports an error, or saving a batch fails. On the no-network path
	 * the reason is appended to sbError. Local outbound queues are pushed before anything is
	 * pulled from the server.
	 */
	@Override
	public int fetchChanges(StatusBarUpdater uiUpdater, IntWrapper nNewMails, StringBuilder sbError) 
	{
		SQLiteDatabase db;

		UIHelpers.UpdateUI(uiUpdater, "Synchronizing...", "Initializing connection...");
		
		if (!initializeForCall(sbError))
		{
			return -1;
		}
		
		if (isConnected(mContext))
		{
			processOutboundMails(uiUpdater, sbError);
			processOutboundTasks(uiUpdater, sbError);

			db = getDatabase(mContext,false, true);
			
			Contact cnt = new Contact();
			
			try
			{
				String error = "";
				 
				// Every outbound queue in this class is selected with the same filter: Direction 2
				// and Status 2 or 4. isConnected is checked again before the loop, so losing the
				// network after the mail and task passes skips this queue.
				ArrayList<DBBase> cnts = cnt.loadWhere(db, false, null, "Direction=? and Status in(?,?)",
						new String[]{"2", "2", "4"},
						null, null, null, null, error);
				 
				if (cnts != null && isConnected(mContext))
				{
					for (int icnt = 0; icnt < cnts.size(); icnt++)
					{
						 cnt = (Contact)cnts.get(icnt);
						 String smsg = String.format("Processing Contacts (%d of %d)", icnt + 1, cnts.size());
						 UIHelpers.UpdateUI(uiUpdater, null, smsg);
						 CallLogger.Log(smsg);
						 boolean bSuccess;
						 
						 // A photo update, a delete (which needs the server ID and change key) or
						 // otherwise a create-or-update; each returns true only when the server
						 // call succeeded.
						 if (cnt.Operation == Contact.CNT_OPERATION_UPDATE_PHOTO)
						 {
							 CallLogger.Log("Update contact");
							 bSuccess = updateContactPhoto(db, uiUpdater,mAccountParams,cnt, sbError);
						 }
						 else if (cnt.Operation == Contact.CNT_OPERATION_DELETE)
						 {
							 CallLogger.Log("Delete contact");
							 bSuccess = DeleteItem(uiUpdater,mAccountParams,cnt.OriginalContactID, cnt.OriginalContactChangeKey, sbError);								 
						 }
						 else
						 {
							 CallLogger.Log("Update contact");
							 bSuccess = CreateUpdateContact(db, uiUpdater,mAccountParams,cnt,sbError);								 
						 }
						 
						 // RetryCount is checked before it is incremented, so the row is marked as
						 // error on its third failure: 0 becomes 1, 1 becomes 2, and at 2 the
						 // status changes and the count becomes 3.
						 if (!bSuccess)
						 {
							 if (cnt.RetryCount >= 2)
								 cnt.Status = Contact.CNT_STATUS_ERROR;
								 
							 cnt.RetryCount++;
							 CallLogger.Log("Failed : Retry count is now " + cnt.RetryCount);								 
							 cnt.save(db,error);						 
						 }
						 else 
						 {
							CallLogger.Log("Success: Deleting");
							// A successful push removes the queued row by _id.
							cnt.deleteWhere(db,"_id=" + cnt._id,error);
						}							 
					}
				}
			}
			catch (Exception ex)
			{
				CallLogger.Log("Error saving sending Contacts.",ex);
			}
			
			// Returns the thread's same handle unless it was closed meanwhile.
			db = getDatabase(mContext,false, true);
			
			Event evt = new Event();
			
			try
			{
				String error = ""; 
				 
				ArrayList<DBBase> evts = evt.loadWhere(db, false, null, "Direction=? and Status in(?,?)",
						new String[]{"2", "2", "4"},
						null, null, null, null, error);
				 
				if (evts != null && isConnected(mContext))
				{
					for (int ievt = 0; ievt < evts.size(); ievt++)
					{
						Event evt1 = (Event)evts.get(ievt);
						String smsg = String.format("Processing events (%d of %d)", ievt + 1, evts.size());
						UIHelpers.UpdateUI(uiUpdater, null, smsg);
						CallLogger.Log(smsg);
						 
						 boolean bSuccess;
						 
						 // With no original server ID the event is new and is created; with one it
						 // is updated.
						 if (evt1.Operation == Event.EVT_OPERATION_DELETE)
						 {
							 CallLogger.Log("Delete event");
							 bSuccess = DeleteItem(uiUpdater,mAccountParams,evt1.OriginalEventID, evt1.OriginalEventChangeKey, sbError);								 
						 }
						 else if (evt1.OriginalEventID != null)
						 {
							 CallLogger.Log("Update event");
							 bSuccess = UpdateEvent(db, uiUpdater,mAccountParams,evt1,sbError);								 
						 }
						 else
						 {
							 CallLogger.Log("Create event");
							 bSuccess = CreateEvent(db, uiUpdater,mAccountParams,evt1,sbError);
						 }
						 
						 if (!bSuccess)
						 {
							 if (evt1.RetryCount >= 2)
								 evt1.Status = Event.EVT_STATUS_ERROR;
								 
							 evt1.RetryCount++;
							 CallLogger.Log("Failed : Retry count is now " + evt1.RetryCount);								 
							 evt1.save(db,error);						 
						 }
						 else 
						 {
							CallLogger.Log("Success: Deleting");
							evt1.deleteWhere(db,"_id=" + evt1._id,error);
						}							 
					}
				}
			}
			catch (Exception ex)
			{
				CallLogger.Log("Error saving sending events.",ex);
			}

			ArrayList<MailMessage> AddedChangedMail = new ArrayList<MailMessage>();
			ArrayList<Contact> AddedChangedContacts = new ArrayList<Contact>();
			
				
			ArrayList<String> DeletedMailIDs = new ArrayList<String> ();			        		        
			
			// Filled by synchronizeAll; when its Value is true after a batch, the loop asks for
			// another batch.
			BoolWrapper bMoreChanges = new BoolWrapper();
			int nChanges,nChangesTotal = 0;
			
			// continue in a do-while jumps to the while test, so an empty batch with bMoreChanges
			// set simply fetches the next one. An empty batch without it ends the loop before
			// anything is saved.
			do 
			{
			
				CallLogger.Log("Starting synchronization.");
				// The lists are cleared at the start of each pass, so every batch is saved exactly
				// once.
				AddedChangedContacts.clear();
				AddedChangedMail.clear();
				DeletedMailIDs.clear();
				nChanges = synchronizeAll(uiUpdater,null,AddedChangedMail, AddedChangedContacts, DeletedMailIDs, mAccountParams, bMoreChanges, nNewMails, sbError);
				if (nChanges == -1)
				{
					UIHelpers.UpdateUI(uiUpdater, "Error", sbError.toString());
					CallLogger.Log("Error performing synchronization.");
					return -1;
				}
				 
				 nChangesTotal += nChanges;
				
				 if (nChanges == 0 && bMoreChanges.Value)
						continue;
				 
				 
				if (nChanges == 0)
						break;
				
				UIHelpers.UpdateUI(uiUpdater, null, "Saving changes (" + nChanges + ")...");
			
				boolean bfailure = false;
				
				if (AddedChangedMail.size() > 0 || AddedChangedContacts.size()>0)
					if (saveCreateUpdateChanges(uiUpdater,AddedChangedMail, AddedChangedContacts,null, mAccountParams, mAccountParams.AccountID) == -1)
					{
						CallLogger.Log("Error saving new mail messages.");
						bfailure = true;
					}
				
				if (DeletedMailIDs.size() > 0)
					if (saveDeleteChanges(uiUpdater,DeletedMailIDs, mAccountParams, mAccountParams.AccountID) == -1)
					{
						CallLogger.Log("Error saving deleted mail messages.");
						bfailure = true;
					}
	            
	            // Sync state is saved after each batch's rows are stored and before the next batch
	            // is requested.
	            if (!updateSyncParameters(mAccountParams, mAccountParams.AccountID))
	            {
	            	CallLogger.Log("Error saving synchronization status.");
	            	bfailure = true;
	            }
	            
	            if (!trimDatabase(mAccountParams))
	            {
	            	CallLogger.Log("Error trimming database.");
	            	bfailure = true;
	            }
	            
	            // All four steps are attempted before a failure is reported, so one failed step
	            // does not prevent the others from running.
	            if (bfailure)
	            {
	            	return -1;
	            }									
									
			}
			while (bMoreChanges.Value);
			
			// A failure of this final save is only logged; the fetched total is still returned.
			if (!updateSyncParameters(mAccountParams, mAccountParams.AccountID))
            {
            	CallLogger.Log("Error saving synchronization status.");
            }
							
			UIHelpers.UpdateUI(uiUpdater, "Done", "Synchronization completed.");
			CallLogger.Log("Synchronization completed with nchanges =" + nChangesTotal);
			
			return nChangesTotal;	
		}	
		else
		{
			sbError.append("Not connected to a network");
		}
		return -1;				
	}
	
	/**
	 * Uses the same queue filter and delete-on-success handling as the contact and event queues.
	 * Complete, incomplete and delete each have a call of their own; any other operation is a
	 * create-or-update.
	 */
	private void processOutboundTasks(StatusBarUpdater uiUpdater, StringBuilder sbError) 
	{
		SQLiteDatabase db = getDatabase(mContext,false, true);
		
		Task tsk = new Task();
		
		try
		{
			String error = "";
			 
			ArrayList<DBBase> tsks = tsk.loadWhere(db, false, null, "Direction=? and Status in(?,?)",
					new String[]{"2", "2", "4"},
					null, null, null, null, error);
			 
			if (tsks != null && isConnected(mContext))
			{				
				for (int itsk = 0; itsk < tsks.size() ; itsk++)
				{
					 tsk = (Task)tsks.get(itsk);
					 String smsg = String.format("Processing Task (%d of %d)", itsk + 1, tsks.size());
					 UIHelpers.UpdateUI(uiUpdater, null, smsg);
					 CallLogger.Log(smsg);
					 boolean bSuccess;
					 
					 if (tsk.Operation == Task.TASK_OPERATION_COMPLETE)
					 {
						 CallLogger.Log("Mark Task");
						 bSuccess = markTask(db, uiUpdater, mAccountParams,tsk, true, sbError);
					 }
					 else if (tsk.Operation == Task.TASK_OPERATION_INCOMPLETE)
					 {
						 CallLogger.Log("Mark Task");
						 bSuccess = markTask(db, uiUpdater, mAccountParams,tsk, false, sbError);
					 }					 
					 else if (tsk.Operation == Task.TASK_OPERATION_DELETE)
					 {
						 CallLogger.Log("Delete task");
						 bSuccess = DeleteItem(uiUpdater,mAccountParams,tsk.OriginalTaskID, tsk.OriginalTaskChangeKey, sbError);								 
					 }
					 else
					 {
						 CallLogger.Log("Update task");
						 bSuccess = CreateUpdateTask(db, uiUpdater,mAccountParams,tsk,sbError);								 
					 }
					 
					 if (!bSuccess)
					 {
						 // As with contacts, the third failure marks the task as error, because
						 // the count is checked before it is incremented.
						 if (tsk.RetryCount >= 2)
							 tsk.Status = Task.TASK_STATUS_ERROR;
							 
						 tsk.RetryCount++;
						 CallLogger.Log("Failed : Retry count is now " + tsk.RetryCount);								 
						 tsk.save(db,error);						 
					 }
					 else 
					 {
						CallLogger.Log("Success: Deleting");
						tsk.deleteWhere(db,"_id=" + tsk._id,error);
					}								
												
				}
			}
		}
		catch (Exception ex)
		{
			CallLogger.Log("Error saving sending tasks.",ex);
		}
	}

	/**
	 * Pushes each queued mail action to the server under the shared outbound monitor. A failed
	 * action keeps its row for retry; a successful one is saved with the sent status and then
	 * removed.
	 */
	protected void processOutboundMails(StatusBarUpdater uiUpdater, StringBuilder sbError)
	{
		synchronized (OUT_BOUND_MAIL_SYNC) 
		{
			CallLogger.Log("Looking for changes to update");
			MailMessage mms = new MailMessage();
			
			SQLiteDatabase db = getDatabase(mContext,false, true);
			
			try
			{
				Folder fldr = Folder.getInboxFolder(db);
				// The inbox is repaired through updateInBoxID when it is missing, or when it is
				// flagged distinguished and its FolderID still equals its distinguished name; any
				// exception in this check is ignored.
				if (fldr == null || (fldr != null && fldr.FolderID.equals(fldr.DistingiushedName) && fldr.IsDistingiushed))
				{
					CallLogger.Log("Inbox is not set up correctly");
					updateInBoxID(db);
				}
			}
			catch (Exception ex)
			{
				
				
			}

			
			try
			{
				String error = "";
				CallLogger.Log("Looking for messages to update");
				// select messages ready to be sent
				ArrayList<DBBase> msgs = mms.loadWhere(db, false, mms.getColumnNames(),"Direction=? and Status in(?,?)",
						new String[]{"2", "2", "4"},
						null, null, null, null, error);
				if (msgs != null)
				{
					for (int imsg = 0; imsg < msgs.size() ; imsg++)
					{
						 MailMessage msg = (MailMessage)msgs.get(imsg);
						 String smsg = String.format("Processing message (%d of %d)", imsg + 1, msgs.size());
						 UIHelpers.UpdateUI(uiUpdater, null, smsg);
						 CallLogger.Log(smsg);
						 boolean bSuccess;
						 
						 // SendAction picks the server call: delete, mark read, mark unread, move,
						 // a calendar reply (accept, decline or tentative), or by default sending
						 // the message.
						 if (msg.SendAction == MailMessage.MSG_SEND_ACTION_DELETE)
						 {
							 CallLogger.Log("Deleting message");
							 
							 bSuccess = DeleteItem(uiUpdater,mAccountParams,msg.OriginalMessageID, msg.OriginalMessageChangeKey, sbError);
						 }
						 else if (msg.SendAction == MailMessage.MSG_SEND_ACTION_MARK_READ)
						 {
							 CallLogger.Log("Marking message as READ");							 
							 bSuccess = MarkItemRead(uiUpdater,mAccountParams,msg.OriginalMessageID, msg.OriginalMessageChangeKey, sbError, true);
						 }
						 else if (msg.SendAction == MailMessage.MSG_SEND_ACTION_MARK_UNREAD)
						 {
							 CallLogger.Log("Marking message as UNREAD");							 
							 bSuccess = MarkItemRead(uiUpdater,mAccountParams,msg.OriginalMessageID, msg.OriginalMessageChangeKey, sbError, false);
						 }
						 else if (msg.SendAction == MailMessage.MSG_SEND_ACTION_MOVE)
						 {							 
							 CallLogger.Log("Moving Message");							 
							 // For a move, BodyAbstract is passed as the original folder and
							 // FolderID as the target.
							 bSuccess = MoveItem(uiUpdater,mAccountParams,msg.OriginalMessageID, msg.OriginalMessageChangeKey, msg.BodyAbstract, msg.FolderID, sbError);
						 }
						 else if (msg.SendAction == MailMessage.MSG_SEND_ACTION_ACCEPT ||  
								 msg.SendAction == MailMessage.MSG_SEND_ACTION_DECLINE || msg.SendAction == MailMessage.MSG_SEND_ACTION_TENTATIVE)
						 {
							 CallLogger.Log("Sending calendar response");
							 
							 bSuccess = respondCalendarMessage(uiUpdater,mAccountParams,msg, sbError);
						 }
						 else
						 {
							 CallLogger.Log("Sending message");
							 bSuccess = SendMessage(uiUpdater,mAccountParams,msg, sbError);
						 }
						 
						 // Re-fetched in case the handle lookup at the top returned null.
						 if (db == null)
						 {
							 db = getDatabase(mContext,false, true);
						 }
						 
						 
						 if (!bSuccess)
						 {
							 // Unlike the other queues, the count is incremented before the check,
							 // so the second failure marks the message as error.
							 msg.RetryCount++;
							 // A move keeps BodyAbstract, since that field carries the move's
							 // source folder. sbError is not cleared between messages, so the
							 // stored text holds every error appended so far in this call.
							 if (msg.SendAction != MailMessage.MSG_SEND_ACTION_MOVE)
								 msg.BodyAbstract = sbError.toString();							 
							 CallLogger.Log("Failed : Retry count is now " + msg.RetryCount);
							 
							 if (msg.RetryCount >= 2)
								 msg.Status = MailMessage.MSG_STATUS_ERROR;
								 
							 msg.save(db,error);						 
						 }
						 else 
						 {
						        msg.BodyAbstract = null;
						        CallLogger.Log("SUCCESS ; deleting");
						        msg.Status = MailMessage.MSG_STATUS_SENT;
						        msg.save(db,error);
						        // The row is first saved with the sent status; this delete then
						        // removes every row with Status=3, not only this message's row.
						        if (!msg.deleteWhere(db,"Status=3",error) )
						        {
						            CallLogger.Log("Delete failed..");
						        }						        
						}							 
					}
				}
			}
			catch (Exception ex)
			{
				CallLogger.Log("Error saving sending messages.",ex);
			}
		}
	}

	@Override
	public boolean respondCalendarMessage(StatusBarUpdater uiUpdater,
			AccountParameters accountParams, MailMessage msg, StringBuilder sbError) 
	{
		return false;
	}

	@Override
	public boolean MoveItem(StatusBarUpdater uiUpdater,
			AccountParameters accountParams, String originalMessageID,
			String originalMessageChangeKey, String originalFolder,
			String folderID, StringBuilder sbError) 
	{
		return false;
	}

	@Override
	public boolean MarkItemRead(StatusBarUpdater uiUpdater,
			AccountParameters accountParams, String originalMessageID,
			String originalMessageChangeKey, StringBuilder sbError, boolean bRead) 
	{
		return false;
	}

	/**
	 * Fails when no account parameters are set or when initializeConnection fails. Here
	 * initializeConnection returns false, so without a subclass override every fetchChanges
	 * returns -1.
	 */
	@Override
	public boolean initializeForCall(StringBuilder sbError) 
	{
		if (mAccountParams == null)
		{			
			String err = "Call to fetchChanges in BaseServiceProvider without initializing AccountParams";
			sbError.append(err);
			CallLogger.Log(err);
			return false;
		}
		if (!initializeConnection(mAccountParams))
		{
			String err = "Error initializing connection.";
			sbError.append(err);
			CallLogger.Log(err);
			return false;			
		}
		return true;
	}

	@Override
	public boolean SendMessage(StatusBarUpdater uiUpdater,
			AccountParameters accountParams, MailMessage msg,
			StringBuilder sbError) 
	{
		return false;
	}

	/**
	 * Deletes old mail and events, but returns false for null parameters or MaxDays below 1, which
	 * fetchChanges turns into -1. Example: MaxDays 30 removes mail whose ReceivedOn is more than
	 * 30 days before now, and events starting over 14 days ago unless IsRecurrence is 1.
	 * Exceptions are only logged and true is still returned.
	 */
	protected boolean trimDatabase(AccountParameters accountParams) 
	{
		if (accountParams == null || accountParams.MaxDays < 1)
			return false;
		
		SQLiteDatabase db = getDatabase(mContext,false, true);
		try
		{
			MailMessage msg = new MailMessage();
			String error = "";
			Calendar now = Calendar.getInstance();
			now.add(Calendar.DAY_OF_MONTH, -accountParams.MaxDays);
	        
	        long timeWatermark = now.getTime().getTime();
		    CallLogger.Log("Deleting mails received before "  + now.getTime().toLocaleString());

	        
	        
	        msg.deleteWhere(db, "ReceivedOn<" + timeWatermark,error);
	        
	        // delete calendar events older than 14 days
        	now = Calendar.getInstance(); 
        	now.add(Calendar.DATE,-14);         		
			CallLogger.Log("Deleting events before "  + now.getTime().toLocaleString());
			Event evt = new Event();
			timeWatermark = now.getTime().getTime();
		        evt.deleteWhere(db, "StartDateTime<" + timeWatermark + " and IsRecurrence<>1",error);
		}
		catch (Exception ex)
		{
			CallLogger.Log("Error trimming databases",ex);
		}	
		
		return true;
	}

	@Override
	public boolean initializeConnection(AccountParameters ap) 
	{
		return false;
	}

	/**
	 * Stores one fetched batch. Each item's existing row, matched by its server ID, is deleted
	 * before the new copy is saved, which makes a re-fetched item replace the stored one. The
	 * return counts only mail rows saved; -1 means there was no database.
	 */
	@Override
	public int saveCreateUpdateChanges(StatusBarUpdater uiupdater,	ArrayList<MailMessage> AddedChangedMail,
			ArrayList<Contact> addedChangedContacts,ArrayList<Task> addedChangedTasks,			
			AccountParameters AccountParams,
			String AccountID) 
	{
		SQLiteDatabase db;
		
		int nUpdates=0;
		
		

		 db = getDatabase(mContext,false,true);
		 if (db == null)
		 {
			 String se = "Database is not initialized";
			 Log.e("WND-DBG",se);
			 return -1;
		 }
			       
		 String error = "";
		 
		 if (AddedChangedMail != null)
			 for (int i=0; i < AddedChangedMail.size(); i++)
			 {
				 MailMessage mms = AddedChangedMail.get(i);
				 mms.AccountID = AccountID;
       		
				 mms.deleteWhere(db, "MessageID='" + escapeSql(mms.MessageID) + "'" , error);
       		
				 if (!mms.save(db,error))
				{	        			
					 Log.e("WND-DBG","Error saving message :" + error);
				}
				 else
					{
						RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.EmailList);
						nUpdates++;                		
					}
			 }
		 
		 if (addedChangedContacts != null)
		 {
			 for (int i=0; i < addedChangedContacts.size(); i++)
			 {
				 Contact cnt = addedChangedContacts.get(i);
				 // Carries the phone-book link from the stored row onto the replacement, so the
				 // later phone sync updates the linked phone entry instead of losing it.
				 Contact orgContact  = Contact.getContactForID(db, cnt.ContactID);
				 if (orgContact!= null && orgContact.PhoneBookID > 0)
				 {
					 cnt.PhoneBookID = orgContact.PhoneBookID;
				 }
				 cnt.AccountID = AccountID;    		
				 cnt.deleteWhere(db, "ContactID='" + escapeSql(cnt.ContactID) + "'" , error);      		
				 if (!cnt.save(db,error))
				{	        			
					Log.e("WND-DBG","Error saving contact :" + error);
				}
				 else
					{
						RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.ContactsList);
					}
			 }
			 
			 // This block sits inside the contacts null check, so tasks are stored only when
			 // addedChangedContacts is non-null; fetchChanges passes null for tasks.
			 if (addedChangedTasks != null)
			 {
				 for (int i=0; i < addedChangedTasks.size(); i++)
				 {
					 Task tsk = addedChangedTasks.get(i);
					 tsk.deleteWhere(db, "TaskID='" + escapeSql(tsk.TaskID) + "'" , error);      		
					 if (!tsk.save(db,error))
					{	        			
						Log.e("WND-DBG","Error saving task:" + error);
					}
					 else
						{
							RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.Tasks);
						}
				 }
			 
			 }
		 }
		 
		 
		 // Phone sync runs after every database save in the batch, and it uses the PhoneBookID
		 // copied above.
		 if (addedChangedContacts != 	null)
		 {
			 for (int i=0; i < addedChangedContacts.size(); i++)
			 {
				 Contact cnt = addedChangedContacts.get(i);
				 syncContactToPhone(cnt);
			 }
		 }
		return nUpdates;         		
	}


	/**
	 * Every ID in the list is removed from the mail, contact, event and task tables, with no check
	 * of which table it came from. Returns -1 only when there is no database, otherwise 0.
	 */
	@Override
	public int saveDeleteChanges(StatusBarUpdater uiupdater, ArrayList<String> DeletedMailIDs,
			AccountParameters AccountParams, String AccountID) 
	{

		
		if (DeletedMailIDs != null && DeletedMailIDs.size() > 0)
		 {
			 // delete the message from the local database
			 SQLiteDatabase db = getDatabase(mContext,false, true);
			 if (db == null)
			 {
				 String se = "Database is not initialized";
				 Log.e("WND-DBG",se);
				 return -1;
			 }
			 MailMessage mms = new MailMessage();
			 String err = "";
			        
			 String qry = "delete from " + mms.getTableName() + " where MessageID in (";
			 boolean bnotfirst = false;		 
			 
			 String condition = "MessageID in (";
			 
			 
			 // Example: IDs a and b give the condition MessageID in ('a','b'); a quote inside an
			 // ID is doubled by escapeSql.
			 for (int i = 0;  i < DeletedMailIDs.size(); i++)
			 {
				 
				 if (bnotfirst)
				 {
					qry += ",";
					condition += ",";
				 }
	             else
	                 bnotfirst = true;
				 qry += "'" + escapeSql(DeletedMailIDs.get(i)) + "'";
				 condition += "'" + escapeSql(DeletedMailIDs.get(i)) + "'";
				 // Also drops any new-mail notification row kept for the ID.
				 unRegisterNewMail(DeletedMailIDs.get(i));
			 }
			 condition += ")";
			 
			 
			 // The row count is taken before the delete, so a refresh is requested only when
			 // matching mail actually existed.
			 if (mms.getRowCount(db, condition) > 0)
				{
					RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.EmailList);
				}
			 		 
			qry += ")";
			 
			
			mms.doQuery(db, qry, err);
		
							
						

			 // remove the contacts and address book entries
			 Contact cnt = new Contact();

			 qry = "delete from " + cnt.getTableName() + " where ContactID in (";
			 bnotfirst = false;		 
			 for (int i = 0;  i < DeletedMailIDs.size(); i++)
			 {     
	             if (bnotfirst)
	            	 qry += ",";
	             else
	            	 bnotfirst = true;
	             qry += "'" + escapeSql(DeletedMailIDs.get(i)) + "'";		 
	             
	             // The stored contact is read before its row is deleted, so its phone-book link is
	             // still available for removing the phone entry.
	             Contact oldcnt = Contact.getContactForID(db, DeletedMailIDs.get(i));
	             deletePhoneContact(oldcnt);
	             if (oldcnt != null)
					{
						RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.ContactsList);
					}
			 }		        
			 qry += ")";

			 cnt.doQuery(db, qry, err);
			 
			 // remove matching events
			 Event evt = new Event();
			 bnotfirst = false;
			 condition = "EventID in (";
			 for (int i = 0;  i < DeletedMailIDs.size(); i++)
			 {     
	             if (bnotfirst)
	            	 condition += ",";
	             else
	            	 bnotfirst = true;
	             condition += "'" + escapeSql(DeletedMailIDs.get(i)) + "'";		 
			 }
			 condition += ")";
			 
			 if (evt.getRowCount(db, condition) > 0)
				{
					RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.Calendar);
				}

			 
			 qry = "delete from " + evt.getTableName() + " where " + condition;		 
			 evt.doQuery(db, qry, err);
			 
			 
			 // remove matching tasks
			 Task tsk = new Task();
			 bnotfirst = false;
			 condition = "TaskID in (";
			 for (int i = 0;  i < DeletedMailIDs.size(); i++)
			 {     
	             if (bnotfirst)
	            	 condition += ",";
	             else
	            	 bnotfirst = true;
	             condition += "'" + escapeSql(DeletedMailIDs.get(i)) + "'";		 
			 }
			 condition += ")";
			 
			 if (tsk.getRowCount(db, condition) > 0)
				{
					RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.Tasks);
				}
			 
			 
			 qry = "delete from " + tsk.getTableName() +  " where " + condition;		 
			 tsk.doQuery(db, qry, err);
			 
		}			
		
		return 0;
		
	}

	/**
	 * Returns 0 here, which ends fetchChanges' loop unless bMoreChanges.Value is true; protocol
	 * subclasses override it to fill the three lists.
	 */
	@Override
	public int synchronizeAll(StatusBarUpdater uiupdater, ArrayList<Folder> foldersToCheck,
			ArrayList<MailMessage> AddedChangedMail,
			ArrayList<Contact> addedChangedContacts,
			ArrayList<String> DeletedMailIDs, AccountParameters AccountParams,
			BoolWrapper bMoreChanges, IntWrapper nNewMails,
			StringBuilder sbError) {
		return 0;
	}

	@Override
	public boolean updateSyncParameters(AccountParameters AccountParams, String AccountID) 
	{
		SQLiteDatabase db  = getDatabase(mContext,false, true);
		if (db == null)
		{
			String se = "Database is not initialized";
			Log.e("WND-DBG",se);
			return false;
		}
		// error is null rather than empty; the boolean from saveRuntime is the only failure signal
		// passed back.
		String error = null;
		return AccountParams.saveRuntime(db, error);

	}

	public void refreshAccountParameters() 
	{
	}

	@Override
	public int fetchAllContacts(StatusBarUpdater uiupdater,
			AccountParameters accountParms, StringBuilder sbError) 
	{
		return 0;
	}

	@Override
	public int refreshCalendar(StatusBarUpdater uiupdater, Date day,
			int nDays, StringBuilder sbError) 
	{
		return 0;
	}

	@Override
	public boolean DeleteItem(String ItemID) {
		return false;
	}

	@Override
	public boolean SaveContact(String AccountID, Contact cnt) {
		SQLiteDatabase db;
		boolean bSaved = false;
		String error = "";
		try
		{  		
			 db = getDatabase(mContext,false, true);
			 
			 cnt.AccountID = AccountID;      		
			 
			 // The phone-book link is copied from the stored row so the delete-and-reinsert below
			 // keeps the connection to the phone entry.
			 Contact oldCnt = Contact.getContactForID(db, cnt.ContactID); 			 
			 if (oldCnt != null)
			 {
				cnt.PhoneBookID  = oldCnt.PhoneBookID;
			 }
			 
			 cnt.deleteWhere(db, "ContactID='" + escapeSql(cnt.ContactID) + "'" , error);      		
			 if (!cnt.save(db,error))
			 {	        			
				 Log.e("WND-DBG","Error saving contact :" + error);
				 return false;
			 }
			 
			 cnt = Contact.getContactForID(db, cnt.ContactID);
			 bSaved = true;
			 
			 return true;			 
		}	
		catch (Exception ex)
		{
			Log.e("WND-DBG",ex.getMessage()  + ":saving contact");
			return false;
		}
		finally
		{
			// The finally block runs on every return, including failures, so a refresh is always
			// requested, while phone sync runs only after a successful save. cnt refers to the
			// reloaded row at this point, and a null row is skipped by syncContactToPhone.
			RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.ContactsList);
			if (bSaved)
				syncContactToPhone(cnt);
		}
		
	}
	
	/**
	 * Runs only when the account's constant contact sync is on; a null contact is skipped.
	 */
	public void syncContactToPhone(Contact cnt)
	{
		if (cnt != null && mAccountParams.isConstantContactSync())
		{
			LongWrapper exchangeGroup = new LongWrapper(-1);
			ContactsBridge.insertContactToPhone(mContext, cnt, exchangeGroup, false);
			
		} 

	}
	
	public void deletePhoneContact(Contact cnt)
	{
		// Only contacts already linked to a phone entry (PhoneBookID above 0) are removed from the
		// phone, and only when constant contact sync is on.
		if (cnt != null && 
				cnt.PhoneBookID > 0 && mAccountParams.isConstantContactSync())
		{
			ContactsBridge.deleteContactFromPhone(mContext, cnt);
			
		} 

	}
	
	
	/**
	 * Saves a single fetched message, reusing the stored row's _id when one exists for the same
	 * MessageID. Returns false on a missing database or an exception.
	 */
	@Override
	public boolean saveMessage(MailMessage mms, String AccountID) 
	{		

		
		// A message with no subject, body or sender is skipped but reported as saved, so callers
		// do not treat it as a failure.
		if (mms.Subject == null && mms.Body == null && mms.StrFrom == null)
		{
			return true;
		}
		
		SQLiteDatabase db;
		String error = "";
		try
		{  		
			 db = getDatabase(mContext,false, true);
			 if (db == null)
			 {
				 String se = "Database is not initialized";
				 Log.e("WND-DBG",se);
				 return false;
			 }
				        	
			 mms.AccountID = AccountID;
			 // Copying the stored _id makes the save target the existing row rather than adding a
			 // second copy of the message.
			 MailMessage mold = MailMessage.getMessageForMessageID(db, mms.MessageID);
			 if (mold != null)
				 mms._id = mold._id;
			
			 
			 RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.EmailList);
			 UIHelpers.UpdateUI(null, null, "Email : " + mms.Subject);
				
			 return mms.save(db,error);				
			        	
		}	
		catch (Exception ex)
		{
			 Log.e("WND-DBG","Exception saving message :" + ex.getMessage());
			 return false;
		}
	}

	/**
	 * AccountID is not used: every contact row is deleted, then the phone groups are cleared
	 * through ContactsBridge.
	 */
	@Override
	public boolean clearAllContacts(String AccountID) {
		SQLiteDatabase db;
		String error = "";
		try
		{  		
			 db = getDatabase(mContext,false, true);
			 
			 Contact cnt = new Contact(); 
			 cnt.deleteWhere(db,"1=1" , error);      		
			 
			 
			 ContactsBridge.clearPhoneGroups(mContext, false);
			 
			 return true;			 
		}	
		catch (Exception ex)
		{
			Log.e("WND-DBG",ex.getMessage()  + ":saving contact");
			return false;
		}
	}

	@Override
	public boolean CreateUpdateContact(SQLiteDatabase db,
			StatusBarUpdater uiUpdater, AccountParameters accountParams,
			Contact cnt, StringBuilder sbError) {
		
		return false;
	}

	@Override
	public boolean updateContactPhoto(SQLiteDatabase db,
			StatusBarUpdater uiUpdater, AccountParameters accountParams,
			Contact cnt, StringBuilder sbError) {
		
		return false;
	}
	


	@Override
	public boolean DeleteItem(StatusBarUpdater uiUpdater,AccountParameters accountParams, String ItemID,
			String ItemChangeKey, StringBuilder sbError) {
		return false;
	}


	/**
	 * Runs initializeForCall before anything else and stops silently if it fails. Exceptions from
	 * the folder refresh are ignored, and ActiveSync folders are refreshed only when the stored
	 * security config for the account is provisioned.
	 */
	public void refreshInboxFolders()
	{
		StringBuilder sbError = new StringBuilder();
		if (!initializeForCall(sbError))
			return;
		SQLiteDatabase db = getDatabase(mContext,false, true);
		SecurityConfig sc = SecurityConfig.getConfig(db, mAccountParams.AccountID);
		try
		{		
			refreshInboxFolders(db);
		}
		catch (Exception ex)
		{

		}
		if (sc != null && sc.isProvisioned())
		{
			refreshActiveSyncFolders(false);
		}
		
	}
	
	
	

	protected void saveSecurityConfig(SecurityConfig sc)
	{
		SQLiteDatabase db = getDatabase(mContext,false, true);
		try
		{
			String error = "";
			sc.save(db, error);
		}
		catch (Exception ex)
		{
			
		}
		
	}
	
	@Override
	public boolean refreshActiveSyncFolders(boolean native1)
	{
		// implemented by subclasses
		return false;
	}
	
	

	
	
	@Override
	public void refreshInboxFolders(SQLiteDatabase db) {
		
	}

	/**
	 * Deletes events starting inside the window [day, day + days). Example: days = 2 adds 2 *
	 * 86,400,000 = 172,800,000 ms to the start; the 1000L keeps this multiplication in long.
	 */
	@Override
	public boolean clearEventsForDay(String accountID, Date day, int days) 
	{
		
		
 		SQLiteDatabase db;
		String error = "";
		try
		{  		
			 db = getDatabase(mContext,false, true);
			 
			 
			 Event cnt = new Event(); 
			 
			 long msstart = day.getTime();
			 long msstop = msstart + (days * 1000L * 60 * 60 * 24);
			 
			 cnt.deleteWhere(db, String.format("StartDateTime>=%d and StartDateTime<%d", 
					 msstart,msstop), error);      		
			 return true;			 
		}	
		catch (Exception ex)
		{
			Log.e("WND-DBG",ex.getMessage()  + ":clearing events");
			return false;
		}
	}

	/**
	 * Deletes every stored event that starts before the given time, regardless of accountID or
	 * recurrence. Errors are logged and nothing is returned.
	 */
	protected void clearEventsBeforeTime(String accountID, Date todayDateOnly)
	{
		SQLiteDatabase db;
		String error = "";
		try
		{  		
			 db = getDatabase(mContext,false, true);
			 
			 
			 Event cnt = new Event(); 
			 
			 cnt.deleteWhere(db, String.format("StartDateTime<%d", 
					 todayDateOnly.getTime()), error);      		
			  
		}	
		catch (Exception ex)
		{
			Log.e("WND-DBG",ex.getMessage()  + ":clearing events");
		}
		
		
	}
	
	/**
	 * Replaces the stored event with the same EventID. With bPreserveOldFields, local state is
	 * carried over from the old row, and with bExpandRecurrences the event's recurrences are
	 * expanded after the save. Returns false on a save failure or any exception.
	 */
	@Override
	public boolean SaveEvent(String AccountID, Event evt, boolean bPreserveOldFields, boolean bExpandRecurrences, 
			ArrayList<Event> exceptions) {
		
		SQLiteDatabase db;
		String error = "";
		
		 
		
		try
		{  		
			 db = getDatabase(mContext,false, true);
			 
			 Event evtold = null;
			 Hashtable<String,Event> ChildEvents = null;
			 
			 if (bPreserveOldFields)
			 {
				 evtold  = Event.getEventForID(db, evt.EventID);
				 if (evtold != null)
				 {
					 // The reminder is kept only when the start time is unchanged and the old
					 // reminder is more than one second in the future, so a moved meeting gets its
					 // new reminder rather than the old one.
					 if (evtold.StartDateTime.getTime() ==evt.StartDateTime.getTime())
					 { // keep a pending reminder that is still in the future
						 if (evtold.ReminderAt != null && evtold.ReminderAt.getTime() > (Calendar.getInstance().getTimeInMillis() + 1000))
							 evt.ReminderAt = evtold.ReminderAt;
						 evt.ReminderStatus = evtold.ReminderStatus;
					 }
					 evt.Status = evtold.Status;
					 if (bExpandRecurrences)
					 {
						 // Children are read before the parent row is deleted and re-saved below,
						 // then passed to expandRecurrences together with the exceptions.
						 ChildEvents = evtold.getRecurrenceChildren(db);
					 }
				 }
			 }
			 
			 
			 evt.AccountID = AccountID;    		
			 evt.deleteWhere(db, "EventID='" + escapeSql(evt.EventID) + "'" , error);      		
			 if (!evt.save(db,error))
			 {	        			
				 Log.e("WND-DBG","Error saving Event :" + error);
				 return false;
			 }
			 
			 
			 if(bExpandRecurrences)
			 {
				evt.expandRecurrences(db,ChildEvents,exceptions);
			 }

				RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.Calendar);
			 
			 return true;		
		}	
		catch (Exception ex)
		{
			Log.e("WND-DBG",ex.getMessage()  + ":saving event");
			return false;
		}
	}
	
	/**
	 * Builds a full provider just to return its parameters, so the cache and default rules of
	 * getServiceProviderForAccount apply; returns null if the provider cannot be made.
	 */
	public static AccountParameters getAccountInfo(Context ctx, String exchangeAccountId)
	{
		BaseServiceProvider bsp = getServiceProviderForAccount(ctx, exchangeAccountId);
		return (bsp == null) ? null : bsp.mAccountParams;
	}

	/**
	 * Re-queues the next appointment and task reminders from the current database contents; a
	 * failure is only logged.
	 */
	@Override
	public void RefreshAppointmentAlarms() {
		
		SQLiteDatabase db = getDatabase(mContext,false, true);
		try
		{
			AppointmentReminderSvc.enqueueNextReminders(db, mContext);
			TaskReminderSvc.enqueueNextReminders(db, mContext);
		}	
		catch (Exception ex)
		{
			Log.e("WND-DBG",ex.getMessage()  + ":setting appointments");
		}
		
	}

	/**
	 * Deletes any file already at the target path before downloading, so a failed download does
	 * not leave an older copy in its place. Returns null when no path can be made.
	 */
	@Override
	public String saveAttachment(MailMessage mms, String AttachmentID, StringBuilder error)
	{		
		String spath = makeAttachmentPath(mms, AttachmentID);
		
		if (spath == null)
			return null;
		
		try
		{
			File fl = new File(spath);
			if (fl.exists())
				fl.delete();			
		}
		catch (Exception ex)
		{
			
		}
		
		return downloadAttachmentToFile(mms, AttachmentID, spath, error);
	}

	@Override
	public String downloadAttachmentToFile(MailMessage mms,
			String attachmentID, String spath, StringBuilder sbError) 
	{
		return null;		
	}
	

	/**
	 * Path is cache folder, then the message's _id, then the unique attachment name; for example
	 * cacheFolder/42/name for row 42.
	 */
	@Override
	public String makeAttachmentPath(MailMessage mms, String AttachmentID) {

		
		String spath = AccountParameters.getAttachmentCacheFolder() + File.separator;
		spath += mms._id + File.separator;		
		spath += mms.getUniqueAttachmentName(AttachmentID);
		return spath;
	
	}


	@Override
	public ArrayList<Contact> SearchAddresses(String SearchField, String term,
			StringBuilder sbError) {
		return null;
	}
	

	@Override
	public boolean searchesFields() {
		return true;
	}

	@Override
	public boolean CreateEvent(SQLiteDatabase db, StatusBarUpdater uiUpdater,
			AccountParameters accountParams, Event msg, StringBuilder sbError) {
		return false;
	}
	
	@Override
	public boolean UpdateEvent(SQLiteDatabase db, StatusBarUpdater uiUpdater,
			AccountParameters accountParams, Event msg, StringBuilder sbError) {
		return false;
	}
	

	@Override
	public boolean supportsInvites() {
		return false;
	}
	

	@Override
	public boolean waitForChange(PowerManager.WakeLock wk, BoolWrapper timedOut,	BoolWrapper bFlagStop,
			ArrayList<Folder> flds, SecurityConfig sc) 
	{
		return false;
	}
	

	@Override
	public boolean checkForActiveSync(StringBuilder asVersion, StringBuilder sbError)
	{
		return false;
	}
	

	/**
	 * Rebuilds the security config row and probes the server for ActiveSync. ActiveSyncStatus
	 * becomes 1 when the probe fails and 2 when it succeeds, in which case provisioning is also
	 * run. The inbox and ActiveSync folders are refreshed afterwards in every case, and the method
	 * returns true even when an exception was logged.
	 */
	public boolean setupActiveSync(StringBuilder asversion, StringBuilder sbError)
	{
		SQLiteDatabase db = getDatabase(mContext,false, true);
		Folder inb = null;
		try
		{
			String error = "";
			SecurityConfig sc = SecurityConfig.getConfig(db,"Exchange Mail");
			inb = Folder.getInboxFolder(db);
			if (sc == null)
				return false;
			sc.init();
			
			sc.ServerName = mAccountParams.ASServerName;
			sc.Domain = mAccountParams.Domain;
			sc.UserID = mAccountParams.UserID;
			sc.ASVersions = ""; 
			// default to protocol 2.5
			ActiveSyncRequestBase.mProtocolVersion = 25;
			
			if (!checkForActiveSync(asversion, sbError))
			{
				sc.ActiveSyncStatus = 1;
			}
			else
			{
				// Versions are stored only when the probe's answer starts with "Versions:";
				// otherwise ASVersions stays empty.
				if (asversion.toString().startsWith("Versions:"))
				{
					sc.ASVersions = asversion.toString();
					if (sc.IsActiveSync121())
						ActiveSyncRequestBase.mProtocolVersion = 121;
				}
				
				sc.ActiveSyncStatus = 2;
				sc.PolicyStatus = provisionActiveSync(sc);
			}					
			sc.save(db,error);
			
		}
		catch (Exception ex)
		{
			CallLogger.Log("Exception checking for and provisioning activesync:",ex);
		}
		// Folders are refreshed only when the inbox is missing or has no parent folder ID.
		if (inb == null || inb.ParentFolderID == null || inb.ParentFolderID.length() == 0)
			refreshInboxFolders();
		refreshActiveSyncFolders(false);		
		return true;
		
		
	}
	
	@Override
	public int provisionActiveSync(SecurityConfig sc) {
		return 0;
	}

 
	/**
	 * Stops push and the refresh thread first, then deletes the database file, its backup and the
	 * app's external storage directory, each in its own try so one failure does not stop the rest.
	 * In-memory handles and caches are cleared last, and every main view is asked to refresh.
	 */
	@Override
	public void remoteWipeData() 
	{
		try
		{
			ActiveSyncListenerSvc.stopPush(mContext);
			StartupReceiver.killThread();
		}
		catch (Exception ex)
		{			
		}
		
		// Logging is forced on for the wipe and returned to its earlier state afterwards.
		boolean bEnabled = CallLogger.isEnabled();
		
		CallLogger.EnableLogging();
		
		CallLogger.Log("WARNING : REMOTE_WIPING NOW");
		
		String sDBPath = DBHelpers.getDBPath();
		
		try
		{			
			sDBPath =  mContext.getDatabasePath(sDBPath).getAbsolutePath();
			CallLogger.Log("REMOTE WIPE: Deleting database " + sDBPath);
			
			File fl = new File(sDBPath);
			fl.delete();
			CallLogger.Log("REMOTE WIPE: Database Deleted : " + sDBPath);
			
		}
		catch (Exception ex)
		{
			CallLogger.Log("REMOTE WIPE: Exception deleting Database : " + ex.getMessage());
		}
		
		String sDBBackupPath = DBHelpers.getBackupDatabaseLocation();
		
		try
		{			
			
			CallLogger.Log("REMOTE WIPE: Deleting backup " + sDBBackupPath);
			
			File fl = new File(sDBBackupPath);
			fl.delete();
			CallLogger.Log("REMOTE WIPE: Database Deleted : " + sDBBackupPath);
			
		}
		catch (Exception ex)
		{
			CallLogger.Log("REMOTE WIPE: Exception deleting Backup : " + ex.getMessage());
		}
		
		
		try
		{			
			CallLogger.Log("REMOTE WIPE: Deleting sdcard files ");			
			StoopidHelpers.deleteDirectory(new File("/sdcard/fennolix"));			
		}
		catch (Exception ex)
		{
			CallLogger.Log("REMOTE WIPE: Exception deleting SD Card: " + ex.getMessage());
		}
		
		
		
		// cleanupDatabases releases this thread's handle before clearDatabaseSettings closes the
		// handles of all other threads, and clearAccountSettings empties the parameter cache so no
		// deleted account data is reused.
		cleanupDatabases();
		clearDatabaseSettings();
		clearAccountSettings();
		
		
		if (!bEnabled)
			CallLogger.DisableLogging();
		
		
		RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.Calendar);
		RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.ContactsList);
		RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.EmailList);
		RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.MainScreen);
		RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.Tasks);
		
		
	}

	@Override
	public void releaseConnection() {
		// frees any connection state; nothing to do here
		
	}
	

	/**
	 * Runs releaseConnection when the provider is garbage collected.
	 */
	@Override
	protected void finalize() throws Throwable {
		releaseConnection();	
	}
	

	@Override
	public boolean getEmailHistory(StatusBarUpdater uiupdater, int nDays, StringBuilder sbError)
	{
		
		return false;
	}
	

	protected void deleteEmailsAfter(long ltime) 
	{
		SQLiteDatabase db = getDatabase(mContext,false, true);
		try
		{
			MailMessage.deleteItemsFromDate(db, ltime);
		}
		catch (Exception ex)
		{
			 Log.e("WND-DBG","Exception deleting old messages :" + ex.getMessage());
		}
		
	}

	/**
	 * Stores the notified folders' sync keys, then starts the refresh thread only if it is not
	 * already running; any exception is ignored.
	 */
	@Override
	public void startSyncOnNotification(ArrayList<Folder> flds)
	{
		try
		{
			saveFolderList(flds);
			
			if (!StartupReceiver.isThreadRunning())
				StartupReceiver.startRefreshing(mContext, null, true,false, false);
		}
		catch (Exception ex)
		{
			
		}
	}
	
	/**
	 * Shares FOLDER_SYNC_LOCK with saveFolderList, so a reload never observes a partial sync-key
	 * update; it returns null if the lookup throws.
	 */
	protected Folder reloadFolder(String folderID)
	{
		Folder fldr = null;
		
		synchronized (FOLDER_SYNC_LOCK)
		{
			SQLiteDatabase db = getActiveSyncDatabase(mContext, false);
			
			try
			{
				new Folder();
				fldr = Folder.getFolderForFolderID(db,folderID); 
			}
			catch (Exception ex)
			{
				
			}
		}
		
		return fldr;

	}

	
	protected void saveFolderList(ArrayList<Folder> flds)
	{
		synchronized (FOLDER_SYNC_LOCK)
		{
			SQLiteDatabase db = getActiveSyncDatabase(mContext, false);
			
			try
			{
				Folder.updateSyncKeys(db, flds);
			}
			catch (Exception ex)
			{
				
			}
		}
		
		
		
	}

	/**
	 * True unless the account defers updates.
	 */
	public boolean  instantRefresh()
	{
		return !mAccountParams.deferUpdates();
	}

	@Override
	public boolean requiresLicense() {
		
		return true;
	}

	@Override
	public boolean requiresCalendarRefresh() {
		return false;
	}

	@Override
	public void FullCalendarRefresh() {
		return;
		
	}

	@Override
	public boolean refreshActiveSyncFolders(SQLiteDatabase db, boolean native1) {
		return false;
	}

	@Override
	public boolean checkProtocol(AccountParameters newParams,
			SecurityConfig newsc, StringBuilder sb) {
		return false;
	}

	@Override
	public boolean initForProtocol(AccountParameters newParams, SecurityConfig newsc,
			StringBuilder sb) {
		return false;
	}

	public void setContext(Context context) {
		mContext = context;
	}
	
	/**
	 * Picks the first language in getLanguageArray whose calendar, inbox and contacts folder names
	 * all exist among the stored folders, then stores it in the parameters and makes it current.
	 * Returns false when no language matches or the folder read throws.
	 */
	public boolean discoverLanguage(AccountParameters newParams)
	{
		SQLiteDatabase db = getDatabase();
		try
		{
			ArrayList<Folder> flds = Folder.getFolderArray(db);
			
			
			String languages[] = LanguageHelpers.getLanguageArray();
							
			
			for (int i = 0; i < languages.length; i++)
			{
				LanguageInfo li = LanguageHelpers.getLanguage(languages[i]);
				
				if (containsFolderWithName(flds,li.getCalendarFolderNameReal())
					&& containsFolderWithName(flds,li.getInboxFolderNameReal())
					&& containsFolderWithName(flds,li.getContactsFolderName()))
				{
					newParams.FolderLanguage = languages[i];
					LanguageHelpers.setLanguage(languages[i]);
					return true;
				}
			}
			return false;			
			
		}
		catch (Exception ex)
		{
			return false;
		}
				
	}

	/**
	 * Compares names ignoring case; a folder with a null Name throws, and discoverLanguage turns
	 * that into false.
	 */
	private boolean containsFolderWithName(ArrayList<Folder> flds, String fldname) {
		for (int i = 0; i < flds.size(); i++)
		{
			if (flds.get(i).Name.equalsIgnoreCase(fldname))
				return true;
		}
		return false;
	}

	/**
	 * Enables the calendar, contacts and inbox folders whose name matches the current language and
	 * whose type fits, plus every IPF.Task folder whatever its name. Folders with no FolderType
	 * are skipped, and exceptions are ignored.
	 */
	public void selectDefaultFolders(AccountParameters newParams) {
		SQLiteDatabase db = getDatabase();
		try
		{
			String error = "";
			ArrayList<Folder> flds = Folder.getFolderArray(db);
			for (int i = 0; i < flds.size(); i++)
			{
				Folder fld = flds.get(i);
				
				if (fld.FolderType != null &&
					((fld.Name.equalsIgnoreCase(LanguageHelpers.getCalendarNameReal()) && fld.FolderType.equals("IPF.Appointment")) ||
					  (fld.Name.equalsIgnoreCase(LanguageHelpers.getContactsName()) &&  fld.FolderType.equals("IPF.Contact")) ||
					  (fld.Name.equalsIgnoreCase(LanguageHelpers.getInboxNameReal()) &&  fld.FolderType.equals("IPF.Note")) ||
					  (fld.FolderType.equals("IPF.Task"))))
				{
					fld.IsEnabled = true;
					fld.save(db, error);							
				}
			}
		}
		catch (Exception ex)
		{
			
		}
		
	}
	
	
	@Override
	public boolean getOOF(OofSettings currentOOF, StringBuilder sbError) 
	{
		return false;
	}

	@Override
	public boolean setOOF(OofSettings currentOOF, StringBuilder sbError) 
	{
		return false;
	}

	@Override
	public boolean supportsOOF() 
	{
		return false;
	}
	
	public void syncContactPhotoToPhone(Contact cnt)
	{
		if (cnt != null && mAccountParams.isConstantContactSync())
		{
			ContactsBridge.insertContactPhotoToPhone(mContext, cnt);
		}
	}

	@Override
	public boolean supportsContactPhotos() {
		return true;
	}

	/**
	 * Records the message as new for notifications; it is removed again by unRegisterNewMail when
	 * the message is deleted.
	 */
	public void registerNewMail(String messageID, String folderID) {
		
		SQLiteDatabase db = getDatabase(mContext,false, true);
		try
		{
			NotificationMails nm = new NotificationMails(messageID, folderID);
			String error = "";
			nm.save(db, error);
		}
		catch (Exception ex)
		{
			Log.e("WND-DBG", "Exception adding notification :" + ex.getMessage());
		}
		
	}
	
	public void unRegisterNewMail(String messageID) {
		
		SQLiteDatabase db = getDatabase(mContext,false, true);
		try
		{
			NotificationMails nm = new NotificationMails();
			String error = "";
			nm.deleteWhere(db, "MessageID='" + escapeSql(messageID) + "'", error);			
		}
		catch (Exception ex)
		{
			Log.e("WND-DBG", "Exception deleting notification :" + ex.getMessage());
		}
		
	}

	/**
	 * Like the other save methods, it deletes the stored row with the same TaskID before saving
	 * the new one, so a re-fetched task replaces the old copy.
	 */
	public boolean SaveTask(Task task) {
		
		SQLiteDatabase db;
		String error = "";
		try
		{  		
			 db = getDatabase(mContext,false, true);
			 
			 task.deleteWhere(db, "TaskID='" + escapeSql(task.TaskID) + "'" , error);      		
			 if (!task.save(db,error))
			 {	        			
				 Log.e("WND-DBG","Error saving task :" + error);
				 return false;
			 }
				RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.Tasks);
			 
			 return true;			 
		}	
		catch (Exception ex)
		{
			Log.e("WND-DBG",ex.getMessage()  + ":saving task");
			return false;
		}
		
	}

	@Override
	public boolean CreateUpdateTask(SQLiteDatabase db,
			StatusBarUpdater uiUpdater, AccountParameters accountParams,
			Task tsk, StringBuilder sbError) {
		return false;
	}
	
	
	@Override
	public boolean markTask(SQLiteDatabase db,
			StatusBarUpdater uiUpdater, 
			AccountParameters accountParams,
			Task tsk, boolean bComplete, StringBuilder sbError) {
		return false;
	}
	

	/**
	 * AccountID is not used: every task row is deleted.
	 */
	public boolean clearAllTasks(String AccountID) { 
		SQLiteDatabase db;
		String error = "";
		try
		{  		
			 db = getDatabase(mContext,false, true);
			  
			 Task tsk = new Task(); 
			 tsk.deleteWhere(db,"1=1" , error);      		 
			 return true;			 
		}	
		catch (Exception ex)
		{
			Log.e("WND-DBG",ex.getMessage()  + ":saving task");			 
			return false;
		}
	
	}

	@Override
	public boolean fetchAllTasks(StringBuilder sbError) {
		return false;
	}
		


	@Override
	public boolean supportsTasks() 
	{
		return true;
	}


	/**
	 * The application's database, for callers that hold no provider or context.
	 */
	public static SQLiteDatabase getAppDatabase()
	{
		// Uses the application instance as context; the per-thread rules of getDatabase still
		// apply, so the calling thread releases the handle through cleanupDatabases.
		return getDatabase(MainApp.Instance, false);
	}

	/**
	 * Server-side mail search; a provider whose protocol has one overrides it and saves the mails
	 * found with saveSearchResult. Here (a protocol with no mail search) nothing is searched.
	 */
	public boolean searchMessages(String term, String folderId, boolean includeSubfolders, int historyCode, StringBuilder sbError)
	{
		return false;
	}

	/**
	 * The start of a search's history range: code i is item i of searchhistory_options (all, last
	 * day, 3 days, week, 2 weeks, month), the same day buckets as ASRequestSync's FilterType codes.
	 * Null for all messages.
	 */
	protected static Date getSearchStartDate(int historyCode)
	{
		// Example: code 3 gives now minus 7 days; code 0, a negative code or any code from 6 up
		// gives null.
		int[] days = {0, 1, 3, 7, 14, 31};
		if (historyCode <= 0 || historyCode >= days.length)
			return null;
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -days[historyCode]);
		return cal.getTime();
	}

	/**
	 * Saves a mail that a server search found as a row of its own with IsSearchResult set, beside
	 * any synced copy with the same MessageID, so clearSearchResults removes only the result.
	 */
	public boolean saveSearchResult(MailMessage mms)
	{
		mms.IsSearchResult = true;
		mms.Direction = MailMessage.MSG_DIRECTION_IN;
		mms.AccountID = mAccountParams.AccountID;
		RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.EmailList);
		// Saved with a fresh database lookup on the calling thread; the list view refresh is
		// requested before the save result is known.
		return mms.save(getDatabase(mContext, false, true), "");
	}

	/**
	 * Free/busy lookup; null when the provider offers none.
	 */
	public ArrayList<FreeBusyData> getFreeBusyInfo(ArrayList<String> emails, Date start, int days, int intervalMinutes)
	{
		return null;
	}

	public boolean supportsCategories()
	{
		return false;
	}

	public boolean activeSyncMIME()
	{
		return false;
	}

	/**
	 * Only sets the shared static flag.
	 */
	public static void setUploadOnlyMode() {
		bUploadOnNextSync = true;
		
	}


}
