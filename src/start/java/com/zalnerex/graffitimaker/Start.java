/*
 * Starts the site server, finds the app's launcher activity through the package manager's launch
 * intent, and builds it with Robolectric. The main looper then runs in fixed steps while real time
 * passes between them, so work on other threads can post back. Afterwards the decor view is walked
 * for visible buttons, and the newest dialog's message is printed if that dialog still shows. The
 * decor is then drawn into a bitmap and saved as PNG. The server is stopped in the finally block
 * whether or not any step throws.
 */
package com.zalnerex.graffitimaker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import sitestub.SiteServer;

/**
 * The start (mvn -Pstart test): the site stand-in, then the manifest's launcher activity run to
 * resumed and idle. Prints the screen and its buttons and writes target/start/top.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {
    @Test
    public void start() throws Exception {
        SiteServer site = SiteServer.start();
        try {
            String pkg = RuntimeEnvironment.getApplication().getPackageName();
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
            // asSubclass throws ClassCastException when the launcher component is not an Activity.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            // consent answer, button animations and the popup request to the site
            for (int i = 0; i < 30; i++) {
                // Thirty rounds advance the paused looper by 3 seconds in all, and the 50 ms sleep
                // gives background threads wall time to post their results.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }

            System.out.println("screen: " + activity.getClass().getName());
            View decor = activity.getWindow().getDecorView();
            printButtons(decor);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // getLatestDialog can return a dialog that was already dismissed, so only one that is
            // still showing is reported.
            if (dialog != null && dialog.isShowing()) {
                TextView message = dialog.findViewById(android.R.id.message);
                System.out.println("popup: " + (message != null ? message.getText() : dialog));
            }

            // createBitmap throws when the decor has a zero width or height, as it would before
            // layout.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File file = new File("target/start/top.png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("picture: " + file.getAbsolutePath());
        } finally {
            site.stop();
        }
    }

    /**
     * Walks the view tree depth first; isShown also needs every ancestor to be visible, so buttons
     * inside hidden groups are skipped.
     */
    private static void printButtons(View view) {
        if (view instanceof Button && view.isShown()) {
            System.out.println("button: " + ((Button) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printButtons(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
