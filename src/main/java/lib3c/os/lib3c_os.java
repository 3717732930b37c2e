package lib3c.os;

import java.io.IOException;

/**
 * Helpers to execute os commands
 */
public class lib3c_os {
    /**
     * Execute a command line
     * @param cmd the command line to execute
     * @return the started process
     * @throws IOException when the execution failed
     */
    public static lib3c_process exec(String cmd) throws IOException {
        // Runtime.exec splits cmd on whitespace without a shell, so quotes and pipes are passed
        // literally.
        return new lib3c_process(Runtime.getRuntime().exec(cmd));
    }
}
