/*
 * Hands each Firebase message's data map, as string extras, to NotificationPushWrapper started as
 * a service, and stores each new registration token in AppSession.
 */
package com.garlatro.android.service.fcm

import android.content.Intent
import android.os.Build
import com.garlatro.android.storage.prefs.AppSession
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FcmService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val intent = Intent(this, NotificationPushWrapper::class.java)
        message.data.forEach { (key, value) -> intent.putExtra(key, value) }
        // From API 26 a start from the background has to go through startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent) else startService(intent)
    }

    override fun onNewToken(token: String) {
        AppSession.getInstance(this).gcmToken = token
    }
}
