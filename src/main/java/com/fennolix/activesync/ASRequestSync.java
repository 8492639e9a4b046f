/*
 * Builds the WBXML body of an ActiveSync Sync request from a folder list and a queue of pending
 * local changes, and applies those changes to the local database as it writes them. getRequestBody
 * serializes into a byte array through writeRequest, which writes one Collection per folder. For a
 * folder that already has a non-zero sync key and queued changes, it adds a Commands block filled
 * by insertUpdates. insertUpdates sends each queued mail, event, contact or task to a matching
 * process method, which writes an Add, Change or Delete and then re-saves or deletes the item's
 * row. Item writers switch the serializer to their own code page, so each AirSync tag they write
 * is preceded by a return to page 0, and the static EmailHistorySetting supplies the Email filter
 * value for every instance.
 */
package com.fennolix.activesync;

import android.database.sqlite.SQLiteDatabase;

import com.fennolix.activesync.codepages.CodePages;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.Task;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.nitroid.helpers.Addressee;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.ExchangeDateFormats;
import com.fennolix.nitroid.helpers.RefreshManager;
import com.fennolix.nitroid.helpers.RefreshableView;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.TimeZoneInfo;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.wbxml.WBXMLSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Serializing is not a pure read: it mutates the queued objects, writes to the service provider's
 * database, triggers view refreshes and mirrors contacts to the phone, so getRequestBody should
 * run once per queue.
 */
public class ASRequestSync extends ActiveSyncRequestBase
{
    /**
     * Iterated in list order; each folder becomes one Collection element, including folders with
     * no pending changes.
     */
    ArrayList<Folder> mFolderList = null;			//	list of folders with details of the syncs
    BaseServiceProvider mServiceProvider = null; 	//  parent service provider to use
    /**
     * One queue shared by all folders; each process path filters items by FolderID or folder type,
     * so a single queue can feed several collections in one request.
     */
    ArrayList<DBBase> mChangeQueue = null; 			//	changes to sync
    /**
     * Collects any message that ASResponseSync.enqueueRequest returns while calendar changes are
     * serialized; it is only ever appended to, so the caller reads it after getRequestBody.
     */
    public ArrayList<DBBase> newChanges = new ArrayList<DBBase>();
    /**
     * Static, so it is shared by every instance; setEmailHistorySetting changes it and
     * writeRequest reads it for the Email FilterType, starting at 1.
     */
    protected static int EmailHistorySetting = 1;
    /**
     * Stores the given list references without copying them, so changes to the lists before
     * serialization are seen by writeRequest.
     */
    public ASRequestSync(String BaseURL,ArrayList<Folder> FolderList,BaseServiceProvider bsp,ArrayList<DBBase> changeQueue,
    		String User,String Domain )
    {
        super((byte)0,BaseURL,User,Domain);
        mFolderList = FolderList;
        mServiceProvider = bsp;
        mChangeQueue = changeQueue;
        
 
    }
    @Override
    public byte[] getRequestBody()
    {
        // Stays null when any step throws: the exception is logged and the caller gets null rather
        // than a partly written buffer.
        byte[] res = (byte[]) null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        WBXMLSerializer ser = new WBXMLSerializer();
        try
        {
            ser.setOutput(bos, "UTF-8");
            writeRequest(ser);
            bos.flush();
            res = bos.toByteArray();
            bos.close();
        }
        catch (Exception e)
        {
            CallLogger.Log("Exception forming ping request", e);
        }
        return res;

    }

    /**
     * Writes Sync > Collections > Collection, where each Collection has Class, SyncKey and
     * CollectionId and, after the first sync, options and commands; every startTag is closed by a
     * matching endTag in the same order.
     */
    protected void writeRequest(WBXMLSerializer ser) throws IllegalArgumentException, IllegalStateException, IOException
    {

        ser.startDocument(null, false);
        ser.setCodePage((byte) 0);
        ser.startTag(CodePages.AirSync.Sync.ordinal(), true);
        ser.startTag(CodePages.AirSync.Collections.ordinal(), true);
        for (int i = 0;i < mFolderList.size();i++)
        {
            Folder fldr = mFolderList.get(i);
            ser.startTag(CodePages.AirSync.Collection.ordinal(), true);
            ser.startTag(CodePages.AirSync.Class.ordinal(), true);
            ser.text(fldr.getASFolderTypeString());
	        ser.endTag();
	        ser.startTag(CodePages.AirSync.SyncKey.ordinal(), true);
	        // A missing key is sent as "0", the same value the branch below treats as a first
	        // sync.
	        ser.text((fldr.ASSyncKey != null) ? fldr.ASSyncKey : "0" );
	        ser.endTag();
	        ser.startTag(CodePages.AirSync.CollectionId.ordinal(), true);
	        ser.text(fldr.ASFolderID);
	        ser.endTag();
	        if (fldr.ASSyncKey == null || fldr.ASSyncKey.equals("0"))
	        {
	        	// We're not sending any info if this is the first sync request.
	        }
	        else
	        {	        	
	        	ser.startTag(CodePages.AirSync.DeletesAsMoves.ordinal(),false);
		        ser.startTag(CodePages.AirSync.GetChanges.ordinal(),false);
		        ser.startTag(CodePages.AirSync.WindowSize.ordinal(),true);
		        // Asks the server for at most 20 items per collection in one response.
		        ser.text("20");
		        ser.endTag();
		        // Type strings are compared case-insensitively here, but folderHasChanges and
		        // insertUpdates compare them with exact equals.
		        if (fldr.getASFolderTypeString().equalsIgnoreCase("Tasks"))
		        {	        
			        ser.startTag(CodePages.AirSync.Options.ordinal(),true);
			        ser.startTag(CodePages.AirSync.Truncation.ordinal(),true);
			        ser.text("4");
			        ser.endTag();
			        ser.endTag();
		        }
		        if (fldr.getASFolderTypeString().equalsIgnoreCase("Calendar"))
		        {	        
			        ser.startTag(CodePages.AirSync.Options.ordinal(),true);
			        ser.startTag(CodePages.AirSync.FilterType.ordinal(),true);
			        ser.text("4");
			        ser.endTag();
			        ser.endTag();
		        }		       
		        if (fldr.getASFolderTypeString().equalsIgnoreCase("Email"))
		        {		        
		        	ser.startTag(CodePages.AirSync.Options.ordinal(),true);
		        	ser.startTag(CodePages.AirSync.FilterType.ordinal(),true);
		        	// Written as a decimal string, so after setEmailHistorySetting(10) this is
		        	// "4".
		        	ser.text("" + ASRequestSync.EmailHistorySetting);
		        	ser.endTag();
		        	ser.startTag(CodePages.AirSync.MIMESupport.ordinal(),true);
		        	ser.text("0");
		        	ser.endTag();
		        	ser.startTag(CodePages.AirSync.MIMETruncation.ordinal(),true);
		        	ser.text("7");
		        	ser.endTag();
		        	ser.startTag(CodePages.AirSync.Truncation.ordinal(),true);
		        	ser.text("9");
		        	ser.endTag();
		        	ser.startTag(CodePages.AirSync.RTFTruncation.ordinal(),true);
		        	ser.text("4");
		        	ser.endTag();
		        	ser.endTag();
		        }
	        	
	        	// Guards the Commands element so a folder with nothing queued gets no empty
	        	// Commands block.
	        	if (folderHasChanges(fldr,mChangeQueue))
	        	{
		        	ser.startTag(CodePages.AirSync.Commands.ordinal(),true);
		        
		        	insertAdds(ser,fldr);
		   	        insertDeletes(ser,fldr);
		    	    insertUpdates(ser,fldr);
		    	    // Items leave their own page selected; the next Collection is an AirSync tag.
		    	    ser.setCodePageIfChanged((byte) 0);
		    	    
		    	    ser.endTag();
	        	}
	        }	        
	        ser.endTag();
        }
        ser.endTag();
        ser.endTag();
        ser.endDocument();

    }


