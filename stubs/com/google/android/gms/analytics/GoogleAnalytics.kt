/*
 * Stand-in for Google Analytics (play-services-analytics), whose classes no registry here serves:
 * the hits are built and written to the log under the tag "Tracker"; the analytics service itself
 * is not rebuilt, and nothing is sent.
 */
package com.google.android.gms.analytics

import android.content.Context
import android.util.Log

class GoogleAnalytics private constructor() {

    fun newTracker(trackingId: String) = Tracker(trackingId)

    companion object {
        @JvmStatic
        fun getInstance(context: Context) = GoogleAnalytics()
    }
}

class Tracker internal constructor(private val trackingId: String) {

    fun send(params: Map<String, String>) {
        Log.i("Tracker", "$trackingId $params")
    }
}

class HitBuilders {

    class EventBuilder {
        private val hit = linkedMapOf("&t" to "event")

        fun setCategory(category: String) = apply { hit["&ec"] = category }

        fun setAction(action: String) = apply { hit["&ea"] = action }

        fun build(): Map<String, String> = hit
    }
}
