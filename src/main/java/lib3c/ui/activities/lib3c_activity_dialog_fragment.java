/*
 * Hosts a single lib3c_fragment inside a dialog-styled activity, placed in a LinearLayout that
 * carries the content_view id. haveTitle picks the titled or untitled dialog theme, so a subclass
 * must set it before onCreate runs. addFragmentContent creates the fragment and adds it. onResume
 * and onPause then tell that fragment it was shown or hidden.
 */
package lib3c.ui.activities;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;
import androidx.fragment.app.FragmentManager;

import lib3c.ui.R;
import lib3c.ui.fragments.lib3c_fragment;
import lib3c.ui.utils.lib3c_ui_utils;

public class lib3c_activity_dialog_fragment extends lib3c_activity_fragment {
	protected boolean haveTitle = false;
	private Fragment contentFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is chosen before super.onCreate so the window is created with it.
		if (haveTitle)
			setTheme(lib3c_ui_utils.getDialogStyle());
		else
			setTheme(lib3c_ui_utils.getDialogStyleNoTitle());
		super.onCreate(savedInstanceState);
		
		LinearLayout ll = new LinearLayout(this);
		ll.setId(R.id.content_view);
		setContentView(ll);
		
		final ViewGroup.LayoutParams lp = ll.getLayoutParams();
		// The params are checked for null, and when present they are made to fill the parent.
		if (lp != null) {
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		}
	}

	public void addFragmentContent(Class<? extends lib3c_fragment> content, Bundle extras) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentFactory fact = fm.getFragmentFactory();
		// The fragment is created through the manager's FragmentFactory by class name, so a custom
		// factory installed on the manager takes part.
		contentFragment = fact.instantiate(getClassLoader(), content.getName());
		contentFragment.setArguments(extras);
		
		// commitAllowingStateLoss lets this run even after state has been saved, at the cost that
		// the added fragment may not be restored.
		fm.beginTransaction().add(R.id.content_view, contentFragment).commitAllowingStateLoss();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The instanceof test also covers a null fragment, as happens before addFragmentContent is
		// called.
		if (contentFragment instanceof lib3c_fragment) {
			((lib3c_fragment)contentFragment).onShown();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (contentFragment instanceof lib3c_fragment) {
			((lib3c_fragment)contentFragment).onHidden();
		}
	}
}
