package com.zalnerex.graffitimaker;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.facebook.Profile;

/**
 * Facebook login state for the settings screen, and sharing of an image to the Facebook app.
 */
public class FacebookWrapper {
	private static final String FACEBOOK_PACKAGE = "com.facebook.katana";

	public FacebookWrapper(Activity activity) {
	}

	public boolean isActiveSession() {
		return Profile.getCurrentProfile() != null;
	}

	/**
	 * Photos are shared through the Facebook app, so this is true when it is installed.
	 */
	public static boolean canSharePhoto() {
		try {
			GraffitiApplication.getInstance().getPackageManager().getPackageInfo(FACEBOOK_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void sharePhoto(BaseActivity activity, Bitmap bitmap) {
		Intent intent = TwitterWrapper.createShareIntent(activity, bitmap);
		if (intent != null) {
			intent.setPackage(FACEBOOK_PACKAGE);
			activity.startActivity(intent);
		}
	}

	/**
	 * Says that the Facebook app is needed; OK opens its store page.
	 */
	public static void alertInstall(final BaseActivity activity) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.facebook)
				.setMessage(R.string.facebook_install)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + FACEBOOK_PACKAGE)));
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}
}
