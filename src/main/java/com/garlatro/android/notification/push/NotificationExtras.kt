package com.garlatro.android.notification.push

/** Intent extras of a notification's content intent, as the notification-delegate library writes them. */
object NotificationExtras {
    const val urlKey = "url"
    const val cancelNotificationKey = "cancel_notification"
    const val notificationIdKey = "posted_notification_id"
}
