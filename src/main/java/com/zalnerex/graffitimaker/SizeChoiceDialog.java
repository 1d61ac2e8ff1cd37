/*
 * Asks the user for the saved image size as a percentage of the layout's size and reports the
 * chosen width and height to a listener. When LimitChecker reports that no size choice is needed,
 * the full size is reported at once without a dialog. mChoiceSize holds the radio selection
 * between taps and OK.
 */
package com.zalnerex.graffitimaker;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

class SizeChoiceDialog {

	private Context mContext;

	/** 選択中のサイズ */
	private Size mChoiceSize;

	public interface OnSizeChoiceListener {
		public void onChoice(int width, int height);
	}

	/**
	 * Scaling uses integer division and truncates: 1080 x 1920 at 90% gives 972 x 1728, and a
	 * width of 1001 at 70% gives 700.
	 */
	private class Size {
		final int width;
		final int height;
		final int percent;

		public Size (int width, int height, int percent) {
			this.width = width * percent / 100;
			this.height = height * percent / 100;
			this.percent = percent;
		}

		@Override
		public String toString() {
			return String.format("%d x %d (%d%%)", width, height, percent);
		}
	}

	public SizeChoiceDialog(Context context) {
		mContext = context;
	}

	public void show(LatterLayout layout, final OnSizeChoiceListener listener) {
		// The layout's own size is both the 100% entry and the result when no choice is required.
		final int baseWidth = layout.getLayoutWidth();
		final int baseHeight = layout.getLayoutHeight();
		// サイズ制限を確認
		if (!LimitChecker.checkSelectSaveSize(mContext)) {
			// 確認の必要がないので即返す
			listener.onChoice(baseWidth, baseHeight);
			return;
		}
		// ちょっと待ってダイアログ消す
		GraffitiApplication app = (GraffitiApplication) mContext.getApplicationContext();
		// SaveDialog shows the wait dialog again once a size has been chosen.
		app.dismissWaitDialog();

		// サイズ選択ダイアログを表示する
		final Size[] size = new Size[] {
				new Size(baseWidth, baseHeight, 100),
				new Size(baseWidth, baseHeight, 90),
				new Size(baseWidth, baseHeight, 80),
				new Size(baseWidth, baseHeight, 70),
		};
		String[] list = new String[size.length];
		for (int i = 0; i < size.length; i++) {
			list[i] = size[i].toString();
		}
		// This matches the initially checked index 0, so pressing OK without a tap gives the full
		// size.
		mChoiceSize = size[0];
		new AlertDialog.Builder(mContext)
				.setTitle(R.string.dialog_title_choice_image_size)
				.setSingleChoiceItems(list, 0, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mChoiceSize = size[which];
					}
				})
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						if (listener != null) {
							listener.onChoice(mChoiceSize.width, mChoiceSize.height);
						}
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();

	}
}
