/*
 * Drives the help and support settings screen end to end under Robolectric. setUp resets the
 * support sandbox, calls store_app.install(), builds the settings activity, clicks the support
 * header and then picks up the help fragment that now fills settings_content. The tests click
 * preferences and check the intents started, the dialogs shown, the files written and the lines
 * logged under the "store" tag. Whenever work finishes on a background thread, waitFor keeps the
 * main looper running until a condition holds.
 */
package lib3c.ui.settings.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import lib3c.inapps.store_app;
import lib3c.settings.db.lib3c_shared_prefs;
import lib3c.settings.lib3c_settings;
import lib3c.ui.R;
import lib3c.ui.dialogs.lib3c_dialog_inapps;
import lib3c.ui.settings.activities.lib3c_translate;
import lib3c.ui.settings.activities.lib3c_versioning;
import lib3c.ui.settings.lib3c_support_sandbox;
import lib3c.ui.settings.lib3c_ui_settings;
import lib3c.ui.utils.lib3c_data_consent_dialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class lib3c_help_fragmentTest {
	private lib3c_ui_settings activity;
	/**
	 * The header fragment is kept because helpItems later clicks header entries that sit outside
	 * the help screen.
	 */
	private PreferenceFragmentCompat header;
	/**
	 * This field is reassigned in helpItems after header navigation so that later clicks reach the
	 * fragment currently shown.
	 */
	private lib3c_help_fragment help;

	@Before
	public void setUp() throws Exception {
		// The sandbox is reset before the activity is built, so the activity starts from a fresh
		// state.
		lib3c_support_sandbox.fresh(RuntimeEnvironment.getApplication());
		store_app.install();
		// from the settings header
		activity = Robolectric.buildActivity(lib3c_ui_settings.class).setup().get();
		header = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings_content);
		header.findPreference("header_support").performClick();
		// Idling lets the fragment transaction started by the header click commit;
		// findFragmentById would otherwise still return the header.
		shadowOf(Looper.getMainLooper()).idle();
		help = (lib3c_help_fragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings_content);
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// The loop runs at most 200 rounds, each advancing the looper clock by 100 ms and sleeping
		// 50 ms of real time so background threads can progress, which caps the wait at about 10 s
		// of real time.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		// A final idle runs whatever the finishing work posted, and the assert fails the test if
		// the condition never became true.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Searches depth-first, testing the root first, and returns the first view of the requested
	 * type, or null when none exists.
	 */
	private static <T> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) return found;
			}
		return null;
	}

	// the in-app list that was just opened, once the store has answered
	private static ListView inapps() throws InterruptedException {
		Dialog list = ShadowDialog.getLatestDialog();
		// The latest dialog must be the in-app list, and its adapter only appears once the store
		// has answered.
		assertTrue(list instanceof lib3c_dialog_inapps);
		ListView lv = list.findViewById(R.id.lv_inapps);
		waitFor(() -> lv.getAdapter() != null);
		return lv;
	}

	private static String row(ListView lv, int position, int id) {
		// Passing a null convertView inflates a fresh row, so the text can be read whether or not
		// that row is on screen.
		return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(id)).getText().toString();
	}

	// the store was asked for this purchase and answered it unpaid
	private static boolean asked(String sku) {
		// Matches one exact log message, so any change to the store's wording makes this check
		// fail.
		return ShadowLog.getLogsForTag("store").stream().anyMatch(l -> l.msg.equals("Purchase of " + sku + " for ccc71.ip: cancelled by the user"));
	}

	/**
	 * Idling after the click runs the dialogs, fragment changes and intents the click posted
	 * before the caller asserts; a missing key would throw a NullPointerException here.
	 */
	private Preference click(String key) {
		Preference p = help.findPreference(key);
		p.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return p;
	}

	@Test
	public void helpItems() throws Exception {
		// the other header of this part opens the translation screen
		header.findPreference("translate").performClick();
		// Each getNextStartedActivity call removes one intent from the queue, so these checks must
		// follow the order in which the activities were started.
		assertEquals(lib3c_translate.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// Nothing is owned: the in-app list and the ads consent are offered
		click("ads_consent");
		assertTrue(ShadowDialog.getLatestDialog() instanceof lib3c_data_consent_dialog);
		ShadowDialog.getLatestDialog().dismiss();
		// The in-app list: the pro version's row, then the products with the store's prices; a tap
		// on a product asks the store for it, which answers unpaid, and the list closes
		click("support_inapp");
		ListView products = inapps();
		// Three rows: the pro-version row followed by the two products.
		assertEquals(3, products.getAdapter().getCount());
		assertEquals(activity.getString(R.string.go_pro), row(products, 0, R.id.button_inapp));
		assertEquals("Advanced theme", row(products, 1, R.id.button_inapp));
		assertEquals("$1.99", row(products, 1, R.id.price_inapp));
		assertEquals("Ads removal", row(products, 2, R.id.button_inapp));
		products.performItemClick(products.getAdapter().getView(1, null, products), 1, 1);
		assertTrue(asked("advanced_theme"));
		// getLatestDialog still returns the list dialog, which is now dismissed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		click("support_rate");
		assertEquals("https://play.google.com/store/apps/details?id=ccc71.ip", shadowOf(activity).getNextStartedActivity().getDataString());
		click("privacy_policy");
		assertEquals(activity.getString(R.string.policy_url), shadowOf(activity).getNextStartedActivity().getDataString());
		click("support_version");
		Intent version = shadowOf(activity).getNextStartedActivity();
		assertEquals(lib3c_versioning.class.getName(), version.getComponent().getClassName());
		// The default passed here is true, so a false result proves the extra was explicitly set
		// to false.
		assertFalse(version.getBooleanExtra("show_donate", true));
		// the history: a heading row and a row of its lines per version of versions_array
		ListView history = find(Robolectric.buildActivity(lib3c_versioning.class, version).setup().get().getWindow().getDecorView(), ListView.class);
		// One heading row plus one row of lines means versions_array holds a single version here.
		assertEquals(2, history.getAdapter().getCount());

		// Donate: the store's five amounts, titles without the app's name, and prices; a tap asks
		// the store for that donation, which answers unpaid
		click("support_donate");
		Dialog donate = ShadowDialog.getLatestDialog();
		// The progress indicator disappearing is the signal that the store's amounts and prices
		// have been filled in.
		waitFor(() -> donate.findViewById(R.id.progress_indicator).getVisibility() == View.GONE);
		for (int id : new int[] { R.id.donate_1, R.id.donate_2, R.id.donate_5, R.id.donate_10, R.id.donate_20 })
			assertEquals(View.VISIBLE, donate.findViewById(id).getVisibility());
		assertEquals("Medium donation", ((TextView) donate.findViewById(R.id.donate_5)).getText().toString());
		assertEquals("$5.00", ((TextView) donate.findViewById(R.id.donate_5_value)).getText().toString());
		donate.findViewById(R.id.donate_5).performClick();
		assertTrue(asked("donate_5"));
		assertFalse(donate.isShowing());

		// The Purchases header opens the in-app list on the help screen; its pro row opens the
		// pro version's store page
		header.findPreference("inapp").performClick();
		// Advancing the clock lets delayed work from the header click run before the in-app list
		// is looked up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		ListView pro = inapps();
		pro.performItemClick(pro.getAdapter().getView(0, null, pro), 0, 0);
		assertEquals("https://play.google.com/store/apps/details?id=ccc71.ip.pro", shadowOf(activity).getNextStartedActivity().getDataString());
		// The header navigation can leave a different fragment instance in settings_content, so
		// the reference is fetched again for the clicks that follow.
		help = (lib3c_help_fragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings_content);

		// The debug capture is offered once
		click("support_debug");
		// Once used, the debug-capture preference is removed from the screen.
		assertNull(help.findPreference("support_debug"));

		// Support request: diagnostic files written, then a mail chooser with them attached
		click("support_request");
		String support = lib3c_settings.getAppDataLocation(activity) + "/support/";
		// (the progress screen is started first)
		Intent[] started = new Intent[1];
		// This polls the application's queue instead of the activity's and skips every intent that
		// is not a chooser, such as the progress screen, keeping the first chooser it finds.
		waitFor(() -> {
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && Intent.ACTION_CHOOSER.equals(next.getAction())) started[0] = next;
			return started[0] != null;
		});
		// The chooser carries the actual send intent wrapped in EXTRA_INTENT.
		Intent mail = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// Attachments go out as content URIs under a FileProvider authority rather than as plain
		// file paths.
		assertEquals("ccc71.ip.fileprovider", files.get(0).getAuthority());
		assertTrue(new File(support, "prefs.txt").length() > 0);
		assertTrue(new File(support, "app_info.txt").length() > 0);
	}

	@Test
	public void exportImport() throws Exception {
		// A marker value is written before export so that import can later be shown to restore it.
		lib3c_settings.setUIPrefs("support_test", "exported");
		File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "export.zip");
		// the picked document
		Uri doc = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Aexport.zip");
		// Registering the stream sends whatever the app writes to the picked document into a local
		// zip file that the test can then open.
		shadowOf(activity.getContentResolver()).registerOutputStream(doc, new FileOutputStream(zip));

		// Export: the document picker is asked for a zip, the settings go into the picked file
		click("support_export");
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
		// Delivering the result stands in for the user picking the document in the picker.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(doc));
		// Export signals that it is finished by showing an AlertDialog, and only then is the zip
		// complete enough to read.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		List<String> names = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null; ) names.add(e.getName());
		}
		// Passing names as the message shows the actual entries if the assertion fails.
		assertTrue(names.toString(), names.contains("toolbox_internal.zip") && names.contains("toolbox_data.zip"));

		// Import into a changed store: confirmed, extracted, the exported value is back
		lib3c_settings.setUIPrefs("support_test", "changed");
		// Clearing the shadow's dialog record keeps export's finishing dialog from being taken for
		// the import confirmation.
		ShadowDialog.reset();
		click("support_import");
		pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
		// The input stream is registered only now, after export has closed the zip, and just
		// before the picked document is delivered.
		shadowOf(activity.getContentResolver()).registerInputStream(doc, new FileInputStream(zip));
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(doc));
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Import is finished once a new AlertDialog, different from the confirmation, is showing.
		waitFor(() -> ShadowDialog.getLatestDialog() != confirm && ShadowDialog.getLatestDialog() instanceof AlertDialog);
		// A new prefs instance is opened so the value checked is what import left in the store,
		// and it is closed again afterwards.
		lib3c_shared_prefs fresh = new lib3c_shared_prefs(RuntimeEnvironment.getApplication());
		assertEquals("exported", fresh.getString("support_test", null));
		fresh.close();
	}
}
