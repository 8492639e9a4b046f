/*
 * Keeps one mailbox in step with the server over SOAP calls made through mProxy, and sends local
 * edits to mail, contacts, events, tasks and out-of-office settings back to it.
 * initializeConnection builds the binding and stores it in mProxy. synchronizeAll renews the pull
 * subscription when its id, watermark or expiry is unusable, then reads GetEvents pages from the
 * stored watermark and sorts each event into added/changed, deleted and brand-new item ids.
 * getAndSaveEmails and getChangedEmailsBatch fetch those ids, the extract methods turn them into
 * app objects, they are saved, and updateNewMailRegistration sets the new-mail alerts last. Writes
 * go the other way: create and update methods build a request inside mProxy, often from a
 * field-by-field diff against the stored row, and mostly read only the first response message. The
 * subscription id, watermark and expiry live on the AccountParameters object and are written back
 * to the database after each run.
 */
package com.fennolix.exchange;

import android.database.sqlite.SQLiteDatabase;
import com.fennolix.activesync.ActiveSyncServiceProvider121;
import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.data.appobjects.Task;
import com.fennolix.exchange.ExchangeServiceBinding.BaseNotificationEventType;
import com.fennolix.exchange.ExchangeServiceBinding.BaseObjectChangedEventType;
import com.fennolix.exchange.ExchangeServiceBinding.GetEventsResponseMessageType;
import com.fennolix.exchange.ExchangeServiceBinding.GetEventsResponseType;
import com.fennolix.exchange.ExchangeServiceBinding.GetEventsType;
import com.fennolix.exchange.ExchangeServiceBinding.ItemIdType;
import com.fennolix.exchange.ExchangeServiceBinding.ModifiedEventType;
import com.fennolix.exchange.ExchangeServiceBinding.MovedCopiedEventType;
import com.fennolix.exchange.ExchangeServiceBinding.NotificationType;
import com.fennolix.exchange.ExchangeServiceBinding.ResponseCodeType;
import com.fennolix.exchange.ExchangeServiceBinding.WSTypeBase;
import com.fennolix.helpers.language.LanguageHelpers;
import com.fennolix.nitroid.StatusBarUpdater;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.ConnectionUtils;
import com.fennolix.nitroid.helpers.UIHelpers;
import com.fennolix.servicemanager.BoolWrapper;
import com.fennolix.servicemanager.IntWrapper;
import java.util.ArrayList;
import java.util.Date;
import org.apache.http.impl.client.DefaultHttpClient;
import android.util.Log;
import com.fennolix.data.appobjects.Event;
import com.fennolix.exchange.ExchangeServiceBinding.*;
import com.fennolix.nitroid.helpers.RefreshManager;
import com.fennolix.nitroid.helpers.RefreshableView;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import java.util.Calendar;
import com.fennolix.nitroid.helpers.Addressee;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import com.fennolix.libraries.data.DBBase;
import java.util.TimeZone;
import java.io.FileOutputStream;
import com.fennolix.data.appobjects.OofSettings;
import com.fennolix.nitroid.helpers.ExchangeDateFormats;
import com.fennolix.data.appobjects.OofSettings.OOFSTATE;
import com.fennolix.exchange.ExchangeServiceBinding.BodyTypeType;
import com.fennolix.exchange.ExchangeServiceBinding.ConflictResolutionType;
import com.fennolix.exchange.ExchangeServiceBinding.CreateItemResponseType;
import com.fennolix.exchange.ExchangeServiceBinding.CreateItemType;
import com.fennolix.exchange.ExchangeServiceBinding.ExternalAudience;
import com.fennolix.exchange.ExchangeServiceBinding.ImportanceChoicesType;
import com.fennolix.exchange.ExchangeServiceBinding.ItemChangeDescriptionType;
import com.fennolix.exchange.ExchangeServiceBinding.ItemChangeType;
import com.fennolix.exchange.ExchangeServiceBinding.ItemInfoResponseMessageType;
import com.fennolix.exchange.ExchangeServiceBinding.ItemType;
import com.fennolix.exchange.ExchangeServiceBinding.OofState;
import com.fennolix.exchange.ExchangeServiceBinding.ResponseClassType;
import com.fennolix.exchange.ExchangeServiceBinding.SensitivityChoicesType;
import com.fennolix.exchange.ExchangeServiceBinding.SetUserOofSettingsRequest;
import com.fennolix.exchange.ExchangeServiceBinding.SetUserOofSettingsResponse;
import com.fennolix.exchange.ExchangeServiceBinding.TaskStatusType;
import com.fennolix.exchange.ExchangeServiceBinding.TaskType;
import com.fennolix.exchange.ExchangeServiceBinding.UnindexedFieldURIType;
import com.fennolix.exchange.ExchangeServiceBinding.UpdateItemResponseMessageType;
import com.fennolix.exchange.ExchangeServiceBinding.UpdateItemResponseType;
import com.fennolix.exchange.ExchangeServiceBinding.UpdateItemType;

/**
 * Calendar and folder provider that speaks to the server through the SOAP binding in mProxy, not
 * through the inherited ActiveSync calls.
 * Exchange Web Services implementation layered over the ActiveSync 12.1 provider. Every request
 * object is built as an inner instance of mProxy, so mProxy must be set before any of these
 * methods build a request.
 * Exchange 2007 SP1 provider that builds its mail, calendar and out-of-office requests through an
 * ExchangeServiceBinding on top of ActiveSyncServiceProvider121.
 * Exchange 2007 SP1 provider built on the ActiveSync provider; handles tasks and OOF settings
 * through Exchange Web Services.
 */
public class Exchange2007SP1ServiceProvider extends ActiveSyncServiceProvider121 {
 /**
  * ParentTag values naming the kind of each notification event that GetEvents returns.
  * synchronizeAll compares them with equals to route each event to the created, deleted, modified
  * or moved/copied branch.
  */
 private static final String MOD_TAG_CreatedEvent = "CreatedEvent";
 private static final String MOD_TAG_DeletedEvent = "DeletedEvent";
 private static final String MOD_TAG_ModifiedEvent = "ModifiedEvent";
 private static final String MOD_TAG_MovedEvent = "MovedEvent";
 private static final String MOD_TAG_CopiedEvent = "CopiedEvent";
 private static final String MOD_TAG_NewMailEvent = "NewMailEvent";
 /**
  * ParentTag values of the reference an event carries. synchronizeAll acts only on events whose
  * item carries the ItemId tag, so events about folders are left aside.
  */
 private static final String ID_TAG_ItemId = "ItemId";
 private static final String ID_TAG_FolderId= "FolderId";
 /**
  * Subscription lifetime in minutes: 1440 minutes is 24 hours. RenewSubscription writes the same
  * figure as a literal, both as the request timeout and for the local expiry it computes.
  */
 private static final int MAX_TIMEOUT= 1440;
 private static final int SUBSCRIPTION_TIMEOUT= MAX_TIMEOUT;
 /**
  * Number of ids fetched per GetItem call in getAndSaveEmails. With 1, every queued id costs its
  * own GetItem request and its own save pass, so 5 changed mails make 5 round trips.
  */
 private static final int FETCH_BATCH_SIZE = 1;
 
 private static final String ERR_INVALID_WATERMARK="ErrorInvalidWatermark";
 private static final String TAG_FileAttachment="FileAttachment";
  
 /**
  * Every request object is an inner-class instance and must be created through this proxy with
  * mProxy.new, so it must be set before any request is built.
  */
 ExchangeServiceBinding mProxy=null;
 
 /**
  * Saves the folder list first, then starts a refresh only if no refresh thread is already
  * running, so repeated notifications do not stack refreshes. Every exception is swallowed, so the
  * caller gets no sign that saving or starting failed.
  */
 public void startSyncOnNotification(ArrayList<Folder> flds) {
		try{
		saveFolderList(flds);
		if(!StartupReceiver.isThreadRunning())
			StartupReceiver.startRefreshing(mContext,null, true, false,false);
		}
		catch(Exception ex){}
	}

 /**
  * Sync keys are cleared, not advanced, here. The result of clearupSyncKeys is passed straight
  * back as the update result.
  */
 protected boolean updateSyncKeys(ArrayList<Folder> flds, SecurityConfig sc) {
	 return clearupSyncKeys(flds,sc);
 }
 
 /**
  * Drops any earlier binding, then builds a new one for the account URI and logs in with the
  * account's user id, password and domain. mProxy is assigned only when an HTTP client comes back.
  * On failure mProxy stays null from releaseConnection, so any later mProxy.new call throws. When
  * useISACookieAuth is set, form authentication runs on the same client after mProxy is set. Any
  * exception gives false.
  */
 public boolean initializeConnection(AccountParameters ap){
 	try{
 		// Releasing first means a second call never leaves an older binding attached to mProxy.
 		releaseConnection();
 		ExchangeServiceBinding prox=new ExchangeServiceBinding();
 		prox.SetWebServiceURL(ap.getURI());
 		DefaultHttpClient wsClient = prox.initializeWebServiceConnection(ap.UserID,ap.StrPassword,"Windroid",ap.Domain);
     if(wsClient!=null){
   		 mProxy=prox;
   		if (ap.useISACookieAuth()) {
   			ConnectionUtils.FormAuthenticate(wsClient, ap);
   		}
   		return true;
     }
 	}
 	catch(Exception ex){}
 	return false;
 }
 
 /**
  * Order matters here. The SOAP binding is released and mProxy nulled before the base class
  * releases its own connection, so no later call here can reach a released binding.
  */
 public void releaseConnection() {
		if(mProxy!=null)
     mProxy.releaseConnection();
		mProxy=null;
		super.releaseConnection();
	}
 
 /**
  * Sync through a pull subscription. Returns the number of changes saved, or 0 when the
  * subscription had to be dropped (bMoreChanges is then true so the caller runs again), or -1 when
  * renewal or GetEvents fails. nNewMails is set in finally from brandNewMails, so it is filled
  * even when the catch block runs. DeletedMailIDs belongs to the caller and is filled in place.
  * AddedChangedMailIDs and brandNewMails are local.
  */
 public int synchronizeAll(StatusBarUpdater uiUpdater,ArrayList<Folder> foldersToCheck,ArrayList<MailMessage> AddedChangedMail,ArrayList<Contact> addedChangedContacts,
 		ArrayList<String> DeletedMailIDs, AccountParameters AccountParams,BoolWrapper bMoreChanges,IntWrapper nNewMails, StringBuilder sbError) {
	 nNewMails.Value=0;
	 int nChanges = -1;
	 ArrayList<String> brandNewMails=new ArrayList<String>();// ids of new mail, registered for new mail alerts
	 try{
		 UIHelpers.UpdateUI(uiUpdater,null,"Starting synchronization...");
		 CallLogger.Log("2007 Synch starting");
		 // The subscription is unusable when the id, the watermark or the expiry is missing, or
		 // when the expiry has passed. For example, an expiry stamped yesterday makes
		 // RenewSubscription run before any GetEvents call, and a failed renewal returns -1 at
		 // once.
		 if(AccountParams.SubscriptionID==null || AccountParams.LastWaterMark==null || AccountParams.SubscriptionExpiration==null
				 ||(new Date()).after(AccountParams.SubscriptionExpiration)){
				if(AccountParams.SubscriptionExpiration!=null)
					CallLogger.Log("Have to renew subscription : Expired? "+(new Date()).after(AccountParams.SubscriptionExpiration));
				else
					CallLogger.Log("Have to renew subscription : Subscription expiration not set");
				 if (RenewSubscription(uiUpdater, AccountParams, sbError) == false) return -1;
			 }
			 // Runs the event loop only when the subscription is now complete and unexpired.
			 // Otherwise the else branch logs and -1 is returned.
			 if((AccountParams.SubscriptionID==null || AccountParams.LastWaterMark==null || AccountParams.SubscriptionExpiration==null
					||(new Date()).after(AccountParams.SubscriptionExpiration))==false){
				 ArrayList<String> AddedChangedMailIDs=new ArrayList<String>();
				 bMoreChanges.Value=false;
				 SQLiteDatabase database=getDatabase(mContext,true,true);
				 // The inbox id defaults to the empty string, so the moved/copied tests below can
				 // call equals on it even when no inbox row exists. The lookup's exception is
				 // swallowed.
				 String inBoxID="";
			   try
			   	{
				   Folder inBox=Folder.getInboxFolder(database);
				   inBoxID=inBox.FolderID;
			   	}
			   catch(Exception exx){}	
				 // The loop repeats GetEvents while the server reports more events. Each pass
				 // resumes from AccountParams.LastWaterMark, which the inner loop moves on event
				 // by event.
				 do{
					 
					 // A fresh request is built per page. Only the watermark differs between
					 // pages, because the subscription id stays fixed.
					 GetEventsType get=mProxy.new GetEventsType();
				   get.SubscriptionId=AccountParams.SubscriptionID;
				   get.Watermark=AccountParams.LastWaterMark;
				   CallLogger.Log("USE SUB:"+get.SubscriptionId );
				   CallLogger.Log("USE WMK:"+get.Watermark);
					 UIHelpers.UpdateUI(uiUpdater,null,"Getting change list...");
				   CallLogger.Log("Get Events");
				   GetEventsResponseType gert=mProxy.GetEvents(get);
					 // A null response aborts the whole sync with -1. Any watermark already
					 // advanced in memory is then not saved, because updateSyncParameters is not
					 // reached.
					 if(gert==null){
						 CallLogger.Log("Get Events returned null.");
					   UIHelpers.UpdateUI(uiUpdater,null,"Error getting change list.");
						 return -1;
					 }
					 UIHelpers.UpdateUI(uiUpdater,null,"Inspecting change list ...");
					if(gert!=null){
						if(gert.ResponseMessages!=null && gert.ResponseMessages.Items!=null && gert.ResponseMessages.Items.length>0){
							// Only the first response message is read, and its response code
							// decides whether the subscription is still usable.
							GetEventsResponseMessageType germ=(GetEventsResponseMessageType)gert.ResponseMessages.Items[0];
							// An invalid watermark or an unknown subscription clears the
							// subscription id and saves the parameters, so the next run's first
							// test renews the subscription. bMoreChanges set to true, together
							// with the return of 0, tells the caller to run again.
							if(germ.ResponseCode==ResponseCodeType.ErrorInvalidWatermark){
								AccountParams.SubscriptionID=null;
								bMoreChanges.Value=true;
								String message="ERROR :"+germ.MessageText;
								CallLogger.Log(message);
								updateSyncParameters(AccountParams,AccountParams.AccountID);
								UIHelpers.UpdateUI(uiUpdater,null,"Invalid watermark.");
								return 0;
							}
							else
								if(germ.ResponseCode==ResponseCodeType.ErrorSubscriptionNotFound){
									AccountParams.SubscriptionID=null;
									bMoreChanges.Value=true;
									String message="ERROR :"+germ.MessageText;
									CallLogger.Log(message);
									updateSyncParameters(AccountParams,AccountParams.AccountID);
									UIHelpers.UpdateUI(uiUpdater,null,"Subscription not found.");
									return 0;
								}
							else
							if(germ.ResponseCode!=ResponseCodeType.NoError){
								AccountParams.SubscriptionID=null;
								String message="ERROR :"+germ.MessageText;
								CallLogger.Log(message);
								updateSyncParameters(AccountParams,AccountParams.AccountID);
								return -1;
							}
							NotificationType ntype=germ.Notification;
		          
							bMoreChanges.Value=ntype.MoreEvents;
							if(ntype!=null && ntype.Items!=null){
								// nChanges moves from -1 to 0 on the first page that carries
								// events. The final figure is recomputed after the loop from what
								// was actually saved.
								if(nChanges==-1)
									nChanges=0;
								for(int i=0;i<ntype.Items.length;i++){
									BaseNotificationEventType bnt=ntype.Items[i];
									// The watermark advances with every event. After the loop it
									// holds the last event's watermark, the point the next
									// GetEvents resumes from.
									AccountParams.LastWaterMark=bnt.Watermark;
									CallLogger.Log("Watermark: "+bnt.Watermark);
									// Created, NewMail, Deleted and Modified events carry a single
									// item reference. Moved and Copied events carry both a source
									// and a destination and are handled in the else branch.
									if(!bnt.ParentTag.equals(MOD_TAG_CopiedEvent) && !bnt.ParentTag.equals(MOD_TAG_MovedEvent)){
										// Created and NewMail events queue the item for download,
										// and only NewMail adds it to brandNewMails for an alert.
										// An id already recorded as deleted in this run is not
										// queued again.
										if(bnt.ParentTag.equals(MOD_TAG_CreatedEvent) || bnt.ParentTag.equals(MOD_TAG_NewMailEvent)){
											BaseObjectChangedEventType chg=(BaseObjectChangedEventType)bnt;
											if(((WSTypeBase)chg.Item).ParentTag==ID_TAG_ItemId){
												ItemIdType iid=(ItemIdType)chg.Item;
												CallLogger.Log("Item created/New Mail:"+iid.Id);
												if(bnt.ParentTag.equals(MOD_TAG_NewMailEvent) && !brandNewMails.contains(iid.Id))
													brandNewMails.add(iid.Id);
												if(!AddedChangedMailIDs.contains(iid.Id) && !DeletedMailIDs.contains(iid.Id))
														AddedChangedMailIDs.add(iid.Id);
											}
										}
										else
											if(bnt.ParentTag.equals(MOD_TAG_DeletedEvent)){
												BaseObjectChangedEventType chg=(BaseObjectChangedEventType)bnt;
												if(((WSTypeBase)chg.Item).ParentTag==ID_TAG_ItemId){
													ItemIdType iid=(ItemIdType)chg.Item;
													CallLogger.Log("Item deleted:"+iid.Id);
													if(!DeletedMailIDs.contains(iid.Id))
														DeletedMailIDs.add(iid.Id); 
													if(AddedChangedMailIDs.contains(iid.Id))
														AddedChangedMailIDs.remove(iid.Id); 
													if(brandNewMails.contains(iid.Id))
														brandNewMails.remove(iid.Id);
												}
											}
										else
											if(bnt.ParentTag.equals(MOD_TAG_ModifiedEvent)){
												ModifiedEventType chg=(ModifiedEventType)bnt;
												if(((WSTypeBase)chg.Item).ParentTag==ID_TAG_ItemId){
													ItemIdType iid=(ItemIdType)chg.Item;
													CallLogger.Log("Item modified:"+iid.Id);
													if(!AddedChangedMailIDs.contains(iid.Id)&& !DeletedMailIDs.contains(iid.Id))
														AddedChangedMailIDs.add(iid.Id); 
												}
											}
									}
									else{
										// For a move out of a watched folder or the inbox, the id
										// in Item1 is recorded as deleted. Then, for moves and
										// copies alike, the id in Item is queued when the
										// destination is watched or is the inbox. Example: a mail
										// moved from the inbox to an unwatched folder ends up only
										// in DeletedMailIDs, while one moved between two watched
										// folders is both deleted under Item1 and queued under
										// Item.
										MovedCopiedEventType chg=(MovedCopiedEventType)bnt;
										if(((WSTypeBase)chg.Item).ParentTag==ID_TAG_ItemId){
											if(bnt.ParentTag.equals(MOD_TAG_MovedEvent)){
												if(Folder.isWatchedFolder(mContext,chg.OldParentFolderId) // see if moved from a watched folder.
														|| inBoxID.equals(chg.OldParentFolderId.Id)){
													ItemIdType iid=(ItemIdType)chg.Item1;
													CallLogger.Log("Item moved from a watched folder:"+iid.Id);
													if(!DeletedMailIDs.contains(iid.Id))
														DeletedMailIDs.add(iid.Id); 
												}
											}
											if(Folder.isWatchedFolder(mContext,chg.ParentFolderId) // see if moved/added to a watched folder.
													|| inBoxID.equals(chg.ParentFolderId.Id)){
												ItemIdType iid=(ItemIdType)chg.Item;
												CallLogger.Log("Item copied/moved to a watched folder:"+iid.Id);
												if(!AddedChangedMailIDs.contains(iid.Id)&& !DeletedMailIDs.contains(iid.Id))
													AddedChangedMailIDs.add(iid.Id);
											}
									
										}
									}
								}
							}
						}
					}
			 }while(bMoreChanges.Value);
	
			UIHelpers.UpdateUI(uiUpdater,null,"Downloading changes...");
			// Once every page is read, the queued ids are fetched and saved batch by batch. The
			// change count is the number of mails and contacts saved plus the number of deleted
			// ids: 3 saved and 2 deleted gives 5.
			nChanges=getAndSaveEmails(uiUpdater,brandNewMails,AddedChangedMailIDs,AddedChangedMail,addedChangedContacts);
			nChanges+=DeletedMailIDs.size();
			// Alerts are set only after saving, because updateNewMailRegistration looks each id up
			// in the database and skips ids it cannot find.
			updateNewMailRegistration(brandNewMails,AddedChangedMailIDs, DeletedMailIDs);
			UIHelpers.UpdateUI(uiUpdater,null,"Done fetching changes.");
			// Persists the advanced watermark and subscription fields, so the next run resumes
			// after the last event read.
			updateSyncParameters(AccountParams, AccountParams.AccountID);
			CallLogger.Log("Done synchronization");
			
			return nChanges;
		 }
		else{CallLogger.Log("Subscription information not correctly set even after renewal.");}
	return -1;
 }
 catch(Exception ex){
	 // An exception appends its message to sbError and falls through to return nChanges as it
	 // stood. That is still -1 if no page with events was read.
	 String err=ex.getMessage()+"-> Error synchronizing";
	 sbError.append(err);
	 String eMsg=err;
	 CallLogger.Log(eMsg);
	 UIHelpers.UpdateUI(uiUpdater,"Error",eMsg);
 }
 finally{
	 // Runs on every exit path, including the early returns, so the caller always sees how many
	 // ids remained brand new.
	 nNewMails.Value=brandNewMails.size();
 }
 return nChanges;
}

 
 /**
  * Sets or clears new-mail alerts from what was saved. A brand-new mail is registered only when it
  * is unread and its folder is neither the deleted-items nor the drafts folder. A mail in one of
  * those folders is flagged deleted, saved, and has its alert cleared. Ids with no stored message
  * are skipped. Among the changed mails, any that are now read lose their alert.
  */
 private void updateNewMailRegistration(ArrayList<String> brandNewMails,
		 ArrayList<String> addedChangedMailIDs, ArrayList<String> deletedMailIDs) {
	 SQLiteDatabase db=getDatabase();
	 String error="";
	 for(int i=0;brandNewMails!=null && i<brandNewMails.size();i++){
		 MailMessage msg=MailMessage.getMessageForMessageID(db,brandNewMails.get(i));
		 if(msg==null)
			 continue;
		 boolean bNoNotify=false;
		 Folder fld=Folder.getFolderForFolderID(db,msg.FolderID);
		 // Folders are matched by localized display name, ignoring case, not by folder id. A
		 // folder renamed on the server therefore no longer suppresses alerts.
		 if(fld!=null && (fld.Name.equalsIgnoreCase(LanguageHelpers.getDeletedsName()) || fld.Name.equalsIgnoreCase(LanguageHelpers.getDraftsName()))){ // no new mail alert for mail in the deleted or drafts folder
			 bNoNotify=true;
			 msg.IsDeleted=true;
			 msg.save(db, error);
		 }
		 if(msg!=null && !msg.IsSeen && !bNoNotify)
			 registerNewMail(msg.MessageID,msg.FolderID);
		else
			unRegisterNewMail(msg.MessageID);
	 }
	 // Covers mails read elsewhere: a changed mail that is now seen has its pending alert removed,
	 // even though it was registered in an earlier run.
	 for(int i=0;addedChangedMailIDs!=null && i<addedChangedMailIDs.size();i++){
		 MailMessage msg=MailMessage.getMessageForMessageID(db,addedChangedMailIDs.get(i));
		 if(msg!=null && msg.IsSeen)
			 unRegisterNewMail(msg.MessageID);
	 }
	 
}

/**
 * Walks the id list in slices of FETCH_BATCH_SIZE. Each slice is fetched with
 * getChangedEmailsBatch and saved with saveCreateUpdateChanges before the next one starts. The
 * result counts mails and contacts across all slices, not tasks. Empty or null input returns 0
 * with no server call.
 */
private int getAndSaveEmails(StatusBarUpdater uiUpdater,
			ArrayList<String> brandNewMails,
			ArrayList<String> addedChangedMailIDs,
			ArrayList<MailMessage> addedChangedMail,
			ArrayList<Contact> addedChangedContacts) {
		int nCount=0;
		if(addedChangedMailIDs==null || addedChangedMailIDs.size()==0)
			return nCount;
		int ipos=0;
		while(ipos<addedChangedMailIDs.size()){
			ArrayList<String> tBatchedIDs=new ArrayList<String>();
			for(int i=0;i<FETCH_BATCH_SIZE;i++){
				if(ipos<addedChangedMailIDs.size()){
					tBatchedIDs.add(addedChangedMailIDs.get(ipos));
					ipos++;
				}
			}
			ArrayList<Task> addedChangedTasks=new ArrayList<Task>();
			getChangedEmailsBatch(uiUpdater,brandNewMails,tBatchedIDs,addedChangedMail, addedChangedContacts,addedChangedTasks);
			// Saving comes before clearing, and the caller's mail and contact lists are emptied
			// after every slice. They are therefore empty on return and never grow past one slice;
			// tasks get a fresh list per slice.
			saveCreateUpdateChanges(uiUpdater, addedChangedMail, addedChangedContacts, addedChangedTasks, mAccountParams, mAccountParams.AccountID);
			nCount += addedChangedContacts.size()+addedChangedMail.size();
			addedChangedContacts.clear();
			addedChangedMail.clear();
		}
		return nCount;
	}

	

