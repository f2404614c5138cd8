/*
 * Aims a send intent at the WhatsApp package and starts it, or tells the callback when no activity
 * resolves it.
 */
package com.garlatro.android.web

import android.content.Context
import android.content.Intent
import android.net.Uri

object WhatsAppSharer {

    interface ShareCallback {
        fun onWhatsAppNotFound()
    }

    /** Sends the message, and the image at uri when given, to WhatsApp. */
    fun share(context: Context, message: String, uri: Uri? = null, callback: ShareCallback) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.setPackage("com.whatsapp")
        intent.putExtra(Intent.EXTRA_TEXT, message)
        // With an image the type is JPEG and the receiver gets temporary read access to the uri.
        if (uri != null) {
            intent.type = "image/jpeg"
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            intent.type = "text/plain"
        }
        // Checking first avoids the ActivityNotFoundException that startActivity throws for an
        // unresolved intent.
        if (intent.resolveActivity(context.packageManager) == null) {
            callback.onWhatsAppNotFound()
            return
        }
        context.startActivity(intent)
    }
}
