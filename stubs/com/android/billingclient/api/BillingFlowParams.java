/* Stand-in for Google Play Billing 1.x: see BillingClient. */
package com.android.billingclient.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class BillingFlowParams {

    @Retention(RetentionPolicy.SOURCE)
    public @interface ProrationMode {
    }

    private String sku;
    private String skuType;
    private String oldSku;
    private int replaceSkusProrationMode;

    public String getSku() {
        return sku;
    }

    public String getSkuType() {
        return skuType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSku(String sku) {
            params.sku = sku;
            return this;
        }

        public Builder setType(String type) {
            params.skuType = type;
            return this;
        }

        /**
         * Kept but never read in this stub, so no purchase replaces oldSku as an upgrade would in
         * the real client.
         */
        public Builder setOldSku(String oldSku) {
            params.oldSku = oldSku;
            return this;
        }

        public Builder setReplaceSkusProrationMode(int mode) {
            params.replaceSkusProrationMode = mode;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
