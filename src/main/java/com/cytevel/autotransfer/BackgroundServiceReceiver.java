/*
 * Turns two broadcast actions into service starts. An "active_task" broadcast starts TaskService,
 * and an "one_time_task" broadcast goes to OneTimeTaskService.Companion.start. Any other action,
 * or a null intent, starts nothing. The whole body sits in a catch-all that prints the stack
 * trace, so no failure leaves onReceive.
 */
package com.cytevel.autotransfer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.cytevel.autotransfer.main.setting.model.Schedule;
import com.cytevel.autotransfer.main.setting.model.Setting;
import com.cytevel.autotransfer.main.task.TaskService;
import com.cytevel.autotransfer.main.task.OneTimeTaskService;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import logging.Logger;

public final class BackgroundServiceReceiver extends BroadcastReceiver {
    /**
     * Holds no members and exists only to be built through the marker constructor.
     */
    public static final Companion Companion = new Companion(null);
    /**
     * Compared against the incoming intent's action to pick the TaskService branch.
     */
    private static final String activeTaskAction = "active_task";
    private static final String oneTimeTaskAction = "one_time_task";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // The action and extras are read null-safely because the intent may be null; a null
            // intent is logged as "null - null".
            Logger.INSTANCE.log("BackgroundServiceReceiver - onReceive: " + (intent == null ? null : intent.getAction()) + " - " + (intent == null ? null : intent.getExtras()));
            // A null context throws here and is caught by the outer catch, so nothing is started
            // and only a stack trace is printed.
            Intrinsics.checkNotNull(context);
            // areEqual accepts a null action, so a null intent falls through both checks without
            // throwing.
            if (Intrinsics.areEqual(intent == null ? null : intent.getAction(), activeTaskAction)) {
                Intent serviceIntent = new Intent(context, TaskService.class);
                // The foreground start is used only on API 26+ and only when the schedule is the
                // foreground one. Everything else uses a plain startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Setting.Companion.getInstance().getIntSchedule() == Schedule.INSTANCE.getINSTANT_2()) {
                    context.startForegroundService(serviceIntent);
                } else {
                    // A failing startService is caught locally, so its error is printed
                    // instead of skipping the rest.
                    try {
                        context.startService(serviceIntent);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            } else {
                // Reached for every action other than "active_task"; actions matching neither
                // string are ignored.
                if (Intrinsics.areEqual(intent == null ? null : intent.getAction(), oneTimeTaskAction)) {
                    OneTimeTaskService.Companion.start(context);
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
