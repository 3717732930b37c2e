/*
 * Runs an activity that looks like a dialog: whatever is passed to setContentView is put inside
 * the custom container of the at_dialog_activity layout, with up to three buttons above or below
 * it. The buttons take their labels and listeners from setPositiveButton, setNegativeButton and
 * setNeutralButton, and those must be called before setContentView, because labels and visibility
 * are applied only when the wrapper is built. Once content is set, the window is centred at
 * wrap-content size and, after the next layout pass, shrunk to at most 90% of the screen in each
 * direction. Every button click goes through onClick, which calls the stored listener and then
 * finishes the activity.
 */
package lib3c.ui.activities;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import lib3c.ui.R;
import lib3c.ui.utils.lib3c_store;
import lib3c.ui.utils.lib3c_ui_utils;
import lib3c.ui.widgets.lib3c_text_view;

public class lib3c_activity_dialog extends AppCompatActivity implements View.OnClickListener {
    /**
     * Label string resource ids for the three buttons; zero hides that button when the wrapper is
     * built.
     */
    private int positive_id = 0;
    private int negative_id = 0;
    private int neutral_id = 0;
    /**
     * A null listener makes that button's click do nothing and keeps the dialog open; passing this
     * activity as the listener makes the click only finish the dialog.
     */
    private View.OnClickListener positiveOnClick = null;
    private View.OnClickListener negativeOnClick = null;
    private View.OnClickListener neutralOnClick = null;
    /**
     * Root of the wrapper built by the latest setContentView call; while it is null,
     * prepareAdjustDialog returns without doing anything.
     */
    private ViewGroup vg = null;
    
    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale is applied to the base context before it is attached, so resources resolve in
        // the chosen language from the start.
        super.attachBaseContext(lib3c_ui_utils.setLocale(newBase));
        lib3c_ui_utils.updateLocaleFix(this);
        lib3c_store.installSplit(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the dialog style is in place when the
        // window is created.
        setTheme(lib3c_ui_utils.getDialogStyle());
        super.onCreate(savedInstanceState);
    }

    /**
     * Only stores the values; a button already built by setContentView is not updated, so call
     * this before setting content.
     */
    public void setPositiveButton(int button, View.OnClickListener listener) {
        positive_id = button;
        positiveOnClick = listener;
    }

    public void setNegativeButton(int button, View.OnClickListener listener) {
        negative_id = button;
        negativeOnClick = listener;
    }

    public void setNeutralButton(int button, View.OnClickListener listener) {
        neutral_id = button;
        neutralOnClick = listener;
    }

    @Override
    public void setContentView(int viewId) {
        // Inflated without a parent and passed to setContentView(View), so layouts given by id are
        // wrapped in the dialog frame too.
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(viewId, null, false);
        setContentView(v);
    }

