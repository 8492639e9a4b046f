/*
 * Turns a parsed ActiveSync Sync response into local data changes. processResponseNode receives
 * each text element as its path and value, tracks the current collection's class, ID and sync key,
 * and routes item fields to one in-progress mail, contact, event or task that setClass chooses.
 * processEndTag commits that object when its Add or Change element closes, either by saving it
 * through the static service provider or, when the server returned a ClientId, by writing the
 * server ID onto the local record. Delete elements remove rows straight away through deleteObject.
 * All in-progress state lives in instance fields that are reset as each item starts, so elements
 * have to arrive in document order, and the provider must be set before saving is switched on.
 */
package com.fennolix.activesync;

import android.database.sqlite.SQLiteDatabase;

import com.fennolix.activesync.core.MIMEReader;
import com.fennolix.data.appobjects.AttachmentInfo;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.Task;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.nitroid.StatusBarUpdater;
import com.fennolix.nitroid.helpers.Addressee;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.ExchangeDateFormats;
import com.fennolix.nitroid.helpers.RefreshManager;
import com.fennolix.nitroid.helpers.RefreshableView;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.TimeZoneInfo;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.servicemanager.IntWrapper;
import com.fennolix.wbxml.WBXMLPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.xmlpull.v1.XmlPullParserException;


/**
 * Per-response parsing state lives in instance fields that carry over from one element callback to
 * the next and are reset only at the points noted below. The static fields are shared by every
 * instance.
 */
public class ASResponseSync extends  ActiveSyncResponseBase
{
    //static
    protected static BaseServiceProvider mServiceProvider = null;
    /**
     * When false, only sync bookkeeping is handled: status, class, sync keys, folder keys,
     * MoreAvailable and ClientId. Item fields, deletes and every end-tag commit are skipped.
     */
    protected static boolean bSaveResponses = false;
    /**
     * Shared counter raised by one for each unread mail that arrives in a Commands/Add element of
     * a folder whose type is neither "3" nor "4".
     */
    protected static IntWrapper nNewMails = new IntWrapper(0);

    /**
     * Class names are compared case-insensitively against the collection's Class element, or
     * against the folder type string that inferClassFromCollectionID finds.
     */
    private static final String CLASS_EMAIL = "email";
    private static final String CLASS_CONTACT = "contacts";
    private static final String CLASS_TASK  = "tasks";
    private static final String CLASS_CALENDAR = "calendar";
    /**
     * The values 3 and 1 are also what an exception's Operation receives for deleted and kept
     * occurrences.
     */
    private static final byte OP_ADD = 1;
    private static final byte OP_EDIT = 2;
    private static final byte OP_DEL = 3;

    /**
     * Must be switched on before parsing for any item data to reach the database; see
     * bSaveResponses.
     */
    public static void setSaveResponseMode(boolean bSave)
    {
        bSaveResponses = bSave;
    }

    /**
     * Replaces the counter for all instances. Passing null skips both the count and the
     * registerNewMail call, because both sit under the same null check in processEndTag.
     */
    public  static void setNewEmailsCounter(IntWrapper newMails)
    {
        nNewMails = newMails;
    }

    /**
     * Searched by collection ID to store updated sync keys and to infer a collection's class; a
     * null list makes both lookups find nothing.
     */
    ArrayList<Folder> mFolders = new ArrayList<Folder>();
    /**
     * Taken from the current collection's SyncKey element and copied into the matching folder when
     * that collection's Status arrives.
     */
    String sCurrentSyncKey = null;
    /**
     * Only a new Class element overwrites this value, so a later collection without a Class
     * element keeps the previous class, and the folder lookup runs only while it is null.
     */
    String sCurrentClass = null;
    String sCurrentCollectionID = null;
    /**
     * When this is set at the end of an Add or Change, the local record stored under this ID
     * receives the server ID instead of a fresh save. It is cleared after that step and at each
     * new SyncKey.
     */
    String mClientID = null;
    String mStatus = null;
    /**
     * Set when a collection reports MoreAvailable; nothing in this class clears it.
     */
    boolean mMoreElements = false;
    /**
     * Selects which field handler receives item elements; 0 drops them, and the value returns to 0
     * when an Add or Change closes.
     */
    byte mObjectType = 0; //1=contact, 2=email, 4=event, 9=task
    byte mOperationType = 1; //1=add, 2=modify, 3=delete
    /**
     * Only the object that matches mObjectType is filled. A null object makes its handler ignore
     * elements, which is how a failed item Status drops the rest of that item.
     */
    MailMessage mMessage = null;
    Contact mContact = null;
    Event mEvent=null;
    Task mTask=null;
    /**
     * The exception being built for the current event. Most Exception elements create it lazily,
     * and it moves into mExceptionData when its Exception element closes.
     */
    Event mException=null;
    /**
     * Appended to the message's AttachmentList when its Attachment element closes.
     */
    AttachmentInfo mCurrentAttachment = null;


    //interim data goes here
    MIMEReader mLastMime =null;
    /**
     * Address parts gathered for the current contact. They are nulled at each contact ServerId,
     * recreated on demand by the get*Address helpers, and turned into text at commit only if
     * non-null.
     */
    protected AddressFields BusinessAddress = new AddressFields();
    protected AddressFields HomeAddress = new AddressFields();
    protected AddressFields OtherAddress = new AddressFields();
    /**
     * Exceptions collected for the current event and passed to SaveEvent with it. Reset when a
     * calendar or task item starts or is deleted.
     */
    protected ArrayList<Event> mExceptionData =null;

	/**
	 * Collects the invitation messages that enqueueRequest builds when a client-created event is
	 * matched to its server ID. The list is public and is only added to here.
	 */
	public ArrayList<DBBase> newChanges = new ArrayList<DBBase>();
    
    /**
     * Assembled from Attendee_Email and then Attendee_Name. It is filed into one of the event's
     * lists by Attendee_Type, or at the Attendee end tag.
     */
    protected String mCurrentAttendee=null;
    
    public ASResponseSync()
    {

    }

    //parse response.
    //save any data that is processed.

    
	protected boolean parseResponse(WBXMLPullParser pp) throws XmlPullParserException, IOException 
	{
		// Clears the object type so that elements arriving before the first ServerId of this
		// response are not routed to an item left over from an earlier parse.
		mObjectType = 0;

		// The real walk over the elements happens in the inherited two-argument parse, which calls
		// back into processResponseNode and processEndTag.
		return parseResponse(pp, (byte)0);
    }


    /**
     * The list is kept by reference, so sync keys written during parsing land in the caller's
     * Folder objects.
     */
    public void setFolderArray(ArrayList fld)
    {
         mFolders  =fld;
    }

