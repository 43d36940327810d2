/*
 * Runs blocking HTTP GET and POST calls on the Apache HttpClient. Each public method builds a
 * request and passes it to execute or requestFile. Those add the app ID header, start an
 * HttpClientThread under a random request ID, and block on that thread's lock. The wait ends when
 * onResponse (the listener callback) or close notifies it. mThreadMap, shared by callers, the
 * callback and close, links request IDs to live threads; a missing entry or a closed thread makes
 * the call return null. One lazily built HttpClient is reused by every worker thread.
 */
package com.sec.android.sCloudSync.Util;

import android.content.Context;
import android.os.Build;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public final class NetworkClient implements HttpClientResponseListener {

	private static final String TAG = "NetworkClient";
	private static final String AppID = "YOUR_APP_ID";

	//connection timeout duration
	private static final int CONNECTION_TIMEOUT_DURATION = 30 * 1000;
	private static final int SOCKET_BUFFER_SIZE = 512 * 1024;
	
	private static final int DEFAULT_PORT = 80;
	private static final int SECURE_PORT = 443;
	
	/**
	 * Computed once at class load from the device model and display build string, so a model M
	 * with build B sends the user agent "M; B".
	 */
	private static final String USER_AGENT = Build.MODEL + "; " + Build.DISPLAY;

	private HttpClient mHttpClient = null;
	/**
	 * Maps request ID to worker thread for each request still waiting; concurrent because
	 * onResponse and close change it from other threads while execute reads it.
	 */
	private ConcurrentHashMap<String, HttpClientThread> mThreadMap = new ConcurrentHashMap<String, HttpClientThread>();

	public NetworkClient(Context context) {

	}
	
	/**
	 * msg.obj is the worker thread. With arg1 THREAD_REMOVE_THIS the entry is dropped first, so
	 * the waiting caller finds no thread and returns null; in every case the waiter on that
	 * thread's lock is woken.
	 */
	public void onResponse(Message msg) {
		HttpClientThread currentThread = (HttpClientThread)msg.obj;
		LOG.i(TAG, "handleMessage - threadLock = " + currentThread.getThreadLock());
		if (msg.arg1 == HttpClientThread.THREAD_REMOVE_THIS) {
			mThreadMap.remove(currentThread.getRequestID());
		}
		
		synchronized (currentThread.getThreadLock()) {
			currentThread.getThreadLock().notify();
		}
	}
	
	/**
	 * Cancels every outstanding request: each thread is closed, interrupted if still running,
	 * removed and its waiter notified, so blocked callers wake and return null. ConcurrentHashMap
	 * allows removing keys while iterating the key set.
	 */
	public void close() {
		Set<String> requestIDs = mThreadMap.keySet(); 
		for (String requestID : requestIDs) {
			HttpClientThread ht = mThreadMap.get(requestID);
			ht.close();
			if (ht.isAlive()) {
				ht.interrupt();
			}
			mThreadMap.remove(requestID);
			
			synchronized (ht.getThreadLock()) {
				ht.getThreadLock().notify();
			}
		}
	}
	
	/**
	 * Builds the shared client on first use and returns it afterwards. Connect and read timeouts
	 * are both 30 s, redirects are not followed and Expect: 100-continue is off.
	 * ThreadSafeClientConnManager lets several worker threads share the client; if any setup step
	 * throws, a default-configured DefaultHttpClient is used.
	 */
	private HttpClient getHttpClient() {
		if (null != mHttpClient) {
			return mHttpClient;
		} else {
			try {
				HttpParams params = new BasicHttpParams();
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
	            HttpProtocolParams.setUserAgent(params, USER_AGENT);
	            HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT_DURATION);
	            HttpConnectionParams.setSoTimeout(params, CONNECTION_TIMEOUT_DURATION);
	            HttpConnectionParams.setSocketBufferSize(params, SOCKET_BUFFER_SIZE);
	            HttpConnectionParams.setStaleCheckingEnabled(params, false);
	            HttpClientParams.setRedirecting(params, false);
	            params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);

	            SchemeRegistry registry = new SchemeRegistry();
	            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), DEFAULT_PORT));
	            registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), SECURE_PORT));
	            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
	            	            
	            mHttpClient = new DefaultHttpClient(ccm, params);
			} catch (Exception e) {
				mHttpClient = new DefaultHttpClient();
			}
			
			return mHttpClient;
		}
	}
	
	public NetworkResponse get(String url) throws IOException {
		HttpGet get = new HttpGet(url);
		return execute(get);
	}

	/**
	 * A null json sends a POST with no body; otherwise the text goes as UTF-8 with
	 * ServerCommonConstants.CONTENT_TYPE_URI as its content type.
	 */
	public NetworkResponse post(String url, String json) throws IOException {
		HttpPost post = new HttpPost(url);
		if (null != json) {
			StringEntity entity = new StringEntity(json, HTTP.UTF_8);
			entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, ServerCommonConstants.CONTENT_TYPE_URI));
			post.setEntity(entity);
		}
		return execute(post);
	}

	/**
	 * Returns null if the wait is interrupted (which also closes all other requests), if the entry
	 * was removed, or if the thread was closed. Throws IOException when the worker has no
	 * response. Otherwise the entity is read fully into the body, so a 404 with body "x" gives
	 * status 404 and body "x".
	 */
	private NetworkResponse execute(HttpUriRequest request) throws IOException {
		HttpResponse httpResponse;

		request.addHeader("x-sc-appid", AppID);
		LOG.i(TAG, "Request : " + request.getURI());

		String requestID = UUID.randomUUID().toString();
		HttpClientThread hct = new HttpClientThread(request, getHttpClient(), this, requestID);
		
		try {
			mThreadMap.put(requestID, hct);

			// Started under the lock, so the thread's notify cannot come before this wait.
			synchronized (hct.getThreadLock()) {
				hct.start();
				LOG.i(TAG, "wait for response - threadLock = " + hct.getThreadLock());
				hct.getThreadLock().wait();
				LOG.i(TAG, "response arrived - threadLock = " + hct.getThreadLock());
			}
			
			// Re-read after waking: null means onResponse or close removed this request.
			hct = mThreadMap.get(requestID);
			if (hct == null) {
				return null;
			}
			httpResponse = hct.getHttpResponse();
			mThreadMap.remove(requestID);
		} catch (InterruptedException e) {
			this.close();
			return null;
		}
		
		if (null == httpResponse) {
			throw new IOException("Response is NULL.");
		}

		int status = httpResponse.getStatusLine().getStatusCode();

		HttpEntity entity = httpResponse.getEntity();
		String response = entity == null ? null : EntityUtils.toString(entity);

		NetworkResponse networkResponse = new NetworkResponse();
		networkResponse.setStatus(status);
		networkResponse.setBody(response);

		if (null != entity && status == HttpStatus.SC_NOT_FOUND) {
			entity.consumeContent();
		}

		// close can mark the thread closed after the response arrived; that result is discarded.
		return hct.isClosed() ? null : networkResponse;
	}

	public NetworkResponse getFile(String url) throws IOException {
		HttpGet get = new HttpGet(url);
		return requestFile(get);
	}

	/**
	 * Same wait sequence as execute, but the Content-Type chooses the result:
	 * application/octet-stream leaves the entity stream open in the response for the caller to
	 * read and close, and JSON is read into the body. Any other type, or no Content-Type header,
	 * throws IOException.
	 */
	private NetworkResponse requestFile(HttpUriRequest request) throws IOException {
		HttpResponse httpResponse;

		request.addHeader("x-sc-appid", AppID);
		LOG.i(TAG, "RequestforBinaryFile : " + request.getURI());
		LOG.i(TAG, "Request : " + request.getURI());

		String requestID = UUID.randomUUID().toString();
		HttpClientThread hct = new HttpClientThread(request, getHttpClient(), this, requestID);
		
		try {
			mThreadMap.put(requestID, hct);

			synchronized (hct.getThreadLock()) {
				hct.start();
				hct.getThreadLock().wait();
			}
			
			hct = mThreadMap.get(requestID);
			if (hct == null) {
				return null;
			}
			httpResponse = hct.getHttpResponse();
			mThreadMap.remove(requestID);
		} catch (InterruptedException e) {
			this.close();
			return null;
		}
		
		if (null == httpResponse) {
			throw new IOException("Response is NULL.");
		}

		LOG.i(TAG, "RequestforBinaryFile : DONE");
		int status = httpResponse.getStatusLine().getStatusCode();

		HttpEntity entity = httpResponse.getEntity();
		
		NetworkResponse networkResponse = new NetworkResponse();
		networkResponse.setStatus(status);

		final Header header = httpResponse.getFirstHeader(HTTP.CONTENT_TYPE);
		if (null == header) {
			throw new IOException("Header is Empty in RequestforBinaryFile()");
		}
		// header.toString() includes the header name and is lowercased, so
		// "Application/JSON;charset=UTF-8" matches the JSON branch but a value with a space after
		// the semicolon does not.
		if (header.toString().toLowerCase().contains("application/octet-stream")) {
			InputStream is = entity.getContent();
			networkResponse.setFileInStream(is);
		} else if (header.toString().toLowerCase().contains("application/json;charset=utf-8")) {
			String response = EntityUtils.toString(entity);
			networkResponse.setBody(response);
		} else {
			throw new IOException("Incorrect Header in RequestforBinaryFile()");
		}
		
		if (null != entity && status == HttpStatus.SC_NOT_FOUND) {
			entity.consumeContent();
		}
		
		return hct.isClosed() ? null : networkResponse;
	}

	/**
	 * The caller's header is added here; execute adds the app ID header afterwards.
	 */
	public NetworkResponse getWithHeader(String url, String headerName, String headerValue) throws IOException {
		HttpGet get = new HttpGet(url);
		get.addHeader(headerName, headerValue);
		return execute(get);
	}
	
	public NetworkResponse postMultiPart(String url, MultipartEntity requestEntity) throws IOException {
		HttpPost post = new HttpPost(url);
		post.setEntity(requestEntity);		
		return execute(post);
	}
}
