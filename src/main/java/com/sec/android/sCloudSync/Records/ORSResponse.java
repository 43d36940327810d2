/*
 * Copies an object store reply out of the old core's ORSMetaResponse at construction. Its metadata
 * item is rebuilt as this package's RecordORSItem from its key and value.
 */
package com.sec.android.sCloudSync.Records;

import com.sec.android.sCloudSync.Util.Records.ORSMetaResponse;

/**
 * An object store reply, copied from the old core's ORSMetaResponse (which the next request
 * reuses): its code and the metadata item it carried, if any.
 */
public class ORSResponse {
    private final int mResponseCode;
    private final RecordORSItem mORSResponse;

    public ORSResponse(ORSMetaResponse response) {
        mResponseCode = response.getResponseCode();
        com.sec.android.sCloudSync.Util.Records.RecordORSItem item = response.getORSResponse();
        // A reply with no item stays null here, so callers must check getORSResponse before use.
        mORSResponse = item == null ? null : new RecordORSItem(item.getKEY(), item.getValue());
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public RecordORSItem getORSResponse() {
        return mORSResponse;
    }
}
