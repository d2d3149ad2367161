/*
 * Formats epoch-millisecond times with a given pattern, using the device's default locale and time
 * zone.
 */
package app.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateFormatter {
    /** Null when there is no time. */
    fun format(time: Long?, pattern: String): String? {
        if (time == null) return null
        return SimpleDateFormat(pattern, Locale.getDefault()).format(Date(time))
    }
}
