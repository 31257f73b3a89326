/*
 * Robolectric tests of OTPActivity, reached by choosing school 0 for phone 9876543210. The right
 * code opens CheckInActivity with "bypass" and is stored under "otp". A wrong, empty or unanswered
 * code shows a message and the screen stays. An SMS Retriever broadcast fills the code only while
 * the screen is resumed, and a tap on the number opens the phone hint picker.
 */
package com.pelvolin.parentconnect.app.android.lfcghss

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.pelvolin.parentconnect.app.android.lfcghss.utility.SharedValues
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class OtpTest {
    @get:Rule
    val backend = Backend()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Returns the controller rather than the activity, so a test can pause the screen.
     */
    private fun otpScreen(): ActivityController<OTPActivity> = open(chooseSchool(schoolList("9876543210").get(), 0))

    private fun submit(otp: OTPActivity, code: String) {
        otp.findViewById<EditText>(R.id.otpEdt).setText(code)
        clickText(otp, "Verify")
    }

    private fun shownNumber(otp: OTPActivity) = otp.findViewById<TextView>(R.id.phoneNumberShow).text.toString()

    @Test
    fun theSentCodePassesAndOpensCheckInWithBypass() {
        val otp = otpScreen().get()
        assertEquals("We have sent an OTP on your number 9876543210", shownNumber(otp))
        val code = backend.lastOtp()
        submit(otp, code)
        val next = nextStarted(otp)
        assertEquals(CheckInActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("bypass", false))
        assertEquals(code, SharedValues[app, "otp", ""])
        assertTrue(otp.isFinishing)
    }

    @Test
    fun aWrongEmptyOrUnansweredCodeIsRefused() {
        val otp = otpScreen().get()
        val code = backend.lastOtp()
        // Picks a code that differs from the issued one: if the backend sent 1000 the test sends
        // 1001, otherwise it sends 1000.
        submit(otp, if (code == "1000") "1001" else "1000")
        waitUntil { snackbarText(otp) == "The OTP is not valid" }
        submit(otp, "")
        // The empty-code message needs only one idle of the main looper, so it is shown without
        // waiting on the network.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Please use the OTP", snackbarText(otp))
        // ApiClient reads api.baseUrl on every build, so the appended path applies to the next
        // request and makes it fail.
        System.setProperty("api.baseUrl", System.getProperty("api.baseUrl") + "missing/")
        submit(otp, code)
        waitUntil { snackbarText(otp) == "Something went wrong" }
        assertEquals(View.GONE, otp.findViewById<View>(R.id.progress).visibility)
        assertNull(shadowOf(otp).nextStartedActivity)
        assertFalse(otp.isFinishing)
    }

    @Test
    fun theSmsFillsTheCodeOnlyWhileTheScreenIsResumed() {
        val controller = otpScreen()
        val field = controller.get().findViewById<EditText>(R.id.otpEdt)
        fun deliver(message: String) {
            // Sends the broadcast the SMS Retriever API delivers, with a success status and the
            // message text.
            app.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message))
            // Idling runs the screen's receiver before the field is checked.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // A message other than the one the backend sent leaves the field untouched.
        deliver("Code:9999\nnot a retriever message")
        assertEquals("", field.text.toString())
        val sms = backend.lastSms()
        deliver(sms)
        assertEquals(backend.lastOtp(), field.text.toString())
        field.setText("")
        // Once the screen is paused, the same SMS no longer fills the field.
        controller.pause()
        deliver(sms)
        assertEquals("", field.text.toString())
    }

    @Test
    fun aTapOnTheNumberOpensTheHintPickerAndAPickedNumberIsShown() {
        val otp = otpScreen().get()
        otp.findViewById<TextView>(R.id.phoneNumberShow).performClick()
        // The hint picker is started as an IntentSender request, and the screen's result handling
        // is keyed on this request code.
        assertEquals(5846, shadowOf(otp).lastIntentSenderRequest.requestCode)

        // A cancelled pick leaves the shown number unchanged.
        shadowOf(otp).callOnActivityResult(5846, Activity.RESULT_CANCELED, null)
        assertEquals("We have sent an OTP on your number 9876543210", shownNumber(otp))
        // The key under which a Credential comes back in the result data; its id replaces the
        // shown number.
        val picked = Intent().putExtra("com.google.android.gms.credentials.Credential", Credential.Builder("+919000000001").build())
        shadowOf(otp).callOnActivityResult(5846, Activity.RESULT_OK, picked)
        assertEquals("We have sent an OTP on your number +919000000001", shownNumber(otp))
    }
}
