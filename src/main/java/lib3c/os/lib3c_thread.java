package lib3c.os;

/**
 * This class handles a thread where the run method is overridden with the thread's body.
 * Only the runThread method must be overridden in descendants.
 * It eliminates the need to deal separately with the case when the declared method throws an exception.
 * That is, the exception is caught and passed to lib3c_android.logThrowable.
 * The constructors start the thread; when no user data is given it is set to null.
 */

public abstract class lib3c_thread extends Thread
{

    /**
     * Assigned before start(), so runThread always sees it.
     */
    protected Object user_data;  // user data passed at construction

    /**
     * Constructor with priority and start
     * @param priority thread priority value for {@link Thread thread}
     */

    public lib3c_thread(int priority)
    {
        this(priority, null);
    }

    /**
     * Primary constructor, with start
     */

    public lib3c_thread()
    {
        this(MIN_PRIORITY, null);
    }

    /**
     * Primary constructor, with initialization of the {@link #user_data} and start
     */

    public lib3c_thread(Object user_data_)
    {
        this(MIN_PRIORITY, user_data_);
    }

    private lib3c_thread(int priority, Object user_data_)
    {
        user_data = user_data_;
        // Thread priority from 1 to 10; the no-priority constructors use MIN_PRIORITY.
        // Out-of-range values throw IllegalArgumentException before the thread starts.
        setPriority(priority);
        // Every constructor ends here, so a new instance is already running, and calling start()
        // again throws IllegalThreadStateException.
        start();
    }

    /**
     * Wrapper for the <code>runThread()</code> method.
     * Handles exceptions thrown and logs information.
     * <p>
     * MUST NOT BE CALLED MANUALLY! Instead, thread start methods must be used.
     */
    @Override
    public void run()
    {
        // A throwing runThread is logged under the internal crash report header. It never reaches
        // the default uncaught handler, and the thread ends normally.
        try
        {
            runThread();
        }
        catch (Throwable ex)
        {
            lib3c_android.logThrowable(ex);
        }
    }

    /**
     * A method to be overridden with the thread's body.
     * Its start initiates the <code>run()</code> method.
     */

    public abstract void runThread();
}
