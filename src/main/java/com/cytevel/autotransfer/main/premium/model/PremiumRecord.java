/*
 * Stores a Sugar ORM row that pairs a sku with an arbitrary data string. Companion helpers read
 * all rows, delete by sku, and insert or update by sku. Both deleteBySku and upsert call findBySku
 * first, so they act on the first row that matches the sku.
 */
package com.cytevel.autotransfer.main.premium.model;

import com.orm.SugarRecord;

import com.orm.dsl.Unique;

import kotlin.collections.CollectionsKt;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class PremiumRecord extends SugarRecord {
    public static final PremiumRecordCompanion Companion = new PremiumRecordCompanion(null);
    /**
     * Marks sku as unique in the table Sugar creates; upsert looks the row up first so that it
     * updates rather than inserting a duplicate.
     */
    @Unique
    private String sku;
    private String data;

    public final String getData() {
        return data;
    }

    public final String getSku() {
        return sku;
    }

    public final void setData(String data) {
        this.data = data;
    }

    public final void setSku(String sku) {
        this.sku = sku;
    }

    public static final class PremiumRecordCompanion {

    private PremiumRecordCompanion() {
    }

    public PremiumRecordCompanion(DefaultConstructorMarker marker) {
        this();
    }


    /**
     * Returns the first matching row, or null when the query returns an empty list.
     */
    private PremiumRecord findBySku(String sku) {
        List records = SugarRecord.find(PremiumRecord.class, "sku=?", sku);
        Intrinsics.checkNotNullExpressionValue(records, "find(PremiumRecord::class.java, \"sku=?\", sku)");
        return (PremiumRecord) CollectionsKt.getOrNull(records, 0);
    }


    public final void deleteBySku(String sku) {
        Intrinsics.checkNotNullParameter(sku, "sku");
        PremiumRecord record = findBySku(sku);
        if (record != null) {
           record.delete();
        }
    }


    public final List<PremiumRecord> findAll() {
        return SugarRecord.listAll(PremiumRecord.class);
    }


    /**
     * An existing row keeps its id, so save() updates it; a fresh PremiumRecord has no id, so
     * save() inserts it.
     */
    public final void upsert(String sku, String data) {
        Intrinsics.checkNotNullParameter(sku, "sku");
        Intrinsics.checkNotNullParameter(data, "data");
        PremiumRecord record = findBySku(sku);
        if (record == null) {
            record = new PremiumRecord();
        }
        record.setSku(sku);
        record.setData(data);
        record.save();
    }
}

}
