// Stand-in for Google Play Billing's BillingClient. The store's catalog comes from the system
// property geo.billing.catalog ("productId=4.99 USD;otherId=49.99 USD"); queries list those
// products with their prices. No payment can be made here: a launched purchase flow ends as
// USER_CANCELED with no purchase, and owned purchases are always none.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import org.json.JSONObject;

public class BillingClient {
    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int ERROR = 6;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * No check here, so a null listener is accepted; the library's build throws
         * IllegalArgumentException when no purchases listener was set.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Ready at once, and setup reports OK every time; the library binds to the billing service
        // asynchronously and can report an error or a disconnection.
        ready = true;
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() {
        ready = false;
    }

    private BillingResult state() {
        return new BillingResult(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    /** Catalog entries as JSON for the asked ids that the catalog holds. */
    static List<JSONObject> find(List<String> ids, String type) {
        List<JSONObject> out = new ArrayList<>();
        for (String entry : System.getProperty("geo.billing.catalog", "").split(";")) {
            String[] kv = entry.trim().split("=");
            if (kv.length != 2 || ids == null || !ids.contains(kv[0].trim())) continue;
            try {
                String[] price = kv[1].trim().split("\\s+");
                BigDecimal amount = new BigDecimal(price[0]);
                NumberFormat f = NumberFormat.getCurrencyInstance(Locale.US);
                f.setCurrency(Currency.getInstance(price[1]));
                out.add(new JSONObject().put("productId", kv[0].trim()).put("type", type)
                        .put("price", f.format(amount)).put("price_currency_code", price[1])
                        .put("price_amount_micros", amount.movePointRight(6).longValue()));
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
        List<SkuDetails> list = new ArrayList<>();
        if (ready) for (JSONObject o : find(params.skus, params.type)) list.add(new SkuDetails(o.toString()));
        BillingResult r = state();
        main.post(() -> l.onSkuDetailsResponse(r, list));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        List<ProductDetails> list = new ArrayList<>();
        if (ready) for (QueryProductDetailsParams.Product p : params.products) {
            for (JSONObject o : find(Collections.singletonList(p.id), p.type)) list.add(new ProductDetails(o));
        }
        BillingResult r = state();
        main.post(() -> l.onProductDetailsResponse(r, list));
    }

    public void queryPurchasesAsync(String type, PurchasesResponseListener l) {
        BillingResult r = state();
        main.post(() -> l.onQueryPurchasesResponse(r, new ArrayList<>()));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return state();
        if (listener != null) {
            main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        }
        return new BillingResult(BillingResponseCode.OK);
    }
}
