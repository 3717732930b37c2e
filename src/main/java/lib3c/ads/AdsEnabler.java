/*
 * Manages Google Mobile Ads for an activity: a banner inserted into the layoutMain LinearLayout
 * and a rate-limited interstitial. googleAttachAdView builds a RelativeLayout frame holding a
 * clickable placeholder icon and the AdView, then requests an ad. On load error codes 1 and 3 it
 * detaches and reattaches with another size, and detachAdView undoes the attach. showInterstitial
 * shows a cached ad when the stored last-shown time allows; otherwise it starts loading one for a
 * later call. The static fields wr, attempts, personalized and googleInterstitial are shared by
 * all these paths, so the callbacks see the activity most recently passed to either entry point.
 */
package lib3c.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ccc71.ads.R;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.lang.ref.WeakReference;
import java.util.Date;

import lib3c.lib3c_callback;

public class AdsEnabler {
  /**
   * Most recent activity given to showInterstitial or googleAttachAdView, read by the banner and
   * interstitial callbacks; it is held weakly, so get() may return null once the activity is gone.
   */
  private static WeakReference<Activity> wr = null;
	/**
	 * Counts banner load retries for error codes 1 and 3; reset to 0 when a banner loads.
	 */
	private static int attempts = 0;

  /**
   * Defaults to false, so every ad request carries the non-personalized extra until
   * setPersonalized(true) is called.
   */
  private static boolean personalized;

  /**
   * Interstitial loaded by one showInterstitial call and shown by a later one; null when none is
   * cached.
   */
  private static InterstitialAd googleInterstitial = null;
  /**
   * Default shared preferences key holding the last-shown time in milliseconds since the epoch.
   */
  private static final String PREFSKEY_INTERSTITIAL_ADS = "lastInterstitialAds";
  /**
   * Minimum gap in milliseconds, applied only when showInterstitial is given a callback.
   */
  private static final long MIN_DELAY = 30 * 1000; // 30 secs
  /**
   * Gap in milliseconds after which an interstitial is shown even without a callback.
   */
  private static final long MAX_DELAY = 60 * 60 * 1000; // 1 hour

  /**
   * Delete an AdView from a layout
   *
   * @param activity parent Activity with layout that has an AdView
   */
  static void detachAdView(Activity activity) {
    // get frameview
    View frameView = activity.findViewById(R.id.frameLayout);

    // If no adView is present, nothing is removed, not even the frame.
    View adViewGroup = activity.findViewById(R.id.adView);
    if (adViewGroup != null) {
      if (adViewGroup instanceof com.google.android.gms.ads.AdView) {
        com.google.android.gms.ads.AdView googleAdView = (com.google.android.gms.ads.AdView) adViewGroup;
        Log.i(lib3c_ads.TAG, "Deleting Google AdView " + googleAdView);
        try {
          // Pausing before destroying stops the banner's refresh; a failure is only logged, so the
          // view is still removed from its parent below.
          googleAdView.pause();
          googleAdView.destroy();
        }
        catch (Exception e) {
          Log.w(lib3c_ads.TAG, "Failed deleting Google AdView", e);
        }
      }
      ViewGroup parent = (ViewGroup) adViewGroup.getParent();
      if (parent != null) {
        parent.removeView(adViewGroup);
      }
      else {
        Log.e(lib3c_ads.TAG, "Cannot remove AdView " + adViewGroup + " because it has no parent");
      }

      // delete frameview
      if (frameView != null) {
        // The frame goes too, so the next googleAttachAdView creates a fresh one with its
        // placeholder icon.
        ViewGroup frameParent = (ViewGroup) frameView.getParent();
        if (frameParent != null) {
          frameParent.removeView(frameView);
        }
      }
      // Requests a collection after dropping the destroyed AdView; the VM may ignore it.
      System.gc();
    }
  }

  /**
   * Add an AdView to the specified layout
   *
   * @param activity parent Activity with layout to hold the AdView
   */
  static void attachAdView(Activity activity, int icon, int icon_large) {
    // Starts from SMART_BANNER, which googleAttachAdView may turn into an anchored adaptive size;
    // retries then move to other sizes.
    googleAttachAdView(activity, icon, icon_large, AdSize.SMART_BANNER);
	}