	/**
	 * Fetches full items by id with one GetItem call and sorts them by exact runtime class into
	 * the mail, contact and task lists. Calendar items are handled here directly. Read messages
	 * are taken out of brandNewMails so that no alert is raised for them. Classes are compared
	 * with equals, so a subclass of a listed type reaches the unknown-type branch. Every Throwable
	 * is caught and only logged, so a failed fetch looks the same to callers as an empty one.
	 */
	private void getChangedEmailsBatch(StatusBarUpdater uiUpdater,
			ArrayList<String> brandNewMails, ArrayList<String> addedChangedMailIDs,
			ArrayList<MailMessage> addedChangedMail, ArrayList<Contact> addedChangedContacts,
			ArrayList<Task> addedChangedTasks) {
		try {
			boolean bNeedCalendarRefresh = false;
			if ( addedChangedMailIDs == null || addedChangedMailIDs.size() == 0)
				return;
			DistinguishedFolderIdType dfid = mProxy.new DistinguishedFolderIdType();
			GetItemType git = mProxy.new GetItemType();
			git.ItemIds = new BaseItemIdType[addedChangedMailIDs.size()];
			for ( int i = 0; i < addedChangedMailIDs.size(); i++ ){
				ItemIdType biid = mProxy.new ItemIdType();
				biid.Id = addedChangedMailIDs.get(i);
				git.ItemIds[i] = biid;
			}
			git.ItemShape = mProxy.new ItemResponseShapeType();
			// Items come back with all properties. The body is HTML or plain text according to the
			// account's HTML mail setting, and MIME content is not requested.
			git.ItemShape.BaseShape = DefaultShapeNamesType.AllProperties;
			if ( mAccountParams.isHTMLEmailEnabled() )
				git.ItemShape.BodyType = BodyTypeResponseType.HTML;
			else
				git.ItemShape.BodyType = BodyTypeResponseType.Text;
			git.ItemShape.BodyTypeSpecified = true;
			git.ItemShape.IncludeMimeContent = false;
			git.ItemShape.IncludeMimeContentSpecified = true;

			CallLogger.Log("Downloading updates (" + git.ItemIds.length + ")...");
			GetItemResponseType fir = mProxy.GetItem(git);
			if ( fir != null && fir.ResponseMessages.Items.length > 0 ){
				for ( int i = 0; i < fir.ResponseMessages.Items.length; i++ ){
					ItemInfoResponseMessageType iirt = (ItemInfoResponseMessageType)fir.ResponseMessages.Items[i];
					if ( iirt.Items != null && iirt.Items.Items != null &&
							iirt.Items.Items.length > 0 ){
						ArrayOfRealItemsType aort = iirt.Items;
						for ( int imsg = 0; imsg < aort.Items.length; imsg++ ){

							// Meeting requests and meeting responses go through the plain-message
							// extraction and then get their own MessageType. All three message
							// kinds go into addedChangedMail.
							if ( aort.Items[imsg].getClass().equals(MeetingRequestMessageType.class)){
								MailMessage mms = this.extractMeetingRequestMessage((MeetingRequestMessageType)aort.Items[imsg]);
								if ( mms.IsSeen )
									removeMessageWithID(brandNewMails, mms.MessageID);

								if ( mms != null ){
									CallLogger.Log("Found meeting request message ");
									addedChangedMail.add(mms);
								}
							} else if ( aort.Items[imsg].getClass().equals(MeetingResponseMessageType.class)){
								MailMessage mms = this.extractMeetingResponseMessage((MeetingResponseMessageType)aort.Items[imsg]);
								if ( mms.IsSeen )
									removeMessageWithID(brandNewMails, mms.MessageID);

								if ( mms != null ){
									CallLogger.Log("Found meeting message ");
									addedChangedMail.add(mms);
								}
							} else if ( aort.Items[imsg].getClass().equals(MessageType.class)){
								MailMessage mms = this.extractMailMessage((MessageType)aort.Items[imsg]);
								if ( mms.IsSeen )
									removeMessageWithID(brandNewMails, mms.MessageID);

								if ( mms != null ){
									CallLogger.Log("Found message ");
									addedChangedMail.add(mms);
								}
							} else if ( aort.Items[imsg].getClass().equals(ContactItemType.class)){
								ContactItemType citype = (ContactItemType)aort.Items[imsg];
								Contact cnt = this.extractContact(citype);
								if ( cnt != null ){
									CallLogger.Log("Found contact ");
									addedChangedContacts.add(cnt);
								}
							} else if ( aort.Items[imsg].getClass().equals(TaskType.class)){
								TaskType citype = (TaskType)aort.Items[imsg];
								Task tsk = this.extractTask((TaskType)aort.Items[imsg]);
								if ( tsk != null ){
									CallLogger.Log("Found task ");
									addedChangedTasks.add(tsk);
								}
							} else if ( aort.Items[imsg].getClass().equals(CalendarItemType.class)){
								// A calendar item that starts today, and is not a recurring
								// master, is not saved on its own. It sets a flag that causes a
								// one-day refreshCalendar after the loop, which replaces today's
								// stored events as a whole. Other single items with a start are
								// extracted and saved at once. Recurring masters and items without
								// a start are skipped.
								CalendarItemType citype = (CalendarItemType)aort.Items[imsg];
								if ( citype.Start != null ){
									CallLogger.Log("Found calendar event ");
									// "Today" is judged by year, month and day in the device's
									// default time zone, using the item's start instant.
									Calendar calToday = Calendar.getInstance();
									Calendar calEvent = Calendar.getInstance();
									calEvent.setTime(citype.Start);
									if ( citype.CalendarItemType1 != CalendarItemTypeType.RecurringMaster ){
										//refresh the event if it falls on today
										if (calEvent.get(Calendar.YEAR) == calToday.get(Calendar.YEAR) &&
												calEvent.get(Calendar.MONTH) == calToday.get(Calendar.MONTH) &&
												calEvent.get(Calendar.DAY_OF_MONTH) == calToday.get(Calendar.DAY_OF_MONTH) ){
											bNeedCalendarRefresh = true;
										} else{
											Event evt = this.extractEvent(citype);
											this.SaveEvent(mAccountParams.AccountID, evt, 
													true, 
													false, null);
										}
									} 
								}
							} else {
								CallLogger.Log("Unknown event type:" + aort.Items[imsg].getClass());
							}
						}
					}
				}
			}
			//if the calendar needs a refresh, redo it
			if ( bNeedCalendarRefresh ){
				String smsg = "Downloading calendar updates ...";
				CallLogger.Log(smsg);
				UIHelpers.UpdateUI(uiUpdater, null, smsg);
				// The refresh runs at most once per batch, after every item is handled. Its error
				// text goes into this local builder, which is not passed back to the caller.
				StringBuilder sbError = new StringBuilder();
				this.refreshCalendar(uiUpdater, StoopidHelpers.getTodayDateOnly(), 1, sbError);
			}
		} catch ( Throwable e ){
			// Reached for any Throwable, including a failed cast of a response message. Whatever
			// was added to the lists before the failure stays there.
			CallLogger.Log("Exception getting changed item bodies :" + e.getMessage());
		}
	}

	/**
	 * Copies a server task into a Task. ReminderStatus is 2 when no reminder time is set, 12 when
	 * the reminder time has already passed, and 1 otherwise; a reminder due an hour ago gives 12.
	 * Importance maps Low, Normal and High to 0, 1 and 2, with any other value taken as 1.
	 * Sensitivity maps Normal, Personal, Private and Confidential to 0, 1, 2 and 3, with any other
	 * value taken as 0. The body is stripped of XML whatever its body type.
	 */
	private Task extractTask(TaskType citype) {
		Task tsk = new Task();
		tsk.TaskChangeKey = citype.ItemId.ChangeKey;
		tsk.TaskID = citype.ItemId.Id;
		tsk.Subject = citype.Subject;
		tsk.Body = MailMessage.StripXML(citype.Body.Value);
		tsk.CompletedDate = citype.CompleteDate;
		tsk.StartDate = citype.StartDate;
		tsk.DueDate = citype.DueDate;
		tsk.ReminderAt = citype.ReminderDueBy;
		// The reminder test uses the helper's null-or-empty check on a Date, and compares against
		// the current device time in milliseconds.
		if (StoopidHelpers.isNullOrEmpty(tsk.ReminderAt))
		{
			tsk.ReminderStatus = 2;
		} else if (tsk.ReminderAt.getTime() < Calendar.getInstance().getTimeInMillis()) {
			tsk.ReminderStatus = 12;
		} else {
			tsk.ReminderStatus = 1;
		}

		if (citype.Importance == ImportanceChoicesType.Low)
			tsk.Importance = 0;
		else if (citype.Importance == ImportanceChoicesType.High)
			tsk.Importance = 2;
		else
			tsk.Importance = 1;

		if (citype.Sensitivity == SensitivityChoicesType.Personal)
			tsk.Sensitivity = 1;
		else if (citype.Sensitivity == SensitivityChoicesType.Private)
			tsk.Sensitivity = 2;
		else if (citype.Sensitivity == SensitivityChoicesType.Confidential)
			tsk.Sensitivity = 3;
		else
			tsk.Sensitivity = 0;

		tsk.IsComplete = citype.IsComplete;
		return tsk;
	}

	/**
	 * Full task download. FindItem lists the tasks folder ten ids per page, then each page's tasks
	 * are fetched through getChangedEmailsBatch and saved one by one. Local tasks are cleared only
	 * when the first task id arrives, so an empty folder or a failed listing leaves the stored
	 * tasks alone. Returns false only when initialization fails or an exception is thrown; a null
	 * FindItem response ends the loop but still returns true.
	 */
	@Override
	public boolean fetchAllTasks(StringBuilder sbError) {
		boolean bEndLoop = false;
		try {
			if ( this.initializeForCall(sbError) == false )
				return false;
			FindItemType fit = mProxy.new FindItemType();
			fit.ParentFolderIds = new BaseFolderIdType[1];
			DistinguishedFolderIdType dfid = mProxy.new DistinguishedFolderIdType();
			dfid.Id = DistinguishedFolderIdNameType.tasks;
			fit.ParentFolderIds[0] = dfid;
			fit.Traversal = ItemQueryTraversalType.Shallow;
			ItemResponseShapeType irst = mProxy.new ItemResponseShapeType();
			irst.BaseShape = DefaultShapeNamesType.IdOnly;
			irst.IncludeMimeContent = false;
			irst.IncludeMimeContentSpecified = true;
			fit.ItemShape = irst;
			IndexedPageViewType ipv = mProxy.new IndexedPageViewType();
			fit.Item = ipv;
			ipv.BasePoint = IndexBasePointType.Beginning;
			ipv.Offset = 0;
			// Ten ids per page. Each following page view is given the same size again.
			ipv.MaxEntriesReturned = 10;
			ipv.MaxEntriesReturnedSpecified = true;
			int nTotalTasks = 0;
			int nTasksSeen = 0;
			boolean bNeedsClearing = true;
			while ( bEndLoop == false ){
	
				ArrayList<String> taskIDs = new ArrayList<String>();
				FindItemResponseType firt = mProxy.FindItem(fit);
				if ( firt == null || firt.ResponseMessages == null || 
						firt.ResponseMessages.Items == null || firt.ResponseMessages.Items.length <= 0 ){
					UIHelpers.UpdateUI(null, "Error", "Failed fetching tasks.");
					bEndLoop = true;
					break;
				}
	
				for ( int i = 0; i < firt.ResponseMessages.Items.length; i++ ){		
					FindItemResponseMessageType firmt = ((FindItemResponseMessageType)firt.ResponseMessages.Items[i]);
	
					if ( firmt.RootFolder != null && firmt.RootFolder.Item != null){
						nTotalTasks = firmt.RootFolder.TotalItemsInView;
						ArrayOfRealItemsType arot = ((ArrayOfRealItemsType)(firmt.RootFolder.Item));
						ItemType[] Items = arot.Items;
						if ( Items != null ){
							for ( int itm = 0; itm < Items.length; itm++ ){
								ItemType realitm = Items[itm];
								if (realitm.getClass().equals(TaskType.class)) {
									// The clear happens once, before the first page is saved, and
									// the task and main views are refreshed right after it so they
									// show the emptied list.
									if ( bNeedsClearing ){
										clearAllTasks(mAccountParams.AccountID);
										bNeedsClearing = false;
										RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.Tasks);
										RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.MainScreen);
										RefreshManager.performRefresh();		
									}
									taskIDs.add(realitm.ItemId.Id);
								}
							}
						}
					}
					
					// Fresh lists are passed in so that only the tasks from this page are saved.
					// Mails or contacts that turn up here are discarded with the lists.
					if ( taskIDs.size() > 0){
						ArrayList<String> brandNewMails = new ArrayList<String>();
						ArrayList<MailMessage> addedChangedMail = new ArrayList<MailMessage>();
						ArrayList<Contact> addedChangedContacts = new ArrayList<Contact>();
						ArrayList<Task> addedChangedTasks = new ArrayList<Task>();
						getChangedEmailsBatch(null, brandNewMails, taskIDs, addedChangedMail, addedChangedContacts, addedChangedTasks);
						nTasksSeen += addedChangedTasks.size();
						for ( int ic = 0; ic < addedChangedTasks.size(); ic++ ){
							SaveTask(addedChangedTasks.get(ic));
						}
						UIHelpers.UpdateUI(null, null, String.format("Got %d tasks of %d", nTasksSeen, nTotalTasks));
					}
					
					// Paging ends when the server says the last item is in range, or gives an
					// offset below 1. Otherwise the returned offset is where the next page starts.
					// Example: with 25 tasks and the first 10 read, the next request asks from
					// offset 10.
					if ( firmt.RootFolder.IncludesLastItemInRange ||  firmt.RootFolder.IndexedPagingOffset < 1 ){
						bEndLoop = true;
						break;
					}
					// else move to the next page
					IndexedPageViewType ipv1 = mProxy.new IndexedPageViewType();
					// A new page view replaces the old one on fit, so the same FindItem request is
					// reused with only the offset changed.
					fit.Item = ipv1;
					ipv1.BasePoint = IndexBasePointType.Beginning;
					ipv1.Offset = firmt.RootFolder.IndexedPagingOffset;
					UIHelpers.UpdateUI(null, null, String.format("Downloaded %d of %d", firmt.RootFolder.IndexedPagingOffset, firmt.RootFolder.TotalItemsInView));
					ipv1.MaxEntriesReturned = 10;
					ipv1.MaxEntriesReturnedSpecified = true;

				}				
			}
			
