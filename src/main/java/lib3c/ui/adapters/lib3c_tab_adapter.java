package lib3c.ui.adapters;

import android.util.Log;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;

import lib3c.ui.fragments.lib3c_fragment;

/**
 * Pager adapter creating one fragment per lib3c_tab_info, in the child fragment manager of the
 * owning fragment or in the owning activity's manager. The tab list is shared with the owner, which
 * may add tabs at any time.
 */
public class lib3c_tab_adapter extends FragmentStatePagerAdapter
{
    private final FragmentManager manager;
    private final ArrayList<lib3c_tab_info> tabs;

    public lib3c_tab_adapter(Fragment owner, ArrayList<lib3c_tab_info> tabs)
    {
        this(owner.getChildFragmentManager(), tabs);
    }

    public lib3c_tab_adapter(FragmentActivity owner, ArrayList<lib3c_tab_info> tabs)
    {
        this(owner.getSupportFragmentManager(), tabs);
    }

    private lib3c_tab_adapter(FragmentManager manager, ArrayList<lib3c_tab_info> tabs)
    {
        // All pages reach RESUMED; which page shows is passed through setUserVisibleHint.
        super(manager, BEHAVIOR_SET_USER_VISIBLE_HINT);
        this.manager = manager;
        this.tabs = tabs;
    }

    public void addTab(lib3c_tab_info tab)
    {
        // The owner usually adds the tab to the shared list itself.
        if (!tabs.contains(tab))
            tabs.add(tab);
        // Notifies even when the tab was already listed, so a changed class or title reaches the
        // pages through getItemPosition.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Fragment getItem(int position)
    {
        lib3c_tab_info tab = tabs.get(position);
        // Built through the manager's FragmentFactory, so with the default factory the class needs
        // a public no-argument constructor.
        Fragment fragment = manager.getFragmentFactory().instantiate(tab.clazz.getClassLoader(), tab.clazz.getName());
        fragment.setArguments(tab.args);
        // The page goes in under its tab's tag (lib3c_fragment keeps its settings by tag), which
        // this adapter's add does not give.
        try
        {
            // Fragment has no public setter for this, so the private field is set. On failure the
            // page is logged and returned untagged.
            Field field = Fragment.class.getDeclaredField("mTag");
            field.setAccessible(true);
            field.set(fragment, tab.tag);
        }
        catch (Exception e)
        {
            Log.e("3c.ui", "Cannot tag page " + tab.tag, e);
        }
        return fragment;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position)
    {
        // Pages restored from saved state do not go through getItem.
        Object fragment = super.instantiateItem(container, position);
        if (fragment instanceof lib3c_fragment)
            tabs.get(position).fragment = (lib3c_fragment) fragment;
        return fragment;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object)
    {
        // Cleared only if the tab still holds this fragment, since the list may have changed since
        // the page was made.
        if (position < tabs.size() && tabs.get(position).fragment == object)
            tabs.get(position).fragment = null;
        super.destroyItem(container, position, object);
    }

    @Override
    public int getItemPosition(@NonNull Object object)
    {
        // A page whose tab now names another class is rebuilt.
        for (int i = 0; i < tabs.size(); i++)
        {
            lib3c_tab_info tab = tabs.get(i);
            if (tab.fragment == object)
                return tab.clazz == object.getClass() ? i : POSITION_NONE;
        }
        // A page no tab holds is dropped and rebuilt.
        return POSITION_NONE;
    }

    @Override
    public int getCount()
    {
        return tabs.size();
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        return tabs.get(position).title;
    }
}
