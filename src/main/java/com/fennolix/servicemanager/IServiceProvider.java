/*
 * Declares the contract for an account backend that synchronizes mail, contacts, calendar events
 * and tasks, sends, moves and deletes items, and handles out-of-office settings and attachments.
 * Many operations report failure in two ways: through a boolean or int result, and through a
 * caller-supplied StringBuilder that receives error text. Calls that report progress take a
 * StatusBarUpdater, and several take a SQLiteDatabase to write into. The supports and requires
 * methods are plain boolean queries that a caller can check before using the optional features.
 */
package com.fennolix.servicemanager;

import android.database.sqlite.SQLiteDatabase;
import android.os.PowerManager;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.OofSettings;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.data.appobjects.Task;
import com.fennolix.nitroid.StatusBarUpdater;

import java.util.ArrayList;
import java.util.Date;

public interface IServiceProvider 
{	
	/**
	 * Takes only the account parameters, while updateSyncParameters below takes the same
	 * parameters plus a sync key string.
	 */
	public boolean initializeConnection(AccountParameters accountParms);
	public boolean updateSyncParameters(AccountParameters accountParms, String syncKey);
	/**
	 * Shares its parameter list with initForProtocol: both take a SecurityConfig and put failure
	 * text into LastError.
	 */
	public boolean checkProtocol(AccountParameters accountParms, SecurityConfig secCfg,StringBuilder LastError);
	public boolean initializeForCall(StringBuilder LastError);
	
	/**
	 * Gives two numeric results: the int return value and whatever is left in the changes wrapper.
	 */
	public int fetchChanges(StatusBarUpdater updater, IntWrapper changes, StringBuilder LastError);
	
	public void remoteWipeData();
	
	public int provisionActiveSync(SecurityConfig sConfig);
	
	/**
	 * Receives a wake lock, the folder list to watch and two BoolWrapper flags named exiting and
	 * reconfigure; because the flags are objects rather than plain booleans, they can carry state
	 * into and out of the call.
	 */
	public boolean waitForChange(PowerManager.WakeLock wLock,BoolWrapper exiting,BoolWrapper reconfigure,ArrayList<Folder> folder,SecurityConfig secCfg);
	/**
	 * Results come back through the caller-owned lists messagesAdded, contactsAdded and
	 * idsDeleted, as well as through the int result, the downloadId wrapper and lastError; the
	 * canceled wrapper is passed in alongside them.
	 */
	public int synchronizeAll(StatusBarUpdater updater, ArrayList<Folder> folder,ArrayList<MailMessage> messagesAdded,ArrayList<Contact> contactsAdded, ArrayList<String> idsDeleted,AccountParameters accountParms,BoolWrapper canceled, IntWrapper downloadId, StringBuilder lastError)  ;
	public void releaseConnection();
	
	public int fetchAllContacts(StatusBarUpdater updater, AccountParameters accountParms, StringBuilder errorOut);
	public boolean clearAllContacts(String serverId);
	/**
	 * This overload takes a SQLiteDatabase; the one further down takes only the forceUpdate flag.
	 */
	public boolean refreshActiveSyncFolders(SQLiteDatabase db,
			boolean forceUpdate);
	/**
	 * The caller supplies the overlapped list, an output for Event objects, next to the bIsNew and
	 * bCancelIfConflict flags.
	 */
	public boolean SaveEvent(String folderId,Event eventIn,boolean bIsNew, boolean bCancelIfConflict,ArrayList<Event> overlapped);
	public void FullCalendarRefresh();
	public void updateInBoxID(SQLiteDatabase targetDB);
	public boolean SaveContact(String folderId, Contact contIn);
	public void refreshInboxFolders(SQLiteDatabase msgDB);
	public boolean getEmailHistory(StatusBarUpdater updater,int synchDays, StringBuilder lastError);
	public ArrayList<Contact> SearchAddresses(String SearchField, String term,StringBuilder errorOut);
	public boolean refreshActiveSyncFolders(boolean forceUpdate);
	/**
	 * Covers a range given by a start date and a day count, for example today and 7 for one week.
	 */
	public int refreshCalendar(StatusBarUpdater updater,Date today,int forhowmanydays,StringBuilder errorOut);
	public boolean clearEventsForDay(String EventName,Date dateOut,int AppSyncDays);
	public boolean setOOF(OofSettings oof, StringBuilder errorOut);
	public boolean getOOF(OofSettings oof,StringBuilder errorOut);
	
