/*
 * Reports page loads to a ProgressListener: showProgress when each page starts and hideProgress
 * when it finishes, each after the default WebViewClient handling.
 */
package com.garlatro.android.web.setup

import android.content.Context
import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient

class ChromeHost(context: Context, private val listener: ProgressListener) : WebViewClient() {

    interface ProgressListener {
        fun showProgress()
        fun hideProgress()
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        listener.showProgress()
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        listener.hideProgress()
    }
}
