/*
 * Gates paid features and font purchases on the purchase list of a shared Billing object, which
 * setBilling must install first; until then every product counts as not purchased. The feature
 * methods all reduce to isPayedVersion, and most check... methods also show a toast when the
 * feature is locked. Fonts are matched by the product id taken from the folder path after its
 * first slash. Resource arrays list font folders and bundles, and each bundle's first comma field
 * is its own product id. Lists read from resources are cached in static fields.
 */
package com.zalnerex.graffitimaker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

public class LimitChecker {

    static final String PRODUCT_ID_PAYED_VERSION_OLD = "paid_version";
    static final String PRODUCT_ID_PAYED_VERSION = "advanced_functions";
    static final String PRODUCT_ID_FONT_WRITER2 = "font_writer2";
    private static Billing mBilling;
    private static ArrayList<String> mFontPayedVersion;
    private static ArrayList<String> mFontPurchase;
    private static ArrayList<String> mProductIdList;

    static void setBilling(Billing billing) {
        mBilling = billing;
    }

    /**
     * True when the current paid product is owned directly or through a bundle that contains it,
     * or when the old paid product id is owned.
     */
    static boolean isPayedVersion(Context context) {
        if (isProductIdPurchased(context, PRODUCT_ID_PAYED_VERSION)) {
            return true;
        }
        // ※＠確認の必要あり
        if (getPurchaseState(PRODUCT_ID_PAYED_VERSION_OLD) == Billing.PurchaseState.Purchased) {
            return true;
        }
        return false;
    }

    static boolean checkPayedVersion(Activity activity,
                                     OnRequestPurchaseListener onRequestPurchaseListener) {
        // Same result as isPayedVersion, plus a short toast when it is false.
        boolean is_limit = isPayedVersion(activity);
        if (!is_limit) {
            Toast.makeText(activity, R.string.check_payed_version, Toast.LENGTH_SHORT).show();
        }
        return is_limit;
    }

