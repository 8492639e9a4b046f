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

public class Exchange2007SP1ServiceProvider extends ActiveSyncServiceProvider121 {
 private static final String MOD_TAG_CreatedEvent = "CreatedEvent";
 private static final String MOD_TAG_DeletedEvent = "DeletedEvent";
 private static final String MOD_TAG_ModifiedEvent = "ModifiedEvent";
 private static final String MOD_TAG_MovedEvent = "MovedEvent";
 private static final String MOD_TAG_CopiedEvent = "CopiedEvent";
 private static final String MOD_TAG_NewMailEvent = "NewMailEvent";
 private static final String ID_TAG_ItemId = "ItemId";
 private static final String ID_TAG_FolderId= "FolderId";
 private static final int MAX_TIMEOUT= 1440;
 private static final int SUBSCRIPTION_TIMEOUT= MAX_TIMEOUT;
 private static final int FETCH_BATCH_SIZE = 1;
 
 private static final String ERR_INVALID_WATERMARK="ErrorInvalidWatermark";
 private static final String TAG_FileAttachment="FileAttachment";
  
 ExchangeServiceBinding mProxy=null;
 
 public void startSyncOnNotification(ArrayList<Folder> flds) {
		try{
		// The folder list is saved even when a refresh is already running, so that running refresh
		// may pick it up. Errors are swallowed.
		saveFolderList(flds);
		if(!StartupReceiver.isThreadRunning())
			StartupReceiver.startRefreshing(mContext,null, true, false,false);
		}
		catch(Exception ex){}
	}

 protected boolean updateSyncKeys(ArrayList<Folder> flds, SecurityConfig sc) {
	 return clearupSyncKeys(flds,sc);
 }
 
 public boolean initializeConnection(AccountParameters ap){
 	try{
 		// The old proxy is released first. mProxy is only replaced once a web service client has
 		// been created, and any exception returns false.
 		releaseConnection();
 		ExchangeServiceBinding prox=new ExchangeServiceBinding();
 		prox.SetWebServiceURL(ap.getURI());
 		DefaultHttpClient wsClient = prox.initializeWebServiceConnection(ap.UserID,ap.StrPassword,"Windroid",ap.Domain);
     if(wsClient!=null){
   		 mProxy=prox;
   		// Form authentication runs only after mProxy is set, on the same HTTP client.
   		if (ap.useISACookieAuth()) {
   			ConnectionUtils.FormAuthenticate(wsClient, ap);
   		}
   		return true;
     }
 	}
 	catch(Exception ex){}
 	return false;
 }
 
 public void releaseConnection() {
		// The proxy is cleared before the base class releases its own connection.
		if(mProxy!=null)
     mProxy.releaseConnection();
		mProxy=null;
		super.releaseConnection();
	}
 
