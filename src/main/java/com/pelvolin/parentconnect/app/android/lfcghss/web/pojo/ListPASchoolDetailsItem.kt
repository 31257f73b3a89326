/*
 * One school from the lookup reply: its code and display name.
 */
package com.pelvolin.parentconnect.app.android.lfcghss.web.pojo

data class ListPASchoolDetailsItem(val schoolCode: String?, val name: String?)
