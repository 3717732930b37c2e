package lib3c.shell;

/**
 * a class to be extended instead of runnable callback when using remount write commands
 */
@SuppressWarnings({"JavaDoc", "unused"})
public abstract class lib3c_shell_runner_call
{
    public void call()
    {
    }
}
