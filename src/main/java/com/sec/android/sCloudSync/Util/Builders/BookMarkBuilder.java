/*
 * Syncs browser bookmarks for one account. The constructor first finds or creates the account's
 * bookmark-bar root row, storing its ID in mBookmarkId. It then loads a map from folder row IDs to
 * their sync4 values. This order relies on super having already set mAccount. parse uses the root
 * ID and folder map to fill sync3 in the outgoing JSON. insert Base64-decodes thumbnails, records
 * the server ID and modification time, and attaches entries that lack sync3 to the root.
 */
package com.sec.android.sCloudSync.Util.Builders;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Base64;

import com.sec.android.sCloudSync.Contracts.BrowserContract;
import com.sec.android.sCloudSync.Util.LOG;
import com.sec.android.sCloudSync.Util.UtilConstants;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BookMarkBuilder extends AbstractBuilder{

    static final String TAG="BookMarkBuilder";
    /**
     * ID of the account's bookmark-bar root row, or 0 when creating it failed.
     */
    long mBookmarkId;
    /**
     * Maps a folder's _id to its sync4 value. It stays null when no folder rows are found or the
     * query fails.
     */
    HashMap<Long,String> mFolderMap;
    String[] BookMarkColumns={"title",
                        "url","favicon",
                        "thumbnail","touch_icon",
                        "folder","parent",
                        "position","insert_after",
                        "account_name","account_type",
                        "sourceid","version","created",
                        "sync3",
                        "sync4"};

    public BookMarkBuilder(ContentProviderClient provider,Account account,Context context){

        super(provider,account,context);
        getOrCreateBookmarkId();
        getFolderList();
    }

    /**
     * Looks up rows with this account's name and type whose sync3 is 'bookmark_bar' and takes the
     * first row's _id. If the query throws, the cursor stays null, so a new root row is inserted
     * instead.
     */
    private void getOrCreateBookmarkId()
    {
        Cursor cursor=null;
        String[] SUGGEST_PROJECTION = {
                "_id"};

        String BOOKMARK_SELECTION="account_name"+" = ? AND "
                +"account_type"+" = ? AND "
                +"sync3"+ " = 'bookmark_bar'";
        String[] BOOKMARK_SELECTION_ARGS = {mAccount.name, mAccount.type};

        try {
            cursor=mProvider.query(BrowserContract.Bookmarks.CONTENT_URI, SUGGEST_PROJECTION, BOOKMARK_SELECTION , BOOKMARK_SELECTION_ARGS, null);

        } catch (RemoteException e) {
            LOG.e(TAG, "getOrCreateBookmarkId(): caught remote exception " + e.getMessage());
            e.printStackTrace();
        }

        if((cursor!=null)&&(cursor.getCount()>=1)) {

            cursor.moveToFirst();
            mBookmarkId = cursor.getLong(0);
        }
        else {

            mBookmarkId=insertSamsungBookmark();
        }

        if(cursor!=null){
            cursor.close();
        }

    }

    /**
     * Inserts the root row as a folder (folder=1, position 0) through the sync-adapter URI. It
     * returns 0 if the provider returns no URI or throws. Otherwise it returns the ID parsed from
     * the URI's last segment, so .../bookmarks/42 yields 42.
     */
    private long insertSamsungBookmark()
    {
        long id=0L;
        ContentValues contentValues=new ContentValues();
        contentValues.put("title", UtilConstants.BOOK_MARK_TITLE);
        contentValues.put("folder", "1");
        contentValues.put("position", "0");
        contentValues.put("account_name", mAccount.name);
        contentValues.put("account_type", mAccount.type);
        contentValues.put("sync3", UtilConstants.BOOKMARK_BAR);

        Uri newBookmark = addCallerIsSyncAdapterParameter(BrowserContract.Bookmarks.CONTENT_URI, UtilConstants.CALLER_IS_SYNCADAPTER);
        Uri insertedUri=null;
        try {

            insertedUri = mProvider.insert(newBookmark, contentValues);

            if (insertedUri == null) {
                return id;
            }
        }
        catch(Exception e)
        {
            LOG.e(TAG, "Exception in inserting Account Information in Bookmark");
            e.printStackTrace();
            return id;
        }

        id = ContentUris.parseId(insertedUri);
        return id;

    }

    /**
     * Reads only folder rows (folder=1) for one fixed account type, keyed by _id with the sync4
     * value.
     */
    private void getFolderList()
    {
        Cursor folderCursor=null;
        try {
             folderCursor = mProvider.query(BrowserContract.Bookmarks.CONTENT_URI, new String[]{"sync4", "_id"}, "folder= 1 AND account_type= 'com.osp.app.signin'", null, null);

        // A null cursor leaves mFolderMap null, which parse checks for.
        if(folderCursor==null)
        {
            return;
        }

        } catch (RemoteException e) {
            LOG.e(TAG, "getFolderList() :RemoteException" + e.getMessage());
            return;
        }

        int idIndex=folderCursor.getColumnIndex("_id");
        int syncidIndex=folderCursor.getColumnIndex("sync4");

        while(folderCursor.moveToNext())
        {
            if(mFolderMap==null)
            {
                mFolderMap=new HashMap<Long, String>();
            }
            mFolderMap.put(folderCursor.getLong(idIndex),folderCursor.getString(syncidIndex));
        }

        folderCursor.close();

    }

    /**
     * Returns null when the cursor is null or toJSON throws. If toJSON succeeds but the JSON has
     * no "parent" key, getLong throws and the unmodified JSON is returned.
     */
    @Override
    public String parse(Cursor jsonCursor, Long cloudId)
    {
        JSONObject bookmarkJson=null;
        String json=null;
        if(jsonCursor!=null) {
            mJsonParser.setColumsList(BookMarkColumns);
            try {
                json = mJsonParser.toJSON(jsonCursor).toString();
                bookmarkJson = new JSONObject(json);
                long parentId=bookmarkJson.getLong("parent");
                // For a child of a folder other than the root, sync3 is replaced by that folder's
                // sync4; for example, parent 7 with map {7:"abc"} gives sync3 "abc". If the parent
                // is missing from the map, get returns null, and org.json's put with a null value
                // removes sync3.
                if(parentId!=mBookmarkId)
                {
                    if(mFolderMap!=null)
                    bookmarkJson.put("sync3",mFolderMap.get(parentId));

                }
                json=bookmarkJson.toString();

            } catch (JSONException e) {
                LOG.e(TAG, "parse():Exception in parsing" + e.getMessage());
            }
            finally {
                // Clears the column list on every path, so the next conversion does not reuse
                // bookmark columns by accident.
                mJsonParser.setColumsList(null);
            }
        }

        return json;
    }

    /**
     * No-op that always returns false.
     */
    @Override
    public boolean update(String jsonString, long jsonId, long cloudId,String serverId) {

        return false;
    }

    @Override
    public boolean insert(String jsonString, String serverID, long lastModifiedTime) {

        ContentValues bookmarkValue=new ContentValues();
        mJsonParser.setColumsList(BookMarkColumns);
        try {
            bookmarkValue=mJsonParser.fromJSONString(jsonString);
            // The thumbnail arrives as a Base64 string and is stored as raw bytes.
            String thumbnaildata=bookmarkValue.getAsString("thumbnail");
            if(thumbnaildata!=null)
            {
                byte[] buffer=Base64.decode(thumbnaildata,Base64.DEFAULT);
                bookmarkValue.put("thumbnail",buffer);
            }
            // sync1 holds the server ID and sync5 the server's last-modified time.
            bookmarkValue.put("sync1",serverID);
            bookmarkValue.put("sync5", lastModifiedTime);
            // Entries without sync3 are placed under the root; entries with sync3 keep the parent
            // given in the JSON.
            if(!bookmarkValue.containsKey("sync3"))
            bookmarkValue.put("parent",mBookmarkId);


        } catch (JSONException e) {
            LOG.e(TAG, "Unable to Parse;"+e.getMessage());
            return false;
        }
        finally {
            mJsonParser.setColumsList(null);
        }
        // The insert goes through the sync-adapter URI. A RemoteException returns false, and
        // nothing is retried.
        Uri uri=addCallerIsSyncAdapterParameter(BrowserContract.Bookmarks.CONTENT_URI, UtilConstants.CALLER_IS_SYNCADAPTER);
        try {
            mProvider.insert(uri, bookmarkValue);

        } catch (RemoteException e) {
            LOG.e(TAG, "RemoteException"+e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Intentionally empty; deletions are not applied to bookmark rows.
     */
    @Override
    public void delete(long cloudId,String serverId) {

    }
}
