package lib3c.ui;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SearchView;

import lib3c.files.lib3c_zip_config;
import lib3c.settings.lib3c_settings;
import lib3c.ui.activities.ilib3c_activity_id;
import lib3c.ui.dialogs.lib3c_alert_builder;
import lib3c.ui.progress.lib3c_task_progress;
import lib3c.ui.utils.lib3c_drawables;
import lib3c.ui.widgets.lib3c_search_view;

/**
 * Static UI helpers shared by the app screens. The class keeps no state beyond constants.
 */
public class lib3c_ui {
    public static final String TAG = "3c.ui";
    /**
     * These extra keys are matched by their exact string, so senders and readers of these intents
     * must use the same value.
     */
    public  static final String INTENT_EXTRA_FORCE_POPUP = "ccc71.at.popup";
    public  static final String INTENT_EXTRA_FORCE_AUTOCLOSE = "ccc71.at.autoclose";
    // Default online help
    public static final String default_online_help = "https://docs.example/android/?q=node/456";

	// action
	public static final int ACTION_RESULT_STORAGE_ACCESS = 10001;
	
    /**
     * Create a styled dialog builder for the current theme
     * 
     * @param ctx - the app context
     * @return the styled dialog builder
     */
    public static lib3c_alert_builder createStyledDialogBuilder(Context ctx) {
    	return new lib3c_alert_builder(ctx, 0);
    }

