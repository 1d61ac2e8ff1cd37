/*
 * Checks the settings screen row by row, finding each row by its title. The Twitter and Facebook
 * rows sign in and out, with the summary and buttons following the account. The other rows open
 * their pages, and Up is handled. open() builds the activity into the shared controller, which
 * close() destroys after each test. row(), summary() and click() find rows in the preference
 * fragment's RecyclerView by their title text.
 */
package com.zalnerex.graffitimaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class SettingsActivityTest extends AppTest {
    /**
     * Set by open(). Every test here calls open(), which close() relies on, since it destroys this
     * controller.
     */
    private ActivityController<SettingsActivity> controller;

    private SettingsActivity open() {
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        idle();
        return controller.get();
    }

    @After
    public void close() {
        controller.destroy();
    }

    /** The settings row whose title is the given string. */
    private View row(int title) {
        // The PreferenceFragmentCompat sits in the R.id.settings container; its RecyclerView holds
        // one child view per row on screen.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) controller.get().getSupportFragmentManager().findFragmentById(R.id.settings);
        RecyclerView list = fragment.getListView();
        // Only the child views currently attached are searched, so a row scrolled off the list is
        // not found and ends in the AssertionError.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(android.R.id.title);
            if (text != null && text.getText().toString().equals(app.getString(title))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + app.getString(title));
    }

    private String summary(int title) {
        return ((TextView) row(title).findViewById(android.R.id.summary)).getText().toString();
    }

    private void click(int title) {
        // Each click is followed by idle(), as the tests read dialogs, summaries and started
        // intents right after.
        row(title).performClick();
        idle();
    }

    /** Answers the sign-in stand-in's dialog with an account name. */
    private static void signIn(String name) {
        // The custom view's first child is taken as the EditText for the account name, and the
        // positive button then confirms it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void theTwitterRowSignsInAndOutAfterConfirmation() {
        open();
        assertEquals(app.getString(R.string.twitter_not_account), summary(R.string.twitter));
        click(R.string.twitter);
        signIn("wallwriter");
        assertEquals("wallwriter", summary(R.string.twitter));
        assertEquals(View.GONE, row(R.string.twitter).findViewById(R.id.twitter_login_button).getVisibility());
        assertEquals(View.VISIBLE, row(R.string.twitter).findViewById(R.id.twitter_logout_button).getVisibility());

        // A second tap on a signed-in Twitter row asks first, in an AppCompat dialog whose message
        // is twitter_logging formatted with the account name.
        click(R.string.twitter);
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(String.format(app.getString(R.string.twitter_logging), "wallwriter"),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // Confirming signs out: the summary returns to twitter_not_account and the login button
        // shows again.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.twitter_not_account), summary(R.string.twitter));
        assertEquals(View.VISIBLE, row(R.string.twitter).findViewById(R.id.twitter_login_button).getVisibility());
    }

    @Test
    public void theFacebookRowSignsInAndOutAndItsSummaryFollowsTheProfile() {
        open();
        assertEquals(app.getString(R.string.facebook_not_account), summary(R.string.facebook));
        click(R.string.facebook);
        signIn("Sam Spray");
        assertEquals("Sam Spray", summary(R.string.facebook));
        // The Facebook account name is also stored under FacebookUserName in the default shared
        // preferences.
        assertEquals("Sam Spray", androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).getString("FacebookUserName", null));

        // Unlike the Twitter row, a second tap on the Facebook row signs out with no confirmation
        // dialog.
        click(R.string.facebook);
        assertEquals(app.getString(R.string.facebook_not_account), summary(R.string.facebook));
    }

    @Test
    public void theOtherRowsOpenTheirPagesAndUpGoesToTheTopScreen() {
        SettingsActivity activity = open();
        // howto and other_app open their URL resources with ACTION_VIEW, while aup opens
        // WebViewActivity with title and url extras.
        click(R.string.howto);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(app.getString(R.string.url_howto), intent.getDataString());

        click(R.string.other_app);
        assertEquals(app.getString(R.string.url_other_app), shadowOf(activity).getNextStartedActivity().getDataString());

        click(R.string.aup);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(app.getString(R.string.aup), intent.getStringExtra("title"));
        assertEquals(app.getString(R.string.url_aup), intent.getStringExtra("url"));

        // Up is handled and goes to the top screen; the system, which carries it out, is not in Robolectric.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertEquals(TopActivity.class.getName(), activity.getSupportParentActivityIntent().getComponent().getClassName());
    }
}
