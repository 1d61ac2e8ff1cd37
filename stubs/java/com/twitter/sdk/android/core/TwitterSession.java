// Stand-in for the Twitter sign-in SDK (sign-in service; README).
package com.twitter.sdk.android.core;

public class TwitterSession {
    private final String mUserName;

    public TwitterSession(String userName) {
        mUserName = userName;
    }

    public String getUserName() {
        return mUserName;
    }
}