 public int synchronizeAll(StatusBarUpdater uiUpdater,ArrayList<Folder> foldersToCheck,ArrayList<MailMessage> AddedChangedMail,ArrayList<Contact> addedChangedContacts,
 		ArrayList<String> DeletedMailIDs, AccountParameters AccountParams,BoolWrapper bMoreChanges,IntWrapper nNewMails, StringBuilder sbError) {
	 nNewMails.Value=0;
	 int nChanges = -1;
	 ArrayList<String> brandNewMails=new ArrayList<String>();// ids of new mail, registered for new mail alerts
	 try{
		 UIHelpers.UpdateUI(uiUpdater,null,"Starting synchronization...");
		 CallLogger.Log("2007 Synch starting");
		 if(AccountParams.SubscriptionID==null || AccountParams.LastWaterMark==null || AccountParams.SubscriptionExpiration==null
				 ||(new Date()).after(AccountParams.SubscriptionExpiration)){
				if(AccountParams.SubscriptionExpiration!=null)
					CallLogger.Log("Have to renew subscription : Expired? "+(new Date()).after(AccountParams.SubscriptionExpiration));
				else
					CallLogger.Log("Have to renew subscription : Subscription expiration not set");
				 if (RenewSubscription(uiUpdater, AccountParams, sbError) == false) return -1;
			 }
			 // The same check runs again after renewal. If renewal returned true but left a field
			 // unset or already expired, nothing is fetched and the result is -1.
			 if((AccountParams.SubscriptionID==null || AccountParams.LastWaterMark==null || AccountParams.SubscriptionExpiration==null
					||(new Date()).after(AccountParams.SubscriptionExpiration))==false){
				 ArrayList<String> AddedChangedMailIDs=new ArrayList<String>();
				 bMoreChanges.Value=false;
				 SQLiteDatabase database=getDatabase(mContext,true,true);
				 String inBoxID="";
			   try
			   	{
				   Folder inBox=Folder.getInboxFolder(database);
				   inBoxID=inBox.FolderID;
			   	}
			   catch(Exception exx){}	
				 do{
					 
					 GetEventsType get=mProxy.new GetEventsType();
				   get.SubscriptionId=AccountParams.SubscriptionID;
				   get.Watermark=AccountParams.LastWaterMark;
				   CallLogger.Log("USE SUB:"+get.SubscriptionId );
				   CallLogger.Log("USE WMK:"+get.Watermark);
					 UIHelpers.UpdateUI(uiUpdater,null,"Getting change list...");
				   CallLogger.Log("Get Events");
				   GetEventsResponseType gert=(GetEventsResponseType)mProxy.GetEvents(get);
					 if(gert==null){
						 CallLogger.Log("Get Events returned null.");
					   UIHelpers.UpdateUI(uiUpdater,null,"Error getting change list.");
						 return -1;
					 }
					 UIHelpers.UpdateUI(uiUpdater,null,"Inspecting change list ...");
					if(gert!=null){
						if(gert.ResponseMessages!=null && gert.ResponseMessages.Items!=null && gert.ResponseMessages.Items.length>0){
							GetEventsResponseMessageType germ=(GetEventsResponseMessageType)gert.ResponseMessages.Items[0];
							// An invalid watermark or a missing subscription clears SubscriptionID
							// and saves it, so the next call renews the subscription. bMoreChanges
							// is set so the caller syncs again, and 0 is returned because nothing
							// was fetched.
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
								if(nChanges==-1)
									nChanges=0;
								for(int i=0;i<ntype.Items.length;i++){
									BaseNotificationEventType bnt=(BaseNotificationEventType)ntype.Items[i];
									// The watermark moves forward with each event, so the next
									// GetEvents starts after the last event handled. It is only
									// saved at the end, after the changes are downloaded.
									AccountParams.LastWaterMark=bnt.Watermark;
									CallLogger.Log("Watermark: "+bnt.Watermark);
									if(!bnt.ParentTag.equals(MOD_TAG_CopiedEvent) && !bnt.ParentTag.equals(MOD_TAG_MovedEvent)){
										if(bnt.ParentTag.equals(MOD_TAG_CreatedEvent) || bnt.ParentTag.equals(MOD_TAG_NewMailEvent)){
											BaseObjectChangedEventType chg=(BaseObjectChangedEventType)bnt;
											if(((WSTypeBase)chg.Item).ParentTag==ID_TAG_ItemId){
												ItemIdType iid=(ItemIdType)chg.Item;
												CallLogger.Log("Item created/New Mail:"+iid.Id);
												if(bnt.ParentTag.equals(MOD_TAG_NewMailEvent) && !brandNewMails.contains(iid.Id))
													brandNewMails.add(iid.Id);
												// An id already in DeletedMailIDs is never re-added,
												// so an item created and then deleted in one batch
												// of events is not downloaded. DeletedMailIDs comes
												// from the caller and may already hold ids.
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
													// A delete cancels any earlier add or new-mail entry
													// for the same id.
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
										MovedCopiedEventType chg=(MovedCopiedEventType)bnt;
										if(((WSTypeBase)chg.Item).ParentTag==ID_TAG_ItemId){
											if(bnt.ParentTag.equals(MOD_TAG_MovedEvent)){
												// A move reports the old id in Item1 and the new id
												// in Item. The old id is deleted locally, and the
												// new one is added below only if the target folder
												// is watched or is the inbox.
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
			// This replaces the -1 or 0 set while reading events. Since the output lists are
			// cleared batch by batch, AddedChangedMail and addedChangedContacts come back empty.
			nChanges=getAndSaveEmails(uiUpdater,brandNewMails,AddedChangedMailIDs,AddedChangedMail,addedChangedContacts);
			nChanges+=DeletedMailIDs.size();
			updateNewMailRegistration(brandNewMails,AddedChangedMailIDs, DeletedMailIDs);
			UIHelpers.UpdateUI(uiUpdater,null,"Done fetching changes.");
			updateSyncParameters(AccountParams, AccountParams.AccountID);
			CallLogger.Log("Done synchronization");
			
			return nChanges;
		 }
		else{CallLogger.Log("Subscription information not correctly set even after renewal.");}
	return -1;
 }
 catch(Exception ex){
	 String err=ex.getMessage()+"-> Error synchronizing";
	 sbError.append(err);
	 String eMsg=err;
	 CallLogger.Log(eMsg);
	 UIHelpers.UpdateUI(uiUpdater,"Error",eMsg);
 }
 finally{
	 // This runs on every exit, including early returns and exceptions, so the count covers
	 // whatever new mail was seen before the exit.
	 nNewMails.Value=brandNewMails.size();
 }
 return nChanges;
}

 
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
		 // New mail that lands in Deleted or Drafts is marked deleted and saved, and it gets no
		 // alert.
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
	 // Changed mail that is now seen loses its new-mail registration.
	 for(int i=0;addedChangedMailIDs!=null && i<addedChangedMailIDs.size();i++){
		 MailMessage msg=MailMessage.getMessageForMessageID(db,addedChangedMailIDs.get(i));
		 if(msg!=null && msg.IsSeen)
			 unRegisterNewMail(msg.MessageID);
	 }
	 
}

private int getAndSaveEmails(StatusBarUpdater uiUpdater,
			ArrayList<String> brandNewMails,
			ArrayList<String> addedChangedMailIDs,
			ArrayList<MailMessage> addedChangedMail,
			ArrayList<Contact> addedChangedContacts) {
		int nCount=0;
		if(addedChangedMailIDs==null || addedChangedMailIDs.size()==0)
			return nCount;
		int ipos=0;
		// With FETCH_BATCH_SIZE 1, each id is fetched and saved alone. For example, 3 ids take 3
		// round trips, and the count adds up the contacts and mails from each batch.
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
			// Each batch is saved before the lists are cleared. Clearing first would lose the
			// fetched items and undercount.
			saveCreateUpdateChanges(uiUpdater, addedChangedMail, addedChangedContacts, addedChangedTasks, mAccountParams, mAccountParams.AccountID);
			nCount += addedChangedContacts.size()+addedChangedMail.size();
			addedChangedContacts.clear();
			addedChangedMail.clear();
		}
		return nCount;
	}

	
}
