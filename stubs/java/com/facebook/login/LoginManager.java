// Stand-in for the Facebook SDK (sign-in service; README).
// Callbacks registered here hear how a sign-in through the stand-in LoginButton ends.
package com.facebook.login;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private final Map<CallbackManager, FacebookCallback<LoginResult>> mCallbacks = new LinkedHashMap<>();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallbacks.put(callbackManager, callback);
    }

    public void unregisterCallback(CallbackManager callbackManager) {
        mCallbacks.remove(callbackManager);
    }

    /**
     * Not in the Facebook SDK, where results reach callbacks through
     * CallbackManager.onActivityResult; here every registered callback hears at once.
     */
    public void finishLogin(boolean success) {
        for (FacebookCallback<LoginResult> callback : new ArrayList<>(mCallbacks.values())) {
            if (success) {
                callback.onSuccess(new LoginResult());
            } else {
                callback.onCancel();
            }
        }
    }
}
