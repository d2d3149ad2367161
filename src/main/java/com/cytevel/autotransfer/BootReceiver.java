package com.cytevel.autotransfer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.prefs.AppPreferences;

/**
 * After a reboot, schedules the boot job when the "start on boot" setting is on. The boot job then
 * starts transfers according to the schedule setting.
 */
public final class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                && AppPreferences.instance.isStartOnBoot()) {
            BootService.Companion.scheduleJob(context);
        }
    }
}
