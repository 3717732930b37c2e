/*
 * STAND-IN for the Google User Messaging Platform SDK (UMP consent), which the package registry does
 * not serve. Only the members this project calls. No network: consent is never obtained.
 */
package com.google.android.ump;

import android.app.Activity;

/**
 * Never handed out by the stand-in (loadConsentForm always fails).
 */
public interface ConsentForm {
	void show(Activity activity, OnConsentFormDismissedListener listener);

	interface OnConsentFormDismissedListener {
		void onConsentFormDismissed(FormError error);
	}
}
