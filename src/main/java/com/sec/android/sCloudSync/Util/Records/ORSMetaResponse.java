/*
 * Handles an ORS response in two ways. fromJSON takes the response code and one metadata key/value
 * pair from JSON text. fromBinaryFile copies a binary stream into a file at a given path, creating
 * any missing parent folders first. The constructor allocates a 1 MB buffer that every
 * fromBinaryFile call on this instance reuses.
 */
package com.sec.android.sCloudSync.Util.Records;

import com.sec.android.sCloudSync.Util.LOG;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ORSMetaResponse extends JsonSerializable {
    private int mResponseCode;
    /**
     * Allocated once per instance and reused for each copy, so its size caps a single read.
     */
    byte[] mBuffer;

    private static final int BUFFER_SIZE = 1024 * 1024; // 1Mb

    private static final String RCODE = "rcode";
    private static final String KEY = "key";
    private static final String VALUE = "value";
    private static final String METADATA = "metadata";
    private static final String TAG = "ORSMetaResponse";

    /**
     * Resets only the parsed code and item; the copy buffer is kept.
     */
    public void clear() {
        mResponseCode = 0;
        mORSResponse = null;
    }

    private RecordORSItem mORSResponse;

    public int getResponseCode() {
        return mResponseCode;
    }

    public RecordORSItem getORSResponse() {
        return mORSResponse;
    }

    @Override
    public Object toJSON() throws JSONException {
        return null;
    }

    @Override
    public void fromJSON(Object obj) throws JSONException {
        JSONObject jsonObj = new JSONObject((String) obj);

        if (jsonObj.has(RCODE)) {
            mResponseCode = jsonObj.optInt(RCODE);
        }

        if (jsonObj.has(METADATA)) {
            JSONArray dataitemarray = jsonObj.getJSONArray(METADATA);

            for (int i = 0; i < dataitemarray.length(); i++) {
                JSONObject entry = dataitemarray.getJSONObject(i);

                String key = entry.optString(KEY);
                String value = entry.optString(VALUE);

                // Each entry replaces the previous item, so only the last metadata entry survives,
                // and an empty array keeps whatever item was there.
                mORSResponse = new RecordORSItem(key, value);
            }
        }
    }

    public ORSMetaResponse() {
        mBuffer = new byte[BUFFER_SIZE];
    }

    public void fromBinaryFile(InputStream binInputStream, String filePath) throws IOException {
        try {
            // For example, "/a/b/c.bin" gives fileName "c.bin" and folderPath "/a/b/".
            String[] split = filePath.split("/");
            String fileName = split[split.length - 1];
            String folderPath = filePath.substring(0, filePath.length() - fileName.length());
            File fd = new File(folderPath);

            // If folder creation fails, opening the FileOutputStream below throws
            // FileNotFoundException, an IOException.
            if (!fd.exists()) {
                LOG.i(TAG, "Creating folder : " + folderPath);
                fd.mkdirs();
            }

            FileOutputStream fileOpStream = new FileOutputStream(filePath);
            int len = 0;

            try {
                // Copies until read returns -1 at end of stream; the input stream is left open for
                // the caller.
                while ((len = binInputStream.read(mBuffer)) > 0) {
                    fileOpStream.write(mBuffer, 0, len);
                }
            } finally {
                // Closing in finally releases the output file even when a read or write throws.
                fileOpStream.close();
            }
        } catch (IOException e) {
            LOG.f(TAG, "ORSMetaResponse.fromBinaryFile(): IO Exception ");
            // Logged and rethrown so the caller still sees the failure.
            throw e;
        }
    }
}
