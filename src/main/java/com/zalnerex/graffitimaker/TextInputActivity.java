/*
 * Collects a short text, reduces it to the characters the app accepts and either passes it to
 * RandomActivity or returns it to the caller. The mode extra read in onCreate picks the branch:
 * MODE_NORMAL starts the next screen, and any other value returns the text as a result and
 * finishes. onStart sets the length cap each time the screen becomes visible, and onClick applies
 * it.
 */
package com.zalnerex.graffitimaker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextInputActivity extends BaseActivity implements View.OnClickListener, View.OnKeyListener
{
	public static final String EXTRA_MODE = "mode";
	public static final String EXTRA_INPUTTEXT = "inputtext";

	public static final int MODE_NORMAL = 1;
	public static final int MODE_RESULT = 2;

	private int mMode = MODE_NORMAL;

	private int mMaxInput;
	private AdView mAdView;


	private ConsentInformation consentInformation;

	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		consentInformation = UserMessagingPlatform.getConsentInformation(this);
		// A missing extra defaults to MODE_NORMAL.
		mMode = getIntent().getIntExtra(EXTRA_MODE, MODE_NORMAL);

		setContentView(R.layout.textinput);

		findViewById(R.id.textinput_btn_create).setOnClickListener(this);
		findViewById(R.id.textinput_text).setOnKeyListener(this);
		// The ad area starts hidden; onKey reveals it once Enter is pressed, unless the expanded
		// letter count applies.
		findViewById(R.id.ad_parent).setVisibility(View.GONE);

		// Initialize the Google Mobile Ads SDK.
		MobileAds.initialize(
				getApplicationContext(),
				new OnInitializationCompleteListener() {
					@Override
					public void onInitializationComplete(InitializationStatus initializationStatus) {}
				}
		);

		// Ads are only requested when the consent state allows it.
		if (consentInformation.canRequestAds())
		{
			// Load a banner ad.
			mAdView = (AdView)(this.findViewById(R.id.ad));
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
		}


	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The cap is 10 characters, or 20 when the expanded count applies, and the hint is
		// switched to match.
		if(LimitChecker.isLatterCountExpand(this))
		{
			mMaxInput = MAX_INPUT_PAYED;

			((EditText)findViewById(R.id.textinput_text)).setHint(R.string.guide_input_payed);
		}
		else
		{
			mMaxInput = MAX_INPUT;

			((EditText)findViewById(R.id.textinput_text)).setHint(R.string.guide_input);
		}
	}

	public void onClick(View v)
	{
		// テキスト取得
		String strText = ((EditText)findViewById(R.id.textinput_text)).getText().toString();
		// This message is shown for an empty field; once text exists it becomes
		// err_no_input_alphabet, which is shown if no accepted character survives filtering.
		int		nErrorId = R.string.err_no_input;

		if((strText != null) && (strText.length() > 0))
		{
			strText = strText.toUpperCase();
			// 記号を詰める
			Pattern ptn = Pattern.compile("[A-Z0-9\\-\\?!&Ａ-Ｚ０-９－？！＆]");
			Matcher mc = ptn.matcher(strText);
			strText = "";
			// Only matched characters are kept, so spaces and other symbols are dropped. Each
			// full-width letter, digit or -?!& is found in the first string and replaced by the
			// ASCII character at the same index in the second, aligned string. For example, "ａb
			// 1！" is uppercased to "Ａ", "B", " ", "1", "！", giving "AB1!" after the space is
			// dropped.
			while(mc.find())
			{
				String strTmp = mc.group();
				String strLit = "ＡＢＣＤＥＦＧＨＩＪＫＬＭＮＯＰＱＲＳＴＵＶＷＸＹＺａｂｃｄｅｆｇｈｉｊｋｌｍｎｏｐｑｒｓｔｕｖｗｘｙｚ－？！＆０１２３４５６７８９";
				int nIndex = strLit.indexOf(strTmp);
				if(nIndex >= 0)
				{
					strLit = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-?!&0123456789";
					strTmp = "" + strLit.charAt(nIndex);
				}
				strText += strTmp;
			}

			// 文字数上限
			if(strText.length() > mMaxInput)
			{
				strText = strText.substring(0, mMaxInput);
			}

			nErrorId = R.string.err_no_input_alphabet;
		}

		Intent intent = null;
		if((strText != null) && (strText.length() > 0))
		{
			// ボタンで分岐
			switch(v.getId())
			{
			case R.id.textinput_btn_create:
				if(mMode == MODE_NORMAL)
				{
					intent = new Intent(this, RandomActivity.class);
					intent.putExtra(EXTRA_INPUTTEXT, strText);
				}
				else
				{
					// In result mode the processed text goes back under EXTRA_INPUTTEXT, and the
					// screen closes without starting anything.
					Intent data = new Intent();
					data.putExtra(EXTRA_INPUTTEXT, strText);
					setResult(Activity.RESULT_OK, data);
					finish();
					return;
				}
				break;
			}

			if(intent != null)
			{
				startActivity(intent);
			}
		}
		else
		{
			// ポップアップ表示
			new AlertDialog.Builder(this)
				.setMessage(nErrorId)
				.setPositiveButton(R.string.ok, null)
				.show();
		}
	}

	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		boolean bRet = false;

		// Only the key-down of Enter is handled and consumed; any other key returns false, so the
		// field processes it as usual.
		if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
		{
			// ソフトキーボードを隠す
			InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

			if(LimitChecker.isLatterCountExpand(this))
			{
				findViewById(R.id.ad_parent).setVisibility(View.GONE);
			}
			else
			{
				findViewById(R.id.ad_parent).setVisibility(View.VISIBLE);
			}

			bRet = true;
		}

		return(bRet);
	}

	private static final int MAX_INPUT = 10;
	private static final int MAX_INPUT_PAYED = 20;
}
