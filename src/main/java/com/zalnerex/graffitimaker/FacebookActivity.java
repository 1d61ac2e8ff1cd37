/*
 * Lets the user post the bitmap held by the Application, together with typed text, to Facebook. On
 * a start with no client yet, it creates one. If authorization is needed, it logs in and shows the
 * posting layout only on success; otherwise the activity finishes. Post and clear each ask for
 * confirmation first.
 */
package com.zalnerex.graffitimaker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zalnerex.graffitimaker.sns.Facebook;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class FacebookActivity extends BaseActivity implements View.OnClickListener{
    private Facebook mFacebook;

    @Override
    public void onCreate(final Bundle state) {
        super.onCreate(state);
    }

    @Override
    public void onStart(){
        super.onStart();
        // The client is created once per activity instance, so later starts skip login and keep
        // the layout that is already set.
        if(mFacebook == null){
            // オーソライズ
            mFacebook = new Facebook(this);
            if(mFacebook.isNeedAuth()){
                mFacebook.login(new Runnable() {
                    @Override
                    public void run() {
                        // The callback checks authorization again because it may run without a
                        // successful login; a user who is still unauthorized leaves the screen.
                        if(mFacebook.isNeedAuth()){
                            finish();
                        }else{
                            setFacebookView();
                        }
                    }
                });
            }else{
                setFacebookView();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The login flow returns through an activity result, and forwarding it lets the client
        // complete authorization.
        mFacebook.authorizeCallback(requestCode, resultCode, data);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.facebook_btn_post:
                selectPost();
                break;
            case R.id.facebook_btn_clear:
                selectClear();
                break;
            case R.id.facebook_btn_back:
                finish();
                break;
        }
    }

	private void selectPost(){
		// The text is read when the confirmation dialog is built, not when OK is pressed.
		final String strInput = ((EditText)findViewById(R.id.facebook_edittext)).getText().toString();
		
		new AlertDialog.Builder(this)
        .setTitle(R.string.facebook)
        .setMessage(R.string.check_post)
        .setNegativeButton(R.string.cancel, null)
        .setPositiveButton
        (R.string.ok,
         new DialogInterface.OnClickListener() {
             @Override
             public void onClick(final DialogInterface dialog, final int which) {
                 final Bitmap bmp = getApp().getEditableBitmap();
                 final ByteArrayOutputStream os = new ByteArrayOutputStream();
                 // Expects the Application to hold a bitmap. It is encoded as lossless PNG, where
                 // the quality argument has no effect, and the bytes go to postWall.
                 bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
                 mFacebook.postWall(strInput, os.toByteArray());
                 try {
     				os.close();
     			} catch (final IOException ignored) {
     			}
             }
         }
        ).show();
	}
	private void selectClear(){
		new AlertDialog.Builder(this)
        .setTitle(R.string.facebook)
        .setMessage(R.string.check_clear_text)
        .setNegativeButton(R.string.cancel, null)
        .setPositiveButton
        (R.string.ok,
         new DialogInterface.OnClickListener() {
             @Override
             public void onClick(final DialogInterface dialog, final int which) {
            	 ((EditText)findViewById(R.id.facebook_edittext)).setText(null);
             }
         }
        ).show();
	}
	
    private void setFacebookView() {
        setContentView(R.layout.facebook);
        findViewById(R.id.facebook_btn_post).setOnClickListener(this);
        findViewById(R.id.facebook_btn_clear).setOnClickListener(this);
        findViewById(R.id.facebook_btn_back).setOnClickListener(this);
    }

}