    /**
     * Puts a custom layout in the title area, if the dialog has one.
     * @param viewId Layout ID for the custom title
     */
    public void setTitleView(int viewId) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(viewId, null, false);
        // This is found through the activity, so it resolves only after the wrapper is installed,
        // and vg is read below; setContentView must therefore run first.
        ViewGroup custom_title = findViewById(R.id.custom_title);
        if (custom_title != null) {
            vg.findViewById(R.id.gv_title).setVisibility(View.VISIBLE);
            custom_title.setVisibility(View.VISIBLE);
            custom_title.addView(v);
        }
    }
    
    @Override
    public void setContentView(View v) {
        setContentView(v, null);
    }
    
    public void setMessage(int id) {
        // The message view is built on the application context rather than on this activity.
        lib3c_text_view tv = new lib3c_text_view(this.getApplicationContext());
        tv.setText(id);
        setContentView(tv, null);
    }

    @Override
    public void setContentView(View v, ViewGroup.LayoutParams params) {
        LayoutInflater inflater = LayoutInflater.from(this);

        // Each call inflates a new wrapper and replaces vg, so content and buttons are rebuilt
        // from the current fields every time.
        vg = (ViewGroup) inflater.inflate(R.layout.at_dialog_activity, null, false);
        
        // Find content view in layout
        ViewGroup content = vg.findViewById(R.id.custom);
        content.addView(v);
        // Instances of the no-title subclass always have the title block hidden, whatever the
        // content.
        if (this instanceof lib3c_activity_dialog_notitle) {
            vg.findViewById(R.id.gv_title).setVisibility(View.GONE);
        }

        // Set positive button click listener
        Button ok = vg.findViewById(R.id.button_ok);
        // For example, with positive_id still 0 the OK button is gone; with a string id it shows
        // that text and sends clicks to onClick.
        if (positive_id != 0) {
            ok.setText(positive_id);
            ok.setOnClickListener(this);
        }
        else {
            ok.setVisibility(View.GONE);
        }

        // Set negative button click listener
        Button cancel = vg.findViewById(R.id.button_cancel);
        if (negative_id != 0) {
            cancel.setText(negative_id);
            cancel.setOnClickListener(this);
        }
        else {
            cancel.setVisibility(View.GONE);
        }
        // Set neutral button click listener
        Button middle = vg.findViewById(R.id.button_middle);
        if (neutral_id != 0) {
            middle.setText(neutral_id);
            middle.setOnClickListener(this);
            middle.setVisibility(View.VISIBLE);
        }
        else {
            middle.setVisibility(View.GONE);
        }

        if (params != null)
            super.setContentView(vg, params);
        else
            super.setContentView(vg);

        // Shared view setup runs only after the wrapper is attached to the window.
        lib3c_ui_utils.initViews(this, vg);

        setTitleBackground();
        // Sizing is queued last so it measures the finished content, buttons included.
        prepareAdjustDialog();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Queues a new centring and clamping pass before super handles the change, so the size
        // limits follow the new screen dimensions.
        prepareAdjustDialog();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void setTitle(int id) {
        setTitle(getString(id));
    }
    
    protected void prepareAdjustDialog() {
        if (vg == null) return;
        Window window = this.getWindow();
        window.setGravity(Gravity.CENTER);
        // Reset to wrap content so the decor view is measured at its natural size before
        // adjustDialog applies any limit.
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        
        final ViewTreeObserver vto = window.getDecorView().getViewTreeObserver();
        // The listener waits for a global layout so that adjustDialog reads real decor dimensions
        // instead of zero.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
            @Override
            public void onGlobalLayout() {
                vg.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                adjustDialog();
            }
        });
    }
    
    private void adjustDialog() {
        Window window = this.getWindow();
        int width = window.getDecorView().getWidth();
        int height = window.getDecorView().getHeight();
        WindowManager.LayoutParams attr = window.getAttributes();
        
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        // For example, on a 1080 by 1920 pixel screen the limits are 972 and 1728, so a decor 1000
        // pixels wide becomes 972 wide, and one 900 wide is left alone.
        int widthMax = (int) (metrics.widthPixels * 0.90);
        int heightMax = (int) (metrics.heightPixels * 0.90);
        if (width > widthMax)
            attr.width = widthMax;
        if (height > heightMax)
            attr.height = heightMax;
        window.setAttributes(attr);
    }

    /*
     * Hide the dialog title divider
     */
    private void setTitleBackground() {
        try {
            final Resources res = getResources();

            // Find the system title divider id
            final int dividerId = res.getIdentifier("titleDivider", "id", "android");
            Log.d("3c.ui", "got title divider id: " + dividerId);
            View dv = getWindow().getDecorView().findViewById(dividerId);
            
            if (dv != null) {
                Log.d("3c.ui", "got title divider view: " + dv);
                
                // Set the color for the horizontal divider
                dv.setBackgroundColor(Color.TRANSPARENT);
                // Set the height for the horizontal divider
                ViewGroup.LayoutParams lp = dv.getLayoutParams();
                // A height of zero, together with the transparent background, collapses the
                // divider.
                lp.height = 0;
            }
            else {
                Log.d("3c.ui", "Divider view not found");
            }

        } catch (Exception e) {
            Log.w("3c.ui", "Failed to set title divider", e);
        }
    }
    
    /*
     * OnClick listener
     */
    @Override
    public void onClick(View view) {
    	int id = view.getId();
        if (id == R.id.button_cancel) {
            if (negativeOnClick != null) {
                // A listener that is this activity is skipped so this method does not call itself;
                // finish still runs whenever a listener is set.
                if (negativeOnClick != this)
                    negativeOnClick.onClick(view);
                finish();
            }
        }
        else if (id == R.id.button_ok) {
            if (positiveOnClick != null) {
                if (positiveOnClick != this)
                    positiveOnClick.onClick(view);
                finish();
            }
        }
        else if (id == R.id.button_middle) {
            if (neutralOnClick != null) {
                if (neutralOnClick != this)
                	neutralOnClick.onClick(view);
                finish();
            }
        }
    }
}
