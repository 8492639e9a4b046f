/*
 * Implements the ActiveSync protocol operations for mail, contacts, calendar and tasks at protocol
 * version 25. It builds on a base provider whose shared fields it uses: mAccountParams, mAS,
 * mLockSync, mContext and bUploadOnNextSync. synchronizeAll gathers locally changed items from the
 * database, picks the folders to sync and runs syncFolder on each. syncFolder sends Sync requests
 * page by page and repeats once with the pending changes attached when the folder has local edits.
 * Most other server calls share one pattern: initializeForCall, build a request, call
 * sendASRequest with wrapper out-parameters, and, if bRepolicy comes back set, provision, save the
 * security config and resend once. The full-refresh methods delete local rows and null the
 * folders' sync keys so the next sync starts from scratch.
 */
package com.fennolix.activesync;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fennolix.activesync.core.MIMEWriter;
import com.fennolix.daemon.PushThread;
import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.OofSettings;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.data.appobjects.Task;
import com.fennolix.exchange.WebServiceProxyBase;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.nitroid.NitroidMain;
import com.fennolix.nitroid.StatusBarUpdater;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.RefreshManager;
import com.fennolix.nitroid.helpers.RefreshableView;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.UIHelpers;
import com.fennolix.servicemanager.BoolWrapper;
import com.fennolix.servicemanager.IntWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Provider for protocol version 25. Syncs, sends, moves, meeting responses, attachment downloads,
 * GAL search and out-of-office settings all go through the shared mAS transport using account
 * values from mAccountParams.
 */
public class ActiveSyncServiceProvider25 extends ActiveSyncServiceProvider {

    /**
     * ActiveSyncRequestBase.mProtocolVersion is assigned through the class name, so it is a static
     * field. Creating this provider therefore sets the version for every request built after this
     * point, not just this instance's requests.
     */
    public ActiveSyncServiceProvider25() {
        ActiveSyncRequestBase.mProtocolVersion = 25;
    }

