package com.cytevel.autotransfer;

import com.cytevel.autotransfer.main.common.data.db.MyDatabase;

import dao.TaskDao;

import t4.Function0;

import u4.Lambda;

/**
 * Builds the task DAO for databaseLazy. It needs appContext, so it only works after
 * MyApplication.onCreate.
 */
final class DaoProvider extends Lambda<TaskDao> implements Function0<TaskDao> {
    public static final DaoProvider INSTANCE = new DaoProvider();

    DaoProvider() {
        super(0);
    }

    @Override
    public final TaskDao invoke() {
        return MyDatabase.Companion.getInstance(MyApplication.Companion.getAppContext()).getDao();
    }
}
