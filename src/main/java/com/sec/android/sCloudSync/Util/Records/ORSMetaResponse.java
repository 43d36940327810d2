package com.sec.android.sCloudSync.Util.Records;

import com.sec.android.sCloudSync.Util.LOG;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one ORS item from the metadata array and can copy a binary stream into a file.
 */
public final class ORSMetaResponse extends JsonSerializable {
    private int mResponseCode;
    byte[] mBuffer;

    /**
     * Allocated once per instance in the constructor and reused by every fromBinaryFile call.
     */
    private static final int BUFFER_SIZE = 1024 * 1024; // 1Mb

    private static final String RCODE = "rcode";
    private static final String KEY = "key";
    private static final String VALUE = "value";
    private static final String METADATA = "metadata";
    private static final String TAG = "ORSMetaResponse";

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
                JSONObject obj1 = dataitemarray.getJSONObject(i);

                String key = obj1.optString(KEY);
                String value = obj1.optString(VALUE);

                // Each entry replaces the previous one, so only the last metadata entry is kept.
                // An empty array leaves the current item unchanged.
                mORSResponse = new RecordORSItem(key, value);
            }
        }
    }

    public ORSMetaResponse() {
        mBuffer = new byte[BUFFER_SIZE];
    }

    public void fromBinaryFile(InputStream binInputStream, String FilePath) throws IOException {
        try {
            // For example, "/a/b/c.bin" gives FileName "c.bin" and FolderPath "/a/b/".
            String[] split = FilePath.split("/");
            String FileName = split[split.length - 1];
            String FolderPath = FilePath.substring(0, FilePath.length() - FileName.length());
            File fd = new File(FolderPath);

            if (!fd.exists()) {
                LOG.i(TAG, "Creating folder : " + FolderPath);
                fd.mkdirs();
            }

            FileOutputStream fileOpStream = new FileOutputStream(FilePath);
            int len = 0;

            // Copies until read returns -1 (or 0). binInputStream is not closed here.
            try {
                while ((len = binInputStream.read(mBuffer)) > 0) {
                    fileOpStream.write(mBuffer, 0, len);
                }
            } finally {
                fileOpStream.close();
            }
        } catch (IOException e) {
            // The failure is logged and then rethrown to the caller.
            LOG.f(TAG, "ORSMetaResponse.fromBinaryFile(): IO Exception ");
            throw e;
        }
    }
}
