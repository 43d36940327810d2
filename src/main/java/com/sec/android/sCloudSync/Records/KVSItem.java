/*
 * Keeps the old core's SyncItem under this package's name, passing id, deleted flag, timestamp,
 * value and size to it unchanged.
 */
package com.sec.android.sCloudSync.Records;

import com.sec.android.sCloudSync.Util.Records.SyncItem;

/**
 * A server change as the sync core tracks it: the old core's SyncItem.
 */
public class KVSItem extends SyncItem {
    public KVSItem(long id, boolean deleted, long timeStamp, String value, long size) {
        super(id, deleted, timeStamp, value, size);
    }
}
