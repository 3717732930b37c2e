/*
 * Shows a sampled grid of drawable icons whose resource names start with the given prefix plus
 * "_level". The constructor reads field names from the drawable class nested in ccc71.ip.R, sorts
 * them and picks a sampling step. Binding maps each position to every step-th name and resolves it
 * to a resource id by name. If the reflection throws, the list stays empty and no items appear.
 */
package ccc71.at.icons;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

import lib3c.icon_pack.R;
import lib3c.lib3c_utils;

public class IconAdapter extends RecyclerView.Adapter<IconAdapter.ViewHolder> {

    private final ArrayList<String> icon_names = new ArrayList<>();
    private final Context ctx;
    /**
     * Sampling step between shown icons: 10 by default, or 5 when fewer than 100 names match.
     */
    private int reduced = 10;

    public IconAdapter(Context ctx, final String prefix) {
        this.ctx = ctx.getApplicationContext();
        final String prefix_level = prefix + "_level";
        try {
            Class<?>[] icon_classes = Class.forName("ccc71.ip.R").getDeclaredClasses();
            for (Class<?> icon_class : icon_classes) {
                if (icon_class.getSimpleName().equals("drawable")) {
                    Field[] icon_fields = icon_class.getDeclaredFields();
                    for (Field icon_field : icon_fields) {
                        String icon_name = icon_field.getName();
                        if (icon_name.startsWith(prefix_level))
                            icon_names.add(icon_name);
                    }
                    // Names without a "c" after the prefix sort before those with one. Within each
                    // group they sort by parsed number, so "_level5" comes before "_level10", and
                    // "_levelc3" comes after every plain name. Equal numbers fall back to string
                    // order.
                    Collections.sort(icon_names, (s1, s2) -> {
                        s1 = s1.replace(prefix_level, "");
                        s2 = s2.replace(prefix_level, "");
                        if (s1.startsWith("c") && !s2.startsWith("c"))
                            return 1;
                        else if (!s1.startsWith("c") && s2.startsWith("c"))
                            return -1;
                        s1 = s1.replace("c", "");
                        s2 = s2.replace("c", "");
                        int v1 = lib3c_utils.safeIntParser(s1, 0);
                        int v2 = lib3c_utils.safeIntParser(s2, 0);
                        if (v1 != v2)
                            return (v1 - v2);
                        return s1.compareTo(s2);
                    });
                    if (icon_names.size() < 100)
                        reduced = 5;
                    break;
                }
            }
        }
        catch (Exception ignore) {
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //inflate your layout and pass it to view holder
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.icon_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The position is scaled by the step, so with a step of 10, position 3 shows the name at
        // index 30.
        int resId = ctx.getResources().getIdentifier(icon_names.get(reduced * position), "drawable", ctx.getPackageName());
        holder.iv.setImageResource(resId);
    }

    @Override
    public int getItemCount() {
        // Integer division drops any remainder, so 95 names with a step of 5 give 19 items. The
        // largest bound index stays below the list size.
        return icon_names.size() / reduced;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView iv;

        public ViewHolder(View itemView) {
            super(itemView);
            iv = itemView.findViewById(R.id.icon_img);
        }
    }
}
