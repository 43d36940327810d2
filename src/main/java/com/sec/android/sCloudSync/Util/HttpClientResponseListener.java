/*
 * HttpClientThread calls this with arg1 set to its outcome code and obj set to the thread itself.
 */
package com.sec.android.sCloudSync.Util;

import android.os.Message;

public interface HttpClientResponseListener {
    abstract public void onResponse( Message msg );
}
