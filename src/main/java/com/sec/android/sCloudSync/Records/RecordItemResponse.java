/*
 * Holds the server's code for one key of a set or delete, with the timestamp it gave, copied once
 * from the old core's type. Timestamps become numbers through KVSResponse.toTime.
 */
package com.sec.android.sCloudSync.Records;

/**
 * The server's result for one key of a set or delete, with the timestamp it gave the key.
 */
public class RecordItemResponse {
    private final String mKey;
    /**
     * Boxed, but never null, because toTime always returns a number.
     */
    private final Long mTimeStamp;
    private final int mRcode;

    RecordItemResponse(com.sec.android.sCloudSync.Util.Records.RecordItemResponse response) {
        mKey = response.getKEY();
        mTimeStamp = KVSResponse.toTime(response.getTimeStamp());
        mRcode = response.getRcode();
    }

    public String getKEY() {
        return mKey;
    }

    public Long getTimeStamp() {
        return mTimeStamp;
    }

    public int getRcode() {
        return mRcode;
    }
}
