/*
 * Shows a layout described by the JSON string in the EXTRA_LAYOUT_DATA intent extra, read-only and
 * without centring.
 */
package com.zalnerex.graffitimaker;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class PreviewActivity extends BaseActivity{
	public static final String EXTRA_LAYOUT_DATA = "layoutdata";

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview);

		// Layout Data設定
		final String strLayout = getIntent().getStringExtra(EXTRA_LAYOUT_DATA);
        LatterLayout layout = (LatterLayout)findViewById(R.id.preview_latterlayout);
        layout.setAdjustCenter(false);
        layout.setEditable(false);
        // Invalid JSON is only logged, so the screen still opens with setJSON never called.
        try {
            layout.setJSON(new JSONObject(strLayout));
        } catch (final JSONException e) {
            e.printStackTrace();
        }
	}
}
