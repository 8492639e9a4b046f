package com.fennolix.activesync;

import com.fennolix.data.appobjects.Folder;
import com.fennolix.libraries.data.DBBase;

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
}