	/**
	 * Receives each element as a slash-joined path plus its text, e.g.
	 * Sync/Collections/Collection/Commands/Add/ApplicationData/Subject. Branch order matters:
	 * collection bookkeeping comes first, then the three ServerId forms start or delete an item,
	 * and anything left over goes to the current item only when saving is on.
	 */
	protected void processResponseNode(String currentStack, String sstring)
    {
    	// Body text from both the Body and Body/Data forms is left out of the log, so message and
    	// note contents are not written there.
    	if ((!currentStack.endsWith("/Body"))&&(!currentStack.endsWith("/Body/Data")))
    		CallLogger.Log("Processing response:" + currentStack + "=" + sstring);
    	else CallLogger.Log("Processing response:" + currentStack + " <BODY SUPPRESSED>");

		// Exact match, so only the top-level Sync status lands here; per-collection and per-item
		// statuses are caught by the endsWith tests below.
		if (currentStack.equals("Sync/Status"))
		{
			mStatus = sstring;
		}
		else if (currentStack.equals("Sync/Collections/Collection/Class"))
        {
            // A new collection starts here. Its key and ID are cleared so that a Status from this
            // collection cannot update the previous collection's folder.
            sCurrentSyncKey = null;
            sCurrentCollectionID = null;
            sCurrentClass = sstring;
        }
		else if (currentStack.equals("Sync/Collections/Collection/MoreAvailable"))
        {
            mMoreElements = true;
        }
        else if (currentStack.endsWith("Collection/SyncKey"))
        {
            // A new sync key means a new collection's results, so a client ID left from the
            // previous collection is dropped.
            mClientID = null;
            sCurrentSyncKey = sstring;
        }
        else if (currentStack.endsWith("Collection/CollectionId"))
        {
            sCurrentCollectionID = sstring;
        }
        else if (currentStack.endsWith("Collection/Status"))
        {
            // CollectionId and SyncKey need to arrive before Status. An unknown or missing
            // collection ID leaves every folder unchanged.
            Folder fld = getFolder(sCurrentCollectionID);
            if (fld != null)
            {
				// Status "3" stores key "0" instead of the returned key, so the folder's next Sync
				// uses key 0. Any other status stores the current key, which may be null.
				if (sstring.equals("3")) sCurrentSyncKey = "0";
                fld.ASSyncKey = sCurrentSyncKey; //update sync key
            }
        }
        else if ((bSaveResponses)&&(currentStack.endsWith("/Add/ServerId")))
        {
            // Starts a fresh object of the collection's class, then passes the same ServerId
            // element on so the item records its server ID.
            setClass(); //sets mObjType
            mOperationType = OP_ADD;
            processItemForCurrentObject(currentStack, sstring);
		}
        else if ((bSaveResponses)&&(currentStack.endsWith("/Delete/ServerId")))
        {
            // A Delete carries only a ServerId, so the row is removed now rather than at the end
            // tag.
            setClass(); //sets mObjType
            mOperationType = OP_DEL;
            deleteObject(sstring);
        }
        else if ((bSaveResponses)&&(currentStack.endsWith("/Change/ServerId")))
        {
            // Loads the stored record for this server ID so that fields not sent in the Change
            // keep their saved values.
            setClass(sstring); //sets mObjType
            mOperationType = OP_EDIT;
            processItemForCurrentObject(currentStack, sstring);
        }
        else if (currentStack.endsWith("/ClientId"))
        {
            // Not gated by bSaveResponses. Paired with the item's ServerId, it lets processEndTag
            // relink a record that was created locally.
            mClientID = sstring;
        }
        else if (bSaveResponses)
        {
            // Every other element goes to the object chosen by mObjectType, including the item
            // Status and the ApplicationData fields.
            processItemForCurrentObject(currentStack, sstring);
        }
    }

    private void processItemForCurrentObject(String currentStack, String sstring)
    {
        // Codes not listed here, including 0, drop the element.
        switch (mObjectType)
        {
            case 1:
                //contact
                processContactField(currentStack,sstring);
                break;

            case 2:
                //email
                processMailField(currentStack,sstring);
                break;
            case 4:
                //event
                processEventField(currentStack,sstring);
                break;
            case 9:
                //task
                processTaskField(currentStack,sstring);
                break;
        }
    }

    /**
     * Each element overwrites its field, so when both the date-only and the UTC form of a date
     * arrive, the later one wins.
     */
    private void processTaskField(String currentStack, String sstring)
    {
    	if (mTask != null)
    	{
    		// Also matches Add/ServerId and Change/ServerId, which processResponseNode forwards
    		// here after setClass.
    		if (currentStack.endsWith("/ServerId"))
                mTask.TaskID = sstring;
            else if ((currentStack.endsWith("/Change/Status"))||
            		(currentStack.endsWith("/Add/Status")))
            	if (!sstring.equals("1"))
            	{
            		//invalid status code.. reset task.
            		CallLogger.Log("Invalid status, abandoning task:" + currentStack + "=" + sstring);
            		// With the task nulled, later elements of this item are ignored and nothing is
            		// saved at its end tag.
            		this.mTask = null;
            	}
            	else ;//status was 1 (success), do nothing.
            else if (currentStack.endsWith("/ApplicationData/Subject"))
                mTask.Subject = sstring;
            else if (currentStack.endsWith("/Body"))
                mTask.Body = sstring.replace("\r", "");
            else if (currentStack.endsWith("/Body/Data"))
                mTask.Body = sstring.replace("\r", "");
            else if (currentStack.endsWith("/Body/Data"))
                mTask.Body = sstring.replace("\r", "");
            else if (currentStack.endsWith("/ApplicationData/Importance"))
                mTask.Importance = Integer.parseInt(sstring);
            else if (currentStack.endsWith("/ApplicationData/Complete"))
            {
                // Example: CompletePercent 40 with Complete 0 stays 40, CompletePercent 100 with
                // Complete 0 falls to 0, and Complete 1 forces 100.
                mTask.IsComplete = sstring.equals("1");
                if (mTask.IsComplete) mTask.CompletePercent = 100; else
                    if (mTask.CompletePercent >= 100) mTask.CompletePercent = 0;
            }
            else if (currentStack.endsWith("/ApplicationData/StartDate"))
                mTask.StartDate = ExchangeDateFormats.parseDateOnly(sstring);
            else if (currentStack.endsWith("/ApplicationData/UTCStartDate"))
                mTask.StartDate = ExchangeDateFormats.parseDate(sstring);
            else if (currentStack.endsWith("/ApplicationData/UTCDueDate"))
                mTask.DueDate = ExchangeDateFormats.parseDate(sstring);
            else if (currentStack.endsWith("/ApplicationData/DueDate"))
                mTask.DueDate = ExchangeDateFormats.parseDateOnly(sstring);
            else if (currentStack.endsWith("/ApplicationData/DateCompleted"))
                mTask.CompletedDate = ExchangeDateFormats.parseDate(sstring);
            else if (currentStack.endsWith("/ApplicationData/ReminderTime"))
            {
                // ReminderStatus becomes 2 when the time parsed to nothing, 12 when it is already
                // before now, and 1 when it is still ahead.
                mTask.ReminderAt = ExchangeDateFormats.parseDate(sstring);
                if (StoopidHelpers.isNullOrEmpty(mTask.ReminderAt))
                        mTask.ReminderStatus =2;
                else if (mTask.ReminderAt.getTime() < Calendar.getInstance().getTimeInMillis())
                         mTask.ReminderStatus =12;
                else mTask.ReminderStatus =1;
            }
        }
    }

