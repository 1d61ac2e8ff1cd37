/*
 * Checks that WebViewActivity takes its title from the title extra and loads the url extra in its
 * webview, and that WallGalleryActivity loads its url extra the same way.
 */
package com.zalnerex.graffitimaker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WebViewActivityTest extends AppTest {
    @Test
    public void showsThePageOfItsUrlUnderItsTitle() {
        Intent intent = new Intent(app, WebViewActivity.class).putExtra("url", "http://app-site.example/aup/").putExtra("title", "Terms");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("Terms", activity.getTitle().toString());
        assertEquals("http://app-site.example/aup/", shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());

        // No title extra is given here, so only the loaded url is checked.
        intent = new Intent(app, WallGalleryActivity.class).putExtra("url", "http://wallhost.example/gallery/");
        activity = Robolectric.buildActivity(WallGalleryActivity.class, intent).setup().get();
        assertEquals("http://wallhost.example/gallery/", shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
