/*
 * Extends the single-line browse row with optional controls: a check box placed before the icon,
 * and edit and delete image buttons added after the name. Clicks from these controls arrive in
 * onClick and onCheckedChanged. They are forwarded to whichever listener has been set, always
 * passing this row rather than the control that was tapped. Tapping the name toggles the check
 * box, which then reports the new state through the check listener.
 */
package lib3c.ui.browse.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;

import lib3c.settings.lib3c_settings;
import lib3c.ui.R;
import lib3c.ui.widgets.lib3c_check_box;

public class lib3c_browse_edit_item extends lib3c_browse_item implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private lib3c_check_box cb;

    /**
     * The framework constructors add no check box or buttons, so cb stays null.
     */
    @SuppressWarnings("unused")
    public lib3c_browse_edit_item(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
    public lib3c_browse_edit_item(Context context) {
        super(context);
    }

    public lib3c_browse_edit_item(Context context, int icon_res, String name, boolean edit_button, boolean delete_button) {
        this(context, icon_res, name, edit_button, delete_button, false);
    }

    public lib3c_browse_edit_item(Context context, int icon_res, String name, boolean edit_button, boolean delete_button, boolean check_button) {
        super(context, icon_res, name);

        // change filename to fill remaining
        LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Weight 1 lets the name fill the space left between the icon and the buttons appended
        // after it.
        lparam.weight = 1;
        mFileName.setLayoutParams(lparam);

        // get GUI properties
        float density = getResources().getDisplayMetrics().density;
        // Buttons are 42dp squares, e.g. 126px at density 3; the same lparam is passed for both
        // the edit and the delete button.
        int base = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,42, getResources().getDisplayMetrics());
        lparam = new LinearLayout.LayoutParams(base, base);

        if (check_button) {
            cb = new lib3c_check_box(context);
            // Index 0 puts the check box ahead of the inherited icon, at the start of the row.
            addView(cb, 0);
            cb.setId(R.id.cb_browser_check);
            cb.setOnCheckedChangeListener(this);
            ((LinearLayout.LayoutParams)(cb.getLayoutParams())).gravity = Gravity.CENTER;
            // The name listens for clicks only when a check box exists, so that tapping the name
            // can toggle it.
            mFileName.setOnClickListener(this);
        }

        if (edit_button) {
            // add buttons
            AppCompatImageView edit = new AppCompatImageView(context);
            edit.setScaleType(ImageView.ScaleType.FIT_CENTER);
            edit.setContentDescription(context.getString(R.string.menu_edit));
            // Under the material theme the light or dark edit icon is picked by the light theme
            // setting; otherwise the marker drawable is used.
            if (lib3c_settings.getMaterialTheme()) {
            	if (lib3c_settings.getLightTheme()) edit.setImageResource(R.drawable.ic_action_edit_light);
            	else edit.setImageResource(R.drawable.ic_action_edit);
            } else {
            	edit.setImageResource(R.drawable.marker);
            }
            edit.setPadding((int)(5*density),(int)(5*density),(int)(5*density),(int)(5*density));
            addView(edit, lparam);
            edit.setId(R.id.cb_browser_edit);
            edit.setOnClickListener(this);
        }

        if (delete_button) {
            // add buttons
            AppCompatImageView delete = new AppCompatImageView(context);
            delete.setScaleType(ImageView.ScaleType.FIT_CENTER);
            delete.setContentDescription(context.getString(R.string.text_delete));
            // Makes the same theme choice as for the edit icon, using the cancel drawables or
            // exclude_active.
            if (lib3c_settings.getMaterialTheme()) {
            	if (lib3c_settings.getLightTheme()) delete.setImageResource(R.drawable.navigation_cancel_light);
            	else delete.setImageResource(R.drawable.navigation_cancel);
        	} else {
        		delete.setImageResource(R.drawable.exclude_active);
        	}
            delete.setPadding((int)(5*density),(int)(5*density),(int)(5*density),(int)(5*density));
            addView(delete, lparam);
            delete.setId(R.id.cb_browser_delete);
            delete.setOnClickListener(this);
        }
    }

    private OnEditListener editListener = null;

    public interface OnEditListener {
        void OnEditClickListener(View v);
    }

    public void setOnEditListener(OnEditListener editListener) {
        this.editListener = editListener;
    }

    private OnDeleteListener deleteListener = null;

    public interface OnDeleteListener {
        void onDeleteClick(View v);
    }

    public void setOnDeleteListener(OnDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private OnCheckListener checkListener = null;

    public interface OnCheckListener {
        void onCheckClick(View v, boolean checked);
    }

    public void setOnCheckListener(OnCheckListener checkListener) {
        this.checkListener = checkListener;
    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by their ids and the name by identity. A missing listener means
        // the click is dropped.
        if (v.getId() == R.id.cb_browser_edit) {
            if (editListener != null) editListener.OnEditClickListener(this);
        } else if (v.getId() == R.id.cb_browser_delete) {
            if (deleteListener != null) deleteListener.onDeleteClick(this);
        } else if (v == mFileName) {
            // Flipping the check box fires onCheckedChanged, so the check listener hears about
            // taps on the name as well.
            if (cb != null) cb.setChecked(cb.isChecked() == false);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton cb, boolean checked) {
        // Reports this row, not the check box, together with the new state.
        if (checkListener != null) checkListener.onCheckClick(this, checked);
    }

    public void setChecked(boolean checked) {
        // Looks the check box up by id, so rows built without one are left untouched. An actual
        // state change still reaches the check listener through onCheckedChanged.
        lib3c_check_box cb = findViewById(R.id.cb_browser_check);
        if (cb != null) {
            cb.setChecked(checked);
        }
    }
}
