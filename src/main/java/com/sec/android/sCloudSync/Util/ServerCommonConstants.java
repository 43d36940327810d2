/*
 * Query parameter prefixes, the JSON content type that NetworkClient.post sends, and numeric
 * server error codes for a bad token and full storage.
 */
package com.sec.android.sCloudSync.Util;

/**
 * Common constants for server requests
 */
public interface ServerCommonConstants {

	//URL parameters
	
	String USER_ID_PARM = "&uid=";
	String DEVICE_ID_PARM = "&did=";
	String CID_PARM = "&cid=";
	String KEY = "&key=";
	String ACCESS_TOKEN_PARM = "&access_token=";
	String CONTENT_TYPE_URI = "Application/JSON;charset=UTF-8";
	
	
	//Error Codes for Quota and Token
	int BAD_ACCESS_TOKEN = 19008;
	int KVS_SERVER_STORAGE_FULL = 20003;
	int ORS_SERVER_STORAGE_FULL = 20004;
}
