package com.zalnerex.graffitimaker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

/**
 * Writes the saved graffiti that SaveDialog hands on onto the shared wall. The graffiti and the
 * wall both move by drag; "write" uploads the graffiti at its place and shows the wall that comes
 * back.
 */
public class WallActivity extends BaseActivity implements View.OnClickListener {

	private WallLayout mWallLayout;
	private WallManager mWallManager;
	/** The saved item, laid out off screen as ListActivity does. */
	private LatterLayout mLatterLayout;
	private boolean mWallRequested = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wall);

		mWallLayout = (WallLayout)findViewById(R.id.wall_layout);
		mWallManager = new WallManager(this);
		findViewById(R.id.write_wall).setOnClickListener(this);
		findViewById(R.id.save_to_gallery).setOnClickListener(this);

		mLatterLayout = new LatterLayout(this);
		mLatterLayout.setJSON(getApp().getEditableData().json, true);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// The graffiti is centred in the wall view, so this waits until the view is laid out.
		if (mWallRequested) {
			return;
		}
		mWallRequested = true;

		// Letters only, on a transparent ground
		mWallLayout.setGraffiti(new BitmapDrawable(getResources(), mLatterLayout.getUploadBitmap()));

		getApp().showGetNewestWallDialog(this);
		mWallManager.downloadWall(new WallManager.DownloadWallListener() {
			@Override
			public void downloadWallCompletion(BitmapDrawable wall) {
				mWallManager.saveWallToApp(WallActivity.this, wall);
				mWallLayout.setWall(wall);
				getApp().dismissGetNewestWallDialog();
			}

			@Override
			public void downloadWallFialure() {
				// Without the site, the wall last seen is used when there is one.
				BitmapDrawable wall = mWallManager.loadWallFromApp(WallActivity.this);
				if (wall != null) {
					mWallLayout.setWall(wall);
				} else {
					findViewById(R.id.write_wall).setEnabled(false);
					findViewById(R.id.save_to_gallery).setEnabled(false);
					Toast.makeText(WallActivity.this, R.string.err_connection, Toast.LENGTH_SHORT).show();
				}
				getApp().dismissGetNewestWallDialog();
			}
		});
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.write_wall:
				getApp().showUploadDialog(this);
				mWallManager.uploadGraffiti(mWallLayout.getGraffitiBitmap(),
						mWallLayout.getGraffitiPosXWithWall(), mWallLayout.getGraffitiPosYWithWall(),
						mLatterLayout.getFont(), new WallManager.UploadGraffitiListener() {
					@Override
					public void uploadGraffitiCompletion(byte[] result) {
						// The answer is the new wall, which now holds the graffiti.
						Bitmap bitmap = BitmapFactory.decodeByteArray(result, 0, result.length);
						if (bitmap == null) {
							uploadGraffitiFialure();
							return;
						}
						BitmapDrawable wall = new BitmapDrawable(getResources(), bitmap);
						mWallManager.saveWallToApp(WallActivity.this, wall);
						mWallLayout.setWall(wall);
						mWallLayout.clearGraffiti();
						// Written once; there is no graffiti left to write.
						v.setEnabled(false);
						getApp().dismissUploadDialog();
					}

					@Override
					public void uploadGraffitiFialure() {
						getApp().dismissUploadDialog();
						Toast.makeText(WallActivity.this, R.string.err_connection, Toast.LENGTH_SHORT).show();
					}
				});
				break;

			case R.id.save_to_gallery:
				new SaveDialog(this).saveWallToGallery(
						new BitmapDrawable(getResources(), mWallLayout.createCompositeImage()));
				break;
		}
	}
}
