/*
 * Shows the service providers of one category as pins on a Google map and as a searchable list,
 * centred on the device location or on a place the user picks. A play-services location client
 * delivers the first fix, which becomes the search centre: it moves the camera, fills the address
 * label and starts both the pin request and the list request. Later camera moves, place searches
 * and filter changes repeat only the pin request. Each response rebuilds the pins and ties them to
 * their provider records in a marker map, which the custom info window and its click handler read.
 * Menu items switch between the map and list sections, and tapping a provider opens its profile
 * fragment.
 */
package com.welletix.user.fragments

import android.Manifest
import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.places.ui.PlaceAutocomplete
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.AutocompleteActivity
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import com.welletix.user.KneebuApplication.Companion.getLocalCurrencyValue
import com.welletix.user.KneebuApplication.Companion.getLoggedInUser
import com.welletix.user.KneebuApplication.Companion.getPref
import com.welletix.user.R
import com.welletix.user.adapter.ProviderListViewAdapter
import com.welletix.user.models.CategoryMapData
import com.welletix.user.models.CategoryMapDataData
import com.welletix.user.retrofit.APIServices
import com.welletix.user.utils.Connectivity
import com.welletix.user.utils.EasyPermissions
import com.welletix.user.utils.KneebuUtils
import com.welletix.user.utils.KneebuUtils.Companion.getInDecimalPoint
import com.welletix.user.utils.KneebuUtils.Companion.getTheLocalCurrencyValue
import com.welletix.user.utils.PermissionDialog
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Serves as its own map, marker, info-window, location-client and location-update callback, so all
 * of these share the fields below. The client and the map are created asynchronously, and most
 * methods assume both already exist.
 */
