package lib3c.shell;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Test shadow: SystemClock.sleep really waits, so the shell's 100 ms polls give a running process
 * the time they give it on a device (Robolectric's clock only moves its fake time forward).
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class lib3c_real_sleep extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Put the interrupt flag back so the calling thread can still see that it was
            // interrupted.
            Thread.currentThread().interrupt();
        }
        // Also move the fake clock on, so uptime read after the wait agrees with the real time
        // spent.
        ShadowPausedSystemClock.sleep(millis);
    }
}
