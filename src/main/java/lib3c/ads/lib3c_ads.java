/*
 * Public entry point for ads. It initializes Mobile Ads before attaching banners, forwards removal
 * and personalization to AdsEnabler, and runs the consent flow through the User Messaging
 * Platform. requestEUConsent refreshes consent information, and loadForm shows the form when
 * consent is required or forced. Both report through the callback whether a form was shown and
 * whether ads may run. canShowAds and canShowPersonalizedAds work that out from the IAB TCF
 * strings in the default shared preferences.
 */
package lib3c.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import ccc71.ads.R;

import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.util.Arrays;
import java.util.List;

import lib3c.lib3c_callback;
import lib3c.lib3c_callback_data;

public class lib3c_ads {

  public static final String TAG = "3c.ads";

	/**
	 * Set only inside the initialization callback, so calls made before it runs each call
	 * initialize and attach from their own callback.
	 */
	private static boolean initialized = false;
	/**
	 * Blocks a new consent request while a form is on screen; cleared when the form is dismissed.
	 */
	private static boolean consentFormShown = false;
	/**
	 * Shared with loadForm, which reads the consent status from it.
	 */
	private static ConsentInformation consentInformation = null;
  
  public static void addAds(final Activity activity) {
  	
  	// initialize AdMob
		if (!initialized) {
      // The attach waits for initialization and is skipped if the activity is finishing by then.
      MobileAds.initialize(activity, initializationStatus -> {
        initialized = true;

        // Add ads view
        if (!activity.isFinishing())
          AdsEnabler.attachAdView(activity, R.drawable.at_ads, R.drawable.at_ads_large);
      });
		}
		else
			AdsEnabler.attachAdView(activity, R.drawable.at_ads, R.drawable.at_ads_large);
  }
  
	public static void removeAds(Activity activity) {
  	AdsEnabler.detachAdView(activity);
  }

	public static void removeInterstitial() {
		AdsEnabler.clearInterstitial();
	}

	public static void showInterstitial(Activity activity, lib3c_callback cb) {
	}

  public static void setPersonalized(boolean personalized) {
    AdsEnabler.setPersonalized(personalized);
  }

	public static void requestEUConsent(final Activity activity, final lib3c_callback_data cb, boolean force) {
  	// if we're already in the process of showing the form, return
  	if (consentFormShown)
  		return;

		Log.d(lib3c_ads.TAG, "Requesting consent info update");
		// Marks the user as not under the age of consent.
		ConsentRequestParameters params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();
		consentInformation = UserMessagingPlatform.getConsentInformation(activity);
		consentInformation.requestConsentInfoUpdate(
				activity, params,
				() -> {
					Log.d(lib3c_ads.TAG, "Consent info update available");
					if (consentInformation.isConsentFormAvailable()) {
						loadForm(activity, cb, force);
					}
				},
				e -> {
					boolean personalized = false;
					Log.d(lib3c_ads.TAG, "Consent info update failed: " + e.getErrorCode() + " - " + e.getMessage());
					// A failed update reports no form shown and no ads.
					cb.callBack(false, personalized);
				});
	}

