/*
 * Holds one listed key with its size, deleted flag and timestamp, copied once from the old core's
 * RecordKey. Only this package can build one.
 */
package com.sec.android.sCloudSync.Records;

/**
 * A key the server listed, with its timestamp, size and deleted flag.
 */
public class RecordKey {
    private final String mKey;
    /**
     * Boxed, yet never null, since toTime maps a missing timestamp to 0.
     */
    private final Long mTimeStamp;
    private final long mSize;
    private final boolean mDeleted;

    RecordKey(com.sec.android.sCloudSync.Util.Records.RecordKey key) {
        mKey = key.getKEY();
        mTimeStamp = KVSResponse.toTime(key.getTimeStamp());
        mSize = key.getSize();
        mDeleted = key.isDeleted();
    }

    public String getKEY() {
        return mKey;
    }

    public Long getTimeStamp() {
        return mTimeStamp;
    }

    public long getSize() {
        return mSize;
    }

    public boolean isDeleted() {
        return mDeleted;
    }
}
