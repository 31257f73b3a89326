/*
 * Parcelable so the whole reply can travel as the "response" intent extra; the tests also keep it
 * as JSON under "loginData".
 */
package com.pelvolin.parentconnect.app.android.lfcghss.web.pojo

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * The login reply: the parent and the parent's students.
 */
@Parcelize
data class LoginResponse(
    val success: Boolean,
    val message: String?,
    val parent: Parent,
    val studentList: List<StudentListItem>
) : Parcelable

@Parcelize
data class Parent(val name: String?) : Parcelable

@Parcelize
data class StudentListItem(val name: String?, val schoolImageURL: String?) : Parcelable
