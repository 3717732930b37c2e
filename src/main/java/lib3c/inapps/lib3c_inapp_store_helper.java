/*
 * Wraps the Android billing client in static methods that share one lazily created BillingClient
 * and a cache of SkuDetails keyed by SKU. requestPurchase, getInApps, getPurchasedInApps and
 * initInAppPurchase each go through getHelper. getHelper reuses a ready client or builds and
 * connects a new one, then continues in a callback. Queries and purchases all run asynchronously
 * and report through ilib3c_callback or lib3c_callback_data. processPurchases turns purchase lists
 * into lib3c_inapp's owned-SKU set.
 */
package lib3c.inapps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import lib3c.ilib3c_callback;
import lib3c.lib3c_callback_data;

@SuppressWarnings("unused")
public class lib3c_inapp_store_helper {
    private static final String TAG = lib3c_inapp.TAG;

    /**
     * Guards creation, replacement and clearing of billingClient, and the readiness checks made
     * before using it.
     */
    private static final Object lock = new Object();
    private static BillingClient billingClient;
    /**
     * Written from getInApps query results and read by getSku and requestPurchase; entries are
     * never removed.
     */
    private static final HashMap<String, SkuDetails> mSkuDetails = new HashMap<>();

    /**
     * Returns null until lib3c_inapp.ready is set, even if details are cached, and for any SKU
     * that has not been queried.
     */
    static String[] getSku(String item_sku) {
        if (lib3c_inapp.ready) {
            SkuDetails sku = mSkuDetails.get(item_sku);
            if (sku != null) {
                return new String[]{sku.getTitle(), sku.getPrice(), sku.getDescription()};
            }
        }
        return null;
    }

