/*
 * Reads and writes records of the key-value store. Every call answers with a KVSResponse, except
 * getServerTimeStamp, which gives the server's clock as a number.
 */
package com.sec.android.sCloudSync.ServiceManagers;

import com.sec.android.sCloudSync.Records.KVSResponse;
import com.sec.android.sCloudSync.Records.RecordBase;
import com.sec.android.sCloudSync.Records.RecordSetItem;
import com.sec.android.sCloudSync.Util.SyncException;

import java.util.List;

/**
 * The cloud's key-value store. A wrong access token is reported as SyncException(7), a cancel as
 * 9.
 */
public interface IRecordServiceManager {
    KVSResponse getItems(List<String> keys) throws SyncException;

    KVSResponse getUpdates(String startTimeStamp, String startKey, int count) throws SyncException;

    KVSResponse getKeys(String startKey, int count) throws SyncException;

    /**
     * Each item carries its key, value and a timestamp already turned into a string.
     */
    KVSResponse setItems(List<RecordSetItem> items) throws SyncException;

    /**
     * Each RecordBase names a key and its timestamp.
     */
    KVSResponse deleteItems(List<RecordBase> items) throws SyncException;

    long getServerTimeStamp() throws SyncException;

    /** Ends a call in progress. */
    void close();
}