    /**
     * Tell if the current screen is xlarge
     * 
     * @param ctx - the app context
     * @return true if the device is xlarge
     */
    public static boolean isXlargeScreen(Context ctx) {
    	// Size classes are ordered small=1, normal=2, large=3, xlarge=4 under
    	// SCREENLAYOUT_SIZE_MASK, so this holds only for 4.
    	return (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }
    
    /**
     * Tell if the current screen is large
     * 
     * @param ctx - the app context
     * @return true if the device has a large layout
     */
    public static boolean isLargeScreen(Context ctx) {
    	// With the same ordering, xlarge screens also count as large.
    	return (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
    
    /**
     * Tell if the current screen is small
     * 
     * @param ctx - the app context
     * @return true if the device has a small or undefined layout size
     */
    public static boolean isSmallScreen(Context ctx) {
    	// The undefined size is 0, so screens without a size class also count as small.
    	return (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    /**
     * Tell if the current screen is portrait
     * 
     * @param ctx - the app context
     * @return true if the device is portrait
     */
    public static boolean isPortrait(Context ctx) {
    	// Landscape and undefined orientations both give false.
    	return ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
	 * Hide IME once an action is done
	 * 
	 * @param ctx - the app context
	 * @param view - the view to hide keyboard from
	 */
	public static void hideIME(Context ctx, View view) {
		try {
			// Hiding the keyboard is best effort. Any failure, including a null view, is
			// swallowed.
			InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null)
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			view.setSelected(true); // take focus from us
		} catch (Exception ex) {
			// no IME service
		}
	}
        
	/**
	 * Prepare a SearchView to be used in the options menu
	 * 
       * @param activity - the activity the menu item belongs to 
       * @param id - the screen id used for the filter history
       * @param hint - the search view string hint
       * @param filter - a pre-set filter to use in the search menu view 
       * @param mis - the menu item in which to include the search view
       * @param qtl - the query text listener to use
       * @param oql - the on-close listener to use
       * @param ssl - the on-suggestion-selection listener to use (may be null)
       * @param filter_bm - use the filter icon instead of the search icon
       * @return The fully configured menu search view
	 */
	public static lib3c_search_view prepareSearchActionView(Activity activity, String id, int hint, String filter, MenuItem mis, SearchView.OnQueryTextListener qtl, SearchView.OnCloseListener oql, SearchView.OnSuggestionListener ssl, boolean filter_bm) {
		lib3c_search_view sv = null;
               sv = new lib3c_search_view(activity);
               sv.setOnQueryTextListener(qtl);
               sv.setOnCloseListener(oql);
               String hint_str = null;
               // A hint of 0 means no resource was given, so the generic search text is used.
               if (hint != 0)
                  hint_str = activity.getString(hint);
               if (hint_str == null)
                  hint_str = activity.getString(R.string.menu_text_search);
               SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
               if (searchManager != null) {
                   ComponentName cn = activity.getComponentName();
                   sv.setSearchableInfo(searchManager.getSearchableInfo(cn));
               }

               // Disable auto-complete suggestions
               sv.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
               
		sv.setQueryHint(hint_str);

               sv.setOnSuggestionListener(ssl);

               // no full-screen extract UI when editing
               sv.setImeOptions(sv.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

              // set the autocomplete to use our own list
              if (activity instanceof ilib3c_activity_id)
                  id = ((ilib3c_activity_id)activity).getScreenId();
              // When the activity implements ilib3c_activity_id, its screen id replaces the passed
              // id. With neither, no filter history is loaded.
              if (id != null) {
                  Log.v(TAG, "Using filter history from screen id " + id);
                  sv.init(id);
              }
		// The text field is found by its AppCompat id. If the layout lacks it, the hint stays
		// plain text without the icon.
		AutoCompleteTextView ac_txt = (AutoCompleteTextView) sv.findViewById(R.id.search_src_text);
		if (ac_txt != null) {
		    ac_txt.setTypeface(Typeface.DEFAULT);
		    ac_txt.setTextSize(lib3c_settings.getFontSize());
		    Drawable d;
		    if (lib3c_settings.getLightTheme())
		    	d = lib3c_drawables.getDrawable(activity, filter_bm ? R.drawable.holo_filter_light : R.drawable.action_search_light);
		    else
		    	d = lib3c_drawables.getDrawable(activity, filter_bm ? R.drawable.holo_filter : R.drawable.action_search);
			// The icon side is 1.25 times the text size in pixels. For example, 16 px text gives a
			// 20 px square icon.
			int s = (int) (1.25 * ac_txt.getTextSize());
			d.setBounds(0, 0, s, s);
			// SRC_IN keeps the icon's shape but paints it in one fixed semi-transparent gray, the
			// same for both themes (on its own copy: the toolbar's action shares the image).
			d.mutate().setColorFilter(0xaaaaaaaa, PorterDuff.Mode.SRC_IN);
			SpannableStringBuilder ssb = new SpannableStringBuilder("   "); // space holding the icon span
			// The icon covers the middle of three spaces, leaving one space on each side before
			// the hint text.
			ssb.setSpan(new ImageSpan(d), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.append(hint_str);
			ac_txt.setHint(ssb);
		}
               
               // set the menu item to use the action view
               mis.setActionView(sv);
               mis.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

              // A preset filter opens the view already holding that text, without submitting it
              // and without raising the keyboard. Otherwise the view returns to its collapsed icon
              // with an empty query.
              if (filter != null) {
                  Log.v(TAG, "Updating search view with text " + filter);
                  mis.expandActionView();
                  sv.setIconified(false); // update also as action view
                  sv.setQuery(filter, false); // update search view itself
                  sv.clearFocus(); // don't popup the keyboard
              } else {
                  mis.collapseActionView();
                  mis.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                  mis.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                  sv.setIconified(true);
                  sv.setQuery(null, false); // update search view itself
                  sv.clearFocus(); // don't popup the keyboard
              }

		// Convert the "go" icon to use our own drawables
              AppCompatImageView img = (AppCompatImageView) sv.findViewById(R.id.search_button);
		// The go and close buttons are found by AppCompat ids. If either is missing, its default
		// icon stays and only a warning is logged.
		if (img != null) {
			if (lib3c_settings.getLightTheme()) img.setImageResource(filter_bm ? R.drawable.holo_filter_light : R.drawable.action_search_light);
			else img.setImageResource(filter_bm ? R.drawable.holo_filter : R.drawable.action_search);
		} else {
			Log.w(TAG, "Cannot set search icon, view not found");
		}
              
		// Convert the "close/cancel" icon to use our own drawables
              AppCompatImageView img2 = (AppCompatImageView) sv.findViewById(R.id.search_close_btn);
		if (img2 != null) {
			if (lib3c_settings.getLightTheme()) img2.setImageResource(R.drawable.navigation_cancel_light);
			else img2.setImageResource(R.drawable.navigation_cancel);
		} else {
			Log.w(TAG, "Cannot set search close icon, view not found");
		}
		return sv;
	}

	/**
	 * Create the standard cancel/OK buttons for a linear layout
	 * 
	 * @param ctx - the app context to hold the buttons
	 * @param listener - the view listener tied to those buttons
	 * @param with_filemanager - should we add a file manager button
	 * @return the linear layout holding the buttons
	 */
	public static LinearLayout createCancelOkButtons(Context ctx, View.OnClickListener listener, boolean with_filemanager) {
          // Cancel and OK buttons
          LinearLayout layButtons = new LinearLayout(ctx);
          // button2 and button1 are the standard negative and positive ids, so the shared listener
          // tells Cancel from OK by view id.
          AppCompatButton btnCancel = new AppCompatButton(ctx);
          btnCancel.setText(android.R.string.cancel);
          btnCancel.setId(android.R.id.button2);
          // Each button has weight 1, so the row splits evenly: half each with two buttons, a
          // third each with three, in the order Cancel, file manager, OK.
          layButtons.addView(btnCancel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		btnCancel.setOnClickListener(listener);

		if (with_filemanager) {
			// This button gets no id, so the listener sees View.NO_ID for it.
			AppCompatButton btnFile = new AppCompatButton(ctx);
			btnFile.setText(R.string.activity_explorer);
			layButtons.addView(btnFile, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
			btnFile.setOnClickListener(listener);
		}

          AppCompatButton btnOK = new AppCompatButton(ctx);
          btnOK.setText(android.R.string.ok);
          btnOK.setId(android.R.id.button1);
          layButtons.addView(btnOK, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		btnOK.setOnClickListener(listener);
		
		return layButtons;
	}

	/**
	 * Ask the user to exclude this app from battery optimizations (Doze)
	 * 
	 * @param ctx the context
	 */
	public static void requestDozeWhitelist(Context ctx) {
		// The battery optimization exemption API exists only from Android 6.0 (M).
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return;

		PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		String packageName = ctx.getPackageName();
		// An app that is already exempt is not asked again. A null PowerManager goes straight to
		// the request.
		if (pm != null && pm.isIgnoringBatteryOptimizations(packageName)) {
			Log.d(TAG, "Not requesting Doze white-listing because " + pm.isIgnoringBatteryOptimizations(packageName));
		} else {
			Log.d(TAG, "Requesting Doze white-listing");
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
			boolean is_activity = ctx instanceof Activity;
			// Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
			if (!is_activity)
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.parse("package:" + packageName));
			// Each failed launch falls through to a broader screen: the per-app request, then the
			// optimization list, then battery saver settings. A failure of the last one is only
			// logged.
			try {
				ctx.startActivity(intent);
			} catch (Exception e) {
				Log.e(TAG, "Cannot start doze request white-listing activity");
				// fall back to the battery optimization settings list
				intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
				if (!is_activity)
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setData(Uri.parse("package:" + packageName));
				try {
					ctx.startActivity(intent);
				} catch (Exception e2) {
					Log.e(TAG, "Cannot start doze white-listing activity");
					// last resort: battery saver settings
					intent.setAction(Settings.ACTION_BATTERY_SAVER_SETTINGS);
					if (!is_activity)
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setData(Uri.parse("package:" + packageName));
					try {
						ctx.startActivity(intent);
					} catch (Exception e3) {
						Log.e(TAG, "Cannot start battery saver activity");
					}
				}
			}
		}
	}
    
	/**
	 * Open the Application Settings screen for application info
	 * 
	 * @param ctx the context
	 * @param packageName the package name to use as reference
	 */
	public static void OpenPackageSettings(Context ctx, String packageName) {
		try {
            // Open the specific App Info page:
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			// NEW_TASK is always set, so any context, including an application context, can open
			// this page.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.fromParts("package", packageName, null));
			ctx.startActivity(intent);
        } catch ( Exception e ) {
        	// A missing settings screen or a bad package name ends in a log entry and a failure
        	// toast, not an exception.
        	Log.e(TAG, "Could not launch package " + packageName + " settings", e);
        	lib3c_ui_toasts.showToast(ctx, R.string.text_op_failed, false);
        }
	}

  /**
   * Create an alert to reboot device
   * 
   * @param activity the activity to reboot
   */
  public static void offerReboot(final Activity activity) {
      offerReboot(activity, R.string.text_all_succeeded_reboot);
  }
  
  /**
   * Create a custom alert to reboot device
   * 
   * @param activity the activity to reboot
   * @param reason_id the string id for the prompt reason
   */
  public static void offerReboot(final Activity activity, int reason_id) {
      // The application context is captured because the reboot tasks run after the dialog, and
      // possibly the activity, is gone.
      final Context pctx = activity.getApplicationContext();
      lib3c_alert_builder alertb = createStyledDialogBuilder(activity);
      alertb.setMessage(reason_id);
      alertb.setIcon(R.drawable.clear);
      // OK only dismisses the dialog. Rebooting is on the negative button.
      alertb.setPositiveButton(android.R.string.ok, null);
      alertb.setNegativeButton(R.string.easy_reboot_title, new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
           lib3c_reboot.doReboot(pctx, null);
		}
      });
      alertb.show();
  }
  
  /**
   * Create a ZIP file of support data
   * 
   * @param context the activity running the UI
   * @param zip the zip configuration
   * 
   * @return always false, the result is reported through the zip callback
   */
  public static boolean createZIPFile(final Activity context, final lib3c_zip_config zip) {
      new lib3c_task_progress(context, context.getString(R.string.text_zipping), R.drawable.backup) {
          // This starts true and is cleared only by an exception in the worker. It is read in
          // onPostExecute after the worker finishes.
          boolean success = true;
          @Override
          protected void doInBackground() {
              // Worker thread
              try {
                  lib3c_ui_files.createZIPFile(context, zip, this);
              } catch (Exception e) {
                  Log.e(TAG, "Failed to create ZIP", e);
                  success = false;
              }
          }

          @Override
          protected void onPostExecute(Void x) {
              // UI thread
              super.onPostExecute(x);
              // Without a callback the outcome is dropped, since the return value never carries
              // it.
              if (zip.callBack != null) {
                  zip.callBack.callBack(success, zip);
              }
          }
      }.executeParallel();
      
      return false; // zip will be known later
  }
}
