/*
 * Tracks which transfer ids are in progress in a process-wide list and notifies listeners
 * registered per id when an id's state flips. Callers register with addListener, report progress
 * with isDoing(id, doing) and query with isDoing(id). Listeners fire only on a real change: true
 * on start, false on finish.
 */
package com.cytevel.autotransfer.main.transfer.model;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class TransferItemStatus {
    public static final TransferItemStatus INSTANCE = new TransferItemStatus();

    /**
     * Ids currently in progress; each id appears at most once because it is added only when
     * indexOf finds it absent.
     */
    private static final ArrayList<Long> list_transfer = new ArrayList<>();
    /**
     * Listeners per transfer id; entries are pruned only when they are null at notification time.
     */
    private static final HashMap<Long, ArrayList<Listener>> map_listener = new HashMap<>();

    public interface Listener {
        void isDoing(boolean doing);
    }

    private TransferItemStatus() {
    }

    /* Notifies the listeners of a transfer from last to first, dropping null entries. */
    private final void updateListener(long id, boolean doing) {
        ArrayList<Listener> arrayList = map_listener.get(Long.valueOf(id));
        if (arrayList != null && !arrayList.isEmpty()) {
            List<Listener> listOf = arrayList;
            // Walking from the end lets remove(current) drop an entry without shifting the ones
            // not yet visited.
            int index = arrayList.size();
            while (true) {
                index--;
                int current = index;
                if (index < 0) {
                    return;
                }
                Object obj = listOf.get(current);
                Intrinsics.checkNotNullExpressionValue(obj, "list[i]");
                Listener listener = (Listener) obj;
                if (listener != null) {
                    listener.isDoing(doing);
                } else {
                    Intrinsics.checkNotNullExpressionValue(arrayList.remove(current), "list.removeAt(i)");
                }
                listOf = arrayList;
            }
        }
    }

    /**
     * The list for an id is created on first registration; adding the same listener twice makes it
     * fire twice.
     */
    public final void addListener(long id, Listener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        ArrayList<Listener> arrayList = map_listener.get(Long.valueOf(id));
        if (arrayList == null) {
            arrayList = new ArrayList<>();
            map_listener.put(Long.valueOf(id), arrayList);
        }
        arrayList.add(listener);
    }

    /**
     * Example: isDoing(5, true) with 5 absent adds it and notifies true; a repeat call finds it
     * and returns silently; isDoing(5, false) then removes it and notifies false.
     */
    public final void isDoing(long id, boolean doing) {
        boolean changed;
        int indexOf = list_transfer.indexOf(Long.valueOf(id));
        if (doing && indexOf < 0) {
            list_transfer.add(Long.valueOf(id));
            changed = true;
        } else if (!doing && indexOf >= 0) {
            // Removes by position, not by value, using the index found above.
            list_transfer.remove(indexOf);
            changed = false;
        } else {
            return;
        }
        updateListener(id, changed);
    }

    /**
     * Reads the tracked list only; listeners are not involved.
     */
    public final boolean isDoing(long id) {
        return list_transfer.contains(Long.valueOf(id));
    }
}
