/*
 * Serves as the shared base for the app's fragment screens: it applies the locale while attaching
 * the context, sets up the UI helpers in onCreate and runs view setup on each new content view.
 * Ads follow the lifecycle: onResume adds or removes them depending on initialization and the
 * ad-removal license, onPause and onDestroy take them down, and a configuration change removes
 * them and adds them back 50 ms later. onStart, onStop and onDestroy register and unregister the
 * activity with lib3c_activity_control. Permission results are passed to lib3c_ui_permissions, and
 * activity results go first to lib3c_inapp and then to the storage-access check.
 */
package lib3c.ui.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Method;

import lib3c.ads.lib3c_ads;
import lib3c.inapps.lib3c_inapp;
import lib3c.lib3c_2;
import lib3c.lib3c_callback_data;
import lib3c.settings.lib3c_settings;
import lib3c.ui.R;
import lib3c.ui.dialogs.lib3c_dialog_yes_no;
import lib3c.ui.lib3c_ui;
import lib3c.ui.lib3c_ui_permissions;
import lib3c.ui.utils.activities.ilib3c_activity_interface;
import lib3c.ui.utils.lib3c_store;
import lib3c.ui.utils.lib3c_ui_utils;

@SuppressLint("Registered")
public abstract class lib3c_activity_fragment extends AppCompatActivity implements ilib3c_activity_interface, ilib3c_activity_help {
	/**
	 * Records whether ads were attached; onPause removes ads without clearing it, and the next
	 * onResume decides again.
	 */
	private boolean haveAds = false;
	/**
	 * Holds 1.0 and 0.0 until onCreate reads the display density and the font size setting.
	 */
	public float density = 1.0f;
	public float font_size = 0.0f;

	/**
	 * Holds the latest callback set; every permission result is passed to it whatever the request
	 * code.
	 */
	private lib3c_callback_data permissionCallback;

	@Override
	public void finishAdsInit() {
		haveAds = true;
		lib3c_ads.addAds(this);
	}

