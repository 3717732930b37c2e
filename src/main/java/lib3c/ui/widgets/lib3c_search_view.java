/*
 * A SearchView whose suggestions come from search history stored per view id. Each constructor
 * opens the history table. init installs an adapter over one view's history cursor, change swaps
 * in another view's cursor on that same adapter, and release frees the cursor and closes the
 * table.
 */
package lib3c.ui.widgets;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;

import androidx.appcompat.widget.SearchView;

import lib3c.ui.utils.db.lib3c_searches_table;
import lib3c.ui.utils.db.lib3c_searches_table_adapter;

public class lib3c_search_view extends SearchView
{
	private lib3c_searches_table sh;

	public lib3c_search_view(Context context) {
		super(context);
		pre_init();
	}

	public lib3c_search_view(Context context, AttributeSet attrs) {
		super(context, attrs);
		pre_init();
	}

	public lib3c_search_view(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		pre_init();
	}

	private void pre_init()
	{
		sh = new lib3c_searches_table(getContext());
	}

	public void init(String view_id)
	{
		Cursor cursor = sh.getHistoryCursor(view_id, "");
		lib3c_searches_table_adapter adapter = new lib3c_searches_table_adapter(getContext(), cursor, view_id);
		setSuggestionsAdapter(adapter);
	}

	/**
	 * Uses the adapter installed by init, so init must run first.
	 */
	public void change(String view_id)
	{
		Cursor cursor = sh.getHistoryCursor(view_id, "");
		getSuggestionsAdapter().changeCursor(cursor);
	}

	/**
	 * A second call skips the close because sh is already null; init and change need sh, so they
	 * can't run after this.
	 */
	public void release()
	{
		// Release our cursor
		lib3c_searches_table_adapter old_adapter = (lib3c_searches_table_adapter) getSuggestionsAdapter();
		if (old_adapter != null) {
			old_adapter.releaseCursor();
			old_adapter.changeCursor(null);
		}

		// Close table
		if (sh != null) {
			sh.close();
			sh = null;
		}
	}

	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
		release();
	}
}
