/*
 * Holds the integer codes for transfer modes behind one shared instance: MOVE is 0, COPY 1,
 * SYNC_ONE 2 and SYNC_TWO 3, each read through its getter.
 */
package com.cytevel.autotransfer.main.transfer.model;

public final class Mode {
    private static int COPY = 1;
    private static final int MOVE = 0;
    private static int SYNC_ONE = 2;
    private static int SYNC_TWO = 3;

    public static final Mode INSTANCE = new Mode();

    private Mode() {}

    public final int getCOPY() {
        return COPY;
    }

    public final int getMOVE() {
        return MOVE;
    }

    public final int getSYNC_ONE() {
        return SYNC_ONE;
    }

    public final int getSYNC_TWO() {
        return SYNC_TWO;
    }
}
