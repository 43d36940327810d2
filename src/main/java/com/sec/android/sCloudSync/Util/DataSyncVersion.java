/*
 * One version string constant for the data sync module.
 */
package com.sec.android.sCloudSync.Util;

public class DataSyncVersion {
    public static final String CURRENT_VERSION ="1.3.1.SP2";
}
