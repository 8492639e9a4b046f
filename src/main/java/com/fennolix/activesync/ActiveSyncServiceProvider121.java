package com.fennolix.activesync;

import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.servicemanager.BoolWrapper;
import com.fennolix.servicemanager.IntWrapper;

import java.util.ArrayList;

/**
 * ActiveSync 12.1: the binary request query and AirSyncBase bodies (ASRequestSync121); everything
 * else is as in 2.5.
 */
public class ActiveSyncServiceProvider121 extends ActiveSyncServiceProvider25 {

    public ActiveSyncServiceProvider121() {
        // Static, like the 2.5 provider's: every request built afterwards uses 12.1.
        ActiveSyncRequestBase.mProtocolVersion = 121;
    }

    @Override
    protected ASRequestSync getSyncRequest(String activeSyncURI,
            ArrayList<Folder> flds, ArrayList<DBBase> changeQueue,
            String userID, String domain) {
        return new ASRequestSync121(mAccountParams.getActiveSyncURI(), flds, this,
                changeQueue, mAccountParams.UserID, mAccountParams.Domain);
    }

    /**
     * Out-of-office is read and set by the Settings command (ASRequestGetOOF/ASRequestSetOOF),
     * which ActiveSync has from 12.0 on, so the Settings screen offers it from this version.
     */
    @Override
    public boolean supportsOOF() {
        return true;
    }

    /**
     * Mail search by the Search command on the Mailbox store, which ActiveSync has from 12.0 on:
     * the mails found are saved as search results. False when the server could not be asked.
     */
    @Override
    public boolean searchMessages(String term, String folderId, boolean includeSubfolders,
            int historyCode, StringBuilder sbError) {
        try {
            if (!initializeForCall(sbError))
                return false;

            ArrayList<MailMessage> mails = new ArrayList<MailMessage>();
            ASRequestSearchMail req = new ASRequestSearchMail(
                    mAccountParams.getActiveSyncURI(), term, folderId,
                    includeSubfolders, getSearchStartDate(historyCode),
                    mAccountParams.UserID, mAccountParams.Domain);
            ActiveSyncResponseBase asrb = mAS.sendASRequest(null, req, sbError,
                    new BoolWrapper(), new BoolWrapper(), new IntWrapper(0), mails);
            if (asrb == null)
                return false;
            for (int i = 0; i < mails.size(); i++)
                saveSearchResult(mails.get(i));
            return true;
        } catch (Exception ex) {
            String sErr = "Exception searching mail:" + ex.getMessage();
            sbError.append(sErr);
            CallLogger.Log(sErr);
            return false;
        }
    }
}
