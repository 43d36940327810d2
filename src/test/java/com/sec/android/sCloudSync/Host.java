package com.sec.android.sCloudSync;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.CloudServerStandIn;
import standin.ProviderStandIn;
import standin.RelayServiceStandIn;
import standin.SyncManagerShadow;

/**
 * Plays the Android framework around the app in Robolectric: the installed providers, the account,
 * broadcasts delivered through the manifest and the services they start.
 */
public class Host {
    public static final String ACCOUNT_TYPE = "com.osp.app.signin";
    public static final String[] AUTHORITIES = { "com.android.calendar", "com.android.contacts",
            "com.android.browser", "com.sec.android.widgetapp.q1_penmemo", "com.samsung.sec.android", "sms", "mms",
            "settings", "call_log" };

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
        shadowOf(app().getSystemService(TelephonyManager.class)).setDeviceId("355000000000001");
    }

    public static void stopCloud() {
        cloud.stop();
    }

    /** Runs one sync of the service as the SyncManager would. */
    public static SyncResult sync(Class<? extends Service> service, Account account, String authority)
            throws Exception {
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
        extras.putInt("TransasctionID", transaction);
        extras.putString("DeviceId", deviceId);
        return extras;
    }

    /** A request of the backup app, which first writes the status row of its transaction. */
    public static SyncResult backupRequest(Class<? extends Service> service, Account account, String authority,
            Bundle extras) throws Exception {
        int transaction = extras.getInt("TransasctionID");
        if (transaction != 0) {
            ContentValues status = new ContentValues();
            status.put("_id", transaction);
            app().getContentResolver().insert(Uri.parse("content://" + authority + "/backup"), status);
        }
        return sync(service, account, authority, extras);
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
        shadowOf(Looper.getMainLooper()).idle();
        int started = 0;
        Intent service;
        while ((service = shadowOf(app()).getNextStartedService()) != null) {
            if (service.getComponent() == null) {
                continue; // a bound service, not one the broadcast started
            }
            Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(
                    service.getComponent().getClassName());
            Robolectric.buildIntentService(type, service).create().handleIntent().destroy();
            started++;
        }
        return started;
    }
}
