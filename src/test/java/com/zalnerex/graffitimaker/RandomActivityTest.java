/*
 * Drives the random-layout screen through Robolectric. The typed text becomes one letter view per
 * character, coloured only from the random palettes. The colour button and the font gallery redraw
 * those letters, and a locked font opens the font shop instead. The detail button either hands the
 * layout JSON to the editor or, in mode 2, finishes and returns the JSON to the caller. Tests that
 * must replay the lifecycle or start the screen with their own extras keep the ActivityController
 * from open(Intent). The others only keep the activity and reach its views through the random_
 * ids.
 */
package com.zalnerex.graffitimaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.Gallery;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.HashSet;
import java.util.Set;

public class RandomActivityTest extends AppTest {

    /** Opens the screen as the user sees it: shown, focused, its letter surface created. */
    static ActivityController<RandomActivity> open(Intent intent) {
        ActivityController<RandomActivity> controller = Robolectric.buildActivity(RandomActivity.class, intent).setup();
        // Focus is delivered by hand and idle() runs before DeviceSurface.create, so the surface
        // is made on the layout only after the screen has gone through those steps.
        controller.get().onWindowFocusChanged(true);
        idle();
        LatterLayout layout = controller.get().findViewById(R.id.random_latterlayout);
        DeviceSurface.create(layout);
        return controller;
    }

    private RandomActivity open(String text) {
        return open(new Intent(app, RandomActivity.class).putExtra("inputtext", text)).get();
    }

    private static LatterLayout layout(Activity activity) {
        return activity.findViewById(R.id.random_latterlayout);
    }

    /**
     * Clicks the gallery at the position of the font's name in R.array.font_list. A name not in
     * that array clicks nothing, and a name listed twice would click each match in turn.
     */
    private static void tapFont(RandomActivity activity, String font) {
        Gallery gallery = activity.findViewById(R.id.random_gallery_font);
        String[] fonts = activity.getResources().getStringArray(R.array.font_list);
        for (int i = 0; i < fonts.length; i++) {
            if (fonts[i].equals(font)) {
                gallery.performItemClick(null, i, i);
            }
        }
    }

    /**
     * Joins each letter's "colors" JSON value in child order, giving one string that changes when
     * any letter is recoloured.
     */
    private static String colours(LatterLayout layout) throws Exception {
        StringBuilder colours = new StringBuilder();
        for (int i = 0; i < layout.getChildCount(); i++) {
            colours.append(layout.getChildAt(i).getJSON().get("colors"));
        }
        return colours.toString();
    }

    @Test
    public void theTextIsDrawnAsLettersColouredFromTheRandomPalettes() throws Exception {
        // The input "AB1" gives three letter views; the digit becomes a letter like the others.
        LatterLayout layout = layout(open("AB1"));
        assertEquals(3, layout.getChildCount());

        Set<Integer> paletteColours = new HashSet<>();
        TypedArray palettes = app.getResources().obtainTypedArray(R.array.color_palette_random);
        for (int i = 0; i < palettes.length(); i++) {
            // Each palette entry is the name of an integer array resource, looked up by name in
            // this package; the colours of all of them go into one set.
            for (int colour : app.getResources().getIntArray(app.getResources().getIdentifier(palettes.getString(i), "array", app.getPackageName()))) {
                paletteColours.add(colour);
            }
        }
        Bitmap bitmap = layout.getBitmap();
        for (int i = 0; i < 3; i++) {
            LatterView letter = layout.getChildAt(i);
            // For children 0, 1 and 2 the expected characters are 'A', 'B' and '1'. For i = 2 the
            // index jumps to 3, skipping the 'C' in the string.
            assertEquals("ABC1".charAt(i == 2 ? 3 : i), (char) letter.getJSON().getInt("latter"));
            // Every layer from IMAGE_SHADOW to IMAGE_HIGHLIGHT, taken by their int values, may use
            // only colours found in the palettes.
            for (int layer = LatterView.IMAGE_SHADOW; layer <= LatterView.IMAGE_HIGHLIGHT; layer++) {
                for (int colour : letter.getColors(layer)) {
                    assertTrue(paletteColours.contains(colour));
                }
            }
            // The pixel at the middle of each letter's image must not be white, which shows the
            // letter was drawn into the layout's bitmap at its own position.
            int centre = bitmap.getPixel(letter.getX() + letter.getImageWidth() / 2, letter.getY() + letter.getImageHeight() / 2);
            assertNotEquals(Color.WHITE, centre);
        }
    }

