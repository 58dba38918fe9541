/*
 * Reads only the product id from a product's JSON description. A missing id gives an empty string,
 * and invalid JSON throws JSONException.
 */
package com.dordario.eew.view.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the billing service describes it (one JSON entry of DETAILS_LIST).
 */
public class SkuDetails {
    private final String sku;

    SkuDetails(String json) throws JSONException {
        sku = new JSONObject(json).optString("productId");
    }

    public String getSku() {
        return sku;
    }
}
