/*
 * Builds a two-line file row for a browser list: a 32dp icon beside a name and size on the first
 * line, with permissions, modification date and owner on a smaller second line. The four-argument
 * constructor creates every child view and keeps it in a field. The setters only push values into
 * those views, so they need a row built by that constructor. Size text is formatted with the unit
 * and decimals stored by setUnit, so setUnit should run before setSize for the chosen format to
 * apply.
 */
package lib3c.ui.browse.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.Date;

import lib3c.lib3c_strings;
import lib3c.settings.lib3c_settings;
import lib3c.ui.R;
import lib3c.ui.browse.ilib3c_ui_browse_icon;
import lib3c.ui.utils.lib3c_hue_drawables;
import lib3c.ui.utils.lib3c_ui_utils;
import lib3c.ui.widgets.lib3c_text_view;

public class lib3c_browse_detailed extends LinearLayout implements ilib3c_ui_browse_icon {
    /**
     * The two framework constructors create no child views and leave every view field null, so the
     * setters below work only on rows built with the four-argument constructor.
     */
    @SuppressWarnings("unused")
    public lib3c_browse_detailed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
    public lib3c_browse_detailed(Context context) {
        super(context);
    }

    private TextView mPermissions;
    private TextView mOwner;
    private TextView mSize;
    private TextView mModified;
    private LinearLayout mLayout;

    /**
     * Normal text colour of the name view, captured once in the constructor so setDefaultTextColor
     * can undo setTextColor.
     */
    protected int default_color;
    private ImageView mIcon;
    private TextView mFileName;

    /**
     * Size formatting settings passed through to getAdvancedKb; both stay 0 until setUnit is
     * called.
     */
    private int unit;
    private int decimals;

    public lib3c_browse_detailed(Context context, int icon, String name, boolean is_external) {
        super(context);

        // get density to convert dp to pixels
        float density = getResources().getDisplayMetrics().density;

        // set our layout and params
        this.setOrientation(HORIZONTAL);
        // Adds 2dp of padding on every side, converted with the density, so at density 3 this is
        // 6px. setBackgroundColor does not paint this outer band, because it colours only the
        // inner layout and the icon.
        this.setPadding((int) (2 * density), (int) (2 * density), (int) (2 * density), (int) (2 * density));
        this.setGravity(Gravity.CENTER_VERTICAL);

        // add internal layout
        mLayout = new LinearLayout(context);
        mLayout.setOrientation(HORIZONTAL);
        mLayout.setId(R.id.ll_parent);
        // mLayout holds the icon and then the text column; the getChildAt(0) and getChildAt(1)
        // calls in the setters rely on this order.
        this.addView(mLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // add our icon with reasonable default size for m3c_
        mIcon = new AppCompatImageView(context);
        mIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mIcon.setId(R.id.iv_icon);
        if (lib3c_settings.getIconColorTheme())
            lib3c_hue_drawables.setHueDrawable(context, mIcon, icon);
        else
            mIcon.setImageResource(icon);
        mIcon.setPadding(2, 2, 2, 2);
        // Converts 32dp to pixels for a square icon, e.g. 64px at density 2.
        int base = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,32, getResources().getDisplayMetrics());
        mLayout.addView(mIcon, new LinearLayout.LayoutParams(base, base));
        ((LinearLayout.LayoutParams)(mIcon.getLayoutParams())).gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;

        // add our sub layout
        LinearLayout ll_sub = new LinearLayout(context);
        ll_sub.setOrientation(VERTICAL);
        ll_sub.setId(R.id.ll_sub);
        // ll_sub stacks two rows vertically: ll_sub2 with the name and size first, then ll_sub3
        // with the permissions, date and owner.
        mLayout.addView(ll_sub, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams)(ll_sub.getLayoutParams())).gravity = Gravity.CENTER_VERTICAL;

