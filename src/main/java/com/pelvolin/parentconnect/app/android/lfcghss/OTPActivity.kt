/*
 * Screen where the user enters the one-time password sent to the number passed in the "phone"
 * extra. It starts the SMS Retriever so that MySMSBroadcastReceiver can fill the input through
 * onRes while the screen is resumed. The button handler sends the phone, the stored school code
 * and the typed code to checkOtpVerify. On success it saves the code and opens CheckInActivity;
 * otherwise it shows the server's message. Tapping the number label opens the Credentials hint
 * picker, whose chosen number only changes the label. Analytics events and Timber logs mark each
 * stage.
 */
package com.pelvolin.parentconnect.app.android.lfcghss

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.pelvolin.parentconnect.app.android.lfcghss.utility.ApiClient
import com.pelvolin.parentconnect.app.android.lfcghss.utility.AppSignatureHelper
import com.pelvolin.parentconnect.app.android.lfcghss.utility.ServiceFactory
import com.pelvolin.parentconnect.app.android.lfcghss.utility.SharedValues
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.HintRequest
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.tasks.Task
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.activity_otp.*
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import timber.log.Timber

class OTPActivity : AppCompatActivity(), GoogleApiClient.OnConnectionFailedListener, MySMSBroadcastReceiver.OnOTPReceve {
    /**
     * Fills the field only; the user still has to press the button to verify.
     */
    override fun onRes(str: String) {
        otpEdt.setText(str)
    }

