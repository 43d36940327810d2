/*
 * Syncs browser bookmarks between a local bookmarks provider and the cloud service. The
 * constructor chooses which provider to use from the installed browser package: a newer provider
 * with a sync-state table, an older browser authority, or a generic bookmarks contract. The
 * overridden getters supply the column names, URIs, selection and builder that the inherited sync
 * logic works with. doUpdateDelete handles changed records through the builder. After the
 * inherited local update, fixParentIds reconnects bookmarks to their folders' local ids.
 */
package com.sec.android.sCloudSync.SyncAdapters;

import android.content.ContentValues;
import android.content.Context;
import android.content.SyncStats;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.sec.android.sCloudSync.Builders.AbstractBuilder;
import com.sec.android.sCloudSync.Builders.Browser.BookMarkBuilder;
import com.sec.android.sCloudSync.Contracts.BrowserContract;
import com.sec.android.sCloudSync.Constants.SBrowserContract;
import com.sec.android.sCloudSync.Records.KVSItem;
import com.sec.android.sCloudSync.Records.RecordItem;
import com.sec.android.sCloudSync.ServiceManagers.SCloudServiceManager;
import com.sec.android.sCloudSync.Util.LOG;
import com.sec.android.sCloudSync.Util.SyncException;
import com.sec.android.sCloudSync.Util.UtilConstants;

public class BrowserSyncAdapter extends AbstractSyncAdapter {

	
    private static final String TAG = "BrowserSyncAdapter";
    private Uri mContentUri = null;
    private String mAuthority = null;
    private final String SBROWSERPACKAGE = "com.sec.android.app.sbrowser";
    private Uri mSyncStateUri = null;
    private String mDataColumn = null;
   
