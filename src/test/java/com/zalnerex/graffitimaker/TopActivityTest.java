/*
 * Checks the top screen. Once started, its progress bar is gone and its buttons lead to their
 * screens or pages. The news screen opens on some fresh starts, and only for unpaid users. The
 * storage permission is asked for, with a dialog on refusal, and the Your button shows only once a
 * graffiti is saved. start() builds and sets up the activity, then calls idle(). started() drains
 * every intent the activity has started so far, and tests call it before a tap so the next intent
 * read is the tap's own.
 */
package com.zalnerex.graffitimaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class TopActivityTest extends AppTest {

    private TopActivity start() {
        TopActivity activity = Robolectric.buildActivity(TopActivity.class).setup().get();
        idle();
        return activity;
    }

    /** The activities the screen started, by class name, and drops them. */
    private static String started(TopActivity activity) {
        // Appends each started intent's short class name, or its action when it has no component,
        // and leaves the queue empty.
        StringBuilder names = new StringBuilder();
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            names.append(intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction()).append(' ');
        }
        return names.toString();
    }

    /** The started screen's progress bar is gone and Create opens text entry. */
    private void assertWired(TopActivity activity) {
        assertEquals(View.GONE, activity.findViewById(R.id.top_prgressbar).getVisibility());
        // Starting may already have opened screens such as the news, so the queue is drained
        // before the Create tap.
        started(activity);
        activity.findViewById(R.id.top_btn_create).performClick();
        assertEquals(TextInputActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startWiresTheButtonsOnceConsentIsAnswered() {
        assertTrue(app instanceof GraffitiApplication);
        assertWired(start());
    }

    @Test
    public void aFirstStartWithoutANetworkStillWiresTheButtons() {
        // With no active network info, the screen must still finish starting and wire its buttons.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertWired(start());
    }

    @Test
    public void newsOpensOnTheFirstAndEveryFifthFreshStartButNotOnRecreation() {
        StringBuilder shown = new StringBuilder();
        // Six fresh starts in one test give "1----6": the news appears on starts 1 and 6, as the
        // start count carries from one activity to the next within the test.
        for (int i = 1; i <= 6; i++) {
            shown.append(started(start()).contains("TopNewsActivity") ? i : "-");
        }
        assertEquals("1----6", shown.toString());

        ActivityController<TopActivity> controller = Robolectric.buildActivity(TopActivity.class);
        // Creating with a saved Bundle is a recreation, which opens no news.
        controller.create(new Bundle()).start().resume();
        idle();
        assertFalse(started(controller.get()).contains("TopNewsActivity"));
    }

    @Test
    public void aPaidUserNeverSeesTheNews() throws Exception {
        buy(LimitChecker.PRODUCT_ID_PAYED_VERSION);
        assertFalse(started(start()).contains("TopNewsActivity"));
    }

    @Test
    public void storagePermissionIsAskedAndARefusalIsExplained() {
        TopActivity activity = start();
        // The first permission asked for on start is READ_MEDIA_IMAGES.
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Answering the request passed with code 1 as denied shows the no_device_save dialog.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_MEDIA_IMAGES},
                new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.no_device_save), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void yourShowsOnlyWhenAGraffitiIsSaved() throws Exception {
        assertEquals(View.GONE, start().findViewById(R.id.top_btn_your).getVisibility());

        LatterData data = new LatterData();
        // Even a saved row with empty JSON is enough to show the Your button.
        data.json = new JSONObject();
        LatterData.setLatterData(app, data);
        assertEquals(View.VISIBLE, start().findViewById(R.id.top_btn_your).getVisibility());
    }

    @Test
    public void buttonsLeadToTheirScreensAndPages() {
        TopActivity activity = start();
        started(activity);
        // Buttons and expected strings are paired by index. Each expected string is the target
        // class or action, a space, then the data URI, or else the url extra, which reads "null"
        // when neither is set.
        int[] buttons = {R.id.top_btn_twitter, R.id.top_btn_facebook, R.id.top_btn_create, R.id.top_btn_your,
                R.id.top_btn_setting, R.id.top_btn_upgrade, R.id.top_btn_wall_gallery, R.id.top_btn_linestamp};
        String[] expected = {
                "android.intent.action.VIEW " + app.getString(R.string.url_twitter),
                "android.intent.action.VIEW " + app.getString(R.string.url_facebook),
                TextInputActivity.class.getName() + " null",
                ListActivity.class.getName() + " null",
                SettingsActivity.class.getName() + " null",
                WebViewActivity.class.getName() + " http://app-site.example/" + app.getString(R.string.url_upgrade),
                WallGalleryActivity.class.getName() + " " + app.getString(R.string.url_wall_gallery),
                WebViewActivity.class.getName() + " http://app-site.example/" + app.getString(R.string.url_linestamp),
        };
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            String target = intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
            String url = intent.getData() != null ? intent.getData().toString() : intent.getStringExtra("url");
            assertEquals(expected[i], target + " " + url);
        }
        // Each tap was read once, so an empty queue at the end means no tap started a second
        // screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
