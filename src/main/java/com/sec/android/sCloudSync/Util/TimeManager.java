/*
 * Keeps one process-wide instance, whose context is replaced on every create call; all of its
 * state lives in the preferences file, so every instance reads the same offset. A server reading
 * sets the offset, and then boot and clock-change events go to updateSettings and
 * updateTimeSettings, which rebase the stored pair or move a wall-clock jump into the offset.
 */
package com.sec.android.sCloudSync.Util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

/**
 * The app's clock: the current time as the cloud server sees it. The offset to the server and the
 * last (wall clock, elapsed realtime) pair persist in SharedPreferences, so a new process keeps
 * them.
 */
public class TimeManager {

    private static final String TAG = "TimeManager";
    private static final String PREFS = "TimeSettings";
    private static final String OFFSET = "offset";
    private static final String WALL = "wall";
    private static final String ELAPSED = "elapsed";

    private static TimeManager sTimeManager = null;

    private Context mContext;
    private ServiceManager mServiceManager = null;

    private TimeManager() {
    }

    public static synchronized TimeManager create(Context context) {
        if (sTimeManager == null) {
            sTimeManager = new TimeManager();
        }
        // The application context is stored instead of the caller's, and it is reassigned on every
        // call.
        sTimeManager.mContext = context.getApplicationContext();
        return sTimeManager;
    }

    public static long getCurrentTime(Context context) {
        return create(context).getCurrentTime();
    }

    public long getCurrentTime() {
        // Until something stores an offset this reads 0, so the result is plain device time.
        return System.currentTimeMillis() + getPrefs().getLong(OFFSET, 0);
    }

    /** Asks the server for its time with the credentials AuthManager holds. */
    public void updateSettingsUsingServer() throws SyncException {
        if (mServiceManager == null) {
            // The service manager is built once and reused for later calls; the null third
            // argument is passed on unchanged.
            mServiceManager = new ServiceManager(mContext, AuthManager.create(), null);
        }
        updateSettingsUsingServer(mServiceManager.getServerTimeStamp().getServerTimeStamp());
    }

    public synchronized void updateSettingsUsingServer(long serverTime) {
        long now = System.currentTimeMillis();
        // Example: server time 1000500 while the device reads 1000000 gives offset 500, so later
        // reads run 500 ms ahead of the device clock.
        store(serverTime - now, now, SystemClock.elapsedRealtime());
    }

    /** After a boot the elapsed clock restarted: only the pair is replaced. */
    public synchronized void updateSettings(long currentTimeMillis, long elapsedRealtime) {
        // The stored offset is kept; only the reference pair is replaced with the new wall and
        // elapsed readings.
        store(getPrefs().getLong(OFFSET, 0), currentTimeMillis, elapsedRealtime);
    }

    /**
     * The user set the clock or the zone: the wall clock jumped while the elapsed clock did not, so
     * the jump is taken out of the offset and the server-aligned time stays continuous.
     */
    public synchronized void updateTimeSettings(long currentTimeMillis, long elapsedRealtime) {
        SharedPreferences prefs = getPrefs();
        long offset = prefs.getLong(OFFSET, 0);
        // With no stored pair there is nothing to compare against, so the offset stays as it is
        // and the new pair is stored.
        if (prefs.contains(WALL)) {
            long expected = prefs.getLong(WALL, 0) + (elapsedRealtime - prefs.getLong(ELAPSED, 0));
            // Example: the stored pair is wall 10000 and elapsed 2000, and elapsed is now 5000, so
            // the expected wall time is 13000. The clock was set to 73000, so the offset drops by
            // 60000 and wall plus offset still gives the same time.
            offset += expected - currentTimeMillis;
        }
        LOG.i(TAG, "offset to server time : " + offset);
        store(offset, currentTimeMillis, elapsedRealtime);
    }

    private void store(long offset, long wall, long elapsed) {
        // commit writes synchronously, so the next read, even from a new process, sees all three
        // values together.
        getPrefs().edit().putLong(OFFSET, offset).putLong(WALL, wall).putLong(ELAPSED, elapsed).commit();
    }

    private SharedPreferences getPrefs() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