    /**
     * Full two-way sync. It returns the sum of the syncFolder counts, or 0 with a message in
     * sbError when setup fails. Every early return still passes through the outer finally, which
     * clears isUpdating, refreshes the appointment alarms and releases mLockSync.
     */
    @Override
    public int synchronizeAll(StatusBarUpdater uiUpdater,
            ArrayList<Folder> foldersToCheck,
            ArrayList<MailMessage> AddedChangedMail,
            ArrayList<Contact> addedChangedContacts,
            ArrayList<String> DeletedMailIDs, AccountParameters AccountParams,
            BoolWrapper bMoreChanges, IntWrapper nNewMails,
            StringBuilder sbError) {

        int nChanges = 0;
        try {
            // The lock is taken inside the try, so the matching unlock in the finally also runs
            // for the early returns below. Without that, a failed initializeForCall would leave
            // later syncs blocked.
            mLockSync.lock();
            isUpdating = true;
            NitroidMain.liveUpdatePushStatus();
            // The account fields used below (mAccountParams, mAS) are only used after
            // initialization succeeds. On failure the method returns 0 and sbError holds the
            // reason.
            if (!initializeForCall(sbError))
                return 0;

            SQLiteDatabase db = getDatabase(mContext, false, true);

            ArrayList<Folder> flds = null;
            ArrayList<DBBase> changeQueue = null;
            SecurityConfig sc = null;
            try {
                // The change queue is loaded before the folders are filtered because the filter
                // keeps any folder that has pending local changes.
                changeQueue = getChangeQueue(db);
                sc = SecurityConfig.getConfig(db, mAccountParams.AccountID);
                flds = Folder.getEnabledFolders(db);

                // The inbox is added to the enabled folders when it is found and is not already in
                // the list, so it is synced even if the user never enabled it.
                Folder fldin = Folder.getInboxFolder(db);
                if (fldin != null && !PushThread.containsFolder(flds, fldin))
                    flds.add(fldin);

                // only sync the requested folders and those with pending changes
                if (bUploadOnNextSync
                        || (changeQueue != null && changeQueue.size() > 0)
                        || (foldersToCheck != null && foldersToCheck.size() > 0)) {
                    // Worked example: enabled folders are [Inbox, Sent, Contacts], foldersToCheck
                    // is [Sent], and the queue holds an item that folderHasChanges assigns to
                    // Contacts. The list then becomes [Sent, Contacts] and Inbox is skipped on
                    // this run.
                    ArrayList<Folder> tfolders = new ArrayList<Folder>();
                    CallLogger.Log("Syncing only :");
                    for (int i = 0; i < flds.size(); i++) {
                        if (PushThread.containsFolder(foldersToCheck,
                                flds.get(i))
                                || ASRequestSync.folderHasChanges(flds.get(i),
                                        changeQueue)) {
                            tfolders.add(flds.get(i));
                            CallLogger.Log(flds.get(i).Name);
                        }
                    }
                    flds = tfolders;
                }

            } catch (Exception ex) {
            } finally {
                // The upload request is cleared in the finally, so it is used up by this attempt
                // even if loading the folders throws.
                bUploadOnNextSync = false;
            }

            // sc is also null when the loading block threw before getConfig returned, so either
            // failure ends the sync here with this message.
            if (sc == null) {
                sbError.append("Could not load security configuration");
                return 0;
            }

            if (flds == null || flds.size() == 0) {
                sbError.append("No enabled folders found");
                return 0;
            }

            // These ASResponseSync settings are set through the class, not an instance. They tell
            // the response parser which provider and which new-mail counter to use while the
            // folders below are synced.
            ASResponseSync.setSaveResponseMode(true);
            ASResponseSync.setServiceProvider(this);
            ASResponseSync.setNewEmailsCounter(nNewMails);
            try {
                // The size is recorded before syncing because syncFolder appends the request's and
                // response's newChanges to this same list. Growth afterwards means new outbound
                // items were produced.
                int nOriginalChangeCount = changeQueue.size();
                for (int i = 0; i < flds.size(); i++) {
                    // bApplyChanges is false here, so the first pass only fetches. syncFolder
                    // itself starts a second pass with the queue attached when the folder still
                    // has changes.
                    int nc = syncFolder(flds.get(i), sc, nNewMails, changeQueue,
                            false, sbError);

                    nChanges += nc;
                }

                // the change queue grew while syncing, so send outbound mail
                if (changeQueue != null
                        && changeQueue.size() != nOriginalChangeCount) {
                    processOutboundMails(uiUpdater, sbError);
                }

                // Trimming, attachment cleanup and the refresh timestamp sit inside the same try
                // as the folder loop. An exception in any folder therefore skips them and
                // LastRefreshTime keeps its old value.
                trimDatabase(mAccountParams);
                StartupReceiver.startAttachmentCleanup(mAccountParams);

                // Stamps the current time as the last successful refresh. updateSyncParameters
                // then persists it for the account.
                mAccountParams.LastRefreshTime = new Date(Calendar
                        .getInstance().getTimeInMillis());
                updateSyncParameters(mAccountParams, mAccountParams.AccountID);
            } catch (Exception ex) {
                String sErr = "Exception during synchronization:" + ex.getMessage();
                sbError.append(sErr);
                CallLogger.Log(sErr);
            } finally {
                // The static provider is cleared in a finally so later response parsing outside
                // this sync never calls back into this instance.
                ASResponseSync.setServiceProvider(null);
            }
        } catch (Exception ex) {
        } finally {
            isUpdating = false;
            NitroidMain.liveUpdatePushStatus();
            UIHelpers.showCompletionTime("Synchronization complete");
            CallLogger.Log("Updating next alarms");
            RefreshAppointmentAlarms();
            CallLogger.Log("Done next alarms");
            mLockSync.unlock();
        }

        // If an exception cut the loop short, this is the count gathered before it was thrown.
        return nChanges;

    }

    /**
     * Returns false without contacting the server.
     */
    @Override
    public boolean DeleteItem(String ItemID) {
        return false;
    }

    /**
     * Builds the outbound queue from the mail, contact, event and task tables, in that order. All
     * four use the same filter, Direction=? and Status in(?,?), bound to "2", "2" and "4". The
     * result is never null: a null table result is skipped, and an exception stops the remaining
     * queries but keeps what was already gathered.
     */
    private ArrayList<DBBase> getChangeQueue(SQLiteDatabase db) {
        ArrayList<DBBase> changes = new ArrayList<DBBase>();

        try {
            MailMessage mms = new MailMessage();
            String error = "";
            // Only the mail query passes an explicit column list (getColumnNames). The other three
            // pass null for the columns.
            ArrayList<DBBase> msgs = mms.loadWhere(db, false, mms
                    .getColumnNames(), "Direction=? and Status in(?,?)",
                    new String[] { "2", "2", "4" }, null, null, null, null,
                    error);
            if (msgs != null)
                changes.addAll(msgs);

            Contact cnt = new Contact();
            ArrayList<DBBase> cnts = cnt.loadWhere(db, false, null,
                    "Direction=? and Status in(?,?)",
                    new String[] { "2", "2", "4" }, null, null, null, null,
                    error);
            if (cnts != null)
                changes.addAll(cnts);

            Event evt = new Event();
            ArrayList<DBBase> evts = evt.loadWhere(db, false, null,
                    "Direction=? and Status in(?,?)",
                    new String[] { "2", "2", "4" }, null, null, null, null,
                    error);
            if (evts != null)
                changes.addAll(evts);

            Task tsk = new Task();
            ArrayList<DBBase> tsks = tsk.loadWhere(db, false, null,
                    "Direction=? and Status in(?,?)",
                    new String[] { "2", "2", "4" }, null, null, null, null,
                    error);
            if (tsks != null)
                changes.addAll(tsks);

        } catch (Exception ex) {

        }

        return changes;
    }

