package com.cytevel.autotransfer.main.task.model;

import f4.e_2;

import g4.f_2;

import java.util.List;

import u4.DefaultConstructorMarker;
import u4.Intrinsics;

public final class TransferItemIndex extends e_2 {
    public static final TransferItemIndexCompanion Companion = new TransferItemIndexCompanion(null);
    private String name;
    @f_2
    private long id;
    private long itemId;
    private long last_modified;
    private long parentId;

    public final long getId() {
        return this.id;
    }

    public final long getLastModified() {
        return this.last_modified;
    }

    public final void setItemId(long itemId) {
        this.itemId = itemId;
    }

    /**
     * Unlike setLastModified, this also calls m() immediately.
     */
    public final void updateLastModified(long lastModified) {
        last_modified = lastModified;
        m();
    }
    public final void setLastModified(long lastModified) {
        last_modified = lastModified;
    }
    public final void setName(String name) {
        this.name = name;
    }

    public final void setParentId(long parentId) {
        this.parentId = parentId;
    }
    public static final class TransferItemIndexCompanion {

    private TransferItemIndexCompanion() {
    }

    public TransferItemIndexCompanion(DefaultConstructorMarker marker) {
        this();
    }

    /**
     * Looks up the (parentId, itemId, name) triple. If nothing matches, it creates an entry with
     * last_modified 0 and calls m() on it before returning. Otherwise it returns the first result.
     */
    public final TransferItemIndex findOrCreate(long parentId, long itemId, String name) {
        Intrinsics.e(name, "name");
        // The numeric ids are bound as strings to match the query arguments.
        List list = e_2.c(TransferItemIndex.class, "parent_id = ? and item_id = ? and name = ?", new String[]{(new StringBuilder()).append("").append(parentId).toString(), (new StringBuilder()).append("").append(itemId).toString(), name}, null, null, "1");

        if (list.isEmpty()) {
            TransferItemIndex transferItemIndex = new TransferItemIndex();
            transferItemIndex.setParentId(parentId);
            transferItemIndex.setItemId(itemId);
            transferItemIndex.setName(name);
            transferItemIndex.setLastModified(0);
            transferItemIndex.m();
            return transferItemIndex;
        }
        Object obj = list.get(0);
        Intrinsics.d(obj, "list[0]");
        return (TransferItemIndex) obj;
    }
}
}
