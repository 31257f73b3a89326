/*
 * Shows the schools stored under schoolData as a list and, when one is tapped, sends a signup
 * request for the phone number from the launching intent with that school's code. The phone and
 * school code are saved to SharedValues before the request. The reply then picks the next step:
 * code 0 opens the OTP screen, code 1 shows the server message, and code 2 shows the message and
 * opens check-in. On codes 0 and 2 the parentId is saved before addToken runs, because addToken
 * and delete build their database paths from scode, parentId and token in SharedValues. The
 * tracker set in onCreate is used by every later step.
 */
package com.pelvolin.parentconnect.app.android.lfcghss

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.pelvolin.parentconnect.app.android.lfcghss.utility.ApiClient
import com.pelvolin.parentconnect.app.android.lfcghss.utility.ServiceFactory
import com.pelvolin.parentconnect.app.android.lfcghss.utility.SharedValues
import com.pelvolin.parentconnect.app.android.lfcghss.web.adapter.AdapterSchoolList
import com.pelvolin.parentconnect.app.android.lfcghss.web.pojo.ListPASchoolDetailsItem
import com.pelvolin.parentconnect.app.android.lfcghss.web.pojo.SchoolResponse
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

import timber.log.Timber

class SchoolSelectionActivity : AppCompatActivity() {
    /**
     * Set in onCreate, so it is non-null by the time onStart, the list callback and the signup
     * callbacks dereference it with !!.
     */
    var tracker: Tracker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_school_selection)
        //initialise the tracker
        tracker = (application as AnalyticsClass).defaultTracker
    }

    override fun onStart() {
        super.onStart()

        //activity tracker
        tracker!!.send(HitBuilders.EventBuilder().setCategory("Action").setAction("AndroidSchoolSelectedLoaded").build())
        Timber.tag("android")
        Timber.i("AndroidSchoolSelectedLoaded:  User: " + intent.getStringExtra("phoneNumber"));
    }

    override fun onResume() {
        super.onResume()

        //retrieving from shared preferences
        val data = SharedValues[this, "schoolData", "{}"]

        //json to pojo mapping
        val response = Gson().fromJson(data, SchoolResponse::class.java)
        // When the read yields "{}", Gson builds a SchoolResponse whose listPASchoolDetails is
        // null, so the check below takes the toast branch.
        Log.e("Mapping check", response.listPASchoolDetails.toString())

        //checks if any school exists
        if (!response.listPASchoolDetails.isNullOrEmpty()) {
            // Each row passes its item to called(). The adapter is rebuilt on every resume, so the
            // list follows the latest stored schoolData.
            val adapterSchoolList = AdapterSchoolList(response.listPASchoolDetails, object : AdapterSchoolList.Callback {
                // Runs for the tapped item. The intent must carry phoneNumber, since the !! below
                // throws if it is absent.
                override fun called(data: ListPASchoolDetailsItem) {

                    //calls the api with values phone,scode
                    callService(intent.getStringExtra("phoneNumber")!!, data.schoolCode.toString())

                    //activity tracker
                    tracker!!.send(HitBuilders.EventBuilder().setCategory("Action").setAction("AndroidSchoolSelectedClicked").build())
                    Timber.tag("android")
                    Timber.i("AndroidSchoolSelectionActivity: SchoolClicked: "+data.schoolCode+","+data.name);
                }
            })
            val rv = findViewById<RecyclerView>(R.id.recyclerView)
            rv.setAdapter(adapterSchoolList)
        } else {
            // Reached both when the list is null and when it is empty, and no adapter is set on
            // the RecyclerView.
            Toast.makeText(this, getString(R.string.sorry_some_thing_went_wrong), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Stores phone and scode before the request, so addToken and delete can read scode although
     * they take no arguments. The progress bar stays visible until one of the callbacks hides it.
     */
    private fun callService(phone: String, scode: String) {
        //adding phone,scode to shared preference
        SharedValues.add(this, "phone", phone)
        SharedValues.add(this, "scode", scode)
        Timber.tag("android")
        Timber.i("AndroidSchoolSelectionActivity: Api: signup params: {Phone:" + phone + ", Scode:" + scode + "}");

        val progress = findViewById<ProgressBar>(R.id.progress)
        progress.visibility = View.VISIBLE

        //retrofit client
        val client = ApiClient.getClientScalars().create(ServiceFactory::class.java)
        //calling the service object
        client.signup(phone, scode).enqueue(object : Callback<String> {
            // Reached for network or conversion failures, and also for non-2xx replies that
            // onResponse forwards here. It hides the progress and loading views and shows a
            // generic snackbar.
            override fun onFailure(call: Call<String>, t: Throwable) {

                //activity tracker
                tracker!!.send(HitBuilders.EventBuilder().setCategory("Action").setAction("AndroidSchoolSelectedApiError").build())
                Timber.tag("android")
                Timber.i("AndroidSchoolSelectionActivityApiError Api: signup Params: {Phone:" + phone + ", Scode:" + scode + "}");

                progress.visibility = View.GONE
                val loadingLayout = findViewById<RelativeLayout>(R.id.loadingLayout)
                loadingLayout.visibility = View.GONE

                //Snackbar at the failure case
                Snackbar.make(findViewById(R.id.coordinator), "Something went wrong.Please check your connection", Snackbar.LENGTH_SHORT).show()
            }

            // Retrofit calls this for any HTTP reply, including error statuses. body() is null for
            // non-2xx replies, which are handled as failures.
            override fun onResponse(call: Call<String>, response: Response<String>) {
                //activity tracker
                tracker!!.send(HitBuilders.EventBuilder().setCategory("Action").setAction("AndroidSchoolSelectedApiSuccess").build())
                // The success hit and log are sent before the body is checked, so a non-2xx reply
                // records both a success event and an error event.
                Timber.tag("android")
                Timber.i("AndroidSchoolSelectionActivityApiSuccess Api: signup Params: {Phone:" + phone + ", Scode:" + scode + "}");

                progress.visibility = View.GONE

                //json object mapping
                val jsonObject = JSONObject(response.body() ?: return onFailure(call, HttpException(response)))

                // From here the loading layout is hidden whatever the body holds. A body lacking
                // code or message, or with a code other than 0, 1 or 2, changes nothing else on
                // screen.
                val loadingLayout = findViewById<RelativeLayout>(R.id.loadingLayout)
                loadingLayout.visibility = View.GONE

                //checks that code and message are present
                if (jsonObject.has("code") && jsonObject.has("message")) {

                    //response code=0, parentId present
                    if (jsonObject.getInt("code") == 0) {

                        // parentId must be stored before addToken, which reads it to build the
                        // database path. The phone goes to the OTP screen as an extra.
                        SharedValues.add(this@SchoolSelectionActivity, "parentId", jsonObject.getString("parentId"))
                        addToken()
                        //transition to otp page
                        startActivity(Intent(this@SchoolSelectionActivity, OTPActivity::class.java).putExtra("phone", phone))

                        //activity tracker
                        tracker!!.send(HitBuilders.EventBuilder().setCategory("Action").setAction("AndroidSchoolSelectedOtp").build())
                        Timber.tag("android")
                        Timber.i("AndroidSchoolSelectionActivityApiSuccess Navigate: OTP");

                        //response code=1, user error message
                    } else if (jsonObject.getInt("code") == 1) {

                        //snackbar with the error message
                        Snackbar.make(findViewById(R.id.coordinator), jsonObject.getString("message"), Snackbar.LENGTH_SHORT).show()

                        //activity tracker
                        tracker!!.send(HitBuilders.EventBuilder().setCategory("Action").setAction("AndroidSchoolSelectedSuccessUserError").build())
                        Timber.tag("android")
                        Timber.i("AndroidSchoolSelectionActivityApiSuccess Navigate: Alert Message");

                        //response code=2, parentId present
                    } else if (jsonObject.getInt("code") == 2) {

                        //snackbar with the message
                        Snackbar.make(findViewById(R.id.coordinator), jsonObject.getString("message"), Snackbar.LENGTH_SHORT).show()

                        //adding parentId to shared preference
                        SharedValues.add(this@SchoolSelectionActivity, "parentId", jsonObject.getString("parentId"))

                        //transition to checkIn page
                        addToken()
                        // Unlike code 0, no extra is passed to the check-in screen.
                        startActivity(Intent(this@SchoolSelectionActivity, CheckInActivity::class.java))

                        //activity tracker
                        tracker!!.send(HitBuilders.EventBuilder().setCategory("Action").setAction("AndroidSchoolSelectedPassword").build())
                        Timber.tag("android")
                        Timber.i("AndroidSchoolSelectionActivityApiSuccess Navigate: Password");
                    }
                }
            }
        })
    }

    /**
     * Writes the token string at users/scode/parentId/token/token, with each segment read from
     * SharedValues and "<>" or "unknown" passed as the read's default. For example, scode 12,
     * parentId 7 and token abc give users/12/7/abc/token = "abc". delete() runs right after the
     * write is issued.
     */
    fun addToken(){

        val database: FirebaseDatabase = FirebaseDatabase.getInstance()
        val myRef: DatabaseReference = database.getReference("users").child(SharedValues[this, "scode", "<>"].toString()).child(SharedValues[this, "parentId", "unknown"].toString()).child(SharedValues[this, "token", "unknown"].toString()).child("token")
        myRef.setValue(SharedValues[this, "token", "unknown"].toString())
        delete()
    }

    /**
     * Runs the query once over the children of users/scode/parentId and removes every child it
     * returns. onCancelled is empty, so a cancelled read does nothing.
     */
    private fun delete(){
        val database: FirebaseDatabase = FirebaseDatabase.getInstance()
        val parentRef: DatabaseReference = database.getReference("users").child(SharedValues[this, "scode", "<>"].toString()).child(SharedValues[this, "parentId", "unknown"].toString())
        val tokenQuery = parentRef.orderByChild("orderByChild").equalTo("token")
        tokenQuery.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                for (tokenSnapshot in dataSnapshot.children) {
                    tokenSnapshot.ref.removeValue()
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        })
    }
}
