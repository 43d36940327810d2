/*
 * Sends a numeric timestamp as the string the old core expects, for example 1500 becomes "1500".
 */
package com.sec.android.sCloudSync.Records;

/**
 * A value to set, with a numeric timestamp; sent as the old core's RecordSetItem.
 */
public class RecordSetItem extends com.sec.android.sCloudSync.Util.Records.RecordSetItem {
    public RecordSetItem(String key, long timeStamp, String value) {
        super(key, Long.toString(timeStamp), value);
    }
}
