/*
 * Reads files through the app's content provider authority, opening a read-only descriptor via the
 * content resolver, and checks what the provider serves. A path under the files dir maps to the
 * same relative file. /wall.png maps to wall_free.png or wall_premium.png, depending on the wall
 * mode. Paths that climb out of the files dir must fail with FileNotFoundException.
 */
package com.zalnerex.graffitimaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;

public class GraffitiFileProviderTest extends AppTest {
    private static final String BASE = "content://com.zalnerex.graffitimaker.provider";

    /**
     * Opens the URI and reads it to the end; try-with-resources closes both the descriptor and the
     * stream even if the read throws.
     */
    private byte[] read(String path) throws Exception {
        try (ParcelFileDescriptor fd = app.getContentResolver().openFileDescriptor(Uri.parse(BASE + path), "r");
             FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            return in.readAllBytes();
        }
    }

    private static void write(File file, String text) throws Exception {
        // Parent directories are made first, since cache/ under the files dir need not exist yet.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    @Test
    public void servesFilesUnderTheFilesDirAndWallPngAsTheWallModesCache() throws Exception {
        write(new File(app.getFilesDir(), "cache/post.png"), "post");
        write(new File(app.getFilesDir(), "wall_free.png"), "free wall");
        write(new File(app.getFilesDir(), "wall_premium.png"), "premium wall");
        assertArrayEquals("post".getBytes(), read("/cache/post.png"));
        assertArrayEquals("free wall".getBytes(), read("/wall.png"));
        // Toggling the wall mode changes which file /wall.png resolves to, while the URI stays the
        // same.
        app.toggleWallPremiumMode();
        assertArrayEquals("premium wall".getBytes(), read("/wall.png"));
    }

    @Test
    public void refusesPathsOutsideTheFilesDir() throws Exception {
        File files = app.getFilesDir();
        write(new File(files.getParentFile(), "x"), "outside");
        // A sibling whose name begins with the files dir's name, e.g. files2 beside files, catches
        // a check that only compares string prefixes.
        write(new File(files.getParentFile(), files.getName() + "2/x"), "sibling");
        for (String path : new String[] {"/../x", "/../" + files.getName() + "2/x"}) {
            try {
                read(path);
                // Reaching fail() means the provider served a path outside the files dir; the
                // expected outcome is FileNotFoundException, which is swallowed.
                fail(path);
            } catch (FileNotFoundException expected) {
            }
        }
    }
}
