/*
 * Receives each refreshed Firebase messaging token and stores it in the private pref_user
 * preferences under device_token; apply writes in the background, so saving does not block this
 * callback.
 */
package com.welletix.user.fcm

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService

class MyFirebaseInstanceIDService : FirebaseMessagingService() {

    private lateinit var mPref: SharedPreferences

    override fun onNewToken(newToken: String) {
        super.onNewToken(newToken)
        Log.d(TAG, "Refreshed token received")
        // Save the token locally for further use.
        mPref = getSharedPreferences("pref_user", Context.MODE_PRIVATE)
        mPref.edit().putString("device_token", newToken).apply()
    }

    companion object {
        var TAG: String = "MyFirebaseInstanceIDService"
    }
}
