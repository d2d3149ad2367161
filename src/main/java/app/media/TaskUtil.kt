/*
 * Moves or copies the files of a transfer task from its source folder to its target folder on a
 * background AsyncTask, and keeps rerunning it until nothing is left to do. startMove marks the
 * task id as watched in WatchRegistry, loads the task and builds a MoveLauncher. The launcher's
 * startTask runs a fresh MoveCompleteTask, which transfers files through moveChildren or
 * moveNested. In onPostExecute that task waits out the sync delay and decides whether to start
 * again, using WatchRegistry's reference count to stop after a few rounds. Copy mode records each
 * copied file's modification time in TransferItemIndex, keyed by the parent folder's index id, the
 * task id and the name, so later rounds and checkConflicts can tell unchanged files from new or
 * edited ones.
 */
package app.media

import android.content.Context
import android.os.AsyncTask
import com.cytevel.autotransfer.MyApplication
import com.cytevel.autotransfer.main.task.model.TransferItemIgnore
import com.cytevel.autotransfer.main.task.model.TransferItemIndex
import com.cytevel.autotransfer.main.task.model.TransferMode
import errors.TaskNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import logging.Logger
import app.transfer.task.TransferTask
import net.cytevel.autotransfer.lite.R
import app.util.NotificationHelper
import app.storage.ConflictAction
import app.storage.StorageFile
import app.storage.transfer.FileTransfer
import kotlin.concurrent.thread

object TaskUtil {
    // Returns false when an indexed file in the tree changed since it was transferred
    private fun checkConflicts(file: StorageFile, includeSubFile: Boolean, parentFileId: Long, taskId: Long): Boolean {
        // A folder that cannot be listed counts as unchanged.
        val children = file.listFiles()
        if (children == null) {
            return true
        } else {
            for (child in children) {
                // Records form a tree: each is looked up under its parent folder's record id,
                // starting from 0 at the source root, so this reaches the same records
                // moveChildren creates for the same names.
                val fi = TransferItemIndex.Companion.findOrCreate(parentFileId, taskId, child.getName())
                if (child.isFile()) {
                    // -1 is what moveFile stores for ignored files, so they never count as
                    // changed.
                    if (fi.lastModified == -1L) {
                        continue
                    }
                    if (child.lastModified() == fi.lastModified) {
                        continue
                    }
                    // Any other stored time that differs, including the 0 that moveFile treats as
                    // never copied, means the file is new or edited since its last recorded copy.
                    return false
                } else if (includeSubFile) {
                    // Subfolders are walked only when included, each under its own record id.
                    if (!checkConflicts(child, includeSubFile, fi.id, taskId)) {
                        return false
                    }
                }
            }
        }

        return true
    }

