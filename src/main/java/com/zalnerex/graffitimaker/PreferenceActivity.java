/*
 * Settings screen that shows whether Twitter and Facebook accounts are linked and lets each entry
 * log in or out. Other entries open the how-to, usage-terms and other-apps pages. update rebuilds
 * both account summaries from stored preferences and the clients' state. It runs on create, on
 * every start, and after each login or logout. Twitter tokens and the cached user names live in
 * the default SharedPreferences. The Facebook client is kept in a field because its login
 * completes through activity results forwarded in onActivityResult.
 */
package com.zalnerex.graffitimaker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;
import com.zalnerex.graffitimaker.sns.Facebook;
import com.zalnerex.graffitimaker.sns.Twitter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class PreferenceActivity extends android.preference.PreferenceActivity implements Preference.OnPreferenceChangeListener {
    /**
     * Kept for the activity's lifetime so login results and user-name callbacks reach the same
     * client.
     */
    private Facebook mFacebook;

    @Override
    public void onCreate(final Bundle savedState) {
    	super.onCreate(savedState);
    	addPreferencesFromResource(R.xml.preference);

        // Created before update first runs, because update reads its authorization state.
        mFacebook = new Facebook(this);

    	((PreferenceScreen)findPreference(getString(R.string.pref_twitter))).setOnPreferenceClickListener(mTwitterClickListener);
        ((PreferenceScreen)findPreference(getString(R.string.pref_facebook))).setOnPreferenceClickListener(mFacebookClickListener);
    	((PreferenceScreen)findPreference(getString(R.string.pref_howto))).setOnPreferenceClickListener(mHowToClickListener);
    	((PreferenceScreen)findPreference(getString(R.string.pref_aup))).setOnPreferenceClickListener(mAupClickListener);
    	((PreferenceScreen)findPreference(getString(R.string.pref_other_app))).setOnPreferenceClickListener(mOtherAppClickListener);

    	update();
    }

    @Override
    protected void onStart() {
    	super.onStart();
        // Running update on each start refreshes the summaries after the user returns from the
        // Twitter authorization screen or a browser.
        update();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mFacebook.authorizeCallback(requestCode, resultCode, data);
    }

    /**
     * サマリーを更新
     */
    @Override
	public boolean onPreferenceChange(final Preference pref, final Object newValue) {
		// Shows the new value as the summary and returns true so the change is kept.
		pref.setSummary(newValue.toString());

		return true;
	}

    /**
     * ログイン状態の更新
     */
	private void update(){
		update(true);
	}
    /**
     * bGetUserName limits the network lookup to one attempt. The background fetch re-enters with
     * false, so a name that is still not stored shows the no-name text instead of starting another
     * thread.
     */
    private void update(final boolean bGetUserName) {
    	// Twitter
    	final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PreferenceActivity.this);
    	final Twitter twitter = new Twitter(this, null);
    	String strSummary;
        if(twitter.isNeedAuth()){
            strSummary = getString(R.string.twitter_not_account);
        }else{
            // ユーザ名確認
            strSummary = pref.getString(Const.PREF_TWITTER_USER_NAME, null);
            // A null cached name while authorized means the name is not stored. Until the fetch
            // finishes, the summary is set to null, which clears it.
            if(strSummary == null){
            	// ユーザ名が取得出来ていない場合、ネットから取得
            	if(bGetUserName){
		            new Thread() {
		            	@Override
						public void run() {
                            SharedPreferences.Editor edit = pref.edit();
                            // Storing a null name through putString removes the key, so the
                            // re-entry reads null again and falls to the no-name text.
                            edit.putString(Const.PREF_TWITTER_USER_NAME, twitter.getUserName());
                            edit.commit();
                            // Preference summaries belong to the UI, so the refresh is posted to
                            // the UI thread instead of running on this worker thread.
                            runOnUiThread(new Runnable() {
								@Override
								public void run() {
									update(false);
								}
							});
		            	}
		            }.start();
            	}else{
            		strSummary = getString(R.string.twitter_not_name);
            	}
            }else{
                strSummary = String.format(getString(R.string.twitter_account), strSummary);
            }
        }
        setSummary(getString(R.string.pref_twitter), strSummary);


        // Facebook
        if(mFacebook.isNeedAuth()){
            strSummary = getString(R.string.facebook_not_account);
        }else{
            // ユーザ名確認
            strSummary = mFacebook.getUserName(new Runnable() {
                @Override
                public void run() {
                    final String strUserName = mFacebook.getUserName(null);
                    if(strUserName != null){
                        setSummary(getString(R.string.pref_facebook)
                                , String.format(getString(R.string.facebook_account), strUserName));
                    }else{
                        setSummary(getString(R.string.pref_facebook)
                                , String.format(getString(R.string.facebook_not_name)));
                    }
                }
            });
            if(strSummary != null){
                strSummary = String.format(getString(R.string.facebook_account), strSummary);
            }
        }
        // When the name is not yet available, strSummary is null here, and the runnable later
        // overwrites this cleared summary.
        setSummary(getString(R.string.pref_facebook), strSummary);
    }
    /**
     * 設定されている文字列をサマリーに設定
     */
    private void setSummary(final String key) {
        final SharedPreferences def = PreferenceManager.getDefaultSharedPreferences(this);
        // A key with no stored string sets a null summary, which clears it.
        setSummary(key, def.getString(key, null));
    }
    /**
     * プリファレンスのキーを指定してサマリーに設定
     */
    private void setSummary(final String key, final String value) {
        final Preference pref = findPreference(key);
        // Keys that are not on this screen are ignored.
        if (pref != null) {
            pref.setSummary(value);
        }
    }
    /**
     * 値を設定
     */
    private void setValue(final String key, final String value) {
        final SharedPreferences def = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor edit = def.edit();
        edit.putString(key, value);
        // commit writes synchronously and returns only after the value is saved.
        edit.commit();
    }
    
    /**
     * Twitterクリック
     */
    private Preference.OnPreferenceClickListener mTwitterClickListener = new Preference.OnPreferenceClickListener() {
        // 認証かログアウト
        @Override
        public boolean onPreferenceClick(final Preference preference) {
        	// Returns false when it starts authorization and true when it shows the logout dialog.
        	boolean handled = false;
        	final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PreferenceActivity.this);
            final Twitter twitter = new Twitter(PreferenceActivity.this, null);
            
            if(twitter.isNeedAuth()){
    			final Intent intent = new Intent(PreferenceActivity.this, TwitterActivity.class);
    			// The summary is refreshed by onStart once this screen comes back to the
    			// foreground.
    			intent.putExtra(TwitterActivity.EXTRA_AUTHONLY, true);
    			startActivity(intent);
            }else{
                // ログアウトする
            	new AlertDialog.Builder(PreferenceActivity.this).setTitle(R.string.check_title).
				setMessage(String.format(getString(R.string.check_delete_twitter))).
				setPositiveButton(R.string.ok,new DialogInterface.OnClickListener(){
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
                        SharedPreferences.Editor edit = pref.edit();
                        // The tokens and the cached name are removed together, so a later login
                        // cannot show the previous account's name.
                        edit.remove(Const.PREF_TWITTER_ACCESS_TOKEN);
                        edit.remove(Const.PREF_TWITTER_ACCESS_TOKEN_SECRET);
                        edit.remove(Const.PREF_TWITTER_USER_NAME);
                        edit.commit();
						Toast.makeText(PreferenceActivity.this, R.string.delete_complete, Toast.LENGTH_SHORT).show();
						update();
					}
				}).
				setNegativeButton(R.string.cancel,null).
				show();
            	handled = true;
            }
			return handled;
        }
    };
    /**
     * Facebookクリック
     */
    private Preference.OnPreferenceClickListener mFacebookClickListener = new Preference.OnPreferenceClickListener() {
        // 認証かログアウト
        @Override
        public boolean onPreferenceClick(final Preference preference) {
            boolean handled = false;
            // A login that is cancelled or fails leaves the summary unchanged, because update runs
            // only once the client reports it no longer needs authorization.
            if(mFacebook.isNeedAuth()) {
                mFacebook.login(new Runnable() {
                    @Override
                    public void run() {
                        if(!mFacebook.isNeedAuth()) {
                            update();
                        }
                    }
                });
            }else {
                final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PreferenceActivity.this);
                // ログアウトする
                new AlertDialog.Builder(PreferenceActivity.this).setTitle(R.string.check_title).
                        setMessage(String.format(getString(R.string.check_delete_facebook))).
                        setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // One runnable serves all four failure callbacks, which post it to
                                // the UI thread. On failure, the stored Facebook keys stay in
                                // place.
                                final Runnable mLogoutFaildListener = new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(PreferenceActivity.this, R.string.delete_err, Toast.LENGTH_SHORT).show();
                                    }
                                };
                                mFacebook.logout(new AsyncFacebookRunner.RequestListener() {
                                    @Override
                                    public void onComplete(String s, Object o) {
                                        // Keys are cleared only after the logout request
                                        // completes, on the listener's thread; the toast and
                                        // update are posted to the UI thread.
                                        SharedPreferences.Editor edit = pref.edit();
                                        edit.remove(Const.PREF_FACEBOOK_ACCESS_TOKEN);
                                        edit.remove(Const.PREF_FACEBOOK_ACCESS_EXPIRES);
                                        edit.remove(Const.PREF_FACEBOOK_USER_NAME);
                                        edit.commit();
                                        runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(PreferenceActivity.this, R.string.delete_complete, Toast.LENGTH_SHORT).show();
                                                    update();
                                                }
                                        });
                                    }

                                    @Override
                                    public void onIOException(IOException e, Object o) {
                                        runOnUiThread(mLogoutFaildListener);
                                    }

                                    @Override
                                    public void onFileNotFoundException(FileNotFoundException e, Object o) {
                                        runOnUiThread(mLogoutFaildListener);
                                    }

                                    @Override
                                    public void onMalformedURLException(MalformedURLException e, Object o) {
                                        runOnUiThread(mLogoutFaildListener);
                                    }

                                    @Override
                                    public void onFacebookError(FacebookError facebookError, Object o) {
                                        runOnUiThread(mLogoutFaildListener);
                                    }
                                });
                            }
                        }).
                        setNegativeButton(R.string.cancel,null).
                        show();
                handled = true;
            }
            return handled;
        }
    };
    /**
     * 使い方クリック
     */
    private Preference.OnPreferenceClickListener mHowToClickListener = new Preference.OnPreferenceClickListener() {
        @Override
		public boolean onPreferenceClick(final Preference preference) {
            // The URL comes from a string resource and opens in whatever app handles ACTION_VIEW.
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_howto)));
        	startActivity(intent);
            return true;
        }
    };

    /**
     * ご利用クリック
     */
    private Preference.OnPreferenceClickListener mAupClickListener = new Preference.OnPreferenceClickListener() {
        @Override
		public boolean onPreferenceClick(final Preference preference) {
			// Unlike the other links, the usage terms open inside the app's WebViewActivity,
			// passed as a title extra and a URL extra.
			final Intent intent = new Intent(PreferenceActivity.this, WebViewActivity.class);
        	intent.putExtra(WebViewActivity.EXTRA_TITLE, getString(R.string.aup));
        	intent.putExtra(WebViewActivity.EXTRA_URL, getString(R.string.url_aup));
        	startActivity(intent);
            return true;
        }
    };
    /**
     * その他アプリクリック
     */
    private Preference.OnPreferenceClickListener mOtherAppClickListener = new Preference.OnPreferenceClickListener() {
        @Override
		public boolean onPreferenceClick(final Preference preference) {
        	// Opens the other-apps URL from resources in an external viewer, like the how-to
        	// entry.
        	final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_other_app)));
        	startActivity(intent);
            return true;
        }
    };
}
