/*
 * Shows a horizontally scrolling row of text tabs, one per titled page of a lib3c_view_pager, with
 * a colored bar marking the current page. setViewPager installs the strip as the pager's page
 * listener and builds the tabs. notifyDataSetChanged, which needs the pager set, rebuilds them and
 * starts a two-pass global-layout resize: tabs first shrink to wrap_content, then scale up to fill
 * the strip or scroll into view. Pager scroll callbacks update currentPosition and
 * currentPositionOffset, recolor the selected tab, interpolate the bar between neighboring tabs
 * and forward to the outside listener. Tab clicks select a page, and long clicks go to the stored
 * listener.
 */
package lib3c.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import lib3c.settings.lib3c_settings;
import lib3c.ui.R;
import lib3c.ui.utils.lib3c_colors;

/**
 * Tab strip for a lib3c_view_pager, with tab sizes based on text size
 * and stretched to fill the available width.
 */
@SuppressWarnings("unused")
public class lib3c_pager_tab_strip extends HorizontalScrollView implements ViewTreeObserver.OnGlobalLayoutListener, ViewPager.OnPageChangeListener, View.OnLongClickListener, View.OnClickListener {
    /**
     * The strip's only child, holding one tab per titled page in page order.
     */
    private final LinearLayout tabsContainer;
    private lib3c_view_pager pager;
    /**
     * The adapter's page count, which can exceed the number of tabs when some titles are null.
     */
    private int tab_count;

    private int currentPosition = 0;

    /**
     * Fraction from 0 to 1 of the way from currentPosition toward the next page, as reported by
     * onPageScrolled.
     */
    private float currentPositionOffset = 0f;

    private final Paint rectPaint;
    private final LinearLayout.LayoutParams lp;

    private int divider_color;
    /**
     * Given in dp and converted to px in the constructor. It serves as the vertical tab padding
     * and as the bar thickness.
     */
    private int tab_height = 3;
    /**
     * Horizontal tab padding in dp, converted to px in the constructor.
     */
    private int tab_width = 5;

    public ViewPager.OnPageChangeListener pageChangeListener;
    public View.OnLongClickListener longClickListener;
    /**
     * Selects which pass onGlobalLayout runs next: true resets widths, false scales them.
     */
    private boolean resetLayout;

    private float font_size = 12.0f;
    private boolean bottomStrip = false;

    public lib3c_pager_tab_strip(Context context) {
        this(context, null);
    }

    public lib3c_pager_tab_strip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stretches the container to at least the strip width, so a few narrow tabs still span it.
        setFillViewport(true);

        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        setHorizontalScrollBarEnabled(false);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // At density 2 this gives 6 px and 10 px.
        tab_height = (int) (tab_height * dm.density);
        tab_width = (int) (tab_width * dm.density);

        // In the layout editor settings are not read, so divider_color stays 0.
        if (!isInEditMode()) {
            divider_color = lib3c_settings.getUsageColor();
            font_size = lib3c_settings.getTabFontSize(context);
        }

        rectPaint = new Paint();
        rectPaint.setAntiAlias(true);
        rectPaint.setStyle(Paint.Style.FILL);
        rectPaint.setColor(divider_color);

