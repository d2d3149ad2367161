package com.cytevel.autotransfer;

import com.cytevel.autotransfer.main.common.data.db.MyDatabase;

import dao.PermittedUriDao;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

/**
 * Builds the permitted-URI DAO for databaseLazy. It needs appContext, so it only works after
 * MyApplication.onCreate.
 */
final class DaoProvider extends Lambda<PermittedUriDao> implements Function0<PermittedUriDao> {
    public static final DaoProvider INSTANCE = new DaoProvider();

    DaoProvider() {
        super(0);
    }

    @Override
    public final PermittedUriDao invoke() {
        return MyDatabase.Companion.getDatabase(MyApplication.Companion.getAppContext()).getDao();
    }
}
