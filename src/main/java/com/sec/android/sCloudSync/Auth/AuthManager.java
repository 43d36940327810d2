/*
 * Keeps one process-wide set of sync credentials (user id, access token, registration id, primary
 * base URL) and turns them into ready-made query-string prefixes for server calls. create() lazily
 * builds the single instance. updateAuthInformation stores new values, rebuilds the GET and PUT
 * prefixes and then checks them. accountRemoved clears every field. The writers are synchronized
 * but the getters are not, so a reader sees whatever was last written.
 */
package com.sec.android.sCloudSync.Auth;

import android.content.Context;

import com.sec.android.sCloudRelayData.RemoteService.AuthInformation;
import com.sec.android.sCloudSync.Util.LOG;
import com.sec.android.sCloudSync.Util.ServerCommonConstants;
import com.sec.android.sCloudSync.Util.SyncException;

public final class AuthManager {
    private static final String TAG = "AuthManager";

    private static final int INFO_OK = 0;

    /**
     * Set lazily by create(), which is static synchronized, so the class lock guards it.
     */
    private static AuthManager sAuthManager = null;

    private String mUserId = null;
    private String mAccessToken = null;
    private String mRegistrationID = null;
    private String mBaseUrlPrimary = null;

    /**
     * Both prefixes are null until updateAuthInformation runs, and null again after
     * accountRemoved; the CID getters concatenate onto them as they are.
     */
    private String mGetAPIparms = null;
    private String mPutAPIparms = null;

    private AuthManager() {
    }

    public synchronized void accountRemoved(Context context) {
        mUserId = null;
        mAccessToken = null;
        mRegistrationID = null;
        mBaseUrlPrimary = null;
        mGetAPIparms = null;
        mPutAPIparms = null;
    }

    public synchronized static AuthManager create() {
        if (sAuthManager == null) {
            sAuthManager = new AuthManager();
        }

        return sAuthManager;
    }

    public String getGetApiParams(String cid) {
        return mGetAPIparms + ServerCommonConstants.CID_PARM + cid;
    }

    public String getPutApiParams(String cid) {
        return mPutAPIparms + ServerCommonConstants.CID_PARM + cid;
    }

    public String getGetApiParamsWithoutCid() {
        return mGetAPIparms;
    }

    public String getPutAPIParamsWithoutCid() {
        return mPutAPIparms;
    }

    public String getBaseUrl() {
        return mBaseUrlPrimary;
    }

    public String getDeviceID() {
        return mRegistrationID;
    }

    public synchronized void updateAuthInformation(final int status, final String userID, final String regID,
            final String accessToken, final String baseUrl, final String optionalBaseUrl) throws SyncException {
        LOG.f(TAG, "getAuthInformation : STATUS = " + status);

        // The fields are assigned before handleResult runs, so they keep the new values even when
        // it throws.
        mBaseUrlPrimary = baseUrl;
        mAccessToken = accessToken;
        mUserId = userID;
        mRegistrationID = regID;

        mGetAPIparms = ServerCommonConstants.USER_ID_PARM + mUserId
                + ServerCommonConstants.ACCESS_TOKEN_PARM + mAccessToken;
        // The PUT prefix is the GET prefix plus the device id parameter.
        mPutAPIparms = mGetAPIparms + ServerCommonConstants.DEVICE_ID_PARM + mRegistrationID;

        handleResult(status);
    }

    public synchronized void updateAuthInformation(final AuthInformation auth) throws SyncException {
        updateAuthInformation(auth.status, auth.userId, auth.regId, auth.accessToken, auth.baseUrl,
                auth.baseUrl2);
    }

    /**
     * Throws SyncException(3) when status is not INFO_OK or any of the four required fields is
     * null; optionalBaseUrl is never stored or checked.
     */
    private void handleResult(final int status) throws SyncException {
        if (status != INFO_OK) {
            throw new SyncException(3);
        }

        if (mUserId == null || mRegistrationID == null || mAccessToken == null || mBaseUrlPrimary == null) {
            throw new SyncException(3);
        }
    }
}
