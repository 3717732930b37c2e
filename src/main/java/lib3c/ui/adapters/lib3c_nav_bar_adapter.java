package lib3c.ui.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;

import lib3c.settings.lib3c_settings;
import lib3c.ui.utils.lib3c_drawables;
import lib3c.ui.utils.lib3c_hue_drawables;
import lib3c.ui.utils.lib3c_shortcut;
import lib3c.ui.widgets.lib3c_expandable_list_adapter;

/**
 * Navigation list of shortcuts: a header entry opens a group holding the shortcuts that follow it,
 * a shortcut before any header is a group of its own. Icons follow the icon theming
 * (0 dark flat, 1 light flat, 2 default, 3 tinted flat, 4 hue) and colour.
 * A remembering list keeps which headers the user collapsed; resetItems() forgets it.
 */
public class lib3c_nav_bar_adapter extends lib3c_expandable_list_adapter {
	/**
	 * Comma-separated ids of the collapsed headers, for example "3,7".
	 */
	private static final String PREFSKEY_COLLAPSED = "nav_bar_collapsed";

	private final lib3c_shortcut[] groups;
	/**
	 * Parallel to groups: childs.get(i) holds the shortcuts under groups[i] and is empty for a
	 * lone shortcut.
	 */
	private final ArrayList<ArrayList<lib3c_shortcut>> childs = new ArrayList<>();
	private final int selectedId;
	private final boolean remember;
	private final int icon_theming;
	private final int icon_color;

	/**
	 * @param with_input also list the shortcuts that need input before they can be created
	 * @param with_headers group the shortcuts under their headers, else one flat list
	 * @param remember restore and keep the headers the user collapsed
	 */
	public lib3c_nav_bar_adapter(Context context, lib3c_shortcut[] items, int selectedId, boolean with_input, boolean with_headers, boolean remember,
								 int icon_theming, int icon_color) {
		super(context, false);
		setNavigationMode(true);
		this.selectedId = selectedId;
		this.remember = remember;
		this.icon_theming = icon_theming;
		this.icon_color = icon_color;

		ArrayList<lib3c_shortcut> group_list = new ArrayList<>();
		// Stays null until the first header, so the shortcuts before it become groups of their
		// own.
		ArrayList<lib3c_shortcut> current = null;
		if (items != null) {
			for (lib3c_shortcut item : items) {
				if (item.header) {
					// Without headers, current stays null, so every shortcut becomes a childless
					// group: the flat list.
					if (!with_headers) continue;
					current = new ArrayList<>();
					group_list.add(item);
					childs.add(current);
				} else {
					// Dropped unless with_input, both under a header and on their own. A header
					// left without children still counts as a group.
					if (!with_input && (item.required & lib3c_shortcut.REQUIRES_INPUT) != 0) continue;
					if (current != null) {
						current.add(item);
					} else {
						group_list.add(item);
						childs.add(new ArrayList<>());
					}
				}
			}
		}
		groups = group_list.toArray(new lib3c_shortcut[0]);

		if (remember) {
			// Commas at both ends make contains match whole ids only. For example, ",3,7," holds
			// ",7," but not ",17,". An empty pref gives ",,", so every header shows expanded.
			String collapsed = "," + lib3c_settings.getUIPrefs(PREFSKEY_COLLAPSED, "") + ",";
			for (lib3c_shortcut group : groups) {
				// Written on the caller's shortcut objects. A list that does not remember keeps
				// the flags they already have.
				if (group.header) group.expanded = !collapsed.contains("," + group.id + ",");
			}
		}
	}

	/**
	 * Forgets the headers the user collapsed, all lists show expanded again.
	 */
	public static void resetItems() {
		// Only the next remembering adapter starts fully expanded; adapters already built keep
		// their flags.
		lib3c_settings.removeUIPrefs(PREFSKEY_COLLAPSED);
	}

	/**
	 * One entry per group: its header, or the shortcut that is a group of its own.
	 */
	public lib3c_shortcut[] getHeaders() {
		return groups;
	}

	@Override
	public int getGroupCount() {
		return groups.length;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return childs.get(groupPosition).size();
	}

	/**
	 * The shortcut of a single-shortcut group, null for a header (it only opens and closes).
	 */
	@Override
	public Object getGroup(int groupPosition) {
		lib3c_shortcut group = groups[groupPosition];
		return group.header ? null : group;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childs.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Group ids are positions, not shortcut ids.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The group goes in the upper bits. For example, group 2, child 5 gives 2 * 65536 + 5 =
		// 131077, unique while a group has fewer than 65536 children.
		return ((long) groupPosition << 16) + childPosition;
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		super.onGroupExpanded(groupPosition);
		setExpanded(groupPosition, true);
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		super.onGroupCollapsed(groupPosition);
		setExpanded(groupPosition, false);
	}

