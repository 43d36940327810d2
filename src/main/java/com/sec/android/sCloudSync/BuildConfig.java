package com.sec.android.sCloudSync;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
