/*
 * A Sugar ORM record per unique sku, storing a time in whole seconds multiplied by factor. grant
 * writes the value, and getLastMillis reads it back in milliseconds. getLastMillis deletes any
 * record whose value is not a multiple of factor and returns null instead.
 */
package com.cytevel.autotransfer.main.common.model;

import com.orm.SugarRecord;

import com.orm.dsl.Unique;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class UC extends SugarRecord {
    /**
     * Unique at the table level, so grant updates an existing row instead of adding a second one.
     */
    @Unique
    private String sku;
    private long last;
    private String code;
    private static final int factor = 911;
    public static final UC.Companion Companion = new UC.Companion(null);

    public static UC find(String sku) {
        return Companion.findBySku(sku);
    }

    /**
     * Records the sku with the current time, stored in the factor encoding getLastMillis reads.
     */
    public static void grant(String sku) {
        UC uc = Companion.findBySku(sku);
        if (uc == null) {
            uc = new UC();
            uc.sku = sku;
        }
        // Example: at 5,500 ms, integer division gives 5 seconds, and 5 × 911 stores 4555;
        // sub-second precision is dropped.
        uc.last = System.currentTimeMillis() / 1000 * factor;
        uc.save();
    }

    public final long getLast() {
        return this.last;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final UC findBySku(String sku) {
            // The limit "1" returns at most one row. Appending "" turns a null sku into the text
            // "null" rather than passing null.
            List list = SugarRecord.find(UC.class, "sku=?", new String[]{sku + ""}, null, null, "1");
            // Returns null on an empty result instead of throwing.
            return (UC) kotlin.collections.CollectionsKt.getOrNull(list, 0);
        }

        public final void deleteBySku(String sku) {
            SugarRecord record = this.findBySku(sku);
            if (record != null) {
                record.delete();
            }
        }

        // The stored value must be a multiple of the factor; otherwise the record is deleted.
        // A valid value is decoded and returned in milliseconds.
        public final Long getLastMillis(String sku) {
            UC uc = this.findBySku(sku);
            Long millis = null;
            if (uc != null) {
                long stored = uc.getLast();
                long divisor = factor;
                // Example: 4555 % 911 is 0, so it decodes to 4555 / 911 × 1000 = 5000 ms. 4556
                // leaves remainder 1, so the row is deleted and null is returned.
                if (stored % divisor != 0L) {
                    uc.delete();
                } else {
                    millis = stored / divisor * 1000;
                }
            }

            return millis;
        }
    }
}
