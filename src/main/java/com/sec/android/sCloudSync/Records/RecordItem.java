/*
 * Holds a server value with its key, deleted flag and timestamp, copied once from the old core's
 * RecordItem. The constructor is package-private, so only classes of this package can build one.
 */
package com.sec.android.sCloudSync.Records;

/**
 * A value the server returned, with a numeric timestamp.
 */
public class RecordItem {
    private final String mKey;
    private final long mTimeStamp;
    private final String mValue;
    private final boolean mDeleted;

    RecordItem(com.sec.android.sCloudSync.Util.Records.RecordItem item) {
        mKey = item.getKEY();
        // A missing timestamp becomes 0.
        mTimeStamp = KVSResponse.toTime(item.getTimeStamp());
        mValue = item.getValue();
        mDeleted = item.isDeleted();
    }

    public String getKEY() {
        return mKey;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    public String getValue() {
        return mValue;
    }

    public boolean isDeleted() {
        return mDeleted;
    }
}
