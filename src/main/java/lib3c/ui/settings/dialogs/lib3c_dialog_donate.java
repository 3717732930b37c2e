/*
 * Shows a donation dialog whose buttons are filled from in-app product details that load
 * asynchronously. The three arrays are parallel: index i pairs a SKU name with its button ID and
 * its price-text ID. show starts the load, then on the main thread reveals the button and price of
 * each SKU that has details and hides the rest. If no SKU has details, the dialog dismisses
 * itself. A button click requests the matching purchase and closes the dialog.
 */
package lib3c.ui.settings.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;

import lib3c.inapps.lib3c_inapp;
import lib3c.ui.R;
import lib3c.ui.dialogs.lib3c_dialog;
import lib3c.ui.widgets.lib3c_button;
import lib3c.ui.widgets.lib3c_text_view;

public class lib3c_dialog_donate extends lib3c_dialog implements View.OnClickListener {
    /**
     * The order must match donations_button and donations_text, since all three are read with the
     * same index i.
     */
    public static String[] donations  = new String[] {
            "donate_1", "donate_2", "donate_5", "donate_10", "donate_20"
    };
    private final int[] donations_button = new int[] {
            R.id.donate_1, R.id.donate_2, R.id.donate_5, R.id.donate_10, R.id.donate_20
    };
    private final int[] donations_text = new int[] {
            R.id.donate_1_value, R.id.donate_2_value, R.id.donate_5_value, R.id.donate_10_value, R.id.donate_20_value
    };
    /**
     * Set once any SKU has details; nothing in this class resets it.
     */
    private boolean available = false;
    private final Activity context;

    public lib3c_dialog_donate(Activity context) {
        super(context);

        this.context = context;

        // Dialog look
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.at_donate);
    }

    @Override
    public void show() {
        // The dialog is shown before loading starts; results arrive later through the callback.
        super.show();

        // Start loading in-app details
        Context ctx = getContext();
        lib3c_inapp.getInApps(ctx, donations, inapps -> {
            Log.w("3c.ui", "Checking donations " + donations.length);
            // View updates are posted to the main looper because the callback is not assumed to
            // run on the UI thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                // Finished loading
                View progress = findViewById(R.id.progress_indicator);
                if (progress != null) {
                    progress.setVisibility(View.GONE);
                }

                // SKU's are loaded asynchronously, so we set them up in ui thread loop
                for (int i = 0; i < donations.length; i++) {
                    // A null result hides that SKU's views. Otherwise index 0 is the title, 1 the
                    // price and 2 the description, as the log shows.
                    String[] details = lib3c_inapp.getSku(donations[i]);
                    if (details != null) {
                        available = true;

                        // Log our result
                        Log.d("3c.ui", "Sku " + donations[i] + "/" + details[0]
                                + " pricing " + details[1]
                                + " description " + details[2]);

                        // Work out short title
                        String end = context.getString(R.string.app_name);
                        // Strips the app-name suffix forms from the store title; with app name X,
                        // Gift (X key) becomes Gift.
                        String title = details[0]
                                .replace(" (" + end + ")", "")
                                .replace(" (" + end + " key)", "")
                                .replace(" (" + end + " (root))", "");

                        // Find the button
                        lib3c_button button = findViewById(donations_button[i]);
                        if (button != null) {
                            button.setText(title);
                            button.setOnClickListener(this);
                            button.setVisibility(View.VISIBLE);
                        }

                        // Find the text
                        lib3c_text_view text = findViewById(donations_text[i]);
                        if (text != null) {
                            text.setText(details[1]);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        Log.d("3c.ui", "hiding not available sku " + donations[i]);
                        View view = findViewById(donations_button[i]);
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        view = findViewById(donations_text[i]);
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }

                    }
                }

                if (!available) {
                    Log.w("3c.ui", "Donation auto-dismissed");

                    Handler h = new Handler();
                    // Checks every 100 ms and dismisses once isShowing is true; while the dialog
                    // is not showing, it keeps reposting itself.
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isShowing()) {
                                dismiss();
                            } else {
                                h.postDelayed(this, 100);
                            }
                        }
                    }, 100);
                }
            });
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Finds the clicked button by matching its ID in donations_button and buys the SKU at the
        // same index; the dialog closes even when no ID matches.
        for (int i = 0; i < donations.length; i++) {
            if (donations_button[i] == id) {
                lib3c_inapp.requestPurchase(activity, donations[i]);
                break;
            }
        }
        dismiss();
    }
}
