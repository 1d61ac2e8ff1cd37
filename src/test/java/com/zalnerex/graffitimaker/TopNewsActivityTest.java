/*
 * Checks the news screen when the stored image key is 0. It should show news_image2, keep that
 * image when the activity is recreated, open the second news_url entry in a viewer when the image
 * is tapped, and finish on close.
 */
package com.zalnerex.graffitimaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class TopNewsActivityTest extends AppTest {
    @Test
    public void showsAnotherImageThanLastTimeKeepsItAndOpensItsPage() {
        // commit writes synchronously, so the key is stored before setup creates the activity that
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("PrefNewsRandomImageKey", 0).commit();
        ActivityController<TopNewsActivity> controller = Robolectric.buildActivity(TopNewsActivity.class).setup();
        assertEquals(R.drawable.news_image2,
                shadowOf(controller.get().findViewById(R.id.news_btn_image).getBackground()).getCreatedFromResId());

        controller.recreate();
        TopNewsActivity activity = controller.get();
        // The image is the same after recreation, so the choice made on first creation is kept
        // rather than made again.
        assertEquals(R.drawable.news_image2,
                shadowOf(activity.findViewById(R.id.news_btn_image).getBackground()).getCreatedFromResId());

        activity.findViewById(R.id.news_btn_image).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(app.getResources().getStringArray(R.array.news_url)[1], intent.getDataString());

        activity.findViewById(R.id.news_btn_close).performClick();
        assertTrue(activity.isFinishing());
    }
}
