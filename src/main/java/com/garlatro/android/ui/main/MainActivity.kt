/*
 * Shows the portal website in one WebView and connects its pages to native Android features. At
 * startup, initialize() builds the chrome client and WebView setup, stores device cookies, then
 * picks the first URL from a stored landing URL, a VIEW deep link, notification extras or the home
 * page. Pages call back through WebAppInterface, registered as "fsNativeApp", for WhatsApp
 * sharing, analytics, login state, in-app review, toasts and SMS OTP listening. SMS results come
 * back through the receiver callbacks, and a received code is handed to the page's onOTPRecieved
 * function. The Back key uses the WebView history and a one-second press counter to choose between
 * going back, a payment-cancel dialog and an exit dialog.
 */
package com.garlatro.android.ui.main

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.PowerManager
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.garlatro.android.analytics.EventLogger
import com.garlatro.android.analytics.EventTracker
import com.garlatro.android.analytics.NotificationTracker
import com.garlatro.android.base.BaseActivity
import com.garlatro.android.data.models.DataSharingModel
import com.garlatro.android.notification.push.NotificationExtras
import com.garlatro.android.sms.SmsReceiver
import com.garlatro.android.storage.prefs.AppSession
import com.garlatro.android.web.CookieBuilder
import com.garlatro.android.web.WhatsAppSharer
import com.garlatro.android.web.setup.ChromeClient
import com.garlatro.android.web.setup.ChromeHost
import com.garlatro.android.web.setup.WebViewSetup
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.gson.Gson
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.DexterError
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.PermissionRequestErrorListener
import com.karumi.dexter.listener.single.PermissionListener
import com.sangam.deshastha.R

import java.io.File
import java.io.FileOutputStream
import java.util.ArrayList

import java.util.regex.Pattern

import org.json.JSONException
import org.json.JSONObject

/**
 * Also acts as the ChromeHost progress listener, so page-load progress shows or hides the
 * activity's progress bar.
 */
class MainActivity : BaseActivity(), ChromeHost.ProgressListener {

    companion object {
        private val TAG = MainActivity::class.java.simpleName
    }

    /**
     * Assigned in initialize(); onActivityResult forwards to it, so results must not arrive before
     * initialize() has run.
     */
    private lateinit var chromeClient: ChromeClient
    /**
     * Counts Back presses inside the current one-second window; handleBackPress raises it and a
     * delayed task sets it back to zero.
     */
    private var backPressCount = 0
    /**
     * Most recent exit dialog, kept so showExitDialog does not stack a second one while it is
     * still showing.
     */
    private var exitDialog: AlertDialog? = null

    /**
     * Created on first use, which is the first startSmsRetriever call.
     */
    private val smsClient by lazy { SmsRetriever.getClient(this) }
    /**
     * One receiver instance is reused, so each register and unregister call acts on the same
     * object; the failure and timeout callbacks also unregister it.
     */
    private val smsReceiver by lazy { SmsReceiver({ reportSmsReadFail() }, { reportSmsReadTimeout() }, { otp -> injectOtp(otp) }) }

