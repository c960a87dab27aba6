/*
 * Covers the path from categories to subcategories to providers, shown both as map pins and as a
 * searchable list. It also checks that the map follows a picked place and then the current
 * location. Each Home opened through openHome is kept in a list so that closeHomes can pause, stop
 * and destroy it after every test. settle runs the main looper for 50 ms, and the waits call it on
 * each check so that frames and posted work move forward. list measures a RecyclerView 1080 pixels
 * wide so its rows get view holders before tapRow clicks one.
 */
package com.welletix.user.fragments

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.welletix.user.AppTest
import com.welletix.user.R
import com.welletix.user.activities.GIFSplashActivity
import com.welletix.user.activities.HomeActivity
import com.google.android.gms.maps.model.Marker
import com.google.android.libraries.places.widget.PlacePickerActivity
import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import com.welletix.user.utils.KneebuUtils
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.junit.After
import java.time.Duration

/** Runs the main looper, frames included, for a moment. */
fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

/**
 * Shared by the tests in this file and emptied by closeHomes after each test.
 */
private val opened = ArrayList<ActivityController<HomeActivity>>()

/** Home, as after sign-in; closed by [closeHomes] so its screens leave the event bus. */
fun openHome(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).also { opened.add(it) }.setup().get()

fun closeHomes() {
    // Takes each Home through pause, stop and destroy, in that order, before clearing the list.
    opened.forEach { it.pause().stop().destroy() }
    opened.clear()
}

/** The screen on top of Home's frameContainer. */
fun HomeActivity.top(): Fragment = supportFragmentManager.findFragmentById(R.id.frameContainer)!!

/** The list [id] in this view, laid out [height] pixels high. */
fun View.list(id: Int, height: Int = 4000): RecyclerView = findViewById<RecyclerView>(id).also {
    // Exact measure specs force the given size, so every row within the height gets a bound view.
    it.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
    it.layout(0, 0, 1080, height)
}

/** Taps row [i] of the list [id] in this view. */
fun View.tapRow(id: Int, i: Int) {
    // Lays the list out first, then settles after the click so the screen change it starts can
    // run.
    list(id).findViewHolderForAdapterPosition(i)!!.itemView.performClick()
    settle()
}

/** Job 8: categories -> subcategories -> providers on the map and in the list. */
class HomeTest : AppTest() {

    @After
    fun close() = closeHomes()

    private fun AppTest.waitTop(home: HomeActivity, type: Class<*>): Fragment {
        // Settles on each check so the pending fragment transaction runs before the type test.
        waitFor(type.simpleName) { settle(); type.isInstance(home.top()) }
        return home.top()
    }

    /** Latitudes of the pins on the map. */
    private fun HomeActivity.pins(): List<Double> {
        // Pins are child views tagged with a Marker. They are searched in the map view's first
        // child when that child is a ViewGroup, and otherwise in the map view itself.
        val map = top().requireView().findViewById<View>(R.id.map_category_users) as android.view.ViewGroup
        val frame = map.getChildAt(0) as? android.view.ViewGroup ?: map
        return (0 until frame.childCount).mapNotNull { (frame.getChildAt(it).tag as? Marker)?.position?.latitude }
    }
    private fun HomeActivity.markers() = pins().size

    @Test
    fun categoriesLeadToProvidersOnTheMapAndInTheList() {
        signedIn()
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setLocationEnabled(true)
        // Starts from the splash screen, as at launch; for a signed-in user it goes on to Home.
        Robolectric.buildActivity(GIFSplashActivity::class.java).setup()
        val home = next(HomeActivity::class.java)
        val cats = home.top().requireView()
        waitFor("categories") { settle(); cats.list(R.id.rv_categories).adapter!!.itemCount == 3 }
        cats.tapRow(R.id.rv_categories, 0) // Cleaning has subcategories

        val subs = waitTop(home, SubCategoriesListFragment::class.java).requireView()
        waitFor("subcategories") { settle(); subs.list(R.id.rv_categories).adapter!!.itemCount == 2 }
        subs.tapRow(R.id.rv_categories, 1) // Office Cleaning: Anna (online) and Bruno (offline)

        val map = waitTop(home, CategoryMapFragment::class.java)
        val v = map.requireView()
        // The map asks for location permission through Home. The test grants it in the app and
        // answers with all zeros, which is PERMISSION_GRANTED for every entry.
        waitFor("location permission asked") { settle(); shadowOf(home).lastRequestedPermission != null }
        val asked = shadowOf(home).lastRequestedPermission
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        val alm = home.getSystemService(LocationManager::class.java) // the map's, not the application's
        waitFor("location updates") { settle(); shadowOf(alm).getLocationRequests(LocationManager.GPS_PROVIDER).isNotEmpty() }
        // A GPS fix in San Francisco; the providers' pins are awaited after it.
        shadowOf(alm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 37.7749; longitude = -122.4194; time = System.currentTimeMillis() })
        waitFor("two pins") { settle(); home.markers() == 2 }
        // The available-only filter leaves only the online provider's pin.
        v.findViewById<View>(R.id.rb_available_only).performClick()
        waitFor("available pin only") { settle(); home.markers() == 1 }

