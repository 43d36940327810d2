/*
 * Applies device-side changes when a cloud account is added or removed, working on the
 * IntentService worker thread. An int extra picks the branch. Adding sets flags in the sync
 * metadata preferences, then inserts a bookmark row, a calendar and a contacts settings row for
 * the account. Removing broadcasts the change, clears those preferences, deletes contacts settings
 * and memo rows along with the files they point to, and resets both AuthManager singletons. Every
 * helper reads mContext, so onHandleIntent must set it before any of them run.
 */
package com.sec.android.sCloudSync.Util;

import android.accounts.Account;
import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Settings;

import com.sec.android.sCloudSync.Contracts.BrowserContract;
import com.sec.android.sCloudSync.Contracts.SMemoContract;

import java.io.File;
import java.util.ArrayList;

/**
 * IntentService handles one intent at a time on a single worker thread, so two intents never use
 * mContext at once.
 */
public class AccountsChangeService extends IntentService{
    private static final String TAG = "AccountsChangeService";
    /**
     * Set to the application context at the start of each intent; the bookmark and calendar
     * helpers assign the same value again.
     */
    private Context mContext;
    
    public AccountsChangeService() {
        super("AccountsChangeService");
    }
    
    /*
     * For action 1 (account added) the account name should not be null.
     * It is not read for action 2 (account removed).
     */
    @Override 
    protected void onHandleIntent(Intent intent) {
        // A missing extra reads as 0, and any value that matches neither action is only logged.
        int action = intent.getIntExtra(UtilConstants.INTENT.KEY.ACCOUNT_UPDATED,0);
        // Must come before the switch, because every helper called below resolves content through
        // this field.
        mContext = getApplicationContext();
    
        switch (action){
        case UtilConstants.INTENT.VALUE.ACCOUNT_ADDED:
            String currentAccountName = intent.getStringExtra(UtilConstants.INTENT.KEY.ACCOUNT_NAME); 
            handleAccountAdded(currentAccountName);
            break;
        case UtilConstants.INTENT.VALUE.ACCOUNT_REMOVED:
            handleAccountRemoved();
            break;
        default:
            LOG.i(TAG, "Recieved unknown action" + action);
            break;
        }
    }

    /**
     * The removal broadcast goes out first, then preferences and provider rows are cleared. The
     * cached credentials in both AuthManagers are dropped last.
     */
    private void handleAccountRemoved() {
        sendAccountRemoveBroadCast();
        removeSharedPreference();
        removeSamsungAccountData();
        removeSamsungContact();
        
        // The memo cleanup runs only if the memo authority resolves on this device, so no query or
        // delete is sent to a provider that is not installed.
        ProviderInfo providerInfo = getPackageManager().resolveContentProvider(UtilConstants.SMEMO_AUTH, 0);
        if (providerInfo != null) { 
            removeSamsungSMemo();
        }
        AuthManager authManager = AuthManager.create();
        authManager.accountRemoved(getApplicationContext());
        // The fully qualified name is needed because this package has its own AuthManager, which
        // is the one the unqualified name refers to.
        com.sec.android.sCloudSync.Auth.AuthManager.create().accountRemoved(getApplicationContext());
    }

    private void sendAccountRemoveBroadCast() {
        // The broadcast has no extras and no target package, so receivers learn only that a
        // removal happened.
        Intent syncStartIntent = new Intent(UtilConstants.INTENT.ACTION.ACCOUNT_REMOVED);
        mContext.sendBroadcast(syncStartIntent);
    }

    private void removeSamsungAccountData() {
    }
  
    /**
     * Matches on the account type literal alone, so the settings rows for every account of that
     * type are removed; deleting zero rows is not an error.
     */
    private void removeSamsungContact() {
        mContext.getContentResolver().delete(
                ContactsContract.Settings.CONTENT_URI,
                "account_type=" + "'com.osp.app.signin'",
                null
        ); 
    } 
    