    /**
     * Syncs a single folder through a one-element list. bApplyChanges decides whether changeQueue
     * is sent with the request. The queue is also appended to in place with any newChanges the
     * request or response produce.
     */
    private int syncFolder(Folder folder, SecurityConfig sc,
            IntWrapper newMails, ArrayList<DBBase> changeQueue,
            boolean bApplyChanges, StringBuilder sbError) {
        ArrayList<Folder> flds = new ArrayList<Folder>();
        flds.add(folder);
        int nChanges = 0;

        CallLogger.Log("Synchronizing folder " + folder.Name
                + " Sync Key is :" + folder.ASSyncKey);
        // no sync key means a fresh sync, so clear the local items first
        if (folder.ASSyncKey == null || folder.ASSyncKey.equals("0")) {
            clearFolderForSyncInitialization(folder);
        }

        StatusBarUpdater.setStatus("Synchronizing", "Folder: "
                + folder.Name);

        ASRequestSync asrp;

        // Each pass sends one Sync request. The loop repeats only while the response is an
        // ASResponseSync with mMoreElements set, and exits through the break below or one of the
        // returns.
        while (true) {
            // A fresh request and fresh wrappers are built on every pass, so flags such as
            // bRepolicy and httpResult from an earlier page never carry over.
            asrp = getSyncRequest(mAccountParams.getActiveSyncURI(), flds,
                    bApplyChanges ? changeQueue : null, mAccountParams.UserID,
                    mAccountParams.Domain);
            BoolWrapper bRepolicy = new BoolWrapper();
            BoolWrapper timedOut = new BoolWrapper();
            IntWrapper httpResult = new IntWrapper(0);
            ActiveSyncResponseBase asrb = mAS
                    .sendASRequest(null, asrp, sbError, bRepolicy, timedOut,
                            httpResult, flds);
            // The server asked for re-provisioning. sc is provisioned and saved, and a
            // provisioning status of 4 abandons the folder with 0. Otherwise the request is
            // rebuilt and sent exactly once more, and its result replaces asrb. A second repolicy
            // flag is not retried here.
            if (bRepolicy.Value) {
                int polstatus = provisionActiveSync(sc);
                saveSecurityConfig(sc);
                if (polstatus == 4)
                    return 0;

                //again after provisioning
                asrp = getSyncRequest(mAccountParams.getActiveSyncURI(), flds, (bApplyChanges ? changeQueue : null), 
                        mAccountParams.UserID, mAccountParams.Domain);
                asrb = mAS.sendASRequest(null, asrp, sbError, bRepolicy, timedOut, httpResult, flds);
            }

            // No parsed response. If the HTTP status was 200 and this is the fetch-only pass, the
            // folder is synced once more with its pending changes attached. The nested call has
            // bApplyChanges true, so it never recurses again: the depth is at most one.
            if (asrb == null) {
                // Check if the folder has changes now that we
                // applied the sync
                if(httpResult.Value == 200){
                    if (!bApplyChanges
                            && ASRequestSync.folderHasChanges(folder, changeQueue)) {
                        CallLogger.Log("Folder " + folder.Name
                                + " has changes, syncing it now.");
                        syncFolder(folder, sc, newMails, changeQueue,
                                true, sbError);
                    }
                }
                nChanges = 0;
                return nChanges;
            }

            // Items the request or response flagged as newChanges join the shared queue.
            // synchronizeAll detects this growth and sends outbound mail afterwards.
            if (asrp.newChanges != null && asrp.newChanges.size() > 0)
                changeQueue.addAll(asrp.newChanges);

            // The check uses exact class equality rather than instanceof, so only a plain
            // ASResponseSync matches, never a subclass.
            if (asrb.getClass().equals(ASResponseSync.class)) {
                ASResponseSync ass = (ASResponseSync) asrb;
                if (ass.newChanges != null && ass.newChanges.size() > 0)
                    changeQueue.addAll(ass.newChanges);
            }

            // More pages remain. Sync keys are saved now and the loop sends the next request
            // without breaking.
            if (asrb.getClass().equals(ASResponseSync.class)
                    && ((ASResponseSync) asrb).mMoreElements) {
                StatusBarUpdater
                        .setStatus("Synchronizing", "Getting more changes...");
                CallLogger.Log("Looking for more changes..");
                saveFolders(flds);

            } else {
                // save sync key for the last folder being synched
                if (asrb.getClass().equals(ASResponseSync.class)
                        && ((ASResponseSync) asrb).mStatus != null
                        && ((ASResponseSync) asrb).mStatus.equals("4")) {
                    CallLogger.Log("error getting changes..");
                    nChanges = 0;
                } else {
                    // Check if the folder has changes now that we
                    // applied the sync
                    if(httpResult.Value == 200){
                        if (!bApplyChanges
                                && ASRequestSync.folderHasChanges(folder, changeQueue)) {
                            CallLogger.Log("Folder " + folder.Name
                                    + " has changes, syncing it now.");
                            syncFolder(folder, sc, newMails,
                                    changeQueue, true, sbError);
                        }
                    }
                    // The folder is saved after the nested change pass. Both calls put the same
                    // Folder instance in their lists, so this save writes the object the nested
                    // call also saved.
                    saveFolders(flds);
                    UIHelpers
                            .showCompletionTime("Synchronized " + folder.Name);
                }
                break;

            }
        }

        return nChanges;
    }

