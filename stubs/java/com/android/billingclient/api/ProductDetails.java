// Stand-in for Google Play Billing (billing service; README): no store here, so everyone is unpaid.
package com.android.billingclient.api;

public class ProductDetails {
    private final String mProductId;

    ProductDetails(String productId) {
        mProductId = productId;
    }

    public String getProductId() {
        return mProductId;
    }
}
