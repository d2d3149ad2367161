package com.cytevel.autotransfer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.cytevel.autotransfer.main.task.ActiveTaskService;
import com.cytevel.autotransfer.main.task.OneTimeTaskService;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import logging.DebugLog;

import policy.StartPolicy;

/**
 * Starts task services for two broadcast actions, "active_task" and "one_time_task". Any other or
 * missing action does nothing. Anything thrown while handling is caught and printed, so onReceive
 * does not propagate it.
 */
public final class BackgroundServiceReceiver extends BroadcastReceiver {
    public static final Companion Companion = new Companion(null);
    private static final String activeTaskAction = "active_task";
    private static final String oneTimeTaskAction = "one_time_task";

    @Override
    public void onReceive(Context context, Intent intent) {
        Object result;
        try {
            Result.Companion companion = Result.Companion;
            DebugLog.INSTANCE.log("BackgroundServiceReceiver - onReceive: " + (intent == null ? null : intent.getAction()) + " - " + (intent == null ? null : intent.getExtras()));
            // A null context throws here; the outer catch handles it like any other failure.
            Intrinsics.checkNotNull(context);
            if (Intrinsics.areEqual(intent == null ? null : intent.getAction(), activeTaskAction)) {
                Intent serviceIntent = new Intent(context, ActiveTaskService.class);
                // The foreground start is used only on API 26+ and only when
                // StartPolicy.Foreground is enabled. Everything else uses a plain startService.
                if (Build.VERSION.SDK_INT >= 26 && StartPolicy.Foreground.isEnabled()) {
                    result = context.startForegroundService(serviceIntent);
                } else {
                    // A failing startService is caught locally, so its error becomes the result
                    // instead of skipping the rest.
                    try {
                        result = Result.b(context.startService(serviceIntent));
                    } catch (Throwable throwable) {
                        Result.Companion failureCompanion = Result.Companion;
                        result = Result.b(ResultKt.createFailure(throwable));
                    }
                    result = Result.a(result);
                }
            } else {
                if (Intrinsics.areEqual(intent == null ? null : intent.getAction(), oneTimeTaskAction)) {
                    OneTimeTaskService.Companion.start(context);
                }
                result = Unit.INSTANCE;
            }
            result = Result.b(result);
        } catch (Throwable throwable) {
            Result.Companion failureCompanion = Result.Companion;
            result = Result.b(ResultKt.createFailure(throwable));
        }
        // Failures are only printed, never rethrown to the broadcast framework.
        Throwable error = Result.e(result);
        if (error != null) {
            error.printStackTrace();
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
