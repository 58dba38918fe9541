/*
 * Holds a billing reply from the server: a status code, the purchase list read from the "data" key
 * and a unique flag, plus sku, token, error and id strings. Absent keys keep the initial values,
 * so purchases is an empty list rather than null, and status and unique read 0.
 */
package com.dordario.eew.network.response;

import com.dordario.eew.view.billing.PurchaseItem;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class BillingResponse {

    @Expose
    @SerializedName(value = "status")
    private int status;

    @Expose
    @SerializedName(value = "sku")
    private String sku = "";

    @Expose
    @SerializedName(value = "token")
    private String token = "";

    @Expose
    @SerializedName(value = "data")
    private List<PurchaseItem> purchases = new ArrayList<>();

    @Expose
    @SerializedName(value = "error")
    private String error = "";

    @Expose
    @SerializedName(value = "unique")
    private int unique = 0;

    @Expose
    @SerializedName(value = "id")
    private String id = "";


    public int getStatus() {
        return status;
    }

    public List<PurchaseItem> getPurchases() {
        return purchases;
    }

    /**
     * Returns the same unique field as getPurchaseState.
     */
    public int getUnique() {
        return unique;
    }

    /**
     * The unique field: 0 for a purchase the server has not seen before.
     */
    public int getPurchaseState() {
        return unique;
    }

    public String getId() {
        return id;
    }
}
