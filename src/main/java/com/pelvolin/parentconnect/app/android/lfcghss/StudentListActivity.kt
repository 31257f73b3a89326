/*
 * Shows the parent's students in a list with the school logo above it, and offers a logout that
 * returns to the login screen. The LoginResponse comes from SharedValues when the stored login
 * flag is "true", and otherwise from the "response" parcelable in the launching intent. Both
 * branches then fill the list and the logo the same way. Logout resets the stored flag, so the
 * next launch takes the intent branch.
 */
package com.pelvolin.parentconnect.app.android.lfcghss

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelvolin.parentconnect.app.android.lfcghss.utility.SharedValues
import com.pelvolin.parentconnect.app.android.lfcghss.web.adapter.AdapterStudentlist
import com.pelvolin.parentconnect.app.android.lfcghss.web.pojo.LoginResponse
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.google.gson.Gson
import com.squareup.picasso.Picasso

import timber.log.Timber

class StudentListActivity : AppCompatActivity() {
    /**
     * Set in onCreate, before onStart dereferences it with !!.
     */
    var tracker: Tracker? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_student_list)

        //initialise the tracker
        tracker = (application as AnalyticsClass).defaultTracker

        // set Logo
        val image = findViewById<ImageView>(R.id.schoolLogo)

        //Checks if already logged in
        if (SharedValues[this, "login", "false"] == "true") {
            //retrieving from shared preferences
            val data = SharedValues[this, "loginData", "data"]

            //json to pojo mapping
            val response = Gson().fromJson(data, LoginResponse::class.java)
            // Gson maps the stored loginData string. Its message is only logged.
            Log.e("Mapping check", response.message)

            val rv = findViewById<RecyclerView>(R.id.student_list_rv)
            rv.setLayoutManager(LinearLayoutManager(rv.context))
            rv.setAdapter(AdapterStudentlist(rv.context, response.studentList))

            // The logo comes from the first student only. With no students there is no logo.
            val schoolImageUrl = if (response.studentList.isEmpty()) "" else response.studentList[0].schoolImageURL

            // An empty URL hides the ImageView. A URL that fails to load shows broken_img_big
            // instead.
            if (schoolImageUrl != "") {
                Picasso.get().load(schoolImageUrl)
                        .error(R.drawable.broken_img_big).into(image)
            } else {
                image.visibility = View.GONE
            }
        } else {
            // Cast without a null check: the intent must carry a LoginResponse under "response",
            // or this line throws.
            val response = intent.getParcelableExtra("response") as LoginResponse

            val rv = findViewById<RecyclerView>(R.id.student_list_rv)
            rv.setLayoutManager(LinearLayoutManager(rv.context))
            rv.setAdapter(AdapterStudentlist(rv.context, response.studentList))

            val schoolImageUrl = if (response.studentList.isEmpty()) "" else response.studentList[0].schoolImageURL

            if (schoolImageUrl != "") {
                Picasso.get().load(schoolImageUrl)
                        .error(R.drawable.broken_img_big).into(image)
            } else {
                image.visibility = View.GONE
            }
        }
    }

    override fun onStart() {
        super.onStart()

        //activity tracker
        tracker!!.send(HitBuilders.EventBuilder().setCategory("Action").setAction("AndroidStudentListLoaded").build())
        Timber.tag("android")
        Timber.i("AndroidStudentListActivityStarted: User: ");
    }

    /**
     * Public with a single View parameter, the shape Android needs for a layout onClick handler.
     * It overwrites login with "false" and loginData with "0". Then finishAffinity closes this
     * activity and those below it in the task, leaving LoginActivity.
     */
    fun Logout(view: View) {
        //Shared values added to clear all the data at the time of logout
        //adding login boolean to shared preference
        startActivity(Intent(this, LoginActivity::class.java))
        SharedValues.add(this, "login", "false")
        SharedValues.add(this, "loginData", "0")

        finishAffinity()
    }
}