    /**
     * Prepares a folder for a fresh sync. A calendar-type folder deletes every event row and a
     * contact-type folder deletes every contact row, regardless of folder. Mail rows are always
     * deleted only where FolderID matches. Any exception is ignored and the sync goes on.
     */
    private void clearFolderForSyncInitialization(Folder folder) {
        SQLiteDatabase db = getDatabase(mContext, false, true);
        try {
            String error = "";
            Event evt = new Event();
            if (folder.FolderType.equals("IPF.Appointment"))
                evt.deleteWhere(db, "1=1", error);
            Contact ct = new Contact();
            if (folder.FolderType.equals("IPF.Contact"))
                ct.deleteWhere(db, "1=1", error);
            MailMessage msg = new MailMessage();
            msg.deleteWhere(db, "FolderID='" + folder.FolderID + "'", error);
        } catch (Exception ex) {
        }

    }

    /**
     * Persists the sync keys of the given folders. Failures are ignored, so the caller continues
     * as if they were saved.
     */
    protected void saveFolders(ArrayList<Folder> flds) {
        SQLiteDatabase db = getDatabase(mContext, false, true);
        try {
            Folder.updateSyncKeys(db, flds);
        } catch (Exception ex) {
        }
    }

    /**
     * Builds the Sync request from the account's URI, user and domain taken from mAccountParams,
     * together with the given folders and change queue, and passes this provider to it. Being
     * protected, it can be overridden to supply a different request.
     */
    protected ASRequestSync getSyncRequest(String activeSyncURI,
            ArrayList<Folder> flds, ArrayList<DBBase> changeQueue,
            String userID, String domain) {
        return new ASRequestSync(mAccountParams.getActiveSyncURI(), flds, this,
                changeQueue, mAccountParams.UserID, mAccountParams.Domain);
    }

    @Override
    public void refreshInboxFolders() {
        StringBuilder sbError = new StringBuilder();
        if (!initializeForCall(sbError))
            return;
        try {
            mLockSync.lock();
            SQLiteDatabase db = getDatabase(mContext, false, true);
            refreshInboxFolders(db);
        } catch (Exception e) {
            return;
        } finally {
            mLockSync.unlock();
        }
    }

    @Override
    public void refreshInboxFolders(SQLiteDatabase db) {
        refreshActiveSyncFolders(db, true);
    }

    @Override
    public void updateInBoxID(SQLiteDatabase db) {
        refreshActiveSyncFolders(db, true);
    }

    @Override
    protected boolean updateSyncKeys(ArrayList<Folder> flds, SecurityConfig sc) {
        BoolWrapper bMoreChanges = new BoolWrapper();
        IntWrapper nNewMails = new IntWrapper(0);
        StringBuilder sbError = new StringBuilder();

        processOutboundMails(null, sbError);

        synchronizeAll(null, flds, null, null, null, mAccountParams,
                bMoreChanges, nNewMails, sbError);

        StartupReceiver.handleNewMail(mContext, mAccountParams
                .isNotifyOnNewEmail(), nNewMails);
        return true;
    }

    @Override
    public void startSyncOnNotification(ArrayList<Folder> flds) {
    }

