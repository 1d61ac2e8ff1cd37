package com.zalnerex.graffitimaker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Toast;

import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Twitter login state for the settings screen, and sharing of an image.
 */
public class TwitterWrapper {
	/** GraffitiFileProvider serves the files directory under this authority. */
	static final String PROVIDER_URI = "content://com.zalnerex.graffitimaker.provider/";

	public TwitterWrapper(Activity activity) {
		Twitter.initialize(activity);
	}

	private TwitterSession getSession() {
		return TwitterCore.getInstance().getSessionManager().getActiveSession();
	}

	public boolean isActiveSession() {
		return getSession() != null;
	}

	/**
	 * @return the logged-in user's name, or null when nobody is logged in
	 */
	public String getName() {
		TwitterSession session = getSession();
		return (session == null) ? null : session.getUserName();
	}

	public void logout() {
		TwitterCore.getInstance().getSessionManager().clearActiveSession();
	}

	/**
	 * Offers the image to the apps that take one through a chooser.
	 */
	public static void share(BaseActivity activity, Bitmap bitmap) {
		Intent intent = createShareIntent(activity, bitmap);
		if (intent != null) {
			activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.post_to_sns)));
		}
	}

	/**
	 * Writes the image as PNG to WallManager.POST_CACHE in the files directory and returns an
	 * ACTION_SEND intent whose stream is that file through GraffitiFileProvider, or null after the
	 * save_err toast when it cannot be written.
	 */
	static Intent createShareIntent(Context context, Bitmap bitmap) {
		File file = new File(context.getFilesDir(), WallManager.POST_CACHE);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(context, R.string.save_err, Toast.LENGTH_SHORT).show();
			return null;
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/png");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(PROVIDER_URI + WallManager.POST_CACHE));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return intent;
	}
}
