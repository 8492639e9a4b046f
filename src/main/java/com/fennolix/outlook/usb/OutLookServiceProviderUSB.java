/*
 * Imports change files placed in a fixed inbound directory on external storage and turns them into
 * local contacts, calendar events and tasks, while many provider operations that would reach a
 * server return fixed results without doing any work. synchronizeAll calls getIncomingChanges over
 * and over. Each call lists the directory, reads each XML file with one XmlPullParser, and passes
 * that parser to the contacts, calendar or tasks reader, chosen by the first matching tag it
 * finds. Those readers advance the same parser through the child elements, URL-decode the
 * attribute values and save each record through the base provider. A file parsed without error is
 * deleted. The loop stops when a pass finds the directory empty or missing, and a parse error ends
 * the sync with -1.
 */
package com.fennolix.outlook.usb;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fennolix.daemon.AttachmentCleanupThread;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Category;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.data.appobjects.Task;
import com.fennolix.nitroid.StatusBarUpdater;
import com.fennolix.nitroid.helpers.Addressee;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.UIHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.servicemanager.BoolWrapper;
import com.fennolix.servicemanager.IntWrapper;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Provider whose data comes only from local inbound files. Sending, moving, deleting and creating
 * items report success or failure without contacting anything.
 */
public class OutLookServiceProviderUSB extends BaseServiceProvider
{
	public OutLookServiceProviderUSB() {
	}
	
	@Override
	public void releaseConnection() 
	{		
		super.releaseConnection();
	}


	@Override
	public boolean initializeConnection(AccountParameters ap)
	{
		return true;
	}
	
	@Override
	public int synchronizeAll(StatusBarUpdater uiUpdater, ArrayList<Folder> foldersToCheck, ArrayList<MailMessage> AddedChangedMail, ArrayList<Contact> addedChangedContacts, ArrayList<String> DeletedMailIDs, AccountParameters AccountParams, BoolWrapper bMoreChanges, IntWrapper nNewMails, StringBuilder sbError)
	{
		// Always zero, because this provider imports no mail.
		nNewMails.Value = 0;
		UIHelpers.UpdateUI(uiUpdater, null, "Starting synchronization... USB");
		CallLogger.Log("Starting synchronization - USB");
		SQLiteDatabase db = this.getDatabase(this.mContext, true, true);
		// Reloads the account parameters from the database before the files are read, so any saves
		// below use the stored values.
		AccountParams.reload(db);
		try
		{
			// The folder list is only counted for the log, and a failure here is ignored so that
			// file import still runs.
			ArrayList<Folder> enabledFolders = Folder.getEnabledFolders(db);
			CallLogger.Log("Got enabled folders, there are :"+enabledFolders.size());
		}
		catch (Exception e)
		{}
		// Shared across every pass of the loop below, so the result is the total number of files
		// processed, not the count from the last pass.
		IntWrapper nIntChanges = new IntWrapper(0);
		try
		{
			// keep processing until no inbound files are left
			while (getIncomingChanges(nIntChanges))
			{}
		}
		catch (Exception e)
		{
			// Any error rethrown by getIncomingChanges ends the whole sync. The file that failed
			// was not deleted, so the next sync reads it again.
			sbError.append("Fetch:"+e.toString());
			CallLogger.Log(sbError.toString(), e);
			return -1;
		}
		return nIntChanges.Value;
	}
	
	@Override
	public boolean saveMessage(MailMessage mms,String AccountID)
	{
		// A message that reports attachments but has no list loaded gets the list from the stored
		// copy with the same MessageID, so the base save does not drop it. Lookup failures are
		// ignored and the save still runs.
		if (mms.AttachmentCount>0&&mms.AttachmentList==null)
		{
			SQLiteDatabase db = this.getDatabase(this.mContext, false, true);
			try {
				mms.AttachmentList = MailMessage.getMessageForMessageID(db,mms.MessageID).AttachmentList;
			} catch (Exception e) {
			}
		}
		return super.saveMessage(mms, AccountID);
	}
	
	@Override
	public String downloadAttachmentToFile(MailMessage mms, String attachmentID, String spath, StringBuilder sbError) 
	{
		try
		{
			CallLogger.Log("Getting attachment :"+attachmentID);
			CallLogger.Log("Starting attachment download to file :"+spath);
			CallLogger.Log("No cant do in outlook mode");
						
		}
		catch (Exception e)
		{	
			CallLogger.Log("Exception downloading file :"+e.getMessage());
		}
		// Only logs the request and always returns null, so callers get no file path in this mode.
		return null;
	}

