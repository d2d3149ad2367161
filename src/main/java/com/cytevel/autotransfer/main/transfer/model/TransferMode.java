/*
 * The four ways a transfer can run: move, copy and two sync variants.
 */
package com.cytevel.autotransfer.main.transfer.model;

public enum TransferMode {
  MOVE,
  COPY,
  SYNC_ONE,
  SYNC_TWO;
}
