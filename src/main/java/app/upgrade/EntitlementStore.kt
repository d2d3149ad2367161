package app.upgrade

import android.net.Uri
import app.transfer.task.TransferTask
import billing.result.Result

/**
 * The premium feature: the recorded entitlements and, for a premium user, the task list. The
 * task methods answer null when they do not handle the call (not premium), so the caller falls
 * back to the single task kept in preferences.
 */
interface EntitlementStore {
    fun importTasks(uri: Uri): Boolean?

    fun exportTasks(uri: Uri): Boolean?

    fun startTask(task: TransferTask): Boolean?

    fun stopTask(task: TransferTask): Boolean?

    fun removeTask(task: TransferTask): Boolean?

    fun loadAll(): List<TransferTask>?

    fun findById(id: Long): TransferTask?

    fun save(sku: String, purchaseToken: String, source: String, listener: (Result<Boolean>) -> Unit)

    fun find(sku: String): Entitlement?

    fun findEntitlement(sku: String): Entitlement?

    interface Entitlement {
        fun purchaseToken(): String
        val time: Long
        val active: Boolean
    }
}
