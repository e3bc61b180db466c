/*
 * Wraps a Play Billing BillingClient so that each public request first makes sure a connection
 * exists and then runs. Every public method hands a Runnable to startServiceConnectionIfNeeded.
 * That method runs the Runnable at once if the client is ready, or after a startConnection setup
 * that returns OK, and otherwise reports the response code to an error listener. Query results
 * come back through ICompleteListener callbacks, with SKU details turned into PurchaseData
 * objects. Purchase outcomes go to the PurchasesUpdatedListener given to the constructor. The
 * single billingClient field is shared by all calls; once it is null, every request returns
 * without running or calling back.
 */
package com.syvanex.test.velvitor;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;

public class BillingManager {
    private final String TAG = BillingManager.class.getName();

    /**
     * Receives a readable error text, such as one carrying the setup response code, when a request
     * cannot run.
     */
    public interface IErrorListener {
        void onError(String error);
    }

    /**
     * The same instance serves as both the result callback and the error sink, so a caller handles
     * success and failure in one object.
     */
    public interface ICompleteListener<T> extends IErrorListener {
        void onComplete(T res);
    }

    /**
     * Null when the constructor got a null Context, or after remove(). Every request checks it
     * through startServiceConnectionIfNeeded and does nothing while it is null.
     */
    private BillingClient billingClient;

    /**
     * Ends the Play connection and drops the client, so this manager can't be reused; later
     * requests return without any callback.
     */
    public void remove() {
        billingClient.endConnection();
        billingClient = null;
    }

    /**
     * A null context leaves billingClient null instead of throwing, which makes every later
     * request a no-op.
     */
    public BillingManager(Context context, PurchasesUpdatedListener listener) {
        if (context == null) {
            return;
        }
        billingClient = BillingClient.newBuilder(context).setListener(listener).build();
    }

    /**
     * Runs executeOnSuccess once the client is connected, connecting first if needed. A setup code
     * of OK triggers the action; any other code goes to listener.onError with the code in the
     * text. A disconnect after setup is only logged, and a later request goes through this same
     * path again whenever isReady() reports false.
     */
    private void startServiceConnectionIfNeeded(final Runnable executeOnSuccess, final IErrorListener listener) {
        if (billingClient == null) {
            return;
        }
        if (billingClient.isReady()) {
            if (executeOnSuccess != null) {
                executeOnSuccess.run();
            }
        } else {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(int billingResponseCode) {
                    if (billingResponseCode == BillingClient.BillingResponse.OK) {
                        if (executeOnSuccess != null) {
                            executeOnSuccess.run();
                        }
                    } else {
                        listener.onError("onBillingSetupFinished() error code: " + billingResponseCode);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    Log.w(TAG, "onBillingServiceDisconnected()");
                }
            });
        }
    }

    public void queryPurchasedSku(@BillingClient.SkuType String type, ICompleteListener<List<Purchase>> listener) {
        startServiceConnectionIfNeeded(() -> {
            // The query runs synchronously inside the connected callback, and its list is handed
            // straight to the listener with no error check.
            Purchase.PurchasesResult result = billingClient.queryPurchases(type);
            listener.onComplete(result.getPurchasesList());
        }, listener);
    }

    public void querySkuDetailsAsync(@BillingClient.SkuType final String type, final List<String> skuIdList, final ICompleteListener<List<PurchaseData>> listener) {
        startServiceConnectionIfNeeded(() -> {
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(skuIdList).setType(type).build();
            // An OK code with a null list yields an empty list rather than null. Otherwise each
            // SkuDetails becomes one PurchaseData, in the same order, and any other code goes to
            // onError.
            billingClient.querySkuDetailsAsync(params, (responseCode, skuDetailsList) -> {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    if (skuDetailsList == null) {
                        listener.onComplete(new ArrayList<>());
                        return;
                    }
                    List<PurchaseData> purchases = new ArrayList<>(skuDetailsList.size());
                    for (SkuDetails details : skuDetailsList) {
                        purchases.add(new PurchaseData(details));
                    }
                    listener.onComplete(purchases);
                } else {
                    listener.onError("responseCode: " + responseCode);
                }
            });
        }, listener);
    }

    /**
     * Connection failures are only logged, since no caller listener exists here. The purchase
     * result arrives later through the PurchasesUpdatedListener passed to the constructor.
     */
    public void startPurchaseFlow(@BillingClient.SkuType final String type, Activity activity, final String productId) {
        startServiceConnectionIfNeeded(() -> {
            BillingFlowParams params = BillingFlowParams.newBuilder().setSku(productId).setType(type).build();
            billingClient.launchBillingFlow(activity, params);
        }, new IErrorListener() {
            @Override
            public void onError(String error) {
                Log.w(TAG, error);
            }
        });
    }

    /**
     * The consume result goes to the given ConsumeResponseListener; setup failures are only logged
     * and never reach it.
     */
    public void consumeSku(String purchaseToken, ConsumeResponseListener listener) {
        startServiceConnectionIfNeeded(() -> billingClient.consumeAsync(purchaseToken, listener), new IErrorListener() {
            @Override
            public void onError(String error) {
                Log.w(TAG, error);
            }
        });
    }

    /**
     * Launches a flow that replaces oldSku with skuId under the given proration mode. As with
     * startPurchaseFlow, the outcome arrives through the constructor's PurchasesUpdatedListener,
     * and setup errors are only logged.
     */
    public void replaceSku(@BillingClient.SkuType final String type, final String skuId, final String oldSku, final @BillingFlowParams.ProrationMode int replaceSkusProrationMode, final Activity activity){
        startServiceConnectionIfNeeded(() -> {
            BillingFlowParams params = BillingFlowParams
                    .newBuilder().setSku(skuId).setType(type).setOldSku(oldSku).setReplaceSkusProrationMode(replaceSkusProrationMode).build();
            billingClient.launchBillingFlow(activity, params);
        }, new IErrorListener() {
            @Override
            public void onError(String error) {
                Log.w(TAG, error);
            }
        });
    }
}
