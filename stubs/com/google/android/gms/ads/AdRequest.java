/*
 * STAND-IN for the Google Mobile Ads SDK (play-services-ads), which the package registry does not
 * serve. Only the members this project calls. No network: no ad ever loads.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
	/** Error code the stand-in reports for every load (not one of the retried codes 1 and 3). */
	public static final int ERROR_CODE_INTERNAL_ERROR = 0;

	private AdRequest() {
	}

	public static class Builder {
		public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
			// The extras are dropped, unlike the SDK.
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