	@Override
	public void refreshInboxFolders()
	{
		// The no-argument form still runs the base behaviour, while the overload that takes a
		// database below does nothing.
		super.refreshInboxFolders();
	}

	@Override
	public void refreshInboxFolders(SQLiteDatabase db)
	{
		//do nothing here
	}

	@Override
	public void startSyncOnNotification(ArrayList<Folder> flds) 
	{
		// do nothing here in Outlook mode
	}

	
	@Override
	public int saveDeleteChanges(StatusBarUpdater uiupdater, ArrayList<String> DeletedMailIDs, AccountParameters AccountParams,String AccountID)
	{
		// A null or empty list returns at once, so no delete statements are built or run.
		if (DeletedMailIDs==null||DeletedMailIDs.size()<=0)
			return 0;
        SQLiteDatabase db = this.getDatabase(this.mContext, false, true);
        if (db==null)
        {
        	Log.e("WND-DBG","Database is not initialized");
        	return -1;
        }
        
		MailMessage mms = new MailMessage();
	   	{
 			String err="";
		    Category cat = new Category();
        	
        	// Works per ID: it frees the stored attachments of the matching message, if one
        	// exists, and removes category rows whose ObjectID equals the ID. Single quotes are
        	// doubled so the ID stays a valid SQL string literal.
        	for (int i=0;i<DeletedMailIDs.size();i++)
           	{
	        	MailMessage msg = MailMessage.getMessageForMessageID(db, DeletedMailIDs.get(i));
	        	if (msg!=null)
	        		AttachmentCleanupThread.deleteAttachmentForMail(msg._id);
	        	cat.deleteWhere(db,"ObjectID='"+ String.valueOf(DeletedMailIDs.get(i)).replace("'", "''")+"'",err);
           	}

        	// Builds one IN list from all IDs, with a comma before every entry except the first.
        	// For example, the IDs a and b'c give MessageChangeKey in ('a','b''c').
        	String qry="MessageChangeKey in (";
			boolean bnotfirst=false;
        	for (int i=0;i<DeletedMailIDs.size();i++)
           	{
        		if (bnotfirst)
        			qry+=",";
        		else
        			bnotfirst=true;
        		qry+="'"+ String.valueOf(DeletedMailIDs.get(i)).replace("'", "''")+"'";
           	}
        	qry+=")";        	
        	// The same ID list is then used against the contact and event tables below, because a
        	// deleted ID may belong to any of the three item types.
        	mms.deleteWhere(db,qry,err);
        	
        	{//delete contacts and events from the deleted items 
        		
        		Contact cnt = new Contact();
        		qry = "delete from "+cnt.getTableName() + " where ContactChangeKey in (";
    			bnotfirst=false;
            	for (int i=0;i<DeletedMailIDs.size();i++)
               	{
            		if (bnotfirst)
            			qry+=",";
            		else
            			bnotfirst=true;
            		qry+="'"+ String.valueOf(DeletedMailIDs.get(i)).replace("'", "''")+"'";
               	}  
            	qry+=")";
            	cnt.doQuery(db,qry,err);
            	
            	{
            		Event evt = new Event();
            		qry = "delete from "+evt.getTableName() + " where EventChangeKey in (";
	    			bnotfirst=false;
	            	for (int i=0;i<DeletedMailIDs.size();i++)
	               	{
	            		if (bnotfirst)
	            			qry+=",";
	            		else
	            			bnotfirst=true;
	            		qry+="'"+ String.valueOf(DeletedMailIDs.get(i)).replace("'", "''")+"'";
	               	}  
	            	qry+=")";
            		evt.doQuery(db,qry,err);
            	}
        	}
	   	}
        
		// Returns 0 once the statements have been issued. Errors collected in err are not checked.
		return 0;
	}
	

