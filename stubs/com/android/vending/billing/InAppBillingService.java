/*
 * STAND-IN for the store app's billing service, a host that this machine lacks (Play Billing, the
 * real package, binds to it). A Binder for the interface IInAppBillingService that answers the
 * calls Play Billing 4.0.0 makes for in-app products: billing is supported; product details come
 * from its own small catalogue (IDs it does not know are left out); the purchase history holds only
 * what a test's own call to own() put there; every purchase request is answered unpaid (cancelled by
 * the user), so nothing becomes owned. Under Robolectric it is installed as the store app's service.
 */
package com.android.vending.billing;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public class InAppBillingService extends Binder {
	private static final String TAG = "store";
	private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

	// transaction codes of the interface that the library uses here
	private static final int IS_BILLING_SUPPORTED = 1;
	private static final int GET_BUY_INTENT_EXTRA_PARAMS = 8;
	private static final int GET_PURCHASE_HISTORY = 9;
	private static final int GET_SKU_DETAILS_EXTRA_PARAMS = 901;

	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;

	// product ID, title, description, price in micros of USD
	private static final String[][] catalogue = {
			{"advanced_theme", "Advanced theme", "Font sizes, tab style, icon theme and main buttons", "1990000"},
			{"ads_removal", "Ads removal", "Removes the banner", "990000"},
			{"donate_1", "Small donation", "A donation of 1 USD", "1000000"},
			{"donate_2", "Donation", "A donation of 2 USD", "2000000"},
			{"donate_5", "Medium donation", "A donation of 5 USD", "5000000"},
			{"donate_10", "Large donation", "A donation of 10 USD", "10000000"},
			{"donate_20", "Huge donation", "A donation of 20 USD", "20000000"},
	};

	private final Context context;
	private final Set<String> owned = new LinkedHashSet<>();

	public InAppBillingService(Context context) {
		this.context = context;
	}

	/**
	 * A test's own call: the store then holds a purchase of this product.
	 */
	public void own(String sku) {
		owned.add(sku);
	}

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		if (code == INTERFACE_TRANSACTION) return super.onTransact(code, data, reply, flags);
		data.enforceInterface(DESCRIPTOR);
		data.readInt();
		String packageName = data.readString();
		Bundle result = new Bundle();
		try {
			switch (code) {
				case IS_BILLING_SUPPORTED:
					reply.writeNoException();
					reply.writeInt(RESULT_OK);
					return true;
				case GET_SKU_DETAILS_EXTRA_PARAMS: {
					String type = data.readString(), app = label(packageName);
					ArrayList<String> details = new ArrayList<>();
					for (String sku : readBundle(data).getStringArrayList("ITEM_ID_LIST"))
						for (String[] product : catalogue)
							if (product[0].equals(sku))
								details.add(details(product, type, app));
					result.putStringArrayList("DETAILS_LIST", details);
					break;
				}
				case GET_PURCHASE_HISTORY: {
					ArrayList<String> skus = new ArrayList<>(owned), purchases = new ArrayList<>(), signatures = new ArrayList<>();
					for (String sku : skus) {
						purchases.add(new JSONObject().put("productId", sku).put("purchaseToken", packageName + "." + sku)
								.put("purchaseTime", System.currentTimeMillis()).toString());
						// Signatures are empty here, unlike the store's signed purchase data.
						signatures.add("");
					}
					result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
					result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
					result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
					break;
				}
				case GET_BUY_INTENT_EXTRA_PARAMS:
					// Every purchase is answered as cancelled by the user, with no BUY_INTENT; the
					// store returns a purchase intent.
					Log.i(TAG, "Purchase of " + data.readString() + " for " + packageName + ": cancelled by the user");
					result.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
					break;
				default:
					return super.onTransact(code, data, reply, flags);
			}
		}
		catch (JSONException e) {
			throw new RemoteException(e.toString());
		}
		if (!result.containsKey("RESPONSE_CODE")) result.putInt("RESPONSE_CODE", RESULT_OK);
		reply.writeNoException();
		reply.writeInt(1);
		result.writeToParcel(reply, 0);
		return true;
	}

	private static Bundle readBundle(Parcel data) {
		return data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : new Bundle();
	}

	private String label(String packageName) {
		try {
			PackageManager pm = context.getPackageManager();
			return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
		}
		catch (PackageManager.NameNotFoundException e) {
			// the package name stands for its label
			return packageName;
		}
	}

	/**
	 * The store's product details: its title carries the app's name, as store titles do.
	 */
	private static String details(String[] product, String type, String app) throws JSONException {
		long micros = Long.parseLong(product[3]);
		return new JSONObject().put("productId", product[0]).put("type", type)
				.put("title", product[1] + " (" + app + ")").put("description", product[2])
				.put("price", NumberFormat.getCurrencyInstance(Locale.US).format(micros / 1e6))
				.put("price_amount_micros", micros).put("price_currency_code", "USD").toString();
	}
}
