package com.sec.android.sCloudSync;

/**
* Automatically generated file. DO NOT MODIFY
*/
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class string {
        public static final int label=0x7f030000;
        public static final int server_full_notification_content=0x7f030002;
        public static final int server_full_notification_ticker_text=0x7f030003;
        public static final int server_full_notification_title=0x7f030001;
    }
}
