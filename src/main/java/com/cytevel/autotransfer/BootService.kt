/*
 * Hands off to the configured transfer mode, either directly or from a job. scheduleJob enqueues a
 * one-off job. When that job runs, onStartJob calls dispatchTransfer on Android O and later, and
 * on older versions it opens BootActivity after setting its pending flag. dispatchTransfer reads
 * the schedule setting and passes control to IntervalTransferService, TaskUtil or TaskService.
 */
package com.cytevel.autotransfer

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import com.cytevel.autotransfer.main.setting.model.Setting
import com.cytevel.autotransfer.main.task.TaskService
import logging.Logger
import app.util.NotificationHelper
import com.cytevel.autotransfer.main.setting.model.Schedule
import app.media.TaskUtil

class BootService : JobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        Logger.d("BootService: onStartJob")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            dispatchTransfer(this@BootService)
        } else {
            val intent = Intent(this@BootService, BootActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            BootActivity.setPendingBack(true)
            startActivity(intent)
        }
        // Returning false tells JobScheduler that all work finished inside this call, so no
        // jobFinished call follows.
        return false
    }

    override fun onStopJob(params: JobParameters): Boolean {
        Logger.d("BootService: onStopJob")
        return false
    }

    companion object {
        private val jobId: Int = 100020

        fun scheduleJob(context: Context) {
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            val serviceName = ComponentName(context, BootService::class.java)
            // The only condition is a 10000 ms override deadline, so the job runs within about ten
            // seconds at the latest. It is not persisted across reboots, and scheduling again with
            // the same jobId replaces a pending job.
            val builder = JobInfo.Builder(jobId, serviceName)
                .setOverrideDeadline(10000)
                .setPersisted(false)
            scheduler.schedule(builder.build())
        }

        /**
         * Starts transfers according to the schedule setting: a positive value is an
         * interval in hours, the other values select how the task service is started.
         */
        fun dispatchTransfer(context: Context) {
            val schedule : Int= Setting.Companion.instance.intSchedule

            // For example, a setting of 6 schedules IntervalTransferService to run every six
            // hours, while NEVER starts nothing at all.
            if (schedule > 0) {
                IntervalTransferService.schedulePeriodic(context, schedule)
            } else if (schedule == Schedule.INSTANCE.getONCE()) {
                TaskUtil.restartMoves()
            } else if (schedule != Schedule.INSTANCE.getNEVER()) {
                val intent = Intent(context, TaskService::class.java)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && schedule == Schedule.INSTANCE.getINSTANT_2()) {
                    context.startForegroundService(intent)
                } else {
                    // startService can throw, for example when background starts are refused. The
                    // failure is then shown as an error notification instead of crashing.
                    try {
                        context.startService(intent)
                    } catch (e: Exception) {
                        NotificationHelper.showErrorNotification(context)
                    }
                }
            }
        }
    }
}
