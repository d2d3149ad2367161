package app.util3

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import com.cytevel.autotransfer.BootActivity
import com.cytevel.autotransfer.main.common.wrapper.NotificationCancelReceiver
import net.cytevel.autotransfer.lite.R

object NotificationHelper {

    private const val channelId = "app_channel_1"
    private var nextNotificationId = 100
    var notificationCounts = j5.a_2<Long, Int>()
        private set

    @Synchronized
    fun showTransferNotification(context: Context, id:Long, title:String, messageBody:String, isProgress: Boolean) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = notificationManager.getNotificationChannel(channelId)
            if (channel == null) {
                val changes = NotificationChannel(channelId, context.getString(R.string.transfer_detail_fragment_switch_notification), NotificationManager.IMPORTANCE_LOW)
                changes.enableVibration(false)
                notificationManager.createNotificationChannel(changes)
            }
        }

        val anotherIntent = Intent(context, BootActivity::class.java)

        val fullBody = if (isProgress) messageBody else context.getString( R.string.notification_transfer_file_last)+ " " +messageBody
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val notificationBuilder = t.i_2
                .d_2(context, channelId)
                .m(R.drawable.ic_launcher_small)
                .l(BitmapFactory.decodeResource(context.resources, R.drawable.ic_launcher))
                .h(title)
                .n(t.i_2.b_2().h(fullBody))
                .g(fullBody)
                .i(-1)
                .f(PendingIntent.getActivity(context, 0, anotherIntent, 0))

        if (isProgress) {
            notificationManager.notify(nextNotificationId++, notificationBuilder.a())
        } else {
            var notiRequestCode = notificationCounts.f(id)
            var notiCount = 1
            if (notiRequestCode < 0) {
                notificationCounts.put(id, 1)
                notiRequestCode = notificationCounts.f(id)
            } else {
                notiCount = (notificationCounts.get(id) as Int) + 1
                notificationCounts.put(id, notiCount)
            }

            notificationBuilder.h(title + " " + notiCount + " " + context.getString(R.string.notification_transfer_file_number))

            // cancel intent handled by NotificationCancelReceiver
            val cancelIntent = Intent(context, NotificationCancelReceiver::class.java)
            cancelIntent.action = "notification_cancelled"
            cancelIntent.putExtra("id", id)
            val cancelPendingIntent = PendingIntent.getBroadcast(context, notiRequestCode, cancelIntent, PendingIntent.FLAG_CANCEL_CURRENT)
            notificationBuilder.j(cancelPendingIntent)

            val notification = notificationBuilder.a()
            notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
            notificationManager.notify(notiRequestCode + 10, notification)
        }

    }


    fun buildRunningNotification(context: Context): Notification {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val changes = NotificationChannel("app_notification", context.getString(R.string.notification_app_info_channel), NotificationManager.IMPORTANCE_LOW)
            changes.enableVibration(false)
            notificationManager.createNotificationChannel(changes)
        }
        val builder = t.i_2.d_2(context, "app_notification")
        builder.m(R.drawable.ic_launcher_small)
                .l(BitmapFactory.decodeResource(context.resources, R.drawable.ic_launcher))
                .h(context.getString(R.string.app_name))
                .g(context.getString( R.string.notification_app_running))
                .e(false)
                .i(4)
                .f(PendingIntent.getActivity(context, 0, Intent(context, BootActivity::class.java), 0))
        return builder.a()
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

        val notification = t.i_2
                .d_2(context, "app_notification")
                .m(R.drawable.ic_launcher_small)
                .l(BitmapFactory.decodeResource(context.resources, R.drawable.ic_launcher))
                .h(context.getString(R.string.app_name))
                .n(t.i_2.b_2().h(context.getString( R.string.notification_app_error)))
                .g(context.getString( R.string.notification_app_error))
                .i(-1)
                .e(true)
                .f(PendingIntent.getActivity(context, 0, anotherIntent, 0))

        notificationManager.notify(1, notification.a())

    }

}
