// Stand-in for Google Play Billing (com.android.billingclient:billing, not served): a completed purchase.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/**
 * The stand-in store does not sign purchases, so the signature is empty.
 */
public class Purchase {
    private final String orderId;
    private final String productId;
    private final String purchaseToken;
    private final long purchaseTime;

    Purchase(String orderId, String productId, String purchaseToken, long purchaseTime) {
        this.orderId = orderId;
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public String getOriginalJson() {
        return "{\"orderId\":\"" + orderId + "\",\"productId\":\"" + productId + "\",\"purchaseTime\":"
                + purchaseTime + ",\"purchaseState\":0,\"purchaseToken\":\"" + purchaseToken + "\"}";
    }

    public String getSignature() {
        return "";
    }

    public String getDeveloperPayload() {
        return "";
    }
}