    // Transfers the files of a transfer item in the background
    open class MoveTask(private val context: Context, private val item: TransferTask, private val autoRun: Boolean) :
        AsyncTask<String?, Void, String>() {
        /**
         * Filter rules for this task, loaded once in init from its idTime.
         */
        private val ignores: MutableList<TransferItemIgnore> = ArrayList()
        /**
         * Counts files skipped by the filter outside copy mode; MoveCompleteTask compares it with
         * the source's file count. Each round builds a new task, so it starts at 0 every round.
         */
        var skipped: Int = 0
            private set
        /**
         * Copies or moves every file of parent into targetParent and, when includeDirs is set,
         * recreates subfolders and recurses into them; returns true only if every child succeeded.
         * levelParentId is the index id of the folder at this level, 0 for the root.
         */
        @Synchronized
        private fun moveChildren(
            parent: StorageFile?,
            targetParent: StorageFile?,
            copyMode: Boolean,
            includeDirs: Boolean,
            keepDirs: Boolean,
            override: Boolean,
            levelParentId: Long
        ): Boolean {
            if (parent == null || targetParent == null || !targetParent.exists()) {
                return false
            }
            val children = parent.listFiles()
            var success = true
            if (children != null) {
                for (child in children) {
                    // Checked before each child, so a stopped manual task or one marked pending
                    // ends the pass early and the caller sees false.
                    if ((!item.isStart && !autoRun) || item.isPending) {
                        return false
                    }
                    if (child.isFile()) {
                        // A failed file does not stop the loop; the remaining children are still
                        // tried.
                        if (!moveFile(child, targetParent, copyMode, override, levelParentId)) {
                            success = false
                        }
                    } else if (includeDirs) {
                        var target = targetParent.findChild(child.getName())
                        if (target == null) {
                            target = targetParent.createDirectory(child.getName())
                        }
                        // A name already taken by a file, or a folder that could not be made,
                        // counts as a failure for this child.
                        if (target != null && target.exists() && !target.isFile()) {
                            try {
                                val fi = TransferItemIndex.Companion.findOrCreate(levelParentId, item.idTime, target.getName())
                                if (moveChildren(child, target, copyMode, includeDirs, keepDirs, override, fi.id)) {
                                    // The source folder is deleted only when moving and not
                                    // keeping folders; in copy mode it stays.
                                    if (!copyMode && !keepDirs) {
                                        child.delete()
                                    }
                                    continue
                                }
                            } catch (e: Exception) {
                            }
                        }
                        // Reached when the folder could not be made, or its recursion failed or
                        // threw.
                        success = false
                    }
                }
            }

            return success
        }

        /**
         * Transfers one file and updates its index record; true means the file is in place at the
         * target, either transferred now or found already there.
         */
        private fun moveFile(
            file: StorageFile?,
            targetParent: StorageFile?,
            copyMode: Boolean,
            override: Boolean,
            levelParentId: Long
        ): Boolean {
            if (file == null || targetParent == null) {
                return false
            }

            if (targetParent.isFile()) {
                return false
            }

            val path = file.getPath()
            val lastModified = file.lastModified()
            Logger.log("file: " + path + ", lastModified: " + lastModified + "," + System.currentTimeMillis())
            // Files changed within the last syncDelayMillis are left for a later round. lastTime
            // keeps the newest such time, so MoveCompleteTask waits until that file is old enough:
            // with a 5000 ms delay and a file changed 2000 ms ago, the next check comes after
            // about 3000 ms.
            if (lastModified + item.syncDelayMillis > System.currentTimeMillis()) {
                if (lastModified > item.lastTime) {
                    item.lastTime = lastModified
                }
                return false
            }

            try {
                val filename = file.getName()
                var ti: TransferItemIndex? = null
                val ignored = isIgnored(filename, item.isRuleIsDefaultAllow)
                // Only copy mode consults the index.
                if (copyMode) {
                    ti = TransferItemIndex.Companion.findOrCreate(levelParentId, item.idTime, filename!!)
                    if (ignored) {
                        // Storing -1 keeps checkConflicts from counting the ignored file as
                        // changed; in copy mode ignored files are not added to skipped.
                        ti.updateLastModified(-1L)
                        return false
                    }
                    // 0 is treated as never copied: a same-named target of the same length, with
                    // the same MD5 digest when that check is enabled, is taken as an earlier copy
                    // and only recorded.
                    if (ti.lastModified == 0L) {
                        val exists = targetParent.findChild(filename)
                        if (exists != null && exists.length() == file.length()) {
                            if (!item.isEnableMd5) {
                                ti.updateLastModified(file.lastModified())
                                return true
                            }
                            if (file.computeMd5() == exists.computeMd5()) {
                                ti.updateLastModified(file.lastModified())
                                return true
                            }
                        }
                    } else if (ti.lastModified == lastModified) {
                        // The time matches the last recorded copy, so the file is already done.
                        return true
                    }
                }

                if (ignored) {
                    skipped++
                    return false
                }

                val policy = if (override) {
                    ConflictAction.OVERRIDE
                } else {
                    ConflictAction.RENAME
                }
                // In copy mode with RENAME a taken name sends the copy to "name (n)", so the
                // same-named target found below is the file that was already there.
                val renamed = copyMode && !override && targetParent.hasChild(filename) == true
                if (!FileTransfer.transfer(context, file, targetParent, policy, !copyMode)) {
                    return false
                }

                val newFile = targetParent.findChild(filename) ?: return false
                Logger.log("file.exists:" + file.exists() + ", newFile.exists:" + newFile.exists() + ", same:" + (file.length() == newFile.length()))

                if (copyMode) {
                    if (!file.exists() || !newFile.exists()) {
                        return false
                    }
                    if (!renamed && file.length() != newFile.length()) {
                        // A copy whose length differs is deleted and the file fails, leaving its
                        // index record unchanged so a later round tries it again.
                        newFile.delete()
                        return false
                    }
                    // ti is always set when copyMode is, so this records the copied file's time.
                    ti!!.updateLastModified(file.lastModified())
                } else {
                    if (!newFile.exists()) {
                        return false
                    }
                }

                if (item.isShowNotification) {
                    val transTitle =
                        context.getString(R.string.notification_transfer_file_moved)
                    NotificationHelper.showTransferNotification(
                        context,
                        item.idTime,
                        transTitle,
                        path!!,
                        item.isShowNotificationSeparate
                    )
                }

                if (item.isNeedScanMedia) {
                    newFile.scanMedia()
                    if (!copyMode) {
                        file.scanMedia()
                    }
                }

                return true
            } catch (e: Exception) {
                // Any exception fails only this file; callers go on with the rest.
                e.printStackTrace()
                return false
            }
        }

        /**
         * Copies each path listed in item.files into target, rebuilding its folders relative to
         * from, and drops entries from the list once done, so an empty list tells MoveCompleteTask
         * to stop.
         */
        private fun moveNested(from: StorageFile?, target: StorageFile?, override: Boolean) {
            if (from == null || target == null || !target.exists()) {
                return
            }

            // The list is copied because removeFile changes item.files inside the loop.
            val cached = ArrayList(item.files)
            for (file in cached) {
                try {
                    // Entries that no longer exist, and ignored files, keep removed true and are
                    // dropped without copying.
                    var removed = true
                    if (file.exists() && (!file.isFile() || !isIgnored(file.getName(), item.isRuleIsDefaultAllow))) {
                        var parentDocument: StorageFile = target
                        var parentIndex: Long = 0
                        removed = false

                        val path = from.getPath()
                        val tPath = file.getPath()
                        // Example: from "/a" and entry "/a/x/y.jpg" give "x/y.jpg", split into [x,
                        // y.jpg]. The first loop finds or creates folder x and its index record,
                        // and the second hands y.jpg to moveFile in copy mode under that record's
                        // id.
                        val noRoot = tPath!!.substring(path!!.length + 1)
                        val pathArrays = noRoot.split("/")
                        val paths: MutableList<String> = ArrayList()
                        for (p in pathArrays) {
                            // Empty pieces from doubled or trailing slashes are dropped.
                            if (p.isNotEmpty()) {
                                paths.add(p)
                            }
                        }

                        val tmpPaths = ArrayList(paths)
                        while (true) {
                            if (tmpPaths.size <= 0) {
                                break
                            }

                            if (tmpPaths.size == 1 && file.isFile()) {
                                // removed follows moveFile, so a file that failed or was deferred
                                // stays listed for the next round.
                                removed = moveFile(file, parentDocument, true, override, parentIndex)
                                break
                            }

                            val name = tmpPaths.removeAt(0)
                            var found = parentDocument.findChild(name)
                            if (found == null) {
                                found = parentDocument.createDirectory(name)
                            }

                            if (found == null) {
                                // Without this folder nothing deeper can be placed, and the entry
                                // stays listed.
                                break
                            }

                            parentDocument = found

                            if (!parentDocument.exists()) {
                                break
                            }

                            val ti = TransferItemIndex.Companion.findOrCreate(parentIndex, item.idTime, name)
                            parentIndex = ti.id

                            if (tmpPaths.size == 0 && !file.isFile()) {
                                // A listed folder counts as done once it exists at the target; its
                                // contents are not copied here.
                                item.removeFile(file)
                            }
                        }
                    }

                    if (removed) {
                        item.removeFile(file)
                    }
                } catch (e: Exception) {
                    // An exception keeps the entry listed.
                    e.printStackTrace()
                }
            }
        }

        // Returns whenDefaultAllow as soon as a rule matches, otherwise its negation
        private fun isIgnored(filename: String?, whenDefaultAllow: Boolean): Boolean {
            // Rules are checked in order and the first whose test passes decides. Cond 1 passes
            // when the name lacks the rule's text as a prefix, 2 when it ends with it, 3 when it
            // does not end with it, 4 when it contains it, 5 when it does not contain it, and any
            // other value when it starts with it. Example: a single cond 2 rule ".tmp" with
            // whenDefaultAllow true ignores "a.tmp" but not "a.jpg"; with false both results flip.
            for (ti in ignores) {
                if (ti.cond == 1) {
                    if (!filename!!.startsWith(ti.filename)) {
                        return whenDefaultAllow
                    }
                } else if (ti.cond == 2) {
                    if (filename!!.endsWith(ti.filename)) {
                        return whenDefaultAllow
                    }
                } else if (ti.cond == 3) {
                    if (!filename!!.endsWith(ti.filename)) {
                        return whenDefaultAllow
                    }
                } else if (ti.cond == 4) {
                    if (filename!!.contains(ti.filename)) {
                        return whenDefaultAllow
                    }
                } else if (ti.cond == 5) {
                    if (!filename!!.contains(ti.filename)) {
                        return whenDefaultAllow
                    }
                } else {
                    if (filename!!.startsWith(ti.filename)) {
                        return whenDefaultAllow
                    }
                }
            }

            // With no rules, a name is ignored exactly when whenDefaultAllow is false.
            return !whenDefaultAllow
        }

        override fun doInBackground(vararg params: String?): String? {
            // MoveCompleteTask applies the same test, so each round's rerun check matches the pass
            // that just ran. The listed-files path is taken only for a manual, non-pending copy
            // run that skips index detection.
            val copyWithoutIndex = item.transferMode == TransferMode.COPY && item.isSkipIndexDetect && !autoRun && !item.isPending
            if (copyWithoutIndex) {
                moveNested(item.fromFile, item.toFile, item.isOverride)
            } else {
                moveChildren(
                    item.fromFile,
                    item.toFile,
                    item.transferMode == TransferMode.COPY,
                    item.isIncludeSubDir,
                    item.isKeepSubDir,
                    item.isOverride,
                    0
                )
            }
            // params is unused and the result is always null; the work lies in the side effects.
            return null
        }

        init {
            ignores.addAll(TransferItemIgnore.Companion.findByItemId(item.idTime))
        }
    }

