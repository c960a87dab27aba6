/*
 * Drives the after-payment screens of a signed-in user against the test server. paidRequest moves
 * a request through accept, start, one hour of work, end and a PayPal confirmation, all through
 * the app's own API calls; the recurring form also passes the request's history id. The tests then
 * open the receipt, the rating dialog, the completed-service details, the work history and one
 * visit. The last test makes IO work run at once and leaves each screen before its answers arrive,
 * or after the server stops, so late replies reach screens that are gone.
 */
package com.welletix.user.fragments

import com.welletix.user.fragments.work.*
import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welletix.user.AppTest
import com.welletix.user.R
import com.welletix.user.retrofit.APIServices
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import android.os.Bundle
import android.os.Looper
import androidx.fragment.app.Fragment
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.robolectric.Shadows.shadowOf

/** Job 13: receipt and rating, completed service details, work history of a recurring request and one visit. */
class AfterPaymentTest : AppTest() {

    /** A request whose work (an hour) has ended and been paid by PayPal, through the app's own calls. */
    private fun paidRequest(recurring: Boolean): Int {
        // Provider 101 in category 11. The returned id is passed as a string in every later call.
        val id = sendRequest(101, 11, recurring)
        val store = server.store(); val api = APIServices().apiInterface
        // The server acts for the provider: it accepts, then asks to start, and the user's
        // in_progress update below confirms the start.
        store.providerAccept(id); store.providerAskToStart(id)
        api.updatetaskstatus(hashMapOf("status" to "in_progress", "request_id" to "$id")).blockingFirst()
        // Moving the server clock forward one hour gives the work an hour's length before the
        // provider asks to end it.
        store.advanceClock(3_600_000); store.providerAskToEnd(id, 0.0, "")
        api.updatetaskstatus(hashMapOf("status" to "end_accepted", "request_id" to "$id")).blockingFirst()
        // The history id is read back because the recurring payout confirmation needs it; the
        // one-off confirmation does not.
        val history = api.getrequestdetailforuser(hashMapOf("request_id" to "$id")).blockingFirst().data.history_id
        if (recurring) api.confirmPaypalPayoutsForRecurring(0, 0f, id, history, "PAY-1").blockingFirst()
        else api.confirmPaypalPayouts(0, 0f, id, "PAY-1").blockingFirst()
        return id
    }

    @Test
    fun completedServiceIsRatedWithStarsOnlyThenShownWithItsDetails() {
        signedIn()
        paidRequest(false)
        val home = home()
        home.drawer(R.id.nav_notifications)  // "Your provider wants to end the work" opens the completed service
        waitFor("notifications") { rows(home.shown<NotificationFragment>()?.view?.findViewById(R.id.rv_notification)) > 0 }
        home.shown<NotificationFragment>()!!.v<RecyclerView>(R.id.rv_notification).clickRow(0)
        waitFor("receipt (not rated yet)") { home.shown<AfterPaymentFragment>()?.let { it.text(R.id.txt_user_name).isNotEmpty() } == true }
        val f = home.shown<AfterPaymentFragment>()!!
        // The receipt shows the amount with one decimal, while the details screen later shows two
        // (kr20.00).
        assertEquals("kr20.0", f.text(R.id.tv_amount))
        f.v<View>(R.id.ll_rate).performClick()
        val rating = ShadowDialog.getLatestDialog()
        // Submitting with no stars must show the please_provide_ratings error instead of sending
        // the review.
        rating.findViewById<View>(R.id.btn_submit_rating).performClick()
        assertEquals(app.getString(R.string.please_provide_ratings), rating.findViewById<TextView>(R.id.rating_error).text.toString())
        rating.findViewById<RatingBar>(R.id.rating).rating = 4f
        rating.findViewById<View>(R.id.btn_submit_rating).performClick()
        // With four stars set, the review is sent and an alert confirms it. The details screen is
        // awaited after that alert is dismissed.
        waitFor("review sent") { alertText() == "Thanks for your review" }
        alertOk()
        waitFor("details") { home.shown<CompletedServiceDetailFragment>()?.let { it.text(R.id.tv_paid_amount).isNotEmpty() } == true }
        assertEquals("kr20.00", home.shown<CompletedServiceDetailFragment>()!!.text(R.id.tv_paid_amount))
    }