    static void requestPurchase(Activity activity, String productId,
                                OnRequestPurchaseListener onRequestPurchaseListener,
                                Billing.OnPurchaseResultListener purchaseResultListener) {
        // Does nothing without a Billing object and shows an OK dialog when billing is
        // unsupported. Otherwise it starts the purchase flow and then notifies
        // onRequestPurchaseListener; the purchase result arrives separately through
        // purchaseResultListener.
        if (mBilling == null)
            return;
        // 購入画面をだす
        if (!mBilling.isSupported()) {
            // 対応してない場合の処理
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.not_billing_support)
                    .setPositiveButton(R.string.ok, null).show();
            return;
        }
        mBilling.startPurchase(activity, productId, purchaseResultListener);
        if (onRequestPurchaseListener != null)
            onRequestPurchaseListener.onRequest();
    }

    /**
     * テキストを変更できるか？
     * @return 有料版
     */
    static boolean checkChangeText(Activity activity) {
        return checkPayedVersion(activity, null);
    }
    static boolean isChangeText(Context context) {
        return isPayedVersion(context);
    }

    static boolean checkPaletteWhiteBlack(Activity activity) {
        return checkPayedVersion(activity, null);
    }

    static boolean isPaletteWhiteBlack(Context context) {
        return isPayedVersion(context);
    }

    static boolean checkLayerOff(Activity activity) {
        return checkPayedVersion(activity, null);
    }

    static boolean isLayerOff(Context context) {
        return isPayedVersion(context);
    }

    /**
     * 大サイズの作成ができるか？
     * @return 有料版
     */
    static boolean checkSelectSaveSize(Context context) {
        return isPayedVersion(context);

    }
    static boolean checkTransparentBackground(Activity activity) {
        return checkPayedVersion(activity, null);
    }

    static boolean isTransparentBackground(Context context) {
        return isPayedVersion(context);
    }

    /**
     * ２以上の文字のロック
     * @return 有料版
     */
    static boolean isLatterCountExpand(Context context) {
        return isPayedVersion(context);
    }

    static boolean checkMyColor(Activity activity) {
        return checkPayedVersion(activity, null);
    }

    static boolean isMyColor(Context context) {
        return isPayedVersion(context);
    }

    /**
     * 広告表示をしない処理
     * @return true:広告表示しない
     */
    static boolean isAdGone(Context context) {
        // Ads are hidden for the paid version or when any separately sold font is owned; bundle
        // ownership alone is not checked here.
        boolean ret = false;
        if (isPayedVersion(context)) {
            return true;
        }

        // Called only to fill mFontPurchase; the empty path makes its return value irrelevant.
        isPurchaseFont(context, "");
        for (int i=0; i<mFontPurchase.size(); i++) {
            if (getPurchaseState(mFontPurchase.get(i)) == Billing.PurchaseState.Purchased) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    static boolean isPayedVersionFont(Context context, String fontFileDir) {
        if(mFontPayedVersion==null) {
            mFontPayedVersion = new ArrayList<>();
            TypedArray fontDirs = context.getResources().obtainTypedArray(R.array.font_list_payed_version);
            for(int i=0;i<fontDirs.length();i++) {
                mFontPayedVersion.add(fontDirs.getString(i));
            }
        }
        // This is an exact match on the whole folder path, not on the product id.
        return mFontPayedVersion.contains(fontFileDir);
    }

    /**
     * Compares product ids, so any path whose part after the first slash matches counts; for
     * example, "font/abc" and "abc" both give "abc".
     */
    static boolean isPurchaseFont(Context context, String fontFileDir) {
        String product_id = getFontProductId(fontFileDir);
        if(mFontPurchase ==null) {
            mFontPurchase = new ArrayList<>();
            TypedArray fontDirs = context.getResources().obtainTypedArray(R.array.font_list_purchase);
            for(int i=0;i<fontDirs.length();i++) {
                String item = fontDirs.getString(i);
                mFontPurchase.add(getFontProductId(item));
            }
        }
        return mFontPurchase.contains(product_id);
    }

    static boolean isFontPurchased(Activity activity, String fontFileDir) {
        // Fonts that are neither sold separately nor a bundle id are free and return true. A sold
        // font unlocks when its product, or a bundle containing it, is owned; the font_writer2
        // product also unlocks with the old paid product.
        if( (isPurchaseFont(activity, fontFileDir) || isProductIdSetItem(activity, fontFileDir))) {

            if (getFontProductId(fontFileDir).equals(PRODUCT_ID_FONT_WRITER2)) {
                if (getPurchaseState(PRODUCT_ID_PAYED_VERSION_OLD) == Billing.PurchaseState.Purchased) {
                    return true;
                }
            }
            if (isProductIdPurchased(activity, getFontProductId(fontFileDir)) ) {
                return true;
            }
            return false;
        }
        return true;
    }

    static boolean checkFontPurchased(Activity activity, String fontFileDir, int image_id,
                                      OnRequestPurchaseListener onRequestPurchaseListener,
                                      Billing.OnPurchaseResultListener purchaseResultListener) {
        // When the font is locked, the purchase flow starts and false is returned at once, before
        // the purchase completes.
        if (isFontPurchased(activity, fontFileDir)) {
            return true;
        }
        // リクエストを出す
        requestPurchase(activity, getFontProductId(fontFileDir), onRequestPurchaseListener, purchaseResultListener);
        return false;
    }

    // フォントパスからプロダクトID取得
    private static String getFontProductId(String fontFileDir) {
        String product_id;
        // Keeps everything after the first slash, or the whole string when there is none; for
        // example, "font/abc/def" gives "abc/def".
        int indexOf = fontFileDir.indexOf("/");
        if (indexOf < 0) {
            product_id = fontFileDir;
        } else {
            product_id = fontFileDir.substring(indexOf + 1);
        }
        return product_id;
    }

    static boolean isProductIdPurchased(Context context, String productId) {
        if( getPurchaseState(productId) == Billing.PurchaseState.Purchased )
            return true;

        // A bundle entry matches when the product id occurs anywhere in its text, and it counts
        // when the bundle's own id, its first comma field, is owned.
        TypedArray typedArray = context.getResources().obtainTypedArray(R.array.purchase_set);
        for(int i=0;i<typedArray.length();i++) {
            String set = typedArray.getString(i);
            if(set.indexOf(productId)<0) continue;
            String[] dat = set.split(",");
            if( getPurchaseState(dat[0]) == Billing.PurchaseState.Purchased ) {
                return true;
            }
        }
        typedArray.recycle();
        return false;
    }

    // セット品のIDかチェック
    private static boolean isProductIdSetItem(Context context, String productId) {
        TypedArray typedArray = context.getResources().obtainTypedArray(R.array.purchase_set);
        for(int i=0;i<typedArray.length();i++) {
            String[] dat = typedArray.getString(i).split(",");
            if( dat[0].equals(productId) ) {
                return true;
            }
        }
        return false;
    }

    static String[] getProductIdList(Context context) {
        // The list is built once: the two paid-version ids, then the separately sold font ids,
        // then every bundle id. Each call returns a new array copied from the cached list.
        if(mProductIdList!=null) {
            String[] array = mProductIdList.toArray(new String[0]);
            return array;
        }
        mProductIdList = new ArrayList<>();
        mProductIdList.add(PRODUCT_ID_PAYED_VERSION_OLD);
        mProductIdList.add(PRODUCT_ID_PAYED_VERSION);
        // フォントリスト生成
        isPurchaseFont(context, "");
        for (int i=0; i<mFontPurchase.size(); i++) {
            mProductIdList.add(mFontPurchase.get(i));
        }
        // セット
        TypedArray typedArray = context.getResources().obtainTypedArray(R.array.purchase_set);
        for(int i=0;i<typedArray.length();i++) {
            String[] dat = typedArray.getString(i).split(",");
            String productID=dat[0];
            mProductIdList.add(productID);
        }
        typedArray.recycle();
        return mProductIdList.toArray(new String[0]);
    }

    private static Billing.PurchaseState getPurchaseState(String productId) {
        // Only Purchased or NotPurchased is ever returned; a product counts as purchased when any
        // purchase in the billing list includes its id.
        if(mBilling==null) return Billing.PurchaseState.NotPurchased;
        // すでに購入済みかチェック
        List<Purchase> list = mBilling.getPurchaseList();
        for(int i=0;i<list.size();i++) {
            List<String> ids = list.get(i).getProducts();
            if(ids.contains(productId)) {
                return Billing.PurchaseState.Purchased;
            }
        }
        return Billing.PurchaseState.NotPurchased;
    }

    public interface OnRequestPurchaseListener {
        void onRequest();
    }
}
