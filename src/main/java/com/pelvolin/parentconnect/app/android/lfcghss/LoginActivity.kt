/*
 * Takes a phone number, asks the server for that phone's schools and, on a reply with a body,
 * stores it under "schoolData" before opening SchoolSelectionActivity with the number as the
 * "phoneNumber" extra. The tracker is fetched from the application in onCreate and used with !! by
 * every later step, so onCreate must run before onStart or a click. Network callbacks arrive on
 * the main looper through ApiClient's callback executor, which is why they can change the progress
 * bar and show a Snackbar directly.
 */
package com.pelvolin.parentconnect.app.android.lfcghss

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.pelvolin.parentconnect.app.android.lfcghss.utility.ApiClient
import com.pelvolin.parentconnect.app.android.lfcghss.utility.ServiceFactory
import com.pelvolin.parentconnect.app.android.lfcghss.utility.SharedValues
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import timber.log.Timber

/**
 * Phone entry. The schools for the typed number are fetched and stored under "schoolData", where
 * SchoolSelectionActivity reads them.
 */
class LoginActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate and read with !! afterwards; tests compare it with the application's
     * defaultTracker.
     */
    var tracker: Tracker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        tracker = (application as AnalyticsClass).defaultTracker
    }

    override fun onStart() {
        super.onStart()
        tracker!!.send(HitBuilders.EventBuilder().setCategory("Action").setAction("AndroidLoginLoaded").build())
        // Timber.tag applies only to the next log call, so the tag is set again before each
        // Timber.i.
        Timber.tag("android")
        Timber.i("AndroidLoginActivityStarted")
    }

    fun nextClick(view: View) {
        tracker!!.send(HitBuilders.EventBuilder().setCategory("Action").setAction("AndroidPhoneNextClicked").build())
        // Trimmed, so a number of spaces only counts as empty and gets the prompt without any
        // request being sent.
        val phone = findViewById<TextInputEditText>(R.id.phoneEdt).text.toString().trim()
        if (phone.isEmpty()) {
            Snackbar.make(findViewById(R.id.coordinator), "Please enter your phone number", Snackbar.LENGTH_SHORT).show()
            return
        }
        val progress = findViewById<ProgressBar>(R.id.progress)
        progress.visibility = View.VISIBLE
        Timber.tag("android")
        Timber.i("AndroidLoginActivity: Api: schools Params: {Phone:$phone}")
        ApiClient.getClientScalars().create(ServiceFactory::class.java).schools(phone)
            .enqueue(object : Callback<String> {
                override fun onResponse(call: Call<String>, response: Response<String>) {
                    progress.visibility = View.GONE
                    // A response with no body, such as an HTTP error status, is passed to
                    // onFailure wrapped in an HttpException, so the user sees the same message as
                    // for a network failure.
                    val body = response.body() ?: return onFailure(call, HttpException(response))
                    tracker!!.send(HitBuilders.EventBuilder().setCategory("Action").setAction("AndroidSchoolsApiSuccess").build())
                    Timber.tag("android")
                    Timber.i("AndroidLoginActivityApiSuccess: Api: schools Navigate: SchoolSelectionActivity")
                    // Written before the next screen starts, because SchoolSelectionActivity reads
                    // the school list from preferences, not from the intent.
                    SharedValues.add(this@LoginActivity, "schoolData", body)
                    startActivity(Intent(this@LoginActivity, SchoolSelectionActivity::class.java).putExtra("phoneNumber", phone))
                }

                override fun onFailure(call: Call<String>, t: Throwable) {
                    progress.visibility = View.GONE
                    Snackbar.make(findViewById(R.id.coordinator), "Something went wrong", Snackbar.LENGTH_SHORT).show()
                    tracker!!.send(HitBuilders.EventBuilder().setCategory("Action").setAction("AndroidSchoolsApiError").build())
                    Timber.tag("android")
                    Timber.i("AndroidLoginActivityApiError: Api: schools Params: {Phone:$phone}")
                }
            })
    }
}
