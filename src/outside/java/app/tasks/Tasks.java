/*
 * Static factories for tasks. submit runs a Callable on an executor and returns a task that
 * settles when the Callable finishes. forResult returns a task that already holds the given value.
 */
package app.tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public final class Tasks {
    public static <TResult> Task<TResult> submit(Executor executor, Callable<TResult> callable) {
        com.google.android.gms.common.internal.a_2.g(executor, "Executor must not be null");
        com.google.android.gms.common.internal.a_2.g(callable, "Callback must not be null");

        TaskCompletionSource<TResult> taskCompletionSource = new TaskCompletionSource<TResult>();
        // The task is returned at once and may still be pending; CallableRunner settles it with
        // the result or the exception.
        executor.execute(new CallableRunner(taskCompletionSource, callable));
        return taskCompletionSource;
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        TaskCompletionSource<TResult> taskCompletionSource = new TaskCompletionSource<TResult>();
        taskCompletionSource.setResult(result);
        return taskCompletionSource;
    }
}
