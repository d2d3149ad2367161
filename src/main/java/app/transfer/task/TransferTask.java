/*
 * Models one file transfer job between a source and a destination, with options for sub
 * directories, overwrite, MD5, notifications, media scan and a sync delay, and saves it as JSON
 * through Gson. Saving, loading, starting, stopping and removing go first to the EntitlementStore
 * from BillingRegistry when the registry is ready and the store answers with a non-null value;
 * otherwise one task is kept in AppPreferences through setTask1 and getTask1. The run flag lives
 * in WatchRegistry and the collected files and pending marks live in static collections, all keyed
 * by idTime, so every instance with the same idTime shares them and none of it is serialized.
 * resolveUris turns stored URIs into paths and then saves the task; collectFile gathers existing
 * files found under the source path.
 */
package app.transfer.task;

import android.content.Context;
import android.net.Uri;
import android.os.FileObserver;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.cytevel.autotransfer.MyApplication;
import com.cytevel.autotransfer.main.task.model.TransferMode;

import app.media.WatchRegistry;
import app.prefs.AppPreferences;
import app.storage.ResolvedPath;
import app.storage.StorageFile;
import app.upgrade.EntitlementStore;

import billing.BillingRegistry;

import com.cytevel.autotransfer.main.common.model.PermittedUri;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Mutable task model persisted to preferences.
 */
public final class TransferTask {
    /**
     * Shared Companion instance; the static getAll, findByIdTime, create and loadCurrent methods
     * below only forward to it.
     */
    public static final Companion Companion = new Companion(null);
    /**
     * Ids of tasks marked pending, kept free of duplicates by setPending. Being static, it is
     * shared by all instances, and Gson leaves static fields out of the JSON.
     */
    private static final ArrayList<Long> pendingIds = new ArrayList();
    /**
     * Raw map from a boxed idTime to an ArrayList of StorageFile, filled lazily by getFiles. It is
     * static, so files collected through one instance can be seen through any other instance with
     * the same idTime.
     */
    private static final HashMap filesByTaskId = new HashMap();
    /**
     * Final and set once; createNew fills it from System.currentTimeMillis(). It is the key for
     * the WatchRegistry flag, the files map and the pending list, and it is the value findById
     * matches.
     */
    @SerializedName("id_time")
    private final long idTime;
    @SerializedName("job_name")
    private String jobName;
    @SerializedName("show_detail")
    private boolean showDetail;
    @SerializedName("isStart")
    private boolean isStart;
    /**
     * Set while the source is only known as a URI string; resolveUris replaces it with pathFrom
     * and then sets it to null.
     */
    @SerializedName("uri_from")
    private String uriFrom;
    @SerializedName("uri_to")
    private String uriTo;
    @SerializedName("path_from")
    private String pathFrom;
    @SerializedName("path_to")
    private String pathTo;
    @SerializedName("transferMode")
    private TransferMode transferMode;
    /**
     * Read by collectFile: when false, only entries directly inside the source directory are
     * collected.
     */
    @SerializedName("include_sub_dir")
    private boolean includeSubDir;
    @SerializedName("keep_sub_dir")
    private boolean keepSubDir;
    @SerializedName("is_override")
    private boolean isOverride;
    @SerializedName("enable_md5")
    private boolean enableMd5;
    /**
     * collectFile does nothing unless this flag is true.
     */
    @SerializedName("skip_index_detect")
    private boolean skipIndexDetect;
    @SerializedName("show_notification")
    private boolean showNotification;
    @SerializedName("show_notification_separate")
    private boolean showNotificationSeparate;
    @SerializedName("need_scan_media")
    private boolean needScanMedia;
    /**
     * In seconds; getSyncDelayMillis multiplies by 1000, and the masked constructor defaults it to
     * 1.
     */
    @SerializedName("sync_delay_time")
    private int syncDelayTime;
    @SerializedName("rule_is_default_allow")
    private boolean ruleIsDefaultAllow;
    /**
     * Neither field is compared, hashed or printed, so two tasks differing only here are equal.
     * The observer is transient: it is no part of the saved task.
     */
    private long lastTime;
    private transient FileObserver observer;

