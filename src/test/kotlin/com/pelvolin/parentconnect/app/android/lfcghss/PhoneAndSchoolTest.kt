/*
 * Robolectric tests of the phone screen and the school list. A known phone stores its schools and
 * opens the list, while an empty phone or a failed lookup stops with a message. A tapped school
 * leads, by its answer code, to the OTP screen (0), a message only (1) or the password screen (2).
 * Each path's stored values, such as "parentId" and "scode", are checked in preferences, and the
 * push-token registration is read back from the Firebase Realtime Database.
 */
package com.pelvolin.parentconnect.app.android.lfcghss

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvolin.parentconnect.app.android.lfcghss.fcm.MyFirebaseMessagingService
import com.pelvolin.parentconnect.app.android.lfcghss.utility.SharedValues
import com.pelvolin.parentconnect.app.android.lfcghss.web.pojo.SchoolResponse
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PhoneAndSchoolTest {
    @get:Rule
    val backend = Backend()
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aKnownPhoneStoresItsSchoolsAndOpensTheList() {
        val list = schoolList("9876543210").get()
        assertEquals("9876543210", list.intent.getStringExtra("phoneNumber"))
        // The lookup reply is kept as the raw JSON string, so it is parsed here into
        // SchoolResponse.
        val schools = Gson().fromJson(SharedValues[app, "schoolData", ""], SchoolResponse::class.java).listPASchoolDetails!!
        assertEquals(listOf("LFC", "SPS"), schools.map { it.schoolCode })
        val rv = list.findViewById<RecyclerView>(R.id.recyclerView)
        // Waits until the second row is bound, since binding happens only after layout.
        waitUntil { rv.findViewHolderForAdapterPosition(1) != null }
        assertEquals("St. Paul's School", (rv.findViewHolderForAdapterPosition(1)!!.itemView as TextView).text)
    }

    @Test
    fun anEmptyPhoneIsRefusedAndNothingIsSent() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        clickText(login, "Next")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Please enter your phone number", snackbarText(login))
        // The progress bar is never shown, because the empty-phone check returns before it.
        assertEquals(View.GONE, login.findViewById<View>(R.id.progress).visibility)
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun aFailedLookupSaysSo() {
        // Stopping the server sends the lookup to onFailure.
        backend.server.stop()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Any non-empty number passes the screen's check and reaches the request.
        login.findViewById<TextView>(R.id.phoneEdt).text = "9876543210"
        clickText(login, "Next")
        waitUntil { snackbarText(login) == "Something went wrong" }
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun missingSchoolDataOrAFailedSignupSaysSo() {
        // With no "schoolData" stored, the list screen shows the generic error toast and opens
        // nothing.
        val empty = Robolectric.buildActivity(SchoolSelectionActivity::class.java).setup().get()
        assertEquals(app.getString(R.string.sorry_some_thing_went_wrong), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(empty).nextStartedActivity)

        val list = schoolList("9876543210").get()
        // ApiClient reads api.baseUrl on each build, so this appended path makes the next signup
        // request fail.
        System.setProperty("api.baseUrl", System.getProperty("api.baseUrl") + "missing/")
        tapSchool(list, 0)
        waitUntil { snackbarText(list) == "Something went wrong.Please check your connection" }
        assertEquals(View.GONE, list.findViewById<View>(R.id.progress).visibility)
        assertNull(shadowOf(list).nextStartedActivity)
    }

    /** Code 0: OTP, with the push token that the messaging service stored written under the parent. */
    @Test
    fun aSchoolWithoutPasswordOpensTheOtpScreenAndRegistersThePushToken() {
        // Calls onNewToken directly, which stores the token under "token" for the registration
        // step.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onNewToken("token-1")
        val next = chooseSchool(schoolList("9876543210").get(), 0)
        assertEquals(OTPActivity::class.java.name, next.component!!.className)
        assertEquals("9876543210", next.getStringExtra("phone"))
        assertEquals("P100", SharedValues[app, "parentId", ""])
        // One child under the parent's node has its token field equal to token-1.
        assertEquals(1, children("users/LFC/P100", "token", "token-1").size)
        // The node named after the token holds exactly one child.
        assertEquals(1, children("users/LFC/P100/token-1", null, null).size)
    }

    /** Code 2: the message, and the password screen. */
    @Test
    fun aSchoolWithPasswordSaysSoAndOpensCheckIn() {
        val list = schoolList("9876543210").get()
        // The second school of the lookup answers with code 2.
        val next = chooseSchool(list, 1)
        assertEquals(CheckInActivity::class.java.name, next.component!!.className)
        assertEquals("Please log in with your password", snackbarText(list))
        assertEquals("P200", SharedValues[app, "parentId", ""])
        assertEquals("SPS", SharedValues[app, "scode", ""])
    }

    /** Code 1: only the message. */
    @Test
    fun aPhoneUnknownAtTheSchoolGetsTheMessageAndStays() {
        // A one-school list written by hand, so the test can use a phone the backend has no parent
        // for.
        SharedValues.add(app, "schoolData", """{"listPASchoolDetails":[{"schoolCode":"LFC","name":"Little Flower"}]}""")
        val list = Robolectric.buildActivity(SchoolSelectionActivity::class.java,
            Intent(app, SchoolSelectionActivity::class.java).putExtra("phoneNumber", "9123456780")).setup().get()
        tapSchool(list, 0)
        waitUntil { snackbarText(list) == "This number is not registered with the school" }
        assertNull(shadowOf(list).nextStartedActivity)
        // parentId is never written, so the default comes back.
        assertEquals("", SharedValues[app, "parentId", ""])
    }

    /**
     * Reads the node at path, or, when key is given, only the children whose key child equals
     * value, through a single-value listener; it returns the snapshots that listener collected.
     */
    private fun children(path: String, key: String?, value: String?): List<DataSnapshot> {
        var query = FirebaseDatabase.getInstance().getReference(path) as com.google.firebase.database.Query
        // value is required whenever key is given.
        if (key != null) query = query.orderByChild(key).equalTo(value!!)
        val found = ArrayList<DataSnapshot>()
        query.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) { found.addAll(dataSnapshot.children) }
            override fun onCancelled(databaseError: DatabaseError) {}
        })
        return found
    }
}
