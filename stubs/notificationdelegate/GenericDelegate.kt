// Stand-in for the notification-delegate library that the app imports, which no registry serves:
// the members that NotificationDelegate and NotificationPushWrapper call, written from those callers.
package com.shaadi.notificationdelegate

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle

/** What an app tells DelegateManager about the notifications of the types it handles. */
abstract class GenericDelegate {

    abstract fun canHandle(type: String): Boolean
    abstract fun activityMap(): Map<String, Class<*>?>
    abstract fun actionMap(): Map<String, String>
    abstract fun actionDrawableMap(type: String, context: Context): Int
    abstract fun preModifyData(data: NotificationData): NotificationData
    abstract fun beforeNotification(context: Context, data: NotificationData)
    abstract fun getSendNotificationId(data: NotificationData): Int
    abstract fun getSmallIcon(data: NotificationData): Int?
    abstract fun getLargeIcon(context: Context, data: NotificationData): Bitmap?
    abstract fun getColor(): Int?
    abstract fun getSound(context: Context): Uri?
    abstract fun getDeleteIntent(context: Context, data: NotificationData): PendingIntent?
    abstract fun provideBitmap(imgUrl: String): Bitmap?
    abstract fun trackNotificationDelivery(context: Context, notificationData: NotificationData)

    fun extractExtras(data: NotificationData): Bundle? = data.bundle

    /** Opens the activity that the data names, with the action it names and all its fields as extras. */
    open fun getContentIntent(context: Context, data: NotificationData): Intent? {
        val activity = activityMap()[data.activity] ?: return null
        val intent = Intent(context, activity)
        actionMap()[data.action]?.let { intent.action = it }
        extractExtras(data)?.let { intent.putExtras(it) }
        return intent
    }
}
