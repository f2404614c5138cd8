/*
 * Turns a notification action and its extras into an EventTracker event named
 * notification_<action>, copying only four known keys into its properties; the NotificationData
 * overload reads the same keys from the data's bundle.
 */
package com.garlatro.android.analytics

import android.content.Context
import android.os.Bundle
import com.shaadi.notificationdelegate.NotificationData
import org.json.JSONObject

class NotificationTracker(private val context: Context) {

    private val trackedKeys = listOf("notification_tid", "notification_type", "evt_ref", "notification_type_id")

    fun track(action: String, extras: Bundle?) {
        val properties = JSONObject()
        // A null extras or a missing key is skipped, so the properties may be empty.
        trackedKeys.forEach { key -> extras?.get(key)?.let { properties.put(key, it) } }
        EventTracker.track("notification_$action", properties, context)
    }

    fun track(action: String, notificationData: NotificationData) {
        track(action, notificationData.bundle)
    }
}