    protected void insertDeletes(WBXMLSerializer ser, Folder fldr)
	{
    	
	}

    
	// TODO Insert document adds.
	protected void insertAdds(WBXMLSerializer ser, Folder fldr) 
    {
    }
	
	/**
	 * Returns true on the first queue item that belongs to the folder: mail is matched by
	 * FolderID, while events, contacts and tasks match any folder of type Calendar, Contacts or
	 * Tasks. For example, one queued Contact makes every Contacts folder report changes; a null
	 * queue returns false.
	 */
	public static boolean folderHasChanges(Folder fldr,ArrayList<DBBase> changeQueue)
	{
		if (changeQueue != null)
		{
	    	for (int i =0;i < changeQueue.size();i++)
	    	{
	    		if (changeQueue.get(i) instanceof MailMessage)
	    		{
	    			MailMessage msg = (MailMessage) changeQueue.get(i);
	    			if (msg.FolderID != null &&
	    					msg.FolderID.equals(fldr.FolderID))
	    				return true;
	    		}
	    		else if (changeQueue.get(i) instanceof Event)
	    		{
	    			if (fldr.getASFolderTypeString().equals("Calendar"))
	    				return true;
	    		}
	    		else if (changeQueue.get(i) instanceof Contact)
	    		{
	    			if (fldr.getASFolderTypeString().equals("Contacts"))
	    				return true;
	    		}
	    		else if (changeQueue.get(i) instanceof Task)
	    		{
	    			if (fldr.getASFolderTypeString().equals("Tasks"))
	    				return true;
	    		}
	    	}
		}	
		return false;
	}


