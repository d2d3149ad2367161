package com.cytevel.autotransfer;

import androidx.lifecycle.Observer;

import j4.CollectionsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import model.TaskEvent;

import app.storage.StorageFile;

import u4.Intrinsics;

/**
 * Registered once in MyApplication.onCreate. On each task list change, it passes the current task
 * names to the repository.
 */
final class TaskListObserver<T> implements Observer {
    public static final TaskListObserver INSTANCE = new TaskListObserver<>();

    @Override
    public void onChanged(Object o) {
        onTasksLoaded((List) o);
    }

    public final void onTasksLoaded(List<TaskEvent> list) {
        // Getting the repository may build it here, seeding it with names read from this same
        // list.
        StorageFile.FileFactory repository = MyApplication.Companion.getRepository();
        Intrinsics.d(list, "it");
        ArrayList<String> names = new ArrayList<>(CollectionsKt.o(list, 10));
        Iterator<TaskEvent> iterator = list.iterator();
        while (iterator.hasNext()) {
            names.add(iterator.next().getName());
        }
        repository.setPermittedUris(names);
    }
}
