/*
 * Shows a dialog listing in-app purchase items, with an optional store link for the pro version
 * first, and sends a tapped row either to that link or to a purchase request. show() first asks
 * lib3c_inapp for item information, then for purchase state, and only then, on the main thread,
 * hides the progress indicator and fills the list with an InAppsAdapter. The adapter tags each row
 * view with a URL, an item ID, or null for an item already licensed, and onItemClick reads that
 * tag back. requestIA is the static entry point: it decides whether a feature is usable and
 * otherwise opens this dialog, a direct purchase, or the in-app activity.
 */
package lib3c.ui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.quicksettings.TileService;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Arrays;

import lib3c.inapps.lib3c_inapp;
import lib3c.lib3c_callback_data;
import lib3c.signatures.lib3c_validation;
import lib3c.ui.R;
import lib3c.ui.activities.lib3c_activity_inapps;
import lib3c.ui.utils.lib3c_ui_utils;

public class lib3c_dialog_inapps extends lib3c_dialog implements AdapterView.OnItemClickListener {
    /**
     * Activity that opened the dialog; used for string lookups, store queries and as the adapter's
     * inflation context.
     */
    private final Activity context;

    public lib3c_dialog_inapps(Activity context) {
        this(context, null);
    }

    /**
     * Single item ID to limit the list to, shown next to the pro link; null lists every ID from
     * getAllIDs.
     */
    private final String ia;

    public lib3c_dialog_inapps(Activity context, String ia) {
        super(context);

        this.context = context;
        this.ia = ia;

        // Must run before setContentView, because window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.lib3c_inapp);
    }

    @Override
    public void show() {
        // The dialog is shown before any data arrives, so the layout's progress indicator stays
        // visible while the queries run.
        super.show();

        // Check if pro key = launch store
        final String []inapps = lib3c_inapp.getInApps().getAllIDs();
        final String pro_url;
        // The pro link is offered only when a pro ID exists and the key check fails; it is the
        // store URL string with the pro ID appended.
        if (lib3c_inapp.getInApps().getProID() != null && !lib3c_inapp.checkKey(this.context))
            pro_url = this.context.getString(R.string.text_store_url) + lib3c_inapp.getInApps().getProID();
        else
            pro_url = null;

        Log.v("3c.ui", "Received " + inapps.length + " in-app items");
        // Two nested asynchronous queries run here: item information first, then purchase state.
        // If the store is not accessible, the dialog closes without filling the list.
        lib3c_inapp.getInApps(context, inapps, accesible -> {
            Log.v("3c.ui", "Received in-app purchase information (" + accesible + " - " + inapps.length + ")");
            if (accesible) {
                lib3c_inapp.getPurchasedInApps(context, new lib3c_callback_data() {
                    @Override
                    public void callBack(boolean success, Object log) {
                        Log.v("3c.ui", "Received in-app purchase update (" + success + ")");
                        // on main thread
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        // View updates are posted to the main looper so they run on the UI thread,
                        // whatever thread delivered the callback.
                        mainHandler.post(() -> {
                            View pi = lib3c_dialog_inapps.this.findViewById(R.id.progress_indicator);
                            if (pi != null)
                                pi.setVisibility(View.GONE);
                            ListView lv = findViewById(R.id.lv_inapps);
                            if (lv != null) {
                                // The adapter is built whether or not the purchase update
                                // succeeded; success is only logged.
                                lv.setAdapter(new InAppsAdapter(context, inapps, pro_url, ia));
                                // install click listener
                                lv.setOnItemClickListener(lib3c_dialog_inapps.this);
                            }
                        });
                    }
                });
            }
            else {
                dismiss();
            }
        });
    }