	@Override
	public boolean MarkItemRead(StatusBarUpdater uiUpdater, AccountParameters accountParams, String originalMessageID, String originalMessageChangeKey,StringBuilder sbError,boolean bRead)
	{
		// Looks up the message but changes nothing, and returns true whenever the database is
		// available.
		boolean bResult=false;		
        try
        {
			 SQLiteDatabase db = this.getDatabase(this.mContext, false, true);
		        if (db==null)
		        {
		        	Log.e("WND-DBG","Database is not initialized");
		        	return false;
		        }
		        
		        MailMessage.getMessageForMessageID(db, originalMessageID);
		        return true;
        }
        catch(Exception e)
        {
        }
	       
		return bResult;	
	}

	@Override
	public boolean SendMessage(StatusBarUpdater uiUpdater, AccountParameters accountParams, MailMessage msg,StringBuilder sbError)
	{
		return false;
	}

	@Override
	public boolean DeleteItem(StatusBarUpdater uiUpdater, AccountParameters accountParams, String ItemID, String ItemChangeKey,StringBuilder sbError)
	{
		// in outlook mode, don't do anything
		return true;
	}
	
	
	@Override
	public boolean CreateUpdateContact(SQLiteDatabase db, StatusBarUpdater uiUpdater, AccountParameters accountParams,Contact cnt, StringBuilder sbError)
	{
		return true;
	}
	
	@Override
	public int fetchAllContacts(StatusBarUpdater uiupdater, AccountParameters accountParms, StringBuilder sbError)
	{
		// Returns -1, because contacts arrive only through the inbound files.
		return -1;
	}

	@Override
	public boolean fetchAllTasks(StringBuilder sbError) 
	{
		return false;
	}

	@Override
	public boolean markTask(SQLiteDatabase db,StatusBarUpdater uiUpdater,AccountParameters accountParams, Task tsk, boolean bComplete, StringBuilder sbError) {
		//do nothing, task management is all done in the sync process
		boolean bResult=true;
		
        try
        {
			// Only posts a status text. The result is false only if that update throws.
			UIHelpers.UpdateUI(uiUpdater, null, "Updating task...");
        }
        catch(Exception e)
        {
        	Log.e("WND-DBG","Exception sending message:"+e.getMessage());
            bResult=false;
        }
	       
		return bResult;	
	}

	@Override
	public int refreshCalendar(StatusBarUpdater uiupdater, Date day, int nDays, StringBuilder sbError) {
		//nothing to fetch in outlook USB mode, only the appointment alarms are refreshed
		int nChanges=0;
		// Nothing is fetched, so the result is always 0. Only the reminder alarms of events
		// already stored are rebuilt.
		RefreshAppointmentAlarms();
		return nChanges;
	}

	@Override
	public boolean MoveItem(StatusBarUpdater uiUpdater, AccountParameters accountParams, String originalMessageID, String originalMessageChangeKey, String originalFolder, String folderID,StringBuilder sbError)
	{
        return true;
	}
	    
	
	@Override
	public boolean respondCalendarMessage(StatusBarUpdater uiUpdater, AccountParameters accountParams, MailMessage msg, StringBuilder sbError)
	{
		return true;
	}
	
	@Override
	public boolean CreateEvent(SQLiteDatabase db, StatusBarUpdater uiUpdater, AccountParameters accountParams, Event evt, StringBuilder sbError)
	{
		return true;
	}
	
	@Override
	public boolean UpdateEvent(SQLiteDatabase db, StatusBarUpdater uiUpdater, AccountParameters accountParams, Event evt, StringBuilder sbError)
	{
		return true;
	}

	@Override
	public boolean requiresLicense() {
		return true;
	}
	
	@Override
	public boolean requiresCalendarRefresh() {
		return true;
	}

	@Override
	public boolean checkProtocol(AccountParameters newParams,
			SecurityConfig newsc, StringBuilder sb) {
		return true;
	}

	@Override
	public boolean initForProtocol(AccountParameters newParams,
			SecurityConfig newsc, StringBuilder sb) {
		return true;
	}	
	
	@Override
	public boolean supportsContactPhotos()
	{
		return false;
	}	
	
	
	@Override
	public boolean supportsTasks()
	{
		return true;
	}	


	@Override
	public boolean CreateUpdateTask(SQLiteDatabase db, StatusBarUpdater uiUpdater, AccountParameters accountParams, Task tsk, StringBuilder sbError) {
		return true;
	}	

	@Override
	public boolean supportsCategories()
	{
		return false;
	}
	
	@Override
	public boolean activeSyncMIME()
	{
		return false;
	}
	
