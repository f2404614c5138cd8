package com.garlatro.android.notification.push

import com.shaadi.notificationdelegate.NotificationData

/** Intent extras of a notification's content intent, as the notification-delegate library writes them. */
object NotificationExtras {
    /**
     * These alias the library's constants, so the keys always match the ones it writes.
     */
    const val urlKey = NotificationData.urlKey
    const val cancelNotificationKey = NotificationData.cancelNotificationKey
    const val notificationIdKey = NotificationData.notificationIdKey
}
