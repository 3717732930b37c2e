package lib3c.ui.activities;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import lib3c.ui.lib3c_ui_permissions;
import lib3c.ui.utils.lib3c_ui_utils;

/**
 * Invisible screen that asks for one runtime permission on behalf of a caller without a screen of
 * its own (service, tile, widget): extras "permission" (the permission name) and "message" (string
 * id of the explanation shown when the user refused it before). It finishes once answered.
 */
public class lib3c_activity_permission extends AppCompatActivity {
	/**
	 * The only request this screen makes.
	 */
	private static final int REQUEST_PERMISSION = 1;

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(lib3c_ui_utils.setLocale(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(lib3c.ui.R.style.lib3c_ui_theme_transparent);
		super.onCreate(savedInstanceState);

		String permission = getIntent().getStringExtra("permission");
		// 0 when the extra is absent.
		int message = getIntent().getIntExtra("message", 0);
		// Without a permission name the screen finishes without asking.
		if (permission == null) {
			Log.w("3c.ui", "No permission to request");
			finish();
			return;
		}
		// Already granted (or nothing to ask below Android 6): nothing to do
		if (lib3c_ui_permissions.requestPermissions(this, new String[]{permission}, message, REQUEST_PERMISSION)) {
			finish();
		}
	}

	/**
	 * Every request code is handled the same way, since only one request is made. The screen
	 * finishes whatever the answer.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		lib3c_ui_permissions.handlePermissionResult(grantResults, null);
		finish();
	}
}
