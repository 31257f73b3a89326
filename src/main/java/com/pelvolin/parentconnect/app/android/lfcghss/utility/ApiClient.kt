package com.pelvolin.parentconnect.app.android.lfcghss.utility

import android.os.Handler
import android.os.Looper
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * Retrofit clients for the school's server. Its address is the system property "api.baseUrl".
 * Callbacks run on the main looper.
 */
object ApiClient {

    /** Replies mapped to the classes of web.pojo. */
    val client: Retrofit get() = build(GsonConverterFactory.create())

    /** For the JSON string bodies: the scalars client (ServiceFactory's @Headers sets the JSON type). */
    val clientCustom: Retrofit get() = getClientScalars()

    /** Replies read as strings. */
    fun getClientScalars(): Retrofit = build(ScalarsConverterFactory.create())

    private fun build(converter: Converter.Factory): Retrofit {
        val mainThread = Handler(Looper.getMainLooper())
        return Retrofit.Builder()
            .baseUrl(System.getProperty("api.baseUrl", "http://localhost:8080/"))
            .addConverterFactory(converter)
            .callbackExecutor { mainThread.post(it) }
            .build()
    }
}
