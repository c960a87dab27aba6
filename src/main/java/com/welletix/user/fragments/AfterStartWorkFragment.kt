/*
 * Shows a customer the live state of one service request with a provider: a timer that runs or
 * stays frozen, accept and reject prompts for the provider's start and end requests, cost figures
 * and payment. The first profile load fills the screen through setupUI, which sets requestId and
 * calls doValueEventForTimer. That method stamps the server time in Firebase and, once it is read
 * back, attaches the request listener, whose status value (-1 through 6) decides which panels are
 * visible and how the chronometer is set. Accept, reject and payment actions call the REST API
 * through RxJava and, on success, write a new request model to Firebase, which reaches the
 * listener again and redraws the screen. The listener is removed in onPause and attached again in
 * onResume once requestId is known, and spProfileData must be loaded before any status branch or
 * payment path reads it.
 */
package com.welletix.user.fragments

import android.os.SystemClock
import android.text.TextUtils
import android.view.View
import android.widget.Chronometer
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.welletix.user.KneebuApplication
import com.welletix.user.R
import com.welletix.user.customDialogs.PaymentDetailsDialog
import com.welletix.user.firebasedb.FirebaseHelper
import com.welletix.user.firebasedb.firebasemodels.FirebaseRequestModel
import com.welletix.user.models.PaypalModel
import com.welletix.user.models.SPProfileData
import com.welletix.user.models.SignUpModelData
import com.welletix.user.utils.BaseFragment
import com.welletix.user.utils.KneebuUtils
import com.paypal.android.sdk.payments.PayPalConfiguration
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.welletix.user.utils.AppConstants
import com.welletix.user.utils.GlobalBus
import com.paypal.android.sdk.payments.PayPalService
import java.util.concurrent.TimeUnit
import android.util.Log
import com.google.firebase.database.ServerValue
import com.welletix.user.models.CommonModel
import com.welletix.user.models.PaymentDetailsModel
import com.welletix.user.retrofit.APIServices
import com.welletix.user.utils.Connectivity
import com.welletix.user.utils.Events
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import com.facebook.drawee.view.SimpleDraweeView
import android.app.Activity
import androidx.fragment.app.Fragment
import com.welletix.user.models.SPProfileModel
import com.paypal.android.sdk.payments.PayPalPayment
import com.paypal.android.sdk.payments.PaymentActivity
import io.reactivex.android.schedulers.AndroidSchedulers.mainThread
import io.reactivex.schedulers.Schedulers.io
import java.math.BigDecimal
import org.greenrobot.eventbus.Subscribe
import com.google.gson.Gson
import com.paypal.android.sdk.payments.PaymentConfirmation
import io.reactivex.functions.Consumer
import org.json.JSONException

// Shows a started service: its timer, status and payment views, kept in sync through Firebase listeners.
// Loads the provider profile and fills the screen from the profile data, then drives the
// status-dependent views.
class AfterStartWorkFragment : BaseFragment() {

    /**
     * The Request id.
     */
    var requestId: Int = 0
    /**
     * Lets status 5 open the payment summary automatically only once per fragment instance. The
     * first recurring status-5 snapshot that reaches the pending-payment branch clears the flag,
     * so later snapshots with the same status only redraw the views and do not reopen the dialog.
     */
    private var showDialog = true
    /**
     * The Service start time.
     */
    private var serviceStartTime: Long = 0
    /**
     * The Total time in mili seconds.
     */
    private var totalTimeInMiliSeconds: Long = 0
    /**
     * The Service status.
     */
    internal var serviceStatus = -1
    /**
     * The status before the provider asked to end (3), which a rejected end request restores.
     */
    private var statusBeforeEndRequest = -1
    /**
     * The Service resume time.
     */
    private var serviceResumeTime: Long = 0
    /**
     * Milliseconds the timer should already show when a running status (0 or 2) arrives. The
     * chronometer base is set that far behind SystemClock.elapsedRealtime(), so its count
     * continues from this value instead of starting at zero.
     */
    private var elapsedServiceTime: Long = 0
    /**
     * Built again by each showPaymentDialog call. It is lateinit, so nothing may read it before
     * the first payment summary has arrived.
     */
    private lateinit var paymentDetailsDialog: PaymentDetailsDialog
    /**
     * Full provider name, built in setupUI. The status-3 branch puts it in front of the end_by
     * string for tv_requested.
     */
    private var providerName = ""
    /**
     * First name only. It is passed as provider_name to the map and reviews screens.
     */
    private var providerFirstName = ""
    /**
     * Company name from the profile, passed to ReviewFragment together with companyId.
     */
    private var companyName = ""
    /**
     * Latest server clock in milliseconds, written by both timestamp listeners. acceptStartRequest
     * sends it as starttime, acceptEndRequest sends it as endtime and the card screen receives it
     * as currentServerTS, so it must be refreshed just before those calls; otherwise whatever
     * value it holds, 0 at first, is sent unchanged.
     */
    internal var currentServerTimestamp: Long = 0
    /**
     * elapsedRealtime of the last Pay Now tap, used by the one-second tap guard. It is updated on
     * every tap, including the ones the guard ignores.
     */
    private var mLastClickTime: Long = 0
    /**
     * Read from the cat_id argument. It selects categoryName from the profile's category list and
     * is sent to the profile API and to each child screen.
     */
    private var categoryId: Int = 0
    private var companyId: Int = 0
    /**
     * The Category name.
     */
    private var categoryName: String = ""
    /**
     * Read from the provider_id argument. It is sent as sp_user_id to the profile API and passed
     * on to the map, reviews, chat and payment screens.
     */
    private var providerId: Int = 0
    /**
     * Category name shown when the selected language is es. It falls back to the cat_name argument
     * when cat_name_sp is absent, and setupUI shows categoryName instead when it is empty.
     */
    private var categoryNameInSp: String = ""
    /**
     * PayPal final amount after local currency conversion. It is only compared with zero, to
     * choose between opening the PayPal activity and calling the payout API directly.
     */
    private var tvFinalAmount: Float = 0.0f
    private var callCostDetailWS: Int = 0
    /**
     * Tip parsed in callPaypalPaymentClick and kept after the PayPal activity opens, so
     * paymentConfirmed can send it with the payout once the activity returns.
     */
    private var finalTip: Float = 0.0f
    /**
     * Logged-in user, read in onViewCreated. It supplies the currency symbol, the Stripe customer
     * id that chooses between card entry and direct confirmation, and the promocode id for
     * payouts.
     */
    private lateinit var userData: SignUpModelData
    /**
     * Request code matched in onActivityResult to recognise the PayPal PaymentActivity result.
     */
    private val PAYPAL_REQUEST_CODE: Int = 123
    /**
     * PayPal confirmation parsed in paymentConfirmed. While it is set and holds a response id,
     * both payout calls send that id; otherwise they send an empty id.
     */
    private var paypalPaymentModel: PaypalModel? = null
    /**
     * When set before doGetProviderProfile, the profile callback also fetches the recurring
     * payment summary, using the history_id it has just loaded, and then clears the flag so later
     * reloads do not repeat the fetch.
     */
    private var callGetPaymentWS: Boolean = false
    /**
     * Country code and phone number joined by a space and prefixed with the plus string when it is
     * missing. The phone icon dials this value.
     */
    private var phoneWithCountryCode: String = ""
    /**
     * Sandbox PayPal configuration built in onViewCreated. The same object is given to
     * PayPalService and to every PaymentActivity intent.
     */
    private var payPalConfig: PayPalConfiguration? = null
    /**
     * The service provider profile data.
     */
    internal lateinit var spProfileData: SPProfileData
    /**
     * Stays 0 until the first successful profile load, which sets it to 1. Later reloads, after
     * payments or for recurring summaries, then refresh spProfileData without running setupUI
     * again or starting another timer read.
     */
    private var callSetUpMethod: Int = 0
    /**
     * Receives every change to the request node and redraws the screen from it. Start, total and
     * resume times are only taken when start_time is present and positive; without one, the start
     * accept/reject panel is shown. Not every branch resets every panel, so a view a branch leaves
     * untouched keeps the visibility an earlier snapshot gave it.
     */
    private val requestIdValueEventListner = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            if (dataSnapshot.exists()) {
                // Snapshots can still arrive while the fragment is not added; requireView() and
                // getString() below need an attached fragment, so such snapshots are dropped.
                if (!isAdded) return
                if (dataSnapshot.value != null) {
                    val firebaseRequest = dataSnapshot.getValue(FirebaseRequestModel::class.java)

                    if (firebaseRequest != null) {
                        // Status 3 is not copied into statusBeforeEndRequest. While an end request
                        // is pending, that field therefore still holds the status seen before it,
                        // which doRejectEndRequest uses to decide how to restore the request.
                        serviceStatus = firebaseRequest.status
                        if (firebaseRequest.status != 3) statusBeforeEndRequest = firebaseRequest.status

                        // The start time is parsed as a Double only for the positive check, and
                        // the Long parses below need whole numbers. A start_time of 0 counts as
                        // not started and leads to the start-request panel in the else branch.
                        if (dataSnapshot.hasChild("start_time") && java.lang.Double.parseDouble(firebaseRequest.start_time.toString()) > 0) {
                            serviceStartTime = java.lang.Long.parseLong(firebaseRequest.start_time.toString())
                            // totalTimeInMiliSeconds and serviceResumeTime are kept for the
                            // Firebase writes after an end request is rejected or a payment
                            // succeeds, for the card screen and for the non-recurring duration
                            // fallback.
                            totalTimeInMiliSeconds = java.lang.Long.parseLong(java.lang.String.valueOf(firebaseRequest.total_time))
                            serviceResumeTime = java.lang.Long.parseLong(firebaseRequest.resume_time.toString())

                            requireView().findViewById<AppCompatTextView>(R.id.tv_start_time)
                                .setText(KneebuUtils.getDateTimeFirebase(serviceStartTime, "hh:mm a"))
                            requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.VISIBLE
                            requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.VISIBLE
                            requireView().findViewById<LinearLayout>(R.id.ll_started_not_accepted).visibility = View.GONE
                            // Recurring requests show the work history link and all others hide
                            // it. The same check is repeated in most status branches, so the link
                            // follows the profile on every snapshot.
                            if (spProfileData.recurring_type == "recurring") {
                                requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.VISIBLE
                            } else {
                                requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.GONE
                            }

                            // Only the status 0 branch reads this date, as the point the elapsed
                            // time is measured from.
                            val serviceStartDateTime = KneebuUtils.getDateTimeFromTimestamp(
                                java.lang.Long.parseLong(firebaseRequest.start_time.toString())
                            )
                            // Milliseconds the request node keeps as total_time. Each frozen
                            // status (1, 3, 4, 5) shows exactly this value on the chronometer, and
                            // status 2 adds the current run on top of it.
                            val totalTime = firebaseRequest.total_time
                            // The request status decides which timer, cost and payment views are shown
                            if (firebaseRequest.status == -1) {
                                // Status -1: the accept tap asks to confirm the provider's start
                                // for this status. The cost box and started panels are hidden, and
                                // only the accept/reject panel is shown.
                                requireView().findViewById<LinearLayout>(R.id.llr_show_cost)
                                    .visibility = View.GONE
                                requireView().findViewById<LinearLayout>(R.id.ll_service_started)
                                    .visibility = View.GONE
                                requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept)
                                    .visibility = View.GONE
                                requireView().findViewById<LinearLayout>(R.id.ll_started_not_accepted)
                                    .visibility = View.VISIBLE
                            } else if (firebaseRequest.status == 2) {
                                // Status 2, running after a resume. Example: resume_time
                                // 1,000,000, current_timestamp 1,060,000 and total_time 120,000
                                // give 60,000 + 120,000 = 180,000 ms, so the chronometer continues
                                // from 00:03:00. Both times come from the server, so the phone's
                                // own clock does not affect the result.
                                requireView().findViewById<LinearLayout>(R.id.llr_show_cost)
                                    .visibility = View.GONE
                                requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).text =
                                    getString(R.string.service_in_progress)

                                val resumeDateTime = KneebuUtils.getDateTimeFromTimestamp(
                                    java.lang.Long.parseLong(firebaseRequest.resume_time.toString())
                                )
                                val currentDateTime = KneebuUtils.getDateTimeFromTimestamp(
                                    java.lang.Long.parseLong(
                                        firebaseRequest.current_timestamp.toString()
                                    )
                                )
                                elapsedServiceTime = currentDateTime.getTime() - resumeDateTime.getTime()

                                elapsedServiceTime += totalTime

                                // The chronometer shows elapsedRealtime minus base, so setting
                                // base to elapsedRealtime minus the elapsed time makes it show
                                // that time right away; start() then lets it advance.
                                requireView().findViewById<Chronometer>(R.id.cm_timer).base =
                                    SystemClock.elapsedRealtime() - elapsedServiceTime
                                requireView().findViewById<Chronometer>(R.id.cm_timer).start()
                                requireView().findViewById<LinearLayout>(R.id.ll_service_started)
                                    .visibility = View.VISIBLE
                                if (spProfileData.recurring_type == "recurring") {
                                    requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.VISIBLE
                                } else {
                                    requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.GONE
                                }
                                requireView().findViewById<LinearLayout>(R.id.ll_payment_pending)
                                    .visibility = View.GONE

                            } else if (firebaseRequest.status == 1) {
                                // Status 1, paused. The base puts the display at total_time,
                                // stop() keeps it there, and the label switches to
                                // service_is_paused while the payment panel is hidden.
                                requireView().findViewById<LinearLayout>(R.id.llr_show_cost)
                                    .visibility = View.GONE
                                requireView().findViewById<Chronometer>(R.id.cm_timer).base =
                                    SystemClock.elapsedRealtime() - totalTime
                                requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).text =
                                    getString(R.string.service_is_paused)
                                requireView().findViewById<Chronometer>(R.id.cm_timer).stop()
                                requireView().findViewById<LinearLayout>(R.id.ll_service_started)
                                    .visibility = View.VISIBLE
                                if (spProfileData.recurring_type == "recurring") {
                                    requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.VISIBLE
                                } else {
                                    requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.GONE
                                }
                                requireView().findViewById<LinearLayout>(R.id.ll_payment_pending).visibility = View.GONE
                            } else if (firebaseRequest.status == 0) {
                                // Status 0, the first run after the start was accepted. The
                                // elapsed time is server time minus start_time, with total_time
                                // not added. Example: start 5,000,000 and current 5,900,000 give
                                // 900,000 ms, shown as 00:15:00. This is the only branch that
                                // shows the work-duration label and hides the recurring end
                                // button.
                                requireView().findViewById<LinearLayout>(R.id.llr_show_cost)
                                    .visibility = View.GONE
                                requireView().findViewById<LinearLayout>(R.id.ll_started_not_accepted)
                                    .visibility = View.GONE
                                requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).text =
                                    getString(R.string.service_in_progress)

                                val currentDateTime = KneebuUtils.getDateTimeFromTimestamp(
                                    java.lang.Long.parseLong(
                                        firebaseRequest.current_timestamp.toString()
                                    )
                                )
                                elapsedServiceTime = currentDateTime.getTime() - serviceStartDateTime.getTime()

                                requireView().findViewById<Chronometer>(R.id.cm_timer).base =
                                    SystemClock.elapsedRealtime() - elapsedServiceTime
                                requireView().findViewById<Chronometer>(R.id.cm_timer).start()
                                requireView().findViewById<LinearLayout>(R.id.ll_service_started)
                                    .visibility = View.VISIBLE
                                requireView().findViewById<AppCompatTextView>(R.id.txt_work_duration).visibility = View.VISIBLE
                                requireView().findViewById<LinearLayout>(R.id.ll_payment_pending).visibility = View.GONE
                                requireView().findViewById<LinearLayout>(R.id.llr_timer).visibility = View.VISIBLE
                                requireView().findViewById<LinearLayout>(R.id.llr_recurring_service_btn).visibility = View.GONE
                                if (spProfileData.recurring_type == "recurring") {
                                    requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.VISIBLE
                                } else {
                                    requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.GONE
                                }

                            } else if (firebaseRequest.status == 3) {
                                // Status 3, the provider asked to end. The timer freezes at
                                // total_time, the accept/reject panel and cost box are shown, and
                                // the cost call runs on every status-3 snapshot, so each change to
                                // the node while the status is 3 fetches the costs again.
                                requireView().findViewById<Chronometer>(R.id.cm_timer).base =
                                    SystemClock.elapsedRealtime() - totalTime
                                requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).text =
                                    getString(R.string.service_is_paused)
                                requireView().findViewById<Chronometer>(R.id.cm_timer).stop()
                                requireView().findViewById<LinearLayout>(R.id.ll_service_started)
                                    .visibility = View.VISIBLE
                                requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.GONE
                                requireView().findViewById<LinearLayout>(R.id.ll_started_not_accepted).visibility = View.VISIBLE
                                requireView().findViewById<LinearLayout>(R.id.llr_show_cost).visibility = View.VISIBLE

