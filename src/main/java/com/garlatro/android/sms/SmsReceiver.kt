/*
 * Turns SMS Retriever broadcasts into exactly one of three callbacks: the message text on success,
 * a timeout, or a failure for anything else.
 */
package com.garlatro.android.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

class SmsReceiver(private val onFail: () -> Unit, private val onTimeout: () -> Unit,
                  private val onSms: (String) -> Unit) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Other actions are ignored without calling any callback.
        if (intent.action != SmsRetriever.SMS_RETRIEVED_ACTION) return
        val status = intent.extras?.get(SmsRetriever.EXTRA_STATUS) as? Status
        val sms = intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)
        // A SUCCESS status without message text, or a missing or unreadable status, falls through
        // to onFail.
        when {
            status?.statusCode == CommonStatusCodes.SUCCESS && sms != null -> onSms(sms)
            status?.statusCode == CommonStatusCodes.TIMEOUT -> onTimeout()
            else -> onFail()
        }
    }
}
