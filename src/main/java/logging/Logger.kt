package logging

import android.util.Log

/**
 * The app's one logger: every message goes to android.util.Log.
 */
object Logger {
    private const val TAG = "AutoTransfer"

    fun log(msg: String) {
        Log.d(TAG, msg)
    }

    fun log(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun d(msg: String) = log(msg)
}
