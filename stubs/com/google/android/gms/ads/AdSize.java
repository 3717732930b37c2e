/*
 * STAND-IN for the Google Mobile Ads SDK (play-services-ads), which the package registry does not
 * serve. Only the members this project calls. No network: no ad ever loads.
 */
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Banner size in dp; FULL_WIDTH (-1) and AUTO_HEIGHT (-2) as in the SDK.
 */
public class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize FULL_BANNER = new AdSize(468, 60);
	public static final AdSize SMART_BANNER = new AdSize(-1, -2);

	private final int width;
	private final int height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getWidthInPixels(Context context) {
		if (width < 0)
			return context.getResources().getDisplayMetrics().widthPixels;
		return (int) (width * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public int getHeightInPixels(Context context) {
		// auto height: the 50 dp of a phone banner
		int h = height < 0 ? 50 : height;
		return (int) (h * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Full given width, standard banner height.
	 */
	public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
		// The height is fixed at 50, where the SDK picks it from the screen.
		return new AdSize(width, 50);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AdSize))
			return false;
		return ((AdSize) o).width == width && ((AdSize) o).height == height;
	}

	@Override
	public int hashCode() {
		return width * 31 + height;
	}

	@Override
	public String toString() {
		return width + "x" + height;
	}
}
