/*
 * A Runnable posted by ExecutorListener. Holding the owner's lock, it passes the task's result to
 * the owner's success listener if one is still set.
 */
package app.tasks;

final class SuccessNotifier implements Runnable
{
    private final ExecutorListener owner;
    private final Task task;

    SuccessNotifier(ExecutorListener owner, Task task)
    {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run()
    {
        synchronized (this.owner.lock)
        {
            if (this.owner.listener != null) {
                this.owner.listener.onSuccess(this.task.getResult());
            }
            return;
        }
    }
}
