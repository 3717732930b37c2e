/*
 * STAND-IN for the Google User Messaging Platform SDK (UMP consent), which the package registry does
 * not serve. Only the members this project calls. No network: consent is never obtained.
 */
package com.google.android.ump;

public class FormError {
	private final int errorCode;
	private final String message;

	public FormError(int errorCode, String message) {
		this.errorCode = errorCode;
		this.message = message;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getMessage() {
		return message;
	}
}
