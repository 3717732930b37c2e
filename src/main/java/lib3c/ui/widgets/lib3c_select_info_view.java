/*
 * A dismissible info panel whose visibility is stored in UI preferences under a key built from its
 * view id's resource name. When that preference is off, the panel and all its descendants are set
 * GONE and given zero height, both at construction and again on attach. When shown, it inflates
 * the info layout above any XML children. A tap on the panel or its image stores the hidden state
 * and slides the panel out, and from then on setVisibility calls are dropped.
 */
package lib3c.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import lib3c.settings.lib3c_settings;
import lib3c.ui.R;
import lib3c.ui.animations.ShowView;

public class lib3c_select_info_view extends LinearLayout implements View.OnClickListener {

    lib3c_text_view tv;

    lib3c_image_view iv;

    boolean show = true;

    public lib3c_select_info_view(Context context) {
        super(context);
        init(context);
    }

    public lib3c_select_info_view(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Reapplies the hiding here because layout params may not exist yet during construction, so
     * the zero height set in init can be skipped.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!show) {
            hideChilds(this);
        }
    }

    /**
     * Walks the whole subtree recursively, so nested children also collapse to zero height and
     * don't reserve space.
     */
    private void hideChilds(View view) {
        view.setVisibility(View.GONE);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp != null)
            lp.height = 0;
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            int count = vg.getChildCount();
            for (int i = 0; i < count; i++) {
                hideChilds(vg.getChildAt(i));
            }
        }
    }

    private void init(Context context) {
        // Uses the resource name of this view's id as the key, so each panel in a layout keeps its
        // own shown or hidden state.
        String key = context.getResources().getResourceName(getId());
        show = isInEditMode() || lib3c_settings.getUIPrefs("info_view_show_" + key, true);
        if (!show) {
            hideChilds(this);
            return;
        }

        setOrientation(LinearLayout.VERTICAL);

        LayoutInflater inflater = LayoutInflater.from(context);
        ViewGroup linearLayout = (ViewGroup) inflater.inflate(R.layout.lib3c_select_info, null, false);
        iv = linearLayout.findViewById(R.id.img);
        iv.setOnClickListener(this);

        setOnClickListener(this);

        // ANDs the alpha byte with 0xA0 while keeping the color channels, so an opaque usage color
        // becomes partly transparent.
        setBackgroundColor(lib3c_settings.getUsageColor() & 0xA0FFFFFF);

        // Index 0 puts the inflated info layout before any children added from XML.
        addView(linearLayout, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (!isInEditMode() && tv != null) {
            tv.setTextSizeInternal(0.7f * lib3c_settings.getFontSize());
        }

        super.onLayout(changed, left, top, right, bottom);

        // If a hidden panel still got a height in this pass, zero its layout height so the next
        // layout collapses it.
        if (!show && getHeight() != 0) {
            ViewGroup.LayoutParams lp = getLayoutParams();
            if (lp != null)
                lp.height = 0;

        }
    }

    @Override
    public void onClick(View v) {
        String key = getResources().getResourceName(getId());
        lib3c_settings.setUIPrefs("info_view_show_" + key, false);
        ShowView.SlideOutHeight(this);
    }

    @Override
    public void setVisibility(int visibility) {
        if (show)
            super.setVisibility(visibility);
    }
}
