/*
 * Lists four transfer modes; TransferItem stores a mode as its ordinal.
 */
package com.cytevel.autotransfer.main.task.model;

public enum TransferMode {
    MOVE,
    COPY,
    SYNC_ONE,
    SYNC_TWO;

}
