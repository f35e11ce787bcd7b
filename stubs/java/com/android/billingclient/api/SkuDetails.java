// Stand-in for Play Billing's SkuDetails, made from the store's JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String json;
    private final JSONObject o;

    /**
     * Bad JSON throws IllegalArgumentException here; the library's constructor throws
     * JSONException.
     */
    public SkuDetails(String json) {
        this.json = json;
        try {
            o = new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getSku() {
        return o.optString("productId");
    }

    @Override
    public String toString() {
        return "SkuDetails: " + json;
    }
}