    @Test
    fun workHistoryOfARecurringRequestOpensOneVisit() {
        signedIn()
        val id = paidRequest(true)
        val home = home()
        // AfterPaymentFragment takes request_id as a string, unlike CompletedServiceDetailFragment
        // in the last test, which takes an int.
        home.supportFragmentManager.beginTransaction().add(R.id.frameContainer, AfterPaymentFragment().apply {
            arguments = android.os.Bundle().apply { putInt("cat_id", 11); putInt("provider_id", 101); putString("request_id", "$id") } }).commit()
        // The test expects the work history link to become visible for a recurring request.
        waitFor("receipt") { home.shown<AfterPaymentFragment>()?.v<View>(R.id.txt_work_history)?.visibility == View.VISIBLE }
        home.shown<AfterPaymentFragment>()!!.v<View>(R.id.txt_work_history).performClick()
        waitFor("history") { rows(home.shown<WorkHistoryFragment>()?.view?.findViewById(R.id.rv_work_history)) > 0 }
        val day = home.shown<WorkHistoryFragment>()!!.v<RecyclerView>(R.id.rv_work_history)
        // Measuring and laying out the outer list binds its first day row so that its view holder
        // exists. The inner time-slot list needs the same before its first row can be tapped.
        day.measure(0, 0); day.layout(0, 0, 1080, 1920)
        day.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<RecyclerView>(R.id.rv_time_slots).let {
            it.measure(0, 0); it.layout(0, 0, 1080, 600)
            it.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.txt_view_details).performClick()
        }
        waitFor("visit") { home.shown<ViewDetailsFragment>()?.let { it.text(R.id.tv_paid_amount).isNotEmpty() } == true }
    }

    /**
     * Adds the fragment on top with a back-stack entry and runs the transaction at once, so its
     * view exists when the caller taps it and onBackPressed can remove it.
     */
    private fun open(home: com.welletix.user.activities.HomeActivity, fragment: Fragment, args: Bundle): Fragment {
        fragment.arguments = args
        home.supportFragmentManager.beginTransaction().addToBackStack(null).add(R.id.frameContainer, fragment).commit()
        home.supportFragmentManager.executePendingTransactions()
        return fragment
    }

    @Test
    fun screensTappedBeforeTheirDetailsOrLeftBeforeTheAnswers() {
        signedIn()
        val id = paidRequest(true)
        val home = home()
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }  // answered at once, seen at the next idle
        val details = open(home, CompletedServiceDetailFragment(), Bundle().apply { putInt("cat_id", 11); putInt("provider_id", 101); putInt("request_id", id) })
        details.v<View>(R.id.tv_payment_summary).performClick()  // before the details came: nothing to show yet
        home.onBackPressed()  // and they come after the user left
        // The condition is already true; the call is only there for the idle it runs, which
        // delivers the late details to the removed screen.
        waitFor("late details") { true }

        val receipt = open(home, AfterPaymentFragment(), Bundle().apply { putInt("cat_id", 11); putInt("provider_id", 101); putString("request_id", "$id") })
        receipt.v<View>(R.id.tv_payment_summary).performClick()  // before the request came: nothing to show yet
        server.stop()  // the charges, asked once the request came, fail after the user left
        // Runs main-thread tasks one at a time, at most 100, until the receipt shows the user
        // name. The charges request that follows goes to the stopped server.
        repeat(100) { if (receipt.text(R.id.txt_user_name).isEmpty()) shadowOf(Looper.getMainLooper()).runOneTask() }
        home.onBackPressed()
        open(home, WorkHistoryFragment(), Bundle().apply { putInt("request_id", id) })  // fails too, after the user left
        home.onBackPressed()
        open(home, ViewDetailsFragment(), Bundle().apply { putInt("request_id", id); putInt("send_history_id", 1) })
        home.onBackPressed()
        // Restores the default IO scheduler before the final wait, so the global hook does not
        // outlast this test.
        RxJavaPlugins.setIoSchedulerHandler(null)
        waitFor("late failures") { true }
    }
}
