/*
 * Entitlements are read and written through PremiumRecord, and premium tasks live as JSON in the
 * "premium_tasks" preferences keyed by idTime. Every task method checks BillingRegistry.isPremium
 * first and answers null otherwise; exportTasks gets that check through loadAll. Task writes and
 * loadAll run under one lock. Export and import move tasks together with their TransferItemIgnore
 * rows as one JSON array.
 */
package app.upgrade

import android.content.Context
import android.net.Uri
import app.prefs.AppPreferences
import app.transfer.task.TransferTask
import billing.BillingRegistry
import billing.BillingUtil
import billing.result.Result
import com.cytevel.autotransfer.main.premium.model.PremiumRecord
import com.cytevel.autotransfer.main.task.model.TransferItemIgnore
import com.google.gson.Gson
import logging.Logger
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar

/**
 * The app's one EntitlementStore. Entitlements are PremiumRecord rows (sku -> JSON with the
 * purchase token, time, active flag and source); a premium user's tasks are kept here, many of
 * them, while a free user's single task stays in the task_1 preference.
 */
class PremiumEntitlementStore(context: Context) : EntitlementStore {
    /**
     * The application context keeps the store from holding an activity.
     */
    private val appContext = context.applicationContext
    /**
     * Keys are idTime in decimal; saving a task with the same id overwrites its entry.
     */
    private val taskPrefs = appContext.getSharedPreferences("premium_tasks", Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * Serializes changes to taskPrefs and the task_1 preference across threads.
     */
    private val lock = Any()

    /**
     * Fields missing from the JSON read as "", false and 0.
     */
    private class RecordedEntitlement(private val sku: String, json: JSONObject) : EntitlementStore.Entitlement {
        private val token = json.optString("purchaseToken")
        private val recordedActive = json.optBoolean("active")
        override val time: Long = json.optLong("time")

        /** A subscription stops being active when its period since the purchase time is over. */
        override val active: Boolean
            get() {
                if (!recordedActive) return false
                // Calendar clamps the day, e.g. a time on Jan 31 plus 3 months ends on Apr 30. A
                // time of 0 makes a subscription's period long over.
                val end = Calendar.getInstance().apply { timeInMillis = this@RecordedEntitlement.time }
                // Any other sku stays active while its recorded flag is set.
                when (sku) {
                    BillingUtil.Product.All_3m.sku -> end.add(Calendar.MONTH, 3)
                    BillingUtil.Product.All_1y.sku -> end.add(Calendar.YEAR, 1)
                    else -> return true
                }
                return System.currentTimeMillis() < end.timeInMillis
            }

        override fun purchaseToken(): String = token
    }

    override fun save(sku: String, purchaseToken: String, source: String, listener: (Result<Boolean>) -> Unit) {
        val data = JSONObject().apply {
            put("purchaseToken", purchaseToken)
            // The time stored is the moment of saving, so active's period counts from the save.
            put("time", System.currentTimeMillis())
            put("active", true)
            put("source", source)
        }
        PremiumRecord.Companion.upsert(sku, data.toString())
        // The listener runs synchronously on the caller's thread, after upsert returns.
        listener(Result.SuccessResult(true))
    }

    override fun find(sku: String): EntitlementStore.Entitlement? {
        // All records are loaded and the first with this sku is used; no match gives null.
        val record = PremiumRecord.Companion.findAll().firstOrNull { it.sku == sku } ?: return null
        return RecordedEntitlement(sku, JSONObject(record.data))
    }

    override fun findEntitlement(sku: String): EntitlementStore.Entitlement? = find(sku)

    private fun premium() = BillingRegistry.isPremium()

    private fun putTask(task: TransferTask): Boolean {
        val json = task.toJson() ?: return false
        // commit writes synchronously and its success becomes the result. A task whose toJson is
        // null gives false and writes nothing.
        return taskPrefs.edit().putString(task.idTime.toString(), json).commit()
    }

    /**
     * An entry that fails to parse, or is not a String, is skipped without notice.
     */
    private fun storedTasks(): List<TransferTask> = taskPrefs.all.values.mapNotNull { json ->
        runCatching { gson.fromJson(json as String, TransferTask::class.java) }.getOrNull()
    }

    override fun startTask(task: TransferTask): Boolean? {
        if (!premium()) return null
        synchronized(lock) { return putTask(task) }
    }

    override fun stopTask(task: TransferTask): Boolean? {
        if (!premium()) return null
        // Stopping stores the task just as starting does; whatever tells them apart travels inside
        // the task.
        synchronized(lock) { return putTask(task) }
    }

    override fun removeTask(task: TransferTask): Boolean? {
        if (!premium()) return null
        synchronized(lock) {
            // The task may still be the one kept in preferences from before the upgrade.
            if (TransferTask.loadCurrent()?.idTime == task.idTime) {
                // Clearing task_1 keeps loadAll from adding the task back.
                AppPreferences.INSTANCE.task1 = null
            }
            return taskPrefs.edit().remove(task.idTime.toString()).commit()
        }
    }

    /** The stored tasks plus the task kept in preferences from before the upgrade, by id. */
    override fun loadAll(): List<TransferTask>? {
        if (!premium()) return null
        synchronized(lock) {
            // A stored task wins over the preference task with the same id. The result is sorted
            // by idTime, e.g. stored 30 and 10 with current 20 give [10, 20, 30].
            val tasks = storedTasks().toMutableList()
            TransferTask.loadCurrent()?.let { current ->
                if (tasks.none { it.idTime == current.idTime }) tasks.add(current)
            }
            return tasks.sortedBy { it.idTime }
        }
    }

    /**
     * Each lookup reloads and parses every task.
     */
    override fun findById(id: Long): TransferTask? = loadAll()?.firstOrNull { it.idTime == id }

    /** Writes all tasks with their ignore rules: [{"task": {...}, "ignores": [{...}]}]. */
    override fun exportTasks(uri: Uri): Boolean? {
        // Null for a non-premium user, through loadAll.
        val tasks = loadAll() ?: return null
        return runCatching {
            val backup = JSONArray()
            tasks.forEach { task ->
                val ignores = JSONArray()
                TransferItemIgnore.Companion.findByItemId(task.idTime).forEach { ignore ->
                    ignore.toJson()?.let { ignores.put(it) }
                }
                // A null toJson throws here, which makes the whole export answer false.
                backup.put(JSONObject().put("task", JSONObject(task.toJson()!!)).put("ignores", ignores))
            }
            // "wt" truncates, so a shorter backup leaves no tail of the old file; a null stream
            // throws and gives false.
            appContext.contentResolver.openOutputStream(uri, "wt")!!.use {
                it.write(backup.toString().toByteArray())
            }
            true
        }.getOrElse {
            Logger.log("exportTasks: $it")
            false
        }
    }

    /** Reads a backup written by exportTasks; each task replaces the one with the same id. */
    override fun importTasks(uri: Uri): Boolean? {
        if (!premium()) return null
        return runCatching {
            val text = appContext.contentResolver.openInputStream(uri)!!.use { it.readBytes().toString(Charsets.UTF_8) }
            val backup = JSONArray(text)
            for (i in 0 until backup.length()) {
                val entry = backup.getJSONObject(i)
                val task = gson.fromJson(entry.getJSONObject("task").toString(), TransferTask::class.java)
                // A failed store ends the import with false; entries already imported stay.
                check(startTask(task) == true)
                // Old ignore rows are deleted first, so importing a backup twice adds no
                // duplicates.
                TransferItemIgnore.Companion.findByItemId(task.idTime).forEach { it.delete() }
                val ignores = entry.optJSONArray("ignores") ?: JSONArray()
                for (j in 0 until ignores.length()) {
                    val json = ignores.getJSONObject(j)
                    TransferItemIgnore(task.idTime).apply {
                        // Missing fields fall back to "" and 0.
                        filename = json.optString("filename")
                        cond = json.optInt("cond")
                    }.save()
                }
            }
            true
        }.getOrElse {
            Logger.log("importTasks: $it")
            false
        }
    }
}
