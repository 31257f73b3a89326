package com.pelvolin.parentconnect.app.android.lfcghss

import android.app.Application
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker
import timber.log.Timber

/**
 * The application object. Every screen takes its Tracker from here, and Timber's tree is planted
 * here so that their log lines are written.
 */
class AnalyticsClass : Application() {

    val defaultTracker: Tracker by lazy { GoogleAnalytics.getInstance(this).newTracker(packageName) }

    override fun onCreate() {
        super.onCreate()
        Timber.plant(Timber.DebugTree())
    }
}
