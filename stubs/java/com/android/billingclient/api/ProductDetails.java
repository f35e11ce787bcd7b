// Stand-in for Play Billing's ProductDetails: a subscription with one base plan (no offer id) of
// one pricing phase at the store's price.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;
import org.json.JSONObject;

public class ProductDetails {
    private final JSONObject o;

    ProductDetails(JSONObject o) {
        this.o = o;
    }

    public String getProductId() {
        return o.optString("productId");
    }

    /**
     * Always one offer, even for an in-app product, for which the library returns null; the offer
     * token here is the base plan id, which is the product id.
     */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return Collections.singletonList(new SubscriptionOfferDetails(getProductId(), new PricingPhase(o)));
    }

    public static class SubscriptionOfferDetails {
        private final String basePlanId;
        private final PricingPhases phases;

        SubscriptionOfferDetails(String basePlanId, PricingPhase phase) {
            this.basePlanId = basePlanId;
            phases = new PricingPhases(Collections.singletonList(phase));
        }

        public String getBasePlanId() {
            return basePlanId;
        }

        public String getOfferId() {
            return null;
        }

        public String getOfferToken() {
            return basePlanId;
        }

        public PricingPhases getPricingPhases() {
            return phases;
        }
    }

    public static class PricingPhases {
        private final List<PricingPhase> list;

        PricingPhases(List<PricingPhase> list) {
            this.list = list;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return list;
        }
    }

    public static class PricingPhase {
        private final JSONObject o;

        PricingPhase(JSONObject o) {
            this.o = o;
        }

        public String getFormattedPrice() {
            return o.optString("price");
        }

        public long getPriceAmountMicros() {
            return o.optLong("price_amount_micros");
        }

        public String getPriceCurrencyCode() {
            return o.optString("price_currency_code");
        }
    }

    @Override
    public String toString() {
        return "ProductDetails: " + o;
    }
}
