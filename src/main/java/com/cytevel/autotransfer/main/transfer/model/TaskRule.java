/*
 * Persistent rule record saved through Sugar ORM. It is linked to a parent by fk_parent_id and
 * holds an ordering value, an allow flag and a list of conditions.
 */
package com.cytevel.autotransfer.main.transfer.model;

import com.cytevel.autotransfer.main.task.model._TaskRuleCondition;
import com.orm.SugarRecord;

import java.util.ArrayList;

public final class TaskRule extends SugarRecord {
  private long fk_parent_id;
  private int sorting;
  private boolean isAllow;
  private final ArrayList<_TaskRuleCondition> list_condition;
  public static final Companion Companion = new Companion();

  /**
   * New rules default to sorting 100 and allowed, with no conditions.
   */
  public TaskRule() {
    this.sorting = 100;
    this.isAllow = true;
    this.list_condition = new ArrayList<>();

  }

  public static final class Companion {
    private Companion() {
    }
  }
}
