/*
 * Supplies the app-specific choices that a generic notification pipeline asks for: the target
 * activity and action, icons, colour, notification id, extras and delivery tracking. The type id
 * read from the data's extras sets both the content intent's action and the notification id.
 * getLargeIcon picks the launcher icon, a downloaded image or a gender avatar. loadBitmap fetches
 * network images synchronously and also serves provideBitmap.
 */
package com.garlatro.android.notification

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.webkit.URLUtil
import com.garlatro.android.analytics.EventLogger
import com.garlatro.android.analytics.NotificationTracker
import com.garlatro.android.storage.prefs.AppSession
import com.garlatro.android.utils.BitmapUtils
import com.garlatro.android.ui.main.MainActivity
import com.sangam.deshastha.R
import com.shaadi.notificationdelegate.GenericDelegate
import com.shaadi.notificationdelegate.NotificationData
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.Random

class NotificationDelegate : GenericDelegate() {

  private fun genderDrawables(): Map<String, Int> {
    return mapOf(
      "gender_male" to R.drawable.male,
      "gender_female" to R.drawable.female
    )
  }

  /**
   * Only the "gender" key, in any case, maps to a drawable; every other key returns 0.
   */
  override fun actionDrawableMap(type: String, context: Context): Int {
    val gender = AppSession.getInstance(context).gender
    return when {
      type.equals("gender", true) -> {
        // Shows the opposite gender's avatar
        if (gender.equals("female", true))
          // Any stored gender other than "female" in any case, such as "Male" or an empty value,
          // selects the female drawable.
          genderDrawables()["gender_male"]!!
        else
          genderDrawables()["gender_female"]!!
      }
      else -> 0
    }
  }

  override fun actionMap(): Map<String, String> {
    return mapOf(
      "action_view" to Intent.ACTION_VIEW
    )
  }

  override fun activityMap(): Map<String, Class<*>?> {
    return mapOf(
      "mainActivity" to MainActivity::class.java
    )
  }

  override fun canHandle(type: String): Boolean {
    return true
  }

  override fun beforeNotification(context: Context, data: NotificationData) {
  }

  override fun getColor(): Int? {
    return R.color.colorPrimary
  }

  override fun getContentIntent(context: Context, data: NotificationData): Intent? {

    val intent = super.getContentIntent(context, data)

    if (intent != null) {
      val bundle = extractExtras(data)
      val bundleToPut = Bundle()
      bundleToPut.putString("source", "notification")
      // A missing or non-numeric type id is stored as -1.
      bundleToPut.putInt("notification_type_id", bundle?.getString("notification_type_id")?.toIntOrNull() ?: -1)

      intent.putExtras(bundleToPut)
      intent.putExtra("evt_ref", data.evtRef)
      intent.putExtra("entpt", data.evtRef)
      // Using the raw type id as the action makes intents of different types unequal under
      // Intent.filterEquals; a missing id leaves the action null.
      intent.action = bundle?.getString("notification_type_id")
      // CLEAR_TOP with SINGLE_TOP hands the intent to an existing instance of the target activity
      // at the top instead of stacking a new one.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    }

    return intent
  }

  override fun getDeleteIntent(context: Context, data: NotificationData): PendingIntent? {
    return null
  }

  override fun getLargeIcon(context: Context, data: NotificationData): Bitmap? {

    // The launcher icon is kept only when iconImageUrl is null.
    var avatarBitmap: Bitmap? = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher)

    data.iconImageUrl?.let {
      // An http or https value is downloaded on the calling thread; anything else is treated as a
      // key for actionDrawableMap, so "gender" gives the avatar. A failed download leaves
      // avatarBitmap null, and the method then returns null rather than the launcher icon.
      avatarBitmap = if (URLUtil.isHttpUrl(it) || URLUtil.isHttpsUrl(it)) {
        loadBitmap(it)
      } else {
        BitmapFactory.decodeResource(context.resources, actionDrawableMap(it, context))
      }
    }

    return if (avatarBitmap != null) {
      BitmapUtils.transform(avatarBitmap, avatarBitmap)
    } else {
      null
    }
  }

  override fun getSendNotificationId(data: NotificationData): Int {
    // Type id "12" gives notification id 12, so notifications of one type share an id; a missing
    // or non-numeric id makes parseInt throw, and a random id is used instead.
    return try {
      Integer.parseInt(extractExtras(data)?.getString("notification_type_id"))
    } catch (ex: Exception) {
      Random().nextInt()
    }
  }

  override fun getSmallIcon(data: NotificationData): Int? {
    return R.drawable.ic_stat
  }

  override fun getSound(context: Context): Uri? {
    return null
  }

  override fun preModifyData(data: NotificationData): NotificationData {

    // tid is copied only when present, while type and notificationId are always written.
    data.tid?.let { data.bundle.putString("notification_tid", it) }
    data.type.let { data.bundle.putString("notification_type", it) }
    data.notificationId.let { data.bundle.putInt("notification_id", it) }

    return data
  }

  override fun provideBitmap(imgUrl: String): Bitmap? {
    return loadBitmap(imgUrl)
  }

  override fun trackNotificationDelivery(context: Context, notificationData: NotificationData) {

    val bundle = Bundle()
    bundle.putString("notificaton_type", notificationData.type)
    EventLogger.logEvent("notification_delivered", bundle)

    // Delivery is reported twice: once as an analytics event carrying the type, and once through
    // NotificationTracker with the full data.
    NotificationTracker(context).track("delivered", notificationData = notificationData)
  }

  /**
   * Makes a blocking HTTP request and decodes the response body, closing the stream through use.
   * Returns null when the URL is malformed, when the connection or read fails, or when the body
   * does not decode as an image.
   */
  fun loadBitmap(url: String): Bitmap? {
    var bitmap: Bitmap?
    try {
      val connection = URL(url).openConnection() as HttpURLConnection
      connection.doInput = true
      connection.connect()
      val input = connection.inputStream
      bitmap = input.use { BitmapFactory.decodeStream(it) }
    } catch (e: MalformedURLException) {
      bitmap = null
      e.printStackTrace()
    } catch (e: IOException) {
      bitmap = null
      e.printStackTrace()
    }
    return bitmap
  }
}
