/*
 * Runs the device side of an ActiveSync account: it opens a connection held per provider instance,
 * provisions a security policy, syncs the folder list into SQLite, and long-polls the server with
 * ping requests. Ping, folder refresh and sync-key clearing each send a request through
 * mAS.sendASRequest. When that call flags a repolicy, they call provisionActiveSync, save the
 * config and resend the same request once. A static reentrant lock serializes provisioning and
 * folder refresh, and the heartbeat length is static state adjusted by ping replies. checkProtocol
 * picks a provider class and version list, while initForProtocol provisions, stores the config,
 * refreshes folders and enables push.
 */
package com.fennolix.activesync;

import android.database.sqlite.SQLiteDatabase;
import android.os.PowerManager;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.nitroid.StatusBarUpdater;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.servicemanager.BoolWrapper;
import com.fennolix.servicemanager.IntWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ActiveSyncServiceProvider extends BaseServiceProvider
{
	/**
	 * Static, so provisioning and folder refreshes from every provider instance in the process
	 * wait on one lock. Being reentrant lets provisionActiveSync recurse, and lets
	 * refreshActiveSyncFolders(boolean) call its overload, while the same thread already holds it.
	 */
	protected static Lock 		mLockSync = new ReentrantLock();


	
	
	public  static  boolean		isUpdating()
	{
		return isUpdating;
	}
	
    
	
	/**
	 * Created lazily by initializeConnectionAS and reused until releaseConnection sets it back to
	 * null; every request method relies on it being non-null after a successful initialize.
	 */
	protected ActiveSyncConnection		mAS= null;
	protected String					mSubmissionURL= null;
	/**
	 * Heartbeat bounds in seconds: pings start at 480, status-1 replies raise the value toward
	 * 900, and a server-suggested value below 60 is ignored.
	 */
	private static final int  MIN_HEARTBEAT= 480;
	private static final int  MAX_HEARTBEAT= 900;
	private static final int  ABSOLUTE_MIN_HEARTBEAT= 60;
	
	protected static boolean  isUpdating= false;
	/**
	 * Static, so a heartbeat learned from one ping reply carries into every later ping from any
	 * instance.
	 */
	protected static int	  mCurrentTimeoutDelay= MIN_HEARTBEAT;
	protected static int	  mMaxTimeout= MAX_HEARTBEAT;
	protected int			  CONNECT_TIMEOUT= 15;
	
	
	@Override
	public boolean initializeConnection(AccountParameters ap)
    {
		return initializeConnectionAS(ap);
    }
	/**
	 * Returns true at once when a connection already exists, without probing it. Otherwise it
	 * builds one from the account's ActiveSync URI and auth settings, and sets the device ID only
	 * once the web-service connection comes back non-null. Any failure leaves mAS null and returns
	 * false.
	 */
	public boolean initializeConnectionAS(AccountParameters ap)
    {
    	try
    	{
    		// already initialized
    		if(mAS!= null)
    			return true;
    		
    		// initialize
		    releaseConnection();
			mAS= new ActiveSyncConnection(ap.getActiveSyncURI(),ap.getURIWebAuth(),ap.getURIWebDAVUser());
    		if(mAS.initializeWebServiceConnection(ap)!= null)
    		{
    			ActiveSyncRequestBase.initDeviceID(mContext);
    			return true;
    		}
    		else
    		{
    			CallLogger.Log("AS initialize connection returned null");
    			releaseConnection();
    		}
    		
    	}
    	catch(Exception ex)
    	{
    		CallLogger.Log("initializeConnection",ex);	
    		mAS= null;
    	}
    	
    	
    	return false;
    }
	
	
	@Override
	public void releaseConnection()
	{
		if(mAS!= null)
		{
			mAS.releaseConnection();
		}
		mAS= null;
	}

	
	
	@Override
	public boolean checkForActiveSync(StringBuilder ASVersion,StringBuilder sbError)
	{
		
	    // Always drops the current connection so the probe uses the current mAccountParams, which
	    // checkProtocol replaces just before calling here.
	    releaseConnection();
		
		
		if(!initializeConnectionAS(mAccountParams))
	    {
    		return false;
	    }
		
		// A short socket timeout of 10 keeps the options probe quick; ASVersion receives the
		// server's version list and sbError the failure text.
		mAS.setSocketTimeout(10);
		{
			ASRequestOptions asrp= new ASRequestOptions(mAccountParams.getActiveSyncURI(),mAccountParams.UserID,mAccountParams.Domain);
			if(!mAS.checkForActiveSync(asrp,ASVersion, sbError))
			{
		    	CallLogger.Log(sbError.toString());
		    	
		    	return false;
			}
		}
	    CallLogger.Log("ActiveSync was found..");
	    
	    return true;
	}
	

	
	@Override
	public int provisionActiveSync(SecurityConfig sc)
	{
		// Callers of this overload never see the HTTP status of the provision request.
		IntWrapper httpResult= new IntWrapper(0);
		
		return provisionActiveSync(sc,httpResult);
	}
	
	/**
	 * Returns sc.PolicyStatus after the switch below, 0 when no usable provision response came
	 * back or an exception is thrown, and 4 after a remote wipe.
	 */
	public int provisionActiveSync(SecurityConfig sc, IntWrapper httpResult)
	{
		try
		{
		    // The lock is taken inside the try, so the outer finally unlocks it on every return
		    // path. That includes the wipe return and the recursive retry in case 3, which
		    // re-enters the same reentrant lock.
		    mLockSync.lock();	//lock ActiveSync
		    
		    
		    
		    if(!initializeConnectionAS(mAccountParams))
		    {
	    		return 0;
		    }

		    
		    
		    
		    CallLogger.Log("Requesting Provision..");
		    
		    // Clears the shared policy key so the provision request carries no previous key.
		    ActiveSyncRequestBase.setPolicyKey(null);
		    
		    ASRequestProvision asrp= new ASRequestProvision(mAccountParams.getActiveSyncURI(), mAccountParams.UserID, mAccountParams.Domain);
		    
		    StringBuilder sbError= new StringBuilder();
		    BoolWrapper	  bRepolicy= new BoolWrapper();
		    BoolWrapper	  bTimedOut= new BoolWrapper();
		    
		    ActiveSyncResponseBase asrb= mAS.sendASRequest(null, asrp, sbError, bRepolicy,bTimedOut,httpResult,sc);

		    // Only the exact ASResponseProvision class is accepted; a subclass or any other
		    // response type falls through to the invalid-response log and returns 0.
		    if((asrb!= null) && (asrb.getClass().equals(ASResponseProvision.class)))
		    {
		    	ASResponseProvision asrpr= (ASResponseProvision)asrb;
		    	
    			// Provision status 1 or 4 lets the policy status be read; any other value returns
    			// 0 without touching sc.
    			if((asrpr.mStatus== 1)||(asrpr.mStatus== 4))
    			{
    				CallLogger.Log("Provision status was " + asrpr.mStatus);
    				
	    			CallLogger.Log("Policy status was " + asrpr.mPolicyStatus);
	    			try
	    			{
		    			switch(asrpr.mPolicyStatus)
		    			{
		        			case 1: //success
		        				CallLogger.Log("Acknowledging policy");
		        				// Stores the status of the acknowledgement response rather than
		        				// the policy status, so an acknowledgement that does not come back
		        				// as a provision response stores 0.
		        				sc.PolicyStatus=setAndAcknowledgePolicy(sc,asrpr);
		        				
		        				break;
		        				
		        			case 2: //no policy for client
		        				CallLogger.Log("No policy for client");
		        				sc.PolicyKey= null;
		        				sc.PolicyStatus= 2;
		        				break;
		        				
		        			case 3: //Internal error
		        				CallLogger.Log("Internal error : Unknown Policy Type ..");
		        				sc.PolicyKey= null;

		        				// Retries only while WBXML mode is off. After flipWBXMLMode the
		        				// nested call reads the flag again, and a second case 3 with the
		        				// flag on stores 0. The nested call uses its own IntWrapper, so
		        				// httpResult keeps the first request's HTTP code.
		        				if(!ASRequestProvision.bWBXMLMode)
		        				{
		        					CallLogger.Log("Flipping modes and trying again..");
		        					ASRequestProvision.flipWBXMLMode();
		        					sc.PolicyStatus=provisionActiveSync(sc);
		        				}
		        				else
		        					sc.PolicyStatus= 0;
		        				break;
		        				
		        			case 4: //Policy data on server corrupted
		        				CallLogger.Log("Policy data on server corrupted");
		        				sc.PolicyKey= null;
		        				// Server-side corruption is reported to callers as 3, distinct
		        				// from the 0 used for other failures.
		        				sc.PolicyStatus= 3;
		        				break;
		        			case 5: //wrong policy acknowledged
		        				CallLogger.Log("Wrong policy acknowledged");
		        				sc.PolicyKey= null;
		        				sc.PolicyStatus= 0;
		        				break;
		        			default:
		        				CallLogger.Log("Unknown policy status");
		        				sc.PolicyKey= null;
		        				sc.PolicyStatus= 0;
		        				break;
		    			}
		    			
		    			return sc.PolicyStatus;
	    			}
	    			catch(Exception ex)
	    			{
	    				return 0;
	    			}
	    			finally
	    			{
	    				// a remote wipe request overrides any other result
	    				if(asrpr.mRemoteWipe)
	    				{
	    					CallLogger.Log("REMOTE WIPE !");
	    					// Wipes local data and resets sc through init before the fixed return
	    					// of 4.
	    					remoteWipeData();
	    					sc.init();
	    					// A return in finally replaces the try's return and also the 0 from
	    					// the catch, so a wipe always reports 4. The outer finally still
	    					// unlocks.
	    					return 4;
	    				}
	    			}
     			}
     			else
     			{
     				CallLogger.Log("Provision response with invalid status :"+ asrpr.mStatus);
     				return 0;
     			}
    		}
    		else
    		{
    			CallLogger.Log("Provision response was not valid..");
    		}
	    	
	    	return 0;	//didnt get provisioning
	    	
		}
		catch(Exception ex)
		{
			return 0;
		}
		finally
		{
		    mLockSync.unlock();	//unlock ActiveSync
		}
	}
	
	
	/**
	 * Acknowledges a status-1 policy, sending whatever key sc holds after the provision exchange
	 * and echoing the remote-wipe flag. The confirm reply is parsed into a fresh SecurityConfig.
	 * Its PolicyKey becomes both sc's key and the shared key for later requests, even when the
	 * reply is not a provision response. Returns that reply's mStatus, or 0.
	 */
	private int setAndAcknowledgePolicy(SecurityConfig sc, ASResponseProvision asrpr)
	{
		ActiveSyncRequestBase.setPolicyKey(sc.PolicyKey);
		
		ASRequestProvisionConfirm asrp= new ASRequestProvisionConfirm(mAccountParams.getActiveSyncURI(), sc,asrpr.mRemoteWipe,mAccountParams.UserID, mAccountParams.Domain);

		
	    StringBuilder sbError= new StringBuilder();
	    BoolWrapper	  bRepolicy= new BoolWrapper();
	    BoolWrapper	  bTimedOut= new BoolWrapper();
	    
	    SecurityConfig scnew= new SecurityConfig();
	    
	    IntWrapper httpResult= new IntWrapper(0);
	    ActiveSyncResponseBase asrb= mAS.sendASRequest(null, asrp, sbError, bRepolicy,bTimedOut,httpResult,scnew);

	    // now we can save this policy key
	    sc.PolicyKey= scnew.PolicyKey;
	    ActiveSyncRequestBase.setPolicyKey(sc.PolicyKey);
	    
	    if((asrb!= null)&&(asrb.getClass().equals(ASResponseProvision.class)))
	    	return ((ASResponseProvision)asrb).mStatus;
	    else
	    	return 0;
	}

	
	
	@Override
	public boolean waitForChange(PowerManager.WakeLock wk, BoolWrapper timedOut, BoolWrapper bFlagStop, ArrayList<Folder> flds, SecurityConfig sc)
	{
		// Sends one ping that blocks until the server reports changes, the heartbeat runs out or
		// the connection fails. Returns true when the caller should simply ping again and false to
		// stop. For status 2 or a reset connection it returns updateSyncKeys, which in this class
		// is always true.
		if(!initializeConnectionAS(mAccountParams))	
			return false;
		
		mAS.setConnectTimeout(CONNECT_TIMEOUT);
		// The socket timeout sits 30 beyond the heartbeat the server is asked to hold, so the read
		// outlasts it; at the default 480 the socket waits 510.
		mAS.setSocketTimeout(mCurrentTimeoutDelay+30);
		
		ASRequestPing asrp= new ASRequestPing(mAccountParams.getActiveSyncURI(), flds,mCurrentTimeoutDelay,mAccountParams.UserID, mAccountParams.Domain);
	    
	    StringBuilder sbError= new StringBuilder();
	    BoolWrapper	  bRepolicy= new BoolWrapper();
	    
	    CallLogger.Log("ActiveSync Waiting ..");
	    
	    long st= Calendar.getInstance().getTimeInMillis();
	    IntWrapper httpResult= new IntWrapper(0);
	    
	    
	    // Cleanup runs before the ping because the request below can block for the whole
	    // heartbeat.
	    cleanupDatabases();
	    
	    ActiveSyncResponseBase asrb= mAS.sendASRequest(wk, asrp, sbError, bRepolicy,timedOut,httpResult,null);

	    long end= Calendar.getInstance().getTimeInMillis();

	    
	    // Truncated to whole seconds: 485,900 ms gives 485.
	    long nSecs= (end-st)/1000;
	    
	    CallLogger.Log("Found change. Wait time was " + nSecs + " secs");
	    
	    // start processing the response
	    /*
	     * There are several possibilities
	     *		1. A 403 or 401 was seen
	     *      2. Connection reset by the peer
	     *      3. Timeout : we need to reconnect
	     *      4. Server has push e-mail
	     */
	    
	    if(bFlagStop.Value)
	    {
	    	// Checked only after the ping returns, so a stop request waits for the current ping to
	    	// end.
	    	CallLogger.Log("Found interruption.. breaking");
	    	return false;
	    }
	    
	    // Reprovisions, saves sc and resends the ping once without the wake lock; a result of 4
	    // stops waiting. The resend overwrites asrb, httpResult and timedOut, so the checks below
	    // see only the second attempt.
	    if(bRepolicy.Value)
	    {
	    	CallLogger.Log("Reprovisioning ..");
	    	
	    	// now first provision
	    	int polstatus= provisionActiveSync(sc);
			saveSecurityConfig(sc);	//TODO : REPOLICY 4 means wipe the data .. how to read that status ??
	    	
	    	// we should never see a status of 4 here. CHECKTHIS.
	    	if(polstatus== 4)
	    		return false;
			
			ASRequestPing asrp1= new ASRequestPing(mAccountParams.getActiveSyncURI(), flds,mCurrentTimeoutDelay,mAccountParams.UserID, mAccountParams.Domain);
		    asrb= mAS.sendASRequest(null, asrp1, sbError, bRepolicy,timedOut,httpResult,null);
			
	    }
	    
	    
	    // this is for http 403 and 401
	    if((httpResult.Value== 403)||(httpResult.Value== 401))
	    {
	    	// Both 401 and 403 are shown as a credential problem in the status bar and stop the
	    	// loop.
	    	CallLogger.Log("HTTP Error:" + httpResult.Value);
	    	StatusBarUpdater.setStatus("Synchronization Error","Access denied: Check your credentials");
	    	return false;
	    }
	    // this is for http 500
	    if((httpResult.Value== 500))
	    {
	    	CallLogger.Log("HTTP Error:" + httpResult.Value);
	    	StatusBarUpdater.setStatus("Synchronization Error","Internal Server Error: Please contact your administrator");
	    	return false;
	    }
	    // this is for simple failure
	    if(asrb== null)
	    {
	    	// A null reply that was not a timeout counts as a reset connection and triggers a
	    	// sync-key update. A null reply after a timeout skips the ping block and reaches the
	    	// final return false.
	    	if(!timedOut.Value)
	    	{
	    		CallLogger.Log("Connection reset by peer, retrying");
	    		return updateSyncKeys( flds,sc);
	    	}
	    }
	    
	    
	    
	    // either we have a reset or a success. this has to be an ASResponsePing success response
	    if((asrb!= null)&&(asrb.getClass().equals(ASResponsePing.class)))
	    {
	    	ASResponsePing asrping= (ASResponsePing)asrb;
	    	// this should be a ping response
	    	// we should probably just get changed folders.. no other way to go about this.
		    // save the folderids
	    	
	    	ArrayList<Folder> changedFolders= asrping.getChangedFolders(flds);
	    	
	    	Hashtable<String,String>	FolderKeys= new Hashtable<String,String>();
	    	// no changed folders reported: poll all of them
	    	if(changedFolders.size()== 0)
		    	changedFolders= flds;
	    	else
	    	{
		    	for(int i=0;i<changedFolders.size();i++)
		    	{
		    		if(changedFolders.get(i).ASSyncKey!= null)
		    			FolderKeys.put(changedFolders.get(i).FolderID, changedFolders.get(i).ASSyncKey);
		    	}
	    	}
	    	
	    	

	    	
	    	// status 2 is used for change aggregation
	    	if(asrping.mStatus== 2)
	    	{
		    	// Status 2 means changes are waiting; only the changed folders, or all folders
		    	// when none were named, go to updateSyncKeys.
		    	CallLogger.Log("Getting changes..");
				return updateSyncKeys(changedFolders, sc);
	    	}
	    	else if(asrping.mStatus== 1)
	    	{
	    		// Status 1 means the heartbeat expired with no change. From 480 each such reply
	    		// adds 60, reaching exactly 900 after seven. At 900 the next value, 960, exceeds
	    		// mMaxTimeout, so the delay stays.
	    		timedOut.Value= true;
	    		// increase the heartbeat by 1 minute giving the end to 15 mins
	    		int tm= mCurrentTimeoutDelay+60;
	    		
	    		CallLogger.Log("Heartbeat time expired by server..");
	    		if(tm<= mMaxTimeout)
	    		{
	    			mCurrentTimeoutDelay= tm;
	    			CallLogger.Log("increasing heartbeat to :"+tm);
	    		}
	    		

	        	return true;
	    	}
	    	else if(asrping.mStatus== 5)
	    	{
	    		// Status 5 carries the server's heartbeat. A value under 60 such as 30 is ignored,
	    		// while 600 is adopted; this branch does not compare against mMaxTimeout.
	    		timedOut.Value= true;
	    		
	    		// this is the server saying 'hey heartbeat .. be between this and that'
	    		// we need to save this value and send it in our next ping.
	    		if(asrping.mHeartBeat>= ABSOLUTE_MIN_HEARTBEAT)
	    			mCurrentTimeoutDelay= asrping.mHeartBeat;
	    		CallLogger.Log("Changing the timeout value to "+mCurrentTimeoutDelay);

	        	return true;
	    	}
	    	else if(asrping.mStatus== 7)
	    	{
	    		// will just be a restartable failure
	    		CallLogger.Log("Folder list changed, provisioning and refreshing inbox folders");
	    		// Reprovisions and refreshes inbox folders, ignoring both results, then marks a
	    		// timeout so the block below returns true.
	    		provisionActiveSync(sc);
				refreshInboxFolders();
	    		timedOut.Value= true;
	    	}
	    	else if(asrping.mStatus== 8)
	    	{
	    		timedOut.Value= true;
	    		CallLogger.Log("Restartable error");
	    	}

	    	
	    	// this was a timedout connection - reconnect now.
	    	if(timedOut.Value)
	    	{
	    		// For any other status this returns true only if sendASRequest itself reported a
	    		// timeout.
	    		return true; 
	    	}
	    }
	    
	    // not sure what happened here
	    return false;
	}
	
	

	/**
	 * In this class the list overload does no work and reports success; waitForChange passes this
	 * result back as its own.
	 */
	protected boolean updateSyncKeys(ArrayList<Folder> flds, SecurityConfig sc)
	{
		return true;

	}
	
	
	/**
	 * Clears folders one at a time through the single-folder overload and stops at the first
	 * failure, so later folders are not attempted; an empty list returns true.
	 */
	protected boolean clearupSyncKeys(ArrayList<Folder> flds, SecurityConfig sc)
	{
		
		for(int iFolder=0;iFolder< flds.size();iFolder++)
		{
			if(!updateSyncKeys(flds.get(iFolder),sc))
				return false;
		}
		return true;
	}
	
	/**
	 * Overridable factory called on every clearing round. It takes the URI, user and domain from
	 * mAccountParams rather than from its string arguments.
	 */
	protected ASRequestClearSync getClearSyncRequest(String BaseURL, ArrayList<Folder> FolderList,String User,String Domain)
	{

	    ASRequestClearSync asrp= new ASRequestClearSync(mAccountParams.getActiveSyncURI(), FolderList, mAccountParams.UserID, mAccountParams.Domain);
	
		return asrp;
	}

	
	/**
	 * Sends clearing requests for one folder until the server has no more elements, building a
	 * fresh request each round and parsing against a one-element list. Returns false on a
	 * connection error, a result of 4 during repolicy, or sync status "4", and true otherwise.
	 */
	private boolean updateSyncKeys( Folder folder, SecurityConfig sc)
	{
		ArrayList<Folder> flds= new ArrayList<Folder>();
		IntWrapper httpResult;
		boolean retValue= false;

		flds.add(folder);
		
		ActiveSyncResponseBase asrb;
		
		while(true)
		{
			ASRequestClearSync asrp= this.getClearSyncRequest(mAccountParams.getActiveSyncURI(), flds, mAccountParams.UserID, mAccountParams.Domain);
			
		    StringBuilder sbError= new StringBuilder();
		    BoolWrapper	  bRepolicy= new BoolWrapper();
		    BoolWrapper	  timedOut= new BoolWrapper();
		    
		    httpResult= new IntWrapper(0);
		    
		    asrb= mAS.sendASRequest(null, asrp, sbError, bRepolicy,timedOut,httpResult,flds);
		    

		    if(bRepolicy.Value)
		    {
		    	int polstatus= provisionActiveSync(sc);
				saveSecurityConfig(sc);	//TODO : REPOLICY 4 means wipe the data .. how to read that status ??
		    	
		    	// we should never see a status of 4 here. CHECKTHIS.
		    	if(polstatus== 4)
		    		return false;
				
				ASRequestClearSync asrp1= this.getClearSyncRequest(mAccountParams.getActiveSyncURI(), flds, mAccountParams.UserID, mAccountParams.Domain);
			    asrb= mAS.sendASRequest(null, asrp1, sbError, bRepolicy,timedOut,httpResult,flds);
		    }
		    
		    
		    // An empty 200 reply arrives as a null response and counts as success; a null response
		    // with any other code is treated as a connection error.
		    if((asrb== null)&&(httpResult.Value== 200))
		    {
		    	retValue= true;
		    	break;
		    }
		    
		    if((asrb== null))	// error connecting.. 
		    {
		    	CallLogger.Log("ERROR : Sync Response was null and HTTP Status was : " + httpResult.Value);
		    	return false;
		    }
		    
		    if((asrb!= null)&&(asrb.getClass().equals(ASResponseSync.class)))
		    {
		    	ASResponseSync ASS= (ASResponseSync)asrb;
				// More elements are pending, so the loop sends another request for the same
				// folder, with no limit on rounds.
				if(ASS.mMoreElements)
				{
					CallLogger.Log("Looking for more changes..");
					continue;
				}
				
		    	// Status is compared as a string: only "4" fails, and a missing status counts as
		    	// success.
		    	if((ASS.mStatus== null)||(!ASS.mStatus.equals("4")))
		    	{
		    		retValue= true;
		    		break;
		    	}
		    	else
		    	{
		    		retValue= false;
		    		break;
		    	}
		    }

		    // any other response type counts as success
		    {
				retValue= true;
				break;
			}
		}

		return retValue;
	}

	
    @Override
	public boolean refreshActiveSyncFolders(boolean bNative)
	{
    	// Takes the shared lock and then calls the database overload, which locks again on the
    	// same thread; the hold count returns to zero after both finally blocks. Any exception,
    	// including one from getDatabase, yields false.
    	try
    	{
    		mLockSync.lock();
    		
		    SQLiteDatabase db= getDatabase();
			return refreshActiveSyncFolders(db, bNative);
    	}
		catch(Exception ex)
		{}		
    	
    	finally
    	{
    	    mLockSync.unlock();
    	}
    	
		return false;
	}
    
    
    @Override
	public boolean refreshActiveSyncFolders(SQLiteDatabase db, boolean bNative)
	{
    	mLockSync.lock();
    	
    	try
		{
    		SecurityConfig		sc= null;
    						
		    if(!initializeConnectionAS(mAccountParams))
		    {
	    		return false;
		    }

    		ArrayList<Folder> flds= null;
    		ArrayList<Folder> enabledFolders= null;
			// Load failures are swallowed here, and the request is still sent with whatever flds
			// and sc hold.
			try
			{
    		    sc= SecurityConfig.getConfig(db,  "Exchange Mail");
    		    
    		    if(!bNative)
    		    {
    		    	// Non-native mode updates the folder rows already stored and needs at least
    		    	// one of them.
    		    	flds= Folder.getFolderArray(db);
    		    	
    		    	if(flds== null)
    		    		return false;
    		    	if(flds.size()== 0)
    		    		return false;
    		    }
    		    	
    		    else
    		    {
    		    	// just enabled folders today
    		    	enabledFolders= Folder.getEnabledFolders(db);
    		    	// Native mode starts from an empty list and remembers which folders were
    		    	// enabled, so the flags survive the table rebuild.
    		    	flds= new ArrayList<Folder>();
    		    
    		    }
    		    
			}
			catch(Exception ex)
			{}
				

			
		    ASRequestFolderSync asrp= new ASRequestFolderSync(mAccountParams.getActiveSyncURI(), null, mAccountParams.UserID, mAccountParams.Domain);
		    
		    StringBuilder sbError= new StringBuilder();
		    BoolWrapper	  bRepolicy= new BoolWrapper();
		    BoolWrapper	  bTimedOut= new BoolWrapper();
		    
	    	IntWrapper 	httpResultW= new IntWrapper(0);
		    
		    ActiveSyncResponseBase asrb= mAS.sendASRequest(null, asrp, sbError, bRepolicy,bTimedOut,httpResultW,flds);

		    // Same repolicy handling as the ping: reprovision, save, stop on 4, and resend once.
		    if(bRepolicy.Value)
		    {
		    	int polstatus= provisionActiveSync(sc);
				saveSecurityConfig(sc);	//TODO : REPOLICY 4 means wipe the data .. how to read that status ??
		    	
		    	// we should never see a status of 4 here. CHECKTHIS.
		    	if(polstatus== 4)
		    		return false;
		    	

				ASRequestFolderSync asrp1= new ASRequestFolderSync(mAccountParams.getActiveSyncURI(), null, mAccountParams.UserID, mAccountParams.Domain);
				asrb= mAS.sendASRequest(null, asrp1, sbError, bRepolicy,bTimedOut,httpResultW,flds);
		    }

			
		    if((asrb== null)||(!asrb.getClass().equals(ASResponseFolderSync.class)))
		    {
		    	return false;
		    }

		    ASResponseFolderSync asrfs= (ASResponseFolderSync)asrb;


			// The new folder-hierarchy key is stored in sc and saved before any folder rows.
			sc.FolderSyncKey= asrfs.syncKey;
		    
			String	error= "";
			if(bNative)
			{
				// empty the table
				if(flds.size()> 0)
				{
					Folder	fldr= new Folder();

					fldr.deleteWhere(db, "1=1",error);
				}
			}
		    
		  	sc.save(db,error);
		  		
		  	for(int i=0;i<flds.size();i++)
		  	{
		  		Folder fldr= flds.get(i);
		    	// Every folder's sync key is cleared so it starts a fresh sync unless restored
		    	// just below.
		    	fldr.ASSyncKey= null;
		    	
		  		if(enabledFolders!= null)	// this is null unless the native algo is used
		  		{
			  		// keep previously enabled folders enabled, with their sync keys
			  		for(int j=0;j<enabledFolders.size();j++)
			  		{
			  			// Matching is by FolderID: a new row whose ID equals a previously enabled
			  			// folder's gets IsEnabled true and that folder's old sync key.
			  			if(fldr.FolderID.equals(enabledFolders.get(j).FolderID))
			  			{
			  				fldr.IsEnabled= true;
			    	    	fldr.ASSyncKey= enabledFolders.get(j).ASSyncKey;
			  				break;
			  			}
			  		}
		  		}
		  		
		  		fldr.save(db,error);
		  	}
		  	
    		return true;
		}
		catch(Exception ex)
		{
		}
    	finally
    	{
    	    mLockSync.unlock();
    	}
		
		return false;
		
	}
    
    
	@Override
	public boolean checkProtocol(AccountParameters newParams, SecurityConfig newsc, StringBuilder sb)
	{
		boolean bret= false;
		
    	// Replaces the provider's account parameters before probing, so later calls on this
    	// instance use the new account.
    	mAccountParams= newParams;
    	
    	StringBuilder asVersions= new StringBuilder();
    	bret= checkForActiveSync(asVersions, sb);
    	
    	
    	newsc.ActiveSyncStatus= 1;
    	
    	// An error text containing "filter" in any case still counts as ActiveSync being present.
    	if(sb.toString().toLowerCase().contains("filter"))
    	{
    		bret= true;
    	}
    	
    	if(bret)
    	{
    		sb.append("ActiveSync Version :" + asVersions+"\n");
    		
    		// The leading comma matters: a list of 2.0,2.5,12.0,12.1 contains ",12.1" and selects
    		// the 12.1 provider, while one of 2.0,2.5 matches only ",2.5".
    		if(asVersions.toString().contains(",12.1"))
	    	{
	    		newParams.ServerClass= "com.fennolix.activesync.ActiveSyncServiceProvider121";
	    		newParams.ServerType= "ActiveSync 2.5";
	    		newsc.ActiveSyncStatus= 2;
	        	newsc.ASVersions= asVersions.toString();
	    	}
	    	else if(asVersions.toString().contains(",2.5"))
	    	{
	    		newParams.ServerClass= "com.fennolix.activesync.ActiveSyncServiceProvider25";
	    		newParams.ServerType= "ActiveSync 2.5";
	    		newsc.ActiveSyncStatus= 2;
	        	newsc.ASVersions= asVersions.toString();
	    	}
	    	else
	    	{
	    		// we bank on 12.1 compatibility and try for it any way
	    		newParams.ServerClass= "com.fennolix.activesync.ActiveSyncServiceProvider121";
	    		newParams.ServerType= "ActiveSync 2.5";
	    		newsc.ActiveSyncStatus= 2;
	        	newsc.ASVersions= "Versions:12.0,12.1";
	    	
	    	}
    	}
    	else
    	{
    		// we bank on 12.1 compatibility and try for it any way
    		newParams.ServerClass= "com.fennolix.activesync.ActiveSyncServiceProvider121";
    		newParams.ServerType= "ActiveSync 2.5";
    		newsc.ActiveSyncStatus= 2;
        	newsc.ASVersions= "Versions:12.0,12.1";
        	
        	sb.append("ActiveSync version check returned negative, but still trying for 12.1\n");
    	
    	}
		
		
		return bret;
	}
    
    
    
    @Override
    public boolean initForProtocol(AccountParameters newParams, SecurityConfig newsc, StringBuilder sb)
    {
    	boolean retVal= false;

    	// try the newer protocol first.
    	{
    		// The label prints the shared mProtocolVersion cast to int, not the 121 passed below.
    		sb.append("Trying activesync protocol "+(int)ActiveSyncRequestBase.mProtocolVersion+"...\n");
    		
    		// Runs init on this instance first. On failure it switches newParams and newsc to 2.5
    		// and retries through a new ActiveSyncServiceProvider25 given the same parameters.
    		if(init(newParams, newsc, sb, 121))
    		{
    			retVal= true;
    		}
    		else
    		{
    			sb.append("Trying activesync protocol 2.5...\n");
    			
        		// check for the new server type
		    	newParams.ServerClass= "com.fennolix.activesync.ActiveSyncServiceProvider25";
		    	newParams.ServerType= "ActiveSync 2.5";
		    	
		    	/// alright now set the version
		    	newsc.ActiveSyncStatus= 2;
		    	newsc.ASVersions= "Versions:2.0,2.5";
    			
		    	
    		    ActiveSyncServiceProvider25 bsp= new ActiveSyncServiceProvider25();
    		    bsp.mAccountParams= newParams;
    			retVal= bsp.init(newParams, newsc, sb, 25);
    		}

    	}

    	return retVal;
    }
	
	
	/**
	 * Provisions and requires a policy status of 1 or 2, so 2, meaning no policy, is still
	 * accepted; a 401 stops before that check. It then replaces the stored security config with
	 * newsc, refreshes folders natively and enables push. An exception returns false with its
	 * message appended to sb.
	 */
	public boolean init(AccountParameters newParams, SecurityConfig newsc, StringBuilder sb, int ProtocolVersion)
	{
		try
		{
    		IntWrapper	httpResult= new IntWrapper(0);
    		int iprov= provisionActiveSync(newsc,httpResult);
    		if(httpResult.Value== 401)
    		{
    			sb.append("AUTHENTICATION FAILURE provisioning ActiveSync: Check your credentials\n");
    			return false;
    		}
    		sb.append("ActiveSync provisioning returns HTTP:"+httpResult.Value+"\n");
    		if((iprov!= 1)&&(iprov!= 2))
    		{
    			sb.append("Error provisioning ActiveSync: Policy status is "+iprov+"\n");
    			return false;
    		}
    		else
    			sb.append("ActiveSync provisioning success\n");
    		
    		// now we need to do the folder sync and enable PUSH
    		
    	    {
    	    	String error= "";
				// first save the general information
				SQLiteDatabase sdb= BaseServiceProvider.getDatabase(getContext(),false);
				// Deletes every stored config row first, so newsc is the only saved config.
				newsc.deleteWhere(sdb,"1=1",error);
				
    	    	newsc.save(sdb,error);
    	    	
				sb.append("Refreshing AS folders\n");
				// The native refresh rebuilds the folder table while keeping folders that were
				// enabled before.
				if(!refreshActiveSyncFolders(true))
				{
					sb.append("Error refreshing folders\n");
					return false;
				}
				else
    			{
    				sb.append("Enabling PUSH\n");
    				newParams.enablePush(true);
    				return true;
    			}
    	    }
    		
    		
   
		}
		catch(Exception ex)
		{
			sb.append("Exception initializing activesync "+ex.getMessage()+"\n");
			return false;
		}
		

	}





}
