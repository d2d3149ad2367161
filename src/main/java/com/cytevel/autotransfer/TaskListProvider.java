package com.cytevel.autotransfer;

import androidx.lifecycle.LiveData;

import java.util.List;

import model.TaskEvent;

import t4.Function0;

import u4.Lambda;

final class TaskListProvider extends Lambda<LiveData<List<TaskEvent>>> implements Function0<LiveData<List<TaskEvent>>> {
    public static final TaskListProvider INSTANCE = new TaskListProvider();

    TaskListProvider() {
        super(0);
    }

    @Override
    public final LiveData<List<TaskEvent>> invoke() {
        // Getting the DAO forces databaseLazy, so building this list also builds the database on
        // first use.
        return MyApplication.Companion.getDatabase().getTasks();
    }
}
