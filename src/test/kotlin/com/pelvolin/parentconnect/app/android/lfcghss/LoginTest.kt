/*
 * Robolectric tests of the password screen (CheckInActivity), the student list and logout, run
 * against the Backend rule. Screens are reached through the real flow: the phone lookup for
 * 9876543210, then school 1 for the password screen or school 0 for OTP. The preference keys
 * "login", "loginData" and "phone" are written directly to put the app in a given state before a
 * screen starts.
 */
package com.pelvolin.parentconnect.app.android.lfcghss

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvolin.parentconnect.app.android.lfcghss.utility.SharedValues
import com.pelvolin.parentconnect.app.android.lfcghss.web.pojo.LoginResponse
import com.pelvolin.parentconnect.app.android.lfcghss.web.pojo.Parent
import com.pelvolin.parentconnect.app.android.lfcghss.web.pojo.StudentListItem
import com.google.gson.Gson
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule
    val backend = Backend()
    private val app = RuntimeEnvironment.getApplication() as AnalyticsClass

    /** The password screen after a school with a password (code 2). */
    private fun checkIn(): CheckInActivity = open<CheckInActivity>(chooseSchool(schoolList("9876543210").get(), 1)).get()

    /**
     * Waits until the adapter is set and every item has a laid-out child, then reads each row's
     * text; rows must be TextViews, as AdapterStudentlist makes them.
     */
    private fun rows(list: StudentListActivity): List<String> {
        val rv = list.findViewById<RecyclerView>(R.id.student_list_rv)
        waitUntil { rv.adapter != null && rv.childCount == rv.adapter!!.itemCount }
        return (0 until rv.childCount).map { (rv.getChildAt(it) as TextView).text.toString() }
    }

    /**
     * Leaves the state a successful login leaves: the reply as JSON under "loginData" and "login"
     * set to "true". By default there is one student, Arjun Rao, whose schoolImageURL is the given
     * logo.
     */
    private fun storeLogin(logo: String, students: List<StudentListItem> = listOf(StudentListItem("Arjun Rao", logo))) {
        val response = LoginResponse(true, "Welcome", Parent("Anita Rao"), students)
        SharedValues.add(app, "loginData", Gson().toJson(response))
        SharedValues.add(app, "login", "true")
    }

    @Test
    fun theRightPasswordLogsInAndAWrongOneIsRefused() {
        val checkIn = checkIn()
        val password = checkIn.findViewById<EditText>(R.id.passwordEdt)
        password.setText("wrong")
        checkIn.findViewById<View>(R.id.nextButton).performClick()
        // A refused password shows a toast and starts nothing; the same screen then accepts the
        // right one.
        waitUntil { ShadowToast.getTextOfLatestToast() == "The password is not correct" }
        assertNull(shadowOf(checkIn).nextStartedActivity)

        password.setText("sunflower")
        checkIn.findViewById<View>(R.id.nextButton).performClick()
        val next = nextStarted(checkIn)
        assertEquals(StudentListActivity::class.java.name, next.component!!.className)
        assertEquals("Kiran Rao", next.getParcelableExtra<LoginResponse>("response")!!.studentList.single().name)
        assertEquals("true", SharedValues[app, "login", ""])
        assertEquals("Anita Rao", Gson().fromJson(SharedValues[app, "loginData", ""], LoginResponse::class.java).parent.name)
    }

    /** After an OTP check the screen logs in by itself, and the list shows the response's students. */
    @Test
    fun bypassLogsInWithTheVerifiedOtpAndTheListShowsTheStudents() {
        val otp = open<OTPActivity>(chooseSchool(schoolList("9876543210").get(), 0)).get()
        otp.findViewById<EditText>(R.id.otpEdt).setText(backend.lastOtp())
        clickText(otp, "Verify")
        val checkIn = open<CheckInActivity>(nextStarted(otp)).get()
        // With the "bypass" extra from OTP, the screen hides the password input and logs in on its
        // own.
        assertEquals(View.GONE, checkIn.findViewById<View>(R.id.nextButton).visibility)
        assertEquals(View.GONE, checkIn.findViewById<View>(R.id.password_field).visibility)
        assertEquals("Logging in…", checkIn.findViewById<TextView>(R.id.loging_in).text.toString())

        SharedValues.add(app, "login", "false")
        val list = open<StudentListActivity>(nextStarted(checkIn)).get()
        assertEquals(listOf("Arjun Rao", "Meera Rao"), rows(list))
        assertEquals(View.GONE, list.findViewById<View>(R.id.schoolLogo).visibility)
    }

    @Test
    fun forgotPasswordPostsThePhoneAndSchoolAndShowsTheAnswer() {
        val checkIn = checkIn()
        clickText(checkIn, "Forgot password?")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Your password has been sent to your number" }

        // Storing another phone changes what the next request posts, so the screen takes the phone
        // from preferences; the backend refuses this one, and the generic error toast appears.
        SharedValues.add(app, "phone", "9000000000")
        clickText(checkIn, "Forgot password?")
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.sorry_some_thing_went_wrong) }
    }

    @Test
    fun whenLoggedInTheListComesFromStoredDataAndABrokenLogoShowsThePlaceholder() {
        // Picasso takes its context from this provider, so the provider must be set up before any
        // image load.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // Binds a free port and closes it at once, so a connection to that port is refused and the
        // logo load fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        storeLogin("http://localhost:$closedPort/logo.png")
        val list = Robolectric.buildActivity(StudentListActivity::class.java).setup().get()
        assertEquals(listOf("Arjun Rao"), rows(list))
        val logo = list.findViewById<ImageView>(R.id.schoolLogo)
        // Compared by constant state, because each getDrawable call returns a new drawable object.
        val placeholder = app.getDrawable(R.drawable.broken_img_big)!!.constantState
        // Picasso's dispatcher delays its batches by the clock, so the clock moves on while waiting
        waitUntil {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            logo.drawable?.constantState == placeholder
        }
    }

    /** Right after login (from the extra) and on each later launch (from stored data). */
    @Test
    fun aParentWithoutStudentsSeesAnEmptyList() {
        // An intent carrying a reply with no students, as right after login.
        val fresh = Intent(app, StudentListActivity::class.java).putExtra("response", LoginResponse(true, "Welcome", Parent("Anita Rao"), listOf()))
        val afterLogin = Robolectric.buildActivity(StudentListActivity::class.java, fresh).setup().get()
        assertEquals(listOf<String>(), rows(afterLogin))
        assertEquals(View.GONE, afterLogin.findViewById<View>(R.id.schoolLogo).visibility)

        // The stored form of the same empty reply, as on a later launch.
        storeLogin("", listOf())
        val launched = Robolectric.buildActivity(StudentListActivity::class.java).setup().get()
        assertEquals(listOf<String>(), rows(launched))
        assertEquals(View.GONE, launched.findViewById<View>(R.id.schoolLogo).visibility)
    }

    @Test
    fun logoutForgetsTheLoginAndTheNextLaunchAsksForThePhone() {
        storeLogin("")
        val list = Robolectric.buildActivity(StudentListActivity::class.java).setup().get()
        clickText(list, "Logout")
        assertEquals(LoginActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
        assertEquals("false", SharedValues[app, "login", ""])
        // Logout overwrites loginData with "0" rather than removing it.
        assertEquals("0", SharedValues[app, "loginData", ""])
        assertTrue(list.isFinishing)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits for the launch screen's badge broadcast before moving the clock past its
        // three-second delay, as in LaunchTest.
        waitUntil { shadowOf(app).broadcastIntents.isNotEmpty() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // The flag is no longer "true", so the launch goes to the phone screen.
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun screensSendTheirHitsToTheApplicationsTrackerAndTheirLinesToTimber() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The activity holds the application's single lazy tracker, not one of its own.
        assertSame(app.defaultTracker, login.tracker)
        // The tracker was created with newTracker(packageName), and the test expects that name at
        // the start of the Tracker log line for the AndroidLoginLoaded hit sent in onStart.
        assertTrue(ShadowLog.getLogsForTag("Tracker").any { it.msg.contains("AndroidLoginLoaded") && it.msg.startsWith(app.packageName) })
        // Logged under the "android" tag set just before it in onStart, through the DebugTree
        // planted by the application.
        assertTrue(ShadowLog.getLogsForTag("android").any { it.msg == "AndroidLoginActivityStarted" })
    }
}