    /**
     * Several event fields depend on element order, as noted at each branch. The Exception
     * branches write to mException instead of mEvent.
     */
    private void processEventField(String currentStack, String sstring)
    {
    	if (mEvent != null)
    	{
    		if (currentStack.endsWith("/ServerId"))
    		{
                mEvent.EventID = sstring;
                // A new server ID starts the event as non-recurring; a later Recurrence_Type
                // switches that back on.
                mEvent.IsRecurrence =false;
                mEvent.RecType = 0; //assume no rec pattern
            }
    		else if ((currentStack.endsWith("/Change/Status"))||
            		(currentStack.endsWith("/Add/Status")))
            	if (!sstring.equals("1"))
            	{
            		//invalid status code.. reset event.
            		CallLogger.Log("Invalid status, abandoning event:" + currentStack + "=" + sstring);
            		// Later elements of this item are then ignored and nothing is saved for it at
            		// the end tag.
            		this.mEvent = null;
            	}
            	else ;//status was 1 (success), do nothing.

    		else if (currentStack.endsWith("/ApplicationData/TimeZone"))
            {
                try
                {
                    // When the item carries a TimeZone, the attendee, organizer, text and reminder
                    // fields are reset first. For a Change this drops the values loaded from the
                    // database, so these fields end up holding only what the rest of the item
                    // sends.
                    clearEventFields();

                    // Decodes the Base64 zone data. Any failure is swallowed and leaves the zone
                    // fields unchanged, but the fields cleared above stay cleared.
                    TimeZoneInfo tzi = TimeZoneInfo.fromBase64String(sstring);

                    CallLogger.Log("TimeZone Info " +  tzi.Bias);

                    // The meeting zone takes the name of whichever period has zero extra bias. If
                    // both are zero, the daylight name wins because it is set second.
                    if (tzi.StandardBias == 0)
                        mEvent.MeetingTimezoneName = tzi.StandardName;
                    if (tzi.DaylightBias == 0)
                        mEvent.MeetingTimezoneName = tzi.DaylightName;

                    mEvent.TZBias = tzi.Bias;
                    mEvent.TZBiasDST = tzi.DaylightBias;
                    mEvent.TZBiasStd = tzi.StandardBias;
                    mEvent.TZDSTStart = tzi.DaylightDate;
                    mEvent.TZStdStart = tzi.StandardDate;
                }
                catch (Exception ex)
                {

                }
            }

            else if (currentStack.endsWith("/ApplicationData/StartTime"))
            {
                // Relies on TimeZone having been handled earlier: the zone is rebuilt from the
                // stored TZ fields, and its effective bias at the start time picks between the
                // standard and daylight names.
                mEvent.StartDateTime = ExchangeDateFormats.parseDate(sstring);

                Calendar cal = Calendar.getInstance();
                cal.setTime(mEvent.StartDateTime);
                TimeZoneInfo tzi = new TimeZoneInfo( mEvent.TZBias, mEvent.TZStdStart, mEvent.TZDSTStart,
                            mEvent.TZBiasStd, mEvent.TZBiasDST);


                int bias = tzi.getRealBias(cal);
                // Example: base 300, standard bias 0 and daylight bias -60 give stdbias 300 and
                // daybias 240. When getRealBias returns 240, the daylight branch is taken; a bias
                // matching neither leaves the name as it was.
                int stdbias = mEvent.TZBias + mEvent.TZBiasStd;
                int daybias = mEvent.TZBias + mEvent.TZBiasDST;
                if (bias == stdbias) mEvent.MeetingTimezoneName = tzi.StandardName;
                else if (bias == daybias) mEvent.MeetingTimezoneName = tzi.DaylightName;

                mEvent.IsUTC=true;
            }
            else if (currentStack.endsWith("/ApplicationData/Sensitivity"))
            {
                // Non-numeric text is ignored and the previous value is kept; BusyStatus below
                // works the same way.
                try
                {
                    mEvent.Privacy = Integer.parseInt(sstring);
                }
                catch(Exception ex) { }
            }
            else if (currentStack.endsWith("/ApplicationData/BusyStatus"))
            {
                try
                {
                    mEvent.FBStatus = Integer.parseInt(sstring);
                }
                catch(Exception ex) { }
            }
            else if (currentStack.endsWith("/ApplicationData/EndTime"))
            {
                mEvent.EndDateTime = ExchangeDateFormats.parseDate(sstring);
            }
            else if (currentStack.endsWith("/ApplicationData/Subject"))
            {
                mEvent.Subject = sstring;
            }
            else if (currentStack.endsWith("Attendees/Attendee/Attendee_Email"))
            {
                mCurrentAttendee = "<" + sstring + ">";
            }
            else if (currentStack.endsWith("Attendees/Attendee/Attendee_Name"))
            {
                mCurrentAttendee = sstring + mCurrentAttendee;
            }
            else if (currentStack.endsWith("Attendees/Attendee/Attendee_Type"))
            {
                if (sstring.equals("1"))
                {
                    if (StoopidHelpers.isNullOrEmpty(mEvent.Attendees))
                        mEvent.Attendees= mCurrentAttendee;
                    else mEvent.Attendees += ";" + mCurrentAttendee;
                }
                else if (sstring.equals("2"))
                {
                    //optional
                    if (StoopidHelpers.isNullOrEmpty(mEvent.Optionals))
                        mEvent.Optionals = mCurrentAttendee;
                    else mEvent.Optionals += ";" + mCurrentAttendee;
                }
                else
                {
                    //resouce.
                    if (StoopidHelpers.isNullOrEmpty(mEvent.Resources))
                        mEvent.Resources = mCurrentAttendee;
                    else mEvent.Resources += ";" + mCurrentAttendee;
                }
                // Marks the attendee as filed so that the Attendee end tag in processEndTag does
                // not add it again.
                mCurrentAttendee = "";

            }
            else if (currentStack.endsWith("/UID"))
            {
                // The UID is kept in EventChangeKey.
                mEvent.EventChangeKey = sstring;
            }
            else if (currentStack.endsWith("/Organizer_Name"))
            {
                mEvent.Organizers = "\"" + sstring + "\"";
            }
            else if (currentStack.endsWith("/Organizer_Email"))
            {
                String olds = mEvent.Organizers;
                if (olds == null) olds = "";
                mEvent.Organizers = olds + "<" + sstring  + ">";
            }
            else if (currentStack.endsWith("/ApplicationData/Location"))
            {
                mEvent.Location = sstring;
            }
            else if (currentStack.endsWith("/Body"))
            {
                mEvent.Body = sstring.replace("\r", "");
            }
            else if (currentStack.endsWith("/Body/Data"))
            {
                mEvent.Body = sstring.replace("\r", "");
            }
            else if (currentStack.endsWith("/ApplicationData/AllDayEvent"))
            {
                mEvent.IsAllDay = sstring.equals("1");
            }          
            else if ((currentStack.endsWith("/Reminder_MinsBefore"))&&(!currentStack.endsWith("/Exception/Reminder_MinsBefore")))
            {
                try
                {
                    // Needs StartTime before Reminder_MinsBefore; e.g. 15 minutes sets ReminderAt
                    // 900000 ms before the start. A missing start time or a non-numeric value ends
                    // in the catch and leaves the reminder as it was.
                    int nMins = Integer.parseInt(sstring);
                    mEvent.ReminderAt = new Date(mEvent.StartDateTime.getTime() - (nMins * 60 * 1000));
                    mEvent.ReminderType = 1; //time based
                    mEvent.ReminderStatus = 1; //active
                }
                catch (Exception ex) { }
            }
            else if (currentStack.endsWith("/Recurrence/Recurrence_Type"))
            {
                mEvent.RecType = Integer.parseInt(sstring);
                mEvent.IsRecurrence = true;
            }
            else if (currentStack.endsWith("/Recurrence/Recurrence_Interval"))
            {
                mEvent.RecInterval = Integer.parseInt(sstring);
            }
            else if (currentStack.endsWith("/Recurrence/Recurrence_Occurrences"))
            {
                // Occurrences and Until exclude each other; whichever arrives last clears the
                // other.
                mEvent.RecUntil = null;
                mEvent.RecOccurrences = Integer.parseInt(sstring);
            }
            else if (currentStack.endsWith("/Recurrence/Recurrence_Until"))
            {
                mEvent.RecUntil = ExchangeDateFormats.parseDate(sstring);
                mEvent.RecOccurrences =0;
            }
            else if (currentStack.endsWith("/Recurrence/Recurrence_DayOfWeek"))
            {
                mEvent.RecDayOfWeek = Integer.parseInt(sstring);
            }
            else if (currentStack.endsWith("/Recurrence/Recurrence_DayOfMonth"))
            {
                mEvent.RecDayOfMonth = Integer.parseInt(sstring);
            }
            else if (currentStack.endsWith("/Recurrence/Recurrence_WeekOfMonth"))
            {
                mEvent.RecWeekOfMonth = Integer.parseInt(sstring);
            }
            else if (currentStack.endsWith("/Recurrence/Recurrence_MonthOfYear"))
            {
                mEvent.RecMonthOfYear = Integer.parseInt(sstring);
            }
            else if ((currentStack.endsWith("/MeetingStatus"))&&(!currentStack.endsWith("/Exception/MeetingStatus")))
            {
                // Exception-level MeetingStatus and Reminder_MinsBefore are excluded from the
                // event branches so that they reach the mException branches below.
                mEvent.MeetingStatus = sstring;
            }
            else if (currentStack.endsWith("/Exception/StartTime"))
            {
                // Most exception elements create mException on first use, so whichever of them
                // comes first starts the exception.
                if (mException == null)
                    mException = new Event();
                mException.StartDateTime = ExchangeDateFormats.parseDate(sstring);
            }
            else if (currentStack.endsWith("/Exception/Location"))
            {
                if (mException == null)
                    mException = new Event();
                mException.Location = sstring;
            }
            else if (currentStack.endsWith("/Exception/EndTime"))
            {
                if (mException == null)
                    mException = new Event();
                mException.EndDateTime = ExchangeDateFormats.parseDate(sstring);
            }
            else if (currentStack.endsWith("/Exception/Exception_StartTime"))
            {
                if (mException == null)
                    mException = new Event();
                // Exception_StartTime is kept in the exception's RecUntil field, not in its start
                // time.
                mException.RecUntil = ExchangeDateFormats.parseDate(sstring);
            }
            else if (currentStack.endsWith("/Exception/Sensitivity"))
            {
                try
                {
                    mException.Privacy = Integer.parseInt(sstring);
                }
                catch(Exception ex) { }
            }
            else if (currentStack.endsWith("/Exception/BusyStatus"))
            {
                try
                {
                    mException.FBStatus = Integer.parseInt(sstring);
                }
                catch(Exception ex) { }
            }
            else if (currentStack.endsWith("/Exception/AllDayEvent"))
            {
                if (mException == null)
                    mException = new Event();
                mException.IsAllDay = sstring.equals("1");
            }
            else if (currentStack.endsWith("/Exception/Deleted"))
            {
                if (mException == null)
                    mException = new Event();
                // Deleted "1" gives operation 3, the same value as OP_DEL, and anything else gives
                // 1, the same value as OP_ADD; Is_Deleted below is handled identically.
                mException.Operation = sstring.equals("1") ? 3 : 1;
            }
            else if (currentStack.endsWith("/Exception/Is_Deleted"))
            {
                if (mException == null)
                    mException = new Event();
                mException.Operation = sstring.equals("1") ? 3 : 1;
            }
            else if (currentStack.endsWith("/Exception/Reminder_MinsBefore"))
            {
                if (mException == null)
                    mException = new Event();
                try
                    {
                        int nMins = Integer.parseInt(sstring);
                        // Needs the exception's StartTime first; otherwise the catch leaves its
                        // reminder unset.
                        mException.ReminderAt = new Date(mException.StartDateTime.getTime() - (nMins * 60 * 1000));
                        mException.ReminderType = 1; //time based
                        mException.ReminderStatus = 1; //active
                    }
                    catch (Exception ex) { }
            }
            else if (currentStack.endsWith("/Exception/MeetingStatus"))
            {
                if (mException == null)
                    mException = new Event();
                mException.MeetingStatus = sstring;
            }
    	}
    }

