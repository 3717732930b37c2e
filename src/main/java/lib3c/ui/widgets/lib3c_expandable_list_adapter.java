/*
 * Base adapter for expandable lists that wraps each subclass group and child view in shared
 * layouts with expand indicators, separators and optional drop shadows. Subclasses supply content
 * through the abstract getGroupView and getChildView, and the final overrides put it into a
 * single-child content container and reuse it on recycling. Child clicks are not left to the list:
 * each child container carries its positions in a tag, and onClick turns a tap into a call on the
 * OnChildClickListener that lib3c_expandable_list_view passes in.
 */
package lib3c.ui.widgets;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;

import lib3c.settings.lib3c_settings;
import lib3c.ui.R;

/**
 * Subclasses must also supply the counts and ids that BaseExpandableListAdapter needs; getChildId
 * is read on every child bind.
 */
public abstract class lib3c_expandable_list_adapter extends BaseExpandableListAdapter implements View.OnClickListener {
    private boolean navigation = false;
    private boolean collapsable = true;
    private final boolean shadow;
    protected Context context;

    private ExpandableListView.OnChildClickListener onItemClick = null;

    public lib3c_expandable_list_adapter(Context theContext) {
        this(theContext, true);
    }

    public lib3c_expandable_list_adapter(Context theContext, boolean enableShadow) {
        shadow = enableShadow;
        context = theContext;
    }

    @Override
    public boolean hasStableIds() {
        // Declared stable, so the ids that subclasses return must stay the same for an item while
        // the data changes.
        return true;
    }

    /**
     * Returns the adapter so that it can be chained on construction.
     */
    public lib3c_expandable_list_adapter setNavigationMode(boolean enabled) {
        navigation = enabled;

        return this;
    }

    protected void setCollapsable(boolean enabled) {
        collapsable = enabled;
    }

