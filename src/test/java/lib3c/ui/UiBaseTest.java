/*
 * Runs the UI helpers under Robolectric and checks the results through shadows: the latest toast,
 * intents started for result, requested permissions and the latest dialog. Each test builds its
 * own activity through activity() or uses the application. Steps driven by a dialog click a button
 * and then idle the main looper, so posted work has run before the next assertion. Some tests
 * change shadow state of the application, such as granted permissions or activity resolution
 * checks, and later assertions in the same test depend on that order.
 */
package lib3c.ui;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lib3c.lib3c_callback_data;
import lib3c.settings.lib3c_settings;
import lib3c.ui.activities.lib3c_activity_permission;
import lib3c.ui.medias.at_media_scanner;
import lib3c.ui.starters.lib3c_ui_starters;
import lib3c.ui.utils.db.lib3c_bitmaps_table;
import lib3c.ui.utils.lib3c_hue_drawables;
import lib3c.ui.utils.lib3c_store_packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Toasts, the share chooser, runtime permission requests, sibling-app starters, the media scanner
 * callback and the hue icon cache.
 */
@RunWith(RobolectricTestRunner.class)
public class UiBaseTest {
	/**
	 * Serves as a permission the shadows can deny or grant; the rationale passed with it is simply
	 * an existing string resource.
	 */
	private static final String CAMERA = "android.permission.CAMERA";

	/**
	 * setup() drives the activity through create, start and resume, so it can show dialogs and its
	 * shadow records the activities it starts.
	 */
	private static AppCompatActivity activity() {
		return Robolectric.buildActivity(AppCompatActivity.class).setup().get();
	}

