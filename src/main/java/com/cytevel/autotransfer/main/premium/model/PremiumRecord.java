package com.cytevel.autotransfer.main.premium.model;

import f4.e_2;

import g4.f_2;

import j4.CollectionsKt;

import java.util.List;

import u4.DefaultConstructorMarker;
import u4.Intrinsics;

/**
 * One record per sku is expected; findBySku only returns the first match of the query.
 */
public final class PremiumRecord extends e_2 {
    public static final PremiumRecordCompanion Companion = new PremiumRecordCompanion(null);
    @f_2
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


    private PremiumRecord findBySku(String sku) {
        List records = e_2.b(PremiumRecord.class, "sku=?", sku);
        Intrinsics.d(records, "find(PremiumRecord::class.java, \"sku=?\", sku)");
        return (PremiumRecord) CollectionsKt.v(records, 0);
    }


    /**
     * Does nothing when no record has this sku.
     */
    public final void deleteBySku(String sku) {
        Intrinsics.e(sku, "sku");
        PremiumRecord record = findBySku(sku);
        if (record != null) {
           record.a();
        }
    }


    public final List<PremiumRecord> findAll() {
        return e_2.l(PremiumRecord.class);
    }


    /**
     * Reuses the existing record for this sku when one is found, so repeated calls with the same
     * sku update that object instead of adding another.
     */
    public final void upsert(String sku, String data) {
        Intrinsics.e(sku, "sku");
        Intrinsics.e(data, "data");
        PremiumRecord record = findBySku(sku);
        if (record == null) {
            record = new PremiumRecord();
        }
        record.setSku(sku);
        record.setData(data);
        // Called only after both fields are set.
        record.m();
    }
}

}