	private boolean parseReplicationResponse(String sChangesXML)
	{
		return false;
	}

	/**
	 * Processes every file present in the inbound directory once. It returns true after a pass
	 * that found files and had no errors, false when there are no files or no directory, and
	 * throws after the pass if any file failed. Being synchronized, calls on one instance run one
	 * at a time, so two syncs cannot read and delete the same files at once.
	 */
	private synchronized boolean getIncomingChanges(IntWrapper nChanges) 
	{
		StatusBarUpdater.setStatus(null, "Looking for changes");
		String sPath = "/sdcard/fennolix/touchdown/outlooksync/inbound";
		File fl = new File(sPath);
		if (fl.exists()&&fl.isDirectory())
		{
			File []changedFiles = fl.listFiles();
			// listFiles can return null if the directory cannot be read, and that is treated the
			// same as an empty directory.
			if (changedFiles == null || changedFiles.length==0)
			{
				StatusBarUpdater.setStatus(null, "No data to sync");
				CallLogger.Log("No files found :"+sPath);
				return false;
			}
			else
			{
				// Only the first failure is kept. The remaining files are still tried, so one bad
				// file does not block the others in this pass.
				Exception firstError = null;
				for (int i=0;i<changedFiles.length;i++)
				{
					File chfile = changedFiles[i];
					FileReader fr = null;
					boolean bProcessed = false;
					
					try
					{
						XmlPullParserFactory xppf = XmlPullParserFactory.newInstance();
						XmlPullParser xpp  = xppf.newPullParser();
						fr = new FileReader(chfile);
						xpp.setInput(fr);

						int currEvent = xpp.getEventType();
						String sEvent=xpp.getName();
						// Scans only until the first contacts, calendar or tasks start tag, then
						// hands the parser over and stops. A file with none of these tags reaches
						// the end of the document and still counts as processed.
						while (currEvent != XmlPullParser.END_DOCUMENT) 
						{
							if (currEvent == XmlPullParser.START_TAG)
									sEvent = xpp.getName();
							if (currEvent == XmlPullParser.START_TAG&&sEvent.equals("Contacts"))
							{								
								String cv = xpp.getAttributeValue(null,"clearAll");
								// clearAll="1" on the contacts element removes the existing
								// contacts before the new ones are read, so the file replaces them
								// instead of adding to them. The calendar and tasks branches read
								// this attribute but take no action on it.
								if ("1".equals(cv))
								{
									StatusBarUpdater.setStatus(null, "Clearing contacts");
									clearAllContacts("Exchange Mail");
								}
								this.processContactsRequests(xpp);
								break;
							}
							else if (currEvent == XmlPullParser.START_TAG&&sEvent.equals("Calendar"))
							{
								xpp.getAttributeValue(null,"clearAll");
								this.processCalendarRequests(xpp);
								break;
							}
							else if (currEvent == XmlPullParser.START_TAG&&sEvent.equals("Tasks"))
							{
								xpp.getAttributeValue(null,"clearAll");
								this.processTaskRequests(xpp);
								break;
							}

							currEvent = xpp.next();
						}
						// Reached only when the reader returned without throwing, so a file counts
						// as a change only after it has been fully handled.
						nChanges.Value++;
						bProcessed = true;
					}
					catch (Exception ex)
					{
						CallLogger.Log("Exception processing changes:",ex);
						if (firstError == null)
							firstError = ex;
					}
					finally
					{
						if (fr!=null)
						{
							try
							{
								fr.close();
							}
							catch (IOException ex)
							{}
						}
						// Only files that parsed cleanly are deleted. A failed file stays in the
						// directory and is read again on a later sync.
						if (bProcessed)
							chfile.delete();
					}
				}
				StatusBarUpdater.setStatus(null, "Finished processing");
				// The first error is wrapped unchecked so that synchronizeAll's catch reports it
				// and returns -1.
				if (firstError != null)
					throw new RuntimeException(firstError);
				return true;
			}
		}
		else
		{
			StatusBarUpdater.setStatus(null, "Sync directory not found");
			CallLogger.Log("Path not found :"+sPath);
			try
			{
				CallLogger.Log("creating path :"+sPath);
				// A missing directory is created, so a later sync finds an empty directory instead
				// of a missing one. A failure to create it is ignored.
				fl.mkdirs();
			}
			catch (Exception ex)
			{
					
			}
		}
	
		return false;
	}



