/*
 * Process-wide singleton that fetches credentials from a remote service in another package and
 * turns them into query parameter strings. getAuthInformation binds, blocks on sServiceLock until
 * onServiceConnected or cancel calls notify, asks the remote service, caches the answer, unbinds,
 * and then validates through handleResult. The getters return values cached by the last fetch.
 * accountRemoved clears that cache and unbinds if a connection is still live.
 */
package com.sec.android.sCloudSync.Util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.sec.android.sCloudRelayData.RemoteService.AuthInformation;
import com.sec.android.sCloudRelayData.RemoteService.IsCloudRemoteService;

public class AuthManager {    
    /**
     * The status meaning success; handleResult throws for any other value.
     */
    private static final int INFO_OK = 0;
    private static AuthManager sAuthManager = null;

    /**
     * Static lock shared by the waiting fetch, the connection callback and cancel.
     */
    private static final Object sServiceLock = new Object();
    private static final String TAG = "AuthManager";
  
    private String mBaseUrlPrimary = null;
    private String mBaseUrlSecondary = null;
    private String mUserId = null;
    private String mAccessToken = null;
    private String mRegistrationID = null;
    private String mGetAPIparms = null;
    private String mPutAPIparms = null;
    private IsCloudRemoteService mService = null;
    private AuthInformation mAuthInformation = AuthInformation.CREATOR.createFromParcel(null);

    private AuthManager() {

    }

    /**
     * mAuthInformation is left as it is, so getLastAuthInformation still returns the previous
     * answer after removal.
     */
    public void accountRemoved(Context ctx) {
        mUserId = null;
        mAccessToken = null;
        mRegistrationID = null;
        mBaseUrlPrimary = null;
        mBaseUrlSecondary = null;
        mGetAPIparms = null;
        mPutAPIparms = null;
        
        // Unbinds only while a binding is live, because unbinding a connection that is not bound
        // throws IllegalArgumentException.
        if(mService != null) {
            ctx.unbindService(mPushClientConnection);
            mService = null;
        }
    }

    /**
     * The class lock makes concurrent first callers share a single instance.
     */
    public static synchronized AuthManager create() {
       if(sAuthManager == null) {
           sAuthManager = new AuthManager();           
       }
       return sAuthManager;
   }
    

    public String getGetApiParams(String cid) {
        // Appends the cid parameter to the string built in getAuthInformation; getPutApiParams
        // does the same with the put string.
        return mGetAPIparms+ServerCommonConstants.CID_PARM+cid;
    }

    public String getPutApiParams(String cid) {
        return mPutAPIparms+ServerCommonConstants.CID_PARM+cid;
    }
    
    public String getBaseUrl() {
        return mBaseUrlPrimary;
    }

    /** What the relay answered last; empty until it has been asked. */
    public AuthInformation getLastAuthInformation() {
        return mAuthInformation;
    }

    // Not synchronized on the instance: getAuthInformation holds that lock while it waits.
    public void cancel() {
        synchronized (sServiceLock) {
            // The waiter wakes with mService still null, so getAuthInformation unbinds and throws
            // the cancelled SyncException.
            sServiceLock.notify();
        }
    }

    private ServiceConnection mPushClientConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // asInterface gives null for a null binder; in that case nothing is notified, and the
            // waiter stays blocked until cancel.
            mService = IsCloudRemoteService.Stub.asInterface(binder);
            if (mService == null) {
                LOG.f(TAG, "onServiceConnected : There is BindingService Error.");
            } else {
	            synchronized (sServiceLock) {
	                sServiceLock.notify();
	                LOG.f(TAG, "onServiceConnected : notify to performSync().");
	            }
	            LOG.f(TAG, "onServiceConnected : Binded.");
	        }
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
            LOG.f(TAG, "onServiceDisconnected : unBinded.");
        }
    };

    /**
     * Synchronized, so only one caller at a time binds and waits. If bindService returns false, it
     * returns without throwing and the cache is unchanged. An interrupt, or a wake without a
     * service, throws the cancelled code. A remote failure, a non-OK status or a missing required
     * field throws the authentication code. bFresh is passed through to the remote call.
     */
    public synchronized void getAuthInformation(Context ctx, boolean bFresh) throws SyncException {

        Intent intent = new Intent("com.sec.android.samsungcloudsync.AccessToken")
                .setPackage("com.sec.android.sCloudRelayData");
        boolean bResult = ctx.bindService(intent, mPushClientConnection,
                Context.BIND_AUTO_CREATE);

        if (bResult) {
            try {
                // Checked under the lock, so a notify from onServiceConnected cannot come
                // between the check and the wait.
                synchronized (sServiceLock) {
                    if (mService == null) {
                        sServiceLock.wait();
                    }
                }
            } catch (InterruptedException e) {
                LOG.f(TAG, "getAuthInformation: INTERRUPTED - wait().");
                // Each failure path unbinds before throwing, so no binding is left open.
                ctx.unbindService(mPushClientConnection);
                throw new SyncException(Exceptions.SYNC_CANCELLED_EXCEPTION,
                        "Sync Cancelled Manually by User.");
            }

            if (mService == null) {
                ctx.unbindService(mPushClientConnection);
                throw new SyncException(Exceptions.SYNC_CANCELLED_EXCEPTION,
                        "Sync Cancelled Manually by User.");
            }
            // Placeholder only; a successful remote call replaces it.
            AuthInformation auth = AuthInformation.CREATOR.createFromParcel(null);

            try {
                auth = mService.getAuthInformation(bFresh);
            } catch (RemoteException e) {
                LOG.f(TAG, "getAuthInformation: FAILED - RemoteService.");
                ctx.unbindService(mPushClientConnection);
                mService = null;
                throw new SyncException(Exceptions.AUTHENTICATIONEXCEPTION, "RemoteService failed.");
            }

            // The answer is stored before validation, so getLastAuthInformation also reflects a
            // failed status.
            mAuthInformation = auth;
            LOG.f(TAG, "getAuthInformation : STATUS = " + auth.status);
            mBaseUrlPrimary = auth.baseUrl;
            mBaseUrlSecondary = auth.baseUrl2;
            mAccessToken = auth.accessToken;
            mUserId = auth.userId;
            mRegistrationID = auth.regId;

            // For user "u", token "t" and registration "r": get = user param + "u" + token param +
            // "t", and put = that string + device param + "r".
            mGetAPIparms = ServerCommonConstants.USER_ID_PARM + mUserId
                    + ServerCommonConstants.ACCESS_TOKEN_PARM + mAccessToken;
            mPutAPIparms = mGetAPIparms + ServerCommonConstants.DEVICE_ID_PARM + mRegistrationID;
            // Unbinds after every fetch; only the cached strings remain.
            if (mService != null) {
                ctx.unbindService(mPushClientConnection);
                mService = null;
            }
            // Validation comes after caching, so even when it throws, the new values are already
            // in the fields.
            handleResult(auth.status, ctx);
        }
    }

    private void handleResult(int status, Context ctx) throws SyncException {
        // The secondary URL is not checked; the other four cached values must all be non-null.
        if(status != INFO_OK) {
            throw new SyncException(Exceptions.AUTHENTICATIONEXCEPTION, "Authentification Error!");
        } else if( (mUserId == null) || (mRegistrationID == null)
                || (mAccessToken == null) || (mBaseUrlPrimary == null)) {
            throw new SyncException(Exceptions.AUTHENTICATIONEXCEPTION,
                    "TIMED_OUT Exception from Push Client");
        }
    }
}
