// Stand-in for the notification-delegate library that the app imports, which no registry serves:
// the members that NotificationDelegate and NotificationPushWrapper call, written from those callers.
package com.shaadi.notificationdelegate

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/** Posts the notification for a message through the first delegate that handles its type. */
class DelegateManager(private val delegates: List<GenericDelegate>) {

    fun invoke(data: NotificationData, context: Context) {
        val delegate = delegates.firstOrNull { it.canHandle(data.type) } ?: return
        val notificationData = delegate.preModifyData(data)
        delegate.beforeNotification(context, notificationData)
        val id = delegate.getSendNotificationId(notificationData)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel("push", "Notifications", NotificationManager.IMPORTANCE_HIGH))
        }
        val builder = NotificationCompat.Builder(context, "push")
            .setContentTitle(notificationData.title)
            .setContentText(notificationData.text)
            .setSmallIcon(delegate.getSmallIcon(notificationData) ?: context.applicationInfo.icon)
            .setLargeIcon(delegate.getLargeIcon(context, notificationData))
            .setAutoCancel(true)
        delegate.getColor()?.let { builder.color = ContextCompat.getColor(context, it) }
        delegate.getSound(context)?.let { builder.setSound(it) }
        delegate.getDeleteIntent(context, notificationData)?.let { builder.setDeleteIntent(it) }
        notificationData.imageUrl?.let { delegate.provideBitmap(it) }?.let {
            builder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(it))
        }
        delegate.getContentIntent(context, notificationData)?.let {
            it.putExtra(NotificationData.cancelNotificationKey, true)
            it.putExtra(NotificationData.notificationIdKey, id)
            builder.setContentIntent(PendingIntent.getActivity(context, id, it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }
        manager.notify(id, builder.build())
        delegate.trackNotificationDelivery(context, notificationData)
    }
}
