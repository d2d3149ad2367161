/*
 * Holds one transfer job's settings (source and target paths and URIs, mode, copy and notification
 * flags, sync delay) and serializes them to JSON along with the job's ignore entries. Runtime
 * state is not kept in instance fields but keyed by id_time: running state lives in TransferState,
 * while the restart list and the per-job list of pending updated files live in companion maps
 * shared by every instance. recordUpdatedFile fills that pending list and removeUpdatedFile prunes
 * it, so two instances with the same id_time see the same state.
 */
package com.cytevel.autotransfer.main.transfer.model

import android.content.Context
import android.net.Uri
import android.os.FileObserver
import b.d.a.a_2
import c.c.e_2
import c.c.f.f_2
import com.cytevel.autotransfer.common.document.DocumentFinder
import com.cytevel.autotransfer.main.data.database.AppDatabase
import org.json.JSONArray
import org.json.JSONObject

class TransferItem : e_2() {
    var job_name: String? = null

    /**
     * Key for all shared state and for lookups in getItemById; getCreateNewItem sets it from the
     * current clock in milliseconds.
     */
    @f_2
    var id_time: Long = 0

    var path_from: String? = null
    var path_to: String? = null
    var showNotification: Boolean = false
    var showNotificationSeparate: Boolean = false
    var skip_index_detect: Boolean = false
    var isStart: Boolean = true
    var uri_from: String? = null
    var uri_to: String? = null
    var mode: Int = TransferMode.getDefaultMode()
    var includeSubDir: Boolean = false
    var keepSubDir: Boolean = false
    var showDetail: Boolean = true
    var isOverride: Boolean = false
    var md5: Boolean = false
    var needScanMedia: Boolean = false
    var isBlackListMode:Boolean = true

    var int_sync_delay:Int = 1

    @c.c.f.b_2
    var last_modified_max: Long = 0

    @c.c.f.b_2
    var fileObserver: FileObserver? = null

    /**
     * Read from TransferState on each access, so it reflects setEnabled calls made through any
     * instance with the same id_time.
     */
    val isRunning: Boolean
        get() = TransferState.isRunning(this.id_time)

    val isRestart: Boolean
        get() = TransferItem.list_restart.contains(this.id_time)

    /**
     * int_sync_delay is in seconds, e.g. 3 gives 3000.
     */
    val syncDelayMillis: Int
        get() = int_sync_delay * 1000

    val uriFrom: Uri?
        get() = uri_from?.let { Uri.parse(it) }

    val uriTo: Uri?
        get() = uri_to?.let { Uri.parse(it) }

    /**
     * Creates and stores an empty list on first access, so callers always get the stored list and
     * adding to it changes the shared map.
     */
    val updatedFilesInPathToInternal: MutableList<a_2>
        get() {
            var list: ArrayList<a_2>? = TransferItem.map_file_updated.get(id_time)
            if (list == null) {
                list = ArrayList()
                TransferItem.map_file_updated.put(id_time, list)
            }

            return list
        }

    /**
     * Returns null if any put or any ignore entry's toJson throws. id_time, the URIs, isStart and
     * showDetail are not written.
     */
    fun getJsonData(): JSONObject? {
        var json: JSONObject? = null;
        try {
            json = JSONObject();

            json.put("job_name", job_name)
            json.put("path_from", path_from)
            json.put("path_to", path_to)
            json.put("mode", mode);
            json.put("includeSubDir", includeSubDir);
            json.put("keepSubDir", keepSubDir);
            json.put("isOverride", isOverride);
            json.put("md5", md5);
            json.put("skip_index_detect", skip_index_detect)
            json.put("showNotification", showNotification)
            json.put("showNotificationSeparate", showNotificationSeparate)
            json.put("needScanMedia", needScanMedia)
            json.put("int_sync_delay", int_sync_delay)
            json.put("isBlackListMode", isBlackListMode)


            val arrayIgnore = JSONArray()
            for (ignore in TransferItemIgnore.getListByTransferId(id_time)) {
                arrayIgnore.put(ignore.toJson())
            }

            json.put("list_ignore", arrayIgnore)
        } catch (ignored: Exception) {
            return null
        }


        return json
    }