	@Override
	public void setPermissionCallback(lib3c_callback_data callback) {
		permissionCallback = callback;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] perms, @NonNull int[] granted) {
		super.onRequestPermissionsResult(requestCode, perms, granted);
		lib3c_ui_permissions.handlePermissionResult(granted, permissionCallback);
	}


	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(lib3c_ui_utils.setLocale(newBase));
		lib3c_ui_utils.updateLocaleFix(this);
		lib3c_store.installSplit(this);
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set user interface flag
		lib3c_2.setUI(this, true);
		
		// Remember the widget id if launched from a widget
        Intent intent = getIntent();
        if (intent != null) {
        	// The current id is used as the default, so an intent without the extra leaves it
        	// unchanged.
        	lib3c_ui_utils.current_widget_id = intent.getIntExtra("ccc71.at.current_widget_id", lib3c_ui_utils.current_widget_id);
        }

		// Init UI
		lib3c_ui_utils.initAll(this);
        
        super.onCreate(savedInstanceState);

        // Update font size ratio
        font_size = lib3c_settings.getFontSize();
        
        // Get density
        density = getResources().getDisplayMetrics().density;
	}
	
    @Override
    public void setContentView(int idLayout) {
        setContentView(getLayoutInflater().inflate(idLayout, null, false));
    }
    
    @Override
    public void setContentView(View view) {
    	super.setContentView(view);

        // The helpers look for layoutMain inside the new content, so content layouts are expected
        // to carry that id.
        lib3c_ui_utils.initViews(this, (ViewGroup) findViewById(R.id.layoutMain));
        
        if (lib3c_settings.getMaterialTheme()) {
        	// Icons are applied only with the material theme, using the table from getHoloIcons.
        	lib3c_ui_utils.setHoloIconFromIds(this, getHoloIcons());
        }
    }

    @Override 
	protected void onResume() {
		super.onResume();

		lib3c_ui_utils.handleInAppsFeedback(this);

		final ActionBar ab = getSupportActionBar();
        if (ab != null)
        	ab.setBackgroundDrawable(new ColorDrawable(lib3c_settings.getToolBarBackgroundColor()));
		
        // Ads come off when the helpers are not initialized or the ad-removal in-app is licensed;
        // otherwise addAds runs on every resume.
        if (!lib3c_ui_utils.isInitialized() || lib3c_inapp.isLicensed(this, lib3c_inapp.getInApps().getAdsRemovalID())) {
        	if (haveAds) {
        		lib3c_ads.removeAds(this);
        		haveAds = false;
        	}
        }
        else {
			lib3c_ads.addAds(this);
        	haveAds = true;
		}
	}
    
    protected void onConfigChanged(Configuration newConfig) {
        // Override to handle configuration changes
    }

    @Override
    public final void onConfigurationChanged(@NonNull Configuration newConfig) {
		lib3c_ui_utils.updateLocaleFix(this);
    	Log.v("3c.ui", "Activity fragment have ads:" + haveAds);
		if (haveAds) {
			lib3c_ads.removeAds(this);
			lib3c_ads.removeInterstitial();
		}
		super.onConfigurationChanged(newConfig);
		onConfigChanged(newConfig);
    	lib3c_ui_utils.fixTitle(this);
		if (haveAds) {
			// Ads are added back after a 50 ms delay on this thread's handler, once the new
			// configuration has been applied.
			new Handler().postDelayed(() -> lib3c_ads.addAds(this), 50);
		}
    }

	@Override
	protected void onPause() {
		super.onPause();
    	if (haveAds)
    		lib3c_ads.removeAds(this);
	}
	
    @Override
    protected void onStart() {
        // The activity is registered before super.onStart and removed again in onStop after
        // super.onStop.
        lib3c_activity_control.addActivity(this);
    	super.onStart();
    	lib3c_ui_utils.fixTitle(this);
    }

    @Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
	}

    @Override
    protected void onDestroy() {
    	if (haveAds)
    		lib3c_ads.removeAds(this);
		lib3c_inapp.releaseIA();
    	lib3c_activity_control.finishActivity(this);
    	super.onDestroy();
    }
    
    @Override
    protected void onStop () {
    	super.onStop();
        lib3c_activity_control.removeActivity(this);
    }

    @Override
    public void finishInit() {
    	// default is no need for that
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Without an action bar the menu key is consumed here, so the framework never handles it.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
        	if (getSupportActionBar() == null) {
        		Log.w("3c.ui", "Menu key pressed (DOWN) while no action bar is present, event dismissed!");
        		return true;
        	}
        }
    	return super.onKeyDown(keyCode, event);
    }
    
    @SuppressLint("PrivateApi")
	@Override
    public boolean onPreparePanel(int featureId, View view, @NonNull Menu menu) {
    	// Show icons in the overflow menu through reflection
        if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
            try {
    			Log.d("3c.ui", "Trying to set icons visible in menu");
                Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
                m.setAccessible(true);
                m.invoke(menu, true);
            }
            catch(Exception e ) {
        		Log.e("3c.ui", "Failed to set icons visible in menu", e);
            }
        }
        return super.onPreparePanel(featureId, view, menu);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
        	if (getSupportActionBar() == null) {
        		Log.w("3c.ui", "Menu key pressed (UP) while no action bar is present, event dismissed!");
        		return true;
        	}
        }
        // Any exception from the framework key handling is reported as "not handled" rather than
        // thrown.
        try {
        	return super.onKeyUp(keyCode, event);
        }
        catch (Exception e) {
        	return false;
        }
    }

	/**
	 * Returns null by default; subclasses return icon id tables, which setContentView uses when
	 * the material theme is on.
	 */
	protected int[][] getHoloIcons() {
		return null;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Purchase results are handled first, and success shows a thank-you dialog whose yes
    	// action recreates the activity; storage-access grants are processed only when the result
    	// carries data.
    	if (lib3c_inapp.processActivityResult(this, requestCode, data)) {
    		new lib3c_dialog_yes_no(this, R.string.thank_you, yes -> recreate(), false,false);
    	}
    	else {
			super.onActivityResult(requestCode, resultCode, data);
        	Log.w("3c.ui", "checking storage (at_fragment_activity).");
        	if (requestCode == lib3c_ui.ACTION_RESULT_STORAGE_ACCESS && data != null) {
        		lib3c_ui_permissions.grantWriteAccess(this, resultCode, data);
        	}
    	}
  }

	@NonNull
	@Override
	public String getHelpURL() {
		return "https://docs.example/android/?q=node/456";
	}
}
