package com.pelvolin.parentconnect.app.android.lfcghss

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import backend.SchoolServer
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

/** Runs the stand-in school server on a free port and points the app's base URL at it. */
class Backend : ExternalResource() {
    private val output = ByteArrayOutputStream()
    lateinit var server: SchoolServer

    override fun before() {
        server = SchoolServer(File("stubs/backend/school-data.json"), 0, PrintStream(output, true))
        server.start()
        System.setProperty("api.baseUrl", "http://localhost:${server.port}/")
    }

    override fun after() = server.stop()

    /** The text of the last SMS that the server sent. */
    fun lastSms() = Regex("<#> Code:\\d+\\n\\S+").findAll(output.toString()).last().value

    /** The code in that SMS. */
    fun lastOtp() = lastSms().substringAfter(":").substringBefore("\n")
}

/** Runs the main looper, as a phone does, until the condition holds. */
fun waitUntil(condition: () -> Boolean) {
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(25)
    }
    throw AssertionError("timed out")
}

/** The next activity that this one starts. */
fun nextStarted(activity: Activity): Intent {
    var intent: Intent? = null
    waitUntil { intent = shadowOf(activity).nextStartedActivity; intent != null }
    return intent!!
}

/** Opens the activity that an intent names, as the system does. */
@Suppress("UNCHECKED_CAST")
fun <T : Activity> open(intent: Intent): ActivityController<T> =
    Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup()

fun clickText(activity: Activity, text: String) {
    val found = ArrayList<View>()
    activity.window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
    found.single().performClick()
}

fun snackbarText(activity: Activity): String? =
    activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

/** Types the phone on the phone-entry screen and opens the school list that it leads to. */
fun schoolList(phone: String): ActivityController<SchoolSelectionActivity> {
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    login.findViewById<TextView>(R.id.phoneEdt).text = phone
    clickText(login, "Next")
    return open(nextStarted(login))
}

fun tapSchool(list: SchoolSelectionActivity, position: Int) {
    val rv = list.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView)
    waitUntil { rv.findViewHolderForAdapterPosition(position) != null }
    rv.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
}

/** Taps a school in the list and returns what the list opens next. */
fun chooseSchool(list: SchoolSelectionActivity, position: Int): Intent {
    tapSchool(list, position)
    return nextStarted(list)
}
