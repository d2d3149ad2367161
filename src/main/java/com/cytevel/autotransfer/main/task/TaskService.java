/*
 * Runs an Android service that keeps one MediaWatcher in a static field shared by every instance.
 * Each start command may move the service to the foreground, then creates the watcher only if none
 * exists. Destroy releases the watcher and clears the field, so the next start builds a fresh one.
 * Code outside the service can reach the same watcher through the companion's getOrCreateManager.
 */
package com.cytevel.autotransfer.main.task;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cytevel.autotransfer.main.setting.model.Schedule;
import com.cytevel.autotransfer.main.setting.model.Setting;

import app.media.MediaWatcher;

import logging.Logger;

import app.util.NotificationHelper;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class TaskService extends Service {

    public static final TaskServiceCompanion Companion = new TaskServiceCompanion(null);
    private static MediaWatcher manager;

    public static final MediaWatcher getManager() {
        return manager;
    }

    public static final void setManager(MediaWatcher mediaWatcher) {
        manager = mediaWatcher;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        // Returning null means clients cannot bind to this service.
        return null;
    }

    @Override
    public void onDestroy() {
        Logger.INSTANCE.log("TransferService: onDestroy");
        if (manager != null) {
            MediaWatcher mediaWatcher = manager;
            Intrinsics.checkNotNull(mediaWatcher);
            mediaWatcher.release();
            // Clearing the field makes the next onStartCommand create a new watcher instead of
            // reusing the released one.
            manager = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.INSTANCE.log("startService");
        // The service calls startForeground only when the schedule setting equals INSTANT_2.
        if (Setting.Companion.getInstance().getIntSchedule() == Schedule.INSTANCE.getINSTANT_2()) {
            startForeground(1, NotificationHelper.INSTANCE.buildRunningNotification(this));
        }

        Companion.getOrCreateManager();
        // START_STICKY asks the system to recreate the service after it is killed. The recreated
        // service gets onStartCommand again, which rebuilds the watcher if needed.
        return START_STICKY;
    }

    public static final class TaskServiceCompanion {

    private TaskServiceCompanion() {
    }

    public TaskServiceCompanion(DefaultConstructorMarker marker) {
        this();
    }

    public final MediaWatcher getOrCreateManager() {
        if (TaskService.getManager() == null) {
            Logger.INSTANCE.log("TransferItemManager.newInstance");
            TaskService.setManager(MediaWatcher.factory.create());
        }
        return TaskService.getManager();
    }
}
}
