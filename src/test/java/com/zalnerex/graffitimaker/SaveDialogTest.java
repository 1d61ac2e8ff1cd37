/*
 * Exercises saving from the editor. The save button stores a layout row with a one-third-size
 * thumbnail, and a later save first asks whether to save as new or overwrite. A follow-up list
 * then leads to the top screen, the wall, the gallery or the share list. Gallery writes go to a
 * MediaStoreHost provider registered before each test: its rows and files fields hold what was
 * inserted and written, and its refuse flag makes the save fail. Tests call edit() to open the
 * editor on a random two-letter layout and save() to tap the save button.
 */
package com.zalnerex.graffitimaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * All tests run under the xhdpi qualifier, the density in which the pixel sizes below are
 * measured.
 */
@Config(qualifiers = "xhdpi")
public class SaveDialogTest extends AppTest {
    private MediaStoreHost media;
    private CreateActivity activity;
    private LatterLayout layout;

    @Before
    public void openEditor() {
        // Registered under MediaStore.AUTHORITY, so the app's gallery saves reach this provider,
        // whose rows and files the tests then read.
        media = Robolectric.buildContentProvider(MediaStoreHost.class).create(MediaStore.AUTHORITY).get();
    }

    private void edit() {
        activity = CreateActivityTest.open(new android.content.Intent(app, CreateActivity.class)
                .putExtra("json", CreateActivityTest.randomLayout("AB"))).get();
        layout = activity.findViewById(R.id.create_latterlayout);
    }

