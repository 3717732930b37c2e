package lib3c.ui.adapters;

import android.os.Bundle;

import lib3c.ui.fragments.lib3c_fragment;

/**
 * One tab of a lib3c_tab_adapter: the fragment class and arguments to create its page, the title
 * shown in the tab strip and, once created, the page's fragment.
 */
public class lib3c_tab_info
{
    public String tag;
    public String title;
    public Class<?> clazz;
    public Bundle args;
    /**
     * Stays null from the constructor until the page's fragment has been created.
     */
    public lib3c_fragment fragment;

    public lib3c_tab_info(String tag, String title, Class<?> clazz, Bundle args)
    {
        this.tag = tag;
        this.title = title;
        this.clazz = clazz;
        this.args = args;
    }
}
