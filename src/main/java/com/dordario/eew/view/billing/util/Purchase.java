/*
 * Parses one purchase JSON string from the billing service into read-only fields. Missing keys
 * become empty strings through optString, and text that is not a JSON object throws JSONException
 * to the caller. The developer payload is taken out of its URI form when it has one.
 */
package com.dordario.eew.view.billing.util;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it (INAPP_PURCHASE_DATA).
 */
public class Purchase {
    private final String itemType;
    private final String orderId;
    private final String sku;
    private final String developerPayload;
    private final String token;

    Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        this.itemType = itemType;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        orderId = o.optString("orderId");
        sku = o.optString("productId");
        token = o.optString("purchaseToken");
        // The payload is sent as an AppCoinsUri (AppCoinsUri.buildPayload); its "payload" part is
        // the account email that BillingPresenter compares.
        String payload = o.optString("developerPayload");
        Uri uri = Uri.parse(payload);
        // A payload that is not a hierarchical URI with the scheme checked here is kept whole. A
        // matching URI with no payload parameter gives null.
        developerPayload = uri.isHierarchical() && "appcoins".equals(uri.getScheme())
                ? uri.getQueryParameter("payload") : payload;
    }

    public String getItemType() {
        return itemType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }
}