class CategoryMapFragment : Fragment(), OnMapReadyCallback, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener,
GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private var mMap: GoogleMap? = null
    private var categoryId = 0
    /**
     * Links each pin on the map to the provider record it was built from. The info window, its
     * click handler and setupMarkers all rely on this map, and it is emptied together with the map
     * on each reload.
     */
    private var mHashMap = HashMap<Marker, CategoryMapDataData>()
    private var menuItemListing: MenuItem? = null
    private var menuItemMap: MenuItem? = null
    private lateinit var providerListViewAdapter: ProviderListViewAdapter
    /**
     * Holds the same markers as the keys of mHashMap, in the order they were added.
     */
    private val markers = ArrayList<Marker>()
    private val mapZoomLevel = 10F
    /**
     * Sent as the radius of each pin request. It stays 2000.0 until the camera first settles after
     * a move, when getMapVisibleRadius replaces it with half the visible diagonal.
     */
    private var radiusInMiles = 2000.0//IN MILES
    /**
     * Set by getMapVisibleRadius as a side effect; only that method reads it.
     */
    private var radiusInMeters = 0.0//IN METERS
    /**
     * The device's own fix, used for the distance in each info window and for the current-location
     * button. A value of 0.0 in both means no fix has arrived yet.
     */
    private var userCurrentLatitude = 0.0
    private var userCurrentLongitude = 0.0
    /**
     * The search centre sent to both requests: first the device fix, then the camera target after
     * a move, or a picked place. While both are still 0.0, the first location callback is allowed
     * to initialise everything.
     */
    private var userLatitude = 0.0
    private var userLongitude = 0.0
    /**
     * Matches the autocomplete result in onActivityResult.
     */
    private var PLACE_AUTOCOMPLETE_REQUEST_CODE = 1
    lateinit var userLocation: LatLng
    /**
     * Filter for pin requests, switched between "all" and "available" by the radio group; the list
     * request always sends "all".
     */
    private var userType = "all"
    /**
     * A value of 0 means the next info-window render is the first for the tapped pin and should
     * attach a GlideListener. Later renders skip the listener, so the re-show it triggers does not
     * start another load with another listener.
     */
    private var infowindowCounter = 0
    private var isImageLoadFailed = false
    private lateinit var infoWindowAdapter: MyInfoWindowAdapter
    private var mLocationRequest: LocationRequest? = null
    /**
     * Both intervals are 2000 ms, so fused updates are requested and accepted no more often than
     * every 2 seconds.
     */
    private val UPDATE_INTERVAL = (2 * 1000).toLong()
    private val FASTEST_INTERVAL: Long = 2000 // = 2 seconds

    private var mGoogleApiClient: GoogleApiClient? = null
    private var mLocationManager: LocationManager? = null

    private lateinit var mLocation: Location
    private lateinit var permissionDialog: PermissionDialog
    /**
     * Given to PermissionDialog when location is permanently declined; cancel only closes the
     * dialog.
     */
    internal var onCancelClickListener: DialogInterface.OnClickListener = object : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            permissionDialog.dismiss()
        }
    }
    /**
     * OK closes the dialog and hands the activity to KneebuUtils.appDetailIntent.
     */
    internal var onOkClickListener: DialogInterface.OnClickListener = object : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            permissionDialog.dismiss()
            KneebuUtils.appDetailIntent(requireActivity())
        }
    }

    /**
     * Opens the profile of the provider behind the tapped window. The marker must still be a key
     * in mHashMap, which holds as long as it came from the latest setupMarkers call.
     */
    override fun onInfoWindowClick(marker: Marker) {
        openSpProfileScreen(mHashMap[marker]!!.id)
    }

    override fun onMarkerClick(marker: Marker?): Boolean {
        // Resets the counter so this pin's window gets a fresh photo load with a re-show listener.
        infowindowCounter = 0
        isImageLoadFailed = false
        marker?.showInfoWindow()
        marker?.showInfoWindow()

        // Returning false keeps the map's default click handling, which centres the pin and opens
        // its window. That centring starts with REASON_API_ANIMATION, so it does not trigger a
        // reload.
        return false
    }



    /**
     * Stores the map, wires up reloads on camera idle, then asks for location permission. The
     * permission path uses mMap, which is why the request comes last.
     */
    override fun onMapReady(map: GoogleMap?) {
        mMap = map as GoogleMap
        mMap!!.setOnInfoWindowClickListener(this)
        // Shared by the two listeners: set when a move should reload pins once the camera stops,
        // and cleared after that reload.
        var isMoved = false
        mMap!!.setOnCameraMoveStartedListener(object : GoogleMap.OnCameraMoveStartedListener {
            override fun onCameraMoveStarted(reason: Int) {

                when (reason) {
                    // Moves made with animateCamera, such as the first fix, the location button or
                    // a picked place, count as moves that reload.
                    GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION ->  {
                        isMoved = true
                        Log.d("camera", "The app moved the camera.")
                    }
                    // Moves started by map controls, such as a marker tap, do not reload.
                    GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION -> {
                        isMoved = false
                        Log.d("camera", "The user tapped something on the map.")
                    }
                    GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE -> {
                        isMoved = true
                        Log.d("camera", "The user gestured on the map.")
                    }
                }
            }
        })

        // Runs after every camera stop but only acts after a move flagged above. Example: the user
        // drags the map and releases, the target becomes the new search centre, the radius is
        // recomputed from what is visible, and pins are requested for that area.
        mMap!!.setOnCameraIdleListener {
            if (isMoved) {
                // Do the task that should run when the camera has stopped moving. So basically called when the camera moved and stopped.
                var cameraLatLng = mMap!!.cameraPosition.target
                userLatitude = cameraLatLng.latitude
                userLongitude = cameraLatLng.longitude

                radiusInMiles = getMapVisibleRadius()
                //do the map data load
                doGetMapData()

                isMoved = false
            }
        }
        checkPermission()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so the list/map menu is inflated for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The two items toggle each other; only the map item is forced visible here.
        inflater.inflate(R.menu.menu_list_map, menu)
        menuItemListing = menu.findItem(R.id.menu_list)
        menuItemMap = menu.findItem(R.id.menu_map)
        menuItemMap!!.isVisible = true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Shows the list section and offers the map item in its place.
        if (id ==  R.id.menu_list) {
            menuItemMap!!.isVisible = true
            menuItemListing!!.isVisible = false
            requireView().findViewById<RelativeLayout>(R.id.relMapSection).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.relListSection).visibility = View.VISIBLE
        }
        // The reverse: shows the map section and offers the list item.
        if (id == R.id.menu_map) {
            menuItemMap!!.isVisible = false
            menuItemListing!!.isVisible = true
            requireView().findViewById<RelativeLayout>(R.id.relMapSection).visibility =  View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.relListSection).visibility = View.GONE
        }

        // Both ids still go through the default handling, whose result is returned.
        return super.onOptionsItemSelected(item)
    }




    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_category_map, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        KneebuUtils.getCurrencyValueAPI(requireContext(),requireActivity(),"USD","")
        initViews()
        val mapFragment = childFragmentManager.findFragmentById(R.id.map_category_users) as SupportMapFragment?
        mapFragment?.getMapAsync(this)
        // Reads the category id and title from the arguments; requireArguments throws if there are
        // none. Both values are reused by openSpProfileScreen, and the id is sent with every
        // request.
        categoryId = requireArguments().getInt("cat_id")
        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text = requireArguments().getString("cat_name")

        requireView().findViewById<AppCompatImageView>(R.id.ib_current_location).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View?) {


                // Does nothing until a fix has arrived. Otherwise the animation counts as a
                // developer move, so once it settles the idle handler makes the fix the search
                // centre and reloads pins.
                if (userCurrentLatitude != 0.0 && userCurrentLongitude != 0.0) {
                    mMap!!.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            LatLng(userCurrentLatitude, userCurrentLongitude),
                            mapZoomLevel
                        )
                    )
                    showCurrentAddress(LatLng(userCurrentLatitude, userCurrentLongitude))
                }
            }
        })
        // Each change of filter reloads only the pins; the search centre and radius stay as they
        // are.
        requireView().findViewById<RadioGroup>(R.id.rg_pins).setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                when (checkedId) {
                    R.id.rb_all -> {
                        userType = "all"
                        doGetMapData()

                    }
                    R.id.rb_available_only -> {
                        userType = "available"
                        doGetMapData()
                    }
                }
            }
        })

        // Built here and connected in onStart, which runs after this method, so the client exists
        // whenever onStart, onStop or onConnectionSuspended use it.
        mGoogleApiClient =  GoogleApiClient.Builder(requireActivity())
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API)
            .build()
        mLocationManager = requireActivity().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Tapping the address label opens place search.
        requireView().findViewById<AppCompatTextView>(R.id.tv_current_location).setOnClickListener {
            openLocationSearchActivity()
        }
    }

    private fun initViews() {
        requireView().findViewById<RadioButton>(R.id.rb_available_only).text = getString(R.string.Available_Only)
        requireView().findViewById<RadioButton>(R.id.rb_all).text = getString(R.string.All)
    }

    override fun onStart() {
        super.onStart()
        // Connecting leads to onConnected, which starts updates only if permission is already
        // granted.
        mGoogleApiClient!!.connect()
    }

    override fun onStop() {
        super.onStop()
        // Updates are removed and the client disconnected only while it is connected; onStart
        // reconnects when the fragment starts again.
        if (mGoogleApiClient!!.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this)
            mGoogleApiClient!!.disconnect()
        }
    }

    override fun onConnectionSuspended(cause: Int) {
        // Reconnects straight away; the following onConnected restarts updates.
        mGoogleApiClient!!.connect()
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
    }

    /**
     * Only the first fix is used. Once it sets userLatitude and userLongitude, later updates
     * change nothing here. It centres the map, shows the address and starts both the pin and list
     * requests. The lastLocation path in onConnected does the same under the same check, so
     * whichever arrives first wins.
     */
    override fun onLocationChanged(location: Location) {
        if (userLatitude == 0.0 && userLongitude == 0.0) {
            userLatitude = location.latitude
            userLongitude = location.longitude
            userCurrentLatitude = location.latitude
            userCurrentLongitude = location.longitude
            userLocation = LatLng(userLatitude, userLongitude)
            mMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(userLocation, mapZoomLevel))
            showCurrentAddress(LatLng(userLatitude, userLongitude))
            doGetMapData()
            loadListingWS()
        }
    }

    override fun onConnected(bundle: Bundle?) {
        if (activity != null) {
            // Without either location permission it returns. The grant path in checkPermission
            // reconnects the client, so this runs again once permission is given.
            if (ActivityCompat.checkSelfPermission(requireActivity() , Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return
            }
            // Starts periodic updates, then also asks for the last known location so a cached fix
            // can fill the map without waiting for an update.
            startLocationUpdates()
            val mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(requireActivity())

            // A null last location is ignored, and the first update does the same work instead.
            mFusedLocationProviderClient.lastLocation.addOnSuccessListener(requireActivity(), object : OnSuccessListener<Location> {
                override fun onSuccess(location: Location?) {
                    if (location != null) {
                        mLocation = location

                        if (userLatitude == 0.0 && userLongitude == 0.0) {
                            userLatitude = mLocation.latitude
                            userLongitude = mLocation.longitude
                            userCurrentLatitude = mLocation.latitude
                            userCurrentLongitude = mLocation.longitude
                            userLocation = LatLng(userLatitude, userLongitude)
                            mMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(userLocation, mapZoomLevel))
                            showCurrentAddress(LatLng(userLatitude, userLongitude))
                            doGetMapData()
                            loadListingWS()
                        }
                    }

                }
            })
        }
    }

    /**
     * Sends the list request, then sets up the RecyclerView. The result is delivered on the
     * main-thread scheduler after this method returns, so the adapter already exists when it
     * arrives.
     */
    private fun loadListingWS() {
        getListDataWS()
        val mDividerItemDecoration = DividerItemDecoration(requireView().findViewById<RecyclerView>(R.id.rvProviderList).context,
            DividerItemDecoration.VERTICAL)
        requireView().findViewById<RecyclerView>(R.id.rvProviderList).addItemDecoration(mDividerItemDecoration)

        requireView().findViewById<RecyclerView>(R.id.rvProviderList).layoutManager = LinearLayoutManager(requireActivity())
        // The lambda passed here ignores its argument; row taps are handled by the listener set
        // below.
        providerListViewAdapter = ProviderListViewAdapter(
            { spUserType -> })

        requireView().findViewById<RecyclerView>(R.id.rvProviderList).adapter = providerListViewAdapter
        providerListViewAdapter.setOnItemClick(object : ProviderListViewAdapter.OnItemClick {
            override fun onItemClick(spId: Int) {
                openSpProfileScreen(spId)
            }
        })
    }

    /**
     * Passes the category, the provider id, the current toolbar title and a fragment_name of
     * "map_fragment" to the profile screen.
     */
    private fun openSpProfileScreen(spId: Int) {
        val bundle = Bundle()
        bundle.putInt("cat_id", categoryId)
        bundle.putInt("provider_id", spId)
        bundle.putString("cat_name", requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text.toString())
        val profileDetailsFragment = ProfileDetailsFragment()
        bundle.putString("fragment_name", "map_fragment")
        profileDetailsFragment.arguments = bundle
        // The profile is added on top of this fragment and put on the back stack, so this
        // fragment's view is not removed and Back returns here.
        activity?.supportFragmentManager?.beginTransaction()?.addToBackStack(null)?.add(R.id.frameContainer, profileDetailsFragment)?.commit()
    }

    /**
     * Asks for the location group through EasyPermissions with request code 111; results come back
     * through onRequestPermissionsResult below.
     */
    private fun checkPermission() {
        EasyPermissions.requestPermissions(this, object : EasyPermissions.PermissionCallbacks {
            override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
                if (checkLocation()) {
                    // Disconnects first if needed so that connect produces a new onConnected,
                    // which can now start updates.
                    if (mGoogleApiClient!!.isConnected()) {
                        mGoogleApiClient!!.disconnect()
                    }
                    mGoogleApiClient!!.connect()
                    mMap!!.isMyLocationEnabled = true
                    // Shows the device dot but hides the built-in button, since
                    // ib_current_location does that job.
                    mMap!!.uiSettings.isMyLocationButtonEnabled = false
                }
            }

            override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
                KneebuUtils.showSnackBar("Permission denied", requireActivity())
            }

            // Builds a PermissionDialog with the OK and cancel listeners above and stores it in
            // permissionDialog so those listeners can dismiss it.
            override fun onPermissionsPermanentlyDeclined(requestCode: Int, perms: List<String>) {
                permissionDialog = PermissionDialog(
                    requireActivity(),
                    onOkClickListener,
                    onCancelClickListener,
                    resources.getString(R.string.msg_permanent_denied_location),
                    resources.getString(R.string.app_name)
                )
            }
        }, resources.getString(R.string.msg_allow_location),
            111, Manifest.permission_group.LOCATION)
    }

    /**
     * Shows the settings prompt when location is off, then returns the state read again, so the
     * grant path stops while location stays off.
     */
    private fun checkLocation(): Boolean {
        if (!isLocationEnabled())
            showAlert()
        return isLocationEnabled()
    }

    private fun isLocationEnabled(): Boolean {
        // True when either the GPS provider or the network provider is on.
        mLocationManager = requireActivity().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return mLocationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER) || mLocationManager!!.isProviderEnabled(
            LocationManager.NETWORK_PROVIDER)
    }

    /**
     * Offers the system location-settings screen; cancel does nothing.
     */
    private fun showAlert() {
        val dialog = AlertDialog.Builder(requireActivity())
        dialog.setTitle(getString(R.string.enable_location))
            .setMessage(getString(R.string.enable_alert_content))
            .setPositiveButton(getString(R.string.location_settings),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface, which: Int) {
                        // this will open settings which helps to turn GPS on
                        val myIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        startActivity(myIntent)//get gps
                    }
                })
            .setNegativeButton(getString(R.string.lbl_cancel),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface, which: Int) {}
                })
        dialog.show()
    }

    /**
     * Requests high-accuracy fused updates every 2 seconds, delivered to onLocationChanged.
     * Without either location permission it returns without requesting.
     */
    protected fun startLocationUpdates() {
        mLocationRequest = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .setInterval(UPDATE_INTERVAL)
            .setFastestInterval(FASTEST_INTERVAL)
        if (ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this)
    }

    /**
     * Forwards the result so the EasyPermissions callbacks in checkPermission run.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Builds the whole info window for a pin from its provider record. Google Maps draws an info
     * window once as a static image, so a photo that loads later appears only when showInfoWindow
     * is called again, which GlideListener does.
     */
    inner class MyInfoWindowAdapter(private val mContext: Context) : GoogleMap.InfoWindowAdapter{

        //    Override this method to set custom content to Marker Info Window
        override fun getInfoWindow(marker: Marker): View? {
            val inflater =  mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // The pin must come from setupMarkers; otherwise this lookup fails.
            val categoryMapDataData = mHashMap.get(marker)!!
            val markerLocation = Location("point B")
            markerLocation.latitude = marker.getPosition().latitude
            markerLocation.longitude = marker.getPosition().longitude

            // Getting view from the layout file dialog_marker_info
            val markerView = inflater.inflate(R.layout.dialog_marker_info, null)
            val bar = markerView.findViewById<AppCompatRatingBar>(R.id.marker_rating) // initiate a rating bar
            // Sizes the rating bar to the intrinsic height of one star drawable.
            val starDrawable = ContextCompat.getDrawable(requireContext(), R.drawable.rating_profile_filled)
            val starHeight = starDrawable?.intrinsicHeight
            val params = bar.layoutParams
            params.height = starHeight!!
            val userImage = markerView.findViewById<View>(R.id.iv_user) as ImageView
            val tvName = markerView.findViewById<TextView>(R.id.tv_user_name)
            val tvViewDetail = markerView.findViewById<TextView>(R.id.tv_view_details)
            tvViewDetail.setText(getString(R.string.view_details))
            val tvRate = markerView.findViewById<TextView>(R.id.tv_user_rate)
            val tvDistance = markerView.findViewById<TextView>(R.id.tv_user_distance)

            // First render for this pin: loads the photo with a progress placeholder and a
            // listener. Example: tap a pin, the counter is 0, the load starts and the counter
            // becomes 1. When the load ends, the listener calls showInfoWindow, this method runs
            // again with the counter at 1, and it loads without a listener, so the cycle ends.
            if(infowindowCounter == 0){
                userImage.setWillNotDraw(false)
                Glide.with(mContext)
                    .load(categoryMapDataData.profile_image)
                    .listener(GlideListener(marker))
                    .apply(RequestOptions.bitmapTransform(MultiTransformation(CenterCrop())))
                    .apply(
                        RequestOptions.placeholderOf(R.drawable.progress)
                            .error(R.drawable.user_def)
                    )
                    .apply(RequestOptions.circleCropTransform())
                    .into(userImage)
                infowindowCounter++
            }else{
                Log.d("infowindowCounter",infowindowCounter.toString())
                Glide.with(mContext)
                    .load(categoryMapDataData.profile_image)
                    .apply(
                        RequestOptions.placeholderOf(R.drawable.user_def)
                            .error(R.drawable.user_def)
                    )
                    .apply(RequestOptions.bitmapTransform(MultiTransformation(CenterCrop())))
                    .apply(RequestOptions.circleCropTransform())
                    .into(userImage)
            }
            tvName.text = getString(R.string.fullname,
                categoryMapDataData.first_name,
                categoryMapDataData.last_name)

            val loggedUser = getLoggedInUser(getPref())
            val localRate = getLocalCurrencyValue(getPref())
            // With no stored local currency value, the provider's rate is shown unchanged;
            // otherwise it is converted with getTheLocalCurrencyValue. Either way, the logged-in
            // user's currency symbol is used.
            if(TextUtils.isEmpty(localRate)){
                tvRate.text = getString(R.string.rate_per_hour,loggedUser.currency_symbol ,getInDecimalPoint((categoryMapDataData.rate)))
            }else{
                tvRate.text = getString(R.string.rate_per_hour,loggedUser.currency_symbol,getInDecimalPoint(getTheLocalCurrencyValue(categoryMapDataData.rate,localRate)))
            }

            // distanceBetween writes the distance in meters into distance[0].
            val distance = FloatArray(1)
            Location.distanceBetween(userCurrentLatitude,
                userCurrentLongitude,
                categoryMapDataData.latitude.toDouble(),
                categoryMapDataData.longitude.toDouble(),
                distance)
            // The distance is measured from the device's current fix, not from the camera centre
            // or a searched place. The value is in miles and is shown
            // with two decimals.
            val distMiles = KneebuUtils.metersToMiles(distance[0].toDouble())
            tvDistance.text = getString(R.string.miles,String.format("%.2f",distMiles))
            bar.rating = categoryMapDataData.average_rating.toFloat()
            return markerView
        }

        //    Not used, the whole window is built in getInfoWindow
        override fun getInfoContents(marker: Marker): View? {
            return null
        }
    }

    /**
     * Replaces all pins with those in result. The map, the marker list and the marker map are
     * cleared together so no old pin or record remains.
     */
    private fun setupMarkers(result: List<CategoryMapDataData>) {
        mMap!!.clear()
        markers.clear()
        mHashMap.clear()
        for (data in result) {
            val lat = data.latitude.toDouble()
            val lng = data.longitude.toDouble()
            val currentLatLng = LatLng(lat, lng)
            val markerOptions = MarkerOptions()
            // Pin colour follows is_available: 0 is gray, 1 is green and 2 is red.
            when (data.is_available.toInt()) {
                0 -> {
                    markerOptions.position(currentLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_gray))
                }
                1 -> {
                    markerOptions.position(currentLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_green))
                }
                2 -> {
                    markerOptions.position(currentLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_red))
                }

            }

            // Each new marker is recorded in both collections.
            val marker: Marker = mMap!!.addMarker(markerOptions)
            markers.add(marker)
            mHashMap.put(marker, data)

        }
        // The click listener and a fresh MyInfoWindowAdapter are set again after every load.
        mMap!!.setOnMarkerClickListener(this)
        infoWindowAdapter= MyInfoWindowAdapter(requireContext())
        mMap!!.setInfoWindowAdapter(infoWindowAdapter)
    }

    /**
     * Requests pins for the current centre, filter and radius on an IO thread and builds them on
     * the main thread. When offline, only a network message is shown.
     */
    private fun doGetMapData() {
        if (Connectivity.isConnected(activity)) {
            mapData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

                .subscribe({ result ->
                    if (result != null) {
                        // The fragment may have been detached while the request ran; without this
                        // check, setupMarkers would call requireContext on a detached fragment.
                        if(!isAdded) return@subscribe
                        // Only status 200 redraws pins; any other status keeps the current pins
                        // and shows the server's message.
                        if (result.status == 200) {
                            setupMarkers(result.data)
                        } else {
                            KneebuUtils.showSnackBar(result.message, activity)
                        }
                    }

                }) { error ->
                    if(!isAdded) return@subscribe
                    Log.e("API error", error.toString())
                    val errMsg = getString(R.string.something_went_wrong)
                    KneebuUtils.showSnackBar(errMsg, activity)
                }
        } else {
            val errMsg = getString(R.string.err_network_response)
            KneebuUtils.showSnackBar(errMsg, activity)
        }
    }

    /**
     * Holds only the marker. When a photo load ends, whether it succeeded or failed, it re-shows
     * the window only if the window is still open, so a closed window is not reopened. Returning
     * false from both methods lets Glide put the image or the error drawable into the view itself.
     */
    class GlideListener( val mMarker: Marker) :
        RequestListener<Drawable> {
        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable>?,
            isFirstResource: Boolean
        ): Boolean {
            try {
                if (mMarker.isInfoWindowShown) {
                    mMarker.showInfoWindow();
                }
            } catch (e: Exception) {
                e.printStackTrace();
            }
            return false
        }

        override fun onResourceReady(
            resource: Drawable,
            model: Any?,
            target: Target<Drawable>?,
            dataSource: DataSource?,
            isFirstResource: Boolean
        ): Boolean {
            Log.i("DraweeUpdate", "Image is fully loaded!");
            if (mMarker.isInfoWindowShown) {
                try {
                    mMarker.showInfoWindow();
                } catch (e: KotlinNullPointerException) {
                    e.printStackTrace();
                }
            }
            return false
        }

    }

    /**
     * Builds the pin request: the filter, the centre as decimal strings, the category id and the
     * radius in miles.
     */
    private fun mapData(): Observable<CategoryMapData> {
        val requestBody: MutableMap<String, String> = HashMap()
        requestBody["sp_user_type"] = userType
        requestBody["latitude"] = userLatitude.toString()
        requestBody["longitude"] = userLongitude.toString()
        requestBody["cat_id"] = categoryId.toString()
        // Stays 2000.0 until the camera first settles after a move; see radiusInMiles.
        requestBody["radius"] = radiusInMiles.toString()
        return APIServices().apiInterface.getMapData(requestBody)
    }

    /**
     * Looks up one address for the point and puts its first line in the address label. No result,
     * or a Geocoder exception, leaves the label unchanged.
     */
    private fun showCurrentAddress(latLng: LatLng) {
        if (activity != null) {
            if (Locale.getDefault() != null) {
                val gcd = Geocoder(activity, Locale.getDefault())
                Log.d("userLatitude",latLng.latitude.toString())
                Log.d("userLongitude",latLng.longitude.toString())
                try {
                    val addresses = gcd.getFromLocation(latLng.latitude, latLng.longitude, 1)


                    if (addresses.size > 0) {
                        val address = addresses[0].getAddressLine(0)
                        requireView().findViewById<AppCompatTextView>(R.id.tv_current_location).text = address
                    }
                } catch (e: Exception) {
                    Log.e("exception", e.toString())
                }
            }
        }
    }

    /**
     * Initialises Places once per process, then opens the full-screen autocomplete. Its result
     * returns to onActivityResult with PLACE_AUTOCOMPLETE_REQUEST_CODE.
     */
    private fun openLocationSearchActivity() {

        if (!Places.isInitialized()) {
            Places.initialize(requireContext(), "YOUR_PLACES_API_KEY")
        }

        // Create a new Places client instance.
        Places.createClient(requireContext())

        // Only coordinates and address are requested, the two values onActivityResult reads.
        val fieldList = listOf<Place.Field>(Place.Field.LAT_LNG,Place.Field.ADDRESS)

        // Start the autocomplete intent.
        val intent: Intent = Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fieldList)
            .build(requireContext())
        startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE)

    }

    /**
     * A picked place becomes the new search centre and the address label text. A cancelled search
     * changes nothing; an error shows the status text.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE){
            if (resultCode == RESULT_OK) {
                val place = Autocomplete.getPlaceFromIntent(data!!)
                // A place without coordinates falls back to 0,0. The search centre moves to it
                // before the load below (the camera's idle handler reloads there as well).
                userLocation = place.latLng?: LatLng(0.0,0.0)
                userLatitude = userLocation.latitude
                userLongitude = userLocation.longitude
                mMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(userLocation, mapZoomLevel))
                requireView().findViewById<AppCompatTextView>(R.id.tv_current_location).text = place.address
                doGetMapData()
            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                val status = PlaceAutocomplete.getStatus(requireActivity(), data)
                val message = status.toString()
                KneebuUtils.showSnackBar(message, requireActivity())
            }
        }
    }

    /**
     * Estimates the radius of the visible area from the four corners of the projection and also
     * stores it in radiusInMeters.
     */
    private fun getMapVisibleRadius(): Double {
        val projection = mMap!!.projection
        val visibleRegion = projection.visibleRegion
        //distance in meters
        val distanceWidth = FloatArray(1)
        val distanceHeight = FloatArray(1)
        val farRight = visibleRegion.farRight
        val farLeft = visibleRegion.farLeft
        val nearRight = visibleRegion.nearRight
        val nearLeft = visibleRegion.nearLeft
        //calculate the distance between center points of width and height of map
        Location.distanceBetween(
            (farLeft.latitude + nearLeft.latitude)/2,
            farLeft.longitude,
            (farRight.latitude + nearRight.latitude)/2,
            farRight.longitude,
            distanceWidth
        )
        // The height runs from the far-right latitude to the near-right latitude, each at the
        // middle longitude of its edge.
        Location.distanceBetween(
            farRight.latitude,
            (farRight.longitude + farLeft.longitude)/2,
            nearRight.latitude,
            (nearRight.longitude + nearLeft.longitude)/2,
            distanceHeight
        )
        //calculate the length of diagonal on map
        val diagonal =
            sqrt(distanceWidth[0].toString().toDouble().pow(2.0) + distanceHeight[0].toString().toDouble().pow(2.0))
        //calculate Radius of map visible region
        radiusInMeters = diagonal/2
        // Half the diagonal is the radius. Example: a width of 3000 m and a height of 4000 m give
        // a diagonal of 5000 m and a radiusInMeters of 2500, which metersToMiles converts for the
        // request.
        return KneebuUtils.metersToMiles(radiusInMeters)
    }

    /**
     * Requests the full provider list for the centre, showing a progress dialog that the status
     * and error paths dismiss.
     */
    private fun getListDataWS() {
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(requireActivity(), true)
            getListData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

                .subscribe({ result ->
                    if (result != null) {
                        if (result.status == 200) {

                            KneebuUtils.dismissProgressDialog()
                            // Fills the list, then hooks the search box to this same full result,
                            // so each search filters it rather than the rows currently shown.
                            providerListViewAdapter.setListItems(this.requireActivity(), result.data)
                            //Search list code write here
                            clickOnSearch(result.data)
                            // An empty result shows the empty-list section instead.
                            if (result.data.isEmpty()
                                && result.data.size == 0
                            ) {
                                requireView().findViewById<RelativeLayout>(R.id.rel_empty_list).visibility = View.VISIBLE
                            } else {
                                requireView().findViewById<RelativeLayout>(R.id.rel_empty_list).visibility = View.GONE
                            }
                        } else {
                            KneebuUtils.dismissProgressDialog()
                            KneebuUtils.showSnackBar(result.message, activity)
                        }
                    }

                }) { error ->
                    if(!isAdded) return@subscribe
                    KneebuUtils.dismissProgressDialog()
                    Log.e("API error", error.toString())
                    val errMsg = getString(R.string.something_went_wrong)
                    KneebuUtils.showSnackBar(errMsg, activity)
                }
        } else {
            if(!isAdded) return
            val errMsg = getString(R.string.err_network_response)
            KneebuUtils.showSnackBar(errMsg, activity)
        }
    }

    /**
     * Same as mapData, but always sends "all" and no radius, so the list does not follow the
     * filter or the zoom.
     */
    private fun getListData(): Observable<CategoryMapData> {
        val requestBody: MutableMap<String, String> = HashMap()
        requestBody["sp_user_type"] = "all"
        requestBody["latitude"] = userLatitude.toString()
        requestBody["longitude"] = userLongitude.toString()
        requestBody["cat_id"] = categoryId.toString()
        return APIServices().apiInterface.getMapListData(requestBody)
    }

    /**
     * Each keystroke re-filters spListing, the list captured when it loaded.
     */
    private fun clickOnSearch(spListing: List<CategoryMapDataData>) {
        requireView().findViewById<AppCompatEditText>(R.id.et_search_text).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
                searchingList(charSequence.toString(), spListing)
            }
            override fun afterTextChanged(editable: Editable?) {}
        })
    }

    /**
     * Keeps providers whose first name contains the text, ignoring case in the default locale. An
     * empty text matches every provider, so clearing the box restores the full list. Example: "an"
     * matches "Anna" and "Dan".
     */
    private fun searchingList(searchingString: String, spListing: List<CategoryMapDataData>) {
        val listSearchedProvider = ArrayList<CategoryMapDataData>()
        for (model in spListing) {
            if (model.first_name
                    .lowercase(Locale.getDefault())
                    .contains(searchingString.lowercase(Locale.getDefault()))
            ) {
                listSearchedProvider.add(model)
            }
        }
        // Clears and refills the shared adapter, then sets it on the RecyclerView again.
        providerListViewAdapter.clearList()
        providerListViewAdapter.setListItems(requireContext(), listSearchedProvider)
        requireView().findViewById<RecyclerView>(R.id.rvProviderList).adapter = providerListViewAdapter
    }
}
