/*
 * Static facade over in-app purchase state that decides whether a feature identifier is unlocked.
 * An identifier is unlocked either by a separate key package that passes a content-provider and
 * digest check, or by the owned-SKU set that lib3c_inapp_store_helper and lib3c_inapp_listener
 * fill in. The flags available, ready, unsupported, purchased and owned are shared mutable statics
 * written by those two classes. isLicensed starts initInAppPurchase lazily when billing is not
 * ready, so it can answer before the asynchronous purchase query completes. A failed
 * lib3c_validation.checkAPK makes every check report not licensed, except that a null id counts as
 * licensed.
 */
package lib3c.inapps;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import lib3c.ilib3c_callback;
import lib3c.lib3c_callback_data;
import lib3c.signatures.lib3c_validation;

public class lib3c_inapp {
	public static final String TAG = "3c.ia";

	public static final int ACTION_RESULT_REQ_IN_APP = 12003;

	public static boolean available = false;
	public static boolean ready = false;

	/**
	 * SKUs currently treated as owned. processPurchases and ITEM_ALREADY_OWNED responses add to
	 * it, pending or unspecified purchases remove from it, and isLicensed reads it directly.
	 */
	static Set<String> mOwnedItems = new HashSet<>();
	/**
	 * Tri-state cache of the key-package check: null means not yet checked, and TRUE or FALSE hold
	 * the last result so the content query is not repeated.
	 */
	private static Boolean keyChecked = null;
	/**
	 * One-shot flags set by lib3c_inapp_listener; inAppPurchased and inAppOwned read them and
	 * clear them.
	 */
	static boolean purchased = false;
	static boolean owned = false;
	public static boolean unsupported = false;

	/**
	 * Any failure, whether the class is absent, cannot be instantiated or has the wrong type,
	 * yields the fallback below. Its null IDs make isLicensed return true.
	 */
	public static ilib3c_inapps getInApps() {
		try {
			Class<?> clazz = Class.forName("lib3c.ui.lib3c_inapps");
			return (ilib3c_inapps) clazz.newInstance();
		}
		catch (Exception e) {
			return new ilib3c_inapps() {
				@Override
				public String getAdvancedThemeID() {
					return null;
				}

				@Override
				public String getBuildPresetsID() {
					return null;
				}

				@Override
				public String getFullRecordingID() {
					return null;
				}

				@Override
				public String getManageTabsID() {
					return null;
				}

				@Override
				public String getMultiWatches() {
					return null;
				}

				@Override
				public String getAutoMarkers() {
					return null;
				}

				@Override
				public String getSortApps() {
					return null;
				}

				@Override
				public String getTrim() {
					return null;
				}

				@Override
				public String getChargerConfig() {
					return null;
				}

				@Override
				public String getAutoKillID() {
					return null;
				}

				@Override
				public String getPercentMV() {
					return null;
				}

				@Override
				public String getCleanSystem() {
					return null;
				}

				@Override
				public String getAppsInstall() {
					return null;
				}

				@Override
				public String getBoost() {
					return null;
				}

				@Override
				public String getFileMultiSelectID() {
					return null;
				}

				@Override
				public String getMultiSDLinksID() {
					return null;
				}

				@Override
				public String getWidgetsID() {
					return null;
				}

				@Override
				public String getMultiApps() {
					return null;
				}

				@Override
				public String getMultiSchedules() {
					return null;
				}

				@Override
				public String getMultiBatteries() {
					return null;
				}

				@Override
				public String getMultiLimits() {
					return null;
				}

				@Override
				public String getMultiBackups() {
					return null;
				}

				@Override
				public String getMultiNotifs() {
					return null;
				}

				@Override
				public String getMultiOverlays() {
					return null;
				}

				@Override
				public String getMultiProfiles() {
					return null;
				}

				@Override
				public String getRateID() {
					return null;
				}

				@Override
				public String getProID() {
					return null;
				}

				@Override
				public String getAdsRemovalID() {
					return null;
				}

				@Override
				public String[] getAllIDs() {
					return new String[0];
				}
			};
		}
	}

	/**
	 * Reads and resets the flag, so a completed purchase is reported only to the first caller
	 * after it happens.
	 */
	public static boolean inAppPurchased() {
		boolean tmp = purchased;
		purchased = false;
		return tmp;
	}

	public static boolean inAppOwned() {
		boolean tmp = owned;
		owned = false;
		return tmp;
	}

	public static boolean inAppUnsupported() {
		return unsupported;
	}

