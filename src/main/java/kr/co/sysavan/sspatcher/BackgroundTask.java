package kr.co.sysavan.sspatcher;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * AsyncTask 처럼 주어진 Executor 에서 백그라운드 작업을 실행하고
 * 결과와 진행 상황을 메인 스레드로 전달하는 작업 클래스.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
    private static final String LOG_TAG = "SSAsyncTask";

    private static final int MESSAGE_POST_RESULT = 1;
    private static final int MESSAGE_PROGRESS = 2;
    private static final int MESSAGE_CANCEL = 3;

    /**
     * Indicates the current status of the task. Each status will be set only
     * once during the lifetime of a task.
     */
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
         * Indicates that {@link BackgroundTask#onPostExecute(Object)} has finished.
         */
        FINISHED,
    }

    /**
     * A single handler for every task, bound to the main looper, so callbacks run on the UI thread
     * no matter which thread created the task.
     */
    private static final InternalHandler sHandler = new InternalHandler();

    /**
     * Volatile so a status change made on the main thread is visible to other threads.
     */
    private volatile Status status = Status.PENDING;

    private final WorkerCallable<Params, Result> worker = new WorkerCallable<Params, Result>() {
        /**
         * Runs doInBackground with the stored parameters.
         */
        @Override
        public Result call() {
            // Lowers the worker thread's priority so it does not compete with the UI thread.
            android.os.Process
                    .setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            return doInBackground(params);
        }
    };

    @SuppressWarnings("unchecked")
    /*
     * Override FutureTask#done() to post the result or the cancellation
     */
    private final FutureTask<Result> future = new FutureTask<Result>(worker) {
        @Override
        protected void done() {
            Object result = null;
            try {
                // done() runs on the worker thread, or on the cancelling thread; get() does not
                // block here because the task has already completed.
                result = get();
            } catch (InterruptedException e) {
                Log.w(LOG_TAG, e);
            } catch (ExecutionException e) {
                // Rethrow underlying error - runtime or error
                throw new RuntimeException(
                        "An error occured while executing doInBackground()",
                        e.getCause());
            } catch (CancellationException e) {
                // If canceled, notify the cancellation on the UI thread
                TaskMessage message = new TaskMessage(
                        BackgroundTask.this, (Object[]) null);
                // Cancellation is delivered instead of the result, so onPostExecute is skipped.
                sHandler.obtainMessage(MESSAGE_CANCEL, message).sendToTarget();
                return;
            } catch (Throwable t) {
                throw new RuntimeException(
                        "An error occured while executing doInBackground()", t);
            }

            // Post the result to the UI thread
            TaskMessage result2 = new TaskMessage<Result>(
                    BackgroundTask.this, (Result) result);
            sHandler.obtainMessage(MESSAGE_POST_RESULT, result2)
                    .sendToTarget();
        }
    };

    private void finish(Result result) {
        // The status becomes FINISHED only after onPostExecute returns, so during that callback
        // getStatus() still reports RUNNING.
        onPostExecute(result);
        status = Status.FINISHED;
    }

    /**
     * @param timeout the maximum time to wait
     * @param unit the time unit of the timeout argument
     * @return the computed result
     * @throws InterruptedException if the current thread was interrupted
     * while waiting
     * @throws ExecutionException if the computation threw an
     * exception
     * @throws TimeoutException if the wait timed out
     */
    public final Result getWithTimeout(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        return future.get(timeout, unit);
    }

    /** Runs on the background thread. */
    protected abstract Result doInBackground(Params... params);

    /**
     * @param params Parameters for background thread
     */
    public final BackgroundTask<Params, Progress, Result> executeOnExecutor(
            Executor executor, Params... params) {

        // Preconditions
        if (status != Status.PENDING) {
            // The status is checked and then set without a lock, so two threads calling at the
            // same moment could both start the task.
            switch (status) {
                case RUNNING:
                    throw new IllegalStateException(
                            "Cannot execute task: the task is already running.");
                case FINISHED:
                    throw new IllegalStateException(
                            "Cannot execute task: the task has already been executed "
                                    + "(a task can be executed only once)");
            }
        }

        status = Status.RUNNING;
        // onPreExecute runs on the caller's thread before the work is submitted.
        onPreExecute();

        // The parameters must be stored before execute(), since the worker may start immediately.
        worker.params = params;
        executor.execute(future);
        return this;
    }

    /**
     * <p>
     * Similar to the other onX() methods, this gets a callback when the task
     * has been cancelled. This means that it is not called on the background
     * thread.
     * </p>
     */
    protected void onCancelled() {
    }

    /**
     * <p>
     * This method is ran once the background thread has finished completing.
     * This will pass in the result that is returned from
     * {@link BackgroundTask#doInBackground(Object...)} as the argument.
     * </p>
     *
     * <p>
     * Note that this method will NOT be called if the ThreadTask has been
     * cancelled!
     * </p>
     *
     * @param result The result returned from
     *               {@link BackgroundTask#doInBackground(Object...)}
     */
    protected void onPostExecute(Result result) {
    }

    /**
     * <p>
     * This method allows you to define the actions you wish to take when the
     * progress is updated.
     * </p>
     *
     * @param values Array of data that was published using the
     *               {@link BackgroundTask#publishProgress(Object...)} protected method
     */
    protected void onProgressUpdate(Progress... values) {
    }

    /**
     * <p>
     * Attempts to cancel the execution of this task. This attempt will fail if
     * the task has already completed, already been cancelled, or could not be
     * cancelled for some other reason. If successful, and this task has not
     * started when cancel is called, this task should never run. If the task
     * has already started, the thread may be interrupted.
     * </p>
     *
     * <p>
     * After invoking this method, {@link BackgroundTask#onCancelled()} will be
     * invoked on the UI thread. Calling this method guarantees that onPostExecute(Object[]) will never
     * be invoked.
     * </p>
     *
     * @param mayInterruptIfRunning If true, the thread the task is running in should
     *                              be interrupted; otherwise, in-progress tasks are allowed to complete.
     * @return If the task has been cancelled, this method will return true,
     * otherwise it returns false.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        // On success, the cancel message is posted from done().
        return future.cancel(mayInterruptIfRunning);
    }

    /**
     * <p>
     * Call this within {@link BackgroundTask#doInBackground(Object...)} to publish
     * the progress.
     * </p>
     *
     * <p>
     * This will invoke the {@link BackgroundTask#onProgressUpdate(Object...)}
     * method on the UI thread.
     * </p>
     *
     * @param values Different types of data you wish to pass
     */
    @SuppressWarnings("unchecked")
    protected final void publishProgress(Progress... values) {
        TaskMessage<Progress> result2 = new TaskMessage<Progress>(this, values);
        sHandler.obtainMessage(MESSAGE_PROGRESS, result2).sendToTarget();
    }

    /**
     * <p>
     * Called immediately before {@link BackgroundTask#doInBackground(Object...)} is
     * called. This can be used for the implementation of loading bars.
     * </p>
     *
     * <p>
     * Note this method is ran on the thread that calls executeOnExecutor!
     * </p>
     */
    protected void onPreExecute() {
    }

    @SuppressWarnings("unused")
    public final Status getStatus() {
        return status;
    }

    @SuppressWarnings("unused")
    public final boolean isCancelled() {
        return future.isCancelled();
    }

    /**
     * <p>
     * Returns the result from the task. Note that this will be the same value
     * as the return argument from {@link BackgroundTask#doInBackground(Object...)},
     * and can be retrieved later by invoking this method.
     * </p>
     *
     * @return Result
     * @throws InterruptedException Raised if the fetching thread is interrupted
     * @throws ExecutionException   Raised when an error occurs during execution
     */
    @SuppressWarnings("unused")
    public final Result getResult() throws InterruptedException,
            ExecutionException {
        return future.get();
    }

    private static class InternalHandler extends Handler {
        public InternalHandler() {
            super(Looper.getMainLooper());
        }

        @SuppressWarnings({"unchecked"})
        @Override
        public void handleMessage(Message msg) {
            TaskMessage result = (TaskMessage) msg.obj;
            switch (msg.what) {
                case MESSAGE_POST_RESULT:
                    // There is only one result
                    result.task.finish(result.data[0]);
                    break;
                case MESSAGE_PROGRESS:
                    result.task.onProgressUpdate(result.data);
                    break;
                case MESSAGE_CANCEL:
                    // No extra data required
                    result.task.onCancelled();
                    break;
            }
        }
    }

    @SuppressWarnings("unused")
    private static class TaskMessage<Data> {
        final BackgroundTask task;
        final Data[] data;

        TaskMessage(BackgroundTask task, Data... data) {
            this.task = task;
            this.data = data;
        }
    }

    /**
     * Callable that holds the parameters passed to the task.
     *
     * @param <Params>
     * @param <Result>
     */
    private static abstract class WorkerCallable<Params, Result> implements
            Callable<Result> {
        Params[] params;
    }

    /**
     *
     * 값을 반환하지 않는 백그라운드 task 정의
     */
    public abstract static class SimpleTask extends BackgroundTask<Void, Void, Void> {
        @Override
        protected final Void doInBackground(Void... params) {
            runBackground();
            return null;
        }

        /**
         * 하위 클래스에서 구현해야(override) 하는 메서드.
         */
        protected abstract void runBackground();
    }//SimpleTask
}
