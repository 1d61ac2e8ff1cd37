/*
 * Moves a wall image and user graffiti between the app and a remote server over HTTP, and caches
 * the wall in the app's private storage. downloadWall and uploadGraffiti each build an AsyncTask,
 * fill it on the calling thread and start it. The network work runs in doInBackground, and the
 * outcome reaches the given listener in onPostExecute, where a null result means failure. Both
 * paths read premium mode from the application singleton to choose the "premium" or "free" type
 * sent to the server. loadWallFromApp and saveWallToApp read and write the same cached file, whose
 * name comes from the application.
 */
package com.zalnerex.graffitimaker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class WallManager {
	public static final String POST_DIR = "cache";
	public static final String POST_CACHE = POST_DIR + "/" + "post.png";
	public static final String FREE_WALLIMAGE = "wall_free.png";
	public static final String PREMIUM_WALLIMAGE = "wall_premium.png";
	public static final String ALIAS_WALLIMAGE = "wall.png";

	/**
	 * Separates the multipart parts in makePostData and is named in the Content-Type header in
	 * uploadGraffiti, so the two uses must stay identical.
	 */
	private static final String BOUNDARY = "MyBoundaryString";
	/**
	 * Form field names, used as keys in the task's maps, so adding the same name twice keeps only
	 * the later value.
	 */
	private final static String UPLOAD_PARAM_X = "x";
	private final static String UPLOAD_PARAM_Y = "y";
	private final static String UPLOAD_PARAM_WIDTH = "width";
	private final static String UPLOAD_PARAM_HEIGHT = "height";
	private final static String UPLOAD_PARAM_GRAFFITI = "graffiti";
	private final static String UPLOAD_PARAM_FONT = "font";
	private final static String UPLOAD_PARAM_MODEL = "model";
	private final static String UPLOAD_PARAM_TYPE = "type";

	private static final String URL_BASE = "http://wallhost.example/base/";

	/**
	 * Supplies the display size for uploads and the application context and resources for
	 * downloads.
	 */
	private BaseActivity mActivity;

	public WallManager(BaseActivity activity) {
		mActivity = activity;
	}

	/**
	 * Decodes the cached wall file into a drawable and returns null only when the file cannot be
	 * opened. A file that is not a decodable image gives a drawable around a null bitmap instead.
	 */
	public BitmapDrawable loadWallFromApp(Context context) {
		InputStream inputStream = null;
		try {
			inputStream = context.openFileInput(GraffitiApplication.getInstance().getWallCacheImageName());
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
		BitmapDrawable wall = new BitmapDrawable(context.getResources(), bitmap);
		// The stream is closed only after decodeStream has consumed it.
		try {
			if (inputStream != null) {
				inputStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return wall;
	}

	/**
	 * Overwrites the cached wall file with the bitmap as PNG, where the quality value 100 has no
	 * effect because PNG is lossless. A null wall writes nothing and keeps the old file, and
	 * errors are only logged, so callers get no failure signal.
	 */
	public void saveWallToApp(Context context, BitmapDrawable wall) {
		if(wall == null) {
			return;
		}
		FileOutputStream outputStream = null;
		try {
            outputStream = context.openFileOutput(GraffitiApplication.getInstance().getWallCacheImageName(), Context.MODE_PRIVATE);
            wall.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, outputStream);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
                if(outputStream != null) {
                    outputStream.close();
                }
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Premium mode is read here on the calling thread and copied into the task, so changing the
	 * mode after this call does not change the running download.
	 */
	public void downloadWall(DownloadWallListener listener) {
		DownloadWallTask task = new DownloadWallTask();
		task.isPremium = GraffitiApplication.getInstance().isWallPremiumMode();
		task.setListener(listener);
		task.execute();
	}

	/**
	 * Collects the form fields on the calling thread, then sends them in the background. The
	 * graffiti bitmap is recycled before this returns, so the caller must not draw or reuse it
	 * afterwards.
	 */
	public void uploadGraffiti(Bitmap graffiti, int x, int y, String font, UploadGraffitiListener listener) {
		UploadGraffitiTask task = new UploadGraffitiTask();
		task.setListener(listener);
		task.addText(UPLOAD_PARAM_FONT, font);
		task.addText(UPLOAD_PARAM_MODEL, android.os.Build.MODEL);
        if(GraffitiApplication.getInstance().isWallPremiumMode()) {
            task.addText(UPLOAD_PARAM_TYPE, "premium");
        } else {
            task.addText(UPLOAD_PARAM_TYPE, "free");
        }
		// getSize gives the default display's usable size in pixels, sent with x and y.
		Display display = ((WindowManager)mActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;
		task.addNumber(UPLOAD_PARAM_X, x);
		task.addNumber(UPLOAD_PARAM_Y, y);
		task.addNumber(UPLOAD_PARAM_WIDTH, width);
		task.addNumber(UPLOAD_PARAM_HEIGHT, height);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try {
			// If compression throws, no image part is added and the upload still runs with only
			// the text and number fields.
			graffiti.compress(Bitmap.CompressFormat.PNG, 100, stream);
			stream.flush();
			task.addImage(UPLOAD_PARAM_GRAFFITI, stream.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The PNG bytes were already copied into the task, so the bitmap itself is no longer
		// needed.
		graffiti.recycle();
		task.execute();
	}

	/**
	 * The wall field is set in doInBackground and read in onPostExecute, which AsyncTask runs
	 * afterwards on the main thread.
	 */
	private class DownloadWallTask extends AsyncTask<Void, Void, Void> {
		private BitmapDrawable wall;
        private boolean isPremium;
		private DownloadWallListener mListener;

		public void setListener(DownloadWallListener listener) {
			mListener = listener;
		}

		@Override
		protected Void doInBackground(Void... params) {
			wall = downloadWallFromServer(mActivity.getApplicationContext());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// With no listener set, the result is dropped.
			if (mListener != null) {
				if (wall == null) {
					mListener.downloadWallFialure();
				} else {
					mListener.downloadWallCompletion(wall);
				}
			}
		}


		/**
		 * Posts the form body "type=premium" or "type=free" and decodes the response body as a
		 * bitmap. Any exception, including an error status that makes getInputStream throw, ends
		 * in a null return. The local wall shadows the task's field, and doInBackground assigns
		 * the returned value to that field.
		 */
		public BitmapDrawable downloadWallFromServer(Context context) {
			String targetUrlStr = URL_BASE + "api/GetWall/";
			HttpURLConnection connection = null;
			InputStream is = null;
			BitmapDrawable wall = null;
			try {
				URL targetUrl = new URL(targetUrlStr);
				connection = (HttpURLConnection)targetUrl.openConnection();
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				// Only connecting is limited to 30 seconds; no read timeout is set, so a stalled
				// response keeps the background thread waiting.
				connection.setConnectTimeout(30000);
				OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
                Log.d("apko","isPremium:" + isPremium);
				if(isPremium) {
					out.write("type=premium");
				} else {
					out.write("type=free");
				}
				out.flush();
				connection.connect();
				is = connection.getInputStream();
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				// A body that is no image gives no wall, and so a failure.
				if (bitmap != null) {
					wall = new BitmapDrawable(mActivity.getResources(), bitmap);
				}
				// The references are cleared after closing so the finally block does not close or
				// disconnect them a second time.
				is.close();
				is = null;
				connection.disconnect();
				connection = null;
				return wall;
			} catch (Exception e) {
				e.printStackTrace();
				int responseCode = 0;
				try {
					responseCode = connection.getResponseCode();
				} catch (IOException ee) {
					//ignore
				}
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
				if (is != null) {
					try {
						is.close();
					} catch (Exception ee) {
						//ignore
					}
				}
			}
			return wall;
		}
	}

	/**
	 * The add methods must all be called before execute, because doInBackground reads the maps on
	 * another thread.
	 */
	private class UploadGraffitiTask extends AsyncTask<Void, Void, byte[]> {
		/**
		 * HashMaps do not keep insertion order, so fields within a group are sent in no fixed
		 * order, while the groups themselves go texts, then numbers, then images.
		 */
		private HashMap<String, String> mTexts = new HashMap<String, String>();
		private HashMap<String, Integer> mNumbers = new HashMap<String, Integer>();
		private HashMap<String, byte[]> mImages = new HashMap<String, byte[]>();

		private UploadGraffitiListener mListener;

		public UploadGraffitiTask() {

		}

		public void setListener(UploadGraffitiListener listener) {
			mListener = listener;
		}

		public void addText(String name, String value) {
			mTexts.put(name, value);
		}

		public void addNumber(String name, int value) {
			mNumbers.put(name, value);
		}

		public void addImage(String name, byte[] image) {
			mImages.put(name, image);
		}

		@Override
		protected byte[] doInBackground(Void... params) {
			byte[] postData = makePostData();
			return uploadGraffiti(postData);
		}

		@Override
		protected void onPostExecute(byte[] result) {
			if (mListener != null) {
				if (result == null) {
					mListener.uploadGraffitiFialure();
				} else {
					mListener.uploadGraffitiCompletion(result);
				}
			}

		}

		/**
		 * Each part is "--" plus the boundary and CRLF, a Content-Disposition header, a blank
		 * line, the value and CRLF, and the body ends with the boundary followed by "--". For
		 * example, font "Arial" becomes --MyBoundaryString, then Content-Disposition:
		 * form-data;name="font", a blank line, then Arial. Strings are encoded with the platform
		 * default charset.
		 */
		public byte[] makePostData() {
			ByteArrayOutputStream requestdata = new ByteArrayOutputStream();

			try {
				for (Map.Entry<String, String> entry : mTexts.entrySet()) {
					String name = entry.getKey();
					String value = entry.getValue();
					requestdata.write(("--" + BOUNDARY + "\r\n").getBytes());
					requestdata.write("Content-Disposition: form-data;".getBytes());
					requestdata.write(("name=\"" + name + "\"" + "\r\n\r\n").getBytes());
					requestdata.write((value + "\r\n").getBytes());
				}

				// Numbers are written as decimal text, so x = 120 is sent as the three bytes
				// "120", the same form as a text field.
				for (Map.Entry<String, Integer> entry : mNumbers.entrySet()) {
					String name = entry.getKey();
					int value = entry.getValue();
					requestdata.write(("--" + BOUNDARY + "\r\n").getBytes());
					requestdata.write("Content-Disposition: form-data;".getBytes());
					requestdata.write(("name=\"" + name + "\"" + "\r\n\r\n").getBytes());
					requestdata.write((value + "\r\n").getBytes());
				}

				for (Map.Entry<String, byte[]> entry : mImages.entrySet()) {
					String filename = entry.getKey();
					byte[] image = entry.getValue();
					requestdata.write(("--" + BOUNDARY + "\r\n").getBytes());
					requestdata.write("Content-Disposition: form-data;".getBytes());
					// Every image part uses the name "graffiti" whatever its key, and the key
					// becomes the filename, so the single image from uploadGraffiti is sent with
					// filename "graffiti".
					requestdata.write(("name=\"" + UPLOAD_PARAM_GRAFFITI + "\";").getBytes());
					requestdata.write(("filename=\"" + filename + "\"" + "\r\n").getBytes());
					requestdata.write(("Content-Type: image/png" + "\r\n\r\n").getBytes());
					requestdata.write(image);
					requestdata.write(("\r\n").getBytes());
				}

				requestdata.write(("--" + BOUNDARY + "--" + "\r\n").getBytes());
				return requestdata.toByteArray();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					requestdata.close();
				} catch (Exception e) {
					// ignore
				}
			}

			// A null body makes uploadGraffiti return null without a request, so the listener
			// receives a failure.
			return null;
		}

		/**
		 * Reads the whole response into memory in 1024-byte chunks and returns it. Null postData
		 * or any exception gives null, while an empty response body gives an empty array, which
		 * onPostExecute reports as completion.
		 */
		public byte[] uploadGraffiti(byte[] postData) {
			byte[] imageBin = null;

			if (postData == null) {
				return null;
			}

			ByteArrayOutputStream imageBinStream = new ByteArrayOutputStream();

			String targetUrlStr = URL_BASE + "api/UploadGraffiti/";
			HttpURLConnection connection = null;
			InputStream is = null;

			try {
				URL targetUrl = new URL(targetUrlStr);
				connection = (HttpURLConnection)targetUrl.openConnection();
				// This boundary must equal the one written by makePostData, or the server cannot
				// split the parts.
				connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setConnectTimeout(30000);
				connection.connect();
				OutputStream outputStream = connection.getOutputStream();
				outputStream.write(postData);
				outputStream.close();

				byte[] bytes = new byte[1024];
				int readBytes = 0;
				is = connection.getInputStream();
				while ((readBytes = is.read(bytes)) != -1) {
					imageBinStream.write(bytes, 0, readBytes);
				}
				imageBin = imageBinStream.toByteArray();

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Each cleanup step has its own try, so one that throws does not skip the ones
				// after it.
				try {
					is.close();
				} catch (Exception e) {
					// ignore
				}
				try {
					connection.disconnect();
				} catch (Exception e) {
					// ignore
				}
				try {
					imageBinStream.close();
				} catch (Exception e) {
					// ignore
				}
			}
			return imageBin;
		}
	}

	/**
	 * Both methods are called on the main thread from onPostExecute, and each task calls exactly
	 * one of them when a listener is set.
	 */
	public interface DownloadWallListener {
		public void downloadWallCompletion(BitmapDrawable wall);
		public void downloadWallFialure();
	}

	/**
	 * Completion receives the raw response bytes, which this code does not decode.
	 */
	public interface UploadGraffitiListener {
		public void uploadGraffitiCompletion(byte[] result);
		public void uploadGraffitiFialure();
	}
}