	/**
	 * Returns true only when the APK check passes, the app's package maps to a key package, and
	 * that package's provider returns exactly one row. That row's sig must equal both this app's
	 * digest and the key package's digest, and its msg must be "true". A cached FALSE is retried
	 * only once the key package is found installed.
	 */
	public static boolean checkKey(Context context) {
		if (!lib3c_validation.checkAPK(context)) {
			return false;
		}

		context = context.getApplicationContext();

		String pkgName = proPackage(context.getPackageName());
		if (pkgName == null) {
			keyChecked = false;
			return false;
		}

		// A previous negative check is reset once the key package is installed
		if (keyChecked == Boolean.FALSE && pkgName != null) {
			try {
				ApplicationInfo pkg = context.getPackageManager().getApplicationInfo(pkgName, 0);
				if (pkg != null) {
					keyChecked = null;
				}
			}
			catch (PackageManager.NameNotFoundException e) {
				// Ignore
			}
		}

		if (keyChecked == null) {
			// Any exception from the query, a column read or a null msg falls through and caches
			// FALSE.
			try {
				ContentResolver cr = context.getContentResolver();
				Uri uri = Uri.parse("content://" + pkgName);

				Cursor c = cr.query(uri, null, null, null, null);
				if (c != null) {
					String sha = lib3c_validation.getDigest(context);
					String shb = lib3c_validation.getDigest(context, pkgName);

					// Zero rows or more than one row count as a failed check.
					if (c.getCount() == 1) {
						c.moveToNext();
						String id = c.getString(c.getColumnIndex("_id"));
						String sha2 = c.getString(c.getColumnIndex("sig"));
						String resp = c.getString(c.getColumnIndex("msg"));
						c.close();

						keyChecked = lib3c_inapp_store_helper.validateDigests(sha, shb, sha2) && resp.equals("true");
						return keyChecked;
					}
					else {
						c.close();
					}
				}
			}
			catch (Exception e) {
				// Ignore
			}
			keyChecked = false;
		}
		return keyChecked;
	}

	/**
	 * Maps exactly two package names to their key package; any other package has no key, so
	 * checkKey fails at once.
	 */
	private static String proPackage(String pkg) {
		if (pkg.equals("ccc71.bmw")) {
			return pkg + ".pro";
		}
		else if (pkg.equals("ccc71.at.free")) {
			return "ccc71.at";
		}
		return null;
	}

	public static boolean isLicensed(Context context, String id) {
		return isLicensed(context, id, true);
	}

	/**
	 * Returns true when the feature should be locked: a failed APK check locks it, a valid key
	 * unlocks it, and otherwise the result is the negation of isLicensed.
	 */
	public static boolean notOwnedIA(Context context, String id) {
		if (!lib3c_validation.checkAPK(context)) return true;

		if (checkKey(context)) {
			return false;
		}

		return !lib3c_inapp.isLicensed(context, id, true);
	}

	/**
	 * Passing false for checkDonation ignores the key package, so only SKUs in mOwnedItems unlock
	 * the feature.
	 */
	public static boolean isLicensed(Context context, String id, boolean checkDonation) {
		if (id == null) {
			return true;
		}

		if (!lib3c_validation.checkAPK(context)) {
			return false;
		}

		if (checkDonation && checkKey(context.getApplicationContext())) {
			return true;
		}

		// The connection and purchase query run asynchronously, so the contains check below sees
		// mOwnedItems as it is now. The first call can therefore return false for an item that is
		// later found owned.
		if (!ready && !unsupported) {
			initInAppPurchase(context, null);
		}

		return mOwnedItems.contains(id);
	}

	/**
	 * Returns {title, price, description} once details are cached and ready is set, otherwise
	 * null.
	 */
	public static String[] getSku(String sku) {
		return lib3c_inapp_store_helper.getSku(sku);
	}

	public static void requestPurchase(Activity activity, String item_sku) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		lib3c_inapp_store_helper.requestPurchase(activity, item_sku);
	}

	/**
	 * Null entries, such as IDs from the fallback interface, are dropped before the query.
	 */
	public static void getInApps(Context context, String[] item_skus, ilib3c_callback listener) {
		ArrayList<String> non_null = new ArrayList<>();
		for (String i : item_skus) {
			if (i != null) {
				non_null.add(i);
			}
		}
		String[] args = new String[non_null.size()];
		lib3c_inapp_store_helper.getInApps(context, non_null.toArray(args), listener);
	}

	public static void getPurchasedInApps(Context context, final lib3c_callback_data listener) {
		lib3c_inapp_store_helper.getPurchasedInApps(context, listener);
	}

	/**
	 * Answers from the cached flags without contacting billing when ready or unsupported is
	 * already set.
	 */
	public static void initInAppPurchase(final Context context, final ilib3c_callback listener) {
		if (ready) {
			if (listener != null) listener.callBack(true);
			return;
		}
		if (unsupported) {
			if (listener != null) listener.callBack(false);
			return;
		}

		lib3c_inapp_store_helper.initInAppPurchase(context, listener);
	}

	public static boolean processActivityResult(Context context, int requestCode, Intent data) {
		return false;
	}

	@SuppressWarnings("EmptyMethod")
	public static void releaseIA() {

	}
}
