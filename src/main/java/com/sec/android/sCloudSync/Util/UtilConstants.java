/*
 * Shared constants: account type and app identifiers, calendar and bookmark labels, intent action,
 * extra and value names, sync metadata keys, and the request type codes that
 * ServiceManager.handleRequest switches on.
 */
package com.sec.android.sCloudSync.Util;

import android.graphics.Color;

public class UtilConstants {
    public static final String CALLER_IS_SYNCADAPTER = "caller_is_syncadapter";
    public static final String CALENDAR_NAME = "Samsung sCloud Calendar";
    public static final String CALENDAR_DISPLAY = "Samsung Calendar";
    public static final String ACCOUNT_TYPE = "com.osp.app.signin";
    public static final String BOOK_MARK_TITLE = "Samsung sCloud Bookmark";
    public static final String BOOKMARK_BAR = "bookmark_bar";
    /**
     * Color.rgb packs these components into an opaque ARGB int with alpha 255.
     */
    public static final int CALENDAR_COLOR = Color.rgb(0, 70, 173);
    public static final String SMEMO_AUTH = "com.sec.android.widgetapp.q1_penmemo";
    public static final String TMEMO_AUTH = "com.samsung.sec.android";

    public interface INTENT {
        public interface ACTION {
            /**
             * Full action strings; senders and receivers must use these exact values to match.
             */
            public static final String BACKUP_RESTORE_REQUEST = "com.sec.android.sCloudSync.Backup.DATASYNCSTART";
            public static final String ACCOUNT_REMOVED = "com.sec.android.sCloudSync.Backup.AccountRemoved";
        }

        public interface KEY {
            public static final String REQUEST = "start";
            public static final String ACCOUNT_NAME = "accountName";
            public static final String ACCOUNT_UPDATED = "AccountAction";
        }

        public interface VALUE {
            public static final int ACCOUNT_ADDED = 1;
            public static final int ACCOUNT_REMOVED = 2;
        }
    }

    public interface SYNC_META {
        public static final String NAME = "SyncMetaData";

        public interface KEY {
            public static final String ACCOUNT_ADDED = "isSamsungAccountAdded";
            public static final String ACCOUNT_REMOVED = "isSamsungAccountRemoved";
        }
    }

    /**
     * Each code is matched by a case in handleRequest's switch, and any new code needs a case
     * there. 3 is unassigned, so passing it ends in the Wrong Request exception.
     */
    public interface REQUEST_TYPE {
        public static final int REQUEST_POST = 0;
        public static final int REQUEST_GET = 1;
        public static final int REQUEST_POST_MULTIPART = 2;
        public static final int REQUEST_GET_FILE = 4;
        public static final int REQUEST_GET_META = 5;
    }

}
