/*
 * Builds a dismissible info panel: a header row with centered, link-enabled text and a close image
 * at the top end corner, placed above any children the layout declares. Whether it shows is read
 * from a UI preference keyed by the view's resource name. When that says hidden, init skips
 * building the row, and the view plus every descendant is set GONE with zero height, again on
 * attach and on layout. Later setVisibility calls are then ignored. Clicking the close image
 * stores the hidden flag and slides the panel out.
 */
package lib3c.ui.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import lib3c.settings.lib3c_settings;
import lib3c.ui.R;
import lib3c.ui.animations.ShowView;

public class lib3c_info_view extends LinearLayout implements View.OnClickListener
{
    /**
     * Created only when the panel is shown at init; both stay null when it was dismissed, hence
     * the null checks in setText, setTextColor and onLayout.
     */
    lib3c_text_view tv = null;
    lib3c_image_view iv = null;
    /**
     * False only when the stored preference for this view's id says it was dismissed; views
     * without an id always stay shown.
     */
    boolean show = true;

    public lib3c_info_view(Context context, AttributeSet attrs)
    {
        super(context,attrs);
        init(context,attrs);
    }

    public lib3c_info_view(Context context)
    {
        super(context);
        init(context,null);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // Children declared in XML are added after the constructor runs, so the hide pass is
        // repeated here to reach them.
        if (!show)
            hideChilds(this);
    }

    /**
     * Recursively hides the view and every descendant; height is zeroed only where layout params
     * already exist.
     */
    private void hideChilds(View view)
    {
        view.setVisibility(GONE);

        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null)
            params.height = 0;

        if (view instanceof ViewGroup)
        {
            ViewGroup vg = (ViewGroup)view;
            for (int i = 0, n = vg.getChildCount(); i< n; i++)
                hideChilds(vg.getChildAt(i));
        }
    }

    private void init(Context context, AttributeSet attrs)
    {
        if (getId() != View.NO_ID)
        {
            String name = getResources().getResourceName(getId());
            // Edit mode always shows so the layout preview works; otherwise the default is true
            // until the user dismisses it.
            show = isInEditMode() || lib3c_settings.getUIPrefs("info_view_show_" + name, true);

            if (!show)
            {
                hideChilds(this);
                // Returning early leaves tv and iv null and adds no header row.
                return;
            }
        }

        setOrientation(VERTICAL);

        RelativeLayout rl = new RelativeLayout(context);

        tv = new lib3c_text_view(context);
        tv.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        tv.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

        iv = new lib3c_image_view(context);
        iv.setOnClickListener(this);
        iv.setContentDescription(context.getString(R.string.text_hide_item));

        /*
         * Set the text from the passed XML property
         */
        if (attrs != null)
        {
            String string = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
            // A resource reference arrives as "@" followed by the numeric id, e.g. "@123" becomes
            // setText(123); a non-numeric remainder is swallowed and leaves the text empty.
            if (string != null && string.startsWith("@"))
            {
                try
                {
                    tv.setText(Integer.parseInt(string.substring(1)));
                }
                catch (Exception ignored)
                {
                }
            }
            else
            {
                tv.setText(string);
            }
        }

        if (!isInEditMode())
        {
            // e.g. a configured font size of 20 gives 14.
            tv.setTextSizeInternal((lib3c_settings.getFontSize() * 0.7f));

            iv.setImageResource(lib3c_settings.getLightTheme() ? R.drawable.navigation_cancel_light : R.drawable.navigation_cancel);
        }
        else
        {
            iv.setImageResource(R.drawable.navigation_cancel);
        }

        Linkify.addLinks(tv, Linkify.WEB_URLS);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        // 15 dip
        int p = (int)(context.getResources().getDisplayMetrics().density * 15.0f);
        params.setMargins(p,p,p,p);
        rl.addView(tv, params);

        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
        rl.addView(iv, params);

        LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        // Index 0 puts the header row above any children from XML.
        addView(rl, 0, params2);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        if (!isInEditMode() && tv != null) {
            // Reapplied on every layout so a font size change in settings shows without recreating
            // the view.
            tv.setTextSizeInternal((lib3c_settings.getFontSize() * 0.7f));
        }
        super.onLayout(changed, left, top, right, bottom);

        // Zeroes the stored height of a dismissed panel that has gained height; no new layout is
        // requested here.
        if (!show && getHeight() != 0)
        {
            ViewGroup.LayoutParams params = getLayoutParams();
            if (params != null) {
                params.height = 0;
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        // Persisted only for views with an id, since the key is built from the id's resource name;
        // id-less panels return next time.
        if (getId() != View.NO_ID)
        {
            String name = getResources().getResourceName(getId());
            lib3c_settings.setUIPrefs("info_view_show_" + name, false);
        }

        // show stays true here, so later setVisibility calls still take effect.
        ShowView.SlideOutHeight(this);
    }

    @Override
    public void setVisibility(int visibility)
    {
        // Once dismissed, visibility changes from callers are dropped so the panel cannot
        // reappear.
        if (show)
            super.setVisibility(visibility);
    }

    public void setText(String str)
    {
        if (tv != null) {
            tv.setText(str);
        }
    }

    public void setTextColor(int color)
    {
        if (tv != null) {
            tv.setTextColor(color);
        }
    }
}
