package com.cytevel.autotransfer.main.setting.model;

import com.orm.SugarRecord;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class Setting extends SugarRecord {
    public static final SettingCompanion Companion = new SettingCompanion(null);
    /**
     * Starts at -1 until set.
     */
    private int int_schedule = -1;

    public final int getIntSchedule() {
        return int_schedule;
    }

    public final void setIntSchedule(int intSchedule) {
        int_schedule = intSchedule;
    }

    public static final class SettingCompanion {

    private SettingCompanion() {
    }

    public SettingCompanion(DefaultConstructorMarker marker) {
        this();
    }

    /**
     * Never returns null: when first() yields nothing, a new Setting is created and save() is called on
     * it before it is returned.
     */
    public final Setting getInstance() {
        Setting record = SugarRecord.first(Setting.class);

        if (record == null) {
            record = new Setting();
            record.save();
        }


        return record;
    }
}
}
