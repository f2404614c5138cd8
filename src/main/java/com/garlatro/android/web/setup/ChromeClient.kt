/*
 * Serves the page's file inputs: onShowFileChooser keeps the page's callback and opens a chooser
 * for any openable file, and the activity must pass its results to handleActivityResult, which
 * answers that callback once and drops it.
 */
package com.garlatro.android.web.setup

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

class ChromeClient(private val activity: Activity) : WebChromeClient() {

    companion object {
        const val FILE_CHOOSER_REQUEST = 1001
    }

    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?,
                                   fileChooserParams: FileChooserParams?): Boolean {
        // A callback left from an earlier chooser is answered with null first, since WebView waits
        // for each one before asking again.
        this.filePathCallback?.onReceiveValue(null)
        this.filePathCallback = filePathCallback
        val intent = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
        activity.startActivityForResult(Intent.createChooser(intent, null), FILE_CHOOSER_REQUEST)
        return true
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode != FILE_CHOOSER_REQUEST) return
        // A cancelled pick or a result without data gives null, telling the page nothing was
        // chosen.
        val uri = if (resultCode == Activity.RESULT_OK) intent?.data else null
        filePathCallback?.onReceiveValue(uri?.let { arrayOf(it) })
        filePathCallback = null
    }
}
