/*
 * Defines an abstract Sugar ORM base for rule conditions, which carries a nullable parent id and a
 * nullable sort position. A subclass adds a filename and a condition code.
 */
package com.cytevel.autotransfer.main.task.model;

import com.orm.SugarRecord;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class _TaskRuleCondition extends SugarRecord {
    public static final TaskRuleConditionCompanion Companion = new TaskRuleConditionCompanion(null);
    private Long fk_parent_id;

    private Integer fk_sorting;

    public static final class TaskRuleConditionCompanion {

    private TaskRuleConditionCompanion() {
    }

    public TaskRuleConditionCompanion(DefaultConstructorMarker marker) {
        this();
    }
    }

    /**
     * Holds a filename that starts empty and a cond code that starts at 0.
     */
    public static final class TaskRuleConditionName extends _TaskRuleCondition {
        private String filename = "";
        private int cond;

    }
}
