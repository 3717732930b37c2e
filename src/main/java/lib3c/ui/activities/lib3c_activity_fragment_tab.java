package lib3c.ui.activities;

import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import lib3c.ui.adapters.lib3c_tab_adapter;
import lib3c.ui.adapters.lib3c_tab_info;
import lib3c.ui.fragments.ilib3c_update_fragment;
import lib3c.ui.fragments.lib3c_fragment;
import lib3c.ui.widgets.lib3c_pager_tab_strip;
import lib3c.ui.widgets.lib3c_view_pager;

/**
 * Activity showing lib3c_fragment tabs in a lib3c_view_pager with a lib3c_pager_tab_strip. The
 * page shown gets onShown, the page left gets onHidden; fragments can retitle their tab and ask
 * for a tab to be updated.
 */
public class lib3c_activity_fragment_tab extends lib3c_activity_fragment implements ViewPager.OnPageChangeListener
{
	protected lib3c_view_pager viewPager = null;
	private lib3c_pager_tab_strip viewStrip = null;
	protected final ArrayList<lib3c_tab_info> tabInfos = new ArrayList<>();
	/**
	 * Index of the page last reported shown, so the next selection can send it onHidden.
	 */
	private int current;

	/**
	 * Set up the view pager and its tab strip, after setContentView.
	 *
	 * @param pager_id the view pager id in the content view
	 * @param strip_id the view strip id in the content view
	 */
	protected void initializeViewPager(int pager_id, int strip_id)
	{
		// pager_id must resolve in the content view. The strip is optional.
		viewPager = findViewById(pager_id);
		// The adapter shares tabInfos, so tabs added before or after this call both appear.
		viewPager.setAdapter(new lib3c_tab_adapter(this, tabInfos));
		// Starts at the pager's own page, so the first onPageSelected hides the right fragment.
		current = viewPager.getCurrentItem();
		viewStrip = findViewById(strip_id);
		if (viewStrip != null)
		{
			// The strip takes the pager's listener and hands the page events on to this activity.
			viewStrip.setViewPager(viewPager);
			viewStrip.setOnPageChangeListener(this);
			// Hidden for zero or one tab. addTab shows it from the second tab on.
			viewStrip.setVisibility(tabInfos.size() <= 1 ? View.GONE : View.VISIBLE);
		}
		else
			viewPager.setOnPageChangeListener(this);
	}

	/**
	 * Add a tab, or update the tab that has the same tag.
	 */
	protected void addTab(String tag, String title, Class<?> cls, Bundle args)
	{
		// A tag already present updates that entry in place and keeps its position.
		lib3c_tab_info tab = getTab(tag);
		if (tab != null)
		{
			tab.title = title;
			tab.clazz = cls;
			tab.args = args;
		}
		else
		{
			tab = new lib3c_tab_info(tag, title, cls, args);
			tabInfos.add(tab);
		}
		if (viewPager != null)
			((lib3c_tab_adapter) viewPager.getAdapter()).addTab(tab);
		// Only ever shows the strip; it is hidden only in initializeViewPager.
		if (viewStrip != null && tabInfos.size() > 1)
			viewStrip.setVisibility(View.VISIBLE);
	}

	private lib3c_tab_info getTab(String tag)
	{
		for (lib3c_tab_info tab : tabInfos)
		{
			// Null tags never match, so untagged tabs are always added as new entries.
			if (tab.tag != null && tab.tag.equals(tag))
				return tab;
		}
		return null;
	}

	/**
	 * Show a new title in the fragment's tab
	 */
	public void setFragmentTitle(lib3c_fragment fragment, String title)
	{
		for (lib3c_tab_info tab : tabInfos)
		{
			// Matched by identity, so a fragment no tab currently holds is ignored.
			if (tab.fragment == fragment)
			{
				tab.title = title;
				if (viewPager != null && viewPager.getAdapter() != null)
					viewPager.getAdapter().notifyDataSetChanged();
				return;
			}
		}
	}

	/**
	 * Have the tab with this tag rebuild its view, when its fragment has one
	 */
	public void needUpdate(String tag)
	{
		lib3c_tab_info tab = getTab(tag);
		// Nothing is updated before the fragment has a view.
		if (tab != null && tab.fragment instanceof ilib3c_update_fragment && tab.fragment.getView() != null)
			((ilib3c_update_fragment) tab.fragment).updateView();
	}

	@Override
	public void onPageSelected(int position)
	{
		// The fragment is null while its page is not instantiated, so no callback is sent for it.
		if (current < tabInfos.size() && tabInfos.get(current).fragment != null)
			tabInfos.get(current).fragment.onHidden();
		current = position;
		if (position < tabInfos.size() && tabInfos.get(position).fragment != null)
			tabInfos.get(position).fragment.onShown();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
	}
}