	private void processTaskRequests(XmlPullParser xpp) throws XmlPullParserException, IOException 
	{
		int currEvent = xpp.getEventType();
		String sEvent=xpp.getName();
		// Reads to the end of the document, so every task element in the file is imported,
		// wherever it sits.
		while (currEvent != XmlPullParser.END_DOCUMENT) 
		{
			if (currEvent == XmlPullParser.START_TAG)
				sEvent = xpp.getName();
			if (currEvent == XmlPullParser.START_TAG&&sEvent.equals("Task"))
			{
				Task tsk = new Task();
				processTask(tsk,xpp);
				StatusBarUpdater.setStatus(null, "Task : " + tsk.Subject);
			}
			
			currEvent = xpp.next();
		}
	}
	
	
	private void processTask(Task tsk, XmlPullParser xpp) throws XmlPullParserException, IOException 
	{
		tsk.TaskID = this.decodeURL(xpp.getAttributeValue(null,"id"));
		tsk.Subject = this.decodeURL(xpp.getAttributeValue(null,"subject"));
		tsk.Body= this.decodeURL(xpp.getAttributeValue(null,"body"));
		// Each date attribute is URL-decoded and then parsed by getTime, so a missing or malformed
		// date leaves that field null instead of failing.
		tsk.StartDate= this.getTime(this.decodeURL(xpp.getAttributeValue(null,"start")));
		tsk.DueDate= this.getTime(this.decodeURL(xpp.getAttributeValue(null,"due")));
		tsk.ReminderAt = this.getTime(this.decodeURL(xpp.getAttributeValue(null,"reminderat")));
		// The attributes reminderset, percent, importance, sensitivity, iscomplete and status must
		// be present. If one is missing, equals or parseInt throws, and the whole file is treated
		// as failed.
		if (xpp.getAttributeValue(null,"reminderset").equals("1"))
			tsk.ReminderStatus=1;
		else
			tsk.ReminderStatus=0;
		tsk.CompletedDate= this.getTime(this.decodeURL(xpp.getAttributeValue(null,"completedat")));
		tsk.CompletePercent = Integer.parseInt(xpp.getAttributeValue(null,"percent"));
		tsk.Importance = Integer.parseInt(xpp.getAttributeValue(null,"importance"));
		tsk.Sensitivity = Integer.parseInt(xpp.getAttributeValue(null,"sensitivity"));
		tsk.IsComplete= xpp.getAttributeValue(null,"iscomplete").equals("1");
		tsk.Status = Integer.parseInt(xpp.getAttributeValue(null,"status"));
		
		SaveTask(tsk);
	}


	private boolean processContactsRequests(XmlPullParser xpp) throws XmlPullParserException, IOException 
	{
		int currEvent = xpp.getEventType();
		String sEvent=xpp.getName();
		while (currEvent != XmlPullParser.END_DOCUMENT) 
		{
			if (currEvent == XmlPullParser.START_TAG)
				sEvent = xpp.getName();
			// processContact advances this same parser up to the person's end tag, so the next()
			// below continues with the following sibling.
			if (currEvent == XmlPullParser.START_TAG&&sEvent.equals("Person"))
			{
				Contact ct = new Contact();
				processContact(ct,xpp);
				StatusBarUpdater.setStatus(null, "Contact : " + ct.FullName);
			}
			
			currEvent = xpp.next();
		}
		
		return true;
	}

	private boolean processCalendarRequests(XmlPullParser xpp) throws XmlPullParserException, IOException 
	{
		int currEvent = xpp.getEventType();
		String sEvent=xpp.getName();
		while (currEvent != XmlPullParser.END_DOCUMENT) 
		{
			if (currEvent == XmlPullParser.START_TAG)
				sEvent = xpp.getName();
			// Each event element is handled as a single element. Only its attributes are read, so
			// nested elements are passed over by this loop.
			if (currEvent == XmlPullParser.START_TAG&&sEvent.equals("Event"))
			{
				Event ct = new Event();
				processEvent(ct,xpp);
				StatusBarUpdater.setStatus(null, "Event : " + ct.Subject);
			}
			
			currEvent = xpp.next();
		}
		
		return true;		
	}

