package com.pelvolin.parentconnect.app.android.lfcghss.fcm

import com.pelvolin.parentconnect.app.android.lfcghss.utility.SharedValues
import com.google.firebase.messaging.FirebaseMessagingService

/**
 * Keeps the newest push token under "token", where SchoolSelectionActivity.addToken reads it.
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        SharedValues.add(this, "token", token)
    }
}
