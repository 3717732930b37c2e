/*
 * STAND-IN for the Google Mobile Ads SDK (play-services-ads), which the package registry does not
 * serve. Only the members this project calls. No network: no ad ever loads.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * Empty banner view: loadAd reports a failure (code 0) on the main thread, nothing is shown.
 */
public class AdView extends FrameLayout {
	private String adUnitId;
	private AdSize adSize;
	private AdListener listener;
	private boolean destroyed = false;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String id) {
		adUnitId = id;
	}

	public void setAdSize(AdSize size) {
		adSize = size;
	}

	public void setAdListener(AdListener l) {
		listener = l;
	}

	public void loadAd(AdRequest request) {
		// This always fails on the main thread; the SDK requests an ad.
		new Handler(Looper.getMainLooper()).post(() -> {
			AdListener l = listener;
			if (l != null && !destroyed)
				l.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_INTERNAL_ERROR, "No ads SDK in this build"));
		});
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
		destroyed = true;
		listener = null;
	}
}
