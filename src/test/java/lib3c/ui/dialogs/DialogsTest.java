/*
 * Drives lib3c_dialog_yes_no through the dialogs of a live activity: a first prompt whose checkbox
 * stores "yes", a second call answered from the stored choice without a new dialog, then clearing
 * and asking again. Answers are written in the background, so stored() polls the preferences
 * database until the key is there before it is cleared. A second test checks the text colours that
 * lib3c_ui.createStyledDialogBuilder gives to buttons, depending on the theme and on the main
 * button-style preference.
 */
package lib3c.ui.dialogs;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import android.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import lib3c.settings.db.lib3c_shared_prefs;
import lib3c.settings.lib3c_settings;
import lib3c.ui.R;
import lib3c.ui.lib3c_ui;
import lib3c.ui.lib3c_yes_no;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Yes/no prompts with their "don't ask again" memory, and the styled alert builder.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	/**
	 * Depth-first search of the view tree for the first CheckBox, returning null when there is
	 * none; the PERMANENT case relies on that null to show there is no box.
	 */
	private static CheckBox findCheckBox(View v) {
		if (v instanceof CheckBox) return (CheckBox) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				CheckBox cb = findCheckBox(((ViewGroup) v).getChildAt(i));
				if (cb != null) return cb;
			}
		return null;
	}

	/**
	 * Opens its own lib3c_shared_prefs and closes it again, so each poll reads what has reached
	 * the database at that moment.
	 */
	private static boolean stored(String key) {
		lib3c_shared_prefs db = new lib3c_shared_prefs(RuntimeEnvironment.getApplication());
		boolean found = db.contains(key);
		db.close();
		return found;
	}

	@Test
	public void yesNoRemembersTheAnswerUntilCleared() throws InterruptedException {
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		ArrayList<Boolean> answers = new ArrayList<>();

		// Asked: box checked, "no" is then disabled; "yes" is stored
		new lib3c_dialog_yes_no(activity, lib3c_yes_no.RESET_YESNO, R.string.text_op_success, answers::add);
		AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
		CheckBox box = findCheckBox(first.getWindow().getDecorView());
		box.setChecked(true);
		// Checking the box disables "no", so only a "yes" answer can be remembered.
		assertFalse(first.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled());
		first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("[true]", answers.toString());
		assertTrue(lib3c_dialog_yes_no.doNotAskYesNo(lib3c_yes_no.RESET_YESNO));
		// The key is "YesNo_Ask_" plus the enum ordinal, so reordering the lib3c_yes_no constants
		// changes which stored keys are read.
		assertTrue(lib3c_settings.getSharedPrefs().getAll().containsKey("YesNo_Ask_" + lib3c_yes_no.RESET_YESNO.ordinal()));

		// Not asked again: answered at once from the stored choice
		new lib3c_dialog_yes_no(activity, lib3c_yes_no.RESET_YESNO, R.string.text_op_success, answers::add);
		// No new dialog is created: the latest dialog is still the first one, and the callback
		// receives the stored true.
		assertSame(first, ShadowDialog.getLatestDialog());
		assertEquals("[true, true]", answers.toString());

		// Cleared (once the answer, written in the background, is in the database): asked again;
		// dismissing without a button answers no and stores nothing
		for (int i = 0; i < 200 && !stored("YesNo_Ask_" + lib3c_yes_no.RESET_YESNO.ordinal()); i++)
			Thread.sleep(10);
		// A short extra wait after the key is seen, before it is cleared.
		Thread.sleep(50);
		lib3c_dialog_yes_no.clearAskYesNo(lib3c_yes_no.RESET_YESNO);
		assertFalse(lib3c_dialog_yes_no.doNotAskYesNo(lib3c_yes_no.RESET_YESNO));
		new lib3c_dialog_yes_no(activity, lib3c_yes_no.RESET_YESNO, R.string.text_op_success, answers::add);
		Dialog again = ShadowDialog.getLatestDialog();
		assertNotSame(first, again);
		// Dismissing without pressing a button must still call back, with false.
		again.dismiss();
		ShadowLooper.idleMainLooper();
		assertEquals("[true, true, false]", answers.toString());
		assertFalse(lib3c_dialog_yes_no.doNotAskYesNo(lib3c_yes_no.RESET_YESNO));

		// PERMANENT prompts have no box and are never remembered
		new lib3c_dialog_yes_no(activity, R.string.text_op_success, answers::add);
		assertNull(findCheckBox(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
	}

	@Test
	public void styledBuilderColoursButtonsByThemeAndButtonStyle() {
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		int enabled = android.R.attr.state_enabled;

		AlertDialog plain = lib3c_ui.createStyledDialogBuilder(activity).setMessage("message")
				.setPositiveButton(android.R.string.ok, null).setNegativeButton(android.R.string.cancel, null).show();
		Button ok = plain.getButton(AlertDialog.BUTTON_POSITIVE);
		// The enabled text colour is black on a light theme and white otherwise; the empty state
		// set (not enabled) gives gray.
		int expected = lib3c_settings.getLightTheme() ? android.graphics.Color.BLACK : android.graphics.Color.WHITE;
		assertEquals(expected, ok.getTextColors().getColorForState(new int[]{enabled}, 0));
		assertEquals(android.graphics.Color.GRAY, ok.getTextColors().getColorForState(new int[]{}, 0));

		// Usage-coloured button style (above 13): button texts take the usage colour
		String key = RuntimeEnvironment.getApplication().getString(R.string.PREFSKEY_MAIN_BUTTONS);
		// commit writes at once, so the next builder sees style 14; the finally block removes the
		// key so the setting does not outlive this test.
		lib3c_settings.getSharedPrefsEditor().putString(key, "14").commit();
		try {
			AlertDialog coloured = lib3c_ui.createStyledDialogBuilder(activity).setMessage("message")
					.setPositiveButton(android.R.string.ok, null).show();
			assertEquals(lib3c_settings.getUsageColor(), coloured.getButton(AlertDialog.BUTTON_POSITIVE).getTextColors().getColorForState(new int[]{enabled}, 0));
		}
		finally {
			lib3c_settings.getSharedPrefsEditor().remove(key).commit();
		}
	}
}
