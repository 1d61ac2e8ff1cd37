/*
 * Drives the wall screen end to end against a local SiteServer. A test saves a graffiti in the
 * edit screen and picks an item of the save dialog to get the WallActivity intent. It opens that
 * intent and waits for the newest-wall progress dialog to close. It then checks the fetched wall,
 * the centred graffiti, dragging, uploading, the wall_free.png cache, saving to the gallery and
 * the behaviour without a network. openWall sets the shared activity and wall fields that the
 * assertions read, and waitFor with progressShowing is how the tests wait for the activity's
 * background work.
 */
package com.zalnerex.graffitimaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;

import sitestub.SiteServer;

/**
 * Pins the screen density, so the pixel positions the assertions use do not depend on the default
 * qualifiers.
 */
@Config(qualifiers = "xhdpi")
public class WallActivityTest extends AppTest {
    private SiteServer site;
    private WallActivity activity;
    private WallLayout wall;

    @After
    public void stopSite() {
        // The offline test never starts a server, so site can be null here.
        if (site != null) {
            site.stop();
        }
    }

    /** Saves a graffiti in the edit screen and picks "write on the wall"; the wall screen opens. */
    private Intent writeOnTheWall() {
        CreateActivity editor = CreateActivityTest.open(new Intent(app, CreateActivity.class)
                .putExtra("json", CreateActivityTest.randomLayout("AB"))).get();
        editor.findViewById(R.id.create_btn_save).performClick();
        // The idle after each click lets the save dialog appear, and then lets the click's
        // follow-up run, before the started intent is read; item 1 is the dialog's second entry.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        // The shadow only records the intent and does not launch it; callers pass it to openWall,
        // and the offline test opens it twice.
        return shadowOf(editor).getNextStartedActivity();
    }

    private void openWall(Intent intent) throws Exception {
        // setup takes the activity through create, start and resume before the wall view is looked
        // up.
        activity = Robolectric.buildActivity(WallActivity.class, intent).setup().get();
        wall = activity.findViewById(R.id.wall_layout);
        DeviceSurface.create(wall);
        // Window focus is given by hand after the surface is made; the tests expect the
        // newest-wall progress dialog to be showing once this returns.
        activity.onWindowFocusChanged(true);
    }

