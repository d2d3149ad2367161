/*
 * Stores a filename with a condition code as an ignore entry, attached to a transfer item by
 * item_id. An entry can be turned into JSON with the keys filename and cond. The companion loads
 * the entries for an item: it returns every match only when BillingRegistry reports premium, and
 * at most one otherwise.
 */
package com.cytevel.autotransfer.main.task.model;

import com.orm.SugarRecord;

import java.util.List;

import org.json.JSONObject;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import billing.BillingRegistry;

public final class TransferItemIgnore extends SugarRecord {

    private static final int COND_CONTAIN;
    public static final TransferItemIgnoreCompanion Companion = new TransferItemIgnoreCompanion(null);
    private static final int COND_END;


    private static final int COND_NOT_CONTAIN;
    private static final int COND_NOT_END;
    private static final int COND_NOT_START;
    private static final int COND_START = 0;


    /**
     * Starts at 0, the same value as COND_START; setCond accepts any int.
     */
    private int cond;
    private long item_id;
    /**
     * Starts empty and cannot become null, since setFilename rejects null.
     */
    private String filename = "";

    static {
        COND_NOT_START = 1;
        COND_END = 2;
        COND_NOT_END = 3;
        COND_CONTAIN = 4;
        COND_NOT_CONTAIN = 5;
    }

    public TransferItemIgnore() {
    }

    public TransferItemIgnore(long item_id) {
        this.item_id = item_id;
    }

    public final int getCond() {
        return cond;
    }
    public final String getFilename() {
        return filename;
    }

    public final void setCond(int cond) {
        this.cond = cond;
    }
    public final void setFilename(String filename) {
        Intrinsics.checkNotNullParameter(filename, "<set-?>");
        this.filename = filename;
    }

    public final JSONObject toJson() {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("filename", filename);
            jSONObject.put("cond", cond);
            return jSONObject;
        } catch (Exception e) {
            // If a JSONException occurs while building, the method returns null instead of a
            // partial object.
            return null;
        }
    }



     public static final class TransferItemIgnoreCompanion {

    private TransferItemIgnoreCompanion() {
    }

    public TransferItemIgnoreCompanion(DefaultConstructorMarker marker) {
        this();
    }

    public final List<TransferItemIgnore> findByItemId(long itemId) {
        List list;
        if (BillingRegistry.INSTANCE.isPremium()) {
            // The item id is turned into a string to fill the single ? placeholder.
            list = SugarRecord.find(TransferItemIgnore.class, "itemid=?", (new StringBuilder()).append("").append(itemId).toString());
            Intrinsics.checkNotNullExpressionValue(list, "find(TransferItemIgnore:\u2026ayOf(id.toString() + \"\"))");
            return list;
        }
        // without the registry flag only the first entry is loaded
        list = SugarRecord.find(TransferItemIgnore.class, "itemid=?", new String[]{(new StringBuilder()).append("").append(itemId).toString()}, null, null, "1");
        Intrinsics.checkNotNullExpressionValue(list, "find(TransferItemIgnore:\u2026) + \"\"), null, null, \"1\")");
        return list;
    }
}

}
