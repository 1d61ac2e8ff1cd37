/*
 * Application object that holds process-wide state for the app and is reachable through a static
 * instance set in onCreate. It keeps the layout data and bitmap being edited, and at most one of
 * each of three spinner progress dialogs. onCreate asks for the wall alias file to be deleted on
 * exit, activates app event logging and starts billing setup. The billing object is given to
 * LimitChecker and stored only when setup finishes, so getBilling returns null until then. A
 * premium flag in SharedPreferences chooses which wall cache image name getWallCacheImageName
 * returns; presetWallMode and toggleWallPremiumMode write it.
 */
package com.zalnerex.graffitimaker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.multidex.MultiDexApplication;

import com.facebook.appevents.AppEventsLogger;

import java.io.File;

public class GraffitiApplication extends MultiDexApplication
{
  private static final String PREF_CUSTOM = "graffitimaker";
  private static final String PREF_KEY_PREMIUM = "ispremium";
  private static final boolean PREF_DEF_PREMIUM = false;

  /**
   * Null until onCreate runs, so callers before that point get null from getInstance.
   */
  private static GraffitiApplication mInstance = null;
  public static GraffitiApplication getInstance()
  {
    return mInstance;
  }
  
  private LatterData mEditableData=null;
  private Bitmap mEditableBmp=null;
  
  private ProgressDialog mWatiDialog = null;
  private ProgressDialog mGetNewestWallDialog = null;
  private ProgressDialog mUploadDialog = null;
  private Billing mBilling=null;
  
  @Override
  public void onCreate ()
  {
    super.onCreate ();
    
    try {
      // Any exception is swallowed so a failure here cannot stop application startup.
      String filename = getFilesDir ().getAbsolutePath () + "/" + WallManager.ALIAS_WALLIMAGE;
      File file = new File (filename);
      file.deleteOnExit ();
      
    } catch (Exception ex) {
    }
    
    mInstance = this;
    AppEventsLogger.activateApp(this);
    
    String[] ids = LimitChecker.getProductIdList (this);
    Billing billing = new Billing (this, ids);
    // The listener fires later, so mBilling stays null until setup has finished.
    billing.startSetup (new Billing.OnSetupFinishedListener ()
    {
      @Override
      public void onSetupFinished (Billing billing)
      {
        LimitChecker.setBilling (billing);
        
        mBilling=billing;
      }
    });
  }
  
  @Override
  public void onTerminate()
  {
    super.onTerminate ();
  }
  
  public void setEditableData (LatterData data)
  {
    mEditableData=data;
  }
  public LatterData getEditableData ()
  {
    return mEditableData;
  }
  /**
   * Returns the same bitmap it was given, letting callers chain the assignment.
   */
  public Bitmap setEditableBitmap (Bitmap bmp)
  {
    mEditableBmp=bmp;
    
    return mEditableBmp;
  }
  public Bitmap getEditableBitmap ()
  {
    return mEditableBmp;
  }
  public String getMetaData (String key)
  {
    String ret = null;
    try {
      ApplicationInfo app = getPackageManager ().getApplicationInfo (getPackageName (), PackageManager.GET_META_DATA);
      Bundle bundle = app.metaData;
      // A missing key or an absent metaData bundle throws, and the catch below turns that into a
      // null result.
      ret = bundle.get (key).toString ();
      
    } catch (Exception ex) {
      ret = null;
    }
    
    return ret;
  }
  
  public void showWaitDialog (Activity activity)
  {
    // While a dialog is showing, further show calls do nothing until the matching dismiss clears
    // the field.
    if (mWatiDialog != null) {
      return;
    }
    
    mWatiDialog = new ProgressDialog (activity);
    mWatiDialog.setMessage (getString (R.string.please_wait));
    mWatiDialog.setProgressStyle (ProgressDialog.STYLE_SPINNER);
    // Not cancelable, so only dismissWaitDialog can remove it.
    mWatiDialog.setCancelable (false);
    mWatiDialog.show ();
  }
  public void dismissWaitDialog ()
  {
    // A dismiss with no dialog showing is a no-op, so extra dismiss calls are harmless.
    if (mWatiDialog == null) {
      return;
    }
    mWatiDialog.dismiss ();
    mWatiDialog = null;
  }
  
  public void showGetNewestWallDialog (Activity activity)
  {
    if (mGetNewestWallDialog != null) {
      return;
    }
    
    mGetNewestWallDialog = new ProgressDialog (activity);
    mGetNewestWallDialog.setMessage (getString (R.string.get_newest_wall));
    mGetNewestWallDialog.setProgressStyle (ProgressDialog.STYLE_SPINNER);
    mGetNewestWallDialog.setCancelable (false);
    mGetNewestWallDialog.show ();
  }
  public void dismissGetNewestWallDialog ()
  {
    if (mGetNewestWallDialog == null) {
      return;
    }
    mGetNewestWallDialog.dismiss ();
    mGetNewestWallDialog = null;
  }
  
  public void showUploadDialog (Activity activity)
  {
    if (mUploadDialog != null) {
      return;
    }
    
    mUploadDialog = new ProgressDialog (activity);
    mUploadDialog.setMessage (getString (R.string.upload_now));
    mUploadDialog.setProgressStyle (ProgressDialog.STYLE_SPINNER);
    mUploadDialog.setCancelable (false);
    mUploadDialog.show ();
  }
  public void dismissUploadDialog ()
  {
    if (mUploadDialog == null) {
      return;
    }
    mUploadDialog.dismiss ();
    mUploadDialog = null;
  }
  
  public Billing getBilling() { return mBilling; }
  
  public boolean isWallPremiumMode ()
  {
    boolean ret = PREF_DEF_PREMIUM;
    
    SharedPreferences pref = getSharedPreferences (PREF_CUSTOM, MODE_PRIVATE);
    // Defaults to false when the flag has never been written.
    ret = pref.getBoolean (PREF_KEY_PREMIUM, PREF_DEF_PREMIUM);
    
    return ret;
  }
  public void presetWallMode ()
  {
    boolean flg = false;
    // The flag becomes true only when LimitChecker reports an expanded count; otherwise it is
    // reset to false.
    boolean isppremium = LimitChecker.isLatterCountExpand (this);
    if (isppremium) {
      flg = true;
    }
    
    SharedPreferences pref = getSharedPreferences (PREF_CUSTOM, MODE_PRIVATE);
    // commit writes synchronously, so the next read sees the new value.
    pref.edit ().putBoolean (PREF_KEY_PREMIUM, flg).commit ();
  }
  public void toggleWallPremiumMode ()
  {
    SharedPreferences pref = getSharedPreferences (PREF_CUSTOM, MODE_PRIVATE);
    boolean flg = pref.getBoolean (PREF_KEY_PREMIUM, PREF_DEF_PREMIUM);
    
    flg = !flg;
    
    // Flips the stored value; with nothing stored yet, false flips to true.
    pref.edit ().putBoolean (PREF_KEY_PREMIUM, flg).commit ();
  }
  public String getWallCacheImageName ()
  {
    // Free image name unless the premium flag is set.
    String ret = WallManager.FREE_WALLIMAGE;
    
    if (isWallPremiumMode ()) {
      ret = WallManager.PREMIUM_WALLIMAGE;
    }
    
    return ret;
  }
}
