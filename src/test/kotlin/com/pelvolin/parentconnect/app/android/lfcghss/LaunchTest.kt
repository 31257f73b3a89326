/*
 * Robolectric tests of the launch screen, MainActivity. It resets the launcher badge to 0, waits
 * three seconds, then opens either LoginActivity or, when the stored "login" flag is "true",
 * StudentListActivity with a "bypass" extra. An outdated version opens the store page and goes no
 * further. A failed update check still moves on, while a missing connection only shows a message.
 * Time is driven by idling the main looper for set durations.
 */
package com.pelvolin.parentconnect.app.android.lfcghss

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.pelvolin.parentconnect.app.android.lfcghss.utility.SharedValues
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @get:Rule
    val backend = Backend()
    private val app = RuntimeEnvironment.getApplication() as AnalyticsClass

    /**
     * The launcher badge broadcast sent by BadgeUtils, or null if none has been sent yet.
     */
    private fun badgeBroadcast() = shadowOf(app).broadcastIntents.find { it.action == "android.intent.action.BADGE_COUNT_UPDATE" }

    @Test
    fun startsWithItsLayoutResetsTheBadgeAndGoesToLoginAfterThreeSeconds() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNotNull(main.findViewById(R.id.iconAnim))

        waitUntil { badgeBroadcast() != null }
        assertEquals(0, badgeBroadcast()!!.getIntExtra("badge_count", -1))
        // BadgeUtils names the package's launch activity, so this also checks that MainActivity is
        // the launcher entry.
        assertEquals(MainActivity::class.java.name, badgeBroadcast()!!.getStringExtra("badge_count_class_name"))
        // 2.9 s and then 0.2 s more brackets the delay: nothing has started at 2.9 s, and
        // LoginActivity has started by 3.1 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertNull(shadowOf(main).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun goesToTheStudentListWhenLoggedIn() {
        SharedValues.add(app, "login", "true")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { badgeBroadcast() != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val next = shadowOf(main).nextStartedActivity
        assertEquals(StudentListActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("bypass", false))
    }

    @Test
    fun anOlderVersionOpensTheStorePageAndMovesNowhereElse() {
        // Lowering the installed versionName to 0.9 makes the launch treat the app as outdated.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "0.9"
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val store = nextStarted(main)
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://play.google.com/store/apps/details?id=" + app.packageName, store.dataString)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // Five seconds is past the usual three-second delay, so nothing else was scheduled after
        // the store page opened.
        assertNull(shadowOf(main).nextStartedActivity)
        assertFalse(main.isFinishing)
    }

    @Test
    fun aFailedUpdateCheckSaysSoAndStillGoesToLogin() {
        // With the backend stopped, the update request fails.
        backend.server.stop()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { snackbarText(main) == "Please check your internet connection" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun withoutAConnectionItSaysSoAndStays() {
        // A null active network means no connection; the message appears after one idle, and
        // nothing has started even after five seconds.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Please check your internet connection", snackbarText(main))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
