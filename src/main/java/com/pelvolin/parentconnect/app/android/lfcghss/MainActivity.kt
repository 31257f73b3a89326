/*
 * Launch screen that decides where the app goes first. When a network is connected, it sends the
 * installed version name to the forceupdate endpoint. If the server answers with success "true",
 * it opens the Play Store page for this package and stops there. Any other answer, an unreadable
 * body or a failed call shows a snackbar where needed and then calls startTimer. After three
 * seconds the timer opens StudentListActivity or LoginActivity, chosen by the stored "login" flag.
 * With no network it only shows a snackbar and never moves on.
 */
package com.pelvolin.parentconnect.app.android.lfcghss

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityOptionsCompat
import com.pelvolin.parentconnect.app.android.lfcghss.fcm.BadgeUtils
import com.pelvolin.parentconnect.app.android.lfcghss.utility.ApiClient
import com.pelvolin.parentconnect.app.android.lfcghss.utility.ServiceFactory
import com.pelvolin.parentconnect.app.android.lfcghss.utility.SharedValues
import com.google.android.material.snackbar.Snackbar
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivity(){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The connectivity check runs once, at creation, so a snackbar here is the only feedback.
        if(checkInternetConnection(this)) {
            val version = packageManager!!.getPackageInfo(packageName, 0).versionName
            val apiInterface = ApiClient.getClientScalars().create(ServiceFactory::class.java)
            apiInterface.forceupdate(version)
                .enqueue(object : Callback<String> {
                    override fun onResponse(call: Call<String>, response: Response<String>) {
                        try {
                            // A null or non-JSON body makes this constructor throw, which lands in
                            // the catch below and still starts the timer.
                            val main_object = JSONObject(response.body())
                            Log.e("asdasdas", main_object.toString())
                            // "success" is compared as the string "true", so a JSON boolean true
                            // also matches because getString turns it into text.
                            if (main_object.getString("success") == "true") {
                                val uri = "https://play.google.com/store/apps/details?id=" + packageName
                                val storeIntent = Intent(Intent.ACTION_VIEW)
                                storeIntent.data = Uri.parse(uri)
                                // No timer is started on this branch, so this screen stays open
                                // under the store page.
                                startActivity(storeIntent)
                            } else {
                                startTimer()
                            }
                        }catch (e: Exception){
                            Snackbar.make(findViewById<CoordinatorLayout>(R.id.coordinator), "Please check your internet connection", Snackbar.LENGTH_SHORT).show()
                            startTimer()
                        }
                    }

                    override fun onFailure(call: Call<String>, t: Throwable) {
                        Snackbar.make(findViewById<CoordinatorLayout>(R.id.coordinator), "Please check your internet connection", Snackbar.LENGTH_SHORT).show()
                        startTimer()
                    }

                })
        }else{
            // Nothing retries from here, so the user stays on this screen until it is created
            // again.
            Snackbar.make(findViewById<CoordinatorLayout>(R.id.coordinator), "Please check your internet connection", Snackbar.LENGTH_SHORT).show()
        }
    }

    /**
     * Returns true only when an active network exists and reports itself both available and
     * connected.
     */
    private fun checkInternetConnection(context: Context ):Boolean {
        val cm =  context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // activeNetworkInfo is null when there is no active network
        return if (cm.activeNetworkInfo != null && cm.activeNetworkInfo.isAvailable && cm.activeNetworkInfo.isConnected) {
            true
        } else {
            false
        }
    }

    private fun startTimer() {
        // Runs for 3000 ms with 1000 ms ticks; onTick is empty, so only onFinish has any effect.
        object : CountDownTimer(3000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                val intent: Intent
                // The login flag is stored as text; a missing value defaults to "false" and leads
                // to LoginActivity.
                if(SharedValues.get(this@MainActivity, "login", "false") == "true"){
                    intent = Intent(this@MainActivity, StudentListActivity::class.java);
                    intent.putExtra("bypass", true)
                }else{
                    intent = Intent(this@MainActivity, LoginActivity::class.java);
                }
                // Shares the iconAnim view under the name "profile" with the next screen for the
                // transition.
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(this@MainActivity, findViewById<ImageView>(R.id.iconAnim), "profile")
                startActivity(intent, options.toBundle())
                // Takes the launch screen off the back stack, so Back from the next screen does
                // not return here.
                finish() // call this to finish the current activity
            }
        }.start()

        // Clears the badge count to 0 on every path that reaches the timer.
        BadgeUtils.setBadge(this, 0)
    }
}
