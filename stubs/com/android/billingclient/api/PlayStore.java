/*
 * Part of the Google Play Billing stand-in (not an API of the real library): the store behind
 * BillingClient. It holds the product listing read from store-products.json beside this file and
 * the purchases it has taken in this process. The server stand-in asks isPaid to check a purchase
 * token. The store takes no payment: the default Payments in `payments` refuses every purchase, so
 * isPaid answers false; only test code installs another Payments.
 */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PlayStore {

    /** Decides whether the store got the money for a purchase. */
    public static class Payments {
        public boolean isPaid(String sku, String purchaseToken) {
            return false;
        }
    }

    public static Payments payments = new Payments();

    private static Map<String, SkuDetails> listing;
    private static final List<Purchase> purchases = new ArrayList<>();

    private PlayStore() {
    }

    public static boolean isPaid(String sku, String purchaseToken) {
        return sku != null && purchaseToken != null && payments.isPaid(sku, purchaseToken);
    }

    /** The store's products by id, in the order of the data file. */
    static synchronized Map<String, SkuDetails> listing() {
        if (listing == null) {
            Map<String, SkuDetails> map = new LinkedHashMap<>();
            try (InputStream in = PlayStore.class.getResourceAsStream("store-products.json")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                JSONArray array = new JSONArray(new String(out.toByteArray(), StandardCharsets.UTF_8));
                for (int i = 0; i < array.length(); i++) {
                    SkuDetails details = new SkuDetails(array.getJSONObject(i).toString());
                    map.put(details.getSku(), details);
                }
            } catch (IOException | JSONException | NullPointerException e) {
                throw new IllegalStateException("store-products.json: " + e, e);
            }
            listing = Collections.unmodifiableMap(map);
        }
        return listing;
    }

    static synchronized void record(Purchase purchase) {
        purchases.add(purchase);
    }

    static synchronized List<Purchase> purchases(String packageName, String skuType) {
        List<Purchase> result = new ArrayList<>();
        for (Purchase p : purchases) {
            if (p.getPackageName().equals(packageName) && p.getSkuType().equals(skuType)) {
                result.add(p);
            }
        }
        return result;
    }

    static synchronized boolean consume(String purchaseToken) {
        for (Iterator<Purchase> it = purchases.iterator(); it.hasNext(); ) {
            if (it.next().getPurchaseToken().equals(purchaseToken)) {
                it.remove();
                return true;
            }
        }
        return false;
    }
}
