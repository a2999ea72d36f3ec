/*
 * Parses a purchase's JSON text into public fields and keeps the raw text and its signature beside
 * them; the constructor throws JSONException when the text is not a JSON object.
 */
package com.lorronex.habit.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it (INAPP_PURCHASE_DATA). A purchaseState of 0
 * means purchased.
 */
public class Purchase {
    public final String sku;
    public final String token;
    public final int purchaseState;
    public final long purchaseTime;
    public final String originalJson;
    public final String signature;

    public Purchase(String json, String signature) throws JSONException {
        JSONObject o = new JSONObject(json);
        sku = o.optString("productId");
        // Falls back to purchaseToken when token is absent; missing strings read as empty and
        // missing numbers as zero.
        token = o.optString("token", o.optString("purchaseToken"));
        purchaseState = o.optInt("purchaseState");
        purchaseTime = o.optLong("purchaseTime");
        originalJson = json;
        this.signature = signature;
    }

    @Override
    public String toString() {
        return "Purchase: " + originalJson;
    }
}
