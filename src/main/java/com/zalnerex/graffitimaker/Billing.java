/*
 * Wraps a Play Billing client for in-app products. The constructor connects to the client. Once
 * setup succeeds, it requests product details for the given ids and loads the purchases the user
 * already owns. When the details arrive, the listener registered by startSetup is told that
 * billing is ready, so startSetup must be called before that asynchronous answer comes back.
 * startPurchase launches the purchase flow and keeps the caller's listener. The client then
 * reports results through onPurchasesUpdated, which adds them to the shared purchase list and
 * acknowledges new purchases through handlePurchase before calling onSuccess.
 */
package com.zalnerex.graffitimaker;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;

public class Billing implements PurchasesUpdatedListener {
    // 購入状態
    enum PurchaseState {Purchased, NotPurchased, Unknown};

    // 購入処理完了リスナ
    public interface OnPurchaseResultListener {
        void onSuccess(@NonNull List<String> products);
        void onError();
    };

    // 購入情報応答リスナ
    public interface OnPurchasesResponseListener {
        void onSuccess(int purchases);
    };

    // 課金処理初期化完了リスナ
    public interface OnSetupFinishedListener {
        void onSetupFinished(@NonNull Billing billing);
    };

    /**
     * Built with this object as the purchase listener, so onPurchasesUpdated receives every
     * purchase result from the flow.
     */
    private BillingClient mBillingClient;
    /**
     * Stays null until a product-details query returns OK. startPurchase treats null as "not
     * ready" and reports onError.
     */
    private List<ProductDetails> mProductDetailsList = null;
    /**
     * Null until queryPurchasesList first runs, which happens once setup succeeds. After that it
     * is replaced by a new empty list on each query and filled asynchronously.
     */
    private List<Purchase> mPurchaseList = null;

    private OnSetupFinishedListener onSetupFinishedListener;
    /**
     * Set only when launchBillingFlow returns OK, and cleared after the first successful
     * acknowledgement.
     */
    private OnPurchaseResultListener onPurchaseListener = null;

    public Billing(Context context, String [] productIdList) {
        mBillingClient = BillingClient
                .newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // The connection is asynchronous. If it disconnects, nothing is retried here.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // If setup does not return OK, no product details are loaded, so startPurchase
                // keeps reporting onError.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    loadProductDetails(productIdList);
                    queryPurchasesList();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            // Relies on mPurchaseList having been created by queryPurchasesList during setup.
            mPurchaseList.addAll(purchases);
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            if (this.onPurchaseListener != null) {
                this.onPurchaseListener.onError();
            }
        } else {
            if (this.onPurchaseListener != null) {
                this.onPurchaseListener.onError();
            }
        }
    }

    // 課金処理確認
    public void handlePurchase(Purchase purchase) {
        // Only purchases that are PURCHASED and not yet acknowledged get acknowledged. Pending or
        // already-acknowledged purchases cause no callback, so onSuccess fires only through this
        // acknowledgement path.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (onPurchaseListener != null) {
                                onPurchaseListener.onSuccess(purchase.getProducts());
                                // Cleared so that a later purchase in the same batch, or a later
                                // update, does not report success to this flow's caller a second
                                // time.
                                onPurchaseListener = null;
                            }
                        }
                    }
                });
            }
        }
    }

    // 製品情報取得
    private void loadProductDetails(String [] productIds) {
        // Each id is requested as an INAPP product. Ids the store does not know are just left out
        // of the answer.
        List<QueryProductDetailsParams.Product> QueryProductDetailsParamsList = new ArrayList<>();
        for (String productId : productIds) {
            QueryProductDetailsParamsList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());
        }
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(QueryProductDetailsParamsList)
                        .build();
        mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> productDetailsList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Replaces any earlier list. Only after this step can startPurchase find
                    // products.
                    mProductDetailsList = productDetailsList;
                    onSetupFinishedListener.onSetupFinished(Billing.this);
                }
            }
        });
    }

    // 課金処理初期化終了通知設定
    void startSetup(OnSetupFinishedListener listener) {
        this.onSetupFinishedListener = listener;
    }

    // ProductDetailsParam取得
    private List<BillingFlowParams.ProductDetailsParams> getProductDetailParams(String product) {
        // Returns at most one entry, for the first product whose id matches. If the id is unknown,
        // the list is empty.
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        for (ProductDetails productDetails : mProductDetailsList) {
            // For Strings, compareTo returning 0 is the same as equals.
            if (productDetails.getProductId().compareTo(product) == 0) {
                productDetailsParamsList.add(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build());
                break;
            }
        }
        return productDetailsParamsList;
    }

    // 購入処理
    public void startPurchase(Activity activity, String product, OnPurchaseResultListener listener) {
        if (this.mProductDetailsList == null) {
            if (listener != null) {
                listener.onError();
            }
            return;
        }
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = getProductDetailParams(product);
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();
        BillingResult billingResult =
                mBillingClient.launchBillingFlow(activity, billingFlowParams);
        // An already-owned item counts as success at once: the requested id is passed back
        // synchronously, and no listener is stored. For any other response code besides OK, the
        // listener is neither called nor kept.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            if (listener != null) {
                List<String> skus = new ArrayList<>();
                skus.add(product);
                listener.onSuccess(skus);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // 結果はonPurchasesUpdatedで非同期に通知される
            this.onPurchaseListener = listener;
        }
    }

    // 購入情報再取得
    public void queryPurchasesList() {
        // A new list is created before the query, so callers of getPurchaseList may briefly see it
        // empty until the answer arrives.
        this.mPurchaseList = new ArrayList<>();
        mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                // The results are appended whatever the response code is.
                mPurchaseList.addAll(list);
            }
        });
    }

    // 購入リスト取得
    @Nullable
    public List<Purchase> getPurchaseList() {
        // Returns the live list, not a copy. It is null before the first query.
        return this.mPurchaseList;
    }

    boolean isSupported() {
        // Always reports support, whatever the client's state.
        return true;
    }
}
