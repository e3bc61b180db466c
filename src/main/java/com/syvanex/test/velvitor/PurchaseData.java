/*
 * Holds the price and period fields of one Play SkuDetails entry as a serializable value, plus a
 * shortened display title. The public constructor copies the fields from SkuDetails and maps its
 * type string to Type. The private constructor sets the base fields and derives displayTitle, so
 * that title depends only on the title text. Afterwards a caller may set a label, which is
 * prefixed on read, and may overwrite the price text; every other field stays as built.
 */
package com.syvanex.test.velvitor;

import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;

import java.io.Serializable;

public class PurchaseData implements Serializable {
    private String productId;
    private String title;
    private String description;
    private String price;
    private String price_currency_code;
    /**
     * Price in micro-units, one millionth of the currency unit, as reported by SkuDetails; 4990000
     * stands for 4.99.
     */
    private long price_amount_micros;

    private String subscriptionPeriod;
    private String freeTrialPeriod;
    private String introductoryPrice;
    private long introductoryPriceAmountMicros;
    private String introductoryPricePeriod;
    private String introductoryPriceCycles;

    /**
     * Computed once from title in the private constructor. setLabel doesn't change it; it only
     * changes what getDisplayTitle returns.
     */
    private String displayTitle;

    /**
     * Optional prefix for getDisplayTitle; null means no prefix.
     */
    private String label;

    private Type type;

    public PurchaseData(SkuDetails details) {
        this(details.getSku(), details.getTitle(), details.getDescription(), details.getPrice(), details.getPriceCurrencyCode(), details.getPriceAmountMicros());
        // Type.parse throws on any type string other than the two SkuType values, so such a
        // SkuDetails can't be wrapped.
        this.type = Type.parse(details.getType());
        this.subscriptionPeriod = details.getSubscriptionPeriod();
        this.freeTrialPeriod = details.getFreeTrialPeriod();
        this.introductoryPrice = details.getIntroductoryPrice();
        this.introductoryPriceAmountMicros = details.getPriceAmountMicros();
        this.introductoryPricePeriod = details.getIntroductoryPricePeriod();
        this.introductoryPriceCycles = details.getIntroductoryPriceCycles();
    }

    private PurchaseData(String productId, String title, String description, String price, String price_currency_code, long price_amount_micros) {
        this.productId = productId;
        this.title = title;
        this.description = description;
        this.price = price;
        this.price_currency_code = price_currency_code;
        this.price_amount_micros = price_amount_micros;
        // title must already be assigned at this point, because makeDisplayTitle reads the field,
        // not a parameter.
        this.displayTitle = makeDisplayTitle();
    }

    // Cuts the title at the point where the parentheses counted from its end are balanced.
    private String makeDisplayTitle() {
        if (TextUtils.isEmpty(title)) {
            return "";
        }
        int e = -1;
        char[] arr = title.toCharArray();
        int open = 0;
        int close = 0;
        // Scans from right to left and stops at the first index where the two counts match. For
        // "Gold (Pack)", the ')' at index 10 makes close 1 and the '(' at index 5 makes open 1, so
        // e is 5 and the trimmed result is "Gold".
        for(int i = arr.length - 1; i >= 0; --i) {
            if(arr[i] == ')') {
                ++close;
            } else if (arr[i] == '(') {
                ++open;
            }
            if(open == close) {
                e = i;
                break;
            }
        }
        // When the counts never balance, for example "Gold)" where close stays ahead to the start,
        // the whole title is returned unchanged.
        if(e != -1) {
            return title.substring(0, e).trim();
        } else {
            return title;
        }
    }

    /**
     * Lists the fields for logging; label is not included.
     */
    @Override
    public String toString() {
        return "Purchase{" +
                "productId='" + productId + '\'' +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", price='" + price + '\'' +
                ", price_currency_code='" + price_currency_code + '\'' +
                ", price_amount_micros=" + price_amount_micros +
                ", subscriptionPeriod='" + subscriptionPeriod + '\'' +
                ", freeTrialPeriod='" + freeTrialPeriod + '\'' +
                ", introductoryPrice='" + introductoryPrice + '\'' +
                ", introductoryPricePeriod='" + introductoryPricePeriod + '\'' +
                ", introductoryPriceCycles='" + introductoryPriceCycles + '\'' +
                ", introductoryPriceAmountMicros=" + introductoryPriceAmountMicros +
                ", displayTitle='" + displayTitle + '\'' +
                ", type=" + type +
                '}';
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public String getPrice_currency_code() {
        return price_currency_code;
    }

    public long getPrice_amount_micros() {
        return price_amount_micros;
    }

    public String getSubscriptionPeriod() {
        return subscriptionPeriod;
    }

    public String getFreeTrialPeriod() {
        return freeTrialPeriod;
    }

    public String getIntroductoryPrice() {
        return introductoryPrice;
    }

    public String getIntroductoryPricePeriod() {
        return introductoryPricePeriod;
    }

    public String getIntroductoryPriceCycles() {
        return introductoryPriceCycles;
    }

    public long getIntroductoryPriceAmountMicros() {
        return introductoryPriceAmountMicros;
    }

    public String getDisplayTitle() {
        // Joins label and displayTitle with one space, so a label of "Best" and a title of "Gold"
        // give "Best Gold"; with no label, only displayTitle is returned.
        if(label != null) {
            return label + " " + displayTitle;
        }
        return displayTitle;
    }

    public Type getType() {
        return type;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Replaces only the formatted price text. price_amount_micros and the currency code keep their
     * SkuDetails values, so they can disagree with this text afterwards.
     */
    public void setPrice(String price) {
        this.price = price;
    }

    /**
     * Ties each constant to its BillingClient.SkuType string, which getCode returns.
     */
    public enum Type {
        INN_APP(BillingClient.SkuType.INAPP),
        SUBSCRIPTION(BillingClient.SkuType.SUBS);

        private String code;

        Type(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        /**
         * Maps a SkuType string back to a constant. Any other string throws a RuntimeException,
         * and a null string throws a NullPointerException from the switch.
         */
        public static Type parse(String code) {
            switch(code) {
                case BillingClient.SkuType.INAPP:
                    return INN_APP;
                case BillingClient.SkuType.SUBS:
                    return SUBSCRIPTION;
                default:
                    throw new RuntimeException("Unknown purchase type: " + code);
            }
        }
    }
}
