/*
 * Connects the app's sync and send features to a mail server over WebDAV. Each server call is
 * built as a request object and sent through the connector in mWDav, which initializeConnection
 * creates, so that connector must exist before any method here talks to the server. synchronizeAll
 * drives incremental sync: a replication SEARCH per enabled folder yields hrefs of added, changed
 * and deleted items, each item is then fetched with its own request and stored by a response
 * class, and folders are saved last. Outgoing mail and meeting replies are written into Drafts and
 * then moved to a submission URL that is fetched once and cached in mSubmissionURL. Address and
 * free/busy lookups use plain HTTP GETs.
 */
package com.fennolix.exchange.e2003;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fennolix.activesync.ActiveSyncServiceProvider25;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.data.appobjects.Task;
import com.fennolix.helpers.language.LanguageHelpers;
import com.fennolix.nitroid.StatusBarUpdater;
import com.fennolix.nitroid.helpers.Addressee;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.ExchangeDateFormats;
import com.fennolix.nitroid.helpers.FreeBusyData;
import com.fennolix.nitroid.helpers.RefreshManager;
import com.fennolix.nitroid.helpers.RefreshableView;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.UIHelpers;
import com.fennolix.servicemanager.BoolWrapper;
import com.fennolix.servicemanager.IntWrapper;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import org.apache.http.client.methods.HttpGet;

/**
 * Overrides the base provider's server operations with WebDAV versions; unqualified helpers used
 * here, such as getDatabase, initializeForCall, saveFolderList, clearAllTasks and
 * deleteEmailsAfter, come from the base class.
 */
public class Exchange2003ServiceProvider extends ActiveSyncServiceProvider25 {

	/**
	 * Set by initializeConnection and reset to null by releaseConnection; every request in this
	 * class goes through it.
	 */
	protected WebDAV mWDav = null;         // the webdav connector for this
	/**
	 * Submission URL that outgoing items are moved to. GetSubmissionURL fills it on first use, and
	 * nothing in this class clears it, so later sends reuse it.
	 */
	protected String mSubmissionURL = null;
	
	
	/**
	 * Stores the given folder list and starts the background refresh only when its thread is not
	 * already running. Any exception is swallowed, so a notification never raises.
	 */
	public void startSyncOnNotification(ArrayList<Folder> flds)
	{
		try
		{
			saveFolderList(flds);
			if (!com.fennolix.daemon.StartupReceiver.isThreadRunning())
			    com.fennolix.daemon.StartupReceiver.startRefreshing(mContext, null,true,false,false);
		}
		catch(Exception e1)
		{
			
		}
	}
	
	/**
	 * Delegates to the inherited clearupSyncKeys and returns its result unchanged.
	 */
	protected boolean updateSyncKeys(ArrayList<Folder> flds,SecurityConfig sc)
	{
		return clearupSyncKeys(flds,sc);
	}
	
	/**
	 * Drops any earlier connection before building a new connector from the account's WebDAV root,
	 * auth and user URIs. Success means initializeWebServiceConnection returned non-null; a null
	 * result or an exception gives false, with the cause logged.
	 */
	@Override
	public boolean initializeConnection(AccountParameters ap) {
		try
		{
			releaseConnection();
			mWDav = new WebDAV(ap.getURIWebDAVRoot(),ap.getURIWebAuth(),ap.getURIWebDAVUser());
			if (mWDav.initializeWebServiceConnection(ap) != null) return true;
			CallLogger.Log("webdav initialize connection returned null");
		}
		catch(Exception e1)
		{
			CallLogger.Log("initializeConnection",e1);
		}
		return false;
	}