    /**
     * Email fields go through Addressee.tryExtractEmail, and address parts are buffered in the
     * three AddressFields until the item is committed.
     */
    private void processContactField(String currentStack, String sstring)
    {
        //contact processing
    	if (mContact != null)
    	{
    		if (currentStack.endsWith("/ServerId"))
            {
                mContact.ContactID = sstring;
                // Clearing the buffers means only address parts sent with this item are written at
                // commit, so a Change without address parts keeps the stored addresses.
                BusinessAddress = null; //clear
                HomeAddress = null;
                OtherAddress = null;
            }
    		else if ((currentStack.endsWith("/Change/Status"))||
                       (currentStack.endsWith("/Add/Status")))
    		{
            	// Any status other than "1" drops the contact, so nothing is saved at its end tag.
            	if (!sstring.equals("1"))
            	{
            		//invalid status code.. reset contact.
                    CallLogger.Log("Invalid status, abandoning contact:" + currentStack + "=" + sstring);
                    mContact = null;
            	}
    		}       		
    		else	if (currentStack.endsWith("/Email1Address"))
            	{
                    mContact.Email1 = Addressee.tryExtractEmail(sstring);
                }
                else if (currentStack.endsWith("/Email2Address"))
                {
                    mContact.Email2 = Addressee.tryExtractEmail(sstring);
                }
                else if (currentStack.endsWith("/Email3Address"))
                {
                    mContact.Email3 = Addressee.tryExtractEmail(sstring);
                }
                else if (currentStack.endsWith("/FirstName"))
                    mContact.FirstName = sstring;
                else if (currentStack.endsWith("/LastName"))
                    mContact.LastName=sstring;
                else if (currentStack.endsWith("/Picture"))
                    mContact.Photo = extractPhoto(sstring);
                else if (currentStack.endsWith("/MiddleName"))
                    mContact.MI = sstring;
                else if (currentStack.endsWith("/FileAs"))
                    mContact.FullName=sstring;
                else if (currentStack.endsWith("/BusinessAddressCountry"))
                    getBizAddress().Country= sstring;
                else if (currentStack.endsWith("/BusinessAddressCity"))
                    getBizAddress().City = sstring;
                else if (currentStack.endsWith("/BusinessAddressState"))
                    getBizAddress().State = sstring;
                else if (currentStack.endsWith("/BusinessAddressStreet"))
                    getBizAddress().Street= sstring;
                else if (currentStack.endsWith("/BusinessAddressPostalCode"))
                    getBizAddress().PostalCode= sstring;
                else if (currentStack.endsWith("/HomeAddressCountry"))
                    getHomeAddress().Country= sstring;
                else if (currentStack.endsWith("/HomeAddressCity"))
                    getHomeAddress().City= sstring;
                else if (currentStack.endsWith("/HomeAddressState"))
                    getHomeAddress().State= sstring;
                else if (currentStack.endsWith("/HomeAddressStreet"))
                    getHomeAddress().Street= sstring;
                else if (currentStack.endsWith("/HomeAddressPostalCode"))
                    getHomeAddress().PostalCode= sstring;
                else if (currentStack.endsWith("/OtherAddressCountry"))
                    getOtherAddress().Country= sstring;
                else if (currentStack.endsWith("/OtherAddressCity"))
                    getOtherAddress().City= sstring;
                else if (currentStack.endsWith("/OtherAddressState"))
                    getOtherAddress().State= sstring;
                else if (currentStack.endsWith("/OtherAddressStreet"))
                    getOtherAddress().Street= sstring;
                else if (currentStack.endsWith("/OtherAddressPostalCode"))
                    getOtherAddress().PostalCode= sstring;
                else if (currentStack.endsWith("/HomeTelephoneNumber"))
                    mContact.HPhone = sstring;
                else if (currentStack.endsWith("/MobileTelephoneNumber"))
                    mContact.MPhone=sstring;
                else if (currentStack.endsWith("/AssistantTelephoneNumber"))
                    mContact.AssistPhone = sstring;
                else if (currentStack.endsWith("/BusinessTelephoneNumber"))
                    mContact.WPhone = sstring;
                else if (currentStack.endsWith("/HomeFaxNumber"))
                    mContact.HFax= sstring;
                else if (currentStack.endsWith("/BusinessFaxNumber"))
                    mContact.WFax =sstring;
                else if (currentStack.endsWith("/Body"))
                    mContact.Note = sstring.replace("\r","");
                else if (currentStack.endsWith("/Body/Data"))
                    mContact.Note = sstring.replace("\r","");
                else if (currentStack.endsWith("/CompanyName"))
                    mContact.Organization = sstring;
                else if (currentStack.endsWith("/JobTitle"))
                    mContact.Title=sstring;
            }
    	

	}

