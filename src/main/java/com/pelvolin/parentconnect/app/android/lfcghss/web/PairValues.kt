package com.pelvolin.parentconnect.app.android.lfcghss.web

/**
 * A key and its value.
 */
data class PairValues(val key: String, val value: String)
