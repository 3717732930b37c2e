/*
 * Builds a compact file row for a browse list: a 32dp icon beside the file name and a
 * right-aligned size, with a thin progress bar underneath. Only the constructor taking an icon and
 * a name creates these child views, and the setters below rely on that constructor having run.
 * Size and progress are pushed in from outside, and the name-and-size column can be hidden.
 */
package lib3c.ui.browse.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import lib3c.lib3c_strings;
import lib3c.ui.widgets.lib3c_progress_bar;
import lib3c.ui.widgets.lib3c_text_view;

public class lib3c_browse_sized extends LinearLayout
{
    private LinearLayout mLayout;
    private AppCompatImageView mIcon;
    private TextView mFileName;
    private TextView mSize;
    private ProgressBar mProgress;
    protected int default_color;

    public lib3c_browse_sized(Context context, AttributeSet attrs)
    {
        super(context, attrs);

    }

    public lib3c_browse_sized(Context context)
    {
        super(context);
    }

    public lib3c_browse_sized(Context context, int icon_id, String filename)
    {
        super(context);
        final float scale = this.getResources().getDisplayMetrics().density;

        setOrientation(LinearLayout.VERTICAL);
        // Two density-independent pixels in pixels, e.g. 4 px at density 2.0; it is reused as the
        // file name's side padding.
        int pad = (int) (2f * scale);
        this.setPadding(pad, pad, pad, pad);
        this.setGravity(Gravity.CENTER_VERTICAL);

        mLayout = new LinearLayout(context);
        mLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams   lllp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        this.addView(mLayout, lllp);

        mIcon = new AppCompatImageView(context);
        mIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mIcon.setImageResource(icon_id);
        mIcon.setPadding(2, 2, 2, 2);
        // 32dp in pixels for both sides of the icon, e.g. 96 px at density 3.0. The icon padding
        // above is in raw pixels and is not scaled.
        int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());
        lllp = new LinearLayout.LayoutParams(px, px);
        mLayout.addView(mIcon, lllp);
        // Although this is set after addView, it changes the params object the icon already holds,
        // so it still applies at the next layout.
        lllp.gravity = Gravity.CENTER;

        LinearLayout layout2 = new LinearLayout(context);
        layout2.setOrientation(LinearLayout.VERTICAL);
        lllp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mLayout.addView(layout2, lllp);

        LinearLayout layout3 = new LinearLayout(context);
        lllp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layout2.addView(layout3, lllp);

        mFileName = new lib3c_text_view(context);
        mFileName.setSingleLine();
        mFileName.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        mFileName.setText(filename);
        mFileName.setGravity(Gravity.CENTER_VERTICAL);
        mFileName.setPadding(pad, 0, pad, 0);
        // Weight 1 gives the name whatever space the size text leaves. Middle ellipsizing keeps
        // both ends of a long name visible.
        lllp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f);
        layout3.addView(mFileName, lllp);

        mSize = new lib3c_text_view(context);
        mSize.setSingleLine();
        mSize.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        lllp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        layout3.addView(mSize, lllp);

        mProgress = new lib3c_progress_bar(getContext(), null);
        // The bar is 4 raw pixels high, not scaled by density, and starts empty out of 100.
        lllp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 4);
        this.addView(mProgress, lllp);
        mProgress.setMax(100);
        mProgress.setProgress(0);

        default_color = mFileName.getTextColors().getDefaultColor();
    }

    /**
     * Set the size
     */
    public void setSize(long size)
    {
        // -2 hides child 1 of the row, which is the column holding both the name and the size, so
        // only the icon stays visible. -1 shows an ellipsis. Any other value is formatted by
        // getAdvancedKb.
        if (size == -2)
        {
            mLayout.getChildAt(1).setVisibility(View.GONE);
            mSize.setText("");
        }
        else if (size == -1)
        {
            mLayout.getChildAt(1).setVisibility(View.VISIBLE);
            mSize.setText("...");
        }
        else
        {
            mLayout.getChildAt(1).setVisibility(View.VISIBLE);
            mSize.setText(lib3c_strings.getAdvancedKb(size));
        }
    }

    /**
     * Set the progress
     */
    public void setProgress(long max, long progress)
    {
        // ProgressBar takes int values, so both numbers are divided by 32 together until max fits,
        // which keeps their ratio up to truncation. For example, 100,000,000,000 becomes
        // 3,125,000,000, which is still too large, and then 97,656,250.
        while (max > Integer.MAX_VALUE)
        {
            max /= 32;
            progress /= 32;
        }
        mProgress.setMax((int)max);
        mProgress.setProgress((int)progress);
    }

    /**
     * Set the file name
     */
    public void setFileName(String filename)
    {
        mFileName.setText(filename);
    }

    /**
     * Set the background color of the row and icon
     */
    @Override
    public void setBackgroundColor(int color)
    {
        // Only the row and the icon are colored. The outer padding and the progress bar keep the
        // outer view's own background, which is not changed here.
        mLayout.setBackgroundColor(color);
        mIcon.setBackgroundColor(color);
    }
}
