package com.sec.android.sCloudSync;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.sec.android.sCloudSync.IDataSync.DataSyncResult;
import com.sec.android.sCloudSync.IDataSync.IDataSync;
import com.sec.android.sCloudSync.Services.SBrowserSyncService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.concurrent.FutureTask;

import standin.CloudServerStandIn;
import standin.ProviderStandIn;
import standin.RelayServiceStandIn;
import standin.SyncManagerShadow;

/**
 * Plays the Android framework around the app in Robolectric: the installed providers, the account,
 * broadcasts delivered through the manifest and the services they start.
 */
public class Host {
    /**
     * Every account Host adds and every browser row it inserts carries this type.
     */
    public static final String ACCOUNT_TYPE = "com.osp.app.signin";
    public static final Uri BROWSER = Uri.parse("content://com.sec.android.app.sbrowser");
    public static final String[] AUTHORITIES = { "com.android.calendar", "com.android.contacts",
            "com.android.browser", "com.sec.android.widgetapp.q1_penmemo", "com.samsung.sec.android", "sms", "mms",
            "settings", "call_log", "com.sec.android.app.sbrowser" };

    /**
     * Set by startCloud and replaced on the next start; null before the first start.
     */
    public static CloudServerStandIn cloud;
    public static RelayServiceStandIn relay;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void installProviders() {
        ProviderStandIn.install(AUTHORITIES);
    }

    /** Starts the cloud and the relay stand-ins and gives the device its id. */
    public static void startCloud() throws Exception {
        cloud = new CloudServerStandIn();
        relay = RelayServiceStandIn.install(cloud);
        // Restore requests name this id to find this phone's backup.
        shadowOf(app().getSystemService(TelephonyManager.class)).setDeviceId("355000000000001");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    public static void stopCloud() {
        cloud.stop();
    }

    /** Cancels the sync the service runs as soon as it asks the cloud anything. */
    public static void cancelOnRequest(Class<? extends Service> service) {
        // The hook fires on every cloud request until it is replaced; a failure to cancel is
        // rethrown unchecked inside that request.
        cloud.onRequest = () -> {
            try {
                SyncManagerShadow.cancelSync(service);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        };
    }

    /** Runs one sync of the service as the SyncManager would. */
    public static SyncResult sync(Class<? extends Service> service, Account account, String authority)
            throws Exception {
        // Empty extras give a plain sync, with no Operation key.
        return sync(service, account, authority, new Bundle());
    }

    public static SyncResult sync(Class<? extends Service> service, Account account, String authority,
            Bundle extras) throws Exception {
        return SyncManagerShadow.runSync(service, account, authority, extras);
    }

    /** The extras of a backup app's request: Operation 1 backs up, 2 restores the device's backup. */
    public static Bundle backupExtras(int operation, int transaction, String deviceId) {
        Bundle extras = new Bundle();
        extras.putInt("Operation", operation);
        // The key is spelled TransasctionID, and backupRequest reads the same spelling.
        extras.putInt("TransasctionID", transaction);
        // A null device id is stored as an explicit null entry.
        extras.putString("DeviceId", deviceId);
        return extras;
    }

    /** A request of the backup app, which first writes the status row of its transaction. */
    public static SyncResult backupRequest(Class<? extends Service> service, Account account, String authority,
            Bundle extras) throws Exception {
        int transaction = extras.getInt("TransasctionID");
        // A missing key reads as 0, and transaction 0 writes no status row, which is what a
        // details request relies on.
        if (transaction != 0) {
            ContentValues status = new ContentValues();
            status.put("_id", transaction);
            // The status row's _id is the transaction id, so a test can read it back with _id = n.
            app().getContentResolver().insert(Uri.parse("content://" + authority + "/backup"), status);
        }
        return sync(service, account, authority, extras);
    }

    /** Installs the browser app at the version whose bookmarks live under its own authority. */
    public static void installBrowserApp() {
        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.sec.android.app.sbrowser";
        browser.versionCode = 15;
        shadowOf(app().getPackageManager()).installPackage(browser);
    }

    /** Sets one of the browser app's internet-sync settings. */
    public static void setBrowserSync(String key, int value) {
        ContentValues setting = new ContentValues();
        setting.put("SYNC_KEY", key);
        setting.put("SYNC_VALUE", value);
        Uri settings = Uri.withAppendedPath(BROWSER, "internetsync");
        // Updates first and inserts only when no row matched, so repeated calls for one key don't
        // add rows.
        if (app().getContentResolver().update(settings, setting, "SYNC_KEY = ?", new String[] { key }) == 0) {
            app().getContentResolver().insert(settings, setting);
        }
    }

    /** Inserts a row of the account as the browser app does and returns its id. */
    public static long insertBrowserRow(String table, ContentValues row) {
        // The caller's map is changed in place, and the account is always the one the tests add,
        // whatever row held before.
        row.put("account_name", "user@example.com");
        row.put("account_type", ACCOUNT_TYPE);
        return ContentUris.parseId(app().getContentResolver().insert(Uri.withAppendedPath(BROWSER, table), row));
    }

    public static long insertBrowserRow(String table, String title, String url) {
        ContentValues row = new ContentValues();
        row.put("title", title);
        row.put("url", url);
        return insertBrowserRow(table, row);
    }

    /** Calls the browser-data service as the browser app does, off the main thread. */
    public static SyncResult browserSync(Account account) throws Exception {
        // The binder comes from binding the service, and the call goes through IDataSync as
        // another app's call would.
        final IDataSync service = IDataSync.Stub.asInterface(SyncManagerShadow.bind(SBrowserSyncService.class));
        final DataSyncResult request = new DataSyncResult(new Bundle(), new SyncResult());
        FutureTask<DataSyncResult> call = new FutureTask<DataSyncResult>(
                () -> service.performSync(account.name, "com.sec.android.app.sbrowser", request));
        new Thread(call).start();
        SyncManagerShadow.idleUntil(call::isDone);
        // get rethrows anything performSync threw, wrapped in an ExecutionException.
        return call.get().getSyncResult();
    }

    public static Account addAccount(String name) {
        Account account = new Account(name, ACCOUNT_TYPE);
        shadowOf(AccountManager.get(app())).addAccount(account);
        return account;
    }

    public static void removeAccount(Account account) {
        AccountManager.get(app()).removeAccountExplicitly(account);
    }

    /** Sends the broadcast as the framework would and runs every service it started. */
    @SuppressWarnings("unchecked")
    public static int broadcast(Intent intent) throws Exception {
        app().sendBroadcast(intent);
        // Idling the main looper delivers the broadcast to the manifest receivers before the
        // started services are collected.
        shadowOf(Looper.getMainLooper()).idle();
        int started = 0;
        Intent service;
        // The queue is drained until empty, so services started while earlier ones run are picked
        // up as well.
        while ((service = shadowOf(app()).getNextStartedService()) != null) {
            if (service.getComponent() == null) {
                continue; // a bound service, not one the broadcast started
            }
            Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(
                    service.getComponent().getClassName());
            // Each service runs synchronously to completion: create, handle the intent, then
            // destroy.
            Robolectric.buildIntentService(type, service).create().handleIntent().destroy();
            started++;
        }
        return started;
    }
}
