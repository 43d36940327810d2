/*
 * Converts bookmark rows of a browser content provider to JSON for upload, and incoming JSON back
 * into rows. The constructor picks the column set from the authority, fixes the root parent id,
 * builds the URIs and loads a map from folder _id to its sync4 value. parse writes each bookmark's
 * parent folder name into sync3, both in the JSON and in the row. insert and update decode Base64
 * binary columns, stamp sync5 and place bookmarks by sync3 rather than by the sender's parent id.
 * The column list and URIs are static, so the most recently constructed instance sets them for all
 * instances.
 */
package com.sec.android.sCloudSync.Builders.Browser;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Base64;

import com.sec.android.sCloudSync.Builders.AbstractBuilder;
import com.sec.android.sCloudSync.Constants.SBrowserContract;
import com.sec.android.sCloudSync.Contracts.BrowserContract;
import com.sec.android.sCloudSync.Tools.UriTool;
import com.sec.android.sCloudSync.Util.LOG;
import com.sec.android.sCloudSync.Util.SyncAccountManager;
import com.sec.android.sCloudSync.Util.UtilConstants;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BookMarkBuilder extends AbstractBuilder{

    private static final String TAG = "BookMarkBuilder";
    /**
     * Limits queries to rows of this one account type.
     */
    private static final String ACCOUNT_SELECTION = "account_type= 'com.osp.app.signin'";

    /**
     * Set only by the constructor; if dataType matches neither branch, it keeps the value an
     * earlier instance set, or null.
     */
    private static String[] bookmarksColumns;

    public static Uri mContentUri = null;
    public static Uri mAuthorityUri = null;
    public static Uri mBookmarkUri = null;
    /**
     * Parent id used as the root folder. For the stock browser it is the id returned by
     * SyncAccountManager.addSamsungBookmark; for the other browser it is 0.
     */
    private long mBookmarkId = 0;
    /**
     * Filled only in the constructor, so folders created later are not in it.
     */
    private HashMap<Long, String> mFolderMap = new HashMap<Long, String>();

    private static final String[] STOCKBOOKMARK_COLUMNS = {"title", "url", "favicon", "thumbnail",
            "touch_icon", "folder", "parent", "position", "insert_after", "account_name",
            "account_type", "sourceid", "version", "created", "modified", "sync3", "sync4"};

    private static final String[] SBOOKMARK_COLUMNS = {"title", "url", "favicon", "parent",
            "folder", "position", "insert_after", "account_name", "account_type", "sourceid",
            "device_name", "device_id", "created", "modified", "sync3", "sync4", "tags"};

    private static final class FOLDER {

        /**
         * The order of these columns must match SYNC4_INDEX and _ID_INDEX below.
         */
        private static final String[] PROJECTION = new String[] {
                "sync4", "_id"
        };

        private static final int SYNC4_INDEX = 0;
        private static final int _ID_INDEX = 1;
        private static final String SELECTION = "folder= 1 AND " + ACCOUNT_SELECTION;
    }

    public BookMarkBuilder(ContentProviderClient provider, Account account,
            Context context, String dataType) {
        super(provider, account, context);

        if (dataType.equalsIgnoreCase(BrowserContract.AUTHORITY)) {
            bookmarksColumns = STOCKBOOKMARK_COLUMNS;
            mBookmarkId = SyncAccountManager.addSamsungBookmark(mAccount, mContext,
                    BrowserContract.Bookmarks.CONTENT_URI);
        } else if (dataType.equalsIgnoreCase(SBrowserContract.AUTHORITY)
                || "com.sec.android.app.sbrowser.browser".equalsIgnoreCase(dataType)) {
            bookmarksColumns = SBOOKMARK_COLUMNS;
            mBookmarkId = 0;
        }

        // mContentUri is used for the folder query; writes go through mBookmarkUri, which carries
        // the caller-is-sync-adapter parameter.
        mAuthorityUri = Uri.parse("content://" +dataType);
        mContentUri = Uri.withAppendedPath(mAuthorityUri, "bookmarks");
        mBookmarkUri = UriTool.addCallerIsSyncAdapterParameter(mContentUri,
                UtilConstants.CALLER_IS_SYNCADAPTER);
        getFolderList();
    }

    /**
     * On a null cursor or RemoteException the method returns before clear(), so the map keeps its
     * earlier contents.
     */
    private void getFolderList() {
        Cursor folderCursor = null;
        try {
            folderCursor = mProvider.query(mContentUri,
                    FOLDER.PROJECTION, FOLDER.SELECTION, null, null);

            if (null == folderCursor) {
                return;
            }
        } catch (RemoteException e) {
            LOG.f(TAG, "getFolderList() :RemoteException" + e.getMessage());
            return;
        }

        mFolderMap.clear();
        while (folderCursor.moveToNext()) {
            mFolderMap.put(folderCursor.getLong(FOLDER._ID_INDEX),
                    folderCursor.getString(FOLDER.SYNC4_INDEX));
        }
        folderCursor.close();
    }

    @Override
    public String parse(Cursor bookMarkCursor, long rowID, String syncKey) {
        if (null == bookMarkCursor) {
            return null;
        }

        String result = null;
        mJsonParser.setColumsList(bookmarksColumns);
        try {
            result = mJsonParser.toJSON(bookMarkCursor).toString();
            JSONObject bookmarkJson = new JSONObject(result);

            // getLong throws JSONException when "parent" is absent; the catch below handles it.
            long parentId = bookmarkJson.getLong("parent");
            if(parentId != mBookmarkId){
                bookmarkJson.remove("sync3");
                // Yields null when parentId is not a folder in mFolderMap.
                bookmarkJson.put("sync3", mFolderMap.get(parentId));
            }
            else{
                bookmarkJson.put("sync3", "");
            }

            // Store the parent folder name in sync3
            ContentValues values = new ContentValues();
            // The row always gets mFolderMap.get(parentId), even for a root bookmark whose JSON
            // carries "", so the stored and sent values can differ.
            values.put("sync3",  mFolderMap.get(parentId));
            try {
                // The row count is only logged, and a failed write still lets parse return the
                // JSON.
                int updatedRows = mProvider.update(mBookmarkUri, values,
                        "_id = "+ rowID , null);
                LOG.d(TAG, "updated bookmark with new  sync3 " + updatedRows);
            } catch (RemoteException e1) {
                LOG.f(TAG, "Error while trying to update sync3 " + e1.getMessage());
            }
            result = bookmarkJson.toString();
        } catch (JSONException e) {
            LOG.f(TAG, "parse():Exception in parsing" + e.getMessage());
        } finally {
            mJsonParser.setColumsList(null);
        }

        return result;
    }

    @Override
    public boolean update(String value, long updatedTime, long rowID,
            String keyName) {
        byte[] buffer;
        ContentValues values = new ContentValues();

        mJsonParser.setColumsList(bookmarksColumns);
        try {
            values = mJsonParser.fromJSONString(value);

            String thumbnaildata = values.getAsString("thumbnail");
            if (thumbnaildata != null) {
                // Binary columns travel as Base64 text.
                buffer = Base64.decode(thumbnaildata, Base64.DEFAULT);
                values.put("thumbnail", buffer);
            }

            String favIcon = values.getAsString("favicon");
            if (favIcon != null) {
                buffer = Base64.decode(favIcon, Base64.DEFAULT);
                values.put("favicon", buffer);
            }

            String touchIcon = values.getAsString("touch_icon");
            if (touchIcon != null) {
                buffer = Base64.decode(touchIcon, Base64.DEFAULT);
                values.put("touch_icon", buffer);
            }
            // sync5 records the server-side update time passed in.
            values.put("sync5", updatedTime);

            // The sender's parent id is dropped so it cannot point at a local row by mistake; the
            // row keeps its current parent unless the case below applies.
            values.remove("parent");
            // An empty folder name places the bookmark in the root folder
            if(values.containsKey("sync3")) {
                String sync3 =  (String)values.get("sync3");
                // Only a present but null or empty sync3 moves the row to the root; a missing key
                // leaves the parent unchanged.
                if(sync3 == null || sync3.isEmpty()) {
                    values.put("parent", mBookmarkId);
                }
            }
        } catch (JSONException e) {
            LOG.f(TAG, "Unable to Parse;"+ e.getMessage());
            return false;
        } finally {
            mJsonParser.setColumsList(null);
        }

        try {
            mProvider.update(mBookmarkUri, values,
                    "_id=" + rowID, null);
        } catch (RemoteException e) {
            LOG.e(TAG, "RemoteException" + e.getMessage());
            return false;
        }
        return true;
    }

    @Override
    public boolean insert(String bookmark, String syncKey, long updatedTime) {
        byte[] buffer;
        ContentValues values = new ContentValues();

        mJsonParser.setColumsList(bookmarksColumns);
        try {
            values = mJsonParser.fromJSONString(bookmark);

            String thumbnaildata = values.getAsString("thumbnail");
            if (thumbnaildata != null) {
                buffer = Base64.decode(thumbnaildata, Base64.DEFAULT);
                values.put("thumbnail", buffer);
            }

            String favIcon = values.getAsString("favicon");
            if (favIcon != null) {
                buffer = Base64.decode(favIcon, Base64.DEFAULT);
                values.put("favicon", buffer);
            }

            String touchIcon = values.getAsString("touch_icon");
            if (touchIcon != null) {
                buffer = Base64.decode(touchIcon, Base64.DEFAULT);
                values.put("touch_icon", buffer);
            }

            values.put("sync1", syncKey);
            values.put("sync5", updatedTime);

            // The bookmark bar itself is not inserted. Every other bookmark goes to the root
            // folder: the sender's parent id means nothing here, and fixParentIds moves the
            // bookmark into the folder its sync3 names once that folder is on the device.
            if(UtilConstants.BOOKMARK_BAR.equalsIgnoreCase(values.getAsString("sync3"))) {
                return true;
            }
            values.put("parent", mBookmarkId);

        } catch (JSONException e) {
            LOG.f(TAG, "Unable to Parse;"+ e.getMessage());
            return false;
        } finally {
            mJsonParser.setColumsList(null);
        }

        try {
            // The returned Uri is ignored, so the new row id is not used here.
            mProvider.insert(mBookmarkUri, values);
        } catch (RemoteException e) {
            LOG.e(TAG, "RemoteException" + e.getMessage());
            return false;
        }
        return true;
    }

    @Override
    public boolean doApplyBatch() {
        return false;
    }
}
