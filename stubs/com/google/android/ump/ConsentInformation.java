/*
 * STAND-IN for the Google User Messaging Platform SDK (UMP consent), which the package registry does
 * not serve. Only the members this project calls. No network: consent is never obtained.
 */
package com.google.android.ump;

import android.app.Activity;

public interface ConsentInformation {

	void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params, OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure);

	boolean isConsentFormAvailable();

	int getConsentStatus();

	class ConsentStatus {
		public static final int UNKNOWN = 0;
		public static final int NOT_REQUIRED = 1;
		public static final int REQUIRED = 2;
		public static final int OBTAINED = 3;
	}

	interface OnConsentInfoUpdateSuccessListener {
		void onConsentInfoUpdateSuccess();
	}

	interface OnConsentInfoUpdateFailureListener {
		void onConsentInfoUpdateFailure(FormError error);
	}
}
