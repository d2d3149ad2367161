/*
 * Runs a single background task inside a foreground service. start() launches the service, using a
 * foreground start on Android O and later and a plain start before that. onStartCommand then shows
 * the running notification, runs TaskRunner.runTask() in the lifecycle scope and stops the service
 * once the task ends, whether it succeeds or fails.
 */
package com.cytevel.autotransfer.main.task

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

import logging.Logger

import worker.TaskRunner

import app.util.NotificationHelper

class OneTimeTaskService : LifecycleService() {
    companion object {
        fun start(context: Context) {
            val intent = Intent(context, OneTimeTaskService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Notify the user when the foreground service could not be started
                runCatching { context.startForegroundService(intent) }
                    .onFailure { NotificationHelper.showErrorNotification(context) }
            } else {
                // Below O, any start failure is dropped silently and no error notification is
                // shown.
                runCatching { context.startService(intent) }
            }
        }
    }

    private val tag = OneTimeTaskService::class.simpleName

    override fun onBind(intent: Intent): IBinder? = null

    override fun onDestroy() {
        Logger.log("$tag: onDestroy")
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.log("$tag - onStartCommand")

        // Android requires startForeground soon after startForegroundService, or the app is
        // stopped with an error.
        startForeground(1, NotificationHelper.buildRunningNotification(this))
        lifecycleScope.launch {
            // runCatching absorbs task failures so stopSelf is always reached.
            runCatching { TaskRunner.runTask().await() }
            stopSelf()
        }

        // If the system kills the service, START_STICKY lets it be recreated, which calls
        // onStartCommand again and reruns the task.
        return START_STICKY
    }
}
