package lib3c.os;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A backport of AsyncTask to be able to reuse threads <p>
 * Note sure I have everything in here so for Docs
 * please refer to AsyncTask:
 * https://developer.android.com/reference/android/os/AsyncTask.html
 *
 * @param <Params>   Parameters type
 * @param <Progress> Progress unit type
 * @param <Result>   Result type
 */

public abstract class lib3c_task<Params, Progress, Result> {
    /**
     * With a queue of capacity 10, the pool runs up to 5 threads, then queues 10, then grows to
     * 128 threads. Past that, execute throws RejectedExecutionException.
     */
    public static final int CORE_POOL_SIZE = 5;
    private static final int MAXIMUM_POOL_SIZE = 128;
    /**
     * Threads above the 5 core threads exit after 1 second idle.
     */
    private static final int KEEP_ALIVE = 1; // Second

    /**
     * Message codes read by InternalHandler to choose between finish and onProgressUpdate.
     */
    private static final int MESSAGE_POST_RESULT = 0x1;
    private static final int MESSAGE_POST_PROGRESS = 0x2;

    //
    // Status
    //

    public final Status getStatus() {
        return mStatus;
    }

    public enum Status {
        /**
         * Indicates that the task has not been executed yet.
         */
        PENDING,
        /**
         * Indicates that the task is running.
         */
        RUNNING,
        /**
         * Indicates that {@link #onPostExecute} has finished.
         */
        FINISHED,
    }

    //
    // Cancellation
    //

    protected void onCancelled(Result result) {
        onCancelled();
    }

    protected void onCancelled() {
    }

    public final boolean isCancelled() {
        return mFuture.isCancelled();
    }

