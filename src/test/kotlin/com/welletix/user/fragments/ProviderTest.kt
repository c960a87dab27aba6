/*
 * Robolectric tests cover a provider's profile screen: one-time, recurring and touch requests,
 * cancelling, acceptance, paged reviews, call and chat. The top-level profile helper pushes
 * ProfileDetailsFragment onto the home activity. The view, text and shown helpers read the
 * fragment now on top. Acceptance is simulated by updating the server store and writing the
 * request's status under REQUESTS in Firebase. The final test writes to every node the screen
 * listened to after the user has left.
 */
package com.welletix.user.fragments

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.database.FirebaseDatabase
import com.welletix.user.AppTest
import com.welletix.user.R
import com.welletix.user.activities.HomeActivity
import com.welletix.user.retrofit.APIServices
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Home with a provider's profile opened on top, as from a map pin or list row. */
fun AppTest.profile(providerId: Int, catId: Int): HomeActivity {
    // The arguments give the provider and category and name "map_fragment" as the caller. The wait
    // ends only once the rate text is visible and non-empty, which means the details have arrived.
    val home = openHome()
    val fragment = ProfileDetailsFragment()
    fragment.arguments = Bundle().apply { putInt("cat_id", catId); putInt("provider_id", providerId); putString("fragment_name", "map_fragment") }
    home.supportFragmentManager.beginTransaction().addToBackStack(null).add(R.id.frameContainer, fragment).commit()
    waitFor("profile") { settle(); home.top() === fragment && home.shown(R.id.tv_rate) && home.text(R.id.tv_rate).isNotEmpty() }
    return home
}

/**
 * These read the fragment now on top. requireView throws if that fragment has no view.
 */
fun HomeActivity.view(id: Int): View = top().requireView().findViewById(id)
fun HomeActivity.text(id: Int) = (view(id) as TextView).text.toString()
fun HomeActivity.shown(id: Int) = view(id).visibility == View.VISIBLE

/** Job 9: a provider's profile: requests, touch requests, cancel, acceptance, reviews, call and chat. */
class ProviderTest : AppTest() {

    @After
    fun close() = closeHomes()

    /** Taps a choice of the service-type sheet the last tap opened. */
    private fun chooseType(id: Int) {
        // The sheet is shown after the tap, so settling first makes sure the latest dialog is the
        // service-type sheet.
        settle()
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
    }

    /** The provider app accepts: the server and the REQUESTS/{id} node. */
    private fun accept(id: Int) {
        // Both the server store and the REQUESTS/{id}/status node are updated.
        server.store().providerAccept(id)
        FirebaseDatabase.getInstance().reference.child("REQUESTS").child(id.toString()).child("status").setValue(-2)
    }

    @Test
    fun aOneTimeRequestIsSentAndAcceptedThenCallAndChatOpen() {
        signedIn()
        val home = profile(101, 11)
        assertEquals("Anna Berg", home.text(R.id.txt_user_name))
        // Before acceptance the chat tap is ignored, so the profile stays on top.
        home.view(R.id.iv_chat).performClick() // disabled before acceptance
        settle()
        assertEquals(ProfileDetailsFragment::class.java, home.top().javaClass)

        home.view(R.id.btn_send_request).performClick()
        chooseType(R.id.tv_one_time_service)
        waitFor("pending") { settle(); home.shown(R.id.btn_request_pending) }
        val id = server.store().lastRequestId()
        // The new request is pending on the server, and the screen offers to cancel it.
        assertEquals("pending/", server.store().requestState(id))
        assertEquals(true, home.shown(R.id.tv_cancel_request))

        accept(id)
        waitFor("accepted") { settle(); home.shown(R.id.txt_req_accept) }
        assertEquals(home.getString(R.string.req_accept), home.text(R.id.txt_req_accept))
        assertEquals(false, home.shown(R.id.btn_request_pending))

        home.view(R.id.iv_phone).performClick()
        // The phone tap starts a dial intent rather than placing a call.
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("+1 4155550101", dial.data!!.schemeSpecificPart)
        home.view(R.id.iv_chat).performClick()
        waitFor("chat") { settle(); home.top() is ChatFragment }
        assertEquals(101, home.top().requireArguments().getInt("provider_id"))
    }

