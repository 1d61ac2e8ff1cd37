/*
 * Checks the share list shown over an editor layout. Item 0 sends the PNG through a chooser, and
 * item 1 sends it straight to the Facebook app or offers to install that app. Each share() call
 * opens a new CreateActivity on a random two-letter layout and replaces the activity and layout
 * fields, so later intents are read from the newest screen. Both paths write the layout as
 * cache/post.png under the app's files directory and pass it as a content URI from the app's
 * provider.
 */
package com.zalnerex.graffitimaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@Config(qualifiers = "xhdpi")
public class ShareTest extends AppTest {
    private CreateActivity activity;
    private LatterLayout layout;

    /** Opens the share list as the saved item's follow-up list does. */
    private void share(int target) {
        activity = CreateActivityTest.open(new Intent(app, CreateActivity.class)
                .putExtra("json", CreateActivityTest.randomLayout("AB"))).get();
        layout = activity.findViewById(R.id.create_latterlayout);
        // The share list is a framework AlertDialog, and the target index picks its item.
        new SnsChoiceDialog(activity).show(layout);
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        list.getListView().performItemClick(null, target, target);
        idle();
    }

    private void assertPostImageIsTheLayout() throws Exception {
        // Reads the PNG that both share paths write and checks it is at the layout's full size.
        byte[] png = Files.readAllBytes(new File(app.getFilesDir(), "cache/post.png").toPath());
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(layout.getLayoutWidth(), bitmap.getWidth());
        assertEquals(layout.getLayoutHeight(), bitmap.getHeight());
    }

    @Test
    public void twitterOffersTheImageThroughTheFileProvider() throws Exception {
        share(0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        // The URI uses the com.zalnerex.graffitimaker.provider authority with the cache/post.png
        // path, and the read grant lets the receiving app open it.
        assertEquals(Uri.parse("content://com.zalnerex.graffitimaker.provider/cache/post.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertPostImageIsTheLayout();
    }

    @Test
    public void facebookGoesToItsAppWhenInstalledElseOffersTheInstall() throws Exception {
        share(1);
        // With no com.facebook.katana package installed, the share shows an install prompt, and
        // its positive button opens the market details page for that package.
        androidx.appcompat.app.AlertDialog install = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.facebook_install), ((TextView) install.findViewById(android.R.id.message)).getText().toString());
        install.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.facebook.katana", shadowOf(activity).getNextStartedActivity().getDataString());

        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // Registering the package with the shadow package manager turns the same item into a
        // direct ACTION_SEND aimed at that package.
        shadowOf(app.getPackageManager()).installPackage(facebook);
        share(1);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.facebook.katana", send.getPackage());
        assertEquals(Uri.parse("content://com.zalnerex.graffitimaker.provider/cache/post.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertPostImageIsTheLayout();
    }
}
