package com.welrerio.wifi.WebService.Models;

/**
 * A product the server sells through a payment carrier.
 */
public class SOPayProductInfo {
    private String productId;

    public String getProductId() {
        return productId;
    }
}