	private void processEvent(Event evt, XmlPullParser xpp) throws XmlPullParserException, IOException
	{
		evt.EventID = this.decodeURL(xpp.getAttributeValue(null,"id"));
		evt.Subject = this.decodeURL(xpp.getAttributeValue(null,"subject"));
		evt.Body = this.decodeURL(xpp.getAttributeValue(null,"body"));
		evt.StartDateTime= this.getTime(this.decodeURL(xpp.getAttributeValue(null,"start")));
		evt.EndDateTime= this.getTime(this.decodeURL(xpp.getAttributeValue(null,"end")));
		// remindermins is required, because parseInt throws on a missing value and the file then
		// fails.
		evt.ReminderMinutes = Integer.parseInt(xpp.getAttributeValue(null,"remindermins"));
		if (evt.StartDateTime != null)
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime(evt.StartDateTime);
			// The reminder time is the start minus the lead time. A start of 10:00 with
			// remindermins of 15 gives ReminderAt 09:45. With no start, ReminderAt is left unset.
			cal.add(Calendar.MINUTE, -evt.ReminderMinutes);
			evt.ReminderAt = cal.getTime();
		}
		
		
		// reminderset="1" gives status 1, and any other value gives status 2. The type is 1 either
		// way. A missing reminderset attribute throws.
		if (xpp.getAttributeValue(null,"reminderset").equals("1"))
		{
			evt.ReminderStatus=1;
			evt.ReminderType=1;
		}
		else
		{
			evt.ReminderStatus=2;
			evt.ReminderType=1;
		}
		
		evt.Organizers= this.decodeURL(xpp.getAttributeValue(null,"organizer"));
		evt.Attendees = this.decodeURL(xpp.getAttributeValue(null,"required"));
		evt.Optionals = this.decodeURL(xpp.getAttributeValue(null,"optional"));
		evt.Resources = this.decodeURL(xpp.getAttributeValue(null,"resources"));
		
		evt.Operation=1;
		evt.Direction=1;
		
