package com.zalnerex.graffitimaker;

/**
 * The wall gallery page of the "url" extra, shown as WebViewActivity shows a page.
 */
public class WallGalleryActivity extends WebViewActivity {
}
