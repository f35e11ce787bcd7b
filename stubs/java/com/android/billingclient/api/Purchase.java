// Stand-in for Play Billing's Purchase, made from the store's purchase JSON and signature.
package com.android.billingclient.api;

import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike Play Billing's Purchase, equals and hashCode are not overridden, so purchases built from
 * identical JSON compare unequal.
 */
public class Purchase {
    private final String json, signature;
    private final JSONObject o;

    public Purchase(String json, String signature) throws JSONException {
        this.json = json;
        this.signature = signature;
        o = new JSONObject(json);
    }

    public String getOrderId() {
        return o.optString("orderId");
    }

    public String getOriginalJson() {
        return json;
    }

    public String getPackageName() {
        return o.optString("packageName");
    }

    public String getSignature() {
        return signature;
    }

    public ArrayList<String> getProducts() {
        ArrayList<String> ids = new ArrayList<>();
        JSONArray a = o.optJSONArray("productIds");
        if (a != null) for (int i = 0; i < a.length(); i++) ids.add(a.optString(i));
        else if (o.has("productId")) ids.add(o.optString("productId"));
        return ids;
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + json;
    }
}
