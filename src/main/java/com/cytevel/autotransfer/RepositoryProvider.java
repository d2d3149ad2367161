package com.cytevel.autotransfer;

import app.storage.StorageFile;

import t4.Function0;

import u4.Lambda;

final class RepositoryProvider extends Lambda<StorageFile.FileFactory> implements Function0<StorageFile.FileFactory> {
    public static final RepositoryProvider INSTANCE = new RepositoryProvider();

    RepositoryProvider() {
        super(0);
    }

    @Override
    public final StorageFile.FileFactory invoke() {
        // Seeds the factory with the task names known at first access, which is empty if the list
        // has no value yet. Later changes arrive through TaskListObserver.
        return new StorageFile.FileFactory(MyApplication.Companion.getAppContext(), MyApplication.Companion.getTaskNames());
    }
}