    public BrowserSyncAdapter(Context context) {
        // The same literal is returned by getCid.
        super(context, new SCloudServiceManager(context, "4OuNBe4y9z",false));
        PackageManager pm = getContext().getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(SBROWSERPACKAGE, PackageManager.GET_META_DATA);
            // Version 15 or newer uses the package name as authority with a "bookmarks" path, plus
            // a sync-state URI and "data" column. Older versions, such as 14, use authority
            // "com.sec.android.app.sbrowser.browser" and leave both sync-state fields null.
            if (pi.versionCode >= 15){
                mAuthority = SBROWSERPACKAGE;
                mContentUri = Uri.withAppendedPath(
                        Uri.parse("content://"+mAuthority),
                        "bookmarks"
                        );
                mSyncStateUri = SBrowserContract.SBROWSER_SYNC_STATE_URI;
                mDataColumn = "data";
            } else {
                mAuthority = SBROWSERPACKAGE+".browser";
                mContentUri = BrowserContract.SBROWSER_CONTENT_URI;
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // With no browser package installed, the generic bookmarks contract is used, and the
            // sync-state URI and data column stay null.
            mContentUri = BrowserContract.Bookmarks.CONTENT_URI;
            mAuthority = BrowserContract.AUTHORITY;
        }
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public String getCid() {
        return "4OuNBe4y9z";
    }

    @Override
    public String getSyncAdapterName() {
        return "BROWSER";
    }

    @Override
    public Uri getLocalupdatesUri() {

        // show_deleted=true makes rows marked deleted visible too, and the caller-is-sync-adapter
        // parameter is added to the query.
        return getContentUri().buildUpon()
                .appendQueryParameter(getCallerSyncAdapter(), "true")
                .appendQueryParameter("account_name", getAccount().name)
                .appendQueryParameter("account_type", getAccount().type)
                .appendQueryParameter("show_deleted", "true").build();
    }



    @Override
    protected boolean doUpdateDelete(final KVSItem kvsItem, final RecordItem record, SyncStats sr) {
        boolean result = false;
        // Only the delete path sets the return value; a successful update is reported through
        // sr.numUpdates, and the method still returns false.
        if (record.isDeleted()) {
            result = super.doUpdateDelete(kvsItem, record, sr);
        } else {
            // A null value, or a false result from the builder, is logged and leaves the counters
            // untouched.
            if ( record.getValue() != null &&
                    mBuilder.update(record.getValue(), record.getTimeStamp(), kvsItem.getID(), record.getKEY())){
                    sr.numUpdates++;
                } else {
                    LOG.i(TAG, "Unable to update record with key:" +
                                       record.getKEY());
                }
        }
        return result;
    }

    @Override
    public void updateLocalDb(SyncStats sr) throws SyncException {
        super.updateLocalDb(sr);
        // Runs after the inherited update, so folders written during it are included in the folder
        // query.
        fixParentIds(sr);
    }

    // Points each bookmark's "parent" column at the local id of the folder whose key it references
    private void fixParentIds(SyncStats sr){
        Uri uri = getLocalupdatesUri();
        // For each folder of this account, sync4 holds the folder's key. Every row whose sync3
        // equals that key gets parent set to the folder's _id. For example, folder _id 12 with
        // sync4 "K" sets parent 12 on all rows with sync3 "K", and that count is added to
        // numUpdates.
        String[] projection = {getIdColumnName(),"sync4"};
        String where = getAccountName() + " = ? AND " +
                getAccountType() + " = ? AND folder = 1";
        String[] whereArgs = {getAccount().name, getAccount().type};
        Cursor c = null;
        try {
            c = getProvider().query(uri, projection, where, whereArgs, null);

            if (c==null) return;

            int id_index = c.getColumnIndex(getIdColumnName());
            int key_index = c.getColumnIndex("sync4");
            long id;
            String parentkey;
            ContentValues cv = new ContentValues();
            while(c.moveToNext()) {
                // One ContentValues is reused, so it is cleared for each folder.
                cv.clear();
                id = c.getLong(id_index);
                parentkey = c.getString(key_index);
                cv.put("parent", id);
                try {
                    int updated = getProvider().update(uri, cv, "sync3 = ?",
                            new String[] {String.valueOf(parentkey)});
                    sr.numUpdates +=updated;
                } catch (RemoteException e) {
                    // A failed update for one folder is logged and the loop continues with the
                    // next folder.
                    LOG.e(getTag(), "fixParentIds(): " + e.getMessage());
                }
            }
        } catch (RemoteException e) {
            LOG.e(getTag(), "fixParentIds(): " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }

    }

    @Override
    protected String getLocalUpdatesSelection() {
        // Account name and type are placed inside quotes in the selection, and only rows with
        // dirty = 1 count as local updates.
        return getAccountName() + " = '" + getAccount().name + "' AND " +
                getAccountType() + " = '" + getAccount().type + "' AND " +
                getDirtyColumnName() + " = 1";
    }

    @Override
    public String getCallerSyncAdapter() {
        return UtilConstants.CALLER_IS_SYNCADAPTER;
    }

    @Override
    public Uri getContentUri() {
        return mContentUri;
    }

    @Override
    public String getDeletedColumnName() {
        return "deleted";
    }

    @Override
    public String getKeyColumnName() {
        return "sync1";
    }

    @Override
    public String getTimeStampColumnName() {
        return "sync5";
    }

    @Override
    public String getIdColumnName() {
        return "_id";
    }

    @Override
    public String getDirtyColumnName() {
        return "dirty";
    }

    @Override
    public AbstractBuilder getBuilder() {
        // A new builder is created on each call, bound to the authority chosen in the constructor.
        return new BookMarkBuilder(getProvider(), getAccount(), getContext(),mAuthority);
    }

    @Override
    public String getAccountName() {
        return "account_name";
    }

    @Override
    public String getAccountType() {
        return "account_type";
    }

    @Override
    protected String getCtidKey() {
        return "BR";
    }

    @Override
    protected String getSyncStateDataColumn() {
        // Null unless the browser is version 15 or newer, as is getSyncStateURI.
        return mDataColumn;
    }

    @Override
    protected Uri getSyncStateURI() {
        return mSyncStateUri;
    }
    
}
