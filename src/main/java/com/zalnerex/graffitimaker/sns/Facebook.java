/*
 * Wraps the Facebook Android SDK to log in, look up the user's display name and post a photo with
 * an optional caption to the user's photos. The access token, its expiry and the fetched name are
 * kept in default shared preferences, so a new instance restores a previous session without
 * logging in again. Network calls go through an AsyncFacebookRunner, whose callbacks return to the
 * UI thread through runOnUiThread. A post shows a blocking progress spinner, then a success dialog
 * that closes the activity, or an error dialog. An expired-token answer clears the session and
 * starts a fresh login instead.
 */
package com.zalnerex.graffitimaker.sns;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.zalnerex.graffitimaker.Const;
import com.zalnerex.graffitimaker.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;

public class Facebook {
	
	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	private Activity mActivity = null;
	private AsyncFacebookRunner mAsyncRunner = null;
	/**
	 * Fully qualified because this wrapper class has the same simple name, Facebook.
	 */
	private com.facebook.android.Facebook mFacebook = null;
	private ProgressDialog mProgressDlg = null;
	/**
	 * Cached display name: restored from preferences, filled by the "me" request, cleared on
	 * logout.
	 */
	private String mUserName = null;
	private String mPostText = null;

	public Facebook(Activity activity) {
		mActivity = activity;
		
		mFacebook = new com.facebook.android.Facebook(APP_ID);
		mAsyncRunner = new AsyncFacebookRunner(mFacebook);
		
		//トークンがあるかチェックしてセットする
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);
		// Restoring both values lets isNeedAuth report a usable session without a login; a missing
		// expiry reads as 0.
		mFacebook.setAccessToken(pref.getString(Const.PREF_FACEBOOK_ACCESS_TOKEN, null));
		mFacebook.setAccessExpires(pref.getLong(Const.PREF_FACEBOOK_ACCESS_EXPIRES, 0));
		
