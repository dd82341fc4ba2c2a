// Stand-in for Google Play Billing (com.android.billingclient:billing, not served): a response code and its message.
package com.android.billingclient.api;

/**
 * The outcome of a billing call; codes are those of BillingClient.BillingResponseCode.
 */
public class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }

    @Override
    public String toString() {
        return "Response Code: " + responseCode + ", Debug Message: " + debugMessage;
    }
}