	/**
	 * Releases the connector and clears the field so later calls see no connection, then lets the
	 * base release its own state.
	 */
	public void releaseConnection()
	{
		if (mWDav != null)
		   mWDav.releaseConnection();
		
		mWDav = null;
		
		super.releaseConnection();
	}

	

	
	/**
	 * Runs in two stages. First each enabled folder is asked for changes: a folder with no stored
	 * change key is only initialised, with no items fetched, and otherwise a replication search
	 * returns item hrefs sorted by type. Then mails, tasks, contacts and events are fetched one
	 * request per href and stored. Returns -1 on failure, else the count described at the return.
	 */
	@Override
	public int synchronizeAll(StatusBarUpdater uiUpdater, ArrayList<Folder> foldersToCheck, ArrayList<MailMessage> AddedChangedMail,ArrayList<Contact> addedChangedContacts,ArrayList<String> DeletedMailIDs,
			AccountParameters AccountParams,BoolWrapper bMoreChanges,IntWrapper nNewMails,StringBuilder sbError) {

		// Reset before any early return, so a caller never reads a stale count; the same wrapper
		// is passed on to saveMailItems for each fetched mail.
		nNewMails.Value = 0;
		
		UIHelpers.UpdateUI(uiUpdater,null, "Starting synchronization...");
		
		CallLogger.Log("Starting synchronization");
		
		SQLiteDatabase db = getDatabase(mContext,true,true);
		// Reloaded from the database so the user ID and HTML setting read below match the stored
		// account.
		AccountParams.reload(db);
		
		// If reading the enabled folders throws, the list stays null, the loop below then fails
		// inside its try, and the sync returns -1 with the error in sbError.
		ArrayList<Folder> enabledFolders = null;
		try
		{
		    // find list of folders that are enabled for sync'ing
		    enabledFolders = com.fennolix.data.appobjects.Folder.getEnabledFolders(db);
		
		    CallLogger.Log("Got enabled folders, there are :" + enabledFolders.size());
		
		}
		catch(Exception e1) {}
		
		// Maps each mail href to the local FolderID of the folder that reported it, so
		// saveMailItems and createBlankEmail can file the mail. Only mails get entries here.
		Hashtable<String,String> FolderPathMap = new Hashtable<String,String>();
		ArrayList<String> AddedChangedMailIDs = new ArrayList<String>();
		ArrayList<String> AddedChangedContactIDs = new ArrayList<String>();
		ArrayList<String> AddedChangedTaskIDs = new ArrayList<String>();
		ArrayList<String> AddedChangedNoteIDs = new ArrayList<String>();
		ArrayList<String> AddedChangedCalendarIDs = new ArrayList<String>();
		// Hrefs that the replication parse flagged as oversized, gathered across all folders. Each
		// mail fetch checks membership and passes the result to its request and to saveMailItems.
		ArrayList<String> tOverSizedItems = new ArrayList<String>();
		
		
		int i;
		try
		{
			for(i=0;i<enabledFolders.size();i++)
			{
				boolean bFirstTime = false;
				Folder fld = enabledFolders.get(i);
				// A missing or empty change key marks a folder never synced. That folder only gets
				// its subscription initialised in this call, and none of its items are fetched in
				// this pass.
				if ((fld.FolderChangeKey == null) || (fld.FolderChangeKey.length() == 0))
					bFirstTime = true;
				
				// Example: the second of three enabled folders, named Inbox and not yet synced,
				// shows "Initializing 2 of 3 (Inbox)".
				UIHelpers.UpdateUI(uiUpdater,null, String.format("%s %d of %d (%s)",bFirstTime ? "Initializing" : "Inspecting",i+1,enabledFolders.size(),enabledFolders.get(i).Name));
				CallLogger.Log("updating folder :" + fld.Name);

				CallLogger.Log("First time :" + bFirstTime);
				
				if (bFirstTime)
				{
					// A -1 from initialisation aborts the whole sync at once. Items from folders
					// searched earlier are then not fetched, and those folders are not saved.
					int nRes = InitializeSubscriptionForFolder(fld,sbError);
					if (nRes == -1) return nRes;
				}
				else
				{
		            // now search is only for stuff which needs to be replicated.. So fields = urn:content-classes:message etc (non-folders) and from parent id=omuri
		            ArrayList<String> fieldNames = new ArrayList<String>();
		            fieldNames.add("DAV:contentclass");
		            fieldNames.add("http://schemas.microsoft.com/repl/repl-uid");
		            fieldNames.add("DAV:parentname");
		            fieldNames.add("DAV:href");
		            fieldNames.add("DAV:getcontentlength");
		            fieldNames.add("urn:schemas:httpmail:hasattachment");
		            
		            ArrayList<String> fldrList = new ArrayList<String>();
		            fldrList.add(enabledFolders.get(i).Path);
		
		            // Hidden entries and folders are excluded, so only visible items can be
		            // reported as added, changed or deleted.
		            String where = "\"DAV:ishidden\" = false AND \"DAV:isfolder\" = false";
		
		            // The folder's stored change key is sent with the replication flag set. Only
		            // hrefs, class, parent, size and the attachment flag are requested here;
		            // contents are fetched later item by item.
		            SearchRequest sreq = new SearchRequest(fldrList, fieldNames, where, true,enabledFolders.get(i).FolderChangeKey,AccountParams.UserID);
		            // Depth is sent as 0 here, while the folder listing in updateInBoxID uses
		            // infinity with a deep traversal.
		            sreq.Depth = "0";
		
		            WebDavResponse sresp = null;
		            CallLogger.Log("sending request");
		            sresp = mWDav.sendDAVRequest(sreq,sbError);
		            CallLogger.Log("response received");
		
		            // A missing or empty body counts as a failed round trip and ends the sync with
		            // -1; folders parsed before it are not saved.
		            if ((sresp == null) || (sresp.mBody == null) || (sresp.mBody.length() == 0))
		            {
		                CallLogger.Log("response was invlid, exiting..");
		                return -1;
		            }
		            else
		            {
		                CallLogger.Log("response is valid");
		            }
		
		            // An HTML page in place of XML carries the server's error text, which is
		            // appended to sbError before returning -1.
		            if (sresp.IsNonXMLPage())
		            {
		            	sbError.append(sresp.GetHTMLError());
		                CallLogger.Log("Response is non xml page.. exiting with :" +sbError.toString());
		                return -1;
		            }
		
		            ReplicationSearchResponse rsr = new ReplicationSearchResponse();
		
		            ArrayList<String> tAddedChangedMailIDs = new ArrayList<String>();
		            ArrayList<String> tAddedChangedContactIDs = new ArrayList<String>();
		            ArrayList<String> tAddedChangedCalendarIDs = new ArrayList<String>();
		            ArrayList<String> tAddedChangedTaskIDs = new ArrayList<String>();
		            ArrayList<String> tAddedChangedNoteIDs = new ArrayList<String>();
		            ArrayList<String> tDeletedMailIDs = new ArrayList<String>();
		
		            CallLogger.Log("parsing replication response ");
		            // Sorts the response's hrefs into the per-type lists, adds oversized ones to
		            // tOverSizedItems and also receives the folder. The final false separates this
		            // incremental parse from the history and search parses, which pass true.
		            boolean bret = rsr.parseReplicationResponse(sresp.mBody,tOverSizedItems,tAddedChangedMailIDs, tAddedChangedTaskIDs,tAddedChangedNoteIDs, tAddedChangedContactIDs, tAddedChangedCalendarIDs, tDeletedMailIDs, AccountParams, enabledFolders.get(i),false);
		
		            if (bret)
		            {
		                CallLogger.Log("Success parsing replication response,wont save folder till items are saved..");
		
		                if (tAddedChangedMailIDs.size() > 0)
		                {
		                    // Every mail href from this folder maps to its FolderID; a href that
		                    // shows up again later overwrites the earlier entry.
		                    for (int f=0;f<tAddedChangedMailIDs.size();f++)
		                        FolderPathMap.put(tAddedChangedMailIDs.get(f), fld.FolderID);
		                }
		                
		                AddedChangedMailIDs.addAll(tAddedChangedMailIDs);
		                AddedChangedContactIDs.addAll(tAddedChangedContactIDs);
		                AddedChangedCalendarIDs.addAll(tAddedChangedCalendarIDs);
		                AddedChangedTaskIDs.addAll(tAddedChangedTaskIDs);
		                AddedChangedNoteIDs.addAll(tAddedChangedNoteIDs);
		                // Deleted hrefs are appended straight to the caller's list, which has the
		                // same form that saveDeleteChanges takes.
		                DeletedMailIDs.addAll(tDeletedMailIDs);
		
		                CallLogger.Log(String.format("Statistics: mail=%d, contacts=%d, Calendar=%d deleted=%d", tAddedChangedMailIDs.size(), tAddedChangedContactIDs.size(), tAddedChangedCalendarIDs.size(), tDeletedMailIDs.size()));
		
		            }
		            else
		            {
		                // A parse failure only warns and skips this folder's changes. The
		                // remaining folders are still searched, and the sync can still return a
		                // count.
		                UIHelpers.UpdateUI(uiUpdater,"Warning", String.format("%s Failed",enabledFolders.get(i).Name));
		                CallLogger.Log("Failed parsing replication response.");
		            }					
				}
				
			}
		}
		catch(Exception e1)
		{
			// Any exception in the folder pass, including one caused by a null folder list, is
			// reported with a "Fetch:" prefix and ends the sync.
			sbError.append("Fetch:"+e1.toString());
			
            CallLogger.Log(sbError.toString(),e1);
			
			return -1;
		}
		// Set when a fetch gets no response at all. It stops the current phase, skips every later
		// phase and skips the final folder save.
		boolean bFailureRetrieving = false;
		if (AddedChangedMailIDs.size() > 0)
		{
            try
            {
                CallLogger.Log("Saving the new/changed mails.");
                // nItems is fixed before the loop, which ends early only through the null-response
                // break.
                int nItems = AddedChangedMailIDs.size();

                // now get actual mails to be fetched
                for (i=0;i<nItems;i++)
                {
                	CallLogger.Log("Getting mail :"+AddedChangedMailIDs.get(i));
                	

                	try
                	{
	                	// The third argument tells the request whether this href was flagged
	                	// oversized; saveMailItems below gets the same flag.
	                	GetMailItem gmi = new GetMailItem(AccountParams.UserID,AccountParams.isHTMLEmailEnabled(),tOverSizedItems.contains(AddedChangedMailIDs.get(i)));
						// The request is sent to the item's own href, as reported by the
						// replication search.
						gmi.URLOverride = AddedChangedMailIDs.get(i);
						
						WebDavResponse sresp = mWDav.sendDAVRequest(gmi,sbError);
						if (sresp == null)
						{
							bFailureRetrieving = true;
							break;
						}
						GetMailResponse gmr = new GetMailResponse();
						gmr.saveMailItems(sresp.mBody,nNewMails,this,FolderPathMap,tOverSizedItems.contains(AddedChangedMailIDs.get(i)));
                	}
                	catch(Throwable t1)
                	{
                		createBlankEmail("Message Skipped, Too big.","This message was not stored by TouchDown because the size of the message exceeded the maximum allowed limit.\nAttempting to save this messace could have resulted in TouchDown running out of memory.", AddedChangedMailIDs.get(i), FolderPathMap.get(AddedChangedMailIDs.get(i)));
                		CallLogger.Log("Exception Getting email: " +  t1.getMessage());
                	}
                }

                CallLogger.Log("Done saving new/changed mails.");
            }
            catch(Exception e1)
            {
    			sbError.append("Mails:"+e1.toString());
    			
                CallLogger.Log(sbError.toString(),e1);
                
    			return -1;
            }			
		}

		// Tasks, contacts and events are each fetched only while no earlier fetch has failed. An
		// exception for one item is logged and that item skipped, but a null response stops
		// everything after it.
		if (!bFailureRetrieving)
		{
			if (AddedChangedTaskIDs.size() > 0)
			{
	            try
	            {
	                CallLogger.Log("Saving the new/changed tasks.");
	                int nItems = AddedChangedTaskIDs.size();
	
	                // now get actual tasks to be fetched
	                for (i=0;i<nItems;i++)
	                {
	                	UIHelpers.UpdateUI(uiUpdater,null,String.format("Task update %d of %d",i+1,nItems));
	                	CallLogger.Log("Getting task :"+AddedChangedTaskIDs.get(i));
	                	
	
	                	try
	                	{
		                	GetTaskItem gmi = new GetTaskItem(AccountParams.UserID);
							gmi.URLOverride = AddedChangedTaskIDs.get(i);
							
							WebDavResponse sresp = mWDav.sendDAVRequest(gmi,sbError);
							if (sresp == null)
							{
									bFailureRetrieving = true;
									break;
							}
							GetTaskResponse gmr = new GetTaskResponse();
							// Passes false where fetchAllTasks passes true for its first batch.
							gmr.saveTaskItems(sresp.mBody,this,false);
	                	}
	                	catch(Exception e2)
	                	{
	                		CallLogger.Log("Getting contact",e2);
	                	}
	                }
	
	                CallLogger.Log("Done saving new/changed tasks.");
	            }
	            catch(Exception e1)
	            {
	    			sbError.append("Tasks:"+e1.toString());
	    			
	                CallLogger.Log(sbError.toString(),e1);
	                
	    			return -1;
	            }			
			}	
		}
		if (!bFailureRetrieving)
		{
			
			if (AddedChangedContactIDs.size() > 0)
			{
	            try
	            {
	                CallLogger.Log("Saving the new/changed contacts.");
	                int nItems = AddedChangedContactIDs.size();
	
	                // now get actual contacts to be fetched
	                for (i=0;i<nItems;i++)
	                {
	                	UIHelpers.UpdateUI(uiUpdater,null,String.format("Contact update %d of %d",i+1,nItems));
	                	CallLogger.Log("Getting contact :"+AddedChangedContactIDs.get(i));
	                	
	
	                	try
	                	{
		                	GetContactItem gmi = new GetContactItem(AccountParams.UserID,AccountParams.isHTMLEmailEnabled());
							gmi.URLOverride = AddedChangedContactIDs.get(i);
							
							WebDavResponse sresp = mWDav.sendDAVRequest(gmi,sbError);
							if (sresp == null)
							{
									bFailureRetrieving = true;
									break;
							}
							GetContactResponse gmr = new GetContactResponse();
							// Passes false and 0 here, unlike the first-batch flag and running
							// count that fetchAllContacts passes while paging.
							gmr.saveContactItems(uiUpdater,sresp.mBody,this,false,0);
	                	}
	                	catch(Exception e2)
	                	{
	                		CallLogger.Log("Getting contact",e2);
	                	}
	                }
	
	                CallLogger.Log("Done saving new/changed contacts.");
	            }
	            catch(Exception e1)
	            {
	    			sbError.append("Contacts:"+e1.toString());
	    			
	                CallLogger.Log(sbError.toString(),e1);
	                
	    			return -1;
	            }			
			}
		}
		
		if (!bFailureRetrieving)
		{
			if (AddedChangedCalendarIDs.size() > 0)
			{
	            try
	            {
	                CallLogger.Log("Saving the new/changed events.");
	                int nItems = AddedChangedCalendarIDs.size();
	
	                // now get actual events to be fetched
	                for (i=0;i<nItems;i++)
	                {
	                	UIHelpers.UpdateUI(uiUpdater,null,String.format("Calendar update %d of %d",i+1,nItems));
	                	CallLogger.Log("Getting event :"+AddedChangedCalendarIDs.get(i));
	                	
	
	                	try
	                	{
		                	GetCalendarItem gmi = new GetCalendarItem(AccountParams.UserID,AccountParams.isHTMLEmailEnabled());
							gmi.URLOverride = AddedChangedCalendarIDs.get(i);
							
							WebDavResponse sresp = mWDav.sendDAVRequest(gmi,sbError);
							if (sresp == null)
							{
									bFailureRetrieving = true;
									break;
							}
							  GetCalendarResponse gmr = new GetCalendarResponse();
							  // Sync passes false, no day and a span of 1, where refreshCalendar
							  // passes true together with its day range.
							  gmr.saveCalendarItems(uiUpdater,sresp.mBody, this, false, null, 1);
	                	}
	                	catch(Exception e2)
	                	{
	                		CallLogger.Log("Getting event",e2);
	                	}
	                }
	
	                CallLogger.Log("Done saving new/changed events.");
	            }
	            catch(Exception e1)
	            {
	    			sbError.append("events:"+e1.toString());
	    			
	                CallLogger.Log(sbError.toString(),e1);
	                
	    			return -1;
	    		}
			}
			// now save the updated folders.
			if (!bFailureRetrieving)
			{
				for(i=0;i<enabledFolders.size();i++)
				{
					Folder fld = enabledFolders.get(i);
					saveFolder(fld);
				}
			}
		}
		// Counts mails, contacts, events and deletions, including any IDs the caller already had
		// in DeletedMailIDs; tasks and notes do not add to it. Example: 2 mails, 0 contacts, 1
		// event and 4 deletions return 7.
		int nChanges = AddedChangedMailIDs.size() + AddedChangedContactIDs.size() + AddedChangedCalendarIDs.size() + DeletedMailIDs.size();
        
        return nChanges;
        
           
	}
	
    /**
     * Stores a text placeholder in place of a mail that could not be saved. Its MessageID is the
     * href with _BOGUS appended, so it stays apart from the real item's ID. It is marked seen, is
     * addressed from and to the account's own address, is timestamped now, and is saved through
     * this class's saveMessage override.
     */
    private void createBlankEmail(String Title,String body,String ID,String FolderID)
    {
        MailMessage mms = new MailMessage();

        mms.AccountID = mAccountParams.AccountID;
        mms.Body = body;
        mms.MessageID = ID + "_BOGUS";
        mms.FolderID = FolderID;
        mms.BodyFormat = "Text";
        mms.Direction = 1;
        mms.IsReplied = false;
        mms.IsSeen = true;
        mms.MessageChangeKey = null;
        mms.ReceivedOn = Calendar.getInstance().getTime();
        mms.Status = 1;
        mms.StrBCC = null;
        mms.StrCC = null;
        mms.StrTo = Addressee.canonicalizeAddressList(mAccountParams.EmailAddress);
        mms.StrFrom = Addressee.canonicalizeAddressList(mAccountParams.EmailAddress);
        mms.MessageType = 0;
        mms.Subject = Title;

        saveMessage(mms, mAccountParams.AccountID);

    }

