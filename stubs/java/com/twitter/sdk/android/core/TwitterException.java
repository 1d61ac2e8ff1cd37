// Stand-in for the Twitter sign-in SDK (sign-in service; README).
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {
    public TwitterException(String message) {
        super(message);
    }
}
