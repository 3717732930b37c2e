package lib3c.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import lib3c.lib3c_2;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = lib3c.shell.lib3c_real_sleep.class)
public class lib3c_shell_runnerTest {
    // a host where su works (tests running as root) must not leave root on for later tests
    @After
    public void noRoot() {
        lib3c_2.root_available = false;
    }

    @Test
    public void outputAndStatus() {
        lib3c_shell_runner runner = new lib3c_shell_runner("echo one; echo 'two words'", false).run();
        assertEquals(Arrays.asList("one", "two words"), runner.getOutput());
        assertEquals(0, runner.lastStatus());

        // a failing command gives its status and its error text
        runner = new lib3c_shell_runner("ls /no_such_dir_here 2>&1", false).run();
        // Only checked above zero, because the exact exit code of a failed ls is not pinned.
        assertTrue(runner.lastStatus() > 0);
        // 2>&1 folds the error stream into the lines read, so the error text can be found there.
        assertTrue(String.join("\n", runner.getOutput()).contains("No such file"));

        // waiting with no time-out still reads the status
        assertEquals(1, new lib3c_shell_runner("false", false).run(lib3c_shell_runner.NO_TIMEOUT).lastStatus());

        // a command running past its time-out is reported as failed
        runner = new lib3c_shell_runner("sleep 2", false).run(300);
        // A 300 ms limit against a 2 s sleep: the run gives up and the failure line appears in the
        // output.
        assertTrue(runner.getOutput().contains("Failed to run command"));
        // A new runner after a timed-out one still starts and reports its status.
        assertEquals(0, new lib3c_shell_runner("true", false).run().lastStatus());

        // scripts run for the library (as the support mail runs logcat), in their own shell
        assertEquals(Arrays.asList("a", "b"), lib3c_2.runScript(false, "echo a\necho b", 2000));
    }
}
