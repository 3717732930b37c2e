/*
 * Stores search strings under two screen keys in lib3c_searches_table and closes it. It then
 * starts a lib3c_search_view on one key and checks the view's suggestions adapter: row order,
 * case-insensitive filtering, switching keys with change, deleting through a row's icon, and
 * release leaving no cursor. The same adapter object is used across each change call.
 */
package lib3c.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import lib3c.ui.R;
import lib3c.ui.utils.db.lib3c_searches_table;
import lib3c.ui.utils.db.lib3c_searches_table_adapter;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SearchViewTest {
    @Test
    public void suggestionsComeFromTheScreensHistoryAndCanBeFilteredAndDeleted() {
        AppCompatActivity activity = themed_activity.create();

        lib3c_searches_table table = new lib3c_searches_table(activity);
        table.storeSearchString("history_test", "camera");
        table.storeSearchString("history_test", "calendar");
        // a string already stored is not stored twice
        table.storeSearchString("history_test", "camera");
        // A string stored under another key must not show up in this screen's suggestions.
        table.storeSearchString("history_other", "music");
        table.close();

        lib3c_search_view sv = new lib3c_search_view(activity);
        sv.init("history_test");
        lib3c_searches_table_adapter adapter = (lib3c_searches_table_adapter) sv.getSuggestionsAdapter();
        // newest first
        assertEquals(2, adapter.getCount());
        assertEquals("calendar", adapter.getString(0));
        assertEquals("camera", adapter.getString(1));

        // typing filters the rows, ignoring case
        Cursor filtered = adapter.runQuery("CAM");
        assertEquals(1, filtered.getCount());
        filtered.moveToFirst();
        // Column 1 of the cursor holds the search string.
        assertEquals("camera", filtered.getString(1));

        // another screen, another history
        sv.change("history_other");
        assertEquals(1, adapter.getCount());
        assertEquals("music", adapter.getString(0));

        // a row's delete icon removes its string from the history
        sv.change("history_test");
        FrameLayout parent = new FrameLayout(activity);
        View row = adapter.getView(0, null, parent);
        // Deleting row 0, calendar, leaves camera as the only row for this key.
        row.findViewById(R.id.img).performClick();
        assertEquals(1, adapter.getCount());
        assertEquals("camera", adapter.getString(0));

        sv.release();
        // After release the adapter holds no cursor.
        assertNull(adapter.getCursor());
    }
}