    /**
     * Decodes a Base64 picture. A decoding failure returns null, which sets the contact's photo to
     * null.
     */
    private byte[] extractPhoto(String sstring) {
        byte[] bs = null;
        try
        {
            bs = jcifs.util.Base64.decode(sstring);
        }
        catch(Exception ex)
        {
        }
        return bs;
    }

    /**
     * Each getter recreates its buffer after the ServerId branch nulled it, so the first address
     * part of an item brings that address back to life.
     */
    private AddressFields getOtherAddress()
    {
        if (OtherAddress == null) OtherAddress = new AddressFields();
        return OtherAddress;
    }
    private AddressFields getHomeAddress()
    {
        if (HomeAddress == null) HomeAddress = new AddressFields();
        return HomeAddress;
    }
    private AddressFields getBizAddress()
    {
        if (BusinessAddress == null) BusinessAddress = new AddressFields();
        return BusinessAddress;
    }

	@SuppressWarnings("deprecation")
	private void processMailField(String currentStack, String sstring) 
	{
		// Endings are tested in order, so any element whose path ends in /To, /From, /Subject or
		// similar is taken wherever it sits in the item.
		if (mMessage != null)
		{
			if (currentStack.endsWith("/ServerId"))
            	mMessage.MessageID = sstring;
            	
			else if (currentStack.endsWith("/To"))
            	mMessage.StrTo = Addressee.canonicalizeAddressList(sstring);
            else if (currentStack.endsWith("/CC"))
            	mMessage.StrCC = Addressee.canonicalizeAddressList(sstring);
            else if (currentStack.endsWith("/From"))
            	mMessage.StrFrom = Addressee.canonicalizeAddressList(sstring);
            else if (currentStack.endsWith("/Importance"))
			{
				try
				{ mMessage.Importance = Integer.parseInt(sstring); }
				catch(Exception ex) { } //could not parse so ignore
			}
			else if (currentStack.endsWith("/Subject"))
            	mMessage.Subject = sstring;
			else if (currentStack.endsWith("/ThreadTopic"))
            	mMessage.ConversationID = sstring;
			else if (currentStack.endsWith("/DateReceived"))            		
            	mMessage.ReceivedOn = ExchangeDateFormats.parseDate(sstring);
			else if (currentStack.endsWith("/Read"))            		
            	mMessage.IsSeen = (sstring.equals("1"));
			else if (currentStack.endsWith("/Body"))
            	mMessage.Body = sstring;
            else if (currentStack.endsWith("/Body/Type"))
            {
            	//1=plain text,2=HTML, 3=RTF, 4=MIME.
            	if (sstring.equals("2")) mMessage.BodyFormat = "HTML"; 
            	else mMessage.BodyFormat = "Text";
            }
            else if (currentStack.endsWith("/Body/Data"))
            	mMessage.Body = sstring;
            else if (currentStack.endsWith("/MIMEData"))
            {
            	// Keeps the raw MIME text. At commit it replaces the Body, and its attachments are
            	// saved to the stored message.
            	mLastMime = new MIMEReader(sstring);
            }
            else if (currentStack.endsWith("/MeetingRequest/GlobalObjId"))
            {
            	// The Base64 meeting object ID is stored as uppercase hex via makeHex.
            	byte[] buffid = jcifs.util.Base64.decode(sstring);
                mMessage.MeetingID = makeHex(buffid);
            }
            else if (currentStack.endsWith("/MeetingRequest/StartTime"))
            {
            	mMessage.MeetingStart = ExchangeDateFormats.parseDate(sstring);
            }
            else if (currentStack.endsWith("/MeetingRequest/EndTime"))
            {
            	mMessage.MeetingEnd = ExchangeDateFormats.parseDate(sstring);
            } 
            else if (currentStack.endsWith("/MessageClass"))
            {
            	// Meeting requests give type 3, every response class gives 1, and any other class
            	// gives 0. The declined, tentative and accepted responses also set MeetingStatus
            	// to CONFIRMED and AttendeeStatus to 1, 2 and 0.
            	if (sstring.equals("IPM.Schedule.Meeting.Request"))
            		mMessage.MessageType = 3;
            	else if (sstring.equals("IPM.Schedule.Meeting.Response"))
            		mMessage.MessageType = 1;
            	else if (sstring.equals("IPM.Schedule.Meeting.Resp.Neg"))
            	{
            		mMessage.MessageType = 1;
                    mMessage.MeetingStatus = "CONFIRMED";
                    mMessage.AttendeeStatus=1; //decline
            	}
            	else if (sstring.equals("IPM.Schedule.Meeting.Resp.Tent"))
            	{
            		mMessage.MessageType = 1;
                    mMessage.MeetingStatus = "CONFIRMED";
                    mMessage.AttendeeStatus=2; //tentative
            	}
            	else if (sstring.equals("IPM.Schedule.Meeting.Resp.Pos"))
            	{
            		mMessage.MessageType = 1;
                    mMessage.MeetingStatus = "CONFIRMED";
                    mMessage.AttendeeStatus=0; //accept
            	}
            	else mMessage.MessageType = 0;
            }
            
            else if (currentStack.endsWith("/Attachments/Attachment/DisplayName"))
            {
            	// Attachment elements create the pending attachment on first use. AttName and
            	// FileReference both fill the ID, and whichever comes later wins.
            	if (mCurrentAttachment == null)
            		mCurrentAttachment = new AttachmentInfo();
            	mCurrentAttachment.AttachmentName = sstring;            	
            }
            else if (currentStack.endsWith("/Attachments/Attachment/AttName"))
            {
            	if (mCurrentAttachment == null)
            		mCurrentAttachment = new AttachmentInfo();
            	mCurrentAttachment.AttachmentID = sstring;            	
            }
            else if (currentStack.endsWith("/Attachments/Attachment/FileReference"))
            {
            	if (mCurrentAttachment == null)
            		mCurrentAttachment = new AttachmentInfo();
            	mCurrentAttachment.AttachmentID = sstring;            	
            }  
			
		}
	}