    /**
     * Each startTask call runs a new MoveCompleteTask, since an AsyncTask executes only once.
     */
    private class MoveLauncher(val task: TransferTask, val src: StorageFile, val taskId: Long, val autoRun: Boolean) {

        fun startTask() {
            // Setting lastTime syncDelayMillis in the past makes the wait after the pass start
            // near zero unless moveFile deferred a newer file.
            task.lastTime = System.currentTimeMillis() - task.syncDelayMillis
            MoveCompleteTask(this, MyApplication.getAppContext(), task, autoRun).execute()
        }
    }

    // Retries the transfer after the sync delay while files are left over
    private class MoveCompleteTask(private val launcher: MoveLauncher, context: Context, task: TransferTask, autoRun: Boolean) :
        MoveTask(context, task, autoRun) {

        override fun onPostExecute(s: String?) {
            // A task flagged pending during the pass is cleared and handed back to startMove
            // rather than retried here.
            if (launcher.task.isPending) {
                launcher.task.isPending = false
                launcher.task.isDoing = false
                startMove(launcher.task.idTime)
                return
            }
            // A stopped manual task ends here with isDoing cleared.
            if (!launcher.task.isStart && !launcher.autoRun) {
               launcher.task.isDoing = false
                return
            }
            GlobalScope.launch(Dispatchers.IO) {
                // Waits until syncDelayMillis have passed since lastTime; a zero or negative value
                // returns at once.
                delay(launcher.task.syncDelayMillis - (System.currentTimeMillis() - launcher.task.lastTime))
                // The reference count for the task id counts reruns; once it exceeds 4, the task
                // stops whatever is left.
                val retry = WatchRegistry.instance.getRefCount(launcher.taskId)
                var run = true
                var counter = true
                Logger.log("retry = $retry")
                if (retry > 4) {
                    counter = false
                    run = false
                } else {
                    if (launcher.task.transferMode == TransferMode.COPY) {
                         if (launcher.task.isSkipIndexDetect && !launcher.autoRun && !launcher.task.isPending  ) {
                             // With no index, a rerun happens only while listed files remain.
                             run = launcher.task.files.isNotEmpty()
                         }  else if (retry != 0) {
                             // The first round (retry 0) always reruns once; later rounds rerun
                             // only if checkConflicts finds a new or changed file.
                             run = !checkConflicts(launcher.src, launcher.task.isIncludeSubDir, 0, launcher.task.idTime)
                         }
                     } else {
                         // Moved files leave the source, so a count above skipped means some files
                         // remain.
                         run = launcher.src.countFiles(launcher.task.isIncludeSubDir) != skipped
                     }
                }

                if (run) {
                    if (counter) {
                        WatchRegistry.instance.increment(launcher.taskId)
                    }
                    launcher.startTask()
                    Logger.log("isDoing = " + launcher.task.isDoing + " (move again)")
                    return@launch
                }
                delay(100L)
                launcher.task.isDoing = false
                Logger.log("isDoing = " + launcher.task.isDoing + " (finish)")
            }
        }
    }

