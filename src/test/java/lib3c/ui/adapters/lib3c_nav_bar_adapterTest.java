/*
 * Builds lib3c_nav_bar_adapter over a fixed list (a plain shortcut, a header, a child and a
 * shortcut needing input) with different flags, and checks the grouping and the memory of
 * collapsed headers. The app context is set before any adapter is built. The collapse check spans
 * several adapters, so the order of calls matters: collapse, build anew, wait for the background
 * write, reset, build again.
 */
package lib3c.ui.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lib3c.lib3c_2;
import lib3c.ui.utils.lib3c_shortcut;

@RunWith(RobolectricTestRunner.class)
public class lib3c_nav_bar_adapterTest {
	/**
	 * Every shortcut points at the adapter class itself; only the header flag, the id and the
	 * required flags differ, and the rest are zeros or nulls.
	 */
	private static lib3c_shortcut shortcut(boolean header, int id, int required) {
		return new lib3c_shortcut(header, id, lib3c_nav_bar_adapter.class, 0, null, null, required, 0, 0, 0, 0);
	}

	@Test
	public void groupsUnderHeadersAndRemembersCollapsedHeadersUntilReset() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		lib3c_2.setAppContext(ctx);
		lib3c_shortcut single = shortcut(false, 1, 0);
		lib3c_shortcut header = shortcut(true, 100, 0);
		lib3c_shortcut child = shortcut(false, 2, 0);
		lib3c_shortcut input = shortcut(false, 3, lib3c_shortcut.REQUIRES_INPUT);
		lib3c_shortcut[] items = { single, header, child, input };

		// without input: the shortcut needing input is left out; a header's group has no shortcut of its own
		lib3c_nav_bar_adapter adapter = new lib3c_nav_bar_adapter(ctx, items, 2, false, true, true, 2, 0);
		// Two groups: the single shortcut, and the header with its children.
		assertEquals(2, adapter.getGroupCount());
		assertEquals(2, adapter.getHeaders().length);
		assertSame(single, adapter.getGroup(0));
		assertNull(adapter.getGroup(1));
		assertEquals(1, adapter.getChildrenCount(1));
		assertSame(child, adapter.getChild(1, 0));
		// With input allowed, the header's group holds both the child and the shortcut needing
		// input.
		assertEquals(2, new lib3c_nav_bar_adapter(ctx, items, 2, true, true, false, 2, 0).getChildrenCount(1));
		// without headers: one flat list
		assertEquals(3, new lib3c_nav_bar_adapter(ctx, items, 2, true, false, false, 2, 0).getGroupCount());

		// The collapse is remembered beyond this adapter: a fresh adapter sets the header's
		// expanded back to false, even though the test has just set it true.
		adapter.onGroupCollapsed(1);
		header.expanded = true;
		assertFalse(new lib3c_nav_bar_adapter(ctx, items, 2, false, true, true, 2, 0).getHeaders()[1].expanded);
		// the collapsed state is written to the store in the background: let it land before the reset
		Thread.sleep(500);
		// resetItems forgets the remembered collapsed headers, so the next adapter reports header
		// 1 as expanded again.
		lib3c_nav_bar_adapter.resetItems();
		assertTrue(new lib3c_nav_bar_adapter(ctx, items, 2, false, true, true, 2, 0).getHeaders()[1].expanded);
	}
}