    @Override
    public boolean SendMessage(StatusBarUpdater uiUpdater,
            AccountParameters accountParams, MailMessage msg,
            StringBuilder sbError) {
        if (!initializeForCall(sbError))
            return false;

        // Initialization is checked first, so the failure reason is in sbError even when msg is
        // also null. A null msg returns false with nothing appended.
        if (msg == null)
            return false;

        String sub = "";
        // An empty subject is used for the status text when the message has none.
        if (msg.Subject != null)
            sub = msg.Subject;

        StatusBarUpdater.setStatus("Sending message", sub);

        MIMEWriter mw = new MIMEWriter();
        SQLiteDatabase db = getDatabase();
        Folder parentFolder = null;
        SecurityConfig sc = null;
        // When db is null the whole preparation block is skipped, and sc and parentFolder stay
        // null.
        if (db != null) {
            try {
                sc = SecurityConfig.getConfig(db, accountParams.AccountID);
                // rewrite the MIME
                if (mw.writeMIMEForSendMail(msg, db, accountParams) == false) {
                    CallLogger.Log("Failed to generate the MIME body for message");
                    return false;
                }
                // Only a quoted reply or forward looks up the original message by its message ID
                // to get its folder. If the original or its FolderID is missing, parentFolder
                // stays null.
                if (msg.OriginalMessageID != null && msg.QuoteOriginal) {
                    // get parent folder for msg.OriginalMessageID
                    MailMessage org = MailMessage.getMessageForMessageID(db,
                            msg.OriginalMessageID);
                    if (org != null && org.FolderID != null)
                        parentFolder = Folder.getFolderForFolderID(db,
                                org.FolderID);
                }
            } catch (Exception ex) {
                String sErr = "Exception preparing message:" + ex.getMessage();
                sbError.append(sErr);
                CallLogger.Log(sErr);
                StatusBarUpdater.setStatus("Failed Send", sub);
                return false;
            }
        }

        // The disableSmartReply setting from the account is passed into the send request alongside
        // the MIME and the parent folder.
        ASRequestSendMail asrp = new ASRequestSendMail(mAccountParams
                .getActiveSyncURI(), mw.getMIME(), msg, parentFolder,
                mAccountParams.UserID, mAccountParams.Domain, mAccountParams
                        .disableSmartReply());
        BoolWrapper bRepolicy = new BoolWrapper();
        BoolWrapper timedOut = new BoolWrapper();
        IntWrapper httpResult = new IntWrapper(0);

        mAS.sendASRequest(null, asrp, sbError, bRepolicy, timedOut,
                httpResult, null);
        // Same re-provision pattern as syncFolder: provision, save, abort on status 4, and
        // otherwise rebuild from the same MIME and send once more. An exception here marks the
        // send as failed.
        if (bRepolicy.Value) {
            try {
                int polstatus = provisionActiveSync(sc);
                saveSecurityConfig(sc);
                if (polstatus == 4) {
                    return false;
                }

                // resend mail
                ASRequestSendMail asrp1 = new ASRequestSendMail(mAccountParams
                        .getActiveSyncURI(), mw.getMIME(), msg, parentFolder,
                        mAccountParams.UserID, mAccountParams.Domain,
                        mAccountParams.disableSmartReply());
                mAS.sendASRequest(null, asrp1,
                        sbError, bRepolicy, timedOut, httpResult, null);
            } catch (Exception ex) {
                StatusBarUpdater.setStatus("Failed Send", sub);
                return false;
            }
        }

        // Success is judged only by httpResult. The retry writes into the same wrapper, so the
        // status shown is that of the last attempt.
        if (httpResult.Value == 200)
            UIHelpers.showCompletionTime("Message Sent");
        else
            StatusBarUpdater.setStatus("Failed Send", sub);
        return (httpResult.Value == 200);
    }

    @Override
    public String downloadAttachmentToFile(MailMessage mms,
            String attachmentID, String spath, StringBuilder sbError) {
        try {
            CallLogger.Log("Getting attachment :" + attachmentID + " to "
                    + spath);
            if (!initializeForCall(sbError))
                return null;

            StatusBarUpdater.setStatus("Getting attachment", "");
            ASRequestGetAttachment req = new ASRequestGetAttachment(
                    mAccountParams.getActiveSyncURI(), attachmentID,
                    mAccountParams.UserID, mAccountParams.Domain);

            int status = mAS.postAndSave(null, req, spath, sbError);
            if (status == 200) {
                UIHelpers.showCompletionTime("Getting attachment");
                return spath;
            } else {
                StatusBarUpdater.setStatus("Getting attachment", "Error :"
                        + sbError.toString());
                CallLogger.Log("Error downloading file :" + sbError.toString());
            }
        } catch (Exception ex) {
            StatusBarUpdater.setStatus("Getting attachment", "Error :"
                    + ex.getMessage());
            CallLogger.Log("Exception downloading file :" + ex.getMessage());
        }

        return null;
    }

