// Stand-in for Google Play Billing (com.android.billingclient:billing, not served): a product the store offers.
package com.android.billingclient.api;

/**
 * A one-time ("inapp") product; its offer is the single one-time purchase.
 */
public class ProductDetails {
    final String productId;
    final String productType;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }

    /**
     * Null for a product that is not a one-time product.
     */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return "inapp".equals(productType) ? new OneTimePurchaseOfferDetails() : null;
    }

    public static class OneTimePurchaseOfferDetails {
    }
}
