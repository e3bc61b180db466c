/* Stand-in for Google Play Billing 1.x: see BillingClient. A purchase the store has taken. */
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String packageName;
    private final String sku;
    private final String skuType;
    private final String purchaseToken;
    private final long purchaseTime;

    Purchase(String packageName, String sku, String skuType, String purchaseToken, long purchaseTime) {
        this.packageName = packageName;
        this.sku = sku;
        this.skuType = skuType;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
    }

    public String getOrderId() {
        return "GPA." + purchaseToken;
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

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAutoRenewing() {
        return BillingClient.SkuType.SUBS.equals(skuType);
    }

    @Override
    public String toString() {
        return "Purchase{sku='" + sku + "', token='" + purchaseToken + "'}";
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
