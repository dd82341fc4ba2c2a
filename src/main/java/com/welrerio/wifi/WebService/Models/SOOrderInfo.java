package com.welrerio.wifi.WebService.Models;

/**
 * An order the server opened for a purchase.
 */
public class SOOrderInfo {
    private String orderId;

    public String getOrderId() {
        return orderId;
    }
}
