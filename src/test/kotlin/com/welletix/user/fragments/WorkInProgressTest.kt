/*
 * Follows a started service on the user side while the test plays the provider through two
 * channels: the test server store for the request state, and the Firebase node REQUESTS/{id}
 * written by node. In these tests node status -1 is a start asked, 0 started, 1 paused, 2 resumed,
 * 3 an end asked and 4 ended. Screens are reached from My requests through openFromMyRequests or
 * from notifications; the tests then tap accept or reject and wait until both the store state and
 * nodeStatus match. rejectEndWhilePaused takes the fragment's status as a lambda, so it serves
 * both the work screen and the notification details.
 */
package com.welletix.user.fragments

import com.welletix.user.fragments.work.*
import android.os.SystemClock
import android.view.View
import android.widget.Chronometer
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.SupportMapFragment
import com.google.firebase.database.FirebaseDatabase
import com.welletix.user.AppTest
import com.welletix.user.R
import com.welletix.user.activities.GIFSplashActivity
import com.welletix.user.activities.HomeActivity
import com.welletix.user.customDialogs.PaymentDetailsDialog
import com.welletix.user.retrofit.APIServices
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 11: a started service followed from My requests / a notification (provider side played by the test). */
class WorkInProgressTest : AppTest() {

    /**
     * The wait ends only once txt_user_name is non-empty, so callers get a work screen that has
     * shown its request.
     */
    private fun openFromMyRequests(home: HomeActivity): AfterStartWorkFragment {
        home.drawer(R.id.nav_my_requests)
        waitFor("request row") { rows(home.shown<UpcomingRequestsFragment>()?.view?.findViewById(R.id.rv_service_requests)) > 0 }
        home.shown<UpcomingRequestsFragment>()!!.v<RecyclerView>(R.id.rv_service_requests).clickRow(0)
        waitFor("work screen") { home.shown<AfterStartWorkFragment>()?.let { it.text(R.id.txt_user_name).isNotEmpty() } == true }
        return home.shown<AfterStartWorkFragment>()!!
    }

    /** The provider pauses and then asks to end; the user rejects the end on [f]: the work stays paused. */
    private fun rejectEndWhilePaused(f: androidx.fragment.app.Fragment, status: () -> Int, id: Int, now: Long, total: Long) {
        val store = server.store()
        store.providerPause(id)
        // Start 60 s ago and resume 10 s ago stay the same across both writes; only the status
        // changes, from 1 to 3.
        node(id, 1, start = now - 60_000, resume = now - 10_000, total = total)
        waitFor("paused") { status() == 1 }
        store.providerAskToEnd(id, 0.0, "")
        node(id, 3, start = now - 60_000, resume = now - 10_000, total = total)
        waitFor("end asked while paused") { status() == 3 }
        f.v<View>(R.id.tv_reject).performClick()
        // Rejecting an end asked during a pause must put the server back to in_progress and leave
        // the node at 1, paused, not 2.
        waitFor("end rejected") { store.requestState(id) == "accepted/in_progress" && nodeStatus(id) == 1L }
    }

    /**
     * The chronometer base is on the elapsedRealtime clock, so this is the time the timer shows; a
     * base set 60 000 ms back gives 60 000.
     */
    private fun elapsed(f: AfterStartWorkFragment) = SystemClock.elapsedRealtime() - f.v<Chronometer>(R.id.cm_timer).base

