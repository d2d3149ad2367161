/*
 * Runs numbered migration steps one after another on the main thread, using the stored
 * migrateVersion as the index of the last finished step. check runs the next step, increments the
 * version in that step's callback and then calls itself again. Steps therefore run in list order,
 * and the caller's listener fires once no step is left.
 */
package app.util

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import app.prefs.AppPreferences
import com.cytevel.autotransfer.main.task.model.TransferItem
import com.orm.SugarRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object MigrateUtil {

    private interface MigrationStep {
        fun run(listener: () -> Unit)
    }

    /**
     *
     *  0: First TransferItem as json into AppPreferences
     *  1: Delete all DBs
     *
     *  Note: Always insert new step into last
     */
    private val steps = listOf(
        TransferItemMigrator(),
        DatabaseResetStep()
    )

    private class TransferItemMigrator : MigrationStep {
        override fun run(listener: () -> Unit) {
            // Move transfer item
            val transferItem = SugarRecord.listAll(TransferItem::class.java)
                .getOrNull(0)

            if (transferItem != null) {
                val transfer = transferItem.toConfig()
                val json = transfer?.toJson()

                // The row is kept when no JSON could be made, but task1 is still overwritten, and
                // in that case it is set to null.
                if (json != null) transferItem.delete()

                AppPreferences.instance.task1 = json
            }

            listener()
        }
    }

    private class DatabaseResetStep : MigrationStep {
        override fun run(listener: () -> Unit) {
            SugarRecord.deleteAll(TransferItem::class.java)
            listener()
        }
    }

    fun check(activity: FragmentActivity, listener: () -> Unit) {
        activity.lifecycleScope.launch {
            val version = AppPreferences.instance.migrateVersion
            // With two steps and a stored version of 0, only step 1 runs before the listener,
            // while a version of -1 runs both.
            if (version < steps.size - 1) {
                withContext(Dispatchers.Main) {
                    steps[version + 1].run {
                        AppPreferences.instance.migrateVersion += 1
                        check(activity, listener)
                    }
                }
            } else {
                listener()
            }
        }

    }
}
