/*
 * Exercises the saved-graffiti list screen: the order of items, opening one in the editor,
 * deleting checked items, menu and back handling, and the gallery, share and my-colours modes.
 * Items are saved straight through LatterLayout and LatterData, the way the editor saves them. The
 * screen is then opened with a mode extra and settled so its grid is filled. Menu choices go
 * through the long-click dialog; as the tests use it, position 0 is gallery, 1 share and 2 delete.
 * Taps call performItemClick on the grid.
 */
package com.zalnerex.graffitimaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Files;

@Config(qualifiers = "xhdpi")
public class ListActivityTest extends AppTest {

    /** Saves a graffiti of the text as the edit screen does and returns its JSON. */
    private String saved(String text) throws Exception {
        // Lays out a random layout of the text and stores it with LatterData.setLatterData. The
        // stored JSON string is returned, so a test can compare it with what the screen hands
        // back.
        LatterLayout layout = new LatterLayout(app);
        layout.setJSON(new JSONObject(CreateActivityTest.randomLayout(text)), true);
        LatterData data = new LatterData();
        data.setLayout(layout);
        LatterData.setLatterData(app, data);
        return data.json.toString();
    }

    private ActivityController<ListActivity> open(int mode) throws Exception {
        // setup() takes the activity to resumed; settle() then lets loading finish before the
        // grid's children are read.
        ActivityController<ListActivity> controller =
                Robolectric.buildActivity(ListActivity.class, new Intent(app, ListActivity.class).putExtra("mode", mode)).setup();
        settle();
        return controller;
    }

    private static GridView grid(Activity activity) {
        return activity.findViewById(R.id.list_datalist);
    }

