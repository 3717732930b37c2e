/*
 * Runs the translation screen under the French locale: drafting, search, saving drafts and sending
 * them. The screen lists strings named in the translations.txt asset and fills the table once its
 * progress indicator is gone. An edit made through a row's dialog is searched, saved to a
 * per-locale file when the screen stops, shown again by a new screen, and finally sent as
 * resources XML attached to a mail chooser. setUp resets static state so a new app starts clean
 * and prepares the crash file the support folder needs.
 */
package lib3c.ui.settings.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import lib3c.os.lib3c_android;
import lib3c.settings.lib3c_settings;
import lib3c.ui.R;
import lib3c.ui.settings.lib3c_support_sandbox;

/**
 * The fr-rFR qualifier sets the locale, and the drafts and sent files are named after it as fr-FR.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, qualifiers = "fr-rFR")
public class lib3c_translateTest {

	@Before
	public void setUp() throws Exception {
		lib3c_support_sandbox.fresh(RuntimeEnvironment.getApplication());
		// as the app does at start: the support folder holds the crash file
		lib3c_android.prepareCatcher(lib3c_settings.getAppCrashFile(RuntimeEnvironment.getApplication()));
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			// idleFor moves the main looper's clock ahead 100 ms so delayed tasks run, and the
			// sleep gives background threads time. The 200 rounds bound the wait before the assert
			// fails.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	private static ListView load(ActivityController<lib3c_translate> c) throws InterruptedException {
		lib3c_translate activity = c.get();
		// Loading is done once the progress indicator is gone; only then is the table filled.
		waitFor(() -> activity.findViewById(R.id.progress_indicator).getVisibility() == View.GONE);
		return activity.findViewById(R.id.translation_table);
	}

	/** The list row showing the given original text. */
	private static View row(ListView lv, String original) {
		// Each row is built anew with a null convertView, so the search covers every adapter item.
		// The original text is the failure message when no row matches.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			if (original.equals(((TextView) v.findViewById(R.id.original)).getText().toString())) return v;
		}
		throw new AssertionError(original);
	}

	@Test
	public void draftsSearchAndSend() throws Exception {
		android.content.Context app = RuntimeEnvironment.getApplication();
		ActivityController<lib3c_translate> c = Robolectric.buildActivity(lib3c_translate.class).setup();
		ListView lv = load(c);
		// every name of the asset that is a string of the app is listed
		List<String> names = new ArrayList<>();
		// The asset is split on newlines, and only names that are string resources of the app are
		// counted.
		for (String n : new String(app.getAssets().open("translations.txt").readAllBytes(), StandardCharsets.UTF_8).split("\n"))
			if (app.getResources().getIdentifier(n, "string", app.getPackageName()) != 0) names.add(n);
		assertTrue(names.size() > 0);
		// There is one row per such name, no more and no fewer.
		assertEquals(names.size(), lv.getAdapter().getCount());

		// A row is edited through its dialog
		row(lv, app.getString(R.string.text_search_nothing_found)).performClick();
		AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) edit.findViewById(R.id.translation)).setText("Rien trouv\u00e9 - fin...");
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// Search: a text nobody has shows "nothing found", the draft is found
		c.get().onQueryTextSubmit("zzqq");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.text_search_nothing_found), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		c.get().onQueryTextSubmit("rien");
		shadowOf(Looper.getMainLooper()).idle();
		// "rien" matches the draft, so no toast is shown.
		assertEquals(null, ShadowToast.getTextOfLatestToast());

		// Leaving the screen keeps the draft for this locale, a new screen shows it again
		c.pause().stop();
		// The drafts are written to the data dir, named after the asset with the locale added.
		File drafts = new File(app.getApplicationInfo().dataDir, "translations.txt.fr-FR.txt");
		waitFor(() -> drafts.length() > 0);
		String saved = new String(Files.readAllBytes(drafts.toPath()), StandardCharsets.UTF_8);
		// The file starts with a version line and holds name:text lines, one per draft.
		assertTrue(saved, saved.startsWith("version:") && saved.contains("text_search_nothing_found:Rien trouv\u00e9 \u2013 fin\u2026\n"));
		c.destroy();
		// A new activity has to read the draft back from the file.
		c = Robolectric.buildActivity(lib3c_translate.class).setup();
		lv = load(c);
		View r = row(lv, app.getString(R.string.text_search_nothing_found));
		assertEquals("Rien trouv\u00e9 \u2013 fin\u2026", ((EditText) r.findViewById(R.id.translation)).getText().toString());

		// Send: the changed strings as resources XML, attached to a mail to the translators
		shadowOf(c.get()).clickMenuItem(R.id.menu_send);
		Intent[] started = new Intent[1];
		// Started activities are drained until the chooser appears, skipping any others.
		waitFor(() -> {
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && Intent.ACTION_CHOOSER.equals(next.getAction())) started[0] = next;
			return started[0] != null;
		});
		Intent mail = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("translations@translator.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// The attachment is shared through a FileProvider Uri rather than a file path.
		assertEquals("ccc71.ip.fileprovider", files.get(0).getAuthority());
		File sent = new File(lib3c_settings.getAppDataLocation(app), "support/translation_fr-FR.txt");
		String xml = new String(Files.readAllBytes(sent.toPath()), StandardCharsets.UTF_8);
		// Only the changed string is sent, and the header comment counts it.
		assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n<!-- update 1 translations -->\n"
				+ "<string name=\"text_search_nothing_found\">Rien trouv\u00e9 \u2013 fin\u2026</string>\n</resources>\n", xml);
		c.pause().stop().destroy();
	}
}
