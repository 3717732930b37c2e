package lib3c.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.List;

import com.android.billingclient.api.PurchaseHistoryRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ccc71.ads.R;
import lib3c.inapps.lib3c_inapp;
import lib3c.inapps.store_app;
import lib3c.lib3c_callback_data;
import lib3c.ui.settings.lib3c_support_sandbox;
import lib3c.ui.settings.lib3c_ui_settings;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class lib3c_adsTest {

	@Before
	public void setUp() throws Exception {
		lib3c_support_sandbox.fresh(RuntimeEnvironment.getApplication());
	}

	@Test
	public void adsGate() throws Exception {
		// Even when the store holds the ads removal (a test's own purchase, which the app's purchase
		// history reports), nothing is licensed by this build, as its signature check fails: a
		// settings screen shows the banner below it. No ad ever loads, so the placeholder stays (a
		// failure with code 0 is not retried).
		store_app.install().own(lib3c_inapp.getInApps().getAdsRemovalID());
		// One-element holder, as the anonymous callback can only capture effectively final locals.
		List<?>[] history = new List<?>[1];
		lib3c_inapp.getPurchasedInApps(RuntimeEnvironment.getApplication(), new lib3c_callback_data() {
			@Override
			public void callBack(boolean success, Object list) {
				history[0] = (List<?>) list;
			}
		});
		// Up to 100 rounds of 50 ms, about 5 s, for the callback, idling the main looper so
		// callbacks posted to it run.
		for (int i = 0; i < 100 && history[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// If the callback never ran, history[0] is still null and this line fails with a
		// NullPointerException rather than an assertion.
		assertEquals("ads_removal", ((PurchaseHistoryRecord) history[0].get(0)).getSkus().get(0));
		assertFalse(lib3c_inapp.isLicensed(RuntimeEnvironment.getApplication(), lib3c_inapp.getInApps().getAdsRemovalID()));
		Activity activity = Robolectric.buildActivity(lib3c_ui_settings.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View ad = activity.findViewById(R.id.adView);
		View img = activity.findViewById(R.id.imgAdView);
		assertNotNull(ad);
		assertEquals(View.VISIBLE, img.getVisibility());
		// Two seconds of looper time give any delayed load or retry its chance; the same view and
		// the visible placeholder show none took place.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertSame(ad, activity.findViewById(R.id.adView));
		assertEquals(View.VISIBLE, img.getVisibility());

		// A tap on the placeholder opens the settings on the help screen
		img.performClick();
		// The click's intent is only recorded, not started.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(lib3c_ui_settings.class.getName(), next.getComponent().getClassName());
		assertEquals("lib3c.ui.settings.fragments.lib3c_help_fragment", next.getStringExtra(":android:show_fragment"));

		// Both the ad view and its frame leave the hierarchy.
		lib3c_ads.removeAds(activity);
		assertNull(activity.findViewById(R.id.adView));
		assertNull(activity.findViewById(R.id.frameLayout));

		// Consent is never obtained: the update fails and the callback gets (false, false)
		final Object[] got = new Object[2];
		lib3c_ads.requestEUConsent(activity, new lib3c_callback_data() {
			@Override
			public void callBack(boolean shown, Object data) {
				got[0] = shown;
				got[1] = data;
			}
		}, true);
		// A single idle is enough for the callback; the values are compared as boxed Booleans.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Boolean.FALSE, got[0]);
		assertEquals(Boolean.FALSE, got[1]);
	}
}