    /**
     * The list does not handle child clicks itself, since children are not selectable, so they
     * arrive through onClick instead.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * Navigation mode hides the left indicator and shows the right one, while normal mode does the
     * opposite; img then keeps the visible one for the images set below.
     */
    @Override
    public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // The wrapper layout is only inflated for a new row; recycled rows keep their wrapper and
        // the content inside it.
        if (convertView == null) convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.at_expandable_group, parent, false);

        // hide the indicator on the unused side
        AppCompatImageView img = (AppCompatImageView) convertView.findViewById(navigation ? R.id.group_img_left : R.id.group_img_right);
        img.setVisibility(View.GONE);

        // When the adapter is not collapsable the remaining indicator is hidden too.
        img = (AppCompatImageView) convertView.findViewById(navigation ? R.id.group_img_right : R.id.group_img_left);
        img.setVisibility(collapsable ? View.VISIBLE : View.GONE);

        // Add new content to the info view container
        ViewGroup content = (ViewGroup) convertView.findViewById(R.id.group_content);
        // A recycled wrapper already holds the subclass view, which is passed back for rebinding;
        // its return value is ignored, so subclasses must update that view in place.
        if (content.getChildCount() == 1) {
            getGroupView(groupPosition, content.getChildAt(0), content);
        } else {
            content.addView(getGroupView(groupPosition, null, content));
        }

        // The subclass view's tag is copied to the wrapper, so code that reads the row tag sees
        // the subclass's tag.
        convertView.setTag(content.getChildAt(0).getTag());
        convertView.requestLayout();

        boolean light = lib3c_settings.getLightTheme();
        if (shadow) {
            // An expanded group with children gets the parent shadow that joins the children below
            // it; collapsed or empty groups get a plain shadow.
            if (isExpanded && getChildrenCount(groupPosition) > 0) {
                convertView.setBackgroundResource(light ? R.drawable.drop_shadow_parent_light : R.drawable.drop_shadow_parent_dark);
            } else {
                convertView.setBackgroundResource(light ? R.drawable.drop_shadow_light : R.drawable.drop_shadow_dark);
            }
        }

        // Navigation mode uses expand and collapse arrows, while normal mode uses the selector
        // icons, each in a light or dark variant.
        if (navigation) {
            if (isExpanded) {
                img.setImageResource(light ? R.drawable.navigation_collapse_light : R.drawable.navigation_collapse);
            } else {
                img.setImageResource(light ? R.drawable.navigation_expand_light : R.drawable.navigation_expand);
            }
        } else {
            if (isExpanded) {
                img.setImageResource(light ? R.drawable.ic_selector_expanded_light : R.drawable.ic_selector_expanded);
            } else {
                img.setImageResource(light ? R.drawable.ic_selector_collapsed_light : R.drawable.ic_selector_collapsed);
            }
        }

        // A group with no children keeps an invisible indicator, so its content stays lined up
        // with groups that have one.
        if (collapsable) {
            if (getChildrenCount(groupPosition) == 0) {
                img.setVisibility(View.INVISIBLE);
            } else {
                img.setVisibility(View.VISIBLE);
            }
        }

        return convertView;
    }

    /**
     * Called with null to create the content, and with the existing view to rebind it on
     * recycling.
     */
    protected abstract View getGroupView(int groupPosition, View convertView, ViewGroup parent);

    /**
     * Each bind repeats what getGroupView does for groups, and also stores the click data the
     * adapter needs.
     */
    @Override
    public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.at_expandable_child, parent, false);

            // Raw pixel padding, applied only when the row is first inflated.
            convertView.setPadding(5, 2, 5, 2);
        }

        // Add new content to the info view container
        ViewGroup content = (ViewGroup) convertView.findViewById(R.id.child_content);

        // The tag is refreshed on every bind, because a recycled container moves between positions
        // and must report the current ones in onClick.
        content.setOnClickListener(this);
        content.setTag(R.id.tag_list_item, new Object[]{parent, groupPosition, childPosition, getChildId(groupPosition, childPosition)});

        // As for groups, a recycled container is passed back for rebinding and a new one gets the
        // subclass view added.
        if (content.getChildCount() == 1) {
            getChildView(groupPosition, childPosition, content.getChildAt(0), content);
        } else {
            content.addView(getChildView(groupPosition, childPosition, null, content));
        }

        // The container itself also takes the subclass tag; the click data stays under the
        // separate R.id.tag_list_item key.
        convertView.setTag(content.getChildAt(0).getTag());
        content.setTag(content.getChildAt(0).getTag());

        View v = convertView.findViewById(R.id.sep);

        // Set the separator
        if (childPosition == 0) {
            v.setAlpha(1f);
        } else {
            v.setAlpha(0.5f);
        }

        // The last child gets a closing shadow and the others a continuing one, and the separator
        // gets a 2dp bottom margin only when shadows are on.
        if (shadow) {
            if (isLastChild) {
                convertView.setBackgroundResource(lib3c_settings.getLightTheme() ? R.drawable.drop_shadow_child_light : R.drawable.drop_shadow_child_dark);
            } else {
                convertView.setBackgroundResource(lib3c_settings.getLightTheme() ? R.drawable.drop_shadow_childs_light : R.drawable.drop_shadow_childs_dark);
            }
            ((LinearLayout.LayoutParams)v.getLayoutParams()).setMargins(0, 0, 0, (int) (context.getResources().getDisplayMetrics().density * 2));
        } else {
            ((LinearLayout.LayoutParams)v.getLayoutParams()).setMargins(0, 0, 0, 0);
        }

        return convertView;
    }

    protected abstract View getChildView(int groupPosition, int childPosition, View convertView, ViewGroup parent);

    /**
     * Package-private, so it is set through lib3c_expandable_list_view, either when a listener is
     * set or when this adapter is attached.
     */
    void setOnChildClickListener(ExpandableListView.OnChildClickListener listener) {
        Log.v("3c.ui", this.getClass().getSimpleName() + ".setOnChildClickListener()");

        onItemClick = listener;
    }

    @Override
    public void onClick(View view) {
        Log.v("3c.ui", this.getClass().getSimpleName() + ".onClick(" + view + ")");
        if (onItemClick != null) {
            // The array holds the list parent, the group, the child and the id, in the order
            // written by getChildView.
            Object[] tagData = (Object[]) view.getTag(R.id.tag_list_item);
            View parent_view = (View) tagData[0];
            int groupPosition = (int) tagData[1];
            int childPosition = (int) tagData[2];
            long id = (long) tagData[3];
            // The stored parent is walked up to the first ExpandableListView; if none is found the
            // listener gets null.
            while (parent_view != null && !(parent_view instanceof ExpandableListView)) {
                parent_view = (View) parent_view.getParent();
            }
            Log.v("3c.ui", this.getClass().getSimpleName() + " - Calling onItemClick(" + parent_view + ", " + view + ", " + groupPosition + ", " + childPosition + ", " + id + ")");
            // The container's parent is passed as the clicked row view.
            onItemClick.onChildClick((ExpandableListView) parent_view, (View) view.getParent(), groupPosition, childPosition, id);
        }
    }
}
