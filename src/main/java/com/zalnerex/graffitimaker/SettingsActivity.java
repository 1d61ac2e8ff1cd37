/*
 * Settings screen that hosts a preference fragment showing Twitter and Facebook account state,
 * with rows that open the how-to page, the terms page and the other-apps link. The fragment gets
 * the SDK login buttons placed inside ButtonPreference rows through onBind, and forwards a tap on
 * a row to the button inside it. The activity registers a Facebook CallbackManager with
 * LoginManager. It forwards onActivityResult to that manager and then to the fragment, so both SDK
 * buttons receive login results. Summaries come from user names kept in shared preferences, with a
 * live Twitter session overriding the stored Twitter name.
 */
package com.zalnerex.graffitimaker;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

/**
 * 設定画面
 */
public class SettingsActivity extends BaseActivity {
	/**
	 * Request codes checked in SettingsFragment.onActivityResult to decide which summary to
	 * refresh.
	 */
	private static final int REQUEST_TWITTER_LOGIN = 1;
	private static final int REQUEST_FACEBOOK_LOGIN = 2;

	private SettingsFragment settingFragment;
	/**
	 * Created along with the activity, so posted summary refreshes run on that thread's looper.
	 */
	private Handler handler = new Handler();

	/**
	 * Keeps the stored Facebook user name in step with the SDK's current profile; stopped in
	 * onDestroy.
	 */
	private final ProfileTracker profileTracker = new ProfileTracker() {
		@Override
		protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
			// Writes to the fragment's preference store, the same store that updateFacebookSummary
			// reads.
			SharedPreferences sp = settingFragment.getPreferenceManager().getSharedPreferences();
			if (currentProfile != null) {
				// ログインした場合
				sp.edit().putString(Const.PREF_FACEBOOK_USER_NAME, currentProfile.getName()).commit();
			} else {
				// With no profile the name is removed, so the summary falls back to the session
				// check.
				sp.edit().remove(Const.PREF_FACEBOOK_USER_NAME).commit();
			}

			// 設定フラグメントのサマリーを更新
			handler.post(new Runnable() {
				@Override
				public void run() {
					settingFragment.updateFacebookSummary();
				}
			});
		}
	};

	private CallbackManager callbackManager;

	/**
	 * Registered with LoginManager in onCreate; its handlers do nothing, so the stored Facebook
	 * name changes only through profileTracker.
	 */
	private final FacebookCallback<LoginResult> callback =
			new FacebookCallback<LoginResult>() {
		@Override
		public void onSuccess(LoginResult loginResult) {
		}

		@Override
		public void onCancel() {
		}

		@Override
		public void onError(FacebookException error) {
		}
	};

	/**
	 * 設定フラグメント
	 */
	public static class SettingsFragment extends PreferenceFragmentCompat
			implements ButtonPreference.PreferenceBindListener {

		/**
		 * Created in onActivityCreated and null before that, which the summary and logout code
		 * checks.
		 */
		private TwitterWrapper twitter;
		private FacebookWrapper facebook;

		/** Twitterログインボタン */
		private TwitterLoginButton twitterLogin;
		/**
		 * Buttons are captured in onBind when the rows are bound and stay null until then, so
		 * their uses outside onBind are null-checked.
		 */
		private Button twitterLogout;
		private LoginButton facebookLogin;

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			// Load the preferences from an XML resource
			setPreferencesFromResource(R.xml.preference, rootKey);
			((ButtonPreference) findPreference(getString(R.string.pref_twitter))).setOnBindListener(this);
			((ButtonPreference) findPreference(getString(R.string.pref_facebook))).setOnBindListener(this);
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			// The wrappers are still null here, so this pass shows only stored names;
			// onActivityCreated repeats it once they exist.
			updateSummary();
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// ログインの取得
			facebook = new FacebookWrapper(getActivity());
			twitter = new TwitterWrapper(getActivity());
			updateSummary();
		}

		@Override
		public boolean onPreferenceTreeClick(Preference preference) {

			// A tap on the Twitter row goes to whichever button updateTwitterSummary left visible,
			// so the same row both logs in and logs out.
			if (preference.getKey().compareTo(getString(R.string.pref_twitter)) == 0) {
				if (twitterLogin != null && twitterLogin.getVisibility() == View.VISIBLE) {
					twitterLogin.performClick();
				} else if (twitterLogout != null && twitterLogout.getVisibility() == View.VISIBLE) {
					twitterLogout.performClick();
				}
			} else if (preference.getKey().compareTo(getString(R.string.pref_facebook)) == 0) {
				// Facebook's LoginButton handles login and logout itself, so it is clicked
				// regardless of state.
				if (facebookLogin != null) {
					facebookLogin.performClick();
				}
			} else if (preference.getKey().compareTo(getString(R.string.pref_howto)) == 0) {
				// 使い方が押された場合
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_howto)));
				startActivity(intent);
			} else if (preference.getKey().compareTo(getString(R.string.pref_aup)) == 0) {
				// 利用規約が押された場合
				Intent intent = new Intent(getActivity(), WebViewActivity.class);
				intent.putExtra(WebViewActivity.EXTRA_TITLE, getString(R.string.aup));
				intent.putExtra(WebViewActivity.EXTRA_URL, getString(R.string.url_aup));
				startActivity(intent);
			} else if (preference.getKey().compareTo(getString(R.string.pref_other_app)) == 0) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_other_app)));
				startActivity(intent);
			}

			// The super call runs for every row, after any action above.
			return super.onPreferenceTreeClick(preference);
		}

		private void updateSummary() {
			updateTwitterSummary();
			updateFacebookSummary();
		}
		private void updateTwitterSummary() {
			Preference pref = findPreference(getString(R.string.pref_twitter));
			if (pref == null) {
				return;
			}
			SharedPreferences sp = getPreferenceManager().getSharedPreferences();
			// A live Twitter session's name takes priority over the stored one.
			String userName = sp.getString(Const.PREF_TWITTER_USER_NAME, null);
			if (twitter != null && twitter.isActiveSession()) {
				userName = twitter.getName();
			}
			// No name means no account: show login and hide logout; with a name it is the reverse.
			if (userName == null) {
				pref.setSummary(R.string.twitter_not_account);
				if (twitterLogin != null) {
					twitterLogin.setVisibility(View.VISIBLE);
				}
				if (twitterLogout != null) {
					twitterLogout.setVisibility(View.GONE);
				}
			} else {
				pref.setSummary(userName);
				if (twitterLogin != null) {
					twitterLogin.setVisibility(View.GONE);
				}
				if (twitterLogout != null) {
					twitterLogout.setVisibility(View.VISIBLE);
				}
			}
		}

		private void updateFacebookSummary() {
			Preference pref = findPreference(getString(R.string.pref_facebook));
			if (pref == null) {
				return;
			}
			SharedPreferences sp = getPreferenceManager().getSharedPreferences();
			String userName = sp.getString(Const.PREF_FACEBOOK_USER_NAME, null);

			// Without a stored name, an active session shows an empty summary and no session shows
			// the not-account text; while the wrapper is null the summary is left unchanged.
			if (userName == null) {
				if (facebook != null) {
					if (facebook.isActiveSession()) {
						pref.setSummary("");
					} else {
						pref.setSummary(R.string.facebook_not_account);
					}
				}
			} else {
				pref.setSummary(userName);
			}
		}

		/**
		 * Both outcomes refresh the summary so the button visibility matches the session after a
		 * login attempt.
		 */
		private com.twitter.sdk.android.core.Callback<TwitterSession> callback = new com.twitter.sdk.android.core.Callback<TwitterSession>() {
			@Override
			public void success(Result<TwitterSession> result) {
				updateTwitterSummary();
			}

			@Override
			public void failure(TwitterException e) {
				updateTwitterSummary();
			}
		};

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// TwitterLoginButton must see the result to finish its login and fire callback.
			if (twitterLogin != null) {
				twitterLogin.onActivityResult(requestCode, resultCode, data);
			}
			switch (requestCode) {
				// Twitterログイン
				case REQUEST_TWITTER_LOGIN:
					// サマリの更新
					updateTwitterSummary();
					break;
				case REQUEST_FACEBOOK_LOGIN:
					// Facebookユーザー名の表示
					updateFacebookSummary();
					break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}

		@Override
		public void onBind(ButtonPreference preference) {
			if (preference.getKey().compareTo(getString(R.string.pref_twitter)) == 0) {

				// The casts assume the row layout puts these button types at these ids.
				twitterLogin = (TwitterLoginButton) preference.getButton(R.id.twitter_login_button);
				twitterLogout = preference.getButton(R.id.twitter_logout_button);
				twitterLogin.setCallback(callback);

				twitterLogout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (twitter == null) {
							return;
						}
						// Logout first asks for confirmation, showing the current account name.
						String mes = String.format(getString(R.string.twitter_logging), twitter.getName());
						new AlertDialog.Builder(getActivity())
								.setMessage(mes)
								.setPositiveButton(R.string.twitter_logout, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										twitter.logout();
										updateTwitterSummary();
									}
								})
								.setNegativeButton(R.string.cancel, null)
								.show();
					}
				});
				// Now that the buttons exist, their visibility is set from the current state.
				updateTwitterSummary();
			} else if (preference.getKey().compareTo(getString(R.string.pref_facebook)) == 0) {
				facebookLogin = (LoginButton) preference.getButton(R.id.facebook_login_button);
				updateFacebookSummary();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Kept in a field so that onActivityResult and profileTracker can reach the fragment
		// directly.
		settingFragment = new SettingsFragment();

		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager, callback);

		setContentView(R.layout.settings_activity);
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.settings, settingFragment)
				.commit();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void onDestroy() {
		profileTracker.stopTracking();
		// Unregistering before super pairs with the registration in onCreate.
		LoginManager.getInstance().unregisterCallback(callbackManager);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The Facebook manager sees the result first; the fragment is then called directly, which
		// also passes the result on to the Twitter button.
		callbackManager.onActivityResult(requestCode, resultCode, data);
		settingFragment.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
}