  /**
   * Remove any interstitial still available
   */
  static void clearInterstitial() {
    if (googleInterstitial != null) {
      // Detaching the callback keeps a dropped ad from invoking the dismiss or fail handlers
      // later.
      googleInterstitial.setFullScreenContentCallback(null);
      googleInterstitial = null;
    }
  }

  /**
   * Opens the app's settings activity on its help fragment, found by reflection on
   * lib3c.ui.lib3c_app_settings and its getSettingsActivity method; any exception, such as a
   * missing class or a failed start, is logged and ignored.
   */
  private static void showSupportActivity(Activity parent) {
    try {
      // launch our activity
      Class<?> appSettings = Class.forName("lib3c.ui.lib3c_app_settings");
      Object appSettingsObj = appSettings.newInstance();
      //noinspection unchecked
      Class<? extends Activity> settingsActivity = (Class<? extends Activity>) appSettings.getMethod("getSettingsActivity").invoke(appSettingsObj);

      Intent prefsIntent = new Intent(parent, settingsActivity);

      // Load the help fragment
      prefsIntent.putExtra(":android:show_fragment", "lib3c.ui.settings.fragments.lib3c_help_fragment");
      Log.d(lib3c_ads.TAG, "Launching settings for lib3c.ui.settings.fragments.lib3c_help_fragment");

      parent.startActivity(prefsIntent);
    }
    catch (Exception e) {
      Log.e(lib3c_ads.TAG, "Failed to load settings for lib3c.ui.settings.fragments.lib3c_help_fragment");
    }
  }

  /**
   * Show an interstitial ad
   *
   * @param activity parent Activity
   */
  public static void showInterstitial(Activity activity) {
    // With no callback, only the one-hour gap applies.
    showInterstitial(activity, null);
  }

