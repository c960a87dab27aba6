/*
 * Drives the user app's My requests screen, opened from the navigation drawer, against the test
 * server and checks its three tabs: requested, recurring and completed. The top-level request
 * helper creates a request through the app's own API and returns its id. completeRequests takes
 * requests through the provider steps on the server store and the user's status updates, payment
 * and review, so they land in the completed tab. Each test signs in, seeds requests, opens the
 * screen with myRequests, switches tabs with tab and reads a page's list through page.
 */
package com.welletix.user.fragments

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.welletix.user.AppTest
import com.welletix.user.R
import com.welletix.user.activities.HomeActivity
import com.welletix.user.retrofit.APIServices
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import android.net.ConnectivityManager
import org.robolectric.Shadows.shadowOf

/** A request of the signed-in user to a provider, through the app's API; its id. */
fun AppTest.request(sp: Int, cat: Int, recurring: String = "non_recurring"): Int =
    APIServices().apiInterface.makerequesttosp(mapOf("sp_user_id" to "$sp", "type" to "request", "category_id" to "$cat", "rate" to "1",
        "recurring_type" to recurring)).blockingFirst().data!!.request_id

/** [n] requests to Anna that were worked, paid by card and reviewed, as the user and provider apps do. */
fun AppTest.completeRequests(n: Int) {
    // The card is added once, before any request, so each payment in the loop follows it.
    val api = APIServices().apiInterface
    api.addccdetail(mapOf("cc_token" to "tok_4242_12_30")).blockingFirst()
    // Each pass takes one request through the same order of steps the two apps use: provider
    // accepts, provider asks to start, user sets in_progress, provider asks to end, user sets
    // end_accepted, then payment and review.
    repeat(n) {
        // Provider 101, category 11: the same pair the other tests later find in the profile they
        // open.
        val id = request(101, 11)
        server.store().providerAccept(id)
        server.store().providerAskToStart(id)
        api.updatetaskstatus(mapOf("request_id" to "$id", "status" to "in_progress")).blockingFirst()
        // Zero extra cost and an empty note with the end request.
        server.store().providerAskToEnd(id, 0.0, "")
        api.updatetaskstatus(mapOf("request_id" to "$id", "status" to "end_accepted")).blockingFirst()
        // Both steps must answer 200, so a failed payment or review stops the test here instead of
        // showing up later as a missing completed row.
        assertEquals(200, api.confirmPayment(0, 0f, 0f, id).blockingFirst().status)
        // it is the repeat index, so the reviews read Visit 0, Visit 1 and so on.
        assertEquals(200, api.addSPReview(mapOf("request_id" to "$id", "rating" to "4", "review" to "Visit $it")).blockingFirst().status)
    }
}

/** Job 10: my requests from the drawer: requested, recurring and completed tabs. */
class RequestsTest : AppTest() {

    @After
    fun close() = closeHomes()

