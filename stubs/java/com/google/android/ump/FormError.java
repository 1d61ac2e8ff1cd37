// Stand-in for Google's consent SDK (consent service; README).
package com.google.android.ump;

/**
 * Holds an error code and message, returned as given.
 */
public class FormError {
    private final int mErrorCode;
    private final String mMessage;

    public FormError(int errorCode, String message) {
        mErrorCode = errorCode;
        mMessage = message;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
