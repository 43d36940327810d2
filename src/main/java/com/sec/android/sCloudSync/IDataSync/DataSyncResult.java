/*
 * Carries a sync request's extras and its SyncResult between processes as one parcelable. The
 * extras bundle goes first and the SyncResult second, in writeToParcel and in CREATOR alike.
 * SyncResult is written and read through its own parcel methods, not as a nested parcelable.
 */
package com.sec.android.sCloudSync.IDataSync;

import android.content.SyncResult;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a client hands to IDataSync.performSync and gets back: the request's extras and the
 * result the adapters add their counts to.
 */
public class DataSyncResult implements Parcelable {
    private Bundle mBundle;
    private SyncResult mSyncResult;

    public DataSyncResult(Bundle bundle, SyncResult syncResult) {
        mBundle = bundle;
        mSyncResult = syncResult;
    }

    public Bundle getBundle() {
        return mBundle;
    }

    public SyncResult getSyncResult() {
        return mSyncResult;
    }

    /**
     * Replaces the result that the next writeToParcel sends.
     */
    public void setSyncResult(SyncResult syncResult) {
        mSyncResult = syncResult;
    }

    public static final Parcelable.Creator<DataSyncResult> CREATOR = new Parcelable.Creator<DataSyncResult>() {
        public DataSyncResult createFromParcel(Parcel in) {
            return new DataSyncResult(in.readBundle(), SyncResult.CREATOR.createFromParcel(in));
        }

        public DataSyncResult[] newArray(int size) {
            return new DataSyncResult[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeBundle(mBundle);
        // Needs a non-null SyncResult, because its own writeToParcel is called directly.
        mSyncResult.writeToParcel(out, flags);
    }
}