    @Test
    public void colourChangeRecolours() throws Exception {
        RandomActivity activity = open("AB");
        String before = colours(layout(activity));
        // A random recolour can land on the same colours, so the button is pressed up to ten times
        // until the string differs; the condition is tested before each press.
        for (int i = 0; i < 10 && before.equals(colours(layout(activity))); i++) {
            activity.findViewById(R.id.random_btn_color_change).performClick();
        }
        assertNotEquals(before, colours(layout(activity)));
    }

    @Test
    public void aFreeFontRedrawsTheLettersALockedOneOpensTheFontShop() {
        RandomActivity activity = open("AB");
        // "font/round" is applied straight away: both the layout and its second letter take it.
        tapFont(activity, "font/round");
        assertEquals("font/round", layout(activity).getFont());
        assertEquals("font/round", layout(activity).getChildAt(1).getFont());

        // Each locked font opens FontSelectActivity with that font in the "font" extra and leaves
        // the layout on the round font chosen before.
        for (String locked : new String[] {"font/pro", "font/font_writer2"}) {
            tapFont(activity, locked);
            Intent shop = shadowOf(activity).getNextStartedActivity();
            assertEquals(FontSelectActivity.class.getName(), shop.getComponent().getClassName());
            assertEquals(locked, shop.getStringExtra("font"));
            assertEquals("font/round", layout(activity).getFont());
        }
    }

    @Test
    public void detailOpensTheEditorWithTheLayoutAndTheLayoutIsBackOnReturn() throws Exception {
        ActivityController<RandomActivity> controller = open(new Intent(app, RandomActivity.class).putExtra("inputtext", "AB"));
        RandomActivity activity = controller.get();
        // The JSON is captured before the tap so it can be compared both with what the editor
        // receives and with the layout after the return.
        String json = layout(activity).getJSON().toString();
        activity.findViewById(R.id.random_btn_detail).performClick();

        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreateActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(json, edit.getStringExtra("json"));

        // Pause through resume replays leaving for the editor and coming back; the layout must
        // still serialise to the same JSON.
        controller.pause().stop().restart().start().resume();
        assertEquals(json, layout(activity).getJSON().toString());
    }

    @Test
    public void inResultModeTheLayoutInTheChosenFontGoesBack() throws Exception {
        RandomActivity source = open("AB");
        LatterView second = layout(source).getChildAt(1);
        // The second letter is moved by (30, 20), so the JSON handed to the next screen carries a
        // position it did not generate itself.
        second.setLocation(second.getX() + 30, second.getY() + 20);
        JSONObject original = layout(source).getJSON();

        // Mode 2 with a "json" extra opens the screen on the given layout. The detail button then
        // finishes with a result instead of starting the editor.
        Intent intent = new Intent(app, RandomActivity.class).putExtra("mode", 2).putExtra("json", original.toString());
        RandomActivity activity = open(intent).get();
        tapFont(activity, "font/round");
        activity.findViewById(R.id.random_btn_detail).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        JSONObject result = new JSONObject(shadowOf(activity).getResultIntent().getStringExtra("json"));
        JSONObject letter = result.getJSONArray("Latters").getJSONObject(1);
        assertEquals("font/round", letter.getString("Font"));
        // kept, but for a pixel lost to rounding while the layouts are scaled
        assertEquals(original.getJSONArray("Latters").getJSONObject(1).getInt("x"), letter.getInt("x"), 1);
    }
}
