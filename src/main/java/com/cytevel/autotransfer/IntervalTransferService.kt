/*
 * Runs TaskUtil.restartMoves on a repeating JobScheduler job whose period is given in hours.
 * schedulePeriodic and cancelJob share the fixed jobId, so a new schedule replaces the previous
 * one and cancelJob removes it.
 */
package com.cytevel.autotransfer

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import logging.Logger
import app.media.TaskUtil

class IntervalTransferService : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        Logger.d("IntervalTransferService: onStartJob")
        TaskUtil.restartMoves()
        // False marks the run as finished at once, so the next run waits for the next period.
        return false
    }

    override fun onStopJob(params: JobParameters): Boolean {
        Logger.d("IntervalTransferService: onStopJob")
        return false
    }

    companion object {

        private val jobId: Int = 100021

        fun schedulePeriodic(context: Context, intervalHours: Int) {
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            val serviceName = ComponentName(context, IntervalTransferService::class.java)
            val builder = JobInfo.Builder(jobId, serviceName)
                .setPersisted(false)
                 .setPeriodic(intervalHours * 60 * 60 * 1000L)
                .setBackoffCriteria(
                    1000,
                    JobInfo.BACKOFF_POLICY_LINEAR
                )
            scheduler.schedule(builder.build())
        }

        fun cancelJob(context: Context) {
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            scheduler.cancel(jobId)
        }
    }
}