    /**
     * Memo ids and file paths are collected before any delete, because the paths exist only in the
     * rows about to be removed. Extension data, memo rows and the whole file tracker table are
     * deleted, and the files on disk go last.
     */
    private void removeSamsungSMemo() {
        ArrayList<Integer> memoIdList = new ArrayList<Integer>();
        ArrayList<String> deleteList = new ArrayList<String>();
        int columnIndex;

        // The same URI, with the sync-adapter flag, is used for this query and for the memo delete
        // near the end.
        Uri memoUri = SMemoContract.SMEMO_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true").build();

        Cursor cursor = mContext.getContentResolver().query(memoUri, new String[] {
                "_id", "SwitcherImage", "Thumb"
        }, "account_type=" + "'com.osp.app.signin'", null, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                int rowId = cursor.getInt(cursor.getColumnIndex("_id"));

                int switcherImageIndex = cursor.getColumnIndex("SwitcherImage");
                int thumbIndex = cursor.getColumnIndex("Thumb");

                if (cursor.getString(switcherImageIndex) != null) {
                    deleteList.add(cursor.getString(switcherImageIndex));
                }

                // Thumb is a blob whose bytes are decoded with the platform default charset and
                // treated as a file path.
                byte[] buff = cursor.getBlob(thumbIndex);
                if (buff != null) {
                    String filepath = new String(buff);
                    deleteList.add(filepath);
                }

                // The id is recorded even when the row has no files, so its extension rows are
                // still found and deleted.
                memoIdList.add(rowId);
            }
            cursor.close();
        }

