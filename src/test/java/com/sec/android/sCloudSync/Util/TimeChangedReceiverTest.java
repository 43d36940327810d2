/*
 * Checks that TimeManager's server time runs on unbroken across boot and clock-change broadcasts.
 * After a server time 5 s ahead is set, the offset stays at 5000 ms when no clock jumped. It grows
 * by exactly an hour when the wall clock was set back an hour.
 */
package com.sec.android.sCloudSync.Util;

import static com.sec.android.sCloudSync.Host.app;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.SystemClock;

import com.sec.android.sCloudSync.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeChangedReceiverTest {
    private static final long HOUR = 3600000L;

    /** The offset to the server time, to within the time the test itself takes. */
    private long offset(TimeManager timeManager) {
        // Rounds to the nearest second to absorb the few ms the test takes: a true offset of 5003
        // gives 5503 / 1000 * 1000 = 5000, and one of 4990 gives 5490 to 5000.
        return (timeManager.getCurrentTime() - System.currentTimeMillis() + 500) / 1000 * 1000;
    }

    @Test
    public void clockChangesKeepServerTimeContinuous() throws Exception {
        TimeManager timeManager = TimeManager.create(app());
        timeManager.updateSettingsUsingServer(System.currentTimeMillis() + 5000);

        Host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(5000, offset(timeManager));

        // Neither clock jumped.
        Host.broadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        assertEquals(5000, offset(timeManager));

        // The wall clock was an hour ahead when last read and is now set back.
        timeManager.updateSettings(System.currentTimeMillis() + HOUR, SystemClock.elapsedRealtime());
        Host.broadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        // Server time stays where it was while the wall clock fell an hour, so the offset grows by
        // HOUR.
        assertEquals(5000 + HOUR, offset(timeManager));
        // The static getter must agree with the instance to within 1000 ms.
        assertEquals(timeManager.getCurrentTime(), TimeManager.getCurrentTime(app()), 1000);
    }
}
