/*
 * Exercises the file-browser row widgets under Robolectric by building each row directly against
 * the application context, driving it through clicks and setters, and reading its child views
 * back. setUp hands the library the application context and empties the settings cache before
 * every test, so each row starts from the same context and no settings left over from an earlier
 * test. The edit, detailed, tree and new-favourite rows are checked independently, and the only
 * thing shared between tests is the temporary folder rule.
 */
package lib3c.ui.browse.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import lib3c.files.ilib3c_file;
import lib3c.files.lib3c_file_create;
import lib3c.lib3c_2;
import lib3c.lib3c_strings;
import lib3c.settings.lib3c_settings;
import lib3c.ui.R;
import lib3c.ui.widgets.lib3c_check_box;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BrowseRowsTest {
    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards, so the tree test's
     * folders never leak into another test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // The library's static context is set here because every row below is constructed only
        // after setUp has run.
        lib3c_2.setAppContext(ctx);
        lib3c_settings.clearSettingsCache();
    }

    @Test
    public void editRowHandsItselfToItsListeners() {
        lib3c_browse_edit_item row = new lib3c_browse_edit_item(ctx, R.drawable.icon, "notes", true, true, true);
        // Arrays serve as holders because lambdas can only capture effectively final locals: slot
        // 0 is filled by the edit listener, slot 1 by delete and slot 2 by check.
        final View[] got = new View[3];
        final boolean[] checked = { false };
        row.setOnEditListener(v -> got[0] = v);
        row.setOnDeleteListener(v -> got[1] = v);
        row.setOnCheckListener((v, c) -> { got[2] = v; checked[0] = c; });
        // The clicks go to the child buttons, yet the assertions below expect the row itself, so
        // every listener is handed the whole row rather than the button that was tapped.
        row.findViewById(R.id.cb_browser_edit).performClick();
        row.findViewById(R.id.cb_browser_delete).performClick();
        assertSame(row, got[0]);
        assertSame(row, got[1]);
        // a tap on the name toggles the check box, which reports the row
        lib3c_check_box cb = row.findViewById(R.id.cb_browser_check);
        row.mFileName.performClick();
        assertTrue(cb.isChecked());
        assertSame(row, got[2]);
        assertTrue(checked[0]);
        // Unchecking through the row also fires the check listener, this time with false, so
        // checked[0] flips back.
        row.setChecked(false);
        assertFalse(checked[0]);
        // icon pushed by a loader
        Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        row.setIcon(b);
        // The cast only holds if setIcon wraps the bitmap in a BitmapDrawable; the same bitmap
        // instance must come back out of it.
        assertSame(b, ((BitmapDrawable) row.mIcon.getDrawable()).getBitmap());
    }

    @Test
    public void detailedRowShowsSizeMarkersAndDetails() {
        lib3c_browse_detailed row = new lib3c_browse_detailed(ctx, R.drawable.icon, "file.txt", false);
        TextView size = row.findViewById(R.id.tv_size);
        // Negative sizes act as markers: -1 shows "...", while -2 and -3 show nothing at all.
        row.setSize(-1);
        assertEquals("...", size.getText().toString());
        row.setSize(-2);
        assertEquals("", size.getText().toString());
        row.setSize(-3);
        assertEquals("", size.getText().toString());
        row.setSize(2048);
        // The expected text comes from the same getAdvancedKb helper called with zeros for its
        // extra arguments, so the test follows that helper's formatting instead of hard-coding it.
        assertEquals(lib3c_strings.getAdvancedKb(2048, 0, 0), size.getText().toString());
        // A modification time of 0 leaves the field empty rather than showing a formatted time.
        row.setModified(0);
        assertEquals("", ((TextView) row.findViewById(R.id.tv_modified)).getText().toString());
        row.setPermissions("rw-r--r--");
        assertEquals("rw-r--r--", ((TextView) row.findViewById(R.id.tv_perms)).getText().toString());
        // secondary lines at 70% of the name
        row.setTextSize(20);
        TextView name = row.findViewById(R.id.tv_name);
        // The one-pixel tolerance absorbs float rounding; with a 20 px name, for example, the
        // owner line should be about 14 px.
        assertEquals(name.getTextSize() * 0.7f, ((TextView) row.findViewById(R.id.tv_owner)).getTextSize(), 1);
    }

    @Test
    public void treeRowIndentsByLevelAndMarksExpandedFolders() throws Exception {
        File top = tmp.newFolder("top");
        File sub = new File(top, "sub");
        // The sub-folder must really exist on disk before it is wrapped, and the assert stops the
        // test at once if it could not be created.
        assertTrue(sub.mkdir());
        ilib3c_file ftop = lib3c_file_create.create(top.getPath());
        ilib3c_file fsub = lib3c_file_create.create(sub.getPath());
        // The second argument is the tree level, so the child sits one level deeper than its
        // parent.
        lib3c_browse_item_tree.FolderInfo fi = new lib3c_browse_item_tree.FolderInfo(ftop, 2);
        lib3c_browse_item_tree.FolderInfo child = new lib3c_browse_item_tree.FolderInfo(fsub, 3);
        fi.childs.add(child);
        assertEquals("top", fi.name);
        // find gives the parent of the match
        assertSame(fi, fi.find(fsub));
        // The child has no children of its own, so searching it for its parent finds nothing.
        assertNull(child.find(ftop));

        lib3c_browse_item_tree row = new lib3c_browse_item_tree(ctx, fi);
        // The row stores its FolderInfo as the view tag, which lets list code recover the node
        // from the view.
        assertSame(fi, row.getTag());
        // level 2: two blanks, then the expanded-folder mark, then icon and name
        int[] expected = { R.drawable.tree_blank, R.drawable.tree_blank, R.drawable.drop };
        for (int i = 0; i < 3; i++)
            assertEquals(expected[i], shadowOf(((ImageView) row.getChildAt(i)).getDrawable()).getCreatedFromResId());
        assertEquals("top", row.mFileName.getText().toString());
        // collapsed again at level 0: only the plain node mark
        fi.expanded = false;
        fi.level = 0;
        row.setFolderInfo(fi);
        // At level 0 no blank indents come before the mark, so the first child is now the
        // collapsed mark.
        assertEquals(R.drawable.tree, shadowOf(((ImageView) row.getChildAt(0)).getDrawable()).getCreatedFromResId());
        // The count drops from five children (two blanks, mark, icon, name) to three, so
        // setFolderInfo rebuilds the children rather than appending to them.
        assertEquals(3, row.getChildCount());
    }

    @Test
    public void newFavouriteRowReportsItsButtonsAndTakesAnIcon() {
        lib3c_browse_new_fav_item row = new lib3c_browse_new_fav_item(ctx, R.drawable.icon);
        // Slot 0 counts taps on "new" and slot 1 counts taps on "from provider".
        final int[] taps = { 0, 0 };
        row.setOnNewListener(new lib3c_browse_new_fav_item.OnNewListener() {
            @Override public void OnNewClickListener(View v) { taps[0]++; }
            @Override public void OnNewContentClickListener(View v) { taps[1]++; }
        });
        // icon, "new", "from provider"
        row.getChildAt(1).performClick();
        row.getChildAt(2).performClick();
        assertEquals(1, taps[0]);
        assertEquals(1, taps[1]);
        // The second button takes its label from the from_provider string resource.
        assertEquals(ctx.getString(R.string.from_provider), ((TextView) row.getChildAt(2)).getText().toString());
        row.setIcon(R.drawable.marker);
        assertEquals(R.drawable.marker, shadowOf(row.mIcon.getDrawable()).getCreatedFromResId());
    }
}
