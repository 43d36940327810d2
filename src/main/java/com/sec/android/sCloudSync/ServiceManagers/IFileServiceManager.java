/*
 * Moves files and folders, with their metadata, between the device and the cloud's object store,
 * one call per file or folder. Each call answers with an ORSResponse, and close ends whichever
 * call is in progress.
 */
package com.sec.android.sCloudSync.ServiceManagers;

import com.sec.android.sCloudSync.Records.ORSResponse;
import com.sec.android.sCloudSync.Records.RecordORSItem;
import com.sec.android.sCloudSync.Util.SyncException;

import java.io.IOException;
import java.util.List;

/**
 * The cloud's object store, whose folders mirror the local paths of the files. A cancel is
 * reported as SyncException(9).
 */
public interface IFileServiceManager {
    /** Uploads the local file into serverFolderPath with its metadata; fromFile is true for a file on disk. */
    ORSResponse uploadFile(List<RecordORSItem> meta, String fileName, String timeStamp, String serverFolderPath,
            String localFilePath, boolean fromFile, byte[] data) throws SyncException;

    /** Writes the server file to localFilePath. */
    ORSResponse downloadFile(String serverFilePath, String localFilePath, boolean toBuffer)
            throws SyncException, IOException;

    /**
     * Creates folderName inside folderPath and stores meta on it.
     */
    ORSResponse createFolder(List<RecordORSItem> meta, String folderPath, String folderName, String timeStamp)
            throws SyncException;

    /**
     * Removes the file at serverFilePath from the object store.
     */
    ORSResponse deleteFile(String serverFilePath) throws SyncException;

    /** The metadata item stored under key for the server file. */
    ORSResponse getMetadata(String serverFilePath, String key) throws SyncException;

    /** Ends a call in progress. */
    void close();
}
