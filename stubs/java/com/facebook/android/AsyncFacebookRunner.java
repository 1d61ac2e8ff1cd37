// Stand-in for the old Facebook SDK (sign-in service; README), reached only by sns/Facebook, which no route opens:
// nobody is ever signed in here.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {
    public interface RequestListener {
        void onComplete(String response, Object state);

        void onIOException(IOException e, Object state);

        void onFileNotFoundException(FileNotFoundException e, Object state);

        void onMalformedURLException(MalformedURLException e, Object state);

        void onFacebookError(FacebookError e, Object state);
    }

    public AsyncFacebookRunner(Facebook facebook) {
    }

    /**
     * Answers at once on the calling thread, unlike the SDK, which runs its requests on a
     * background thread.
     */
    public void logout(Context context, RequestListener listener) {
        listener.onComplete("true", null);
    }

    public void request(String graphPath, RequestListener listener) {
        request(graphPath, new Bundle(), "GET", listener, null);
    }

    public void request(String graphPath, Bundle parameters, String httpMethod, RequestListener listener, Object state) {
        listener.onFacebookError(new FacebookError("not signed in"), state);
    }
}
