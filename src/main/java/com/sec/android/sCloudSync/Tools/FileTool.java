/*
 * Computes a file's MD5 checksum by streaming the file in 1 KB blocks and formatting the digest as
 * hex.
 */
package com.sec.android.sCloudSync.Tools;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileTool {

    /**
     * The checksum the file tracker and the server metadata hold: the upper-case hex MD5 of the
     * file.
     */
    public static String getMessageDigest(String filePath) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        InputStream in = new FileInputStream(filePath);
        try {
            byte[] buffer = new byte[1024];
            int n;
            // Only the n bytes read in each pass go into the digest, so a short last block adds no
            // stale bytes from the buffer.
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
        } finally {
            // Closing in finally releases the file even when a read throws.
            in.close();
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // %02X keeps the leading zero and upper case, so byte 0x0A becomes "0A" and the
            // 16-byte digest is always 32 characters.
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
