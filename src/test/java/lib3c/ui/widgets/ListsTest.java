/*
 * Checks that lib3c_expandable_list_adapter and lib3c_list_adapter wrap each row view a subclass
 * returns in a row of their own. That row holds a content frame, a separator and, for groups, an
 * indicator image. The two small adapters tag each row with the text it shows, so the test can see
 * the tag copied onto the wrapping row. A click on a row's content frame has to reach the listener
 * set on the list view, with the list as parent and the adapter's ids.
 */
package lib3c.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import lib3c.lib3c_2;
import lib3c.settings.lib3c_settings;
import lib3c.ui.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ListsTest {
    /**
     * Two groups: group 0 has children 0 and 1, and group 1 has none. Child values and ids are
     * group·10 + child, so child 0.1 gives 1.
     */
    static class adapter extends lib3c_expandable_list_adapter {
        adapter(Context ctx) { super(ctx); }
        @Override public int getGroupCount() { return 2; }
        @Override public int getChildrenCount(int g) { return g == 0 ? 2 : 0; }
        @Override public Object getGroup(int g) { return g; }
        @Override public Object getChild(int g, int c) { return g * 10 + c; }
        @Override public long getGroupId(int g) { return g; }
        @Override public long getChildId(int g, int c) { return g * 10 + c; }
        @Override public boolean hasStableIds() { return true; }
        @Override protected View getGroupView(int g, View v, ViewGroup parent) { return text(v, parent, "group " + g); }
        @Override protected View getChildView(int g, int c, View v, ViewGroup parent) { return text(v, parent, "child " + g + "." + c); }
        /**
         * Reuses the given view when there is one, as list adapters do with a convert view. The
         * same string becomes both the text and the tag.
         */
        private static View text(View v, ViewGroup parent, String s) {
            TextView tv = v != null ? (TextView) v : new TextView(parent.getContext());
            tv.setText(s);
            tv.setTag(s);
            return tv;
        }
    }

    @Test
    public void rowsAreWrappedAndChildClicksReachTheListener() {
        Context ctx = RuntimeEnvironment.getApplication();
        lib3c_2.setAppContext(ctx);
        lib3c_settings.clearSettingsCache();
        lib3c_expandable_list_view list = new lib3c_expandable_list_view(ctx, null);
        adapter a = new adapter(ctx);
        list.setAdapter(a);
        final Object[] clicked = new Object[3];
        list.setOnChildClickListener((parent, v, g, c, id) -> {
            clicked[0] = parent; clicked[1] = g * 10 + c; clicked[2] = id;
            return true;
        });

        // group row: the subclass view inside the frame, its tag on the row; rebinding reuses it
        View group = a.getGroupView(0, false, null, list);
        // The public getGroupView with isExpanded returns the wrapping row. The subclass's
        // TextView sits inside its group_content frame.
        ViewGroup content = group.findViewById(R.id.group_content);
        assertEquals("group 0", group.getTag());
        // Passing the row back as the convert view returns that same row, still with a single
        // content child, now rebound to group 1 and its tag.
        assertSame(group, a.getGroupView(1, true, group, list));
        assertEquals(1, content.getChildCount());
        assertEquals("group 1", group.getTag());
        // an empty group keeps its indicator's room without showing it
        assertEquals(View.INVISIBLE, group.findViewById(R.id.group_img_left).getVisibility());

        // child row: separator full on the first child, half on the next
        View child = a.getChildView(0, 1, false, null, list);
        // Child 1 is not its group's first child, so its separator is at half alpha. The row
        // carries the inner view's tag.
        assertEquals(0.5f, child.findViewById(R.id.sep).getAlpha(), 0);
        assertEquals("child 0.1", child.getTag());
        // Clicking the content frame reports the list as parent, group 0, child 1 and id 0·10 + 1
        // = 1.
        child.findViewById(R.id.child_content).performClick();
        assertSame(list, clicked[0]);
        assertEquals(1, clicked[1]);
        assertEquals(1L, clicked[2]);
    }

    /**
     * Three rows with ids of 100 plus the position.
     */
    static class rows extends lib3c_list_adapter {
        @Override public int getCount() { return 3; }
        @Override public Object getItem(int p) { return p; }
        @Override public long getItemId(int p) { return 100 + p; }
        @Override public View getChildView(int p, View v, ViewGroup parent) {
            TextView tv = v != null ? (TextView) v : new TextView(parent.getContext());
            tv.setText("row " + p);
            tv.setTag(p);
            return tv;
        }
    }

    @Test
    public void listRowsAreWrappedAndClicksReachTheListener() {
        Context ctx = RuntimeEnvironment.getApplication();
        lib3c_2.setAppContext(ctx);
        lib3c_settings.clearSettingsCache();
        lib3c_list_view list = new lib3c_list_view(ctx, null);
        final Object[] clicked = new Object[3];
        // a listener set before the adapter reaches it too
        list.setOnItemClickListener((parent, v, position, id) -> { clicked[0] = parent; clicked[1] = position; clicked[2] = id; });
        rows a = new rows();
        list.setAdapter(a);
        // Each call passes a null convert view, so each builds a fresh row.
        View first = a.getView(0, null, list);
        View second = a.getView(1, null, list);
        // no separator above the first row
        assertEquals(View.GONE, first.findViewById(R.id.sep).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.sep).getVisibility());
        assertEquals(1, second.getTag());
        // Clicking row 1's content gives position 1 and id 100 + 1 = 101.
        second.findViewById(R.id.child_content).performClick();
        assertSame(list, clicked[0]);
        assertEquals(1, clicked[1]);
        assertEquals(101L, clicked[2]);
    }
}