        val toolbar = home.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        // The toolbar's list entry shows the list section over the map.
        toolbar.menu.performIdentifierAction(R.id.menu_list, 0)
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.relListSection).visibility)
        waitFor("list of all") { settle(); v.list(R.id.rvProviderList).adapter!!.itemCount == 2 }
        // The count is checked right after setText with no wait, so the list is filtered at once;
        // "bru" leaves one provider.
        v.findViewById<EditText>(R.id.et_search_text).setText("bru")
        assertEquals(1, v.list(R.id.rvProviderList).adapter!!.itemCount)
        v.tapRow(R.id.rvProviderList, 0)
        val profile = waitTop(home, ProfileDetailsFragment::class.java)
        // The profile receives the tapped provider's id and the cat_id of the subcategory tapped
        // above.
        assertEquals(102, profile.requireArguments().getInt("provider_id"))
        assertEquals(12, profile.requireArguments().getInt("cat_id"))
    }

    @Test
    fun theMapFollowsAPickedPlaceAndTheCurrentLocation() {
        signedIn()
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setLocationEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val home = openHome()
        // The second progress call comes while the first dialog shows, and the shared dialog must
        // still be showing afterwards.
        KneebuUtils.showProgressDialog(home, true)
        KneebuUtils.showProgressDialog(home, true)  // a second load while the first one shows: still shown
        assertTrue(KneebuUtils.pgDialog!!.isShowing)
        val cats = home.top().requireView()
        waitFor("categories") { settle(); cats.list(R.id.rv_categories).adapter!!.itemCount == 3 }
        // Cleaning's subcategories come after the user went back
        leaveBeforeReply(home) { cats.list(R.id.rv_categories).findViewHolderForAdapterPosition(0)!!.itemView.performClick() }
        cats.tapRow(R.id.rv_categories, 1) // Movers: no subcategories, so the map opens
        waitTop(home, CategoryMapFragment::class.java)
        // Permissions were granted before Home opened, so the updates are awaited on the
        // application's LocationManager.
        waitFor("location updates") { settle(); shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isNotEmpty() }
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 37.7749; longitude = -122.4194; time = System.currentTimeMillis() })
        // The single pin is at latitude 37.7649, which differs from the user's fix at 37.7749.
        waitFor("Carl's pin in San Francisco") { settle(); home.pins() == listOf(37.7649) }

        home.top().requireView().findViewById<View>(R.id.tv_current_location).performClick()
        // The location label starts the place picker for a result. Its intent is replayed into the
        // picker, and the picker's result is passed back to Home.
        val asked = shadowOf(home).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(PlacePickerActivity::class.java, asked.intent).setup().get()
        picker.address.setText("New York"); picker.latitude.setText("40.7128"); picker.longitude.setText("-74.0060")
        picker.select.performClick()
        shadowOf(home).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        // The label takes the picked address, and the pins follow the picked coordinates.
        assertEquals("New York", home.top().requireView().findViewById<android.widget.TextView>(R.id.tv_current_location).text.toString())
        waitFor("Emil's pin in New York") { settle(); home.pins() == listOf(40.7128) }

        // The current-location button returns the map to the GPS fix, which brings back the
        // earlier pin.
        home.top().requireView().findViewById<View>(R.id.ib_current_location).performClick()
        waitFor("back to San Francisco") { settle(); home.pins() == listOf(37.7649) }
        // Back leaves the map and returns to the categories, whose view cats still refers to.
        home.onBackPressed()
        settle()
        server.stop()  // Cleaning's subcategories fail after the user went back
        leaveBeforeReply(home) { cats.list(R.id.rv_categories).findViewHolderForAdapterPosition(0)!!.itemView.performClick() }
    }
}
