/*
 * Adapts the shared cloud sync flow to calendar events by supplying the Events table's URI, column
 * names, account columns, CID and a CalendarBuilder. Inserts, updates and deletes for single
 * records are queued on the builder. A record whose payload mentions original_id or
 * original_sync_id refers to another event, so doInsert holds it in mDependentEvents instead of
 * inserting it. doApplyBatch, when called with calledSuper false, queues those held events after
 * the regular inserts, clears the map and has the builder execute everything. With calledSuper
 * true it hands over to the superclass apply.
 */
package com.sec.android.sCloudSync.SyncAdapters;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.SyncStats;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;

import com.sec.android.sCloudSync.Util.Builders.AbstractBuilder;
import com.sec.android.sCloudSync.Util.Builders.CalendarBuilder;
import com.sec.android.sCloudSync.Util.LOG;
import com.sec.android.sCloudSync.Util.Records.RecordItem;
import com.sec.android.sCloudSync.Util.Records.SyncItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CalendarSyncAdapter extends AbstractCloudSyncAdapter {
    private static final String TAG = "CalendarSyncAdapter";
    public static final String SYNC_NAME = "CALENDAR";
    private static final String CID = "CALENDAR_CID_PLACEHOLDER"; // Calendar

    /**
     * Deferred events keyed by record key; a second record with the same key replaces the first.
     * The map persists across doInsert calls and is emptied only by the non-super branch of
     * doApplyBatch.
     */
    private HashMap<String, SyncItem> mDependentEvents = new HashMap<String, SyncItem>();

    public CalendarSyncAdapter(Context context) {
        super(context);
    }

    /*
     * getTag
     * 
     * @return tag name
     */
    @Override
    public String getTag() {
        return CalendarSyncAdapter.class.getSimpleName();
    }

    /*
     * getCid
     * 
     * @return Cid
     */
    @Override
    public String getCid() {
        return CID;
    }

    /*
     * Specifies which feature is synced; uniquely identifies the
     * syncable feature of the account.
     */
    @Override
    public String getSyncAdapterName() {
        return SYNC_NAME;
    }

    /**
     * Returns true in every case, so a failed update never aborts the caller; it is only logged
     * and left out of the counts. Long.parseLong throws NumberFormatException on a non-numeric
     * timestamp.
     */
    @Override
    public boolean doUpdateDelete(SyncItem scItem, ArrayList<ContentProviderOperation> batch, RecordItem item,
            SyncStats stats) {

        if (item.isDeleted()) {
            // The delete is counted before the builder call, whatever that call's outcome.
            stats.numDeletes++;
            mBuilder.delete(scItem.getID(), item.getKEY());
        } else if (!mBuilder.update(item.getValue(), Long.parseLong(item.getTimeStamp()), scItem.getID(),
                item.getKEY())) {
            LOG.i(TAG, "Unable to update record with key:" + item.getKEY());
        } else {
            stats.numUpdates++;
        }

        return true;
    }

    @Override
    public boolean doInsert(SyncItem scItem, RecordItem item, SyncStats stats) {
        // Insert records that are not deleted; events referring to an
        // original event are deferred until the batch is applied
        if (!item.isDeleted()) {
            String calData = item.getValue();
            // A null payload is the only case that returns false; a deleted record skips insertion
            // and returns true.
            if (null == calData)
                return false;
            // A plain substring test, so the marker anywhere in the payload text causes deferral.
            if (calData.contains("original_id") || calData.contains("original_sync_id")) {
                // The timestamp and payload are copied onto scItem because the deferred insert
                // reads them from there, not from the RecordItem.
                scItem.setTimeStamp(Long.parseLong(item.getTimeStamp()));
                scItem.setValue(calData);
                mDependentEvents.put(item.getKEY(), scItem);
            } else {
                // Only immediate inserts are counted; deferred ones never increment numInserts.
                mBuilder.insert(calData, item.getKEY(), Long.parseLong(item.getTimeStamp()));
                stats.numInserts++;
            }
        }

        return true;
    }

    @Override
    public void doApplyBatch(ArrayList<ContentProviderOperation> batch, boolean calledSuper) {
        if (calledSuper) {
            super.doApplyBatch(batch, false);
        } else {
            // Insert the deferred dependent events, then run the pending operations
            for (Map.Entry<String, SyncItem> item : mDependentEvents.entrySet()) {
                // HashMap order is unspecified, so deferred events are queued in no fixed order
                // among themselves, but always after the inserts already queued.
                mBuilder.insert(item.getValue().getValue(), item.getKey(), item.getValue().getTimeStamp());
            }
            // Without clearing, the same events would be inserted again on the next apply.
            mDependentEvents.clear();
            ((CalendarBuilder) mBuilder).executeOperations();
        }

    }

    @Override
    public String getCallerSyncAdapter() {
        return android.provider.CalendarContract.CALLER_IS_SYNCADAPTER;
    }

    @Override
    public Uri getContentUri() {
        return Events.CONTENT_URI;
    }

    @Override
    public String getDeletedColumnName() {
        return Events.DELETED;
    }

    @Override
    public String getKeyColumnName() {
        // The server-side record key lives in _SYNC_ID and the timestamp in SYNC_DATA5.
        return Events._SYNC_ID;
    }

    @Override
    public String getTimeStampColumnName() {
        return Events.SYNC_DATA5;
    }

    @Override
    public String getIdColumnName() {
        return Events._ID;
    }

    @Override
    public String getDirtyColumnName() {
        return Events.DIRTY;
    }

    @Override
    public AbstractBuilder getBuilder() {
        // A new builder is created on each call.
        return new CalendarBuilder(mProvider, mAccount, mContext);
    }

    @Override
    public String getAccountName() {
        return CalendarContract.Calendars.ACCOUNT_NAME;
    }

    @Override
    public String getAccountType() {
        return CalendarContract.Calendars.ACCOUNT_TYPE;
    }
}
