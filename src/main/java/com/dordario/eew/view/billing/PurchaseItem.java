/*
 * Value object for one purchase, written to JSON by Gson under the names shown. The constructor
 * fixes productId, token and market, and orderId is the only field that can change afterwards.
 */
package com.dordario.eew.view.billing;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One purchase as it is sent to the server, answered by it and stored: product, purchase token,
 * market and order id.
 */
public class PurchaseItem {

    @Expose
    @SerializedName("productId")
    private String productId;

    @Expose
    @SerializedName("token")
    private String token;

    @Expose
    @SerializedName("market")
    private String market;

    /**
     * Starts as an empty string, so the field holds a value until setOrderId is called.
     */
    @Expose
    @SerializedName("orderId")
    private String orderId = "";

    public PurchaseItem(String productId, String token, String market) {
        this.productId = productId;
        this.token = token;
        this.market = market;
    }

    public String getProductId() {
        return productId;
    }

    public String getToken() {
        return token;
    }

    public String getMarket() {
        return market;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
}
