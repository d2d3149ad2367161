/*
 * A completion listener that forwards only successful, non-canceled results to a success listener.
 * The callback is posted to the given executor as a SuccessNotifier, which shares this object's
 * listener field and lock.
 */
package app.tasks;

import java.util.concurrent.Executor;

final class ExecutorListener<TResult> implements OnCompleteListener<TResult>
{
    OnSuccessListener<? super TResult> listener;
    final Object lock;
    private final Executor executor;

    public ExecutorListener(Executor executor, OnSuccessListener<? super TResult> listener)
    {
        this.lock = new Object();
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public final void onComplete(Task<TResult> task)
    {
        if ((!task.isSuccessful()) || (task.isCanceled()))
        {
            return;
        }
        // The null check is made under the lock that SuccessNotifier also uses, so both read the
        // listener field consistently.
        synchronized (this.lock)
        {
            if (this.listener == null) {
                return;
            }
        }

        // The listener may change before the executor runs this, so SuccessNotifier checks it
        // again.
        this.executor.execute(new SuccessNotifier(this, task));
    }
}