    /**
     * Runs on a plain thread so reading all tasks stays off the caller's thread; only tasks marked
     * started are resumed.
     */
    fun restartMoves() {
        thread {
            for (task in TransferTask.getAll()) {
                if (task.isStart) {
                    startMove(task.idTime)
                }
            }
        }

    }

    fun startMove(taskId: Long, autoRun :Boolean = false) {
        // The watched flag allows one chain of rounds per task id; a second call while it is set
        // returns at once.
        if (!WatchRegistry.instance.isWatched(taskId)) {
            WatchRegistry.instance.setWatched(taskId, true)
        } else {
            return
        }

        GlobalScope.launch(Dispatchers.IO) {
            var mLauncher : MoveLauncher?
            try {
                val task = TransferTask.findByIdTime(taskId)?:throw TaskNotFoundException()
                val folder = task.fromFile
                if (folder ==null || !folder.exists()) {
                    throw TaskNotFoundException()
                }
                val toFolder = task.toFile
                if (toFolder == null || !toFolder.exists()) {
                    throw TaskNotFoundException()
                }

                mLauncher = MoveLauncher(task, folder, taskId, autoRun)
                mLauncher.startTask()
            } catch (e: Throwable) {
                // Any failure, including a missing task or folder, clears the flag so a later
                // startMove can try again.
                WatchRegistry.instance.setWatched(taskId, false)
            }
        }
    }
}