    private static void tap(Activity activity, int position) {
        GridView grid = grid(activity);
        // Clicks the child view at the position, passing the position as the id as well.
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void menu(ListActivity activity, int item) {
        // Long-clicks the first grid item to open the menu dialog, then picks the entry at the
        // given position from the dialog's list.
        grid(activity).getOnItemLongClickListener().onItemLongClick(grid(activity), grid(activity).getChildAt(0), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        idle();
    }

    @Test
    public void savedItemsShowNewestFirstAndATapOpensOneInTheEditor() throws Exception {
        saved("AB");
        // Saved last, XY must come first, as child 0.
        String newest = saved("XY");
        ListActivity activity = open(0).get();
        assertEquals(2, grid(activity).getChildCount());
        View first = grid(activity).getChildAt(0);
        assertEquals(newest, ((LatterData) first.getTag()).json.toString());
        ImageView thumbnail = first.findViewById(R.id.list_item_imageview);
        assertEquals(View.VISIBLE, thumbnail.getVisibility());
        assertNotNull(thumbnail.getDrawable());

        // the grid binds the first item to a second view while it is still queued for another;
        // the thumbnail loader is held in its wait meanwhile, so both binds meet a full queue
        ListAdapter adapter = grid(activity).getAdapter();
        // mLoadThread is reached by reflection, and its monitor is held only around the two binds.
        // It is released before settle() so the loader can go on.
        Field loaderField = adapter.getClass().getDeclaredField("mLoadThread");
        loaderField.setAccessible(true);
        View second;
        synchronized (loaderField.get(adapter)) {
            adapter.getView(0, null, grid(activity));
            second = adapter.getView(0, null, grid(activity));
        }
        settle();
        // The view bound last must still receive its thumbnail.
        assertNotNull(((ImageView) second.findViewById(R.id.list_item_imageview)).getDrawable());

        tap(activity, 0);
        assertEquals(CreateActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Opened without extras, the editor is expected to show the tapped item, so its first
        // letter is X from the newest save.
        CreateActivity editor = CreateActivityTest.open(new Intent(app, CreateActivity.class)).get();
        LatterLayout layout = editor.findViewById(R.id.create_latterlayout);
        assertEquals('X', (char) layout.getChildAt(0).getJSON().getInt("latter"));
    }

    @Test
    public void deleteModeDeletesTheCheckedItemsAfterConfirmation() throws Exception {
        saved("A");
        saved("B");
        saved("C");
        ListActivity activity = open(0).get();
        // Delete mode shows the select button; pressing it with nothing checked only announces how
        // to delete.
        menu(activity, 2);
        Button select = activity.findViewById(R.id.list_btn_select);
        assertEquals(View.VISIBLE, select.getVisibility());
        select.performClick();
        assertEquals(app.getString(R.string.announce_delete), message(ShadowDialog.getLatestDialog()));

        settle();
        ((CheckBox) grid(activity).getChildAt(0).findViewById(R.id.list_item_checkbox)).setChecked(true);
        ((CheckBox) grid(activity).getChildAt(2).findViewById(R.id.list_item_checkbox)).setChecked(true);
        select.performClick();
        // The confirmation names the number of checked items, here 2.
        assertEquals(String.format(app.getString(R.string.check_deleteN), 2), message(ShadowDialog.getLatestDialog()));
        ok();
        settle();
        LatterData[] left = LatterData.getLatterData(app);
        assertEquals(1, left.length);
        assertEquals('B', (char) left[0].json.getJSONArray("Latters").getJSONObject(0).getInt("latter"));
        // Once the delete is done, the mode ends and the select button is hidden again.
        assertEquals(View.GONE, select.getVisibility());
    }

    @Test
    public void theMenuKeyOpensTheMenuAndBackLeavesAModeBeforeTheScreen() throws Exception {
        saved("A");
        ListActivity activity = open(0).get();
        // Only a key-up of the menu key is sent; it opens the same menu, and entry 1 enters share
        // mode, shown by the title text.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        TextView title = activity.findViewById(R.id.list_text_title);
        assertEquals(app.getString(R.string.please_select_sns), title.getText().toString());

        // The first back only leaves the mode and hides the title; the second back finishes the
        // screen.
        activity.onBackPressed();
        assertEquals(View.GONE, title.getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void galleryModeSavesTheTappedItemAsItWasSaved() throws Exception {
        // MediaStoreHost is registered under MediaStore.AUTHORITY, so the image written by the
        // gallery save lands in its files list.
        MediaStoreHost media = Robolectric.buildContentProvider(MediaStoreHost.class).create(MediaStore.AUTHORITY).get();
        CreateActivity editor = CreateActivityTest.open(new Intent(app, CreateActivity.class)
                .putExtra("json", CreateActivityTest.randomLayout("AB"))).get();
        LatterLayout edited = editor.findViewById(R.id.create_latterlayout);
        // A copy is taken before saving, so the expected pixels can't change with the layout's own
        // bitmap afterwards.
        Bitmap expected = edited.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        editor.findViewById(R.id.create_btn_save).performClick();
        ShadowDialog.getLatestDialog().dismiss();

        ListActivity activity = open(0).get();
        menu(activity, 0);
        tap(activity, 0);
        // Settles again and again, up to 50 rounds, until some toast appears, then checks that it
        // is the success one.
        for (int i = 0; i < 50 && ShadowToast.getLatestToast() == null; i++) {
            settle();
        }
        assertEquals(app.getString(R.string.save_to_gallery_success), ShadowToast.getTextOfLatestToast());

        byte[] png = Files.readAllBytes(media.files.get(0).toPath());
        // The PNG written to the media store must decode to pixels equal to the layout's bitmap at
        // the time of the save.
        assertTrue(expected.sameAs(BitmapFactory.decodeByteArray(png, 0, png.length).copy(Bitmap.Config.ARGB_8888, false)));
    }

    @Test
    public void shareModeOffersTheTappedItem() throws Exception {
        saved("AB");
        ListActivity activity = open(0).get();
        menu(activity, 1);
        tap(activity, 0);
        settle();
        // Share mode must show a framework AlertDialog, not the appcompat one that ok() and menu()
        // work with.
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void myColoursModeReturnsTheTappedItemsJson() throws Exception {
        String json = saved("AB");
        // In MODE_MY_COLOR a tap finishes the screen at once, with the item's JSON as the json
        // result extra.
        ListActivity activity = open(ListActivity.MODE_MY_COLOR).get();
        tap(activity, 0);
        assertTrue(activity.isFinishing());
        assertEquals(json, shadowOf(activity).getResultIntent().getStringExtra("json"));
    }

    @Test
    public void anEmptyListOffersTheWayBackToTheTop() throws Exception {
        ListActivity activity = open(0).get();
        // With nothing saved, a dialog offers to go back; OK starts TopActivity with
        // FLAG_ACTIVITY_CLEAR_TOP set.
        assertEquals(app.getString(R.string.blackbook_empty_and_return_top), message(ShadowDialog.getLatestDialog()));
        ok();
        Intent top = shadowOf(activity).getNextStartedActivity();
        assertEquals(TopActivity.class.getName(), top.getComponent().getClassName());
        assertTrue((top.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