    private fun startSmsRetriever() {
        // Registered on the application context, so unregisterSmsReceiver must use the application
        // context too; registering before the retriever starts means a message that arrives
        // quickly is still caught.
        applicationContext.registerReceiver(smsReceiver,  IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION))
        // The retriever's start result is only logged; failure does not unregister the receiver.
        val task = smsClient.startSmsRetriever()
        task.addOnSuccessListener { Log.d(TAG, "SMS retriever started") }
        task.addOnFailureListener { Log.d(TAG, "SMS retriever failed to start") }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // The layout is set before the base onCreate runs, so the WebView and progress bar already
        // exist when later setup looks them up.
        setContentView(R.layout.activity_main)
        super.onCreate(savedInstanceState)
    }

    override fun initialize() {
        // Kept in a field because onActivityResult later passes activity results to this same
        // client.
        chromeClient = ChromeClient(this)
        setupWebView(chromeClient)

        // Cookies are stored before any URL is loaded so the first request already carries them.
        setCookies()
        handleLandingIntent(intent)

        // Only logs whether the app is still under battery optimisation; no exemption is requested
        // here.
        if (needsBatteryExemption()) {
            Log.d(TAG, "Battery opt in ")
            EventLogger.logEvent("POWER_OPTIMISE_MODE")
        } else {
            Log.d(TAG, "Battery opt out ")
        }
    }

    /**
     * True only for a non-null intent whose action equals ACTION_VIEW, ignoring case.
     */
    private fun isViewIntent(intent: Intent?) =
            if (intent != null && intent.action != null) intent.action!!.equals(Intent.ACTION_VIEW, true)
            else false

    /**
     * Collects app, device and session values (version, maker, model, OS, device id, push token,
     * OS release) as cookie strings through CookieBuilder.
     */
    private fun buildCookieList(): ArrayList<String> {

        return CookieBuilder().apply {
            addCookie("appVersion", "2.8.1")
            addCookie("manufacturer", Build.MANUFACTURER)
            addCookie("model", Build.MODEL)
            addCookie("os", "android")
            addCookie("deviceId", AppSession.getInstance(this@MainActivity).deviceId)
            addCookie("gcmToken", AppSession.getInstance(this@MainActivity).gcmToken)
            addCookie("os_version", Build.VERSION.RELEASE)
        }.build()
    }

    private fun setCookies() {
        buildCookieList().forEach {
            // The leading dot covers the portal domain and its subdomains; " path=/" is appended
            // to each built string, so every cookie applies to all paths.
            CookieManager.getInstance().setCookie(".portal.example", "$it path=/")
        }
        Log.d(TAG, "cookies set")
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(client: ChromeClient) {
        val webView = findViewById<WebView>(R.id.actMain_webView)
        val host = ChromeHost(this, this)
        val setup = WebViewSetup(webView, host, client)
        setup.addFullscreenBridge(WebAppInterface(), "fsNativeApp")
    }

    private fun handleLandingIntent(intent: Intent) {
        Log.d(TAG, "in landing")
        if (AppSession.getInstance(applicationContext).isApsLanding) {
            // If the landing flag is set but the URL is null or blank, the flag stays set and
            // selection falls through to the intent checks.
            if (AppSession.getInstance(applicationContext).apsLandingUrl != null && !AppSession.getInstance(applicationContext).apsLandingUrl!!.isBlank()) {
                Log.d(TAG, "Aps landing " + AppSession.getInstance(applicationContext).apsLandingUrl)
                AppSession.getInstance(applicationContext).apsLandingUrl?.let {
                    findViewById<WebView>(R.id.actMain_webView).loadUrl(it)
                }
                // Clearing the flag makes the stored URL a one-time landing, so later intents from
                // onNewIntent use the normal paths.
                AppSession.getInstance(applicationContext).isApsLanding = false
                return
            }
        }
        if (isViewIntent(intent)) {
            val deepLink = intent.data?.takeIf { isPortalUri(it) }?.toString()
            Log.d(TAG, "deep landing " + deepLink)
            findViewById<WebView>(R.id.actMain_webView).loadUrl(if (deepLink.isNullOrEmpty()) "https://www.portal.example/" else deepLink)
        } else {
            // For notification opens, the URL loads only if it is a portal URI; if it is missing
            // or foreign, nothing is loaded by this branch, but the open is still logged,
            // cancelled and tracked.
            if (intent.hasExtra("notification_type_id")) {
                Log.d(TAG, "notification landing " + intent.getStringExtra(NotificationExtras.urlKey))
                intent.getStringExtra(NotificationExtras.urlKey)?.takeIf { isPortalUri(Uri.parse(it)) }?.let {
                    findViewById<WebView>(R.id.actMain_webView).loadUrl(it)
                }
                val bundle = Bundle()
                bundle.putString("notificaton_type", intent.getStringExtra("notification_type"))
                EventLogger.logEvent("notification_opened", bundle)
                // Removes the notification only when the intent asks for it (see
                // cancelNotification).
                cancelNotification(intent)
                NotificationTracker(applicationContext).track("click", intent.extras)
            } else {
                Log.d(TAG, "default landing https://www.portal.example/")
                findViewById<WebView>(R.id.actMain_webView).loadUrl("https://www.portal.example/")

            }
        }
    }

    private fun isPortalUri(uri: Uri): Boolean {
        val scheme = uri.scheme ?: return false
        val host = uri.host ?: return false
        return (scheme.equals("https", true) || scheme.equals("http", true)) &&
                (host.equals("portal.example", true) || host.endsWith(".portal.example", true))
    }

    /**
     * Called through ChromeHost.ProgressListener; the bar is looked up on each call rather than
     * cached.
     */
    override fun showProgress() {
        val progressBar = findViewById<ProgressBar>(R.id.actMain_progressbar)
        progressBar.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        val progressBar = findViewById<ProgressBar>(R.id.actMain_progressbar)
        progressBar.visibility = View.GONE
    }

    inner class WebAppInterface {

        /**
         * sharableText is a JSON object whose "msg" string is always shared; when imageFlag is
         * true, the "img" value is first loaded by Glide as a bitmap and attached.
         */
        private fun shareViaWhatsapp(sharableText: String, imageFlag: Boolean = false) {
            Log.d(TAG, "Whatsapp " + sharableText)
            val data = JSONObject(sharableText)

            if (imageFlag) {
                // If the image cannot be loaded, onLoadFailed falls back to a text-only share.
                Glide.with(this@MainActivity).asBitmap().load(data["img"]).into(object : CustomTarget<Bitmap>() {
                    override fun onLoadCleared(placeholder: Drawable?) {}

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        WhatsAppSharer.share(this@MainActivity, data["msg"] as String, callback = object : WhatsAppSharer.ShareCallback {
                            override fun onWhatsAppNotFound() {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    // evaluateJavascript needs API 19, so on older devices the
                                    // page is not told that WhatsApp is missing.
                                    findViewById<WebView>(R.id.actMain_webView).evaluateJavascript("javascript: whatsappNotFound()", null)
                                }
                            }
                        })
                    }

                    override fun onResourceReady(bitmap: Bitmap, transition: Transition<in Bitmap>?) {
                        try {
                            // The bitmap is written as JPEG at quality 90 to one fixed file under
                            // the app cache, so each image share replaces the previous one.
                            val cachePath = File(this@MainActivity.cacheDir, "cache")
                            cachePath.mkdirs() // don't forget to make the directory
                            val stream = FileOutputStream("$cachePath/ProfilePic.JPEG") // overwrites this image every time

                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)

                            stream.close()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        // The path is rebuilt after the try block, so the share goes ahead with
                        // this file's URI whether or not the write above succeeded.
                        val cachePath = File(this@MainActivity.cacheDir, "cache")
                        val imagePath = File(cachePath, "ProfilePic.JPEG")

                        // The authority must match the FileProvider declared for the app, and the
                        // file must sit under a path that provider exposes, or getUriForFile
                        // throws.
                        val imageUri = FileProvider.getUriForFile(this@MainActivity, "com.sangam.deshastha.fileprovider", imagePath)

                        WhatsAppSharer.share(this@MainActivity, data["msg"] as String, imageUri, object : WhatsAppSharer.ShareCallback {
                            override fun onWhatsAppNotFound() {
                                Log.d("thread", "Thread " + Thread.currentThread())
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    findViewById<WebView>(R.id.actMain_webView).evaluateJavascript("javascript: whatsappNotFound()", null)
                                }
                            }
                        })
                    }
                })
            } else {
                Log.d("thread", "empty")
                WhatsAppSharer.share(this@MainActivity, data["msg"] as String, callback = object : WhatsAppSharer.ShareCallback {
                    override fun onWhatsAppNotFound() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            // Posting to the WebView moves the page call onto the WebView's UI
                            // thread, which evaluateJavascript requires.
                            findViewById<WebView>(R.id.actMain_webView).post(object : Runnable {
                                override fun run() {
                                    findViewById<WebView>(R.id.actMain_webView).evaluateJavascript("javascript: whatsappNotFound()", null)
                                }
                            })
                        }
                    }
                })
            }
        }

        @JavascriptInterface
        fun shareProfileOverWhatsapp(whatsappData: String) {
            val data = JSONObject(whatsappData)

            if (data["img"].toString().isEmpty()) {
                shareViaWhatsapp(whatsappData)
            } else {
                Dexter.withContext(this@MainActivity).withPermission(Manifest.permission.READ_EXTERNAL_STORAGE).withListener(object : PermissionListener {
                    override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                        shareViaWhatsapp(whatsappData, true)
                    }

                    override fun onPermissionDenied(response: PermissionDeniedResponse?) {
                        shareViaWhatsapp(whatsappData)
                    }

                    override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest?, token: PermissionToken?) {
                        // Continues the request without showing any rationale to the user.
                        token?.continuePermissionRequest()
                    }
                }).withErrorListener(object : PermissionRequestErrorListener {
                    override fun onError(error: DexterError?) {
                        shareViaWhatsapp(whatsappData)
                    }
                }).check()
            }
        }

        @JavascriptInterface
        fun trackEvent(eventName: String, eventTypes: String) {
            Log.d("aps", "evet " + eventName + " event types " + eventTypes)
            try {
                // eventTypes is parsed separately for each sink; if it is not valid JSON, the
                // first parse throws and neither sink records the event.
                EventTracker.track(eventName, JSONObject(eventTypes), applicationContext)
                EventLogger.logEvent(eventName, EventLogger.toBundle(JSONObject(eventTypes)))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        @JavascriptInterface
        fun askForInAppReview() {
            // Asks Play for review info, then launches the flow with it; both failure paths are
            // only logged, and completion does not reveal whether a review was left.
            val manager = ReviewManagerFactory.create(this@MainActivity)
            val request = manager.requestReviewFlow()
            request.addOnCompleteListener { task ->
                if (task.isSuccessful) {

                    val reviewInfo = task.result
                    val flow = manager.launchReviewFlow(this@MainActivity, reviewInfo)
                    flow.addOnCompleteListener { Log.d(TAG, "askForInAppReview: review flow completed") }
                    flow.addOnFailureListener { e ->
                        Log.w(TAG, "askForInAppReview: review flow failed", e)
                    }

                } else {
                    Log.w(TAG, "askForInAppReview: Request review flow failed")
                }
            }
        }
        @JavascriptInterface
        fun getData(): String {
            val model = DataSharingModel()
            model.appVersion = "2.8.1"
            model.manufacturer = Build.MANUFACTURER
            model.model = Build.MODEL
            model.os = "android"
            model.deviceId = AppSession.getInstance(this@MainActivity).deviceId
            model.gcmToken = AppSession.getInstance(this@MainActivity).gcmToken
            model.osVersion = Build.VERSION.RELEASE

            Log.d(TAG, Gson().toJson(model))
            return Gson().toJson(model)

        }

        @JavascriptInterface
        fun onLogin(loginData: String) {
            Log.d(TAG, "on Login")
            // Only the field reads are inside the try; a missing key is logged, and if
            // "memberlogin" was stored before "gender" failed, that first value stays.
            val loginJson = JSONObject(loginData)

            try {
                AppSession.getInstance(applicationContext).memberLogin = loginJson.get("memberlogin").toString()
                AppSession.getInstance(applicationContext).gender = loginJson.get("gender").toString()
            } catch (e: Exception) {
                Log.d(TAG, "Error " + e.toString())
            }
        }

        @JavascriptInterface
        fun logout() {
            AppSession.getInstance(applicationContext).memberLogin = ""
            AppSession.getInstance(applicationContext).gender = ""
            Log.d(TAG, "logout event called")

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // From Lollipop, removal is asynchronous, so setCookies runs in the completion
                // callback; re-adding earlier could let the removal wipe the new cookies.
                CookieManager.getInstance().removeAllCookies(object : ValueCallback<Boolean> {
                    override fun onReceiveValue(value: Boolean?) {
                        setCookies()

                        Log.d(TAG, "cokies reset")

                    }
                })
            } else {
                CookieManager.getInstance().removeAllCookie()
                setCookies()

                Log.d(TAG, "cokies reset")
            }

        }

        @JavascriptInterface
        fun makeToast(msg: String, duration: Boolean) {
            Toast.makeText(this@MainActivity, msg, if (duration) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
        }

        @JavascriptInterface
        fun startSmsListener() {
            startSmsRetriever()
        }
    }

    /**
     * A new intent delivered to this running instance goes through the same landing selection as
     * the first one.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleLandingIntent(intent)
    }

    /**
     * Counts the press for the double-press exit check, then goes back in the WebView history if
     * possible, otherwise falls back to the default Back behaviour.
     */
    override fun onBackPressed() {
        handleBackPress()
        if (findViewById<WebView>(R.id.actMain_webView).canGoBack()) {
            findViewById<WebView>(R.id.actMain_webView).goBack()
        } else {
            super.onBackPressed()
        }
    }


    /**
     * Back is consumed here by returning true. With history [home, profile] on profile, the
     * previous page is home, so the exit dialog shows instead of going back; a previous '/payment'
     * page shows the payment-cancel dialog.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    handleBackPress()

                    if(findViewById<WebView>(R.id.actMain_webView).canGoBack() && isPreviousPagePayment()){
                        showPaymentExitDialog()
                    }
                   else if (findViewById<WebView>(R.id.actMain_webView).canGoBack() && !isPreviousPageHome()) {
                        findViewById<WebView>(R.id.actMain_webView).goBack()
                    } else {
                        showExitDialog()
                    }

                    return true
                }

            }

        }
        return super.onKeyDown(keyCode, event)

    }


    /**
     * The first press sets the count to 1 and schedules a reset in 1000 ms; another press before
     * the reset sees a count above zero and opens the exit dialog. Example: presses at 0 ms and
     * 500 ms show the dialog, and at 1000 ms the count returns to 0.
     */
    fun handleBackPress() {

        Log.d("test", "backpress " + backPressCount)
        if (backPressCount > 0) {
            showExitDialog()
        } else {

            Handler().postDelayed(object : Runnable {

                override fun run() {
                    //reset your count here.
                    backPressCount = 0
                }
            }, 1000)
        }
        backPressCount += 1
    }

    private fun showExitDialog() {
        // Returns early so repeated presses don't stack exit dialogs.
        if (exitDialog?.isShowing == true) return

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Confirm exit?")
                .setMessage("Are you sure you want to exit?")
        // Declared before the listener so the NO button can dismiss it; it is assigned by create()
        // before any button can be clicked.
        lateinit var dialog: AlertDialog


        val dialogClickListener = DialogInterface.OnClickListener { _, which ->
            when (which) {
                // YES finishes the activity; NO only closes the dialog.
                DialogInterface.BUTTON_POSITIVE -> finish()
                DialogInterface.BUTTON_NEGATIVE -> dialog.dismiss()
            }
        }

        builder.setPositiveButton("YES", dialogClickListener)
                .setNegativeButton("NO", dialogClickListener)

        dialog = builder.create()
        exitDialog = dialog
        dialog.show()

    }

    /**
     * Each result is logged: YES goes back one history entry, NO dismisses. This dialog is not
     * stored in exitDialog, so the showing check above does not apply to it.
     */
    private fun showPaymentExitDialog() {
        EventLogger.logEvent("PAYMENT_EXIT_CONFIRMATION_SHOWN")
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Cancel Payment?")
                .setMessage("Are you sure you want to cancel the payment?")
        lateinit var dialog: AlertDialog


        val dialogClickListener = DialogInterface.OnClickListener { _, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    EventLogger.logEvent("PAYMENT_EXIT_CONFIRMATION_CONFIRM")
                    findViewById<WebView>(R.id.actMain_webView).goBack()

                }
                DialogInterface.BUTTON_NEGATIVE -> {
                    EventLogger.logEvent("PAYMENT_EXIT_CONFIRMATION_DISMISS")
                    dialog.dismiss()
                }
            }
        }

        builder.setPositiveButton("YES", dialogClickListener)
                .setNegativeButton("NO", dialogClickListener)

        dialog = builder.create()
        dialog.show()

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Lets the chrome client finish any request it started with an activity result.
        chromeClient.handleActivityResult(requestCode, resultCode, intent)
    }

    override fun onStop() {
        super.onStop()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Writes cookies to persistent storage when the activity leaves the screen; before
            // Lollipop, CookieSyncManager does the same job.
            CookieManager.getInstance().flush()
        } else {
            CookieSyncManager.getInstance().sync()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the SMS receiver here too, in case a retriever session is still waiting.
        unregisterSmsReceiver()
    }

    /**
     * True only on API 23 and later when the app is not on the battery-optimisation ignore list;
     * older versions always return false.
     */
    private fun needsBatteryExemption(): Boolean {
        val powerManager = applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            !(powerManager.isIgnoringBatteryOptimizations(applicationContext.packageName))
        } else {
            false
        }
    }

    /**
     * Callers check canGoBack() first, so currentIndex - 1 is at least 0. The previous URL must
     * equal the home URL exactly, ignoring case, including its trailing slash.
     */
    private fun isPreviousPageHome(): Boolean{

        val backForwardList = findViewById<WebView>(R.id.actMain_webView).copyBackForwardList()
        val currentIndex = backForwardList.currentIndex
        val prevItem = backForwardList.getItemAtIndex(currentIndex - 1)

        return "https://www.portal.example/".equals(prevItem.url, true)
    }

    /**
     * Uses the same history lookup as isPreviousPageHome and has the same canGoBack()
     * precondition.
     */
    private fun isPreviousPagePayment(): Boolean{

        val backForwardList = findViewById<WebView>(R.id.actMain_webView).copyBackForwardList()
        val currentIndex = backForwardList.currentIndex
        val prevItem = backForwardList.getItemAtIndex(currentIndex - 1)
        val previousPageUrl = prevItem.url

        // check if previous page is a '/payment' page other than '/payment-request'
        return (previousPageUrl.contains("/payment",true) && !previousPageUrl.contains("/payment-request"))
    }

    /**
     * A failed read and a timeout both log an event and end listening by unregistering the
     * receiver.
     */
    private fun reportSmsReadFail() {
        EventLogger.logEvent("SMS_AUTO_READ_FAIL")
        unregisterSmsReceiver()
    }

    private fun reportSmsReadTimeout() {
        EventLogger.logEvent("SMS_AUTO_READ_TIMEOUT")
        unregisterSmsReceiver()
    }

    private fun unregisterSmsReceiver() {
        try{
            applicationContext.unregisterReceiver(smsReceiver)
        } catch(e: Exception ) {
            // unregisterReceiver throws when the receiver is not registered, for example after a
            // failure callback or if listening never started; that case is caught and logged.
            e.printStackTrace()
        }
    }

    private fun injectOtp(sms: String) {
        val otp = extractOtp(sms)
        // Runs the page's onOTPRecieved function with the code as a single-quoted string literal.
        findViewById<WebView>(R.id.actMain_webView).loadUrl("javascript:onOTPRecieved('$otp')")
    }

    private fun extractOtp(sms: String): String {
        // Starts empty, so a message with no standalone four-digit number returns "" while still
        // logging success.
        var extractedOtp = ""

        try {
            // the last 4-digit number in the message is taken as the OTP
            val matcher = Pattern.compile("\\b\\d{4}\\b").matcher(sms)
            // Each match overwrites the last, so the final one wins. Example: "Code 1234, ref
            // 5678" gives 5678, while "12345" has no match because the word boundaries exclude
            // longer runs of digits.
            while (matcher.find()) {
                extractedOtp = matcher.group(0)
            }

            EventLogger.logEvent("SMS_AUTO_READ_SUCCESS")
            return extractedOtp

        } catch(e: Exception){
            EventLogger.logEvent("SMS_AUTO_READ_PARSE_ERROR")
        }

        // Reached only after an exception, in which case the whole message text is returned.
        return sms
    }

    private fun cancelNotification(intent: Intent) {
        // Cancels only when the cancel flag extra is true; the id defaults to -1 when absent.
        if (intent.getBooleanExtra(NotificationExtras.cancelNotificationKey, false)) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(intent.getIntExtra(NotificationExtras.notificationIdKey, -1))
        }
    }
}