    /**
     * Advances a never-synced folder's replication state without fetching items. Each round sends
     * the search with the current change key, takes the returned collblob as the new key, and
     * repeats until a response holds no href element; the folder is then saved and 0 returned. A
     * missing, empty or HTML reply returns -1 and leaves the folder unsaved.
     */
    private int InitializeSubscriptionForFolder(Folder fld, StringBuilder sbError)
    {
        
        // now search is only for stuff which needs to be replicated.. So fields = urn:content-classes:message etc (non-folders) and from parent id=omuri
        ArrayList<String> fieldNames = new ArrayList<String>();
        // Only the href is requested, because the items found here are not stored.
        fieldNames.add("DAV:href");

        ArrayList<String> fldrList = new ArrayList<String>();
        fldrList.add(fld.Path);

        String where = "\"DAV:ishidden\" = false AND \"DAV:isfolder\" = false";

        boolean bMoreResponses = true;

        while (bMoreResponses)
        {
            SearchRequest sreq = new SearchRequest(fldrList, fieldNames, where, true,fld.FolderChangeKey, mAccountParams.UserID);
            sreq.Depth = "0";

            WebDavResponse sresp = null;
            CallLogger.Log("sending request");
            sresp = mWDav.sendDAVRequest(sreq,sbError);
            CallLogger.Log("response received");

            if ((sresp == null) || (sresp.mBody == null) || (sresp.mBody.length() == 0))
            {
                CallLogger.Log("response was invlid, exiting..");
                return -1;
            }
            else
            {
                CallLogger.Log("response is valid");
            }

            if (sresp.IsNonXMLPage())
            {
            	sbError.append(sresp.GetHTMLError());
                CallLogger.Log("Response is non xml page.. exiting with :" + sbError.toString());
                return -1;
            }

            // A response without a collblob keeps the previous key, so the next round sends the
            // same key again.
            String scollblob = extractCollBlob(sresp.mBody);
            if (scollblob != null)
            {
                fld.FolderChangeKey = scollblob;
            }

            // The text ":href>" matches an href element under any namespace prefix; its absence is
            // taken to mean the server has nothing further to report.
            if (sresp.mBody.contains(":href>") == false)
            {
                CallLogger.Log("No More responses.. saving folder and exiting..");
                saveFolder(fld);
                return 0;
            }

        }

        return 0;

    }

    /**
     * Returns the text between the first ":collblob>" and the next "<", or null when either marker
     * is missing or the text between them is empty. Example: for a body holding
     * <x:collblob>abc</x:collblob>, i lands just past the first ">", j lands on the "<" of the
     * closing tag, and "abc" is returned.
     */
    private String extractCollBlob(String body)
    {

        String s ="";

        int i = body.indexOf(":collblob>");
        if (i == -1) return null;

        i += ":collblob>".length();

        int j = body.indexOf("<", i);
        if (j == -1) return null;

        s = body.substring(i, j);
        if (s.length() == 0)
            return null;

        return s;
        
    }
    
    
    /**
     * Saves one folder through its own save method on a writable database. Failures are only
     * logged, so callers cannot tell whether the change key was stored.
     */
    private void saveFolder(Folder folder)
    {
    	SQLiteDatabase db = getDatabase(mContext,true,true);
    	String error ="";
    	try
    	{
    	   folder.save(db, error);
    	}
    	catch(Exception e)
    	{
    		CallLogger.Log("Exception saving folder",e);
    	}
    }
    
    /**
     * Runs the base refresh, then also refreshes the ActiveSync folders when the account's
     * security config is provisioned. A config that is missing or throws while loading skips that
     * step.
     */
    @Override
	public void refreshInboxFolders()
	{
	    super.refreshInboxFolders();

	    SQLiteDatabase db = this.getDatabase(mContext,false,true);

	    SecurityConfig sc = null;
	    
	    try
	    {
	        sc = SecurityConfig.getConfig(db, mAccountParams.AccountID);
	    }
	    catch(Exception e1)
	    {
	    	
	    }
	    
	    if ((sc != null) && (sc.isProvisioned()))
	    {
	    	refreshActiveSyncFolders(false);
	    }
	    
	    
    }
	
    /**
     * Overload taking an open database; it only rebuilds the folder list through updateInBoxID.
     */
    public void refreshInboxFolders(SQLiteDatabase db)
    {
    	
		updateInBoxID(db);
	
    }
    
	/**
	 * Lists every visible folder under the user's WebDAV root with a deep search and hands the
	 * reply to FolderListResponse, which stores the folders for the account. Errors are swallowed,
	 * and a null reply skips the save, so a failed call leaves the stored folder list as it was.
	 */
	public void updateInBoxID(SQLiteDatabase db)
	{
		
		try
		{
			
	        ArrayList<String> folderNames = new ArrayList<String>();
	        folderNames.add(mAccountParams.getURIWebDAVUser());

	        ArrayList<String> fieldNames = new ArrayList<String>();
	        fieldNames.add("DAV:contentclass");
	        fieldNames.add("DAV:parentname");
	        fieldNames.add("DAV:displayname");
	        fieldNames.add("http://schemas.microsoft.com/repl/repl-uid");
	        fieldNames.add("DAV:href");

	        String where = "\"DAV:ishidden\" = false AND \"DAV:isfolder\" = true";

	        SearchRequest sreq = new SearchRequest(folderNames, fieldNames, where, false, null, mAccountParams.UserID);
	        sreq.Depth = "infinity";
	        // for folders we need top search.. so use TraversalMode(Deep)
	        sreq.TraversalMode = "DEEP";

	        WebDavResponse sresp = null;

            StringBuilder sbError = new StringBuilder();
	        sresp = mWDav.sendDAVRequest(sreq,sbError);

	        if (sresp != null && sresp.mBody != null)
	        {
	            // bulid list of folders
	            FolderListResponse flr = new FolderListResponse();
	            flr.saveFolders(sresp.mBody, db, mAccountParams.AccountID);
	
	        }
		}
		catch(Exception e1)
		{
			
		}
        
	}

	/**
	 * Deletes local rows for hrefs the server reported as gone. The same list is matched against
	 * the mail, contact and event tables by their change-key columns, because the deleted hrefs
	 * come without a type. Example: the IDs a and b'c build the list ('a','b''c'). Returns -1 when
	 * no database is open, and 0 otherwise, including for a null or empty list.
	 */
	public int saveDeleteChanges(StatusBarUpdater uiupdater,ArrayList<String> DeletedMailIDs,AccountParameters AccountParams,String AccountID)
	{
		
		
		if ((DeletedMailIDs != null) && (DeletedMailIDs.size() > 0))
		{
			SQLiteDatabase db = this.getDatabase(mContext,false,true);
			if (db == null)
			{
				Log.e("WND-DBG", "Database is not initialized");
				return -1;
			}
			else
			{
				MailMessage mms = new MailMessage();
				String err = "";
				// quotes in the IDs are doubled so they stay inside the SQL literals
				String qry = "delete from " +mms.getTableName()+" where MessageChangeKey in (";
				boolean bnotfirst = false;
				for(int i1=0;i1<DeletedMailIDs.size();i1++)
				{
					if (bnotfirst)
						qry+=",";
					else
						bnotfirst = true;
				
					qry += "'" + String.valueOf(DeletedMailIDs.get(i1)).replace("'", "''") + "'";
				}
				qry +=")";
				// The result of each doQuery is not checked; the contact and event deletes run
				// regardless.
				mms.doQuery(db, qry, err);
				
				
				com.fennolix.data.appobjects.Contact cnt = new com.fennolix.data.appobjects.Contact();
				qry = "delete from " +cnt.getTableName()+" where ContactChangeKey in (";

				bnotfirst = false;
				for(int i1=0;i1<DeletedMailIDs.size();i1++)
				{
					if (bnotfirst)
						qry+=",";
					else
						bnotfirst = true;
					qry += "'" + String.valueOf(DeletedMailIDs.get(i1)).replace("'", "''") + "'";
				}
				qry += ")";
				cnt.doQuery(db, qry, err);

				com.fennolix.data.appobjects.Event evt = new com.fennolix.data.appobjects.Event();
				qry = "delete from " +evt.getTableName()+" where EventChangeKey in (";
				bnotfirst = false;
				for(int i1=0;i1<DeletedMailIDs.size();i1++)
				{
					if (bnotfirst)
						qry+=",";
					else
						bnotfirst = true;
					qry += "'" + String.valueOf(DeletedMailIDs.get(i1)).replace("'", "''") + "'";
				}
				
				qry += ")";
				evt.doQuery(db, qry, err);
			}
				
		}
		return 0;
	}
	
	/**
	 * Sends a read or unread change for the message ID. A message that is not in the local
	 * database counts as done without contacting the server. Otherwise the request is sent and
	 * true is returned whatever its outcome; only a missing database or an exception gives false.
	 */
	public boolean MarkItemRead(StatusBarUpdater uiUpdater,AccountParameters accountParams, String originalMessageID,String originalMessageChangeKey,StringBuilder sbError,boolean bRead)
	{
		
		
		try
		{
			SQLiteDatabase db = this.getDatabase(mContext,false,true);
			if (db == null)
			{
				Log.e("WND-DBG", "Database is not initialized");
				return false;
			}
			else
			{
			    MailMessage msg = MailMessage.getMessageForMessageID(db,originalMessageID);
			        
			    if (msg == null)
			        return true;


				MarkMailReadRequest mmr = new MarkMailReadRequest(bRead,originalMessageID);
				// no url override.. based on message ID
				mWDav.sendDAVRequest(mmr, sbError);
				
				return true;
			}
		}
		catch(Exception e1)
		{
			return false;
		}
		
	}	
	
