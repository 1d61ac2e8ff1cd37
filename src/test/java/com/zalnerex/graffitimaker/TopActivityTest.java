package com.zalnerex.graffitimaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TopActivityTest {
    @Test
    public void startWiresTheButtonsOnceConsentIsAnswered() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof GraffitiApplication);
        ActivityController<TopActivity> controller = Robolectric.buildActivity(TopActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        TopActivity activity = controller.get();

        activity.findViewById(R.id.top_btn_create).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null && !TextInputActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(TextInputActivity.class.getName(), next.getComponent().getClassName());
    }
}
