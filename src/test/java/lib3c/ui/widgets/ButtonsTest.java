/*
 * Checks two widgets built in an AppCompat activity. lib3c_switch_button steps between on and off,
 * and after enableTriState also through a third state labelled init.d that wraps back to 0;
 * disabling it disables its header and track. lib3c_easy_button shows its settings cog only when
 * an action attribute is set, and a tap on the cog starts the activity with that action as the
 * fragment extra.
 */
package lib3c.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import lib3c.ui.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ButtonsTest {
    /**
     * Built fresh before each test.
     */
    private AppCompatActivity activity;

    @Before
    public void setUp() {
        activity = themed_activity.create();
    }

    @Test
    public void switchButtonStepsThroughItsStates() {
        lib3c_switch_button sw = new lib3c_switch_button(activity);
        sw.setText("Wi-Fi");
        assertEquals("Wi-Fi", sw.getText());
        final ArrayList<Boolean> changes = new ArrayList<>();
        // The listener records each new state, so the number of callbacks can be counted.
        sw.setOnCheckedChangeListener((b, on) -> changes.add(on));
        // a tap on the track toggles off/on
        sw.findViewById(R.id.track).performClick();
        assertTrue(sw.isChecked());
        sw.findViewById(R.id.track).performClick();
        assertFalse(sw.isChecked());
        // Each of the two taps fired exactly one callback.
        assertEquals(2, changes.size());

        // a third state labelled init.d; taps go 0, 1, 2 and back to 0
        sw.enableTriState(true);
        assertTrue(sw.isTriStateEnabled());
        ArrayList<String> labels = new ArrayList<>();
        android.view.ViewGroup ll = sw.findViewById(R.id.ll);
        for (int i = 0; i < ll.getChildCount(); i++)
            labels.add(((TextView) ll.getChildAt(i)).getText().toString());
        // The third child of ll carries the init.d label.
        assertEquals(activity.getString(R.string.text_initd), labels.get(2));
        sw.toggle();
        sw.toggle();
        // Starting from off, two toggles go 0, 1, 2.
        assertEquals(2, sw.getChecked());
        // on/off from state 2 only turns off
        sw.setChecked(true);
        // setChecked(true) leaves the third state as it is.
        assertEquals(2, sw.getChecked());
        sw.toggle();
        // Toggling from 2 wraps around to 0.
        assertEquals(0, sw.getChecked());

        sw.setEnabled(false);
        // Disabling the switch also disables its header and its track.
        assertFalse(sw.findViewById(R.id.switch_header).isEnabled());
        assertFalse(sw.findViewById(R.id.track).isEnabled());
    }

    @Test
    public void easyButtonSettingsCogOpensItsFragment() {
        lib3c_easy_button plain = new lib3c_easy_button(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.title, "@string/text_new").build());
        // Without an action attribute the cog stays hidden.
        assertEquals(View.GONE, plain.findViewById(R.id.settings).getVisibility());

        String action = ButtonsTest.class.getName() + "$fragment";
        lib3c_easy_button easy = new lib3c_easy_button(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.title, "@string/text_new").addAttribute(android.R.attr.text, "@string/text_select_info")
                .addAttribute(android.R.attr.action, action).build());
        // The title attribute becomes the content description.
        assertEquals(activity.getString(R.string.text_new), easy.getContentDescription().toString());
        View cog = easy.findViewById(R.id.settings);
        assertEquals(View.VISIBLE, cog.getVisibility());
        cog.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The started component is ButtonsTest's class name, and the full action string becomes
        // the fragment extra.
        assertEquals(ButtonsTest.class.getName(), started.getComponent().getClassName());
        assertEquals(action, started.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
    }
}
