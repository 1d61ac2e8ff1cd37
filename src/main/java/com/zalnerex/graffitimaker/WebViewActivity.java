package com.zalnerex.graffitimaker;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of the "url" extra, with the "title" extra as the title when one is given.
 */
public class WebViewActivity extends BaseActivity {
	public static final String EXTRA_URL = "url";
	public static final String EXTRA_TITLE = "title";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);

		String title = getIntent().getStringExtra(EXTRA_TITLE);
		if (title != null) {
			setTitle(title);
		}

		WebView web = (WebView)findViewById(R.id.webview);
		// Links stay in this view instead of opening a browser.
		web.setWebViewClient(new WebViewClient());
		web.loadUrl(getIntent().getStringExtra(EXTRA_URL));
	}
}