    @Override
    public boolean MoveItem(StatusBarUpdater uiUpdater,
            AccountParameters accountParams, String originalMessageID,
            String originalMessageChangeKey, String originalFolder,
            String folderID, StringBuilder sbError) {

        String finalStatus = "Moving message";
        try {
            if (!initializeForCall(sbError))
                return false;

            SQLiteDatabase db = getDatabase(mContext, false, true);
            SecurityConfig sc = null;
            // A failure to load the config is ignored. sc then stays null and is only used if the
            // server asks for re-provisioning.
            try {
                sc = SecurityConfig.getConfig(db, accountParams.AccountID);
            } catch (Exception ex) {
            }

            StatusBarUpdater.setStatus("Moving message", "");
            ASRequestMoveItem req = new ASRequestMoveItem(
                    mAccountParams.getActiveSyncURI(), originalMessageID,
                    originalFolder, folderID, mAccountParams.UserID,
                    mAccountParams.Domain);
            BoolWrapper bRepolicy = new BoolWrapper();
            BoolWrapper timedOut = new BoolWrapper();
            IntWrapper httpResult = new IntWrapper(0);

            mAS.sendASRequest(null, req, sbError, bRepolicy, timedOut,
                    httpResult, null);

            if (bRepolicy.Value) {
                try {
                    int polstatus = provisionActiveSync(sc);
                    saveSecurityConfig(sc);
                    if (polstatus == 4) {
                        return false;
                    }
                    ASRequestMoveItem req1 = new ASRequestMoveItem(
                            mAccountParams.getActiveSyncURI(),
                            originalMessageID, originalFolder, folderID,
                            mAccountParams.UserID, mAccountParams.Domain);
                    mAS.sendASRequest(null,
                            req1, sbError, bRepolicy, timedOut, httpResult,
                            null);
                } catch (Exception ex) {
                    // finalStatus is assigned before the return runs, so the finally shows the
                    // error text rather than "Moving message".
                    finalStatus = "Error moving message";
                    return false;
                }
            }

            // The result is the HTTP status of the last move request sent, either the first one or
            // the retry.
            return (httpResult.Value == 200);

        } catch (Exception ex) {
            finalStatus = "Error moving message";
            CallLogger.Log("Exception downloading file :" + ex.getMessage());
            return false;
        } finally {
            UIHelpers.showCompletionTime(finalStatus);
        }
    }

    @Override
    public boolean respondCalendarMessage(StatusBarUpdater uiUpdater,
            AccountParameters accountParams, MailMessage msg,
            StringBuilder sbError) {

        try {
            if (!initializeForCall(sbError))
                return false;

            SQLiteDatabase db = getDatabase(mContext, false, true);
            SecurityConfig sc = null;
            try {
                sc = SecurityConfig.getConfig(db, accountParams.AccountID);
            } catch (Exception ex) {
            }
            int iResponse;
            String sPrefix = "Accepted:";
            // Worked example: SendAction 10 gives iResponse 3 and the prefix "Declined:". A
            // subject "Team sync" then becomes "Declined:Team sync", with no space added. Any
            // action other than 9, 10 or 11 fails with a message in sbError.
            switch (msg.SendAction) {
            case 9:
                iResponse = 1; // accept
                sPrefix = "Accepted:";
                break;
            case 10:
                iResponse = 3; // decline
                sPrefix = "Declined:";
                break;
            case 11:
                iResponse = 2; // tentative
                sPrefix = "Tentative:";
                break;
            default:
                sbError.append("Unknown message action code for meeting response:"
                        + msg.SendAction);
                return false;

            }

            ASRequestRespondMeeting req = new ASRequestRespondMeeting(
                    mAccountParams.getActiveSyncURI(), iResponse,
                    msg.OriginalMessageID, msg.FolderID, mAccountParams.UserID,
                    mAccountParams.Domain);
            BoolWrapper bRepolicy = new BoolWrapper();
            BoolWrapper timedOut = new BoolWrapper();
            IntWrapper httpResult = new IntWrapper(0);

            mAS.sendASRequest(null, req, sbError, bRepolicy, timedOut,
                    httpResult, null);

            if (bRepolicy.Value) {
                try {
                    int polstatus = provisionActiveSync(sc);
                    saveSecurityConfig(sc);
                    if (polstatus == 4)
                        return false;

                    ASRequestRespondMeeting req1 = new ASRequestRespondMeeting(
                            mAccountParams.getActiveSyncURI(), iResponse,
                            msg.OriginalMessageID, msg.FolderID,
                            mAccountParams.UserID, mAccountParams.Domain);
                    mAS.sendASRequest(null,
                            req1, sbError, bRepolicy, timedOut, httpResult,
                            null);
                } catch (Exception ex) {
                    return false;
                }
            }

            if (httpResult.Value == 200) {
                // The reply goes to the original sender (StrTo = msg.StrFrom) and reuses the
                // invitation's body and format.
                MailMessage mresp = new MailMessage();
                mresp._id = 0;
                mresp.AccountID = msg.AccountID;
                mresp.Subject = sPrefix + msg.Subject;
                mresp.Body = msg.Body;
                mresp.BodyFormat = msg.BodyFormat;
                mresp.StrTo = msg.StrFrom;
                mresp.SendAction = 1;
                mresp.Direction = 2;

                // A vCal response is attached only when the message carries a MeetingID. Without
                // one, a plain mail is sent.
                if (!StoopidHelpers.isNullOrEmpty(msg.MeetingID))
                    mresp.formMeetingResponseVCal(this, msg, msg.SendAction);

                SendMessage(uiUpdater, mAccountParams, mresp, sbError);

            }

            return (httpResult.Value == 200);

        } catch (Exception ex) {
            CallLogger.Log("Exception downloading file :" + ex.getMessage());

            return false;
        }
    }

