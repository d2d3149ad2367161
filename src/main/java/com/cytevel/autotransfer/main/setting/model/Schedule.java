/*
 * Holds the integer codes for schedule kinds behind one shared instance, read only through
 * getters: INSTANT is 0, INSTANT_2, ONCE and NEVER are negative, and CUSTOM is positive.
 */
package com.cytevel.autotransfer.main.setting.model;

public final class Schedule {
    private static final int INSTANT = 0;
    private static int INSTANT_2 = -1;
    private static int ONCE = -2;
    private static int NEVER = -3;
    private static int CUSTOM = 1;

    /**
     * Single shared instance, since the constructor is private.
     */
    public static final Schedule INSTANCE = new Schedule();

    private Schedule() {}

    public final int getCUSTOM() {
        return CUSTOM;
    }

    public final int getINSTANT() {
        return INSTANT;
    }

    public final int getINSTANT_2() {
        return INSTANT_2;
    }

    public final int getNEVER() {
        return NEVER;
    }

    public final int getONCE() {
        return ONCE;
    }
}
