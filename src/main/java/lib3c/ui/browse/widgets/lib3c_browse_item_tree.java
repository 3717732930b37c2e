/*
 * Shows one row of a folder tree: leading indent images, then the folder icon and name from the
 * base row. FolderInfo holds one tree node. addShift puts level + 1 images in front of the icon,
 * and the last of them shows whether the node is expanded and has children. setFolderInfo reuses a
 * row for another node by swapping the tag, the name and the indent images.
 */
package lib3c.ui.browse.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;

import lib3c.db.files.lib3c_nets_table;
import lib3c.files.data.lib3c_net_folder;
import lib3c.files.ilib3c_file;
import lib3c.files.lib3c_file_create;
import lib3c.lib3c_2;
import lib3c.settings.lib3c_settings;
import lib3c.ui.R;

public class lib3c_browse_item_tree extends lib3c_browse_item {
    @SuppressWarnings("unused")
    public lib3c_browse_item_tree(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
    public lib3c_browse_item_tree(Context context) {
        super(context);
    }

    public static class FolderInfo {
        public ilib3c_file ef;
        public int level;
        public String name;
        public boolean expanded = true;
        public ArrayList<FolderInfo> childs = new ArrayList<>();

        /**
         * When the file reports an empty name, the stored network folders are searched for one
         * whose created file equals ef, and that folder's name is used. If none matches, the name
         * stays empty.
         */
        public FolderInfo(ilib3c_file ef, int level) {
            this.ef = ef;
            this.level = level;
            this.name = ef.getName();
            if (this.name.length() == 0) {
                Log.d("3c.ui", "Trying to find actual name for " + ef.getUserPath());
                lib3c_nets_table table = new lib3c_nets_table(lib3c_2.getAppContext());
                lib3c_net_folder[] nets = table.getNetFolders();
                table.close();
                for (lib3c_net_folder net : nets) {
                        ilib3c_file test = lib3c_file_create.create(net);
                        Log.d("3c.ui", "Testing " + net.name + " with path " + test.getUserPath());
                    if (test.equals(ef)) {
                        this.name = net.name;
                        break;
                    }
                }
            }
        }

        /**
         * Searches depth first and returns the node whose direct child equals ef, that is the
         * parent of the match, or null when nothing matches.
         */
        public FolderInfo find(ilib3c_file ef) {
            for (FolderInfo fi : childs) {
                if (fi.ef.equals(ef)) return this;
                if ((fi = fi.find(ef)) != null) return fi;
            }
            return null;
        }
    }

    public lib3c_browse_item_tree(Context context, FolderInfo fi) {
        super(context, fi.ef.getIcon(false, lib3c_settings.getLightTheme()), fi.name);
        addShift(fi);
        // The node is stored as the tag so it can be read back with getTag.
        setTag(fi);
    }

    public void setFolderInfo(FolderInfo fi) {
        setTag(fi);
        setFileName(fi.name);

        // remove old shift icons
        while (getChildCount() > 2 && getChildAt(0) instanceof AppCompatImageView)
            removeViewAt(0);

        // add shift icons
        addShift(fi);
    }

    private void addShift(FolderInfo fi) {
        int i = -1;
        // For level 2, i runs -1, 0, 1. Blank images go to positions 0 and 1 and the indicator to
        // position 2, so the folder icon moves to position 3.
        while (i < fi.level) {
            AppCompatImageView shift = new AppCompatImageView(getContext());
            // Only the last image is an indicator: drop for an expanded node with children,
            // otherwise tree.
            if (i != fi.level - 1)
                shift.setImageResource(R.drawable.tree_blank);
            else if (fi.expanded && fi.childs.size() != 0)
                shift.setImageResource(R.drawable.drop);
            else
                shift.setImageResource(R.drawable.tree);
            shift.setScaleType(ImageView.ScaleType.CENTER);
            addView(shift, ++i, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
    }
}
