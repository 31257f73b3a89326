package com.pelvolin.parentconnect.app.android.lfcghss.utility

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import java.security.MessageDigest

/**
 * The app's hash strings that end an SMS Retriever message: for each signing certificate, the first
 * 11 characters of base64(first 9 bytes of SHA-256("<package> <certificate>")).
 */
class AppSignatureHelper(private val context: Context) {

    val appSignatures: ArrayList<String>
        get() {
            val packageName = context.packageName
            @Suppress("DEPRECATION")
            val signatures = context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
            val hashes = ArrayList<String>()
            signatures?.forEach {
                val digest = MessageDigest.getInstance("SHA-256").digest("$packageName ${it.toCharsString()}".toByteArray())
                hashes.add(Base64.encodeToString(digest.copyOf(9), Base64.NO_PADDING or Base64.NO_WRAP).substring(0, 11))
            }
            return hashes
        }
}
