/*
 * ListFragment base that keeps the application context taken in onAttach and reports whether its
 * host activity is finishing.
 */
package lib3c.ui.fragments;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.ListFragment;

/**
 * A fragment with helper functions
 */
public class lib3c_list_fragment extends ListFragment {

    /**
     * The application context saved during onAttach()
     */
    private Context appContext;

    public lib3c_list_fragment() {
        super();
    }

    /**
     * A fragment with no activity, such as one not yet attached or already detached, counts as
     * finishing and returns true.
     */
    public boolean isFinishing() {
        Activity activity = getActivity();
        if (activity != null) {
            return activity.isFinishing();
        }
        return true;
    }

    /**
     * Returns null until onAttach has run.
     */
    public Context getApplicationContext() {
        return appContext;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.appContext = activity.getApplicationContext();
    }

}
