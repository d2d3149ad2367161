package worker

import app.media.TaskUtil
import app.transfer.task.TransferTask
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay

object TaskRunner {

    /**
     * Runs one pass over the started tasks. The result completes once none of them is running
     * any more (a task counts as running while isDoing is set).
     */
    fun runTask(): Deferred<Unit> = GlobalScope.async(Dispatchers.IO) {
        val started = TransferTask.getAll().filter { it.isStart }
        for (task in started) {
            TaskUtil.startMove(task.idTime)
        }
        while (started.any { it.isDoing }) {
            delay(100L)
        }
    }
}