    /** Taps an item of the list the latest dialog shows. */
    private static void choose(int item) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The share list is a framework AlertDialog while the other lists are AppCompat ones, so
        // the cast follows the dialog's actual type.
        ListView list = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView() : ((android.app.AlertDialog) dialog).getListView();
        list.performItemClick(null, item, item);
        idle();
    }

    /**
     * Reads the item labels of the latest dialog as strings. It casts only to the AppCompat
     * dialog, so it serves only those lists.
     */
    private static CharSequence[] items() {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        CharSequence[] items = new CharSequence[list.getAdapter().getCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = list.getAdapter().getItem(i).toString();
        }
        return items;
    }

    private void save() {
        activity.findViewById(R.id.create_btn_save).performClick();
        idle();
    }

    @Test
    public void theFirstSaveStoresANewRowWithItsJsonAndAThirdSizedThumbnail() throws Exception {
        edit();
        save();
        LatterData[] saved = LatterData.getLatterData(app);
        assertEquals(1, saved.length);
        // The stored JSON must equal the layout's JSON exactly, compared as strings.
        assertEquals(layout.getJSON().toString(), saved[0].json.toString());
        BitmapFactory.Options thumbnail = saved[0].getThumbnailSize(app);
        // Thumbnail sides are the layout sides divided by three with integer division, so a
        // 1000-pixel width gives 333.
        assertEquals(layout.getLayoutWidth() / 3, thumbnail.outWidth);
        assertEquals(layout.getLayoutHeight() / 3, thumbnail.outHeight);
        // After a first save, the follow-up list opens with return_top as item 0.
        assertEquals(app.getString(R.string.return_top), items()[0]);
    }

    @Test
    public void aLaterSaveAsksNewOrOverwrite() throws Exception {
        edit();
        save();
        ShadowDialog.getLatestDialog().dismiss();
        // Moving letter 0 to (5, 5) makes the next save differ from the stored row, so the
        // overwrite can be seen.
        layout.getChildAt(0).setLocation(5, 5);
        save();
        assertEquals("[" + app.getString(R.string.save_new) + ", " + app.getString(R.string.save_overwrite) + "]",
                java.util.Arrays.toString(items()));
        // Item 1 overwrites: the row count stays one and letter 0 now reads x = 5.
        choose(1);
        LatterData[] saved = LatterData.getLatterData(app);
        assertEquals(1, saved.length);
        assertEquals(5, saved[0].json.getJSONArray("Latters").getJSONObject(0).getInt("x"));

        ShadowDialog.getLatestDialog().dismiss();
        save();
        // Item 0 saves as new, adding a second row.
        choose(0);
        assertEquals(2, LatterData.getLatterData(app).length);
    }

    @Test
    public void theFollowUpListLeadsToTheTopTheWallAndSharing() {
        edit();
        save();
        // On a first save the list shown is the follow-up list, whose item 0 returns to the top
        // screen with FLAG_ACTIVITY_CLEAR_TOP.
        choose(0);
        Intent top = shadowOf(activity).getNextStartedActivity();
        assertEquals(TopActivity.class.getName(), top.getComponent().getClassName());
        assertTrue((top.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        save();
        // This is a later save, so item 0 chooses save as new. Item 1 of the follow-up list then
        // opens the wall, with the stored row's JSON as the app's editable data.
        choose(0);
        choose(1);
        assertEquals(WallActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(LatterData.getLatterData(app)[0].json.toString(), app.getEditableData().json.toString());

        save();
        choose(0);
        // Item 3 of the follow-up list opens the share list, which is a framework AlertDialog.
        choose(3);
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
    }

    private void waitForToast() throws InterruptedException {
        // Polls settle() up to 100 times until a toast exists, since the gallery save reports its
        // outcome through a toast that can arrive later.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            settle();
        }
    }

    /**
     * True when any shown ProgressDialog is still on screen; the tests use it to check that the
     * wait dialog was closed after the save.
     */
    private boolean waitDialogShowing() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theGallerySavesAPngAtTheLayoutsSizeUnderPicturesNamedByTokyoTime() throws Exception {
        edit();
        save();
        SimpleDateFormat tokyo = new SimpleDateFormat("yyyyMMddHHmmss");
        tokyo.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        // DISPLAY_NAME is the yyyyMMddHHmmss stamp in Asia/Tokyo time. Read as a number it grows
        // with time, so it must lie between the stamps taken before and after the save.
        long before = Long.parseLong(tokyo.format(System.currentTimeMillis()));
        choose(2);
        waitForToast();

        assertEquals(app.getString(R.string.save_to_gallery_success), ShadowToast.getTextOfLatestToast());
        assertFalse(waitDialogShowing());
        assertEquals(1, media.rows.size());
        ContentValues row = media.rows.get(0);
        assertEquals("Pictures/GraffitiMaker/", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("image/png", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // In MediaStore, IS_PENDING 0 means the entry is published and visible to other apps.
        assertEquals(0, (int) row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        long name = Long.parseLong(row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).replace(".png", ""));
        assertTrue(name >= before && name <= Long.parseLong(tokyo.format(System.currentTimeMillis())));
        // Without a purchase there is no size prompt, and the written file decodes to a PNG at the
        // layout's full size.
        Bitmap png = BitmapFactory.decodeFile(media.files.get(0).getPath());
        assertEquals(layout.getLayoutWidth(), png.getWidth());
        assertEquals(layout.getLayoutHeight(), png.getHeight());
    }

    @Test
    public void aPaidUserPicksTheSize() throws Exception {
        // After buying the paid version, saveGraffitiToGallery first shows a list of four sizes.
        buy(LimitChecker.PRODUCT_ID_PAYED_VERSION);
        edit();
        new SaveDialog(activity).saveGraffitiToGallery(layout);
        AlertDialog sizes = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(4, sizes.getListView().getAdapter().getCount());
        // Item 2 reads "W x H (80%)", with each side times 80 over 100 in integer division; a 1000
        // by 750 layout gives "800 x 600 (80%)".
        assertEquals(layout.getLayoutWidth() * 80 / 100 + " x " + layout.getLayoutHeight() * 80 / 100 + " (80%)",
                sizes.getListView().getAdapter().getItem(2).toString());
        sizes.getListView().performItemClick(null, 2, 2);
        // The size is picked in the list and confirmed with the positive button; the saved PNG's
        // width must then match the 80 percent value.
        sizes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        waitForToast();
        Bitmap png = BitmapFactory.decodeFile(media.files.get(0).getPath());
        assertEquals(layout.getLayoutWidth() * 80 / 100, png.getWidth());
    }

    @Test
    public void aRefusedSaveSaysSoAndTheWaitEnds() throws Exception {
        // refuse is set before the editor opens, so the save fails; the test then expects the
        // save_err toast and no wait dialog left open.
        media.refuse = true;
        edit();
        new SaveDialog(activity).saveGraffitiToGallery(layout);
        waitForToast();
        assertEquals(app.getString(R.string.save_err), ShadowToast.getTextOfLatestToast());
        assertFalse(waitDialogShowing());
    }
}