  /**
   * Show an interstitial ad
   *
   * @param parent parent Activity
   */
  public static void showInterstitial(final Activity parent, final lib3c_callback cb) {
    // Kept so the fail-to-show callback can check whether the activity is still alive.
    wr = new WeakReference<>(parent);
    // Milliseconds since the epoch; on the very first call the current time is stored and
    // returned, which starts the clock.
    long last_interstitial = getLastInterstitial(parent);
    final Date new_date = new Date();
    long current_time = new_date.getTime() / 1000;
    // Seconds are used only for the log line; the decision below compares milliseconds. Example:
    // last shown at T; at T+45 s a call with a callback shows (gap over 30 s) but one without does
    // not; at T+61 min both show.
    long interstitial_time = (last_interstitial + MAX_DELAY) / 1000;
    Log.w(lib3c_ads.TAG, "Checking interstitial delay " + current_time + " vs " + interstitial_time);

    // If forced by cb (interstitial after useful action) or regular using long delay, do show
    if ((cb != null && (new_date.getTime() - last_interstitial) > MIN_DELAY) || new_date.getTime() > (last_interstitial + MAX_DELAY)) {

      // try showing it from GMS cached one
      if (googleInterstitial != null) {
        // A cached ad is either shown or dropped, and the method returns without loading another;
        // the next eligible call loads one.
        if (parent != null && !parent.isFinishing() && !parent.isDestroyed()) {
          try {
            Log.i(lib3c_ads.TAG, "Showing interstitial!");
            // If show throws, the support activity opens instead, and the timestamp is still
            // updated.
            googleInterstitial.show(parent);
          }
          catch (Exception e) {
            showSupportActivity(parent);
          }
          setLastInterstitial(parent, new_date.getTime());
          // Clearing the field without removing its callback lets the dismiss or fail handlers
          // still fire for the ad now on screen.
          googleInterstitial = null;
        }
        else {
          Log.i(lib3c_ads.TAG, "Dropping interstitial!");
          clearInterstitial();
        }
        return;
      }

      // No cached ad: one is requested now but only stored, to be shown by a later eligible call.
      AdRequest.Builder builder = new AdRequest.Builder();

      if (!personalized) {
        Bundle extras = new Bundle();
        // npa=1 asks AdMob for non-personalized ads.
        extras.putString("npa", "1");
        builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
      }

      // The ad unit id comes from the text_iid string resource.
      InterstitialAd.load(parent, parent.getString(R.string.text_iid), builder.build(), new InterstitialAdLoadCallback() {
        @Override
        public void onAdLoaded(InterstitialAd interstitialAd) {
          googleInterstitial = interstitialAd;
          // The cb used here comes from the call that loaded the ad, not from the call that later
          // shows it.
          googleInterstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
              // Dismissal clears the cache and reports success.
              clearInterstitial();
              if (cb != null)
                cb.callBack(true);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
              Log.e(lib3c_ads.TAG, "Failed to receive interstitial error " + adError);
              if (googleInterstitial != null) {
                googleInterstitial.setFullScreenContentCallback(null);
                googleInterstitial = null;
              }
              // Liveness is checked on the latest activity in wr, but the time is stored and
              // support is opened with the loading call's parent.
              Activity activity = wr.get();
              if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                setLastInterstitial(parent, new_date.getTime());
                showSupportActivity(parent);
                if (cb != null)
                  cb.callBack(false);
              }
            }

            @Override
            public void onAdShowedFullScreenContent() {
              // called when shown
            }

            @Override
            public void onAdImpression() {
              // called when an impression is recorded
            }
          });
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
          // A failed load leaves nothing cached; the next eligible call tries again.
          googleInterstitial = null;
        }
      });
    }
  }

  static void setPersonalized(boolean isPersonalized) {
    // Affects only requests built after this call; an already loaded banner or cached interstitial
    // keeps the setting it was requested with.
    personalized = isPersonalized;
  }

  /**
   * Does nothing without layoutMain. If an adView already exists, it is only resumed; otherwise a
   * new AdView is built, sized, placed in the frame and asked for an ad.
   */
  private static void googleAttachAdView(final Activity parent, final int icon, final int iconLarge, AdSize adSize) {
    wr = new WeakReference<>(parent);
    LinearLayout layout = parent.findViewById(R.id.layoutMain);
    if (layout == null)
      return;

    com.google.android.gms.ads.AdView adViewGroup = parent.findViewById(R.id.adView);
    if (adViewGroup == null) {
      // XLARGE screens get the large placeholder icon.
      boolean large = ((parent.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE);

      adViewGroup = new com.google.android.gms.ads.AdView(parent);
      adViewGroup.setId(R.id.adView);
      adViewGroup.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
      adViewGroup.setAdUnitId(parent.getString(R.string.text_aid));

      // Trying this only if we can check width
      int width = layout.getWidth();
      // Width in pixels is tried in this order: the measured layout width, then its layout params
      // width if positive, then the full screen width; getWidth() is 0 before the first layout
      // pass.
      if (width <= 0 && layout.getLayoutParams() != null) {
        width = layout.getLayoutParams().width;
        if (width > 0) {
          Log.i(lib3c_ads.TAG, "Using layout param width " + width);
        }
        else {
          width = parent.getResources().getDisplayMetrics().widthPixels;
          Log.i(lib3c_ads.TAG, "Using screen width " + width);
        }
      }
      else if (width > 0) {
        Log.i(lib3c_ads.TAG, "Using linear layout width " + width);
      }
      else {
        width = parent.getResources().getDisplayMetrics().widthPixels;
        Log.i(lib3c_ads.TAG, "Using screen width " + width);
      }
      AdSize gottenAdSize = adSize;

      // Only on smart banner for now
      if (width > 0 && adSize.equals(AdSize.SMART_BANNER)) {
        // Adaptive sizes take dp; for example, 1080 px at density 2.75 gives 392 dp.
        int adWidth = (int) (width/parent.getResources().getDisplayMetrics().density);
        gottenAdSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(parent, adWidth);
        // If the adaptive width exceeds width, adSize is used instead; a null gottenAdSize then
        // makes the layout params below use adSize.
        if (gottenAdSize.getWidth() > width) {
          Log.w(lib3c_ads.TAG, "Cannot use special adaptative size " + gottenAdSize.getWidth() + " vs " + width);
          gottenAdSize = null;
          adViewGroup.setAdSize(adSize);
        }
        else {
          // Use new ad size in google ads attach
          adViewGroup.setAdSize(gottenAdSize);
          Log.i(lib3c_ads.TAG, "Using special adaptative size " + gottenAdSize);
        }
      }
      else {
        // Sizes other than SMART_BANNER, as used on retries, are set unchanged.
        gottenAdSize = null;
        Log.i(lib3c_ads.TAG, "Using default size " + adSize + " eg " + adSize.equals(AdSize.SMART_BANNER));
        adViewGroup.setAdSize(adSize);
      }

      Log.i(lib3c_ads.TAG, "Created Google AdView orientation " + parent.getResources().getConfiguration().orientation + " ads " + adViewGroup);

      // The frame persists between attach calls unless detachAdView removes it, and only a newly
      // created frame gets the placeholder image.
      RelativeLayout frameLayout = parent.findViewById(R.id.frameLayout);
      if (frameLayout == null) {
        frameLayout = new RelativeLayout(parent);
        frameLayout.setId(R.id.frameLayout);

        ImageView image = new ImageView(parent);
        image.setImageResource(large ? iconLarge : icon);
        // The icon stays visible until a banner loads; tapping it opens the help settings the same
        // way as showSupportActivity and drops any cached interstitial.
        image.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            try {
              // launch our activity
              Class<?> appSettings = Class.forName("lib3c.ui.lib3c_app_settings");
              Object appSettingsObj = appSettings.newInstance();
              //noinspection unchecked
              Class<? extends Activity> settingsActivity = (Class<? extends Activity>) appSettings.getMethod("getSettingsActivity").invoke(appSettingsObj);

              Intent prefsIntent = new Intent(parent, settingsActivity);

              // Load the help fragment
              prefsIntent.putExtra(":android:show_fragment", "lib3c.ui.settings.fragments.lib3c_help_fragment");
              Log.d(lib3c_ads.TAG, "Launching settings for lib3c.ui.settings.fragments.lib3c_help_fragment");

              parent.startActivity(prefsIntent);
            }
            catch (Exception e) {
              Log.e(lib3c_ads.TAG, "Failed to load settings for lib3c.ui.settings.fragments.lib3c_help_fragment");
            }

            // and close interstitial, in case
            if (googleInterstitial != null) {
              googleInterstitial.setFullScreenContentCallback(null);
              googleInterstitial = null;
            }
          }
        });
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setId(R.id.imgAdView);

        try {
          frameLayout.addView(image);
          // addView gave the image RelativeLayout.LayoutParams, so the cast holds; the four rules
          // make the icon cover the ad view's bounds.
          RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) image.getLayoutParams();
          params.addRule(RelativeLayout.ALIGN_LEFT, R.id.adView);
          params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.adView);
          params.addRule(RelativeLayout.ALIGN_TOP, R.id.adView);
          params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.adView);
        }
        catch (Exception e) {
          Log.w(lib3c_ads.TAG, "Failed creating Google AdView", e);
        }
        // The frame is appended as the last child of layoutMain, full width and as tall as its
        // content.
        layout.addView(frameLayout ,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setPadding(0,0,0,0);
      }

      // Width and height are the chosen AdSize converted to pixels for this device's density.
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      // Resize ads to proper size, especially on banners and hidpi devices
      if (gottenAdSize != null) {
        Log.d(lib3c_ads.TAG, "Ads " + gottenAdSize + " size: " + gottenAdSize.getWidthInPixels(parent) + " x " +
            gottenAdSize.getHeightInPixels(parent));

        params.height = gottenAdSize.getHeightInPixels(parent);
        params.width = gottenAdSize.getWidthInPixels(parent);
      }
      else {
        Log.d(lib3c_ads.TAG, "Ads " + adSize + " size: " + adSize.getWidthInPixels(parent) + " x " +
            adSize.getHeightInPixels(parent));

        params.height = adSize.getHeightInPixels(parent);
        params.width = adSize.getWidthInPixels(parent);
      }

      params.setMargins(0,0,0,0);
      // Centered horizontally and pinned to the frame's bottom edge.
      params.addRule(RelativeLayout.CENTER_HORIZONTAL);
      params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.frameLayout);

      Log.d(lib3c_ads.TAG, "view size: " + params.width + " x " + params.height);

      frameLayout.addView(adViewGroup, params);
      frameLayout.setPadding(0,0,0,0);
      adViewGroup.setPadding(0, 0, 0, 0);

      adViewGroup.setAdListener(new AdListener() {
        @Override
        public void onAdLoaded() {
          super.onAdLoaded();
          // A successful load resets the retry budget.
          attempts = 0;
          Log.i(lib3c_ads.TAG, "Google ads banner received!");
          Activity activity = wr.get();
          if (activity != null) {
            View adView = activity.findViewById(R.id.adView);
            View imgView = activity.findViewById(R.id.imgAdView);
            // The icon hides only while the ad view is visible.
            if (imgView != null && adView != null && adView.getVisibility() == View.VISIBLE) {
              imgView.setVisibility(View.GONE);
            }
          }
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
          super.onAdFailedToLoad(loadAdError);
          int error = loadAdError.getCode();
          // Only codes 1 and 3 retry, and attempts increments only for them; values 0, 1 and 2
          // pass the check, so at most three retries follow each successful load.
          Log.w(lib3c_ads.TAG, "Google ads banner failed to load " + error + " - " + loadAdError.getMessage() + " / " + loadAdError.getResponseInfo() + " attempts: " + attempts);
          // AdRequest.ERROR_CODE_INVALID_REQUEST 1
          // AdRequest.ERROR_CODE_INTERNAL_ERROR 0
          // AdRequest.ERROR_CODE_NETWORK_ERROR 2
          // AdRequest.ERROR_CODE_NO_FILL 3
          if ((error == 3 || error == 1) && (attempts++ < 3)) {
            // Try a second time after 0.5 secs (at most 1.5s delay)
            new Handler().postDelayed(() -> {
                  // Remove the ad view for now
                detachAdView(parent);

                // And try other smaller ad format, in case
                AdSize newSize = AdSize.BANNER;
                // Sizes across retries: SMART_BANNER becomes BANNER, BANNER becomes FULL_BANNER,
                // FULL_BANNER becomes MATCH_PARENT by WRAP_CONTENT, and anything else becomes
                // BANNER again; the checks compare references to the AdSize constants.
                if (adSize == AdSize.BANNER)
                  newSize = AdSize.FULL_BANNER;
                else if (adSize == AdSize.FULL_BANNER)
                  newSize = new AdSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Uses the captured parent, not wr; because detachAdView has removed the old view,
                // a new AdView and frame are built.
                googleAttachAdView(parent, icon, iconLarge, newSize);
              },
              500);
          }
        }
      });
      AdRequest.Builder builder = new AdRequest.Builder();

      if (!personalized) {
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
      }

      Log.d(lib3c_ads.TAG, "Now requesting ad");

      // The request is sent after the listener is set, so the listener receives its result.
      adViewGroup.loadAd(builder.build());
    }
    else {
      Log.i(lib3c_ads.TAG, "Resuming Google AdView ads " + adViewGroup);
      // An existing view is resumed and no new request is made.
      adViewGroup.resume();
    }

  }

	/**
	 * Returns 0 only when ctx or prefs is null, which lets the one-hour check pass at once.
	 */
	private static long getLastInterstitial(Context ctx) {
		long last = 0;
		// get current interstitial time
		if (ctx != null) {
			// store current time as new time
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(ctx);
			if (prefs != null) {
				last = prefs.getLong(PREFSKEY_INTERSTITIAL_ADS, 0);
        // A missing value is set to now and saved, so the first interstitial waits out a full gap.
        if (last == 0) {
          last = new Date().getTime();
          setLastInterstitial(ctx, last);
        }
			}
		}

		return last;
	}

	/**
	 * Skips silently when ctx, prefs or editor is null; apply() writes asynchronously.
	 */
	private static void setLastInterstitial(Context ctx, long time) {
		// set current interstitial time
		if (ctx == null)
			return;

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		if (prefs == null)
			return;

		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;

    Log.e(lib3c_ads.TAG, "Set last interstitial time " + time / 1000);
		editor.putLong(PREFSKEY_INTERSTITIAL_ADS, time);
    editor.apply();
	}
}