    /**
     * Assigned in onCreate, before any tap on the number label can reach requestHint.
     */
    private lateinit var apiClient:GoogleApiClient
    /**
     * Set at the end of onCreate; every later use dereferences it with !!, relying on onCreate
     * having run first.
     */
    var tracker: Tracker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp)

        phoneNumberShow.text = getString(R.string.we_have_send_an_otp_on_your_number_1_s, intent.getStringExtra("phone"))
        phoneNumberShow.setOnClickListener { requestHint() }

        GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestId().build()
        // enableAutoManage ties the client to this activity's lifecycle and reports connection
        // failures to onConnectionFailed.
        apiClient = GoogleApiClient.Builder(this)
            .enableAutoManage(this, this)
            .addApi(Auth.CREDENTIALS_API)
            .build()

        // Get an instance of SmsRetrieverClient, used to start listening for a matching
        // SMS message.
        val client = SmsRetriever.getClient(this)

        // Starts SmsRetriever; a matching SMS message arrives as a broadcast with
        // action SmsRetriever#SMS_RETRIEVED_ACTION.
        val task: Task<Void> = client.startSmsRetriever()

        task
            .addOnSuccessListener {
            }
            .addOnFailureListener {
            }

        // The cast requires the application class to be AnalyticsClass.
        tracker = (application as AnalyticsClass).defaultTracker
    }

    override fun onStart() {
        super.onStart()
        // onStart runs each time the screen becomes visible, so this event can be sent more than
        // once per visit.
        tracker!!.send(HitBuilders.EventBuilder().setCategory("Action").setAction("AndroidVerifyOTPLoaded").build())

        Timber.tag("android")
        Timber.i("AndroidVerifyOTPLoaded User:" + intent.getStringExtra("phone"))
    }

    override fun onResume() {
        super.onResume()
        // Paired with onPause, so codes are delivered only while this screen is in the foreground.
        MySMSBroadcastReceiver.callback = this
    }

    override fun onPause() {
        super.onPause()
        MySMSBroadcastReceiver.callback = null
    }

    fun onOTPButtonClickListener(view: View){
        val s =  otpEdt.text.toString()
        // An empty field shows a snackbar and sends no request, but the click event below is
        // tracked either way.
        if(s.isNotEmpty()) {
            checkOTP(s)
        }else{
            Snackbar.make(findViewById(R.id.coordinator), "Please use the OTP", Snackbar.LENGTH_SHORT).show()
        }
        tracker!!.send(HitBuilders.EventBuilder().setCategory("Action").setAction("AndroidVerifyOTPClicked").build())
    }

    private fun checkOTP(s: String) {
        // Hidden again in both onResponse and onFailure.
        progress.visibility = View.VISIBLE

        //get app hash code - its unique code for each app
        AppSignatureHelper(this).appSignatures

        // Falls back to "<>" when no school code has been stored.
        val schoolcode =  SharedValues.get(this@OTPActivity, "scode", "<>").toString()
        // The number always comes from the launching intent; a number picked in the hint dialog is
        // not sent.
        val phone = intent.getStringExtra("phone")
        Timber.tag("android")
        Timber.i("AndroidOTPActivity: Api: checkOtpVerify Params: {Phone:" + phone + "Schoolcode:" + schoolcode + "OTP:" + otpEdt + "}")
        val apiInterface = ApiClient.getClientScalars().create(ServiceFactory::class.java)
        apiInterface.checkOtpVerify(phone, schoolcode, s)
            .enqueue(object : Callback<String> {
                override fun onResponse(call: Call<String>, response: Response<String>) {
                    tracker!!.send(HitBuilders.EventBuilder().setCategory("Action").setAction("AndroidVerifyOTPApiSuccess").build())
                    Timber.tag("android")
                    Timber.i("AndroidOTPActivityApiSuccess: Api: checkOtpVerify Params: {Phone:" + phone + "Schoolcode:" + schoolcode + "OTP:" + otpEdt + "}")

                    // A null body returns early through onFailure with an HttpException, which
                    // hides progress and shows the generic error.
                    val main_object = JSONObject(response.body() ?: return onFailure(call, HttpException(response)))
                    if(main_object.getString("success") == "true"){
                        tracker!!.send(HitBuilders.EventBuilder().setCategory("Action").setAction("AndroidVerifyOTPSuccess").build())
                        Timber.tag("android")
                        Timber.i("AndroidOTPActivity_OtpSuccess: Params: {Phone:"  + phone + " Schoolcode:" + schoolcode + " OTP:" + otpEdt + "} Navigate: CheckInActivity(password)")
                        // Saved under "otp" in SharedValues so that later screens can read it.
                        SharedValues.add(this@OTPActivity, "otp", s)
                        val intent = Intent(this@OTPActivity, CheckInActivity::class.java)
                        intent.putExtra("bypass", true)
                        startActivity(intent)
                        // Removes this screen so that Back from CheckInActivity does not return to
                        // code entry.
                        finish()
                    }else{
                        // Shows the server's own "message" text when the code is rejected.
                        Snackbar.make(findViewById(R.id.coordinator), main_object.getString("message"), Snackbar.LENGTH_SHORT).show()
                        tracker!!.send(HitBuilders.EventBuilder().setCategory("Action").setAction("AndroidVerifyOTPUserError").build())
                        Timber.tag("android")
                        Timber.i("AndroidOTPActivity_OtpFailed: userError Params: {Phone:"  + phone + " Schoolcode:" + schoolcode + " OTP:" + otpEdt + "}")
                    }
                    // Runs after either branch, except on the success path, where the activity is
                    // already finishing.
                    progress.visibility = View.GONE
                }

                // Covers network errors and, through the early return above, responses with no
                // body.
                override fun onFailure(call: Call<String>, t: Throwable) {
                    progress.visibility = View.GONE
                    Snackbar.make(findViewById(R.id.coordinator), "Something went wrong", Snackbar.LENGTH_SHORT).show()
                    tracker!!.send(HitBuilders.EventBuilder().setCategory("Action").setAction("AndroidVerifyOTPApiError").build())
                    Timber.tag("android")
                    Timber.i("AndroidOTPActivityApiError: Api: checkOtpVerify Params: {Phone:" + phone + "Schoolcode:" + schoolcode + "OTP:" + otpEdt + "}")
                }

            })
    }

    /**
     * startIntentSenderForResult can throw SendIntentException; nothing on the click path catches
     * it.
     */
    @Throws(IntentSender.SendIntentException::class)
    private fun requestHint() {
        val hintRequest = HintRequest.Builder()
            .setPhoneNumberIdentifierSupported(true)
            .build()

        val intent = Auth.CredentialsApi.getHintPickerIntent(apiClient, hintRequest)
        // The request code 5846 must match the check in onActivityResult.
        startIntentSenderForResult(intent.intentSender, 5846, null, 0, 0, 0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled picker returns a result other than RESULT_OK and leaves the label unchanged.
        if (requestCode == 5846 && resultCode == Activity.RESULT_OK) {

            // The credential id holds the chosen phone number, which is used here only for
            // display.
            val credential = data?.getParcelableExtra<Credential>("com.google.android.gms.credentials.Credential") as Credential
            phoneNumberShow.text = getString(R.string.we_have_send_an_otp_on_your_number_1_s, credential.id)
        }
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {

    }
}