        int margins = context.getResources().getDimensionPixelSize(R.dimen.screen_margin);
        // Weight 1 lets the tabs split the leftover width.
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        lp.setMargins(margins, margins, margins, margins);
    }

    public void setViewPager(lib3c_view_pager pager) {
        this.pager = pager;
        // The strip takes the pager's page listener slot. Other code receives page events through
        // setOnPageChangeListener on the strip.
        pager.setOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    public int indexOfChild(View child) {
        return tabsContainer.indexOfChild(child);
    }

    public void setBottomStrip(boolean bottomStrip) {
        if (this.bottomStrip != bottomStrip) {
            this.bottomStrip = bottomStrip;
            invalidate();
        }

    }

    /**
     * Stores the listener instead of attaching it to the strip, so it receives the tabs' long
     * clicks through onLongClick.
     */
    @Override
    public void setOnLongClickListener(OnLongClickListener listener) {
        longClickListener = listener;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    /**
     * Pages with a null title get no tab.
     */
    public void notifyDataSetChanged() {
        tabsContainer.removeAllViews();

        PagerAdapter adapter = pager.getAdapter();
        if (adapter != null) {
            tab_count = adapter.getCount();

            for (int pos = 0; pos < tab_count; pos++) {
                CharSequence cs = adapter.getPageTitle(pos);
                if (cs != null) {
                    addTab(pos, cs.toString());
                }
            }
        }

        // Resize tabs to fit in the screen width
        adjustTabWidgets();
    }

    private void addTab(final int position, String title) {
        lib3c_focusable_text_view tab = new lib3c_focusable_text_view(getContext());
        boolean light = lib3c_settings.getLightTheme();
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine();
        tab.setTextSizeInternal(font_size);
        tab.setText(title);
        tab.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        tab.setFocusable(true);
        tab.setOnClickListener(this);
        tab.setOnLongClickListener(this);
        tab.setPadding(tab_width, tab_height, tab_width, tab_height);
        tabsContainer.addView(tab, lp);

        // Tabs are appended in order after removeAllViews, so this equals position while every
        // title is non-null.
        int child = tabsContainer.indexOfChild(tab);
        // Sets the starting colors, with primary text for the current page and secondary text for
        // the rest.
        if (child == currentPosition)
            tab.setTextColor(lib3c_colors.getColor(getContext(), light ? R.color.abc_primary_text_material_light : R.color.abc_primary_text_material_dark));
        else
            tab.setTextColor(lib3c_colors.getColor(getContext(), light ? R.color.abc_secondary_text_material_light : R.color.abc_secondary_text_material_dark));
    }

    /**
     * Returns the bar span as x = left and y = right. For example, offset 0.25 between tabs
     * spanning 0–100 and 100–220 gives x 25 and y 130.
     */
    private PointF getIndicatorPosition() {
        if (tabsContainer == null) return new PointF(0,0);
        View currentTab = tabsContainer.getChildAt(currentPosition);
        float x = currentTab.getLeft();
        float y = currentTab.getRight();
        if (currentPositionOffset > 0.f && currentPosition < tab_count - 1) {
            View nextTab = tabsContainer.getChildAt(currentPosition + 1);
            x = currentPositionOffset * nextTab.getLeft() + (1.f - currentPositionOffset) * x;
            y = currentPositionOffset * nextTab.getRight() + (1.f - currentPositionOffset) * y;
        }
        return new PointF(x, y);
    }

    /**
     * Scrolls by the least needed to bring the bar span into view.
     */
    private void scrollToChild() {
        if (tab_count == 0) {
            return;
        }
        PointF p = getIndicatorPosition();
        float x = p.x;
        float y = p.y;
        // The comparisons are strict, so a span touching a viewport edge still scrolls.
        if ((x > getScrollX() && y < getScrollX() + getWidth())) {
            // The indicator is shown.
            return;
        }
        if (x < getScrollX()) {
            scrollTo((int) x, 0);
        } else if (y > getScrollX() + getWidth()) {
            // Aligns the span's right edge with the viewport edge. With width 300 at scrollX 0, a
            // span ending at 360 scrolls to 60.
            scrollTo((int) (y - getWidth()), 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isInEditMode() && (tab_count != 0)) {
            int height = getHeight();
            PointF p = getIndicatorPosition();
            float x = p.x;
            float y = p.y;
            if (bottomStrip) {
                // When bottomStrip is true the bar is drawn along the top edge; otherwise it is
                // drawn along the bottom.
                canvas.drawRect(x, 0, y, tab_height, rectPaint);
            } else {
                canvas.drawRect(x, height - tab_height, y, height, rectPaint);
            }
        }
    }

    /**
     * Only arms the first pass, and the resize runs on the next global layout.
     */
    public void adjustTabWidgets() {
        resetLayout = true;
        tabsContainer.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout()
    {
        // Ignore if we don't have a pager
        if (pager == null)
            return;

        Log.v("3c.ui", "Adjusting tab widgets (trigger)");

        // Call only once
        getViewTreeObserver().removeOnGlobalLayoutListener(this);

        // If we want to recompute with width at least this of the screen:
        // (1) make the tabs wrap_content
        // (2) re-perform layout
        if (resetLayout) {
            int childCount = tabsContainer.getChildCount();
            for (int pos = 0; pos < childCount; pos++) {
                View tab = tabsContainer.getChildAt(pos);
                // Hidden or not-yet-sized tabs are left alone.
                if (tab.isShown() && (tab.getWidth() > 0)) {
                    ViewGroup.LayoutParams lp = tab.getLayoutParams();
                    lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    tab.setLayoutParams(lp);
                }
            }
            tabsContainer.requestLayout();

            resetLayout = false;

            // So now when the new layout is done, we come here again
            tabsContainer.getViewTreeObserver().addOnGlobalLayoutListener(this);
            return;
        }

        // Second pass: if the natural widths leave room, every tab grows by the same ratio.
        int screen_width = getWidth();
        int width = tabsContainer.getWidth();
        if (screen_width > width) {
            // Check if we can scale up from WRAP_CONTENT to some MATCH_PARENT
            float scale = (float) screen_width / (float) width;
            int childCount = tabsContainer.getChildCount();
            for (int pos = 0; pos < childCount; pos++) {
                View tab = tabsContainer.getChildAt(pos);
                if (tab.isShown() && (tab.getWidth() > 0)) {
                    ViewGroup.LayoutParams lp = tab.getLayoutParams();
                    // For example, a 1080 px strip over a 900 px container gives a scale of 1.2,
                    // and a 300 px tab becomes 361 px. The +1 offsets truncation by the int cast.
                    lp.width = (int) (tab.getWidth() * scale + 1);
                    tab.setLayoutParams(lp);
                }
            }
            tabsContainer.requestLayout();
        } else {
            // Just scroll to the current tab
            View currentTab = tabsContainer.getChildAt(pager.getCurrentItem());
            int scroll_x = 0;
            if (currentTab == null) {
                scroll_x = 0;
            } else {
                // Aligns the current tab's right edge with the strip's right edge, scrolling only
                // when that edge is off-screen.
                scroll_x = currentTab.getRight() - getWidth();
            }

            if (scroll_x > 0) {
                scrollBy(scroll_x, 0);
            }
        }

        // Resyncs with the pager after either branch so the bar rests on the current page.
        currentPosition = pager.getCurrentItem();
        currentPositionOffset = 0;
        scrollToChild();
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // If tab changed due to scroll, fix colors
        if ((currentPosition != position) && (tabsContainer != null)) {
            boolean light = lib3c_settings.getLightTheme();
            ((TextView)tabsContainer.getChildAt(currentPosition)).setTextColor(lib3c_colors.getColor(getContext(), light ? R.color.abc_secondary_text_material_light : R.color.abc_secondary_text_material_dark));
            ((TextView)tabsContainer.getChildAt(position)).setTextColor(lib3c_colors.getColor(getContext(), light ? R.color.abc_primary_text_material_light : R.color.abc_primary_text_material_dark));
        }
        // Stored only after recoloring, since the old value chooses which tab to dim.
        currentPosition = position;
        currentPositionOffset = positionOffset;

        scrollToChild();
        invalidate();

        if (pageChangeListener != null) {
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // State is not updated here. onPageScrolled and the idle state move the bar and colors.
        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Once scrolling stops, the state snaps to the pager's final item with zero offset, so the
        // bar rests on a single tab.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            int position = pager.getCurrentItem();
            // If tab changed due to scroll end, fix colors
            if (currentPosition != position) {
                boolean light = lib3c_settings.getLightTheme();
                ((TextView) tabsContainer.getChildAt(currentPosition)).setTextColor(lib3c_colors.getColor(getContext(), light ? R.color.abc_secondary_text_material_light : R.color.abc_secondary_text_material_dark));
                ((TextView) tabsContainer.getChildAt(position)).setTextColor(lib3c_colors.getColor(getContext(), light ? R.color.abc_primary_text_material_light : R.color.abc_primary_text_material_dark));
            }
            currentPosition = position;
            currentPositionOffset = 0;
            scrollToChild();
        }

        if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public boolean onLongClick(View v)
    {
        if (longClickListener != null) {
            Log.v("3c.ui", "Received long-click on " + v + " - calling receiver " + longClickListener);
            // Returns the listener's result. With no listener it returns false, so the long click
            // is not consumed.
            return longClickListener.onLongClick(v);
        } else {
            Log.v("3c.ui", "Received long-click on " + v + " - NOT calling receiver");
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        // The tab's index is used as the page number, which matches while every page has a title.
        pager.setCurrentItem(tabsContainer.indexOfChild(v));
    }
}