    /**
     * Creates a task instance with the provided configuration values.
     */
    public TransferTask(long idTime, String jobName, boolean showDetail, boolean isStart, String uriFrom, String uriTo, String pathFrom, String pathTo, TransferMode transferMode, boolean includeSubDir, boolean keepSubDir, boolean isOverride, boolean enableMd5, boolean skipIndexDetect, boolean showNotification, boolean showNotificationSeparate, boolean needScanMedia, int syncDelayTime, boolean ruleIsDefaultAllow) {
        // A null jobName or transferMode fails here, before any field is set; the URI and path
        // arguments may be null.
        Intrinsics.checkNotNullParameter(jobName, "jobName");
        Intrinsics.checkNotNullParameter(transferMode, "transferMode");
        this.idTime = idTime;
        this.jobName = jobName;
        this.showDetail = showDetail;
        this.isStart = isStart;
        this.uriFrom = uriFrom;
        this.uriTo = uriTo;
        this.pathFrom = pathFrom;
        this.pathTo = pathTo;
        this.transferMode = transferMode;
        this.includeSubDir = includeSubDir;
        this.keepSubDir = keepSubDir;
        this.isOverride = isOverride;
        this.enableMd5 = enableMd5;
        this.skipIndexDetect = skipIndexDetect;
        this.showNotification = showNotification;
        this.showNotificationSeparate = showNotificationSeparate;
        this.needScanMedia = needScanMedia;
        this.syncDelayTime = syncDelayTime;
        this.ruleIsDefaultAllow = ruleIsDefaultAllow;
    }

    /**
     * Creates a task instance, using defaults for the values whose bit is set in the mask.
     */
    public TransferTask(long idTime, String jobName, boolean showDetail, boolean isStart, String uriFrom, String uriTo, String pathFrom, String pathTo, TransferMode transferMode, boolean includeSubDir, boolean keepSubDir, boolean isOverride, boolean enableMd5, boolean skipIndexDetect, boolean showNotification, boolean showNotificationSeparate, boolean needScanMedia, int syncDelayTime, boolean ruleIsDefaultAllow, int mask, DefaultConstructorMarker marker) {
        // Each set bit in mask swaps the matching argument for its default, and bit 1 (idTime) has
        // no default. For example, mask 2 | 256 = 258 gives jobName "" and TransferMode.MOVE and
        // keeps every other argument as passed. marker is not read.
        this(idTime, (mask & 2) != 0 ? "" : jobName, (mask & 4) != 0 ? true : showDetail, (mask & 8) != 0 ? true : isStart, (mask & 16) != 0 ? null : uriFrom, (mask & 32) != 0 ? null : uriTo, (mask & 64) != 0 ? null : pathFrom, (mask & 128) != 0 ? null : pathTo, (mask & 256) != 0 ? TransferMode.MOVE : transferMode, (mask & 512) != 0 ? false : includeSubDir, (mask & 1_024) != 0 ? false : keepSubDir, (mask & 2_048) != 0 ? false : isOverride, (mask & 4_096) != 0 ? false : enableMd5, (mask & 8_192) != 0 ? false : skipIndexDetect, (mask & 16_384) != 0 ? false : showNotification, (mask & 32_768) != 0 ? false : showNotificationSeparate, (mask & 65_536) != 0 ? false : needScanMedia, (mask & 0x20000) != 0 ? 1 : syncDelayTime, (mask & 0x40000) != 0 ? true : ruleIsDefaultAllow);
    }

    /**
     * Static forms of the Companion's factory methods, for Kotlin callers.
     */
    public static final List<TransferTask> getAll() {
        return Companion.getAllTasks();
    }

    public static final TransferTask findByIdTime(long id) {
        return Companion.findById(id);
    }

    public static final TransferTask create() {
        return Companion.createNew();
    }

