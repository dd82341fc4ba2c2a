// Stand-in for Google Play Billing (com.android.billingclient:billing, not served): a store that connects at once and answers unpaid unless a test sets it paid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The store offers any product it is asked about. A purchase flow ends as cancelled by the user,
 * so nothing is bought, unless a test has called setPurchasesPaid(true); then it ends with a
 * purchase that can be consumed once. Listeners are called before the call returns.
 */
public class BillingClient {
    private static volatile boolean purchasesPaid = false;

    private final PurchasesUpdatedListener listener;
    private final Set<String> unconsumedTokens = new HashSet<>();
    private boolean connected = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * For tests only: whether purchase flows end paid. Unpaid by default.
     */
    public static void setPurchasesPaid(boolean paid) {
        purchasesPaid = paid;
    }

    /**
     * The context is ignored here, while the real builder needs it to reach the Google Play
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * This always succeeds, while the real client binds to Google Play asynchronously and can
     * report a failed setup.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        connected = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        if (!connected) {
            responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "not connected"), Collections.emptyList());
            return;
        }
        List<ProductDetails> details = new ArrayList<>();
        // Every id asked about is offered, while the real store answers only for products set up
        // for the app.
        for (QueryProductDetailsParams.Product product : params.productList) {
            details.add(new ProductDetails(product.productId, product.productType));
        }
        responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        }
        if (!purchasesPaid) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "cancelled"), null);
            return new BillingResult(BillingResponseCode.OK, "");
        }
        List<Purchase> purchases = new ArrayList<>();
        for (BillingFlowParams.ProductDetailsParams item : params.productDetailsParamsList) {
            String token = UUID.randomUUID().toString();
            synchronized (unconsumedTokens) {
                unconsumedTokens.add(token);
            }
            purchases.add(new Purchase("GPA." + UUID.randomUUID(), item.productDetails.productId, token, System.currentTimeMillis()));
        }
        listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), purchases);
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        boolean owned;
        synchronized (unconsumedTokens) {
            owned = unconsumedTokens.remove(params.purchaseToken);
        }
        BillingResult result = owned
                ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "item not owned");
        responseListener.onConsumeResponse(result, params.purchaseToken);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * This builds without checks, while the real build() throws when no purchases listener is
         * set or pending purchases were not enabled.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }
}
