/*
 * Shows saved search strings as list rows, each with its text and an image that deletes that
 * string when clicked. originalCursor holds the unfiltered rows and is shared by runQuery,
 * changeCursor, onClick and releaseCursor. The adapter's filter calls runQuery, which wraps
 * originalCursor in a FilterCursor holding only matching rows, then hands the result to
 * changeCursor. changeCursor closes replaced cursors but never originalCursor, so later filters
 * can still wrap it. A delete reloads the group's history, makes it the new original and swaps it
 * in.
 */
package lib3c.ui.utils.db;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cursoradapter.widget.CursorAdapter;

import lib3c.settings.lib3c_settings;
import lib3c.ui.R;
import lib3c.ui.utils.lib3c_ui_utils;

public class lib3c_searches_table_adapter extends CursorAdapter implements FilterQueryProvider, View.OnClickListener
{
    /**
     * Shows only the rows whose column ds contains the query, ignoring case, by mapping each
     * filtered position to a raw row through index. For example, raw rows "abc", "xyz", "bcd" with
     * query "BC" give index [0, 2] and count 2, and moveToPosition(1) moves the wrapped cursor to
     * raw row 2.
     */
    private static class FilterCursor extends CursorWrapper 
    {
        /**
         * Sized to the full raw count; only the first count entries are meaningful.
         */
        private final int[] index;
        private int pos = 0;
        private int count;

        FilterCursor(Cursor c, String s, int ds) 
        {
            super(c);
            // s must be non-null; runQuery handles a null constraint before this is built.
            String q = s.toLowerCase();
            if (q.length()!=0) {
                int p = 0;
                // The wrapped cursor's count, because getCount below returns the filtered count.
                int val = super.getCount();
                index = new int[val];
                count = val;
                Log.d("3c.ui.utils", "Filter has " + count + " items");
                for (int i=0; i<count; ++i) {
                    // Uses super so raw row i is read, not a row looked up through the index being
                    // built.
                    super.moveToPosition(i);
                    if (this.getString(ds).toLowerCase().contains(q)) {
                        index[p++] = i;
                    }
                }
                // Shrinks the visible count to the number of matches; index slots past it are
                // ignored.
                count = p;
                pos = 0;
                Log.d("3c.ui.utils", "Filtered items has " + count + " items");
                super.moveToFirst();
            }
            else {
                // An empty query keeps every row, with index mapping each position to itself.
                pos = 0;
                count = super.getCount();
                index = new int[count];
                for (int i=0; i<count; i++) {
                    index[i] = i;
                }
            }
        }

        // Override the move functions to move instead to the proper raw record:
        @Override
        public boolean move(int offset) {
            // Offsets are relative to the filtered position pos, not to the raw row.
            return moveToPosition(pos + offset);
        }

        @Override
        public boolean moveToNext() {
            return moveToPosition(pos + 1);
        }

        @Override
        public boolean moveToPrevious() {
            return moveToPosition(pos - 1);
        }

        @Override
        public boolean moveToFirst() {
            return moveToPosition(0);
        }

        @Override
        public boolean moveToLast() {
            // With no matching rows this asks for -1, which fails the range check.
            return moveToPosition(count - 1);
        }

        @Override
        public boolean moveToPosition(int position) {
            // Out-of-range requests return false and leave pos and the wrapped cursor unchanged.
            if (position >= count || position < 0) {
                return false;
            }
            // pos holds the filtered position, which getPosition reports to bindView for
            // background styling.
            pos = position;
            int realPos = index[position];
            boolean res = super.moveToPosition(realPos);
            if (res) {
                return true;
            }
            else {
                return false;
            }
        }

        // The count variable was set in the constructor to be the length of the filter:
        @Override
        public int getCount() {
            return count;
        }
        
        @Override
        public int getPosition() { 
            return pos;
        }
        
        /**
         * changeCursor closes each FilterCursor it replaces, and this no-op keeps the shared
         * originalCursor open for later filters.
         */
        @Override
        public void close() {
            // the wrapped original cursor is not closed here
        }
    }
    
    /**
     * Used by onClick to open the search table.
     */
    private final Context context;
    /**
     * Selects which search list onClick deletes from and reloads.
     */
    private final String group;
    private TextView text;
    /**
     * Unfiltered cursor that runQuery wraps; onClick replaces it and releaseCursor closes it.
     */
    private Cursor originalCursor;
    
    public lib3c_searches_table_adapter(Context context, Cursor c, String group) 
    {
        // Built without auto-requery.
        super(context, c, false);
        this.context = context;
        this.group = group;
        this.originalCursor = c;
        // Registers this adapter so its filter builds cursors through runQuery.
        this.setFilterQueryProvider(this);
        Log.w("3c.ui.utils", "Creating " + this);
    }
    