	@Test
	public void toastsShowTextOrNothingWithoutContext() {
		Application app = RuntimeEnvironment.getApplication();
		lib3c_ui_toasts.showToast(app, R.string.text_op_failed, false);
		assertEquals(app.getString(R.string.text_op_failed), ShadowToast.getTextOfLatestToast());
		// a fragment with neither context nor view shows nothing
		lib3c_ui_toasts.showToast(new Fragment(), R.string.text_op_success, false);
		// A count of one means the fragment call added no toast to the one shown above.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void shareOpensChooserWithTheFileOrText() {
		AppCompatActivity a = activity();
		ShadowActivity shadow = shadowOf(a);
		Uri file = Uri.parse("content://ccc71.ip.fileprovider/cache/support.zip");
		// The Uri overload wraps an ACTION_SEND intent in a chooser started for result with the
		// given request code; the zip type and the subject built from app_name are what the
		// assertions below expect.
		new lib3c_share().shareData(a, file, 7);
		ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		assertEquals(7, started.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
		Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/zip", send.getType());
		assertEquals(file, send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(a.getString(R.string.text_share_using, a.getString(R.string.app_name)), send.getStringExtra(Intent.EXTRA_SUBJECT));

		// With a null Uri this overload sends plain text, putting subject and body into extras
		// instead of a stream.
		new lib3c_share().shareData(a, null, "subject", "body", 8);
		send = shadow.getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", send.getType());
		assertEquals("subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("body", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void permissionsAskedDirectlyWithReasonOrThroughProxyScreen() {
		Application app = RuntimeEnvironment.getApplication();
		// no screen: the proxy screen asks, then finishes with the answer
		assertFalse(lib3c_ui_permissions.requestPermission(app, CAMERA, R.string.permission_read_external));
		Intent proxy = shadowOf(app).getNextStartedActivity();
		assertEquals(lib3c_activity_permission.class.getName(), proxy.getComponent().getClassName());
		assertEquals(CAMERA, proxy.getStringExtra("permission"));
		lib3c_activity_permission asking = Robolectric.buildActivity(lib3c_activity_permission.class, proxy).setup().get();
		assertEquals(CAMERA, shadowOf(asking).getLastRequestedPermission().requestedPermissions[0]);
		// -1 is PackageManager.PERMISSION_DENIED; after receiving this result the proxy screen is
		// finishing.
		asking.onRequestPermissionsResult(1, new String[]{CAMERA}, new int[]{-1});
		assertTrue(asking.isFinishing());

		// refused before: the reason is shown first, "yes" asks
		AppCompatActivity a = activity();
		shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
		assertFalse(lib3c_ui_permissions.requestPermissions(a, new String[]{CAMERA}, R.string.permission_read_external, 5));
		// Nothing is requested yet, because the reason dialog has to be confirmed first.
		assertNull(shadowOf(a).getLastRequestedPermission());
		AlertDialog reason = (AlertDialog) ShadowDialog.getLatestDialog();
		reason.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the work posted by the click, after which the request with code 5 is
		// recorded.
		ShadowLooper.idleMainLooper();
		assertEquals(5, shadowOf(a).getLastRequestedPermission().requestCode);

		// granted: nothing asked
		shadowOf(app).grantPermissions(CAMERA);
		assertTrue(lib3c_ui_permissions.requestPermissions(activity(), new String[]{CAMERA}, R.string.permission_read_external, 6));

		// results: one refusal is a refusal
		boolean[] got = {true};
		// 0 is granted and -1 denied; a single denial makes both the return value and the
		// callback's granted flag false.
		assertFalse(lib3c_ui_permissions.handlePermissionResult(new int[]{0, -1}, new lib3c_callback_data() {
			@Override
			public void callBack(boolean granted, Object data) {
				got[0] = granted;
			}
		}));
		assertFalse(got[0]);
	}

	@Test
	public void missingSiblingAppOffersItsStorePage() {
		AppCompatActivity a = activity();
		// With activity checking on, starting an activity that nothing resolves fails, and
		// startLogcat is then expected to show the store offer.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		lib3c_ui_starters.startLogcat(a, 1234);
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(offer.isShowing());
		// Turned off again so the store intent started by the positive button is recorded instead
		// of failing to resolve.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The expected store address is text_store_url with lib3c_store_packages.ccc71_lr
		// appended.
		assertEquals(a.getString(R.string.text_store_url) + lib3c_store_packages.ccc71_lr, store.getDataString());
	}

	@Test
	public void mediaScannerCallsBackWhenNothingIsLeftToScan() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		boolean[] result = {false};
		// The path does not exist, yet success is expected; the latch lets the test wait up to ten
		// seconds for the callback before checking the result and that the scanner is no longer
		// busy.
		at_media_scanner scanner = new at_media_scanner(RuntimeEnvironment.getApplication(), "/nonexistent/picture.jpg", new lib3c_callback_data() {
			@Override
			public void callBack(boolean success, Object data) {
				result[0] = success;
				done.countDown();
			}
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertTrue(result[0]);
		assertFalse(scanner.isBusy());
	}

	@Test
	public void hueIconsAreCachedInMemoryAndDatabaseUntilDeleted() {
		Application app = RuntimeEnvironment.getApplication();
		BitmapDrawable first = lib3c_hue_drawables.getHueDrawable(app, R.drawable.clear);
		// A second request for the same resource returns the very same instance, from the
		// in-memory cache.
		assertSame(first, lib3c_hue_drawables.getHueDrawable(app, R.drawable.clear));
		lib3c_bitmaps_table table = new lib3c_bitmaps_table(app);
		// The bitmap is also stored in the bitmaps table under "hue." followed by the resource id.
		assertNotNull(table.getDrawableFromDB("hue." + R.drawable.clear));
		table.close();
		// recoloured to the usage colour's hue
		float[] hsv = new float[3], usage = new float[3];
		int w = first.getBitmap().getWidth();
		// The centre pixel is sampled with w / 2 for both coordinates, and its hue must lie within
		// 2 degrees of the usage colour's hue.
		Color.colorToHSV(first.getBitmap().getPixel(w / 2, w / 2), hsv);
		Color.colorToHSV(lib3c_settings.getUsageColor(), usage);
		assertEquals(usage[0], hsv[0], 2f);

		lib3c_hue_drawables.deleteHueDrawables(app);
		table = new lib3c_bitmaps_table(app);
		assertNull(table.getDrawableFromDB("hue." + R.drawable.clear));
		table.close();
		// After deletion a new drawable is built, which shows the memory cache was emptied as
		// well.
		assertNotSame(first, lib3c_hue_drawables.getHueDrawable(app, R.drawable.clear));
		// Runs anything the rebuild posted to the main looper before the test ends.
		ShadowLooper.idleMainLooper();
	}
}