    /**
     * settle runs before each check inside the wait, so the drawer's fragment transaction can
     * finish before top() is tested.
     */
    private fun myRequests(): HomeActivity {
        val home = openHome()
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_my_requests, 0)
        waitFor("my requests") { settle(); home.top() is MyServiceRequestsHomeFragment }
        return home
    }

    /**
     * Asks the pager's adapter for the page fragment at that index; requireView throws if the page
     * has no view yet.
     */
    private fun HomeActivity.page(tab: Int) =
        (top().requireView().findViewById<ViewPager>(R.id.view_pager_service_request).adapter as MyServiceRequestsHomeFragment.ViewPagerAdapter).getItem(tab).requireView()

    /**
     * Settling after the select lets the page change, and any load it starts, run before the
     * caller reads the page.
     */
    private fun HomeActivity.tab(tab: Int) {
        top().requireView().findViewById<TabLayout>(R.id.tabs).getTabAt(tab)!!.select()
        settle()
    }

    @Test
    fun theTabsListOpenRequestsRefreshAndOpenARow() {
        signedIn()
        // One non-recurring request, expected in tab 0, and one recurring, expected in tab 1; the
        // completed tab then has to show its empty view.
        request(101, 11)
        request(103, 2, "recurring")
        val home = myRequests()
        waitFor("requested row") { settle(); home.page(0).list(R.id.rv_service_requests).adapter!!.itemCount == 1 }
        home.tab(1)
        waitFor("recurring row") { settle(); home.page(1).list(R.id.rv_service_requests).adapter!!.itemCount == 1 }
        home.tab(2)
        waitFor("no completed") { settle(); home.page(2).findViewById<android.view.View>(R.id.rel_empty_list_for_completed_request).visibility == android.view.View.VISIBLE }

        home.tab(0)
        // A request made after the list has loaded appears only after pull to refresh fetches
        // again, taking the count from 1 to 2.
        request(104, 3)
        val swipe = home.page(0).findViewById<SwipeRefreshLayout>(R.id.swipe_requests)
        pull(swipe)
        waitFor("refreshed") { settle(); home.page(0).list(R.id.rv_service_requests).adapter!!.itemCount == 2 }
        home.page(0).tapRow(R.id.rv_service_requests, 1) // the older one: Anna
        waitFor("profile") { settle(); home.top() is ProfileDetailsFragment }
        // The opened profile is identified by its provider_id argument, which must be the provider
        // of the tapped row.
        assertEquals(101, home.top().requireArguments().getInt("provider_id"))
    }

    @Test
    fun theCompletedTabPagesByLastIdAndOpensDetails() {
        signedIn()
        // Twelve completed jobs: more than the 10 the first page must hold, so 2 more can only
        // arrive on a second page.
        completeRequests(12)
        // One more request, taken up to in_progress; it belongs in the requested tab, not in
        // completed.
        val started = request(103, 2)
        server.store().providerAccept(started)
        server.store().providerAskToStart(started)
        APIServices().apiInterface.updatetaskstatus(mapOf("request_id" to "$started", "status" to "in_progress")).blockingFirst()
        val home = myRequests()
        home.tab(2)
        waitFor("first page") { settle(); home.page(2).list(R.id.rv_service_requests, 600).adapter!!.itemCount == 10 }
        // Scrolling far past the end reaches the last row; the next page must then bring the count
        // to all 12.
        home.page(2).list(R.id.rv_service_requests, 600).scrollBy(0, 100000)
        waitFor("second page") { settle(); home.page(2).list(R.id.rv_service_requests, 600).adapter!!.itemCount == 12 }
        // Index 11 exists only once the second page has loaded.
        home.page(2).tapRow(R.id.rv_service_requests, 11)
        waitFor("details") { settle(); home.top() is CompletedServiceDetailFragment }

        home.onBackPressed()
        home.tab(0)
        waitFor("work in progress") { settle(); home.page(0).list(R.id.rv_service_requests).adapter!!.itemCount == 1 }
        // A request in progress opens the work screen rather than the profile.
        home.page(0).tapRow(R.id.rv_service_requests, 0)
        waitFor("work screen") { settle(); home.top() is AfterStartWorkFragment }
    }

    @Test
    fun eachTabLeftBeforeItsPageAndRefreshedOffline() {
        signedIn()
        // One completed, one requested and one recurring job, so each tab has exactly one row.
        completeRequests(1)
        request(101, 11)
        request(103, 2, "recurring")
        for (tab in 1..2) {  // the requested tab's answer, when the page is gone, ends in its checked error path
            // Each pass opens a new home, because the one before was left inside leaveBeforeReply.
            val home = myRequests()
            home.tab(tab)
            waitFor("row of tab $tab") { settle(); home.page(tab).list(R.id.rv_service_requests).adapter!!.itemCount == 1 }
            leaveBeforeReply(home) { pull(home.page(tab).findViewById(R.id.swipe_requests)) }  // the page comes after the user left
        }
        val home = myRequests()
        // Clearing the active network through the Robolectric shadow makes the app see no
        // connection for the rest of the test.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        for (tab in 0..2) {
            home.tab(tab)
            val swipe = home.page(tab).findViewById<SwipeRefreshLayout>(R.id.swipe_requests)
            pull(swipe)
            // With no network the pull must end with the spinner already stopped, on all three
            // tabs.
            assertEquals(false, swipe.isRefreshing)
        }
    }
}
