/*
 * Lets the sync core get an Auth.AuthManager for a sync, and stop a fetch in progress, without
 * knowing where the credentials come from.
 */
package com.sec.android.sCloudSync.Auth;

import android.content.Context;

import com.sec.android.sCloudSync.Util.SyncException;

/**
 * Fetches the credentials a sync runs with.
 */
public interface IAuthControl {
    AuthManager getAuthInformation(Context ctx, String ctid, boolean bFresh) throws SyncException;

    void cancel();
}
