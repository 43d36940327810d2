/*
 * Carries a numeric failure code next to the usual message; the detail text serves both as the
 * exception message and as the value of getmExceptionDetails.
 */
package com.sec.android.sCloudSync.Util;

/**
 * A sync failure with a numeric code (see Exceptions for the old family's codes) and an optional
 * text.
 */
public class SyncException extends Exception {

    private static final long serialVersionUID = 1L;

    private int mExceptionCode;
    private String mExceptionDetails;

    public SyncException(int code) {
        // A code-only failure has a null message and null details.
        this(code, null);
    }

    public SyncException(int code, String details) {
        super(details);
        mExceptionCode = code;
        mExceptionDetails = details;
    }

    public int getmExceptionCode() {
        return mExceptionCode;
    }

    public String getmExceptionDetails() {
        return mExceptionDetails;
    }
}
