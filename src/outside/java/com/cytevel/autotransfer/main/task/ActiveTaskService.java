/*
 * Keeps one TransferItemManager in a static field for as long as this service lives. Each
 * onStartCommand creates the manager through the companion if it is absent. onDestroy releases it
 * and clears the field, so the next start builds a fresh one. When the stored schedule equals
 * ServiceModes' foreground mode, the service first promotes itself to foreground with the
 * ServiceNotification notification. Binding is not offered: onBind returns null.
 */
package com.cytevel.autotransfer.main.task;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cytevel.autotransfer.main.setting.model.Setting;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

import logging.DebugLog;

import notifications.ServiceNotification;

import settings.ServiceModes;

import transfer.TransferItemManager;

public final class ActiveTaskService extends Service {
    public static final Companion Companion = new Companion(null);
    /**
     * Static, so every instance and the companion share it; it is null before the first start and
     * again after onDestroy.
     */
    private static TransferItemManager transferItemManager;
    /**
     * Simple class name, used as the prefix of every log line from this service.
     */
    private final String tag = Reflection.getOrCreateKotlinClass(ActiveTaskService.class).getSimpleName();

    public static final class Companion {
        private Companion() {
        }

        /**
         * Creates the manager only when the field is null, so repeated start commands reuse the
         * same instance.
         */
        public final TransferItemManager getOrCreateTransferItemManager() {
            if (getTransferItemManager() == null) {
                DebugLog.INSTANCE.log("TransferItemManager.newInstance");
                setTransferItemManager(TransferItemManager.Companion.newInstance());
            }
            return getTransferItemManager();
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public static final TransferItemManager getTransferItemManager() {
        return transferItemManager;
    }

    public static final void setTransferItemManager(TransferItemManager manager) {
        transferItemManager = manager;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        DebugLog.INSTANCE.log(this.tag + " - onBind");
        return null;
    }

    @Override
    public void onDestroy() {
        DebugLog.INSTANCE.log(this.tag + ": onDestroy");
        TransferItemManager manager = transferItemManager;
        if (manager != null) {
            Intrinsics.checkNotNull(manager);
            // The manager is released before the field is cleared; after clearing,
            // getOrCreateTransferItemManager builds a new one on the next start.
            manager.release();
            transferItemManager = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int i, int i2) {
        DebugLog.INSTANCE.log(this.tag + " - onStartCommand");
        // Foreground promotion depends on the stored schedule setting, not on anything in the
        // start intent.
        if (Setting.Companion.getInstance().getIntSchedule() == ServiceModes.INSTANCE.getForegroundMode()) {
            ServiceNotification serviceNotification = ServiceNotification.INSTANCE;
            startForeground(serviceNotification.getNotificationId(), serviceNotification.build(this));
        }
        // The return value is discarded; the call only ensures the static field is filled.
        Companion.getOrCreateTransferItemManager();
        // 1 is START_STICKY, so the system may recreate the service after killing it and call this
        // method again with a null intent.
        return 1;
    }
}
