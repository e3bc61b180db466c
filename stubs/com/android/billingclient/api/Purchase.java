/* Stand-in for Google Play Billing 1.x: see BillingClient. A purchase the store has taken. */
package com.android.billingclient.api;

import java.util.List;

/**
 * Unlike the real Purchase, holds no order id, purchase time, original JSON or signature.
 */
public class Purchase {
    private final String packageName;
    private final String sku;
    private final String skuType;
    private final String purchaseToken;

    Purchase(String packageName, String sku, String skuType, String purchaseToken) {
        this.packageName = packageName;
        this.sku = sku;
        this.skuType = skuType;
        this.purchaseToken = purchaseToken;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSku() {
        return sku;
    }

    String getSkuType() {
        return skuType;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchasesList;

        PurchasesResult(List<Purchase> purchasesList) {
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
