// Stand-in for the Twitter sign-in SDK (sign-in service; README).
package com.twitter.sdk.android.core;

import android.content.Context;

public class TwitterCore {
    private static final TwitterCore INSTANCE = new TwitterCore();
    Context mContext;

    public static TwitterCore getInstance() {
        return INSTANCE;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return new SessionManager<>(mContext);
    }
}