    private boolean progressShowing(int message) {
        // A dialog counts only if it is a ProgressDialog, is still showing and has a message equal
        // to the given string resource, so a closed or different dialog never matches.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()
                    && app.getString(message).equals(shadowOf((ProgressDialog) dialog).getMessage().toString())) {
                return true;
            }
        }
        return false;
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        // Runs at most 100 settle rounds and stops as soon as the condition holds. It never fails
        // by itself, so the caller's next assertion is what detects a timeout.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            settle();
        }
    }

    private static void drag(WallLayout view, float x, float y, float dx, float dy) {
        // All three events share one downTime, so they form a single gesture; the move jumps
        // straight to the end point, with meta state 0.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    private static boolean same(Bitmap bitmap, BufferedImage image) {
        // Only every seventh pixel in each direction is compared; for example, a 900-wide image
        // checks columns 0, 7, ..., 896. getRGB and getPixel both give ARGB ints, so alpha must
        // match too.
        for (int x = 0; x < image.getWidth(); x += 7) {
            for (int y = 0; y < image.getHeight(); y += 7) {
                if (bitmap.getPixel(x, y) != image.getRGB(x, y)) {
                    return false;
                }
            }
        }
        return bitmap.getWidth() == image.getWidth() && bitmap.getHeight() == image.getHeight();
    }

    @Test
    public void theSavedGraffitiIsWrittenOnTheNewestWall() throws Exception {
        site = SiteServer.start();
        Intent intent = writeOnTheWall();
        // The save dialog's choice must start WallActivity itself.
        assertEquals(WallActivity.class.getName(), intent.getComponent().getClassName());
        openWall(intent);
        // Right after opening, the newest wall is still loading behind a progress dialog.
        assertTrue(progressShowing(R.string.get_newest_wall));
        waitFor(() -> !progressShowing(R.string.get_newest_wall));

        // the newest free wall, the letters on a transparent ground in the middle of the view
        assertTrue(same(wall.getWallBitmap(), site.getWall("free")));
        Bitmap graffiti = wall.getGraffitiBitmap();
        assertEquals(0, Color.alpha(graffiti.getPixel(0, 0)));
        int x = wall.getGraffitiPosXWithWall();
        int y = wall.getGraffitiPosYWithWall();
        // Integer halves centre the graffiti: a 720-wide view with a 300-wide graffiti gives 360 -
        // 150 = 210.
        assertEquals(wall.getWidth() / 2 - graffiti.getWidth() / 2, x);
        assertEquals(wall.getHeight() / 2 - graffiti.getHeight() / 2, y);

        activity.findViewById(R.id.write_wall).performClick();
        // Writing on the wall starts an upload under its own progress dialog.
        assertTrue(progressShowing(R.string.upload_now));
        waitFor(() -> !progressShowing(R.string.upload_now));
        // The server must receive the shown position, the default font and the free wall type.
        // They are compared as one string, so a failure shows all four fields.
        assertEquals(x + "," + y + ",font/default,free", site.getUploaded("x") + "," + site.getUploaded("y") + ","
                + site.getUploaded("font") + "," + site.getUploaded("type"));
        BufferedImage written = site.getWall("free");
        boolean graffitiOnWall = false;
        // Every fully opaque graffiti pixel must appear unchanged at its offset on the written
        // wall; only opaque pixels are checked, since a partly transparent one need not keep its
        // colour there.
        for (int gx = 0; gx < graffiti.getWidth(); gx++) {
            for (int gy = 0; gy < graffiti.getHeight(); gy++) {
                if (Color.alpha(graffiti.getPixel(gx, gy)) == 255) {
                    assertEquals(graffiti.getPixel(gx, gy), written.getRGB(x + gx, y + gy));
                    graffitiOnWall = true;
                }
            }
        }
        // Guards against a graffiti with no opaque pixel, which would pass the loop without
        // checking anything.
        assertTrue(graffitiOnWall);
        // Afterwards both the view and wall_free.png in the app's files directory hold the written
        // wall.
        assertTrue(same(wall.getWallBitmap(), written));
        byte[] cached = Files.readAllBytes(new File(app.getFilesDir(), "wall_free.png").toPath());
        assertTrue(same(BitmapFactory.decodeByteArray(cached, 0, cached.length), written));
    }

    @Test
    public void aPaidUserWritesOnThePremiumWall() throws Exception {
        site = SiteServer.start();
        // Owning the paid product makes the activity fetch the premium wall instead of the free
        // one.
        buy(LimitChecker.PRODUCT_ID_PAYED_VERSION);
        openWall(writeOnTheWall());
        waitFor(() -> !progressShowing(R.string.get_newest_wall));
        assertTrue(same(wall.getWallBitmap(), site.getWall("premium")));
    }

    @Test
    public void theGraffitiMovesWithinTheViewAndTheWallWithinItsEdges() throws Exception {
        site = SiteServer.start();
        openWall(writeOnTheWall());
        waitFor(() -> !progressShowing(R.string.get_newest_wall));
        int x = wall.getGraffitiPosXWithWall();
        int y = wall.getGraffitiPosYWithWall();
        // A drag that starts at the centre lands on the graffiti, so the graffiti moves by the
        // full 30 and 20.
        drag(wall, wall.getWidth() / 2f, wall.getHeight() / 2f, 30, 20);
        assertEquals(x + 30, wall.getGraffitiPosXWithWall());
        assertEquals(y + 20, wall.getGraffitiPosYWithWall());
        // Pushed far to the left, the graffiti stops at x 0 rather than leaving the view.
        drag(wall, wall.getWidth() / 2f + 30, wall.getHeight() / 2f + 20, -5000, 0);
        assertEquals(0, wall.getGraffitiPosXWithWall());

        // the wall: from a corner outside the graffiti; it moves under it and stops at its edges
        drag(wall, wall.getWidth() - 5, 5, -100, -50);
        // The wall moves 100 left and 50 up under a graffiti that stays put. The graffiti's offset
        // on the wall therefore grows by the same amounts: x from 0 to 100, and y from y+20 to
        // y+70.
        assertEquals(100, wall.getGraffitiPosXWithWall());
        assertEquals(y + 20 + 50, wall.getGraffitiPosYWithWall());
        // A huge drag back stops the wall at its edges and restores offsets 0 and y+20, which
        // shows the wall started at its origin.
        drag(wall, wall.getWidth() - 5, 5, 5000, 5000);
        assertEquals(0, wall.getGraffitiPosXWithWall());
        assertEquals(y + 20, wall.getGraffitiPosYWithWall());

        // a wall drag that passes over the graffiti still moves the wall alone
        int gx = wall.getGraffitiBitmap().getWidth() / 2;
        int gy = y + 20 + wall.getGraffitiBitmap().getHeight() / 2;
        drag(wall, wall.getWidth() - 5, 5, gx - (wall.getWidth() - 5), gy - 5);
        // Only the wall moved, left by width-5-gx, which adds that amount to the x offset. y stays
        // y+20 because the wall is already at its top edge and cannot move down.
        assertEquals(wall.getWidth() - 5 - gx, wall.getGraffitiPosXWithWall());
        assertEquals(y + 20, wall.getGraffitiPosYWithWall());

        // the view leaves the window and comes back: it draws again, on white, as it gave up its wall
        ViewGroup parent = (ViewGroup) wall.getParent();
        int index = parent.indexOfChild(wall);
        parent.removeView(wall);
        parent.addView(wall, index);
        // settle lets the detach and re-attach run before a new surface is made.
        settle();
        DeviceSurface.create(wall);
        // The top-right pixel is white, since no wall bitmap is drawn under it any more.
        assertEquals(Color.WHITE, wall.getBitmap().getPixel(wall.getWidth() - 1, 0));
    }

    /** The site cannot be reached: its proxy is a closed port. */
    private static void noSite() throws Exception {
        // Binding port 0 takes a free port, and closing it leaves nothing listening there, so
        // connections through this proxy are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        // These are JVM-wide properties used by the default proxy selector, so the test clears
        // them in finally to keep later tests online.
        System.setProperty("http.proxyHost", "127.0.0.1");
    }

    @Test
    public void withoutTheSiteTheCachedWallIsShownElseAnErrorSaysSo() throws Exception {
        noSite();
        try {
            Intent intent = writeOnTheWall();
            openWall(intent);
            // With no site and no cache file, the activity reports a connection error, closes the
            // loading dialog and leaves saving to the gallery disabled.
            waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals(app.getString(R.string.err_connection), ShadowToast.getTextOfLatestToast());
            assertFalse(progressShowing(R.string.get_newest_wall));
            assertFalse(activity.findViewById(R.id.save_to_gallery).isEnabled());

            // A blue 900x700 PNG is saved as the cached free wall; reopening the same intent must
            // then show it even though the site is unreachable.
            Bitmap cached = Bitmap.createBitmap(900, 700, Bitmap.Config.ARGB_8888);
            cached.eraseColor(Color.BLUE);
            try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "wall_free.png"))) {
                cached.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            openWall(intent);
            waitFor(() -> !progressShowing(R.string.get_newest_wall));
            assertEquals(Color.BLUE, wall.getWallBitmap().getPixel(0, 0));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void saveToGallerySavesTheWallWithTheGraffitiOnIt() throws Exception {
        site = SiteServer.start();
        // MediaStoreHost is registered under the media store authority, so the gallery insert
        // lands in it and its files list holds what was written.
        MediaStoreHost media = Robolectric.buildContentProvider(MediaStoreHost.class).create(MediaStore.AUTHORITY).get();
        openWall(writeOnTheWall());
        waitFor(() -> !progressShowing(R.string.get_newest_wall));
        Bitmap graffiti = wall.getGraffitiBitmap();
        int x = wall.getGraffitiPosXWithWall();
        int y = wall.getGraffitiPosYWithWall();
        activity.findViewById(R.id.save_to_gallery).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.save_to_gallery_success), ShadowToast.getTextOfLatestToast());
        byte[] png = Files.readAllBytes(media.files.get(0).toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The saved image has the width of the site's wall, and its corner keeps the wall's
        // colour.
        assertEquals(site.getWall("free").getWidth(), saved.getWidth());
        assertEquals(site.getWall("free").getRGB(0, 0), saved.getPixel(0, 0));
        int letters = 0;
        // Samples every third graffiti pixel. Each opaque one, placed at its offset, must differ
        // from the wall's corner colour in the saved image. letters counts them, so a check that
        // finds nothing fails.
        for (int gx = 0; gx < graffiti.getWidth(); gx += 3) {
            for (int gy = 0; gy < graffiti.getHeight(); gy += 3) {
                if (Color.alpha(graffiti.getPixel(gx, gy)) == 255) {
                    assertNotEquals(site.getWall("free").getRGB(0, 0), saved.getPixel(x + gx, y + gy));
                    letters++;
                }
            }
        }
        assertTrue(letters > 0);
    }
}
