// Stand-in for the Twitter sign-in SDK (sign-in service; README).
// The active session is the account name signed in through the stand-in TwitterLoginButton, kept in SharedPreferences.
package com.twitter.sdk.android.core;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionManager<T> {
    private static final String KEY_USER = "active_session_user";
    private final SharedPreferences mPrefs;

    SessionManager(Context context) {
        mPrefs = context.getSharedPreferences("twitter_stand_in", Context.MODE_PRIVATE);
    }

    @SuppressWarnings("unchecked")
    public T getActiveSession() {
        String user = mPrefs.getString(KEY_USER, null);
        return user == null ? null : (T) new TwitterSession(user);
    }

    public void setActiveSession(TwitterSession session) {
        mPrefs.edit().putString(KEY_USER, session.getUserName()).commit();
    }

    public void clearActiveSession() {
        mPrefs.edit().remove(KEY_USER).commit();
    }
}
