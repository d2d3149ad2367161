/*
 * Applies a continuation to a finished task and settles the completion source held by the holder.
 * A canceled task cancels the source. Otherwise the source gets the continuation's return value,
 * or the exception it threw.
 */
package app.tasks;

final class ContinuationRunner implements Runnable
{
    private final ContinuationHolder1 holder;
    private final Task task;

    ContinuationRunner(ContinuationHolder1 holder, Task task)
    {
        this.holder = holder;
        this.task = task;
    }

    @Override
    public final void run()
    {
        // When the task was canceled, the continuation is never invoked.
        if (task.isCanceled())
        {
            holder.completionSource.setCanceled();
            return;
        }
        Object result;
        try
        {
            result = holder.continuation.then(task);
        }
        catch (TaskExecutionException executionException)
        {
            // Report the original exception if the continuation wrapped one
            Throwable cause = executionException.getCause();
            // A cause that is missing or is not an Exception, such as an Error, cannot be passed
            // on, so the wrapper itself is reported.
            if ((cause instanceof Exception))
            {
                holder.completionSource.setException((Exception) cause);
                return;
            }
            holder.completionSource.setException(executionException);
            return;
        }
        catch (Exception exception)
        {
            holder.completionSource.setException(exception);
            return;
        }
        // Reached only when then() returned normally.
        holder.completionSource.setResult(result);
    }
}
