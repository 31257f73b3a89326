package com.pelvolin.parentconnect.app.android.lfcghss.web.pojo

/**
 * The school lookup's reply: the schools where the phone belongs to a parent.
 */
data class SchoolResponse(val listPASchoolDetails: List<ListPASchoolDetailsItem>?)
