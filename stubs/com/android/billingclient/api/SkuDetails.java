/* Stand-in for Google Play Billing 1.x: see BillingClient. One product of the store's listing. */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses one product's JSON text, throwing JSONException when malformed; each getter reads one
 * field, giving an empty string or zero when absent.
 */
public class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        json = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getType() {
        return json.optString("type");
    }

    public String getPrice() {
        return json.optString("price");
    }

    public long getPriceAmountMicros() {
        return json.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return json.optString("price_currency_code");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getDescription() {
        return json.optString("description");
    }

    public String getSubscriptionPeriod() {
        return json.optString("subscriptionPeriod");
    }

    public String getFreeTrialPeriod() {
        return json.optString("freeTrialPeriod");
    }

    public String getIntroductoryPrice() {
        return json.optString("introductoryPrice");
    }

    public String getIntroductoryPricePeriod() {
        return json.optString("introductoryPricePeriod");
    }

    public String getIntroductoryPriceCycles() {
        return json.optString("introductoryPriceCycles");
    }
}
