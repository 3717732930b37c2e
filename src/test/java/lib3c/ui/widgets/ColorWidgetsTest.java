/*
 * Opens lib3c_dialog_color and drives its colour wheel, gradient strip and alpha strip with
 * synthetic touches. Each result is read from the OK swatch's background and from the seek value
 * bars. Each control works from the colour left by the one before: the wheel sets the hue, the
 * gradient scales that colour's brightness, and the alpha strip keeps the colour and changes only
 * its alpha. The main looper is idled after show, so the views have sizes before touch coordinates
 * are computed from them.
 */
package lib3c.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import lib3c.ui.R;
import lib3c.ui.dialogs.lib3c_dialog_color;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ColorWidgetsTest {
    /**
     * Builds a single-pointer event at (x, y), with the current uptime as both down and event
     * time. It dispatches the event through the view's touch path, then recycles it, since obtain
     * takes events from a shared pool.
     */
    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    /**
     * The new colour is read from the OK button's background, which has to be a ColorDrawable for
     * this cast.
     */
    private static int swatch(lib3c_dialog_color d) {
        return ((ColorDrawable) d.findViewById(R.id.color_ok).getBackground()).getColor();
    }

    private static int bar(lib3c_dialog_color d, int id) {
        return ((lib3c_seek_value_bar) d.findViewById(id)).getValue();
    }

    @Test
    public void wheelGradientAndAlphaChangeTheColourThatOkAndTheCentreReport() {
        AppCompatActivity activity = themed_activity.create();
        final int[] reported = { 0 };

        // A lambda can only write into an effectively final reference, so the chosen colour goes
        // into a one-element array.
        lib3c_dialog_color d = new lib3c_dialog_color(activity, color -> reported[0] = color, 0xff0000ff);
        d.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xff0000ff, swatch(d));
        assertEquals(255, bar(d, R.id.color_blue));

        // the ring at 3 o'clock is red; the bars and the new-colour swatch follow
        lib3c_color_view wheel = d.findViewById(R.id.color_wheel);
        // The touch point sits 7.5% of the width in from the right edge, at mid-height, which
        // lands on the wheel's ring at three o'clock.
        float ring = wheel.getWidth() - wheel.getWidth() * 0.075f;
        touch(wheel, MotionEvent.ACTION_DOWN, ring, wheel.getHeight() / 2f);
        assertEquals(0xffff0000, swatch(d));
        // dragging to 6 o'clock gives hue 270, violet
        touch(wheel, MotionEvent.ACTION_MOVE, wheel.getWidth() / 2f, wheel.getHeight() - wheel.getHeight() * 0.075f);
        touch(wheel, MotionEvent.ACTION_UP, wheel.getWidth() / 2f, wheel.getHeight() - wheel.getHeight() * 0.075f);
        // 0xff8000ff splits into red 0x80 = 128, green 0 and blue 255, which matches the bar
        // values checked next.
        assertEquals(0xff8000ff, swatch(d));
        assertEquals(128, bar(d, R.id.color_red));
        assertEquals(0, bar(d, R.id.color_green));

        // the gradient of that colour: its middle is the colour, the bottom black
        lib3c_color_gradient gradient = d.findViewById(R.id.color_gradient);
        tap(gradient, 1, gradient.getHeight() * 0.75f);
        // Three quarters down lies midway between the colour at the middle and black at the
        // bottom, so each channel is halved: 0x80 becomes 0x40 and 0xff becomes 0x80.
        assertEquals(0xff400080, swatch(d));
        tap(gradient, 1, gradient.getHeight());
        assertEquals(0xff000000, swatch(d));

        // the alpha strip keeps the colour and sets its alpha: the top opaque, the bottom clear
        lib3c_color_alpha alpha = d.findViewById(R.id.color_alpha);
        tap(alpha, 1, alpha.getHeight() / 2f);
        // Halfway down the alpha strip gives 127, which the swatch shows as 0x7f. The RGB stays
        // the black picked at the gradient's bottom.
        assertEquals(127, bar(d, R.id.color_a));
        assertEquals(0x7f000000, swatch(d));

        // OK hands the current colour, alpha included, to the listener and dismisses the dialog.
        d.findViewById(R.id.button_ok).performClick();
        assertEquals(0x7f000000, reported[0]);
        assertFalse(d.isShowing());

        // a tap on the wheel's centre picks its colour at once and closes the dialog
        d = new lib3c_dialog_color(activity, color -> reported[0] = color, 0xff00ff00);
        // The second dialog starts from green, so the colour the centre tap reports is told apart
        // from the first dialog's result.
        d.show();
        shadowOf(Looper.getMainLooper()).idle();
        wheel = d.findViewById(R.id.color_wheel);
        tap(wheel, wheel.getWidth() / 2f, wheel.getHeight() / 2f);
        assertEquals(0xff00ff00, reported[0]);
        assertFalse(d.isShowing());
    }
}
