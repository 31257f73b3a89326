/*
 * Retrofit declarations for the school server; all but login read the reply as a raw string, so
 * they need the scalars client.
 */
package com.pelvolin.parentconnect.app.android.lfcghss.utility

import com.pelvolin.parentconnect.app.android.lfcghss.web.pojo.LoginResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Headers
import retrofit2.http.POST

/**
 * The school server's calls.
 */
interface ServiceFactory {

    @FormUrlEncoded
    @POST("forceupdate")
    fun forceupdate(@Field("version") version: String?): Call<String>

    /** The schools where this phone belongs to a parent, as a SchoolResponse. */
    @FormUrlEncoded
    @POST("schools")
    fun schools(@Field("phone") phone: String): Call<String>

    @FormUrlEncoded
    @POST("signup")
    fun signup(@Field("phone") phone: String, @Field("scode") scode: String): Call<String>

    @FormUrlEncoded
    @POST("checkOtpVerify")
    fun checkOtpVerify(@Field("phone") phone: String?, @Field("scode") scode: String, @Field("otp") otp: String): Call<String>

    /**
     * Returns a parsed LoginResponse, so it needs the Gson client (ApiClient.client) rather than
     * the scalars one.
     */
    @FormUrlEncoded
    @POST("login")
    fun login(@Field("phone") phone: String, @Field("password") password: String, @Field("scode") scode: String): Call<LoginResponse?>

    /**
     * Posts a ready-made JSON string as the whole body, passed through unchanged by the scalars
     * converter.
     */
    @Headers("Content-Type: application/json")
    @POST("forgotPassword")
    fun forgotPassword(@Body body: String): Call<String?>
}
