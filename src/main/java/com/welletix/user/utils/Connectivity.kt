package com.welletix.user.utils

import android.content.Context
import android.net.ConnectivityManager

/**
 * Tells whether the device has a connected network; a null context counts as offline.
 */
class Connectivity {
    companion object {
        fun isConnected(context: Context?): Boolean {
            // Casting to a nullable type makes a null context give null instead of throwing.
            val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            return manager?.activeNetworkInfo?.isConnected == true
        }
    }
}
