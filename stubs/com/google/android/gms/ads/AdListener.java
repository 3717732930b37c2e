/*
 * STAND-IN for the Google Mobile Ads SDK (play-services-ads), which the package registry does not
 * serve. Only the members this project calls. No network: no ad ever loads.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(LoadAdError error) {
	}
}
