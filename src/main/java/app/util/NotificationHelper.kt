/*
 * Builds and posts the app's notifications: per-transfer progress and result notices, the notice
 * shown while the app is running, and an error notice. Transfer notices go on a low-importance
 * channel that is created only when it is absent. The other two share a second channel that is
 * created again on each call. Result notices are counted per transfer id in notificationCounts,
 * which callers can read but only this object writes.
 */
package app.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import androidx.collection.ArrayMap
import androidx.core.app.NotificationCompat
import com.cytevel.autotransfer.BootActivity
import com.cytevel.autotransfer.main.common.wrapper.NotificationCancelReceiver
import net.cytevel.autotransfer.lite.R

object NotificationHelper {

    private const val channelId = "app_channel_1"
    /**
     * Grows by one for each progress notice, so each one gets its own id and earlier ones stay on
     * screen instead of being replaced.
     */
    private var nextNotificationId = 100
    var notificationCounts = ArrayMap<Long, Int>()
        private set

    /**
     * Synchronized so that concurrent callers neither hand out the same id nor lose an increment
     * of a transfer's count.
     */
    @Synchronized
    fun showTransferNotification(context: Context, id:Long, title:String, messageBody:String, isProgress: Boolean) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = notificationManager.getNotificationChannel(channelId)
            // Created only the first time; later calls reuse the stored channel.
            if (channel == null) {
                val changes = NotificationChannel(channelId, context.getString(R.string.transfer_detail_fragment_switch_notification), NotificationManager.IMPORTANCE_LOW)
                changes.enableVibration(false)
                notificationManager.createNotificationChannel(changes)
            }
        }

        val anotherIntent = Intent(context, BootActivity::class.java)

        // Result notices get a fixed prefix before the message, while progress notices show the
        // message as given.
        val fullBody = if (isProgress) messageBody else context.getString( R.string.notification_transfer_file_last)+ " " +messageBody
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val notificationBuilder = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_launcher_small)
                .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.ic_launcher))
                .setContentTitle(title)
                .setStyle(NotificationCompat.BigTextStyle().bigText(fullBody))
                .setContentText(fullBody)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setContentIntent(PendingIntent.getActivity(context, 0, anotherIntent, 0))

        if (isProgress) {
            notificationManager.notify(nextNotificationId++, notificationBuilder.build())
        } else {
            // Derived from the transfer id, so it stays the same while other ids come and go.
            val notiRequestCode = id.hashCode()
            // Counts result notices per transfer id, so the third notice for one transfer shows
            // the count 3.
            val notiCount = (notificationCounts.get(id) ?: 0) + 1
            notificationCounts.put(id, notiCount)

            // The count and a suffix string are joined after the title with spaces, so for count 3
            // the title reads the title, then 3, then the suffix.
            notificationBuilder.setContentTitle(title + " " + notiCount + " " + context.getString(R.string.notification_transfer_file_number))

            // cancel intent handled by NotificationCancelReceiver
            val cancelIntent = Intent(context, NotificationCancelReceiver::class.java)
            cancelIntent.action = "notification_cancelled"
            cancelIntent.putExtra("id", id)
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with this request code, so
            // the receiver gets the current id extra.
            val cancelPendingIntent = PendingIntent.getBroadcast(context, notiRequestCode, cancelIntent, PendingIntent.FLAG_CANCEL_CURRENT)
            notificationBuilder.setDeleteIntent(cancelPendingIntent)

            val notification = notificationBuilder.build()
            notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
            // For transfer id 5 the hash is 5 and the notice is posted as id 15, so each new
            // result for that transfer replaces the previous one while its title carries the
            // running count.
            notificationManager.notify(notiRequestCode + 10, notification)
        }

    }


    /**
     * Returns the notification without posting it. Auto-cancel is off and only the light default
     * is set, so it comes with no default sound or vibration.
     */
    fun buildRunningNotification(context: Context): Notification {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel that already exists leaves it in place, so repeating this on each
            // call does not make duplicates.
            val changes = NotificationChannel("app_notification", context.getString(R.string.notification_app_info_channel), NotificationManager.IMPORTANCE_LOW)
            changes.enableVibration(false)
            notificationManager.createNotificationChannel(changes)
        }
        val builder = NotificationCompat.Builder(context, "app_notification")
        builder.setSmallIcon(R.drawable.ic_launcher_small)
                .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.ic_launcher))
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString( R.string.notification_app_running))
                .setAutoCancel(false)
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                .setContentIntent(PendingIntent.getActivity(context, 0, Intent(context, BootActivity::class.java), 0))
        return builder.build()
    }

    fun showErrorNotification(context: Context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val changes = NotificationChannel("app_notification", context.getString(R.string.notification_app_info_channel), NotificationManager.IMPORTANCE_LOW)
            changes.enableVibration(false)
            notificationManager.createNotificationChannel(changes)
        }

        val anotherIntent = Intent(context, BootActivity::class.java)

        anotherIntent.putExtra("goToSettingSchedule", true)


        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Auto-cancel removes this notice once it is tapped, unlike the running notice.
        val notification = NotificationCompat.Builder(context, "app_notification")
                .setSmallIcon(R.drawable.ic_launcher_small)
                .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.ic_launcher))
                .setContentTitle(context.getString(R.string.app_name))
                .setStyle(NotificationCompat.BigTextStyle().bigText(context.getString( R.string.notification_app_error)))
                .setContentText(context.getString( R.string.notification_app_error))
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                // Request code 1 keeps this intent apart from the other BootActivity intents (code 0),
                // so its goToSettingSchedule extra is not replaced by theirs.
                .setContentIntent(PendingIntent.getActivity(context, 1, anotherIntent, 0))

        // The fixed id 1 means a new error notice replaces an older one rather than adding
        // another.
        notificationManager.notify(1, notification.build())

    }

}
