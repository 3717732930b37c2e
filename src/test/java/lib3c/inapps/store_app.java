package lib3c.inapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;

import com.android.vending.billing.InAppBillingService;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * The host's part: installs the store app with its billing service (the stand-in of stubs/) as the
 * device would have it, so that Play Billing finds and binds it. Robolectric keeps static state
 * between the tests of one sandbox: the billing connection an earlier test left is dropped.
 */
public class store_app {

	/**
	 * Registers the billing service under the store package, answers its bind intent, and returns
	 * the instance that the bind delivers.
	 */
	public static InAppBillingService install() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName service = new ComponentName("com.android.vending", InAppBillingService.class.getName());
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
		shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
		// The helper keeps its client in a static field. Clearing it makes the next use connect to
		// the store installed here.
		Field client = lib3c_inapp_store_helper.class.getDeclaredField("billingClient");
		client.setAccessible(true);
		client.set(null, null);
		InAppBillingService store = new InAppBillingService(app);
		// Any bindService to this component gets this instance.
		shadowOf(app).setComponentNameAndServiceForBindService(service, store);
		return store;
	}
}
