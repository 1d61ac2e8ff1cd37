/*
 * Launches the preview screen with layout JSON in its EXTRA_LAYOUT_DATA extra and returns the
 * letter layout it shows. A two-letter layout gives two children that do not take a touch, and
 * unparsable JSON gives an empty layout rather than a crash.
 */
package com.zalnerex.graffitimaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PreviewActivityTest extends AppTest {
    private LatterLayout preview(String layoutData) {
        Intent intent = new Intent(app, PreviewActivity.class).putExtra(PreviewActivity.EXTRA_LAYOUT_DATA, layoutData);
        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        return activity.findViewById(R.id.preview_latterlayout);
    }

    @Test
    public void showsTheLayoutWithoutEditing() {
        LatterLayout layout = preview(CreateActivityTest.randomLayout("AB"));
        assertEquals(2, layout.getChildCount());
        // A false return from onTouchEvent means the layout did not consume the press, which is
        // how the test checks that the preview offers no editing by touch.
        assertFalse(layout.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
    }

    @Test
    public void badJsonLeavesItEmpty() {
        assertEquals(0, preview("{not json").getChildCount());
    }
}
