package com.pelvolin.parentconnect.app.android.lfcghss.fcm

import android.content.Context
import android.content.Intent

/**
 * Sets the count on the launcher icon through the launchers' badge broadcast.
 */
object BadgeUtils {

    fun setBadge(context: Context, count: Int) {
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)?.component ?: return
        context.sendBroadcast(Intent("android.intent.action.BADGE_COUNT_UPDATE")
            .putExtra("badge_count", count)
            .putExtra("badge_count_package_name", context.packageName)
            .putExtra("badge_count_class_name", launcher.className))
    }
}