		mUserName = pref.getString(Const.PREF_FACEBOOK_USER_NAME, null);
	}
	
	//facebookにログイン
	public void login(final Runnable listener) {
		// When the session is already valid nothing runs, and the listener is not called.
		if (isNeedAuth()) {
			// The publish_stream permission is what the later photo post needs; -1 as the activity
			// code asks this SDK for its web dialog instead of single sign-on.
			mFacebook.authorize(mActivity, new String[]{"publish_stream"}, -1, new com.facebook.android.Facebook.DialogListener() {
				// 認証成功時の処理
				@Override
				public void onComplete(Bundle values) {
					// Persisting the new token and expiry lets the next instance restore the
					// session in its constructor.
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mActivity).edit();
					editor.putString(Const.PREF_FACEBOOK_ACCESS_TOKEN, mFacebook.getAccessToken());
					editor.putLong(Const.PREF_FACEBOOK_ACCESS_EXPIRES, mFacebook.getAccessExpires());
					editor.commit();
					// The name fetch is started without a listener and finishes later, so the name
					// may still be null when the listener below runs.
					getUserNamePrivate(null);
					mActivity.runOnUiThread(listener);
					}
				// 認証エラー時の処理
				@Override
				public void onFacebookError(FacebookError e) {
					// Every failure and cancel path runs the same listener as success; callers
					// tell them apart through isNeedAuth, as the retry in showError does.
					mActivity.runOnUiThread(listener);
				}
				@Override
				public void onError(DialogError e) {
					mActivity.runOnUiThread(listener);
				}
				@Override
				public void onCancel() {
					mActivity.runOnUiThread(listener);
				}	
			});
		}
	}

	//facebookからログアウト
	public void logout(final AsyncFacebookRunner.RequestListener listener) {
		// Only an active session is logged out; otherwise the listener is never called.
		if (!isNeedAuth()) {
			AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFacebook);
			asyncRunner.logout(mActivity, new AsyncFacebookRunner.RequestListener() {
				@Override
				public void onComplete(String response, Object state) {
					// Only success clears the cached name; the other callbacks are forwarded
					// unchanged.
					mUserName = null;
					listener.onComplete(response, state);
				}
				@Override
				public void onIOException(IOException e, Object state) {
					listener.onIOException(e, state);
				}
				@Override
				public void onFileNotFoundException(FileNotFoundException e, Object state) {
					listener.onFileNotFoundException(e, state);
				}
				@Override
				public void onMalformedURLException(MalformedURLException e, Object state) {
					listener.onMalformedURLException(e, state);
				}
				@Override
				public void onFacebookError(FacebookError e, Object state) {
					listener.onFacebookError(e, state);
				}
			});
		}
	}

	//認証が必要かどうかを返す
	public boolean isNeedAuth() {
		return !mFacebook.isSessionValid();
	}
	
	//認証からのコールバック
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		// The hosting activity forwards its onActivityResult here so the SDK can finish an
		// authorization that returns through an activity result.
		mFacebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	//ユーザ名を取得
	//まだ未取得の場合、取得完了後にlistenerが呼ばれる
	public String getUserName(final Runnable listener) {
		// Returns the cached name at once, or null. With a valid session and no cached name it
		// starts a fetch, runs the listener on the UI thread once the name arrives, and a second
		// call then returns it.
		String strUserName = null;
		if (mUserName != null) {
			strUserName = mUserName;
		} else if (!isNeedAuth()) {
			getUserNamePrivate(listener);
		}
		return strUserName;
	}
	
	//ユーザ名を取得
	//取得完了後にlistenerが呼ばれる
	private void getUserNamePrivate(final Runnable listener) {
		mAsyncRunner.request("me", new AsyncFacebookRunner.RequestListener() {
			@Override
			public void onComplete(String response, Object state) {
				String strUserName = null;
				try {
					// parseJson throws FacebookError when the response describes an error; either
					// exception leaves the name null.
					strUserName = Util.parseJson(response).getString("name");
				} catch (FacebookError e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The listener runs only when a name was parsed; the empty transport callbacks
				// below never call it.
				if (strUserName != null) {
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mActivity).edit();
					editor.putString(Const.PREF_FACEBOOK_USER_NAME, strUserName);
					editor.commit();
					mUserName = strUserName;
					Log.d("debug", "mUserName=" + mUserName);
					if (listener != null) {
						mActivity.runOnUiThread(listener);
					}
				}
			}
			@Override
			public void onIOException(IOException e, Object state) {
			}
			@Override
			public void onFileNotFoundException(FileNotFoundException e, Object state) {
			}
			@Override
			public void onMalformedURLException(MalformedURLException e, Object state) {
			}
			@Override
			public void onFacebookError(FacebookError e, Object state) {
			}
		});
	}
	
	//投稿
	public void postWall(String strText, byte[] byData) {
		mPostText = strText;
		Bundle params = new Bundle();
		params.putString("access_token", mFacebook.getAccessToken());
		// A caption is added only for non-empty text; the photo bytes are always sent.
		if (strText != null && strText.length() > 0) {
			params.putString("message", strText);
		}
		params.putByteArray("photo", byData);
		// The dialog is up before the request, so a quick answer finds it to dismiss.
		mProgressDlg = new ProgressDialog(mActivity);
		mProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDlg.setMessage(mActivity.getString(R.string.connecting));
		mProgressDlg.setCancelable(false);
		mProgressDlg.show();
		// The answer arrives on the runner's background thread in mPostWallListener.
		mAsyncRunner.request("me/photos", params, "POST", mPostWallListener, null);
	}
	
	private AsyncFacebookRunner.RequestListener mPostWallListener = new AsyncFacebookRunner.RequestListener() {
		
		@Override
		public void onComplete(String response, Object state) {
			String strSubMessage = null;
			int nErrCode = -1;
			
			try {
				// parseJson throwing FacebookError means the server returned an error body; a
				// clean parse counts as success and the return skips showError.
				Util.parseJson(response);
				showSuccess();
				return;
			} catch (FacebookError e) {
				strSubMessage = e.getMessage();
				nErrCode = e.getErrorCode();
			} catch (JSONException e) {
			}
			// A JSON parse failure reaches here with a null message and -1, giving the plain error
			// text.
			showError(strSubMessage, nErrCode);
		}
		
		@Override
		public void onIOException(IOException e, Object state) {
			// Transport failures carry no detail, so only the generic error text is shown.
			showError();
		}
		
		@Override
		public void onFileNotFoundException(FileNotFoundException e, Object state) {
			showError();
		}
		
		@Override
		public void onMalformedURLException(MalformedURLException e, Object state) {
			showError();
		}
		
		@Override
		public void onFacebookError(FacebookError e, Object state) {
			showError();
		}
	};
	
	private void showSuccess() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mProgressDlg != null) {
					mProgressDlg.dismiss();
					mProgressDlg = null;
				}
				
				//投稿成功を表示
				(new AlertDialog.Builder(mActivity))
					.setTitle(R.string.facebook)
					.setMessage(R.string.facebook_success)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The dialog is not cancelable, so OK is the only way out and it
							// closes the hosting activity.
							mActivity.finish();
						}
					})
					.setCancelable(false)
					.show();
			}
		});
	}
	
	private void showError() {
		showError(null, -1);
	}

	private void showError(final String strSubMessage, final int nErrorCode) {
		
		if (mProgressDlg != null) {
			mProgressDlg.dismiss();
			mProgressDlg = null;
		}
		
		String strTemp = mActivity.getString(R.string.facebook_err);
		
		// For 190 no error dialog appears. Wiping both stored and in-memory token makes isNeedAuth
		// true, so login really opens the authorize dialog; the post itself is not retried.
		if (nErrorCode == 190) {
			//トークン切れの場合は再ログイン
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mActivity).edit();
			editor.remove(Const.PREF_FACEBOOK_ACCESS_TOKEN);
			editor.remove(Const.PREF_FACEBOOK_ACCESS_EXPIRES);
			editor.commit();
			mFacebook.setAccessToken(null);
			mFacebook.setAccessExpires(0);
			
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					login(new Runnable() {
						@Override
						public void run() {
							// If the user cancels or the login fails, the session is still invalid
							// and the activity closes.
							if (isNeedAuth()) {
								mActivity.finish();
							}
						}
					});
				}
			});
		} else {
			if (strSubMessage != null) {
				// With an error text "Failed", code 100 and message "bad" this yields
				// "Failed(100)", a blank line, then "bad".
				strTemp = String.format("%s(%d)\n\n%s", strTemp, nErrorCode, strSubMessage);
			}
			final String strMessage = strTemp;
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					//投稿失敗を表示
					(new AlertDialog.Builder(mActivity))
						.setTitle(R.string.facebook)
						.setMessage(strMessage)
						.setPositiveButton(R.string.ok, null)
						.show();
				}
			});
		}
	}
}
