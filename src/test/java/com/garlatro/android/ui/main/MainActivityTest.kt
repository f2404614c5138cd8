/*
 * Robolectric tests of MainActivity's own behaviour: WebView and cookie setup at launch, progress
 * during page loads, which start URL each intent picks, the back key and file picks reaching the
 * page. Each test launches its own activity, and web gives the shadow WebView for loaded URLs and
 * history.
 */
package com.garlatro.android.ui.main

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.garlatro.android.storage.prefs.AppSession
import com.sangam.deshastha.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val home = "https://www.portal.example/"

    /**
     * setup runs create, start, resume and visible, so the first page load has happened on return.
     */
    private fun launch(intent: Intent = Intent()) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun web(activity: Activity) = shadowOf(activity.findViewById<WebView>(R.id.actMain_webView))

    /**
     * Sends a back key down and returns the latest dialog, failing with a cast error if it is not
     * an AlertDialog.
     */
    private fun pressBack(activity: MainActivity): AlertDialog {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Reads the title from the AppCompat dialog's title view.
     */
    private fun AlertDialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    @Test
    fun launchSetsUpWebViewCookiesAndLoadsHome() {
        val activity = launch().get()
        val webView = activity.findViewById<WebView>(R.id.actMain_webView)
        assertEquals(home, web(activity).lastLoadedUrl)
        // The user agent must end with the app's marker, version and package name.
        assertTrue(webView.settings.userAgentString.endsWith(" SGAndroid/2.8.1 com.sangam.deshastha"))
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
        val deviceId = AppSession.getInstance(activity).deviceId
        assertTrue(CookieManager.getInstance().getCookie(".portal.example").contains("deviceId=$deviceId"))
        // Launch also logs a POWER_OPTIMISE_MODE event through EventLogger.
        assertTrue(ShadowLog.getLogsForTag("EventLogger").any { it.msg.startsWith("POWER_OPTIMISE_MODE") })
    }

    @Test
    fun progressShowsWhilePageLoads() {
        val activity = launch().get()
        val webView = activity.findViewById<WebView>(R.id.actMain_webView)
        val progress = activity.findViewById<View>(R.id.actMain_progressbar)
        // The client's callbacks are called by hand, since the shadow WebView loads no page.
        web(activity).webViewClient.onPageStarted(webView, home, null)
        assertEquals(View.VISIBLE, progress.visibility)
        web(activity).webViewClient.onPageFinished(webView, home)
        assertEquals(View.GONE, progress.visibility)
    }

    @Test
    fun deepLinkLoadsPortalUrlsOnly() {
        // A VIEW intent for the portal host is loaded; a later one for another host, even with
        // portal.example in its path, falls back to home.
        val controller = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.portal.example/profile/42")))
        assertEquals("https://www.portal.example/profile/42", web(controller.get()).lastLoadedUrl)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/portal.example")))
        assertEquals(home, web(controller.get()).lastLoadedUrl)
    }

    @Test
    fun savedLandingLoadsOnce() {
        val session = AppSession.getInstance(RuntimeEnvironment.getApplication())
        session.isApsLanding = true
        session.apsLandingUrl = "https://www.portal.example/aps"
        // A saved landing URL is loaded on launch and its flag cleared, so the next intent loads
        // home.
        val controller = launch()
        assertEquals("https://www.portal.example/aps", web(controller.get()).lastLoadedUrl)
        assertFalse(session.isApsLanding)
        controller.newIntent(Intent())
        assertEquals(home, web(controller.get()).lastLoadedUrl)
    }

    @Test
    fun backKeyGoesBackOrAsksBeforeExitAndLeavingPayment() {
        val activity = launch().get()
        // With no history the back key asks to confirm exit, and the positive button finishes the
        // activity.
        val exit = pressBack(activity)
        assertEquals("Confirm exit?", exit.title())
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.isFinishing)

        val browsing = launch().get()
        web(browsing).pushEntryToHistory("https://www.portal.example/profile")
        web(browsing).pushEntryToHistory("https://www.portal.example/inbox")
        // With plain history, back goes back once in the WebView without a dialog.
        browsing.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(1, web(browsing).goBackInvocations)

        val paying = launch().get()
        web(paying).pushEntryToHistory("https://www.portal.example/payment/7")
        web(paying).pushEntryToHistory("https://www.portal.example/profile")
        // With a payment URL in the history, back first asks Cancel Payment?; confirming goes back
        // once and keeps the activity open.
        val payment = pressBack(paying)
        assertEquals("Cancel Payment?", payment.title())
        payment.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(1, web(paying).goBackInvocations)
        assertFalse(paying.isFinishing)
    }

    @Test
    fun fileChooserHandsChosenFileToPage() {
        val activity = launch().get()
        val webView = activity.findViewById<WebView>(R.id.actMain_webView)
        var chosen: Array<Uri>? = null
        // The callback records the URIs the page would receive.
        web(activity).webChromeClient.onShowFileChooser(webView, ValueCallback { chosen = it }, null)
        val request = shadowOf(activity).nextStartedActivityForResult
        val file = Uri.parse("content://files/photo.jpg")
        // The result goes in through the activity, which must pass it to the chrome client for the
        // callback to fire.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(file))
        assertEquals(listOf(file), chosen?.toList())
    }
}