			//refresh the UI
			RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.Tasks);
			RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.MainScreen);
			RefreshManager.performRefresh();				
			UIHelpers.UpdateUI(null, null, "Done fetching tasks.");

		} catch (Exception e) {
			String err = e.getMessage() + "-> Error synchronizing";
			sbError.append(err);
			Log.e(WebServiceProxyBase.WS_PROXY_TAG, err);
			UIHelpers.UpdateUI(null, "Error", err);
			return false;
		}
		return true;
	}

	/**
	 * Removes the first matching id only. synchronizeAll adds each id to brandNewMails at most
	 * once, so one removal is enough. A null list is a no-op.
	 */
	private void removeMessageWithID(ArrayList<String> brandNewMails, String messageID) {
		for ( int i = 0; brandNewMails != null && i < brandNewMails.size(); i++ ){
			if ( brandNewMails.get(i).equals(messageID) ){
				brandNewMails.remove(i);
				break;
			}
		}
	}

	/**
	 * Builds a MailMessage from any item type. It is always unread, the sender is the fixed text
	 * "Exchange Server", and To and Cc come from the server's display strings rather than
	 * recipient arrays.
	 */
	private MailMessage extractGenericMessage(
				ItemType msg) 
	{
		MailMessage mms = new MailMessage();

		mms.MessageID = msg.ItemId.Id;
		mms.MessageChangeKey = msg.ItemId.ChangeKey;
		if ( msg.Body != null ){
			mms.Body = msg.Body.Value;
			mms.BodyFormat = msg.Body.BodyType1.toString();
		}
		mms.IsSeen = false;
		mms.Subject = msg.Subject;
		mms.ReceivedOn = msg.DateTimeReceived;
		mms.FolderID = msg.ParentFolderId.Id;
		mms.StrFrom = "Exchange Server";
		
		if ( msg.Attachments != null && msg.Attachments.length > 0 ){
			mms.AttachmentList = "";
			for ( int iatt = 0; iatt < msg.Attachments.length; iatt++ ){
				AttachmentType att = msg.Attachments[iatt];
				// Only attachments with neither a content id nor a content location, and tagged
				// FileAttachment, are listed, one "id<TAB>name" line each. An entry that throws
				// while being formatted is skipped without being counted.
				if ( att.ContentId == null && att.ContentLocation == null ){
					if ( att.ParentTag.equalsIgnoreCase("FileAttachment")){
						try {
							mms.AttachmentList += String.format("%s\t%s\n", att.AttachmentId.Id, att.Name);
							mms.AttachmentCount++;
						} catch ( Exception e ){
						}
					}
				}
			}
		}
		try {
			mms.StrTo = msg.DisplayTo;
		}catch (Exception e ){
			
		}
		try {
			mms.StrCC = msg.DisplayCc;
		}catch (Exception e ){
			
		}		
		
		UIHelpers.UpdateUI(null, null, "Message: " + mms.Subject);
		return mms;
	}

	/**
	 * Builds the mail through extractMailMessage, since the response is passed on as a
	 * MessageType, then marks it MessageType 1. The response maps to AttendeeStatus as Accept 0,
	 * Decline 1, Tentative 2, NoResponseReceived 3 and Organizer 4. Any other response leaves
	 * AttendeeStatus as the base extraction left it.
	 */
	private MailMessage extractMeetingResponseMessage(
			MeetingResponseMessageType msg) {
		MailMessage msr = extractMailMessage(msg);
		msr.MessageType = 1;
		msr.MeetingStatus = "CONFIRMED";
		if ( msg.ResponseType == ResponseTypeType.Accept ){
			msr.AttendeeStatus = 0;
		}
		if ( msg.ResponseType == ResponseTypeType.Decline )
			msr.AttendeeStatus = 1;
		if ( msg.ResponseType == ResponseTypeType.Tentative )
			msr.AttendeeStatus = 2;
		if ( msg.ResponseType == ResponseTypeType.NoResponseReceived )
			msr.AttendeeStatus = 3;
		if ( msg.ResponseType == ResponseTypeType.Organizer )
			msr.AttendeeStatus = 4;
		return msr;
	}

	/**
	 * 
	 * @param msg - Meeting Request Message 
	 * @return The message that represents a meeting request
	 */
	private MailMessage extractMeetingRequestMessage(
			MeetingRequestMessageType msg) {
		// Reuses the plain-message extraction, then sets MessageType 3 and copies AppointmentState
		// into AttendeeStatus unchanged.
		MailMessage mms = extractMailMessage(msg);
		mms.MessageType = 3;
		mms.MeetingStatus = "CONFIRMED";
		mms.AttendeeStatus = msg.AppointmentState;
		return mms;
	}


	
	/**
	 * Maps a server contact to a Contact. Dictionary entries are matched by key, so an entry whose
	 * key is not among those tested is dropped, and a repeated key keeps its last value. Names
	 * come from CompleteName when present. Otherwise the loose name fields are used, with FileAs
	 * preferred over DisplayName for FullName. HTML notes are stripped of tags. SearchAddresses
	 * also uses this for directory results.
	 */
	private Contact extractContact(ExchangeServiceBinding.ContactItemType citype)
	{
		Contact cnt = new Contact();
		
		// Extract ID
		if (citype.ItemId != null) {
			cnt.ContactChangeKey = citype.ItemId.ChangeKey; 
			cnt.ContactID =  citype.ItemId.Id;
		}
		
		// Extract Direction.
		cnt.Direction = 1; 
		
		// Extract Email Addresses
		if (citype.EmailAddresses != null) {
			for (int i=0; i<citype.EmailAddresses.length; i++) {
				ExchangeServiceBinding.EmailAddressDictionaryEntryType em = citype.EmailAddresses[i]; 
				if (em.Key == ExchangeServiceBinding.EmailAddressKeyType.EmailAddress1)
					cnt.Email1 = em.Value; 
				if (em.Key == ExchangeServiceBinding.EmailAddressKeyType.EmailAddress2)
					cnt.Email2 = em.Value; 
				if (em.Key == ExchangeServiceBinding.EmailAddressKeyType.EmailAddress3)
					cnt.Email3 = em.Value; 
			}
		}
		
		// Extract Phone numbers
		if (citype.PhoneNumbers != null) {
			for (int i=0; i<citype.PhoneNumbers.length; i++) {
				ExchangeServiceBinding.PhoneNumberDictionaryEntryType ph = citype.PhoneNumbers[i]; 
				
				if (ph.Key == ExchangeServiceBinding.PhoneNumberKeyType.HomePhone) 
					cnt.HPhone= ph.Value; 
				if (ph.Key == ExchangeServiceBinding.PhoneNumberKeyType.BusinessPhone) 
					cnt.WPhone= ph.Value; 
				if (ph.Key == ExchangeServiceBinding.PhoneNumberKeyType.MobilePhone) 
					cnt.MPhone= ph.Value; 
				if (ph.Key == ExchangeServiceBinding.PhoneNumberKeyType.HomeFax) 
					cnt.HFax= ph.Value; 
				if (ph.Key == ExchangeServiceBinding.PhoneNumberKeyType.BusinessFax) 
					cnt.WFax= ph.Value; 
				if (ph.Key == ExchangeServiceBinding.PhoneNumberKeyType.OtherFax) 
					cnt.OFax= ph.Value; 
				if (ph.Key == ExchangeServiceBinding.PhoneNumberKeyType.AssistantPhone) 
					cnt.AssistPhone= ph.Value; 
				if (ph.Key == ExchangeServiceBinding.PhoneNumberKeyType.PrimaryPhone) 
					cnt.PrimaryPhone= ph.Value; 
				
			}
		}
		
		
		// Extract IM Addresses
		if (citype.ImAddresses != null) {
			for (int i=0; i<citype.ImAddresses.length; i++) {
				ExchangeServiceBinding.ImAddressDictionaryEntryType im = citype.ImAddresses[i]; 
				
				if (im.Key == ExchangeServiceBinding.ImAddressKeyType.ImAddress1)
					cnt.IM1 = im.Value; 
				if (im.Key == ExchangeServiceBinding.ImAddressKeyType.ImAddress2)
					cnt.IM2 = im.Value; 
				if (im.Key == ExchangeServiceBinding.ImAddressKeyType.ImAddress3)
					cnt.IM3 = im.Value; 
			}
		}
		
		// Extract Addresses
		if (citype.PhysicalAddresses != null) {
			for (int i=0; i<citype.PhysicalAddresses.length; i++) {
				ExchangeServiceBinding.PhysicalAddressDictionaryEntryType pa = citype.PhysicalAddresses[i]; 
				
				if (pa.Key == ExchangeServiceBinding.PhysicalAddressKeyType.Home)
					cnt.HAddress = stringizeAddress(pa); 
				if (pa.Key == ExchangeServiceBinding.PhysicalAddressKeyType.Business)
					cnt.WAddress = stringizeAddress(pa); 
				if (pa.Key == ExchangeServiceBinding.PhysicalAddressKeyType.Other)
					cnt.OAddress = stringizeAddress(pa); 
			}
		}
		
		cnt.AssistantName = citype.AssistantName; 
		cnt.Birthday = citype.Birthday; 
		cnt.Organization = citype.CompanyName; 
		cnt.Title = citype.JobTitle; 
		cnt.WeddingAnniversary = citype.WeddingAnniversary; 
		cnt.SpouseName = citype.SpouseName; 
		

		if (citype.CompleteName != null) {
			cnt.FirstName = citype.CompleteName.FirstName; 
			cnt.LastName = citype.CompleteName.LastName; 
			cnt.MI = citype.CompleteName.MiddleName;
			cnt.FullName = citype.CompleteName.FullName; 
		}
		else {
			cnt.FirstName = citype.GivenName; 
			cnt.LastName = citype.Surname; 
			cnt.MI = citype.MiddleName;
			if (citype.FileAs != null)
				cnt.FullName = citype.FileAs; 
			else
				cnt.FullName = citype.DisplayName; 
		}
		
		// Extract body
		if (citype.Body != null && citype.Body.Value != null) {
			if (citype.Body.BodyType1 == ExchangeServiceBinding.BodyTypeType.HTML) {
				// Strip off XML tags
				cnt.Note = MailMessage.StripXML(citype.Body.Value);  					
			}
			else
				cnt.Note = citype.Body.Value;  					
		}
		
		UIHelpers.UpdateUI(null, null, "Contact: " + cnt.FullName); 
		return cnt; 
	}
	
	/**
	 * Joins the non-null parts in the fixed order street, city, state, postal code, country, each
	 * followed by a newline, so an absent part leaves no blank line. Example: street "1 Main St"
	 * and city "Springfield" alone give "1 Main St\nSpringfield\n".
	 */
	protected String stringizeAddress(ExchangeServiceBinding.PhysicalAddressDictionaryEntryType pa) {
		StringBuilder sb = new StringBuilder(); 
		if (pa.Street != null)
			sb.append(pa.Street).append("\n"); 
		if (pa.City!= null)
			sb.append(pa.City).append("\n"); 
		if (pa.State != null)
			sb.append(pa.State).append("\n"); 
		if (pa.PostalCode != null)
			sb.append(pa.PostalCode).append("\n"); 
		if (pa.CountryOrRegion != null)
			sb.append(pa.CountryOrRegion).append("\n"); 
		
		return sb.toString(); 
	}
	
	/**
	 * Fields are filled by line position only: 0 Street, 1 City, 2 State, 3 PostalCode, 4
	 * CountryOrRegion. Missing trailing lines leave those fields unset, and a null input returns an
	 * empty entry.
	 */
	protected ExchangeServiceBinding.PhysicalAddressDictionaryEntryType splitAddress(String pa) {
		// The entry is created through mProxy, so mProxy must be set even though no call is made.
		ExchangeServiceBinding.PhysicalAddressDictionaryEntryType pad = mProxy.new PhysicalAddressDictionaryEntryType(); 
		
		if (pa != null) {
			// The whole text is escaped before splitting, so every part comes out already
			// XML-escaped for a request. The trailing newline from stringizeAddress adds no extra
			// part, because String.split drops trailing empty strings.
			String[] lines = StoopidHelpers.EncodeXML(pa).split("\n"); 
			
			// The order is
			// 0 - Street
			// 1 - City
			// 2 - State
			// 3 - Postal Code 
			// 4 - Country 
			if (lines.length >= 1) pad.Street = lines[0]; 
			if (lines.length >= 2) pad.City = lines[1]; 
			if (lines.length >= 3) pad.State = lines[2]; 
			if (lines.length >= 4) pad.PostalCode = lines[3];
			if (lines.length >= 5) pad.CountryOrRegion = lines[4]; 
		}
		
		return pad; 
	}
	
	/**
	 * Maps a plain message: read state, subject, received time, folder id, and the sender through
	 * extractRecipient. Importance maps High to 2, Low to 0 and anything else to 1. To and Cc are
	 * rebuilt from the recipient arrays as "Name<address>" entries joined by ";", with angle
	 * brackets in names turned into square ones so only the address sits in angle brackets. Two
	 * recipients give "NAME1<ADDR1>;NAME2<ADDR2>".
	 */
	private MailMessage extractMailMessage(ExchangeServiceBinding.MessageType msg) {
		MailMessage mms = new MailMessage(); 
		
		mms.MessageID = msg.ItemId.Id;
		mms.MessageChangeKey = msg.ItemId.ChangeKey; 
		
		if (msg.Body != null) {
			mms.Body = msg.Body.Value;
			mms.BodyFormat = msg.Body.BodyType1.toString(); 
		}
		
		mms.IsSeen = msg.IsRead; 
		mms.Subject = msg.Subject; 
		mms.ReceivedOn = msg.DateTimeReceived; 
		mms.FolderID = msg.ParentFolderId.Id; 
		mms.StrFrom = extractRecipient(msg.From); 
		if (msg.Importance == ExchangeServiceBinding.ImportanceChoicesType.High) 
			mms.Importance = 2; 
		else if (msg.Importance == ExchangeServiceBinding.ImportanceChoicesType.Low) 
			mms.Importance = 0; 
		else 
			mms.Importance = 1; 
		
		// Extract the attachment names 
		if (msg.Attachments != null && msg.Attachments.length > 0) {
			mms.AttachmentList = "";
			
			for (int iatt=0; iatt<msg.Attachments.length; iatt++) {
				ExchangeServiceBinding.AttachmentType att =  msg.Attachments[iatt]; 
				
				// Only file attachments are counted. 
				// Skip inline attachments (those with a content id or location)
				if (att.ContentId == null && att.ContentLocation == null && att.ParentTag.equalsIgnoreCase("FileAttachment")) {
					try {
						// Each file attachment adds one "id<TAB>name" line and one to
						// AttachmentCount. An entry that throws, for example one with no
						// attachment id, is skipped without stopping the rest.
						mms.AttachmentList = String.format("%s%s\t%s\n", mms.AttachmentList, att.AttachmentId.Id, att.Name); 
						mms.AttachmentCount++; 
					} catch (Exception ex) {
						
					}   					
				}
			}
		}
		
		// Errors while building the recipient strings are swallowed, which leaves StrTo with
		// whatever had been built by then. The Cc block below behaves the same.
		try { 
			if (msg.ToRecipients != null && msg.ToRecipients.length > 0) {
				mms.StrTo = ""; 
				for (int ito=0; ito<msg.ToRecipients.length; ito++) {
					ExchangeServiceBinding.EmailAddressType eat = msg.ToRecipients[ito]; 
					if (mms.StrTo.length() > 0)
						mms.StrTo = mms.StrTo + ";"; 
					
					if (eat.Name!= null)
						mms.StrTo = mms.StrTo + eat.Name.replace('<', '[').replace('>', ']'); 
					if (eat.EmailAddress != null)
						mms.StrTo = mms.StrTo + "<" + eat.EmailAddress + ">"; 
				}
			}
		} catch (Exception ex) {
			
		}
		
		try { 
			if (msg.CcRecipients != null && msg.CcRecipients.length > 0) {
				mms.StrCC = ""; 
				for (int ito=0; ito<msg.CcRecipients.length; ito++) {
					ExchangeServiceBinding.EmailAddressType eat = msg.CcRecipients[ito]; 
					if (mms.StrCC.length() > 0)
						mms.StrCC = mms.StrCC + ";"; 
					
					if (eat.Name!= null)
						mms.StrCC = mms.StrCC + eat.Name.replace('<', '[').replace('>', ']'); 
					if (eat.EmailAddress != null)
						mms.StrCC = mms.StrCC + "<" + eat.EmailAddress + ">"; 
				}
			}
		} catch (Exception ex) {

		}
		
		UIHelpers.UpdateUI(null, null, "Message: " + mms.Subject); 
		return mms; 
	}
	
	/**
	 * Creates a new pull subscription and stores its id, its watermark and a local expiry 1440
	 * minutes from now, then saves them with saveRuntime. Contacts, calendar and inbox always take
	 * slots 0 to 2, and enabled folder i takes slot 3+i, so two enabled folders make an array of
	 * five. If listing the enabled folders fails, only the three basic folders are used. Returns
	 * false with text in sbError when the reply is empty or an exception occurs.
	 */
	private boolean RenewSubscription(StatusBarUpdater uiUpdater, AccountParameters AccountParams, StringBuilder sbError) {
		SQLiteDatabase db = getDatabase(mContext, true, true); 
		
		try {
			
			UIHelpers.UpdateUI(uiUpdater, null, "Renewing subscription..."); 
			
			ExchangeServiceBinding.DistinguishedFolderIdType dfid = null; 
			ExchangeServiceBinding.FolderIdType fitype = null; 
			ExchangeServiceBinding.SubscribeType st = mProxy.new SubscribeType(); 
			ExchangeServiceBinding.PullSubscriptionRequestType psrt = mProxy.new PullSubscriptionRequestType();
			st.Item = psrt; 
			
			// Reload to get the last watermark. 
			AccountParams.reload(db); 
			
			// The reload just before this line refreshes the account from the database, so the
			// request starts from the last saved watermark rather than a stale in-memory one.
			psrt.Watermark = AccountParams.LastWaterMark; 
			
			// Add all the enabled folders
			ArrayList<Folder> enabledFolders = null; 
			
			try
			{
				enabledFolders = Folder.getEnabledFolders(db, true); 
			}  
			catch (Exception ex) 
			{
				// Ignored; only the basic folders are subscribed then
			}
			
			int nFolders = 3;  // We always start with the 3 basic folders
			
			// But we might have more
			if (enabledFolders != null && enabledFolders.size() > 0) {
				nFolders = nFolders + enabledFolders.size(); 
			}
			
			// Allocate the array
			psrt.FolderIds = new ExchangeServiceBinding.BaseFolderIdType[nFolders]; 
			
			// Add the three basic folders
			dfid = mProxy.new DistinguishedFolderIdType(); 
			dfid.Id = ExchangeServiceBinding.DistinguishedFolderIdNameType.contacts;
			psrt.FolderIds[0] = dfid; 
			dfid = mProxy.new DistinguishedFolderIdType(); 
			dfid.Id = ExchangeServiceBinding.DistinguishedFolderIdNameType.calendar;
			psrt.FolderIds[1] = dfid; 
			dfid = mProxy.new DistinguishedFolderIdType(); 
			dfid.Id = ExchangeServiceBinding.DistinguishedFolderIdNameType.inbox;
			psrt.FolderIds[2] = dfid; 
			
			if (enabledFolders != null && enabledFolders.size() > 0) {
				for (int i=0; i<enabledFolders.size(); i++) {
					Folder fld = enabledFolders.get(i); 
					
					// If it's not a distinguished folder then we can add it using it's ID.
					// Otherwise, we must use the Distinguished folder type to pick it
					// up. 
					if (fld.IsDistingiushed == false) {
						fitype = mProxy.new FolderIdType(); 
						fitype.Id = fld.FolderID; 
						// A folder that is not distinguished is addressed by its stored id in the
						// slot after the three basic folders.
						psrt.FolderIds[3+i] = fitype; 
					}
					else {
						// A folder marked distinguished is subscribed as the inbox, whatever its
						// name.
						dfid = mProxy.new DistinguishedFolderIdType(); 
						dfid.Id = ExchangeServiceBinding.DistinguishedFolderIdNameType.inbox;
						psrt.FolderIds[3+i] = dfid; 
					}
				}
			}
			
			// Add all the notification event types
			psrt.EventTypes =  new ExchangeServiceBinding.NotificationEventTypeType[] {
					ExchangeServiceBinding.NotificationEventTypeType.CopiedEvent,
					ExchangeServiceBinding.NotificationEventTypeType.CreatedEvent,
					ExchangeServiceBinding.NotificationEventTypeType.DeletedEvent,
					ExchangeServiceBinding.NotificationEventTypeType.ModifiedEvent,
					ExchangeServiceBinding.NotificationEventTypeType.MovedEvent, 
					ExchangeServiceBinding.NotificationEventTypeType.NewMailEvent
			};
			
			// Timeout in minutes. It matches the 1440 minutes added to the local expiry below.
			psrt.Timeout = 1440; 
			
			ExchangeServiceBinding.SubscribeResponseType srt = mProxy.Subscribe(st); 
			if (srt != null && srt.ResponseMessages != null && srt.ResponseMessages.Items != null && srt.ResponseMessages.Items.length > 0) {
				ExchangeServiceBinding.SubscribeResponseMessageType srmt = (ExchangeServiceBinding.SubscribeResponseMessageType)srt.ResponseMessages.Items[0]; 

				AccountParams.SubscriptionID = srmt.SubscriptionId; 
				AccountParams.LastWaterMark = srmt.Watermark; 
				Calendar cal = Calendar.getInstance();
				// The local expiry is counted from when the reply arrived, on the device clock.
				// synchronizeAll compares it with the current time to decide when to renew.
				cal.add(Calendar.MINUTE, 1440); 
				AccountParams.SubscriptionExpiration = cal.getTime(); 
				
				String error = ""; 
				
				db = getDatabase(mContext, true, true); 
				AccountParams.saveRuntime(db, error); 
				
				return true; 
			}
			else {
				sbError.append("Error renewing subscription: Refresh folder list and try again."); 
			}
		} catch (Exception ex) {
			String err = String.format("%s-> Error renewing a subscription", ex.getMessage()); 
			sbError.append(err); 
			Log.e(WebServiceProxyBase.WS_PROXY_TAG, err); 
		}
		
		return false; 
	}	


	
	
	
	
	
	
	/**
	 * Sends mail with one CreateItem call. The account signature is appended: after two <br> with
	 * newlines removed when both the signature and the body are HTML, otherwise after two
	 * newlines. SendAction selects the item type: 2 reply, 3 reply-all, 4 forward, and any other
	 * value a new message. The first three refer to the original by id and change key. When
	 * attachments are listed, the item is only saved to Drafts and createAndSendWithAttachments
	 * finishes the job.
	 */
	@Override
	public boolean SendMessage(StatusBarUpdater uiUpdater, AccountParameters accountParams, MailMessage msg, StringBuilder sbError)
	{
		try
		{
			UIHelpers.UpdateUI(uiUpdater, null, "Sending message...");
			
			
			CreateItemType cit = mProxy.new CreateItemType();
			
			cit.MessageDisposition = MessageDispositionType.SendAndSaveCopy;
			
			cit.Items = mProxy.new NonEmptyArrayOfAllItemsType();
			
			cit.Items.Items = new ItemType[1];
			
			BodyType bt = mProxy.new BodyType();
			// valueOf needs BodyFormat to name a BodyTypeType constant exactly. A null or unknown
			// value throws, and the catch turns that into false with the text in sbError.
			bt.BodyType1 = BodyTypeType.valueOf(msg.BodyFormat);
			
			
			String sBody = msg.Body;
			
			if(null == sBody)
				sBody = "";
			
			//if a signature is set, then append it to the end
			if(null != accountParams)
			{
				// A null body was already turned into the empty string, so the signature can be
				// appended without a null check.
				if(null != accountParams.MessageSignature)
				{					
					if(accountParams.isSignatureHTML() &&
					   null != msg.BodyFormat &&
					   msg.BodyFormat.equals("HTML"))
							sBody+="<br><br>" +  accountParams.MessageSignature.replace("\n", "");
					else
						sBody+="\n\n" + accountParams.MessageSignature;
				}
			}
			
			// HTML bodies are wrapped and have their newlines turned into <br> before escaping.
			// Plain text is only escaped.
			if(null != msg.BodyFormat &&
					   msg.BodyFormat.equals("HTML"))
				bt.Value = StoopidHelpers.EncodeXML(StoopidHelpers.HTMLWrap(msg.BodyFormat,sBody).replace("\n", "<br>"));
			else
				bt.Value = StoopidHelpers.EncodeXML(sBody);
				
			
			// Reply, reply-all and forward share one pattern: the new item references the original
			// by id and change key, and all three recipient lists are filled.
			switch(msg.SendAction)
			{
			
				case 2:
						ReplyToItemType rtit = mProxy.new ReplyToItemType();
						cit.Items.Items[0] = rtit;
						
						// With QuoteOriginal set the text goes into NewBodyContent, otherwise it
						// becomes the item's Body.
						if(msg.QuoteOriginal)
							rtit.NewBodyContent = bt;
						else
							rtit.Body = bt;	
						
						rtit.ToRecipients = MakeRecipientArray(mProxy,msg.StrTo);
						rtit.CcRecipients = MakeRecipientArray(mProxy,msg.StrCC);
						rtit.BccRecipients = MakeRecipientArray(mProxy,msg.StrBCC);
						
						ItemIdType iit = mProxy.new ItemIdType();
						iit.Id = msg.OriginalMessageID;
						iit.ChangeKey = msg.OriginalMessageChangeKey;
						rtit.ReferenceItemId = iit;
						
						break;
				case 3:
						ReplyAllToItemType rait = mProxy.new ReplyAllToItemType();
						cit.Items.Items[0] = rait;
						
						if(msg.QuoteOriginal)
							rait.NewBodyContent = bt;
						else
							rait.Body = bt;	
						
						rait.ToRecipients = MakeRecipientArray(mProxy,msg.StrTo);
						rait.CcRecipients = MakeRecipientArray(mProxy,msg.StrCC);
						rait.BccRecipients = MakeRecipientArray(mProxy,msg.StrBCC);
						
						ItemIdType iit1 = mProxy.new ItemIdType();
						iit1.Id = msg.OriginalMessageID;
						iit1.ChangeKey = msg.OriginalMessageChangeKey;
						rait.ReferenceItemId = iit1;
						
						break;
				case 4:
					ForwardItemType fwit = mProxy.new ForwardItemType();
					cit.Items.Items[0] = fwit;
					
					if(msg.QuoteOriginal)
						fwit.NewBodyContent = bt;
					else
						fwit.Body = bt;	
					
					fwit.ToRecipients = MakeRecipientArray(mProxy,msg.StrTo);
					fwit.CcRecipients = MakeRecipientArray(mProxy,msg.StrCC);
					fwit.BccRecipients = MakeRecipientArray(mProxy,msg.StrBCC);
					
					ItemIdType iit2 = mProxy.new ItemIdType();
					iit2.Id = msg.OriginalMessageID;
					iit2.ChangeKey = msg.OriginalMessageChangeKey;
					fwit.ReferenceItemId = iit2;
					
					break;
					
				default:
					MessageType mit = mProxy.new MessageType();
					cit.Items.Items[0] = mit;
					
					mit.Body = bt;
					
					mit.ToRecipients = MakeRecipientArray(mProxy,msg.StrTo);
					mit.CcRecipients = MakeRecipientArray(mProxy,msg.StrCC);
					mit.BccRecipients = MakeRecipientArray(mProxy,msg.StrBCC);			
					
					break;					
			};
			
			// Any attachment list switches the disposition to SaveOnly in the Drafts folder. The
			// files are added to that stored item before it is sent from there.
			if(null != msg.AttachmentList &&
				msg.AttachmentList.length() > 0)
			{
				cit.MessageDisposition = MessageDispositionType.SaveOnly;
				cit.MessageDispositionSpecified = true;				
				
				DistinguishedFolderIdType dfDraftsFolder = mProxy.new DistinguishedFolderIdType();
				dfDraftsFolder.Id = DistinguishedFolderIdNameType.drafts;
				
				cit.SavedItemFolderId = mProxy.new TargetFolderIdType();
				cit.SavedItemFolderId.Item = dfDraftsFolder;
			}
			
			// The subject is set after the switch, so it lands on whichever item type was created.
			cit.Items.Items[0].Subject = StoopidHelpers.EncodeXML(msg.Subject);
			
			CreateItemResponseType cirt = mProxy.CreateItem(cit);
			
			if(null != cirt &&
			   null!= cirt.ResponseMessages &&
			   null != cirt.ResponseMessages.Items &&
			   cirt.ResponseMessages.Items.length > 0)
			{
				ItemInfoResponseMessageType iirm = 
					(ItemInfoResponseMessageType)cirt.ResponseMessages.Items[0];
				
				// On NoError without attachments the mail has already gone out. With attachments,
				// the stored item's id and change key are handed on to the attachment step.
				if(iirm.ResponseCode == ResponseCodeType.NoError)
				{
					if(null != msg.AttachmentList &&
					   msg.AttachmentList.length() > 0)
					{
						ItemIdType iiItemid = mProxy.new ItemIdType();
						// The created item's id and change key come from the first item of the
						// first response message.
						iiItemid.Id = iirm.Items.Items[0].ItemId.Id;
						iiItemid.ChangeKey = iirm.Items.Items[0].ItemId.ChangeKey;
						
						return createAndSendWithAttachments(iiItemid,msg.AttachmentList);
					}
					else return true;					
				}
				else
				{
					String sErr = "Error sending message :" + iirm.MessageText;
					sbError.append(sErr);
					CallLogger.Log(sErr);					
				}
			}
			else
			{
				String sErr = "Error sending message, CreateItemResponse returned NULL";
				sbError.append(sErr);
				CallLogger.Log(sErr);	
			}
		}
		catch(Exception e)
		{
			String sErr = "Exception sending message:" + e.getMessage();
			sbError.append(sErr);
			CallLogger.Log("Sending Message",e);
		}
		
		
		return false;
	}
	
	
	/**
	 * Here attachmentList holds local file paths, one per line. Each existing file is attached in
	 * turn, and the next attachment uses the root item id and change key returned by the previous
	 * one. A failed attachment keeps the previous id. Missing files and per-file exceptions are
	 * skipped silently. The item is then sent from Drafts, and true is returned unless SendItem
	 * throws.
	 */
	private boolean createAndSendWithAttachments(ItemIdType iiItemid,String attachmentList)
	{
		String[] atts = attachmentList.split("\n");
		
		ItemIdType itemID = iiItemid;
		
		if(atts != null &&
		   atts.length != 0)
		{
			for(int att = 0; att < atts.length; att++)
			{
				// Empty lines are skipped, so a blank entry in the list does nothing.
				if(atts[att].length() != 0)
				{
					try
					{
						File fl = new File(atts[att]);
						
						if(fl.exists())
						{
							ItemIdType iit = addAttachmentToItem(atts[att],itemID);
							itemID = (iit!= null)?iit:itemID;				
						}
					}
					catch(Exception e){;}
				}
			}
		}
		
		//send the message from drafts
		
		try
		{
			// Sending happens even when no file could be attached, so the message still goes out
			// without them.
			sendMessageFromDrafts(itemID);
			return true;
		}
		catch(WebServiceException e)
		{
			CallLogger.Log("Exception Sending Message",e);
		}
		
		return false;
	}
	
	/**
	 * Sends the stored item and saves a copy to Sent Items. An error reply is only logged, so the
	 * caller reports success unless the call itself throws.
	 */
	private void sendMessageFromDrafts(ItemIdType iiCreateItemid) throws WebServiceException
	{
		SendItemType siSendItem = mProxy.new SendItemType();
		
		siSendItem.ItemIds = new BaseItemIdType[1];
		
		siSendItem.SavedItemFolderId = mProxy.new TargetFolderIdType();
		
		DistinguishedFolderIdType siSentItemsFolder = mProxy.new DistinguishedFolderIdType();
		siSentItemsFolder.Id = DistinguishedFolderIdNameType.sentitems;
		
		siSendItem.SavedItemFolderId.Item = siSentItemsFolder;	
		
		siSendItem.SaveItemToFolder = true;		
		
		siSendItem.ItemIds[0] = iiCreateItemid;
								
		SendItemResponseType srSendItemResponseMessage = mProxy.SendItem(siSendItem);
		
		// Only the first response message is checked for an error class.
		if(srSendItemResponseMessage.ResponseMessages.Items[0].ResponseClass ==
			ResponseClassType.Error)
		{
			CallLogger.Log("Error sending message : " + 
							srSendItemResponseMessage.ResponseMessages.Items[0].MessageText);
		}
	}
	
	/**
	 * Reads the file into a buffer sized by File.length and uploads it as one file attachment
	 * named after the file. Returns the root item id and change key from the reply, or null when
	 * the server reports an error. I/O and web-service exceptions propagate to the caller, which
	 * catches them per file.
	 */
	private ItemIdType addAttachmentToItem(String att,ItemIdType iiItemid) throws WebServiceException, IOException
	{
		ItemIdType iiAttachmentItemid = mProxy.new ItemIdType();
		
		File fl = new File(att);
		FileInputStream fis = new FileInputStream(att);
		
		// The buffer length is File.length cast to int, so the whole file is held in memory before
		// upload.
		byte[] buff = new byte[(int)fl.length()];
		try {
			fis.read(buff);
		} finally {
		
			fis.close();
		}
		
		FileAttachmentType faFileAttach = mProxy.new FileAttachmentType();
		faFileAttach.Content = buff;
		faFileAttach.Name = fl.getName();
		
		CreateAttachmentType amAttachmentMessage = mProxy.new CreateAttachmentType();
		amAttachmentMessage.Attachments = new AttachmentType[1];
		amAttachmentMessage.Attachments[0] = faFileAttach;
		amAttachmentMessage.ParentItemId = iiItemid;
		
		CreateAttachmentResponseType caCreateAttachmentResponse = 
			mProxy.CreateAttachment(amAttachmentMessage);
		
		if(caCreateAttachmentResponse.ResponseMessages.Items[0].ResponseClass ==
			ResponseClassType.Error)
		{
			CallLogger.Log("Error attaching file : " + 
							caCreateAttachmentResponse.ResponseMessages.Items[0].MessageText);
			return null;
		}
		else
		{
			AttachmentInfoResponseMessageType amAttachmentResponseMessage =
				(AttachmentInfoResponseMessageType)caCreateAttachmentResponse.ResponseMessages.Items[0];
			
			CallLogger.Log("Attachment was created");
			
			// Adding an attachment changes the parent item. The root item id and change key from
			// the reply therefore replace the ones passed in for the next step.
			iiAttachmentItemid.Id = amAttachmentResponseMessage.Attachments[0].AttachmentId.RootItemId;
			iiAttachmentItemid.ChangeKey = amAttachmentResponseMessage.Attachments[0].AttachmentId.RootItemChangeKey;
		}
		
		return iiAttachmentItemid;
	}
	

	/**
	 * Updates only the message's IsRead field with one UpdateItem, using the caller's id and
	 * change key. Returns true whenever any response message comes back, even with an error code,
	 * which is only logged. An empty response or an exception gives false.
	 */
	@Override
	public boolean MarkItemRead(StatusBarUpdater uiUpdater, AccountParameters accountParams, String originalMessageID, String originalMessageChangeKey, StringBuilder sbError, boolean bRead)
	{
		try
		{
			UpdateItemType uit = mProxy.new UpdateItemType();
			
			// SaveOnly: the change is stored and nothing is sent.
			uit.MessageDisposition = MessageDispositionType.SaveOnly;
			uit.MessageDispositionSpecified = true;
			
			ItemIdType iit = mProxy.new ItemIdType();			
			iit.Id = originalMessageID;
			iit.ChangeKey = originalMessageChangeKey;
			
			uit.ItemChanges = new ItemChangeType[1];
			
			ItemChangeType ict = mProxy.new ItemChangeType();
			ict.Item = iit;
			ict.Updates = new ItemChangeDescriptionType[1];
			
			uit.ItemChanges[0] = ict;
			
			PathToUnindexedFieldType pift = mProxy.new PathToUnindexedFieldType();
			pift.FieldURI = UnindexedFieldURIType.messageIsRead;
			
			MessageType msgit = mProxy.new MessageType();
			
			msgit.IsRead = bRead;
			msgit.IsReadSpecified = true;
			
			SetItemFieldType sift = mProxy.new SetItemFieldType();
			sift.Item = pift;
			sift.Item1 = msgit;
			
			ict.Updates[0] = sift;
			
			uit.ConflictResolution = ConflictResolutionType.AutoResolve;
			
			UpdateItemResponseType uirt = mProxy.UpdateItem(uit);
			
			// Only the first response message is read. A NoError reply and an error reply both
			// give true here.
			if(null != uirt &&
			   null!= uirt.ResponseMessages &&
			   null != uirt.ResponseMessages.Items &&
			   uirt.ResponseMessages.Items.length > 0)
			{
				UpdateItemResponseMessageType iirm = 
					(UpdateItemResponseMessageType)uirt.ResponseMessages.Items[0];
				
				if(iirm.ResponseCode == ResponseCodeType.NoError)
					return true;
				else
				{
					Log.e("WND-DBG","Error updating message :" + iirm.MessageText);
					return true;
				}
			}
			else
				Log.e("WND-DBG","Error updating message");
		}
		catch(Exception e)
		{}
		
		return false;
	}
	
	
	
	/**
	 * Parses a recipient string into address entries. Any entry whose address fails validation
	 * goes to resolveName, which returns the directory address or the text unchanged. Returns null
	 * for a null, empty or unparsable string, which leaves that recipient field unset on the
	 * request.
	 */
	private EmailAddressType[] MakeRecipientArray(ExchangeServiceBinding proxy, String strTo)
	{
		if(null != strTo &&
				strTo.length() != 0)
		{
			ArrayList<Addressee> adds = Addressee.ParseAddresses(strTo);
			
			if(null != adds &&
			   adds.size() >= 1)
			{
				EmailAddressType[] addarray = new EmailAddressType[adds.size()];
				
				for(int i = 0; i < adds.size(); i++)
				{
					Addressee ad = adds.get(i);
					
					if(false == Addressee.IsValidEmail(ad.Email))
					{
						ad.Email = resolveName(ad.Email);					
					}
					
					
					EmailAddressType eat = proxy.new EmailAddressType();
					eat.EmailAddress = ad.Email;
					eat.Name = ad.Name;
					addarray[i] = eat;
					
				}
				
				return addarray;
			}
		}
		
		return null;
	}
	
	/**
	 * Uses the first resolution's mailbox address when it is non-empty. Every other outcome,
	 * including an exception, returns the input text, so the caller always has a value to send.
	 */
	private String resolveName(String email)
	{
		try
		{
			ResolveNamesType rnt = mProxy.new ResolveNamesType();
			rnt.ReturnFullContactData= true;
			rnt.UnresolvedEntry = email;
			
			ResolveNamesResponseType rnrt = mProxy.ResolveNames(rnt);
			
			if(null!= rnrt &&
			   null != rnrt.ResponseMessages && 
			   null !=  rnrt.ResponseMessages.Items && 
			   rnrt.ResponseMessages.Items.length > 0)
			{
				ResolveNamesResponseMessageType rnrmt = 
					(ResolveNamesResponseMessageType)rnrt.ResponseMessages.Items[0];
				
				// Several matches can come back for an ambiguous entry. Only the first is used.
				if(null != rnrmt.ResolutionSet &&
				   null != rnrmt.ResolutionSet.Resolution &&
				   rnrmt.ResolutionSet.Resolution.length > 0)
				{
					ResolutionType rt = rnrmt.ResolutionSet.Resolution[0];
					
					if(null != rt.Mailbox &&
					   null != rt.Mailbox.EmailAddress && 
					   rt.Mailbox.EmailAddress.length() > 0)
						return rt.Mailbox.EmailAddress;					
				}
			}			
		}
		catch(Exception e)
		{
			Log.e("WND-DBG","Exception resolving address:" + e.getMessage());
		}
		
		return email;
	}
	
	

	
	// fetch all the contacts from the server for the selected account
	@Override
	public int  fetchAllContacts(StatusBarUpdater uiupdater, AccountParameters accountParms, StringBuilder sbError)
	{
		// Full contact download in pages of ten ids. Returns 0 after a complete pass, and -1 when
		// any FindItem call returns nothing or an exception is thrown. Contacts already saved from
		// earlier pages stay saved when a later page fails.
		int nChanges = 0;
		try
		{
	       if(!initializeForCall(sbError)) return -1;
			UIHelpers.UpdateUI(uiupdater, null,"Starting download...");

	        ExchangeServiceBinding.FindItemType fit = mProxy.new FindItemType();
			fit.ParentFolderIds = new ExchangeServiceBinding.BaseFolderIdType[1];
			ExchangeServiceBinding.DistinguishedFolderIdType dfid = mProxy.new DistinguishedFolderIdType();
			dfid.Id = ExchangeServiceBinding.DistinguishedFolderIdNameType.contacts;
			fit.ParentFolderIds[0] = dfid;
			fit.Traversal = ExchangeServiceBinding.ItemQueryTraversalType.Shallow;
			
			ExchangeServiceBinding.ItemResponseShapeType irst = mProxy.new ItemResponseShapeType();
			irst.BaseShape = ExchangeServiceBinding.DefaultShapeNamesType.IdOnly;
			irst.IncludeMimeContent = false;
			irst.IncludeMimeContentSpecified = true;			
			fit.ItemShape = irst;
			
			ExchangeServiceBinding.IndexedPageViewType ipv = mProxy.new IndexedPageViewType();
			fit.Item = ipv;
			ipv.BasePoint = ExchangeServiceBinding.IndexBasePointType.Beginning;
			ipv.Offset = 0;
			// Ten ids per page. Each following page view is given the same size and the server's
			// next offset.
			ipv.MaxEntriesReturned = 10;
			ipv.MaxEntriesReturnedSpecified = true;			
			
			boolean bEndLoop = false;
			boolean bNeedsClearing = true;
			
			int nContactsSeen = 0;
			int nTotalContacts = 0;
			
	        while(bEndLoop == false)
	        {
	        	ArrayList<String> contactIDs = new ArrayList<String>();
		        ExchangeServiceBinding.FindItemResponseType firt = mProxy.FindItem(fit);
		        if(firt == null || firt.ResponseMessages == null || firt.ResponseMessages.Items == null || firt.ResponseMessages.Items.length <= 0)
		        {
					UIHelpers.UpdateUI(uiupdater, "Error", "Failed fetching contacts.");
					nChanges = -1;
		        	break;
		        }
		        
		       	for(int i=0; i < firt.ResponseMessages.Items.length; i++)
		       	{
		           	ExchangeServiceBinding.FindItemResponseMessageType firmt = (ExchangeServiceBinding.FindItemResponseMessageType)firt.ResponseMessages.Items[i];
		        	if(firmt.RootFolder != null && firmt.RootFolder.Item != null)
		        	{
			        	nTotalContacts = firmt.RootFolder.TotalItemsInView;
			        	ExchangeServiceBinding.ItemType[] Items = ((ExchangeServiceBinding.ArrayOfRealItemsType)firmt.RootFolder.Item).Items;
			        	if(Items != null)
			        	{
				        	for(int itm = 0; itm < Items.length; itm++)
				        	{
				        		ExchangeServiceBinding.ItemType realitm = Items[itm];
					       		if(realitm.getClass().equals(ExchangeServiceBinding.ContactItemType.class) == true)
					       		{
					       			// Local contacts are cleared once, just before the first
					       			// contact id is queued. A folder with no contacts therefore
					       			// leaves the stored ones untouched.
					       			if(bNeedsClearing == true)
					       			{
				       					clearAllContacts(accountParms.AccountID);
				       					bNeedsClearing = false;
					       			}
					       			
					       			contactIDs.add(realitm.ItemId.Id);
					       		}
				        	}
			        	}
		        	}

		   			if(contactIDs.size() > 0)
		   			{
			   			ArrayList<String> brandNewMails = new ArrayList<String>();
			        	ArrayList<MailMessage> addedChangedMail = new ArrayList<MailMessage>();
			        	ArrayList<Contact> addedChangedContacts = new ArrayList<Contact>();
			        	ArrayList<Task> addedChangedTasks = new ArrayList<Task>();
			        	getChangedEmailsBatch(uiupdater,  brandNewMails,  contactIDs,  addedChangedMail,  addedChangedContacts, addedChangedTasks);
			        	
	
				        // save all the contacts we got.
				        nContactsSeen += addedChangedContacts.size();	        	
			        	
		        	for(int ic=0; ic < addedChangedContacts.size(); ic++)
		        	{
		        		SaveContact(accountParms.AccountID, addedChangedContacts.get(ic));
		        	}
		        	
					UIHelpers.UpdateUI(uiupdater, null,String.format("Got %d contacts of %d",nContactsSeen, nTotalContacts));
					}
			   			
		        	// if we've hit the end of the folder...stop now.
		           	if(firmt.RootFolder.IncludesLastItemInRange == true
		           	|| firmt.RootFolder.IndexedPagingOffset < 1)
		        	{
		        		bEndLoop = true;
		        		break;
		        	}

		           	// Otherwise, lets get the next group
		           	ipv = mProxy.new IndexedPageViewType();
		           	ipv.BasePoint = ExchangeServiceBinding.IndexBasePointType.Beginning;
		           	// The next page starts at the offset the server returned. fit keeps its
		           	// folder, shape and traversal.
		           	ipv.Offset = firmt.RootFolder.IndexedPagingOffset;
					UIHelpers.UpdateUI(uiupdater, null,String.format("Downloaded %d of %d",firmt.RootFolder.IndexedPagingOffset, firmt.RootFolder.TotalItemsInView));

		           	ipv.MaxEntriesReturned = 10;
		           	ipv.MaxEntriesReturnedSpecified = true;			
		           	fit.Item = ipv;
		       	}
	        }

	        
	        
			UIHelpers.UpdateUI(uiupdater, null,"Done fetching contacts.");
		}
		catch(Exception ex)
		{
			String err = ex.getMessage() + "-> Error synchronizing";
	    	sbError.append(err);
			Log.e(WebServiceProxyBase.WS_PROXY_TAG, err);
			UIHelpers.UpdateUI(uiupdater,"Error",err);
			return -1;
		}
		
		return nChanges;
	}
	
	// delete an item on the server
	@Override
	public boolean DeleteItem(StatusBarUpdater uiUpdater, AccountParameters accountParams, String ItemID, String ItemChangeKey, StringBuilder sbError)
	{
		// Moves the item to Deleted Items, covering all occurrences of a task and sending meeting
		// cancellations to all attendees with a saved copy. Only the first response message is
		// read. An empty reply or an exception gives false.
		try
		{
			UIHelpers.UpdateUI(uiUpdater,null,"Deleting item...");

			// A null id or change key means there is no server copy to delete, so the call reports
			// success without contacting the server.
			if(ItemID == null || ItemChangeKey == null) return true;
			
			// create the delete item
       		ExchangeServiceBinding.DeleteItemType dit = mProxy.new DeleteItemType();
       		dit.DeleteType = ExchangeServiceBinding.DisposalType.MoveToDeletedItems;
       		dit.AffectedTaskOccurrences = ExchangeServiceBinding.AffectedTaskOccurrencesType.AllOccurrences;
       		dit.AffectedTaskOccurrencesSpecified = true;
       		dit.SendMeetingCancellations = ExchangeServiceBinding.CalendarItemCreateOrDeleteOperationType.SendToAllAndSaveCopy;
       		dit.SendMeetingCancellationsSpecified = true;       		
       		// add the ID of the item we want to delete
      		dit.ItemIds = new ExchangeServiceBinding.BaseItemIdType[1];
       		ExchangeServiceBinding.ItemIdType biid = mProxy.new ItemIdType();
       		biid.Id = ItemID;
       		biid.ChangeKey = ItemChangeKey;
       		dit.ItemIds[0] = biid;

       		ExchangeServiceBinding.DeleteItemResponseType dirt = mProxy.DeleteItem(dit);
       		if(dirt != null && dirt.ResponseMessages != null && dirt.ResponseMessages.Items != null && dirt.ResponseMessages.Items.length > 0)
       		{
       			ExchangeServiceBinding.ResponseMessageType iirm = dirt.ResponseMessages.Items[0];
       			if(iirm.ResponseCode == ExchangeServiceBinding.ResponseCodeType.NoError) return true;
       			Log.e("WND-DBG", "Error deleting item :" + iirm.MessageText);
       			return true;		// a server error is only logged, the item still counts as handled
       		}
       		
       		Log.e("WND-DBG", "Error deleting item");
		}
		catch(Exception ex)
		{
			Log.e("WND-DBG", "Exception deleting item:" + ex.getMessage());
		}
		
		return false;
	}

	// create or update a contact on the server
	@Override
	public boolean CreateUpdateContact(SQLiteDatabase db, StatusBarUpdater uiUpdater, AccountParameters accountParams, Contact cnt, StringBuilder sbError)
	{
		// Attempt to create or update the contact item in the server.
		try
		{
			// A contact with no OriginalContactID is created as a new item. Otherwise only its
			// changed fields are sent. Any exception is logged and gives false.
			UIHelpers.UpdateUI(uiUpdater,null,"Updating contact...");
			if(cnt.OriginalContactID == null) return createContactItem(cnt);	// we created a new contact
			else return updateContactItem(db, cnt);
		}
		catch(Exception ex)
		{
			Log.e("WND-DBG", "Exception sending message:" + ex.getMessage());
			return false;
		}
	}
	
	/// <summary>
	/// Send the changed fields of an existing contact to the server
	/// </summary>
	private boolean updateContactItem(SQLiteDatabase db, Contact cnt)
	{
		// Diffs the edited contact against the stored row with the same ContactID and sends only
		// the differences. No stored row, or no differences, returns true without a server call.
		// An empty reply or an exception gives false.
		try
		{
			ExchangeServiceBinding.UpdateItemType uit = mProxy.new UpdateItemType();
			ExchangeServiceBinding.ItemIdType iit = mProxy.new ItemIdType();
			iit.Id = cnt.OriginalContactID;
			iit.ChangeKey = cnt.OriginalContactChangeKey;
			Contact org = new Contact();
			String error = "";
			// The stored copy is loaded by the original id, so the edited contact and the row it
			// is compared with share the same key.
			ArrayList<DBBase> al = org.loadWhere(db, false, cnt.getColumnNames(), "ContactID=?", new String[] { cnt.OriginalContactID }, null, null, null, null, error);
			if(al == null || al.size() == 0) return true;
			org = (Contact)al.get(0);
			if(org == null) return true;
			
			ArrayList<ExchangeServiceBinding.ItemChangeDescriptionType> clchanges = getChanges(cnt,org);
			// An empty change list means nothing differs, which counts as success.
			if(clchanges == null || clchanges.size() == 0) return true;
			
			uit.ItemChanges = new ExchangeServiceBinding.ItemChangeType[1];
			ExchangeServiceBinding.ItemChangeType ict = mProxy.new ItemChangeType();
			ict.Item = iit;
			ict.Updates = new ExchangeServiceBinding.ItemChangeDescriptionType[clchanges.size()];
			uit.ItemChanges[0] = ict;
			for(int i=0; i < clchanges.size(); i++)
			{
				ExchangeServiceBinding.ItemChangeDescriptionType icdt = clchanges.get(i);
				ict.Updates[i] = icdt;
			}

			// All differences travel as one ItemChange on one item, applied by the server in list
			// order.
			uit.ConflictResolution = ExchangeServiceBinding.ConflictResolutionType.AutoResolve;
			
			ExchangeServiceBinding.UpdateItemResponseType uirt = mProxy.UpdateItem(uit);
       		if(uirt != null && uirt.ResponseMessages != null && uirt.ResponseMessages.Items != null && uirt.ResponseMessages.Items.length > 0)
       		{
    			ExchangeServiceBinding.UpdateItemResponseMessageType iirm = (ExchangeServiceBinding.UpdateItemResponseMessageType)uirt.ResponseMessages.Items[0];
    			if(iirm.ResponseCode == ExchangeServiceBinding.ResponseCodeType.NoError) return true;
    			Log.e("WND-DBG", "Error updating Contact :" + iirm.MessageText);
    			return true;		// a server error is only logged, the contact still counts as handled
       		}
      		else
       		{
      			Log.e("WND-DBG", "Error updating contact");
           		return false;
       		}

		}
		catch(Exception ex)
		{
			return false;
		}
	}

	/**
	 * Builds one set or delete entry for each field that differs, using getOperationForField. A
	 * cleared field gets a delete; a new or changed field gets a set carrying only that field,
	 * XML-escaped. Birthday uses the Date overload. Phones, e-mail addresses and postal addresses
	 * go through the indexed helpers, keyed by their dictionary key.
	 */
	private ArrayList<ExchangeServiceBinding.ItemChangeDescriptionType> getChanges(Contact cnt, Contact org)
	{
		ArrayList<ExchangeServiceBinding.ItemChangeDescriptionType> clchanges = new ArrayList<ExchangeServiceBinding.ItemChangeDescriptionType>();

		// The note is sent back as a plain-text body, whatever format it had on the server.
		FieldOperation fo = getOperationForField(cnt.Note,org.Note);
		if(fo == FieldOperation.DELETE) addDeleteItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.itemBody,clchanges);
		else if(fo == FieldOperation.CHANGE) 
		{
			ExchangeServiceBinding.ContactItemType cit = mProxy.new ContactItemType();
			cit.Body = mProxy.new BodyType();
			cit.Body.BodyType1 = ExchangeServiceBinding.BodyTypeType.Text;
			cit.Body.Value = StoopidHelpers.EncodeXML(cnt.Note);
			addSetItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.itemBody,cit,clchanges);
		}

		fo = getOperationForField(cnt.AssistantName,org.AssistantName);
		if(fo == FieldOperation.DELETE) addDeleteItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.contactsAssistantName,clchanges);
		else if(fo == FieldOperation.CHANGE) 
		{
			ExchangeServiceBinding.ContactItemType cit = mProxy.new ContactItemType();
			cit.AssistantName = StoopidHelpers.EncodeXML(cnt.AssistantName);
			addSetItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.contactsAssistantName,cit,clchanges);
		}
		
		fo = getOperationForField(cnt.FirstName,org.FirstName);
		if(fo == FieldOperation.DELETE) addDeleteItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.contactsGivenName,clchanges);
		else if(fo == FieldOperation.CHANGE)
		{
			ExchangeServiceBinding.ContactItemType cit = mProxy.new ContactItemType();
			cit.GivenName = StoopidHelpers.EncodeXML(cnt.FirstName);
			addSetItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.contactsGivenName,cit,clchanges);
		}
		
		// FullName feeds two server fields, FileAs and DisplayName, which are always cleared or
		// set together.
		fo = getOperationForField(cnt.FullName, org.FullName);
		if(fo == FieldOperation.DELETE)
		{
			addDeleteItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.contactsFileAs,clchanges);
			addDeleteItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.contactsDisplayName,clchanges);
		}
		else if(fo == FieldOperation.CHANGE)
		{
			ExchangeServiceBinding.ContactItemType cit = mProxy.new ContactItemType();
			cit.FileAs = StoopidHelpers.EncodeXML(cnt.FullName);
			addSetItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.contactsFileAs,cit,clchanges);
			cit = mProxy.new ContactItemType();
			cit.DisplayName = StoopidHelpers.EncodeXML(cnt.FullName);
			addSetItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.contactsDisplayName,cit,clchanges);
		}
		
		fo = getOperationForField(cnt.MI,org.MI);
		if(fo == FieldOperation.DELETE) addDeleteItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.contactsMiddleName,clchanges);
		else if(fo == FieldOperation.CHANGE)
		{
			ExchangeServiceBinding.ContactItemType cit = mProxy.new ContactItemType();
			cit.MiddleName = StoopidHelpers.EncodeXML(cnt.MI);
			addSetItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.contactsMiddleName,cit,clchanges);
		}
		
		fo = getOperationForField(cnt.LastName, org.LastName);
		if(fo == FieldOperation.DELETE) addDeleteItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.contactsSurname,clchanges);
		else if(fo == FieldOperation.CHANGE)
		{
			ExchangeServiceBinding.ContactItemType cit = mProxy.new ContactItemType();
			cit.Surname = StoopidHelpers.EncodeXML(cnt.LastName);
			addSetItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.contactsSurname,cit,clchanges);
		}
		
		fo = getOperationForField(cnt.SpouseName, org.SpouseName);
		if(fo == FieldOperation.DELETE) addDeleteItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.contactsSpouseName,clchanges);
		else if(fo == FieldOperation.CHANGE)
		{
			ExchangeServiceBinding.ContactItemType cit = mProxy.new ContactItemType();
			cit.SpouseName = StoopidHelpers.EncodeXML(cnt.SpouseName);
			addSetItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.contactsSpouseName,cit,clchanges);
		}
		
		fo = getOperationForField(cnt.Title, org.Title);
		if(fo == FieldOperation.DELETE) addDeleteItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.contactsJobTitle,clchanges);
		else if(fo == FieldOperation.CHANGE)
		{
			ExchangeServiceBinding.ContactItemType cit = mProxy.new ContactItemType();
			cit.JobTitle = StoopidHelpers.EncodeXML(cnt.Title);
			addSetItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.contactsJobTitle,cit,clchanges);
		}
		
		fo = getOperationForField(cnt.Birthday,org.Birthday);
		if(fo == FieldOperation.DELETE) addDeleteItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.contactsBirthday,clchanges);
		else if(fo == FieldOperation.CHANGE)
		{
			ExchangeServiceBinding.ContactItemType cit = mProxy.new ContactItemType();
			cit.Birthday = cnt.Birthday;
			addSetItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.contactsBirthday,cit,clchanges);
		}
		
		// Each helper adds its own entries. For addresses that can be up to five, one per changed
		// part.
		handlePhoneType(cnt.WPhone,org.WPhone,ExchangeServiceBinding.PhoneNumberKeyType.BusinessPhone,clchanges);
		handlePhoneType(cnt.HPhone,org.HPhone, ExchangeServiceBinding.PhoneNumberKeyType.HomePhone,clchanges);
		handlePhoneType(cnt.MPhone,org.MPhone, ExchangeServiceBinding.PhoneNumberKeyType.MobilePhone,clchanges);
		handlePhoneType(cnt.WFax,org.WFax, ExchangeServiceBinding.PhoneNumberKeyType.BusinessFax,clchanges);
		handlePhoneType(cnt.HFax,org.HFax, ExchangeServiceBinding.PhoneNumberKeyType.HomeFax,clchanges);
		handlePhoneType(cnt.OFax,org.OFax, ExchangeServiceBinding.PhoneNumberKeyType.OtherFax,clchanges);
		handleEmailType(cnt.Email1,org.Email1, ExchangeServiceBinding.EmailAddressKeyType.EmailAddress1,clchanges);
		handleEmailType(cnt.Email2,org.Email2, ExchangeServiceBinding.EmailAddressKeyType.EmailAddress2,clchanges);
		handleEmailType(cnt.Email3,org.Email3, ExchangeServiceBinding.EmailAddressKeyType.EmailAddress3,clchanges);
		handleAddressType(cnt.WAddress,org.WAddress, ExchangeServiceBinding.PhysicalAddressKeyType.Business,clchanges);
		handleAddressType(cnt.HAddress,org.HAddress, ExchangeServiceBinding.PhysicalAddressKeyType.Home,clchanges);
		handleAddressType(cnt.OAddress,org.OAddress, ExchangeServiceBinding.PhysicalAddressKeyType.Other,clchanges);
		
		return clchanges;
	}
	
	
	/**
	 * Appends a DeleteItemField for one unindexed property. Entries reach the server in the order
	 * they were added.
	 */
	private void addDeleteItemTypeUnindexed(UnindexedFieldURIType fldtype, ArrayList<ItemChangeDescriptionType> clchanges)
	{
		DeleteItemFieldType dift = mProxy.new DeleteItemFieldType();
		PathToUnindexedFieldType pift = mProxy.new PathToUnindexedFieldType();
		pift.FieldURI = fldtype;
		dift.Item = pift;
		clchanges.add(dift);
	}
	/**
	 * Result of comparing a new value with the stored one: DELETE when only the old value is set,
	 * CHANGE when the new value is set and differs, NOCHANGE otherwise.
	 */
	enum FieldOperation
	{
		DELETE,
		CHANGE,
		NOCHANGE
	}
	
	/**
	 * Null and empty count the same. Traces: ("", "x") gives DELETE; ("x", null) gives CHANGE;
	 * ("x", "x") gives NOCHANGE; ("x", "y") gives CHANGE; (null, "") gives NOCHANGE. The
	 * comparison is case-sensitive, so "a" against "A" is a change.
	 */
	private FieldOperation getOperationForField(String newfld, String oldfld)
	{
		if (!StoopidHelpers.isNullOrEmpty(newfld) || !StoopidHelpers.isNullOrEmpty(oldfld))
		{
			if (StoopidHelpers.isNullOrEmpty(newfld) && !StoopidHelpers.isNullOrEmpty(oldfld))
			{
				return FieldOperation.DELETE;
			}
			if (!StoopidHelpers.isNullOrEmpty(newfld) && StoopidHelpers.isNullOrEmpty(oldfld))
			{
				return FieldOperation.CHANGE;
			}
			if (newfld.equals(oldfld))
			{
				return FieldOperation.NOCHANGE;
			}
			return FieldOperation.CHANGE;
		}
		return FieldOperation.NOCHANGE;
	}
	
	/**
	 * Pairs the property path with a contact that carries just the new value. The server copies
	 * that one field from the item given.
	 */
	private void addSetItemTypeUnindexed(UnindexedFieldURIType fldtype, ContactItemType cit, ArrayList<ItemChangeDescriptionType> clchanges)
	{
		PathToUnindexedFieldType pift = mProxy.new PathToUnindexedFieldType();
		pift.FieldURI = fldtype;
		SetItemFieldType sift = mProxy.new SetItemFieldType();
		sift.Item = pift;
		sift.Item1 = cit;
		clchanges.add(sift);
	}
	
	/**
	 * Same as the contact version, but carries a calendar item. getEventChanges uses it.
	 */
	private void addSetItemTypeUnindexed(UnindexedFieldURIType fldtype, CalendarItemType cit, ArrayList<ItemChangeDescriptionType> clchanges)
	{
		PathToUnindexedFieldType pift = mProxy.new PathToUnindexedFieldType();
		pift.FieldURI = fldtype;
		SetItemFieldType sift = mProxy.new SetItemFieldType();
		sift.Item = pift;
		sift.Item1 = cit;
		clchanges.add(sift);
	}
	
	/**
	 * Same again for tasks. The task getChanges and getChangesMark use it.
	 */
	private void addSetItemTypeUnindexed(UnindexedFieldURIType fldtype, TaskType cit, ArrayList<ItemChangeDescriptionType> clchanges)
	{
		PathToUnindexedFieldType pift = mProxy.new PathToUnindexedFieldType();
		pift.FieldURI = fldtype;
		SetItemFieldType sift = mProxy.new SetItemFieldType();
		sift.Item = pift;
		sift.Item1 = cit;
		clchanges.add(sift);
	}

	// A null date or a zero time counts as an unset value
	private FieldOperation getOperationForField(Date newfld, Date oldfld)
	{
		// Traces: (d, null) gives CHANGE; (null, d) gives DELETE; (d, d) gives NOCHANGE; (d1, d2)
		// gives CHANGE; (null, epoch zero) gives NOCHANGE. Equality is by exact millisecond.
		if (newfld != null && newfld.getTime() != 0 || oldfld != null && oldfld.getTime() != 0)
		{
			if (newfld != null && newfld.getTime() > 0)
			{
				if (oldfld == null || oldfld.getTime() == 0)
				{
					return FieldOperation.CHANGE;
				}
			}
			if ((newfld == null || newfld.getTime() == 0) && oldfld != null && oldfld.getTime() > 0)
			{
				return FieldOperation.DELETE;
			}
			if (newfld.equals(oldfld))
			{
				return FieldOperation.NOCHANGE;
			}
			else
			{
				return FieldOperation.CHANGE;
			}
		}
		else
		{
			return FieldOperation.NOCHANGE;
		}
	}
	
	/**
	 * Deletes one dictionary entry. FieldIndex carries the key's toString text, and FieldURI names
	 * the dictionary, for example the contact phone numbers.
	 */
	private void addDeleteItemTypeIndexed(DictionaryURIType fldType, String index, ArrayList<ItemChangeDescriptionType> clchanges)
	{
		PathToIndexedFieldType pift = mProxy.new PathToIndexedFieldType();
		pift.FieldIndex = index;
		pift.FieldURI = fldType;
		DeleteItemFieldType dift = mProxy.new DeleteItemFieldType();
		dift.Item = pift;
		clchanges.add(dift);
	}

	/**
	 * Callers pass a contact holding one dictionary entry with the same key as index, so the path
	 * and the value agree.
	 */
	private void addSetItemTypeIndexed(DictionaryURIType fldtype, String index, ContactItemType cit, ArrayList<ItemChangeDescriptionType> clchanges)
	{
		PathToIndexedFieldType pift = mProxy.new PathToIndexedFieldType();
		pift.FieldIndex = index;
		pift.FieldURI = fldtype;
		SetItemFieldType sift = mProxy.new SetItemFieldType();
		sift.Item = pift;
		sift.Item1 = cit;
		clchanges.add(sift);	
	}
	
	/**
	 * Phone numbers are compared as whole strings. A cleared number deletes the entry for that
	 * key; a new or changed one sets it with an escaped value.
	 */
	private void handlePhoneType(String valnew, String valorg, PhoneNumberKeyType key, ArrayList<ItemChangeDescriptionType> clchanges)
	{
		FieldOperation fo = getOperationForField(valnew, valorg);
		if (fo == FieldOperation.DELETE)
		{
			addDeleteItemTypeIndexed(DictionaryURIType.contactsPhoneNumber, key.toString(), clchanges);
		}
		else if (fo == FieldOperation.CHANGE)
		{
			ContactItemType newcontact = mProxy.new ContactItemType();
			newcontact.PhoneNumbers = new PhoneNumberDictionaryEntryType[1];
			PhoneNumberDictionaryEntryType pdet = mProxy.new PhoneNumberDictionaryEntryType();
			pdet.Key = key;
			pdet.Value = StoopidHelpers.EncodeXML(valnew);
			newcontact.PhoneNumbers[0] = pdet;
			addSetItemTypeIndexed(DictionaryURIType.contactsPhoneNumber, key.toString(), newcontact, clchanges);			
		}
	}
	
	/**
	 * Same rules as phones, applied to the three e-mail address slots.
	 */
	private void handleEmailType(String valnew, String valorg, EmailAddressKeyType key, ArrayList<ItemChangeDescriptionType> clchanges)
	{
		FieldOperation fo = getOperationForField(valnew, valorg);
		if (fo == FieldOperation.DELETE)
		{
			addDeleteItemTypeIndexed(DictionaryURIType.contactsEmailAddress, key.toString(), clchanges);
		}
		else if (fo == FieldOperation.CHANGE)
		{
			ContactItemType newcontact = mProxy.new ContactItemType();
			newcontact.EmailAddresses = new EmailAddressDictionaryEntryType[1];
			EmailAddressDictionaryEntryType pdet = mProxy.new EmailAddressDictionaryEntryType();
			pdet.Key = key;
			pdet.Value = StoopidHelpers.EncodeXML(valnew);
			newcontact.EmailAddresses[0] = pdet;
			addSetItemTypeIndexed(DictionaryURIType.contactsEmailAddress, key.toString(), newcontact, clchanges);			
		}
	}
	
	/**
	 * Both addresses are split into parts by line position, and each part is compared on its own,
	 * so editing only the city sends a single city update. Every part is an indexed field under
	 * the address key.
	 */
	private void handleAddressType(String valnew, String valorg, PhysicalAddressKeyType key, ArrayList<ItemChangeDescriptionType> clchanges)
	{
		PhysicalAddressDictionaryEntryType newadd = splitAddress(valnew);
		PhysicalAddressDictionaryEntryType orgadd = splitAddress(valorg);
		FieldOperation fo = getOperationForField(newadd.Street, orgadd.Street);
		if (fo == FieldOperation.DELETE)
		{
			addDeleteItemTypeIndexed(DictionaryURIType.contactsPhysicalAddressStreet, key.toString(), clchanges);
		}
		else if (fo == FieldOperation.CHANGE)
		{
			ContactItemType newcontact = mProxy.new ContactItemType();
			newcontact.PhysicalAddresses = new PhysicalAddressDictionaryEntryType[1];
			PhysicalAddressDictionaryEntryType pdet = mProxy.new PhysicalAddressDictionaryEntryType();
			pdet.Key = key;
			// Parts from splitAddress are already XML-escaped, so they are copied here without
			// escaping again.
			pdet.Street = newadd.Street;
			newcontact.PhysicalAddresses[0] = pdet;
			addSetItemTypeIndexed(DictionaryURIType.contactsPhysicalAddressStreet, key.toString(), newcontact, clchanges);			
		}
		fo = getOperationForField(newadd.City, orgadd.City);
		if (fo == FieldOperation.DELETE)
		{
			addDeleteItemTypeIndexed(DictionaryURIType.contactsPhysicalAddressCity, key.toString(), clchanges);
		}
		else if (fo == FieldOperation.CHANGE)
		{
			ContactItemType newcontact = mProxy.new ContactItemType();
			newcontact.PhysicalAddresses = new PhysicalAddressDictionaryEntryType[1];
			PhysicalAddressDictionaryEntryType pdet = mProxy.new PhysicalAddressDictionaryEntryType();
			pdet.Key = key;
			pdet.City = newadd.City;
			newcontact.PhysicalAddresses[0] = pdet;
			addSetItemTypeIndexed(DictionaryURIType.contactsPhysicalAddressCity, key.toString(), newcontact, clchanges);			
		}
		fo = getOperationForField(newadd.State, orgadd.State);
		if (fo == FieldOperation.DELETE)
		{
			addDeleteItemTypeIndexed(DictionaryURIType.contactsPhysicalAddressState, key.toString(), clchanges);
		}
		else if (fo == FieldOperation.CHANGE)
		{
			ContactItemType newcontact = mProxy.new ContactItemType();
			newcontact.PhysicalAddresses = new PhysicalAddressDictionaryEntryType[1];
			PhysicalAddressDictionaryEntryType pdet = mProxy.new PhysicalAddressDictionaryEntryType();
			pdet.Key = key;
			pdet.State = newadd.State;
			newcontact.PhysicalAddresses[0] = pdet;
			addSetItemTypeIndexed(DictionaryURIType.contactsPhysicalAddressState, key.toString(), newcontact, clchanges);			
		}
		fo = getOperationForField(newadd.CountryOrRegion, orgadd.CountryOrRegion);
		if (fo == FieldOperation.DELETE)
		{
			addDeleteItemTypeIndexed(DictionaryURIType.contactsPhysicalAddressCountryOrRegion, key.toString(), clchanges);
		}
		else if (fo == FieldOperation.CHANGE)
		{
			ContactItemType newcontact = mProxy.new ContactItemType();
			newcontact.PhysicalAddresses = new PhysicalAddressDictionaryEntryType[1];
			PhysicalAddressDictionaryEntryType pdet = mProxy.new PhysicalAddressDictionaryEntryType();
			pdet.Key = key;
			pdet.CountryOrRegion = newadd.CountryOrRegion;
			newcontact.PhysicalAddresses[0] = pdet;
			addSetItemTypeIndexed(DictionaryURIType.contactsPhysicalAddressCountryOrRegion, key.toString(), newcontact, clchanges);			
		}
		fo = getOperationForField(newadd.PostalCode, orgadd.PostalCode);
		if (fo == FieldOperation.DELETE)
		{
			addDeleteItemTypeIndexed(DictionaryURIType.contactsPhysicalAddressPostalCode, key.toString(), clchanges);
		}
		else if (fo == FieldOperation.CHANGE)
		{
			ContactItemType newcontact = mProxy.new ContactItemType();
			newcontact.PhysicalAddresses = new PhysicalAddressDictionaryEntryType[1];
			PhysicalAddressDictionaryEntryType pdet = mProxy.new PhysicalAddressDictionaryEntryType();
			pdet.Key = key;
			pdet.PostalCode = newadd.PostalCode;
			newcontact.PhysicalAddresses[0] = pdet;
			addSetItemTypeIndexed(DictionaryURIType.contactsPhysicalAddressPostalCode, key.toString(), newcontact, clchanges);			
		}
	}
	
	/**
	 * Creates a contact from scratch. Names, company and title are escaped, and FullName fills
	 * FileAs, Subject and DisplayName. Business, home and mobile phones, the three e-mail slots
	 * and the three addresses are each sent only when non-null. The note goes as a plain-text
	 * body. True only when the first response has NoError; an exception gives false.
	 */
	private boolean createContactItem(Contact cnt) {
		try {
			ContactItemType cnit = mProxy.new ContactItemType();
			CreateItemType cit = mProxy.new CreateItemType();
			cit.Items = mProxy.new NonEmptyArrayOfAllItemsType();
			cit.Items.Items = new ItemType[1];
			cit.Items.Items[0] = cnit;
			cnit.GivenName = StoopidHelpers.EncodeXML(cnt.FirstName);
			cnit.Surname = StoopidHelpers.EncodeXML(cnt.LastName);
			cnit.MiddleName = StoopidHelpers.EncodeXML(cnt.MI);
			cnit.FileAs = StoopidHelpers.EncodeXML(cnt.FullName);
			cnit.Subject = StoopidHelpers.EncodeXML(cnt.FullName);
			cnit.DisplayName = StoopidHelpers.EncodeXML(cnt.FullName);
			cnit.CompanyName = StoopidHelpers.EncodeXML(cnt.Organization);
			cnit.JobTitle = StoopidHelpers.EncodeXML(cnt.Title);
			ArrayList<ExchangeServiceBinding.PhoneNumberDictionaryEntryType> phones = new ArrayList<ExchangeServiceBinding.PhoneNumberDictionaryEntryType>();
			// Each non-null value adds one keyed entry. The array is built afterwards from
			// whatever was collected.
			if (cnt.WPhone != null) {
				PhoneNumberDictionaryEntryType pdt = mProxy.new PhoneNumberDictionaryEntryType();
				pdt.Key = PhoneNumberKeyType.BusinessPhone;
				pdt.Value = StoopidHelpers.EncodeXML(cnt.WPhone);
				phones.add(pdt);
			}
			if (cnt.HPhone != null) {
				PhoneNumberDictionaryEntryType pdt = mProxy.new PhoneNumberDictionaryEntryType();
				pdt.Key = PhoneNumberKeyType.HomePhone;
				pdt.Value = StoopidHelpers.EncodeXML(cnt.HPhone);
				phones.add(pdt);
			}
			if (cnt.MPhone != null) {
				PhoneNumberDictionaryEntryType pdt = mProxy.new PhoneNumberDictionaryEntryType();
				pdt.Key = PhoneNumberKeyType.MobilePhone;
				pdt.Value = StoopidHelpers.EncodeXML(cnt.MPhone);
				phones.add(pdt);
			}
			// An empty list leaves PhoneNumbers unset rather than sending an empty array. Emails
			// and addresses follow the same rule.
			if (phones.size() > 0) {
				cnit.PhoneNumbers = new ExchangeServiceBinding.PhoneNumberDictionaryEntryType[phones.size()];
				for (int i = 0; i < phones.size(); i++) {
					cnit.PhoneNumbers[i] = phones.get(i);
				}
			}
			ArrayList<ExchangeServiceBinding.EmailAddressDictionaryEntryType> emails = new ArrayList<ExchangeServiceBinding.EmailAddressDictionaryEntryType>();
			if (cnt.Email1 != null) {
				EmailAddressDictionaryEntryType pdt = mProxy.new EmailAddressDictionaryEntryType();
				pdt.Key = EmailAddressKeyType.EmailAddress1;
				pdt.Value = StoopidHelpers.EncodeXML(cnt.Email1);
				emails.add(pdt);
			}
			if (cnt.Email2 != null) {
				EmailAddressDictionaryEntryType pdt = mProxy.new EmailAddressDictionaryEntryType();
				pdt.Key = EmailAddressKeyType.EmailAddress2;
				pdt.Value = StoopidHelpers.EncodeXML(cnt.Email2);
				emails.add(pdt);
			}
			if (cnt.Email3 != null) {
				EmailAddressDictionaryEntryType pdt = mProxy.new EmailAddressDictionaryEntryType();
				pdt.Key = EmailAddressKeyType.EmailAddress3;
				pdt.Value = StoopidHelpers.EncodeXML(cnt.Email3);
				emails.add(pdt);
			}
			if (emails.size() > 0) {
				cnit.EmailAddresses = new ExchangeServiceBinding.EmailAddressDictionaryEntryType[emails.size()];
				for (int i = 0; i < emails.size(); i++) {
					cnit.EmailAddresses[i] = emails.get(i);
				}
			}
			ArrayList<ExchangeServiceBinding.PhysicalAddressDictionaryEntryType> addresses = new ArrayList<ExchangeServiceBinding.PhysicalAddressDictionaryEntryType>();
			// Each address is split into parts by line position, then tagged with its key.
			if (cnt.WAddress != null) {
				ExchangeServiceBinding.PhysicalAddressDictionaryEntryType pdt = splitAddress(cnt.WAddress);
				pdt.Key = PhysicalAddressKeyType.Business;
				addresses.add(pdt);
			}
			if (cnt.HAddress != null) {
				ExchangeServiceBinding.PhysicalAddressDictionaryEntryType pdt = splitAddress(cnt.HAddress);
				pdt.Key = PhysicalAddressKeyType.Home;
				addresses.add(pdt);
			}
			if (cnt.OAddress != null) {
				ExchangeServiceBinding.PhysicalAddressDictionaryEntryType pdt = splitAddress(cnt.OAddress);
				pdt.Key = PhysicalAddressKeyType.Other;
				addresses.add(pdt);
			}
			if (addresses.size() > 0) {
				cnit.PhysicalAddresses = new ExchangeServiceBinding.PhysicalAddressDictionaryEntryType[addresses.size()];
				for (int i = 0; i < addresses.size(); i++) {
					cnit.PhysicalAddresses[i] = addresses.get(i);
				}
			}
			if (cnt.Note != null) {
				cnit.Body = mProxy.new BodyType();
				cnit.Body.BodyType1 = BodyTypeType.Text;
				cnit.Body.Value = StoopidHelpers.EncodeXML(cnt.Note);
			}
			CreateItemResponseType cirt = mProxy.CreateItem(cit);
			if (cirt != null && cirt.ResponseMessages != null
					&& cirt.ResponseMessages.Items != null
					&& cirt.ResponseMessages.Items.length > 0) {
				ItemInfoResponseMessageType iirm = (ExchangeServiceBinding.ItemInfoResponseMessageType) cirt.ResponseMessages.Items[0];
				if (iirm.ResponseCode == ResponseCodeType.NoError) {
					return true;
				} else {
					Log.e("WND-DBG", "Error saving contact:"
							+ iirm.MessageText);
				}
			} else {
				Log.e("WND-DBG", "Error saving contact");
			}
		} catch (Exception e) {
		}
		return false;
	}

    /**
     * Refreshes folders through the base class first. When the account's security config exists
     * and is provisioned, the ActiveSync folder list is refreshed as well. If the config cannot be
     * read, that second step is skipped.
     */
    @Override
    public void refreshInboxFolders()
    {
    	super.refreshInboxFolders();
    	SQLiteDatabase db = getDatabase(mContext, false, true);
    	SecurityConfig sc = null;
    	try {
    		sc = SecurityConfig.getConfig(db, mAccountParams.AccountID);
    	}
    	catch (Exception iex)
    	{
    		
    	}
    	// Provisioning status decides whether the ActiveSync folder refresh is needed on top of
    	// the SOAP folder list.
    	if (sc != null && sc.isProvisioned())
    	{
    			refreshActiveSyncFolders(false);
    	}
    }

	

	/// <summary>
	/// Refresh the inbox folders list on the phone. This does not refresh the 
	/// contents of the folders, just the list of valid folders.
	/// </summary>
	/// <param name="db">The database holding the folder records</param>
	@Override
	public void refreshInboxFolders(SQLiteDatabase db)
	{
		// Get a list of all the enable folders, this is what it currently
		// says in the data store
		ArrayList<Folder> enabledFolders = Folder.getEnabledFolders(db);
		// Rebuilds the folder table from one deep FindFolder over calendar, contacts and the
		// message root. Every row of the folder table is deleted just before the first folder is
		// saved, so a failed or empty reply leaves the old rows in place. Every exception is
		// swallowed.
		boolean bNeedsClear = true;
		
		try
		{
			boolean bInboxSeen = false;
			ExchangeServiceBinding.FindFolderType fft = mProxy.new FindFolderType();
			fft.FolderShape = mProxy.new FolderResponseShapeType();
			fft.FolderShape.BaseShape = ExchangeServiceBinding.DefaultShapeNamesType.AllProperties;
			fft.ParentFolderIds = new com.fennolix.exchange.ExchangeServiceBinding.BaseFolderIdType[3];
			com.fennolix.exchange.ExchangeServiceBinding.DistinguishedFolderIdType dfit = mProxy.new DistinguishedFolderIdType();
			dfit.Id = ExchangeServiceBinding.DistinguishedFolderIdNameType.calendar;
			fft.ParentFolderIds[0] = dfit;
			com.fennolix.exchange.ExchangeServiceBinding.DistinguishedFolderIdType dfit1 = mProxy.new DistinguishedFolderIdType();
			dfit1.Id = ExchangeServiceBinding.DistinguishedFolderIdNameType.contacts;
			fft.ParentFolderIds[1] = dfit1;
			com.fennolix.exchange.ExchangeServiceBinding.DistinguishedFolderIdType dfit2 = mProxy.new DistinguishedFolderIdType();
			dfit2.Id = ExchangeServiceBinding.DistinguishedFolderIdNameType.msgfolderroot;
			fft.ParentFolderIds[2] = dfit2;
			// Deep traversal returns every folder below the three roots in a single reply.
			fft.Traversal = com.fennolix.exchange.ExchangeServiceBinding.FolderQueryTraversalType.Deep;
			ExchangeServiceBinding.FindFolderResponseType ffrt = mProxy.FindFolder(fft);
			if (ffrt == null || ffrt.ResponseMessages == null || ffrt.ResponseMessages.Items == null ||
					ffrt.ResponseMessages.Items.length <= 0)
				return;
			
			for (int i = 0; i < ffrt.ResponseMessages.Items.length; i++)
			{
				ExchangeServiceBinding.FindFolderResponseMessageType firmt;
				if (ffrt.ResponseMessages.Items[i].getClass().equals(ExchangeServiceBinding.FindFolderResponseMessageType.class))
				{
					firmt = (ExchangeServiceBinding.FindFolderResponseMessageType) ffrt.ResponseMessages.Items[i];					
					
					for (int j = 0; firmt.RootFolder != null && firmt.RootFolder.Folders != null && j < firmt.RootFolder.Folders.length; j++)
					{
						ExchangeServiceBinding.BaseFolderType bft = firmt.RootFolder.Folders[j];
						
						// Only these four folder tags are stored. Other folder kinds in the reply
						// are ignored.
						if (bft.ParentTag != null && (bft.ParentTag.equalsIgnoreCase("folder") ||
								bft.ParentTag.equalsIgnoreCase("calendarfolder") ||
								bft.ParentTag.equalsIgnoreCase("contactsfolder") ||
								bft.ParentTag.equalsIgnoreCase("tasksfolder")))
						{
							Folder fld = new Folder();
							fld.AccountID = mAccountParams.AccountID;
							fld.FolderChangeKey = bft.FolderId.ChangeKey;
							fld.FolderType = bft.FolderClass;
							fld.FolderID = bft.FolderId.Id;
							fld.IsDistingiushed = false;
							if (bft.ParentFolderId != null)
								fld.ParentFolderID = bft.ParentFolderId.Id;
							// The enabled state survives the rebuild, because it is looked up by
							// folder id in the list read before the delete.
							fld.IsEnabled = this.isFolderInList(fld.FolderID, enabledFolders);
							fld.Name = bft.DisplayName;
							
							// Only the first folder whose name matches the localized inbox name,
							// ignoring case, becomes the distinguished inbox. A second folder with
							// that name stays an ordinary folder.
							if (!bInboxSeen && 
									fld.Name.equalsIgnoreCase(LanguageHelpers.getInboxName()))
							{
								fld.DistingiushedName = fld.Name;
								fld.IsDistingiushed = true;
								bInboxSeen = true;
							}
							// Save the folder details to the data store
							String error = "";
							try
							{
								// Remove all the existing cached folders once,
								// before the first folder is saved
								if (bNeedsClear)
								{
									fld.deleteWhere(db,
											"1=1", error);
									bNeedsClear = false;
								}
								fld.save(db, error);
							}
							catch (Exception ex) {}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
		}		
	}

	/**
	 * Linear search by exact folder id. A null id on either side never matches, and a null list
	 * means no folder is enabled.
	 */
	private boolean isFolderInList(String folderID, ArrayList<Folder> enabledFolders)
	{
		if (enabledFolders != null)
		{
			// Perform a simple searach in the folders list
			for (int i = 0; i < enabledFolders.size(); i ++)
			{
				String fldid = enabledFolders.get(i).FolderID;
				
				if (folderID != null && fldid != null && folderID.equals(fldid))
					return true;
			}
			
			return false;
		}
		else
			return false;
	}

	private void clearFoldersOtherThanInbox(SQLiteDatabase db)
	{
		Folder.clearFoldersOtherThanInbox(db);
	}

	/**
	 * Asks the server for the distinguished inbox and copies its id and parent id onto the stored
	 * inbox row, or creates that row when none exists. Every folder in every FolderInfo response
	 * is applied in turn, so with several the last one wins. Exceptions from the call are logged,
	 * and those from saving are swallowed.
	 */
	@Override
	public void updateInBoxID(SQLiteDatabase db)
	{
		try
		{
			ExchangeServiceBinding.GetFolderType fft = mProxy.new GetFolderType();
			fft.FolderShape = mProxy.new FolderResponseShapeType();
			fft.FolderShape.BaseShape = ExchangeServiceBinding.DefaultShapeNamesType.AllProperties;
			fft.FolderIds = new ExchangeServiceBinding.BaseFolderIdType[1];
			com.fennolix.exchange.ExchangeServiceBinding.DistinguishedFolderIdType dfit = mProxy.new DistinguishedFolderIdType();
			dfit.Id = ExchangeServiceBinding.DistinguishedFolderIdNameType.inbox;
			fft.FolderIds[0] = dfit;
			CallLogger.Log("Calling GetFolder");
			ExchangeServiceBinding.GetFolderResponseType ffrt = mProxy.GetFolder(fft);
			CallLogger.Log("GetFolder returned");
			if (ffrt == null || ffrt.ResponseMessages == null || ffrt.ResponseMessages.Items == null ||
					ffrt.ResponseMessages.Items.length <= 0)
				return;
			
			CallLogger.Log("Found response messages : " + ffrt.ResponseMessages.Items.length);
			for (int i = 0; i < ffrt.ResponseMessages.Items.length; i++)
			{
				ExchangeServiceBinding.FolderInfoResponseMessageType firmt;
				CallLogger.Log("Processing response message : " + i);
				CallLogger.Log("Response message class : " + ffrt.ResponseMessages.Items[i].getClass());
				// Only FolderInfo response messages are used. Other message classes are logged and
				// skipped.
				if (ffrt.ResponseMessages.Items[i].getClass().equals(ExchangeServiceBinding.FolderInfoResponseMessageType.class))
				{
					firmt = (ExchangeServiceBinding.FolderInfoResponseMessageType) ffrt.ResponseMessages.Items[i];					
					CallLogger.Log("FolderInfo Response message : " + firmt.MessageText);
					if (firmt.Folders == null)
					{
						CallLogger.Log("FolderInfo Response message folders list is NULL, skipping");
						continue;						
					}
					
					for (int j = 0; j < firmt.Folders.length; j++)
					{
						ExchangeServiceBinding.BaseFolderType bft = firmt.Folders[j];
						
						// The stored inbox is looked up fresh for each folder returned, so a row
						// created on one pass is updated on the next.
						Folder fld = Folder.getInboxFolder(db);
						
						if (fld != null)
						{
							CallLogger.Log("Updating inbox folder");
							fld.FolderID = bft.FolderId.Id;
							fld.ParentFolderID = bft.ParentFolderId.Id;
							CallLogger.Log("Name " + bft.DisplayName);
							CallLogger.Log("Parent " + fld.ParentFolderID);
							CallLogger.Log("FolderID " + fld.FolderID);
							// Save the folder details to the data store
							String error = "";
							try
							{
								fld.save(db, error);
								CallLogger.Log("Saved!");
							}
							catch (Exception ex) {}
						}
						else
						{
							// Create a new folder record
							CallLogger.Log("Creating a new inbox folder record");
							fld = new Folder();
							fld.AccountID = mAccountParams.AccountID;
							fld.IsDistingiushed = true;
							fld.IsEnabled = true;
							fld.Name = bft.DisplayName;
							fld.DistingiushedName = bft.DisplayName;
							
							if (bft.ParentFolderId != null)
								fld.ParentFolderID = bft.ParentFolderId.Id;
							
							if (bft.FolderId != null)
								fld.FolderID = bft.FolderId.Id;
							
							CallLogger.Log("Name " + bft.DisplayName);
							CallLogger.Log("Parent " + fld.ParentFolderID);
							CallLogger.Log("FolderID " + fld.FolderID);
							
							// Save the folder details to the data store
							String error = "";
							try
							{								
								// Before creating the row, any row whose DistingiushedName matches
								// the localized inbox name, ignoring case, is deleted so that one
								// inbox row remains. The name is lowercased and its single quotes
								// doubled before it goes into the SQL literal, so an apostrophe
								// does not break the statement.
								fld.deleteWhere(db,
										"lower(DistingiushedName)='" + LanguageHelpers.getInboxName().toLowerCase().replace("'", "''") + "'", error);
								fld.save(db, error);
								CallLogger.Log("Saved!");
							}
							catch (Exception ex) {}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			CallLogger.Log("Exception calling GetFolder", ex);
		}		
	}

	/// <summary>
	/// Refresh items in the calendar to account for changes/new events/
	/// updates etc. This method will refresh the calendar from the 
	/// server copy and update local calendar items
	/// </summary>
	/// <param name="uiupdater">Used to report progress in the user interface</param>
	/// <param name="day">Day from which to refresh the calendar</param>
	/// <param name="nDays">Number of days after the above that you should
	/// refresh entries</param>
	/// <param name="sbError">Receives the error text on failure</param>
	@Override
	public int refreshCalendar(StatusBarUpdater uiupdater, Date day, int nDays, StringBuilder sbError)
	{
		// Returns 0 on success, or -1 when initialization fails, FindItem returns nothing, an item
		// response carries an error, or an exception is thrown.
		try
		{
			int nChanges = 0;
			if (!initializeForCall(sbError))
				return -1;
			
			UIHelpers.UpdateUI(uiupdater, null, "Cleaning up Calendar...");
			
			// The purge cutoff is MaxDays plus one day before now. Example: MaxDays 14 at 09:00 on
			// the 20th removes events before 09:00 on the 5th.
			Calendar now = Calendar.getInstance();			
			now.add(Calendar.DATE, -mAccountParams.MaxDays - 1);
			long timeWatermark = now.getTime().getTime();

			// Clear out the events in the data store that are older than
			// the configured number of days
			clearEventsBeforeTime(mAccountParams.AccountID, new Date(timeWatermark));

			UIHelpers.UpdateUI(uiupdater, null, "Refreshing Calendar...");

			// Lets go and get the calendar entries from the server
			ExchangeServiceBinding.FindItemType fit = mProxy.new FindItemType();
			fit.ParentFolderIds = new ExchangeServiceBinding.BaseFolderIdType[1];
			ExchangeServiceBinding.DistinguishedFolderIdType dfid = mProxy.new DistinguishedFolderIdType();
			dfid.Id = ExchangeServiceBinding.DistinguishedFolderIdNameType.calendar;
			fit.ParentFolderIds[0] = dfid;
			fit.Traversal = ExchangeServiceBinding.ItemQueryTraversalType.Shallow;
			ExchangeServiceBinding.ItemResponseShapeType irst = mProxy.new ItemResponseShapeType();
			irst.BaseShape = ExchangeServiceBinding.DefaultShapeNamesType.IdOnly;			
			irst.IncludeMimeContent = false;
			irst.IncludeMimeContentSpecified = true;
			fit.ItemShape = irst;
			ExchangeServiceBinding.CalendarViewType ipv = mProxy.new CalendarViewType();
			fit.Item = ipv;

			// The view starts at local midnight of day and spans nDays, at least 1. Each bound is
			// moved earlier by the zone offset at that instant, so at UTC+2 the window starts at
			// 22:00 local time on the previous day.
			Calendar cal = Calendar.getInstance();
			cal.setTime(day);
			cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 
					cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

			// Shift the local day boundaries by the time zone offset
			TimeZone tz = cal.getTimeZone();
			ipv.StartDate = cal.getTime();
			ipv.StartDate = new Date (ipv.StartDate.getTime() - tz.getOffset(ipv.StartDate.getTime()));
			if (nDays < 1)
				nDays = 1;
			cal.add(Calendar.DATE, nDays);
			ipv.EndDate = cal.getTime();
			ipv.EndDate = new Date (ipv.EndDate.getTime() - tz.getOffset(ipv.EndDate.getTime()));
			// Up to 1000 items come back in one call, and this view is not paged.
			ipv.MaxEntriesReturned = 1000;
			ipv.MaxEntriesReturnedSpecified = true;

			// Collect the IDs of the calendar items found in the view
			ArrayList<String> arrIDs = new ArrayList<String>();
			
			boolean bNeedsClearing = true;
			
			// This first call lists ids only. The GetItem below fetches all properties for them in
			// one request.
			ExchangeServiceBinding.FindItemResponseType firt = mProxy.FindItem(fit);
			if (firt == null || firt.ResponseMessages == null || firt.ResponseMessages.Items == null || 
					firt.ResponseMessages.Items.length <= 0)
			{
				UIHelpers.UpdateUI(uiupdater, "Error", "Error getting calendar entries.");				
				return -1;
			}

			for (int i = 0; i < firt.ResponseMessages.Items.length; i++)
			{
				ExchangeServiceBinding.FindItemResponseMessageType firmt = 
					(ExchangeServiceBinding.FindItemResponseMessageType) firt.ResponseMessages.Items[i];
				
				// An error response stops the scan of further response messages, but ids already
				// collected are still fetched.
				if (firmt.ResponseCode != ExchangeServiceBinding.ResponseCodeType.NoError)
				{
					UIHelpers.UpdateUI(uiupdater, "Error refreshing calendar", 
							firmt.MessageText);
					break;
				}
				
				ExchangeServiceBinding.ArrayOfRealItemsType aort = 
					(ExchangeServiceBinding.ArrayOfRealItemsType) firmt.RootFolder.Item;
				ExchangeServiceBinding.ItemType[] Items = aort.Items;

				if (Items == null)
					// No errors, just an empty set of calendar items
					continue;
				
				for (int itm = 0; itm < Items.length; itm++)
				{
					ExchangeServiceBinding.ItemType realitm = Items[itm];					
					if (realitm.getClass().equals(ExchangeServiceBinding.CalendarItemType.class))
						arrIDs.add(realitm.ItemId.Id);
				}
			}
			
			// Did we find any items?
			if (arrIDs.size() < 1)
			{
				// No events returned for this day, this means we have to clean 
				// up the data store
				this.clearEventsForDay(mAccountParams.AccountID, day, nDays);
				return 0;
			}
				
			ExchangeServiceBinding.GetItemType git = mProxy.new GetItemType();
			git.ItemIds = new ExchangeServiceBinding.BaseItemIdType[arrIDs.size()];

			// Fetch the full set of calendar items
			int i;
			for (i = 0; i < arrIDs.size(); i++)
			{
				ExchangeServiceBinding.ItemIdType biid = mProxy.new ItemIdType();
				biid.Id = arrIDs.get(i);
				git.ItemIds[i] = biid;
			}

			git.ItemShape = mProxy.new ItemResponseShapeType();
			git.ItemShape.BaseShape = ExchangeServiceBinding.DefaultShapeNamesType.AllProperties;
			git.ItemShape.BodyType = ExchangeServiceBinding.BodyTypeResponseType.Text;
			git.ItemShape.BodyTypeSpecified = true;
			git.ItemShape.IncludeMimeContent = false;
			git.ItemShape.IncludeMimeContentSpecified = true;
			// Extra calendar properties from the helper are requested on top of AllProperties.
			git.ItemShape.AdditionalProperties = ExchangePropertyHelpers.getCalendarAdditionalProps(mProxy);
			
			UIHelpers.UpdateUI(uiupdater, null, "Downloading events (" + 
					git.ItemIds.length + ")...");
			
			ExchangeServiceBinding.GetItemResponseType fir = mProxy.GetItem(git);
			int nItemsGot = 0;
			int nTotalItems = git.ItemIds.length;
			// The day's stored events are cleared only when the first calendar item arrives, so a
			// failed fetch leaves them alone. Items are then saved one by one. An error response
			// sets -1 and stops; appointment alarms are refreshed afterwards in either case.
			if (fir != null && fir.ResponseMessages.Items.length > 0)
			{
				for (i = 0; i < fir.ResponseMessages.Items.length; i++)
				{
					ExchangeServiceBinding.ItemInfoResponseMessageType iirt =
						(ExchangeServiceBinding.ItemInfoResponseMessageType) fir.ResponseMessages.Items[i];
					
					if (iirt.ResponseCode != ExchangeServiceBinding.ResponseCodeType.NoError)
					{
						UIHelpers.UpdateUI(uiupdater, "Error refreshing calendar", 
								iirt.MessageText);
						nChanges = -1;
						break;
					}
					
					if (null == iirt.Items)
						continue;
					
					ExchangeServiceBinding.ArrayOfRealItemsType realItems =
						iirt.Items;
					
					ExchangeServiceBinding.ItemType[] Items = null;
					
					if (realItems != null)
						Items = realItems.Items;
					
					if (Items == null)
						// No errors, just an empty set of calendar items
						continue;
					
					for (int itm = 0; itm < Items.length; itm++)
					{
						ExchangeServiceBinding.ItemType realitm = Items[itm];					
						if (realitm.getClass().equals(ExchangeServiceBinding.CalendarItemType.class))
						{					
							// If we haven't already, clear calendar items for the day
							if (bNeedsClearing)
							{
								this.clearEventsForDay(mAccountParams.AccountID, day, nDays);
								bNeedsClearing = false;
							}

							realitm = (ExchangeServiceBinding.CalendarItemType) realitm;						
							Event evt = extractEvent((ExchangeServiceBinding.CalendarItemType) realitm);
							this.SaveEvent(mAccountParams.AccountID, evt, true, false, null);

							UIHelpers.UpdateUI(uiupdater, null, 
									String.format ("Downloaded %d items of %d", ++nItemsGot, nTotalItems));
						}
					}
				}
			}
							
			UIHelpers.UpdateUI(uiupdater, null, "Done refreshing calendar.");
			RefreshAppointmentAlarms();
			return nChanges;
		}
		catch (Exception ex)
		{
			String err = ex.getMessage() + "-> Error synchronizing";
			sbError.append(err);
			Log.e(WebServiceProxyBase.WS_PROXY_TAG, err);
			UIHelpers.UpdateUI(uiupdater, null, err);
			return -1;
		}
	}

	/**
	 * Builds a local Event flagged as UTC, with Direction 1, Status 1 and no retries. Duration is
	 * whole minutes between start and end, truncated: 10:00 to 11:30 gives 90. Sensitivity maps to
	 * Privacy 0 to 3. Free/busy maps Free to 0, Tentative to 1, OOF to 3, and Busy or anything
	 * else to 2.
	 */
	private Event extractEvent(ExchangeServiceBinding.CalendarItemType cal)
	{
		Event evt = new Event();
		evt.AccountID = mAccountParams.AccountID;
		evt.Subject = cal.Subject;
		evt.Location = cal.Location;
		
		if (cal.Body != null && cal.Body.Value != null)
		{
			evt.Body = cal.Body.Value.trim();
		
			if (cal.Body.BodyType1 == ExchangeServiceBinding.BodyTypeType.HTML)
				evt.Body = MailMessage.StripXML(evt.Body);
		}
		
		evt.Attendees = extractAttendees(cal.RequiredAttendees);
		evt.Optionals = extractAttendees(cal.OptionalAttendees);
		evt.Resources = extractAttendees(cal.Resources);
		evt.Organizers = extractRecipient(cal.Organizer);
		evt.IsUTC = true;		
		evt.Direction = 1;
		evt.Status	= 1;
		evt.RetryCount = 0;
		evt.EventChangeKey = cal.ItemId.ChangeKey;
		evt.EventID	= cal.ItemId.Id;

		evt.IsAllDay = cal.IsAllDayEvent;
		evt.IsRecurrence = cal.IsRecurring;
		// Reminder type and status follow whether a reminder is set
		evt.ReminderType = (cal.ReminderIsSet ? 1 : 2);
		evt.ReminderStatus = evt.ReminderType;

		evt.StartDateTime = cal.Start;
		evt.EndDateTime = cal.End;
		// The subtraction is done in long milliseconds before dividing by 60,000, so only the
		// final minute count is cast to int.
		evt.DurationMins = (int) ((evt.EndDateTime.getTime() - evt.StartDateTime.getTime()) / (60 * 1000));

		evt.ReminderAt = null;
		
		// Privacy is mapped to the sensitivity option in Exchange
		switch (cal.Sensitivity)
		{
			case Personal:
				evt.Privacy = 1;
				break;
			case Private:
				evt.Privacy = 2;
				break;
			case Confidential:
				evt.Privacy = 3;
				break;
			case Normal:
			default:
				evt.Privacy = 0;
				break;
		}
		
		// Setup the free busy state
		switch (cal.LegacyFreeBusyStatus)
		{
			case Free:
				evt.FBStatus = 0;
				break;
			case Tentative:
				evt.FBStatus = 1;
				break;
			case OOF:
				evt.FBStatus = 3;
				break;
			case Busy:
			default:
				evt.FBStatus = 2;
				break;
		}

		// Use the reminder due time if given, otherwise work it out
		// from the minutes before the start
		if (cal.ReminderDueBySpecified)
			evt.ReminderAt = cal.ReminderDueBy;
		else if (cal.ReminderMinutesBeforeStart != null && 
				cal.ReminderMinutesBeforeStart.length() > 0)
			try
			{
				// Convert the reminder minutes to reminder time 
				long minsbefore = Long.parseLong(cal.ReminderMinutesBeforeStart);
				// minsbefore is in minutes, and 60 * minsbefore * 1000 turns it into milliseconds,
				// computed in long. Example: 15 minutes before a 10:00 start gives 09:45. A value
				// that does not parse leaves ReminderAt null.
				evt.ReminderAt = new Date(evt.StartDateTime.getTime() - 60 * minsbefore * 1000);
			}
			catch (Exception ex) {}
		
		UIHelpers.UpdateUI(null, null, "Event: " + evt.Subject);
		
		return evt;
	}

	/**
	 * Formats one recipient as "Name<address>", with angle brackets in the name turned into square
	 * ones. A missing part is left out. A null recipient or item gives the empty string through
	 * the catch.
	 */
	private String extractRecipient(
			ExchangeServiceBinding.SingleRecipientType rec)
	{
		String str = "";
		
		try
		{
			if (rec.Item.Name != null)
				str = rec.Item.Name.replace('<', '[').replace('>', ']');

			if (rec.Item.EmailAddress != null)
				str += "<" + rec.Item.EmailAddress + ">";
		}
		catch (Exception ex) {}

		return str;
	}


	

	/**
	 *  Extracts the attendee array into a single string
	 */
	private String extractAttendees(ExchangeServiceBinding.AttendeeType[] attendees)
	{
		// Each attendee with a mailbox becomes "Name<address>;", so the result ends with a
		// semicolon: two attendees give "NAME1<ADDR1>;NAME2<ADDR2>;". Attendees without a mailbox
		// are skipped, and a null or empty array gives "".
		StringBuilder attd=new StringBuilder();
		if (attendees!=null && attendees.length>0)
		{
			for(int i=0;i<attendees.length;++i)
			{
				if (attendees[i].Mailbox!=null)
				{
					if (attendees[i].Mailbox.Name!=null) attd.append(attendees[i].Mailbox.Name.replace('<','[').replace('>', ']'));
					if (attendees[i].Mailbox.EmailAddress!=null) attd.append("<").append(attendees[i].Mailbox.EmailAddress).append(">");
					attd.append(";");
				}
			}
		}
		return attd.toString();
	}

	

	/**
	 * Moves one item, addressed by id, into folderID with a single MoveItem call. Connection
	 * failure, an empty reply or an exception gives false, with text appended to sbError.
	 */
	@Override
	public boolean MoveItem(StatusBarUpdater uiUpdater, AccountParameters accountParams,
			String originalMessageID, String originalMessageChangeKey,
			String originalFolder, String folderID, StringBuilder sbError) {
		try
		{
			if (initializeForCall(sbError)==false) return false;
			
			UIHelpers.UpdateUI(uiUpdater,null, "Moving item");

			ExchangeServiceBinding.MoveItemType mit=mProxy.new MoveItemType();
			
			mit.ToFolderId=mProxy.new TargetFolderIdType();
			ExchangeServiceBinding.FolderIdType fit=mProxy.new FolderIdType();
			fit.Id=folderID;
			mit.ToFolderId.Item=fit;

			ExchangeServiceBinding.ItemIdType itms[]=new ExchangeServiceBinding.ItemIdType[1];
			itms[0]=mProxy.new ItemIdType();
			itms[0].Id=originalMessageID;
			mit.ItemIds=itms;
			
			ExchangeServiceBinding.MoveItemResponseType mirt=mProxy.MoveItem(mit);
			if (mirt!=null && mirt.ResponseMessages!=null && mirt.ResponseMessages.Items!=null && mirt.ResponseMessages.Items.length>0)
			{
				for(int i=0;i<mirt.ResponseMessages.Items.length;++i)
				{
					ExchangeServiceBinding.ResponseMessageType rmt=mirt.ResponseMessages.Items[i];
					// The first response message decides the result: NoError returns true, and
					// anything else appends its text and returns false.
					if (rmt.ResponseCode!=ExchangeServiceBinding.ResponseCodeType.NoError)
					{
						sbError.append(rmt.MessageText);
						return false;
					}
					return true;
				}
			}
			else
			{
				sbError.append("Error moving item");
				return false;
			}

		}
		catch(Exception ex)
		{
			sbError.append(ex.getMessage() + ":moving item");
		}
		return false;
	}

	

	/**
	 * Fetches one attachment and writes its content to spath. Returns spath on success and null
	 * otherwise, with text in sbError where a reason is known. Only an attachment whose id equals
	 * the requested one is written.
	 */
	@Override
	public String downloadAttachmentToFile(MailMessage mms,
			String attachmentID, String spath, StringBuilder sbError) {
		try
		{
			if (initializeForCall(sbError)==false) return null;
			
			ExchangeServiceBinding.GetAttachmentType gat=mProxy.new GetAttachmentType();
			gat.AttachmentIds=new ExchangeServiceBinding.RequestAttachmentIdType[1];
			gat.AttachmentIds[0]=mProxy.new RequestAttachmentIdType();
			gat.AttachmentIds[0].Id=attachmentID;
			CallLogger.Log("Going to getAttachment call");
			ExchangeServiceBinding.GetAttachmentResponseType gart=mProxy.GetAttachment(gat);
			CallLogger.Log("Completed getAttachment call");
			if (gart!=null && gart.ResponseMessages!=null && gart.ResponseMessages.Items!=null && gart.ResponseMessages.Items.length>0)
			{
				for(int i=0;i<gart.ResponseMessages.Items.length;++i)
				{
					ExchangeServiceBinding.AttachmentInfoResponseMessageType rmt=(ExchangeServiceBinding.AttachmentInfoResponseMessageType)gart.ResponseMessages.Items[i];
					if (rmt.ResponseCode!=ExchangeServiceBinding.ResponseCodeType.NoError)
					{
						sbError.append(rmt.MessageText);
						return null;
					}
					
					if (rmt.Attachments==null ) return null;
					
					for(int att=0;att<rmt.Attachments.length;++att)
					{
						ExchangeServiceBinding.AttachmentType atch=rmt.Attachments[att];
						// An attachment that is not a file attachment fails the cast below. That
						// is caught and reported as a saving error.
						if (atch.AttachmentId.Id.equals(attachmentID))
						{
						
							try
							{
								ExchangeServiceBinding.FileAttachmentType fat=(ExchangeServiceBinding.FileAttachmentType)atch;
								if (fat.Content==null) return null;
								File fl=new File(spath);
								// Parent directories are created first, so a path into a new
								// folder can be written. The stream is closed in finally even when
								// the write fails.
								fl.getParentFile().mkdirs();
								FileOutputStream fos= new FileOutputStream(fl);
								try {
									fos.write(fat.Content);
								} finally {
								
									fos.close();
								}
								
								return spath;
							}
							catch(Exception ex)
							{
								sbError.append(ex.getMessage() + ":saving attachment");
							}
							
							
						}
						
						
					}
					// only the first response message is examined
					return null;
				}
			}
			else
			{
				sbError.append("Error downloading attachment:GetAttachmentResponseType was null");
				return null;
			}
			
			
		}
		catch(Exception ex)
		{
			sbError.append(ex.getMessage() + ":downloading attachment item");
		}
		
		return null;
	}

	

	/**
	 * Answers a meeting with one CreateItem in SendOnly mode, so nothing is stored as a draft.
	 * True only when the first response has NoError; other outcomes append text to sbError.
	 */
	@Override
	public boolean respondCalendarMessage(StatusBarUpdater uiUpdater,
			AccountParameters accountParams, MailMessage msg,
			StringBuilder sbError) {
		try
		{
			UIHelpers.UpdateUI(uiUpdater,null, "Responding...");
			
			if (initializeForCall(sbError)==false) return false;
			
			ExchangeServiceBinding.CreateItemType cit=mProxy.new CreateItemType();
			cit.MessageDisposition=MessageDispositionType.SendOnly;
			cit.Items=mProxy.new NonEmptyArrayOfAllItemsType();
			cit.Items.Items=new ExchangeServiceBinding.ItemType[1];
			
			// SendAction 9 accepts, 10 declines, and any other value tentatively accepts. Each
			// response refers to the original message by id and change key.
			switch(msg.SendAction)
			{
				case 9:
				{
					AcceptItemType ait=mProxy.new AcceptItemType();
					cit.Items.Items[0]=ait;
					ItemIdType iit=mProxy.new ItemIdType();
					iit.Id=msg.OriginalMessageID;
					iit.ChangeKey=msg.OriginalMessageChangeKey;
					ait.ReferenceItemId=iit;
				}
				break;
				case 10:
				{
					DeclineItemType dit=mProxy.new DeclineItemType();
					cit.Items.Items[0]=dit;
					ItemIdType diit=mProxy.new ItemIdType();
					diit.Id=msg.OriginalMessageID;
					diit.ChangeKey=msg.OriginalMessageChangeKey;
					dit.ReferenceItemId=diit;
				}
				break;
				default:
				{
					TentativelyAcceptItemType tit=mProxy.new TentativelyAcceptItemType();
					cit.Items.Items[0]=tit;
					ItemIdType tiit=mProxy.new ItemIdType();
					tiit.Id=msg.OriginalMessageID;
					tiit.ChangeKey=msg.OriginalMessageChangeKey;
					tit.ReferenceItemId=tiit;
				}
				break;
			}
			
			CreateItemResponseType cirt=mProxy.CreateItem(cit);
			
			if (cirt!=null && cirt.ResponseMessages!=null && cirt.ResponseMessages.Items!=null && cirt.ResponseMessages.Items.length>0)
			{
				ItemInfoResponseMessageType iirm=(ItemInfoResponseMessageType)cirt.ResponseMessages.Items[0];
				if (iirm.ResponseCode==ResponseCodeType.NoError)
				{
					return true;
				}
				else
				{
					String sErr="Error responding to meeting:" + iirm.MessageText;
					sbError.append(sErr);
					CallLogger.Log(sErr);
				}
			}
			else
			{
				String sErr="Error responding to meeting, CreateItemResponse returned NULL";
				sbError.append(sErr);
				CallLogger.Log(sErr);
			}
		}
		catch(Exception ex)
		{
			sbError.append(ex.getMessage() + "->responding to item");
			Log.e("WND-DBG","Exception deleting item:" + ex.getMessage());
		}
		return false;
	}

	@Override
	public boolean searchesFields() {
		return false;
	}

	/**
	 * Directory lookup through ResolveNames with full contact data. Each resolution that carries
	 * contact data becomes a Contact whose Email1 is the resolved mailbox address. Returns the
	 * list, possibly empty, or null when initialization fails or an exception is thrown.
	 */
	@Override
	public ArrayList<Contact> SearchAddresses(String SearchField,
			String term, StringBuilder sbError) {
		ArrayList<Contact> cnts=new ArrayList<Contact>();
		try
		{
			if (initializeForCall(sbError)==false) return null;
			
			// force the Exchange 2007 SP1 schema version for name resolution
			mProxy.setServerVersion(WebServiceProxyBase.VERSION_EXCHANGE2007_SP1);
			ResolveNamesType rnt=mProxy.new ResolveNamesType();
			rnt.ReturnFullContactData=true;
			rnt.UnresolvedEntry=term;
			ResolveNamesResponseType rnrt=mProxy.ResolveNames(rnt);
			
			if (rnrt!=null && rnrt.ResponseMessages!=null && rnrt.ResponseMessages.Items!=null)
			{								
				ResponseMessageType itms[]=rnrt.ResponseMessages.Items;
				for(int i=0;i<itms.length;++i)
				{
					ResponseMessageType rmt=itms[i];
					if (rmt.getClass().equals(ResolveNamesResponseMessageType.class))
					{
						ResolveNamesResponseMessageType rnrmt=(ResolveNamesResponseMessageType)rmt;
						if (rnrmt.ResolutionSet!=null && rnrmt.ResolutionSet.Resolution!=null)
						{
							for(int j=0;j<rnrmt.ResolutionSet.Resolution.length;++j)
							{
								ResolutionType rt=rnrmt.ResolutionSet.Resolution[j];
								// Resolutions without contact data are skipped, so mailbox-only
								// matches do not appear in the results.
								if (rt.Contact!=null)
								{
									Contact cnt=extractContact(rt.Contact);
									cnt.Email1=rt.Mailbox.EmailAddress;
									cnts.add(cnt);
								}
							}
						}
					}
				}
				
				return cnts;
			}
		}
		catch(Exception ex)
		{
			String sErr="Exception searching GAL:" + ex.getMessage();
			sbError.append(sErr);
			CallLogger.Log(sErr);
			return null;
		}
		finally
		{
			//clear the version forcing override (mProxy is null when the connection failed)
			if (mProxy != null)
				mProxy.clearServerVersion();
		}
		
		// Reached when the reply or its messages are null, and returns the empty list rather than
		// null.
		return cnts;
	}



	/**
	 * Creates a calendar item from a local Event. A reminder, when ReminderType is 1, is sent as
	 * minutes before start. All-day is set only when true. True only when the first response has
	 * NoError; every exception gives false.
	 */
	@Override
	public boolean CreateEvent(SQLiteDatabase db, StatusBarUpdater uiUpdater,
			AccountParameters accountParams, Event evt, StringBuilder sbError) {
		try
		{
			
			Calendar cal=Calendar.getInstance();
			TimeZone tz=cal.getTimeZone();
			// The offset is taken once, at the event's start, and the same amount is subtracted
			// from both start and end below.
			long nOffset=tz.getOffset(evt.StartDateTime.getTime());
			
			
			CalendarItemType calit=mProxy.new CalendarItemType();
						
			CreateItemType cit=mProxy.new CreateItemType();
			cit.Items=mProxy.new NonEmptyArrayOfAllItemsType();
			cit.Items.Items=new ItemType[1];
			cit.Items.Items[0]=calit;
			
			calit.Subject=StoopidHelpers.EncodeXML(evt.Subject);
			if (evt.Body!=null)
			{
				calit.Body=mProxy.new BodyType();
				calit.Body.BodyType1=BodyTypeType.Text;
				calit.Body.Value=StoopidHelpers.EncodeXML(evt.Body);
			}
			calit.Location=StoopidHelpers.EncodeXML(evt.Location);
			calit.LegacyFreeBusyStatus=getFBStatus(evt);
			calit.LegacyFreeBusyStatusSpecified=true;
			calit.Sensitivity=getSensitivity(evt);
			calit.SensitivitySpecified=true;
			// Any ReminderType other than 1 sends ReminderIsSet false explicitly.
			if (evt.ReminderType==1)
			{
				calit.ReminderIsSet=true;
				calit.ReminderIsSetSpecified=true;
				calit.ReminderMinutesBeforeStart="" + StoopidHelpers.getDateDiffMinutes(evt.StartDateTime, evt.ReminderAt);
			}
			else
			{
				calit.ReminderIsSet=false;
				calit.ReminderIsSetSpecified=true;
				calit.ReminderDueBySpecified=false;
			}
			
			if (evt.IsAllDay)
			{
				calit.IsAllDayEvent=true;
				calit.IsAllDayEventSpecified=true;
			}
			
			calit.RequiredAttendees=MakeAttendeeArray(mProxy,evt.Attendees);
			calit.OptionalAttendees=MakeAttendeeArray(mProxy,evt.Optionals);
			// Invitations go to everyone, with a saved copy, when any required or optional
			// attendee is given. Otherwise none are sent.
			if (calit.RequiredAttendees==null && calit.OptionalAttendees==null)
			{
				cit.SendMeetingInvitations=CalendarItemCreateOrDeleteOperationType.SendToNone;
			}
			else
			{
				cit.SendMeetingInvitations=CalendarItemCreateOrDeleteOperationType.SendToAllAndSaveCopy;
			}
			
            Calendar c=Calendar.getInstance();
            c.setTime(evt.StartDateTime);
            //Shift the local time by the zone offset at the start time.
            c.add(Calendar.MILLISECOND, (int)-nOffset);
			calit.Start=c.getTime();
			calit.StartSpecified=true;
			Calendar c2=Calendar.getInstance();
            c2.setTime(evt.EndDateTime);
            //Change same as described above
            c2.add(Calendar.MILLISECOND, (int)-nOffset);
			calit.End=c2.getTime();
			calit.EndSpecified=true;
			
			CreateItemResponseType cirt=mProxy.CreateItem(cit);
			
			if (cirt!=null && cirt.ResponseMessages!=null && cirt.ResponseMessages.Items!=null && cirt.ResponseMessages.Items.length>0)
			{
				ItemInfoResponseMessageType iirm=(ItemInfoResponseMessageType)cirt.ResponseMessages.Items[0];
				if (iirm.ResponseCode==ResponseCodeType.NoError)
				{
					return true;
				}
				else
				{
					Log.e("WND-DBG","Error saving event:" + iirm.MessageText);
				}
			}
			else
			{
				Log.e("WND-DBG","Error saving event");
			}
			
			
		}
		catch(Exception ex)
		{
			
		}
		return false;
	}

	/**
	 * Inverse of the Privacy mapping in extractEvent: 1 is Personal, 2 Private, 3 Confidential,
	 * and anything else Normal.
	 */
	private SensitivityChoicesType getSensitivity(Event evt) {
		SensitivityChoicesType type=null;
		switch(evt.Privacy)
		{
			case 1:
				type=SensitivityChoicesType.Personal;
				break;
			case 2:
				type=SensitivityChoicesType.Private;
				break;
			case 3:
				type=SensitivityChoicesType.Confidential;
				break;
			default:
				type=SensitivityChoicesType.Normal;
				break;
		}
		return type;
	}

	/**
	 * Inverse of the free/busy mapping in extractEvent: 0 is Free, 1 Tentative, 3 OOF, and
	 * anything else, including 2, Busy.
	 */
	private LegacyFreeBusyType getFBStatus(Event evt) {
		LegacyFreeBusyType type=null;
		switch(evt.FBStatus)
		{
		case 0:
			type=LegacyFreeBusyType.Free;
			break;
		case 1:
			type=LegacyFreeBusyType.Tentative;
			break;
		case 3:
			type=LegacyFreeBusyType.OOF;
			break;
		default:
			type=LegacyFreeBusyType.Busy;
			break;
		}
		return type;
	}

	/**
	 * Parses and resolves names the same way MakeRecipientArray does, but wraps each address in an
	 * attendee's mailbox. Returns null for null, empty or unparsable input, which CreateEvent
	 * reads as no attendees.
	 */
	private AttendeeType[] MakeAttendeeArray(ExchangeServiceBinding proxy, String strTo)
    {
        if (strTo==null) return null;
        if (strTo.length()==0) return null;
        
        ArrayList<Addressee> adds=Addressee.ParseAddresses(strTo);
        if (adds==null || adds.size()<1) return null;

        AttendeeType addarray[]=new AttendeeType[adds.size()];
        
        for (int i=0;i<adds.size();++i)
        {
            Addressee ad=adds.get(i);
            if (Addressee.IsValidEmail(ad.Email)==false)
            {
            	ad.Email=resolveName(ad.Email);
            }
            
            AttendeeType eat=proxy.new AttendeeType();
            eat.Mailbox=proxy.new EmailAddressType();
            eat.Mailbox.EmailAddress=ad.Email;
            eat.Mailbox.Name=ad.Name;
            addarray[i]=eat;
        }
        return addarray;
    }

	/**
	 * Sends the event's whole field set from getEventChanges in one UpdateItem, with invitations
	 * or cancellations to all attendees and a saved copy. A server error code is logged and still
	 * returns true. An empty reply gives false, as does any exception.
	 */
	@Override
	public boolean UpdateEvent(SQLiteDatabase db, StatusBarUpdater uiUpdater,
			AccountParameters accountParams, Event evt, StringBuilder sbError) {
		try
		{
			mProxy.new CalendarItemType();
			
			UpdateItemType uit=mProxy.new UpdateItemType();
			uit.ItemChanges=new ItemChangeType[1];
			uit.ItemChanges[0]=mProxy.new ItemChangeType();
			
			ItemIdType id =mProxy.new ItemIdType();
			id.Id=evt.OriginalEventID;
			id.ChangeKey=evt.OriginalEventChangeKey;
			uit.ItemChanges[0].Item=id;
			
			uit.ConflictResolution=ConflictResolutionType.AlwaysOverwrite;
			uit.MessageDisposition=MessageDispositionType.SendAndSaveCopy;
			uit.MessageDispositionSpecified=true;
			uit.SendMeetingInvitationsOrCancellations=CalendarItemUpdateOperationType.SendToAllAndSaveCopy;
			uit.SendMeetingInvitationsOrCancellationsSpecified=true;
			
			
				
			ArrayList<ItemChangeDescriptionType> clchanges=getEventChanges(evt);
			if (clchanges==null || clchanges.size()==0)
			{
				return true;
			}
			else
			{
				uit.ItemChanges[0].Updates=new ItemChangeDescriptionType[clchanges.size()];
				for(int i=0;i<clchanges.size();++i)
				{
					ItemChangeDescriptionType icdt=clchanges.get(i);
					uit.ItemChanges[0].Updates[i]=icdt;
				}
				
				// AutoResolve replaces the AlwaysOverwrite set earlier, so this is the conflict
				// mode actually sent.
				uit.ConflictResolution=ConflictResolutionType.AutoResolve;
				UpdateItemResponseType uirt=mProxy.UpdateItem(uit);
				
				
				if (uirt!=null && uirt.ResponseMessages!=null && uirt.ResponseMessages.Items!=null && uirt.ResponseMessages.Items.length>0)
				{
					UpdateItemResponseMessageType iirm=(UpdateItemResponseMessageType)uirt.ResponseMessages.Items[0];
					if (iirm.ResponseCode==ResponseCodeType.NoError)
					{
						return true;
					}
					else
					{
						Log.e("WND-DBG","Error updating Contact :" + iirm.MessageText);
						return true;
					}
				}
				else
				{
					Log.e("WND-DBG","Error updating contact");
					return false;
				}
			}
			
			
		}
		catch(Exception e)
		{
			
		}
		return false;
	}
	
	



	public boolean supportsInvites() {
		return true;
	}
	/**
	 * Reloads mail received in the last nWhichData days from the inbox and each enabled folder,
	 * ten ids per page. Only plain MessageType items are listed, and each page is fetched and
	 * saved through getAndSaveEmails. Returns true unless initialization fails or an exception is
	 * thrown.
	 */
	public boolean getEmailHistory(StatusBarUpdater uiupdater,
			int nWhichData, StringBuilder sbError) {
		try {
			if (initializeForCall(sbError) == false)
				return false;
			UIHelpers.UpdateUI(uiupdater, "Fetching Email", "Starting Email download...");
			boolean bEndLoop = false;
			SQLiteDatabase db = getDatabase(mContext, true, true);
			ArrayList<Folder> enabledFolders = null;
			try { enabledFolders = Folder.getEnabledFolders(db, true); } catch(Exception ignored) {}
			// Slot 0 is always the inbox, and enabled folder i goes to slot i+1. A distinguished
			// enabled folder is addressed as the inbox.
			int nFolders = 1;
			if (enabledFolders != null && enabledFolders.size() > 0)
				nFolders += enabledFolders.size();
			ExchangeServiceBinding.FindItemType fit = mProxy.new FindItemType();
			fit.ParentFolderIds = new ExchangeServiceBinding.BaseFolderIdType[nFolders];
			ExchangeServiceBinding.DistinguishedFolderIdType dfid = mProxy.new DistinguishedFolderIdType();
			dfid.Id = ExchangeServiceBinding.DistinguishedFolderIdNameType.inbox;
			fit.ParentFolderIds[0] = dfid;
			
			// only items received within the last nWhichData days
			fit.Restriction = mProxy.new RestrictionType();
			ExchangeServiceBinding.IsGreaterThanOrEqualToType gtedate = mProxy.new IsGreaterThanOrEqualToType();
			ExchangeServiceBinding.PathToUnindexedFieldType pit = mProxy.new PathToUnindexedFieldType();
			pit.FieldURI =  ExchangeServiceBinding.UnindexedFieldURIType.itemDateTimeReceived;
			gtedate.Item = pit;
			ExchangeServiceBinding.FieldURIOrConstantType constdate = mProxy.new FieldURIOrConstantType();
			ExchangeServiceBinding.ConstantValueType cvt = mProxy.new ConstantValueType();
			// The cutoff is now minus nWhichData days at the same time of day: 3 days before 12:00
			// on the 10th is 12:00 on the 7th. The same instant is later passed to
			// deleteEmailsAfter.
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE, -1 * nWhichData);
			cvt.Value = ExchangeDateFormats.convertToExchangeDate(cal.getTime());
			constdate.Item = cvt;
			gtedate.FieldURIOrConstant = constdate;
			fit.Restriction.Item = gtedate;
			if (enabledFolders != null && enabledFolders.size() > 0) {
				for (int i=0; i<enabledFolders.size(); i++) {
					Folder fld = enabledFolders.get(i);
					if (fld.IsDistingiushed == false) {
						ExchangeServiceBinding.FolderIdType fitype = mProxy.new FolderIdType();
						fitype.Id = fld.FolderID;
						fit.ParentFolderIds[i+1] = fitype;
					}
					else {
						ExchangeServiceBinding.DistinguishedFolderIdType disttype = mProxy.new DistinguishedFolderIdType();
						disttype.Id = ExchangeServiceBinding.DistinguishedFolderIdNameType.inbox;
						fit.ParentFolderIds[i+1] = disttype;
					}
				}
			}
			fit.Traversal = ExchangeServiceBinding.ItemQueryTraversalType.Shallow;
			ExchangeServiceBinding.ItemResponseShapeType irst = mProxy.new ItemResponseShapeType();
			irst.BaseShape = ExchangeServiceBinding.DefaultShapeNamesType.IdOnly;
			if (mAccountParams.isHTMLEmailEnabled())
				irst.BodyType = ExchangeServiceBinding.BodyTypeResponseType.HTML;
			else
				irst.BodyType = ExchangeServiceBinding.BodyTypeResponseType.Text;
			irst.BodyTypeSpecified = true;
			irst.IncludeMimeContent = false;
			irst.IncludeMimeContentSpecified = true;
			fit.ItemShape = irst;
			ExchangeServiceBinding.IndexedPageViewType ipv = mProxy.new IndexedPageViewType();
			fit.Item = ipv;
			// initial list item
			ipv.BasePoint = ExchangeServiceBinding.IndexBasePointType.Beginning;
			ipv.Offset = 0;
			ipv.MaxEntriesReturned = 10;
			ipv.MaxEntriesReturnedSpecified = true;
			boolean bNeedsDelete = true;
			// Each pass issues FindItem with the current page view, and stops when the last page
			// is reached or a reply is empty.
			while (bEndLoop == false) {
				UIHelpers.UpdateUI(uiupdater, "Fetching Email", "Getting email list...");
				ExchangeServiceBinding.FindItemResponseType firt  = mProxy.FindItem(fit);
				if (firt == null || firt.ResponseMessages == null || firt.ResponseMessages.Items == null || firt.ResponseMessages.Items.length <= 0) {
					UIHelpers.UpdateUI(uiupdater, "Error", "Failed fetching messages.");
					break;
				}
				for (int i=0; i<firt.ResponseMessages.Items.length && i <= 0; i++) {
					ArrayList<String> brandNewMails = new ArrayList<String>();
					ArrayList<String> addedChangedMailIDs = new ArrayList<String>();
					ArrayList<MailMessage> addedChangedMail = new ArrayList<MailMessage>();
					ArrayList<Contact> addedChangedContacts = new ArrayList<Contact>();
					ExchangeServiceBinding.FindItemResponseMessageType firmt = (ExchangeServiceBinding.FindItemResponseMessageType)firt.ResponseMessages.Items[i];
					if (firmt.RootFolder != null && firmt.RootFolder.Item != null) {
						int i1 = firmt.RootFolder.TotalItemsInView;
						ExchangeServiceBinding.ItemType[] Items = ((ExchangeServiceBinding.ArrayOfRealItemsType)firmt.RootFolder.Item).Items;
						if (Items != null) {
							for (int itm=0; itm < Items.length; itm++) {
									ExchangeServiceBinding.ItemType realitm = Items[itm];
									if (realitm.getClass().equals(ExchangeServiceBinding.MessageType.class)) {
										addedChangedMailIDs.add(realitm.ItemId.Id);
									}
							}
						}
					}
					// clear the existing mails in the range once, before the first page is saved
					if (addedChangedMailIDs.size() > 0) {
						// Stored mail after the cutoff is deleted once, just before the first page
						// that has messages is saved. A failed first listing therefore keeps the
						// old mail.
						if (bNeedsDelete) {
							bNeedsDelete = false;
							deleteEmailsAfter(cal.getTimeInMillis());
							if (uiupdater != null)
								uiupdater.onRefresh();
						}
					}
					// get the changed mails
					UIHelpers.UpdateUI(uiupdater, "Fetching Email", "Getting messages...");
					getAndSaveEmails(
							uiupdater, 
							brandNewMails, 
							addedChangedMailIDs,
							addedChangedMail, 
							addedChangedContacts);
					// When more pages remain, the page view moves to the server's offset and the
					// inner loop ends. The outer loop then calls FindItem again. Otherwise
					// bEndLoop stops both loops.
					if (firmt.RootFolder.IncludesLastItemInRange	== false && firmt.RootFolder.IndexedPagingOffset >= 1) {
						// get next page
						ipv = mProxy.new IndexedPageViewType();
						fit.Item = ipv;
						ipv.BasePoint = ExchangeServiceBinding.IndexBasePointType.Beginning;
						ipv.Offset = firmt.RootFolder.IndexedPagingOffset;
						String strProg = String.format("Downloaded %d of %d", firmt.RootFolder.IndexedPagingOffset, firmt.RootFolder.TotalItemsInView);
						UIHelpers.UpdateUI(uiupdater, null, strProg);
						CallLogger.Log(String.format("Downloaded %d of %d", firmt.RootFolder.IndexedPagingOffset, firmt.RootFolder.TotalItemsInView));
						ipv.MaxEntriesReturned = 10;
						ipv.MaxEntriesReturnedSpecified = true;
						if (uiupdater != null) {
							uiupdater.onRefresh();
						}
						continue;
					}
					else {
						bEndLoop = true;
						break;
					}
				}
			}
			UIHelpers.UpdateUI(uiupdater, null, "Done fetching messages.");
		} catch (Exception ex) {
			String err = ex.getMessage() + "-> Error synchronizing";
			sbError.append(err);
			Log.e(WebServiceProxyBase.WS_PROXY_TAG, err);
			UIHelpers.UpdateUI(uiupdater, "Error", err);
			return false;
		}
		return true;
	}
	/**
	 * Mail search: FindItem on the folder, and on every folder below it (found by a Deep FindFolder)
	 * when subfolders are asked for, restricted to mails whose subject or body holds the term and,
	 * for a history range, that were received since its start. The mails found are fetched and
	 * saved as search results. False when the server could not be asked.
	 */
	@Override
	public boolean searchMessages(String term, String folderId, boolean includeSubfolders, int historyCode, StringBuilder sbError) {
		try {
			if (initializeForCall(sbError) == false)
				return false;
			// The folder list starts with the target folder. With includeSubfolders, every folder
			// found below it is added, so a single shallow FindItem covers them all.
			ArrayList<ExchangeServiceBinding.BaseFolderIdType> folders = new ArrayList<ExchangeServiceBinding.BaseFolderIdType>();
			ExchangeServiceBinding.FolderIdType fid = mProxy.new FolderIdType();
			fid.Id = folderId;
			folders.add(fid);
			if (includeSubfolders) {
				ExchangeServiceBinding.FindFolderType fft = mProxy.new FindFolderType();
				fft.FolderShape = mProxy.new FolderResponseShapeType();
				fft.FolderShape.BaseShape = ExchangeServiceBinding.DefaultShapeNamesType.IdOnly;
				fft.ParentFolderIds = new ExchangeServiceBinding.BaseFolderIdType[] { fid };
				fft.Traversal = ExchangeServiceBinding.FolderQueryTraversalType.Deep;
				ExchangeServiceBinding.FindFolderResponseType ffrt = mProxy.FindFolder(fft);
				for (int i = 0; ffrt != null && ffrt.ResponseMessages != null && ffrt.ResponseMessages.Items != null && i < ffrt.ResponseMessages.Items.length; i++) {
					ExchangeServiceBinding.FindFolderResponseMessageType ffrmt = (ExchangeServiceBinding.FindFolderResponseMessageType) ffrt.ResponseMessages.Items[i];
					for (int j = 0; ffrmt.RootFolder != null && ffrmt.RootFolder.Folders != null && j < ffrmt.RootFolder.Folders.length; j++)
						folders.add(ffrmt.RootFolder.Folders[j].FolderId);
				}
			}
			ExchangeServiceBinding.FindItemType fit = mProxy.new FindItemType();
			fit.ParentFolderIds = folders.toArray(new ExchangeServiceBinding.BaseFolderIdType[0]);
			fit.Traversal = ExchangeServiceBinding.ItemQueryTraversalType.Shallow;
			ExchangeServiceBinding.OrType textRestriction = mProxy.new OrType();
			// Matches the term as a substring of either the subject or the body.
			textRestriction.Items = new WSTypeBase[] {
					containsRestriction(ExchangeServiceBinding.UnindexedFieldURIType.itemSubject, term),
					containsRestriction(ExchangeServiceBinding.UnindexedFieldURIType.itemBody, term) };
			fit.Restriction = mProxy.new RestrictionType();
			fit.Restriction.Item = textRestriction;
			// With a start date, the text test and a DateTimeReceived on-or-after test are
			// combined in an And. Without one, only the text test applies.
			Date since = getSearchStartDate(historyCode);
			if (since != null) {
				ExchangeServiceBinding.IsGreaterThanOrEqualToType gtedate = mProxy.new IsGreaterThanOrEqualToType();
				ExchangeServiceBinding.PathToUnindexedFieldType pit = mProxy.new PathToUnindexedFieldType();
				pit.FieldURI = ExchangeServiceBinding.UnindexedFieldURIType.itemDateTimeReceived;
				gtedate.Item = pit;
				gtedate.FieldURIOrConstant = mProxy.new FieldURIOrConstantType();
				ExchangeServiceBinding.ConstantValueType cvt = mProxy.new ConstantValueType();
				cvt.Value = ExchangeDateFormats.convertToExchangeDate(since);
				gtedate.FieldURIOrConstant.Item = cvt;
				ExchangeServiceBinding.AndType and = mProxy.new AndType();
				and.Items = new WSTypeBase[] { textRestriction, gtedate };
				fit.Restriction.Item = and;
			}
			fit.ItemShape = mProxy.new ItemResponseShapeType();
			fit.ItemShape.BaseShape = ExchangeServiceBinding.DefaultShapeNamesType.IdOnly;
			ExchangeServiceBinding.FindItemResponseType firt = mProxy.FindItem(fit);
			if (firt == null || firt.ResponseMessages == null || firt.ResponseMessages.Items == null)
				return false;
			// Only the ids come back here; getChangedEmailsBatch fetches the mails without saving.
			ArrayList<String> ids = new ArrayList<String>();
			for (int i = 0; i < firt.ResponseMessages.Items.length; i++) {
				ExchangeServiceBinding.FindItemResponseMessageType firmt = (ExchangeServiceBinding.FindItemResponseMessageType) firt.ResponseMessages.Items[i];
				if (firmt.RootFolder == null || firmt.RootFolder.Item == null)
					continue;
				ExchangeServiceBinding.ItemType[] items = ((ExchangeServiceBinding.ArrayOfRealItemsType) firmt.RootFolder.Item).Items;
				for (int itm = 0; items != null && itm < items.length; itm++)
					if (items[itm] instanceof ExchangeServiceBinding.MessageType)
						ids.add(items[itm].ItemId.Id);
			}
			ArrayList<MailMessage> mails = new ArrayList<MailMessage>();
			if (ids.size() > 0)
				getChangedEmailsBatch(null, new ArrayList<String>(), ids, mails, new ArrayList<Contact>(), new ArrayList<Task>());
			// Each fetched mail is saved as a search result, not as synced mail. The throwaway
			// lists passed to getChangedEmailsBatch keep contacts and tasks out of the results.
			for (int i = 0; i < mails.size(); i++)
				saveSearchResult(mails.get(i));
			return true;
		} catch (Exception ex) {
			String err = ex.getMessage() + "-> Error searching mail";
			sbError.append(err);
			Log.e(WebServiceProxyBase.WS_PROXY_TAG, err);
			return false;
		}
	}

	/** A Contains restriction: the field holds the text as a substring, ignoring case. */
	private ExchangeServiceBinding.ContainsExpressionType containsRestriction(ExchangeServiceBinding.UnindexedFieldURIType field, String text) {
		ExchangeServiceBinding.ContainsExpressionType cet = mProxy.new ContainsExpressionType();
		ExchangeServiceBinding.PathToUnindexedFieldType pit = mProxy.new PathToUnindexedFieldType();
		pit.FieldURI = field;
		cet.Item = pit;
		cet.Constant = mProxy.new ConstantValueType();
		// The term is XML-escaped before it goes into the constant, as other free text sent from
		// this class is.
		cet.Constant.Value = StoopidHelpers.EncodeXML(text);
		cet.ContainmentMode = ExchangeServiceBinding.ContainmentModeType.Substring;
		cet.ContainmentComparison = ExchangeServiceBinding.ContainmentComparisonType.IgnoreCase;
		return cet;
	}

	/**
	 * Nothing is diffed here. Attendees and optional attendees are deleted when null or empty, and
	 * set otherwise. Subject, location and body are deleted when null, and set otherwise. Start,
	 * end, free/busy, sensitivity and all-day are always set. Start and end are moved earlier by
	 * the zone offset taken at the start, as in CreateEvent.
	 */
	private ArrayList<ExchangeServiceBinding.ItemChangeDescriptionType> getEventChanges(Event evt)
	{
		ArrayList<ExchangeServiceBinding.ItemChangeDescriptionType> clchanges = new ArrayList<>();
    	Calendar cal = Calendar.getInstance();
    	TimeZone tz = cal.getTimeZone();
    	long nOffset = tz.getOffset(evt.StartDateTime.getTime());
    	
    	FieldOperation fo;
    	// An empty attendee string counts the same as null, so clearing all attendees removes the
    	// field on the server.
    	if (evt.Attendees == null || evt.Attendees.length() == 0)
    		fo = FieldOperation.DELETE;
    	else
    		fo = FieldOperation.CHANGE;
		if (fo == FieldOperation.DELETE) {
			addDeleteItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.calendarRequiredAttendees, clchanges);
		}
		else if (fo == FieldOperation.CHANGE){
			ExchangeServiceBinding.CalendarItemType cit = mProxy.new CalendarItemType();
			cit.RequiredAttendees = MakeAttendeeArray(mProxy, evt.Attendees);
			addSetItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.calendarRequiredAttendees, cit, clchanges);
		}
    	if (evt.Optionals == null || evt.Optionals.length() == 0)
    		fo = FieldOperation.DELETE;
    	else
    		fo = FieldOperation.CHANGE;
		if (fo == FieldOperation.DELETE) {
			addDeleteItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.calendarOptionalAttendees, clchanges);
		}
		else if (fo == FieldOperation.CHANGE) {
			ExchangeServiceBinding.CalendarItemType cit = mProxy.new CalendarItemType();
			cit.OptionalAttendees = MakeAttendeeArray(mProxy, evt.Optionals);
			addSetItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.calendarOptionalAttendees, cit, clchanges);
		}
		// Only null deletes the subject. An empty subject is sent as an empty value.
		if (evt.Subject == null)
    		fo = FieldOperation.DELETE;
    	else
    		fo = FieldOperation.CHANGE;
		if (fo == FieldOperation.DELETE) {
			addDeleteItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.itemSubject, clchanges);
		}
		else if (fo == FieldOperation.CHANGE) {
			ExchangeServiceBinding.CalendarItemType cit = mProxy.new CalendarItemType();
			cit.Subject = StoopidHelpers.EncodeXML(evt.Subject);
			addSetItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.itemSubject, cit, clchanges);
		}
		if (evt.Location == null)
    		fo = FieldOperation.DELETE;
    	else
    		fo = FieldOperation.CHANGE;
		if (fo == FieldOperation.DELETE) {
			addDeleteItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.calendarLocation, clchanges);
		}
		else if (fo == FieldOperation.CHANGE) {
			ExchangeServiceBinding.CalendarItemType cit = mProxy.new CalendarItemType();
			cit.Location = StoopidHelpers.EncodeXML(evt.Location);
			addSetItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.calendarLocation, cit, clchanges);
		}
		// set the start date, shifted by the local time zone offset
		fo = FieldOperation.CHANGE;
		ExchangeServiceBinding.CalendarItemType cit = mProxy.new CalendarItemType();
		// The same offset from the start time is applied to both start and end.
		Calendar c = Calendar.getInstance();
		c.setTime(evt.StartDateTime);
		c.add(Calendar.MILLISECOND, -1 * ((int)nOffset));
		cit.Start = c.getTime();
		cit.StartSpecified = true;
		addSetItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.calendarStart, cit, clchanges);
		// change the FB type
		fo = FieldOperation.CHANGE;
		cit = mProxy.new CalendarItemType();
		cit.LegacyFreeBusyStatus =  getFBStatus(evt);
		cit.LegacyFreeBusyStatusSpecified = true;
		addSetItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.calendarLegacyFreeBusyStatus, cit, clchanges);
    	// set the sensitivity
		fo = FieldOperation.CHANGE;
		cit = mProxy.new CalendarItemType();
		cit.Sensitivity = getSensitivity(evt);
		cit.SensitivitySpecified = true;
		addSetItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.itemSensitivity, cit, clchanges);
		// set the end date
		fo = FieldOperation.CHANGE;
		cit = mProxy.new CalendarItemType();
		Calendar c1 = Calendar.getInstance();
		c1.setTime(evt.EndDateTime);
		c1.add(Calendar.MILLISECOND, -1 * ((int)nOffset));
		cit.End = c1.getTime();
		cit.EndSpecified = true;
		addSetItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.calendarEnd, cit, clchanges);
		// set allday flag
		fo = FieldOperation.CHANGE;
		cit = mProxy.new CalendarItemType();
		cit.IsAllDayEvent = evt.IsAllDay;
		cit.IsAllDayEventSpecified = true;
		addSetItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.calendarIsAllDayEvent, cit, clchanges);
		// change reminder
		fo = FieldOperation.CHANGE;
		// A reminder is set only when ReminderType is 1 and a time exists. It is sent as whole
		// minutes before start: a 10:00 start with a 09:50 reminder gives "10". Otherwise the
		// reminder fields are not touched.
		if (evt.ReminderType == 1 && evt.ReminderAt !=null) {
				cit = mProxy.new CalendarItemType();
				cit.ReminderIsSet = true;
				cit.ReminderIsSetSpecified = true;
				addSetItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.itemReminderIsSet, cit, clchanges);
				long diff = evt.StartDateTime.getTime() - evt.ReminderAt.getTime();
				cit = mProxy.new CalendarItemType();
				cit.ReminderMinutesBeforeStart = "" + (diff/60000);
				addSetItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.itemReminderMinutesBeforeStart, cit, clchanges);
		}
		if (evt.Body == null)
    		fo = FieldOperation.DELETE;
    	else
    		fo = FieldOperation.CHANGE;
		if (fo == FieldOperation.DELETE) {
			addDeleteItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.itemBody, clchanges);
		}
		else if (fo == FieldOperation.CHANGE) {
			ExchangeServiceBinding.CalendarItemType calcit = mProxy.new CalendarItemType();
			calcit.Body = mProxy.new BodyType();
			calcit.Body.BodyType1 = ExchangeServiceBinding.BodyTypeType.Text;
			calcit.Body.Value = StoopidHelpers.EncodeXML(evt.Body);
			addSetItemTypeUnindexed(ExchangeServiceBinding.UnindexedFieldURIType.itemBody, calcit, clchanges);
		}
		return clchanges;
	}
	public boolean requiresLicense() {
		return false;
	}
	public boolean requiresCalendarRefresh() {
		return true;
	}
	/**
	 * Binds the account to this provider: records the class and type names, sets the poll interval
	 * to 15 and turns polling on, saves the account with errors ignored, connects, and returns
	 * whether a first subscription could be created. If the connection fails, mProxy stays null,
	 * RenewSubscription fails inside its try and false comes back.
	 */
	public boolean checkProtocol(AccountParameters newParams,
			SecurityConfig newsc, StringBuilder sb) {
		mAccountParams = newParams;
    	mAccountParams.ServerClass = "com.fennolix.exchange.Exchange2007SP1ServiceProvider";
    	mAccountParams.ServerType = "Exchange 2007 SP1";
    	mAccountParams.PollInterval = 15;
    	mAccountParams.IsPollingEnabled = true;
    	SQLiteDatabase db = getDatabase();
    	try {
    		mAccountParams.save(db, "");
    	}
    	catch(Throwable ignored) {}
    	initializeConnection(newParams);
		return RenewSubscription(null, newParams, sb);
	}
	/**
	 * Refreshes the folder list and always reports success.
	 */
	public boolean initForProtocol(AccountParameters newParams,
			SecurityConfig newsc, StringBuilder sb) {
		refreshInboxFolders();
		return true;
	}
	/**
	 * Reads the mailbox's out-of-office settings into currentOOF. Reply texts are copied, and
	 * their Specified flags set, only when non-empty. The start and end times are copied, and the
	 * state maps to Enabled, Disabled or Scheduled. Only initialization failure or an exception
	 * returns false.
	 */
	public boolean getOOF(OofSettings currentOOF,
			StringBuilder sbError) {
		try {
			if (initializeForCall(sbError) == false)
				return false;
			ExchangeServiceBinding.GetUserOofSettingsRequest goof = mProxy.new GetUserOofSettingsRequest();
			goof.Mailbox = mProxy.new EmailAddress();
			goof.Mailbox.Address = mAccountParams.EmailAddress;
			ExchangeServiceBinding.GetUserOofSettingsResponse goofr = mProxy.GetUserOofSettings(goof);
			// A null reply appends a message to sbError but still returns true, leaving currentOOF
			// unchanged.
			if (goofr == null || goofr.OofSettings == null) {
				sbError.append("OOF settings returned NULL");
				return true;
			}
			if (goofr.OofSettings.ExternalReply !=null && goofr.OofSettings.ExternalReply.Message!=null && goofr.OofSettings.ExternalReply.Message.length() > 0) {
				currentOOF.ExternalOOF = goofr.OofSettings.ExternalReply.Message;
				currentOOF.bExternalOOFSpecified = true;
			}
			if (goofr.OofSettings.InternalReply !=null && goofr.OofSettings.InternalReply.Message!=null && goofr.OofSettings.InternalReply.Message.length() > 0) {
				currentOOF.InternalOOF = goofr.OofSettings.InternalReply.Message;
				currentOOF.bInternalOOFSpecified = true;
			}
			ExchangeServiceBinding.Duration dur = goofr.OofSettings.Duration;
			currentOOF.OOFStart = dur.StartTime;
			currentOOF.OOFEnd = dur.EndTime;
			if (goofr.OofSettings.OofState == ExchangeServiceBinding.OofState.Enabled) {
				currentOOF.mState = OofSettings.OOFSTATE.ENABLED;
			}
			if (goofr.OofSettings.OofState == ExchangeServiceBinding.OofState.Disabled) {
				currentOOF.mState = OofSettings.OOFSTATE.DISABLED;
			}
			if (goofr.OofSettings.OofState == ExchangeServiceBinding.OofState.Scheduled) {
				currentOOF.mState = OofSettings.OOFSTATE.SCHEDULED;
			}
		} catch (Exception ex) {
			String err = ex.getMessage() + "-> Getting OOF Settings";
			sbError.append(err);
			Log.e(WebServiceProxyBase.WS_PROXY_TAG, err);
			return false;
		}
		return true;
	}

	/**
	 * Writes the out-of-office settings in one call. Anything but a Success reply class returns
	 * false with text in sbError, as does an exception.
	 */
	@Override
	public boolean setOOF(OofSettings currentOOF, StringBuilder sbError)
	{
		try
		{
			if(!initializeForCall(sbError))
				return false;

			
			SetUserOofSettingsRequest goof = mProxy.new SetUserOofSettingsRequest();
			goof.Mailbox = mProxy.new EmailAddress();
						
			goof.Mailbox.Address = mAccountParams.EmailAddress;
			goof.UserOofSettings = mProxy.new UserOofSettings();
			goof.UserOofSettings.Duration = null;

			// External replies go to everyone when an external text is flagged as specified, and
			// to no one otherwise. Both reply bodies are still sent.
			goof.UserOofSettings.ExternalAudience = (currentOOF.bExternalOOFSpecified) ? ExternalAudience.All : ExternalAudience.None;
			goof.UserOofSettings.ExternalReply = mProxy.new ReplyBody();
			goof.UserOofSettings.ExternalReply.Message = xmlize(currentOOF.ExternalOOF);
			
			goof.UserOofSettings.InternalReply = mProxy.new ReplyBody();
			goof.UserOofSettings.InternalReply.Message = xmlize(currentOOF.InternalOOF);
			// DISABLED and ENABLED map directly, and any other state becomes Scheduled. A duration
			// is sent only when both start and end are set, each moved by the zone offset at its
			// own instant.
			goof.UserOofSettings.OofState = (currentOOF.mState == OOFSTATE.DISABLED) ? OofState.Disabled : ((currentOOF.mState == OOFSTATE.ENABLED) ? OofState.Enabled : OofState.Scheduled);

			if(currentOOF.OOFStart != null && currentOOF.OOFEnd != null)
			{
				goof.UserOofSettings.Duration = mProxy.new Duration();
				// Shift the local start and end times to GMT
				java.util.Calendar cal = Calendar.getInstance();
				java.util.TimeZone tz = cal.getTimeZone();
				long nOffset = tz.getOffset(currentOOF.OOFStart.getTime());
				java.util.Calendar c = Calendar.getInstance();
				c.setTime(currentOOF.OOFStart);
				c.add(Calendar.MILLISECOND, (int)-nOffset);
				goof.UserOofSettings.Duration.StartTime = c.getTime();
								
				nOffset = tz.getOffset(currentOOF.OOFEnd.getTime());
				c = Calendar.getInstance();
				c.setTime(currentOOF.OOFEnd);
				c.add(Calendar.MILLISECOND, (int)-nOffset);
				goof.UserOofSettings.Duration.EndTime = c.getTime();
			}

			
			SetUserOofSettingsResponse goofr = mProxy.SetUserOofSettings(goof);
			if(goofr == null || goofr.ResponseMessage == null || goofr.ResponseMessage.ResponseClass != ResponseClassType.Success)
			{
				sbError.append("OOF settings returned NULL");
				return false;
			}
			return true;
		}
		catch(Exception ex)
		{
			String err = ex.getMessage() + "-> Setting OOF Settings";
			sbError.append(err);
			Log.e(WebServiceProxyBase.WS_PROXY_TAG, err);
		}

		return false;
	}

	/**
	 * Text containing "/>" is taken as markup and only escaped. Plain text first has its newlines
	 * turned into <br>: "Away\nBack Monday" becomes the escaped form of "Away<br>Back Monday".
	 * Null stays null.
	 */
	private String xmlize(String oof)
	{
		if(oof == null)
			return null;
		if(oof.contains("/>"))
			return StoopidHelpers.EncodeXML(oof);
		
		return StoopidHelpers.EncodeXML(oof.replace("\n", "<br>"));
	}
	
	
	@Override
	public boolean supportsOOF()
	{
		return true;
	}

	/**
	 * Free/busy by GetUserAvailability: the merged view of each address, one digit per interval
	 * from start, in the order asked. An address the server has no free/busy for gets 4 (no data)
	 * in every interval. Returns null when the call fails.
	 */
	@Override
	public ArrayList<com.fennolix.nitroid.helpers.FreeBusyData> getFreeBusyInfo(ArrayList<String> emails, Date start, int days, int intervalMinutes)
	{
		try
		{
			if (!initializeForCall(new StringBuilder()))
				return null;
			// The end is start plus days whole days in milliseconds. The long literal keeps the
			// product from overflowing int: 30 days is 2,592,000,000.
			Date end = new Date(start.getTime() + days * 86400000L);
			GetUserAvailabilityRequestType req = mProxy.new GetUserAvailabilityRequestType();
			// The window is sent in GMT, so the time zone is GMT in both standard and daylight time.
			req.TimeZone = mProxy.new SerializableTimeZone();
			req.TimeZone.StandardTime = gmtTransition((short)10);
			req.TimeZone.DaylightTime = gmtTransition((short)3);
			// One mailbox entry per address, each escaped and marked as a required attendee.
			req.MailboxDataArray = new MailboxData[emails.size()];
			for (int i = 0; i < emails.size(); i++)
			{
				req.MailboxDataArray[i] = mProxy.new MailboxData();
				req.MailboxDataArray[i].Email = mProxy.new EmailAddress();
				req.MailboxDataArray[i].Email.Address = StoopidHelpers.EncodeXML(emails.get(i));
				req.MailboxDataArray[i].AttendeeType = MeetingAttendeeType.Required;
			}
			req.FreeBusyViewOptions = mProxy.new FreeBusyViewOptionsType();
			req.FreeBusyViewOptions.TimeWindow = mProxy.new Duration();
			req.FreeBusyViewOptions.TimeWindow.StartTime = StoopidHelpers.toGMT(start);
			req.FreeBusyViewOptions.TimeWindow.EndTime = StoopidHelpers.toGMT(end);
			req.FreeBusyViewOptions.MergedFreeBusyIntervalInMinutes = intervalMinutes;
			req.FreeBusyViewOptions.RequestedView = FreeBusyViewType.MergedOnly;
			GetUserAvailabilityResponseType res = mProxy.GetUserAvailability(req);
			if (res == null || res.FreeBusyResponseArray == null)
				return null;
			// The fallback is a string of 4s, one digit per interval over the window: 1 day at
			// 30-minute intervals gives 48 digits. The division is integer, so a final partial
			// interval is dropped.
			String noData = new String(new char[days * 1440 / intervalMinutes]).replace('\0', '4');
			ArrayList<com.fennolix.nitroid.helpers.FreeBusyData> fbs = new ArrayList<com.fennolix.nitroid.helpers.FreeBusyData>();
			// Replies are paired with addresses by position. Anything beyond the shorter of the
			// two lists is ignored.
			for (int i = 0; i < res.FreeBusyResponseArray.length && i < emails.size(); i++)
			{
				FreeBusyView fbv = res.FreeBusyResponseArray[i].FreeBusyView;
				// A missing view, or an empty merged string, falls back to the all-4 string.
				// Otherwise the server's string is trimmed and used.
				String merged = (fbv == null || StoopidHelpers.isNullOrEmpty(fbv.MergedFreeBusy)) ? noData : fbv.MergedFreeBusy.trim();
				fbs.add(new com.fennolix.nitroid.helpers.FreeBusyData(emails.get(i), start, end, intervalMinutes, merged));
			}
			return fbs;
		}
		catch (Exception ex)
		{
			Log.e(WebServiceProxyBase.WS_PROXY_TAG, ex.getMessage() + "-> Getting free/busy");
		}
		return null;
	}

	/** A change of time zone period (the first Sunday of month at 2:00) that keeps GMT. */
	private SerializableTimeZoneTime gmtTransition(short month)
	{
		SerializableTimeZoneTime t = mProxy.new SerializableTimeZoneTime();
		t.Time = "02:00:00";
		t.DayOrder = 1;
		t.Month = month;
		t.DayOfWeek = "Sunday";
		return t;
	}

	@Override
	public boolean supportsContactPhotos()
	{
		return false;
	}

	/**
	 * A task with no OriginalTaskID is created as a new item. Otherwise it is updated from a diff
	 * against the stored copy. Exceptions are logged and give false.
	 */
	@Override
	public boolean CreateUpdateTask(SQLiteDatabase db, StatusBarUpdater uiUpdater, AccountParameters accountParams,
			Task tsk, StringBuilder sbError)
	{
		try
		{
			UIHelpers.UpdateUI(uiUpdater, null, "Updating task...");
			if(tsk.OriginalTaskID == null)
				return createTaskItem(tsk);
			return updateTaskItem(db, tsk);
		}
		catch(Exception ex)
		{
			Log.e("WND-DBG", "Exception updating task:" + ex.getMessage());			
		}
		return false;
	}

	/**
	 * Same flow as updateContactItem: load the stored task by its original id, build the changes,
	 * and send them with AutoResolve. A missing stored row or an empty change list returns true
	 * without a call. A server error code is logged but still gives true. An empty reply or an
	 * exception gives false.
	 */
	private boolean updateTaskItem(SQLiteDatabase db, Task tsk)
	{
		try
		{
    		UpdateItemType uit = mProxy.new UpdateItemType();
    		ItemIdType iit = mProxy.new ItemIdType();
    		iit.Id = tsk.OriginalTaskID;
    		iit.ChangeKey = tsk.OriginalTaskChangeKey;

    		// 1. Load the original task.
    		Task org = new Task();
    		String error = "";
    		// The stored copy is loaded by TaskID equal to the original id, the key the server
    		// item was saved under.
    		ArrayList<DBBase> al = org.loadWhere(db, false, org.getColumnNames(), "TaskID=?", new String[] {tsk.OriginalTaskID}, null, null, null, null, error);
    		
    		if(al == null || al.size() == 0)
    			return true; // no stored original to compare against
    		
			// 2. Calculate all the changes and put in the update fields
    		Task org1 = (Task)al.get(0);
    		if(org1 == null)
    			return true;
    		ArrayList<ItemChangeDescriptionType> clchanges = getChanges(tsk, org1);
    		if(clchanges == null || clchanges.size() == 0)
    			return true;

    		uit.ItemChanges = new ItemChangeType[1];
			// 3. Put the item in the right place
    		ItemChangeType ict = mProxy.new ItemChangeType();
    		ict.Item = iit;
    		ict.Updates = new ItemChangeDescriptionType[clchanges.size()];
    		uit.ItemChanges[0] = ict;
    		
    		for(int i=0; i< clchanges.size(); i++)
    		{
    			ItemChangeDescriptionType icdt = clchanges.get(i);
        		ict.Updates[i] = icdt;
    		}

			// 4. Send over the wire
    		uit.ConflictResolution = ConflictResolutionType.AutoResolve;

        	UpdateItemResponseType uirt = mProxy.UpdateItem(uit);
    		if(uirt == null || uirt.ResponseMessages == null || uirt.ResponseMessages.Items == null || uirt.ResponseMessages.Items.length <= 0)
    		{
    			Log.e("WND-DBG", "Error updating task");
    			return false;
    		}
    		
    		UpdateItemResponseMessageType iirm = (UpdateItemResponseMessageType)uirt.ResponseMessages.Items[0]; 
			if(iirm.ResponseCode != ResponseCodeType.NoError)
			{
				Log.e("WND-DBG", "Error updating task :" + iirm.MessageText);
			}
    		return true;
		}
		catch(Exception ex)
		{
		}
		return false;
	}

	/**
	 * Unlike the contact diff, a field that is not deleted is always set, even when unchanged.
	 * Body, subject, start, due and reminder therefore go out on every update. Status, sensitivity
	 * and importance are always set. A removed reminder deletes ReminderDueBy and sets
	 * ReminderIsSet false; otherwise both are set. Dates are converted with toGMT.
	 */
	private ArrayList<ItemChangeDescriptionType> getChanges(Task tsk, Task org)
	{
		ArrayList<ItemChangeDescriptionType> clchanges = new ArrayList<ItemChangeDescriptionType>();

		// Only DELETE is handled apart. NOCHANGE and CHANGE both send the current value.
		FieldOperation fo = getOperationForField(tsk.Body, org.Body);
		if(fo == FieldOperation.DELETE)
			addDeleteItemTypeUnindexed(UnindexedFieldURIType.itemBody, clchanges);
		else
		{
			TaskType cit = mProxy.new TaskType();
			cit.Body = mProxy.new BodyType();
			cit.Body.BodyType1 = BodyTypeType.Text;
			cit.Body.Value = StoopidHelpers.EncodeXML(tsk.Body);
			addSetItemTypeUnindexed(UnindexedFieldURIType.itemBody, cit, clchanges);
		}
		
		fo = getOperationForField(tsk.Subject, org.Subject);
		if(fo == FieldOperation.DELETE)
			addDeleteItemTypeUnindexed(UnindexedFieldURIType.itemSubject, clchanges);
		else
		{
			TaskType cit = mProxy.new TaskType();
			cit.Subject = StoopidHelpers.EncodeXML(tsk.Subject);
			addSetItemTypeUnindexed(UnindexedFieldURIType.itemSubject, cit, clchanges);
		}
		
		fo = getOperationForField(tsk.StartDate, org.StartDate);
		if(fo == FieldOperation.DELETE)
			addDeleteItemTypeUnindexed(UnindexedFieldURIType.taskStartDate, clchanges);
		else
		{
			TaskType cit = mProxy.new TaskType();
			cit.StartDate = StoopidHelpers.toGMT(tsk.StartDate);
			cit.StartDateSpecified = true;
			addSetItemTypeUnindexed(UnindexedFieldURIType.taskStartDate, cit, clchanges);
		}

		fo = getOperationForField(tsk.DueDate, org.DueDate);
		if(fo == FieldOperation.DELETE)
			addDeleteItemTypeUnindexed(UnindexedFieldURIType.taskDueDate, clchanges);
		else
		{
			TaskType cit = mProxy.new TaskType();
			cit.DueDateSpecified = true;
			cit.DueDate = StoopidHelpers.toGMT(tsk.DueDate);
			addSetItemTypeUnindexed(UnindexedFieldURIType.taskDueDate, cit, clchanges);
		}

		fo = getOperationForField(tsk.ReminderAt, org.ReminderAt);
		if(fo == FieldOperation.DELETE)
		{
			addDeleteItemTypeUnindexed(UnindexedFieldURIType.itemReminderDueBy, clchanges);
			TaskType cit = mProxy.new TaskType();
			cit.ReminderIsSet = false;
			cit.ReminderIsSetSpecified = true;
			addSetItemTypeUnindexed(UnindexedFieldURIType.itemReminderIsSet, cit, clchanges);
		}
		else
		{
			TaskType cit = mProxy.new TaskType();
			cit.ReminderDueBy = StoopidHelpers.toGMT(tsk.ReminderAt);
			cit.ReminderDueBySpecified = true;
			addSetItemTypeUnindexed(UnindexedFieldURIType.itemReminderDueBy, cit, clchanges);

			TaskType cit1 = mProxy.new TaskType();
			cit1.ReminderIsSet = true;
			cit1.ReminderIsSetSpecified = true;
			addSetItemTypeUnindexed(UnindexedFieldURIType.itemReminderIsSet, cit1, clchanges);
		}
		
		// Completion sends status Completed with the current time as CompleteDate. An open task is
		// sent as InProgress with CompleteDate removed.
		TaskType cit = mProxy.new TaskType();
		cit.Status = (tsk.IsComplete) ? TaskStatusType.Completed : TaskStatusType.InProgress;
		cit.StatusSpecified = true;
		addSetItemTypeUnindexed(UnindexedFieldURIType.taskStatus, cit, clchanges);
		if(tsk.IsComplete)
		{
			TaskType cit1 = mProxy.new TaskType();
			cit1.CompleteDate = new Date();
			cit1.CompleteDateSpecified = true;
			addSetItemTypeUnindexed(UnindexedFieldURIType.taskCompleteDate, cit1, clchanges);
		}
		else
			addDeleteItemTypeUnindexed(UnindexedFieldURIType.taskCompleteDate, clchanges);

		// Sensitivity codes 0 to 3 map to Normal, Personal, Private and Confidential. The
		// Specified flag is set before the switch.
		TaskType tit = mProxy.new TaskType();
		tit.SensitivitySpecified = true;
		switch(tsk.Sensitivity)
		{
		case 0:
			tit.Sensitivity = SensitivityChoicesType.Normal;
			break;
		case 1:
			tit.Sensitivity = SensitivityChoicesType.Personal;
			break;
		case 2:
			tit.Sensitivity = SensitivityChoicesType.Private;
			break;
		case 3:
			tit.Sensitivity = SensitivityChoicesType.Confidential;
			break;
		}
		addSetItemTypeUnindexed(UnindexedFieldURIType.itemSensitivity, tit, clchanges);
		
		TaskType tit2 = mProxy.new TaskType();
		tit2.ImportanceSpecified = true;
		switch(tsk.Importance)
		{
		case 2:
			tit2.Importance = ImportanceChoicesType.High;
			break;
		case 1:
			tit2.Importance = ImportanceChoicesType.Normal;
			break;
		case 0:
			tit2.Importance = ImportanceChoicesType.Low;
			break;
		}
		addSetItemTypeUnindexed(UnindexedFieldURIType.itemImportance, tit2, clchanges);
		
		return clchanges;
	}

	/**
	 * Builds only the status and completion-date changes: Completed with the current time passed
	 * through toGMT, or InProgress with CompleteDate removed.
	 */
	private ArrayList<ItemChangeDescriptionType> getChangesMark(Task tsk, boolean bComplete)
	{
		ArrayList<ItemChangeDescriptionType> clchanges = new ArrayList<ItemChangeDescriptionType>();

		TaskType cit = mProxy.new TaskType();
		cit.Status = (bComplete) ? TaskStatusType.Completed : TaskStatusType.InProgress;
		cit.StatusSpecified = true;
		addSetItemTypeUnindexed(UnindexedFieldURIType.taskStatus, cit, clchanges);
		if(bComplete)
		{
			TaskType cit1 = mProxy.new TaskType();
			cit1.CompleteDate = StoopidHelpers.toGMT(new Date());
			cit1.CompleteDateSpecified = true;
			addSetItemTypeUnindexed(UnindexedFieldURIType.taskCompleteDate, cit1, clchanges);
		}
		else
			addDeleteItemTypeUnindexed(UnindexedFieldURIType.taskCompleteDate, clchanges);
		
		return clchanges;
	}


	
	/**
	 * Creates a task with subject, importance, sensitivity and body. Due, start and reminder times
	 * are sent, converted by toGMT, only when set and after the epoch. True only when the first
	 * response has NoError; an empty reply or an exception gives false.
	 */
	private boolean createTaskItem(Task tsk)
	{
		try
		{
    		TaskType tit = mProxy.new TaskType(); 
			CreateItemType cit = mProxy.new CreateItemType();
			cit.Items = mProxy.new NonEmptyArrayOfAllItemsType();
			cit.Items.Items = new ItemType[1];
			cit.Items.Items[0] = tit;
			// Fill in the subject of the task
			tit.Subject = StoopidHelpers.EncodeXML(tsk.Subject);
			
			// Fill in the importance
			switch(tsk.Importance)
			{
			case 2:
				tit.Importance = ImportanceChoicesType.High;
				break;
			case 1:
				tit.Importance = ImportanceChoicesType.Normal;
				break;
			case 0:
				tit.Importance = ImportanceChoicesType.Low;
				break;
			}
			tit.ImportanceSpecified = true;

			// Fill in the sensitivity
			switch(tsk.Sensitivity)
			{
			case 0:
				tit.Sensitivity = SensitivityChoicesType.Normal;
				break;
			case 1:
				tit.Sensitivity = SensitivityChoicesType.Personal;
				break;
			case 2:
				tit.Sensitivity = SensitivityChoicesType.Private;
				break;
			case 3:
				tit.Sensitivity = SensitivityChoicesType.Confidential;
				break;
			}
			tit.SensitivitySpecified = true;
			
			// A missing or zero due date leaves DueDate out, marked as not specified.
			if(tsk.DueDate != null && tsk.DueDate.getTime() > 0)
			{
				tit.DueDate = StoopidHelpers.toGMT(tsk.DueDate);
				tit.DueDateSpecified = true;
			}
			else
			{
				tit.DueDateSpecified = false;
			}
			if(tsk.StartDate != null && tsk.StartDate.getTime() > 0)
			{
				tit.StartDate = StoopidHelpers.toGMT(tsk.StartDate);
				tit.StartDateSpecified = true;
			}
			else
			{
				tit.StartDateSpecified = false;
			}

			// A reminder also turns ReminderIsSet on. Without one, ReminderIsSet false is sent
			// explicitly.
			if(tsk.ReminderAt != null && tsk.ReminderAt.getTime() > 0)
			{
				// This uses the toGMT overload that takes milliseconds, and wraps the result back
				// into a Date.
				tit.ReminderDueBy = new Date(StoopidHelpers.toGMT(tsk.ReminderAt.getTime()));
				tit.ReminderDueBySpecified = true;
				tit.ReminderIsSet = true;
				tit.ReminderIsSetSpecified = true;
			}
			else
			{
				tit.ReminderDueBySpecified = false;
				tit.ReminderIsSet = false;
				tit.ReminderIsSetSpecified = true;
			}
			
			// Set the description of the task
			if(tsk.Body != null)
			{
				tit.Body = mProxy.new BodyType();
				tit.Body.BodyType1 = BodyTypeType.Text;
				tit.Body.Value = StoopidHelpers.EncodeXML(tsk.Body);
			}

			CreateItemResponseType cirt = mProxy.CreateItem(cit);
			if(cirt == null || cirt.ResponseMessages == null || cirt.ResponseMessages.Items == null || cirt.ResponseMessages.Items.length <= 0)
			{
				Log.e("WND-DBG", "Error saving task");
				return false;
			}
			
			ItemInfoResponseMessageType iirm = (ItemInfoResponseMessageType)cirt.ResponseMessages.Items[0];
			if(iirm.ResponseCode != ResponseCodeType.NoError)
			{
				Log.e("WND-DBG", "Error saving task:" + iirm.MessageText);
				return false;
			}
			return true;
		}
		catch(Exception ex)
		{
			
		}
		return false;
	}

	/**
	 * Switches a task between complete and in progress with one UpdateItem. The stored row is
	 * loaded by original id; if none is found, true is returned with no call. A server error code
	 * is logged and still gives true. An empty reply or an exception gives false.
	 */
	@Override
	public boolean markTask(SQLiteDatabase db, StatusBarUpdater uiUpdater, AccountParameters accountParams,
			Task tsk, boolean bComplete, StringBuilder sbError)
	{
		try
		{
    		UpdateItemType uit = mProxy.new UpdateItemType();
    		ItemIdType iit = mProxy.new ItemIdType();
    		iit.Id = tsk.OriginalTaskID;
    		iit.ChangeKey = tsk.OriginalTaskChangeKey;

    		// 1. Load the original task.
    		Task org = new Task();
    		String error = "";
    		ArrayList<DBBase> al = org.loadWhere(db, false, org.getColumnNames(), "TaskID=?", new String[] {tsk.OriginalTaskID}, null, null, null, null, error);
    		
    		if(al == null || al.size() == 0)
    			return true; // no stored original to update
    		
			// 2. Calculate all the changes and put in the update fields
    		Task org1 = (Task)al.get(0);
    		if(org1 == null)
    			return true;
    		// The change list comes from getChangesMark and bComplete alone, so only status and
    		// completion date are sent.
    		ArrayList<ItemChangeDescriptionType> clchanges = getChangesMark(tsk, bComplete);
    		if(clchanges == null || clchanges.size() == 0)
    			return true;

    		uit.ItemChanges = new ItemChangeType[1];
			// 3. Put the item in the right place
    		ItemChangeType ict = mProxy.new ItemChangeType();
    		ict.Item = iit;
    		ict.Updates = new ItemChangeDescriptionType[clchanges.size()];
    		uit.ItemChanges[0] = ict;
    		
    		for(int i=0; i< clchanges.size(); i++)
    		{
    			ItemChangeDescriptionType icdt = clchanges.get(i);
        		ict.Updates[i] = icdt;
    		}

			// 4. Send over the wire
    		uit.ConflictResolution = ConflictResolutionType.AutoResolve;

        	UpdateItemResponseType uirt = mProxy.UpdateItem(uit);
    		if(uirt == null || uirt.ResponseMessages == null || uirt.ResponseMessages.Items == null || uirt.ResponseMessages.Items.length <= 0)
    		{
    			Log.e("WND-DBG", "Error updating task");
    			return false;
    		}
    		
    		UpdateItemResponseMessageType iirm = (UpdateItemResponseMessageType)uirt.ResponseMessages.Items[0]; 
			if(iirm.ResponseCode != ResponseCodeType.NoError)
			{
				Log.e("WND-DBG", "Error updating task :" + iirm.MessageText);
			}
    		return true;
		}
		catch(Exception ex)
		{
		}
		return false;
	}

	
}
