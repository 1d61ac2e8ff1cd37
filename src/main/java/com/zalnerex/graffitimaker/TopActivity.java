/*
 * Runs the start screen: it resolves ad consent, then wires the menu buttons, may open a news
 * screen, and asks for storage permission. The consent update is asynchronous, so button listeners
 * are set only when initializeView runs, either from a consent callback or from the immediate
 * check in onCreate. Until then the progress bar stays visible and taps do nothing.
 * initializeMobileAdsSdk guards its path with an atomic flag, so the immediate check and the
 * success callback do not both set the screen up. onStart replays the entry animations and
 * requests a popup message. The listener for that message is attached when the upgrade animation
 * ends and cleared in onStop.
 */
package com.zalnerex.graffitimaker;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.util.concurrent.atomic.AtomicBoolean;

public class TopActivity extends BaseActivity implements View.OnClickListener
{
	private static final String TRACKER_SCREEN_NAME = "TopActivity";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Stored so that initializeView, which may run later from a callback, skips counting
		// launches and opening the news screen when the activity is recreated from saved state.
		isFreshStart.set(null == savedInstanceState);

		setContentView(R.layout.top);
		progressBar = findViewById(R.id.top_prgressbar);

		// Create a ConsentRequestParameters object.
		ConsentRequestParameters params = new ConsentRequestParameters
				.Builder()
				.build();


		consentInformation = UserMessagingPlatform.getConsentInformation(this);
		// The update is asynchronous. On success the form is shown if needed and the screen is set
		// up. On failure a log is written, and the screen is set up here unless the check below
		// already did so with consent from a previous session.
		consentInformation.requestConsentInfoUpdate(
				this,
				params,
				() -> // The consent information state was updated.
						// You are now ready to check if a form is available.
						UserMessagingPlatform.loadAndShowConsentFormIfRequired(
								this,
								formError ->
								{
									// Consent has been gathered.
									if(formError != null)
									{
										Log.w("ad-log", String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
									}

									// After the form step, consent decides the path: if ads are
									// allowed, setup goes through the guarded initializer;
									// otherwise the view is set up directly.
									if (consentInformation.canRequestAds())
									{
										initializeMobileAdsSdk();
									}
									else
									{
										initializeView();
									}

								}
						),
				formError ->
				{
					// Handle the error.
					Log.w("ad-log", String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
					if (!consentInformation.canRequestAds())
					{
						initializeView();
					}
				}
		);


		// Consent obtained in the previous session can be used right away.
		if (consentInformation.canRequestAds())
		{
			initializeMobileAdsSdk();
		}

	}

	private void initializeMobileAdsSdk()
	{
		// getAndSet returns the previous value, so only the first caller continues. A later call,
		// such as the success callback after onCreate already ran this, returns here.
		if (isMobileAdsInitializeCalled.getAndSet(true))
		{
			return;
		}

		initializeView();
	}

	private void initializeView()
	{
		// Hiding the progress bar marks that consent handling has finished and the buttons are
		// about to become active.
		progressBar.setVisibility(View.GONE);

		// クリックイベント取得
		findViewById(R.id.top_btn_twitter).setOnClickListener(this);
		findViewById(R.id.top_btn_facebook).setOnClickListener(this);
		findViewById(R.id.top_btn_create).setOnClickListener(this);
		findViewById(R.id.top_btn_your).setOnClickListener(this);
		findViewById(R.id.top_btn_setting).setOnClickListener(this);
		findViewById(R.id.top_btn_upgrade).setOnClickListener(this);
		findViewById(R.id.top_btn_wall_gallery).setOnClickListener(this);
		findViewById(R.id.top_btn_linestamp).setOnClickListener(this);

		// Initialize the Google Mobile Ads SDK, only where consent allows ad requests.
		if (consentInformation.canRequestAds())
		{
			MobileAds.initialize(
					this,
					new OnInitializationCompleteListener()
					{
						@Override
						public void onInitializationComplete(InitializationStatus initializationStatus) {}
					}
			);
		}

		// 課金で広告が消えていなければニュース画像を表示
		if(LimitChecker.isAdGone(this) == false)
		{
			// 画面の再生成時には表示しない
			if(isFreshStart.get())
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

				// The count starts at 0 and is incremented before the test, so the first launch
				// gives 1. With a resource value of 5, launches 1, 6 and 11 open the news screen,
				// since each leaves remainder 1. The new count is saved whether or not the screen
				// opened.
				int nStartCount = prefs.getInt(PREF_KEY_START_COUNT, 0);
				nStartCount++;
				if((nStartCount % (getResources().getInteger(R.integer.topnews_image_start_count))) == 1)
				{
					Intent intent = new Intent(this, TopNewsActivity.class);
					startActivity(intent);
				}

				SharedPreferences.Editor edit = prefs.edit();
				edit.putInt(PREF_KEY_START_COUNT, nStartCount);
				// commit writes the count synchronously before setup continues.
				edit.commit();
			}
		}

		// パーミッションの確認
		checkPermission();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Everything below runs on each return to this screen: the stored editable data is
		// cleared, the entry animations replay, and top_btn_your is shown only when saved letter
		// data exists.
		analiticsScreen(TRACKER_SCREEN_NAME);

		// 画像データをクリアしとく
		getApp().setEditableData(null);

		// アニメーション
		findViewById(R.id.top_btn_create).startAnimation(AnimationUtils.loadAnimation(this, R.anim.top_btn_create_in));
		findViewById(R.id.top_btn_your).startAnimation(AnimationUtils.loadAnimation(this, R.anim.top_btn_your_in));
		findViewById(R.id.top_btn_setting).startAnimation(AnimationUtils.loadAnimation(this, R.anim.top_btn_setting_in));
		{
			// アップグレードアニメーションの完了でポップアップを出すように
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.top_btn_upgrade_in);
			// mResultListener is handed to PopupManager only when this animation ends, and onStop
			// clears it again.
			anim.setAnimationListener(mAnimationListener);
			findViewById(R.id.top_btn_upgrade).startAnimation(anim);
		}
		// The gallery button is animated only when it is visible.
		if(findViewById(R.id.top_btn_wall_gallery).getVisibility() == View.VISIBLE)
		{
			findViewById(R.id.top_btn_wall_gallery).startAnimation(AnimationUtils.loadAnimation(this, R.anim.top_btn_gallery_in));
		}

