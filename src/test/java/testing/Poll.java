package testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.arch.core.executor.TaskExecutor;

import java.time.Duration;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Waits for work that the app does on its own threads, running what they post to the main looper.
 */
public final class Poll {
    private static final LiveDataPosts POSTS = new LiveDataPosts();

    static {
        ArchTaskExecutor.getInstance().setDelegate(POSTS);
    }

    private Poll() {
    }

    public static void waitFor(BooleanSupplier condition) {
        waitFor("condition", condition);
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            POSTS.runDropped();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric empties the main looper when a test ends. A LiveData whose posted value was
     * dropped there never posts again, and the app's permitted-URI list lives as long as the JVM.
     * Posts that never ran are run here, each at most once.
     */
    private static final class LiveDataPosts extends TaskExecutor {
        private final ExecutorService io = Executors.newFixedThreadPool(4, r -> {
            Thread thread = new Thread(r, "arch_disk_io");
            thread.setDaemon(true);
            return thread;
        });
        private final Handler main = new Handler(Looper.getMainLooper());
        private final Set<Runnable> pending = ConcurrentHashMap.newKeySet();

        @Override
        public void executeOnDiskIO(Runnable runnable) {
            io.execute(runnable);
        }

        @Override
        public boolean isMainThread() {
            return Looper.getMainLooper().getThread() == Thread.currentThread();
        }

        @Override
        public void postToMainThread(Runnable runnable) {
            AtomicBoolean ran = new AtomicBoolean();
            Runnable once = new Runnable() {
                @Override
                public void run() {
                    if (ran.compareAndSet(false, true)) {
                        pending.remove(this);
                        runnable.run();
                    }
                }
            };
            pending.add(once);
            main.post(once);
        }

        void runDropped() {
            for (Runnable runnable : pending.toArray(new Runnable[0])) runnable.run();
        }
    }
}
