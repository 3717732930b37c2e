package lib3c.ui.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Common helper class for Android Fragments. By default, supports coordinations with tabbed views
 */
public abstract class lib3c_easy_fragment extends lib3c_fragment {

    /**
     * Get sub-class view resource ID to put in the root of the fragment view
     * 
     * @return real view resource ID
     */
    protected abstract int getViewId();

    /**
     * Prepare views, called each time the fragment view has been (re-)inflated
     */
    protected abstract void prepareView();

    /**
     * Default Fragment Constructor
     */
    public lib3c_easy_fragment() {
        // Subclasses must keep a public no-argument constructor so the framework can re-create the
        // fragment.
        super();
    }

    /*
     * (non-Javadoc)
     * 
     * @see lib3c.ui.fragments.lib3c_fragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Setup standard view
        setView(inflater, container, getViewId());

        // Set element content
        prepareView();
        
        // Returns the view inflated by setView(), which was created detached from the container
        // and is attached by the framework.
        return vg;
    }

    /*
     * (non-Javadoc)
     * 
     * @see androidx.fragment.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /*
     * (non-Javadoc)
     * 
     * @see androidx.fragment.app.Fragment#onConfigurationChanged(android.content.res.Configuration
     * )
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The view is re-inflated into the existing root on a configuration change, so
        // prepareView() must run again to bind the new widgets, and need_update is set for the
        // next refresh pass.
        super.onConfigurationChanged(newConfig);

        // Set new view
        updateView(getViewId());

        // Set element content
        prepareView();
    }
}
