/*
 * STAND-IN for the Google User Messaging Platform SDK (UMP consent), which the package registry does
 * not serve. Only the members this project calls. No network: consent is never obtained.
 */
package com.google.android.ump;

public class ConsentRequestParameters {

	private ConsentRequestParameters() {
	}

	public static class Builder {
		/**
		 * Nothing is sent anywhere, so the tag is not kept.
		 */
		public Builder setTagForUnderAgeOfConsent(boolean tag) {
			return this;
		}

		public ConsentRequestParameters build() {
			return new ConsentRequestParameters();
		}
	}
}
