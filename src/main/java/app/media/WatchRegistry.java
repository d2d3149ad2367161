/*
 * Tracks, per long id, a reference count and a list of listeners, all guarded by the counts lock.
 * An id counts as watched exactly when it has an entry in counts. setWatched adds an entry of 0 or
 * removes it, and notifies listeners only when that state actually flips. Listener callbacks run
 * while the lock is held.
 */
package app.media;

import java.util.ArrayList;
import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

public final class WatchRegistry {
	public static final WatchRegistry instance = new WatchRegistry();

	private static final HashMap<Long, Integer> counts = new HashMap<>();
	private static final HashMap<Long, ArrayList<WatchListener>> listeners = new HashMap<>();

	private WatchRegistry() {}

	private void notifyListeners(long id, boolean isOn) {
		ArrayList<WatchListener> list = listeners.get(id);

		if (list != null && !list.isEmpty()) {
            // Walking from the end backwards means removing index i never shifts the entries still
            // to be visited.
            for (int i = list.size(); --i >= 0;) {
                Object item = list.get(i);
                Intrinsics.checkNotNullExpressionValue(item, "list[i]");

                WatchListener listener = (WatchListener) item;
                if (listener == null) {
                    Object o = list.remove(i);
                    Intrinsics.checkNotNullExpressionValue(o, "list.removeAt(i)");
                    continue;
                }

                listener.onChanged(isOn);
            }
		}
	}

	public final void addListener(long id, WatchListener listener) {
		Intrinsics.checkNotNullParameter(listener, "listener");
		// Under the counts lock, which notifyListeners runs under too.
		synchronized (counts) {
			ArrayList<WatchListener> list = listeners.get(id);

			if (list == null) {
				list = new ArrayList<>();
				listeners.put(id, list);
			}

			list.add(listener);
		}
	}

	/**
	 * Reading an unknown id has a side effect: it marks the id watched with count 0, which
	 * notifies listeners with true, and then returns 0.
	 */
	public final int getRefCount(long id) {
		synchronized (counts) {
			Integer num = counts.get(id);
			if (num != null) {
                return num;
            } else {
                instance.setWatched(id, true);

                return 0;
            }
		}
	}

	public final boolean isWatched(long id) {
		synchronized (counts) {
			return counts.containsKey(id);
		}
	}

	public final int increment(long id) {
		int count;
		synchronized (counts) {
			// For a new id, getRefCount first creates the entry 0, so the stored count becomes 1.
			// A second call gives 2. The nested locking works because Java monitors are reentrant.
			count = instance.getRefCount(id) + 1;
			counts.put(id, count);
		}

		return count;
	}

	public final void setWatched(long id, boolean isOn) {
		synchronized (counts) {
			boolean watched = instance.isWatched(id);

			if (isOn && !watched) {
				counts.put(id, 0);
                instance.notifyListeners(id, true);
			} else if (!isOn && watched) {
                // Removing the entry discards the count, so a later increment starts again from 1.
                counts.remove(id);
                instance.notifyListeners(id, false);
            }

		}
	}

	public interface WatchListener {
		void onChanged(boolean isWatched);
	}
}
