/*
 * Broadcast receiver that hands TimeManager the current wall-clock time paired with
 * SystemClock.elapsedRealtime, which keeps counting across clock changes.
 */
package com.sec.android.sCloudSync.Util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class TimeChangedReceiver extends BroadcastReceiver {

    private static final String TAG = "TimeChangedReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String strIntentAction = intent.getAction();

        TimeManager timeManager = TimeManager.create(context);
        // Boot completion goes to updateSettings, a time or time-zone change to
        // updateTimeSettings, and any other action does nothing.
        if (strIntentAction.equals(Intent.ACTION_BOOT_COMPLETED)) {
            timeManager.updateSettings(System.currentTimeMillis(),
                    SystemClock.elapsedRealtime());
        } else if (strIntentAction.equals(Intent.ACTION_TIME_CHANGED)
                || strIntentAction.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
            LOG.i(TAG, "Inside the time changed intent");
            timeManager.updateTimeSettings(System.currentTimeMillis(),
                    SystemClock.elapsedRealtime());
        }

    }
}
