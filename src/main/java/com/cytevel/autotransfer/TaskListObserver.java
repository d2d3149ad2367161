/*
 * Keeps the storage factory and MyApplication.uris in step with the permitted-URI table. On each
 * LiveData update it maps the PermittedUri rows to their URI strings in list order and hands the
 * result to both.
 */
package com.cytevel.autotransfer;

import androidx.lifecycle.Observer;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.cytevel.autotransfer.main.common.model.PermittedUri;

import app.storage.StorageFile;

import kotlin.jvm.internal.Intrinsics;

/**
 * Registered once in MyApplication.onCreate. On each change to the permitted URIs, it passes the
 * current ones to the repository.
 */
final class TaskListObserver<T> implements Observer {
    public static final TaskListObserver INSTANCE = new TaskListObserver<>();

    @Override
    public void onChanged(Object o) {
        onTasksLoaded((List) o);
    }

    public final void onTasksLoaded(List<PermittedUri> list) {
        // On first use this builds the factory, which seeds it from the LiveData's current value
        // before this update is applied.
        StorageFile.FileFactory repository = MyApplication.Companion.getRepository();
        // A null update throws here, before either target is changed.
        Intrinsics.checkNotNullExpressionValue(list, "it");
        ArrayList<String> names = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(list, 10));
        Iterator<PermittedUri> iterator = list.iterator();
        while (iterator.hasNext()) {
            names.add(iterator.next().getUri());
        }
        repository.setPermittedUris(names);
        MyApplication.uris = names;
    }
}
