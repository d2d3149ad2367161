package com.cytevel.autotransfer;

import app.storage.StorageFile;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

final class RepositoryProvider extends Lambda<StorageFile.FileFactory> implements Function0<StorageFile.FileFactory> {
    public static final RepositoryProvider INSTANCE = new RepositoryProvider();

    RepositoryProvider() {
        super(0);
    }

    @Override
    public final StorageFile.FileFactory invoke() {
        // Seeds the factory with the permitted URIs known at first access, which is empty if the list
        // has no value yet. Later changes arrive through TaskListObserver.
        return new StorageFile.FileFactory(MyApplication.Companion.getAppContext(), MyApplication.Companion.getPermittedUris());
    }
}
