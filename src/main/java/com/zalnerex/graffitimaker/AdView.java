/*
 * Wraps ad banners in one frame that picks an ad network by the default locale and stays hidden
 * when ads are turned off. Construction builds a Mediba banner and an AdMob banner, both hidden,
 * and callers then call updateAd. updateAd shows the Mediba banner for ja or ja_JP locales and
 * loads AdMob for any other locale. Mediba load results arrive through a listener, which switches
 * the frame's visibility on the handler's thread.
 */
package com.zalnerex.graffitimaker;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;

import java.util.Locale;

import jp.co.cyberagent.AMoAdView;

import mediba.ad.sdk.android.openx.MasAdListener;
import mediba.ad.sdk.android.openx.MasAdView;

public class AdView extends FrameLayout {
    /**
     * Keys looked up in the manifest metadata through Application.getMetaData. The two publisher
     * keys select the unit id passed to the AdMob banner, not a Mediba one.
     */
    private static final String 			MEDIBAAD_AUID             	= "MEDIBAAD_AUID";
    private static final String 			MEDIBAAD_PUBLISHER_ID      	= "ADMOB_PUBLISHER_ID";
    private static final String 			MEDIBAAD_PUBLISHER_ID_JA  	= "ADMOB_PUBLISHER_ID_JA";
    private static final String 			AMOAD_SID                 	= "AMOAD_SID";
    private static final String 			AMOAD_INTERVAL            	= "AMOAD_INTERVAL";

    private MasAdView						mMasAdView					;
    private AMoAdView						mAMoAdView					;
    private com.google.ads.AdView			mAdMob						;
    private Handler							mHandler					= new Handler();

    public AdView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public AdView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        // When ads are off, no child view is created and the banner fields stay null; updateAd
        // checks the same condition before it touches them.
        if(LimitChecker.isAdGone(getContext())){
        }else{
        	// Requires the application context to be this app's Application class, and the view's
        	// own context to be an Activity for the AdMob constructor; otherwise the casts throw
        	// ClassCastException.
        	Application application = (Application)getContext().getApplicationContext();
        	// Mediba
            mMasAdView = new MasAdView(getContext());
			mMasAdView.setAuid(application.getMetaData(MEDIBAAD_AUID));
			mMasAdView.setAdListener(mMasAdListener);
			mMasAdView.setVisibility(GONE);
			this.addView(mMasAdView);
			// AdMob
			String strId;
			// Locale.equals is exact, so only ja_JP and plain ja pick the Japanese unit id.
			// Japanese with any other country falls through to the general id.
			if( Locale.getDefault().equals(Locale.JAPAN) || Locale.getDefault().equals(Locale.JAPANESE) ){
				strId = application.getMetaData(MEDIBAAD_PUBLISHER_ID_JA);
			}else{
				strId = application.getMetaData(MEDIBAAD_PUBLISHER_ID);
			}
        	mAdMob = new com.google.ads.AdView((Activity)getContext(), AdSize.BANNER, strId);
    		mAdMob.setVisibility(GONE);
    		this.addView(mAdMob);
    		setVisibility(GONE);
        }
    }

    public void updateAd() {
    	
    	if(LimitChecker.isAdGone(getContext())){
    		// 広告非表示
    		setVisibility(GONE);
    	}else if((Locale.getDefault().equals(Locale.JAPAN) || Locale.getDefault().equals(Locale.JAPANESE))){
        	updateMedibaAd();
    	}else{
            updateAdMob();
    	}
    }

    // MEDIBAAD広告更新
    private void updateMedibaAd() {
        mMasAdView.start();
        mMasAdView.setVisibility(VISIBLE);
        mAdMob.setVisibility(GONE);
        setVisibility(VISIBLE);
    }

    //AMOAD広告更新
    private void updateAMoAd() {
    	mAMoAdView.requestFreshAd();
        mAMoAdView.setVisibility(VISIBLE);
        mAdMob.setVisibility(GONE);
        setVisibility(VISIBLE);
	}

	// AdMob更新
    private void updateAdMob() {
    	if(mAdMob!=null){
            AdRequest adRequest = new AdRequest();
            adRequest.addTestDevice("35F2094B720A6584D2FCDBC481FEFEFC");

            mAdMob.loadAd(adRequest);
            mAdMob.setVisibility(VISIBLE);
            if(mAMoAdView!=null)mAMoAdView.setVisibility(GONE);
            setVisibility(VISIBLE);
    	}
     }

    public boolean isWide() {
    	DisplayMetrics metrics = new DisplayMetrics();
    	((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // True when height exceeds 1.5 times width. A 480 by 800 screen gives 480*480/320 = 720,
        // and 800 > 720 returns true. Integer division truncates the product.
        return metrics.heightPixels > (metrics.widthPixels * 480 / 320);
    }
    

    ////////////////////////////////////////
    // MEDIBA SDK
    // Listener
    private MasAdListener mMasAdListener = new MasAdListener() {
        // 着信時
        @Override
        public void onReceiveAd() {
            showView(true);
        }

        // 着信失敗時
        @Override
        public void onFailedToReceiveAd() {
            showView(false);
        }

        // 更新広告着信時
        @Override
        public void onReceiveRefreshedAd() {
            showView(true);
        }

        // 更新広告着信失敗時
        @Override
        public void onFailedToReceiveRefreshedAd() {
            showView(false);
        }
    };

    /**
     * Every listener callback lands here. The change is posted instead of applied directly, so it
     * runs on the handler's thread whichever thread the SDK calls back on.
     */
    private void showView(final boolean isSuccess) {
		// UIスレッドで表示を切り替える
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only the outer frame is switched; the Mediba child keeps the visibility that
                // updateMedibaAd gave it, so a failed load hides the whole banner area.
                setVisibility(isSuccess && mMasAdView != null ? VISIBLE : GONE);
            }
        });

    }
}
