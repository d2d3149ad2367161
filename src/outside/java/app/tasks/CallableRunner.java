/*
 * Runs a Callable on whatever thread executes this Runnable and settles the given completion
 * source with the callable's return value, or with the exception it threw.
 */
package app.tasks;

import java.util.concurrent.Callable;

final class CallableRunner implements Runnable {
    private final TaskCompletionSource completionSource;
    private final Callable callable;

    CallableRunner(TaskCompletionSource completionSource, Callable callable) {
        this.completionSource = completionSource;
        this.callable = callable;
    }

    @Override
    public final void run() {
        try {
            Object result = this.callable.call();
            this.completionSource.setResult(result);
            return;
        } catch (Exception exception) {
            this.completionSource.setException(exception);
        }
    }
}
