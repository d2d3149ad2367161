/*
 * Declares a Sugar ORM record for a task rule tied to a parent id, with a sort position, an allow
 * flag and an in-memory list of conditions.
 */
package com.cytevel.autotransfer.main.task.model;

import com.orm.SugarRecord;

import java.util.ArrayList;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class TaskRule extends SugarRecord {
    public static final TaskRuleCompanion Companion = new TaskRuleCompanion(null);
    private long fk_parent_id;
    /**
     * New rules start with sorting 100 and are allowed.
     */
    private int sorting = 100;
    private boolean isAllow = true;
    private final ArrayList<_TaskRuleCondition> list_condition = new ArrayList<>();

    public static final class TaskRuleCompanion {

    private TaskRuleCompanion() {
    }

    public TaskRuleCompanion(DefaultConstructorMarker marker) {
        this();
    }
}
}