    /**
     * Returns true when the feature may be used: the APK check passes and either the key is
     * present or the item is licensed. A failed APK check returns false without any prompt. An
     * unlicensed item starts a purchase path and also returns false.
     */
    public static boolean requestIA(Context context, String ia) {
        // check signature
        if (!lib3c_validation.checkAPK(context))
            return false;

        // No need to purchase
        if (lib3c_inapp.checkKey(context)) return true;

        // Not bought
        if (!lib3c_inapp.isLicensed(context, ia)) {
            // An Activity can host a dialog directly. With a pro ID, the dialog filtered to this
            // item is shown; otherwise the purchase for the item is requested at once.
            if (context instanceof Activity) {
                if (lib3c_inapp.getInApps().getProID() != null)
                    new lib3c_dialog_inapps((Activity)context, ia).show();
                else
                    lib3c_inapp.requestPurchase((Activity)context, ia);
            }
            else {
                // Without an Activity no dialog can be attached, so the in-app activity is
                // launched instead, with the item ID in the "in-app" extra. NEW_TASK is required
                // when starting an activity from a non-Activity context.
                Intent intent = new Intent(context, lib3c_activity_inapps.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("in-app", ia);
                try {
                    // On API 24 and later, a quick settings tile uses startActivityAndCollapse so
                    // the notification shade closes. Failures are only logged, and the method
                    // still returns false.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && context instanceof TileService)
                        ((TileService)context).startActivityAndCollapse(intent);
                    else
                        context.startActivity(intent);
                }
                catch (Exception e) {
                    Log.e("3c.ui", "Failed to start activity (and collapse)", e);
                }
            }
            return false;
        }

        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tag comes from InAppsAdapter.getView and is null for items already licensed, so
        // tapping those rows does nothing.
        String sku = (String)view.getTag();
        if (sku == null) return;

        Log.w("3c.ui", "Received in-app " + sku + " from " + view);
        // A value containing "//" is the pro store link and is opened as a URL; anything else is
        // an item ID passed to the purchase flow. The dialog closes in both cases.
        if (sku.contains("//"))
            lib3c_ui_utils.showUrl(getContext(), sku);
        else
            lib3c_inapp.requestPurchase(activity, sku);
        dismiss();
    }

    /**
     * Builds the rows for the dialog. inapp_ids and skuDetails are parallel arrays of equal
     * length; when a pro link is present it sits at index 0 and has no details entry.
     */
    public static class InAppsAdapter extends BaseAdapter {
        Context context;
        String[] inapp_ids;
        String ia_filter;
        String[][] skuDetails;

        InAppsAdapter(Context ctx, String[] inapps, String pro_url, String ia) {
            context = ctx;
            ia_filter = ia;

            // add provided pro link, and tweak it...
            int offset = pro_url != null ? 1 : 0;
            if (pro_url != null) {
                inapp_ids = new String[inapps.length + 1];
                inapp_ids[0] = pro_url;
                System.arraycopy(inapps, 0, inapp_ids, 1, inapps.length);
            }
            else {
                inapp_ids = inapps;
            }

            // Filter if requested - only show the relevant item and the pro url
            if (ia != null) {
                // Keeps the first 1 + offset slots and overwrites the last one with the requested
                // ID. In the example above, ia "b" turns {U,"a"} into {U,"b"}; without a pro link
                // the result is {"b"}. If inapps is empty and there is no pro link, copyOfRange
                // pads with null before the overwrite, so the result is still {"b"}.
                inapp_ids = Arrays.copyOfRange(inapp_ids, 0, 1 + offset);
                inapp_ids[offset] = ia;
            }

            // fetch SKU details; a name equal to the ID means the details are missing
            skuDetails = new String[inapp_ids.length][];
            boolean broken = false;
            // Starts at offset so the pro link is never looked up as an item.
            for (int i=offset; i<inapp_ids.length; i++) {
                skuDetails[i] = lib3c_inapp.getSku(inapp_ids[i]);
                Log.v("3c.ui", "In-app " + inapp_ids[i] + " = " + (skuDetails[i] != null?skuDetails[i][0]:"null"));
                // Example: ID "remove_ads" whose name comes back as "remove ads" counts as missing
                // details, and one such item is enough to set broken.
                if (skuDetails[i] != null && skuDetails[i][0].equals(inapp_ids[i].replace("_", " ")))
                    broken = true;
            }
            // If any item lacks details, the whole list becomes a single row holding the pro link,
            // with a null details entry.
            if (broken) {
                skuDetails = new String[1][];
                inapp_ids = new String[1];
                inapp_ids[0] = pro_url;
            }
        }

        @Override
        public int getCount() {
            // Both arrays are always built with equal length, so this equals inapp_ids.length.
            return Math.max(inapp_ids.length, skuDetails.length);
        }

        @Override
        public Object getItem(int index) {
            return inapp_ids[index];
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            // Recycled row views are reused; only a null convertView is inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.lib3c_inapp_item, parent, false);
            }

            AppCompatTextView button = convertView.findViewById(R.id.button_inapp);
            AppCompatTextView price = convertView.findViewById(R.id.price_inapp);
            String ia = inapp_ids[index];

            // pro link or in-app item
            try {
                // Pro link row: centered "go pro" text, price hidden, and the URL stored as the
                // tag for onItemClick.
                if (ia != null && ia.contains("//")) {
                    button.setText(R.string.go_pro);
                    button.setGravity(Gravity.CENTER);
                    price.setVisibility(View.GONE);
                    convertView.setTag(ia);
                }
                else {
                    String name = skuDetails[index] != null ? skuDetails[index][0] : ia;
                    // Strips the app-name suffixes from the store title; for example, "Themes (" +
                    // app_name + ")" becomes "Themes". The three replacements cover the plain, "
                    // key" and " (root)" forms.
                    String text = name
                            .replace(" (" + context.getString(R.string.app_name) + ")", "")
                            .replace(" (" + context.getString(R.string.app_name) + " key)", "")
                            .replace(" (" + context.getString(R.string.app_name) + " (root))", "");

                    // left-aligned name
                    button.setText(text);
                    // Gravity 0 clears any centering left on a recycled pro-link row.
                    button.setGravity(0);

                    // already bought
                    if (lib3c_inapp.isLicensed(context, ia)) {
                        // Licensed items show a thank-you and get a null tag, so taps on them are
                        // ignored. Other items show the store price, or "unknown" when there are
                        // no details.
                        price.setText(context.getString(R.string.thank_you));
                        convertView.setTag(null);
                    }
                    else {
                        price.setText(skuDetails[index] != null ? skuDetails[index][1] : "unknown");
                        convertView.setTag(ia);
                    }

                    // Visibility is reset because a recycled pro-link row had its price hidden.
                    price.setVisibility(View.VISIBLE);
                }
            }
            catch (Exception e) {
                // Any failure while filling the row is logged, and the view is still returned,
                // possibly with stale content.
                Log.e("3c.ui", "Failed to get view", e);
            }
            return convertView;
        }
    }
}
