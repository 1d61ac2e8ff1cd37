// Stand-in for the old Facebook SDK (sign-in service; README), reached only by sns/Facebook, which no route opens:
// nobody is ever signed in here.
package com.facebook.android;

public class FacebookError extends RuntimeException {
    private final int mErrorCode;

    public FacebookError(String message) {
        this(message, 0);
    }

    public FacebookError(String message, int errorCode) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