    /**
     * Cancelling before call() starts makes done() post a null result, so onCancelled(null) runs
     * on the main thread. Once running, the worker's own result goes to onCancelled instead.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        return mFuture.cancel(mayInterruptIfRunning);
    }

    //
    // Threading
    //

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "lib3c_task #" + mCount.getAndIncrement());
        }
    };

    private static final BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<>(10);

    /**
     * Private thread pool that can be used in parallel
     * implemented using the executeParallel() method.
     */
    private static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
            TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);

    private static final ThreadFactory sUIThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "lib3c_ui_task #" + mCount.getAndIncrement());
        }
    };

    private static final BlockingQueue<Runnable> sUIPoolWorkQueue =
            new LinkedBlockingQueue<>(10);

    /**
     * Private thread pool that can be used in parallel
     * implemented using the executeUI() method.
     */
    private static final Executor UI_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS,
            sUIPoolWorkQueue, sUIThreadFactory);

    private static final Executor SERIAL_EXECUTOR = new SerialExecutor();

    /**
     * Bound to the main looper, so finish, onPostExecute, onCancelled and onProgressUpdate always
     * run on the main thread, whatever thread executes the task.
     */
    private static final InternalHandler sHandler = new InternalHandler(Looper.getMainLooper());

    private final WorkerRunnable<Params, Result> mWorker;
    private final FutureTask<Result> mFuture;
    /**
     * Written by the calling thread and by the main thread in finish, hence volatile.
     */
    private volatile Status mStatus = Status.PENDING;
    /**
     * Set as soon as call() begins. It tells done() that the worker owns posting the result, so no
     * second result is posted.
     */
    private final AtomicBoolean mTaskInvoked = new AtomicBoolean();

    public lib3c_task() {
        // 10 is Android's background thread priority.
        this(10);
    }

    /**
     * Task data given at creation, read back in order by getTaskData() then nextTaskData().
     */
    private Object[] mTaskData;
    private int mTaskDataIndex = 0;

    /**
     * Task started from a screen (context), described by a title, an icon and whether its
     * progress is indeterminate and it can be cancelled, with data for doInBackground. This class
     * shows no progress itself (see lib3c.ui.progress.lib3c_task_progress).
     */
    public lib3c_task(Object context, String title, int icon, boolean indeterminate, boolean cancellable, Object... data) {
        this(10);
        mTaskData = data;
    }

    /**
     * First task datum (reading starts again there), null when there is none.
     */
    protected Object getTaskData() {
        mTaskDataIndex = 0;
        return nextTaskData();
    }

    /**
     * Next task datum, null past the last one.
     */
    protected Object nextTaskData() {
        if (mTaskData == null || mTaskDataIndex >= mTaskData.length) return null;
        return mTaskData[mTaskDataIndex++];
    }

    public lib3c_task(final int priority) {
        mWorker = new WorkerRunnable<Params, Result>() {
            public Result call() {
                mTaskInvoked.set(true);

                try {
                    // This is an android.os.Process priority, where lower is more urgent, not a
                    // Thread priority from 1 to 10.
                    android.os.Process.setThreadPriority(priority);
                    Result result = doInBackground(mParams);
                    // Pool threads are reused, so background priority is restored before the next
                    // task.
                    android.os.Process.setThreadPriority(10);
                    return postResult(result);
                } catch (Throwable ex) {
                    // The exception is logged here, a null result is posted, and the future
                    // completes normally with null.
                    lib3c_android.logThrowable(ex);
                    return postResult(null);
                }
            }
        };

        // done() runs on whichever thread completed or cancelled the future, not on the main
        // thread.
        mFuture = new FutureTask<Result>(mWorker) {
            @Override
            protected void done() {
                try {
                    Result result = get();

                    postResultIfNotInvoked(result);
                } catch (@SuppressWarnings("CatchMayIgnoreException") InterruptedException e) {
                    Log.w("3c.lib", e);
                } catch (ExecutionException e) {
                    lib3c_android.logThrowable(e);
                } catch (CancellationException ignored) {
                    // Cancelled before call() started; the null result still reaches onCancelled
                    // via finish.
                    postResultIfNotInvoked(null);
                } catch (Throwable ex) {
                    lib3c_android.logThrowable(ex);
                }
            }
        };
    }

    private void postResultIfNotInvoked(Result result) {
        boolean wasTaskInvoked = mTaskInvoked.get();
        if (!wasTaskInvoked) {
            postResult(result);
        }
    }

    /**
     * Returns result so call() can hand it on as the future's value.
     */
    private Result postResult(Result result) {
        @SuppressWarnings("unchecked")
        Message message = sHandler.obtainMessage(MESSAGE_POST_RESULT, new AsyncTaskResult<>(this, result));
        message.sendToTarget();
        return result;
    }

    /**
     * Starts the lib3c_task and executes it.
     * If too many tasks are currently running, it falls back on
     * serial execution!
     *
     * @param params The parameters of the task.
     * @return This instance of lib3c_task, so that you can wait for it
     * and/or set more parameters.
     */
    @SafeVarargs
    public final lib3c_task<Params, Progress, Result> execute(Params... params) {
        // Unlike AsyncTask.execute, this runs in parallel on the UI pool, not serially.
        return executeUI(params);
    }

    /**
     * Starts the lib3c_task and executes it.
     * If too many tasks are currently running, it falls back on
     * serial execution!
     *
     * @param params The parameters of the task.
     * @return This instance of lib3c_task, so that you can wait for it
     * and/or set more parameters.
     */
    @SafeVarargs
    public final lib3c_task<Params, Progress, Result> executeUI(Params... params) {
        if (sUIPoolWorkQueue.size() >= 20)
            return executeOnExecutor(SERIAL_EXECUTOR, params);

        try {
            return executeOnExecutor(UI_POOL_EXECUTOR, params);
        } catch (Exception ex) {
            // execute rejected the task after the status was already set to RUNNING; resetting it
            // lets the serial retry pass the state check.
            mStatus = Status.PENDING;
            return executeOnExecutor(SERIAL_EXECUTOR, params);
        }
    }

    /**
     * Starts the lib3c_task and executes it.
     * If too many tasks are currently running, it falls back on
     * serial execution!
     *
     * @param params The parameters of the task.
     * @return This instance of lib3c_task, so that you can wait for it
     * and/or set more parameters.
     */
    @SafeVarargs
    public final lib3c_task<Params, Progress, Result> executeParallel(Params... params) {
        if (sPoolWorkQueue.size() >= 20)
            return executeOnExecutor(SERIAL_EXECUTOR, params);

        try {
            return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
        } catch (Exception ex) {
            // Same reset as in executeUI, so the serial retry is not refused as already running.
            mStatus = Status.PENDING;
            return executeOnExecutor(SERIAL_EXECUTOR, params);
        }
    }

    @SafeVarargs
    private final lib3c_task<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params) {
        // A task runs once. From RUNNING or FINISHED this throws; only PENDING goes on.
        if (mStatus != Status.PENDING) {
            switch (mStatus) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task:" + " the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task:" + " the task has already been executed "
                            + "(a task can be executed only once)");
                default:
                    break;
            }
        }

        // Set before onPreExecute, so an execute call made from inside onPreExecute throws.
        mStatus = Status.RUNNING;

        // Runs synchronously on the calling thread, before the work is queued.
        onPreExecute();

        // Must be set before the future is handed to the executor, because the worker reads
        // mParams on a pool thread.
        mWorker.mParams = params;
        exec.execute(mFuture);

        return this;
    }

    /**
     * Override this when necessary
     */
    protected void onPreExecute() {
    }

    /**
     * Override this when necessary
     *
     * @param progress in the form of done, as in "how far did the task get"
     */
    protected void onProgressUpdate(Progress... progress) {
    }

    public void publishProgress(Progress... values) {
        // Progress is dropped once cancelled, and is delivered later on the main thread.
        if (!isCancelled()) {
            // values goes in as the varargs array itself, so onProgressUpdate receives that same
            // array.
            Message message = sHandler.obtainMessage(MESSAGE_POST_PROGRESS, new AsyncTaskResult<>(this, values));
            message.sendToTarget();
        }
    }

    /**
     * Runs on the main thread. A throwing callback is logged, and the status still becomes
     * FINISHED.
     */
    private void finish(Result result) {
        try {
            if (isCancelled()) {
                onCancelled(result);
            } else {
                onPostExecute(result);
            }
        } catch (Throwable ex) {
            lib3c_android.logThrowable(ex);
        }
        mStatus = Status.FINISHED;
    }

    /**
     * Override this when necessary
     *
     * @param result returned from doInBackground(...)
     */
    protected abstract void onPostExecute(Result result);

    /**
     * Override this when necessary
     *
     * @param params The parameters that were submitted to this task
     * @return result to be returned on completion
     */
    protected abstract Result doInBackground(Params... params);

    /**
     * Runs queued runnables one at a time, in FIFO order, on THREAD_POOL_EXECUTOR. Each wrapper
     * schedules the next in its finally block.
     */
    private static class SerialExecutor implements Executor {
        final ArrayList<Runnable> mTasks = new ArrayList<>();
        Runnable mActive;

        public synchronized void execute(final Runnable r) {
            mTasks.add(() -> {
                try {
                    r.run();
                } catch (Throwable ex) {
                    Log.e("3c.lib", "Failed to execute background task", ex);
                    lib3c_android.logThrowable(ex);
                } finally {
                    scheduleNext();
                }
            });
            // The chain is only started when idle; otherwise the running wrapper's finally picks
            // up the new entry.
            if (mActive == null) {
                scheduleNext();
            }
        }

        synchronized void scheduleNext() {
            if (!mTasks.isEmpty()) {
                mActive = mTasks.remove(0);
                try {
                    THREAD_POOL_EXECUTOR.execute(mActive);
                } catch (RejectedExecutionException ex) {
                    lib3c_android.logThrowable(ex);
                    // The pool is saturated, so this entry runs on its own thread and still
                    // schedules the next one when it ends.
                    sThreadFactory.newThread(mActive).start();
                }
            } else {
                mActive = null;
            }
        }
    }

    private static abstract class WorkerRunnable<Params, Result> implements Callable<Result> {
        Params[] mParams;
    }

    /**
     * Holds the task plus either its single result, as a one-element array, or the progress
     * values.
     */
    private static class AsyncTaskResult<Data> {
        final lib3c_task mTask;
        final Data[] mData;

        @SafeVarargs
        AsyncTaskResult(lib3c_task task, Data... data) {
            mTask = task;
            mData = data;
        }
    }

    private static class InternalHandler extends Handler {
        InternalHandler(Looper callbackLooper) {
            super(callbackLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Callback errors are logged so they never escape into the main looper.
            try {
                @SuppressWarnings("unchecked")
                AsyncTaskResult<?> result = (AsyncTaskResult) msg.obj;

                switch (msg.what) {
                    case MESSAGE_POST_RESULT:
                        // There is only one result
                        //noinspection unchecked
                        result.mTask.finish(result.mData[0]);
                        break;
                    case MESSAGE_POST_PROGRESS:
                        //noinspection unchecked
                        result.mTask.onProgressUpdate(result.mData);
                        break;
                }
            } catch (Throwable ex) {
                lib3c_android.logThrowable(ex);
            }
        }
    }
}
