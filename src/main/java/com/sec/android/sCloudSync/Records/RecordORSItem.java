/*
 * Keeps the old core's RecordORSItem under this package's name, passing key and value to it
 * unchanged.
 */
package com.sec.android.sCloudSync.Records;

/**
 * A key and value of an object's metadata in the object store: the old core's RecordORSItem.
 */
public class RecordORSItem extends com.sec.android.sCloudSync.Util.Records.RecordORSItem {
    public RecordORSItem(String key, String value) {
        super(key, value);
    }
}
