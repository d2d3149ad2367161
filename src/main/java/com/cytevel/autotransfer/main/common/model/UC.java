package com.cytevel.autotransfer.main.common.model;

import com.orm.SugarRecord;

import g4.f_2;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class UC extends SugarRecord {
    @f_2
    private String sku;
    private long last;
    private String code;
    private static final int factor = 911;
    public static final UC.Companion Companion = new UC.Companion(null);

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
            // A null sku becomes the text "null" here. The last argument limits the result to one
            // row.
            List list = SugarRecord.find(UC.class, "sku=?", new String[]{sku + ""}, null, null, "1");
            return (UC) j4.j_2.v(list, 0);
        }

        public final void deleteBySku(String sku) {
            SugarRecord record = this.findBySku(sku);
            if (record != null) {
                record.a();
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
                if (stored % divisor != 0L) {
                    uc.a();
                } else {
                    // For example, 4555 is 5 × 911, which gives 5 × 1000 = 5000 ms. 4556 leaves
                    // remainder 1 and yields null. Negative multiples pass too, since -911 % 911
                    // is 0.
                    millis = stored / divisor * 1000;
                }
            }

            return millis;
        }
    }
}
