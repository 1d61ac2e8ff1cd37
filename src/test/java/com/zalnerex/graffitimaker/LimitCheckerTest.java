/*
 * Checks which features each store product unlocks, and that a refused gated action only shows a
 * notice. onlyBought builds a fresh Billing for LimitChecker's product list and installs it
 * through LimitChecker.setBilling once setup completes. It then reports at most one purchase, as
 * the store would. has() folds the paid, ad-free and font checks into one string, so each
 * product's effect is a single comparison.
 */
package com.zalnerex.graffitimaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

public class LimitCheckerTest extends AppTest {

    /** A new process whose store knows of one purchase. */
    private void onlyBought(String productId) throws Exception {
        // The product id list comes from LimitChecker, so the billing object is built for the same
        // products the checks ask about.
        Billing billing = new Billing(app, LimitChecker.getProductIdList(app));
        // setBilling is passed as the setup callback, so LimitChecker only gets this billing once
        // setup has finished; idle() lets that callback run.
        billing.startSetup(LimitChecker::setBilling);
        idle();
        if (productId != null) {
            // The purchase JSON carries the product id and a token of the form t-<id>, e.g.
            // t-advanced_functions, which the acknowledgement log later names.
            Purchase purchase = new Purchase("{\"productId\":\"" + productId + "\",\"purchaseToken\":\"t-" + productId + "\"}", "s");
            billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                    Collections.singletonList(purchase));
            idle();
        }
    }

    /** What the user has: paid version, ad-free, and the sold font. */
    private String has() {
        // The font check takes an Activity, and a bare one that has only been created is enough.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        return (LimitChecker.isPayedVersion(app) ? "paid " : "")
                + (LimitChecker.isAdGone(app) ? "no-ads " : "")
                + (LimitChecker.isFontPurchased(activity, "font/font_writer2") ? "writer2" : "");
    }

    @Test
    public void eachPurchaseUnlocksWhatItShouldAndIsAcknowledged() throws Exception {
        // With no purchase, every gate in the list is shut.
        onlyBought(null);
        assertEquals("", has());
        assertFalse(LimitChecker.isLatterCountExpand(app) || LimitChecker.checkSelectSaveSize(app)
                || LimitChecker.isTransparentBackground(app) || LimitChecker.isPaletteWhiteBlack(app)
                || LimitChecker.isLayerOff(app) || LimitChecker.isChangeText(app) || LimitChecker.isMyColor(app));

        // advanced_functions opens every listed gate plus paid and no-ads, but not the sold font,
        // and its purchase is acknowledged by token.
        onlyBought("advanced_functions");
        assertEquals("paid no-ads ", has());
        assertTrue(LimitChecker.isLatterCountExpand(app) && LimitChecker.checkSelectSaveSize(app)
                && LimitChecker.isTransparentBackground(app) && LimitChecker.isPaletteWhiteBlack(app)
                && LimitChecker.isLayerOff(app) && LimitChecker.isChangeText(app) && LimitChecker.isMyColor(app));
        assertEquals("acknowledged t-advanced_functions", ShadowLog.getLogsForTag("billing").get(0).msg);

        // paid_version and premium_set give paid, no-ads and writer2; font_writer2 alone gives
        // no-ads and writer2 but not paid.
        onlyBought("paid_version");
        assertEquals("paid no-ads writer2", has());
        onlyBought("font_writer2");
        assertEquals("no-ads writer2", has());
        onlyBought("premium_set");
        assertEquals("paid no-ads writer2", has());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void aRefusedGatedActionShowsThePaidVersionNotice() {
        CreateActivity activity = CreateActivityTest.open(new Intent(app, CreateActivity.class)
                .putExtra("json", CreateActivityTest.randomLayout("AB"))).get();
        // Change text is gated: on the free tier the click shows the check_payed_version toast and
        // starts no activity.
        activity.findViewById(R.id.create_btn_change_text).performClick();
        assertEquals(app.getString(R.string.check_payed_version), ShadowToast.getTextOfLatestToast());
        org.junit.Assert.assertNull(org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity());
    }
}
