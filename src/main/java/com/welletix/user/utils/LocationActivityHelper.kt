package com.welletix.user.utils

import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper

/**
 * Location fixes for an activity from Android's GPS and network providers: create() gets the
 * location service, resume() passes on the newest last known fix and then every new one to
 * Callback.onLocation, pause() stops that. No enabled provider, or no location permission,
 * goes to Callback.onError.
 */
class LocationActivityHelper {

    interface Callback {
        fun onLocation(location: Location)
        fun onError(throwable: Throwable)
    }

    private var activity: Activity? = null
    private var callback: Callback? = null
    private var locationManager: LocationManager? = null

    /**
     * One listener for both providers, so the single removeUpdates in pause() stops both.
     */
    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            callback?.onLocation(location)
        }

        // Called on Android versions before 10, where these have no default body.
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

        override fun onProviderEnabled(provider: String) {}

        override fun onProviderDisabled(provider: String) {}
    }

    fun setActivity(activity: Activity) {
        this.activity = activity
    }

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    fun create() {
        // Null unless setActivity was called first; resume() then does nothing.
        locationManager = activity?.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
    }

    fun resume() {
        val manager = locationManager ?: return
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { manager.isProviderEnabled(it) }
        if (providers.isEmpty()) {
            callback?.onError(IllegalStateException("No location provider is enabled"))
            return
        }
        try {
            for (provider in providers) {
                // Asked for every 10000 ms (10 s), with no minimum distance. Fixes arrive on the
                // main looper.
                manager.requestLocationUpdates(provider, UPDATE_INTERVAL, 0f, listener, Looper.getMainLooper())
            }
            // The newer of the last known fixes, sent after the updates are requested. If none is
            // known, nothing is sent until a new fix comes.
            providers.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
                ?.let { callback?.onLocation(it) }
        } catch (e: SecurityException) {
            // Reached when the location permission is missing.
            callback?.onError(e)
        }
    }

    fun pause() {
        // Unregisters the listener from every provider. Calling it before resume() or twice does
        // nothing more.
        locationManager?.removeUpdates(listener)
    }

    companion object {
        private const val UPDATE_INTERVAL = 10000L
    }
}