    @Test
    fun startedMoverServiceIsAcceptedTimedTrackedAndEnded() {
        signedIn()
        // Provider 103 in category 2, the mover whose location is tracked on the map below.
        val id = sendRequest(103, 2)
        val store = server.store()
        store.providerAccept(id); store.providerAskToStart(id)
        // The node starts at -1: a start asked, not yet accepted.
        node(id, -1)
        // Home is started by the splash screen here and picked up with next.
        Robolectric.buildActivity(GIFSplashActivity::class.java).setup()
        val home = next(HomeActivity::class.java)
        val f = openFromMyRequests(home)
        waitFor("start asked") { f.v<View>(R.id.ll_started_not_accepted).visibility == View.VISIBLE }

        f.v<View>(R.id.tv_accept).performClick()
        alertOk()  // "accept the start?" Yes: a fresh server time is read, then the start is accepted
        // Accepting must move the server to accepted/in_progress and the node to 0.
        waitFor("started") { store.requestState(id) == "accepted/in_progress" && nodeStatus(id) == 0L }
        waitFor("timer") { f.text(R.id.txt_req_accept) == app.getString(R.string.service_in_progress) }
        assertEquals(View.VISIBLE, f.v<View>(R.id.ib_map).visibility)

        val now = System.currentTimeMillis()
        node(id, 1, start = now - 120_000, total = 60_000)  // provider pauses after a minute of work
        waitFor("paused") { f.text(R.id.txt_req_accept) == app.getString(R.string.service_is_paused) }
        // While paused the timer must show exactly the stored total, 60 000, not the time since
        // start.
        assertEquals(60_000L, elapsed(f))
        node(id, 2, start = now - 120_000, resume = now - 30_000, total = 60_000, now = now)  // resumes: 60 s + 30 s
        waitFor("resumed") { f.text(R.id.txt_req_accept) == app.getString(R.string.service_in_progress) }
        // The range allows up to a second between writing the node and reading the chronometer.
        assertTrue(elapsed(f) in 90_000L..91_000L)

        f.v<View>(R.id.ib_map).performClick()  // the mover on the map, from USERS/{providerId}
        waitFor("map") { home.shown<TrackMoverMapFragment>() != null }
        // Writing the provider's position to USERS/103 must move the map camera to that latitude.
        FirebaseDatabase.getInstance().reference.child("USERS").child("103").setValue(mapOf("latitude" to 59.33, "longitude" to 18.06))
        var map: com.google.android.gms.maps.GoogleMap? = null
        (home.shown<TrackMoverMapFragment>()!!.childFragmentManager.findFragmentById(R.id.map_movers_location) as SupportMapFragment).getMapAsync { map = it }
        waitFor("mover marker") { map?.cameraPosition?.target?.latitude == 59.33 }
        home.onBackPressed()

        // The store's clock moves on an hour; 5.0 and Boxes are the extra cost and its note, shown
        // in the cost box.
        store.advanceClock(3_600_000)
        store.providerAskToEnd(id, 5.0, "Boxes")
        node(id, 3, start = now - 120_000, total = 3_600_000)
        waitFor("end asked") { f.v<View>(R.id.llr_show_cost).visibility == View.VISIBLE && f.text(R.id.txt_other_cost_value).contains("5") }
        f.v<View>(R.id.tv_accept).performClick()
        alertOk()
        waitFor("ended") { store.requestState(id) == "accepted/end_accepted" && nodeStatus(id) == 4L }
        waitFor("payment summary") { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.tv_final_amount) != null }
        // Pay now must be visible on the work screen once the end is accepted.
        assertEquals(View.VISIBLE, f.v<View>(R.id.bt_paynow).visibility)
    }

    @Test
    fun rejectedStartReturnsToTheProfileAndRejectedEndKeepsWorking() {
        signedIn()
        val id = sendRequest(101, 11)
        val store = server.store()
        store.providerAccept(id); store.providerAskToStart(id)
        node(id, -1)
        val home = home()
        var f = openFromMyRequests(home)
        // Rejecting the start must set accepted/started_rejected and return to the provider's
        // profile.
        f.v<View>(R.id.tv_reject).performClick()
        waitFor("start rejected") { store.requestState(id) == "accepted/started_rejected" && home.shown<ProfileDetailsFragment>() != null }

        // A second start is asked and accepted straight through the API, then an end is asked, all
        // without the screen.
        store.providerAskToStart(id)
        APIServices().apiInterface.updatetaskstatus(hashMapOf("status" to "in_progress", "request_id" to "$id")).blockingFirst()
        store.providerAskToEnd(id, 0.0, "")
        val now = System.currentTimeMillis()
        // The node holds a resume time 10 s ago, so the work was running when the end was asked.
        node(id, 3, start = now - 60_000, resume = now - 10_000, total = 60_000)
        home.drawer(R.id.nav_my_requests)
        f = openFromMyRequests(home)
        waitFor("end asked") { f.v<View>(R.id.ll_started_not_accepted).visibility == View.VISIBLE }
        f.v<View>(R.id.tv_reject).performClick()
        waitFor("end rejected") { store.requestState(id) == "accepted/in_progress" && nodeStatus(id) == 2L }  // resumed, as it had been

        // Then the same reject from a paused state.
        rejectEndWhilePaused(f, { f.serviceStatus }, id, now, 60_000)
    }

    @Test
    fun notificationDetailsAcceptsTheEndThroughAFreshServerTime() {
        signedIn()
        val id = sendRequest(101, 11)
        val store = server.store()
        store.providerAccept(id); store.providerAskToStart(id)
        APIServices().apiInterface.updatetaskstatus(hashMapOf("status" to "in_progress", "request_id" to "$id")).blockingFirst()
        // Pause then resume on the server; node status 2 written next matches it.
        store.providerPause(id); store.providerResume(id)
        val now = System.currentTimeMillis()
        node(id, 2, start = now - 60_000, resume = now - 10_000, total = 50_000)
        val home = home()
        home.drawer(R.id.nav_notifications)
        waitFor("notifications") { rows(home.shown<NotificationFragment>()?.view?.findViewById(R.id.rv_notification)) > 0 }
        home.shown<NotificationFragment>()!!.v<RecyclerView>(R.id.rv_notification).clickRow(0)  // "The work has resumed"
        waitFor("details") { home.shown<NotificationDetailsFragment>()?.let { it.text(R.id.txt_user_name).isNotEmpty() } == true }
        val f = home.shown<NotificationDetailsFragment>()!!
        waitFor("running") { f.text(R.id.txt_req_accept) == app.getString(R.string.service_in_progress) }

        // First, rejecting an end asked during a pause must work on this screen too, here with a
        // total of 50 000.
        rejectEndWhilePaused(f, { f.serviceStatus }, id, now, 50_000)

        store.providerAskToEnd(id, 0.0, "")
        node(id, 3, start = now - 60_000, total = 60_000)
        waitFor("end asked") { f.serviceStatus == 3 }
        f.v<View>(R.id.tv_accept).performClick()
        home.onBackPressed()  // left before the server time is stamped: nothing more happens there
        waitFor("stamped") { true }
        // Builds a fresh details fragment for the same request and waits until it reads status 3,
        // an end asked.
        fun reopen() = NotificationDetailsFragment().also {
            it.arguments = android.os.Bundle().apply { putInt("cat_id", 11); putInt("provider_id", 101); putInt("request_id", id) }
            home.supportFragmentManager.beginTransaction().addToBackStack(null).add(R.id.frameContainer, it).commit()
            waitFor("end asked") { it.isAdded && it.serviceStatus == 3 }
        }
        var again = reopen()
        again.v<View>(R.id.tv_accept).performClick()
        // Each of up to 100 passes runs one queued main-looper task only while
        // pb_service_in_progress is not visible, so work stops advancing once the bar shows.
        repeat(100) { if (again.v<View>(R.id.pb_service_in_progress).visibility != View.VISIBLE) shadowOf(android.os.Looper.getMainLooper()).runOneTask() }
        home.onBackPressed()  // left before the stamped time is read back
        waitFor("read") { true }
        // Neither left attempt may change the server: the end is still not accepted.
        assertEquals("accepted/end_not_accepted", store.requestState(id))
        again = reopen()
        again.v<View>(R.id.tv_accept).performClick()
        waitFor("ended") { store.requestState(id) == "accepted/end_accepted" && nodeStatus(id) == 4L }
        // The third attempt completes, and the server time it read is not earlier than the test's
        // clock reading.
        assertTrue(again.currentServerTimestamp >= now)
        waitFor("payment screen") { home.shown<AfterStartWorkFragment>() != null }  // status 4 hands over to the work screen
    }

    @Test
    fun notificationDetailsOfAnEndedRecurringVisitAsksForPaymentOnce() {
        signedIn()
        // A recurring request taken up to end_accepted through the store and the API.
        val id = sendRequest(101, 11, recurring = true)
        val store = server.store()
        store.providerAccept(id); store.providerAskToStart(id)
        APIServices().apiInterface.updatetaskstatus(hashMapOf("status" to "in_progress", "request_id" to "$id")).blockingFirst()
        store.providerPause(id); store.providerResume(id); store.providerAskToEnd(id, 0.0, "")
        APIServices().apiInterface.updatetaskstatus(hashMapOf("status" to "end_accepted", "request_id" to "$id")).blockingFirst()
        val home = home()
        home.drawer(R.id.nav_notifications)
        // Needs more than one notification, since row 1 is the one tapped.
        waitFor("notifications") { rows(home.shown<NotificationFragment>()?.view?.findViewById(R.id.rv_notification)) > 1 }
        home.shown<NotificationFragment>()!!.v<RecyclerView>(R.id.rv_notification).clickRow(1)  // "The work has resumed"
        // Counts the shown dialogs that contain a confirm view, which marks the payment summary.
        fun summaries() = org.robolectric.shadows.ShadowDialog.getShownDialogs().count { it.findViewById<View>(R.id.tv_confirm) != null }
        waitFor("payment summary") { summaries() > 0 }
        // Twenty idle passes with short sleeps give any repeated load the chance to open a second
        // summary before the count.
        repeat(20) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals(1, summaries())  // the profile is not loaded again and again
    }

    @Test
    fun notificationDetailsPaysAnEndedVisit() {
        val user = signedIn()
        val api = APIServices().apiInterface
        // The customer id returned for the new card is saved into the signed-in user, who is then
        // logged in again so the app has a card to pay with.
        user.stripe_cust_id = api.addccdetail(mapOf("cc_token" to "tok_4242_12_30")).blockingFirst().data.stripe_cust_id
        com.welletix.user.KneebuApplication.loginUser(user, com.welletix.user.KneebuApplication.pref, true)
        val store = server.store()
        val home = home()
        leaveBeforeReply(home) {  // details opened and left before they come
            home.supportFragmentManager.beginTransaction().addToBackStack(null).add(R.id.frameContainer, NotificationDetailsFragment().apply {
                arguments = android.os.Bundle().apply { putInt("cat_id", 2); putInt("provider_id", 103); putInt("request_id", sendRequest(103, 2)) } }).commit()
        }
        // First pass confirms with a tip, second pays by card; each uses a new request to provider
        // 101.
        for (card in listOf(false, true)) {
            val id = sendRequest(101, 11)
            store.providerAccept(id); store.providerAskToStart(id)
            api.updatetaskstatus(hashMapOf("status" to "in_progress", "request_id" to "$id")).blockingFirst()
            if (card) store.advanceClock(3_600_000)  // else it ends at once: nothing is due
            store.providerAskToEnd(id, 0.0, "")
            api.updatetaskstatus(hashMapOf("status" to "end_accepted", "request_id" to "$id")).blockingFirst()
            home.supportFragmentManager.beginTransaction().addToBackStack(null).add(R.id.frameContainer, NotificationDetailsFragment().apply {
                arguments = android.os.Bundle().apply { putInt("cat_id", 11); putInt("provider_id", 101); putInt("request_id", id) } }).commit()
            waitFor("summary") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.tv_pay_by_card)?.isShown == true }
            val summary = ShadowDialog.getLatestDialog()
            if (card) summary.findViewById<View>(R.id.tv_pay_by_card).performClick()
            else {
                summary.findViewById<android.widget.EditText>(R.id.et_tip).setText("2,5")  // a decimal comma
                summary.findViewById<View>(R.id.tv_confirm).performClick()
            }
            waitFor("paid") { alertText() == "Payment successful" }
            // The progress dialog must already be closed when the success alert shows.
            assertEquals(false, com.welletix.user.utils.KneebuUtils.pgDialog?.isShowing == true)
            alertOk()
            // OK on the success alert leads to the receipt screen, AfterPaymentFragment.
            waitFor("receipt") { home.shown<AfterPaymentFragment>() != null }
        }
    }
}
