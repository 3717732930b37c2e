/*
 * STAND-IN for the Google User Messaging Platform SDK (UMP consent), which the package registry does
 * not serve. Only the members this project calls. No network: consent is never obtained.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UserMessagingPlatform {
	/** FormError code for an unreachable consent server. */
	private static final int INTERNET_ERROR = 2;

	/**
	 * The update always fails (on the main thread): no form, status stays UNKNOWN.
	 */
	public static ConsentInformation getConsentInformation(Context context) {
		return new ConsentInformation() {
			@Override
			public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params, OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
				// Activity and parameters are ignored; the real SDK uses them.
				new Handler(Looper.getMainLooper()).post(() -> failure.onConsentInfoUpdateFailure(new FormError(INTERNET_ERROR, "No consent SDK in this build")));
			}

			@Override
			public boolean isConsentFormAvailable() {
				return false;
			}

			@Override
			public int getConsentStatus() {
				return ConsentStatus.UNKNOWN;
			}
		};
	}

	public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener success, OnConsentFormLoadFailureListener failure) {
		new Handler(Looper.getMainLooper()).post(() -> failure.onConsentFormLoadFailure(new FormError(INTERNET_ERROR, "No consent SDK in this build")));
	}

	public interface OnConsentFormLoadSuccessListener {
		void onConsentFormLoadSuccess(ConsentForm form);
	}

	public interface OnConsentFormLoadFailureListener {
		void onConsentFormLoadFailure(FormError error);
	}
}
