// Stand-in for Google's consent SDK (consent service; README): an update succeeds when the device has a network and
// fails without one, answered later on the main looper as the real one is. A success is remembered in
// SharedPreferences so that canRequestAds holds on later starts.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private static final String PREFS = "consent_stand_in";
    private static final String KEY_UPDATED = "updated";

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    private final SharedPreferences mPrefs;

    ConsentInformation(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener success,
                                         OnConsentInfoUpdateFailureListener failure) {
        new Handler(Looper.getMainLooper()).post(() -> {
            NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (network == null || !network.isConnected()) {
                failure.onConsentInfoUpdateFailure(new FormError(2, "No network"));
                return;
            }
            mPrefs.edit().putBoolean(KEY_UPDATED, true).apply();
            success.onConsentInfoUpdateSuccess();
        });
    }

    public boolean canRequestAds() {
        return mPrefs.getBoolean(KEY_UPDATED, false);
    }
}
