/*
 * A FIFO queue of completion listeners for one task. Each enqueued listener is called at most
 * once, when drain runs. The draining flag lets only one thread run the loop at a time.
 */
package app.tasks;

import java.util.ArrayDeque;
import java.util.Queue;

final class ListenerQueue<TResult>
{
    private Queue<OnCompleteListener<TResult>> listeners;
    private boolean draining;
    private final Object lock;

    public ListenerQueue()
    {
        this.lock = new Object();
    }

    public final void drain(Task<TResult> task)
    {
        synchronized (this.lock)
        {
            // If nothing was ever enqueued, or another thread is already draining, return.
            // Listeners added meanwhile are picked up by the thread that is already draining.
            if ((this.listeners != null) && (!this.draining)) {
                this.draining = true;
            } else {
                return;
            }
        }
        for (;;)
        {
            OnCompleteListener<TResult> listener;
            synchronized (this.lock)
            {
                // Polling happens under the lock, but the callback runs outside it, so a listener
                // can enqueue more listeners without blocking.
                listener = this.listeners.poll();
                if (listener == null)
                {
                    this.draining = false;
                    return;
                }
            }
            listener.onComplete(task);
        }
    }

    public final void enqueue(OnCompleteListener<TResult> listener)
    {
        synchronized (this.lock)
        {
            // The queue is created on the first enqueue; until then drain does nothing.
            if (this.listeners == null) {
                this.listeners = new ArrayDeque<>();
            }
            this.listeners.add(listener);
            return;
        }
    }
}
