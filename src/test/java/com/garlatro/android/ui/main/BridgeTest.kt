/*
 * Robolectric tests of the JavaScript interface MainActivity registers as fsNativeApp, called
 * straight from the test. The bridge comes from the shadow WebView of a freshly launched activity,
 * and each test checks effects on AppSession, cookies, started activities, toasts, the log or
 * JavaScript sent to the page.
 */
package com.garlatro.android.ui.main

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Toast
import com.garlatro.android.sms.SmsReceiver
import com.garlatro.android.storage.prefs.AppSession
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.sangam.deshastha.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BridgeTest {

    private val app = RuntimeEnvironment.getApplication()
    private val session = AppSession.getInstance(app)
    /**
     * JUnit makes a new instance per test, so each test gets its own activity and bridge.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = shadowOf(activity.findViewById<WebView>(R.id.actMain_webView))
    private val bridge = webView.getJavascriptInterface("fsNativeApp") as MainActivity.WebAppInterface

    private fun logged(tag: String, message: String) = ShadowLog.getLogsForTag(tag).any { it.msg.startsWith(message) }

    /**
     * Adds an activity in the WhatsApp package with an ACTION_SEND filter for any type, so
     * resolveActivity finds it and the sharer starts it.
     */
    private fun installWhatsApp() {
        val share = ComponentName("com.whatsapp", "com.whatsapp.ContactPicker")
        shadowOf(app.packageManager).addActivityIfNotPresent(share)
        shadowOf(app.packageManager).addIntentFilterForActivity(share, IntentFilter(Intent.ACTION_SEND, "*/*")
            .apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    /** Runs the main looper until an activity is started or the wait runs out. */
    private fun awaitStartedActivity(): Intent? {
        // Up to 100 rounds of 50 ms, about five seconds, for shares that start the activity later
        // rather than during the call.
        repeat(100) {
            ShadowLooper.idleMainLooper()
            shadowOf(activity).nextStartedActivity?.let { return it }
            Thread.sleep(50)
        }
        return null
    }

    @Test
    fun getDataReturnsDeviceJson() {
        session.gcmToken = "t9"
        val data = JSONObject(bridge.getData())
        assertEquals("2.8.1", data.getString("appVersion"))
        assertEquals("android", data.getString("os"))
        // deviceId is created on first read and kept for the install, so bridge and session agree.
        assertEquals(session.deviceId, data.getString("deviceId"))
        assertEquals("t9", data.getString("gcmToken"))
    }

    @Test
    fun loginStoresMemberAndLogoutClearsItAndResetsCookies() {
        // The login JSON uses the key memberlogin; the second login shows gender may be left out.
        bridge.onLogin("""{"memberlogin":"m1","gender":"female"}""")
        assertEquals("m1", session.memberLogin)
        assertEquals("female", session.gender)
        CookieManager.getInstance().setCookie(".portal.example", "session=abc; path=/")
        bridge.logout()
        // Tasks that logout posts to the main looper are run before the checks.
        ShadowLooper.idleMainLooper()
        // Logout leaves empty strings, not null, in both keys.
        assertEquals("", session.memberLogin)
        assertEquals("", session.gender)
        val cookies = CookieManager.getInstance().getCookie(".portal.example")
        assertFalse(cookies.contains("session=abc"))
        // Old cookies are gone and the device cookies are written again.
        assertTrue(cookies.contains("deviceId=${session.deviceId}"))

        bridge.onLogin("""{"memberlogin":"m2"}""")
        assertEquals("m2", session.memberLogin)
        // The member is stored without gender, and by now an Error line must be logged under
        // MainActivity.
        assertTrue(logged("MainActivity", "Error"))
    }

    @Test
    fun shareTextGoesToWhatsAppOrTellsPageItIsMissing() {
        bridge.shareProfileOverWhatsapp("""{"msg":"See my profile","img":""}""")
        ShadowLooper.idleMainLooper()
        // Without WhatsApp the page is told through whatsappNotFound(); an empty img means a
        // text-only share.
        assertEquals("javascript: whatsappNotFound()", webView.lastEvaluatedJavascript)

        installWhatsApp()
        bridge.shareProfileOverWhatsapp("""{"msg":"See my profile","img":""}""")
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("com.whatsapp", sent.`package`)
        assertEquals("See my profile", sent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun shareImageSavesItToCacheAndSendsItsUri() {
        installWhatsApp()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val picture = File(app.filesDir, "me.png")
        picture.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        bridge.shareProfileOverWhatsapp(JSONObject().put("msg", "My photo").put("img", picture.path).toString())
        val sent = awaitStartedActivity()!!
        assertEquals("My photo", sent.getStringExtra(Intent.EXTRA_TEXT))
        val uri = sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The image is re-saved as ProfilePic.JPEG in a cache subfolder and shared through the
        // app's FileProvider.
        assertEquals("com.sangam.deshastha.fileprovider", uri.authority)
        assertTrue(File(File(app.cacheDir, "cache"), "ProfilePic.JPEG").length() > 0)

        // A path to a missing file falls back to a text-only share with no stream extra.
        bridge.shareProfileOverWhatsapp(JSONObject().put("msg", "No photo").put("img", File(app.filesDir, "gone.png").path).toString())
        val textOnly = awaitStartedActivity()!!
        assertEquals("No photo", textOnly.getStringExtra(Intent.EXTRA_TEXT))
        assertFalse(textOnly.hasExtra(Intent.EXTRA_STREAM))
    }

    @Test
    fun trackEventReachesTrackerAndLogger() {
        bridge.trackEvent("e1", """{"k":"v"}""")
        assertTrue(logged("EventTracker", """e1 {"k":"v"}"""))
        // EventTracker logs the raw JSON and EventLogger a Bundle of it, each value put as a
        // string.
        assertTrue(logged("EventLogger", "e1 Bundle[{k=v}]"))
        bridge.trackEvent("e2", "not json")
        // Text that is not JSON sends nothing to EventTracker.
        assertFalse(logged("EventTracker", "e2"))
    }

    @Test
    fun inAppReviewFailureIsLogged() {
        // The review request is expected to fail here; the loop waits about five seconds for its
        // log line.
        bridge.askForInAppReview()
        repeat(100) {
            if (logged("MainActivity", "askForInAppReview: Request review flow failed")) return
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
        throw AssertionError("review request failure was not logged")
    }

    @Test
    fun makeToastShowsMessageLongOrShort() {
        // true selects LENGTH_LONG and false LENGTH_SHORT.
        bridge.makeToast("Saved", true)
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
        bridge.makeToast("Sent", false)
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().duration)
    }

    @Test
    fun smsListenerInjectsOtpAndStopsOnTimeout() {
        bridge.startSmsListener()
        // A SUCCESS broadcast reaches the SmsReceiver the bridge registered; from "Your code 0482"
        // the page gets '0482' through onOTPRecieved.
        app.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
            .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
            .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your code 0482"))
        ShadowLooper.idleMainLooper()
        assertEquals("javascript:onOTPRecieved('0482')", webView.lastLoadedUrl)

        app.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.TIMEOUT)))
        ShadowLooper.idleMainLooper()
        assertTrue(logged("EventLogger", "SMS_AUTO_READ_TIMEOUT"))
        // A TIMEOUT broadcast logs SMS_AUTO_READ_TIMEOUT and unregisters the receiver, so no
        // SmsReceiver stays registered.
        assertFalse(shadowOf(app).registeredReceivers.any { it.broadcastReceiver is SmsReceiver })
    }
}