	public boolean requiresLicense();
	
	public void RefreshAppointmentAlarms();
	public void startSyncOnNotification(ArrayList<Folder> calendarChanges);
	public boolean requiresCalendarRefresh();

	public boolean respondCalendarMessage(StatusBarUpdater updater, AccountParameters acct,MailMessage inviteMessage,StringBuilder LastError);
	public boolean initForProtocol(AccountParameters accountParms, SecurityConfig secCfg, StringBuilder LastError);
	public boolean checkForActiveSync(StringBuilder version, StringBuilder strVersionDescription);
	/**
	 * Paired with saveDeleteChanges: both take the same account and boundsValue string, one with
	 * added mail, contacts and tasks, the other with deleted ids.
	 */
	public int saveCreateUpdateChanges(StatusBarUpdater updater, ArrayList<MailMessage> added, ArrayList<Contact> addedContacts,ArrayList<Task> addedTasks, AccountParameters acct,String boundsValue);	
	public int saveDeleteChanges(StatusBarUpdater updater, ArrayList<String> deleted, AccountParameters acct,String boundsValue);	
	public boolean SendMessage(StatusBarUpdater updater, AccountParameters acctp, MailMessage outMsg, StringBuilder LastError);
	public boolean saveMessage(MailMessage outMsg,String saveFolderID);
	public boolean updateContactPhoto(SQLiteDatabase targetDB,StatusBarUpdater updater, AccountParameters acctp, Contact cont, StringBuilder lastError);
	public boolean supportsInvites();

	/**
	 * The bRead flag selects which read state is set, so one method covers both directions.
	 */
	public boolean MarkItemRead(StatusBarUpdater updater, AccountParameters acct,String originalMessageID,String originalMessageChangeKey,StringBuilder errorOut,boolean bRead);
	/**
	 * The item is given by its id and change key; originalFolder is the folder it is moved from,
	 * folderID the one it is moved to.
	 */
	public boolean MoveItem(StatusBarUpdater updater, AccountParameters acct,String originalMessageID,String originalMessageChangeKey, String originalFolder, String folderID, StringBuilder errorOut);
	public boolean DeleteItem(StatusBarUpdater updater, AccountParameters acct,String ItemID,String ItemChangeKey,StringBuilder LastError);
	/**
	 * This single-string overload is separate from the full form, which also takes the updater,
	 * account, change key and error buffer.
	 */
	public boolean DeleteItem(String ItemID);
	
	public boolean supportsOOF();
	public boolean supportsTasks();
	/**
	 * Like CreateUpdateTask, CreateEvent, UpdateEvent and CreateUpdateContact below, takes a
	 * target database plus updater, account, the item and an error buffer.
	 */
	public boolean markTask(SQLiteDatabase db, StatusBarUpdater updater,
			AccountParameters acct, Task todo, boolean complete,
			StringBuilder LastError);

	public boolean searchesFields();

	public boolean CreateUpdateTask(SQLiteDatabase targetDB,StatusBarUpdater updater, AccountParameters acct, Task tsk,
			StringBuilder lastError);
	public boolean fetchAllTasks(StringBuilder ErrorOut);
	public boolean CreateEvent(SQLiteDatabase targetDB,StatusBarUpdater updater, AccountParameters acct, Event evt,
			StringBuilder lastError);
	public boolean UpdateEvent(SQLiteDatabase targetDB,StatusBarUpdater updater, AccountParameters acct, Event evt,
			StringBuilder lastError);
	public boolean CreateUpdateContact(SQLiteDatabase targetDB,StatusBarUpdater updater, AccountParameters acctp, Contact addedContact,
			StringBuilder lastError);
	public boolean supportsContactPhotos();

	/**
	 * All three attachment methods return a String, and downloadAttachmentToFile also takes the
	 * target file name.
	 */
	public String saveAttachment(MailMessage mailMessage,String AttachmentID,StringBuilder LastError);
	public String downloadAttachmentToFile(MailMessage mailMessage,String AttachmentID,String targetFileNameOut,StringBuilder LastError);
	public String makeAttachmentPath(MailMessage mailMessage,String strAttachmentName);
}
