/*
 * Drives the create screen at xhdpi on a letter layout built by the random screen: one- and
 * two-finger touches, the colour and background pages of the pager, the palette dialog, the popup
 * menu and the results of the screens it starts. Each check reads back the letters' JSON, their
 * colours or the layout's pixels. Paid features are first checked as absent; then buy() is called
 * and the screen is opened again, so it is built with the purchase in place. open() reports window
 * focus, drains the looper and attaches a DeviceSurface before any touch or pixel check.
 */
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

/**
 * xhdpi gives a density of 2, so the 64-unit stripe tile checked below is 128 px.
 */
@Config(qualifiers = "xhdpi")
public class CreateActivityTest extends AppTest {

    /** The layout the random screen hands to "detail". */
    static String randomLayout(String text) {
        // The text goes in as "inputtext", and the random screen's letter layout JSON is what the
        // create screen then receives as "json".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RandomActivity.class).putExtra("inputtext", text);
        RandomActivity random = RandomActivityTest.open(intent).get();
        return ((LatterLayout) random.findViewById(R.id.random_latterlayout)).getJSON().toString();
    }

    static ActivityController<CreateActivity> open(Intent intent) {
        ActivityController<CreateActivity> controller = Robolectric.buildActivity(CreateActivity.class, intent).setup();
        // setup() does not report window focus, so focus is given by hand and the looper is
        // drained before the letter layout is handed to DeviceSurface.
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
        // Advances 500 ms of looper time, which lets the pager scroll and drawer animations that
        // these checks start run to their end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A touch on the letter layout, pointers at the given view points. */
    private static void touch(LatterLayout layout, long down, int action, float... xy) {
        // Coordinates come as x,y pairs, and an odd last value is dropped.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Ids run 0, 1, and so on in order, so each pointer's index equals its id.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Every event of a gesture shares the down time, and the event time is the current clock.
        layout.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, properties, coords,
                0, 0, 1, 1, 0, 0, 0x1002, 0));
        // Robolectric's SystemClock.sleep moves the clock on, so the next event comes 20 ms later.
        SystemClock.sleep(20);
    }

    /** The centre of a letter in the layout view's coordinates. */
    private static float[] centre(LatterLayout layout, LatterView letter) {
        // Letter positions are in layout coordinates, and the layout is centred in the view, so
        // half the spare size is added: a 720 px view holding a 600 px layout shifts x by 60.
        return new float[] {
                letter.getX() + letter.getImageWidth() / 2f + (layout.getWidth() - layout.getLayoutWidth()) / 2f,
                letter.getY() + letter.getImageHeight() / 2f + (layout.getHeight() - layout.getLayoutHeight()) / 2f};
    }

    private static LatterView letter(LatterLayout layout, char c) throws Exception {
        for (int i = 0; i < layout.getChildCount(); i++) {
            // The "latter" value is a character code; the first match wins, and null means there
            // is no such letter.
            if (layout.getChildAt(i).getJSON().getInt("latter") == c) {
                return layout.getChildAt(i);
            }
        }
        return null;
    }

    private static void drag(LatterLayout layout, float[] from, float dx, float dy) {
        // Down, a move halfway, a move to the end and up there, all under one down time.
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
        // A one-finger drag moves the letter by exactly the distance the finger travels.
        drag(layout, centre(layout, a), 40, 30);
        assertEquals(x + 40, a.getX());
        assertEquals(y + 30, a.getY());

        // pinch: the second finger moves away from the first
        float scale = a.getScaleFactor();
        float[] c = centre(layout, a);
        long down = SystemClock.uptimeMillis();
        touch(layout, down, MotionEvent.ACTION_DOWN, c[0], c[1]);
        // ACTION_POINTER_DOWN with pointer index 1 in its index bits: the second finger lands 400
        // px below the first.
        touch(layout, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), c[0], c[1], c[0], c[1] + 400);
        // The span grows from 400 to 600 px in 40 px steps while the line between the fingers
        // stays vertical, so only the scale detector acts and the rotation detector never passes
        // its 5 degree slop.
        for (int i = 1; i <= 5; i++) {
            touch(layout, down, MotionEvent.ACTION_MOVE, c[0], c[1], c[0], c[1] + 400 + 40 * i);
        }
        // held still, the pinch keeps the size
        float pinched = a.getScaleFactor();
        for (int i = 0; i < 3; i++) {
            touch(layout, down, MotionEvent.ACTION_MOVE, c[0], c[1], c[0], c[1] + 600);
        }
        assertEquals(pinched, a.getScaleFactor(), 0);
        touch(layout, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), c[0], c[1], c[0], c[1] + 600);
        touch(layout, down, MotionEvent.ACTION_UP, c[0], c[1]);
        assertTrue(a.getScaleFactor() > scale);
        // The line between the fingers stayed at 90 degrees throughout, so the angle is still 0.
        assertEquals(0, a.getJSON().getDouble("angle"), 0);

        // rotation: the second finger turns around the first at the same distance
        c = centre(layout, a);
        down = SystemClock.uptimeMillis();
        touch(layout, down, MotionEvent.ACTION_DOWN, c[0], c[1]);
        // The second finger lands 400 px to the right, so the line starts at 0 degrees.
        touch(layout, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), c[0], c[1], c[0] + 400, c[1]);
        // Moves to 10, 20 and 30 degrees at radius 400. The first 10 degree step passes the 5
        // degree slop, begins the rotation and is reported at once, so 10 + 10 + 10 gives 30.
        // Screen y grows downward, which makes this turn clockwise and positive.
        for (int degrees = 10; degrees <= 30; degrees += 10) {
            double r = Math.toRadians(degrees);
            touch(layout, down, MotionEvent.ACTION_MOVE, c[0], c[1], c[0] + (float) (400 * Math.cos(r)), c[1] + (float) (400 * Math.sin(r)));
        }
        // A pointer going up ends the rotation and clears RotationGestureDetector.sRotating; while
        // that flag is set it holds off the drag checked below.
        touch(layout, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), c[0], c[1], c[0], c[1]);
        touch(layout, down, MotionEvent.ACTION_UP, c[0], c[1]);
        assertEquals(30, a.getJSON().getDouble("angle"), 0.5);

        // and a drag still works after the rotation
        x = a.getX();
        drag(layout, centre(layout, a), -20, 0);
        assertEquals(x - 20, a.getX());
    }

    /** The pager page that edits the given layer (-1: none of them, the background page). */
    private static ViewGroup page(CreateActivity activity, int layer) {
        // Pages carry their layer number as their tag, and for -1 the page holding the background
        // flipper is taken instead. The result is null when that page is not among the pager's
        // children.
        ViewPager pager = activity.findViewById(R.id.create_editarea_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (layer >= 0 ? Integer.valueOf(layer).equals(child.getTag()) : child.findViewById(R.id.create_editbg_flipper) != null) {
                return (ViewGroup) child;
            }
        }
        return null;
    }

    /** Goes to a layer's colour page by its button on the top page. */
    private static ViewGroup colourPage(CreateActivity activity, int button, int layer) {
        activity.findViewById(button).performClick();
        frames();
        return page(activity, layer);
    }

    private static View swatch(ViewGroup page, int index) {
        // Each palette cell is a group whose first child is the clickable swatch.
        ViewGroup palette = page.findViewById(R.id.create_editcolor_palette);
        return ((ViewGroup) palette.getChildAt(index)).getChildAt(0);
    }

    /** Picks a colour in the palette dialog the swatch opened. */
    private static void pick(View swatch, int index) {
        swatch.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ColorPaletteDialog);
        // The dialog's colours are the children of the first child of its content view, taken by
        // index.
        ViewGroup colours = (ViewGroup) ((ViewGroup) dialog.getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
        colours.getChildAt(index).findViewById(R.id.create_color_palette_item).performClick();
    }

    private int colour(String palette, int index) {
        // Looks the colour array up by its resource name and takes one entry.
        return app.getResources().getIntArray(app.getResources().getIdentifier(palette, "array", app.getPackageName()))[index];
    }

    @Test
    public void colourPagesSetALayersColourOrGradientAndTheSampleFollows() throws Exception {
        CreateActivity activity = open("AB");
        ViewGroup base = colourPage(activity, R.id.create_btn_base, LatterView.IMAGE_BASE);
        ImageView sample = base.findViewById(R.id.create_editcolor_image_sample);
        // Copied so the comparison at the end is made against the sample as it was then, not
        // against whatever bitmap it holds later.
        Bitmap before = ((BitmapDrawable) sample.getDrawable()).getBitmap().copy(Bitmap.Config.ARGB_8888, false);

        pick(swatch(base, 0), 3);
        // Selects the second colour frame, so the next pick fills the second colour.
        base.findViewById(R.id.create_editcolor_color_frame2).performClick();
        pick(swatch(base, 1), 5);
        for (int i = 0; i < 2; i++) {
            // Both letters get the same pair: red 3 first and yellow 5 second.
            Integer[] colours = layout(activity).getChildAt(i).getColors(LatterView.IMAGE_BASE);
            assertEquals(colour("palette_red", 3), (int) colours[0]);
            assertEquals(colour("palette_yellow", 5), (int) colours[1]);
        }
        assertFalse(before.sameAs(((BitmapDrawable) sample.getDrawable()).getBitmap()));
    }

    @Test
    public void whiteBlackPaletteAndLayerOffAreForPaidUsers() throws Exception {
        CreateActivity activity = open("AB");
        ViewGroup outline = colourPage(activity, R.id.create_btn_outline, LatterView.IMAGE_OUTLINE);
        // For an unpaid user the outline page has no second colour frame, and swatches 5 and 6 are
        // gone.
        assertNull(outline.findViewById(R.id.create_editcolor_color_frame2));
        assertEquals(View.GONE, swatch(outline, 5).getVisibility());
        assertEquals(View.GONE, swatch(outline, 6).getVisibility());

        buy(LimitChecker.PRODUCT_ID_PAYED_VERSION);
        activity = open("AB");
        outline = colourPage(activity, R.id.create_btn_outline, LatterView.IMAGE_OUTLINE);
        assertEquals(View.VISIBLE, swatch(outline, 5).getVisibility());
        // Swatch 6 on the outline page switches the layer off, which stores 0 for both colours.
        swatch(outline, 6).performClick();
        assertEquals(0, (int) layout(activity).getChildAt(0).getColors(LatterView.IMAGE_OUTLINE)[0]);
        assertEquals(0, (int) layout(activity).getChildAt(0).getColors(LatterView.IMAGE_OUTLINE)[1]);

        // a two-colour layer cannot be switched off
        assertEquals(View.GONE, swatch(colourPage(activity, R.id.create_btn_base, LatterView.IMAGE_BASE), 6).getVisibility());
    }

    /** The background tiles of the background page's flipper page. */
    private static ViewGroup backgrounds(CreateActivity activity, int flipperPage) {
        activity.findViewById(R.id.create_btn_background).performClick();
        frames();
        ViewFlipper flipper = page(activity, -1).findViewById(R.id.create_editbg_flipper);
        return (ViewGroup) flipper.getChildAt(flipperPage);
    }

    @Test
    public void theBackgroundPageSetsTiledOrStretchedBackgrounds() throws Exception {
        CreateActivity activity = open("AB");
        ViewGroup tiles = backgrounds(activity, 0);
        // brick (stretched), concrete, from photo: the transparent one is for paid users
        assertEquals(3, tiles.getChildCount());
        // The first tile is brick; its JSON value carries ",true", which the stripe's value lacks,
        // and its image is stretched.
        tiles.getChildAt(0).performClick();
        LatterLayout layout = layout(activity);
        assertEquals("create_bg_brick,true", layout.getJSON().getString("Background"));
        Bitmap bitmap = layout.getBitmap();
        // the brick image's last quarter is empty: stretched, that is the layout's last quarter
        assertEquals(Color.rgb(150, 60, 40), bitmap.getPixel(2, bitmap.getHeight() / 2));
        assertEquals(0, Color.alpha(bitmap.getPixel(2, bitmap.getHeight() - 3)));

        // the stripe (top half of a 64 px tile) repeats
        backgrounds(activity, 1).getChildAt(0).performClick();
        assertEquals("create_bg_stripe", layout.getJSON().getString("Background"));
        float density = app.getResources().getDisplayMetrics().density;
        // At density 2 a tile is 128 px: y = 130 falls in the second tile's filled top half, and y
        // = 96 falls in the first tile's empty bottom half.
        int tile = Math.round(64 * density);
        bitmap = layout.getBitmap();
        assertEquals(Color.rgb(40, 90, 160), bitmap.getPixel(2, tile + 2));
        assertEquals(0, Color.alpha(bitmap.getPixel(2, tile * 3 / 4)));

        buy(LimitChecker.PRODUCT_ID_PAYED_VERSION);
        activity = open("AB");
        tiles = backgrounds(activity, 0);
        // A paid user gets the transparent tile at index 1, which makes four tiles.
        assertEquals(4, tiles.getChildCount());
        tiles.getChildAt(1).performClick();
        assertEquals("create_bg_transparent", layout(activity).getJSON().getString("Background"));
    }

    @Test
    public void fromPhotoOpensTheDocumentPickerAndUsesThePickedImage() throws Exception {
        CreateActivity activity = open("AB");
        ViewGroup tiles = backgrounds(activity, 0);
        // The last tile is taken, so the tile count, which differs for paid users, does not matter
        // here.
        tiles.getChildAt(tiles.getChildCount() - 1).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("image/*", picker.getType());

        Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://com.example.documents/picked/1");
        // The resolver answers the picked URI with a 40 by 40 green PNG.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));

        LatterLayout layout = layout(activity);
        // The URI itself becomes the background value, and its image is drawn from the top-left
        // corner.
        assertEquals(uri.toString(), layout.getJSON().getString("Background"));
        assertEquals(Color.GREEN, layout.getBitmap().getPixel(2, 2));
        // a picked image is granted for reading only, and only that grant is kept
        assertFalse(app.getContentResolver().getPersistedUriPermissions().get(0).isWritePermission());
    }

    @Test
    public void aDoubleTapTogglesTheDrawer() {
        CreateActivity activity = open("AB");
        frames();
        SlidingDrawer drawer = activity.findViewById(R.id.create_sliding);
        assertTrue(drawer.isOpened());
        int[] at = new int[2];
        layout(activity).getLocationInWindow(at);
        long start = SystemClock.uptimeMillis();
        for (int i = 0; i < 2; i++) {
            long down = start + 100 * i;
            // Two taps 100 ms apart, each held down for 10 ms, 5 px inside the layout; window
            // coordinates are used because the events go to the activity.
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5, 0));
        }
        frames();
        assertFalse(drawer.isOpened());
    }

    private static PopupMenu menu(CreateActivity activity) {
        activity.findViewById(R.id.create_menu).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static void choose(PopupMenu menu, int item) {
        // Calls the menu's listener directly, as a tap on that item would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void changeTextIsForPaidUsersAndTheOldLettersKeepTheirPlaces() throws Exception {
        CreateActivity activity = open("AB");
        PopupMenu menu = menu(activity);
        // For an unpaid user both paid items are in the menu but hidden.
        assertFalse(menu.getMenu().findItem(R.id.menu_change_text).isVisible());
        assertFalse(menu.getMenu().findItem(R.id.menu_my_color).isVisible());

        buy(LimitChecker.PRODUCT_ID_PAYED_VERSION);
        activity = open("AB");
        LatterLayout layout = layout(activity);
        // B is moved 60 px down first, so keeping its place means keeping the moved place rather
        // than the default one.
        drag(layout, centre(layout, letter(layout, 'B')), 0, 60);
        JSONObject b = letter(layout, 'B').getJSON();
        menu = menu(activity);
        assertTrue(menu.getMenu().findItem(R.id.menu_change_text).isVisible());
        choose(menu, R.id.menu_change_text);
        Intent input = shadowOf(activity).getNextStartedActivity();
        assertEquals(TextInputActivity.class.getName(), input.getComponent().getClassName());
        // Mode 2 is what this screen sends both to the text input screen and to the random screen.
        assertEquals(2, input.getIntExtra("mode", 0));

        // ABC replaces AB: B keeps its x and y, and the new C copies B's colours.
        shadowOf(activity).receiveResult(input, Activity.RESULT_OK, new Intent().putExtra("inputtext", "ABC"));
        assertEquals(3, layout.getChildCount());
        JSONObject newB = letter(layout, 'B').getJSON();
        assertEquals(b.getInt("x"), newB.getInt("x"));
        assertEquals(b.getInt("y"), newB.getInt("y"));
        assertEquals(b.getString("colors"), letter(layout, 'C').getJSON().getString("colors"));
    }

    @Test
    public void changeFontGoesThroughTheRandomScreen() throws Exception {
        CreateActivity activity = open("AB");
        choose(menu(activity), R.id.menu_change_font);
        Intent random = shadowOf(activity).getNextStartedActivity();
        assertEquals(RandomActivity.class.getName(), random.getComponent().getClassName());
        assertEquals(2, random.getIntExtra("mode", 0));
        assertEquals(layout(activity).getJSON().toString(), random.getStringExtra("json"));

        // The JSON text writes the slash in the font path as an escaped "\/", so the replacement
        // has to match that form.
        String json = random.getStringExtra("json").replace("font\\/default", "font\\/round");
        shadowOf(activity).receiveResult(random, Activity.RESULT_OK, new Intent().putExtra("json", json));
        assertEquals("font/round", layout(activity).getFont());
    }

    @Test
    public void myColoursTakesTheColoursOfASavedGraffitiForPaidUsers() throws Exception {
        buy(LimitChecker.PRODUCT_ID_PAYED_VERSION);
        CreateActivity activity = open("AB");
        choose(menu(activity), R.id.menu_my_color);
        // With no saved graffiti yet, the menu item only shows a message.
        assertEquals(app.getString(R.string.no_mycolor_graffiti), message(ShadowDialog.getLatestDialog()));

        JSONObject saved = new JSONObject(randomLayout("X"));
        LatterData data = new LatterData();
        data.json = saved;
        // Storing one saved layout is enough to make the item open the list.
        LatterData.setLatterData(app, data);
        choose(menu(activity), R.id.menu_my_color);
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(ListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(ListActivity.MODE_MY_COLOR, list.getIntExtra("mode", 0));

        shadowOf(activity).receiveResult(list, Activity.RESULT_OK, new Intent().putExtra("json", saved.toString()));
        // The saved layout holds the single letter X, and its colours are applied to both A and B.
        String colours = saved.getJSONArray("Latters").getJSONObject(0).getString("colors");
        for (int i = 0; i < 2; i++) {
            assertEquals(colours, layout(activity).getChildAt(i).getJSON().getString("colors"));
        }
    }

    @Test
    public void leavingAsksFirst() {
        CreateActivity activity = open("AB");
        // Returning to the top only asks first; nothing starts until the positive button is
        // pressed.
        choose(menu(activity), R.id.menu_return_top);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.check_return_top), message(dialog));
        assertNull(shadowOf(activity).getNextStartedActivity());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent top = shadowOf(activity).getNextStartedActivity();
        assertEquals(TopActivity.class.getName(), top.getComponent().getClassName());
        // CLEAR_TOP drops any screens that sit above an existing top screen.
        assertTrue((top.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // Back asks with its own message and does not finish the screen until confirmed.
        activity.onBackPressed();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.check_back), message(dialog));
        assertFalse(activity.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }
}
