/*
 * Requested syncs here only count up in the shadow's status, and nothing runs until a test calls
 * runSync, whereas the framework's SyncManager schedules and starts requested syncs on its own.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the framework's SyncManager, which the host leaves out: a sync that was requested
 * and not yet run or cancelled is pending (registered as a shadow in robolectric.properties), and
 * runSync runs a sync as the SyncManager does, through the sync service's binder on the adapter's
 * own thread, while the main looper goes on.
 */
@Implements(ContentResolver.class)
public class SyncManagerShadow extends ShadowContentResolver {
    private static final long TIMEOUT_MS = 60000;
    private static final Map<Class<?>, IBinder> sBound = new HashMap<Class<?>, IBinder>();
    private static Application sBoundFor = null;
    private static final Map<IBinder, ISyncContext> sRunning = new HashMap<IBinder, ISyncContext>();
    private static final Set<IBinder> sCancelled = new HashSet<IBinder>();

    @Implementation
    protected static boolean isSyncPending(Account account, String authority) {
        Status status = getStatus(account, authority);
        return status != null && status.syncRequests > 0;
    }

    /** Binds the service once per app, as the framework keeps it running. */
    public static synchronized IBinder bind(Class<? extends Service> service) {
        Application app = RuntimeEnvironment.getApplication();
        if (app != sBoundFor) {
            sBound.clear();
            sBoundFor = app;
        }
        IBinder binder = sBound.get(service);
        if (binder == null) {
            Intent intent = new Intent(app, service);
            binder = Robolectric.buildService(service, intent).create().get().onBind(intent);
            sBound.put(service, binder);
        }
        return binder;
    }

    /**
     * Runs a sync and then every sync the run requested for the same authority, as the SyncManager
     * would; returns the last result.
     */
    public static SyncResult runSync(Class<? extends Service> service, Account account, String authority,
            Bundle extras) throws Exception {
        IBinder binder = bind(service);
        Status status = getStatus(account, authority, true);
        SyncResult result;
        int runs = 0;
        // Syncs requested during a run are run again at once here, at most five runs in all, while
        // the SyncManager schedules them itself with no such cap.
        do {
            status.syncRequests = 0;
            result = runOnce(binder, account, authority, extras);
        } while (status.syncRequests > 0 && ++runs < 5);
        return result;
    }

    private static SyncResult runOnce(IBinder binder, Account account, String authority, Bundle extras)
            throws Exception {
        final SyncResult[] result = new SyncResult[1];
        final CountDownLatch finished = new CountDownLatch(1);
        ISyncContext context = new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult syncResult) {
                result[0] = syncResult;
                finished.countDown();
            }
        };
        synchronized (sRunning) {
            sRunning.put(binder, context);
        }
        // A sync adapter takes calls from the system only.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        try {
            ISyncAdapter.Stub.asInterface(binder).startSync(context, authority, account, extras);
        } finally {
            ShadowBinder.reset();
        }
        // A sync is over when its thread has ended; a cancelled one reports no result.
        idleUntil(() -> (finished.getCount() == 0 || isCancelled(binder)) && !syncThreadAlive());
        synchronized (sRunning) {
            sRunning.remove(binder);
            sCancelled.remove(binder);
        }
        return result[0];
    }

    /** Runs the main looper, as the device does, until the condition holds; fails after a minute. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("the call did not finish");
            }
            Thread.sleep(5);
        }
    }

    private static boolean isCancelled(IBinder binder) {
        synchronized (sRunning) {
            return sCancelled.contains(binder);
        }
    }

    private static boolean syncThreadAlive() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("SyncAdapterThread") && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }

    /** Cancels the sync the service runs now, as the SyncManager does; callable from any thread. */
    public static void cancelSync(Class<? extends Service> service) throws Exception {
        IBinder binder = bind(service);
        ISyncContext context;
        synchronized (sRunning) {
            context = sRunning.get(binder);
            sCancelled.add(binder);
        }
        if (context != null) {
            ShadowBinder.setCallingUid(Process.SYSTEM_UID);
            try {
                ISyncAdapter.Stub.asInterface(binder).cancelSync(context);
            } finally {
                ShadowBinder.reset();
            }
        }
    }
}