	// Insert items with changes.
	protected void insertUpdates(WBXMLSerializer ser, Folder fldr) 
    {
    	// Walks the whole queue once per folder, so an item is written only under the folder that
    	// passes its type or FolderID test.
    	if (mChangeQueue != null)
    	{
	    	for (int i = 0;i < mChangeQueue.size();i++)
	    	{
	    		if (mChangeQueue.get(i) instanceof MailMessage)
	    		{
	    			MailMessage msg = (MailMessage) mChangeQueue.get(i);
	    			// Only SendAction 5, 6 or 7 reaches processMailChange; other mail in the same
	    			// folder is left in the queue untouched.
	    			if (msg.FolderID != null &&
	    					msg.FolderID.equals(fldr.FolderID) && 
	    					(msg.SendAction == 5 || msg.SendAction == 6 || msg.SendAction == 7))
	    				processMailChange(ser, msg);
	    		}
	    		else if (mChangeQueue.get(i) instanceof Event)
	    		{
	    			Event evt = (Event)mChangeQueue.get(i);
	    			if (fldr.getASFolderTypeString().equals("Calendar"))
	    			{
	    				processCalendarChange(ser, evt);
	    				// A refresh is requested once for each matching item, not once per folder.
	    				RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.Calendar);
	    			}
	    		}
	    		else if (mChangeQueue.get(i) instanceof Contact)
	    		{
	    			Contact cnt = (Contact)mChangeQueue.get(i);
	    			if (fldr.getASFolderTypeString().equals("Contacts"))
	    			{
	    				// Mirror the change in the phone's own contacts.
	    				if (cnt.Operation == 4)
	    				{
	    					mServiceProvider.syncContactPhotoToPhone(cnt);
	    				}
	    				else if (cnt.Operation != 3)
	    					mServiceProvider.syncContactToPhone(cnt);
	    				else
	    					mServiceProvider.deletePhoneContact(cnt);
	    				
	    				// Runs after the phone mirror, so syncContactToPhone and
	    				// deletePhoneContact see ContactID and OriginalContactID before
	    				// processContactChange can rewrite them.
	    				processContactChange(ser, cnt);
	    				RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.ContactsList);
	    			}
	    		}
	    		else if (mChangeQueue.get(i) instanceof Task)
	    		{
	    			Task tsk = (Task)mChangeQueue.get(i);
	    			if (fldr.getASFolderTypeString().equals("Tasks"))
	    			{
	    				processTaskChange(ser, tsk);
	    				RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.Tasks);
	    			}
	    		}
	    	}
    	}
    }


	// Doubles single quotes so a value can sit inside a quoted SQL literal.
	private static String escapeSql(String value)
	{
		// For example O'Brien becomes O''Brien, which keeps the quote inside the TaskID='...'
		// style clauses built below.
		return value == null ? null : value.replace("'", "''");
	}


	/**
	 * A task with no OriginalTaskID is sent as an Add keyed by its local TaskID; one with an
	 * OriginalTaskID is sent as a Change keyed by that id; Operation 3 is sent as a Delete. An
	 * IOException ends this item's output and skips its database update, but insertUpdates goes on
	 * with the next item.
	 */
	private void processTaskChange(WBXMLSerializer ser, Task tsk) 
	{
		SQLiteDatabase db = mServiceProvider.getDatabase();
    	try
    	{
			if (tsk.Operation != 3)
			{
				if (tsk.OriginalTaskID == null)
				{
					// The previous item may have left the Tasks, Calendar or Contacts page
					// selected, and Add is an AirSync tag.
					ser.setCodePageIfChanged((byte) 0);
		        	ser.startTag(CodePages.AirSync.Add.ordinal(), true);
		        	
		        	ser.startTag(CodePages.AirSync.ClientId.ordinal(), true);
		        	ser.text(tsk.TaskID);
		        	ser.endTag();
		        	
		        	ser.startTag(CodePages.AirSync.ApplicationData.ordinal(), true);
		        	// Page 9 is selected inside ApplicationData so the CodePages.Tasks ordinals
		        	// written next resolve on that page.
		        	ser.setCodePage((byte) 9);
		        	writeTaskFields(ser,tsk);
		        	ser.endTag();
		        	
		        	ser.endTag();
					
		        	if (db != null)
		        	{
		    			String error = "";
		                // The saved row gets Direction 1, Status 1 and a zeroed RetryCount; the
		                // same three values are set on every re-save in this class.
		                tsk.Direction = 1;
		                tsk.Status = 1;	
		                tsk.RetryCount = 0;
		                tsk.save(db, error);
		        	}
				}
				else
				{
					ser.setCodePageIfChanged((byte) 0);
		        	ser.startTag(CodePages.AirSync.Change.ordinal(), true);
		        	ser.startTag(CodePages.AirSync.ServerId.ordinal(), true);
		        	ser.text(tsk.OriginalTaskID);
		        	ser.endTag();
		        	ser.startTag(CodePages.AirSync.ApplicationData.ordinal(), true);
		        	ser.setCodePage((byte) 9);
		        	writeChangedTaskFields(ser,tsk,null);
		        	ser.endTag();
		        	ser.endTag();
                    
		        	if (db != null)
		        	{
		    			String error = "";
		        		// Delete original from cache and re-cache task.
		        		tsk.deleteWhere(db, "TaskID='" + escapeSql(tsk.OriginalTaskID) + "'", error);
		        		tsk.TaskID = tsk.OriginalTaskID;
		        		tsk.OriginalTaskID = null;
		        		
		        		tsk.Direction = 1;
		        		tsk.Status = 1;
		        		tsk.RetryCount = 0;
		            	tsk.save(db,error);
		        	}		        	
				}
			}
			else if  (tsk.Operation == 3)
			{
		        ser.setCodePageIfChanged((byte) 0);
		        ser.startTag(CodePages.AirSync.Delete.ordinal(), true);
		        ser.startTag(CodePages.AirSync.ServerId.ordinal(), true);
		        ser.text(tsk.OriginalTaskID);
		        ser.endTag();
		        ser.endTag();	
        	
		        if (db != null)
		        {
   		        	// Delete from change queue.
		            String error = "";
		            // Only this queue row is removed, by its _id; other rows with the same TaskID
		            // are left alone.
		            tsk.deleteWhere(db, "_id=" + tsk._id, error);	            
		        }
			}
		}catch(IOException e) {} 
	}

	/**
	 * With org null, every non-empty field is written. Date fields are omitted when null or when
	 * their time is not positive, and Complete and ReminderSet are always written.
	 */
	private void writeChangedTaskFields(WBXMLSerializer ser, Task tsk, Task org) throws IOException 
	{
		addBody(tsk,null,ser);
		writeTextTag(tsk.Subject,org == null ? null : org.Subject,CodePages.Tasks.Subject.ordinal(),ser);
		// Numbers are turned into strings first, so even 0 gives the non-empty "0" and the tag is
		// always written.
		writeTextTag("" + tsk.Importance,org == null ? null : "" + org.Importance,CodePages.Tasks.Importance.ordinal(),ser);
		String str = null;
		
		if (tsk.StartDate != null && tsk.StartDate.getTime() > 0)
		{
			// Start dates.
	        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	        // The UTC tag uses getMorningTime passed through toGMT, and the local StartDate tag
	        // below uses getMorningTime unshifted; both are formatted without a zone and get the
	        // literal .000Z suffix appended.
	        str = formatter.format(new Date(StoopidHelpers.toGMT(StoopidHelpers.getMorningTime(tsk.StartDate.getTime()))));
	        // Tack on milliseconds here.
	        str += ".000Z";

	        writeTextTag(str,null,CodePages.Tasks.UTCStartDate.ordinal(),ser);

	        // Tack on milliseconds here.
	        str = formatter.format(new Date(StoopidHelpers.getMorningTime(tsk.StartDate.getTime())));
	        str += ".000Z";

	        writeTextTag(str,null,CodePages.Tasks.StartDate.ordinal(),ser);	
		}
		
		if (tsk.DueDate != null && tsk.DueDate.getTime() > 0)
		{
			// Due dates.
	        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	        str = formatter.format(new Date(StoopidHelpers.toGMT(StoopidHelpers.getMorningTime(tsk.DueDate.getTime()))));
	        
	        // Tack on milliseconds here.
	        str += ".000Z";

	        writeTextTag(str,null,CodePages.Tasks.UTCDueDate.ordinal(),ser);

	        str = formatter.format(new Date(StoopidHelpers.getMorningTime(tsk.DueDate.getTime())));
	        // Tack on milliseconds here.
	        str += ".000Z";

	        writeTextTag(str,null,CodePages.Tasks.DueDate.ordinal(),ser);	
		}
		// Handle reminder date.
		if (!tsk.IsComplete && tsk.ReminderAt != null && tsk.ReminderAt.getTime() > 0)
		{
	        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	        str = formatter.format(new Date(StoopidHelpers.toGMT(tsk.ReminderAt.getTime())));

	        // Tack on milliseconds here.
	        str += ".000Z";
	        writeTextTag(str,null,CodePages.Tasks.ReminderTime.ordinal(),ser);
	        writeTextTag("1",null,CodePages.Tasks.ReminderSet.ordinal(),ser);
		}
		else
			writeTextTag("0",null,CodePages.Tasks.ReminderSet.ordinal(),ser);

			
		writeTextTag(tsk.IsComplete ? "1" : "0",org == null ? null : (org.IsComplete ? "1" : "0"),CodePages.Tasks.Complete.ordinal(),ser);
		
        // The completion date is the moment of serialization, not a stored value on the task.
        if (tsk.IsComplete)
       		ASRequestSetOOF.writeDateTagSymbols(new Date(),null,CodePages.Tasks.DateCompleted.ordinal(),ser);		
		writeTextTag("" + tsk.Sensitivity,org == null ? null : "" + org.Sensitivity,CodePages.Tasks.Sensitivity.ordinal(),ser);
	}
	


	private void writeTaskFields(WBXMLSerializer ser, Task tsk) throws IOException 
	{
		writeChangedTaskFields(ser,tsk,null);
	}
	
	// Event - Eventchange = Message uid
	// RecurrenceID = UID
	// EventID = ServerID
	private void processCalendarChange(WBXMLSerializer ser, Event evt)
    {
    	
    	// Operation 3 writes a Delete, 1 an Add keyed by EventID, and 2 a Change keyed by
    	// OriginalEventID. Every Operation other than 3 then re-saves the event, including values
    	// that wrote no XML here.
    	SQLiteDatabase db = mServiceProvider.getDatabase();
    	try
    	{
	        if (evt.Operation == 3)
	        {
		        ser.setCodePageIfChanged((byte) 0);
		        ser.startTag(CodePages.AirSync.Delete.ordinal(), true);
		        ser.startTag(CodePages.AirSync.ServerId.ordinal(), true);
		        ser.text(evt.OriginalEventID);
		        ser.endTag();
		        ser.endTag();	
        	
		        if (db != null)
		        {
		            // Delete from change queue.
		            String error = "";
		            // Three deletes clear the queue row by _id, any cached row with the server
		            // EventID, and every row whose RecurrenceParent is that id.
		            evt.deleteWhere(db, "_id=" + evt._id, error);
		            evt.deleteWhere(db, "EventID='" + escapeSql(evt.OriginalEventID) + "'", error);
		            evt.deleteWhere(db, "RecurrenceParent='" + escapeSql(evt.OriginalEventID) + "'", error);		            
		        }	        
		        
	        }
	        else
	        {
		        if (evt.Operation == 1)
		        {
		        	ser.setCodePageIfChanged((byte) 0);
		        	ser.startTag(CodePages.AirSync.Add.ordinal(), true);
		        	
		        	ser.startTag(CodePages.AirSync.ClientId.ordinal(), true);
		        	ser.text(evt.EventID);
		        	ser.endTag();
		        	
			        ser.startTag(CodePages.AirSync.ApplicationData.ordinal(), true);
			        ser.setCodePage((byte) 4);
			        // The UID tag written by writeEventFields carries EventChangeKey, so for an
			        // Add it carries the local EventID.
			        evt.EventChangeKey = evt.EventID;
			        writeEventFields(ser,evt,null);	        	
		        	ser.endTag();
		        	ser.endTag();
		        }
		        if (evt.Operation == 2)
		        {
		        	ser.setCodePageIfChanged((byte) 0);
		        	ser.startTag(CodePages.AirSync.Change.ordinal(), true);
		        	ser.startTag(CodePages.AirSync.ServerId.ordinal(), true);
		        	ser.text(evt.OriginalEventID);
		        	ser.endTag();
		        	ser.startTag(CodePages.AirSync.ApplicationData.ordinal(), true);
		        	ser.setCodePage((byte) 4);
		        	// For a Change the UID is the stored server change key, set before the fields
		        	// are written.
		        	evt.EventChangeKey = evt.OriginalEventChangeKey;
		        	writeEventFields(ser,evt,null);
		        	// Set back so everything stays consistent.
		        	evt.EventID = evt.OriginalEventID;
		        	ser.endTag();
		        	ser.endTag();	

		        	// Keep any message produced for the update.
	                MailMessage msg = ASResponseSync.enqueueRequest(evt, db);

	                // A null result adds nothing, so newChanges holds only messages that were
	                // actually produced.
	                if (msg != null)
	                {
	                    newChanges.add(msg);
	                }

		        }
		        // The save runs after the serialization above, so on an Add the row is stored with
		        // the EventID that was sent as ClientId.
		        if (db != null)
	            {
	            	String error = "";
	                evt.Direction = 1;
	                evt.Status = 1;	
	                evt.RetryCount = 0;
	            	evt.save(db,error);
	            }
	        }
    	}catch (IOException e) {} 
    }


	/**
	 * Operation 4 writes a Change with every field plus the photo, 3 a Delete, and any other value
	 * an Add or a Change depending on whether OriginalContactID is set. As with tasks, a
	 * serializer IOException skips the database step for this item only.
	 */
	private void processContactChange(WBXMLSerializer ser, Contact cnt)
	{    	
    	SQLiteDatabase db = mServiceProvider.getDatabase();
    	try
    	{
            // After the Change is written, every cached row with this ContactID is deleted and
            // nothing is re-saved.
            if (cnt.Operation == 4)
            {
           		ser.setCodePageIfChanged((byte) 0);
            	ser.startTag(CodePages.AirSync.Change.ordinal(), true);
            	ser.startTag(CodePages.AirSync.ServerId.ordinal(), true);
            	ser.text(cnt.OriginalContactID);
            	ser.endTag();
            	ser.startTag(CodePages.AirSync.ApplicationData.ordinal(), true);
            	ser.setCodePage((byte) 1);
            	writeChangedContactFields(ser,cnt,null);
            	writeContactPhotoField(ser,cnt);
            	ser.endTag();
            	ser.endTag();	
            	
            	// The delete clause matches ContactID, so duplicate rows for the same contact are
            	// removed together.
            	if (db != null)
            	{
    				String error = "";
                    // Delete from change queue.
                	cnt.deleteWhere(db,"ContactID='" + escapeSql(cnt.ContactID) + "'",error); 
                    
            	}
            }
           
            else if (cnt.Operation != 3)
            {
		        // No server id yet means the server has never seen this contact, so it goes out as
		        // an Add with the local ContactID as ClientId.
		        if (cnt.OriginalContactID == null)
		        {
		        	ser.setCodePageIfChanged((byte) 0);
		        	ser.startTag(CodePages.AirSync.Add.ordinal(), true);
		        	ser.startTag(CodePages.AirSync.ClientId.ordinal(), true);
		        	ser.text(cnt.ContactID);
		        	ser.endTag();
		        	ser.startTag(CodePages.AirSync.ApplicationData.ordinal(), true);
		        	ser.setCodePage((byte) 1);
		        	writeContactFields(ser,cnt);	        	
		        	ser.endTag();
		        	ser.endTag();
		        	
		        	if (db != null)
		        	{
		    			String error = "";
		                cnt.Direction = 1;
		                cnt.Status = 1;
		                cnt.RetryCount = 0;
		            	cnt.save(db, error);		        	
		        	}
		        }
		        else
		        {
		        	ser.setCodePageIfChanged((byte) 0);
		        	ser.startTag(CodePages.AirSync.Change.ordinal(), true);
		        	ser.startTag(CodePages.AirSync.ServerId.ordinal(), true);
		        	ser.text(cnt.OriginalContactID);
		        	ser.endTag();
		        	ser.startTag(CodePages.AirSync.ApplicationData.ordinal(), true);
		        	ser.setCodePage((byte) 1);
		        	writeChangedContactFields(ser,cnt,null);
		        	ser.endTag();
		        	ser.endTag();	
		        		
		        	if (db != null)
		        	{
		    			String error = "";	        		
		        		// Delete original from cache and re-cache contact.
		        		cnt.deleteWhere(db, "ContactID='" + escapeSql(cnt.OriginalContactID) + "'", error);
		        		// The server id replaces the local one and OriginalContactID is cleared,
		        		// so a later pass treats the saved row as an Add unless a server id is
		        		// assigned again.
		        		cnt.ContactID = cnt.OriginalContactID;
		        		cnt.OriginalContactID = null;
		        		
		        		cnt.Direction = 1;
		        		cnt.Status = 1;
		            	cnt.RetryCount = 0;
		        		cnt.save(db, error);
		        	}
		        }
            }
            else if  (cnt.Operation == 3)
            {
		        ser.setCodePageIfChanged((byte) 0);
		        ser.startTag(CodePages.AirSync.Delete.ordinal(), true);
		        ser.startTag(CodePages.AirSync.ServerId.ordinal(), true);
		        ser.text(cnt.OriginalContactID);
		        ser.endTag();
		        ser.endTag();	
            	
            	if (db != null)
            	{
   		        	// Delete from change queue.
            		String error = "";
            		cnt.deleteWhere(db, "_id=" + cnt._id, error);	            
            	}
            }

    	}catch (IOException e) {} 
    }


    /**
     * Sends Photo as Base64 text in the Picture tag. When Photo is null nothing is written,
     * because writeTextTag skips the empty string and any exception is swallowed here.
     */
    private void writeContactPhotoField(WBXMLSerializer ser, Contact cnt) 
    {
    	try
    	{
        	String sPhoto = jcifs.util.Base64.encode(cnt.Photo);
        	
        	if (cnt.Photo == null)
        		sPhoto = "";
        	
    		writeTextTag(sPhoto,null,CodePages.Contacts.Picture.ordinal(),ser);
    	}
    	catch(Exception ex)
    	{}
	}



	/**
	 * Addresses are stored as one newline-separated string per kind, with street, city, state,
	 * postal code and country in that order. For example "1 Main St\n\nSpringfield" writes only
	 * the street and the state, because the empty second line and the missing fourth and fifth
	 * lines are skipped.
	 */
	private void writeChangedContactFields(WBXMLSerializer ser, Contact cnt,Contact org) 
    {    	
    	writeTextTag(cnt.FirstName,org == null ? null : org.FirstName,CodePages.Contacts.FirstName.ordinal(),ser);
    	writeTextTag(cnt.LastName,org == null ? null : org.LastName,CodePages.Contacts.LastName.ordinal(),ser);
    	writeTextTag(cnt.MI,org == null ? null : org.MI,CodePages.Contacts.MiddleName.ordinal(),ser);
    	writeTextTag(cnt.Organization,org == null ? null : org.Organization,CodePages.Contacts.CompanyName.ordinal(),ser);
    	writeTextTag(cnt.Title,org == null ? null : org.Title,CodePages.Contacts.JobTitle.ordinal(),ser);
    	writeTextTag(cnt.AssistantName,org == null ? null : org.AssistantName,CodePages.Contacts.AssistantName.ordinal(),ser);
    	writeTextTag(cnt.AssistPhone,org == null ? null : org.AssistPhone,CodePages.Contacts.AssistantTelephoneNumber.ordinal(),ser);
    	writeTextTag(cnt.Email1,org == null ? null : org.Email1,CodePages.Contacts.Email1Address.ordinal(),ser);
    	writeTextTag(cnt.Email2,org == null ? null : org.Email2,CodePages.Contacts.Email2Address.ordinal(),ser);
    	writeTextTag(cnt.Email3,org == null ? null : org.Email3,CodePages.Contacts.Email3Address.ordinal(),ser);
    	writeTextTag(cnt.FullName,org == null ? null : org.FullName,CodePages.Contacts.FileAs.ordinal(),ser);
    	writeTextTag(cnt.HPhone,org == null ? null : org.HPhone,CodePages.Contacts.HomeTelephoneNumber.ordinal(),ser);
    	writeTextTag(cnt.HFax,org == null ? null : org.HFax,CodePages.Contacts.HomeFaxNumber.ordinal(),ser);
    	writeTextTag(cnt.WPhone,org == null ? null : org.WPhone,CodePages.Contacts.BusinessTelephoneNumber.ordinal(),ser);
    	writeTextTag(cnt.WFax,org == null ? null : org.WFax,CodePages.Contacts.BusinessFaxNumber.ordinal(),ser);
    	writeTextTag(cnt.MPhone,org == null ? null : org.MPhone,CodePages.Contacts.MobileTelephoneNumber.ordinal(),ser);
    	if (cnt.WAddress != null && cnt.WAddress.length() > 0 &&
    			(org == null || org.WAddress == null || !cnt.WAddress.equals(org.WAddress)))
    	{
    		// Lines past the fifth are ignored, and a trailing empty line does not appear in the
    		// split result.
    		String[] splat = cnt.WAddress.split("\n");
    		if (splat.length > 0 && splat[0].length() > 0)
    			writeTextTag(splat[0],null,CodePages.Contacts.BusinessAddressStreet.ordinal(),ser);
    		if (splat.length > 1 && splat[1].length() > 0)
    			writeTextTag(splat[1],null,CodePages.Contacts.BusinessAddressCity.ordinal(),ser);
    		if (splat.length > 2 && splat[2].length() > 0)
    			writeTextTag(splat[2],null,CodePages.Contacts.BusinessAddressState.ordinal(),ser);
    		if (splat.length > 3 && splat[3].length() > 0)
    			writeTextTag(splat[3],null,CodePages.Contacts.BusinessAddressPostalCode.ordinal(),ser);
    		if (splat.length > 4 && splat[4].length() > 0)
    			writeTextTag(splat[4],null,CodePages.Contacts.BusinessAddressCountry.ordinal(),ser);    			    		
    	}
    	if (cnt.HAddress != null && cnt.HAddress.length() > 0 &&
    			(org == null || org.HAddress == null || !cnt.HAddress.equals(org.HAddress)))
    	{
    		String[] splat = cnt.HAddress.split("\n");
    		if (splat.length > 0 && splat[0].length() > 0)
    			writeTextTag(splat[0],null,CodePages.Contacts.HomeAddressStreet.ordinal(),ser);
    		if (splat.length > 1 && splat[1].length() > 0)
    			writeTextTag(splat[1],null,CodePages.Contacts.HomeAddressCity.ordinal(),ser);
    		if (splat.length > 2 && splat[2].length() > 0)
    			writeTextTag(splat[2],null,CodePages.Contacts.HomeAddressState.ordinal(),ser);
    		if (splat.length > 3 && splat[3].length() > 0)
    			writeTextTag(splat[3],null,CodePages.Contacts.HomeAddressPostalCode.ordinal(),ser);
    		if (splat.length > 4 && splat[4].length() > 0)
    			writeTextTag(splat[4],null,CodePages.Contacts.HomeAddressCountry.ordinal(),ser);    			    		
    	}    	
    	if (cnt.OAddress != null && cnt.OAddress.length() > 0 &&
    			(org == null || org.OAddress == null || !cnt.OAddress.equals(org.OAddress)))
    	{
    		String[] splat = cnt.OAddress.split("\n");
    		if (splat.length > 0 && splat[0].length() > 0)
    			writeTextTag(splat[0],null,CodePages.Contacts.OtherAddressStreet.ordinal(),ser);
    		if (splat.length > 1 && splat[1].length() > 0)
    			writeTextTag(splat[1],null,CodePages.Contacts.OtherAddressCity.ordinal(),ser);
    		if (splat.length > 2 && splat[2].length() > 0)
    			writeTextTag(splat[2],null,CodePages.Contacts.OtherAddressState.ordinal(),ser);
    		if (splat.length > 3 && splat[3].length() > 0)
    			writeTextTag(splat[3],null,CodePages.Contacts.OtherAddressPostalCode.ordinal(),ser);
    		if (splat.length > 4 && splat[4].length() > 0)
    			writeTextTag(splat[4],null,CodePages.Contacts.OtherAddressCountry.ordinal(),ser);    			    		
    	}
    	writeContactNote(cnt, org, ser);   	
	}

    /**
     * Sends Note as the Contacts Body tag through writeTextTag, so an empty or null note writes no
     * tag.
     */
    protected void writeContactNote(Contact cnt, Contact org, WBXMLSerializer ser)
	{
		writeTextTag(cnt.Note,org == null ? null : org.Note, CodePages.Contacts.Body.ordinal(), ser);
	}



	private void writeContactFields(WBXMLSerializer ser, Contact cnt) 
    {
    	writeChangedContactFields(ser, cnt, null);
	}



	/**
	 * Writes a single element holding str, or nothing when str is null, empty, or equal to org;
	 * the calls shown here all pass a null org, so only emptiness filters them. An IOException is
	 * swallowed, which can leave the element partly written.
	 */
	protected void writeTextTag(String str,String org,int code, WBXMLSerializer ser)
    {
    	if (str != null && str.length() > 0 && 
    			(org == null || !str.equals(org)))
    	{
	        try
	        {
	        	ser.startTag(code,true);
	        	ser.text(str);
	        	ser.endTag();
	        	// Logs the tag code and its full value, including body text and Base64 photo data.
	        	CallLogger.Log("Write : " + code + " = " + str);
	        }
	        catch (IOException e)
	        {}
        
    	}
    }
    
    
    // Write a mail delete or read-flag change.
    private void processMailChange(WBXMLSerializer ser, MailMessage msg)
    {
    	// SendAction 6 writes Read "1", 7 writes Read "0" and 5 writes a Delete keyed by
    	// OriginalMessageID. After any of them the queue row is removed by _id, so the change is
    	// not sent twice.
    	SQLiteDatabase db = mServiceProvider.getDatabase();
    	try
    	{
	        if (msg.SendAction == 6 || 
	        	msg.SendAction == 7)
	        {
		        ser.setCodePageIfChanged((byte) 0);
		        ser.startTag(CodePages.AirSync.Change.ordinal(), true);
		        ser.startTag(CodePages.AirSync.ServerId.ordinal(), true);
		        ser.text(msg.OriginalMessageID);
		        ser.endTag();
		        ser.startTag(CodePages.AirSync.ApplicationData.ordinal(), true);
		        ser.setCodePage((byte) 2);
		        ser.startTag(CodePages.Email.Read.ordinal(), true);
		        // Page 2 is selected above so the Read tag resolves on that page.
		        ser.text(msg.SendAction == 6 ? "1" : "0");
		        ser.endTag();
		        ser.endTag();
		        ser.endTag();		        
	        }
	        else if (msg.SendAction == 5)
	        {
		        ser.setCodePageIfChanged((byte) 0);
		        ser.startTag(CodePages.AirSync.Delete.ordinal(), true);
		        ser.startTag(CodePages.AirSync.ServerId.ordinal(), true);
		        ser.text(msg.OriginalMessageID);
		        ser.endTag();
		        ser.endTag();		        	        	
	        }
	        // The row is deleted even when no branch above wrote anything, but insertUpdates only
	        // passes SendAction 5, 6 or 7.
	        if (db != null)
	        {
	            String error = "";
	            // Delete from change queue.
	            msg.deleteWhere(db, "_id=" + msg._id, error);	            
	        }
        	
    	} catch (IOException e) {} 
    }



	/**
	 * Fields are written in a fixed order starting with TimeZone and DTStamp, and DTStamp is
	 * always the current time. An empty attendee set writes no Attendees wrapper, which keeps the
	 * element from being empty.
	 */
	protected void writeEventFields(WBXMLSerializer ser, Event evt, Event org) throws IOException
    {
    	// Built fresh for each event from a new TimeZoneInfo, so every event in one request
    	// carries the same block.
    	String tz = getTimeZoneBlock();    	
    	writeTextTag(tz,null,CodePages.Calendar.TimeZone.ordinal(),ser);
    	writeDateTag(new Date(),null, CodePages.Calendar.DTStamp.ordinal(),ser); 
    	writeDateTag(evt.StartDateTime,org == null ? null : org.StartDateTime,CodePages.Calendar.StartTime.ordinal(),ser);
    	writeTextTag(evt.Subject,org == null ? null : org.Subject,CodePages.Calendar.Subject.ordinal(),ser);
    	writeTextTag(evt.EventChangeKey,null,CodePages.Calendar.UID.ordinal(),ser);
    	addBody(evt,org,ser);
    	writeTextTag(evt.Location,org == null ? null : org.Location,CodePages.Calendar.Location.ordinal(),ser);
    	writeDateTag(evt.EndDateTime,org == null ? null : org.EndDateTime,CodePages.Calendar.EndTime.ordinal(),ser);
    	writeTextTag(evt.IsAllDay ? "1" : "0",org == null ? null : (org.IsAllDay ? "1" : "0"),CodePages.Calendar.AllDayEvent.ordinal(),ser);

    	// With attendees this must be s value other than free.
    	writeTextTag("1",null,CodePages.Calendar.MeetingStatus.ordinal(),ser);	
    	writeTextTag(""+evt.FBStatus,null,CodePages.Calendar.BusyStatus.ordinal(),ser);
    	writeTextTag("" + evt.Privacy,null,CodePages.Calendar.Sensitivity.ordinal(),ser);
    	
    	Date now = new Date();
		// Minutes are sent only for an active reminder that falls before the start and is still in
		// the future.
		if (evt.ReminderStatus == 1 && evt.ReminderAt != null &&
    			evt.ReminderAt.getTime() < evt.StartDateTime.getTime() && evt.ReminderAt.getTime() > now.getTime())
    	{
    		// For a 10:00 start with a 09:45 reminder this is 900000 / 60000 = 15; the integer
    		// division drops any seconds.
    		String date_str = ""+(evt.StartDateTime.getTime() - evt.ReminderAt.getTime()) / 60000;
    			writeTextTag(date_str,null,CodePages.Calendar.Reminder_MinsBefore.ordinal(),ser);
    	}
    	// Required attendees come first and optional ones after them; makeAttendeeArray returns
    	// null for an empty string, which the size checks below allow for.
    	ArrayList<ASAttendee> requireds = makeAttendeeArray(evt.Attendees);
    	ArrayList<ASAttendee> optionals = makeAttendeeArray(evt.Optionals);
    	
    	ArrayList<ASAttendee> Attendees =  new ArrayList<ASAttendee>();
    	if (requireds != null && requireds.size() > 0)
    	{
    		Attendees.addAll(requireds);
    	}
    	if (optionals != null && optionals.size() > 0)
    	{
    		Attendees.addAll(optionals);
    	}
    	if (Attendees != null && Attendees.size() > 0)
    	{
    		ser.startTag(CodePages.Calendar.Attendees.ordinal(), true);
    		for (int i = 0;i < Attendees.size();i++)
    		{
        		serializeAttendee(ser, Attendees.get(i));
    		}	
        	ser.endTag(); 
    	}
    }
    /**
     * Writes the task Body with the Tasks ordinal; the caller must already have selected the Tasks
     * page, and the tag is skipped when the body is empty or equal to org's.
     */
    protected void addBody(Task evt,Task org, WBXMLSerializer ser) throws IOException
    {
    	if (evt != null) 
    	{
			if (evt.Body != null && evt.Body.length() > 0 && (org == null || org.Body == null || !evt.Body.equals(org.Body)))
    		{
        		try
        		{		
        			ser.startTag(CodePages.Tasks.Body.ordinal(), true);
        			ser.text(evt.Body);
        			ser.endTag();		
        		}
        		catch(IOException e)
        		{
        		}
    		}
    	}
    }
    /**
     * Same rule as the task overload, but it writes the Calendar Body ordinal, so the Calendar
     * page must already be selected.
     */
    protected void addBody(Event evt,Event org, WBXMLSerializer ser) throws IOException
    {
    	if (evt != null) 
    	{
			if (evt.Body != null && evt.Body.length() > 0 && (org == null || org.Body == null || !evt.Body.equals(org.Body)))
    		{
        		try
        		{		
        			ser.startTag(CodePages.Calendar.Body.ordinal(), true);
        			ser.text(evt.Body);
        			ser.endTag();		
        		}
        		catch(IOException e)
        		{
        		}
    		}
    	}
    }
	/**
	 * Always opens and closes an Attendee element; Email is omitted when empty, and Name is
	 * written only when non-empty.
	 */
	protected void serializeAttendee(WBXMLSerializer ser, ASAttendee attendee) throws IOException
	{
		ser.startTag(CodePages.Calendar.Attendee.ordinal(), true);
		writeTextTag(attendee.Email,null, CodePages.Calendar.Attendee_Email.ordinal(),ser);
		if (attendee.Name != null && attendee.Name.length() > 0)
			writeTextTag(attendee.Name,null, CodePages.Calendar.Attendee_Name.ordinal(),ser);
		ser.endTag();
	}
	/**
	 * Parses one address string with Addressee.ParseAddresses and copies each Name and Email into
	 * an ASAttendee. It returns null instead of an empty list for empty input or when nothing
	 * parses.
	 */
	public static ArrayList<ASAttendee> makeAttendeeArray(String strTo)
	{
		if (strTo == null || strTo.length() == 0)
			return null;
		
		ArrayList<Addressee> adds = Addressee.ParseAddresses(strTo);
		if  (adds == null || adds.size() < 1)
			return null;

		ArrayList<ASAttendee> atts = new ArrayList<ASAttendee>();
		for (int i = 0;i < adds.size();i++)
		{
			Addressee ad = adds.get(i);
			ASAttendee asa = new ASAttendee();
			asa.Name = ad.Name;
			asa.Email = ad.Email;
			atts.add(asa);
		}
		
		return atts;
	}
	/**
	 * Relies on TimeZoneInfo's default construction and returns its getBase46String encoding
	 * unchanged.
	 */
	private String getTimeZoneBlock() 
	{
		TimeZoneInfo tzi = new TimeZoneInfo();
		return tzi.getBase46String();
	}
	/**
	 * Skipped when dt is null or equal to org. Otherwise the local zone offset at that instant is
	 * subtracted before ExchangeDateFormats formats it; with an offset of +2 hours (7200000 ms), a
	 * local 10:00 becomes 08:00.
	 */
	private void writeDateTag(Date dt,Date org,int code, WBXMLSerializer ser) 
	{
    	if (dt != null && (org == null || !dt.equals(org)))
    	{
	        try
	        {
				// Write out dates in Exchange date format.
				// Adjust time to UTC.
				Calendar cal = Calendar.getInstance(); 
				TimeZone tz = cal.getTimeZone(); 
				// get the millisecond offset of the local timezone
				long nOffset = tz.getOffset(dt.getTime()); // returns milliseconds offset
				Calendar c = Calendar.getInstance();
				c.setTime(dt);
				// The offset is cast to int, which holds any real zone offset in milliseconds.
				c.add(Calendar.MILLISECOND, (int)-nOffset);
				Date dtgmt = c.getTime();
				
				String txtDate = ExchangeDateFormats.convertToASExchangeDate(dtgmt);
	        	ser.startTag(code,true);
	        	ser.text(txtDate);
	        	ser.endTag();
	        	CallLogger.Log("Write : " + code + " = " + txtDate);
	        }
	        catch (IOException e)
	        {}
    	}
	}




	/**
	 * Rounds a day count up to the next bucket, stores that bucket's code in EmailHistorySetting
	 * and returns the bucketed day count. For example 10 sets code 4 and returns 14, 0 or a
	 * negative value sets 1 and returns 1, and 45 sets 0 and returns 45.
	 */
	public static int setEmailHistorySetting(int nDays) {
		int nHistoryCode=1;
		int nDelDays=1;
		if (nDays <= 1)
		{	
			nHistoryCode=1;
			nDelDays = 1;
		}	
		else if (nDays <= 3)
		{	
			nHistoryCode=2;
			nDelDays = 3;
		}
		else if (nDays <= 7)
		{
			nHistoryCode=3;
			nDelDays =  7;
		}
		else if (nDays <= 14)
		{
			nHistoryCode=4;
			nDelDays =  14;
		}
		else if (nDays <= 31)
		{
			nHistoryCode=5;
			nDelDays =  31;
		}
		else
		{
			nHistoryCode=0;
			nDelDays =  nDays;
		}		
		EmailHistorySetting = nHistoryCode;
		return nDelDays;
	}
	

}