    /**
     * After a successful swap mCursor is null, so the first check closes the original; the mCursor
     * branch only runs if the swap threw.
     */
    public void releaseCursor() {
        // detach the current cursor, ignoring any failure
        try {
            super.swapCursor(null);
        } catch (Throwable ex) {}
        // close the original cursor unless it is the current one
        if (originalCursor != mCursor && originalCursor != null) {
            originalCursor.close();
        }
        if (mCursor != null) {
            Log.d("3c.ui.utils", "Releasing superclass cursor " + mCursor);
            mCursor.close();
        }
    }

    /**
     * Reads from the current cursor, so position is a filtered position while a filter is active;
     * the cursor stays moved to that row.
     */
    public String getString(int position) {
        if (mCursor != null) {
            mCursor.moveToPosition(position);
            return mCursor.getString(mCursor.getColumnIndex("search_string"));
        }
        else {
            return "";
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        // Retrieve the details of current item in the cursor 
        if (cursor != null) {
            String s = cursor.getString(cursor.getColumnIndex("search_string"));
            TextView tv = view.findViewById(R.id.text);
            tv.setText(s);
            // getPosition and getCount are the filtered values, so the first and last visible rows
            // get the end styles.
            updateViewBackground(view, cursor.getPosition(), cursor.getCount());
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parentView) 
    {
        // Inflate the list item layout and make a reference for later
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.at_search_item, parentView, false);
        text = view.findViewById(R.id.text);
        AppCompatImageView img = view.findViewById(R.id.img);
        // The tag lets onClick read the row's current text straight from its TextView, which
        // bindView rewrites when the row is reused.
        img.setTag(text);
        img.setOnClickListener(this);

        lib3c_ui_utils.initViews(context, (ViewGroup)view);
        
        // set the view background
        if (cursor != null)
            updateViewBackground(view, cursor.getPosition(), cursor.getCount());
        
        return (view);
    }
    
    /**
     * Update the View background
     * @param view the View to update
     * @param pos the position in the list
     * @param count the number of elements in the list
     */
    private void updateViewBackground(View view, int pos, int count) {
        // Update top/bottom background
        if (pos == 0) {
            // Single element
            if (pos == count -1) {
                // Single row gets one style; otherwise first is "parent", last "child", middle
                // "childs". For example, with count 3, positions 0, 1, 2 get parent, childs,
                // child. Each picks its light or dark variant from the theme setting.
                view.setBackgroundResource(lib3c_settings.getLightTheme() ? R.drawable.drop_shadow_light : R.drawable.drop_shadow_dark);
            } else {
                view.setBackgroundResource(lib3c_settings.getLightTheme() ? R.drawable.drop_shadow_parent_light : R.drawable.drop_shadow_parent_dark);
            }
        } else if (pos == count -1) {
            view.setBackgroundResource(lib3c_settings.getLightTheme() ? R.drawable.drop_shadow_child_light : R.drawable.drop_shadow_child_dark);
        } else {
            view.setBackgroundResource(lib3c_settings.getLightTheme() ? R.drawable.drop_shadow_childs_light : R.drawable.drop_shadow_childs_dark);
        }
    }

    @Override
    public void changeCursor(Cursor cursor) 
    {
        try 
        {
            // swapCursor returns the old cursor without closing it; this closes it unless it is
            // the new cursor or the original still needed for filtering.
            Cursor toClose = super.swapCursor(cursor);
            if (toClose != null && toClose != cursor && toClose != originalCursor) {
                toClose.close();
            }
            this.notifyDataSetChanged();
        } 
        catch (Throwable ex) 
        {
            // Failures are logged and not rethrown, leaving the previous cursor in place.
            Log.w("3c.ui.utils", "Failed to set filter " + cursor, ex);
        }
    }


    @Override
    /**
     * This uses the dropdown selection as a filter on the cursor to choose which rows to display
     * This does not remove items from the database
     */
    public Cursor runQuery(CharSequence constraint) 
    {
        // A null constraint restores the unfiltered original, which changeCursor will not close.
        if (constraint == null) 
        {
            return originalCursor;
        }
        
        if (originalCursor!= null)
        {
            // Matches against column 1; an empty constraint yields a FilterCursor holding every
            // row.
            FilterCursor ret = new FilterCursor(originalCursor, constraint.toString(), 1);
            Log.w("3c.ui.utils", "Created filter cursor " + ret + " from " + originalCursor + " and " + constraint);
            return ret;
        } 
        else 
        {
            // With no original cursor the list is cleared.
            return null;
        }
    }

    @Override
    public void onClick(View v) 
    {
        String search = ((TextView)v.getTag()).getText().toString();
        lib3c_searches_table table = new lib3c_searches_table(context);
        Log.w("3c.ui.utils", "Removing " + search + " from search list for id " + group);
        // Deletes the string from this adapter's group only.
        table.deleteSearchString(group, search);
        // Becomes the new original, so later filters wrap the reloaded rows.
        originalCursor = table.getHistoryCursor(group, "");
        table.close();

        // originalCursor is reassigned first, so the old current cursor no longer matches it and
        // changeCursor closes it; the list now shows all reloaded rows unfiltered.
        changeCursor(originalCursor);
    }
}