	private void setExpanded(int groupPosition, boolean expanded) {
		lib3c_shortcut group = groups[groupPosition];
		// Lone shortcuts and unchanged states write nothing.
		if (!group.header || group.expanded == expanded) return;
		group.expanded = expanded;
		if (remember) {
			// Rebuilt from all headers each time. For example, headers 3 and 7 collapsed give
			// "3,7".
			StringBuilder collapsed = new StringBuilder();
			for (lib3c_shortcut g : groups) {
				if (g.header && !g.expanded) {
					if (collapsed.length() != 0) collapsed.append(',');
					collapsed.append(g.id);
				}
			}
			lib3c_settings.setUIPrefs(PREFSKEY_COLLAPSED, collapsed.toString());
		}
	}

	@Override
	protected View getGroupView(int groupPosition, View convertView, ViewGroup parent) {
		return bindRow(groups[groupPosition], convertView, parent, 0);
	}

	@Override
	protected View getChildView(int groupPosition, int childPosition, View convertView, ViewGroup parent) {
		return bindRow(childs.get(groupPosition).get(childPosition), convertView, parent, 1);
	}

	private View bindRow(lib3c_shortcut shortcut, View convertView, ViewGroup parent, int level) {
		Context ctx = parent.getContext();
		float density = ctx.getResources().getDisplayMetrics().density;
		// A recycled view is a row built below: child 0 is the icon and child 1 the text.
		LinearLayout row = (LinearLayout) convertView;
		AppCompatImageView iv;
		AppCompatTextView tv;
		if (row == null) {
			row = new LinearLayout(ctx);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			// A 32 dp icon: 64 px at density 2.0.
			int size = (int) (32 * density);
			iv = new AppCompatImageView(ctx);
			row.addView(iv, new LinearLayout.LayoutParams(size, size));
			tv = new AppCompatTextView(ctx);
			tv.setTextSize(lib3c_settings.getFontSize());
			// the theme's text colour, for rows that are not the selected one
			tv.setTag(tv.getTextColors());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			lp.leftMargin = (int) (8 * density);
			row.addView(tv, lp);
		} else {
			iv = (AppCompatImageView) row.getChildAt(0);
			tv = (AppCompatTextView) row.getChildAt(1);
		}
		int pad = (int) (6 * density);
		// Children are indented 16 dp more. At density 2.0 a child row gets 12 + 32 = 44 px on the
		// left.
		row.setPadding(pad + (int) (level * 16 * density), pad, pad, pad);
		row.setTag(shortcut);

		String name = shortcut.getName(ctx);
		// Falls back to the title when getName gives null.
		tv.setText(name != null ? name : shortcut.title);
		// Headers are bold and never highlighted, even when their id equals selectedId.
		tv.setTypeface(null, shortcut.header ? Typeface.BOLD : (shortcut.id == selectedId ? Typeface.BOLD_ITALIC : Typeface.NORMAL));
		if (!shortcut.header && shortcut.id == selectedId)
			tv.setTextColor(lib3c_settings.getUsageColor());
		else
			tv.setTextColor((ColorStateList) tv.getTag());
		setIcon(ctx, iv, shortcut);
		return row;
	}

	private void setIcon(Context ctx, AppCompatImageView iv, lib3c_shortcut shortcut) {
		// The light variant for theming 1, the dark variant otherwise, falling back to img.
		int flat = icon_theming == 1 ? shortcut.img_light : shortcut.img_dark;
		if (flat == 0) flat = shortcut.img;
		if (shortcut.img == 0 && flat == 0) {
			// INVISIBLE keeps the icon's space, so texts stay aligned with rows that have an icon.
			iv.setVisibility(View.INVISIBLE);
			return;
		}
		iv.setVisibility(View.VISIBLE);
		// 0 and 1 use the flat icon, 3 tints it, 4 hues the default icon, and 2 or any other value
		// shows the default icon.
		switch (icon_theming) {
			case 0:
			case 1:
				iv.setImageResource(flat);
				break;
			case 3:
				iv.setImageDrawable(lib3c_drawables.getTintDrawable(ctx, flat, icon_color));
				break;
			case 4:
				lib3c_hue_drawables.setHueDrawable(ctx, iv, shortcut.img != 0 ? shortcut.img : flat, icon_color);
				break;
			default:
				iv.setImageResource(shortcut.img != 0 ? shortcut.img : flat);
				break;
		}
	}
}
