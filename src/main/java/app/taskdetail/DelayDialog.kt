package app.taskdetail

import android.content.Context
import app.dialog.InputDialog
import net.cytevel.autotransfer.lite.R

/**
 * Asks for a task's delay in seconds. Only a whole number of zero or more is passed on; other
 * input and Cancel leave the delay unchanged.
 */
object DelayDialog {
    fun show(context: Context, seconds: Int, callback: (Int) -> Unit) {
        InputDialog(
            context,
            context.getString(R.string.transfer_detail_fragment_delay_dialog_title),
            context.getString(R.string.transfer_detail_fragment_delay_dialog_hint),
            seconds.toString()
        ) { text ->
            text.trim().toIntOrNull()?.takeIf { it >= 0 }?.let(callback)
        }.show()
    }
}
