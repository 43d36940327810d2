/*
 * Pairs an operation code with its list of keys; the constructor stores the list reference it is
 * given.
 */
package com.sec.android.sCloudSync.Util;

import java.util.List;

public class BackupDetails {
   
    public int operation;
    public List<String> keyList;
    
    public BackupDetails(int ops,List<String> kl) {
        this.operation = ops;
        this.keyList = kl;
    }
}