        // add our sub sub layout
        LinearLayout ll_sub2 = new LinearLayout(context);
        ll_sub2.setId(R.id.ll_sub_sub);
        ll_sub.addView(ll_sub2, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // add our name / link
        mFileName = new lib3c_text_view(context);
        mFileName.setSingleLine();
        mFileName.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        mFileName.setText(name);
        mFileName.setGravity(Gravity.CENTER_VERTICAL);
        mFileName.setPadding((int)(2*density), 0, (int)(2*density), 0);
        mFileName.setId(R.id.tv_name);
        // Weight 1 lets the name take all the width the size label leaves, and middle ellipsizing
        // keeps both the start and the end of a long name visible.
        ll_sub2.addView(mFileName, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
        // Read after the view is created so it holds the theme's default text colour.
        default_color = mFileName.getTextColors().getDefaultColor();

        // add our size
        mSize = new lib3c_text_view(context);
        mSize.setSingleLine();
        mSize.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        mSize.setId(R.id.tv_size);
        ll_sub2.addView(mSize, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        // add our time + permissions + user layout
        LinearLayout ll_sub3 = new LinearLayout(context);
        ll_sub.addView(ll_sub3, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // add our permissions
        mPermissions = new lib3c_text_view(context);
        mPermissions.setSingleLine();
        mPermissions.setGravity(Gravity.CENTER);
        // External entries hide permissions and owner with GONE so they take no space, and the
        // weighted date label widens to fill the line.
        if (is_external) mPermissions.setVisibility(GONE);
        mPermissions.setId(R.id.tv_perms);
        ll_sub3.addView(mPermissions, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        // add our modate, always display
        mModified = new lib3c_text_view(context);
        mModified.setPadding((int)(2*density), 0, (int)(2*density), 0);
        mModified.setSingleLine();
        mModified.setGravity(Gravity.CENTER);
        mModified.setId(R.id.tv_modified);
        // Weight 1 makes the date fill the space between the permission and owner labels.
        ll_sub3.addView(mModified, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));

        // add our user
        mOwner = new lib3c_text_view(context);
        mOwner.setSingleLine();
        mOwner.setGravity(Gravity.CENTER);
        mOwner.setId(R.id.tv_owner);
        if (is_external) mOwner.setVisibility(GONE);
        ll_sub3.addView(mOwner, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setUnit(int unit, int decimals) {
        this.unit = unit;
        this.decimals = decimals;
    }

    public void setPermissions(String permissions) {
        // Makes the first child of mLayout, which is the icon, visible before the text is set.
        mLayout.getChildAt(0).setVisibility(VISIBLE);
        mPermissions.setText(permissions);
    }

    public void setOwner(String owner) {
        mLayout.getChildAt(0).setVisibility(VISIBLE);
        mOwner.setText(owner);
    }

    public void setSize(long size) {
        // Values -3 and -2 clear the label and -1 shows "...". Any other value is formatted by
        // getAdvancedKb with the stored unit and decimals.
        if (size == -3L) {
            mSize.setText("");
        } else if (size == -2L) {
            mSize.setText("");
        } else if (size == -1L) {
            mSize.setText("...");
        } else {
            mSize.setText(lib3c_strings.getAdvancedKb(size, unit, decimals));
        }
    }

    public void setModified(long modified) {
        // Zero clears the label. Any other value is read by Date as milliseconds since the epoch
        // and shown as a human-readable date string.
        if (modified == 0) {
            mModified.setText("");
        } else {
            mModified.setText(lib3c_strings.getDateHumanString(getContext(), new Date(modified)));
        }
    }

    @Override
    public void setIcon(Bitmap bitmap) {
        // Cancels any hue drawable set up for the icon before the bitmap is shown.
        lib3c_hue_drawables.cancelHueDrawable(mIcon);
        mIcon.setImageBitmap(bitmap);
    }

    public void setIcon(int icon_res) {
        // With the icon colour theme setting on, the resource goes through lib3c_hue_drawables;
        // otherwise it is set directly.
        if (lib3c_settings.getIconColorTheme())
            lib3c_hue_drawables.setHueDrawable(getContext(), mIcon, icon_res);
        else
            mIcon.setImageResource(icon_res);
    }

    public void setFileName(String name) {
        mFileName.setText(name);

        // Child 1 of mLayout is the text column ll_sub, and its child 1 is the second-line layout
        // ll_sub3, which is made visible here.
        LinearLayout ll = (LinearLayout) mLayout.getChildAt(1);
        ll.getChildAt(1).setVisibility(VISIBLE);
    }

    public void setTextSize(float size) {
        mFileName.setTextSize(size);
        // The second-line labels use 70% of the given size, so passing 15 (sp by default) gives
        // name and size 15sp and the small labels 10.5sp.
        mPermissions.setTextSize(size * 0.7f);
        mModified.setTextSize(size * 0.7f);
        mOwner.setTextSize(size * 0.7f);
        mSize.setTextSize(size);
    }

    public void setTextItalic(boolean italic) {
        // Italic and colour changes touch only the name and size; the second line keeps its style.
        lib3c_ui_utils.switchTextItalic(mFileName, italic);
        lib3c_ui_utils.switchTextItalic(mSize, italic);
    }

    public void setDefaultTextColor() {
        mFileName.setTextColor(default_color);
        mSize.setTextColor(default_color);
    }

    public void setTextColor(int color) {
        mFileName.setTextColor(color);
        mSize.setTextColor(color);
    }

    @Override
    public void setBackgroundColor(int color) {
        // Colours the inner layout and the icon rather than this view itself, so the 2dp outer
        // padding keeps this view's own background.
        mLayout.setBackgroundColor(color);
        mIcon.setBackgroundColor(color);
    }
}
