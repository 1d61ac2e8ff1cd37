package com.zalnerex.graffitimaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

@Config(qualifiers = "xhdpi")
public class CreateActivityTest extends AppTest {

    /** The layout the random screen hands to "detail". */
    static String randomLayout(String text) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RandomActivity.class).putExtra("inputtext", text);
        RandomActivity random = RandomActivityTest.open(intent).get();
        return ((LatterLayout) random.findViewById(R.id.random_latterlayout)).getJSON().toString();
    }

    static ActivityController<CreateActivity> open(Intent intent) {
        ActivityController<CreateActivity> controller = Robolectric.buildActivity(CreateActivity.class, intent).setup();
        controller.get().onWindowFocusChanged(true);
        idle();
        DeviceSurface.create((LatterLayout) controller.get().findViewById(R.id.create_latterlayout));
        return controller;
    }

    private CreateActivity open(String text) {
        return open(new Intent(app, CreateActivity.class).putExtra("json", randomLayout(text))).get();
    }

    private static LatterLayout layout(Activity activity) {
        return activity.findViewById(R.id.create_latterlayout);
    }

    private static void frames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A touch on the letter layout, pointers at the given view points. */
    private static void touch(LatterLayout layout, long down, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, properties, coords,
                0, 0, 1, 1, 0, 0, 0x1002, 0));
        SystemClock.sleep(20);
    }

    /** The centre of a letter in the layout view's coordinates. */
    private static float[] centre(LatterLayout layout, LatterView letter) {
        return new float[] {
                letter.getX() + letter.getImageWidth() / 2f + (layout.getWidth() - layout.getLayoutWidth()) / 2f,
                letter.getY() + letter.getImageHeight() / 2f + (layout.getHeight() - layout.getLayoutHeight()) / 2f};
    }

    private static LatterView letter(LatterLayout layout, char c) throws Exception {
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i).getJSON().getInt("latter") == c) {
                return layout.getChildAt(i);
            }
        }
        return null;
    }

    private static void drag(LatterLayout layout, float[] from, float dx, float dy) {
        long down = SystemClock.uptimeMillis();
        touch(layout, down, MotionEvent.ACTION_DOWN, from[0], from[1]);
        touch(layout, down, MotionEvent.ACTION_MOVE, from[0] + dx / 2, from[1] + dy / 2);
        touch(layout, down, MotionEvent.ACTION_MOVE, from[0] + dx, from[1] + dy);
        touch(layout, down, MotionEvent.ACTION_UP, from[0] + dx, from[1] + dy);
    }

    @Test
    public void lettersMoveByDragScaleByPinchAndTurnByTwoFingers() throws Exception {
        CreateActivity activity = open("AB");
        LatterLayout layout = layout(activity);
        LatterView a = letter(layout, 'A');
        int x = a.getX();
        int y = a.getY();
        drag(layout, centre(layout, a), 40, 30);
        assertEquals(x + 40, a.getX());
        assertEquals(y + 30, a.getY());

        // pinch: the second finger moves away from the first
        float scale = a.getScaleFactor();
        float[] c = centre(layout, a);
        long down = SystemClock.uptimeMillis();
        touch(layout, down, MotionEvent.ACTION_DOWN, c[0], c[1]);
        touch(layout, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), c[0], c[1], c[0], c[1] + 400);
        for (int i = 1; i <= 5; i++) {
            touch(layout, down, MotionEvent.ACTION_MOVE, c[0], c[1], c[0], c[1] + 400 + 40 * i);
        }
        touch(layout, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), c[0], c[1], c[0], c[1] + 600);
        touch(layout, down, MotionEvent.ACTION_UP, c[0], c[1]);
        assertTrue(a.getScaleFactor() > scale);
        assertEquals(0, a.getJSON().getDouble("angle"), 0);

        // rotation: the second finger turns around the first at the same distance
        c = centre(layout, a);
        down = SystemClock.uptimeMillis();
        touch(layout, down, MotionEvent.ACTION_DOWN, c[0], c[1]);
        touch(layout, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), c[0], c[1], c[0] + 400, c[1]);
        for (int degrees = 10; degrees <= 30; degrees += 10) {
            double r = Math.toRadians(degrees);
            touch(layout, down, MotionEvent.ACTION_MOVE, c[0], c[1], c[0] + (float) (400 * Math.cos(r)), c[1] + (float) (400 * Math.sin(r)));
        }
        touch(layout, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), c[0], c[1], c[0], c[1]);
        touch(layout, down, MotionEvent.ACTION_UP, c[0], c[1]);
        assertEquals(30, a.getJSON().getDouble("angle"), 0.5);

        // and a drag still works after the rotation
        x = a.getX();
        drag(layout, centre(layout, a), -20, 0);
        assertEquals(x - 20, a.getX());
    }
}
