/*
 * Checks the top screen's launch popup and sale state against a local site server. The tests look
 * at how often the message is fetched, which message ids are shown, the text language, and whether
 * the upgrade button uses the sale drawable. start() launches TopActivity and settles. nextDay()
 * backdates the stored last popup date by a day and forgets the popup manager, which the tests
 * treat as a new process on the next day. Messages are JSON with an id, default and ja texts, and
 * a sale object.
 */
package com.zalnerex.graffitimaker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import sitestub.SiteServer;

public class PopupTest extends AppTest {
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private SiteServer site;

    @Before
    public void startSite() throws Exception {
        site = SiteServer.start();
    }

    @After
    public void stopSite() {
        site.stop();
        // Puts the default locale back to US after each test, so the Japanese locale set in one
        // test can't leak into the next.
        Locale.setDefault(Locale.US);
    }

    private TopActivity start() throws Exception {
        TopActivity activity = Robolectric.buildActivity(TopActivity.class).setup().get();
        settle();
        return activity;
    }

    /** The next day, in a new process: the last fetch was yesterday. */
    private void nextDay() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong(PopupManager.PREF_LAST_POPUP_DATE, System.currentTimeMillis() - DAY).commit();
        forgetPopupManager();
    }

    private static List<String> popups() {
        // Collects the message text of every shown dialog that has a message view, in the order
        // they were shown.
        List<String> texts = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (message != null) {
                texts.add(message.getText().toString());
            }
        }
        return texts;
    }

    private static String message(String id, String sale) {
        // Example: message("002", "{}") gives {"message":{"id":"002","text":{"default":"hello
        // 002","ja":"konnichiwa 002"}},"sale":{}}.
        return "{\"message\":{\"id\":\"" + id + "\",\"text\":{\"default\":\"hello " + id + "\",\"ja\":\"konnichiwa " + id + "\"}},"
                + "\"sale\":" + sale + "}";
    }

    private static String day(long offset) {
        // Formats now plus the offset as yyyy-MM-dd; day(-DAY) is yesterday, day(0) is today.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + offset));
    }

    @Test
    public void aNewMessageAppearsOnceAndTheSiteIsAskedOnceADay() throws Exception {
        // The first start shows the site's default welcome and fetches once; a second start on the
        // same day fetches nothing and shows no new popup.
        start();
        assertEquals("[Welcome! Write your graffiti on the shared wall.]", popups().toString());
        assertEquals(1, site.getMessageRequests());

        start();
        assertEquals(1, site.getMessageRequests());
        assertEquals(1, popups().size());
    }

    @Test
    public void onlyAMessageWhoseIdSortsAfterTheLastShownAppears() throws Exception {
        // Sequence: 002 is shown; the next day it is fetched again but not shown twice. 001 sorts
        // before 002 and is skipped, while 010 sorts after 002 and is shown. That adds up to four
        // fetches and two popups.
        site.setMessage(message("002", "{}"));
        start();
        nextDay();
        start();
        assertEquals(2, site.getMessageRequests());
        site.setMessage(message("001", "{}"));
        nextDay();
        start();
        site.setMessage(message("010", "{}"));
        nextDay();
        start();
        assertEquals(4, site.getMessageRequests());
        assertEquals("[hello 002, hello 010]", popups().toString());
    }

    @Test
    public void theMessageIsInTheDeviceLanguage() throws Exception {
        // With Japan as the default locale, the ja text is shown instead of the default one.
        Locale.setDefault(Locale.JAPAN);
        site.setMessage(message("005", "{}"));
        start();
        assertEquals("[konnichiwa 005]", popups().toString());
    }

    @Test
    public void aRunningSaleSwapsTheUpgradeButton() throws Exception {
        // A sale from yesterday through today counts as running, so the button uses the sale
        // drawable; one starting tomorrow leaves the plain drawable.
        site.setMessage(message("001", "{\"start\":\"" + day(-DAY) + "\",\"end\":\"" + day(0) + "\"}"));
        TopActivity activity = start();
        assertEquals(R.drawable.top_btn_upgradesale,
                shadowOf(activity.findViewById(R.id.top_btn_upgrade).getBackground()).getCreatedFromResId());

        site.setMessage(message("001", "{\"start\":\"" + day(DAY) + "\",\"end\":\"" + day(2 * DAY) + "\"}"));
        nextDay();
        activity = start();
        assertEquals(R.drawable.top_btn_upgrade,
                shadowOf(activity.findViewById(R.id.top_btn_upgrade).getBackground()).getCreatedFromResId());

        // a window with one bound is open on the other side
        site.setMessage(message("001", "{\"end\":\"" + day(DAY) + "\"}"));
        // With no start and an end of tomorrow, the sale counts as running.
        nextDay();
        activity = start();
        assertEquals(R.drawable.top_btn_upgradesale,
                shadowOf(activity.findViewById(R.id.top_btn_upgrade).getBackground()).getCreatedFromResId());
    }

    @Test
    public void aMessageWithoutTextShowsNothingAndTheSaleStillCounts() throws Exception {
        // A message with an id but no text shows no dialog, yet its sale ending tomorrow still
        // swaps the button's drawable.
        site.setMessage("{\"message\":{\"id\":\"003\"},\"sale\":{\"end\":\"" + day(DAY) + "\"}}");
        TopActivity activity = start();
        assertEquals(0, popups().size());
        assertEquals(R.drawable.top_btn_upgradesale,
                shadowOf(activity.findViewById(R.id.top_btn_upgrade).getBackground()).getCreatedFromResId());
    }
}
