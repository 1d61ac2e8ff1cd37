/*
 * Font picker screen. A gallery lists preview images, loaded from assets, for the fonts the
 * adapter lets through, and the font named in the intent extra is preselected. Each selection
 * copies the item's image into the large preview and updates mSelectFont. The purchase button uses
 * LimitChecker to buy the paid-version product or the chosen font, and closes the screen either
 * through the purchase listener or at once when the font is already bought. The cancel button
 * simply finishes.
 */
package com.zalnerex.graffitimaker;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

////////////////////////////////////////////////////////////////////////////////
// フォント選択アクティビティ
////////////////////////////////////////////////////////////////////////////////
public class FontSelectActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	/**
	 * Intent extra key holding the name of the font to preselect.
	 */
	public static final String EXTRA_FONT = "font";

	private FontImageAdapter mAdapter;
	/**
	 * Starts from the extra, then follows each gallery selection. The purchase checks use it.
	 */
	private String mSelectFont;

	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.fontselect);

		findViewById(R.id.fontselect_btn_purchase).setOnClickListener(this);
		findViewById(R.id.fontselect_btn_cancel).setOnClickListener(this);

		// フォントリスト画像のギャラリーを設定
		mAdapter = new FontImageAdapter(getResources().obtainTypedArray(R.array.font_list));
		Gallery gallery = (Gallery)findViewById(R.id.fontselect_gallery_font);
		gallery.setAdapter(mAdapter);
		gallery.setOnItemSelectedListener(this);

		mSelectFont = getIntent().getStringExtra(EXTRA_FONT);

		// -1 when the extra is missing or the font was filtered out. The gallery then keeps its
		// default position.
		int selection = mAdapter.getFontIndex(mSelectFont);
		if (selection >= 0) {
			gallery.setSelection(selection);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		// Only the purchase button runs this block. The cancel button falls through to finish.
		if (view.getId() == R.id.fontselect_btn_purchase) {
			Billing.OnPurchaseResultListener listener = new Billing.OnPurchaseResultListener() {
				@Override
				public void onSuccess(@NonNull List<String> products) {
					// The screen closes only after a purchase succeeds. On error it stays open.
					finish();
				}
				@Override
				public void onError() {
				}
			};
			log("fontselect_btn_purchase button");
			// A paid-version font requests the "advanced_functions" product. Returning keeps the
			// screen open until the listener finishes it.
			if (LimitChecker.isPayedVersionFont(this, mSelectFont)) {
				LimitChecker.requestPurchase(this, "advanced_functions", null, listener);
				return;
			} else if (!LimitChecker.checkFontPurchased(this, mSelectFont, REQUEST_CODE_PURCHASE, null, listener)) {
				return;
			} else {
				// 購入判定でtrueの場合は既に購入している
				// なので選択して戻る
			}
		}
		finish();
	}

	/**
	 * @see android.widget.AdapterView.OnItemSelectedListener#onItemSelected(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The gallery can report a selection before the item view exists, so such calls are
		// ignored.
		if (view == null) return;

		ImageView imageView = (ImageView)view.findViewById(R.id.font_item_imageview);

		ImageView image = (ImageView)findViewById(R.id.fontselect_image);
		// Shows the selected item's already-decoded image in the large preview instead of loading
		// the asset again.
		image.setImageDrawable(imageView.getDrawable());

		mSelectFont = mAdapter.getFont(position);
	}

	/**
	 * @see android.widget.AdapterView.OnItemSelectedListener#onNothingSelected(android.widget.AdapterView)
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * フォントアダプタクラス
	 */
	public class FontImageAdapter extends BaseAdapter {
		private ArrayList<String> mFontList = new ArrayList<String>();

		public FontImageAdapter(TypedArray array) {
			// A paid-version font is kept only while the app is not the paid version. Any other
			// font is kept only while it is not purchased.
			for (int j = 0; j < array.length(); j++) {
				String font = array.getString(j);
				if (LimitChecker.isPayedVersionFont(FontSelectActivity.this, font)) {
					if (!LimitChecker.isPayedVersion(FontSelectActivity.this)) {
						mFontList.add(font);
					}
				} else if (!LimitChecker.isFontPurchased(FontSelectActivity.this, font)) {
					mFontList.add(font);
				}
			}
			// The TypedArray is released once every name has been read.
			array.recycle();
		}

		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				// Inflated only when there is no recycled view to reuse.
				view = getLayoutInflater().inflate(R.layout.font_item, parent, false);
			}

			ImageView imageView = (ImageView)view.findViewById(R.id.font_item_imageview);

			InputStream inputStream = null;
			try {
				// Loads the asset named "<font>.png" for this position.
				inputStream = getResources().getAssets().open(getItem(position));
				Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
				imageView.setImageBitmap(bitmap);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception e) {
					}
				}
			}

			return view;
		}

		public int getCount() {
			return this.mFontList.size();
		}

		public String getItem(int position) {
			// For example, a font named "abc" maps to the asset "abc.png".
			return String.format("%s.png", getFont(position));
		}

		public String getLock(int position) {
			return String.format("%s/lock.png", getFont(position));
		}

		public String getFont(int position) {
			return this.mFontList.get(position);
		}

		public int getFontIndex(String name) {
			// A null name never matches. Otherwise this is a linear search for the first equal
			// name.
			if (name == null) return -1;
			for (int i = 0; i < getCount(); i++) {
				if (name.equals(getFont(i)) == true) {
					return i;
				}
			}
			return -1;
		}

		public long getItemId(int position) {
			// The position doubles as the item id.
			return position;
		}
	}

	private boolean isFontLock(String font) {
		return LimitChecker.isPurchaseFont(this, font) && !LimitChecker.isPayedVersion(this);
	}

}