		SaveEvent("Exchange Mail", evt,false,false,null);
	}

	/**
	 * Expects day/month/year with 24-hour time and seconds. A null input or text that does not
	 * parse returns null, never an exception.
	 */
	private Date getTime(String attributeValue) {
	
		if (attributeValue == null)
			return null;
		// A new formatter is made on each call, so no parsing state is shared between calls.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		Date dt = null;
		try {
			dt = sdf.parse(attributeValue);
		} catch (ParseException e) {
		}
		return dt;
	}

	private void processContact(Contact ct, XmlPullParser xpp) throws XmlPullParserException, IOException 
	{
		// The contact's own fields come from the attributes of the person start tag. Phones,
		// addresses, emails and company details are filled in afterwards from the child elements.
		ct.ContactID = this.decodeURL(xpp.getAttributeValue(null,"id"));
		ct.FirstName = this.decodeURL(xpp.getAttributeValue(null,"fname"));
		ct.LastName = this.decodeURL(xpp.getAttributeValue(null,"lname"));
		ct.MI= this.decodeURL(xpp.getAttributeValue(null,"mi"));
		ct.FullName= this.decodeURL(xpp.getAttributeValue(null,"displayname"));
		ct.Note= this.decodeURL(xpp.getAttributeValue(null,"notes"));
		ct.Operation=1;
		ct.Direction=1;
		
		int currEvent = xpp.getEventType();
		String sEvent=xpp.getName();
		while (currEvent != XmlPullParser.END_DOCUMENT) 
		{
			// End tags also update sEvent, so the loop can recognise the person's closing tag.
			// Only then is the contact saved, so a person element that is never closed is not
			// saved.
			if (currEvent == XmlPullParser.START_TAG||currEvent==XmlPullParser.END_TAG)
				sEvent = xpp.getName();
			if (currEvent == XmlPullParser.END_TAG&&sEvent.equals("Person"))
			{
				//end of the contact, persist it
				CallLogger.Log("Saving contact " + ct.FullName);
				this.SaveContact("Exchange Mail", ct);
				break;
			}
			else if (currEvent == XmlPullParser.START_TAG&&sEvent.equals("Phone"))
			{
				this.processPhoneNode(xpp,ct);
				
			}
			else if (currEvent == XmlPullParser.START_TAG&&sEvent.equals("Org"))
			{
				this.processOrgNode(xpp,ct);
				
			}
			else if (currEvent == XmlPullParser.START_TAG&&sEvent.equals("Method"))
			{
				this.processMethodNode(xpp,ct);
				
			}
			
			currEvent = xpp.next();
		}
	}

	private void processMethodNode(XmlPullParser xpp, Contact ct) 
	{
		try
		{
			// If type or kind is missing or not a number, parseInt throws, and the catch ignores
			// the whole element. Fields set earlier on the contact stay as they are.
			int nType= Integer.parseInt(xpp.getAttributeValue(null,"type"));
			int nKind= Integer.parseInt(xpp.getAttributeValue(null,"kind"));
			String data=this.decodeURL(xpp.getAttributeValue(null,"data"));
			// kind 2 holds an address, stored by type: 1 for home, 3 for work, 7 for other. Any
			// other type is dropped.
			if (nKind==2) //address
			{
				switch (nType)
				{
					case 1: //home
						ct.HAddress=data;break;
					case 3: //work
						ct.WAddress=data;break;
					case 7: //other
						ct.OAddress=data;break;
				}
			}
			else if (nKind==1) //email
			{
				// Emails fill the first empty slot of three in order, so a fourth email on the
				// same contact is dropped.
				if (ct.Email1==null)
					ct.Email1=data;
				else if (ct.Email2==null)
					ct.Email2=data;
				else if (ct.Email3==null)
					ct.Email3=data;
			}
		}
		catch (Exception ex)
		{}
	}

	private void processOrgNode(XmlPullParser xpp, Contact ct) 
	{
		try
		{
			// Company and title are assigned before the type is parsed, so they are kept even when
			// the type attribute is missing or malformed.
			ct.Organization=this.decodeURL(xpp.getAttributeValue(null,"company"));
			ct.Title=this.decodeURL(xpp.getAttributeValue(null,"title"));
			int nType= Integer.parseInt(xpp.getAttributeValue(null,"type"));
		}
		catch (Exception ex)
		{}
	}

	private void processPhoneNode(XmlPullParser xpp, Contact ct) 
	{
		//vCard.TEL
		try
		{
			// Number types 1 to 5 map to home, mobile, work, work fax and home fax. Other types,
			// or a type that will not parse, leave the contact's phone fields unchanged.
			int nType= Integer.parseInt(xpp.getAttributeValue(null,"type"));
			String data=this.decodeURL(xpp.getAttributeValue(null,"number"));
			switch (nType)
			{
				case 1://home
					ct.HPhone=data;break;
				case 2://mobile
					ct.MPhone=data;break;
				case 3://work
					ct.WPhone=data;break;
				case 4://work-fax
					ct.WFax=data;break;
				case 5://home-fax
					ct.HFax=data;break;
			}
				
		}
		catch (Exception ex)
		{}
	}

	private String decodeURL(String attributeValue) {
	
		if (attributeValue == null)
			return null;
		// Decodes percent escapes and turns '+' into a space, so a%20b+c becomes "a b c". A null
		// attribute stays null, so fields for absent attributes remain null.
		return URLDecoder.decode(attributeValue);
	}
	
	/**
	 * Builds a plain-text message from the account to itself, marked as seen and received now. A
	 * fixed suffix is added to the given ID to form its MessageID, and the message is saved
	 * through this class's saveMessage.
	 */
	private void createBlankEmail(String Title, String body, String ID, String FolderID)
	{
		MailMessage mms = new MailMessage();
		mms.AccountID = this.mAccountParams.AccountID;
		mms.Body = body;
		mms.MessageID = ID+"_BOGUS";
		mms.FolderID = FolderID;
		mms.BodyFormat = "Text";
		mms.Direction = 1;
		mms.IsReplied = false;
		mms.IsSeen = true;
		mms.MessageChangeKey= null;
		
		mms.ReceivedOn = Calendar.getInstance().getTime();
		mms.Status = 1;
		mms.StrBCC = null;
		mms.StrCC = null;
		// The same account address, canonicalized, is used as both sender and recipient.
		mms.StrTo = Addressee.canonicalizeAddressList(this.mAccountParams.EmailAddress);
		mms.StrFrom = Addressee.canonicalizeAddressList(this.mAccountParams.EmailAddress);
		mms.MessageType=0; //email - no work item
		mms.Subject = Title;			
		this.saveMessage(mms, this.mAccountParams.AccountID);				
	}
	
}
