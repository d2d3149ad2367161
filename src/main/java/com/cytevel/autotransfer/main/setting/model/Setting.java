package com.cytevel.autotransfer.main.setting.model;

import f4.e_2;

import u4.DefaultConstructorMarker;

public final class Setting extends e_2 {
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
     * Never returns null: when e_2.k yields nothing, a new Setting is created and m() is called on
     * it before it is returned.
     */
    public final Setting getInstance() {
        Setting record = e_2.k(Setting.class);

        if (record == null) {
            record = new Setting();
            record.m();
        }


        return record;
    }
}
}
