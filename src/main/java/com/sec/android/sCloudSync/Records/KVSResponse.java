/*
 * Copies a reply of the key-value store out of the old core's MetaResponse once, at construction,
 * so later changes to that object do not reach this one. The code, next key, max timestamp and
 * message are kept as given. Each item, key and per-key result is rewrapped in this package's
 * record types, whose timestamps toTime turns into longs. The lists are filled only in the
 * constructor.
 */
package com.sec.android.sCloudSync.Records;

import com.sec.android.sCloudSync.Util.Records.MetaResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * A key-value store reply with numeric timestamps, copied from the old core's MetaResponse (which
 * the next request reuses).
 */
public class KVSResponse {
    private final int mResponseCode;
    private final String mNextKey;
    /**
     * Kept as the server's string, unlike the timestamps of the items, which become longs.
     */
    private final String mMaxTimeStamp;
    private final String mResultMessage;
    private final List<RecordItem> mItemDetailsList = new ArrayList<RecordItem>();
    private final List<RecordKey> mKeyDetailList = new ArrayList<RecordKey>();
    private final List<RecordItemResponse> mItemResponseList = new ArrayList<RecordItemResponse>();

    public KVSResponse(MetaResponse response) {
        mResponseCode = response.getResponseCode();
        mNextKey = response.getNextKey();
        mMaxTimeStamp = response.getMaxTimeStamp();
        mResultMessage = response.getResultMessage();
        for (com.sec.android.sCloudSync.Util.Records.RecordItem item : response.getItemDetailsList()) {
            mItemDetailsList.add(new RecordItem(item));
        }
        for (com.sec.android.sCloudSync.Util.Records.RecordKey key : response.getKeyDetailList()) {
            mKeyDetailList.add(new RecordKey(key));
        }
        for (com.sec.android.sCloudSync.Util.Records.RecordItemResponse item : response.getItemResponseList()) {
            mItemResponseList.add(new RecordItemResponse(item));
        }
    }

    /** A timestamp the reply left out is 0. */
    static long toTime(String timeStamp) {
        // "12345" gives 12345, and null or "" give 0. Any other non-number throws
        // NumberFormatException.
        return timeStamp == null || timeStamp.isEmpty() ? 0 : Long.parseLong(timeStamp);
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public String getNextKey() {
        return mNextKey;
    }

    public String getMaxTimeStamp() {
        return mMaxTimeStamp;
    }

    public String getResultMessage() {
        return mResultMessage;
    }

    /**
     * Returns the live list, not a copy, so a caller that changes it changes this response.
     */
    public List<RecordItem> getItemDetailsList() {
        return mItemDetailsList;
    }

    public List<RecordKey> getKeyDetailList() {
        return mKeyDetailList;
    }

    public List<RecordItemResponse> getItemResponseList() {
        return mItemResponseList;
    }
}
