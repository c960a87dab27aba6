/*
 * Shows one provider's live position on a Google map, moving a truck marker and the camera
 * whenever that provider's Firebase record changes. onViewCreated reads the provider id and
 * requests the map asynchronously. onMapReady stores the map, attaches the Firebase listener and
 * then starts the location permission request. onPause detaches the listener, and onResume
 * re-attaches it only once the map exists, because every update draws on mMap. The my-location
 * layer is enabled only when permission is granted and a GPS or network provider is on; otherwise
 * dialogs point the user to system settings or app details.
 */
package com.welletix.user.fragments

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat

import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.welletix.user.R
import com.welletix.user.firebasedb.FirebaseHelper
import com.welletix.user.firebasedb.firebasemodels.FirebaseUserModel
import com.welletix.user.utils.BaseFragment
import com.welletix.user.utils.EasyPermissions
import com.welletix.user.utils.KneebuUtils
import com.welletix.user.utils.PermissionDialog

class TrackMoverMapFragment : BaseFragment(), OnMapReadyCallback,
    GoogleApiClient.ConnectionCallbacks {
    private lateinit var mMap: GoogleMap
    /**
     * Set only in onMapReady; onResume checks it so the listener is never attached before mMap is
     * initialised.
     */
    private var mapReady = false
    private var zoomLevel = 18f
    /**
     * Stays 0 until onViewCreated reads the arguments, and Bundle.getInt also yields 0 when the
     * "provider_id" key is absent.
     */
    private var providerId:Int = 0
    /**
     * A single instance is reused: each update overwrites its position and icon before it is added
     * again.
     */
    val markerOptions: MarkerOptions = MarkerOptions()
    private lateinit var latLng:LatLng
    private lateinit var mLocationManager: LocationManager
    /**
     * Assigned only when the permission is permanently declined; both click listeners below
     * dereference it, so they must only be wired to that dialog.
     */
    private lateinit var permissionDialog: PermissionDialog

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment

        return inflater.inflate(R.layout.fragment_movers_location, container, false)
    }

    override fun onConnectionSuspended(cause: Int) {

    }

    /**
     * Returns early unless fine or coarse location is granted. It then does the same work as
     * onPermissionsGranted, so it dereferences mMap and must run after onMapReady.
     */
    override fun onConnected(connectionHint: Bundle?) {
        if (ActivityCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        if (checkLocation()) {
            mMap.isMyLocationEnabled = true
            val googleMapUiSettings = mMap.uiSettings
            // Keeps the blue position dot but hides the built-in recentre button.
            googleMapUiSettings.isMyLocationButtonEnabled = false

        }
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        // Throws if the map arrives null; later callbacks rely on mMap being set here.
        mMap = googleMap!!
        mapReady = true
        // Removing first means repeated calls leave the listener registered at most once.
        FirebaseHelper.getUserIdListener(providerId).removeEventListener(providerLocationListener)
        FirebaseHelper.getUserIdListener(providerId).addValueEventListener(providerLocationListener)
        // Runs after mMap is assigned because the granted callback enables the location layer on
        // it.
        checkPermission()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text = getString(R.string.movers_location)
        providerId = requireArguments().getInt("provider_id")
        (childFragmentManager.findFragmentById(R.id.map_movers_location) as SupportMapFragment?)?.getMapAsync(this)
        mLocationManager =requireActivity().getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }
    override fun onPause() {
        super.onPause()
        // Stops map updates while the fragment is not in the foreground.
        FirebaseHelper.getUserIdListener(providerId).removeEventListener(providerLocationListener)

    }

    override fun onResume() {
        super.onResume()
        // Before the map is ready this is skipped, and onMapReady attaches the listener instead.
        if (mapReady) {
            FirebaseHelper.getUserIdListener(providerId).removeEventListener(providerLocationListener)
            FirebaseHelper.getUserIdListener(providerId).addValueEventListener(providerLocationListener)
        }

    }

    private val providerLocationListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            // Skips deleted or empty records, leaving the last marker in place.
            if (dataSnapshot.exists() && dataSnapshot.value != null) {
                val firebaseUserModel: FirebaseUserModel? = dataSnapshot.getValue(FirebaseUserModel::class.java)
                if (firebaseUserModel != null) {
                    latLng = LatLng(firebaseUserModel.latitude, firebaseUserModel.longitude)
                    markerOptions.position(latLng).icon(
                        BitmapDescriptorFactory.fromResource(
                            R.drawable.truck));
                    // Clearing before adding keeps exactly one truck marker on screen.
                    mMap.clear()
                    mMap.addMarker(markerOptions)
                    // Recentres at the fixed zoom, so a record at (12.9, 77.6) moves the camera
                    // there at level 18.
                    val cameraUpdate = CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(latLng, zoomLevel))
                    mMap.animateCamera(cameraUpdate);
                }
            }
        }

        // Errors are ignored, and the marker stays at its last known position.
        override fun onCancelled(databaseError: DatabaseError) {

        }
    }
    private fun checkPermission() {
        // Request code 111 is matched by EasyPermissions when onRequestPermissionsResult forwards
        // the result.
        EasyPermissions.requestPermissions(this, object : EasyPermissions.PermissionCallbacks {
            override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
                if (checkLocation()) {
                    mMap.isMyLocationEnabled = true
                    val googleMapUiSettings = mMap.uiSettings
                    googleMapUiSettings.isMyLocationButtonEnabled = false

                }
            }

            override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
                KneebuUtils.showSnackBar("Permission denied", requireActivity())

            }
            override fun onPermissionsPermanentlyDeclined(
                requestCode: Int,
                perms: MutableList<String>
            ) {
                // OK opens the app's detail settings, where the permission can be granted by hand;
                // Cancel only dismisses.
                permissionDialog = PermissionDialog(
                    requireActivity(),
                    onOkClickListener,
                    onCancelClickListener,
                    resources.getString(R.string.msg_permanent_denied_location),
                    resources.getString(R.string.app_name)
                )

            }
        }, resources.getString(R.string.msg_allow_location),
            111,
            Manifest.permission_group.LOCATION
        )
    }

    /**
     * The alert does not block, so the second check reads the setting as it was before the user
     * acts and normally still returns false.
     */
    private fun checkLocation(): Boolean {
        if (!isLocationEnabled()) {
            showAlert()
        }
        return isLocationEnabled()
    }
    private fun isLocationEnabled(): Boolean {
        mLocationManager = requireActivity().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Either provider is enough: GPS off with network location on still counts as enabled.
        return if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || mLocationManager.isProviderEnabled(
                LocationManager.NETWORK_PROVIDER
            )
        ) {
            true
        } else {
            false
        }
    }
    private fun showAlert() {
        val dialog: AlertDialog.Builder =
            AlertDialog.Builder(requireActivity())
        dialog.setTitle(getString(R.string.enable_location))
            .setMessage(getString(R.string.enable_alert_content))
            .setPositiveButton(
                getString(R.string.location_settings),
                DialogInterface.OnClickListener { _, _ ->
                    val myIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    // Opens the system location settings. This fragment does not re-check the
                    // setting when the user comes back.
                    startActivity(myIntent)
                })
            .setNegativeButton(
                getString(R.string.lbl_cancel),
                DialogInterface.OnClickListener { _, _ -> })
        dialog.show()

    }
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarding lets EasyPermissions route the result to the callbacks registered in
        // checkPermission.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults)

    }

    internal var onCancelClickListener =
        DialogInterface.OnClickListener { _, _ ->
            permissionDialog.dismiss()
        }
    /**
     * Dismisses first, then sends the user to the app's settings page so they can grant the
     * permission there.
     */
    internal var onOkClickListener =
        DialogInterface.OnClickListener { _, _ ->
            permissionDialog.dismiss()
            KneebuUtils.appDetailIntent(requireActivity())

        }

}
