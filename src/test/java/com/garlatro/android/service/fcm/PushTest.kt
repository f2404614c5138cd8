/*
 * Robolectric tests of the push path from FcmService through NotificationPushWrapper to the posted
 * notification and the MainActivity it opens, plus the new-token path into cookies and the gender
 * action icon. The helper push delivers one message and runs the wrapper's work on the test
 * thread, so each check afterwards reads finished results.
 */
package com.garlatro.android.service.fcm

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.webkit.CookieManager
import android.webkit.WebView
import com.garlatro.android.notification.NotificationDelegate
import com.garlatro.android.storage.prefs.AppSession
import com.garlatro.android.ui.main.MainActivity
import com.google.firebase.messaging.RemoteMessage
import com.sangam.deshastha.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PushTest {

    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val url = "https://www.portal.example/inbox"

    /** Delivers a message to FcmService and runs the NotificationPushWrapper work it starts. */
    private fun push(typeId: String) {
        // setupService creates FcmService; under Robolectric the service it starts is only
        // recorded, not run, and is read back from nextStartedService.
        Robolectric.setupService(FcmService::class.java).onMessageReceived(RemoteMessage.Builder("app")
            .setData(mapOf("title" to "New interest", "text" to "Someone likes you", "notification_type_id" to typeId,
                "url" to url, "activity" to "mainActivity", "type" to "interest")).build())
        val started = shadowOf(app).nextStartedService
        assertEquals(NotificationPushWrapper::class.java.name, started.component!!.className)
        val wrapper = Robolectric.buildService(NotificationPushWrapper::class.java, started).create().get()
        // onHandleIntent is declared in NotificationPushWrapper and not public, so reflection
        // calls it with the very intent the service was started with.
        NotificationPushWrapper::class.java.getDeclaredMethod("onHandleIntent", Intent::class.java)
            .apply { isAccessible = true }.invoke(wrapper, started)
    }

    @Test
    fun pushPostsNotificationThatOpensMainActivity() {
        push("7")
        // push("7") is expected to post under id 7, the value of notification_type_id.
        val notification = notifications.getNotification(7)
        assertEquals("New interest", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Someone likes you", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(R.drawable.ic_stat, notification.smallIcon.resId)
        assertNotNull(notification.getLargeIcon())
        val content = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, content.component!!.className)
        // The message carried the string "7", yet the content intent must hold it as an int.
        assertEquals(7, content.getIntExtra("notification_type_id", -1))
        assertEquals(url, content.getStringExtra("url"))
        // EventTracker writes only to the log, so delivery tracking is checked by message prefix
        // under its tag.
        assertTrue(ShadowLog.getLogsForTag("EventTracker").any { it.msg.startsWith("notification_delivered") })
    }

    @Test
    fun nonNumericTypeIdStillPosts() {
        push("interest")
        // A type id that is not a number must still post one notification; only the count is
        // checked, not the id.
        assertEquals(1, notifications.allNotifications.size)
    }

    @Test
    fun newTokenReachesCookies() {
        Robolectric.setupService(FcmService::class.java).onNewToken("t1")
        assertEquals("t1", AppSession.getInstance(app).gcmToken)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Building MainActivity writes the cookies, and the stored token must be among them for
        // the portal domain.
        assertTrue(CookieManager.getInstance().getCookie(".portal.example").contains("gcmToken=t1"))
    }

    @Test
    fun tapLoadsUrlAndClearsNotification() {
        push("7")
        val content = shadowOf(notifications.getNotification(7).contentIntent).savedIntent
        // Launching MainActivity with the saved content intent acts as the tap.
        val controller = Robolectric.buildActivity(MainActivity::class.java, content).setup()
        val webView = shadowOf(controller.get().findViewById<WebView>(R.id.actMain_webView))
        assertEquals(url, webView.lastLoadedUrl)
        // Opening cancels notification 7, using the cancel flag and posted id put on the content
        // intent.
        assertNull(notifications.getNotification(7))
        assertTrue(ShadowLog.getLogsForTag("EventLogger").any { it.msg.startsWith("notification_opened") })
        assertTrue(ShadowLog.getLogsForTag("EventTracker").any { it.msg.startsWith("notification_click") })
        // A later intent with another url must not change the loaded page.
        controller.newIntent(Intent().putExtra("notification_type_id", 7).putExtra("url", "https://other.example/"))
        assertEquals(url, webView.lastLoadedUrl)
    }

    @Test
    fun genderIconIsTheOppositeOfStoredGender() {
        AppSession.getInstance(app).gender = "female"
        // The gender icon is the opposite of the stored gender: female gives the male drawable,
        // male the female one.
        assertEquals(R.drawable.male, NotificationDelegate().actionDrawableMap("gender", app))
        AppSession.getInstance(app).gender = "male"
        assertEquals(R.drawable.female, NotificationDelegate().actionDrawableMap("gender", app))
    }
}
