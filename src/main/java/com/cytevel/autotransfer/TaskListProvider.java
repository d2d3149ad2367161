/*
 * Supplies tasksLiveDataLazy with the DAO's getAll LiveData, building the DAO through databaseLazy
 * first if needed.
 */
package com.cytevel.autotransfer;

import androidx.lifecycle.LiveData;

import java.util.List;

import com.cytevel.autotransfer.main.common.model.PermittedUri;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

final class TaskListProvider extends Lambda<LiveData<List<PermittedUri>>> implements Function0<LiveData<List<PermittedUri>>> {
    public static final TaskListProvider INSTANCE = new TaskListProvider();

    TaskListProvider() {
        super(0);
    }

    @Override
    public final LiveData<List<PermittedUri>> invoke() {
        return MyApplication.Companion.getUriDao().getAll();
    }
}