    public static final TransferTask loadCurrent() {
        return Companion.loadCurrent();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof TransferTask) {
            TransferTask task = (TransferTask) other;
            // Compares every persisted field. lastTime, observer, the run flag and the shared file
            // and pending state take no part.
            return this.idTime == task.idTime && Intrinsics.areEqual(this.jobName, task.jobName) && this.showDetail == task.showDetail && this.isStart == task.isStart && Intrinsics.areEqual(this.uriFrom, task.uriFrom) && Intrinsics.areEqual(this.uriTo, task.uriTo) && Intrinsics.areEqual(this.pathFrom, task.pathFrom) && Intrinsics.areEqual(this.pathTo, task.pathTo) && Intrinsics.areEqual(this.transferMode, task.transferMode) && this.includeSubDir == task.includeSubDir && this.keepSubDir == task.keepSubDir && this.isOverride == task.isOverride && this.enableMd5 == task.enableMd5 && this.skipIndexDetect == task.skipIndexDetect && this.showNotification == task.showNotification && this.showNotificationSeparate == task.showNotificationSeparate && this.needScanMedia == task.needScanMedia && this.syncDelayTime == task.syncDelayTime && this.ruleIsDefaultAllow == task.ruleIsDefaultAllow;
        }
        return false;
    }

    /**
     * Returns whether a run of this task is in progress.
     */
    public final boolean isDoing() {
        // The run flag lives in WatchRegistry under idTime, not in this object, so it is not
        // serialized.
        return WatchRegistry.instance.isWatched(this.idTime);
    }

    /**
     * Marks a run of this task as in progress or ended.
     */
    public final void setDoing(boolean value) {
        // Writes the flag into WatchRegistry under idTime, so the change is seen by every instance
        // sharing that id and by listeners registered through addListener.
        WatchRegistry.instance.setWatched(this.idTime, value);
    }

    /**
     * Updates the override.
     */
    public final void setOverride(boolean override) {
        this.isOverride = override;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier chain over the same fields equals compares, in declaration order:
        // null strings or mode add 0, and each boolean adds 1 for true and 0 for false before the
        // next multiply.
        int result = Long.hashCode(this.idTime) * 31;
        String name = this.jobName;
        int h1 = (result + (name != null ? name.hashCode() : 0)) * 31;
        boolean detail = this.showDetail;
        // Holds the last term. It stays 1 when ruleIsDefaultAllow is true and drops to 0 when it
        // is false, so the last step adds the boolean just like the earlier ones.
        int lastBit = 1;
        if (detail) {
            detail = true;
        }
        int h2 = (h1 + (detail ? 1 : 0)) * 31;
        boolean start = this.isStart;
        if (start) {
            start = true;
        }
        int h3 = (h2 + (start ? 1 : 0)) * 31;
        String fromUri = this.uriFrom;
        int h4 = (h3 + (fromUri != null ? fromUri.hashCode() : 0)) * 31;
        String toUri = this.uriTo;
        int h5 = (h4 + (toUri != null ? toUri.hashCode() : 0)) * 31;
        String fromPath = this.pathFrom;
        int h6 = (h5 + (fromPath != null ? fromPath.hashCode() : 0)) * 31;
        String toPath = this.pathTo;
        int h7 = (h6 + (toPath != null ? toPath.hashCode() : 0)) * 31;
        TransferMode transferMode = this.transferMode;
        int h8 = (h7 + (transferMode != null ? transferMode.hashCode() : 0)) * 31;
        boolean includeSub = this.includeSubDir;
        if (includeSub) {
            includeSub = true;
        }
        int h9 = (h8 + (includeSub ? 1 : 0)) * 31;
        boolean keepSub = this.keepSubDir;
        if (keepSub) {
            keepSub = true;
        }
        int h10 = (h9 + (keepSub ? 1 : 0)) * 31;
        boolean override = this.isOverride;
        if (override) {
            override = true;
        }
        int h11 = (h10 + (override ? 1 : 0)) * 31;
        boolean md5 = this.enableMd5;
        if (md5) {
            md5 = true;
        }
        int h12 = (h11 + (md5 ? 1 : 0)) * 31;
        boolean skipIndex = this.skipIndexDetect;
        if (skipIndex) {
            skipIndex = true;
        }
        int h13 = (h12 + (skipIndex ? 1 : 0)) * 31;
        boolean notify = this.showNotification;
        if (notify) {
            notify = true;
        }
        int h14 = (h13 + (notify ? 1 : 0)) * 31;
        boolean notifySeparate = this.showNotificationSeparate;
        if (notifySeparate) {
            notifySeparate = true;
        }
        int h15 = (h14 + (notifySeparate ? 1 : 0)) * 31;
        boolean scanMedia = this.needScanMedia;
        if (scanMedia) {
            scanMedia = true;
        }
        // syncDelayTime is added as a raw int, so a delay of 5 adds 5 before the final multiply by
        // 31; int overflow simply wraps.
        int h16 = (((h15 + (scanMedia ? 1 : 0)) * 31) + this.syncDelayTime) * 31;
        boolean defaultAllow = this.ruleIsDefaultAllow;
        if (!defaultAllow) {
            lastBit = defaultAllow ? 1 : 0;
        }
        return h16 + lastBit;
    }

    /**
     * Returns whether override.
     */
    public final boolean isOverride() {
        return this.isOverride;
    }

    /**
     * Sets start.
     */
    public final void setStart(boolean start) {
        this.isStart = start;
    }

    /**
     * Returns start.
     */
    public final boolean isStart() {
        return this.isStart;
    }

    /**
     * Returns the files collected for this task, creating the list on first use.
     */
    public final ArrayList<StorageFile> getFiles() {
        // Looks up the list by boxed idTime; a missing entry gets a new empty list, which is
        // stored before it is returned so later calls get the same list object.
        ArrayList filesOrNull = (ArrayList) filesByTaskId.get(Long.valueOf(this.idTime));
        if (filesOrNull == null) {
            filesOrNull = new ArrayList();
            filesByTaskId.put(Long.valueOf(this.idTime), filesOrNull);
        }
        return filesOrNull;
    }

    /**
     * Sets pending.
     */
    public final void setPending(boolean pending) {
        Long id = Long.valueOf(this.idTime);
        ArrayList<Long> ids = pendingIds;
        // indexOf compares the boxed Long by value, so a different Long object with the same id
        // still matches.
        int index = ids.indexOf(id);
        // Adds only when absent and removes only when present, so repeated calls with the same
        // value change nothing after the first.
        if (pending && index < 0) {
            ids.add(Long.valueOf(this.idTime));
        } else if (!pending && index >= 0) {
            ids.remove(index);
        }
    }

    /**
     * Returns whether pending.
     */
    public final boolean isPending() {
        return pendingIds.contains(Long.valueOf(this.idTime));
    }

    /**
     * Removes a collected file.
     */
    public final void removeFile(StorageFile file) {
        Intrinsics.checkNotNullParameter(file, "file");
        getFiles().remove(file);
    }

    /**
     * Hands the task to the store when it handles it, otherwise saves it to preferences.
     */
    public final void setRunning(boolean start) {
        // While the registry is ready, start picks store.startTask and its opposite picks
        // store.stopTask. If the store is missing or returns null, control falls through to the
        // preferences save.
        if (BillingRegistry.INSTANCE.isReady()) {
            if (start) {
                EntitlementStore store = BillingRegistry.INSTANCE.getEntitlementStore();
                if (store != null) {
                    Boolean handled = store.startTask(this);
                    // Any non-null Boolean, true or false, counts as handled and ends the method;
                    // the value itself is not used.
                    if (handled != null) {
                        handled.booleanValue();
                        return;
                    }
                }
            } else {
                EntitlementStore store2 = BillingRegistry.INSTANCE.getEntitlementStore();
                if (store2 != null) {
                    Boolean handled2 = store2.stopTask(this);
                    if (handled2 != null) {
                        handled2.booleanValue();
                        return;
                    }
                }
            }
        }
        // Overwrites the single task slot in preferences with this task's JSON; when toJson fails
        // this writes null and so clears the slot.
        AppPreferences.instance.setTask1(toJson());
    }

    public static void setRunning$default(TransferTask transferTask, boolean start, int mask, Object marker) {
        // Bit 1 of mask forces start to false, so setRunning$default(task, x, 1, null) always
        // takes the stop path or the save path, whatever x is.
        if ((mask & 1) != 0) {
            start = false;
        }
        transferTask.setRunning(start);
    }

    /**
     * Returns the sync delay in milliseconds.
     */
    public final int getSyncDelayMillis() {
        // Converts seconds to milliseconds, for example 5 becomes 5000. Values above about 2147483
        // seconds overflow the int product.
        return this.syncDelayTime * 1_000;
    }

    /**
     * Returns whether MD5 checking is enabled.
     */
    public final boolean isEnableMd5() {
        return this.enableMd5;
    }

    /**
     * Updates the enable Md5.
     */
    public final void setEnableMd5(boolean enableMd5) {
        this.enableMd5 = enableMd5;
    }

    /**
     * Returns the Observer.
     */
    public final FileObserver getObserver() {
        return this.observer;
    }

    /**
     * Updates the observer.
     */
    public final void setObserver(FileObserver observer) {
        this.observer = observer;
    }

    /**
     * Returns the Id Time.
     */
    public final long getIdTime() {
        return this.idTime;
    }

    /**
     * Returns whether sub directories are included.
     */
    public final boolean isIncludeSubDir() {
        return this.includeSubDir;
    }

    /**
     * Updates the include Sub Dir.
     */
    public final void setIncludeSubDir(boolean includeSubDir) {
        this.includeSubDir = includeSubDir;
    }

    /**
     * Returns the Job Name.
     */
    public final String getJobName() {
        return this.jobName;
    }

    /**
     * Updates the job Name.
     */
    public final void setJobName(String jobName) {
        Intrinsics.checkNotNullParameter(jobName, "<set-?>");
        this.jobName = jobName;
    }

    /**
     * Returns whether the sub directory structure is kept.
     */
    public final boolean isKeepSubDir() {
        return this.keepSubDir;
    }

    /**
     * Updates the keep Sub Dir.
     */
    public final void setKeepSubDir(boolean keepSubDir) {
        this.keepSubDir = keepSubDir;
    }

    /**
     * Returns the Last Time.
     */
    public final long getLastTime() {
        return this.lastTime;
    }

    /**
     * Updates the last Time.
     */
    public final void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    /**
     * Returns whether media scanning is needed.
     */
    public final boolean isNeedScanMedia() {
        return this.needScanMedia;
    }

    /**
     * Updates the need Scan Media.
     */
    public final void setNeedScanMedia(boolean needScanMedia) {
        this.needScanMedia = needScanMedia;
    }

    /**
     * Returns the Path From.
     */
    public final String getPathFrom() {
        return this.pathFrom;
    }

    /**
     * Updates the path From.
     */
    public final void setPathFrom(String pathFrom) {
        this.pathFrom = pathFrom;
    }

    /**
     * Returns the Path To.
     */
    public final String getPathTo() {
        return this.pathTo;
    }

    /**
     * Updates the path To.
     */
    public final void setPathTo(String pathTo) {
        this.pathTo = pathTo;
    }

    /**
     * Returns whether rules allow by default.
     */
    public final boolean isRuleIsDefaultAllow() {
        return this.ruleIsDefaultAllow;
    }

    /**
     * Updates the rule Is Default Allow.
     */
    public final void setRuleIsDefaultAllow(boolean ruleIsDefaultAllow) {
        this.ruleIsDefaultAllow = ruleIsDefaultAllow;
    }

    /**
     * Returns whether show Detail.
     */
    public final boolean isShowDetail() {
        return this.showDetail;
    }

    /**
     * Updates the show Detail.
     */
    public final void setShowDetail(boolean showDetail) {
        this.showDetail = showDetail;
    }

    /**
     * Returns whether show Notification.
     */
    public final boolean isShowNotification() {
        return this.showNotification;
    }

    /**
     * Updates the show Notification.
     */
    public final void setShowNotification(boolean showNotification) {
        this.showNotification = showNotification;
    }

    /**
     * Returns whether show Notification Separate.
     */
    public final boolean isShowNotificationSeparate() {
        return this.showNotificationSeparate;
    }

    /**
     * Updates the show Notification Separate.
     */
    public final void setShowNotificationSeparate(boolean showNotificationSeparate) {
        this.showNotificationSeparate = showNotificationSeparate;
    }

    /**
     * Returns whether skip Index Detect.
     */
    public final boolean isSkipIndexDetect() {
        return this.skipIndexDetect;
    }

    /**
     * Updates the skip Index Detect.
     */
    public final void setSkipIndexDetect(boolean skipIndexDetect) {
        this.skipIndexDetect = skipIndexDetect;
    }

    /**
     * Returns the Delay Time.
     */
    public final int getSyncDelayTime() {
        return this.syncDelayTime;
    }

    /**
     * Updates the sync Delay Time.
     */
    public final void setSyncDelayTime(int syncDelayTime) {
        this.syncDelayTime = syncDelayTime;
    }

    /**
     * Returns the Transfer Mode.
     */
    public final TransferMode getTransferMode() {
        return this.transferMode;
    }

    /**
     * Updates the transfer Mode.
     */
    public final void setTransferMode(TransferMode transferMode) {
        Intrinsics.checkNotNullParameter(transferMode, "<set-?>");
        this.transferMode = transferMode;
    }

    /**
     * Returns the Uri From.
     */
    public final String getUriFrom() {
        return this.uriFrom;
    }

    /**
     * Returns the Uri To.
     */
    public final String getUriTo() {
        return this.uriTo;
    }

    @Override
    public String toString() {
        long id = this.idTime;
        String name = this.jobName;
        boolean detail = this.showDetail;
        boolean start = this.isStart;
        String fromUri = this.uriFrom;
        String toUri = this.uriTo;
        String fromPath = this.pathFrom;
        String pathTo = this.pathTo;
        TransferMode mode = this.transferMode;
        boolean includeSub = this.includeSubDir;
        boolean keepSub = this.keepSubDir;
        boolean override = this.isOverride;
        boolean md5 = this.enableMd5;
        boolean skipIndex = this.skipIndexDetect;
        boolean notify = this.showNotification;
        boolean notifySeparate = this.showNotificationSeparate;
        boolean scanMedia = this.needScanMedia;
        int delay = this.syncDelayTime;
        boolean defaultAllow = this.ruleIsDefaultAllow;
        StringBuilder sb = new StringBuilder();
        sb.append("Task(id_time=");
        sb.append(id);
        sb.append(", jobName=");
        sb.append(name);
        sb.append(", showDetail=");
        sb.append(detail);
        sb.append(", isStart=");
        sb.append(start);
        sb.append(", uriFromString=");
        sb.append(fromUri);
        sb.append(", uriToString=");
        sb.append(toUri);
        sb.append(", pathFrom=");
        sb.append(fromPath);
        sb.append(", pathTo=");
        sb.append(pathTo);
        sb.append(", transferMode=");
        sb.append(mode);
        sb.append(", includeSubDir=");
        sb.append(includeSub);
        sb.append(", keepSubDir=");
        sb.append(keepSub);
        sb.append(", isOverride=");
        sb.append(override);
        sb.append(", enableMD5=");
        sb.append(md5);
        sb.append(", skipIndexDetect=");
        sb.append(skipIndex);
        sb.append(", showNotification=");
        sb.append(notify);
        sb.append(", showNotificationSeparate=");
        sb.append(notifySeparate);
        sb.append(", needScanMedia=");
        sb.append(scanMedia);
        sb.append(", syncDelayTime=");
        sb.append(delay);
        sb.append(", ruleIsDefaultAllow=");
        sb.append(defaultAllow);
        sb.append(')');
        return sb.toString();
    }

    /**
     * Adds listener.
     */
    public final void addListener(WatchRegistry.WatchListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        WatchRegistry.instance.addListener(this.idTime, listener);
    }

    /**
     * Returns the From File.
     */
    public final StorageFile getFromFile() {
        String path = this.pathFrom;
        if (path != null) {
            // Builds a StorageFile from pathFrom through the application repository without
            // checking that it exists; returns null while only uriFrom is set.
            return MyApplication.Companion.getRepository().createFile(path);
        }
        return null;
    }

    /**
     * Returns the To File.
     */
    public final StorageFile getToFile() {
        String path = this.pathTo;
        if (path != null) {
            return MyApplication.Companion.getRepository().createFile(path);
        }
        return null;
    }

    /**
     * Serializes the task.
     */
    public final String toJson() {
        String json;
        // Gson writes every non-static, non-transient field under its SerializedName key; lastTime
        // goes under its own field name and observer is left out. Any Throwable during
        // serialization makes the method return null instead of throwing.
        try {
            Result.Companion companion = Result.Companion;
            Gson gson = new Gson();
            json = gson.toJson(this);
        } catch (Throwable e) {
            Result.Companion companion2 = Result.Companion;
            ResultKt.createFailure(e);
            json = null;
        }
        return json;
    }

    /**
     * Removes the task through the store when it handles it, otherwise clears it from preferences.
     */
    public final void notifyRemoved() {
        // Same routing as setRunning, but through store.removeTask; a non-null answer, whatever
        // its value, ends the method.
        if (BillingRegistry.INSTANCE.isReady()) {
            EntitlementStore store = BillingRegistry.INSTANCE.getEntitlementStore();
            if (store != null) {
                Boolean handled = store.removeTask(this);
                if (handled != null) {
                    handled.booleanValue();
                    return;
                }
            }
        }
        // Clearing the slot removes the single stored task, whichever task this instance is.
        AppPreferences.instance.setTask1(null);
    }

    /**
     * Collects an existing file below the source path, honouring the sub directory setting.
     */
    public final void collectFile(Context context, String path) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(path, "path");
        String pathFrom = this.pathFrom;
        // Without a source path, or with skipIndexDetect off, nothing is collected.
        if (pathFrom == null || !this.skipIndexDetect) {
            return;
        }
        StorageFile file = MyApplication.Companion.getRepository().createFile(path);
        // Paths that no longer exist are dropped here, so the list only gains files that exist
        // when they are seen.
        if (!file.exists()) {
            file = null;
        }
        if (file == null) {
            return;
        }
        // non-empty path segments below the source directory
        String slice = StringsKt.drop(path, pathFrom.length());
        // drop removes as many leading characters as pathFrom has, without checking that path
        // starts with pathFrom, so the depth is only meaningful for paths under the source
        // directory.
        List<String> parts = StringsKt.split(slice, new String[]{"/"}, false, 0);
        ArrayList arrayList = new ArrayList();
        for (String part : parts) {
            if (part.length() > 0) {
                arrayList.add(part);
            }
        }
        // Example: with pathFrom "/a/src", path "/a/src/x/y.jpg" leaves "/x/y.jpg", which splits
        // into "", "x" and "y.jpg", and the two non-empty parts give depth 2. "/a/src/y.jpg" gives
        // depth 1, and "/a/src" itself gives depth 0.
        int depth = arrayList.size();
        // Without includeSubDir, depth 0 is always kept and depth 1 is kept only when the file
        // reports isFile(). Anything deeper is ignored.
        if (!this.includeSubDir) {
            if (depth == 1 && !file.isFile() || depth > 1) {
                return;
            }
        }
        ArrayList<StorageFile> files = getFiles();
        // The contains check relies on StorageFile equality, so seeing the same file again does
        // not add a second entry to the shared list.
        if (!files.contains(file)) {
            files.add(file);
        }
    }

    /**
     * Resolves uris to filesystem path identifiers.
     */
    public final void resolveUris() {
        String fromUri = this.uriFrom;
        boolean changed = false;
        if (fromUri != null) {
            // Every URI is recorded as a permitted URI before it is resolved.
            MyApplication.Companion.getUriDao().insert(new PermittedUri(fromUri));
            // Resolves the parsed URI against the application context; the resolver may return
            // null.
            ResolvedPath.Resolver resolver = ResolvedPath.DEFAULT;
            Context appContext = MyApplication.Companion.getAppContext();
            Uri uri = Uri.parse(fromUri);
            Intrinsics.checkNotNullExpressionValue(uri, "parse(this)");
            ResolvedPath resolved = resolver.resolve(appContext, uri);
            // A failed resolution leaves pathFrom null even though uriFrom is still cleared below,
            // so the source location is then lost from the saved task.
            this.pathFrom = resolved != null ? resolved.resolvePath() : null;
            // Clearing the URI means a second call skips this branch, so each side is resolved at
            // most once.
            this.uriFrom = null;
            changed = true;
        }
        String toUri = this.uriTo;
        if (toUri != null) {
            MyApplication.Companion.getUriDao().insert(new PermittedUri(toUri));
            ResolvedPath.Resolver resolver2 = ResolvedPath.DEFAULT;
            Context appContext2 = MyApplication.Companion.getAppContext();
            Uri uri2 = Uri.parse(toUri);
            Intrinsics.checkNotNullExpressionValue(uri2, "parse(this)");
            ResolvedPath resolved2 = resolver2.resolve(appContext2, uri2);
            this.pathTo = resolved2 != null ? resolved2.resolvePath() : null;
            this.uriTo = null;
            changed = true;
        }
        if (changed) {
            // Runs only when at least one side was resolved. Mask 1 forces start to false, so the
            // result goes to store.stopTask when the store handles it and to the preferences slot
            // otherwise.
            setRunning$default(this, false, 1, null);
        }
    }

    /**
     * Factory helpers for task models.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Creates new.
         */
        public final TransferTask createNew() {
            // 524286 is 2^19 - 2, which sets every mask bit from 2 up to 0x40000, so every
            // argument except idTime takes its default: jobName "", showDetail and isStart true,
            // null URIs and paths, MOVE, the other flags false, a delay of 1 second and
            // ruleIsDefaultAllow true.
            return new TransferTask(System.currentTimeMillis(), null, false, false, null, null, null, null, null, false, false, false, false, false, false, false, false, 0, false, 524_286, null);
        }

        /**
         * Returns the All Tasks.
         */
        public final List<TransferTask> getAllTasks() {
            // Tries the store's full list first. A missing store or a null list falls back to the
            // one task in preferences, wrapped in a single-element list.
            if (BillingRegistry.INSTANCE.isReady()) {
                EntitlementStore store = BillingRegistry.INSTANCE.getEntitlementStore();
                if (store != null) {
                    List<TransferTask> tasks = store.loadAll();
                    if (tasks != null) {
                        return tasks;
                    }
                }
            }
            Companion companion = TransferTask.Companion;
            try {
                Result.Companion resultCompanion = Result.Companion;
                TransferTask current = companion.loadCurrent();
                // loadCurrent returns null when nothing is stored or the JSON cannot be parsed,
                // which leads to the empty list below.
                List<TransferTask> tasks = current != null ? CollectionsKt.listOf(current) : null;
                if (tasks != null) {
                    return tasks;
                }
            } catch (Throwable e) {
                Result.Companion resultCompanion2 = Result.Companion;
                ResultKt.createFailure(e);
            }
            // A new mutable empty list each time, so callers can add to it without touching shared
            // state.
            return new ArrayList();
        }

        /**
         * Finds by Id.
         */
        public final TransferTask findById(long id) {
            TransferTask task;
            // The store's answer is used only when it finds a task; a null from the store also
            // falls back to preferences.
            if (BillingRegistry.INSTANCE.isReady()) {
                EntitlementStore store = BillingRegistry.INSTANCE.getEntitlementStore();
                if (store != null) {
                    task = store.findById(id);
                    if (task != null) {
                        return task;
                    }
                }
            }
            task = loadCurrent();
            // The stored task is returned only when its idTime equals the requested id, so an
            // unknown id gives null even though a task is stored.
            return task != null && task.getIdTime() == id ? task : null;
        }

        /**
         * Loads current.
         */
        public final TransferTask loadCurrent() {
            // Reads the one stored JSON string and parses it; a missing or bad value gives null
            // instead of an exception.
            return fromJson(AppPreferences.instance.getTask1());
        }

        private final TransferTask fromJson(String json) {
            TransferTask task;
            try {
                Result.Companion companion = Result.Companion;
                Gson gson = new Gson();
                // A null string makes this check throw, and the catch below turns that into a null
                // result, just like malformed JSON.
                Intrinsics.checkNotNull(json);
                // The class has no no-argument constructor, so Gson creates the object without
                // running either constructor. Their null checks and defaults do not apply, and any
                // key absent from the JSON leaves its field null, false or 0.
                task = gson.fromJson(json, TransferTask.class);
            } catch (Throwable e) {
                Result.Companion companion2 = Result.Companion;
                ResultKt.createFailure(e);
                task = null;
            }
            return task;
        }

        /**
         * Resolves the uris of all tasks.
         */
        public final void resolveAll() {
            // Resolves each task in turn. Each resolveUris that changes something saves through
            // setRunning, so with the preferences fallback the list holds one task and the slot is
            // written once at most.
            Iterator it = getAllTasks().iterator();
            while (it.hasNext()) {
                ((TransferTask) it.next()).resolveUris();
            }
        }
    }
}
