// Stand-in for the Facebook SDK (sign-in service; README).
// Signed out it reads "Log in with Facebook" and asks for the account name in a plain dialog (OK signs that
// profile in, Cancel cancels); signed in it reads "Log out" and signs out.
package com.facebook.login.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.EditText;

import com.facebook.Profile;
import com.facebook.login.LoginManager;

public class LoginButton extends Button {
    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateText();
        setOnClickListener(v -> {
            if (Profile.getCurrentProfile() != null) {
                Profile.setCurrentProfile(null);
                updateText();
                return;
            }
            EditText name = new EditText(getContext());
            new AlertDialog.Builder(getContext())
                    .setTitle("Log in with Facebook")
                    .setView(name)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        Profile.setCurrentProfile(new Profile(name.getText().toString()));
                        updateText();
                        LoginManager.getInstance().finishLogin(true);
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> LoginManager.getInstance().finishLogin(false))
                    .show();
        });
    }

    private void updateText() {
        setText(Profile.getCurrentProfile() != null ? "Log out" : "Log in with Facebook");
    }
}
