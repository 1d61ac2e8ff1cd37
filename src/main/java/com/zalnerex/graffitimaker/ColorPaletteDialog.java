/*
 * A borderless color picker dialog. It shows one row of square color swatches that share the
 * screen width and is placed relative to an anchor view near the top of the screen. A touch
 * outside the dialog dismisses it. A tap on a swatch sends that swatch's color to the listener and
 * dismisses the dialog.
 */
package com.zalnerex.graffitimaker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

////////////////////////////////////////////////////////////////////////////////
// 色選択ダイアログ
////////////////////////////////////////////////////////////////////////////////
class ColorPaletteDialog extends Dialog implements android.view.View.OnClickListener {
	/**
	 * Pixel gap around each swatch.
	 */
	private static final int PALETTE_VIEW_MARGIN = 1;
	/**
	 * Pixels kept free on each side of the screen when sizing the row.
	 */
	private static final int DIALOG_MARGIN = 50;
	private static final float DIALOG_ALPHA = 0.97f;
	private LinearLayout mLayoutParent;
	private OnColorSelectListener mListener;

	public ColorPaletteDialog(Context context, View anchor, int[] items, int select) {
		super(context, R.style.Theme_NoTitleDialog);
		
		// Passing 0 for FLAG_DIM_BEHIND clears that flag, so the screen behind is not dimmed.
		this.getWindow().setFlags(0,WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		this.getWindow().setTitle(null);
		mLayoutParent = new LinearLayout(context);
		mLayoutParent.setOrientation(LinearLayout.HORIZONTAL);
		mLayoutParent.setBackgroundColor(Color.BLACK);
		WindowManager windowManager = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE));
		// For example, on a 1080-pixel-wide display the row gets 980 pixels. With 7 colors each
		// cell is 140 wide and each swatch 138 square. Any remainder from the integer division is
		// left unused.
		int dialogWidth = windowManager.getDefaultDisplay().getWidth() - (DIALOG_MARGIN * 2);
		for (int i = 0; i < items.length; i++) {
			// A swatch is highlighted when its color equals select. If colors repeat, every equal
			// swatch is highlighted.
			this.addColor(items[i], dialogWidth / items.length, items[i] == select);
		}
		this.setContentView(mLayoutParent);

		Rect anchorRect = new Rect();
		anchor.getGlobalVisibleRect(anchorRect);

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		lp.alpha = DIALOG_ALPHA;
		// With TOP gravity, y is the offset from the top. For example, an anchor whose top is 400
		// and height is 100 puts the dialog at y 300, one anchor height above it.
		lp.y = anchorRect.top - anchor.getHeight();
		this.getWindow().setAttributes(lp);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		Rect dialogRect = new Rect();
		getWindow().getDecorView().getHitRect(dialogRect);

		// Any touch outside the decor view's hit rectangle dismisses the dialog. The event is
		// still passed on to the normal dispatch.
		if (!dialogRect.contains((int)ev.getX(),(int)ev.getY())) {
			dismiss();
		}
		return super.dispatchTouchEvent(ev);
	}

	// カラーレイアウトパレット部分を生成する
	private void addColor(int color, int viewWidth, boolean select) {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.create_color_palette, null);
		ImageView imageView = (ImageView)view.findViewById(R.id.create_color_palette_item);
		imageView.setBackgroundColor(color);
		// The tag carries the color, which onClick reads back.
		imageView.setTag(color);
		imageView.setOnClickListener(this);
		imageView.setImageResource(R.drawable.setting_btn_light);
		{
			// Only the first swatch gets a left margin. Every swatch gets a right margin, so
			// neighbours are separated by one margin width.
			int leftMargin = (mLayoutParent.getChildCount() == 0) ? PALETTE_VIEW_MARGIN : 0;
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(viewWidth - (PALETTE_VIEW_MARGIN * 2), viewWidth - (PALETTE_VIEW_MARGIN * 2));
			param.setMargins(leftMargin, PALETTE_VIEW_MARGIN, PALETTE_VIEW_MARGIN, PALETTE_VIEW_MARGIN);
			mLayoutParent.addView(view, param);
		}
		if (select) {
			// The highlight is set on the inflated root, behind the image view.
			view.setBackgroundResource(R.drawable.color_focus_bg);
		}
	}

	public interface OnColorSelectListener {
		void onColorSelect(int color);
	}

	public void setOnColorSelectListener(OnColorSelectListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View view) {
		if (mListener != null) {
			// Unboxes the Integer color that addColor stored as the tag.
			mListener.onColorSelect((Integer)view.getTag());
		}
		// Dismisses even when no listener is set.
		this.dismiss();
	}
}
