package com.zalnerex.graffitimaker;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;

/**
 * Base of the app's tests: each starts with the billing stand-in set up for its own application
 * (an unpaid user) and no popup state left by another test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DeviceSurface.class)
public abstract class AppTest {
    protected GraffitiApplication app;

    @Before
    public void setUpApp() throws Exception {
        app = (GraffitiApplication) RuntimeEnvironment.getApplication();
        forgetPopupManager();
        idle();
    }

    /** PopupManager is a process-wide singleton; a new process builds it again from its preferences. */
    protected static void forgetPopupManager() throws Exception {
        Field popup = PopupManager.class.getDeclaredField("mThisInstance");
        popup.setAccessible(true);
        popup.set(null, null);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background tasks finish and the main looper run their results and animations. */
    protected static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The one way a user becomes paid: a purchase the billing service reports to Billing. */
    protected void buy(String productId) throws Exception {
        Purchase purchase = new Purchase("{\"productId\":\"" + productId + "\",\"purchaseToken\":\"token-" + productId + "\"}", "signature");
        app.getBilling().onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(purchase));
        idle();
    }
}
