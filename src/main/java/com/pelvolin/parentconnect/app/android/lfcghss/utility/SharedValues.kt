package com.pelvolin.parentconnect.app.android.lfcghss.utility

import android.content.Context

/**
 * String values kept in the app's SharedPreferences.
 */
object SharedValues {

    operator fun get(context: Context, key: String, default: String): String? =
        context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).getString(key, default)

    fun add(context: Context, key: String, value: String) {
        context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }
}
