// Stand-in for the Twitter sign-in SDK (sign-in service; README).
package com.twitter.sdk.android.core;

import android.content.Context;

public class Twitter {
    private Twitter() {
    }

    /** Gives the SDK the context whose SharedPreferences keep the active session. */
    public static void initialize(Context context) {
        TwitterCore.getInstance().mContext = context.getApplicationContext();
    }
}