	/**
	 * Writes two hex digits per byte in upper case; null or empty input gives null.
	 */
	private String makeHex(byte[] buffid) {
		if ((buffid == null)||(buffid.length == 0))
			return null;
		StringBuffer sb = new StringBuffer();
		for (int i=0;i<buffid.length;i++)
		{
			byte b = buffid[i];
			int ib = (int)b;
			// Maps a negative byte to its unsigned value: -1 becomes 255 and yields FF, while 10
			// yields "a", which is padded to 0A below.
			if (b < 0) ib = b + 128 + 128;
			String s = Integer.toHexString(ib);
			sb.append(s.length() < 2 ? "0" : "");
			sb.append(s);
		}
		return sb.toString().toUpperCase();
	}

	
	/**
	 * Starts a new item for an Add, or for a Change with no stored record, after clearing the MIME
	 * and attachment state of the previous item. If the class is still unknown after the folder
	 * lookup, no object is created and mObjectType keeps its value.
	 */
	private void setClass()
	{
        mLastMime =null;
        mCurrentAttachment = null;
        if ((sCurrentClass == null)&&(sCurrentCollectionID != null))
            //this has the collection id, lets match to get class
            {
                inferClassFromCollectionID();
            }

		if (sCurrentClass != null )
        {
            if ((sCurrentClass.equalsIgnoreCase(CLASS_EMAIL)))
                    {
                            mObjectType = 2;
                            mMessage = new MailMessage();
                            mMessage.BodyFormat = "Text";
                    }
            else if (sCurrentClass.equalsIgnoreCase(CLASS_CONTACT))
            {
                mObjectType = 1;
                mContact = new Contact();
            }
            else if (sCurrentClass.equalsIgnoreCase(CLASS_CALENDAR))
            {
                mObjectType = 4;
                mEvent = new Event();
                // Calendar and task items drop any exception data left from a previous event.
                mExceptionData=null;
                mException = null;
            }
            else if (sCurrentClass.equalsIgnoreCase(CLASS_TASK))
            {
                mObjectType = 9;
                mTask = new Task();
                mExceptionData=null;
                mException = null;
            }
        }
	}

    /**
     * Takes the matching folder's type string as the class. The loop does not stop at the first
     * match, so with duplicate IDs the last folder wins, and the class then persists until a Class
     * element replaces it.
     */
    private void inferClassFromCollectionID()
    {
        if ((mFolders == null)||(sCurrentCollectionID == null))
        {
            return;
        }
        for (int i=0;i<mFolders.size();i++)
        {
            Folder fld = mFolders.get(i);
            if (sCurrentCollectionID.equals(fld.ASFolderID))
            {
                sCurrentClass = fld.getASFolderTypeString();
            }
        }
    }

    /**
     * Starts a Change by loading the stored record for the server ID, so unsent fields keep their
     * values, and falls back to a fresh object through setClass() when none is found. If the class
     * is unknown or a lookup throws, the item object stays as it was.
     */
    private void setClass(String sstring)
    {
        SQLiteDatabase db = mServiceProvider.getDatabase();
        try
        {

            	if ((sCurrentClass == null)&&(sCurrentCollectionID != null))
                {
                    inferClassFromCollectionID();
                }            

	            if (sCurrentClass.equalsIgnoreCase(CLASS_EMAIL))
	            {
	                mObjectType = 2;
	                mMessage = MailMessage.getMessageForMessageID(db, sstring);
	                if (mMessage == null)
	                    	setClass();
	            }
	            else if (sCurrentClass.equalsIgnoreCase(CLASS_CONTACT))
	            {
	                mObjectType = 1;
	                mContact = Contact.getContactForID(db, sstring);
	                if (mContact == null)
	                	setClass();	
	            }
	            else if (sCurrentClass.equalsIgnoreCase(CLASS_CALENDAR))
	            {
	                mObjectType = 4;
	                mEvent = Event.getEventForID(db, sstring);
	                if (mEvent == null)
	                	setClass();
	                else CallLogger.Log( "Found event :" + mEvent.Subject);
	            }
	            else if (sCurrentClass.equalsIgnoreCase(CLASS_TASK))
	            {
	                mObjectType = 9;
	                mTask = Task.getTaskForTaskID(db, sstring);
	                if (mTask == null)
	                	setClass();
                }

        }
        catch(Exception ex)
            { }
    }


    /**
     * Resets the event fields that the rest of the item refills, so values loaded for a Change do
     * not mix with the new ones. Reminder type and status go to 2 until a Reminder_MinsBefore sets
     * both to 1.
     */
    private void clearEventFields()
    {
        if (mEvent != null)
        {
		    mEvent.Organizers="";
		    mEvent.Attendees="";
		    mEvent.Optionals = "";
		    mEvent.RecDayOfMonth = 0;
		    mEvent.RecDayOfWeek = 0;
		    mEvent.Location = null;
		    mEvent.Body = null;
		    mEvent.Subject = null;
		    mEvent.ReminderAt = null;
		    mEvent.ReminderType=2;
		    mEvent.ReminderStatus = 2;
	    }
    }

    //escapes single quotes for use inside a quoted SQL literal
    private static String sqlEscape(String value)
    {
        // Doubles each single quote, so O'Neil becomes O''Neil and the ID stays inside the quoted
        // literal that deleteObject builds; null stays null.
        return (value == null) ? null : value.replace("'", "''");
    }

