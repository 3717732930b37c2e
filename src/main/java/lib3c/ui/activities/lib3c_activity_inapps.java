package lib3c.ui.activities;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import lib3c.ui.dialogs.lib3c_dialog_inapps;
import lib3c.ui.utils.lib3c_ui_utils;

/**
 * Invisible screen that shows the in-app purchase list for one item (extra "in-app", the item id)
 * when the purchase was asked for without a screen (service, tile, widget). It finishes when the
 * list closes.
 */
public class lib3c_activity_inapps extends AppCompatActivity {

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context in the app's locale so the dialog's strings follow it.
		super.attachBaseContext(lib3c_ui_utils.setLocale(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so only the dialog shows, with no window background.
		setTheme(lib3c.ui.R.style.lib3c_ui_theme_transparent);
		super.onCreate(savedInstanceState);

		lib3c_dialog_inapps dialog = new lib3c_dialog_inapps(this, getIntent().getStringExtra("in-app"));
		// Finishes on any dismissal, so the invisible screen never stays behind the list.
		dialog.setOnDismissListener(d -> finish());
		dialog.show();
	}
}
