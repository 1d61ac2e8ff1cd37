/*
 * Authorizes with Twitter in an embedded WebView, then posts text with the app's editable bitmap
 * attached as a PNG. onStart creates the Twitter helper once; when it needs authorization, the
 * auth URL is fetched on a worker thread and loaded into the WebView. The callback URL returns
 * through onNewIntent, which passes the verifier on, stores the tokens in default preferences and
 * fetches the user name on another thread. With the auth-only extra the activity then finishes;
 * otherwise it shows the tweet screen. TwitterConnection runs network calls behind a spinner
 * dialog and posts results through a Handler.
 */
package com.zalnerex.graffitimaker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.zalnerex.graffitimaker.sns.Twitter;

import java.io.ByteArrayOutputStream;

public class TwitterActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Prefix matched by both the WebView client and onNewIntent, and sent when requesting the auth
	 * URL.
	 */
	private static final String TWITTER_CALLBACK_URL = "com.zalnerex.graffitimaker://twitter";
	/**
	 * Intent extra key; when true the activity finishes once authorization succeeds instead of
	 * showing the tweet screen.
	 */
	public static final String EXTRA_AUTHONLY = "auth_onry";
	
	private static final String METADATA_TWITTER_HASHTAG = "TWITTER_HASHTAG";
	private static final int DIALOG_ID_CONNECTING = 0;

	/**
	 * The hashtag length is subtracted from this to get the input limit in setTwitterView.
	 */
	private static final int TWITTE_MAX_LENGTH = 118;

	private Twitter mTwitter;
	private boolean mAuthOnly;
	private ProgressDialog mProgressDlg;
	private int mTextMaxLength;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAuthOnly = getIntent().getBooleanExtra( EXTRA_AUTHONLY, false );
	}

	@Override
	public void onStart(){
		super.onStart();
		
		// The null check keeps a restarted activity from rebuilding the helper and starting
		// authorization again.
		if( mTwitter == null ){
		    //アプリケーションのメタデータからハッシュタグを取得する
		    String strHashTag = getApp().getMetaData( METADATA_TWITTER_HASHTAG );
			mTwitter = new Twitter( this, strHashTag );
			if( mTwitter.isNeedAuth() ){
			    //認証が必要な場合、認証画面（WebView）を表示
				new TwitterConnection().getAuthUrl();
				setContentView( R.layout.webview );
				WebView web = (WebView) findViewById( R.id.webview );
				web.setWebViewClient( new WebViewClient(){
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						boolean ret = false;
						//WebView内である程度認証が進むと、
						//コールバックの指示がURL形式で返ってくるので、それを処理する。
						//コールバックURLはIntentで投げ、onNewIntentで受け取る。
						if( url.startsWith( TWITTER_CALLBACK_URL ) ){
							Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
							startActivity( intent );
						    
							// Returning true stops the WebView from loading the custom-scheme URL
							// itself; other URLs return false and load normally.
							ret = true;
						}
						
						return ret;
					}
				});
			}
			else if( mAuthOnly ){
			    finish();
			}
			else{
			    setTwitterView();
			}
		}
	}

	@Override
	protected Dialog onCreateDialog( int id ) {
		Dialog dialog = null;

		switch( id ){
		case DIALOG_ID_CONNECTING:
			// Not cancelable, and kept in a field so the worker thread can hide it; any other id
			// returns null.
			mProgressDlg = new ProgressDialog( this );
			mProgressDlg.setProgressStyle( ProgressDialog.STYLE_SPINNER );
			mProgressDlg.setMessage( getString( R.string.connecting ) );
			mProgressDlg.setCancelable( false );
			dialog = mProgressDlg;
			break;
		}

		return dialog;
	}

	@Override
	public void onNewIntent( Intent intent ){
		super.onNewIntent( intent );

		// Tokens are checked even when the intent has no callback URI; if either one is null the
		// activity finishes.
		Uri uri = intent.getData();
		if(  uri != null 
		     && uri.toString().startsWith( TWITTER_CALLBACK_URL ) ){

		    //コールバックから渡されたVerifierをTwitterクラスへ引き渡して、
		    //Twitterクラスの方でAccessToken等の取得を行う。
		    String strVerifier = uri.getQueryParameter( "oauth_verifier" );
		    mTwitter.setVerifier( strVerifier );
		}

		String strToken = mTwitter.getAccessToken();
		String strTokenSecret = mTwitter.getAccessTokenSecret();

		if( strToken != null && strTokenSecret != null ){
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );
            final SharedPreferences.Editor editor = pref.edit();

            editor.putString( Const.PREF_TWITTER_ACCESS_TOKEN, mTwitter.getAccessToken() );
            editor.putString( Const.PREF_TWITTER_ACCESS_TOKEN_SECRET, mTwitter.getAccessTokenSecret() );
            // The tokens are committed at once on the main thread; the worker thread reuses the
            // same editor to add the user name with a second commit.
            editor.commit();
		    new Thread(){
		        public void run(){
                    //ユーザー名の取得は別スレッドで行う。
		            editor.putString( Const.PREF_TWITTER_USER_NAME, mTwitter.getUserName() );
		            editor.commit();

		            // In auth-only mode, finishing waits until the user name has been stored.
		            if( mAuthOnly ){
		                //認証のみの場合、認証に成功するとtwitter activityを終了させる
		                finish();
		            }
		        }
		    }.start();
		    
			// In auth-only mode no tweet screen is built, because the thread above finishes the
			// activity.
			if( !mAuthOnly ){
			    setTwitterView();
			}
		}
		else{
		    finish();
		}
	}

	@Override
	public void onClick( View view ) {
	    // Ids match the three buttons whose listeners setTwitterView registers.
	    switch( view.getId() ){
        case R.id.twitter_btn_tweet:
            selectTweet();
            break;

        case R.id.twitter_btn_clear:
            selectClear();
            break;

        case R.id.twitter_btn_back:
            finish();
            break;
	    }

	}

	private void setTwitterView(){
		setContentView( R.layout.twitter );

		findViewById( R.id.twitter_btn_tweet ).setOnClickListener( this );
		findViewById( R.id.twitter_btn_clear ).setOnClickListener( this );
		findViewById( R.id.twitter_btn_back ).setOnClickListener( this );
		
		//テキスト入力の最大数を設定
        String strHashTag = getApp().getMetaData( METADATA_TWITTER_HASHTAG );
        // For example, a 10-character hashtag gives 118 - 10 = 108, and the LengthFilter blocks
        // typing beyond that.
        mTextMaxLength = TWITTE_MAX_LENGTH - strHashTag.length();
		InputFilter[] filters = new InputFilter[] { 
		        new InputFilter.LengthFilter( mTextMaxLength )
		    };
        EditText editText = (EditText) findViewById( R.id.twitter_edittext );
        editText.setFilters( filters );
		//テキスト内容の変更に合わせて残り文字数を更新
        editText.addTextChangedListener( new TextWatcher(){
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Recounted on every change, including the clear from selectClear.
                updateTextRemain();
            }
        } );

		// Initial call shows the full limit before anything is typed.
		updateTextRemain();
	}
	
	/**
	 * テキスト入力の残り数を表示します。
	 */
	private void updateTextRemain(){
        String strInput = ((EditText)findViewById( R.id.twitter_edittext )).getText().toString();
        TextView textView = (TextView)findViewById( R.id.twitter_textremain );
        // The remaining count is the limit minus the current length, so the LengthFilter keeps it
        // from going below zero.
        textView.setText( String.format( getString( R.string.text_remain ), mTextMaxLength - strInput.length() ) );
	}
	
	/**
	 * 投稿を選択し、確認ダイアログを表示します。
	 */
	private void selectTweet(){
        final String strInput = ((EditText)findViewById( R.id.twitter_edittext )).getText().toString();
        // Empty input shows an error dialog instead of asking to post.
        if( strInput != null && strInput.length() > 0 ){
            new AlertDialog.Builder( this )
                .setTitle( R.string.twitter )
                .setMessage( R.string.check_post )
                .setNegativeButton( R.string.cancel, null )
                .setPositiveButton( R.string.ok, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The bitmap is read when the user confirms, and is compressed later on
                        // the worker thread.
                        Bitmap bmp = getApp().getEditableBitmap();
                        // A new TwitterConnection for each post, because each instance can start
                        // its thread only once.
                        new TwitterConnection().tweet( strInput, bmp );
                    }
                })
                .show();
        }
        else{
            //エラーダイアログ表示
    		new AlertDialog.Builder( TwitterActivity.this )
    	        .setMessage( R.string.err_no_input )
    	        .setPositiveButton( R.string.ok, null )
    	        .show();
        }
	}
	
	/**
	 * 投稿クリアを選択し、確認ダイアログを表示します。
	 */
	private void selectClear(){
        new AlertDialog.Builder( this )
            .setTitle( R.string.twitter )
            .setMessage( R.string.check_clear_text )
            .setNegativeButton( R.string.cancel, null )
            .setPositiveButton( R.string.ok, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((EditText)findViewById( R.id.twitter_edittext )).setText( null );
                }
            })
            .show();
	}

	/**
	 * Twitter認証WebPageの読み込みを行います（WebViewにて行います）
	 * @param strUrl　Twitter認証のURLを渡します
	 */
	private void authentication( String strUrl ){
		// Runs on the main thread from the Handler and needs the webview layout that onStart set.
		WebView web = (WebView) findViewById( R.id.webview );
		web.loadUrl( strUrl );
	}

	/**
	 * Twitter接続を管理するクラス
	 * 
	 * AuthUrl取得、つぶやきの投稿の処理を行います。
	 * いずれも通信を伴うため、別スレッドでの処理＋Handlerにて
	 * 各種通知を行います。
	 */
	private class TwitterConnection {

		/**
		 * Each instance owns one Thread object, so it serves one request; the callers create a
		 * fresh instance each time.
		 */
		private static final int TYPE_NONE = 0;
		private static final int TYPE_GET_AUTHURL = 1;
		private static final int TYPE_TWEET = 2;

		private int mType;
		private Thread mThread = new Thread(){
			public void run(){
				// The error dialog is the default; the auth-URL case replaces it only when a URL
				// comes back, and the tweet case always replaces it with a success or failure
				// dialog.
				Runnable listener = mShowErrListener;
				switch( mType ){
				case TYPE_GET_AUTHURL:
				{
					final String strUrl = mTwitter.getAuthUrl( TWITTER_CALLBACK_URL );
					if( strUrl != null ){
						listener = new Runnable(){
							public void run(){
								authentication( strUrl );
							}};
					}
				}
				break;

				case TYPE_TWEET:
				{
				    //つぶやきは画像付きで投稿
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					// PNG is lossless, so the quality value of 100 has no effect on the output.
					mTweetBmp.compress( Bitmap.CompressFormat.PNG, 100, os );
					if( mTwitter.tweetMedia( mTweetText, os.toByteArray() ) ){
						listener = new Runnable(){
							public void run(){
								new AlertDialog.Builder( mContext )
									.setTitle( R.string.twitter )
									.setMessage( R.string.tweet_success )
									.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener(){
										public void onClick(DialogInterface dialog, int which) {
											finish();
										}} )
									.show();
							}};
					}
					else{
						listener = new Runnable(){
							public void run(){
								new AlertDialog.Builder( mContext )
									.setTitle( R.string.twitter )
									.setMessage( R.string.tweet_err )
									.setPositiveButton( R.string.ok, null )
									.show();
							}};
					}
				}
				break;

				default:
					break;
				}

				// The spinner is hidden rather than dismissed, so a later showDialog reuses the
				// same managed dialog.
				runOnUiThread( new Runnable(){
					public void run(){
						if( mProgressDlg != null ){
							mProgressDlg.hide();
						}
					}} );
				
				if( listener != null ){
					// Posting through the Handler runs the listener on the thread that built this
					// instance, the main thread here, so it can show dialogs.
					mHandler.post( listener );
				}
			}
		};

		private Handler mHandler = new Handler();
		private Context mContext = TwitterActivity.this;
		/**
		 * A connection failure dialog that finishes the activity when OK is pressed.
		 */
		private Runnable mShowErrListener = new Runnable(){
            @Override
            public void run() {
                new AlertDialog.Builder( mContext )
                    .setMessage( R.string.err_connection )
                    .setPositiveButton( R.string.ok, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }} )
                    .show();
            }
		};

		/**　投稿用　*/
		private String mTweetText;
		private Bitmap mTweetBmp;

		public TwitterConnection(){
		}
		
		public void getAuthUrl(){
			connect( TYPE_GET_AUTHURL );
		}
		
		public void tweet( String strText, Bitmap bmp ){
		    // The text and bitmap are stored before connect starts the thread that reads them.
		    mTweetText = strText;
		    mTweetBmp = bmp;
			connect( TYPE_TWEET );
		}

		private void connect( int nType ){
			// mType is set before start, and Thread.start makes it visible to the worker thread.
			mType = nType;
			showDialog( DIALOG_ID_CONNECTING );
			mThread.start();
		}
	}



}