    /**
     * Launches the purchase screen for a SKU, first fetching its details through getInApps when
     * they are not cached. If the detail query returns nothing for the SKU, no flow starts.
     * Exceptions set available to false.
     */
    static void requestPurchase(final Activity activity, final String item_sku) {
        getHelper(activity.getApplicationContext(), success -> {
            try {
                if (success) {
                    lib3c_inapp.available = true;

                    // The activity can finish while the connection is being set up, so it is
                    // checked again here.
                    if (!activity.isFinishing()) {
                        SkuDetails skuDetails = mSkuDetails.get(item_sku);
                        if (skuDetails != null) {
                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetails)
                                    .build();
                            billingClient.launchBillingFlow(activity, billingFlowParams);
                        }
                        else {
                            // Details not cached yet, fetch them first
                            lib3c_inapp.getInApps(activity, new String[]{item_sku}, result -> {
                                SkuDetails skuDetails1 = mSkuDetails.get(item_sku);
                                if (skuDetails1 != null) {
                                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                            .setSkuDetails(skuDetails1)
                                            .build();
                                    billingClient.launchBillingFlow(activity, billingFlowParams);
                                }
                            });
                        }
                    }
                }
                else {
                    lib3c_inapp.available = false;
                }
            }
            catch (Exception e) {
                Log.e(TAG, "Failed to request purchase", e);
                lib3c_inapp.available = false;
            }
        });
    }

    /**
     * Queries details for the given INAPP SKUs and caches each entry returned. ready is set and
     * listener gets true even when the query fails, so true means the query finished, not that
     * details exist.
     */
    static void getInApps(Context context, final String[] item_skus, final ilib3c_callback listener) {
        getHelper(context, success -> {
            if (success) {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(Arrays.asList(item_skus)).setType(BillingClient.SkuType.INAPP);
                synchronized (lock) {
                    if (billingClient != null && billingClient.isReady()) {
                        billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                                for (SkuDetails skuDetails : skuDetailsList) {
                                    String sku = skuDetails.getSku();
                                    mSkuDetails.put(sku, skuDetails);
                                }
                            }
                            lib3c_inapp.ready = true;

                            if (listener != null) listener.callBack(true);
                        });
                    }
                }
            }
            else {
                if (listener != null) listener.callBack(false);
            }
        });
    }

    /**
     * Forwards the purchase history only on an OK result with a non-null list; in every other case
     * listener is not called.
     */
    static void getPurchasedInApps(Context context, final lib3c_callback_data listener) {
        getHelper(context, o -> {
            synchronized (lock) {
                if (billingClient != null && billingClient.isReady()) {
                    billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, (billingResult, purchasesList) -> {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchasesList != null) {
                            if (listener != null) {
                                listener.callBack(true, purchasesList);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Sets ready as soon as the connection succeeds, then asks for current INAPP purchases and
     * rebuilds ownership through processPurchases. listener gets true only for an OK query result.
     */
    static void initInAppPurchase(Context context, final ilib3c_callback listener) {
        getHelper(context, success -> {
            if (success) {
                lib3c_inapp.ready = true;
                synchronized (lock) {
                    if (billingClient != null && billingClient.isReady()) {
                        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (result1, purchases) -> {
                            if (result1 != null && purchases != null) {
                                if (result1.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    processPurchases(purchases);

                                    if (listener != null) listener.callBack(true);
                                }
                                else {
                                    if (listener != null) listener.callBack(false);
                                }
                            }
                        });
                    }
                }
            }
            else {
                if (listener != null) listener.callBack(false);
            }
        });
    }

    @SuppressWarnings("RedundantSuppression")
    static void processPurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            for (String sku : purchase.getSkus()) {
                switch (purchase.getPurchaseState()) {
                    case Purchase.PurchaseState.PURCHASED:
                        if (sku.startsWith("donate_")) {
                            // Donations are consumable
                            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();

                            billingClient.consumeAsync(consumeParams, (billingResult, s) -> {
                                // Result is not used
                            });
                        }
                        else {
                            // The SKU is added below whether or not the acknowledgement has
                            // completed.
                            if (!purchase.isAcknowledged()) {
                                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();

                                if (billingClient != null && acknowledgePurchaseParams != null) {
                                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                                        // Result is not used
                                    });
                                }
                            }
                            lib3c_inapp.mOwnedItems.add(sku);
                        }
                        break;
                    case Purchase.PurchaseState.PENDING:
                        lib3c_inapp.mOwnedItems.remove(sku);
                        break;
                    case Purchase.PurchaseState.UNSPECIFIED_STATE:
                    default:
                        lib3c_inapp.mOwnedItems.remove(sku);
                        break;
                }
            }
        }
    }

    /**
     * Calls listener immediately with true when the current client is ready. Otherwise it ends any
     * old client and builds a new one that has lib3c_inapp_listener for purchase updates and
     * pending purchases enabled. It then reports the setup result asynchronously.
     */
    private static void getHelper(Context context, final ilib3c_callback listener) {
        synchronized (lock) {
            if (billingClient != null && billingClient.isReady()) {
                if (listener != null) {
                    listener.callBack(true);
                }
            }
            else {
                if (billingClient != null) {
                    billingClient.endConnection();
                }
                // Create a new billing client
                billingClient = BillingClient.newBuilder(context)
                        .setListener(new lib3c_inapp_listener())
                        .enablePendingPurchases()
                        .build();

                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        boolean result = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                        // ready is set even when setup fails; only the listener's argument
                        // reflects the response code.
                        lib3c_inapp.ready = true;
                        if (listener != null) listener.callBack(result);
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        synchronized (lock) {
                            // Clearing the client makes the next getHelper call build a fresh one
                            // instead of reusing a dead connection.
                            billingClient = null;
                        }
                    }
                });
            }
        }
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    static boolean validateDigests(String shayours, String shavalid, String shasent) {
        return shayours.equals(shasent) && shavalid.equals(shasent);
    }

    static boolean processActivityResult(Context context, Intent data) {
        return false;
    }

}