    @Override
    public int fetchAllContacts(StatusBarUpdater uiupdater,
            AccountParameters accountParms, StringBuilder sbError) {
        if (!initializeForCall(sbError))
            return 0;

        try {
            mLockSync.lock();
            SQLiteDatabase db = getActiveSyncDatabase(mContext, true);
            ArrayList<Folder> contactFolders = new ArrayList<Folder>();
            SecurityConfig sc = null;

            try {
                sc = SecurityConfig.getConfig(db, mAccountParams.AccountID);
                String error = "";
                ArrayList<Folder> flds = Folder.getFolderArray(db);
                // get all contact folders and set them for full sync
                if (flds != null && flds.size() > 0) {
                    for (int i = 0; i < flds.size(); i++) {
                        if (flds.get(i).IsEnabled
                                && flds.get(i).getASFolderTypeString()
                                        .equalsIgnoreCase("Contacts")) {
                            flds.get(i).ASSyncKey = null;
                            flds.get(i).save(db, error);
                            contactFolders.add(flds.get(i));
                        }
                    }
                }
            } catch (Exception ex) {

            } finally {
                // Contacts are cleared in the finally, so the local contact table is emptied even
                // if loading the folder list throws.
                clearAllContacts(mAccountParams.AccountID);
            }

            ASResponseSync.setSaveResponseMode(true);
            ASResponseSync.setServiceProvider(this);
            try {
                ArrayList<DBBase> chg = new ArrayList<DBBase>();
                IntWrapper nNew = new IntWrapper(0);
                // each folder is synced twice
                for (int i = 0; i < contactFolders.size(); i++) {
                    // The first call sees the nulled ASSyncKey and treats it as a fresh sync,
                    // clearing the folder's items before fetching. The second call starts from
                    // whatever key the first one saved. Both use a local, initially empty change
                    // list.
                    syncFolder(contactFolders.get(i), sc, nNew, chg, false,
                            sbError);
                    syncFolder(contactFolders.get(i), sc, nNew, chg, false,
                            sbError);
                }
            } catch (Exception ex) {
            } finally {
                ASResponseSync.setServiceProvider(null);
            }

        } catch (Exception ex) {
        } finally {
            mLockSync.unlock();
        }

        return 0;
    }

    @Override
    public ArrayList<Contact> SearchAddresses(String SearchField, String term,
            StringBuilder sbError) {
        ArrayList<Contact> list = null;
        try {
            if (!initializeForCall(sbError))
                return null;

            ASRequestGAL asrg = new ASRequestGAL(
                    mAccountParams.getActiveSyncURI(), term,
                    mAccountParams.UserID, mAccountParams.Domain);
            BoolWrapper bRepolicy = new BoolWrapper();
            BoolWrapper timedOut = new BoolWrapper();
            IntWrapper httpResult = new IntWrapper(0);

            ActiveSyncResponseBase asrb = mAS
                    .sendASRequest(null, asrg, sbError, bRepolicy, timedOut,
                            httpResult, null);
            if (asrb != null && asrb.getClass().equals(ASResponseSearch.class)) {
                ASResponseSearch asrs = (ASResponseSearch) asrb;
                return asrs.mGalContacts;
            }
        } catch (Exception ex) {
            list = null;
            String sErr = "Exception searching GAL:" + ex.getMessage();
            sbError.append(sErr);
            CallLogger.Log(sErr);
        }

        return list;
    }

    @Override
    public boolean searchesFields() {
        return false;
    }

    @Override
    public boolean supportsInvites() {
        return true;
    }

    @Override
    public boolean getEmailHistory(StatusBarUpdater uiUpdater, int nDays,
            StringBuilder sbError) {
        int nDelDays = ASRequestSync.setEmailHistorySetting(nDays);
        SQLiteDatabase db = getDatabase(mContext, true, true);

        try {
            String error = "";
            ArrayList<Folder> flds = Folder.getFolderArray(db);

            for (int i = 0; i < flds.size(); i++) {
                Folder fld = flds.get(i);
                if (fld.getASFolderTypeString().equalsIgnoreCase("email")) {
                    fld.ASSyncKey = null;
                    fld.save(db, error);
                }
            }

            // Worked example: 3 days subtracts 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms from now.
            // The 24L makes the product long, because 30 days is 2,592,000,000 ms, which exceeds
            // the int maximum of 2,147,483,647.
            long deltime = Calendar.getInstance().getTimeInMillis()
                    - (nDelDays * 24L * 60 * 60 * 1000);
            MailMessage.deleteItemsFromDate(db, deltime);
        } catch (Exception ex) {
        }

        // start a refresh so the reset folders are synced again
        StartupReceiver.startRefreshing(mContext, uiUpdater, true, false, false);
        return true;
    }

