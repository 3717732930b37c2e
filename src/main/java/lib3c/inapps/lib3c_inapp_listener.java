/*
 * Receives purchase updates from the billing client built in lib3c_inapp_store_helper.getHelper
 * and turns each response code into lib3c_inapp's shared static flags. Successful purchase lists
 * go to processPurchases. An already-owned response adds the returned SKUs straight to mOwnedItems
 * and raises the one-shot owned flag.
 */
package lib3c.inapps;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

public class lib3c_inapp_listener implements PurchasesUpdatedListener {

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        switch (billingResult.getResponseCode()) {
            // A timeout or disconnect clears ready, so the next isLicensed or initInAppPurchase
            // call goes back through the helper instead of answering from the cached flags.
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                lib3c_inapp.available = true;
                lib3c_inapp.ready = false;
                break;
            case BillingClient.BillingResponseCode.OK:
                lib3c_inapp.available = true;
                // purchased is raised only when a list arrives; an OK response with null purchases
                // changes only available.
                if (purchases != null) {
                    lib3c_inapp.purchased = true;
                    lib3c_inapp_store_helper.processPurchases(purchases);
                }
                break;
            // A cancelled purchase leaves every flag untouched.
            case BillingClient.BillingResponseCode.USER_CANCELED:
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                lib3c_inapp.available = true;
                lib3c_inapp.owned = true;
                // Add the items to the owned items
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        for (String sku : purchase.getSkus()) {
                            lib3c_inapp.mOwnedItems.add(sku);
                        }
                    }
                }
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                lib3c_inapp.available = true;
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                lib3c_inapp.available = true;
                break;
            case BillingClient.BillingResponseCode.ERROR:
                lib3c_inapp.available = true;
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                lib3c_inapp.available = true;
                break;
            // Any response code not listed above marks billing as unavailable.
            default:
                lib3c_inapp.available = false;
                lib3c_inapp.unsupported = false;
                break;
        }

	}
	
	
}
