package app.taskdetail

import android.content.Context
import app.dialog.RadioDialog
import com.cytevel.autotransfer.main.task.model.TransferMode
import net.cytevel.autotransfer.lite.R

/**
 * Picks a transfer mode. The rows follow TransferMode's order, so a row's index is the mode's
 * ordinal. Cancel leaves the mode unchanged.
 */
object TransferModeDialog {
    fun show(context: Context, current: TransferMode, callback: (TransferMode) -> Unit) {
        val titles = listOf(
            R.string.transfer_detail_fragment_mode_dialog_rb_move_label,
            R.string.transfer_detail_fragment_mode_dialog_rb_copy_label,
            R.string.transfer_detail_fragment_mode_dialog_rb_sync_one_label,
            R.string.transfer_detail_fragment_mode_dialog_rb_sync_two_label
        ).map { context.getString(it) }
        RadioDialog.showTitles(context, titles, current.ordinal) { index ->
            if (index != null) {
                callback(TransferMode.values()[index])
            }
        }
    }
}
