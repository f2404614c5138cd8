// Stand-in for the notification-delegate library that the app imports, which no registry serves:
// the members that NotificationDelegate and NotificationPushWrapper call, written from those callers.
package com.shaadi.notificationdelegate

import android.os.Bundle

/** A push message's data: every field in bundle, and the ones a notification shows as properties. */
class NotificationData private constructor(val bundle: Bundle) {

    companion object {
        const val urlKey = "url"
        const val cancelNotificationKey = "cancel_notification"
        const val notificationIdKey = "posted_notification_id"

        fun parser(map: Map<String, String>): NotificationData {
            val bundle = Bundle()
            map.forEach { (key, value) -> bundle.putString(key, value) }
            return NotificationData(bundle)
        }
    }

    var type: String = ""
    var tid: String? = null
    var evtRef: String? = null
    var iconImageUrl: String? = null
    var notificationId: Int = 0
    var title: String? = null
    var text: String? = null
    var activity: String? = null
    var action: String? = null
    var imageUrl: String? = null

    /** Reads the fields from the message's data. */
    fun make() {
        type = bundle.getString("type", "")
        tid = bundle.getString("tid")
        evtRef = bundle.getString("evt_ref")
        iconImageUrl = bundle.getString("icon_image_url")
        notificationId = bundle.getString("notification_id")?.toIntOrNull() ?: 0
        title = bundle.getString("title")
        text = bundle.getString("text")
        activity = bundle.getString("activity")
        action = bundle.getString("action")
        imageUrl = bundle.getString("image_url")
    }
}
