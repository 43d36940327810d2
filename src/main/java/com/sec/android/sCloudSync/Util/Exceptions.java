/*
 * Integer codes passed as the first SyncException argument, as AuthManager does. The values have
 * gaps, so compare them by constant and not by range.
 */
package com.sec.android.sCloudSync.Util;

public interface Exceptions {
    int HTTPEXCEPTION = 1;
    int JSONEXCEPTION = 2;
    int AUTHENTICATIONEXCEPTION = 3;
    int IOEXCEPTION = 4;
    int OTHEREXCEPTION = 9;
    int STORAGE_FULL = 10;
    int SERVER_AUTHENTICATION_EXCEPTION = 11;
    int SDCARD_NOT_MOUNTED_EXCEPTION = 12;
    int SYNC_CANCELLED_EXCEPTION = 13;
    int NO_UNIQUEKEY_EXCEPTION = 21;
    int REQUEST_TIME_STAMP_OLDER_THAN_MAX_OLD_TIME = 20002;
    int REQUEST_TIME_STAMP_IS_LESS_THAN_13_DIGITS = 29006;
}
