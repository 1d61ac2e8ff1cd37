/*
 * Shows one randomly chosen news image with a close button; tapping the image opens the URL at the
 * same index of a parallel array. The chosen index is saved in preferences for two reasons: the
 * next fresh pick must differ from it, and a recreated activity shows the same image.
 */
package com.zalnerex.graffitimaker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.preference.PreferenceManager;

import java.util.Random;

public class TopNewsActivity extends BaseActivity implements View.OnClickListener
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.top_news);
		((ImageButton)findViewById(R.id.news_btn_close)).setOnClickListener(this);

		ImageButton btn = (ImageButton)findViewById(R.id.news_btn_image);
		btn.setOnClickListener(this);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// -1 when nothing was saved yet; no index equals it, so the first pick is unrestricted.
		int nLastIndex = prefs.getInt(PREF_KEY_NEWS_RANDOM_IMAGE, -1);

		TypedArray images = getResources().obtainTypedArray(R.array.news_image);
		// 初回
		if(savedInstanceState == null)
		{
			// 同じIndexでなく
			Random rand = new Random();
			// Redraws until the index differs from the last one, so with 3 images and a last index
			// of 1, only 0 or 2 is kept.
			do
			{
				mNewsImage = rand.nextInt(images.length());
			} while(mNewsImage == nLastIndex);

			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt(PREF_KEY_NEWS_RANDOM_IMAGE, mNewsImage);
			edit.commit();
		}
		else
		{
			mNewsImage = nLastIndex;
		}

		btn.setBackground(images.getDrawable(mNewsImage));
	}

	public void onClick(View v)
	{
		Intent intent = null;

		switch(v.getId())
		{
		case R.id.news_btn_image:
			{
				TypedArray urls = getResources().obtainTypedArray(R.array.news_url);
				// The URL is used only if the url array reaches this index; otherwise the tap does
				// nothing.
				if(urls.length() > mNewsImage)
				{
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urls.getString(mNewsImage)));
				}
			}
			break;

		case R.id.news_btn_close:
			finish();
			break;
		}

		if(intent != null)
		{
			startActivity(intent);
		}
	}

	private int mNewsImage;

	private static final String PREF_KEY_NEWS_RANDOM_IMAGE = "PrefNewsRandomImageKey";
}
