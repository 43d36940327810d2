/*
 * Path and query fragments for building object-storage request URLs, plus the multipart boundary
 * and the Accept header for metadata requests.
 */
package com.sec.android.sCloudSync.Util;

/**
 * Constants for ORS
 */
public interface ORSConstants {

	String ORS = "/ors";
	
	//Parameters to create URL
	String UPLOAD_FILE = "?action=upload";
	String CREATE_FOLDER = "?action=create";
	String GETMETADATA = "?action=get";
	String DELETE_FILE = "?action=delete";
	String DOWNLOAD_FILE = "?action=download";
	
	/**
	 * These begin with "&", so they must follow one of the "?action=" values above.
	 */
	String FILE_NAME = "&file_name=";
	String FILE_TIMESTAMP = "&timestamp=";
	String FOLDER_NAME = "&folder_name=";
	
	String METADATA = "metadata";
	String BOUNDARY = "AaB03x";
	// Header name and value for metadata request
	String METADATA_HEADER_NAME = "Accept";
	String METADATA_HEADER_VALUE = "application/json";
}
