/*
 * Broadcast receiver for SMS Retriever results that pulls a one-time code out of a matching
 * message. It hands that code to whatever listener is stored in the static callback field, which
 * OTPActivity sets while it is resumed.
 */
package com.pelvolin.parentconnect.app.android.lfcghss

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

class MySMSBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {

        if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {

            val extras = intent.extras
            val status = extras!![SmsRetriever.EXTRA_STATUS] as Status

            when (status.statusCode) {
                CommonStatusCodes.SUCCESS -> {
                    // Get SMS message contents
                    var message = extras[SmsRetriever.EXTRA_SMS_MESSAGE] as String
                    // Only messages starting with "<#>" are handled, and each one needs a colon
                    // before its first newline. For example, "<#> Code: 1234\nXYZ" yields " 1234",
                    // leading space included.
                    if (message.startsWith("<#>")) {
                        val codeStart = message.indexOf(":")
                        val codeEnd = message.indexOf("\n")
                        message = message.substring(codeStart + 1, codeEnd)
                        // When no screen is resumed, the callback is null and the code is dropped.
                        callback?.onRes(message)
                    }
                }
            }
        }
    }

    interface OnOTPReceve {
        fun onRes(str: String)
    }

    companion object {
        /**
         * This field is process-wide, so only one listener receives codes at a time.
         */
        var callback: OnOTPReceve? = null
    }
}
