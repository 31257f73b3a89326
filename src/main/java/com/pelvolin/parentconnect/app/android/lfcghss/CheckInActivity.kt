/*
 * Runs the parent sign-in screen: it sends the stored phone number and school code together with a
 * password to a login endpoint, and on success opens the student list. The password is either
 * typed by the user or, when the launching intent sets "bypass", taken from the stored "otp" value
 * with no user input. Every network call is enqueued asynchronously, and its callbacks hide the
 * shared progress bar and send analytics hits. A separate action asks the server to handle a
 * forgotten password for the same phone number and school code.
 */
package com.pelvolin.parentconnect.app.android.lfcghss

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.pelvolin.parentconnect.app.android.lfcghss.utility.ApiClient
import com.pelvolin.parentconnect.app.android.lfcghss.utility.ServiceFactory
import com.pelvolin.parentconnect.app.android.lfcghss.utility.SharedValues
import com.pelvolin.parentconnect.app.android.lfcghss.web.pojo.LoginResponse
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

/**
 * The tracker is created in onCreate and then used without null checks by every later handler.
 */
class CheckInActivity : AppCompatActivity() {
    var tracker: Tracker? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_in)
        val nextBtn = findViewById<LinearLayout>(R.id.nextButton)
        val loginTv = findViewById<TextView>(R.id.loging_in)
        val passwordEdt = findViewById<TextInputLayout>(R.id.password_field)
        // With "bypass" set, the password field and button are hidden and login starts at once
        // using the stored "otp" value, which defaults to "0" when absent.
        val bypass = intent.getBooleanExtra("bypass", false)
        if (bypass) {
            nextBtn.visibility = View.GONE
            passwordEdt.visibility = View.GONE
            loginTv.text = resources.getString(R.string.logging_in)
            Login(SharedValues[this, "otp", "0"].toString())
        }


        // Login may already have been enqueued above, but its callbacks arrive asynchronously,
        // after onCreate returns, so the tracker is set before they dereference it.
        tracker = (application as AnalyticsClass).defaultTracker

    }

    override fun onStart() {
        super.onStart()
        tracker!!.send(HitBuilders.EventBuilder().setCategory("Action").setAction("AndroidPasswordLoaded").build())
        Timber.tag("android")
        Timber.i("AndroidCheckInActivityStarted User: " + SharedValues[this, "phone", "defalut"])
    }

    /**
     * The same code path serves both a typed password and the bypass OTP. Phone and school code
     * fall back to "defalut" when they have not been stored.
     */
    fun Login(password: String) {
        val progressBar = findViewById<ProgressBar>(R.id.progress)
        progressBar.visibility = View.VISIBLE
        val phno = SharedValues.get(this, "phone", "defalut")
        val scode = SharedValues.get(this, "scode", "defalut")
        val apiInterface = ApiClient.client.create(ServiceFactory::class.java)
        Timber.tag("android")
        Timber.i("AndroidCheckInActivity: Api: login Params: {Phone:$phno,Schoolcode:$scode")
        Log.e("Phno", phno.toString())
        Log.e("Scode", scode.toString())
        apiInterface.login(phno.toString(), password, scode.toString()).enqueue(object : Callback<LoginResponse?> {
            // Retrofit also calls this for HTTP error statuses. In that case the body is null and
            // the generic error toast below is shown.
            override fun onResponse(call: Call<LoginResponse?>, response: Response<LoginResponse?>) {
                tracker!!.send(HitBuilders.EventBuilder().setCategory("Action").setAction("AndroidPasswordSuccess").build())
                Timber.tag("android")
                Timber.i("AndroidCheckInActivityApiSuccess: Api: login, Params: Phone: " + phno + "Schoolcode:" + scode)
                progressBar.visibility = View.GONE
                val loginResponse = response.body()
                try {
                    // For a null body, Gson produces the text "null", which is not a JSON object.
                    // JSONObject then throws, the catch swallows it, and "loginData" is left
                    // unchanged.
                    val json = JSONObject(Gson().toJson(response.body()))
                    Log.e("data", json.toString())
                    SharedValues.add(this@CheckInActivity, "loginData", json.toString())
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                Log.e("responsebody", loginResponse.toString())
                Log.e("Login", loginResponse.toString())
                if (loginResponse != null) {
                    // Only a non-null body whose success flag is true marks the user as logged in.
                    // Any other body shows the server's own message instead.
                    if (loginResponse.success) {
                        val parent = loginResponse.parent
                        Log.e("parent", parent.name)
                        SharedValues.add(this@CheckInActivity, "login", "true")
                        Timber.tag("android")
                        Timber.i("AndroidCheckInActivityApiSuccess: Api: login, Navigate: StudentListActivity")
                        // The whole LoginResponse is passed as an extra, so the next screen
                        // receives the parent data without a second request.
                        startActivity(Intent(this@CheckInActivity, StudentListActivity::class.java)
                                .putExtra("response", loginResponse))
                        // finishAffinity closes this activity and the ones below it in the task,
                        // so Back cannot return to the sign-in flow.
                        this@CheckInActivity.finishAffinity()
                    } else {
                        Toast.makeText(this@CheckInActivity, loginResponse.message, Toast.LENGTH_SHORT).show()
                        Timber.tag("android")
                        Timber.i("AndroidCheckInActivityApiSuccess: Api: login, Navigate: Failed, Message:"+loginResponse.message)
                    }
                } else {
                    Toast.makeText(this@CheckInActivity, "Something went wrong!! Try again later", Toast.LENGTH_SHORT).show()
                    Timber.tag("android")
                    Timber.i("AndroidCheckInActivityApiSuccess: Api: login, Navigate: Failed, Response: null")
                }
            }

            // This is reached only for network or conversion failures. Unlike the
            // forgotten-password path, it hides the spinner without showing any message to the
            // user.
            override fun onFailure(call: Call<LoginResponse?>, t: Throwable) {
                progressBar.visibility = View.GONE
                Log.e("Error", t.message)
                tracker!!.send(HitBuilders.EventBuilder().setCategory("Action").setAction("AndroidLoginApiError").build())
                Timber.tag("android")
                Timber.i("AndroidCheckInActivityApiError: Api: login, Params: Phone: " + phno + "Schoolcode:" + scode)
            }
        })
    }

    /**
     * The typed password is sent as is. An empty field is not rejected here and still triggers a
     * request.
     */
    fun loginClick(view: View) {
        val passwordEdt = findViewById<TextInputEditText>(R.id.passwordEdt)
        val password = passwordEdt.text.toString()
        Login(password)
        tracker!!.send(HitBuilders.EventBuilder().setCategory("Action").setAction("AndroidLoginClicked").build())
    }

    /**
     * JSONObject.put can throw JSONException, which is why the method declares it.
     */
    @Throws(JSONException::class)
    fun ForgotPasswordClick(view: View) {
        tracker!!.send(HitBuilders.EventBuilder().setCategory("Action").setAction("AndroidForgotPasswordClicked").build())
        val progressBar = findViewById<ProgressBar>(R.id.progress)
        progressBar.visibility = View.VISIBLE
        val phno = SharedValues.get(this, "phone", "defalut")
        val scode = SharedValues.get(this, "scode", "defalut")
        Timber.tag("android")
        Timber.i("AndroidCheckInActivity: Api: forgotPassword, Params: {PhoneNo:$phno, SchoolCode$scode}")
        // The request body is a hand-built JSON string with the keys mobileNo and schoolCode. It
        // is sent through clientCustom rather than the client that Login uses.
        val obj = JSONObject()
        obj.put("mobileNo", phno)
        obj.put("schoolCode", scode)
        val apiInterface = ApiClient.clientCustom.create(ServiceFactory::class.java)
        apiInterface.forgotPassword(obj.toString()).enqueue(object : Callback<String?> {
            override fun onResponse(call: Call<String?>, response: Response<String?>) {
                tracker!!.send(HitBuilders.EventBuilder().setCategory("Action").setAction("AndroidForgotPasswordApiSuccess").build())
                Timber.tag("android")
                Timber.i("AndroidCheckInActivityApiSuccess: Api: forgotPassword, Params: {PhoneNo:$phno, SchoolCode$scode}")
                progressBar.visibility = View.GONE
                try {
                    // A null body makes the !! throw, and a missing "success" or "message" key
                    // makes the getter throw. Both fall through to the catch below, which shows
                    // the generic error toast.
                    val jsonObject = JSONObject(response.body()!!)
                    // Only a true success flag shows the server's message. A false flag shows the
                    // generic string instead.
                    if (jsonObject.getBoolean("success")) {
                        Toast.makeText(this@CheckInActivity, jsonObject.getString("message"), Toast.LENGTH_SHORT).show()
                        Timber.tag("android")
                        Timber.i("AndroidCheckInActivityApiSuccess: Api: forgotPassword, Message:"+jsonObject.getString("message"))
                    } else {
                        Toast.makeText(this@CheckInActivity, getString(R.string.sorry_some_thing_went_wrong), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(this@CheckInActivity, getString(R.string.sorry_some_thing_went_wrong), Toast.LENGTH_SHORT).show()
                }
            }

            // On a transport failure the spinner is hidden and the same generic message is shown
            // as for a failed or unreadable response.
            override fun onFailure(call: Call<String?>, t: Throwable) {
                progressBar.visibility = View.GONE
                Toast.makeText(this@CheckInActivity, getString(R.string.sorry_some_thing_went_wrong), Toast.LENGTH_SHORT).show()
                tracker!!.send(HitBuilders.EventBuilder().setCategory("Action").setAction("AndroidForgotPasswordApiError").build())
                Timber.tag("android")
                Timber.i("AndroidCheckInActivityApiError: Api: forgotPassword, Params: {PhoneNo:$phno, SchoolCode$scode}")
            }
        })
    }
}