	private static void loadForm(final Activity activity, final lib3c_callback_data cb, boolean force) {
		Log.d(lib3c_ads.TAG, "Consent info - form available... loading");
  	UserMessagingPlatform.loadConsentForm(activity,
				consentForm -> {
					Log.d(lib3c_ads.TAG, "Consent info - loaded form... status: " + consentInformation.getConsentStatus());
					// Show if force or if required
					if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED || force) {
						Log.d(lib3c_ads.TAG, "Consent info - showing form...");
						consentFormShown = true;
						consentForm.show(activity,
								e -> {
									consentFormShown = false;
									// After dismissal, the ads decision comes from the TCF strings
									// the form stored.
									cb.callBack(true, canShowAds(activity));
								});
					}
					else {
						Log.d(lib3c_ads.TAG, "Consent info ready GDPR: " + isGDPR(activity) + " - Ads: " + canShowAds(activity) + " - personalized: " + canShowPersonalizedAds(activity));
						cb.callBack(false, canShowAds(activity));
					}
				},
				// Handle Error
				e -> cb.callBack(false, false)
		);
	}

	public static boolean isGDPR(Context ctx) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);

		// A missing value defaults to 0, which gives false.
		return (sharedPreferences.getInt("IABTCF_gdprApplies", 0) == 1);
	}

	public static boolean canShowAds(Context ctx) {

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);

		String purposeConsent = sharedPreferences.getString("IABTCF_PurposeConsents", "");
		String vendorConsent = sharedPreferences.getString("IABTCF_VendorConsents", "");
		String vendorLI = sharedPreferences.getString("IABTCF_VendorLegitimateInterests", "");
		String purposeLI = sharedPreferences.getString("IABTCF_PurposeLegitimateInterests", "");

		// Reads vendor position 755 from the vendor consent and vendor legitimate interest
		// strings.
		boolean googleId = hasAttribute(vendorConsent, 755);
		boolean googleLI = hasAttribute(vendorLI, 755);

		// Requires consent for purpose 1 plus vendor consent, and for each of purposes 2, 7, 9 and
		// 10 either consent or legitimate interest. With all strings empty, every check fails and
		// the result is false.
		return hasConsentFor(Arrays.asList(1), purposeConsent, googleId)
				&& hasConsentOrLegitimateInterestFor(Arrays.asList(2, 7, 9, 10), purposeConsent, purposeLI, googleId, googleLI);
	}

	public static boolean canShowPersonalizedAds(Context ctx) {

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);

		String purposeConsent = sharedPreferences.getString("IABTCF_PurposeConsents", "");
		String vendorConsent = sharedPreferences.getString("IABTCF_VendorConsents", "");
		String vendorLI = sharedPreferences.getString("IABTCF_VendorLegitimateInterests", "");
		String purposeLI = sharedPreferences.getString("IABTCF_PurposeLegitimateInterests", "");

		boolean googleId = hasAttribute(vendorConsent, 755);
		boolean googleLI = hasAttribute(vendorLI, 755);

		// Same as canShowAds, except purposes 3 and 4 also need consent.
		return hasConsentFor(Arrays.asList(1, 3, 4), purposeConsent, googleId)
				&& hasConsentOrLegitimateInterestFor(Arrays.asList(2, 7, 9, 10), purposeConsent, purposeLI, googleId, googleLI);
	}

	private static boolean hasAttribute(String input, int index) {
		// Positions are 1-based: for "101", index 1 is true, index 2 is false, and index 4 is
		// false because the string is too short.
		return input.length() >= index && input.charAt(index - 1) == '1';
	}

	private static boolean hasConsentFor(List<Integer> indexes, String purposeConsent, boolean hasVendorConsent) {
		boolean expReturn = true;
		for (int i = 0, size = indexes.size(); i < size; i++) {
			boolean purposeConsentPosition = hasAttribute(purposeConsent, indexes.get(i));
			// Every listed purpose must be set; with an empty list, only the vendor consent
			// decides.
			expReturn &= purposeConsentPosition;
		}
		return expReturn && hasVendorConsent;
	}

	private static boolean hasConsentOrLegitimateInterestFor(List<Integer> indexes, String purposeConsent, String purposeLI, boolean hasVendorConsent, boolean hasVendorLI) {
		boolean expReturn = true;
		for (int i = 0, size = indexes.size(); i < size; i++) {
			boolean purposeLIPosition = hasAttribute(purposeLI, indexes.get(i));
			boolean purposeConsentPosition = hasAttribute(purposeConsent, indexes.get(i));
			// A purpose passes with legitimate interest for both purpose and vendor, or with
			// consent for both; e.g. purpose 2 with its LI bit and vendor LI set passes even if
			// its consent bit is 0.
			expReturn &= (purposeLIPosition && hasVendorLI) || (purposeConsentPosition && hasVendorConsent);
		}
		return expReturn;
	}
}
