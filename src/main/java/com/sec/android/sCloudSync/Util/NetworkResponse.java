/*
 * Holds one request's result: the HTTP status plus either a text body or an open input stream for
 * a download. isFileStream tells which one is set, and clear resets status to 0 and both to null.
 */
package com.sec.android.sCloudSync.Util;

import java.io.InputStream;

public final class NetworkResponse {
    
    private int mStatus;
    private String mBody;
    private InputStream mFile;
    
    public void clear(){
        mStatus = 0;
        mBody = null;
        mFile = null;
    }
    
    public boolean isFileStream(){
        return (mFile != null);
    }
    
    public void setStatus(int status){
        mStatus = status;
    }
    
    public void setBody(String body){
        mBody = body;
    }
    
    public void setFileInStream(InputStream file){
        mFile = file;
    }
    
    public int getStatus(){
        return mStatus;
    }
    
    public String getBody(){
        return mBody;
    }
    
    public InputStream getFileInStream(){
        return mFile;
    }
}
