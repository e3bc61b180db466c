/*
 * Stand-in for Google Play Billing 1.x (not served here). It knows the store's product listing
 * from store-products.json beside this file and takes no payment: every purchase ends unpaid,
 * unless PlayStore (see there) says otherwise.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient {

    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponse {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_NOT_OWNED = 8;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (context == null || listener == null) {
                throw new IllegalArgumentException("Context and PurchasesUpdatedListener are required");
            }
            return new BillingClient(context, listener);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.listener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Always reports OK on the next main-looper turn and never calls onBillingServiceDisconnected
     * in this stub, unlike the real client, which binds to the Play service and can report
     * failures.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(BillingResponse.OK);
        });
    }

    public void endConnection() {
        ready = false;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(null);
        }
        return new Purchase.PurchasesResult(PlayStore.purchases(context.getPackageName(), skuType));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final int code;
        final List<SkuDetails> found = new ArrayList<>();
        if (!ready) {
            code = BillingResponse.SERVICE_DISCONNECTED;
        } else {
            code = BillingResponse.OK;
            for (String sku : params.getSkusList()) {
                SkuDetails details = PlayStore.listing().get(sku);
                if (details != null && details.getType().equals(params.getSkuType())) {
                    found.add(details);
                }
            }
        }
        main.post(() -> responseListener.onSkuDetailsResponse(code, code == BillingResponse.OK ? found : null));
    }

    /**
     * The store takes the order and asks for the payment; the result arrives through the
     * PurchasesUpdatedListener, as on a device.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        SkuDetails details = PlayStore.listing().get(params.getSku());
        final int code;
        final List<Purchase> bought;
        if (details == null || !details.getType().equals(params.getSkuType())) {
            code = BillingResponse.ITEM_UNAVAILABLE;
            bought = null;
        } else {
            // The purchase is decided at once, showing nothing and ignoring activity, whereas the
            // real client opens the Play purchase screen; an unpaid purchase reaches the listener
            // as BILLING_UNAVAILABLE.
            Purchase purchase = new Purchase(context.getPackageName(), params.getSku(), params.getSkuType(),
                    UUID.randomUUID().toString());
            if (PlayStore.isPaid(purchase.getSku(), purchase.getPurchaseToken())) {
                PlayStore.record(purchase);
                code = BillingResponse.OK;
                bought = Collections.singletonList(purchase);
            } else {
                code = BillingResponse.BILLING_UNAVAILABLE;
                bought = null;
            }
        }
        main.post(() -> listener.onPurchasesUpdated(code, bought));
        return code == BillingResponse.ITEM_UNAVAILABLE ? code : BillingResponse.OK;
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener consumeListener) {
        final int code = !ready ? BillingResponse.SERVICE_DISCONNECTED
                : PlayStore.consume(purchaseToken) ? BillingResponse.OK : BillingResponse.ITEM_NOT_OWNED;
        main.post(() -> consumeListener.onConsumeResponse(code, purchaseToken));
    }
}
