/*
 * Runs a single HTTP request on its own thread and reports to the listener with a Message. arg1 is
 * THREAD_RESPONSE_OK or THREAD_REMOVE_THIS, and obj is this thread. After OK, the listener reads
 * the result through getHttpResponse. Calling close() before the report turns a finished response
 * into a remove report, and exceptions abort the request and report remove. The listener is called
 * on this thread, not on the thread that started it.
 */
package com.sec.android.sCloudSync.Util;

import android.os.Message;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

public class HttpClientThread extends Thread {
    private static final String TAG = "HttpClientThread";
    
    public static final int THREAD_RESPONSE_OK = 1;
    public static final int THREAD_REMOVE_THIS = 2;
    
    private HttpClientResponseListener mHttpClientResponseListener = null;
    private HttpUriRequest mHttpUriRequest = null;
    private HttpClient mHttpClient = null;
    private String mRequestID = null;
    private HttpResponse mHttpResponse = null;
    
    private boolean mbClosed = false;
    
    /**
     * Handed out by getThreadLock; this class only logs it and never locks it.
     */
    private Object mThreadLock = new Object();
    
    public HttpClientThread ( HttpUriRequest httpUriRequest, HttpClient httpClient, HttpClientResponseListener listener, String requestID ) {
        mHttpClientResponseListener = listener;
        mHttpUriRequest = httpUriRequest;
        mHttpClient = httpClient;
        mRequestID = requestID;
    }
    
    public String getRequestID () {
        return mRequestID;
    }
    
    public HttpResponse getHttpResponse ()  {
        return mHttpResponse;
    }
    
    public void run () {
        // If the request or the client is null, the thread ends without calling the listener.
        if ( mHttpUriRequest != null && mHttpClient != null )   {
            try {
                // The request URI carries the access token, so only the method is logged
                LOG.i(TAG,"mHttpUriRequest : " +mHttpUriRequest.getMethod());
                mHttpResponse = mHttpClient.execute( mHttpUriRequest );
                LOG.i(TAG,"Response : " + mHttpResponse.getStatusLine());
                try {
                    // An interrupt during this 10 ms pause aborts the request and reports removal
                    // instead of success.
                    Thread.sleep( 10 );
                } catch (InterruptedException e) {
                    mHttpUriRequest.abort ();
                    this.removeThis();
                    return;
                }
                // If close() ran before this point, removal is reported even though mHttpResponse
                // is already set.
                if ( !mbClosed )    {
                    this.responseOK();
                } else {
                    this.removeThis();
                }
            } catch ( ClientProtocolException e) {
                // Protocol and I/O failures are handled the same way: abort, then report removal.
                mHttpUriRequest.abort ();
                this.removeThis();
            } catch ( IOException e ) {
                mHttpUriRequest.abort();
                this.removeThis();
                }
        }
    }
    
    private void removeThis () {
        LOG.i(TAG,"removeThis : " + mThreadLock + " mThreadHandler = " + mHttpClientResponseListener );
        if ( mHttpClientResponseListener != null )  {
            // The message is taken from the pool and passed straight to the listener; it is never
            // posted to a Handler.
            Message msg = Message.obtain();
            msg.arg1 = THREAD_REMOVE_THIS;
            msg.obj = this;
            mHttpClientResponseListener.onResponse( msg );
        }
    }
    
    private void responseOK () {
        
        LOG.i(TAG,"responseOK : " + mThreadLock + " mThreadHandler = " + mHttpClientResponseListener );
        
        if ( mHttpClientResponseListener != null )  {
            Message msg = Message.obtain();
            msg.arg1 = THREAD_RESPONSE_OK;
            msg.obj = this;
            mHttpClientResponseListener.onResponse( msg );
        }
    }
    
    /**
     * Does not abort a request in flight; it only changes which callback fires after execute
     * returns.
     */
    public void close () {
        mbClosed = true;
    }
    
    public boolean isClosed () {
        return mbClosed;
    }
    
    public Object getThreadLock () {
        return mThreadLock;
    }
}
