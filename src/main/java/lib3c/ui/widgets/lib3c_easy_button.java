/*
 * Builds a composite button from an outer vertical layout that holds a FrameLayout, stacking a
 * full-size lib3c_button, a row with an icon, a title over a separator over a text line and a
 * hidden settings gear, and a translucent black overlay. The constructor calls createLayout first,
 * then styles the result from XML attributes (android:text, title, src, action) and from the
 * stored theme, button-style, font-size and icon settings. A tap on the inner button reaches the
 * listener given to setOnClickListener, with the composite as the source view. setEnabled shows
 * the overlay when disabled.
 */
package lib3c.ui.widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.preference.PreferenceActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;

import lib3c.lib3c_utils;
import lib3c.settings.lib3c_settings;
import lib3c.ui.R;
import lib3c.ui.utils.lib3c_colors;
import lib3c.ui.utils.lib3c_drawables;
import lib3c.ui.utils.lib3c_hue_drawables;
import lib3c.ui.utils.lib3c_ui_utils;

public class lib3c_easy_button extends LinearLayout implements View.OnClickListener {
    private AppCompatImageView iv_src;
    private TextView tv_title;
    private TextView tv_text;
    private AppCompatImageButton iv_settings;
    /**
     * Receives the background and the click handling, and fills the whole frame under the content
     * row.
     */
    private lib3c_button button;

    private View.OnClickListener onClickListener;
    /**
     * Default text colors of the inner button, used for title and text when the button style
     * supplies no matching color.
     */
    private ColorStateList csl;

    public lib3c_easy_button(Context context) {
        this(context, null);
    }

