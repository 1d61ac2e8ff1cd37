/*
 * Saves the current layout into a LatterData record, then offers follow-up actions: go to the top
 * screen, open wall mode, export an image to the device gallery, or share to SNS. show() asks
 * whether to save as new or overwrite; when there is no existing record it saves as new straight
 * away. show() stores mLayout, mEditData and mListener, and the dialog callbacks read them later.
 * Gallery export takes a size from SizeChoiceDialog, renders the layout to a bitmap and writes a
 * timestamped PNG on a background thread. That write goes through MediaStore on Android Q and
 * later, or straight to a file before Q. Results are posted back through mHandler.
 */
package com.zalnerex.graffitimaker;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class SaveDialog {

	/**
	 * Layout set by show() and read later by the completion menu for the wall, gallery and SNS
	 * actions.
	 */
	private LatterLayout mLayout;

	/**
	 * Record that showSaveCompleteDialog persists: a fresh LatterData for a new save, or the
	 * object passed to show() for an overwrite.
	 */
	private LatterData mEditData;

	private BaseActivity mActivity;

	private OnSaveCompleteListener mListener;

	/**
	 * Created in the constructor, so it posts to the looper of the thread that built this object;
	 * the background save thread and the scanner callback use it to get back there for toasts and
	 * dialog dismissal.
	 */
	private Handler mHandler;

	/**
	 * Used only by the pre-Q path, where the success toast waits until the media scanner has
	 * indexed the file.
	 */
	private MediaScannerConnection.OnScanCompletedListener mScanCompletedListener =
			new MediaScannerConnection.OnScanCompletedListener() {
		@Override
		public void onScanCompleted(String path, Uri uri) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mActivity, R.string.save_to_gallery_success, Toast.LENGTH_SHORT).show();
				}
			});
		}
	};

	public interface OnSaveCompleteListener {
		public void onComplete(LatterData editData);
	}

	public SaveDialog(BaseActivity activity) {
		mActivity = activity;
		mHandler = new Handler();
	}

	/**
	 * 保存ダイアログの表示
	 */
	public void show(LatterData editData, LatterLayout layout, OnSaveCompleteListener listener) {
		// Fields are stored first because the dialog callbacks read them after show() returns.
		mListener = listener;
		mLayout = layout;
		mEditData = editData;
		// With no existing record there is nothing to overwrite, so the save proceeds as new.
		if (mEditData == null) {
			mEditData = new LatterData();
			showSaveCompleteDialog();
		} else {
			// 新規保存か、上書き保存か選択させる
			showSaveSelectDialog();
		}
	}

	/**
	 * 新規・上書きの選択ダイアログ表示
	 */
	private void showSaveSelectDialog() {
		AlertDialog.Builder dlg = new AlertDialog.Builder(mActivity);
		dlg.setTitle(R.string.save);
		dlg.setItems(
				new String[] {
						mActivity.getString(R.string.save_new),
						mActivity.getString(R.string.save_overwrite)},
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// Index 0 is save_new: a new record object replaces the one passed to
							// show(), while index 1 keeps that object for setLatterData.
							case 0:
								mEditData = new LatterData();
								showSaveCompleteDialog();
								break;
							case 1:
								showSaveCompleteDialog();
								break;
							default:
								break;
						}
					}
				}
		);
		dlg.show();
	}

	/**
	 * 保存完了ダイアログ表示
	 */
	private void showSaveCompleteDialog() {
		// The layout is attached before persisting and before notifying the listener, so both see
		// the current drawing; this runs as soon as the menu opens, before any menu choice.
		mEditData.setLayout(mLayout);
		LatterData.setLatterData(mActivity, mEditData);
		if (mListener != null) {
			mListener.onComplete(mEditData);
		}

		String[] items = new String[] {
				mActivity.getString(R.string.return_top),
				mActivity.getString(R.string.write_wall),
				mActivity.getString(R.string.save_to_gallery),
				mActivity.getString(R.string.post_to_sns),
		};
		AlertDialog.Builder dlg = new AlertDialog.Builder(mActivity);
		dlg.setTitle(R.string.save_success);
		dlg.setItems(
				items,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0:
								Intent top = new Intent(mActivity, TopActivity.class);
								// CLEAR_TOP finishes the activities above TopActivity when it is
								// already in the back stack.
								top.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								mActivity.startActivity(top);
								break;
							case 1:
								// The app object carries wall mode and the record to WallActivity,
								// so both are set before startActivity.
								mActivity.getApp().presetWallMode();
								mActivity.getApp().setEditableData(mEditData);
								Intent intent = new Intent(mActivity, WallActivity.class);
								mActivity.startActivity(intent);
								break;
							case 2 : {
								saveGraffitiToGallery(mLayout);
								break;
							}
							case 3:
								new SnsChoiceDialog(mActivity).show(mLayout);
								break;
							default:
								break;
						}
					}
				}
		);
		dlg.show();
	}

	public void saveGraffitiToGallery(LatterLayout layout) {
		saveGraffitiToGallery(layout, null);
	}

	/**
	 * Wall images skip the size dialog and are saved at the drawable bitmap's own size.
	 */
	public void saveWallToGallery(BitmapDrawable bitmapDrawable) {
		saveToGallery(bitmapDrawable.getBitmap(), null);
	}

	public void saveGraffitiToGallery(final LatterLayout layout, final OnGarallyCompleteListener listener) {
		// Rendering runs in the size callback on the dialog's thread; only compression and writing
		// move to the background thread in saveToGallery.
		new SizeChoiceDialog(mActivity).show(layout, new SizeChoiceDialog.OnSizeChoiceListener() {
			@Override
			public void onChoice(int width, int height) {
				// ギャラリーに保存
				mActivity.getApp().showWaitDialog(mActivity);
				Bitmap bitmap = layout.getBitmap(width, height);
				saveToGallery(bitmap, listener);
			}
		});
	}

	/**
	 * ギャラリーに保存する Android Q 以降用
	 * @param bitmap 保存するビットマップ
	 * @param listener 完了時に呼ばれるリスナー
	 * @param fileName 保存するファイル名
	 */
	private void saveToGalleryQ(final Bitmap bitmap, final OnGarallyCompleteListener listener, String fileName) throws Exception {
		ContentValues values = new ContentValues();
		ContentResolver resolver = mActivity.getContentResolver();
		values.put(MediaStore.Images.ImageColumns.TITLE, fileName);
		values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, fileName);
		values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		// The image is placed under Pictures/GraffitiMaker/ through MediaStore, without a direct
		// file path.
		values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/GraffitiMaker/");

		Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		// The pending flag is cleared by the update that follows the PNG write.
		values.put(MediaStore.Images.Media.IS_PENDING, 1); // 他アプリから参照できないようにする

		Uri item = resolver.insert(collection, values); // 保存

		OutputStream os = null;
		try {
			os = resolver.openOutputStream(item);
			// The quality argument has no effect on PNG, which is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			values.clear();
			values.put(MediaStore.Images.Media.IS_PENDING, 0);
			resolver.update(item, values, null, null);
		} catch (Exception e) {
			// Rethrown once finally has closed the stream; saveToGallery catches it and shows the
			// error toast.
			throw e;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException ioException) {
					ioException.printStackTrace();
				}
			}
		}

		// This method runs on the background thread, so the listener, toast and dismissals are
		// posted to mHandler.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onComplete();
				}
				Toast.makeText(mActivity, R.string.save_to_gallery_success, Toast.LENGTH_SHORT).show();
				mActivity.getApp().dismissWaitDialog();
				mActivity.getApp().dismissUploadDialog();
			}
		});
	}
	/**
	 * ギャラリーに保存する Android Q 未満用
	 */
	private void saveToGalleryOld(Bitmap bitmap, final OnGarallyCompleteListener listener, String fileName) throws Exception {
		// ギャラリーに保存
		String filePath = Environment.getExternalStorageDirectory().getAbsolutePath();
		// Target is the external storage root plus /GraffitiMaker/ plus the timestamp name.
		final String entireFilePath = filePath + "/GraffitiMaker/" + fileName;
		File file = new File(entireFilePath);
		// Only the GraffitiMaker directory itself is created; its parent is the storage root.
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdir();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			throw e;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ioException) {
					ioException.printStackTrace();
				}
			}
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onComplete();
				}
				// Scanning makes the file visible to gallery apps; the success toast comes from
				// mScanCompletedListener when the scan ends, after the listener has already run.
				MediaScannerConnection.scanFile(mActivity, new String[] { file.getAbsolutePath() }, null, mScanCompletedListener);
				mActivity.getApp().dismissWaitDialog();
				mActivity.getApp().dismissUploadDialog();
			}
		});
	}

	public void saveToGallery(final Bitmap bitmap, final OnGarallyCompleteListener listener) {

		// 非同期で保存処理
		Thread th = new Thread() {
			public void run() {

				// The pattern gives a 14-digit name, 18 characters with .png; the fixed time zone
				// makes the name independent of the device's zone setting.
				SimpleDateFormat sdf = new SimpleDateFormat( "yyyyMMddHHmmss" );
				sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
				String filename = sdf.format(System.currentTimeMillis());
				final String entireFileName = filename + ".png";

				try {
					// Q and later store through MediaStore; older versions write the file directly
					// and then scan it.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						saveToGalleryQ(bitmap, listener, entireFileName);
					} else {
						saveToGalleryOld(bitmap, listener, entireFileName);
					}
				} catch (Exception e) {
					// Failure in either branch ends here, so neither the listener nor the success
					// toast runs.
					e.printStackTrace();
					// お知らせ
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mActivity.getApp().dismissWaitDialog();
							Toast.makeText(mActivity, R.string.save_err, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		};
		th.start();
	}

	public interface OnGarallyCompleteListener {
		public void onComplete();
	}
}
