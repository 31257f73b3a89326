/*
 * One private preferences file named after the package holds every value, so keys are shared by
 * all screens.
 */
package com.pelvolin.parentconnect.app.android.lfcghss.utility

import android.content.Context

/**
 * String values kept in the app's SharedPreferences.
 */
object SharedValues {

    /**
     * Returns default when the key is absent.
     */
    operator fun get(context: Context, key: String, default: String): String? = preferences(context).getString(key, default)

    fun add(context: Context, key: String, value: String) {
        preferences(context).edit().putString(key, value).apply()
    }

    private fun preferences(context: Context) = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
}
