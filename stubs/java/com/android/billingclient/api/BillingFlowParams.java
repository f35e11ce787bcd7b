// Stand-in for Play Billing's BillingFlowParams: the SKU, or the products and offers, a purchase
// flow is for.
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {
    final SkuDetails skuDetails;
    List<ProductDetailsParams> products;

    private BillingFlowParams(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /** One product of the flow and the offer (its token) bought. */
    public static class ProductDetailsParams {
        ProductDetails details;
        String offerToken;

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private final ProductDetailsParams p = new ProductDetailsParams();

            public Builder setProductDetails(ProductDetails d) {
                p.details = d;
                return this;
            }

            public Builder setOfferToken(String t) {
                p.offerToken = t;
                return this;
            }

            public ProductDetailsParams build() {
                return p;
            }
        }
    }

    public static class Builder {
        private SkuDetails skuDetails;
        private List<ProductDetailsParams> products;

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> products) {
            this.products = products;
            return this;
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        /**
         * Builds even with nothing set; the library's build throws IllegalArgumentException when
         * no SKU or product details were given.
         */
        public BillingFlowParams build() {
            BillingFlowParams p = new BillingFlowParams(skuDetails);
            p.products = products;
            return p;
        }
    }
}
