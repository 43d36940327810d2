/*
 * Wraps a cloud sync server's HTTP API: key-value record calls (delete, set, fetch by key, list
 * keys, list updates, generic GET) and file-object calls (upload, download, create folder, delete,
 * read metadata). Each public method builds a URL from the AuthManager base URL, an endpoint path
 * and the auth query parameters for the stored cid, and serializes any records to JSON. Then,
 * holding the lock on the NetworkClient, it clears one of two shared response objects, sends the
 * request through handleRequest and parses the reply into that object. handleRequest turns every
 * non-200 status, I/O failure or null response into a SyncException.
 */
package com.sec.android.sCloudSync.Util;

import android.content.Context;

import com.sec.android.sCloudSync.Util.Records.JsonSerializable;
import com.sec.android.sCloudSync.Util.Records.MetaResponse;
import com.sec.android.sCloudSync.Util.Records.ORSMetaResponse;
import com.sec.android.sCloudSync.Util.Records.RecordBase;
import com.sec.android.sCloudSync.Util.Records.RecordORSItem;
import com.sec.android.sCloudSync.Util.Records.RecordSetItem;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceManager {

    private static final String TAG = "ServiceManager";

    /**
     * Client id passed to getPutApiParams or getGetApiParams each time a URL is built; it is set
     * once at construction.
     */
    private String mCid = null;
    /**
     * Created per instance in the constructor. It is both the transport and the lock each request
     * method holds while it clears, fills and parses a shared response.
     */
    private NetworkClient mNetClient = null;
    private AuthManager mAuthManager = null;
    /**
     * Shared result for the key-value calls: each call clears and refills this same instance and
     * returns it, so its contents are replaced by the next such call on this ServiceManager and
     * must be read before then.
     */
    MetaResponse mMetaResponse = new MetaResponse();
    /**
     * Same reuse rule as mMetaResponse, for UploadFile, DownloadFile, CreateFolder, DeleteFile and
     * GetMetadata.
     */
    ORSMetaResponse mORSMetaResponse = new ORSMetaResponse();

    public ServiceManager(Context context, AuthManager mAuth, String cid) {
        mAuthManager = mAuth;
        mCid = cid;
        mNetClient = new NetworkClient(context);
    }

    /**
     * Forwards to the NetworkClient built in the constructor, which all requests of this instance
     * go through.
     */
    public void close() {
        mNetClient.close();
    }

    /**
     * Parses the reply body into metaObject with fromJSON. A null body leaves the object as the
     * caller's clear() left it, and a parse failure becomes a JSONEXCEPTION SyncException.
     */
    private void createMetaResponse(NetworkResponse res, JsonSerializable metaObject)
            throws SyncException {
        try {
            if (res.getBody() != null) {
                metaObject.fromJSON(res.getBody());
            }
        } catch (JSONException e) {
            LOG.f(TAG, "JSON PARSER Exception");
            throw new SyncException(Exceptions.JSONEXCEPTION, "JSON PARSER Exception");
        }

    }

    /**
     * Dispatches on req to the matching NetworkClient call, and only a status 200 response is
     * returned. An IOException becomes IOEXCEPTION, a null response is reported as a user
     * cancellation, and an unknown req code (for example 3, which REQUEST_TYPE leaves unassigned)
     * becomes OTHEREXCEPTION. postData is used only for REQUEST_POST, paramMultiPart only for
     * REQUEST_POST_MULTIPART.
     */
    private NetworkResponse handleRequest(int req, String url, String postData,
            MultipartEntity paramMultiPart) throws SyncException {
        NetworkResponse response = null;
        LOG.i(TAG, "URL : " + url);
        try {
            switch (req) {
                case UtilConstants.REQUEST_TYPE.REQUEST_GET:
                    response = mNetClient.get(url);
                    break;
                case UtilConstants.REQUEST_TYPE.REQUEST_POST:
                    if (postData != null) {
                        LOG.i(TAG, "Getting Headers : " + postData);
                    }
                    response = mNetClient.post(url, postData);
                    break;
                case UtilConstants.REQUEST_TYPE.REQUEST_POST_MULTIPART:
                    response = mNetClient.postMultiPart(url, paramMultiPart);
                    break;
                case UtilConstants.REQUEST_TYPE.REQUEST_GET_FILE:
                    response = mNetClient.getFile(url);
                    break;
                case UtilConstants.REQUEST_TYPE.REQUEST_GET_META:
                    // Same GET as REQUEST_GET plus one extra header whose name and value come from
                    // ORSConstants.
                    response = mNetClient.getWithHeader(url, ORSConstants.METADATA_HEADER_NAME, ORSConstants.METADATA_HEADER_VALUE);
                    break;
                default:
                    LOG.f(TAG, "Wrong Request.");
                    throw new SyncException(Exceptions.OTHEREXCEPTION, "Wrong Request.");
            }
        } catch (IOException e) {
            LOG.f(TAG, "IOException occured while Http Request");
            throw new SyncException(Exceptions.IOEXCEPTION,
                    "IOException occured while Http Request");
        }

        // Checked before the body is read, since every later step dereferences response.
        if (response == null) {
            throw new SyncException(Exceptions.SYNC_CANCELLED_EXCEPTION,
                    "Sync Cancelled Manually by User.");
        }
        String body = response.getBody();
        LOG.i(TAG, "Response : " + body);

        int nStatus = response.getStatus();
        if (nStatus == HttpStatus.SC_OK) {
            return response;
        } else if (nStatus == HttpStatus.SC_BAD_REQUEST) {
            if (body != null) {
                try {
                    JSONObject jobj = new JSONObject(body);
                    if (jobj.has("rcode")) {
                        int errCode = jobj.getInt("rcode");

                        if (ServerCommonConstants.BAD_ACCESS_TOKEN == errCode) {
                            throw new SyncException(Exceptions.SERVER_AUTHENTICATION_EXCEPTION, nStatus + " : " +
                                    body);
                        }
                    }

                } catch (JSONException e) {
                    LOG.f(TAG, "JSON PARSER Exception");
                    throw new SyncException(Exceptions.JSONEXCEPTION,
                            "JSON PARSER Exception");
                }
            }

        }

        // any other server response is reported as an HTTP error
        LOG.f(TAG, "HTTPEXCEPTION");
        // The message joins status and body, so a 500 reply with a null body reads "500 : null".
        throw new SyncException(Exceptions.HTTPEXCEPTION, response.getStatus() + " : " +
                body);

    }

    /**
     * Posts one JSON array of the records' toJSON objects to the delete path with the put params
     * and returns the shared mMetaResponse. A null list returns null with no request; an empty
     * list still posts "[]". Each record's toJSON must return a JSONObject, because the result is
     * cast.
     */
    public MetaResponse DeleteItems(List<RecordBase> recordList) throws SyncException {
        if (recordList != null) {

            String url = mAuthManager.getBaseUrl();

            // The base URL is read fresh on each call; when it is null the call fails before any
            // request is built.
            if (url == null) {
                LOG.f(TAG, "There is NO Base URL.");
                throw new SyncException(Exceptions.AUTHENTICATIONEXCEPTION, "Base Url is Null.");
            } else {
                StringBuilder updatedUrl = new StringBuilder(url);
                updatedUrl.append(KVSConstants.DELETE);
                // The put params come right after ORSConstants.DELETE_FILE, so the URL is only well formed
                // if they begin with '&'. The get-style calls instead append their params directly
                // after a bare '?'.
                updatedUrl.append(mAuthManager.getPutApiParams(mCid));

                Iterator<RecordBase> recordItemiterator = recordList.iterator();
                JSONArray deletekeys = new JSONArray();
                while (recordItemiterator.hasNext()) {
                    RecordBase recordItemObject = recordItemiterator.next();
                    JSONObject deleteobject;
                    try {
                        deleteobject = (JSONObject) recordItemObject.toJSON();
                    } catch (JSONException e) {
                        LOG.f(TAG, "JSON PARSER Exception");
                        throw new SyncException(Exceptions.JSONEXCEPTION,
                                "JSON PARSER Exception");
                    }
                    // Records enter the array in list iteration order, and a toJSON failure aborts
                    // before anything is sent.
                    deletekeys.put(deleteobject);
                }
                NetworkResponse res;
                // The lock spans clear, request and parse so two threads using this instance
                // cannot interleave writes into mMetaResponse.
                synchronized (mNetClient) {
                    mMetaResponse.clear();
                    res = handleRequest(UtilConstants.REQUEST_TYPE.REQUEST_POST,
                            updatedUrl.toString(), deletekeys.toString(), null);
                    createMetaResponse(res, mMetaResponse);
                }
                return mMetaResponse;
            }

        }
        return null;

    }

    /**
     * Same flow as DeleteItems against the SET path: every RecordSetItem's JSONObject goes into
     * one array posted as the body, and a null list returns null without a request.
     */
    public MetaResponse SetItems(List<RecordSetItem> recordDataList) throws SyncException {

        if (recordDataList != null) {
            String url = mAuthManager.getBaseUrl();

            if (url == null) {
                LOG.f(TAG, "There is NO Base URL.");
                throw new SyncException(Exceptions.AUTHENTICATIONEXCEPTION, "Base Url is Null.");
            } else {
                StringBuilder updatedUrl = new StringBuilder(url);
                updatedUrl.append(KVSConstants.SET);
                updatedUrl.append(mAuthManager.getPutApiParams(mCid));

                Iterator<RecordSetItem> recordDataItemiterator = recordDataList.iterator();
                JSONArray setkeys = new JSONArray();
                LOG.i(TAG, "RecordDataItem Size = " + recordDataList.size());
                while (recordDataItemiterator.hasNext()) {
                    RecordSetItem recordItemObject = recordDataItemiterator.next();
                    JSONObject insertKeyObject;
                    try {
                        insertKeyObject = (JSONObject) recordItemObject.toJSON();
                    } catch (JSONException e) {
                        LOG.f(TAG, "JSON PARSER Exception");
                        throw new SyncException(Exceptions.JSONEXCEPTION,
                                "JSON PARSER Exception");
                    }
                    setkeys.put(insertKeyObject);
                }

                NetworkResponse res;
                synchronized (mNetClient) {
                    mMetaResponse.clear();
                    res = handleRequest(UtilConstants.REQUEST_TYPE.REQUEST_POST,
                            updatedUrl.toString(), setkeys.toString(), null);
                    createMetaResponse(res, mMetaResponse);
                }
                return mMetaResponse;
            }
        }
        return null;

    }

    /**
     * keyIds is not null-checked, so a null list throws NullPointerException from the loop.
     */
    public MetaResponse GetItem(List<String> keyIds) throws SyncException {

        String url = mAuthManager.getBaseUrl();

        if (url == null) {
            LOG.f(TAG, "There is NO Base URL.");
            throw new SyncException(Exceptions.AUTHENTICATIONEXCEPTION, "Base Url is Null.");
        } else {
            StringBuilder updatedUrl = new StringBuilder(url);
            updatedUrl.append(KVSConstants.ITEM);
            updatedUrl.append(mAuthManager.getGetApiParams(mCid));
            // Each key is appended verbatim after the KEY prefix, so keys [a, b] add KEY+a+KEY+b
            // to the query and must already be URL-safe. An empty list sends the request with no
            // key parameter.
            for (String key : keyIds) {
                updatedUrl.append(ServerCommonConstants.KEY);
                updatedUrl.append(key);
            }

            NetworkResponse res;
            synchronized (mNetClient) {
                mMetaResponse.clear();
                res = handleRequest(UtilConstants.REQUEST_TYPE.REQUEST_GET,
                        updatedUrl.toString(), null, null);

                createMetaResponse(res, mMetaResponse);
            }
            return mMetaResponse;
        }

    }

    /**
     * Builds the query from startKeyId and count, which are always appended, and startWith, which
     * is added only when non-null. A null startKeyId is appended as the text "null" by
     * StringBuilder.
     */
    public MetaResponse GetKeysbyKeyId(String startKeyId, String startWith, int count)
            throws SyncException {

        String url = mAuthManager.getBaseUrl();

        if (url == null) {
            LOG.f(TAG, "There is NO Base URL.");
            throw new SyncException(Exceptions.AUTHENTICATIONEXCEPTION, "Base Url is Null.");
        } else {
            StringBuilder updatedUrl = new StringBuilder(url);
            updatedUrl.append(KVSConstants.GETKEYS);
            updatedUrl.append(mAuthManager.getGetApiParams(mCid));
            updatedUrl.append(KVSConstants.START);
            updatedUrl.append(startKeyId);

            if (startWith != null) {
                updatedUrl.append(KVSConstants.START_WITH);
                updatedUrl.append(startWith);
            }

            updatedUrl.append(KVSConstants.COUNT);
            updatedUrl.append(count);

            NetworkResponse res;
            synchronized (mNetClient) {
                mMetaResponse.clear();
                res = handleRequest(UtilConstants.REQUEST_TYPE.REQUEST_GET,
                        updatedUrl.toString(), null, null);

                createMetaResponse(res, mMetaResponse);
            }
            return mMetaResponse;
        }

    }

    /**
     * startTimeStamp and count are always appended; key is added only when it is neither null nor
     * empty. Example: key "" with count 50 yields base URL + UPDATE + get params + START_TIMESTAMP
     * + startTimeStamp + COUNT + "50", with no KEY part.
     */
    public MetaResponse GetUpdates(String startTimeStamp, String key, int count)
            throws SyncException {

        String url = mAuthManager.getBaseUrl();

        if (url == null) {
            LOG.f(TAG, "There is NO Base URL.");
            throw new SyncException(Exceptions.AUTHENTICATIONEXCEPTION, "Base Url is Null.");
        } else {
            StringBuilder updatedUrl = new StringBuilder(url);
            updatedUrl.append(KVSConstants.UPDATE);
            updatedUrl.append(mAuthManager.getGetApiParams(mCid));
            updatedUrl.append(KVSConstants.START_TIMESTAMP);
            updatedUrl.append(startTimeStamp);

            if (key != null && !key.equals("")) {
                updatedUrl.append(ServerCommonConstants.KEY);
                updatedUrl.append(key);
            }

            updatedUrl.append(KVSConstants.COUNT);
            updatedUrl.append(count);

            NetworkResponse res;
            synchronized (mNetClient) {
                mMetaResponse.clear();
                res = handleRequest(UtilConstants.REQUEST_TYPE.REQUEST_GET,
                        updatedUrl.toString(), null, null);

                createMetaResponse(res, mMetaResponse);
            }
            return mMetaResponse;
        }

    }

    /**
     * Passes empty params, so the URL is just base URL, the TIMESTAMP path and the get params; the
     * reply lands in the shared mMetaResponse.
     */
    public MetaResponse getServerTimeStamp() throws SyncException {
        return get(KVSConstants.TIMESTAMP, "");
    }

    /**
     * Sends a GET to the base URL plus path, the get params and params, which should begin with
     * '&'.
     */
    public MetaResponse get(String path, String params) throws SyncException {

        String url = mAuthManager.getBaseUrl();

        if (url == null) {
            LOG.f(TAG, "There is NO Base URL.");
            throw new SyncException(Exceptions.AUTHENTICATIONEXCEPTION, "Base Url is Null.");
        } else {
            StringBuilder updatedUrl = new StringBuilder(url);
            updatedUrl.append(path);
            updatedUrl.append(mAuthManager.getGetApiParams(mCid));
            // params goes in as given: an empty string adds nothing, and a null one would be
            // appended as the text "null".
            updatedUrl.append(params);

            NetworkResponse res;
            synchronized (mNetClient) {
                mMetaResponse.clear();
                res = handleRequest(UtilConstants.REQUEST_TYPE.REQUEST_GET,
                        updatedUrl.toString(), null, null);
                createMetaResponse(res, mMetaResponse);
            }
            return mMetaResponse;
        }

    }

    /**
     * Sends a multipart POST with two parts: a JSON object holding the records' array under the
     * METADATA key, as UTF-8 application/json, and the local file under part name "file" with
     * fileName as its file name. The URL carries serverFilePath, the put params, fileName and
     * timeStamp. A null list returns null before any request; an empty list still uploads the file
     * with an empty metadata array.
     */
    public ORSMetaResponse UploadFile(
            List<RecordORSItem> recordORSList, String fileName, String timeStamp,
            String serverFilePath,
            String localFilePath) throws SyncException {

        if (recordORSList != null) {
            String url = mAuthManager.getBaseUrl();

            if (url == null) {
                LOG.f(TAG, "There is NO Base URL.");
                throw new SyncException(Exceptions.AUTHENTICATIONEXCEPTION, "Base Url is Null.");
            } else {
                StringBuilder updatedUrl = new StringBuilder(url);
                updatedUrl.append(ORSConstants.ORS);
                updatedUrl.append(serverFilePath);
                updatedUrl.append(ORSConstants.UPLOAD_FILE);
                updatedUrl.append(mAuthManager.getPutApiParams(mCid));
                updatedUrl.append(ORSConstants.FILE_NAME);
                updatedUrl.append(fileName);
                updatedUrl.append(ORSConstants.FILE_TIMESTAMP);
                updatedUrl.append(timeStamp);

                Iterator<RecordORSItem> recordORSItemIterator = recordORSList.iterator();
                JSONArray setkeys = new JSONArray();
                LOG.i(TAG, "RecordFileItem Size = " + recordORSList.size());
                JSONObject json = new JSONObject();
                // The boundary is the fixed ORSConstants.BOUNDARY, the same for every upload.
                MultipartEntity reqEntity = new MultipartEntity(
                        null, ORSConstants.BOUNDARY,
                        null);

                try {
                    while (recordORSItemIterator.hasNext()) {
                        RecordORSItem recordMetaDataObject = recordORSItemIterator.next();

                        JSONObject insertKeyObject;

                        insertKeyObject = (JSONObject) recordMetaDataObject.toJSON();

                        setkeys.put(insertKeyObject);
                    }
                    json.put(ORSConstants.METADATA, setkeys);
                    // This StringBody constructor declares UnsupportedEncodingException, which is
                    // why the catch below exists; it is reported as HTTPEXCEPTION.
                    StringBody sb = new StringBody(json.toString(), "application/json",
                            Charset.forName("UTF-8"));
                    reqEntity.addPart(ORSConstants.METADATA, sb);

                    // The file part names no charset: httpmime takes the fourth argument as one.
                    FileBody bin_filebody = new FileBody(new File(localFilePath), fileName,
                            "application/octet-stream",
                            null);
                    reqEntity.addPart("file", bin_filebody);

                } catch (JSONException e) {
                    LOG.f(TAG, "JSON PARSER Exception.");
                    throw new SyncException(Exceptions.JSONEXCEPTION,
                            "JSON PARSER Exception");
                } catch (UnsupportedEncodingException e) {
                    LOG.f(TAG, "UnsupportedEncodingException");
                    throw new SyncException(Exceptions.HTTPEXCEPTION,
                            "UnsupportedEncodingException");
                }

                NetworkResponse res;
                // The multipart entity is built before the lock is taken, so only the send and
                // parse are serialized.
                synchronized (mNetClient) {
                    mORSMetaResponse.clear();
                    res = handleRequest(UtilConstants.REQUEST_TYPE.REQUEST_POST_MULTIPART,
                            updatedUrl.toString(), null, reqEntity);
                    createMetaResponse(res, mORSMetaResponse);
                }
                return mORSMetaResponse;
            }
        }
        return null;

    }

    /**
     * Fetches the object at serverFilePath with a file GET. If the reply is a stream,
     * fromBinaryFile writes it to localFilePath; otherwise the body is parsed as usual. I/O and
     * JSON failures while saving become SyncExceptions.
     */
    public ORSMetaResponse DownloadFile(String serverFilePath, String localFilePath)
            throws SyncException, IOException {

        String url = mAuthManager.getBaseUrl();

        if (url == null) {
            LOG.f(TAG, "There is NO Base URL.");
            throw new SyncException(Exceptions.AUTHENTICATIONEXCEPTION, "Base Url is Null.");
        } else {

            StringBuilder updatedUrl = new StringBuilder(url);
            updatedUrl.append(ORSConstants.ORS);
            updatedUrl.append(serverFilePath);
            updatedUrl.append(ORSConstants.DOWNLOAD_FILE);
            // Put params are used here even though the request is a GET, as in DeleteFile and
            // GetMetadata.
            updatedUrl.append(mAuthManager.getPutApiParams(mCid));

            NetworkResponse res;
            synchronized (mNetClient) {
                mORSMetaResponse.clear();
                res = handleRequest(UtilConstants.REQUEST_TYPE.REQUEST_GET_FILE,
                        updatedUrl.toString(), null, null);
                if (res.isFileStream()) {
                    try {
                        mORSMetaResponse.fromBinaryFile(res.getFileInStream(), localFilePath);
                        JSONObject json = new JSONObject();
                        // fromJSON receives {"rcode":0}, so the object holds a parsed reply even
                        // though the server sent raw bytes.
                        json.put("rcode", 0);
                        mORSMetaResponse.fromJSON(json.toString());
                    } catch (IOException e) {
                        LOG.f(TAG, "IOException occured while Http Request");
                        throw new SyncException(Exceptions.IOEXCEPTION,
                                "IOException occured while Http Request");
                    } catch (JSONException e) {
                        LOG.f(TAG, "JSON PARSER Exception");
                        throw new SyncException(Exceptions.JSONEXCEPTION,
                                "JSON PARSER Exception");
                    }
                } else {
                    createMetaResponse(res, mORSMetaResponse);
                }
            }
            return mORSMetaResponse;
        }

    }

    /**
     * Posts a JSON object with the records' array under METADATA as a plain POST body, not
     * multipart. The URL carries folderPath, the put params, folderName and timeStamp.
     */
    public ORSMetaResponse CreateFolder(
            List<RecordORSItem> recordORSList, String folderPath, String folderName,
            String timeStamp) throws SyncException {

        String url = mAuthManager.getBaseUrl();

        if (url == null) {
            LOG.f(TAG, "There is NO Base URL.");
            throw new SyncException(Exceptions.AUTHENTICATIONEXCEPTION, "Base Url is Null.");
        } else {

            StringBuilder updatedUrl = new StringBuilder(url);
            updatedUrl.append(ORSConstants.ORS);
            updatedUrl.append(folderPath);
            updatedUrl.append(ORSConstants.CREATE_FOLDER);
            updatedUrl.append(mAuthManager.getPutApiParams(mCid));
            updatedUrl.append(ORSConstants.FOLDER_NAME);
            updatedUrl.append(folderName);
            updatedUrl.append(ORSConstants.FILE_TIMESTAMP);
            updatedUrl.append(timeStamp);

            // Unlike UploadFile, recordORSList is not null-checked here; a null list throws
            // NullPointerException.
            Iterator<RecordORSItem> recordDataItemiterator = recordORSList.iterator();
            JSONArray setkeys = new JSONArray();
            LOG.i(TAG, "RecordDataItem Size = " + recordORSList.size());
            JSONObject json = new JSONObject();

            try {
                while (recordDataItemiterator.hasNext()) {
                    RecordORSItem recordItemObject = recordDataItemiterator.next();

                    JSONObject insertKeyObject;

                    insertKeyObject = (JSONObject) recordItemObject.toJSON();

                    setkeys.put(insertKeyObject);
                }
                json.put(ORSConstants.METADATA, setkeys);

            } catch (JSONException e) {
                LOG.f(TAG, "JSON PARSER Exception");
                throw new SyncException(Exceptions.JSONEXCEPTION,
                        "JSON PARSER Exception");

            }

            NetworkResponse res;
            synchronized (mNetClient) {
                mORSMetaResponse.clear();
                res = handleRequest(UtilConstants.REQUEST_TYPE.REQUEST_POST,
                        updatedUrl.toString(), json.toString(), null);
                createMetaResponse(res, mORSMetaResponse);
            }
            return mORSMetaResponse;

        }

    }

    /**
     * Posts to filePath plus DELETE_FILE with a null body; because postData is null, handleRequest
     * skips its body log line.
     */
    public ORSMetaResponse DeleteFile(String filePath) throws SyncException {

        String url = mAuthManager.getBaseUrl();

        if (url == null) {
            LOG.f(TAG, "There is NO Base URL.");
            throw new SyncException(Exceptions.AUTHENTICATIONEXCEPTION, "Base Url is Null.");
        } else {

            StringBuilder updatedUrl = new StringBuilder(url);
            updatedUrl.append(ORSConstants.ORS);
            updatedUrl.append(filePath);
            updatedUrl.append(ORSConstants.DELETE_FILE);
            updatedUrl.append(mAuthManager.getPutApiParams(mCid));

            NetworkResponse res;
            synchronized (mNetClient) {
                mORSMetaResponse.clear();
                res = handleRequest(UtilConstants.REQUEST_TYPE.REQUEST_POST,
                        updatedUrl.toString(), null, null);
                createMetaResponse(res, mORSMetaResponse);
            }
            return mORSMetaResponse;

        }

    }

    /**
     * Fetches the metadata stored under key for the object at filePath.
     */
    public ORSMetaResponse GetMetadata(String filePath, String key) throws SyncException {

        String url = mAuthManager.getBaseUrl();

        if (url == null) {
            LOG.f(TAG, "There is NO Base URL.");
            throw new SyncException(Exceptions.AUTHENTICATIONEXCEPTION, "Base Url is Null.");
        } else {

            StringBuilder updatedUrl = new StringBuilder(url);
            updatedUrl.append(ORSConstants.ORS);
            updatedUrl.append(filePath);
            updatedUrl.append(ORSConstants.GETMETADATA);
            updatedUrl.append(mAuthManager.getPutApiParams(mCid));
            updatedUrl.append(ServerCommonConstants.KEY);
            updatedUrl.append(key);

            NetworkResponse res;
            synchronized (mNetClient) {
                mORSMetaResponse.clear();
                // REQUEST_GET_META makes handleRequest add the ORSConstants metadata header to
                // this GET; key is appended verbatim after the KEY prefix.
                res = handleRequest(UtilConstants.REQUEST_TYPE.REQUEST_GET_META,
                        updatedUrl.toString(), null, null);
                createMetaResponse(res, mORSMetaResponse);
            }
            return mORSMetaResponse;

        }

    }

}