    /**
     * The view with id R.id.disabler only exists after createLayout, so this must not run before
     * the constructor has built the children.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);

        button.setEnabled(enabled);
        findViewById(R.id.disabler).setVisibility(enabled ? View.GONE : View.VISIBLE);
    }

    private void createLayout(final Context context, final boolean light) {
        // One unit is 5dp in pixels: at density 2, scale is 10, so padding is 20px, padding_small
        // is 10px and the frame's top margin is 30px.
        float scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        int padding = (int) (2 * scale);
        int padding_small = (int) (1 * scale);

        // The button is added to the frame before the row, so the row is drawn over it and the
        // whole face stays clickable through the button.
        FrameLayout ll = new FrameLayout(context);
        addView(ll);
        ((LinearLayout.LayoutParams) ll.getLayoutParams()).setMargins(0, (int) (3 * scale), 0, 0);
        ((LinearLayout.LayoutParams) ll.getLayoutParams()).width = ViewGroup.LayoutParams.MATCH_PARENT;
        ((LinearLayout.LayoutParams) ll.getLayoutParams()).height = ViewGroup.LayoutParams.MATCH_PARENT;

        button = new lib3c_button(context);
        button.setId(R.id.button);
        ll.addView(button, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Read right after creation, before any style is applied, so it holds the button's default
        // colors.
        csl = button.getTextColors();

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        ll.addView(row, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        row.setPadding(padding, padding, padding, padding);
        // A very high Z keeps the content row drawn above the inner button, which may have its own
        // elevation.
        row.setZ(9999);

        iv_src = new AppCompatImageView(context);
        iv_src.setId(R.id.src);
        row.addView(iv_src, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((LinearLayout.LayoutParams)iv_src.getLayoutParams()).setMargins(0, 0, padding, 0);
        ((LinearLayout.LayoutParams)iv_src.getLayoutParams()).gravity = Gravity.CENTER;

        LinearLayout ll2 = new LinearLayout(context);
        ll2.setOrientation(LinearLayout.VERTICAL);
        row.addView(ll2, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((LinearLayout.LayoutParams)ll2.getLayoutParams()).setMargins(padding_small, 0, padding_small, 0);
        ((LinearLayout.LayoutParams)ll2.getLayoutParams()).weight = 1;

        tv_title = new lib3c_text_view(context);
        tv_title.setId(R.id.title);
        tv_title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        tv_title.setGravity(Gravity.CENTER);
        ll2.addView(tv_title, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        View view = new lib3c_separator_view(context);
        ll2.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        ((LinearLayout.LayoutParams)view.getLayoutParams()).setMargins(0, padding_small, 0, padding_small);

        tv_text = new lib3c_text_view(context);
        tv_text.setGravity(Gravity.CENTER);
        tv_text.setId(R.id.text);
        tv_text.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        // Weight 1 lets the text line take the height left after the title and the separator.
        ll2.addView(tv_text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        iv_settings = new AppCompatImageButton(context);
        iv_settings.setId(R.id.settings);
        iv_settings.setContentDescription(context.getString(R.string.menu_settings));
        // Edit mode and non-material themes use the plain settings icon; material themes pick the
        // light or dark action icon to match the theme.
        if (isInEditMode() || !lib3c_settings.getMaterialTheme()) {
            iv_settings.setImageResource(R.drawable.settings);
        } else {
            if (light) {
                iv_settings.setImageResource(R.drawable.ic_action_settings_light);
            } else {
                iv_settings.setImageResource(R.drawable.ic_action_settings);
            }
        }
        row.addView(iv_settings, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ((LinearLayout.LayoutParams)iv_settings.getLayoutParams()).gravity = Gravity.CENTER;
        // Hidden until the constructor finds a settings action.
        iv_settings.setVisibility(GONE);

        // Added last to the frame and hidden; setEnabled(false) shows it to dim the control.
        View disabler = new View(context);
        disabler.setId(R.id.disabler);
        disabler.setBackgroundColor(0x70000000);
        disabler.setVisibility(GONE);
        ll.addView(disabler, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        requestLayout();
    }

    @SuppressLint("SetTextI18n")
    public lib3c_easy_button(final Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // In the layout editor the stored settings are not read, so the dark variant is used.
        boolean light = (!isInEditMode() && lib3c_settings.getLightTheme());
        createLayout(context, light);

        // Button style is 1-based
        int button_style = isInEditMode() ? 0 : lib3c_ui_utils.getButtonStyle(context);
        int text_color = 0;
        if (button_style > 0) {
            // Odd styles count as dark and even ones as light: style 1 gives (0 % 2) == 0, dark;
            // style 2 gives (1 % 2) != 0, light. A primary text color is only chosen when the
            // button's lightness matches the theme's; otherwise text_color stays 0 and csl is
            // used.
            boolean button_light = (((button_style - 1) % 2) != 0);
            if (button_light == light) {
                text_color = button_light ? lib3c_colors.getColor(context, android.R.color.primary_text_light) : lib3c_colors.getColor(context, android.R.color.primary_text_dark);
            }
        }

        // Style 0 gives an empty background and positive styles index button_backgrounds from
        // zero, while negative styles leave the background as it is.
        if (button_style == 0) {
            setBackgroundResource(R.drawable.empty);
        } else if (button_style > 0) {
            setBackgroundResource(lib3c_ui_utils.button_backgrounds[button_style - 1]);
        }

        String title = null, action = null;
        int text = 0;
        int src = 0;

        if (attrs != null) {
            // android:text is read as a string resource id, not as literal text, so a missing
            // attribute falls back to R.string.text_n_a.
            text = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", R.string.text_n_a);
            // The title must also be a string resource reference; it is resolved here through
            // getString.
            title = context.getString(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "title", R.string.text_n_a));
            src = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", R.drawable.icon);
            if (src == R.drawable.icon) // src may be a theme attribute reference (?attr)
            {
                String value = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "src");
                if (value != null && value.startsWith("?")) {
                    // A theme reference such as "?123" has its numeric part parsed as the
                    // attribute id, then resolved through the current theme into a drawable
                    // resource.
                    int srcAttr = lib3c_utils.safeIntParser(value.substring(1), -1);

                    TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{srcAttr});
                    src = a.getResourceId(0, 0);
                }
            }

            // The raw action string decides below whether a settings gear is shown and what it
            // opens.
            action = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "action");
        }

        // Without attributes the title stays null, so nothing below except the elevation is
        // applied.
        if (title != null) {
            boolean noIcons = !isInEditMode() && lib3c_settings.getRemoveIcons(context);

            // Check if a setting action was defined
            if (action != null && (action.indexOf('$') != -1 || action.endsWith("_prefs"))) {
                // The gear is shown when the action contains '$' or ends with "_prefs", and it is
                // sized to 32dp.
                iv_settings.setVisibility(VISIBLE);
                iv_settings.getLayoutParams().width = (int) (32 * getResources().getDisplayMetrics().density);
                iv_settings.getLayoutParams().height = (int) (32 * getResources().getDisplayMetrics().density);
                final String s = action;
                iv_settings.setOnClickListener(v -> {
                    Context ctx = getContext();
                    // For "a.b.Settings$Display" the activity class is "a.b.Settings", and the
                    // full string is passed as the fragment to show.
                    int pos = s.indexOf('$');
                    if (pos != -1) {
                        // A fragment based settings
                        try {
                            Intent intent = new Intent(ctx, Class.forName(s.substring(0, pos)));
                            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, s); // fragment settings
                            // Starting an activity from a context that is not an Activity needs
                            // FLAG_ACTIVITY_NEW_TASK.
                            if (!(ctx instanceof Activity)) intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Log.d("3c.ui", "Launching settings for " + s);
                            ctx.startActivity(intent);
                        } catch (Exception e) {
                            // A class that cannot be found or a failed launch is only logged, so a
                            // tap on the gear then does nothing.
                            Log.e("3c.ui", "Failed to load settings for " + s);
                        }
                    } else {
                        // A static preference screen settings
                        try {
                            @SuppressWarnings("rawtypes")
                            Class cl = lib3c_ui_utils.getUISettings().getSettingsActivity();
                            Intent intent = new Intent(ctx, cl);
                            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, s); // fragment settings
                            if (!(ctx instanceof Activity)) intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Log.d("3c.ui", "Launching settings for " + s);
                            ctx.startActivity(intent);
                        } catch (Exception e) {
                            Log.e("3c.ui", "Failed to load settings for " + s);
                        }
                    }
                });
            }

            // Set font size
            float textSize = isInEditMode() ? 12 : lib3c_settings.getFontSize();
            // Resource ids are positive, so 0 means no text was given, and the line is cleared.
            if (text > 0) {
                tv_text.setText(text);
            } else {
                tv_text.setText("");
            }
            // Text is drawn at 70% and the title at 80% of the configured font size; in edit mode
            // the base is 12, giving 8.4 and 9.6.
            tv_text.setTextSize(textSize * 0.7f);
            if (text_color != 0) {
                tv_text.setTextColor(text_color);
            } else {
                tv_text.setTextColor(csl);
            }

            setContentDescription(title);
            button.setContentDescription(title);
            tv_title.setText(title);
            tv_title.setTextSize(textSize * 0.8f);
            if (text_color != 0) {
                tv_title.setTextColor(text_color);
            } else {
                tv_title.setTextColor(csl);
            }


            // For material theme we use tint, for pre-material themes, we use hue
            if (noIcons) {
                // INVISIBLE instead of GONE keeps the icon's space, so text stays aligned across
                // buttons with and without icons.
                iv_src.setVisibility(View.INVISIBLE);
            } else {
                // When icon coloring is on, material themes tint the drawable while older themes
                // shift its hue; otherwise the drawable is shown unchanged.
                if (!isInEditMode() && lib3c_settings.getIconColorTheme()) {
                    if (lib3c_settings.getMaterialTheme()) {
                        lib3c_drawables.setTintDrawable(iv_src, src);
                    } else {
                        lib3c_hue_drawables.setHueDrawable(context, iv_src, src);
                    }
                } else {
                    iv_src.setImageResource(src);
                }
                // Icons are forced to 32dp square whatever the size of the source drawable.
                iv_src.getLayoutParams().width = (int) (32 * getResources().getDisplayMetrics().density);
                iv_src.getLayoutParams().height = (int) (32 * getResources().getDisplayMetrics().density);
            }
        }

        // A 5dp elevation on the whole control, applied whether or not a title was found.
        setZ(5 * getResources().getDisplayMetrics().density);
    }

    /**
     * The listener is kept here rather than set on this layout, and the inner button, which takes
     * the touches, calls back into onClick.
     */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        onClickListener = listener;
        button.setOnClickListener(this);
    }

    /**
     * Backgrounds go to the inner button and the settings gear, never to this layout itself; the
     * null checks skip children that createLayout has not built yet.
     */
    @Override
    public void setBackgroundResource(int resid)
    {
        if (button != null) button.setBackgroundResource(resid);
        if (iv_settings != null) iv_settings.setBackgroundResource(resid);
    }

    /**
     * Reports the composite view, not the inner button, as the clicked view.
     */
    @Override
    public void onClick(View v) {
        if (onClickListener != null) onClickListener.onClick(this);
    }
}
