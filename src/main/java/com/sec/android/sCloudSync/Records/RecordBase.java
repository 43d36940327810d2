/*
 * Turns a numeric timestamp into the string the old core sends, for example 42 becomes "42".
 */
package com.sec.android.sCloudSync.Records;

/**
 * A key to delete, with a numeric timestamp; sent as the old core's RecordBase.
 */
public class RecordBase extends com.sec.android.sCloudSync.Util.Records.RecordBase {
    public RecordBase(String key, long timeStamp) {
        super(key, Long.toString(timeStamp));
    }
}
