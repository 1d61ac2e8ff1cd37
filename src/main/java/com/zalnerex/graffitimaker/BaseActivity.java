/*
 * Base activity for the app's screens. onCreate creates the Firebase Analytics handle, and the
 * screen and event logging helpers use it, so subclasses must call super.onCreate before logging
 * anything. The class also gives typed access to the application object and a debug log that uses
 * one fixed tag.
 */
package com.zalnerex.graffitimaker;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

public class BaseActivity extends AppCompatActivity {

    /**
     * Purchase request code that FontSelectActivity passes to LimitChecker.checkFontPurchased.
     */
    public static final int REQUEST_CODE_PURCHASE = 1000;
    // Analytics
    protected FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate(Bundle savedInstanseState) {
        super.onCreate(savedInstanseState);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * アプリケーションを取得
     *
     * @return アプリケーション
     */
    public GraffitiApplication getApp() {
        // The cast throws ClassCastException unless the manifest's application class is
        // GraffitiApplication.
        return (GraffitiApplication)getApplicationContext();
    }

    /**
     * アクティビティ結果
     *
     * @param requestCode
     *            リクエストコード
     * @param resultCode
     *            結果コード
     * @param data
     *            データ
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    // analitics screen logging
    protected void analiticsScreen(String screen) {
        mFirebaseAnalytics.setCurrentScreen(this, screen, null);
    }

    // analitics action logging
    protected void actionEvent(String id, String upper) {
        Bundle params = new Bundle();
        // The first argument is logged as the item id and the second as the content type, both
        // under the SELECT_CONTENT event.
        params.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, upper);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    protected void log(String msg) {
        Log.d("apko", msg);
    }

}
