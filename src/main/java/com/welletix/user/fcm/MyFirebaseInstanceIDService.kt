package com.welletix.user.fcm

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessagingService

class MyFirebaseInstanceIDService : FirebaseMessagingService() {

    private lateinit var mPref: SharedPreferences

    /**
     * The token is read back from FirebaseInstanceId rather than using newToken; the non-null
     * assertion throws if that lookup returns null.
     */
    override fun onNewToken(newToken: String) {
        super.onNewToken(newToken)
        val token: String? = FirebaseInstanceId.getInstance().token
        // NB: Retrieve a unique token for each app instance.
        Log.d(TAG, "Refreshed token: " + token!!)
        // Save the token locally for further use.
        mPref = getSharedPreferences("pref_user", Context.MODE_PRIVATE)
        // Stored under "device_token" in the private "pref_user" preferences for later use by
        // other code.
        mPref.edit().putString("device_token", token).apply()
    }

    companion object {
        var TAG: String = "MyFirebaseInstanceIDService"
    }
}
