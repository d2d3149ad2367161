/*
 * Handles a broadcast by reading a notification id from the intent and setting that id's entry in
 * the counter map held by NotificationHelper to zero.
 */
package com.cytevel.autotransfer.main.common.wrapper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.NotificationHelper;

import kotlin.jvm.internal.Intrinsics;

public final class NotificationCancelReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        try {
            // A missing "id" extra yields -1, so the entry under key -1 is reset instead; any
            // exception from the lookup or the put is caught and dropped, so it does not escape
            // onReceive.
            long notificationId = intent.getLongExtra("id", -1);
            NotificationHelper.INSTANCE.getNotificationCounts().put(notificationId, 0);
        } catch (Exception e) {
            // ignored
        }
    }
}
