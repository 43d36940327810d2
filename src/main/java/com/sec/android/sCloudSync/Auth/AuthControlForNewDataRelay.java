/*
 * Fetches credentials for a sync through the Util package's AuthManager, then copies that
 * manager's last answer into a new Auth.AuthManager, which is what the sync core works with.
 * Errors pass through as they are, except a cancel, which is recoded.
 */
package com.sec.android.sCloudSync.Auth;

import android.content.Context;

import com.sec.android.sCloudSync.Util.Exceptions;
import com.sec.android.sCloudSync.Util.SyncException;

/**
 * Asks the relay's IsCloudRemoteService for credentials through the binding that
 * Util.AuthManager makes, and hands its answer to AuthManager.
 */
public class AuthControlForNewDataRelay implements IAuthControl {

    /**
     * ctid is not used here; bFresh is passed straight to the Util manager.
     */
    public AuthManager getAuthInformation(Context ctx, String ctid, boolean bFresh) throws SyncException {
        com.sec.android.sCloudSync.Util.AuthManager relay = com.sec.android.sCloudSync.Util.AuthManager.create();
        try {
            relay.getAuthInformation(ctx, bFresh);
        } catch (SyncException e) {
            // The binding reports a cancel with the old code, 13; here a cancel is 9.
            throw e.getmExceptionCode() == Exceptions.SYNC_CANCELLED_EXCEPTION ? new SyncException(9) : e;
        }
        // Reached only when the fetch returned without throwing.
        AuthManager authManager = AuthManager.create();
        authManager.updateAuthInformation(relay.getLastAuthInformation());
        return authManager;
    }

    public void cancel() {
        // This class holds no reference of its own, so the cancel goes to whatever the Util
        // AuthManager.create() returns.
        com.sec.android.sCloudSync.Util.AuthManager.create().cancel();
    }
}
