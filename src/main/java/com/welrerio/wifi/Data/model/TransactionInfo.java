package com.welrerio.wifi.Data.model;

/**
 * A Google Play purchase waiting for the server: the purchase token is the transactionId and the
 * server's order id is kept with it, so a retried verification reuses the same order.
 */
public class TransactionInfo {
    private String transactionId;
    private String orderId;

    public TransactionInfo() {
    }

    public TransactionInfo(String orderId, String transactionId) {
        this.orderId = orderId;
        this.transactionId = transactionId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
}