        // The IN clause is built only when at least one memo was found, because an empty IN ()
        // would not be valid SQL.
        if (memoIdList != null && !memoIdList.isEmpty()) {
            StringBuilder where = new StringBuilder();
            where.append("MemoID").append(" IN (");
            for (Integer id : memoIdList) {
                where.append(id).append(',');
            }
            // Removes the trailing comma. For ids 4 and 9 the builder holds MemoID IN (4,9, and
            // after trimming and the closing parenthesis it reads MemoID IN (4,9).
            if (memoIdList.size() > 0)
                where.setLength(where.length() - 1);
            where.append(")");

            // Extension rows are read before the delete below, so their Data paths can be added to
            // the file list.
            Cursor extCursor = mContext.getContentResolver().query(SMemoContract.SMEMO_EXTDATA_URI, new String[] {
                "Data"
            }, where.toString(), null, null);

            if (extCursor != null) {
                while (extCursor.moveToNext()) {
                    columnIndex = extCursor.getColumnIndex("Data");
                    byte[] buff = extCursor.getBlob(columnIndex);
                    if (buff != null) {
                        String filepath = new String(buff);
                        deleteList.add(filepath);
                    }
                }
                extCursor.close();
            }
            mContext.getContentResolver().delete(SMemoContract.SMEMO_EXTDATA_URI, where.toString(), null);
        }
        // Runs even when no memo was found, deleting by account type with the sync-adapter URI.
        mContext.getContentResolver().delete(memoUri, "account_type=" + "'com.osp.app.signin'", null);
        // A null selection clears every file tracker row, not only the rows for this account.
        mContext.getContentResolver().delete(SMemoContract.FILETRACKER_URI, null, null);
        if (deleteList != null && !deleteList.isEmpty()) {
            deleteLocalFiles(deleteList);
        }
    }
    /**
     * Paths that do not exist are skipped; each existing path is deleted on its own.
     */
    private void deleteLocalFiles(ArrayList<String> deleteFileList) {
        for (String path : deleteFileList) {
            File filetoDelete = new File(path);
            if (filetoDelete.exists())
                filetoDelete.delete();
        }
    }
    
    /**
     * Clears every key in SyncMetaData, including the added/removed flags set when an account is
     * added, then marks the removal so that the receiver does not run it again. commit() writes
     * synchronously, which is fine on this worker thread.
     */
    private void removeSharedPreference() {
        SharedPreferences syncMeta = mContext.getSharedPreferences(UtilConstants.SYNC_META.NAME,
                Context.MODE_PRIVATE);
        // An editor applies clear() before its puts, whatever order they are called in, so the
        // removed flag survives the clear.
        syncMeta.edit().clear().putBoolean(UtilConstants.SYNC_META.KEY.ACCOUNT_REMOVED, true).commit();
    }

    private void handleAccountAdded(String accountName) {
        SharedPreferences syncMeta = mContext.getSharedPreferences(UtilConstants.SYNC_META.NAME,
                Context.MODE_PRIVATE);
        // One commit sets the added flag and resets the removed flag.
        syncMeta.edit().putBoolean(UtilConstants.SYNC_META.KEY.ACCOUNT_ADDED, true).putBoolean(UtilConstants.SYNC_META.KEY.ACCOUNT_REMOVED, false).commit();
        Account account = new Account(accountName, UtilConstants.ACCOUNT_TYPE);
        // The inserts run in this order. Exceptions from the bookmark and calendar inserts are
        // caught and logged, so a failure there does not stop the later steps; the contacts step
        // has no catch.
        addSamsungBookmark(account);
        addSamsungCalendar(account); 
        addSamsungContact(account);
    }
    
    private void addSamsungContact(Account account) {
           // The account name and type go into the URI as query parameters, so the query returns
           // only this account's settings row.
           Uri settingsUri = ContactsContract.Settings.CONTENT_URI.buildUpon()
                    .appendQueryParameter(Settings.ACCOUNT_NAME, account.name)
                    .appendQueryParameter(Settings.ACCOUNT_TYPE, account.type).build();
            final Cursor cursor = mContext.getContentResolver().query(settingsUri,
                    new String[] {
                        Settings.UNGROUPED_VISIBLE
                    }, null, null, null);

            try {
                // Inserts only when no settings row exists, so a repeated add intent does not
                // create a duplicate; a null cursor counts as no row.
                if (cursor == null || cursor.getCount() == 0) { 
                    ContentValues values = new ContentValues();
                    values.put(Settings.ACCOUNT_NAME, account.name);
                    values.put(Settings.ACCOUNT_TYPE, account.type);
                    values.put(Settings.UNGROUPED_VISIBLE, 1);
                    getContentResolver().insert(ContactsContract.Settings.CONTENT_URI,
                            values);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
      }
    
    private void addSamsungBookmark(Account account) {
        // Assigns the application context again, the same value onHandleIntent already stored.
        mContext = getApplicationContext();
        ContentValues values = new ContentValues();
        values.put("title", UtilConstants.BOOK_MARK_TITLE);
        values.put("folder", "1");
        values.put("position", "0");
        values.put("account_name", account.name);
        values.put("account_type", account.type);
        values.put("sync3", UtilConstants.BOOKMARK_BAR);

        Uri uri = BrowserContract.Bookmarks.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .build();
        try {
            mContext.getContentResolver().insert(uri, values);
        } catch (Exception e) {
            LOG.e(TAG, "Exception in inserting Account Information in Bookmark");
            e.printStackTrace();
        }
    }

    private void addSamsungCalendar(Account account) {
        mContext = getApplicationContext();
        ContentValues values = new ContentValues();
        values.put(Calendars.ACCOUNT_NAME, account.name);
        values.put(Calendars.ACCOUNT_TYPE, account.type);
        // The sync id is always "1", so each calendar created here carries the same sync id
        // whatever the account.
        values.put(Calendars._SYNC_ID, "1");
        values.put(Calendars.NAME, UtilConstants.CALENDAR_NAME);
        values.put(Calendars.CALENDAR_DISPLAY_NAME, UtilConstants.CALENDAR_DISPLAY);
        values.put(Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        values.put(Calendars.VISIBLE, 1);
        values.put(Calendars.SYNC_EVENTS, 1);
        values.put(Calendars.CALENDAR_COLOR, UtilConstants.CALENDAR_COLOR);
        values.put(Calendars.OWNER_ACCOUNT, account.name);

        // The calendar provider lets only sync adapters create calendars, which requires the
        // caller-is-sync-adapter flag together with the account name and type on the URI.
        Uri uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, account.name)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, account.type)
                .build();
        try {
            mContext.getContentResolver().insert(uri, values);
        } catch (Exception e) {
            LOG.e(TAG, "Exception in inserting Account Information in Calendar");
            e.printStackTrace();
        }
    } 
 
}
