package com.cytevel.autotransfer.main.common.model;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import kotlin.jvm.internal.Intrinsics;

/**
 * A folder tree the user granted through the document-tree picker, kept as its tree document uri.
 */
@Entity(tableName = "permitted_uri")
public final class PermittedUri {
    @PrimaryKey
    @NonNull
    private final String uri;

    public PermittedUri(@NonNull String uri) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        this.uri = uri;
    }

    @NonNull
    public final String getUri() {
        return this.uri;
    }
}
