/*
 * Shows the text passed in EXTRA_INPUTTEXT as a single LatterLayout page with a randomly chosen
 * colour pattern, along with a font gallery and a banner ad. The pager adapter is built on the
 * first window focus change, and every colour or font action reaches the page through
 * mAdapter.getCurrentLayout. In MODE_NORMAL the detail button opens CreateActivity with the
 * layout's JSON. In MODE_RESULT the activity restores the layout from EXTRA_JSON and returns the
 * edited JSON to its caller as the result. Before another screen opens, the layout's JSON is
 * saved, and onStart restores it.
 */
package com.zalnerex.graffitimaker;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RandomActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	public static final String EXTRA_INPUTTEXT = "inputtext";
	public static final String EXTRA_JSON = "json";
	public static final int MODE_NORMAL = 1;
	public static final int MODE_RESULT = 2;
	public static final String EXTRA_MODE = "mode";

	private String mInputText;
	private int mMode = MODE_NORMAL;
	private RandomPagerAdapter mAdapter;
	/**
	 * Layout JSON saved when onClick starts another activity; onStart applies it once and clears
	 * it.
	 */
	private JSONObject mJsonBackup;
	private String mSelectFont;
	private FontImageAdapter mFontImageAdapter;

	private ConsentInformation consentInformation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		consentInformation = UserMessagingPlatform.getConsentInformation(this);

		setContentView(R.layout.random);

		mInputText = getIntent().getStringExtra(EXTRA_INPUTTEXT);
		if (mInputText == null) {
			mInputText = "";
		}
		mMode = getIntent().getIntExtra(EXTRA_MODE, MODE_NORMAL);

		findViewById(R.id.random_btn_color_change).setOnClickListener(this);
		findViewById(R.id.random_btn_save).setOnClickListener(this);
		findViewById(R.id.random_btn_detail).setOnClickListener(this);

		// The adapter keeps this TypedArray for its whole life and reads font names from it on
		// every call.
		mFontImageAdapter = new FontImageAdapter(getResources().obtainTypedArray(R.array.font_list));
		{
			Gallery gallery = findViewById(R.id.random_gallery_font);
			gallery.setAdapter(mFontImageAdapter);
			gallery.setOnItemClickListener(this);
		}

		MobileAds.initialize(getApplicationContext());

		// Ads load only when the consent status allows them. The ad area is hidden in any case
		// when LimitChecker.isLatterCountExpand is true.
		if (consentInformation.canRequestAds()) {
			// バナー広告の読み込みを実行
			AdView adView = findViewById(R.id.ad);
			adView.loadAd(new AdRequest.Builder().build());
		}

		if (LimitChecker.isLatterCountExpand(this)) {
			findViewById(R.id.ad_parent).setVisibility(View.GONE);
		} else {
			findViewById(R.id.ad_parent).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Set only after onClick has opened another activity and removed the layout's views;
		// applying the JSON again rebuilds them.
		if (mJsonBackup != null) {
			LatterLayout current = mAdapter.getCurrentLayout();
			current.setJSON(mJsonBackup);
			mJsonBackup = null;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// Asks for confirmation first; only OK runs the default back handling, which finishes the
		// activity.
		new AlertDialog.Builder(this).setTitle(R.string.check_title).setMessage(R.string.check_back).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				RandomActivity.super.onBackPressed();
			}
		}).setNegativeButton(R.string.cancel, null).show();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Builds the pager only on the first call, and later focus changes do nothing. mAdapter is
		// assigned before setAdapter because instantiateItem calls changeColorPattern, which
		// reaches the layout through mAdapter.
		if (mAdapter == null) {
			ViewPager pager = findViewById(R.id.random_pager);
			mAdapter = new RandomPagerAdapter();
			pager.setAdapter(mAdapter);

			if (mMode == MODE_RESULT) {
				LatterLayout current = mAdapter.getCurrentLayout();
				current.setAdjustCenter(false);
				try {
					JSONObject json = new JSONObject(getIntent().getStringExtra(EXTRA_JSON));
					current.setJSON(json);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Selects the saved font in the gallery. getFontIndex gives -1 for a null or
				// unknown font, which leaves the selection alone.
				String latterFont = current.getFont();
				int fontIndex = mFontImageAdapter.getFontIndex(latterFont);
				if (0 <= fontIndex) {
					((Gallery) findViewById(R.id.random_gallery_font)).setSelection(fontIndex);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		LatterLayout current = mAdapter.getCurrentLayout();
		Intent i = null;

		switch (v.getId()) {
			case R.id.random_btn_color_change:
				actionEvent("Random", "Change");
				changeColorPattern();
				break;
			case R.id.random_btn_detail:
				if (mMode == MODE_NORMAL) {
					i = new Intent(this, CreateActivity.class);
					i.putExtra(EXTRA_JSON, current.getJSON().toString());
				} else {
					i = new Intent();
					i.putExtra(EXTRA_JSON, current.getJSON().toString());
					setResult(RESULT_OK, i);
					current.removeAllViews();
					finish();
					return;
				}
				break;
		}

		if (i != null) {
			startActivity(i);
			// Saved after startActivity and before the views are removed, so onStart can rebuild
			// the layout when the user returns.
			mJsonBackup = current.getJSON();
			current.removeAllViews();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String font = mFontImageAdapter.getFont(position);
		// A font is locked unless it is purchased. A font of the paid version is also locked while
		// the app is not the paid version. Locked fonts open FontSelectActivity instead of being
		// applied.
		boolean isLocked = !LimitChecker.isFontPurchased(this, font);
		if (LimitChecker.isPayedVersionFont(this, font)) {
			if (!LimitChecker.isPayedVersion(this)) {
				isLocked = true;
			}
		}
		if (isLocked) {
			Intent i = new Intent(this, FontSelectActivity.class);
			i.putExtra(FontSelectActivity.EXTRA_FONT, font);
			startActivity(i);
			return;
		}

		mSelectFont = font;
		LatterLayout current = mAdapter.getCurrentLayout();
		current.changeFont(font);
		// In normal mode the layout is rebuilt with centering on for that one initLayout call,
		// then off again. In result mode the existing arrangement is kept and only the font
		// changes.
		if (mMode != MODE_RESULT) {
			current.setAdjustCenter(true);
			current.initLayout();
			current.setAdjustCenter(false);
		}
		current.updateLatters();
	}

	/**
	 * Each entry of random_palette_pattern is a JSON array string with one entry per colour slot.
	 * An entry is a number, or an array of up to two numbers, each a 1-based index into a palette
	 * picked at random for each value from color_palette_random. For example, [3,[1,2]] sets both
	 * colours of slot 0 to index 2 of one random palette, and sets slot 1 to index 0 and index 1
	 * of two palettes picked separately.
	 */
	private void changeColorPattern() {
		Resources r = getResources();
		TypedArray patternArray = r.obtainTypedArray(R.array.random_palette_pattern);
		TypedArray paletteArray = r.obtainTypedArray(R.array.color_palette_random);
		Random rand = new Random();

		int pLen = paletteArray.length();
		TypedArray[] palettes = new TypedArray[pLen];
		for (int i = 0; i < palettes.length; i++) {
			// Entries of color_palette_random are array resource names, looked up by name in this
			// package.
			palettes[i] = r.obtainTypedArray(r.getIdentifier(paletteArray.getString(i), "array", getPackageName()));
		}

		LatterLayout current = mAdapter.getCurrentLayout();
		try {
			int ip = rand.nextInt(patternArray.length());
			JSONArray pattern = new JSONArray(patternArray.getString(ip));
			for (int icolor = 0; icolor < pattern.length(); icolor++) {
				Object o = pattern.get(icolor);
				int[] cols = { -1, -1 };

				if (o instanceof JSONArray) {
					JSONArray arr = (JSONArray) o;
					int copyCount = Math.min(arr.length(), cols.length);
					for (int i = 0; i < copyCount; i++) {
						cols[i] = arr.getInt(i) - 1;
						// The 1-based index from the pattern is shifted to 0-based, then replaced
						// by that palette entry's colour, with -1 as the fallback when the entry
						// holds no value.
						cols[i] = palettes[rand.nextInt(pLen)].getColor(cols[i], -1);
					}
				} else {
					cols[0] = ((Integer) o).intValue() - 1;
					cols[0] = palettes[rand.nextInt(pLen)].getColor(cols[0], -1);
				}
				// A single number, or an array with one number, leaves the second colour at -1, so
				// both colours of the slot become the same.
				if (cols[1] == -1) {
					cols[1] = cols[0];
				}

				current.setLatterColor(cols[0], cols[1], icolor);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		patternArray.recycle();
		paletteArray.recycle();
		for (TypedArray palette : palettes) {
			palette.recycle();
		}
		current.updateLatters();
	}

	/**
	 * Pager with exactly one page. mLayouts[position] holds the LatterLayout of each live page so
	 * the activity can reach it, and it is null after the page is destroyed.
	 */
	private class RandomPagerAdapter extends PagerAdapter {
		private LatterLayout[] mLayouts;

		public RandomPagerAdapter() {
			mLayouts = new LatterLayout[1];
		}

		@Override
		public Object instantiateItem(View container, int position) {
			View layout = getLayoutInflater().inflate(R.layout.random_item, (ViewGroup) container, false);

			LatterLayout latter = layout.findViewById(R.id.random_latterlayout);
			latter.setLatter(mInputText);
			latter.setEditable(false);
			// Stored before changeColorPattern runs, because that method looks the layout up
			// through getCurrentLayout.
			mLayouts[position] = latter;
			changeColorPattern();

			((ViewPager) container).addView(layout, 0);
			return layout;
		}

		@Override
		public int getCount() {
			return mLayouts.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
			mLayouts[position] = null;
		}

		public LatterLayout getLayout(int index) {
			return mLayouts[index];
		}

		public LatterLayout getCurrentLayout() {
			// The page index comes from the pager; with only one page it is 0.
			int index = ((ViewPager) findViewById(R.id.random_pager)).getCurrentItem();
			return getLayout(index);
		}
	}

	/**
	 * Gallery adapter over the font_list names. Each item shows the asset image named
	 * "<font>.png".
	 */
	public class FontImageAdapter extends BaseAdapter {

		private TypedArray mTypedArray;
		private ArrayList<String> mFontList = new ArrayList<String>();

		public FontImageAdapter(TypedArray array) {
			mTypedArray = array;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.font_item, parent, false);
			}

			ImageView imageView = convertView.findViewById(R.id.font_item_imageview);

			InputStream in = null;

			// A missing or unreadable asset is caught and logged, which leaves whatever image the
			// reused view already had.
			try {
				in = getResources().getAssets().open(getItem(position));
				imageView.setImageBitmap(BitmapFactory.decodeStream(in));
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
					}
				}
			}

			return convertView;
		}

		private boolean isFontLock(String fontName) {
			return LimitChecker.isPurchaseFont(RandomActivity.this, fontName) && !LimitChecker.isPayedVersion(RandomActivity.this);
		}

		@Override
		public int getCount() {
			return mTypedArray.length();
		}

		@Override
		public String getItem(int position) {
			return String.format("%s.png", mTypedArray.getString(position));
		}

		public String getLock(int position) {
			return String.format("%s/lock.png", getFont(position));
		}

		public String getFont(int position) {
			return mTypedArray.getString(position);
		}

		/**
		 * Searches the list in order by name and returns -1 for null or for a font that is not in
		 * the list.
		 */
		public int getFontIndex(String font) {
			if (font == null) {
				return -1;
			}
			for (int i = 0; i < getCount(); i++) {
				if (font.equals(getFont(i))) {
					return i;
				}
			}

			return -1;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

	}
}