	// call this function to get all contacts..
	public int fetchAllContacts(StatusBarUpdater uiupdater,AccountParameters accountParms,StringBuilder sbError)
	{
			// Pages through the contacts folder and its subfolders with a Range header, saving
			// each batch, and returns the total saved. It returns -1 if setup fails or anything
			// throws. Example: batches of 20, 20 and 5, followed by an empty batch, return 45.
			try
			{
				// get all contacts from server, 20 items per request
				UIHelpers.UpdateUI(uiupdater,null, "Authenticating...");
				
		        // initializeForCall must succeed before any request is sent; otherwise -1 is
		        // returned.
		        if (initializeForCall(sbError))
		        {
		        	// time to query..

			        ArrayList<String> folderNames = new ArrayList<String>();
			        folderNames.add(mAccountParams.getURIWebDAVUser() + "/" + LanguageHelpers.getContactsName());

			        ArrayList<String> fieldNames = new ArrayList<String>();
			        fieldNames.add("DAV:parentname");
			        fieldNames.add("http://schemas.microsoft.com/repl/repl-uid");
			        fieldNames.add("DAV:href");
			        fieldNames.add("urn:schemas:httpmail:textdescription");
			        fieldNames.add("urn:schemas:contacts:fileas");
			        fieldNames.add("urn:schemas:contacts:givenName");
			        fieldNames.add("urn:schemas:contacts:middlename");
			        fieldNames.add("urn:schemas:contacts:sn");
			        fieldNames.add("urn:schemas:contacts:title");
			        fieldNames.add("urn:schemas:contacts:o");
			        fieldNames.add("urn:schemas:contacts:bday");
			        fieldNames.add("urn:schemas:contacts:weddinganniversary");
			        fieldNames.add("urn:schemas:contacts:spousecn");
			        fieldNames.add("urn:schemas:contacts:secretarycn");
			        fieldNames.add("urn:schemas:contacts:secretaryphone");
			        fieldNames.add("urn:schemas:contacts:workaddress");
			        fieldNames.add("urn:schemas:contacts:homepostaladdress");
			        fieldNames.add("urn:schemas:contacts:otherpostaladdress");
			        fieldNames.add("urn:schemas:contacts:email1");
			        fieldNames.add("urn:schemas:contacts:email2");
			        fieldNames.add("urn:schemas:contacts:email3");
			        fieldNames.add("urn:schemas:contacts:homePhone");
			        fieldNames.add("urn:schemas:contacts:telephoneNumber");
			        fieldNames.add("urn:schemas:contacts:mobile");
			        fieldNames.add("urn:schemas:contacts:homefax");
			        fieldNames.add("urn:schemas:contacts:facsimiletelephonenumber");
			        fieldNames.add("urn:schemas:contacts:otherfax");

			        String where = "\"DAV:ishidden\" = false AND \"DAV:contentclass\" = 'urn:content-classes:person'";

			        // find number of results
			        int currStart = 0;
			        int iBatch = 20;
			        int nContacts = 0;
			        boolean bFirstLoop = true;
			        
			        while (true)
			        {
				        UIHelpers.UpdateUI(uiupdater,null, "Downloading next 20 contacts...");
			        	
			                    SearchRequest sreq = new SearchRequest(folderNames, fieldNames, where, false, null, mAccountParams.UserID);
			                    sreq.Depth = "infinity";
			                    // The end row is start plus batch minus one, so a start of 40
			                    // gives rows=40-59.
			                    sreq.Range = "rows=" + currStart + "-" + ((currStart+iBatch)-1);
			                    sreq.URLOverride = folderNames.get(0);
			                    sreq.TraversalMode = "DEEP";

			                    WebDavResponse sresp = mWDav.sendDAVRequest(sreq,sbError);

				        UIHelpers.UpdateUI(uiupdater,null, "Processing responses...");
					          GetContactResponse gcr = new GetContactResponse();
					          // bFirstLoop is true only for the first call, and nContacts passes
					          // the count saved so far into the response class.
					          int igot = gcr.saveContactItems(uiupdater,sresp.mBody, this,bFirstLoop,nContacts);

					          bFirstLoop = false;

			                    // the server doesn't mark the last chunk, so stop when a batch returns nothing
			                    if (igot == 0)
			                    {
			                    	UIHelpers.UpdateUI(uiupdater,null,"Done, " + nContacts + " contacts.");
			                      return nContacts;
			                    }

			                    nContacts+=igot;
			                    // The start advances by the batch size, not by igot, so a short
			                    // batch still moves the window on by 20.
			                    currStart += iBatch;

					          
					          // a refresh started without a status bar (e.g. after the wizard) has none
					          if (uiupdater != null)
					          	uiupdater.onRefresh();
					          
			        }			        
		        }
		        else
		        {
		        	return -1;
		        }
			}
			catch(Exception e1)
			{
				sbError.append(e1.getMessage());
				return -1;
			}
	}

