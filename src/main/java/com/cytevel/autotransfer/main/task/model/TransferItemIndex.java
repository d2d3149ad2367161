/*
 * Records the last-modified time seen for a named entry, keyed by a parent id and an item id, as a
 * Sugar ORM row. findOrCreate returns a row for a key, inserting one with time 0 the first time
 * the key is seen. The time can then be changed in memory with setLastModified, or changed and
 * persisted at once with updateLastModified.
 */
package com.cytevel.autotransfer.main.task.model;

import com.orm.SugarRecord;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class TransferItemIndex extends SugarRecord {
    public static final TransferItemIndexCompanion Companion = new TransferItemIndexCompanion(null);
    private String name;
    private long itemId;
    /**
     * Rows created by findOrCreate hold 0 here until a time is set.
     */
    private long last_modified;
    private long parentId;

    public final long getLastModified() {
        return this.last_modified;
    }

    public final void setItemId(long itemId) {
        this.itemId = itemId;
    }

    /**
     * Unlike setLastModified, this also calls save() immediately.
     */
    public final void updateLastModified(long lastModified) {
        last_modified = lastModified;
        save();
    }
    /**
     * Changes only the field; nothing reaches the database until save() is called.
     */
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
     * last_modified 0 and calls save() on it before returning. Otherwise it returns the first result.
     */
    public final TransferItemIndex findOrCreate(long parentId, long itemId, String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        // Column names are the underscore forms parent_id and item_id. The ids are passed as
        // strings, and the "1" limit fetches at most one row.
        List list = SugarRecord.find(TransferItemIndex.class, "parent_id = ? and item_id = ? and name = ?", new String[]{(new StringBuilder()).append("").append(parentId).toString(), (new StringBuilder()).append("").append(itemId).toString(), name}, null, null, "1");

        if (list.isEmpty()) {
            TransferItemIndex transferItemIndex = new TransferItemIndex();
            transferItemIndex.setParentId(parentId);
            transferItemIndex.setItemId(itemId);
            transferItemIndex.setName(name);
            transferItemIndex.setLastModified(0);
            // Saving before returning gives the new row an id, so a later updateLastModified
            // updates that row rather than inserting another.
            transferItemIndex.save();
            return transferItemIndex;
        }
        Object obj = list.get(0);
        Intrinsics.checkNotNullExpressionValue(obj, "list[0]");
        return (TransferItemIndex) obj;
    }
}
}
