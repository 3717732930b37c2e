/*
 * STAND-IN for the Google Mobile Ads SDK (play-services-ads), which the package registry does not
 * serve. Only the members this project calls. No network: no ad ever loads.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

	/**
	 * Completes at once (on the main thread, like the SDK): there is nothing to set up.
	 */
	public static void initialize(Context context, final OnInitializationCompleteListener listener) {
		if (listener != null)
			new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new InitializationStatus()));
	}
}