	// call this function to get all tasks..
	public boolean fetchAllTasks(StringBuilder sbError)
	{
		// Empties the account's local tasks, then downloads all tasks in 20-row pages the same way
		// fetchAllContacts does, stopping at the first empty page. The task and main views are
		// then asked to refresh. Returns true when paging ends normally, and false on setup
		// failure or an exception.
		try
		{
	        if (initializeForCall(sbError))
	        {
	        	// time to query..

			        ArrayList<String> folderNames = new ArrayList<String>();
	        folderNames.add(mAccountParams.getURIWebDAVUser() + "/" + LanguageHelpers.getTasksName());

	        ArrayList<String> fieldNames = new ArrayList<String>();
	        fieldNames.add("DAV:parentname");
	        fieldNames.add("http://schemas.microsoft.com/repl/repl-uid");
	        fieldNames.add("DAV:href");
	        fieldNames.add("DAV:contentclass");
	        fieldNames.add("urn:schemas:httpmail:textdescription");
	        fieldNames.add("urn:schemas:httpmail:subject");
	        fieldNames.add("urn:schemas:httpmail:importance");
	        
	        fieldNames.add("http://schemas.microsoft.com/mapi/id/{00062003-0000-0000-C000-000000000046}/0x8104");
	        fieldNames.add("http://schemas.microsoft.com/mapi/id/{00062003-0000-0000-C000-000000000046}/0x8101");
	        fieldNames.add("http://schemas.microsoft.com/mapi/id/{00062003-0000-0000-C000-000000000046}/0x8105");
	        fieldNames.add("http://schemas.microsoft.com/mapi/id/{00062003-0000-0000-C000-000000000046}/0x811c");
	        
	        fieldNames.add("http://schemas.microsoft.com/mapi/id/{00062003-0000-0000-C000-000000000046}/0x8502");
	        fieldNames.add("http://schemas.microsoft.com/mapi/id/{00062003-0000-0000-C000-000000000046}/0x8503");
	        
	        fieldNames.add("http://schemas.microsoft.com/mapi/id/{00062003-0000-0000-C000-000000000046}/0x810f");
	        

	        String where = "\"DAV:ishidden\" = false AND \"DAV:contentclass\" = 'urn:content-classes:task'";

	        // find number of results
	        int currStart = 0;
	        int iBatch = 20;
	        int nTasks = 0;
	        boolean bFirstLoop = true;
	        
	        // The clear comes before the first request, so a download that fails midway leaves
	        // only the tasks saved up to that point.
	        clearAllTasks(mAccountParams.AccountID);
	        
	        while (true)
	        {
		        // No status bar is passed here, so these progress messages go to UpdateUI with a
		        // null updater.
		        UIHelpers.UpdateUI(null,null, "Downloading next 20 tasks...");
	        	
	                    SearchRequest sreq = new SearchRequest(folderNames, fieldNames, where, false, null, mAccountParams.UserID);
	                    sreq.Depth = "infinity";
	                    sreq.Range = "rows=" + currStart + "-" + ((currStart+iBatch)-1);
	                    sreq.URLOverride = folderNames.get(0);
	                    sreq.TraversalMode = "DEEP";

	                    WebDavResponse sresp = mWDav.sendDAVRequest(sreq,sbError);

		        UIHelpers.UpdateUI(null,null, "Processing responses...");
			          GetTaskResponse gcr = new GetTaskResponse();
			          int igot = gcr.saveTaskItems(sresp.mBody, this,bFirstLoop);

			          bFirstLoop = false;

	                    // the server doesn't mark the last chunk, so stop when a batch returns nothing
	                    if (igot == 0)
	                    {
		                    // send update to change notifier.
		                    RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.Tasks);
		                    RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.MainScreen);
		                    RefreshManager.performRefresh();
	                    	UIHelpers.UpdateUI(null,null,"Done fetching tasks.");
	                      break;
	                    }
	                    else
	                    {
	                        nTasks+=igot;
	                        currStart += iBatch;
	                    }
	          
	        }			        
	        }
	        else
	        {
	        	return false;
	        }
	}
	catch(Exception e1)
	{
		sbError.append(e1.getMessage());
		return false;
	}
		
	return true;
	}
	
	/**
	 * Sends a complete or incomplete change for a task that already has a server href. A task
	 * without OriginalTaskID returns false without any request; otherwise the send result is
	 * returned, and an exception gives false.
	 */
	public boolean markTask(SQLiteDatabase db,StatusBarUpdater uiUpdater,AccountParameters accountParams,Task tsk,boolean bComplete,StringBuilder sbError)
	{
		try
		{
	        	UIHelpers.UpdateUI(uiUpdater,null,"Updating task...");	
				
				
				MarkTaskRequest scr = new MarkTaskRequest(tsk,bComplete,accountParams.UserID);
	    		
				if (tsk.OriginalTaskID == null)
					return false;
				
	    		scr.URLOverride = tsk.OriginalTaskID;
	    		
				boolean bdone = mWDav.simpleSendOperation(scr, sbError);

				if (bdone == false)
					return false;
				
				return bdone;
			
		}
		catch(Exception e1)
		{
            Log.e("WND-DBG","Exception sending message:"+e1.getMessage());
			return false;
		}
		
	}	

	/**
	 * Queries the calendar folder for appointments that start from the morning of day up to, but
	 * not including, the morning nDays later, and saves them. Returns the number saved, or -1. The
	 * finally block refreshes appointment alarms on every path, including setup failure and
	 * exceptions.
	 */
	public int refreshCalendar(StatusBarUpdater uiupdater,Date day,int nDays,StringBuilder sbError)
	{
		int nChanges = 0;
		try
		{
			UIHelpers.UpdateUI(uiupdater,null,"Authenticating...");
			
	        if (initializeForCall(sbError))
	        {
	        	UIHelpers.UpdateUI(uiupdater,null,"Querying...");
	        			
	        	// time to query..
	            ArrayList<String> folderNames = new ArrayList<String>();
	            folderNames.add(mAccountParams.getURIWebDAVUser() + "/" + LanguageHelpers.getCalendarName());

	            ArrayList<String> fieldNames = new ArrayList<String>();
	            fieldNames.add("DAV:parentname");
	            fieldNames.add("http://schemas.microsoft.com/repl/repl-uid");
	            fieldNames.add("DAV:href");
	            
	           
	            fieldNames.add("urn:schemas:httpmail:subject");
	            fieldNames.add("urn:schemas:httpmail:textdescription");
	            fieldNames.add("http://schemas.microsoft.com/exchange/sensitivity");
	            fieldNames.add("urn:schemas:calendar:alldayevent");
	            fieldNames.add("urn:schemas:calendar:attendeerole");
	            fieldNames.add("urn:schemas:calendar:attendeestatus");
	            fieldNames.add("urn:schemas:calendar:busystatus");
	            fieldNames.add("urn:schemas:calendar:contacturl");
	            fieldNames.add("urn:schemas:calendar:created");

	            fieldNames.add("urn:schemas:calendar:descriptionurl");
	            fieldNames.add("urn:schemas:calendar:dtend");
	            fieldNames.add("urn:schemas:calendar:dtstart");
	            fieldNames.add("urn:schemas:calendar:exdate");
	            fieldNames.add("urn:schemas:calendar:duration");

	            fieldNames.add("urn:schemas:calendar:exrule");
	            fieldNames.add("urn:schemas:calendar:fburl");
	            fieldNames.add("urn:schemas:calendar:geolatitude");
	            fieldNames.add("urn:schemas:calendar:geolongitude");
	            fieldNames.add("urn:schemas:calendar:instancetype");

	            fieldNames.add("urn:schemas:calendar:isorganizer");
	            fieldNames.add("urn:schemas:calendar:lastmodified");
	            fieldNames.add("urn:schemas:calendar:lastmodifiedtime");
	            fieldNames.add("urn:schemas:calendar:location");
	            fieldNames.add("urn:schemas:calendar:lastmodifiedtime");

	            fieldNames.add("urn:schemas:calendar:locationurl");
	            fieldNames.add("urn:schemas:calendar:meetingstatus");
	            fieldNames.add("urn:schemas:calendar:method");
	            fieldNames.add("urn:schemas:calendar:organizer");
	            fieldNames.add("urn:schemas:calendar:prodid");

	            fieldNames.add("urn:schemas:calendar:rdate");
	            fieldNames.add("urn:schemas:calendar:recurrenceid");
	            fieldNames.add("urn:schemas:calendar:recurrenceidrange");
	            fieldNames.add("urn:schemas:calendar:remindernexttime");
	            fieldNames.add("urn:schemas:calendar:reminderoffset");

	            fieldNames.add("urn:schemas:calendar:replytime");
	            fieldNames.add("urn:schemas:calendar:resources");
	            fieldNames.add("urn:schemas:calendar:responserequested");
	            fieldNames.add("urn:schemas:calendar:rrule");
	            fieldNames.add("urn:schemas:calendar:rsvp");

	            fieldNames.add("urn:schemas:calendar:sequence");
	            fieldNames.add("urn:schemas:calendar:timezone");
	            fieldNames.add("urn:schemas:calendar:timezoneid");
	            fieldNames.add("urn:schemas:calendar:transparent");
	            fieldNames.add("urn:schemas:calendar:uid");

	            fieldNames.add("urn:schemas:calendar:version");
	            
	            fieldNames.add("urn:schemas:httpmail:hasattachment");

	            // The start is the morning of the given day, converted to GMT before it is
	            // formatted for the query.
	            Date daystart = new Date(StoopidHelpers.toGMT(StoopidHelpers.getMorningTime(day.getTime())));
	            
	            Calendar caldayend = Calendar.getInstance();
	            caldayend.setTime(daystart);
	            
	            
	            // Example: nDays of 0 or less is raised to 1, so at least one day is covered.
	            if (nDays < 1)
	            	nDays = 1;
	            
	            // The end is the converted start plus nDays calendar days, passed again through
	            // the same morning and GMT helpers.
	            caldayend.add(Calendar.DATE, nDays);	            
	            Date dayend = new Date(StoopidHelpers.toGMT(StoopidHelpers.getMorningTime(caldayend.getTimeInMillis())));
	            
	            // The comparison operators are written as &gt; and &lt; entities; keep them
	            // escaped when editing this clause. The end bound is exclusive.
	            String where = " NOT \"urn:schemas:calendar:instancetype\" = 1 AND \"DAV:contentclass\" = 'urn:content-classes:appointment' AND \"urn:schemas:calendar:dtstart\" &gt;= CAST(\"" + ExchangeDateFormats.convertToExchangeDate(daystart) + "\" AS 'dateTime.tz')";
	            where += " AND \"urn:schemas:calendar:dtstart\" &lt; " + "CAST(\"" + ExchangeDateFormats.convertToExchangeDate(dayend) + "\" AS 'dateTime.tz')";

	                    // No Depth, Range or traversal is set, and only one request is made for
	                    // the whole range, unlike the paged contact and task fetches.
	                    SearchRequest sreq = new SearchRequest(folderNames, fieldNames, where, false, null, mAccountParams.UserID);

	                    WebDavResponse sresp = mWDav.sendDAVRequest(sreq,sbError);
	                    
		        UIHelpers.UpdateUI(uiupdater,null,"Processing responses...");
		          GetCalendarResponse gcr = new GetCalendarResponse();
		          nChanges = gcr.saveCalendarItems(uiupdater,sresp.mBody, this,true,day,nDays);

		        
		        UIHelpers.UpdateUI(uiupdater,null,"Done, " + nChanges + " items.");			            
	        }
	        else
	        {
	        	return -1;
	        }
	        return nChanges;
		}
		catch(Exception e1)
		{
			sbError.append(e1.getMessage());
			return -1;
		}
		finally
		{
			RefreshAppointmentAlarms();
		}
	}

	/**
	 * Sends a mail in steps that must run in this order: get the submission URL, write the message
	 * into Drafts at a unique URL, mark it as a message and upload attachments beneath it when
	 * there are any, then move it to the submission URL. The later steps address the draft by its
	 * URL, so any failed step returns false and logs the error.
	 */
	public boolean SendMessage(StatusBarUpdater uiUpdater,AccountParameters accountParams, MailMessage msg,StringBuilder sbError)
	{
		try
		{
	        	UIHelpers.UpdateUI(uiUpdater,null,"Getting submission URL...");
				if (!GetSubmissionURL(sbError)) return false;
	        	UIHelpers.UpdateUI(uiUpdater,null,"Sending message...");			
				
	             // If no database is open or the final body cannot be built, an empty body is sent
	             // rather than failing.
	             String sBody="";
	             SQLiteDatabase db = getDatabase();
	             if (db != null)
	             {
	                  try
	                  {
	                      sBody = msg.getMessageFinalBody(db,accountParams);
	                  }
	                  catch(Exception e2)
	                  {
	                	  
	                  }
	             }
	             SendMailRequest smr = new SendMailRequest(msg,sBody);
	    		 // The time in milliseconds makes the draft name unique per send. Example: message
	    		 // ID m1 sent at time 123 becomes m1_123.eml in Drafts.
	    		 String UniqueKey = "" + Calendar.getInstance().getTimeInMillis();
	    			
				smr.URLOverride = mAccountParams.getURIWebDAVUser() + "/" + LanguageHelpers.getDraftsName() + "/" + msg.MessageID + "_" + UniqueKey + ".eml";
				
				boolean bdone = mWDav.simpleSendOperation(smr, sbError);

				if (bdone == false)
				{
					CallLogger.Log("Send Email failed:" + sbError.toString());
					return false;
				}
				
		            if ((msg.AttachmentList != null) && (msg.AttachmentList.length() > 0))
		            {
		            	// With attachments, the draft's content class is set to message through a
		            	// PROPPATCH; if that fails it is only logged and sending continues.
		            	String ppRequest = "<?xml version='1.0'?><d:propertyupdate xmlns:d='DAV:'><d:set><d:prop><d:contentclass>urn:content-classes:message</d:contentclass></d:prop></d:set></d:propertyupdate>";

		            	DoPropPatch dpp = new DoPropPatch(ppRequest);
						dpp.URLOverride = smr.URLOverride;
		            	if (mWDav.simpleSendOperation(dpp, sbError) == false)
		            	{
							CallLogger.Log("Prop Patch failed:" + sbError.toString());
		            	}
		            	
		                
		                   // AttachmentList holds local file paths, one per line; empty lines and
		                   // files that no longer exist are skipped.
		                   String[] atts = msg.AttachmentList.split("\n");
		
		                   if ((atts != null) && (atts.length != 0))
		                   {
		                   for (int att = 0; att < atts.length; att++)
		                   {
		                       if (atts[att].length() != 0)
		                       {
		                    	   try
		                    	   {
		                    		  File fl = new File(atts[att]);
		                    		  if (fl.exists())
		                    		  {
		                                String uniqueName = smr.URLOverride + "/" + StoopidHelpers.cleanupURL(fl.getName());
		
		                                // Every attachment except the first gets its index
		                                // appended, after cleanupURL. Example: two files named
		                                // a.txt at index 0 and 1 become a.txt and a.txt_1 under
		                                // the draft URL. A failed upload returns false at once,
		                                // while an exception for one file is swallowed and the
		                                // next file is tried.
		                                if (att != 0)
		                                {
		                                    // unique names needed
		                                    uniqueName += "_" + att;
		                                }
		                       
		                                // attach this file.
		                                if (!attachFile(atts[att], uniqueName,sbError))
		                                    return false;
		                                
		                    		  }
		                    		  
		                    	   }
		                    	   catch(Exception e1)
		                    	   {
		                    		   
		                    	   }
		
		                       }
		
		                   }
		                   }
		            }

	              
				// now move this mail to submit list
		            MoveMailRequest mmr = new MoveMailRequest(mSubmissionURL);
					// The draft is moved from its Drafts URL, so the same URL used for the upload
					// and the attachments is the source here.
					mmr.URLOverride = smr.URLOverride;
		            
					bdone = mWDav.simpleSendOperation(mmr, sbError);
					if (bdone == false)
					{
						CallLogger.Log("Send Email failed:" + sbError.toString());
						return false;
					}
				
				return bdone;
		}
		catch(Exception e1)
		{
			sbError.append(e1.getMessage());
            CallLogger.Log("Send Email",e1);
			return false;
		}
		

		
	}
	/**
	 * Uploads the local file at sFile to URL through the connector and returns the connector's
	 * result.
	 */
	private boolean attachFile(String sFile,String URL,StringBuilder sbError)
	{
		return mWDav.putFile(sFile,URL,sbError);
	}		
	
	/**
	 * Asks the server for the submission URL only while none is cached. A null reply or an
	 * unparsable one leaves it null and gives false, so the next call asks again; once found, it
	 * is reused for all later calls.
	 */
	private boolean GetSubmissionURL(StringBuilder sbError)
    {

        if (mSubmissionURL == null)
        {
            GetSubmissionURLRequest gsur = new GetSubmissionURLRequest();

            WebDavResponse sresp = mWDav.sendDAVRequest(gsur,sbError);

        if (sresp != null)
        {
            GetSubURIResponse gsure = new GetSubURIResponse();
            mSubmissionURL = gsure.getURI(sresp.mBody);
        }		            
        }

    return mSubmissionURL != null;
   
    }
	
	/**
	 * Moves the item into the deleted-items folder under a name equal to its change key. A null ID
	 * or change key returns true without any request. Example: change key k1 moves the item to
	 * <deleted items URI>/k1.
	 */
	@Override
	public boolean DeleteItem(StatusBarUpdater uiUpdater,AccountParameters accountParams, String ItemID,String ItemChangeKey,StringBuilder sbError)
	{
		try
		{
	        	UIHelpers.UpdateUI(uiUpdater,null,"Deleting item...");	

	        	
	        	if ((ItemID == null) || (ItemChangeKey == null))
	        	{
	        		// nothing to delete on the server
	        		return true;
	        	}
	        	
	        	MoveMailRequest mmr = new MoveMailRequest(accountParams.getURIWebDAVUserDeletedItems() + "/" + ItemChangeKey);
				mmr.URLOverride = ItemID;

				boolean bdone = mWDav.simpleSendOperation(mmr, sbError);

				if (bdone == false)
				   return false;

				return bdone;
			
		}
		catch(Exception e1)
		{
    		sbError.append(e1.getMessage()+"->Deleting item");
            Log.e("WND-DBG","Exception deleting item:"+e1.getMessage());
			return false;
		}

	}
	/**
	 * Writes a contact to the server. A contact without OriginalContactID is created at <contacts
	 * folder>/<ContactID>.eml; otherwise its existing href is written over. Returns the send
	 * result, and an exception gives false.
	 */
	@Override
	public boolean CreateUpdateContact(SQLiteDatabase db,StatusBarUpdater uiUpdater,AccountParameters accountParams, Contact cnt,StringBuilder sbError)
	{
		try
		{
	        	UIHelpers.UpdateUI(uiUpdater,null,"Updating contact...");	
	        	
				
				SaveContactRequest scr = new SaveContactRequest(cnt,accountParams.UserID);
			
				if (cnt.OriginalContactID == null)
					scr.URLOverride = accountParams.getURIWebDAVUser() + "/" + LanguageHelpers.getContactsName() + "/" + cnt.ContactID + ".eml";
				else
					scr.URLOverride = cnt.OriginalContactID;
				
				boolean bdone = mWDav.simpleSendOperation(scr, sbError);

				if (bdone == false)
					return false;
				
				return bdone;
			
		}
		catch(Exception e1)
		{
            Log.e("WND-DBG","Exception sending message:"+e1.getMessage());
			return false;
		}
		
	}

	/**
	 * Moves a mail into folderID under a new time-based name, adding a slash when the folder URL
	 * lacks one. Example: a folder URL ending in /Archive at time 123 gives
	 * /Archive/MOVED_123.EML. Unlike the other operations here, this method has no try block.
	 */
	@Override
	public boolean MoveItem(StatusBarUpdater uiUpdater,AccountParameters accountParams, String originalMessageID,String originalMessageChangeKey,String originalFolder,String folderID,StringBuilder sbError)
	{
			String DestName = folderID;
			if (DestName.endsWith("/") == false)
			{
				DestName += "/";
			}
			
			DestName += "MOVED_" + Calendar.getInstance().getTimeInMillis() + ".EML";
			MoveMailRequest mmr = new MoveMailRequest(DestName);
			mmr.URLOverride = originalMessageID;
		
			return mWDav.simpleSendOperation(mmr, sbError);
	
	}
	
    /**
     * Before the base class saves a mail that reports attachments but carries no list, the list is
     * copied from the stored message with the same MessageID. When there is no stored message, or
     * the lookup throws, it is fetched from the server instead. Mails without attachments, or that
     * already carry a list, pass straight through.
     */
    @Override
    public boolean saveMessage(MailMessage mms, String AccountID)
    {
        // fill in a missing attachment list from the stored copy or from the server
    	if (mms.AttachmentCount > 0) {
    		if (mms.AttachmentList == null)
    		{
    			SQLiteDatabase db = getDatabase(mContext, false, true);
    			MailMessage org = null;
    			
    			try
    			{
    			   org = MailMessage.getMessageForMessageID(db,mms.MessageID);
    			}
    			catch(Exception e1)
    			{
    				
    			}
    			
    			if (org == null)
    			   getAndStuffMessageAttachmentList(mms);
    			else
    			   mms.AttachmentList = org.AttachmentList; 
    		}
    		
    	}
    	
        return super.saveMessage(mms, AccountID);
    }

    /**
     * Sends an attachment enumeration to the message's href, with a protocol ensured, and stores
     * the parsed list on mms. A null list, a missing reply or an exception leaves AttachmentList
     * unchanged, so the base save gets the mail as it was.
     */
    private void getAndStuffMessageAttachmentList(MailMessage mms)
    {

        try
        {
            AttachmentEnumRequest sreq = new AttachmentEnumRequest();
            sreq.URLOverride = mWDav.ensureProtocol(mms.MessageID);

            StringBuilder sbError = new StringBuilder();
            WebDavResponse sresp = mWDav.sendDAVRequest(sreq,sbError);

            if (sresp != null && sresp.mBody != null)
            {

                // build list of attachments
                AttachmentEnumResponse flr = new AttachmentEnumResponse();
                String attlist = flr.getAttachmentList(sresp.mBody);
                if (attlist != null)
                {
                    mms.AttachmentList = attlist;
                }

            }
        }
        catch(Exception e1)
        {

        }

    }


    /**
     * Downloads an attachment with a plain HTTP GET of its href into the file at spath. Returns
     * spath on success and null when setup, the download or anything else fails; the download
     * error is logged from sbError.
     */
    @Override
    public String downloadAttachmentToFile(MailMessage mms,String attachmentID, String spath, StringBuilder sbError)
    {
        try
        {
            CallLogger.Log("Getting attachment :" + attachmentID);

        CallLogger.Log("Starting attachment download to file :" + spath);

           if (!initializeForCall(sbError)) return null;

              String s = mWDav.ensureProtocol(attachmentID);
                
                HttpGet gt = new HttpGet(s);
                                  
                if (mWDav.getFile(gt,spath,sbError))
                {
                    CallLogger.Log("Done downloading file:"+spath);
                    return spath;
                }
                else
                {
                    CallLogger.Log("Error downloading file :" + sbError.toString());
                    return null;
                }
                
            }
            catch(Exception e1)
            {
                CallLogger.Log("Exception downloading file :" + e1.getMessage());
            }

            return null;
    }
    
    
	/**
	 * Replies to a meeting request. For accept or tentative, the original is first copied into the
	 * calendar folder under a time-based name and updated from msg. Then, for every action, the
	 * original is moved into Drafts, written over as the reply and moved to the submission URL.
	 * Each step works on the URL from the step before, so a failure returns false at once.
	 */
	public boolean respondCalendarMessage(StatusBarUpdater uiUpdater,AccountParameters accountParams, MailMessage msg,StringBuilder sbError)
	{
		try
		{
	        	UIHelpers.UpdateUI(uiUpdater,null,"Getting submission URL...");
				if (!GetSubmissionURL(sbError)) return false;
	        	UIHelpers.UpdateUI(uiUpdater,null,"Responding...");			
	        	
	    		 // One key names both copies. Example: key 123 and message ID m1 give 123.eml in
	    		 // the calendar and m1_123.eml in Drafts.
	    		 String UniqueKey = "" + Calendar.getInstance().getTimeInMillis();
	    		 
	    		 // Only accept and tentative put the meeting into the calendar; any other action
	    		 // sends the reply alone.
	    		 if (msg.SendAction == MailMessage.MSG_SEND_ACTION_ACCEPT || msg.SendAction == MailMessage.MSG_SEND_ACTION_TENTATIVE)
	    		 {
	    			 // copy it to calendar folder with a unique key
	    		     String CalendarLink = mAccountParams.getURIWebDAVUser() + "/" + LanguageHelpers.getCalendarName() + "/" + UniqueKey + ".eml";
	    		     
	    		     CopyMailRequest cmr = new CopyMailRequest(CalendarLink);
	    		     cmr.URLOverride = msg.OriginalMessageID;
	    		     
					boolean bdone1 = mWDav.simpleSendOperation(cmr, sbError);

					if (bdone1 == false)
					{
						CallLogger.Log("Send Email failed:" + sbError.toString());
						return false;
					}
					
	     		     // now update the calendar entry
	     		     UpdateCalendarEntry uce = new UpdateCalendarEntry(msg);
		    		 uce.URLOverride = CalendarLink;
		    		 
		    		 if (mWDav.simpleSendOperation(uce, sbError) == false)
		    			 return false;
		    		 
	    		     
	    		 }
	    		
	    			String DraftMail = mAccountParams.getURIWebDAVUser() + "/" + LanguageHelpers.getDraftsName() + "/" + msg.MessageID + "_" + UniqueKey + ".eml";
	    			MoveMailRequest mmr = new MoveMailRequest(DraftMail);
					mmr.URLOverride = msg.OriginalMessageID;
	    			
					boolean bdone = mWDav.simpleSendOperation(mmr, sbError);
					if (bdone == false)
					{
						CallLogger.Log("Send Email failed:" + sbError.toString());
						return false;
					}
				
				// The reply is written over the draft that now holds the moved original, using the
				// account's email address.
				RespondMeetingRequest rmr = new RespondMeetingRequest(msg,mAccountParams.EmailAddress);
				rmr.URLOverride = DraftMail;
				
				if (mWDav.simpleSendOperation(rmr, sbError) == false)
				    return false;
				
				// now move this mail to submit list
		            MoveMailRequest mmr1 = new MoveMailRequest(mSubmissionURL);
					mmr1.URLOverride = DraftMail;
		            
					bdone = mWDav.simpleSendOperation(mmr1, sbError);
					if (bdone == false)
					{
						CallLogger.Log("Send Email failed:" + sbError.toString());
						return false;
					}

					return bdone;
			
		}
		catch(Exception e1)
		{
    		sbError.append(e1.getMessage()+"->responding to item");
            Log.e("WND-DBG","Exception deleting item:"+e1.getMessage());
			return false;
		}
		
	}	
	    
	
	/**
	 * Searches the global address list with one GET to the account's command URL. Returns the
	 * parsed contacts, which is an empty list when none parse, or null when setup fails or the
	 * call throws.
	 */
	@Override
	public ArrayList<Contact> SearchAddresses(String SearchField,String term,StringBuilder sbError)
	{

		
		ArrayList<Contact> cnts = new ArrayList<Contact>();
		
		try
		{
	        if (!initializeForCall(sbError)) return null;

	        String cmdurl = mWDav.ensureProtocol(mAccountParams.getURIGalCmd());
	        // The field name is appended unencoded, while the term is URL-encoded; for example
	        // field DN and term "a b" append &DN=a+b.
	        cmdurl += "&" + SearchField + "=" + URLEncoder.encode(term);
	        
	        HttpGet gt = new HttpGet(mWDav.ensureProtocol(cmdurl));
	        // Sends a browser user-agent header; getFreeBusyInfo sends the same one.
	        gt.setHeader("User-Agent", "Mozilla/4.0(compatible;MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322; .NET CLR 2.0.50727; InfoPath.1)");
	        String strResponse = mWDav.getAsString(gt, sbError);
	        
	        parseGALResponse(strResponse,cnts);
		    
	        
		}
		catch(Exception e1)
		{
			String sErr = "Exception searching GAL:" + e1.getMessage();
			
			sbError.append(sErr);
			CallLogger.Log(sErr);
			return null;
		}
		
		return cnts;
	}

	
    /**
     * Pull-parses the reply and hands each item start tag to processContactNode, which reads on to
     * the item's end tag. A parse error is logged, and the contacts read before it are kept in the
     * list.
     */
    private void parseGALResponse(String strResponse,ArrayList<Contact> cnts)
    {

        try
        {
        	org.xmlpull.v1.XmlPullParserFactory parserFact = org.xmlpull.v1.XmlPullParserFactory.newInstance();
        	parserFact.setNamespaceAware(true);
    		org.xmlpull.v1.XmlPullParser xpp = parserFact.newPullParser();
        	xpp.setInput( new StringReader(strResponse));
            int currEvent = xpp.getEventType();
            String sEvent = xpp.getName();


            while (currEvent != org.xmlpull.v1.XmlPullParser.END_DOCUMENT) 
            {
	                if (currEvent == org.xmlpull.v1.XmlPullParser.START_TAG)
	                {
	                    sEvent = xpp.getName();
	                }
                    // Only start tags named item begin a contact, so elements outside items are
                    // ignored.
                    if ((currEvent == org.xmlpull.v1.XmlPullParser.START_TAG) && (sEvent.equals("item")))
                    {
                    	processContactNode(xpp,cnts);
                    }
	                
                    currEvent = xpp.next();                   
            }
            
        }
        catch(Exception e1)
        {
			String sErr = "Exception Parsing GAL Response :" + e1.getMessage();
			CallLogger.Log(sErr);
        }
	}

	/**
	 * Fills one Contact from the child elements of an item: DN, FN, LN, TL, PH and EM set the full
	 * name, first name, last name, title, work phone and first email, the email taken through
	 * getEmailFromX400. nextText reads to each element's end tag, so the loop's next call moves
	 * past it. Other elements are skipped, and the contact is added once the item's end tag is
	 * reached, leaving the parser there for the caller.
	 */
	private void processContactNode(org.xmlpull.v1.XmlPullParser xpp,ArrayList<Contact> cnts) throws org.xmlpull.v1.XmlPullParserException,IOException
	{
			Contact cnt = new Contact();
		
            int currEvent = xpp.getEventType();
            String sEvent = xpp.getName();

            // The loop starts on the item start tag itself and stops at the first end tag named
            // item.
            while (!((currEvent == org.xmlpull.v1.XmlPullParser.END_TAG) && (xpp.getName().equals("item"))))
            {

                if (currEvent == org.xmlpull.v1.XmlPullParser.START_TAG)
                {
                    sEvent = xpp.getName();
                }


                if ((currEvent == org.xmlpull.v1.XmlPullParser.START_TAG) && sEvent.equals("DN"))
                {
                    cnt.FullName =xpp.nextText();
                }

                if ((currEvent == org.xmlpull.v1.XmlPullParser.START_TAG) && sEvent.equals("FN"))
                {
                    cnt.FirstName =xpp.nextText();
                }
                
                if ((currEvent == org.xmlpull.v1.XmlPullParser.START_TAG) && sEvent.equals("LN"))
                {
                    cnt.LastName =xpp.nextText();
                }
                
                
                if ((currEvent == org.xmlpull.v1.XmlPullParser.START_TAG) && sEvent.equals("TL"))
                {
                    cnt.Title =xpp.nextText();
                }

                if ((currEvent == org.xmlpull.v1.XmlPullParser.START_TAG) && sEvent.equals("PH"))
                {
                    cnt.WPhone =xpp.nextText();
                }

                
                if ((currEvent == org.xmlpull.v1.XmlPullParser.START_TAG) && sEvent.equals("EM"))
                {
                    cnt.Email1 =Addressee.getEmailFromX400(xpp.nextText());
                }
                
                
                currEvent = xpp.next();                   

	         }

            cnts.add(cnt);

	}

	/**
	 * Returns true; SearchAddresses takes the name of the field to search by.
	 */
	@Override
	public boolean searchesFields()
	{
		return true;
	}

	/**
	 * The OWA free/busy page of the public folders: one digit per interval for each address.
	 * Returns null when the call or the parse fails.
	 */
	@Override
	public ArrayList<FreeBusyData> getFreeBusyInfo(ArrayList<String> emails, Date start, int days, int intervalMinutes)
	{
		// Builds a single GET in which start and end are converted to GMT and formatted. Example:
		// days of 2 puts end 172800000 ms after start. The long literal keeps days * 86400000 from
		// overflowing int. Unlike SearchAddresses, there is no try block here.
		StringBuilder sbError = new StringBuilder();
		if (!initializeForCall(sbError)) return null;
		Date end = new Date(start.getTime() + days * 86400000L);
		String cmdurl = mWDav.ensureProtocol(mAccountParams.getBaseURI()) + "/public/?cmd=freebusy&start=" + ExchangeDateFormats.convertToExchangeDate(StoopidHelpers.toGMT(start))
				+ "&end=" + ExchangeDateFormats.convertToExchangeDate(StoopidHelpers.toGMT(end)) + "&interval=" + intervalMinutes;
		for (String email : emails)
			cmdurl += "&u=SMTP:" + URLEncoder.encode(email);
		HttpGet gt = new HttpGet(cmdurl);
		gt.setHeader("User-Agent", "Mozilla/4.0(compatible;MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322; .NET CLR 2.0.50727; InfoPath.1)");
		return FreeBusyData.parseXMLFB(mWDav.getAsString(gt, sbError), start, end, intervalMinutes);
	}
	
	/**
	 * Creates an event at <calendar folder>/<time>.eml. The submission URL must be obtainable
	 * first, or false is returned before anything is written. Returns the send result, and
	 * exceptions give false.
	 */
	@Override
	public boolean CreateEvent(SQLiteDatabase db,StatusBarUpdater uiUpdater,AccountParameters accountParams,Event evt,StringBuilder sbError)
	{
		try
		{
	        	UIHelpers.UpdateUI(uiUpdater,null,"Getting submission URL...");
				if (!GetSubmissionURL(sbError)) return false;
	        	UIHelpers.UpdateUI(uiUpdater,null,"Adding event...");			
				String UniqueKey = "" + Calendar.getInstance().getTimeInMillis();
					
				String apptURL = mAccountParams.getURIWebDAVUser() + "/" + LanguageHelpers.getCalendarName() + "/" + UniqueKey + ".eml";
	    		
    			CreateEventRequest smr = new CreateEventRequest(evt);
				smr.URLOverride = apptURL;
				
				boolean bdone = mWDav.simpleSendOperation(smr, sbError);

				if (bdone == false)
				{
					CallLogger.Log("Add Event failed:" + sbError.toString());
					return false;
				}

					return bdone;			
		}
		catch(Exception ex1)
		{
			return false;
		}
	}

	/**
	 * Works like CreateEvent, except that an event with an OriginalEventID is written back to that
	 * href; only events without one get a new time-based URL.
	 */
	@Override
	public boolean UpdateEvent(SQLiteDatabase db,StatusBarUpdater uiUpdater,AccountParameters accountParams,Event evt,StringBuilder sbError)
	{
		try
		{
	        	UIHelpers.UpdateUI(uiUpdater,null,"Getting submission URL...");
				if (!GetSubmissionURL(sbError)) return false;
	        	UIHelpers.UpdateUI(uiUpdater,null,"Adding event...");			
				String UniqueKey = "" + Calendar.getInstance().getTimeInMillis();
					
				String apptURL = mAccountParams.getURIWebDAVUser() + "/" + LanguageHelpers.getCalendarName() + "/" + UniqueKey + ".eml";
			    
				if (evt.OriginalEventID != null)
					apptURL = evt.OriginalEventID;
	    		
    			CreateEventRequest smr = new CreateEventRequest(evt);
				smr.URLOverride = apptURL;
				
				boolean bdone = mWDav.simpleSendOperation(smr, sbError);

				if (bdone == false)
				{
					CallLogger.Log("Add Event failed:" + sbError.toString());
					return false;
				}

					return bdone;			
		}
		catch(Exception ex1)
		{
			return false;
		}

	}

	/**
	 * Fetches again the mail received in the last nDays from every enabled folder. The query
	 * selects by received date and message class, with no change key, and the folders are not
	 * saved. Before the first fetched mail is saved, local mails after the cutoff are deleted once
	 * and the screen refreshed. A null reply stops fetching but still returns true; setup failure,
	 * a bad reply or an exception gives false.
	 */
	@Override
	public boolean getEmailHistory(StatusBarUpdater uiUpdater,int nDays,StringBuilder sbError)
	{
		// loop over last X days,get mail items.
		
		UIHelpers.UpdateUI(uiUpdater,"Fetching Emails", "Initializing...");			
		
		
		CallLogger.Log("Starting email fetch");
		
		if (!initializeForCall(sbError)) return false;
		
		
		SQLiteDatabase db = getDatabase(mContext,true,true);
		mAccountParams.reload(db);
		
		ArrayList<Folder> enabledFolders = null;
		try
		{
		    // find list of folders that are enabled for sync'ing
		    enabledFolders = com.fennolix.data.appobjects.Folder.getEnabledFolders(db);
		
		    CallLogger.Log("Got enabled folders, there are :" + enabledFolders.size());
		
		}
		catch(Exception e1) {}
		
		Hashtable<String,String> FolderPathMap = new Hashtable<String,String>();
		ArrayList<String> AddedChangedMailIDs = new ArrayList<String>();
		ArrayList<String> tOverSizedItems = new ArrayList<String>();
		
		Calendar cal = Calendar.getInstance();
		// The cutoff is now minus nDays; for example nDays of 7 covers the last seven days. The
		// same instant bounds the query and the later delete.
		cal.add(Calendar.DATE, -nDays);

		
		int i;
		try
		{
			for(i=0;i<enabledFolders.size();i++)
			{
				Folder fld = enabledFolders.get(i);
				
				CallLogger.Log("updating folder :" + fld.Name);
				// now search is only for stuff which needs to be replicated.. So fields = urn:content-classes:message etc (non-folders) and from parent id=omuri
	            ArrayList<String> fieldNames = new ArrayList<String>();
	            fieldNames.add("DAV:contentclass");
	            fieldNames.add("http://schemas.microsoft.com/repl/repl-uid");
	            fieldNames.add("DAV:parentname");
	            fieldNames.add("DAV:href");
	            fieldNames.add("DAV:getcontentlength");
	            fieldNames.add("urn:schemas:httpmail:hasattachment");
	            
	            ArrayList<String> fldrList = new ArrayList<String>();
	            fldrList.add(enabledFolders.get(i).Path);
	
	            // The >= is written as an XML entity, as in refreshCalendar. Calendar messages,
	            // plain messages, mdn and recallreport classes are the ones included.
	            String where = "\"urn:schemas:httpmail:datereceived\" &gt;= CAST(\"" + ExchangeDateFormats.convertToExchangeDate(cal.getTime()) + "\" AS 'dateTime.tz') AND ( \"DAV:contentclass\" = 'urn:content-classes:calendarmessage' OR \"DAV:contentclass\" = 'urn:content-classes:message' OR \"DAV:contentclass\" = 'urn:content-classes:mdn' OR \"DAV:contentclass\" = 'urn:content-classes:recallreport')";
	            
	            // No change key and replication off: this is a plain query, so the results do not
	            // depend on the folder's stored key.
	            SearchRequest sreq = new SearchRequest(fldrList, fieldNames, where, false,null,mAccountParams.UserID);
	            sreq.Depth = "0";
	            
	            WebDavResponse sresp = null;
	            CallLogger.Log("sending request");
	            sresp = mWDav.sendDAVRequest(sreq,sbError);
	            CallLogger.Log("response received");
	
	            if ((sresp == null) || (sresp.mBody == null) || (sresp.mBody.length() == 0))
	            {
	                CallLogger.Log("response was invlid, exiting..");
	                return false;
	            }
	            else
	            {
	                CallLogger.Log("response is valid");
	            }
	
	            if (sresp.IsNonXMLPage())
	            {
	            	sbError.append(sresp.GetHTMLError());
	                CallLogger.Log("Response is non xml page.. exiting with :" +sbError.toString());
	                return false;
	            }
	
	            ReplicationSearchResponse rsr = new ReplicationSearchResponse();
	
	            
	            ArrayList<String> tAddedChangedMailIDs = new ArrayList<String>();
	            ArrayList<String> tAddedChangedContactIDs = new ArrayList<String>();
	            ArrayList<String> tAddedChangedCalendarIDs = new ArrayList<String>();
	            ArrayList<String> tAddedChangedTaskIDs = new ArrayList<String>();
	            ArrayList<String> tAddedChangedNoteIDs = new ArrayList<String>();
	            ArrayList<String> tDeletedMailIDs = new ArrayList<String>();
	
	            CallLogger.Log("parsing replication response ");
	            // Only the mail hrefs are kept from this parse; the other lists are dropped at the
	            // end of each folder.
	            boolean bret = rsr.parseReplicationResponse(sresp.mBody, tOverSizedItems,tAddedChangedMailIDs, tAddedChangedTaskIDs,tAddedChangedNoteIDs,tAddedChangedContactIDs,tAddedChangedCalendarIDs, tDeletedMailIDs, mAccountParams,enabledFolders.get(i),true);
	            
	            if (bret)
	            {
	                CallLogger.Log("Success parsing replication response,wont save folder till items are saved..");
	                	
	                if (tAddedChangedMailIDs.size() > 0)
	                {
	                    for (int f=0;f<tAddedChangedMailIDs.size();f++)
	                        FolderPathMap.put(tAddedChangedMailIDs.get(f), fld.FolderID);
	                }
	                
	                AddedChangedMailIDs.addAll(tAddedChangedMailIDs);
	                
	                
	            }
	            else
	            {
	            	UIHelpers.UpdateUI(uiUpdater,"Warning", String.format("%s Failed",enabledFolders.get(i).Name));
	                CallLogger.Log("Failed parsing replication response.");
	            }					
				
				
			}
		}
		catch(Exception e1)
		{
			sbError.append("Fetch:"+e1.toString());
			
            CallLogger.Log(sbError.toString(),e1);
			
			return false;
		}
		

		IntWrapper nNewMails = new IntWrapper(0);
		boolean bNeedsDelete = true;
		
		if (AddedChangedMailIDs.size() > 0)
		{
            try
            {
                CallLogger.Log("Saving the new/changed mails.");
                int nItems = AddedChangedMailIDs.size();

                // now get actual mails to be fetched
                for (i=0;i<nItems;i++)
                {
                	UIHelpers.UpdateUI(uiUpdater,"Fetching Emails",String.format("Email update %d of %d",i+1,nItems));
                	CallLogger.Log("Getting mail :"+AddedChangedMailIDs.get(i));
                	

                	try
                	{
	                	GetMailItem gmi = new GetMailItem(mAccountParams.UserID,mAccountParams.isHTMLEmailEnabled(),tOverSizedItems.contains(AddedChangedMailIDs.get(i)));
						gmi.URLOverride = AddedChangedMailIDs.get(i);
						WebDavResponse sresp = mWDav.sendDAVRequest(gmi,sbError);
						if (sresp == null)
							  break;
						GetMailResponse gmr = new GetMailResponse();
						
						// The delete waits until a reply has arrived, so if the server returns
						// nothing for the first mail, the stored mails are kept.
						if (bNeedsDelete)
						{
							deleteEmailsAfter(cal.getTimeInMillis());
							// refresh screen
							if (uiUpdater != null)
								uiUpdater.onRefresh();
							
							bNeedsDelete = false;
						}
						
						
						gmr.saveMailItems(sresp.mBody,nNewMails,this,FolderPathMap,tOverSizedItems.contains(AddedChangedMailIDs.get(i)));
                	}
                	catch(Exception e2)
                	{
                		CallLogger.Log("Getting email",e2);
                	}
                }

                CallLogger.Log("Done saving new/changed mails.");
            }
            catch(Exception e1)
            {
    			sbError.append("Mails:"+e1.toString());
    			
                CallLogger.Log(sbError.toString(),e1);
                
    			return false;
            }			
		}

					
		return true;
	}
	
	/**
	 * Mail search: a SEARCH on the folder (a DEEP TRAVERSAL, which takes in the folders below it,
	 * when subfolders are asked for) for mails whose subject or text holds the term and, for a
	 * history range, that were received since its start. Each mail found is fetched as in
	 * getEmailHistory and saved as a search result. False when the server could not be asked.
	 */
	@Override
	public boolean searchMessages(String term, String folderId, boolean includeSubfolders, int historyCode, StringBuilder sbError)
	{
		// Setup failure returns false before the try, so no folder lookup happens.
		if (!initializeForCall(sbError)) return false;
		try
		{
			// An unknown folderId gives no folder; using it then throws inside the try, which
			// returns false with the error in sbError.
			Folder fld = Folder.getFolderForFolderID(getDatabase(mContext,true,true), folderId);
			ArrayList<String> fieldNames = new ArrayList<String>();
			fieldNames.add("DAV:contentclass");
			fieldNames.add("DAV:href");
			ArrayList<String> fldrList = new ArrayList<String>();
			fldrList.add(fld.Path);
			// The term is an SQL string literal (quotes doubled) in an XML body (escaped).
			String like = StoopidHelpers.EncodeXML("'%" + term.replace("'", "''") + "%'");
			String where = "( \"urn:schemas:httpmail:subject\" LIKE " + like + " OR \"urn:schemas:httpmail:textdescription\" LIKE " + like + " ) AND ( \"DAV:contentclass\" = 'urn:content-classes:calendarmessage' OR \"DAV:contentclass\" = 'urn:content-classes:message' OR \"DAV:contentclass\" = 'urn:content-classes:mdn' OR \"DAV:contentclass\" = 'urn:content-classes:recallreport')";
			Date since = getSearchStartDate(historyCode);
			if (since != null)
				where += " AND \"urn:schemas:httpmail:datereceived\" &gt;= CAST(\"" + ExchangeDateFormats.convertToExchangeDate(since) + "\" AS 'dateTime.tz')";
			SearchRequest sreq = new SearchRequest(fldrList, fieldNames, where, false, null, mAccountParams.UserID);
			sreq.Depth = "0";
			// Depth stays 0; subfolders are included only through the traversal mode.
			sreq.TraversalMode = includeSubfolders ? SearchRequest.TRAVERSAL_DEEP : SearchRequest.TRAVERSAL_SHALLOW;
			WebDavResponse sresp = mWDav.sendDAVRequest(sreq, sbError);
			// A missing body or an HTML error page gives false; unlike synchronizeAll, no error
			// text is added to sbError here.
			if (sresp == null || sresp.mBody == null || sresp.IsNonXMLPage())
				return false;

			ArrayList<String> mailIDs = new ArrayList<String>();
			ArrayList<String> oversize = new ArrayList<String>();
			ArrayList<String> others = new ArrayList<String>();
			// All non-mail categories and deletions go into one shared list, because only the mail
			// hrefs are fetched.
			if (!new ReplicationSearchResponse().parseReplicationResponse(sresp.mBody, oversize, mailIDs, others, others, others, others, others, mAccountParams, fld, true))
				return false;
			// A mail found below the folder is listed under the folder searched.
			Hashtable<String,String> folderPathMap = new Hashtable<String,String>();
			for (int i = 0; i < mailIDs.size(); i++)
				folderPathMap.put(mailIDs.get(i), folderId);
			for (int i = 0; i < mailIDs.size(); i++)
			{
				GetMailItem gmi = new GetMailItem(mAccountParams.UserID, mAccountParams.isHTMLEmailEnabled(), oversize.contains(mailIDs.get(i)));
				gmi.URLOverride = mailIDs.get(i);
				WebDavResponse mresp = mWDav.sendDAVRequest(gmi, sbError);
				// A missing reply ends the search with false; mails saved before it stay stored as
				// results.
				if (mresp == null)
					return false;
				GetMailResponse gmr = new GetMailResponse();
				// Marks the mails saved from this response as search results, not as synced mail.
				gmr.mSearchResults = true;
				gmr.saveMailItems(mresp.mBody, new IntWrapper(0), this, folderPathMap, oversize.contains(mailIDs.get(i)));
			}
			return true;
		}
		catch(Exception ex)
		{
			sbError.append("Search:" + ex.toString());
			CallLogger.Log(sbError.toString(), ex);
			return false;
		}
	}

	/**
	 * Returns false: no licence check applies to this provider.
	 */
	public boolean requiresLicense()
	{
		return false;
	}
	
	/**
	 * Returns true, so callers run refreshCalendar for this provider.
	 */
	public boolean requiresCalendarRefresh()
	{
		return true;
	}
	
	
    /**
     * Checks new account settings. It fills in the server class, the type label and a poll
     * interval of 15, connects, replaces the SMTP address with any alias the connector found, and
     * saves the parameters. The result is whether a submission URL can be obtained. newParams
     * itself is changed, since mAccountParams becomes the same object.
     */
    public boolean checkProtocol(AccountParameters newParams,SecurityConfig newsc,StringBuilder sb)
    {
	     mAccountParams = newParams;
	     mAccountParams.SMTPAddress = newParams.EmailAddress;
	     mAccountParams.ServerClass = "com.fennolix.exchange.e2003.Exchange2003ServiceProvider";
	     mAccountParams.ServerType = "Exchange 2003/2007";
	     mAccountParams.PollInterval = 15;	     
	     mAccountParams.IsPollingEnabled = true;
    	
	     if (!this.initializeConnection(newParams)) return false;
	     
	     // An alias from the connector overrides the email address copied into SMTPAddress above.
	     if (mWDav.mSMTPAlias != null)
	     {
	       mAccountParams.SMTPAddress = mWDav.mSMTPAlias;
	     }
	    
	     SQLiteDatabase db = getDatabase();
	     try
	     {
	     	// Saving errors are swallowed, so a database problem does not fail the check.
	     	String error = ""; 
	     	mAccountParams.save(db, error);
	     }
	     catch(Throwable t1)
	     {
	     	
	     }	    	
    	
    	// A successful check caches the submission URL, so mSubmissionURL is ready for the first
    	// send.
    	return GetSubmissionURL(sb);
    }	

    /**
     * Only refreshes the folder list; the result is always true.
     */
    public boolean initForProtocol(AccountParameters newParams,SecurityConfig newsc,StringBuilder sb)
    {
    	refreshInboxFolders();	    	
    	return true;
    }
    
	@Override
	public boolean supportsContactPhotos()
	{
		// Returns false: contact photos are not offered by this provider.
		return false;
	}	
	
	@Override
	public boolean supportsTasks()
	{
		// Returns true: tasks are fetched, created and updated through the task methods above.
		return true;
	}
	/**
	 * Works like CreateUpdateContact for tasks: a new task goes to <tasks folder>/<TaskID>.eml,
	 * and an existing one is written back to OriginalTaskID. Returns the send result, and an
	 * exception gives false.
	 */
	@Override
	public boolean CreateUpdateTask(SQLiteDatabase db,StatusBarUpdater uiUpdater,
			AccountParameters accountParams, Task tsk, StringBuilder sbError) {
		try
		{
	        	UIHelpers.UpdateUI(uiUpdater,null,"Updating task...");	
	        	
				
				SaveTaskRequest scr = new SaveTaskRequest(tsk,accountParams.UserID);
			
				if (tsk.OriginalTaskID == null)
					scr.URLOverride = accountParams.getURIWebDAVUser() + "/" + LanguageHelpers.getTasksName() + "/" + tsk.TaskID + ".eml";
				else
					scr.URLOverride = tsk.OriginalTaskID;
				
				
				boolean bdone = mWDav.simpleSendOperation(scr, sbError);

				if (bdone == false)
					return false;
				
				return bdone;
			
		}
		catch(Exception e1)
		{
            Log.e("WND-DBG","Exception sending message:"+e1.getMessage());
			return false;
		}
		
	}	
}
