// Stand-in for the Facebook SDK (sign-in service; README).
package com.facebook.appevents;

import android.app.Application;
import android.util.Log;

public class AppEventsLogger {
    private AppEventsLogger() {
    }

    public static void activateApp(Application application) {
        Log.i("facebook", "app activated");
    }
}
