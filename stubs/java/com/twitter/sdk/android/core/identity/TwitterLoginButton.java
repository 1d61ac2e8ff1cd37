// Stand-in for the Twitter sign-in SDK (sign-in service; README).
// A tap asks for the account name in a plain dialog: OK makes it the active session and calls success, Cancel
// calls failure.
package com.twitter.sdk.android.core.identity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.EditText;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterLoginButton extends Button {
    private Callback<TwitterSession> mCallback;

    public TwitterLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        Twitter.initialize(context);
        setText("Log in with Twitter");
        setOnClickListener(v -> {
            EditText name = new EditText(getContext());
            new AlertDialog.Builder(getContext())
                    .setTitle("Log in with Twitter")
                    .setView(name)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        // Only the typed name, even an empty one, is kept; a real session carries
                        // an auth token.
                        TwitterSession session = new TwitterSession(name.getText().toString());
                        TwitterCore.getInstance().getSessionManager().setActiveSession(session);
                        if (mCallback != null) {
                            mCallback.success(new Result<>(session));
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                        if (mCallback != null) {
                            mCallback.failure(new TwitterException("cancelled"));
                        }
                    })
                    .show();
        });
    }

    public void setCallback(Callback<TwitterSession> callback) {
        mCallback = callback;
    }

    /**
     * Empty here; the real button forwards this to finish the OAuth sign-in, which this stub
     * completes inside the dialog.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