    @Test
    fun recurringAndTouchRequestsCanBeCancelled() {
        signedIn()
        val home = profile(101, 11)
        home.view(R.id.btn_send_request).performClick()
        chooseType(R.id.tv_recurring)
        waitFor("pending") { settle(); home.shown(R.id.btn_request_pending) }
        val id = server.store().lastRequestId()
        // Only this request is listed among upcoming recurring requests.
        val recurring = APIServices().apiInterface.getRequests("upcoming", 0, "recurring").blockingFirst().data!!.list
        assertEquals(listOf(id), recurring.map { it.request_id })

        home.view(R.id.tv_cancel_request).performClick()
        settle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("cancelled") { settle(); home.shown(R.id.btn_send_request) }
        assertEquals("cancelled/", server.store().requestState(id))
        assertEquals(false, home.shown(R.id.tv_cancel_request))

        // Bruno is offline: only a touch request can be sent.
        val bruno = profile(102, 12)
        // The touch button is shown for this provider.
        assertEquals(true, bruno.shown(R.id.rel_touch_btn))
        bruno.view(R.id.btn_touch).performClick()
        chooseType(R.id.tv_one_time_service)
        waitFor("awaiting touch back") { settle(); bruno.shown(R.id.txt_req_accept) }
        // The label reads awaiting touch back until the acceptance arrives, and then changes to
        // the accepted text.
        assertEquals(bruno.getString(R.string.awaiting_touch_back), bruno.text(R.id.txt_req_accept))
        val touch = server.store().lastRequestId()
        accept(touch)
        waitFor("touch accepted") { settle(); bruno.text(R.id.txt_req_accept) == bruno.getString(R.string.req_accept) }
    }

    @Test
    fun reviewsArePaged() {
        signedIn()
        completeRequests(12) // each one reviewed: 12 + 2 seed reviews of Anna
        val home = profile(101, 11)
        home.view(R.id.ll_show_reviews).performClick()
        waitFor("reviews") { settle(); home.top() is ReviewFragment }
        val v = home.top().requireView()
        assertEquals(home.getString(R.string.reviews_for, "Anna"), home.text(R.id.toolbar_title))
        // At least 10 rows make up the first page. Scrolling to the end loads the rest, and
        // exactly 14 rows means the second page added no duplicates.
        waitFor("first page") { settle(); v.list(R.id.rv_reviews, 600).adapter!!.itemCount >= 10 }
        v.list(R.id.rv_reviews, 600).scrollBy(0, 100000)
        waitFor("second page") { settle(); v.list(R.id.rv_reviews, 600).adapter!!.itemCount == 14 }
        server.stop()  // a refresh fails after the user left
        leaveBeforeReply(home) { pull(v.findViewById(R.id.swipe_reviews)) }
    }

    @Test
    fun aScreenLeftHearsNoMoreOfItsRequests() {
        signedIn()
        val first = request(101, 11)
        // Cancelling the pending request that the profile found leaves the screen free to send a
        // new one.
        val home = profile(101, 11)  // it listened on REQUESTS/0 until the profile named the pending request
        home.view(R.id.tv_cancel_request).performClick()
        settle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("cancelled") { settle(); server.store().requestState(first) == "cancelled/" && !home.shown(R.id.tv_cancel_request) }
        home.view(R.id.btn_send_request).performClick()
        leaveBeforeReply(home) { chooseType(R.id.tv_one_time_service) }  // sent; the answer comes after the user left
        val second = server.store().lastRequestId()
        assertEquals("pending/", server.store().requestState(second))
        // The provider app writes to each node the screen listened to.
        for (id in listOf(0, first, second)) FirebaseDatabase.getInstance().reference.child("REQUESTS").child("$id").child("status").setValue(-2)
        // No assertion follows, so the test fails only if handling these writes throws once the
        // screen has gone.
        settle()
    }
}
