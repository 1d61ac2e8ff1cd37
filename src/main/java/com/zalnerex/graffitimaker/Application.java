/*
 * Holds state for the whole application: it starts analytics and billing when the process starts,
 * keeps the layout data and bitmap currently being edited, reads manifest metadata, and owns three
 * spinner dialogs. Billing setup is asynchronous, so getBilling returns null until the setup
 * callback has run and handed the instance to LimitChecker and this class.
 */
package com.zalnerex.graffitimaker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class Application extends android.app.Application {
	/**
	 * Static and assigned in onCreate; the tracking methods assume onCreate has already run.
	 */
	private static Tracker mTracker;
	
	private LatterData mEditableData = null;
	private Bitmap mEditableBmp = null;
	
	private Billing mPay = null;
	
    private ProgressDialog mWatiDialog = null;
    private ProgressDialog mGetNewestWallDialog = null;
    private ProgressDialog mUploadDialog = null;

    private Billing mBilling = null;

    @Override
    public void onCreate() {
		super.onCreate();
		mTracker = EasyTracker.getInstance(getApplicationContext());

        // ビリングインスタンス生成
        String[] skuList = LimitChecker.getProductIdList(this);
        final Billing billing = new Billing(this, skuList);
        // ビリングセットアップ
        billing.startSetup(new Billing.OnSetupFinishedListener() {
            @Override
            public void onSetupFinised(Billing billing) {
                // 有料版認証
                LimitChecker.setBilling(billing);

                // インスタンスを持っておく
                Application.this.mBilling = billing;
            }

        });
	}
	@Override
	public void onTerminate() {
		super.onTerminate();
	}
	
	public void setEditableData(final LatterData data){
		mEditableData = data;
	}
	public LatterData getEditableData(){
		return mEditableData;
	}
	
	/**
	 * Returns the same bitmap it was given, so a call can be chained.
	 */
	public Bitmap setEditableBitmap(final Bitmap bmp){
		mEditableBmp = bmp;
		return mEditableBmp;
	}
	public Bitmap getEditableBitmap(){
		return mEditableBmp;
	}

	public String getMetaData(final String name){
		String value = null;
		try {
			final PackageManager pm = getPackageManager();
			final ApplicationInfo app = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			// A missing key makes get return null, and toString then throws. That exception is
			// caught, as is a missing package, so any failure yields null.
			value = app.metaData.get(name).toString();
		} catch(final Exception ignored){
		}
		return value;
	}

    public void showWaitDialog(final Activity activity){
    	// Each show method does nothing while its dialog is open, so repeated calls never stack
    	// dialogs. The matching dismiss clears the field, so the next show builds a new dialog
    	// bound to the given activity.
    	if(mWatiDialog == null){
			mWatiDialog = new ProgressDialog(activity);
			mWatiDialog.setMessage(getString(R.string.please_wait));
			mWatiDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mWatiDialog.setCancelable(false);
			mWatiDialog.show();
		}
    }
    public void dismissWaitDialog(){
    	if(mWatiDialog!=null){
    		mWatiDialog.dismiss();
    		mWatiDialog = null;
    	}
    }

    public void showGetNewestWallDialog(final Activity activity){
        if(mGetNewestWallDialog == null){
            mGetNewestWallDialog = new ProgressDialog(activity);
            mGetNewestWallDialog.setMessage(getString(R.string.get_newest_wall));
            mGetNewestWallDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mGetNewestWallDialog.setCancelable(false);
            mGetNewestWallDialog.show();
        }
    }
    public void dismissGetNewestWallDialog(){
        if(mGetNewestWallDialog!=null){
            mGetNewestWallDialog.dismiss();
            mGetNewestWallDialog = null;
        }
    }

    public void showUploadDialog(final Activity activity){
        if(mUploadDialog == null){
            mUploadDialog = new ProgressDialog(activity);
            mUploadDialog.setMessage(getString(R.string.upload_now));
            mUploadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mUploadDialog.setCancelable(false);
            mUploadDialog.show();
        }
    }
    public void dismissUploadDialog(){
        if(mUploadDialog!=null){
            mUploadDialog.dismiss();
            mUploadDialog = null;
        }
    }

    // Google Analytics
    public void trackPageView(final String pageData) {
		// The &cd field is set on the tracker itself, so it also applies to later hits sent
		// through it.
		mTracker.set("&cd", pageData);
		mTracker.send(MapBuilder.createAppView().build());
	}
	public void trackClick(final String action, final String label, final int value) {
		// Every click event uses the Clicks category; the int value is widened to long as the
		// builder expects.
		mTracker.send(MapBuilder.createEvent("Clicks", action, label, (long)value).build());
	}
	public void dispatchTracking() {
		((EasyTracker)mTracker).dispatchLocalHits();
	}

    public Billing getBilling(){
        return mBilling;
    }
}