	/**
	 * Deletes the stored item with this server ID for the current class and asks the matching view
	 * to refresh. Exceptions are swallowed without logging, so a failed delete goes unreported.
	 */
	private void deleteObject(String sstring) 
	{
		SQLiteDatabase db = mServiceProvider.getDatabase();
		try
        {
            String error = "";
            if (sCurrentClass.equalsIgnoreCase(CLASS_EMAIL))
            {
                mObjectType = 2;
                MailMessage msg = new MailMessage();
                // The deleted mail is also taken off the new-mail notification queue.
                msg.deleteWhere(db, "MessageID='" + sqlEscape(sstring) + "'",error);
                RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.EmailList);
				mServiceProvider.unRegisterNewMail(sstring);
            }
            else if (sCurrentClass.equalsIgnoreCase(CLASS_CONTACT))
            {
                mObjectType = 1;
                Contact cnt = new Contact();
                // Reads the contact before deleting it, so the copy passed to deletePhoneContact
                // still holds its data.
                Contact oldCnt= Contact.getContactForID(db, sstring);
                cnt.deleteWhere(db, "ContactID='" + sqlEscape(sstring) + "'",error);
                RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.ContactsList);
                mServiceProvider.deletePhoneContact(oldCnt);
            }
            else if (sCurrentClass.equalsIgnoreCase(CLASS_CALENDAR))
            {
                mObjectType = 4;
                Event evt = new Event();
                mExceptionData=null;
                mException=null;
                evt.deleteWhere(db, "EventID='" + sqlEscape(sstring) + "'",error);
                // Also deletes the rows linked to this event through RecurrenceParent.
                evt.deleteWhere(db, "RecurrenceParent='"+ sqlEscape(sstring) + "'",error);
                RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.Calendar);
            }
            else if (sCurrentClass.equalsIgnoreCase(CLASS_TASK))
            {
                mObjectType = 9;
                Task tsk = new Task();
                mExceptionData=null;
                mException=null;
                tsk.deleteWhere(db, "TaskID='" + sqlEscape(sstring) + "'",error);
                RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.Tasks);
            }
		}
		catch(Exception ex)
		{ }


	}

	/**
	 * Runs on each closing element and completes whatever that element finished: a pending
	 * attendee, an attachment, an exception, or a whole Add or Change item. Nothing happens unless
	 * saving is on and the service provider is set.
	 */
	protected void processEndTag(String currentStack)
	{
		if (bSaveResponses)
		{
			if (mServiceProvider != null)
			{
                // Files an attendee that no Attendee_Type element handled as a required attendee.
                // After Attendee_Type the field holds the literal empty string, which this
                // identity comparison treats as already filed.
                if ((currentStack.endsWith("Attendee"))&&(mCurrentAttendee != ""))
                {
                    if (StoopidHelpers.isNullOrEmpty(mEvent.Attendees))
                        mEvent.Attendees= mCurrentAttendee;
                    else mEvent.Attendees += ";" + mCurrentAttendee;
                    mCurrentAttendee = "";
                }
                if ((currentStack.endsWith("/Attachment"))&&(mCurrentAttachment != null)&&(mMessage != null))
                {
                    // Entries are joined with newlines, each as ID, tab, name; e.g. two
                    // attachments give a1\tx.pdf\nb2\ty.doc with AttachmentCount 2.
                    if ((mMessage.AttachmentList != null)&&(mMessage.AttachmentList.length() > 0))
                        mMessage.AttachmentList += "\n";
                    if (mMessage.AttachmentList == null)
                        mMessage.AttachmentList = "";
                    mMessage.AttachmentList += mCurrentAttachment.AttachmentID + "\t" + mCurrentAttachment.AttachmentName;
                    mMessage.AttachmentCount++;
                    mCurrentAttachment = null;
                }
                if ((currentStack.endsWith("/Exception"))&&(mException != null))
                {
                    //add into events list
                    if (mExceptionData == null)
                        mExceptionData = new ArrayList<Event>();
                    // An exception is marked all-day when its start and end fall on different
                    // weekdays and both sit exactly at the morning time that getMorningTime
                    // returns. getDay compares the day of the week, not the full date.
                    if ((mException.EndDateTime != null)&&(mException.StartDateTime != null)&& (mException.StartDateTime.getDay() != mException.EndDateTime.getDay()))
                    	//set is all day exception/explicitly  if start/end date falls on different dates.
                    	if ((mException.StartDateTime.getTime() == StoopidHelpers.getMorningTime(mException.StartDateTime.getTime()))&&
                       			(mException.EndDateTime.getTime() == StoopidHelpers.getMorningTime(mException.EndDateTime.getTime())))
                    		//and if both start and end are at morning time
                    		mException.IsAllDay = true; 
                    mExceptionData.add(mException);
                    mException = null;
                }

                // Add and Change elements commit here. The object type then returns to 0, so later
                // elements are not routed to the committed object.
                if ((currentStack.endsWith("/Add"))||(currentStack.endsWith("/Change")))
                {
                    switch (mObjectType)
                    {
                        case 1: //contact
                            if (mContact != null)
                            {
                                StatusBarUpdater.setStatus("Processed Contact", mContact.FullName);
                                // A client ID together with a server ID means the server accepted
                                // a locally created contact. The local row found by client ID
                                // takes the server ID and is saved with Direction 1 and Status 1
                                // instead of mContact, and the finally block clears the client ID
                                // even if the lookup fails.
                                if ((mClientID != null)&&(mContact.ContactID != null))
                                {
                                    SQLiteDatabase db =mServiceProvider.getDatabase();
			                        try
			                        {
				                        Contact cnt = Contact.getContactForID(db, mClientID);
				                        String error ="";
				                        if (cnt != null)
				                        {
					                        cnt.ContactID = mContact.ContactID;
					                        cnt.Direction = 1;
					                        cnt.Status = 1;
					                        cnt.save(db,error);
				                        }
			                        }
			                        catch(Exception ex) { }
			                        finally { mClientID = null; }                       										
                                }
                                else
                                {
                                    //save new data or saved edited data.
                                    if (BusinessAddress != null)
                                        mContact.WAddress = BusinessAddress.stringizeAddress();
                                    // Only addresses touched in this item are rewritten, each as
                                    // newline-separated text.
                                    if (HomeAddress != null)
                                        mContact.HAddress = HomeAddress.stringizeAddress();
                                    if (OtherAddress != null)
                                        mContact.OAddress = OtherAddress.stringizeAddress();

                                    mServiceProvider.SaveContact("Exchange Mail", mContact);
                                }
                            }
                            break;
                        case 2: //email
                            if (mMessage != null)
                            {
                                
                                // The collection ID becomes the message's folder, so the
                                // collection has to be known before the item ends.
                                mMessage.FolderID = sCurrentCollectionID;
                                mMessage.AccountID ="Exchange Mail";
                                // MIME data overrides any Body element: the HTML part is tried
                                // first, then plain text, then the first part as plain text.
                                if (mLastMime != null)
                                {
                                    mMessage.BodyFormat = "HTML";
                                    mMessage.Body = mLastMime.getContentOfType("text/html");
                                    if (mMessage.Body == null)
                                    {
                                        mMessage.BodyFormat = "Text";
                                        mMessage.Body = mLastMime.getContentOfType("text/plain");
                                    }
                                    if (mMessage.Body == null)
                                    {
                                        mMessage.BodyFormat = "Text";
                                        mMessage.Body = mLastMime.getFirstPart();
                                    }
                                }

                                SQLiteDatabase db =mServiceProvider.getDatabase();

                                try
                                {
                                    
                                    // Folder types "3" and "4" suppress notification and set
                                    // IsDeleted on the saved message. If the folder lookup throws
                                    // or returns null, the catch ends the whole block and the
                                    // message is not saved.
                                    Folder fld =Folder.getFolderForFolderID(db, sCurrentCollectionID);
                                    boolean bNoNotify = false;
                                    if ((fld.ASFolderType.equals("4")) || (fld.ASFolderType.equals("3")))
                                    {
                                        //sent items, or drafts.. no status bar notify
                                        bNoNotify = true;
                                        mMessage.IsDeleted = true;
                                    }

                                    mServiceProvider.saveMessage(mMessage, "Exchange Mail");
									
									
                                    // Only unread mail from a Commands/Add counts as new; a Change
                                    // never raises the counter.
                                    if ((currentStack.endsWith("Commands/Add")) && (mMessage.IsSeen == false)&&(nNewMails != null)&&(!bNoNotify))
                                    {
                                        //if this is appended, increase new mail count

											nNewMails.Value = nNewMails.Value + 1;
											mServiceProvider.registerNewMail(mMessage.MessageID,mMessage.FolderID); //queue for notification
											
                                    }
                                    // Read mail and mail in suppressed folders are taken off the
                                    // notification queue, which also covers a Change that marks a
                                    // message read.
                                    if ((mMessage.IsSeen)||(bNoNotify))
                                        mServiceProvider.unRegisterNewMail(mMessage.MessageID);//remove from notif q.

                                    StatusBarUpdater.setStatus("Received mail", mMessage.Subject);
                                    //lastly, if this has attachments, save them.
                                    if (mLastMime != null)
                                    {
                                        // Reloads the saved message so its MIME attachments are
                                        // stored against the saved record, which is then saved
                                        // again with the attachment entries.
                                        mMessage = MailMessage.getMessageForMessageID(db, mMessage.MessageID); //retrieve msg
                                        if (mMessage != null)
                                        {
                                            mLastMime.saveAttachments(mMessage);
                                            //and update msg with attach entries.
                                            String error="";
                                            mMessage.save(db, error);
                                        }										
                                    }

                                }
                                catch(Exception ex)
                                {
                                }

                            }
                            break;
                        case 4: //events
                            if (mEvent != null)
                            {
							    StatusBarUpdater.setStatus("Processed Event", mEvent.Subject);
                                // Same relinking as for contacts, except that the client ID is
                                // also kept as the change key. When the event has attendees,
                                // enqueueRequest builds an invitation, which is added to
                                // newChanges after the lookup finishes.
                                if ((mClientID != null)&&(mEvent.EventID != null))
                                {
                                    MailMessage msg = null;
                                    SQLiteDatabase db =mServiceProvider.getDatabase();
                                    try
                                    {
                                        Event evt = Event.getEventForID(db, mClientID);
                                        String error ="";
                                        if (evt != null)
                                        {
                                            evt.EventID = mEvent.EventID;
                                            evt.EventChangeKey = mClientID;
                                            evt.Direction = 1;
                                            evt.Status = 1;
                                            evt.save(db,error);
                                            msg = enqueueRequest(evt, db);
                                        }
                                    }
                                    catch(Exception ex) { }
                                    finally { mClientID = null; }
                                    //new invitation, so queue for send
                                    if (msg != null)
                                        newChanges.add(msg); //heads off for sending
                                }
                                else
                                {
                                    CallLogger.Log("Going to save event:" + mEvent.Subject);
                                    //save new data or saved edited data.
                                    mServiceProvider.SaveEvent("Exchange Mail", mEvent,true,true,mExceptionData);
                                    readAndLogEvent(mEvent.EventID);
                                }
                            }
                            break;
                        case 9: //tasks
                            if (mTask != null)
                            {
							    StatusBarUpdater.setStatus("Processed Task:", mTask.Subject);
                                // Same relinking as for events, without an invitation.
                                if ((mClientID != null)&&(mTask.TaskID != null))
                                {
                                    SQLiteDatabase db =mServiceProvider.getDatabase();
                                    try
                                    {
                                        Task tsk = Task.getTaskForTaskID(db, mClientID);
                                        String error ="";
                                        if (tsk != null)
                                        {
                                            tsk.TaskID = mTask.TaskID;
                                            tsk.TaskChangeKey = mClientID;
                                            tsk.Direction = 1;
                                            tsk.Status = 1;
                                            tsk.save(db,error);
                                        }
                                    }
                                    catch(Exception ex) { }
                                       finally { mClientID = null; }                       										
                                }
                                else
                                {
                                    CallLogger.Log("Going to save task:" + mTask.Subject);
                                    //save new data or saved edited data.
                                    mServiceProvider.SaveTask(mTask);

                                }
                            }
                            break;
                    }
                    //reset to none.
                    mObjectType = 0;
                }
			}
		}
	}


    /**
     * Reloads the event by ID and writes it to the log. A missing event is logged, and a read
     * failure is ignored.
     */
    private void readAndLogEvent(String eventID)
    {
        CallLogger.Log("Reading back :" + eventID);
        SQLiteDatabase db =mServiceProvider.getDatabase();
        try
        {
            Event evt = Event.getEventForID(db, eventID);
            if (evt != null) evt.Log();
            else CallLogger.Log("Unable to find event :" + eventID);
        }
        catch(Exception ex) { }

    }

    /**
     * Linear search by folder ID. Returns the first match, or null when the ID or the list is null
     * or nothing matches.
     */
    private Folder getFolder(String collID)
    {
        if ((collID == null)||(mFolders == null)) return null;
        for (int i=0;i < mFolders.size();i++)
        {
            if (mFolders.get(i).ASFolderID.equals(collID))
                return  mFolders.get(i);
        }
        return null;
    }

    /**
     * Shared by every instance. deleteObject and setClass(String) read the database through it,
     * and processEndTag does nothing while it is null.
     */
    public static void setServiceProvider(BaseServiceProvider baseServiceProvider)
	{
		mServiceProvider = baseServiceProvider;
	}

    //queues an invitation mail with an iCalendar attachment for the event's attendees
    public static MailMessage enqueueRequest(Event evt, SQLiteDatabase db)
    {
    	// Returns null when the event has neither required nor optional attendees; otherwise it
    	// builds, saves and returns an outgoing invitation.
    	MailMessage msg = null;

		if (((evt.Attendees != null)&&(evt.Attendees.length() != 0))
            ||
            ((evt.Optionals != null)&&(evt.Optionals.length() != 0))
                )//if has attendees
		{
	        msg = new MailMessage();

			msg.AccountID = "Exchange Mail";  
	        msg.Direction = 2;
	        msg.Status = 2;

	        msg.AttachmentList = null;
	        msg.IsReplied =false;
	        msg.IsSeen = true;
	        // The message ID is the current time in milliseconds as text; it is used below to
	        // reload the saved row.
	        msg.MessageID =  "" + (Calendar.getInstance().getTime().getTime());
	        msg.ReceivedOn = Calendar.getInstance().getTime();
	        msg.RetryCount=0;
	        // Required attendees go to To and optional ones to CC. With no provider, the sender is
	        // empty.
	        msg.StrFrom = ((mServiceProvider != null) ? mServiceProvider.mAccountParams.EmailAddress : "");
            msg.StrTo = evt.Attendees;
	        msg.StrCC = evt.Optionals;
	        msg.Subject = evt.Subject;
	        msg.BodyFormat  = "Text";
	        msg.Body = evt.getInvitationBody();
	        msg.BodyAbstract = null;

	        // A non-empty account signature is appended after a blank line.
	        if ((mServiceProvider != null)&&(mServiceProvider.mAccountParams.MessageSignature != null)&&(mServiceProvider.mAccountParams.MessageSignature.length() >0))
                msg.Body = msg.Body + "\n\n" + mServiceProvider.mAccountParams.MessageSignature;
	        
	        msg.SendAction=1;

	        String error="";
	        // Saved once so it can be reloaded by MessageID and the attachment path can be built
	        // from the stored message.
	        msg.save(db, error);

	        //retrieve so that we have ID
	        msg = MailMessage.getMessageForMessageID(db, msg.MessageID);

	        //create an attachment that has the iCalendar 
	        String ical = evt.getiCal(mServiceProvider.mAccountParams.EmailAddress);
	        // The attachment entry is first set to an ID and a name. If the file below is written,
	        // the entry is replaced by the file path and the message is saved again; otherwise the
	        // saved row keeps what the first save stored, and the returned object holds the ID
	        // form.
	        msg.AttachmentCount =1;
	        msg.AttachmentList="ICS001\tTDinvite.vcs";
	        	//save to attachment.
	        	String pth = mServiceProvider.makeAttachmentPath(msg, "ICS001");
	        	try
	        	{
	    			File fl = new File(pth); 	
	    			//create path.
	    			File par = fl.getParentFile();
	    			// Creates the attachment directory before writing. The iCalendar text is
	    			// written as UTF-8, and the stream is closed even if the write throws.
	    			par.mkdirs();
	    				FileOutputStream fos = new FileOutputStream(pth);
	
	    				try
	    				{
	    					fos.write(ical.getBytes("UTF-8"));
	    				}
	    				finally
	    				{
	    					fos.close();
	    				}
			         msg.AttachmentCount =1;
			         msg.AttachmentList= pth;
	        	msg.save(db, error);
	        	
	        	}
	        	catch(Exception ex)
	        	{ }
    	}
    	return msg;
	}



    /**
     * Holds the five parts of one contact address; all of them start as empty strings.
     */
    public class AddressFields
		{
			public String Country = "";
			public String State = "";
			public String City = "";
			public String PostalCode = "";
			public String Street="";

			/**
			 * Writes street, city, state, postal code and country in that order, each followed by
			 * a newline and skipping null parts. Empty parts still add a line, so street 1 Main,
			 * city Oslo and the rest empty give 1 Main\nOslo\n\n\n.
			 */
			public String stringizeAddress()
			{
				StringBuilder sb =new StringBuilder();
				if (Street != null) sb.append(Street + "\n");
				if (City != null) sb.append(City + "\n");
				if (State != null) sb.append(State + "\n");
				if (PostalCode != null) sb.append(PostalCode + "\n");
				if (Country != null) sb.append(Country + "\n");
				return sb.toString();
			}

		}


}
