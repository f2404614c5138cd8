/*
 * Handles one intent at a time on the IntentService worker thread. The intent's string extras
 * become a map, which is parsed into NotificationData and passed to a DelegateManager holding a
 * single NotificationDelegate. On Android O and later, the service first enters the foreground
 * with a plain placeholder notification. After delivery it leaves the foreground and removes that
 * notification. createBuilder registers a high-importance channel on those versions before it
 * builds.
 */
package com.garlatro.android.service.fcm

import android.app.IntentService
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import androidx.core.app.NotificationCompat
import com.garlatro.android.notification.NotificationDelegate
import com.sangam.deshastha.R
import com.shaadi.notificationdelegate.DelegateManager
import com.shaadi.notificationdelegate.NotificationData
import java.util.Random

class NotificationPushWrapper : IntentService("NPushWrapper") {

  /**
   * Only String-valued extras are kept; values of other types give null from getString and are
   * dropped.
   */
  private fun bundleToMap(bundle: Bundle?): Map<String, String> {
    val map = mutableMapOf<String, String>()
    bundle?.keySet()?.forEach { key ->
      bundle.getString(key)?.let {
        map[key] = it
      }
    }
    return map
  }

  fun buildNotification(title: String, manager: NotificationManager,
                        context: Context): Notification {
    val builder: NotificationCompat.Builder = createBuilder(context, manager, "Sangam", "Sangam Notifications", "min")
    builder.setShowWhen(false)
    builder.setContentTitle(title)
    builder.setSmallIcon(R.drawable.ic_stat)
    return builder.build()
  }

  fun createBuilder(context: Context, notificationManager: NotificationManager, channelID: String, channelName: String, channelPriority: String): NotificationCompat.Builder {

    var channelID = channelID
    var channelName = channelName
    var channelPriority = channelPriority

    // Empty arguments fall back to the default channel id, name and priority.
    if (TextUtils.isEmpty(channelID)) {
      channelID = "Sangam"
    }
    if (TextUtils.isEmpty(channelName)) {
      channelName = "Sangam Notifications"
    }
    if (TextUtils.isEmpty(channelPriority)) {
      channelPriority = "max"
    }


    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

      val channel = NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_HIGH)
      notificationManager.createNotificationChannel(channel)
      NotificationCompat.Builder(context, channelID)
    } else {

      NotificationCompat.Builder(context)
    }
    builder.setPriority(5)

    return builder
  }

  override fun onHandleIntent(intent: Intent?) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      try {
        // The placeholder gets a random id. If going into the foreground fails, the error is only
        // logged and delivery still proceeds.
        val notificationId = Random().nextInt()
        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = buildNotification("Notifications", notificationManager, applicationContext)
        startForeground(notificationId, notification)

      } catch (e: Exception) {
        e.printStackTrace()
      }
    }
    Log.d(FcmService::class.java.simpleName, "building data")


    // Any parse or delivery exception is swallowed silently, so the stopForeground step below
    // still runs.
    try {
      val map = bundleToMap(intent?.extras)
      val data = NotificationData.parser(map)
      val delegate = DelegateManager(
        listOf(NotificationDelegate())
      )
      data.make()
      delegate.invoke(data, applicationContext)
    } catch (ex: Exception) {
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      try {
        // Passing true removes the placeholder notification as the service leaves the foreground.
        stopForeground(true)
      } catch (e: Exception) {
        e.printStackTrace()
      }
    }
  }
}
