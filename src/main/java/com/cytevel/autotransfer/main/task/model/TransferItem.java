/*
 * Persists one transfer job's settings as a Sugar ORM record and converts them to a TransferTask
 * through toConfig.
 */
package com.cytevel.autotransfer.main.task.model;

import app.transfer.task.Defaults;
import app.transfer.task.TransferTask;

import com.orm.SugarRecord;

import com.orm.dsl.Unique;

public final class TransferItem extends SugarRecord {
    /**
     * The annotation applies to id_time, the field below it, and makes that field unique in the
     * table.
     */
    @Unique

    private long id_time;
    private boolean showDetail = true;
    private String job_name;
    private String uri_from;
    private String uri_to;
    private String path_from;
    private String path_to;
    private boolean isStart = true;
    private boolean isOverride;
    private boolean md5;
    private boolean includeSubDir;
    private boolean keepSubDir;
    private boolean skip_index_detect;
    private boolean showNotification;
    private boolean showNotificationSeparate;
    private boolean needScanMedia;
    private int int_sync_delay = 1;
    private boolean isBlackListMode = true;

    /**
     * Stored as the ordinal of TransferMode; toConfig maps it back with values().
     */
    private int mode = Defaults.INSTANCE.getZero();

    public final TransferTask toConfig() {
        try {
            // A null job_name becomes an empty string. A mode outside 0 to 3, such as 4, throws on
            // the array lookup, and the catch turns that into a null result.
            return new TransferTask(this.id_time, this.job_name == null ? "" : this.job_name, this.showDetail, this.isStart, this.uri_from, this.uri_to, this.path_from, this.path_to, TransferMode.values()[this.mode], this.includeSubDir, this.keepSubDir, this.isOverride, this.md5, this.skip_index_detect, this.showNotification, this.showNotificationSeparate, this.needScanMedia, this.int_sync_delay, this.isBlackListMode);
        } catch (Throwable error) {
            return null;
        }
    }
}