		// アプリ内データの有無でYourの有効化
		boolean bExistData = LatterData.isExistLatterData(this);
		findViewById(R.id.top_btn_your).setVisibility(bExistData ? View.VISIBLE : View.GONE);

		// ポップアップメッセージ取得リクエスト
		PopupManager.getInstance(this).requestMessage();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Clears the listener set at the end of the upgrade animation; the next onStart animation
		// attaches it again.
		PopupManager.getInstance(this).setListener(null);
	}

	public void onClick(View v)
	{
		Intent intent = null;
		switch(v.getId())
		{
		case R.id.top_btn_twitter:
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_twitter)));
			break;

		case R.id.top_btn_facebook:
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_facebook)));
			break;

		case R.id.top_btn_create:
			intent = new Intent(this, TextInputActivity.class);
			break;

		case R.id.top_btn_your:
			intent = new Intent(this, ListActivity.class);
			break;

		case R.id.top_btn_setting:
			intent = new Intent(this, SettingsActivity.class);
			break;

		case R.id.top_btn_upgrade:
			{
				actionEvent("Upgrade", "Button");
				intent = new Intent(this, WebViewActivity.class);
				// The upgrade and linestamp pages are built by prefixing a fixed host to a path
				// from string resources, and both open in WebViewActivity.
				intent.putExtra(WebViewActivity.EXTRA_URL, "http://app-site.example/" + getString(R.string.url_upgrade));
			}
			break;

		case R.id.top_btn_wall_gallery:
			intent = new Intent(this, WallGalleryActivity.class);
			// The gallery screen receives its URL under WebViewActivity's extra key.
			intent.putExtra(WebViewActivity.EXTRA_URL, getString(R.string.url_wall_gallery));
			break;

		case R.id.top_btn_linestamp:
			intent = new Intent(this, WebViewActivity.class);
			intent.putExtra(WebViewActivity.EXTRA_URL, "http://app-site.example/" + getString(R.string.url_linestamp));
			break;

		// Any other id leaves intent null, so nothing is started.
		default:
			intent = null;
			break;
		}

		if(intent != null)
		{
			startActivity(intent);
		}
	}

	private PopupManager.OnResultListener mResultListener = new PopupManager.OnResultListener()
	{
		@Override
		public void onMessage(String strMessage)
		{
			new AlertDialog.Builder(TopActivity.this)
				.setMessage(strMessage)
				.setPositiveButton(R.string.ok, null)
				.show();
		}

		@Override
		public void onSale(boolean bSale)
		{
			// A sale switches the upgrade button to its sale background, and false switches it
			// back to the normal one.
			findViewById(R.id.top_btn_upgrade).setBackgroundResource(
						bSale ? R.drawable.top_btn_upgradesale : R.drawable.top_btn_upgrade);
		}
	};

	// アニメーション完了のリスナー
	private Animation.AnimationListener mAnimationListener = new Animation.AnimationListener()
	{
		@Override
		public void onAnimationEnd(Animation animation)
		{
			PopupManager popup = PopupManager.getInstance(TopActivity.this);
			popup.setListener(mResultListener);
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{
		}

		@Override
		public void onAnimationStart(Animation animation)
		{
		}
	};

	private static final String PREF_KEY_START_COUNT = "PrefKeyStartCount";

	private static final int REQUEST_STORAGE = 1;


	// Use an atomic boolean to initialize the Google Mobile Ads SDK and load ads once.
	private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
	/**
	 * Written in onCreate and read in initializeView, which may run later from a consent callback.
	 */
	private final AtomicBoolean isFreshStart = new AtomicBoolean(false);
	private ProgressBar progressBar;

	private ConsentInformation consentInformation;

	/**
	 * Requests storage access suited to the API level: READ_MEDIA_IMAGES from API 33 on, and
	 * WRITE_EXTERNAL_STORAGE from 23 to 32. Below 23 nothing is requested, since permissions are
	 * granted at install there. It returns true when access is already held or not needed, and
	 * false after starting a request. Both rationale branches make the same request.
	 */
	private boolean checkPermission() {
		// 33以上
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			// 権限の有無確認
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED)
			{
				if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_MEDIA_IMAGES))
				{
					// (1-1)パーミションが許可されていない場合は許可を求める
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, REQUEST_STORAGE);
					return false;
				}
				else
				{
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, REQUEST_STORAGE);
					return false;
				}
			}
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// 権限の有無確認
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			{
				if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				{
					// (1-1)パーミションが許可されていない場合は許可を求める
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
					return false;
				}
				else
				{
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode)
		{
			// Only a denial of the first requested permission shows the no_device_save notice; a
			// grant changes nothing on screen.
			case REQUEST_STORAGE:
			{
				// 要求が中断された場合、結果は空になる
				if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED)
				{
					new AlertDialog.Builder(this)
							.setMessage(R.string.no_device_save)
							.setPositiveButton(R.string.ok, null)
							.show();
				}
			}
		}
	}
}