                                if ( spProfileData.recurring_type == "recurring" ) {
                                    callCostDetailsForRecurService()
                                }
                                else {
                                    callCostDetails()
                                }

                                // tv_requested is rewritten with providerName. setupUI's
                                // end_not_accepted case builds the same text from the profile's
                                // first and last names.
                                val requestedStr = "$providerName " + getString(R.string.end_by)
                                requireView().findViewById<AppCompatTextView>(R.id.tv_requested).text = requestedStr
                                if (spProfileData.recurring_type == "recurring") {
                                    requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.VISIBLE
                                } else {
                                    requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.GONE
                                }
                            } else if (firebaseRequest.status == 4) {
                                // Status 4, which doAcceptEndRequest writes once the end is
                                // accepted. The timer freezes, Pay Now and the payment panel are
                                // shown, and the started and accept panels are hidden.
                                requireView().findViewById<Chronometer>(R.id.cm_timer).base =
                                    SystemClock.elapsedRealtime() - totalTime
                                requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).text =
                                    getString(R.string.service_is_paused)
                                requireView().findViewById<Chronometer>(R.id.cm_timer).stop()
                                requireView().findViewById<AppCompatButton>(R.id.bt_paynow).visibility = View.VISIBLE
                                requireView().findViewById<LinearLayout>(R.id.ll_payment_pending)
                                    .visibility = View.VISIBLE
                                requireView().findViewById<LinearLayout>(R.id.ll_service_started)
                                    .visibility = View.GONE
                                requireView().findViewById<LinearLayout>(R.id.ll_started_not_accepted).visibility = View.GONE
                                requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.GONE

                                // Recurring requests: an empty tv_duration becomes "-", and a
                                // filled one is recomputed from the profile duration. The paid
                                // amount comes from the profile, shown as given when no local
                                // currency value is stored, or converted and formatted otherwise.
                                if (spProfileData.recurring_type == "recurring"){
                                    if (requireView().findViewById<AppCompatTextView>(R.id.tv_duration)
                                            .getText()
                                            .toString().isEmpty()
                                    ) {
                                        requireView().findViewById<AppCompatTextView>(R.id.tv_duration)
                                            .text = "-"
                                    } else {
                                        // For recurring services, duration is read as seconds from
                                        // the profile and rounded before formatting. For example,
                                        // "125.6" rounds to 126. An empty duration keeps the text.
                                        if(!spProfileData.duration.isNullOrEmpty()) {
                                            requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text =
                                                KneebuUtils.getDuration(Math.round(spProfileData.duration.toDouble()), requireContext())
                                        }
                                    }

                                    if ( spProfileData.paid_amount == "" ) {
                                        requireView().findViewById<AppCompatTextView>(R.id.tv_paid_amount).text =
                                            getString(R.string.dollar_zero, userData.getCurrency_symbol())
                                    } else {
                                        val currencyValue = KneebuApplication.getLocalCurrencyValue(KneebuApplication.getPref())
                                        if (TextUtils.isEmpty(currencyValue)) {
                                            requireView().findViewById<AppCompatTextView>(R.id.tv_paid_amount).text =
                                                getString(R.string.dollar_zero_value, userData.getCurrency_symbol(), spProfileData.paid_amount)
                                        } else {
                                            requireView().findViewById<AppCompatTextView>(R.id.tv_paid_amount).text =
                                                getString(R.string.dollar_zero_value, userData.getCurrency_symbol(),KneebuUtils.getInDecimalPoint(
                                                    KneebuUtils.getTheLocalCurrencyValue(spProfileData.paid_amount.toDouble(), currencyValue)
                                                ))
                                        }
                                    }

                                }else {

                                    // Non-recurring requests fill an empty tv_duration from
                                    // total_time in whole seconds: 3,725,400 ms / 1000 = 3725.4,
                                    // rounded to 3725. A filled tv_duration is left as it is, and
                                    // the paid amount shows zero in this branch.
                                    if (requireView().findViewById<AppCompatTextView>(R.id.tv_duration)
                                            .getText()
                                            .toString().isEmpty()
                                    ) {
                                        requireView().findViewById<AppCompatTextView>(R.id.tv_duration)
                                            .text =
                                            KneebuUtils.getDuration(
                                                Math.round(
                                                    (totalTimeInMiliSeconds.toDouble() / 1000.0)
                                                ), requireContext()
                                            )
                                    }
                                    requireView().findViewById<AppCompatTextView>(R.id.tv_paid_amount).text =
                                        getString(
                                            R.string.dollar_zero,
                                            userData.getCurrency_symbol()
                                        )
                                }
                                requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.GONE
                            }else if (firebaseRequest.status == 5) {
                                // Status 5 freezes the timer at total_time. Only recurring
                                // requests change further views here; for a non-recurring request
                                // this status only stops the timer and sets the paused label.
                                requireView().findViewById<Chronometer>(R.id.cm_timer).base =
                                    SystemClock.elapsedRealtime() - totalTime
                                requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).text =
                                    getString(R.string.service_is_paused)
                                requireView().findViewById<Chronometer>(R.id.cm_timer).stop()
                                spProfileData.payment_status = "pending"
                                if (spProfileData.recurring_type == "recurring") {

                                    if (spProfileData.payment_status == "paid") {

                                        requireView().findViewById<AppCompatButton>(R.id.bt_paynow).visibility = View.GONE
                                        requireView().findViewById<LinearLayout>(R.id.ll_payment_pending).visibility = View.VISIBLE
                                        requireView().findViewById<LinearLayout>(R.id.ll_started_not_accepted).visibility = View.GONE
                                        requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.GONE

                                        requireView().findViewById<LinearLayout>(R.id.llr_recurring_service_btn).visibility = View.VISIBLE
                                        requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.GONE

                                        if (spProfileData.recurring_type == "recurring") {

                                            if (requireView().findViewById<AppCompatTextView>(R.id.tv_duration)
                                                    .getText()
                                                    .toString().isEmpty()
                                            ) {
                                                requireView().findViewById<AppCompatTextView>(R.id.tv_duration)
                                                    .text = "-"
                                            } else {

                                                if ( spProfileData.duration == "" ) {
                                                    requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text = ""
                                                } else {
                                                    requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text =
                                                        KneebuUtils.getDuration(Math.round(spProfileData.duration.toDouble()), requireContext())
                                                }
                                            }

                                            if ( spProfileData.paid_amount == "" ) {
                                                requireView().findViewById<AppCompatTextView>(R.id.tv_paid_amount).text =
                                                    getString(R.string.dollar_zero, userData.getCurrency_symbol())
                                            } else {
                                                val currencyValue = KneebuApplication.getLocalCurrencyValue(KneebuApplication.getPref())
                                                if (TextUtils.isEmpty(currencyValue)) {
                                                    requireView().findViewById<AppCompatTextView>(R.id.tv_paid_amount).text =
                                                        getString(R.string.dollar_zero_value, userData.getCurrency_symbol(), spProfileData.paid_amount)
                                                } else {
                                                    requireView().findViewById<AppCompatTextView>(R.id.tv_paid_amount).text =
                                                        getString(R.string.dollar_zero_value, userData.getCurrency_symbol(), KneebuUtils.getInDecimalPoint(
                                                            KneebuUtils.getTheLocalCurrencyValue(spProfileData.paid_amount.toDouble(), currencyValue))
                                                        )
                                                }
                                            }

                                            requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.VISIBLE
                                            requireView().findViewById<AppCompatTextView>(R.id.txt_work_duration).visibility = View.GONE
                                        } else {

                                            if (requireView().findViewById<AppCompatTextView>(R.id.tv_duration)
                                                    .getText()
                                                    .toString().isEmpty()
                                            ) {
                                                requireView().findViewById<AppCompatTextView>(R.id.tv_duration)
                                                    .text =
                                                    KneebuUtils.getDuration(
                                                        Math.round(
                                                            (totalTimeInMiliSeconds.toDouble() / 1000.0)
                                                        ), requireContext()
                                                    )
                                            }
                                            requireView().findViewById<AppCompatTextView>(R.id.tv_paid_amount).text =
                                                getString(R.string.dollar_zero, userData.getCurrency_symbol())

                                            requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.GONE
                                            requireView().findViewById<AppCompatTextView>(R.id.txt_work_duration).visibility = View.GONE
                                        }
                                    } else {

                                        // Pending payment: Pay Now and the payment panel are
                                        // shown, and the started, accept and awaiting-start panels
                                        // are hidden.
                                        requireView().findViewById<AppCompatButton>(R.id.bt_paynow).visibility = View.VISIBLE
                                        requireView().findViewById<LinearLayout>(R.id.ll_payment_pending).visibility = View.VISIBLE
                                        requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.GONE
                                        requireView().findViewById<LinearLayout>(R.id.ll_started_not_accepted).visibility = View.GONE
                                        requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.GONE
                                        requireView().findViewById<AppCompatTextView>(R.id.label_awaiting_sp_to_start).visibility = View.GONE

                                        if (spProfileData.recurring_type == "recurring") {

                                            // Same duration rule as status 4: an empty field shows
                                            // "-", an empty profile duration clears the field, and
                                            // any other value is rounded to whole seconds and
                                            // formatted.
                                            if (requireView().findViewById<AppCompatTextView>(R.id.tv_duration)
                                                    .getText()
                                                    .toString().isEmpty()
                                            ) {
                                                requireView().findViewById<AppCompatTextView>(R.id.tv_duration)
                                                    .text = "-"
                                            } else {

                                                if ( spProfileData.duration == "" ) {
                                                    requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text = ""
                                                } else {
                                                    requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text =
                                                        KneebuUtils.getDuration(Math.round(spProfileData.duration.toDouble()), requireContext())
                                                }
                                            }

                                            // The paid amount follows the same rule as the other
                                            // recurring branches: zero for an empty value,
                                            // otherwise the raw or converted amount with the
                                            // user's currency symbol.
                                            if ( spProfileData.paid_amount == "" ) {
                                                requireView().findViewById<AppCompatTextView>(R.id.tv_paid_amount).text =
                                                    getString(R.string.dollar_zero, userData.getCurrency_symbol())
                                            } else {
                                                val currencyValue = KneebuApplication.getLocalCurrencyValue(KneebuApplication.getPref())
                                                if (TextUtils.isEmpty(currencyValue)) {
                                                    requireView().findViewById<AppCompatTextView>(R.id.tv_paid_amount).text =
                                                        getString(R.string.dollar_zero_value, userData.getCurrency_symbol(), spProfileData.paid_amount)
                                                } else {
                                                    requireView().findViewById<AppCompatTextView>(R.id.tv_paid_amount).text =
                                                        getString(R.string.dollar_zero_value, userData.getCurrency_symbol(), KneebuUtils.getInDecimalPoint(
                                                            KneebuUtils.getTheLocalCurrencyValue(spProfileData.paid_amount.toDouble(), currencyValue))
                                                        )
                                                }
                                            }

                                            requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.VISIBLE
                                            requireView().findViewById<AppCompatTextView>(R.id.txt_work_duration).visibility = View.GONE
                                        } else {

                                            // One-time fallback: an empty tv_duration is filled
                                            // from total_time divided by 1000 and rounded, and the
                                            // paid amount is shown as zero.
                                            if (requireView().findViewById<AppCompatTextView>(R.id.tv_duration)
                                                    .getText()
                                                    .toString().isEmpty()
                                            ) {
                                                requireView().findViewById<AppCompatTextView>(R.id.tv_duration)
                                                    .text =
                                                    KneebuUtils.getDuration(
                                                        Math.round(
                                                            (totalTimeInMiliSeconds.toDouble() / 1000.0)
                                                        ), requireContext()
                                                    )
                                            }
                                            requireView().findViewById<AppCompatTextView>(R.id.tv_paid_amount).text =
                                                getString(R.string.dollar_zero, userData.getCurrency_symbol())

                                            requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.GONE
                                            requireView().findViewById<AppCompatTextView>(R.id.txt_work_duration).visibility = View.GONE
                                        }

                                        requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.GONE

                                        // Opens the payment summary once. Recurring requests
                                        // reload the profile first, with callGetPaymentWS set, so
                                        // the summary uses the current history_id; one-time
                                        // requests fetch the summary directly.
                                        if (showDialog) {
                                            showDialog = false

                                            if (spProfileData.recurring_type == "recurring"){
                                                callGetPaymentWS = true
                                                doGetProviderProfile()
                                            } else {
                                                callGetPaymentSummary()
                                            }

                                        }
                                    }
                                }
                            }else if (firebaseRequest.status == 6) {

                                // Status 6 is written by the recurring payout and recurring
                                // confirm callbacks after a payment succeeds. This branch shows
                                // the awaiting-start label, the payment panel without Pay Now and
                                // the recurring end button, and it hides the timer row.
                                requireView().findViewById<AppCompatTextView>(R.id.label_awaiting_sp_to_start).visibility = View.VISIBLE

                                if (requireView().findViewById<AppCompatTextView>(R.id.tv_duration)
                                        .getText()
                                        .toString().isEmpty()
                                ) {
                                    requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text = "-"
                                } else {
                                    requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text =
                                        KneebuUtils.getDuration(Math.round((spProfileData.duration.toDouble())), requireContext())
                                }

                                // Same paid-amount rule as statuses 4 and 5: zero for an empty
                                // value, otherwise the raw or converted amount.
                                if ( spProfileData.paid_amount == "" ) {
                                    requireView().findViewById<AppCompatTextView>(R.id.tv_paid_amount).text =
                                        getString(R.string.dollar_zero, userData.getCurrency_symbol())
                                } else {
                                    val currencyValue = KneebuApplication.getLocalCurrencyValue(KneebuApplication.getPref())
                                    if (TextUtils.isEmpty(currencyValue)) {
                                        requireView().findViewById<AppCompatTextView>(R.id.tv_paid_amount).text =
                                            getString(R.string.dollar_zero_value, userData.getCurrency_symbol(), spProfileData.paid_amount)
                                    } else {
                                        requireView().findViewById<AppCompatTextView>(R.id.tv_paid_amount).text =
                                            getString(R.string.dollar_zero_value, userData.getCurrency_symbol(), KneebuUtils.getInDecimalPoint(
                                                KneebuUtils.getTheLocalCurrencyValue(spProfileData.paid_amount.toDouble(), currencyValue))
                                            )
                                    }
                                }

                                requireView().findViewById<AppCompatButton>(R.id.bt_paynow).visibility = View.GONE
                                requireView().findViewById<LinearLayout>(R.id.ll_payment_pending).visibility = View.VISIBLE
                                requireView().findViewById<LinearLayout>(R.id.ll_started_not_accepted).visibility = View.GONE
                                requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.GONE
                                requireView().findViewById<LinearLayout>(R.id.llr_recurring_service_btn).visibility = View.VISIBLE
                                requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.VISIBLE

                                if (spProfileData.recurring_type == "recurring") {
                                    requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.VISIBLE
                                    requireView().findViewById<AppCompatTextView>(R.id.txt_work_duration).visibility = View.GONE
                                } else {
                                    requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.GONE
                                    requireView().findViewById<AppCompatTextView>(R.id.txt_work_duration).visibility = View.GONE
                                }

                                requireView().findViewById<LinearLayout>(R.id.llr_timer).visibility = View.GONE

                            }
                        } else {
                            // There is no positive start_time yet, so the provider's start request
                            // is waiting; the accept/reject panel is shown whatever the status
                            // says.
                            requireView().findViewById<LinearLayout>(R.id.ll_started_not_accepted).visibility = View.VISIBLE
                        }
                        // Hides the progress bar that doValueEventForTimer showed, once a request
                        // has been parsed or when the snapshot's value is null. A node that does
                        // not exist, or a value that does not map to FirebaseRequestModel, leaves
                        // the bar visible.
                        requireView().findViewById<ProgressBar>(R.id.pb_service_in_progress).visibility = View.GONE
                    }
                } else {
                    requireView().findViewById<ProgressBar>(R.id.pb_service_in_progress).visibility = View.GONE
                }
            }
        }

        // A cancelled listen is ignored, so the screen keeps its last state and the progress bar
        // is not hidden.
        override fun onCancelled(databaseError: DatabaseError) {

        }
    }

    /**
     * One-shot reader for the server time that doValueEventForTimer has just written. It stores
     * that time and then attaches the request listener, so the listener's first snapshot arrives
     * after currentServerTimestamp is set.
     */
    private val currentTimeStampValueEventListner = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            if (dataSnapshot.exists()) {
                if (dataSnapshot.value != null) {
                    // The cast needs the node to hold a whole number. ServerValue.TIMESTAMP is
                    // stored as milliseconds, which the Firebase SDK returns as a Long.
                    currentServerTimestamp = dataSnapshot.value as Long

                    //first make sure to remove existing listener from it to avoid multiple calls of the listener
                    FirebaseHelper.getRequestIdListener(requestId).removeEventListener(requestIdValueEventListner)
                    FirebaseHelper.getRequestIdListener(requestId).addValueEventListener(requestIdValueEventListner)

                }
            }
        }

        override fun onCancelled(databaseError: DatabaseError) {

        }
    }

    /**
     * Stores the server time without touching the request listener. The value goes through
     * toString and parseDouble, so a Long and a Double both end as a Long; for example 1.6E12
     * becomes 1600000000000.
     */
    internal val currentTimeStampValueEventListnerForStartOrEndService = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            if (dataSnapshot.exists()) {
                if (dataSnapshot.value != null) {
                    currentServerTimestamp = java.lang.Double.parseDouble(
                        dataSnapshot.value.toString())
                        .toLong()
                }
            }
        }

        override fun onCancelled(databaseError: DatabaseError) {

        }
    }

    /**
     * Registers on the global bus each time a view is created. onDestroyView unregisters, so the
     * registration follows the view's lifetime rather than the fragment's.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        GlobalBus.getBus().register(this)
        return inflater.inflate(R.layout.fragment_service_in_progress, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Hides the soft keyboard, using the root layout as the focus anchor.
        KneebuUtils.hideKeyboard(
            requireContext(),
            view.findViewById<RelativeLayout>(R.id.main_content))

        // PayPalService is started with this configuration below and stopped in onDestroyView.
        payPalConfig =
                PayPalConfiguration().environment(PayPalConfiguration.ENVIRONMENT_SANDBOX).clientId(AppConstants.PAYPAL_CLIENT_ID)

        KneebuUtils.getCurrencyValueAPI(
            requireContext(),
            requireActivity(),
            "USD",
            ""
        )

        // The service must run before PaymentActivity is launched from the payment dialog, so it
        // is started as soon as the view exists.
        val intent = Intent(context, PayPalService::class.java)
        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, payPalConfig)
        requireContext().startService(intent)

        // initViews only sets label texts and the work-history underline, so it does not depend on
        // the arguments read below.
        initViews()

        userData = KneebuApplication.getLoggedInUser(KneebuApplication.pref)

        // Every argument read uses !!, so a fragment created without arguments throws here. cat_id
        // and provider_id become 0 when absent, as Bundle.getInt returns.
        categoryId = arguments!!.getInt("cat_id")
        if (arguments!!.getString("cat_name") != null)
            categoryName = arguments!!.getString("cat_name") ?: ""

        // cat_name_sp falls back to cat_name, and both fall back to an empty string when missing.
        if (arguments!!.getString("cat_name_sp") != null)
            categoryNameInSp = arguments!!.getString("cat_name_sp") ?: ""
        else
            categoryNameInSp = arguments!!.getString("cat_name") ?: ""

        providerId = arguments!!.getInt("provider_id")

        //sets rating bar height same as it's drawable height
        val myIcon = ContextCompat.getDrawable(requireContext(), R.drawable.rating_profile_filled)
        // height!! throws if the drawable cannot be loaded. Otherwise the rating bar's layout
        // height is set to the drawable's intrinsic height so the stars are not clipped or
        // stretched.
        val height = myIcon?.intrinsicHeight
        val ratingBar = requireView().findViewById<AppCompatRatingBar>(R.id.rating_bar_reviews)
        val layoutParams = ratingBar.layoutParams
        layoutParams.height = height!!

        //Chronometer Code
        requireView().findViewById<Chronometer>(R.id.cm_timer).setFormat("00:%s")
        // The chronometer keeps its own text in the 00:%s format, while this listener writes
        // hours, minutes and seconds into three separate views from now minus base. Example:
        // 3,723,000 ms gives 1 hour, 62 − 60 = 2 minutes and 3723 − 3720 = 3 seconds, shown as 01,
        // 02 and 03.
        requireView().findViewById<Chronometer>(R.id.cm_timer).onChronometerTickListener =
                Chronometer.OnChronometerTickListener { chronometer ->
                    val time = SystemClock.elapsedRealtime() - chronometer.base
                    val h = String.format("%02d", TimeUnit.MILLISECONDS.toHours(time))
                    val m = String.format("%02d", TimeUnit.MILLISECONDS.toMinutes(time) - TimeUnit.HOURS.toMinutes(
                        TimeUnit.MILLISECONDS.toHours(time)))
                    val s = String.format("%02d", TimeUnit.MILLISECONDS.toSeconds(time) - TimeUnit.MINUTES.toSeconds(
                        TimeUnit.MILLISECONDS.toMinutes(time)))
                    requireView().findViewById<AppCompatTextView>(R.id.tv_elapsed_hours).text = h
                    requireView().findViewById<AppCompatTextView>(R.id.tv_elapsed_minutes).text = m
                    requireView().findViewById<AppCompatTextView>(R.id.tv_elapsed_seconds).text = s
                }

        //work History
        requireView().findViewById<AppCompatTextView>(R.id.txt_work_history)
                .setOnClickListener {
                    // Opens the work history for this requestId. The screen is added on top with a
                    // back-stack entry, not swapped in, so this fragment and its listeners stay
                    // alive underneath until onPause.
                    val fragment = WorkHistoryFragment()
                    val bundle = Bundle()
                    bundle.putInt("request_id", requestId)
                    fragment.arguments = bundle
                    val fragmentManager: FragmentManager?
                    val fragmentTransaction: FragmentTransaction?
                    fragmentManager = activity?.supportFragmentManager
                    fragmentTransaction = fragmentManager?.beginTransaction()
                    fragmentTransaction?.addToBackStack(null)
                    fragmentTransaction?.add(R.id.frameContainer, fragment)?.commit()
                }

        //Pay Now
        requireView().findViewById<AppCompatButton>(R.id.bt_paynow).setOnClickListener {
            // Ignores taps within one second of the previous one. Because mLastClickTime is
            // updated on every tap, taps at 0, 600 and 1500 ms only let the first through: 1500 −
            // 600 = 900 is still under 1000.
            if (SystemClock.elapsedRealtime() - mLastClickTime >= 1000) {
                // Recurring payment needs a fresh history_id, so the profile is reloaded with
                // callGetPaymentWS set and its callback fetches the summary. One-time requests
                // fetch the summary directly.
                if (spProfileData.recurring_type == "recurring") {
                    callGetPaymentWS = true
                    doGetProviderProfile()
                } else
                    callGetPaymentSummary()
            }
            mLastClickTime = SystemClock.elapsedRealtime()
        }

        //goto Trackmover Screen
        requireView().findViewById<AppCompatImageButton>(R.id.ib_map)
                .setOnClickListener {
                    // The map button only becomes visible for the Movers category; it passes the
                    // category, provider id and first name to the tracking screen.
                    val fragment = TrackMoverMapFragment()
                    val bundle = Bundle()
                    bundle.putInt("cat_id", categoryId)
                    bundle.putInt("provider_id", providerId)
                    bundle.putString("provider_name", providerFirstName)
                    fragment.arguments = bundle
                    val fragmentManager: FragmentManager?
                    val fragmentTransaction: FragmentTransaction?
                    fragmentManager = activity?.supportFragmentManager
                    fragmentTransaction = fragmentManager?.beginTransaction()
                    fragmentTransaction?.addToBackStack(null)
                    fragmentTransaction?.add(R.id.frameContainer, fragment)?.commit()
                }

        //Phone Click
        requireView().findViewById<AppCompatImageView>(R.id.iv_phone)
                .setOnClickListener {
                    // ACTION_DIAL opens the dialer with the number filled in and does not place
                    // the call itself.
                    val dialIntent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneWithCountryCode, null))
                    startActivity(dialIntent)
                }

        //Reviews Click
        requireView().findViewById<LinearLayout>(R.id.ll_show_reviews)
                .setOnClickListener { //goto Reviews Screen
                    // Reviews receive the company id as a string and the company name, as well as
                    // the provider and category ids.
                    val fragment = ReviewFragment()
                    val bundle = Bundle()
                    bundle.putInt("cat_id", categoryId)
                    bundle.putInt("provider_id", providerId)
                    bundle.putString("provider_name", providerFirstName)
                    bundle.putString("company_id", companyId.toString())
                    bundle.putString("company_name", companyName)
                    fragment.arguments = bundle
                    val fragmentManager: FragmentManager?
                    val fragmentTransaction: FragmentTransaction?
                    fragmentManager = activity?.supportFragmentManager
                    fragmentTransaction = fragmentManager?.beginTransaction()
                    fragmentTransaction?.addToBackStack(null)
                    fragmentTransaction?.add(R.id.frameContainer, fragment)?.commit()
                }

        //Chat Click
        requireView().findViewById<AppCompatImageView>(R.id.iv_chat)
                .setOnClickListener { //goto Chat Screen
                    // Chat only needs the provider id, and it is added over this fragment with a
                    // back-stack entry.
                    val fragment = ChatFragment()
                    val bundle = Bundle()
                    bundle.putInt("provider_id", providerId)
                    fragment.arguments = bundle
                    val fragmentManager: FragmentManager?
                    val fragmentTransaction: FragmentTransaction?
                    fragmentManager = activity?.supportFragmentManager
                    fragmentTransaction = fragmentManager?.beginTransaction()
                    fragmentTransaction?.addToBackStack(null)
                    fragmentTransaction?.add(R.id.frameContainer, fragment)?.commit()
                }

        //Accept Start/End Request
        requireView().findViewById<AppCompatTextView>(R.id.tv_accept)
                .setOnClickListener {
                    // accept the provider start/end proof
                    var message = ""
                    // Status -1 asks to confirm the provider's start, and status 3 the end, with
                    // its own text for recurring requests. Any other status leaves the message
                    // empty, and Yes then does nothing because of the same check.
                    if (serviceStatus == -1) {
                        message = getString(R.string.acceptProviderStartRequestMsg)
                    } else if (serviceStatus == 3) {
                        if (spProfileData.recurring_type == "recurring")
                            message = getString(R.string.acceptRecurringProviderEndRequestMsg)
                        else
                            message = getString(R.string.acceptProviderEndRequestMsg)
                    }

                    AlertDialog.Builder(requireContext())
                            .setMessage(message)
                            .setPositiveButton(getString(R.string.yes)) { dialog, whichButton ->
                                // A fresh server time is stamped first; CurrentTimeStampListener then accepts.
                                if (serviceStatus == -1 || serviceStatus == 3) AfterStartWorkClickListener(this).onClick(it)
                            }
                            .setNegativeButton(getString(R.string.no)) { dialog, whichButton -> }.show()
                }

        //Reject  Start/End Request
        requireView().findViewById<AppCompatTextView>(R.id.tv_reject)
                .setOnClickListener {
                    // Rejection follows the same status split: -1 rejects the start and 3 rejects
                    // the end. Taps in any other status are ignored.
                    if (serviceStatus == -1) {
                        doRejectStartRequest()
                    } else if (serviceStatus == 3) {
                        doRejectEndRequest()
                    }
                }

        //Recurring End Service Request
        requireView().findViewById<AppCompatButton>(R.id.btn_end_recurring_service)
                .setOnClickListener {
                    // Ends a recurring service for good. On success status 7 is written and
                    // AfterPaymentFragment opens.
                    callFinalEndRecurringService()
                }

        // First profile load. Its success handler runs setupUI once, which sets requestId and
        // starts the Firebase timer read.
        doGetProviderProfile()
    }

    /**
     * Sets every label from string resources, so a refresh_language message can call it again to
     * redraw them in the new language.
     */
    private fun initViews() {
        requireView().findViewById<AppCompatTextView>(R.id.txt_service_req_detail).text = getString(R.string.Service_Request_Details)
        val workHistoryLabel = getString(R.string.work_history)
        // LinkMovementMethod together with the spannable buffer below lets the work-history label
        // show its underline span while its click listener opens the history screen.
        requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).movementMethod = LinkMovementMethod.getInstance()
        requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).setText(
            workHistoryLabel, TextView.BufferType.SPANNABLE
        )
        (requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).text as Spannable).setSpan(UnderlineSpan(), workHistoryLabel.indexOf(workHistoryLabel), workHistoryLabel.indexOf(workHistoryLabel) + workHistoryLabel.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        requireView().findViewById<AppCompatTextView>(R.id.txt_start_date).text = getString(R.string.start_date)
        requireView().findViewById<AppCompatTextView>(R.id.txt_start_time).text = getString(R.string.start_time)
        requireView().findViewById<AppCompatTextView>(R.id.txt_recurring_service_start_date).text = getString(R.string.recurring_service_start_date)
        requireView().findViewById<AppCompatTextView>(R.id.txt_duration).text = getString(R.string.duration)
        requireView().findViewById<AppCompatTextView>(R.id.txt_paid_amount).text = getString(R.string.paid_amount)
        requireView().findViewById<AppCompatTextView>(R.id.txt_work_duration).text = getString(R.string.work_duration)
        requireView().findViewById<AppCompatTextView>(R.id.tv_accept).text = getString(R.string.accept)
        requireView().findViewById<AppCompatTextView>(R.id.tv_reject).text = getString(R.string.reject)
        requireView().findViewById<AppCompatButton>(R.id.bt_paynow).text = getString(R.string.pay_now)
    }

    /**
     * Do accept start request.
     */
    fun doAcceptStartRequest() {
        // Called from outside this class after the start is confirmed. activity is checked first
        // because requireActivity() below would throw without one.
        if(activity==null) return
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(requireActivity(), true)
            // The request runs on the io scheduler and its result is handled on the main thread,
            // where views can be changed.
            acceptStartRequest().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response: CommonModel? ->
                        if(! isAdded){
                            return@subscribe
                        }
                        if (response != null) {
                            if (response.status == 200) {
                                KneebuUtils.dismissProgressDialog()
                                // On success the request node is rewritten with server timestamps
                                // and 0 in the last, status slot, the same slot the status 6 and 7
                                // writes use. The listener then takes its status 0 branch and
                                // times the work from the new start_time.
                                val firebaseRequestModel = FirebaseRequestModel(ServerValue.TIMESTAMP, ServerValue.TIMESTAMP, 0, 0, 0, 0)
                                FirebaseHelper.addRequestModel(requestId, firebaseRequestModel)
                                // The map button is shown only when categoryName equals the Movers
                                // string, the same test setupUI uses.
                                if (categoryName == getString(R.string.Movers)) {
                                    requireView().findViewById<AppCompatImageButton>(R.id.ib_map).visibility = View.VISIBLE
                                }
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(response.message, activity)
                            }
                        }
                    }, { t: Throwable ->
                        KneebuUtils.dismissProgressDialog()
                        Log.e("API error", t.toString())
                        val errMsg = getString(R.string.something_went_wrong)
                        KneebuUtils.showSnackBar(errMsg, activity)
                    })
        } else {
            // no internet
            val errMsg = getString(R.string.err_network_response)
            KneebuUtils.showSnackBar(errMsg, activity)
        }
    }

    /**
     * Do reject start request.
     */
    private fun doRejectStartRequest() {
        if(activity==null) return
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(requireActivity(), true)
            rejectStartRequest().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response: CommonModel? ->
                        if(! isAdded){
                            return@subscribe
                        }
                        if (response != null) {
                            if (response.status == 200) {
                                KneebuUtils.dismissProgressDialog()
                                // After a rejected start the request node is marked through
                                // FirebaseHelper, and this screen is swapped for the provider's
                                // profile details.
                                FirebaseHelper.markAsAcceptedRequestNode(requestId)
                                openProfileDetailsFragment()
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(response.message, activity)
                            }
                        }
                    }, { t: Throwable ->
                        KneebuUtils.dismissProgressDialog()
                        Log.e("API error", t.toString())
                        val errMsg = getString(R.string.something_went_wrong)
                        KneebuUtils.showSnackBar(errMsg, activity)
                    })
        } else {
            // no internet
            val errMsg = getString(R.string.err_network_response)
            KneebuUtils.showSnackBar(errMsg, activity)
        }
    }

    /**
     * Do accept end request.
     */
    fun doAcceptEndRequest() {
       // The try only covers starting the call, for example requireActivity() failing; errors in
       // the response come to the subscriber's error handler instead.
       try {
           if (Connectivity.isConnected(activity)) {
               KneebuUtils.showProgressDialog(requireActivity(), true)
               acceptEndRequest().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                       .subscribe({ response: CommonModel? ->
                           if(! isAdded){
                               return@subscribe
                           }
                           if (response != null) {
                               if (response.status == 200) {
                                   KneebuUtils.dismissProgressDialog()
                                   // Writes status 4 with the kept start time and total_time. The
                                   // listener's status 4 branch then shows the payment panel,
                                   // while the summary is also fetched here directly, and the
                                   // refresh event is posted on the bus for any subscriber that
                                   // reloads upcoming requests.
                                   val firebaseRequestModel = FirebaseRequestModel(0, serviceStartTime, 0, 0, totalTimeInMiliSeconds, 4)
                                   FirebaseHelper.addRequestModel(requestId, firebaseRequestModel)
                                   callGetPaymentSummary()

                                   GlobalBus.getBus().post(Events.FragmentActivityMessage("refresh_upcoming_requests"))
                               } else {
                                   KneebuUtils.dismissProgressDialog()
                                   KneebuUtils.showSnackBar(response.message, activity)
                               }
                           }
                       }, { t: Throwable ->
                           KneebuUtils.dismissProgressDialog()
                           Log.e("API error", t.toString())
                           val errMsg = getString(R.string.something_went_wrong)
                           KneebuUtils.showSnackBar(errMsg, activity)
                       })
           } else {
               // no internet
               val errMsg = getString(R.string.err_network_response)
               KneebuUtils.showSnackBar(errMsg, activity)
           }
       }catch (ex:Exception){
           ex.printStackTrace()
       }
    }

    /**
     * Call get payment summary.
     */
    private fun callGetPaymentSummary() {
        // getPaymentSummary() switches the panels to the payment layout while it builds the
        // request, before any response arrives, so the layout changes even if the call later
        // fails.
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(requireActivity(), true)
            getPaymentSummary().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response: PaymentDetailsModel? ->
                        if(! isAdded){
                            return@subscribe
                        }
                        if (response != null) {
                            if (response.status == 200) {
                                KneebuUtils.dismissProgressDialog()
                                // data!! throws inside the success handler when the summary has no
                                // data; RxJava's lambda subscriber passes that exception to the
                                // error handler, which shows the generic message.
                                showPaymentDialog(response.data!!.labour_amount.toString(), response.data!!.other_amount.toString(), response.data!!.promocode, response.data!!.promocode_type, response.data!!.promocode_value, response.data!!.description)
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(response.message, activity)
                            }
                        }
                    }, { t: Throwable ->
                        if(! isAdded){
                            return@subscribe
                        }
                        KneebuUtils.dismissProgressDialog()
                        Log.e("API error", t.toString())
                        val errMsg = getString(R.string.something_went_wrong)
                        KneebuUtils.showSnackBar(errMsg, activity)
                    })
        } else {
            // no internet
            val errMsg = getString(R.string.err_network_response)
            KneebuUtils.showSnackBar(errMsg, activity)
        }
    }

    /**
     * Same flow as callGetPaymentSummary, but the summary request also carries
     * spProfileData.history_id, so the profile must have been loaded first.
     */
    private fun callGetPaySummForRecurService() {
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(requireActivity(), true)
            getPaySummaryForRecurring().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response: PaymentDetailsModel? ->
                        if(! isAdded){
                            return@subscribe
                        }
                        if (response != null) {
                            if (response.status == 200) {
                                KneebuUtils.dismissProgressDialog()
                                showPaymentDialog(response.data!!.labour_amount.toString(), response.data!!.other_amount.toString(), response.data!!.promocode, response.data!!.promocode_type, response.data!!.promocode_value, response.data!!.description)
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(response.message, activity)
                            }
                        }
                    }, { t: Throwable ->
                        if(! isAdded){
                            return@subscribe
                        }
                        KneebuUtils.dismissProgressDialog()
                        Log.e("API error", t.toString())
                        val errMsg = getString(R.string.something_went_wrong)
                        KneebuUtils.showSnackBar(errMsg, activity)
                    })
        } else {
            // no internet
            val errMsg = getString(R.string.err_network_response)
            KneebuUtils.showSnackBar(errMsg, activity)
        }
    }

    //for recurring service payment summary call
    /**
     * Gets payment summary for recurring.
     *
     * @return the payment summary for recurring
     */
    private fun getPaySummaryForRecurring(): Observable<PaymentDetailsModel> {
        // Like getPaymentSummary, this switches the panels to the payment layout while it builds
        // the request.
        requireView().findViewById<AppCompatButton>(R.id.bt_paynow).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.ll_payment_pending).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.ll_started_not_accepted).visibility = View.GONE
        requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.GONE
        val apiInterface = APIServices().apiInterface
        // requestId is sent as a string together with the profile's history_id.
        return apiInterface.getpaymentsummaryForRecurring(requestId.toString(), spProfileData.history_id)
    }

    /**
     * Do reject end request.
     */
    private fun doRejectEndRequest() {
        // Sends in_progress for the request. On success the Firebase node is rewritten so the
        // request leaves status 3.
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(requireActivity(), true)
            rejectEndRequest().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response: CommonModel? ->
                        if(! isAdded){
                            return@subscribe
                        }
                        if (response != null) {
                            if (response.status == 200) {
                                KneebuUtils.dismissProgressDialog()
                                // A service paused (1) before the end request is kept paused with the
                                // resume field at 0; any other resumes with a server resume timestamp.
                                if (serviceResumeTime > 0 && statusBeforeEndRequest != 1)
                                    // Example: the status was 2 before the end request and
                                    // resume_time was 1,000,000. The new status 2 write gets fresh
                                    // server resume and current times and the kept total_time, so
                                    // the listener restarts the timer from total_time. If the
                                    // earlier status was 1, the status 1 write freezes the display
                                    // at total_time instead.
                                    FirebaseHelper.addRequestModel(requestId, FirebaseRequestModel(ServerValue.TIMESTAMP, serviceStartTime, ServerValue.TIMESTAMP, 0, totalTimeInMiliSeconds, 2))
                                else if (statusBeforeEndRequest == 1)
                                    FirebaseHelper.addRequestModel(requestId, FirebaseRequestModel(ServerValue.TIMESTAMP, serviceStartTime, 0, 0, totalTimeInMiliSeconds, 1))
                                else
                                    FirebaseHelper.addRequestModel(requestId, FirebaseRequestModel(ServerValue.TIMESTAMP, serviceStartTime, ServerValue.TIMESTAMP, 0, totalTimeInMiliSeconds, 2))
                                // Both panels stay hidden until the listener redraws them from the
                                // new status.
                                requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.GONE
                                requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.GONE

                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(response.message, activity)
                            }
                        }
                    }, { t: Throwable ->
                        KneebuUtils.dismissProgressDialog()
                        Log.e("API error", t.toString())
                        val errMsg = getString(R.string.something_went_wrong)
                        KneebuUtils.showSnackBar(errMsg, activity)
                    })
        } else {
            // no internet
            val errMsg = getString(R.string.err_network_response)
            KneebuUtils.showSnackBar(errMsg, activity)
        }
    }

    // get the Request and Sp Profile data
    private fun doGetProviderProfile() {
        // Shared by the first load, the recurring payment paths (with callGetPaymentWS set), the
        // pending end_accepted case in setupUI and the payment success callbacks.
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(requireActivity(), true)
            providerProfile()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ model ->
                        if (!isAdded) {
                            return@subscribe
                        }
                        if (model != null) {
                            if (model.status == 200) {
                                KneebuUtils.dismissProgressDialog()
                                // spProfileData is replaced on every successful load, so later
                                // status branches and payment calls read the newest duration, paid
                                // amount and history_id.
                                spProfileData = model.data
                                // The recurring summary is fetched after spProfileData is
                                // assigned, because its request reads history_id.
                                if (callGetPaymentWS) {
                                    callGetPaySummForRecurService()
                                    callGetPaymentWS = false
                                }

                                // The work history link is redrawn on each load, as the status
                                // branches do, so it follows the newest recurring_type.
                                if (spProfileData.recurring_type == "recurring") {
                                    requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.VISIBLE
                                } else {
                                    requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.GONE
                                }

                                // setupUI runs only after the first successful load; later loads
                                // only refresh the data and the work-history link.
                                if (callSetUpMethod == 0) {
                                    callSetUpMethod = 1
                                    setupUI(model.data)
                                }

                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(model.message, activity)
                            }
                        }
                    }, { e ->
                        if (!isAdded) {
                            return@subscribe
                        }
                        KneebuUtils.dismissProgressDialog()
                        Log.e("API error", e.toString())
                        val msg = getString(R.string.something_went_wrong)
                        KneebuUtils.showSnackBar(msg, activity)
                    })
        } else {
            val msg = getString(R.string.err_network_response)
            KneebuUtils.showSnackBar(msg, activity)
        }
    }

    /**
     * Runs once, from the first successful profile load. It copies ids and names from the profile,
     * fills the header, rate and dates, and then uses the request's status string to choose the
     * panels and the follow-up call.
     */
    private fun setupUI(data: SPProfileData) {
        // requestId is assigned only here. Every Firebase path and API call below depends on it,
        // and onResume skips the timer read while it is still 0.
        requestId = data.request_id
        companyId = data.company_id
        companyName = data.company_name
        // Takes the name of the category matching cat_id; when none matches, categoryName keeps
        // the cat_name argument.
        for (category in data.spcategories) {
            if (category.category_id == categoryId) {
                categoryName = category.category_name
                break
            }
        }

        // Recurring requests show a start-date row instead of the one-time time row. The date
        // comes from starttime when it is set, through getDateTimeFirebase, and otherwise from
        // datetime, through getDateFromTimestamp.
        if (data.recurring_type == "recurring") {
            requireView().findViewById<LinearLayout>(R.id.llr_recurring_service_start_date).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.llr_one_time_service_time).visibility = View.GONE
            if (data.starttime.isNotEmpty()){
                requireView().findViewById<AppCompatTextView>(R.id.txt_recurring_date).text = KneebuUtils.getDateTimeFirebase(java.lang.Long.valueOf(data.starttime),
                        "MMM dd, yyyy")
            } else {
                requireView().findViewById<AppCompatTextView>(R.id.txt_recurring_date).text = KneebuUtils.getDateFromTimestamp(java.lang.Long.valueOf(data.datetime),
                        "MMM dd, yyyy")
            }
        } else {
            requireView().findViewById<LinearLayout>(R.id.llr_recurring_service_start_date).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.llr_one_time_service_time).visibility = View.VISIBLE
        }

        // The company name row is shown only when the profile has a non-empty company name.
        if (data.company_name != "") {
            requireView().findViewById<AppCompatTextView>(R.id.txt_company_name).visibility = View.VISIBLE
            requireView().findViewById<AppCompatTextView>(R.id.txt_company_name).text = data.company_name
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.txt_company_name).visibility = View.GONE
        }

        // With no category name at all, the category label is hidden rather than shown empty.
        if (categoryName.isEmpty()) {
            requireView().findViewById<AppCompatTextView>(R.id.tv_cat_name).visibility = View.GONE
        }

        // The country code and number are joined with a space, and the plus string is prepended
        // only when it is missing, so the dial intent gets an international number.
        phoneWithCountryCode = data.country_code + " " + data.phone
        if (!phoneWithCountryCode.contains(getString(R.string.plus))) {
            phoneWithCountryCode = getString(R.string.plus) + phoneWithCountryCode
        }

        requireView().findViewById<SimpleDraweeView>(R.id.sdv_sp_profile).setImageURI(data.profile_image)
        val fullname = getString(R.string.fullname, data.first_name, data.last_name)
        requireView().findViewById<AppCompatTextView>(R.id.txt_user_name).text = fullname

        providerName = getString(R.string.fullname, data.first_name, data.last_name)
        providerFirstName = data.first_name
        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text = getString(R.string.fullname, data.first_name, data.last_name)
        requireView().findViewById<AppCompatRatingBar>(R.id.rating_bar_reviews).rating = data.average_rating.toFloat()

        // More than five reviews shows a rounded count through roundDown5. Exactly one uses the
        // singular string. Zero and two to five use the plural string.
        when {
            data.total_reviews > 5 -> requireView().findViewById<AppCompatTextView>(R.id.txt_rating_reviews).text = getString(R.string.plus_reviews, KneebuUtils.roundDown5(data.total_reviews.toDouble()).toString())
            data.total_reviews == 1 -> requireView().findViewById<AppCompatTextView>(R.id.txt_rating_reviews).text = getString(R.string.x_review, data.total_reviews.toString())
            else -> requireView().findViewById<AppCompatTextView>(R.id.txt_rating_reviews).text = getString(R.string.x_reviews, data.total_reviews.toString())
        }

        val user = KneebuApplication.getLoggedInUser(KneebuApplication.pref)
        val currencyValue = KneebuApplication.getLocalCurrencyValue(KneebuApplication.pref)

        // With no stored local currency value the hourly rate is shown as given; otherwise it is
        // converted with getTheLocalCurrencyValue and formatted by getInDecimalPoint.
        if (TextUtils.isEmpty(currencyValue)) {
            requireView().findViewById<AppCompatTextView>(R.id.tv_rate).text = getString(R.string.rate_per_Hour, user.currency_symbol, KneebuUtils.getInDecimalPoint(data.rate.toDouble()))
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.tv_rate).text = getString(R.string.rate_per_Hour, user.currency_symbol, KneebuUtils.getInDecimalPoint(KneebuUtils.getTheLocalCurrencyValue(data.rate.toDouble(), currencyValue)))
        }

       // starttime is preferred for the shown start date and time; an empty one falls back to
       // datetime, read through the other date helper.
       if (data.starttime.isNotEmpty()){
           requireView().findViewById<AppCompatTextView>(R.id.tv_start_date).text = KneebuUtils.getDateTimeFirebase(java.lang.Long.valueOf(data.starttime),"MMM dd, yyyy")
           requireView().findViewById<AppCompatTextView>(R.id.tv_start_time).text = KneebuUtils.getDateTimeFirebase(java.lang.Long.valueOf(data.starttime),"hh:mm a")
       } else {
           requireView().findViewById<AppCompatTextView>(R.id.tv_start_date).text = KneebuUtils.getDateFromTimestamp(java.lang.Long.valueOf(data.datetime),"MMM dd, yyyy")
           requireView().findViewById<AppCompatTextView>(R.id.tv_start_time).text = KneebuUtils.getDateFromTimestamp(java.lang.Long.valueOf(data.datetime), "hh:mm a")
       }


        // In Spanish the name from cat_name_sp is shown when it is non-empty; otherwise
        // categoryName is shown.
        if (KneebuApplication.selectedLang == "es") {
            if (categoryNameInSp != "" ) requireView().findViewById<AppCompatTextView>(R.id.tv_cat_name).text = categoryNameInSp
                else requireView().findViewById<AppCompatTextView>(R.id.tv_cat_name).text = categoryName
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.tv_cat_name).text = categoryName
        }

        // The requested-by text is set first and is replaced below in the end_not_accepted case.
        val reqTxt = data.first_name + " " + data.last_name + " " + getString(R.string.requested_by)
        requireView().findViewById<AppCompatTextView>(R.id.tv_requested).text = reqTxt
        requireView().findViewById<LinearLayout>(R.id.llr_show_cost).visibility = View.GONE


        // Statuses are compared with string resources and the literal "pause".
        // started_not_accepted, in_progress, pause and end_not_accepted each start the Firebase
        // timer read; end_accepted and any unmatched status attach no listener here and leave that
        // to a later onResume.
        when (data.status) {
            getString(R.string.started_not_accepted) -> {
                requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.GONE
                requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.GONE
                requireView().findViewById<AppCompatImageButton>(R.id.ib_map).visibility = View.GONE
                doValueEventForTimer()
            }
            getString(R.string.in_progress) -> {
                requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.GONE
                requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.GONE
                // In progress: the started panel stays hidden until the listener draws the timer,
                // and Movers requests get the map button.
                if (categoryName == getString(R.string.Movers)) {
                    requireView().findViewById<AppCompatImageButton>(R.id.ib_map).visibility = View.VISIBLE
                }
                doValueEventForTimer()
            }
            "pause" -> {
                // An empty profile duration leaves tv_duration unchanged; otherwise it is rounded
                // to whole seconds and formatted.
                if (data.duration.isNotEmpty()) {
                    requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text = KneebuUtils.getDuration(Math.round(data.duration.toDouble()), requireContext())

                }
                requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.GONE
                requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.GONE
                if (categoryName == getString(R.string.Movers)) {
                    requireView().findViewById<AppCompatImageButton>(R.id.ib_map).visibility = View.VISIBLE
                }
                doValueEventForTimer()
            }
            getString(R.string.end_not_accepted) -> {
                // The provider asked to end: the cost box is shown and tv_requested names the
                // provider as the one ending.
                requireView().findViewById<LinearLayout>(R.id.llr_show_cost).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.GONE
               if(categoryName == getString(R.string.Movers)) {
                   requireView().findViewById<AppCompatImageButton>(R.id.ib_map).visibility = View.VISIBLE
               }
                requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.GONE
                val endRequestString = data.first_name + " " + data.last_name + " " + getString(R.string.end_by)
                requireView().findViewById<AppCompatTextView>(R.id.tv_requested).text = endRequestString
                // Recurring requests use their own cost call. One-time requests use
                // callCostDetails.
                if (spProfileData.recurring_type == "recurring") {
                    callCostDetailsForRecurService()
                } else {
                    callCostDetails()
                }
                doValueEventForTimer()
            }
            getString(R.string.end_accepted) -> {
                // End accepted with payment pending: the duration and a zero paid amount are
                // shown, and the payment summary is requested. Recurring requests go through a
                // profile reload first.
                if (data.payment_status == getString(R.string.pending)) {
                    requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text =
                            KneebuUtils.getDuration(Math.round(data.duration.toDouble()), requireContext())
                    requireView().findViewById<AppCompatTextView>(R.id.tv_paid_amount).text =
                            getString(R.string.dollar_zero, user.currency_symbol)
                    if (spProfileData.recurring_type == "recurring") {
                        // reload the profile; its callback then fetches the recurring payment summary
                        callGetPaymentWS = true
                        doGetProviderProfile()
                    } else {
                        callGetPaymentSummary()
                    }
                } else if (data.review_submitted == "no") {
                    openAfterPayment()
                }
            }
        }


        // is_available is converted to Int; values other than 0, 1 and 2 leave the status icon's
        // background unchanged.
        when (data.is_available.toInt()) {
            0 -> {
                requireView().findViewById<AppCompatImageView>(R.id.iv_sp_status).setBackgroundResource(R.drawable.grey_circle)
            }
            1 -> {
                requireView().findViewById<AppCompatImageView>(R.id.iv_sp_status).setBackgroundResource(R.drawable.online_user)
            }
            2 -> {
                requireView().findViewById<AppCompatImageView>(R.id.iv_sp_status).setBackgroundResource(R.drawable.circle_red)
            }
        }

    }

    /**
     * popBackStack() is queued rather than run at once, so the pop of the current top entry and
     * the add below are applied in that order when the manager next runs its pending operations.
     * request_id goes as a string here, while the card screen gets an Int.
     */
    private fun openAfterPayment() {
        val bundle = Bundle()
        bundle.putInt("cat_id", categoryId)
        bundle.putInt("provider_id", providerId)
        bundle.putString("cat_name", categoryName)
        bundle.putString("request_id", requestId.toString())
        val fragment: Fragment = AfterPaymentFragment()
        fragment.arguments = bundle
        activity?.supportFragmentManager?.popBackStack()
        val transaction = activity?.supportFragmentManager?.beginTransaction()
        transaction?.add(R.id.frameContainer, fragment)?.addToBackStack(null)?.commit()

    }

    /**
     * Hides the started panel and shows the progress bar until the request listener decides which
     * panels to show.
     */
    private fun doValueEventForTimer() {
        requireView().findViewById<ProgressBar>(R.id.pb_service_in_progress).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.ll_service_started)
                .visibility = View.GONE
        // ServerValue.TIMESTAMP is only a placeholder that the server fills in, so the value is
        // written first and read back in the completion callback. Reading before the write
        // completes would not return the server's clock. The progress bar stays visible until
        // the request listener hides it.
        FirebaseHelper.getCurrentTimeStamp(requestId)
                .setValue(ServerValue.TIMESTAMP) { _, _ ->
                    FirebaseHelper.getCurrentTimeStamp(requestId)
                            .addListenerForSingleValueEvent(currentTimeStampValueEventListner)
                }

    }

    /**
     * The profile request is keyed by sp_user_id and cat_id, both taken from the arguments.
     */
    private fun providerProfile(): Observable<SPProfileModel> {
        val hashMap = HashMap<String, String>()
        hashMap["sp_user_id"] = providerId.toString()
        hashMap["cat_id"] = categoryId.toString()
        return APIServices().apiInterface.getSPProfile(hashMap)
    }

    /**
     * starttime must have been refreshed by a timestamp listener before this call; a stale or 0
     * value is sent as it is.
     */
    private fun acceptStartRequest(): Observable<CommonModel> {
        val hashMap = HashMap<String, String>()
        hashMap["status"] = getString(R.string.in_progress)
        hashMap["starttime"] = currentServerTimestamp.toString()
        hashMap["request_id"] = requestId.toString()
        return APIServices().apiInterface.updatetaskstatus(hashMap)
    }

    /**
     * Rejecting a start sends only the started_rejected status and the request id.
     */
    private fun rejectStartRequest(): Observable<CommonModel> {
        val hashMap = HashMap<String, String>()
        hashMap["status"] = getString(R.string.started_rejected)
        hashMap["request_id"] = requestId.toString()
        return APIServices().apiInterface.updatetaskstatus(hashMap)
    }

    /**
     * The end is accepted with the end_accepted status string, the same string setupUI matches for
     * the payment case.
     */
    private fun acceptEndRequest(): Observable<CommonModel> {
        val hashMap = HashMap<String, String>()
        hashMap["status"] = getString(R.string.end_accepted)
        // currentServerTimestamp was read fresh by AfterStartWorkClickListener just before the end
        // was accepted.
        hashMap["endtime"] = currentServerTimestamp.toString()
        hashMap["request_id"] = requestId.toString()
        return APIServices().apiInterface.updatetaskstatus(hashMap)
    }

    /**
     * Sets the payment layout as a side effect while it builds the request; callGetPaymentSummary
     * relies on this to switch panels before the dialog opens.
     */
    private fun getPaymentSummary(): Observable<PaymentDetailsModel> {
        requireView().findViewById<AppCompatButton>(R.id.bt_paynow).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.ll_payment_pending).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.ll_started_not_accepted).visibility = View.GONE
        requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.GONE
        return APIServices().apiInterface.getpaymentsummary(requestId.toString())
    }

    /**
     * Rejecting an end sends in_progress even when the service was paused before; the Firebase
     * write in doRejectEndRequest restores the pause on the request node.
     */
    private fun rejectEndRequest(): Observable<CommonModel> {
        val hashMap = HashMap<String, String>()
        hashMap["status"] = getString(R.string.in_progress)
        hashMap["request_id"] = requestId.toString()
        return APIServices().apiInterface.updatetaskstatus(hashMap)
    }


    /**
     * Undoes what onCreateView and onViewCreated set up: it removes the request listener, leaves
     * the bus and stops PayPalService.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        FirebaseHelper.getRequestIdListener(requestId).removeEventListener(requestIdValueEventListner)
        GlobalBus.getBus().unregister(this)
        requireContext().stopService(Intent(context, PayPalService::class.java))
        super.onDestroy()
    }
    /**
     * The listener is removed so no snapshot redraws the screen while it is in the background;
     * onResume attaches it again through doValueEventForTimer.
     */
    override fun onPause() {
        super.onPause()
        FirebaseHelper.getRequestIdListener(requestId).removeEventListener(requestIdValueEventListner)
    }

    override fun onResume() {
        super.onResume()
        // onResume re-reads the server time and re-attaches the request listener each time the
        // fragment returns to the front. requestId stays 0 until the first profile load, whose
        // setupUI starts the timer itself, so no REQUESTS/0 node is written or listened to.
        callCostDetailWS = 0
        if (requestId != 0) doValueEventForTimer()
    }

    /**
     * Bus subscriber; only the refresh_language message is handled, by setting the labels again.
     */
    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        if (activityFragmentMessage.message == getString(R.string.refresh_language)) {
            initViews()
        }
    }

    /**
     * Builds the payment dialog from the summary fields. Commas are removed from the service
     * charge, so "1,250.00" is passed as "1250.00", and the promocode value must parse as a Float
     * or this throws.
     */
    private fun showPaymentDialog(
            serviceCharge: String,
            otherCharge: String,
            promocode: String,
            promocodeType: String,
            promocodeValue: String,
            description: String
    ) {
        paymentDetailsDialog = if (spProfileData.description == null) {
            PaymentDetailsDialog(
                    requireActivity(),
                    requireContext(),
                    serviceCharge.replace(",",""),
                    otherCharge,
                    0f,
                    promocode,
                    promocodeType,
                    promocodeValue.toFloat(),
                    "",
                    "",
                    0f,
                    false,
                    spProfileData.recurring_type,
                    true,
                    description,
                    0.00
            )
        } else {
            PaymentDetailsDialog(
                    requireActivity(),
                    requireContext(),
                    serviceCharge.replace(",",""),
                    otherCharge,
                    0f,
                    promocode,
                    promocodeType,
                    promocodeValue.toFloat(),
                    "",
                    "",
                    0f,
                    false,
                    spProfileData.recurring_type,
                    true,
                    description,
                    0.00
            )
        }
        // The dialog is shown only when it is not already showing.
        if (!paymentDetailsDialog.isDialogShow)
            paymentDetailsDialog.showDialog()

        // Both callbacks receive the amounts as strings from the dialog and choose the payment
        // path from the recurring type.
        paymentDetailsDialog.setOnItemClick(object : PaymentDetailsDialog.OnItemClick {
            override fun buttonClick(finalAmount: String, tip: String, paymentDescription: String) {
                // Without a stored Stripe customer id, the card screen opens with the amounts;
                // with one, the payment is confirmed directly. The recurring confirmation sends
                // only the tip, and the one-time confirmation sends the amount and the tip.
                if (userData.stripe_cust_id.isEmpty()) {
                    if (spProfileData.recurring_type == "recurring") {
                        openAddCardAndPayFragment(finalAmount.toFloat(), tip.toFloat(), "recurring", paymentDescription)
                    } else {
                        openAddCardAndPayFragment(finalAmount.toFloat(), tip.toFloat(), "non_recurring", paymentDescription)
                    }
                } else {
                    if (spProfileData.recurring_type == "recurring") {
                        callConfirmPaymentForRecurring(tip.toFloat())
                    } else {
                        callConfirmPayment(finalAmount.toFloat(), tip.toFloat())
                    }
                }
            }

            // PayPal path: the amount is converted to the local currency only to test for zero,
            // and the charge itself is made in USD.
            override fun callPaypalPaymentClick(finalAmount: String, tip: String, paymentDescription: String) {
                KneebuUtils.getCurrencyValueAPI(requireContext(), requireActivity(), "USD", "USD")
                val currencyValue = KneebuApplication.getLocalCurrencyValue(KneebuApplication.pref)
                try {
                    // A comma is read as the decimal separator, so "12,50" becomes 12.50 before
                    // conversion; the tip is parsed the same way.
                    if (finalAmount.contains(",")) tvFinalAmount = KneebuUtils.getTheLocalCurrencyValue(finalAmount.replace(",", ".").toDouble(), currencyValue).toFloat()
                    else tvFinalAmount = KneebuUtils.getTheLocalCurrencyValue(finalAmount.toDouble(), currencyValue).toFloat()

                    if (tip.contains(",")) finalTip = tip.replace(",", ".").toFloat()
                    else finalTip = tip.toFloat()

                    //open the paypal activity if the amount is not zero
                    if (tvFinalAmount == 0F) {
                        // A zero amount sends only the tip to the payout API. The recurring type
                        // "non_recurring" selects the one-time call, and any other value selects
                        // the recurring call.
                        if (spProfileData.recurring_type == "non_recurring") {
                            callPaypalPaymentApiForNonRecurring(finalTip)
                        } else {
                            callPaypalPaymentApiRecurring(finalTip)
                        }
                    } else {
                        // Example without a comma: finalAmount "20.0" and a tip of 5 give "25.0",
                        // charged in USD as a sale.
                        val paymentAmount: String = (finalAmount.toDouble() + finalTip).toString()
                        val payment = if (finalAmount.contains(",")) PayPalPayment(BigDecimal(finalAmount.replace(",",".")), "USD", "Service Request", PayPalPayment.PAYMENT_INTENT_SALE)
                        else PayPalPayment(BigDecimal(paymentAmount), "USD", "Service Request", PayPalPayment.PAYMENT_INTENT_SALE)
                        val intent = Intent(context, PaymentActivity::class.java)
                        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, payPalConfig)
                        intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment)
                        // The result comes back through onActivityResult with PAYPAL_REQUEST_CODE,
                        // and paymentConfirmed then records the payout.
                        startActivityForResult(intent, PAYPAL_REQUEST_CODE)
                    }
                } catch (e: Exception) {
                    // Any parse failure of the amount or tip lands here and shows the generic
                    // error instead of opening PayPal.
                    e.printStackTrace()
                    Log.d("AfterStartWorkFragment", Unit.toString())
                    KneebuUtils.showSnackBar(getString(R.string.something_went_wrong), requireActivity())
                }
            }
        })
    }

    /**
     * Records a PayPal payout for a one-time request. On success the alert's OK button opens
     * AfterPaymentFragment.
     */
    private fun callPaypalPaymentApiForNonRecurring(tip: Float) {
        if (activity != null) {
            if (Connectivity.isConnected(requireActivity())) {
                KneebuUtils.showProgressDialog(requireActivity(), true)

                // !! means a null Observable from the builder below throws here. The builder
                // returns an Observable in each of its branches.
                payPalPayoutsForNonRecurring(tip)!!.subscribeOn(io()).observeOn(mainThread()).subscribe({
                    if (!isAdded) return@subscribe
                    if (it != null) {
                        if (it.status == 200) {
                            KneebuUtils.dismissProgressDialog()
                            alertSuccess(it.message, "non_recurring")
                        } else {
                            KneebuUtils.dismissProgressDialog()
                            KneebuUtils.showSnackBar(it.message, activity as Activity)
                        }
                    }
                }, {
                    KneebuUtils.dismissProgressDialog()
                    Log.e("API error", it.toString())
                    KneebuUtils.showSnackBar(getString(R.string.something_went_wrong), activity)
                })
            } else {
                KneebuUtils.showSnackBar(getString(R.string.err_network_response), activity as Activity)
            }
        }
    }

    /**
     * The id from the last PayPal confirmation is sent when one exists; otherwise an empty id is
     * sent, as happens on the zero-amount path when no PayPal activity has run.
     */
    private fun payPalPayoutsForNonRecurring(tip: Float): Observable<CommonModel>? {
        return if (paypalPaymentModel != null) {
            if (paypalPaymentModel!!.response!!.id != null) {
                APIServices().apiInterface.confirmPaypalPayouts(userData.promocode_id, tip, requestId,
                    paypalPaymentModel!!.response!!.id!!
                )
            } else {
                APIServices().apiInterface.confirmPaypalPayouts(userData.promocode_id, tip, requestId,
                    ""
                )
            }
        } else {
            APIServices().apiInterface.confirmPaypalPayouts(userData.promocode_id, tip, requestId,
                ""
            )
        }
    }

    /**
     * Records a PayPal payout for a recurring request. On success the profile is reloaded, status
     * 6 is written so the listener shows the awaiting-start layout, and the recurring end button
     * is shown before the alert.
     */
    private fun callPaypalPaymentApiRecurring(tip:Float) {
        if (activity == null)
            return
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(requireActivity(), true)
            payPalPayoutsForRecurring(tip)!!.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ commonModel ->
                    if (!isAdded)
                        return@subscribe
                    commonModel?.let {
                        if (it.status == 200) {
                            KneebuUtils.dismissProgressDialog()
                            doGetProviderProfile()

                            // update the request in firebase with status 6
                            val firebaseRequestModel = FirebaseRequestModel(ServerValue.TIMESTAMP,
                                serviceStartTime, ServerValue.TIMESTAMP, 0, totalTimeInMiliSeconds, 6)
                            FirebaseHelper.addRequestModel(requestId, firebaseRequestModel)

                            // view!! needs the view to exist; the isAdded check above is the only
                            // guard before this point.
                            val llrRecurringBtn: LinearLayout = view!!.findViewById<LinearLayout>(R.id.llr_recurring_service_btn)
                            llrRecurringBtn.visibility = View.VISIBLE
                            alertSuccess(commonModel.message, "recurring")
                        } else {
                            KneebuUtils.dismissProgressDialog()
                            KneebuUtils.showSnackBar(commonModel.message, activity)
                        }
                    }
                }, { throwable ->
                    KneebuUtils.dismissProgressDialog()
                    Log.e("API error", throwable.toString())
                    KneebuUtils.showSnackBar(getString(R.string.something_went_wrong), activity)
                })
        } else {
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), activity)
        }
    }

    /**
     * Same id rule as the one-time payout, plus spProfileData.history_id to identify the recurring
     * payment.
     */
    private fun payPalPayoutsForRecurring(tip: Float): Observable<CommonModel>? {
        return if (paypalPaymentModel != null) {
            if (paypalPaymentModel!!.response!!.id != null) {
                APIServices().apiInterface.confirmPaypalPayoutsForRecurring(userData.promocode_id, tip, requestId,
                    spProfileData.history_id, paypalPaymentModel!!.response!!.id!!)
            } else {
                APIServices().apiInterface.confirmPaypalPayoutsForRecurring(userData.promocode_id, tip,requestId,spProfileData.history_id,
                    "")
            }
        } else {
            APIServices().apiInterface.confirmPaypalPayoutsForRecurring(userData.promocode_id, tip,requestId,spProfileData.history_id,
                "")
        }
    }

    /**
     * The top back-stack entry is popped and the profile details screen is added with its own
     * entry, so Back does not return to this request.
     */
    private fun openProfileDetailsFragment() {
        val profileDetailsFragment: ProfileDetailsFragment?
        val bundle = Bundle()
        bundle.putInt("cat_id", categoryId)
        bundle.putInt("provider_id", providerId)
        bundle.putString("cat_name", categoryName)
        profileDetailsFragment = ProfileDetailsFragment()
        profileDetailsFragment.setArguments(bundle)

        // pop the top back stack entry
        activity?.getSupportFragmentManager()?.popBackStack()
        activity?.getSupportFragmentManager()?.beginTransaction()?.add(
                R.id.frameContainer, profileDetailsFragment)?.addToBackStack(null)?.commit()
    }

    /**
     * Passes the amounts, the recurring type and the payment description to the card screen,
     * together with this request's timer state and last server time.
     */
    private fun openAddCardAndPayFragment(
            totalAmount: Float, tip: Float,
            recurringType: String, paymentDescription: String
    ) {
        val addCardAndPayFragment: AddCardAndPayFragment
        val bundle = Bundle()
        bundle.putInt("cat_id", categoryId)
        bundle.putInt("request_id", requestId)
        bundle.putInt("provider_id", providerId)
        bundle.putString("cat_name", categoryName)
        bundle.putFloat("total_amount", totalAmount)
        bundle.putFloat("tip", tip)
        bundle.putLong("serviceStartTime", serviceStartTime)
        bundle.putLong("totalTimeInMls", totalTimeInMiliSeconds)
        bundle.putLong("currentServerTS", currentServerTimestamp)
        bundle.putString("recurring_type", recurringType)
        bundle.putString("send_payment_description", paymentDescription)
        addCardAndPayFragment = AddCardAndPayFragment()
        addCardAndPayFragment.setArguments(bundle)

        activity?.getSupportFragmentManager()?.beginTransaction()?.
        add(R.id.frameContainer, addCardAndPayFragment)?.
        addToBackStack(null)?.commit()
    }

    /**
     * One-time confirmation with the stored card. On success the alert's OK button opens
     * AfterPaymentFragment.
     */
    private fun callConfirmPayment(finalAmount: Float, tip: Float) {
        if (activity == null)
            return
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(requireActivity(), true)
            confirmPayment(finalAmount, tip)!!.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ commonModel ->
                    if (!isAdded)
                        return@subscribe
                    commonModel?.let {
                        if (it.status == 200) {
                            KneebuUtils.dismissProgressDialog()
                            alertSuccess(commonModel.message, "non_recurring")
                        } else {
                            KneebuUtils.dismissProgressDialog()
                            KneebuUtils.showSnackBar(commonModel.message, activity)
                        }
                    }
                }, { throwable ->
                    KneebuUtils.dismissProgressDialog()
                    Log.e("API error", throwable.toString())
                    KneebuUtils.showSnackBar(getString(R.string.something_went_wrong), activity)
                })
        } else {
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), activity)
        }
    }

    /**
     * The user is read again from preferences for the promocode id, instead of using userData.
     */
    private fun confirmPayment(totalAmount: Float, tip: Float): Observable<CommonModel>? {
        val user = KneebuApplication.getLoggedInUser(KneebuApplication.pref)
        return APIServices().apiInterface.confirmPayment(user.promocode_id, totalAmount, tip, requestId)
    }

    /**
     * Recurring confirmation with the stored card. Its success path matches the recurring PayPal
     * payout: profile reload, status 6 write, recurring button and alert.
     */
    private fun callConfirmPaymentForRecurring(tip: Float) {
        if (activity == null)
            return
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(requireActivity(), true)
            confirmRecurringPayment(tip)!!.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ commonModel ->
                    if (!isAdded)
                        return@subscribe
                    commonModel?.let {
                        if (it.status == 200) {
                            KneebuUtils.dismissProgressDialog()
                            doGetProviderProfile()

                            // update the request in firebase with status 6
                            val firebaseRequestModel = FirebaseRequestModel(ServerValue.TIMESTAMP,
                                serviceStartTime ,ServerValue.TIMESTAMP, 0, totalTimeInMiliSeconds, 6)
                            FirebaseHelper.addRequestModel(requestId, firebaseRequestModel)

                            val llrRecurringBtn: LinearLayout = view!!.findViewById<LinearLayout>(R.id.llr_recurring_service_btn)
                            llrRecurringBtn.visibility = View.VISIBLE
                            alertSuccess(commonModel.message, "recurring")
                        } else {
                            KneebuUtils.dismissProgressDialog()
                            KneebuUtils.showSnackBar(commonModel.message, activity)
                        }
                    }
                }, { throwable ->
                    KneebuUtils.dismissProgressDialog()
                    Log.e("API error", throwable.toString())
                    KneebuUtils.showSnackBar(getString(R.string.something_went_wrong), activity)
                })
        } else {
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), activity)
        }
    }

    /**
     * The promocode id and the tip are sent as strings here, with the profile's history_id.
     */
    private fun confirmRecurringPayment(tip: Float): Observable<CommonModel>? {
        val user = KneebuApplication.getLoggedInUser(KneebuApplication.pref)
        return APIServices().apiInterface.confirmPaymentForRecurring(
                user.promocode_id.toString(), tip.toString(), requestId,
                spProfileData.history_id)
    }

    /**
     * Ends a recurring service. On success the request node is written with status 7 and zeroed
     * times, and AfterPaymentFragment replaces this screen.
     */
    private fun callFinalEndRecurringService() {
        if (activity == null)
            return
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(requireActivity(), true)
            finalEndRecurringService()!!.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ commonModel ->
                    if (!isAdded)
                        return@subscribe
                    commonModel?.let {
                        if (it.status == 200) {
                            KneebuUtils.dismissProgressDialog()

                            // update the request in firebase with status 7
                            val firebaseRequestModel = FirebaseRequestModel(0, 0,
                                0, 0, 0, 7)
                            FirebaseHelper.addRequestModel(requestId, firebaseRequestModel)

                            openAfterPayment()
                        } else {
                            KneebuUtils.dismissProgressDialog()
                            KneebuUtils.showSnackBar(commonModel.message, activity)
                        }
                    }
                }, { throwable ->
                    KneebuUtils.dismissProgressDialog()
                    Log.e("API error", throwable.toString())
                    KneebuUtils.showSnackBar(getString(R.string.something_went_wrong), activity)
                })
        } else {
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), activity)
        }
    }

    private fun finalEndRecurringService(): Observable<CommonModel>? {
        return APIServices().apiInterface.finalEndRecurringService(requestId)
    }

    /**
     * The alert cannot be cancelled, so OK is the only way out. The refresh event is posted when
     * the alert is built, before OK is pressed. OK only closes the alert for recurring requests
     * and opens AfterPaymentFragment for any other type.
     */
    private fun alertSuccess(message: String, recurringType: String) {
        val alertDialog: AlertDialog = AlertDialog.Builder(requireActivity(), R.style.AlertDialogStyle).create()
        alertDialog.setTitle(getString(R.string.kneebu))
        alertDialog.setMessage(message)
        alertDialog.setCancelable(false)

        val event = Events.FragmentActivityMessage("refresh_upcoming_requests")
        GlobalBus.getBus().post(event)

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok)
        ) { dialog, which ->
            if (recurringType == "recurring")
                alertDialog.dismiss()
            else
                openAfterPayment()
        }
        alertDialog.show()
    }

    /**** Cost Details *****/
    private fun callCostDetails() {
        // Fills the labour and other cost values of the cost box while a one-time end request is
        // waiting for an answer.
        if (activity == null)
            return
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(requireActivity(), true)
            getCostDetails().
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(Consumer { response: PaymentDetailsModel? ->
                    if (!isAdded)
                        return@Consumer
                    if (response != null) {
                        if (response.status == 200) {
                            KneebuUtils.dismissProgressDialog()
                            val laborCost = response.data.labour_amount
                            val otherCost = response.data.other_amount
                            val aPref = KneebuApplication.getPref()
                            val local_currency_value: String = KneebuApplication.getLocalCurrencyValue(aPref)
                            // With no stored local currency value the amounts are shown as
                            // returned; otherwise each is converted and formatted with
                            // getInDecimalPoint.
                            if (TextUtils.isEmpty(local_currency_value)) {
                                requireView()
                                    .findViewById<AppCompatTextView>(R.id.txt_labour_cost_value)
                                    .setText(getString(R.string.dollar_zero_value,userData.currency_symbol,laborCost.toString()))
                                requireView()
                                    .findViewById<AppCompatTextView>(R.id.txt_other_cost_value)
                                    .setText(getString(R.string.dollar_zero_value,userData.currency_symbol,otherCost.toString()))
                            } else {
                                requireView().
                                    findViewById<AppCompatTextView>(R.id.txt_labour_cost_value).
                                    setText(getString(R.string.dollar_zero_value,userData.currency_symbol, KneebuUtils.getInDecimalPoint(KneebuUtils.getTheLocalCurrencyValue(laborCost,local_currency_value))))
                                requireView().
                                    findViewById<AppCompatTextView>(R.id.txt_other_cost_value).
                                    setText(getString(R.string.dollar_zero_value,userData.currency_symbol, KneebuUtils.getInDecimalPoint(KneebuUtils.getTheLocalCurrencyValue(otherCost,local_currency_value))))
                            }
                        } else {
                            KneebuUtils.dismissProgressDialog()
                            KneebuUtils.showSnackBar(response.message, activity as Activity)
                        }
                    }
                }, Consumer { t: Throwable? ->
                        if (!isAdded)
                            return@Consumer
                        KneebuUtils.dismissProgressDialog()
                        Log.e("API error", t.toString())
                        KneebuUtils.showSnackBar(getString(R.string.something_went_wrong), activity as Activity)
                    })
        } else {
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), activity as Activity)
        }

    }

    /**
     * Uses the same summary endpoint as getPaymentSummary, but without switching the panels, so
     * the cost box can be filled during status 3.
     */
    private fun getCostDetails(): Observable<PaymentDetailsModel> =
        APIServices().apiInterface.getpaymentsummary(requestId.toString())

    /**
     * Same display logic as callCostDetails, but the summary also depends on
     * spProfileData.history_id.
     */
    private fun callCostDetailsForRecurService() {
        // The activity is checked first because requireActivity() and the snackbar calls need one.
        if (activity == null)
            return
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(requireActivity(), true)
            getCostDetailsForRecurring().
            subscribeOn(Schedulers.io()).
            observeOn(AndroidSchedulers.mainThread()).
            subscribe(Consumer { response: PaymentDetailsModel? ->
                if (!isAdded)
                    return@Consumer
                if (response != null) {
                    if (response.status == 200) {
                        KneebuUtils.dismissProgressDialog()
                        val laborCost = response.data.labour_amount
                        val otherCost = response.data.other_amount
                        val aPref = KneebuApplication.getPref()
                        val local_currency_value: String = KneebuApplication.getLocalCurrencyValue(aPref)
                        if (TextUtils.isEmpty(local_currency_value)) {
                            requireView()
                                .findViewById<AppCompatTextView>(R.id.txt_labour_cost_value)
                                .setText(getString(R.string.dollar_zero_value,userData.currency_symbol,laborCost.toString()))
                            requireView()
                                .findViewById<AppCompatTextView>(R.id.txt_other_cost_value)
                                .setText(getString(R.string.dollar_zero_value,userData.currency_symbol,otherCost.toString()))
                        } else {
                            requireView().
                            findViewById<AppCompatTextView>(R.id.txt_labour_cost_value).
                            setText(getString(R.string.dollar_zero_value,userData.currency_symbol, KneebuUtils.getInDecimalPoint(KneebuUtils.getTheLocalCurrencyValue(laborCost,local_currency_value))))
                            requireView().
                            findViewById<AppCompatTextView>(R.id.txt_other_cost_value).
                            setText(getString(R.string.dollar_zero_value,userData.currency_symbol, KneebuUtils.getInDecimalPoint(KneebuUtils.getTheLocalCurrencyValue(otherCost,local_currency_value))))
                        }
                    } else {
                        KneebuUtils.dismissProgressDialog()
                        KneebuUtils.showSnackBar(response.message, activity as Activity)
                    }
                }
            }, Consumer { t: Throwable? ->
                if (!isAdded)
                    return@Consumer
                KneebuUtils.dismissProgressDialog()
                Log.e("API error", t.toString())
                KneebuUtils.showSnackBar(getString(R.string.something_went_wrong), activity as Activity)
            })
        } else {
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), activity as Activity)
        }
    }

    private fun getCostDetailsForRecurring(): Observable<PaymentDetailsModel> =
        APIServices().apiInterface.
            getpaymentsummaryForRecurring(requestId.toString(),spProfileData.history_id)

    /**
     * Only an OK result for PAYPAL_REQUEST_CODE continues to paymentConfirmed. Result code 2,
     * which the log line describes as an invalid payment or configuration, and a cancel only log.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PAYPAL_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Log.i("paymentExample", "Payment success.")
            KneebuUtils.showProgressDialog(requireActivity(),false)
            paymentConfirmed(data)
        } else if (resultCode == 2) {
            Log.i("paymentExample", "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.")
        } else if (resultCode == Activity.RESULT_CANCELED) {
            Log.i("paymentExample", "The user canceled.")//resultCode 0
        }
    }

    /**
     * Reads the PayPal confirmation extra, prints it as JSON with a 4-space indent and maps it
     * with Gson onto PaypalModel. Only an "approved" state calls the payout API, using the
     * finalTip saved before the activity opened; any other state only closes the progress dialog.
     */
    private fun paymentConfirmed(data: Intent?) {
        if (data != null
            && data.getParcelableExtra<PaymentConfirmation>("com.paypal.android.sdk.paymentConfirmation")!=null){
            val confirmation  =
                    data.getParcelableExtra<PaymentConfirmation>("com.paypal.android.sdk.paymentConfirmation")
            if (confirmation != null) {
                try {
                    // The progress dialog opened in onActivityResult is closed here and opened
                    // again only when the payment was approved.
                    KneebuUtils.dismissProgressDialog()
                    val paymentResponse: String =
                            confirmation.toJSONObject().toString(4)
                    val paymentModel = Gson().fromJson(paymentResponse, PaypalModel::class.java)
                    // Stored so the payout builders can send the PayPal response id with the
                    // payout.
                    paypalPaymentModel = paymentModel
                    Log.i("paymentExample", paymentResponse)
                    val data1 = paymentModel.response
                    if (data1?.state == "approved") {
                        KneebuUtils.showProgressDialog(requireActivity(),false)
                        if (spProfileData.recurring_type == "non_recurring"){
                            callPaypalPaymentApiForNonRecurring(finalTip)
                        }else{
                            callPaypalPaymentApiRecurring(finalTip)
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    Log.e("paymentExample", "an extremely unlikely failure occurred: " + e.message)
                }
            } else {
                KneebuUtils.dismissProgressDialog()
            }
        }else{
            KneebuUtils.dismissProgressDialog()
        }
    }
}
