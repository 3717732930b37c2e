/*
 * Color picker dialog in which a color wheel, a gradient, an alpha strip and four bars for red,
 * green, blue and alpha all show one shared color. A change in any of the three widgets is pushed
 * to the other two and then to the bars through setColor. A bar change rebuilds the color in
 * setColorManual and pushes it to all three widgets. The listener gets the current color on OK or
 * on a wheel selection, or the stored middle color from the middle button. Cancel closes without
 * reporting.
 */
package lib3c.ui.dialogs;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;

import lib3c.ui.R;
import lib3c.ui.widgets.lib3c_color_alpha;
import lib3c.ui.widgets.lib3c_color_gradient;
import lib3c.ui.widgets.lib3c_color_view;
import lib3c.ui.widgets.lib3c_seek_value_bar;

public class lib3c_dialog_color extends lib3c_dialog
        implements View.OnClickListener, lib3c_seek_value_bar.OnValueChanged, lib3c_seek_value_bar.OnValueChanging
{
    /**
     * Same shape as OnColorChangedListener, but used for the wheel's final selection, which also
     * closes the dialog.
     */
    public interface OnColorSelectedListener {
        void colorChanged(int color);
    }

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    /**
     * The color shown and reported on OK. It starts at 0 until onCreate forces the initial color
     * in.
     */
    private int mNewColor;
    private final int mInitialColor;

    private final OnColorChangedListener mListener;

    /**
     * Null until setMiddleButton stores a color; while null, the middle button reports nothing.
     */
    private Integer middleColor;

    private lib3c_color_view ccv;
    private lib3c_color_gradient ccg;
    private lib3c_color_alpha cca;

    private lib3c_seek_value_bar svbr;
    private lib3c_seek_value_bar svbg;
    private lib3c_seek_value_bar svbb;
    private lib3c_seek_value_bar svba;

    public lib3c_dialog_color(Activity activity, OnColorChangedListener listener, int inicol)
    {
        super(activity);
        mListener = listener;
        mInitialColor = inicol;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A wheel selection reports the color at once and closes the dialog, just as OK would.
        OnColorSelectedListener ccvlist = color -> {
            if (mListener != null)
                mListener.colorChanged(color);
            dismiss();
        };
        // Each updater skips its own widget: a gradient change updates the wheel and the alpha
        // strip, a wheel change updates the gradient and the alpha strip, and so on. Then setColor
        // syncs the bars.
        OnColorChangedListener ccglist = color -> {
            ccv.setInitialColor(color);
            cca.setInitialColor(color);
            setColor(color, false);
        };
        OnColorChangedListener ccvupdatelist = color -> {
            ccg.setInitialColor(color);
            cca.setInitialColor(color);
            setColor(color, false);
        };
        OnColorChangedListener ccalist = color -> {
            ccg.setInitialColor(color);
            ccv.setInitialColor(color);
            setColor(color, false);
        };

        setContentView(R.layout.color_dialog);

        // Let the dialog wrap its content width
        {
            final View v = findViewById(R.id.color_dialog);
            // The container two levels above the layout root gets wrap-content width, so the
            // dialog can size to the picker.
            ViewParent parent = v.getParent().getParent();
            if (parent instanceof ViewGroup) {
                ViewGroup.LayoutParams lp = ((ViewGroup) parent).getLayoutParams();
                if (lp != null) {
                    lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
            }
        }

        // Find the color widgets
        ccv = findViewById(R.id.color_wheel);
        ccg = findViewById(R.id.color_gradient);
        cca = findViewById(R.id.color_alpha);

        svbr = findViewById(R.id.color_red);
        svbg = findViewById(R.id.color_green);
        svbb = findViewById(R.id.color_blue);
        svba = findViewById(R.id.color_a);

        // Set the dialog context of the value bars
        svbr.setDialogContext(activity);
        svbg.setDialogContext(activity);
        svbb.setDialogContext(activity);
        svba.setDialogContext(activity);

        // Set units and ranges
        svbr.setUnit("");
        // Each bar covers one 8-bit channel, 0 to 255 in steps of 1, matching Color.red, green,
        // blue and alpha.
        svbr.setValueRange(0, 255);
        svbr.setStep(1);
        svbg.setUnit("");
        svbg.setValueRange(0, 255);
        svbg.setStep(1);
        svbb.setUnit("");
        svbb.setValueRange(0, 255);
        svbb.setStep(1);
        svba.setUnit("");
        svba.setValueRange(0, 255);
        svba.setStep(1);

        // Recalc the color wheel
        ccv.setOnColorSelectedListener(ccvlist);
        ccv.setOnColorChangeUpdater(ccvupdatelist);

        // Recalc the gradient
        ccg.setOnColorChangeUpdater(ccglist);

        // Recalc the alpha
        cca.setOnColorChangeUpdater(ccalist);

        ccg.setInitialColor(mInitialColor);
        ccv.setInitialColor(mInitialColor);
        cca.setInitialColor(mInitialColor);
        // The cancel swatch keeps the starting color, while setColor keeps the OK swatch on the
        // current one.
        findViewById(R.id.color_cancel).setBackgroundColor(mInitialColor);

        findViewById(R.id.button_cancel).setOnClickListener(this);
        findViewById(R.id.button_ok).setOnClickListener(this);
        findViewById(R.id.button_middle).setOnClickListener(this);

        // also get notified when values change, because we directly set the color on the widget
        svbr.setOnValueChanged(this);
        svbg.setOnValueChanged(this);
        svbb.setOnValueChanged(this);
        svba.setOnValueChanged(this);

        svbr.setOnValueChanging(this);
        svbg.setOnValueChanging(this);
        svbb.setOnValueChanging(this);
        svba.setOnValueChanging(this);

        this.setTitle(R.string.text_pick_color);

        // force is needed because mNewColor starts at 0. For an initial color of 0, the inequality
        // check alone would skip filling the bars and the OK swatch.
        setColor(mInitialColor, true);
    }

    /**
     * Set the default color for reset preference
     * 
     * @param defaultColor the color to use
     */
    public void setDefault(int defaultColor)
    {
        setMiddleButton(R.string.button_reset, defaultColor);
    }

    /**
     * Show the middle button with the given color
     * 
     * @param buttonText the string id of the button text
     * @param buttonColor the color to use
     */
    public lib3c_dialog_color setMiddleButton(int buttonText, int buttonColor)
    {
        // A text id of 0 changes nothing. If color_middle is not found, the color is still stored
        // but nothing is made visible.
        if (buttonText != 0)
        {
            View middle = findViewById(R.id.color_middle);
            if (middle != null)
            {
                middle.setVisibility(View.VISIBLE);
                middle.setBackgroundColor(buttonColor);

                Button button = findViewById(R.id.button_middle);
                button.setVisibility(View.VISIBLE);
                button.setText(buttonText);
            }
            middleColor = buttonColor;
        }

        return this;
    }

    private void setColor(int newcolor, boolean force)
    {
        // Unless forced, an unchanged color does no work, so repeated identical updates do not
        // reset the bars.
        if (mNewColor != newcolor || force)
        {
            mNewColor = newcolor;
            svbr.setValue(android.graphics.Color.red(newcolor));
            svbg.setValue(android.graphics.Color.green(newcolor));
            svbb.setValue(android.graphics.Color.blue(newcolor));
            svba.setValue(android.graphics.Color.alpha(newcolor));

            findViewById(R.id.color_ok).setBackgroundColor(newcolor);
        }
    }

    private void setColorManual()
    {
        try
        {
            int red = svbr.getValue();
            int green = svbg.getValue();
            int blue = svbb.getValue();
            int alpha = svba.getValue();

            if (Color.alpha(mNewColor) == 0)
                mNewColor |= 0xff000000;

            // Packs the bars into ARGB. Each value is 0–255, so the shifted parts never overlap
            // and + acts like |. For example, alpha 255, red 18, green 52 and blue 86 give
            // 0xFF123456, which is negative as an int.
            int color = (alpha << 24) + (red << 16) + (green << 8) + (blue);
            ccg.setInitialColor(color);
            ccv.setInitialColor(color);
            cca.setInitialColor(color);
            setColor(color, false);
        }
        catch (Exception ignored) {
        }
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        // Cancel reports nothing. The middle button reports middleColor only if one was set. Every
        // branch closes the dialog.
        if (id == R.id.button_ok)
        {
            if (mListener != null)
                mListener.colorChanged(mNewColor);
            dismiss();
        }
        else if (id == R.id.button_cancel)
        {
            dismiss();
        }
        else if (id == R.id.color_wheel)
        {
            if (mListener != null)
                mListener.colorChanged(mNewColor);
            dismiss();
        }
        else if (id == R.id.button_middle)
        {
            if (middleColor != null && mListener != null)
                mListener.colorChanged(middleColor);
            dismiss();
        }
    }

    @Override
    public void onValueChanged(lib3c_seek_value_bar seekValueBar, int value)
    {
        // Both callbacks rebuild the color in the same way, so the widgets follow every value a
        // bar reports.
        setColorManual();
    }

    @Override
    public void onValueChanging(lib3c_seek_value_bar seekValueBar, int value)
    {
        setColorManual();
    }
}