    @Override
    public void FullCalendarRefresh() {
        SQLiteDatabase db = this.getDatabase();
        try {
            Event evt = new Event();
            String error = "";
            evt.deleteWhere(db, "1=1", error); // delete all local events

            // issue full refresh for calendar folder
            ArrayList<Folder> flds = Folder.getFolderArray(db);

            for (int i = 0; i < flds.size(); i++) {
                Folder fld = flds.get(i);
                if (fld.getASFolderTypeString().equalsIgnoreCase("calendar")) {
                    fld.ASSyncKey = null;
                    fld.save(db, error);
                }
            }
        } catch (Exception ex) {
        }

        // start a refresh so the reset folders are synced again
        StartupReceiver.startRefreshing(mContext, null, true, false, false);

    }

    @Override
    public boolean getOOF(OofSettings currentOOF, StringBuilder sbError) {
        try {
            if (!initializeForCall(sbError))
                return false;

            ASRequestGetOOF asrg = new ASRequestGetOOF(
                    mAccountParams.getActiveSyncURI(), currentOOF,
                    mAccountParams.UserID, mAccountParams.Domain);
            BoolWrapper bRepolicy = new BoolWrapper();
            BoolWrapper timedOut = new BoolWrapper();
            IntWrapper httpResult = new IntWrapper(0);

            ActiveSyncResponseBase asrb = mAS
                    .sendASRequest(null, asrg, sbError, bRepolicy, timedOut,
                            httpResult, currentOOF);
            if (asrb != null
                    && asrb.getClass().equals(ASResponseSettings.class)) {
                ASResponseSettings settings = (ASResponseSettings) asrb;
                return true;
            }
        } catch (Exception ex) {
            String err = ex.getMessage() + "-> Getting OOF Settings";
            sbError.append(err);
            Log.e(WebServiceProxyBase.WS_PROXY_TAG, err);
        }
        return false;
    }

    @Override
    public boolean setOOF(OofSettings currentOOF, StringBuilder sbError) {
        try {
            if (!initializeForCall(sbError))
                return false;

            ASRequestSetOOF asrg = new ASRequestSetOOF(
                    mAccountParams.getActiveSyncURI(), currentOOF,
                    mAccountParams.UserID, mAccountParams.Domain);
            BoolWrapper bRepolicy = new BoolWrapper();
            BoolWrapper timedOut = new BoolWrapper();
            IntWrapper httpResult = new IntWrapper(0);

            ActiveSyncResponseBase asrb = mAS
                    .sendASRequest(null, asrg, sbError, bRepolicy, timedOut,
                            httpResult, currentOOF);
            if (asrb != null
                    && asrb.getClass().equals(ASResponseSettings.class)) {
                ASResponseSettings settings = (ASResponseSettings) asrb;
                return true;
            }
        } catch (Exception ex) {
            String err = ex.getMessage() + "-> Setting OOF Settings";
            sbError.append(err);
            Log.e(WebServiceProxyBase.WS_PROXY_TAG, err);
        }
        return false;
    }

    @Override
    public boolean fetchAllTasks(StringBuilder sbError) {
        if (!initializeForCall(sbError))
            return false;

        try {
            mLockSync.lock();
            SQLiteDatabase db = getActiveSyncDatabase(mContext, true);
            ArrayList<Folder> taskFolders = new ArrayList<Folder>();
            SecurityConfig sc = null;

            try {
                sc = SecurityConfig.getConfig(db, mAccountParams.AccountID);
                String error = "";
                ArrayList<Folder> flds = Folder.getFolderArray(db);
                // get all task folders and set them for full sync
                if (flds != null && flds.size() > 0) {
                    for (int i = 0; i < flds.size(); i++) {
                        if (flds.get(i).IsEnabled
                                && flds.get(i).getASFolderTypeString()
                                        .equalsIgnoreCase("Tasks")) {
                            flds.get(i).ASSyncKey = null;
                            flds.get(i).save(db, error);
                            taskFolders.add(flds.get(i));
                        }
                    }
                }
            } catch (Exception ex) {

            } finally {
                // Tasks are cleared in the finally, so the table is emptied even if reading the
                // folder list fails.
                clearAllTasks(mAccountParams.AccountID);
                RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.Tasks);
                RefreshManager.performRefresh();
            }

            ASResponseSync.setSaveResponseMode(true);
            ASResponseSync.setServiceProvider(this);
            try {
                ArrayList<DBBase> chg = new ArrayList<DBBase>();
                IntWrapper nNew = new IntWrapper(0);
                // each folder is synced twice
                for (int i = 0; i < taskFolders.size(); i++) {
                    // The first call clears and fetches from the nulled sync key. The second
                    // continues from the key that the first call saved.
                    syncFolder(taskFolders.get(i), sc, nNew, chg, false,
                            sbError);
                    syncFolder(taskFolders.get(i), sc, nNew, chg, false,
                            sbError);
                }
            } catch (Exception ex) {
            } finally {
                ASResponseSync.setServiceProvider(null);
                RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.Tasks);
                RefreshManager.performRefresh();
            }

        } catch (Exception ex) {
        } finally {
            mLockSync.unlock();
        }

        return false;
    }

}