    /**
     * Adds only when absent and removes only when present, so repeated calls leave at most one
     * entry per id_time.
     */
    fun setRestart(isRestart: Boolean) {
        val pos = list_restart.indexOf(id_time)
        if (isRestart && pos < 0) {
            list_restart.add(id_time)
        } else if (!isRestart && pos >= 0) {
            list_restart.removeAt(pos)
        }
    }

    fun setEnabled(enabled: Boolean) {
        TransferState.setRunning(id_time, enabled)
    }

    fun getFromFile(context: Context): a_2? {
        val uri = uriFrom
        return if (uri != null) a_2.b(context, uri) else null
    }

    fun getToFile(context: Context): a_2? {
        val uri = uriTo
        return if (uri != null) a_2.b(context, uri) else null
    }

    // Files are only collected while skip_index_detect is set
    fun recordUpdatedFile(context: Context, filePath: String?, isFromDirectory: Boolean) {
        if (path_from == null || filePath == null
            || !skip_index_detect
        ) {
            return
        }

        val fileItem: a_2?

        val filePathSub = (if (isFromDirectory) filePath.substring(path_from!!.length + 1) else filePath)

        fileItem = DocumentFinder.findFile(context, getFromFile(context)!!, filePathSub)
        if (fileItem != null) {
            // Empty segments are dropped, so "c/d.txt" gives two segments and is skipped below
            // unless includeSubDir is set; a single segment is also skipped when fileItem.f() is
            // true.
            val listPathSub = filePathSub.split("/").filter { it.isNotEmpty() }

            if (!includeSubDir && listPathSub.size == 1 && fileItem.f()) {
                return  // 하위 디렉토리를 포함하지 않으면 1개 레벨의 폴더만 색인누락 감지
            }

            if (listPathSub.size > 1 && !includeSubDir) {
                return  // 하위 디렉토리를 포함하지 않으면 1개 레벨의 폴더만 색인누락 감지
            }
            val lstItem = updatedFilesInPathToInternal

            // Entries are compared by e(), so the same file is recorded once per job.
            if (lstItem.any { it.e() == fileItem.e() }) {
                return
            }

            lstItem.add(fileItem)

        }
    }

    /**
     * Does nothing when this job has no pending list yet.
     */
    fun removeUpdatedFile(fileTarget: a_2) {
        val mapListFile = TransferItem.map_file_updated
        val lstFile = mapListFile.get(id_time)
        lstFile?.removeAll { it.e() == fileTarget.e() }
    }

    fun addListener(listener: TransferState.Listener) {
        TransferState.addListener(id_time, listener)
    }


    companion object {
        /**
         * When isMultipleItemsAllowed is false, at most one item is returned, and any exception or
         * error from e_2.a yields an empty list.
         */
        val listAll: ArrayList<TransferItem>
            get() {
                if (AppDatabase.isMultipleItemsAllowed()) {
                    return ArrayList(e_2.d(TransferItem::class.java))
                } else {
                    val listItem = ArrayList<TransferItem>()

                    try {
                        val item = e_2.a(TransferItem::class.java)
                        if (item != null) {
                            listItem.add(item)
                        }
                    } catch (ignored: Exception) {
                    } catch (ignored: Throwable) {
                    }
                    return listItem
                }
            }

        fun getCreateNewItem(): TransferItem {
            val item = TransferItem()
            item.id_time = System.currentTimeMillis()
            return item
        }

        fun getItemById(id: Long): TransferItem? {
            // Passes "1" as the last argument; getOrNull(0) returns null when nothing matches the
            // id.
            return e_2.a(TransferItem::class.java, "idtime=?", arrayOf(id.toString() + ""), null, null, "1").getOrNull(0)
        }

        /**
         * Shared by all instances and holds job ids, not items.
         */
        private val list_restart = ArrayList<Long>()

        //전송완료되지 않은 파일 목록
        private val map_file_updated = HashMap<Long, ArrayList<a_2>>()
    }

}
