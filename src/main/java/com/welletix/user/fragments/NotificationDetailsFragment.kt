/*
 * Shows one service request to the logged-in user and carries it from the provider's start
 * request, through a running timer and the end request, to payment. onViewCreated wires the
 * buttons and fetches the request details. setupUI fills the screen and, for running statuses,
 * calls doValueEventForTimer, which writes a server timestamp to Firebase and then attaches
 * requestIdValueEventListner to the request node. That listener maps the node's numeric status to
 * a layout, a chronometer setting or another fragment. It also keeps the start, resume and total
 * times that the accept, reject and payment calls write back. Payment uses a new card, a stored
 * card or PayPal, split by recurring_type.
 */
package com.welletix.user.fragments

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.os.SystemClock
import android.text.Spannable
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Chronometer
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.facebook.drawee.view.SimpleDraweeView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import com.welletix.user.KneebuApplication
import com.welletix.user.R
import com.welletix.user.activities.HomeActivity
import com.welletix.user.customDialogs.PaymentDetailsDialog
import com.welletix.user.firebasedb.FirebaseHelper
import com.welletix.user.firebasedb.firebasemodels.FirebaseRequestModel
import com.welletix.user.models.CommonModel
import com.welletix.user.models.PaymentDetailsModel
import com.welletix.user.models.PaypalModel
import com.welletix.user.models.SPProfileData
import com.welletix.user.models.SPProfileModel
import com.welletix.user.models.SignUpModelData
import com.welletix.user.retrofit.APIServices
import com.welletix.user.utils.AppConstants
import com.welletix.user.utils.BaseFragment
import com.welletix.user.utils.Connectivity
import com.welletix.user.utils.Events
import com.welletix.user.utils.GlobalBus
import com.welletix.user.utils.KneebuUtils
import com.paypal.android.sdk.payments.PayPalConfiguration
import com.paypal.android.sdk.payments.PayPalPayment
import com.paypal.android.sdk.payments.PayPalService
import com.paypal.android.sdk.payments.PaymentActivity
import com.paypal.android.sdk.payments.PaymentConfirmation

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.math.BigDecimal
import java.util.HashMap
import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.Subscribe
import org.json.JSONException

/**
 * Registers with GlobalBus in onCreateView and unregisters in onDestroyView, so message() receives
 * events only while the view exists; onDestroyView also detaches the Firebase request listener.
 * Most methods reach views through requireView(), which throws once the view is gone. That is why
 * several network and Firebase callbacks return early when isAdded is false.
 */
class NotificationDetailsFragment : BaseFragment() {

    /**
     * The logged-in user, read from preferences in onViewCreated. Its currency_symbol prefixes
     * every shown amount, and an empty stripe_cust_id sends payment to the add-card screen. Being
     * lateinit, it must not be read before onViewCreated runs.
     */
    private lateinit var userData: SignUpModelData
    /**
     * categoryId and providerId come from the fragment arguments; Bundle.getInt gives 0 for a
     * missing key. They are passed on to every fragment opened from here.
     */
    private var categoryId: Int = 0
    private var providerId: Int = 0
    /**
     * Full name built in setupUI. It is shown in the end-request text when the node reaches status
     * 3, and it is handed to the completed-details screen under the cat_name key.
     */
    private var providerName: String = ""
    private var providerFirstName: String = ""
    /**
     * Starts as the request_id argument, then setupUI overwrites it with data.request_id. API
     * calls and Firebase paths use whatever value it holds when they run, and onDestroyView
     * detaches the listener from the node for the current value.
     */
    internal var requestId: Int = 0
    /**
     * Stays -1 until requestIdValueEventListner reports a status. The accept and reject buttons
     * and the start-or-end timestamp listener branch on it: -1 means a start request is pending,
     * and 3 means an end request is pending.
     */
    internal var serviceStatus: Int = -1
    /**
     * The status before the provider asked to end (3), which a rejected end request restores.
     */
    private var statusBeforeEndRequest: Int = -1
    /**
     * Set in setupUI from the first matching spcategories entry, or from data.category_name when
     * none matches. Equality with the Movers string decides whether the map button is shown, and
     * the value is forwarded as cat_name.
     */
    private var categoryName: String = ""
    private var categoryNameInSp: String = ""
    /**
     * Empty until setupUI builds it from the country code and phone, so the phone icon dials an
     * empty number if tapped before the details arrive.
     */
    private var phoneWithCountryCode = ""
    /**
     * Time of the last pay-now tap, on the elapsedRealtime clock; see the pay-now listener for how
     * taps are throttled.
     */
    private var mLastClickTime: Long = 0
    /**
     * Firebase server time in milliseconds, stored by both timestamp listeners. acceptStartRequest
     * and acceptEndRequest send it as starttime and endtime, and openAddCardAndPayFragment passes
     * it on.
     */
    internal var currentServerTimestamp: Long = 0
    /**
     * serviceStartTime, serviceResumeTime and totalTimeInMiliSeconds are copied from the Firebase
     * node when its start_time is above 0. The end rejection, the end acceptance and the recurring
     * payment calls write them back, so rewriting the node keeps the timing the provider built up.
     */
    private var serviceStartTime: Long = 0
    /**
     * Computed for statuses 0 and 2 as the milliseconds shown on the chronometer, then subtracted
     * from elapsedRealtime to place its base.
     */
    private var elapsedServiceTime: Long = 0
    private var serviceResumeTime: Long = 0
    private var totalTimeInMiliSeconds: Long = 0
    /**
     * One-shot flag for status 5. The first status-5 event turns it false, and that event alone
     * starts the payment-summary fetch, so later writes to the node do not reopen the dialog.
     */
    private var showDialog = true
    private var companyId = 0
    private var companyName = ""
    ////////////////////////// Payment Integration////////
    private var tvFinalAmount = 0f
    /**
     * tvFinalAmount and finalTip are set in callPaypalPaymentClick. finalTip is read again in
     * paymentConfirmed after the PayPal screen returns, so it must be set before that screen
     * starts.
     */
    private var finalTip = 0f
    /**
     * Built in onViewCreated with the sandbox environment and client id. The same object goes to
     * PayPalService and to each PaymentActivity intent.
     */
    private lateinit var payPalConfig: PayPalConfiguration
    /**
     * Request code for startActivityForResult; onActivityResult routes a result with this code to
     * paymentConfirmed.
     */
    private val PAYPAL_REQUEST_CODE = 123 // Paypal request code
    /**
     * Set by each successful detail load. The pay-now button, the status listener and the payment
     * paths read recurring_type, history_id and description from it, and reading it before the
     * first load throws UninitializedPropertyAccessException.
     */
    private lateinit var spProfileData: SPProfileData
    /**
     * Replaced by a new dialog on every showPaymentDialog call; the click callbacks are attached
     * to the newest one.
     */
    private lateinit var paymentDetailsDialog: PaymentDetailsDialog

    /**
     * Bus registration happens here, before the view exists, and is undone in onDestroyView, so
     * the two must stay paired.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        GlobalBus.getBus().register(this)
        return inflater.inflate(R.layout.fragment_service_in_progress, container, false)
    }

    /**
     * Order matters: the PayPal config is built before anything can pay, userData is loaded before
     * setupUI formats the rate, and the arguments are read before the detail fetch that uses
     * requestId. The fetch runs last, after every listener is in place.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        /* PayPal Setup Object */
        payPalConfig = PayPalConfiguration()
                .environment(PayPalConfiguration.ENVIRONMENT_SANDBOX)
                .clientId(AppConstants.PAYPAL_CLIENT_ID)
        KneebuUtils.getCurrencyValueAPI(requireContext(), requireActivity(), "USD", "")
        val intent = Intent(context, PayPalService::class.java)
        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, payPalConfig)
        // Starts PayPalService with the same configuration that callPaypalPaymentClick later puts
        // on the PaymentActivity intent; this runs again each time the view is created.
        requireContext().startService(intent)

        userData = KneebuApplication.getLoggedInUser(KneebuApplication.pref)

        // arguments!! throws NullPointerException when the fragment has no arguments bundle; any
        // absent key reads as 0.
        categoryId = arguments!!.getInt("cat_id")
        providerId = arguments!!.getInt("provider_id")
        requestId = arguments!!.getInt("request_id")

        initViews()
        val drawable = ContextCompat.getDrawable(
            requireContext(),
            R.drawable.rating_profile_filled
        )
        // Sets the rating bar's height to the filled star drawable's intrinsic height; the !!
        // throws if getDrawable returns null.
        requireView().findViewById<AppCompatRatingBar>(R.id.rating_bar_reviews).layoutParams.height =
            drawable?.intrinsicHeight!!

        requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).setOnClickListener {
        }

        requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).setOnClickListener {

            // Opens work history for this request by adding it above this fragment and recording
            // it on the back stack, so Back returns here with this fragment still in place.
            val fragment = WorkHistoryFragment()
            val bundle = Bundle()
            bundle.putInt("request_id", requestId)
            fragment.arguments = bundle
            activity?.supportFragmentManager?.beginTransaction()
                ?.addToBackStack(null)
                ?.add(R.id.frameContainer, fragment)
                ?.commit()
        }

        // Pay now is shown by setupUI for an accepted end with pending payment, by status 5, and
        // by getPaySummaryForRecurring.
        requireView().findViewById<AppCompatButton>(R.id.bt_paynow).setOnClickListener {

            // mis-clicking prevention, using threshold of 1000 ms
            if (SystemClock.elapsedRealtime() - mLastClickTime >= 1000) {
                // Needs spProfileData from an earlier detail load. For recurring work, the details
                // are reloaded and the recurring summary is requested in the same tap, because the
                // summary uses the loaded history_id.
                if (spProfileData.recurring_type == "recurring") {
                    doGetProviderProfileForNotification()
                    callGetPaySummForRecurService()
                } else {
                    callGetPaymentSummary()
                }
            }
            // Stored on every tap, including ignored ones, so steady tapping keeps the button
            // blocked until one second passes with no tap.
            mLastClickTime = SystemClock.elapsedRealtime()

        }

        // Ends a recurring service on the server and then marks the Firebase node with status 7.
        requireView().findViewById<AppCompatButton>(R.id.btn_end_recurring_service).setOnClickListener {
            callFinalEndRecurringService()
        }
        // Map button Code
        requireView().findViewById<AppCompatImageButton>(R.id.ib_map).setOnClickListener {
            // Map screen for the provider; setupUI and the accept paths show this button only for
            // the Movers category.
            val fragment = TrackMoverMapFragment()
            val bundle = Bundle()
            bundle.putInt("cat_id", categoryId)
            bundle.putInt("provider_id", providerId)
            bundle.putString("provider_name", providerFirstName)
            fragment.arguments = bundle
            activity?.supportFragmentManager?.beginTransaction()
                ?.addToBackStack(null)
                ?.add(R.id.frameContainer, fragment)
                ?.commit()
        }
        // The base is set by requestIdValueEventListner from server times. The "00:%s" format
        // covers the chronometer's own text, while the tick listener below writes hours, minutes
        // and seconds into three separate views.
        val cmTimer = requireView().findViewById<Chronometer>(R.id.cm_timer)
        cmTimer.format = "00:%s"
        cmTimer.onChronometerTickListener =
            Chronometer.OnChronometerTickListener { chronometer ->
                val time = SystemClock.elapsedRealtime() - chronometer.base
                val h = String.format("%02d", TimeUnit.MILLISECONDS.toHours(time))
                val m =
                    String.format(
                        "%02d",
                        TimeUnit.MILLISECONDS.toMinutes(time) - TimeUnit.HOURS.toMinutes(
                            TimeUnit.MILLISECONDS.toHours(time)
                        )
                    )
                // Seconds left after whole minutes, padded to two digits; minutes above are
                // likewise what remains after whole hours, so each field stays in 00–59.
                val s =
                    String.format(
                        "%02d",
                        TimeUnit.MILLISECONDS.toSeconds(time) - TimeUnit.MINUTES.toSeconds(
                            TimeUnit.MILLISECONDS.toMinutes(time)
                        )
                    )
                requireView().findViewById<AppCompatTextView>(R.id.tv_elapsed_hours).text = h
                requireView().findViewById<AppCompatTextView>(R.id.tv_elapsed_minutes).text = m
                requireView().findViewById<AppCompatTextView>(R.id.tv_elapsed_seconds).text = s
            }

        // Phone call
        requireView().findViewById<AppCompatImageView>(R.id.iv_phone).setOnClickListener {
            // ACTION_DIAL opens the dialer with the number filled in; the user still places the
            // call, so no call permission is used here.
            val intent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneWithCountryCode, null))
            startActivity(intent)
        }

        //Reviews
        requireView().findViewById<LinearLayout>(R.id.ll_show_reviews).setOnClickListener {
            // Reviews screen for this provider; the company id goes in the bundle as a String,
            // unlike the other ids.
            val fragment = ReviewFragment()
            val bundle = Bundle()
            bundle.putInt("cat_id", categoryId)
            bundle.putInt("provider_id", providerId)
            bundle.putString("provider_name", providerFirstName)
            bundle.putString("company_id", companyId.toString())
            bundle.putString("company_name", companyName)
            fragment.arguments = bundle
            activity?.supportFragmentManager?.beginTransaction()
                ?.addToBackStack(null)
                ?.add(R.id.frameContainer, fragment)
                ?.commit()

        }

        // Chat Fragment
        requireView().findViewById<AppCompatImageView>(R.id.iv_chat).setOnClickListener {
            // Opens the chat with this provider; the chat screen receives only the provider id.
            val fragment = ChatFragment()
            val bundle = Bundle()
            bundle.putInt("provider_id", providerId)
            fragment.arguments = bundle
            activity?.supportFragmentManager?.beginTransaction()
                ?.addToBackStack(null)
                ?.add(R.id.frameContainer, fragment)
                ?.commit()

        }

        ///////////////////////// Reject and Accept////////////////////
        requireView().findViewById<AppCompatTextView>(R.id.tv_accept).setOnClickListener {
            // Any status other than -1 or 3 makes this button do nothing. A fresh server time is
            // stamped first; NotificationDetailsFragmentTimestampListener then accepts.
            if (serviceStatus == -1 || serviceStatus == 3) NotificationDetailsFragmentTimestampClickListener(this).onClick(it)
        }

        // Status -1 rejects the start request and 3 rejects the end request; any other status
        // makes this tap do nothing. Unlike accept, rejecting sends no time, so no server
        // timestamp is fetched first.
        requireView().findViewById<AppCompatTextView>(R.id.tv_reject).setOnClickListener {
            if (serviceStatus == -1) {
                this.doRejectStartRequest()
            } else if (serviceStatus == 3) {
                this.doRejectEndRequest()
            }
        }
        // First detail fetch; setupUI runs from its success path and may attach the Firebase
        // status listener.
        doGetProviderProfileForNotification()
    }

    /**
     * The API callers below share one shape. Offline, they show the network snackbar and send
     * nothing. Online, they show a progress dialog, run on the io scheduler and handle results on
     * the main thread. Status 200 means success, any other status shows the server message, and an
     * error is logged and shows a generic message. A null body falls through both branches. Here,
     * success marks the node with status 7 and opens the after-payment screen.
     */
    private fun callFinalEndRecurringService() {
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(requireActivity(), true)

            this.finalEndRecurringService().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer { commonModel ->
                    if (commonModel != null) {
                        if (commonModel.status == 200) {
                            KneebuUtils.dismissProgressDialog()
                            // All times 0 with status 7 as the last argument; this overwrites the
                            // node's timing values.
                            val model = FirebaseRequestModel(
                                0, 0, 0,
                                0, 0,
                                7
                            )
                            FirebaseHelper.addRequestModel(requestId, model)
                            // Pops this screen's back-stack entry and opens the after-payment
                            // screen.
                            openAfterPayment()
                        } else {
                            KneebuUtils.dismissProgressDialog()
                            KneebuUtils.showSnackBar(commonModel.message, activity)

                        }
                    }
                }, Consumer { throwable ->
                    KneebuUtils.dismissProgressDialog()
                    Log.e("API error", throwable.toString())
                    KneebuUtils.showSnackBar(
                        getString(R.string.something_went_wrong),
                        activity
                    )
                })
        } else {
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), activity)
        }

    }

    /**
     * Builds the end-recurring request; the only input is the current requestId.
     */
    private fun finalEndRecurringService(): Observable<CommonModel> {
        return APIServices().apiInterface.finalEndRecurringService(requestId)
    }

    /**
     * Runs after currentTimeStampValueEventListnerForStartOrEndService has stored a fresh server
     * time, which acceptStartRequest sends as starttime. On success, the node is rewritten with
     * server timestamps and status 0, and requestIdValueEventListner then sees a positive
     * start_time and starts the chronometer.
     */
    internal fun doAcceptStartRequest() {
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(requireActivity(), true)

            this.acceptStartRequest().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer { commonModel ->
                    if (commonModel != null) {
                        if (commonModel.status == 200) {
                            KneebuUtils.dismissProgressDialog()
                            // ServerValue.TIMESTAMP is filled in by Firebase on write, so the
                            // start time read back later is the server's clock, not the phone's.
                            val model = FirebaseRequestModel(
                                ServerValue.TIMESTAMP,
                                ServerValue.TIMESTAMP,
                                0, 0, 0,
                                0
                            )
                            FirebaseHelper.addRequestModel(requestId, model)
                            // The map button is shown at once for movers, without waiting for the
                            // status listener.
                            if (categoryName == getString(R.string.Movers)) {
                                requireView().findViewById<AppCompatImageButton>(R.id.ib_map).visibility =
                                    View.VISIBLE
                            }
                        } else {
                            KneebuUtils.dismissProgressDialog()
                            KneebuUtils.showSnackBar(commonModel.message, activity)

                        }
                    }
                }, Consumer { throwable ->
                    KneebuUtils.dismissProgressDialog()
                    Log.e("API error", throwable.toString())
                    KneebuUtils.showSnackBar(
                        getString(R.string.something_went_wrong),
                        activity
                    )
                })
        } else {
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), activity)
        }
    }

    /**
     * Sends the rejection and, on success, calls FirebaseHelper.markAsAcceptedRequestNode for this
     * request, posts a list refresh and leaves the screen.
     */
    private fun doRejectStartRequest() {
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(requireActivity(), true)

            this.rejectStartRequest().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer { commonModel ->
                    if (commonModel != null) {
                        if (commonModel.status == 200) {
                            KneebuUtils.dismissProgressDialog()
                            FirebaseHelper.markAsAcceptedRequestNode(requestId)

                            // Other screens subscribed to GlobalBus reload their upcoming-request
                            // lists when they receive this message.
                            GlobalBus.getBus()
                                .post(Events.FragmentActivityMessage("refresh_upcoming_requests"))

                            // Leaves this screen through the activity's Back handling, since
                            // nothing remains to act on.
                            requireActivity().onBackPressed()

                        } else {
                            KneebuUtils.dismissProgressDialog()
                            KneebuUtils.showSnackBar(commonModel.message, activity)
                        }
                    }
                }, Consumer { throwable ->
                    KneebuUtils.dismissProgressDialog()
                    Log.e("API error", throwable.toString())
                    KneebuUtils.showSnackBar(
                        getString(R.string.something_went_wrong),
                        activity
                    )
                })
        } else {
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), activity)
        }
    }

    /**
     * Sends currentServerTimestamp as endtime. On success, the node is written with status 4,
     * keeping serviceStartTime and totalTimeInMiliSeconds, and the status listener then replaces
     * this screen with AfterStartWorkFragment.
     */
    internal fun doAcceptEndRequest() {
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(requireActivity(), true)

            this.acceptEndRequest().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer { commonModel ->
                    if (commonModel != null) {
                        if (commonModel.status == 200) {
                            KneebuUtils.dismissProgressDialog()
                            val model = FirebaseRequestModel(
                                0,
                                serviceStartTime,
                                0, 0, totalTimeInMiliSeconds,
                                4
                            )

                            FirebaseHelper.addRequestModel(requestId, model)
                        } else {
                            KneebuUtils.dismissProgressDialog()
                            KneebuUtils.showSnackBar(commonModel.message, activity)
                        }
                    }
                }, Consumer { throwable ->
                    KneebuUtils.dismissProgressDialog()
                    Log.e("API error", throwable.toString())
                    KneebuUtils.showSnackBar(
                        getString(R.string.something_went_wrong),
                        activity
                    )
                })
        } else {
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), activity)
        }
    }

    /**
     * Sets every label from string resources. message() calls this again on a language change, so
     * the labels pick up the new locale without rebuilding the view.
     */
    private fun initViews() {
        requireView().findViewById<AppCompatTextView>(R.id.txt_service_req_detail).text =
            getString(R.string.Service_Request_Details)
        val workHistoryLabel = getString(R.string.work_history)
        // LinkMovementMethod lets the text view pass taps to spans; the work-history tap itself is
        // handled by the click listener set in onViewCreated.
        requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).movementMethod =
            LinkMovementMethod.getInstance()
        requireView().findViewById<AppCompatTextView>(R.id.txt_work_history)
            .setText(workHistoryLabel, TextView.BufferType.SPANNABLE)
        val workHistoryText = requireView().findViewById<AppCompatTextView>(R.id.txt_work_history)
            .text as Spannable

        // indexOf(workHistoryLabel) on itself is 0, so the underline covers the whole label. For
        // example, a 12-character label is spanned from 0 to 12.
        workHistoryText.setSpan(
            UnderlineSpan(), workHistoryLabel.indexOf(workHistoryLabel),
            workHistoryLabel.indexOf(workHistoryLabel) + workHistoryLabel.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        requireView().findViewById<AppCompatTextView>(R.id.txt_start_date).text =
            getString(R.string.start_date)
        requireView().findViewById<AppCompatTextView>(R.id.txt_start_time).text =
            getString(R.string.start_time)

        requireView().findViewById<AppCompatTextView>(R.id.txt_recurring_service_start_date).text =
            getString(R.string.recurring_service_start_date)

        requireView().findViewById<AppCompatTextView>(R.id.txt_duration).text =
            getString(R.string.duration)
        requireView().findViewById<AppCompatTextView>(R.id.txt_paid_amount).text =
            getString(R.string.paid_amount)

        requireView().findViewById<AppCompatTextView>(R.id.txt_work_duration).text =
            getString(R.string.work_duration)
        requireView().findViewById<AppCompatTextView>(R.id.tv_accept).text =
            getString(R.string.accept)
        requireView().findViewById<AppCompatTextView>(R.id.tv_reject).text =
            getString(R.string.reject)
        requireView().findViewById<AppCompatButton>(R.id.bt_paynow).text =
            getString(R.string.pay_now)
        requireView().findViewById<AppCompatButton>(R.id.btn_end_recurring_service).text =
            getString(R.string.end_recurring_service)
        requireView().findViewById<AppCompatTextView>(R.id.label_awaiting_sp_to_start).text =
            getString(R.string.awaiting_sp_to_start)

    }

    /**
     * Sends in_progress as the new status. On success, the node is rewritten with a fresh server
     * timestamp, the same start, resume and total times, and a status rebuilt from
     * statusBeforeEndRequest, so the provider's timer continues from where the end request froze
     * it.
     */
    private fun doRejectEndRequest() {
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(requireActivity(), true)

            this.rejectEndRequest().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer { commonModel ->
                    if (commonModel != null) {
                        if (commonModel.status == 200) {
                            KneebuUtils.dismissProgressDialog()
                            // A resume time above 0 is written back so the status-2 formula (now −
                            // resume + total) still holds. For example, resume 9,400,000, total
                            // 1,200,000 and a previous status 2 give status 2 with those same
                            // values.
                            if (serviceResumeTime > 0) {
                                // A service paused (1) before the end request is kept paused. Any
                                // other becomes 2 (running after a resume) when a resume time
                                // exists, or 0 (running from the start) when it does not.
                                if (statusBeforeEndRequest == 1) {
                                    val model = FirebaseRequestModel(
                                        ServerValue.TIMESTAMP,
                                        serviceStartTime,
                                        serviceResumeTime,
                                        0,
                                        totalTimeInMiliSeconds,
                                        1
                                    )
                                    FirebaseHelper.addRequestModel(requestId, model)
                                } else {
                                    val model = FirebaseRequestModel(
                                        ServerValue.TIMESTAMP,
                                        serviceStartTime,
                                        serviceResumeTime,
                                        0, totalTimeInMiliSeconds,
                                        2
                                    )
                                    FirebaseHelper.addRequestModel(requestId, model)
                                }
                            } else {
                                if (statusBeforeEndRequest == 1) {
                                    val model =
                                        FirebaseRequestModel(
                                            ServerValue.TIMESTAMP,
                                            serviceStartTime,
                                            0, 0,
                                            totalTimeInMiliSeconds,
                                            1
                                        )
                                    FirebaseHelper.addRequestModel(requestId, model)
                                } else {
                                    val model = FirebaseRequestModel(
                                        ServerValue.TIMESTAMP,
                                        serviceStartTime,
                                        0, 0,
                                        totalTimeInMiliSeconds,
                                        0
                                    )
                                    FirebaseHelper.addRequestModel(requestId, model)
                                }
                            }
                            // Hides the started layout and label until the listener handles the
                            // rewritten node and shows them again for the restored status.
                            requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility =
                                View.GONE
                            requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility =
                                View.GONE
                        } else {
                            KneebuUtils.dismissProgressDialog()
                            KneebuUtils.showSnackBar(commonModel.message, activity)
                        }
                    }
                }, Consumer { throwable ->
                    KneebuUtils.dismissProgressDialog()
                    Log.e("API error", throwable.toString())
                    KneebuUtils.showSnackBar(
                        getString(R.string.something_went_wrong),
                        activity
                    )
                })
        } else {
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), activity)
        }

    }

    /**
     * Called on open, from pay now for recurring work, and from status 5 for recurring work. Each
     * successful call replaces spProfileData and reruns setupUI, which can reach the payment
     * branch again.
     */
    private fun doGetProviderProfileForNotification() {
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(requireActivity(), true)

            this.providerProfileForNotification().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer { spProfileModel ->
                    // The details can arrive after the user left the screen, whose views are gone.
                    if (!isAdded) return@Consumer
                    if (spProfileModel != null) {
                        if (spProfileModel.status == 200) {
                            KneebuUtils.dismissProgressDialog()
                            spProfileData = spProfileModel.data

                            // Work history applies only to recurring requests; the status listener
                            // repeats this check whenever it redraws.
                            if (spProfileData.recurring_type == "recurring") {
                                requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility =
                                    View.VISIBLE
                            } else {
                                requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility =
                                    View.GONE
                            }

                            setupUI(spProfileModel.data)
                        } else {
                            KneebuUtils.dismissProgressDialog()
                            KneebuUtils.showSnackBar(spProfileModel.message, activity)

                        }
                    }
                }, Consumer { throwable ->
                    KneebuUtils.dismissProgressDialog()
                    Log.e("API error", throwable.toString())
                    // The error is logged first; the snackbar needs getString, which requires the
                    // fragment to be attached.
                    if (!isAdded) return@Consumer
                    KneebuUtils.showSnackBar(
                        getString(R.string.something_went_wrong),
                        activity
                    )
                })
        } else {
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), activity)
        }
    }

    /**
     * Fills the screen from one detail response and picks the next step by its status text. It
     * replaces requestId, company and category fields, and it may attach the Firebase listener or
     * open the payment or follow-up screens.
     */
    private fun setupUI(data: SPProfileData) {
        // From here on, requestId is the server's value, used by the Firebase paths and by every
        // later call.
        requestId = data.request_id
        companyId = data.company_id
        companyName = data.company_name

        // The first entry whose category_id equals the argument's cat_id wins, and the loop stops
        // there.
        for (i in 0 until data.spcategories.size) {
            if (data.spcategories[i].category_id == categoryId) {
                categoryName = data.spcategories[i].category_name
                categoryNameInSp = data.spcategories[i].category_name_sp
                break
            }
        }
        if (data.recurring_type == "recurring") {
            requireView().findViewById<LinearLayout>(R.id.llr_recurring_service_start_date).visibility =
                View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.llr_one_time_service_time).visibility =
                View.GONE

            // A non-empty starttime is formatted with getDateTimeFirebase, and otherwise datetime
            // is formatted with getDateFromTimestamp. Both are parsed with toLong, which throws
            // NumberFormatException on text that is not an integer.
            if (data.starttime.length > 0) {
                requireView().findViewById<AppCompatTextView>(R.id.txt_recurring_date).text =
                    KneebuUtils.getDateTimeFirebase(
                        data.starttime.toLong(),
                        "MMM dd, yyyy"
                    )
            } else {
                requireView().findViewById<AppCompatTextView>(R.id.txt_recurring_date).text =
                    KneebuUtils.getDateFromTimestamp(
                        data.datetime.toLong(),
                        "MMM dd, yyyy"
                    )
            }
        } else {
            requireView().findViewById<LinearLayout>(R.id.llr_recurring_service_start_date).visibility =
                View.GONE
            requireView().findViewById<LinearLayout>(R.id.llr_one_time_service_time).visibility =
                View.VISIBLE
        }
        // The company line is shown only when company_name is not empty.
        if (data.company_name != "") {
            requireView().findViewById<AppCompatTextView>(R.id.txt_company_name).visibility =
                View.VISIBLE
            requireView().findViewById<AppCompatTextView>(R.id.txt_company_name).text =
                data.company_name
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.txt_company_name).visibility =
                View.GONE
        }

        // Used when no spcategories entry matched; tv_cat_name is set again below from
        // categoryName, so both paths end with the same text.
        if (categoryName.isEmpty()) {
            categoryName = data.category_name
            categoryNameInSp = data.category_name_sp
            requireView().findViewById<AppCompatTextView>(R.id.tv_cat_name).text =
                data.category_name

        }

        // Country code and phone are joined with a space; the plus string is added in front when
        // the result does not already contain it.
        phoneWithCountryCode = data.country_code + " " + data.phone

        if (!phoneWithCountryCode.contains(getString(R.string.plus))) {
            phoneWithCountryCode = getString(R.string.plus) + phoneWithCountryCode
        }

        requireView().findViewById<SimpleDraweeView>(R.id.sdv_sp_profile)
            .setImageURI(data.profile_image)
        requireView().findViewById<AppCompatTextView>(R.id.txt_user_name).text =
            getString(R.string.fullname, data.first_name, data.last_name)
        providerName = getString(R.string.fullname, data.first_name, data.last_name)
        providerFirstName = data.first_name

        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text =
            getString(R.string.fullname, data.first_name, data.last_name)

        requireView().findViewById<AppCompatRatingBar>(R.id.rating_bar_reviews).rating =
            data.average_rating.toFloat()

        // More than 5 reviews shows a rounded "N+" count from roundDown5. Exactly 1 uses the
        // singular string, and 0 or 2 to 5 use the plural string.
        if (data.total_reviews > 5) {
            requireView().findViewById<AppCompatTextView>(R.id.txt_rating_reviews).text =
                getString(
                    R.string.plus_reviews,
                    KneebuUtils.roundDown5(data.total_reviews).toString()
                )
        } else if (data.total_reviews == 1) {
            requireView().findViewById<AppCompatTextView>(R.id.txt_rating_reviews).text =
                getString(R.string.x_review, data.total_reviews.toString())
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.txt_rating_reviews).text =
                getString(R.string.x_reviews, data.total_reviews.toString())
        }

        // With no stored local currency value, the rate is shown as received; otherwise it is
        // converted with getTheLocalCurrencyValue. Both cases use userData.currency_symbol and
        // getInDecimalPoint.
        val localCurrencyValue = KneebuApplication.getLocalCurrencyValue(KneebuApplication.pref)
        if (TextUtils.isEmpty(localCurrencyValue)) {
            requireView().findViewById<AppCompatTextView>(R.id.tv_rate).text = getString(
                R.string.rate_per_Hour,
                userData.currency_symbol,
                KneebuUtils.getInDecimalPoint(data.rate)
            )

        } else {
            requireView().findViewById<AppCompatTextView>(R.id.tv_rate).text = getString(
                R.string.rate_per_Hour, userData.currency_symbol,
                KneebuUtils.getInDecimalPoint(
                    KneebuUtils.getTheLocalCurrencyValue(
                        data.rate,
                        localCurrencyValue
                    )
                )
            )

        }

        // Same starttime/datetime choice as the recurring date above, here giving the date and the
        // 12-hour time.
        if (data.starttime.length > 0) {
            requireView().findViewById<AppCompatTextView>(R.id.tv_start_date).text =
                KneebuUtils.getDateTimeFirebase(data.starttime.toLong(), "MMM dd, yyyy")

            requireView().findViewById<AppCompatTextView>(R.id.tv_start_time).text =
                KneebuUtils.getDateTimeFirebase(data.starttime.toLong(), "hh:mm a")
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.tv_start_date).text =
                KneebuUtils.getDateFromTimestamp(data.datetime.toLong(), "MMM dd, yyyy")

            requireView().findViewById<AppCompatTextView>(R.id.tv_start_time).text =
                KneebuUtils.getDateFromTimestamp(data.datetime.toLong(), "hh:mm a")
        }


        requireView().findViewById<AppCompatTextView>(R.id.tv_cat_name).text = categoryName

        Log.d("categoryName", categoryName)
        Log.d("tv_cat_name", requireView().findViewById<AppCompatTextView>(R.id.tv_cat_name).text.toString())

        val requestedBy =
            data.first_name + " " + data.last_name + " " + getString(R.string.requested_by)
        requireView().findViewById<AppCompatTextView>(R.id.tv_requested).text = requestedBy


        // The status text from the API; it is matched against string resources plus the literal
        // "pause".
        val status = data.status


        // A status that matches no branch leaves the layout as inflated and attaches no Firebase
        // listener, so neither the timer nor the accept buttons are driven.
        when (status) {
            // Start not yet accepted: the started views and map are hidden, and the Firebase
            // listener decides the rest from the node.
            getString(R.string.started_not_accepted) -> {

                requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility =
                    View.GONE
                requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility =
                    View.GONE
                requireView().findViewById<AppCompatImageButton>(R.id.ib_map).visibility =
                    View.GONE

                doValueEventForTimer()

            }
            // Running: map shown for movers, and the listener sets the chronometer from server
            // times.
            getString(R.string.in_progress) -> {
                requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility =
                    View.GONE
                requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility =
                    View.GONE
                if (categoryName == getString(R.string.Movers)) {
                    requireView().findViewById<AppCompatImageButton>(R.id.ib_map).visibility =
                        View.VISIBLE
                }
                doValueEventForTimer()

            }
            "pause" -> {
                requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility =
                    View.GONE
                requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility =
                    View.GONE
                if (categoryName == getString(R.string.Movers)) {
                    requireView().findViewById<AppCompatImageButton>(R.id.ib_map).visibility =
                        View.VISIBLE
                }
                doValueEventForTimer()
            }
            // End request pending: shows the accept/reject row with the "end by" text, which the
            // listener's status 3 branch also writes using providerName.
            getString(R.string.end_not_accepted) -> {
                requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility =
                    View.GONE
                requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(R.id.ll_started_not_accepted).visibility =
                    View.VISIBLE
                val endRequestString =
                    data.first_name + " " + data.last_name + " " + getString(R.string.end_by)
                requireView().findViewById<AppCompatTextView>(R.id.tv_requested).text =
                    endRequestString
                if (categoryName == getString(R.string.Movers)) {
                    requireView().findViewById<AppCompatImageButton>(R.id.ib_map).visibility =
                        View.VISIBLE
                }
                doValueEventForTimer()

            }
            // Provider end accepted. No timer listener is attached here, so everything shown comes
            // from these details.
            getString(R.string.end_accepted) -> {

                // Payment pending. The duration from the details is rounded to whole units before
                // formatting; for example, "90.6" gives 91. The amount paid shows as the zero
                // string with the user's currency symbol.
                if (data.payment_status == getString(R.string.pending)) {
                    requireView().findViewById<AppCompatButton>(R.id.bt_paynow).visibility =
                        View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.ll_payment_pending).visibility =
                        View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility =
                        View.GONE
                    requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text =
                        KneebuUtils.getDuration(
                            Math.round(data.duration.toDouble()),
                            requireContext()
                        )
                    requireView().findViewById<AppCompatTextView>(R.id.tv_paid_amount).text =
                        getString(R.string.dollar_zero, userData.currency_symbol)


                    // Reached only inside setupUI, after spProfileData has been set, so reading it
                    // here is in order.
                    // spProfileData was just loaded (with its history_id); loading it again here
                    // would come back to this branch without end.
                    if (spProfileData.recurring_type == "recurring") {
                        // The recurring summary needs history_id, which is in spProfileData from
                        // this same response.
                        callGetPaySummForRecurService()
                    } else {
                        callGetPaymentSummary()
                    }

                } else {
                    // Paid already: a review_submitted value of "no" opens the after-payment
                    // screen, and any other value opens the completed details.
                    if (data.review_submitted == "no") {
                        openAfterPayment()
                    } else {
                        openCompletedServiceDetails()

                    }
                }

            }
        }


    }


    /**
     * Pops this fragment's back-stack entry and adds the completed-details screen in its place, so
     * Back does not return here.
     */
    private fun openCompletedServiceDetails() {

        val bundle = Bundle()
        bundle.putInt("cat_id", categoryId)
        bundle.putInt("provider_id", providerId)
        // The cat_name key carries providerName on this path, while the other screens get
        // categoryName under the same key.
        bundle.putString("cat_name", providerName)
        bundle.putInt("request_id", requestId)
        bundle.putString("recurring_type", spProfileData.recurring_type)
        val fragment = CompletedServiceDetailFragment()
        fragment.arguments = bundle
        activity?.supportFragmentManager?.popBackStack()
        activity?.supportFragmentManager?.beginTransaction()
            ?.addToBackStack(null)
            ?.add(R.id.frameContainer, fragment)
            ?.commit()
    }

    /**
     * Pops this fragment's entry, then adds the after-payment screen on its own back-stack entry.
     * The request id goes as a String, unlike in openCompletedServiceDetails.
     */
    private fun openAfterPayment() {
        val bundle = Bundle()
        bundle.putInt("cat_id", categoryId)
        bundle.putInt("provider_id", providerId)
        bundle.putString("cat_name", categoryName)
        bundle.putString("request_id", requestId.toString())
        val afterPayment = AfterPaymentFragment()
        afterPayment.arguments = bundle
        activity?.supportFragmentManager?.popBackStack()
        activity?.supportFragmentManager?.beginTransaction()
            ?.add(R.id.frameContainer, afterPayment)
            ?.addToBackStack(null)
            ?.commit()
    }

    /**
     * Shows the progress bar, writes ServerValue.TIMESTAMP to this request's timestamp node, and
     * reads that node once after the write. currentTimeStampValueEventListner then stores the
     * server time and attaches the live status listener, so the server time is known before the
     * first status is drawn.
     */
    private fun doValueEventForTimer() {
        requireView().findViewById<ProgressBar>(R.id.pb_service_in_progress).visibility =
            View.VISIBLE

        // The completion listener reads the node whether or not the write reported a
        // DatabaseError.
        FirebaseHelper.getCurrentTimeStamp(requestId).setValue(
            ServerValue.TIMESTAMP,
            DatabaseReference.CompletionListener { databaseError, databaseReference ->
                FirebaseHelper.getCurrentTimeStamp(requestId).addListenerForSingleValueEvent(
                    currentTimeStampValueEventListner
                )
            })
    }

    /**
     * Uses requestId at call time: the argument value on first open, and the server's value after
     * setupUI.
     */
    private fun providerProfileForNotification(): Observable<SPProfileModel> {
        val params = HashMap<String, String>()
        params["request_id"] = requestId.toString()
        return APIServices().apiInterface.getrequestdetailforuser(params)
    }


    /**
     * Sends the stored server time as starttime; if called before a timestamp was read, the value
     * sent is 0.
     */
    private fun acceptStartRequest(): Observable<CommonModel> {
        val params = HashMap<String, String>()
        params["status"] = getString(R.string.in_progress)
        params["starttime"] = currentServerTimestamp.toString()
        params["request_id"] = requestId.toString()
        return APIServices().apiInterface.updatetaskstatus(params)
    }

    /**
     * Marks the request with the started_rejected status; no time is sent.
     */
    private fun rejectStartRequest(): Observable<CommonModel> {
        val params = HashMap<String, String>()
        params["status"] = getString(R.string.started_rejected)
        params["request_id"] = requestId.toString()
        return APIServices().apiInterface.updatetaskstatus(params)
    }

    /**
     * Sends the stored server time as endtime with the end_accepted status.
     */
    private fun acceptEndRequest(): Observable<CommonModel> {
        val params = HashMap<String, String>()
        params["status"] = getString(R.string.end_accepted)
        params["endtime"] = currentServerTimestamp.toString()
        params["request_id"] = requestId.toString()
        return APIServices().apiInterface.updatetaskstatus(params)
    }

    /**
     * Rejecting the end request sends in_progress, putting the request back to running on the
     * server.
     */
    private fun rejectEndRequest(): Observable<CommonModel> {
        val params = HashMap<String, String>()
        params["status"] = getString(R.string.in_progress)
        params["request_id"] = requestId.toString()
        return APIServices().apiInterface.updatetaskstatus(params)
    }

    /**
     * Returns when detached. The cast to HomeActivity throws ClassCastException under any other
     * host activity; the rest matches openAfterPayment, with the steps in a different order.
     */
    private fun openPaymentFragment() {
        if (!isAdded) return
        val bundle = Bundle()
        bundle.putInt("cat_id", categoryId)
        bundle.putInt("provider_id", providerId)
        bundle.putString("cat_name", categoryName)
        bundle.putString("request_id", requestId.toString())

        val afterPayment = AfterPaymentFragment()
        afterPayment.arguments = bundle
        (activity as HomeActivity).supportFragmentManager.popBackStack()
        activity?.supportFragmentManager?.beginTransaction()
            ?.addToBackStack(null)
            ?.add(R.id.frameContainer, afterPayment)
            ?.commit()

    }

    // Reads the server timestamp, then accepts the pending start or end request
    internal val currentTimeStampValueEventListnerForStartOrEndService: ValueEventListener =
        object : ValueEventListener {
            // Needs a value in the timestamp node. With serviceStatus -1 it accepts the start
            // request, and with any other value it accepts the end request.
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (dataSnapshot.exists() && dataSnapshot.value != null) {
                    // Firebase returns whole numbers as Long; a value of any other type makes this
                    // cast throw.
                    currentServerTimestamp = dataSnapshot.value as Long
                    if (serviceStatus == -1) {
                        doAcceptStartRequest()
                    } else {
                        doAcceptEndRequest()
                    }
                }
            }

            // A cancelled read does nothing, so no accept call is made.
            override fun onCancelled(databaseError: DatabaseError) {

            }
        }

    /**
     * Second step of doValueEventForTimer: stores the server time just written, then attaches the
     * live status listener for this request.
     */
    private val currentTimeStampValueEventListner = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            if (dataSnapshot.exists()) {
                if (dataSnapshot.value != null) {
                    currentServerTimestamp = dataSnapshot.value as Long
                    // Removing first keeps one registration even though setupUI can run several
                    // times (pay now, status 5 reloads). Otherwise each run would add another
                    // listener and redraw the screen once per registration.
                    FirebaseHelper.getRequestIdListener(requestId)
                        .removeEventListener(requestIdValueEventListner)
                    FirebaseHelper.getRequestIdListener(requestId)
                        .addValueEventListener(requestIdValueEventListner)
                }
            }
        }

        override fun onCancelled(databaseError: DatabaseError) {

        }
    }

    /**
     * Live listener on the request node; it runs on attach and after every change. It records
     * status and timing into the fields and redraws the screen, or moves to another fragment for
     * status 4.
     */
    private val requestIdValueEventListner = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            if (!dataSnapshot.exists()) {
                return
            } else {
                // The node may change after the user leaves this screen, and requireView() would
                // then throw.
                if (!isAdded) return

                if (dataSnapshot.value != null) {
                    // getValue returns null when the snapshot cannot be mapped; the event is then
                    // dropped and the progress bar stays as it was.
                    val model = dataSnapshot.getValue(FirebaseRequestModel::class.java) ?: return
                    serviceStatus = model.status
                    // Status 3 is the end request itself, so it is skipped. The status before it
                    // survives for doRejectEndRequest to restore; for example, 2 then 3 leaves
                    // statusBeforeEndRequest at 2.
                    if (model.status != 3) statusBeforeEndRequest = model.status

                    if (dataSnapshot.hasChild("start_time") && model.start_time.toString().toDouble() > 0) {
                        serviceStartTime = (model.start_time.toString()).toLong()
                        totalTimeInMiliSeconds = (model.total_time.toString()).toLong()
                        serviceResumeTime = (model.resume_time.toString()).toLong()
                        requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility =
                            View.VISIBLE
                        requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility =
                            View.VISIBLE
                        requireView().findViewById<LinearLayout>(R.id.ll_started_not_accepted).visibility =
                            View.GONE
                        // Recurring requests show the work-history link; the status branches below
                        // repeat this check after changing other views.
                        if (spProfileData.recurring_type == "recurring") {
                            requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility =
                                View.VISIBLE
                        } else {
                            requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility =
                                View.GONE
                        }

                        // Start time as a Date, used by status 0 to count time since the start.
                        val serverStartTimeStamp =
                            KneebuUtils.getDateTimeFromTimestamp(model.start_time.toString().toLong())
                        val totalTime = model.total_time

                        // Start not yet accepted: undoes the started views shown above and shows
                        // the accept/reject row.
                        if (model.status == -1) {

                            requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility =
                                View.GONE
                            requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility =
                                View.GONE
                            requireView().findViewById<LinearLayout>(R.id.ll_started_not_accepted).visibility =
                                View.VISIBLE
                        } else if (model.status == 1) {

                            //stop timer here...
                            requireView().findViewById<Chronometer>(R.id.cm_timer).base =
                                SystemClock.elapsedRealtime() - totalTime
                            // Status 1 (paused): the base is set so that elapsed time equals
                            // totalTime, and the chronometer is stopped there; for example, a
                            // total of 1,200,000 ms puts the base 20 minutes before now.
                            requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).text =
                                getString(R.string.service_is_paused)
                            requireView().findViewById<Chronometer>(R.id.cm_timer).stop()
                            requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility =
                                View.VISIBLE

                            if (spProfileData.recurring_type == "recurring") {
                                requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility =
                                    View.VISIBLE
                            } else {
                                requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility =
                                    View.GONE
                            }

                        } else if (model.status == 2) {
                            // Status 2: running again after a resume. The server's current time
                            // comes from the node, not the phone clock.
                            requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).text =
                                getString(R.string.service_in_progress)

                            val resumeTimeStamp =
                                KneebuUtils.getDateTimeFromTimestamp(model.resume_time.toString().toLong())

                            val currentTimestamp =
                                KneebuUtils.getDateTimeFromTimestamp(model.current_timestamp.toString().toLong())

                            // Time since resume plus the total before it. For example, current
                            // 10,000,000 − resume 9,400,000 = 600,000, plus total 1,200,000 gives
                            // 1,800,000 ms, so the chronometer continues from 00:30:00.
                            val timeSinceResume = currentTimestamp.time - resumeTimeStamp.time
                            elapsedServiceTime = timeSinceResume + totalTime

                            // Placing the base that far before elapsedRealtime makes the
                            // chronometer start at the server-derived elapsed time and then count
                            // on locally.
                            requireView().findViewById<Chronometer>(R.id.cm_timer).base =
                                SystemClock.elapsedRealtime() - elapsedServiceTime
                            requireView().findViewById<Chronometer>(R.id.cm_timer).start()
                            requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility =
                                View.VISIBLE

                            if (spProfileData.recurring_type == "recurring") {
                                requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility =
                                    View.VISIBLE
                            } else {
                                requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility =
                                    View.GONE
                            }
                        } else if (model.status == 3) {
                            // Status 3: end request pending. The chronometer freezes at totalTime,
                            // and the accept/reject row replaces the running label.
                            requireView().findViewById<Chronometer>(R.id.cm_timer).base =
                                SystemClock.elapsedRealtime() - totalTime

                            requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).text =
                                getString(R.string.service_is_paused)

                            requireView().findViewById<Chronometer>(R.id.cm_timer).stop()
                            requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility =
                                View.VISIBLE


                            requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility =
                                View.GONE
                            requireView().findViewById<LinearLayout>(R.id.ll_started_not_accepted).visibility =
                                View.VISIBLE

                            // Built from providerName, which setupUI fills; a status-3 event
                            // before the details load would give just the "end by" text.
                            val endRequestString =
                                (providerName + " " + getString(R.string.end_by))
                            requireView().findViewById<AppCompatTextView>(R.id.tv_requested).text =
                                endRequestString
                            if (spProfileData.recurring_type == "recurring") {
                                requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility =
                                    View.VISIBLE
                            } else {
                                requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility =
                                    View.GONE
                            }
                        } else if (model.status == 4) {
                            // Status 4: the end was accepted. The chronometer is frozen at
                            // totalTime, the in-progress views are hidden, and this screen is
                            // replaced.
                            requireView().findViewById<Chronometer>(R.id.cm_timer).base =
                                SystemClock.elapsedRealtime() - totalTime
                            requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).text =
                                getString(R.string.service_is_paused)

                            requireView().findViewById<Chronometer>(R.id.cm_timer).stop()
                            requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility =
                                View.VISIBLE

                            requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility =
                                View.GONE
                            requireView().findViewById<LinearLayout>(R.id.ll_started_not_accepted).visibility =
                                View.GONE

                            requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility =
                                View.GONE

                            // Passes category, provider and request identifiers to
                            // AfterStartWorkFragment, which is added after this fragment's
                            // back-stack entry is popped.
                            val bundle = Bundle()
                            bundle.putInt("cat_id", categoryId)
                            bundle.putInt("provider_id", providerId)
                            bundle.putString("cat_name", categoryName)
                            bundle.putString("cat_name_sp", categoryNameInSp)
                            bundle.putString("request_id", requestId.toString())
                            val afterStartWork = AfterStartWorkFragment()
                            afterStartWork.arguments = bundle
                            activity?.supportFragmentManager?.popBackStack()
                            activity?.supportFragmentManager?.beginTransaction()
                                ?.add(R.id.frameContainer, afterStartWork)
                                ?.addToBackStack(null)
                                ?.commit()
                        } else if (model.status == 0) {
                            // Status 0: running since the start, with no resume.
                            requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).text =
                                getString(R.string.service_in_progress)

                            val currentTimestamp =
                                KneebuUtils.getDateTimeFromTimestamp(model.current_timestamp.toString().toLong())

                            // Server now minus start. For example, 10,000,000 − 8,200,000 =
                            // 1,800,000 ms, so the chronometer shows 00:30:00 and keeps counting.
                            elapsedServiceTime = currentTimestamp.time - serverStartTimeStamp.time

                            requireView().findViewById<Chronometer>(R.id.cm_timer).base =
                                SystemClock.elapsedRealtime() - elapsedServiceTime
                            requireView().findViewById<Chronometer>(R.id.cm_timer).start()
                            requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility =
                                View.VISIBLE
                            requireView().findViewById<AppCompatTextView>(R.id.txt_work_duration).visibility =
                                View.VISIBLE
                            requireView().findViewById<LinearLayout>(R.id.llr_timer).visibility =
                                View.VISIBLE
                            // The recurring button row stays hidden while work is running; status
                            // 6 and a successful recurring payment show it.
                            requireView().findViewById<LinearLayout>(R.id.llr_recurring_service_btn).visibility =
                                View.GONE

                            if (spProfileData.recurring_type == "recurring") {
                                requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility =
                                    View.VISIBLE
                            } else {
                                requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility =
                                    View.GONE
                            }
                        } else if (model.status == 5) {
                            // Status 5: awaiting payment. The chronometer is frozen at totalTime,
                            // and pay now and the pending panel are shown.
                            requireView().findViewById<Chronometer>(R.id.cm_timer).base =
                                SystemClock.elapsedRealtime() - totalTime
                            requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).text =
                                getString(R.string.service_is_paused)

                            requireView().findViewById<Chronometer>(R.id.cm_timer).stop()
                            requireView().findViewById<AppCompatButton>(R.id.bt_paynow).visibility =
                                View.VISIBLE


                            requireView().findViewById<LinearLayout>(R.id.ll_payment_pending).visibility =
                                View.VISIBLE
                            requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility =
                                View.GONE
                            requireView().findViewById<LinearLayout>(R.id.ll_started_not_accepted).visibility =
                                View.GONE

                            requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility =
                                View.GONE

                            requireView().findViewById<LinearLayout>(R.id.llr_recurring_service_btn).visibility =
                                View.GONE


                            // Kept when setupUI already filled the duration. Otherwise total
                            // milliseconds become rounded seconds; for example, 90,500 ms → 90.5 →
                            // 91.
                            if (requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text.toString().isEmpty()) {
                                requireView().findViewById<AppCompatTextView>(R.id.tv_duration).setText(
                                    KneebuUtils.getDuration(
                                        Math.round(totalTimeInMiliSeconds / 1000.toDouble()),
                                        requireContext()
                                    )
                                );
                            }
                            requireView().findViewById<AppCompatTextView>(R.id.tv_paid_amount).text =
                                getString(
                                    R.string.dollar_zero,
                                    userData.currency_symbol
                                );
                            requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility =
                                View.GONE

                            // The first status-5 event starts the payment flow. Recurring work
                            // reloads the details, whose end_accepted branch fetches the recurring
                            // summary with a fresh history_id, while one-time work fetches its
                            // summary directly.
                            if (showDialog) {
                                showDialog = false
                                if (spProfileData.recurring_type == "recurring") {
                                    doGetProviderProfileForNotification()
                                } else {
                                    callGetPaymentSummary()
                                }
                            }

                        } else if (model.status == 6) {
                            // Status 6: the payment panels and timer are hidden, and the
                            // recurring-service button row is shown, with the work-duration label
                            // hidden for both request types.
                            requireView().findViewById<AppCompatButton>(R.id.bt_paynow).visibility =
                                View.GONE

                            requireView().findViewById<LinearLayout>(R.id.ll_payment_pending).visibility =
                                View.GONE
                            requireView().findViewById<LinearLayout>(R.id.ll_started_not_accepted).visibility =
                                View.GONE

                            requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility =
                                View.GONE

                            requireView().findViewById<LinearLayout>(R.id.llr_recurring_service_btn).visibility =
                                View.VISIBLE
                            requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility =
                                View.VISIBLE
                            if (spProfileData.recurring_type == "recurring") {
                                requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility =
                                    View.VISIBLE

                                requireView().findViewById<AppCompatTextView>(R.id.txt_work_duration).visibility =
                                    View.GONE
                            } else {
                                requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility =
                                    View.GONE

                                requireView().findViewById<AppCompatTextView>(R.id.txt_work_duration).visibility =
                                    View.GONE
                            }
                            requireView().findViewById<LinearLayout>(R.id.llr_timer).visibility =
                                View.GONE
                        }
                    } else {
                        // Without a positive start_time, only the accept/reject row is made
                        // visible; other views keep their current state.
                        requireView().findViewById<LinearLayout>(R.id.ll_started_not_accepted).visibility =
                            View.VISIBLE

                    }

                    // Either branch above ends with the progress bar hidden.
                    requireView().findViewById<ProgressBar>(R.id.pb_service_in_progress).visibility =
                        View.GONE
                } else {
                    requireView().findViewById<ProgressBar>(R.id.pb_service_in_progress).visibility =
                        View.GONE
                }
            }

        }

        // A cancelled listen does nothing, so the progress bar from doValueEventForTimer stays
        // visible.
        override fun onCancelled(databaseError: DatabaseError) {

        }
    }

    /**
     * The listener is removed from the node for the current requestId, which setupUI may have
     * changed since it was attached. The bus registration from onCreateView is undone here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        FirebaseHelper.getRequestIdListener(requestId)
            .removeEventListener(requestIdValueEventListner)
        GlobalBus.getBus().unregister(this)
    }

    /**
     * Handles GlobalBus messages while the view exists; the refresh_language message reapplies the
     * label strings.
     */
    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        if (activityFragmentMessage.message == getString(R.string.refresh_language)) {
            initViews()
        }

    }

    /**
     * Writes nothing to outState and does not call the superclass implementation.
     */
    override fun onSaveInstanceState(outState: Bundle) {

    }

    //////////////////////////////////////// APIs//////////////////////////////////////////
    // create api to fetch total payable amount
    private fun callGetPaymentSummary() {
        // Fetches the one-time service payment summary and opens the payment dialog with its
        // labour amount, other amount and promo code fields.
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(requireActivity(), true)
            this.getPaymentSummary().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ paymentDetailsModel ->
                    if (paymentDetailsModel != null) {
                        if (paymentDetailsModel.status == 200) {
                            KneebuUtils.dismissProgressDialog()
                            // The amounts are converted to Strings here; showPaymentDialog strips
                            // commas from the labour amount only.
                            showPaymentDialog(
                                paymentDetailsModel.data.labour_amount.toString(),
                                paymentDetailsModel.data.other_amount.toString(),
                                paymentDetailsModel.data.promocode,
                                paymentDetailsModel.data.promocode_type,
                                paymentDetailsModel.data.promocode_value
                            )
                        } else {
                            KneebuUtils.dismissProgressDialog()
                            KneebuUtils.showSnackBar(paymentDetailsModel.message, activity)

                        }
                    }
                }, { throwable ->
                    KneebuUtils.dismissProgressDialog()
                    Log.e("API error", throwable.toString())
                    KneebuUtils.showSnackBar(
                        getString(R.string.something_went_wrong),
                        activity
                    )
                })
        } else {
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), activity)
        }
    }

    /**
     * One-time summary keyed by the request id as a String.
     */
    private fun getPaymentSummary(): Observable<PaymentDetailsModel> {
        return APIServices().apiInterface.getpaymentsummary(requestId.toString())
    }

    // Get payment for recurring service
    private fun callGetPaySummForRecurService() {
        // Same flow as callGetPaymentSummary, but keyed by the history id as well. Both callbacks
        // return when detached, so a late reply does not touch the view.
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(requireActivity(), true)
            this.getPaySummaryForRecurring().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ paymentDetailsModel ->
                    if (!isAdded) return@subscribe
                    if (paymentDetailsModel != null) {
                        if (paymentDetailsModel.status == 200) {
                            KneebuUtils.dismissProgressDialog()
                            showPaymentDialog(
                                paymentDetailsModel.data.labour_amount.toString(),
                                paymentDetailsModel.data.other_amount.toString(),
                                paymentDetailsModel.data.promocode,
                                paymentDetailsModel.data.promocode_type,
                                paymentDetailsModel.data.promocode_value
                            )
                        } else {
                            KneebuUtils.dismissProgressDialog()
                            KneebuUtils.showSnackBar(paymentDetailsModel.message, activity)

                        }
                    }
                }, { throwable ->
                    if (!isAdded) return@subscribe
                    KneebuUtils.dismissProgressDialog()
                    Log.e("API error", throwable.toString())
                    KneebuUtils.showSnackBar(
                        getString(R.string.something_went_wrong),
                        activity
                    )
                })
        } else {
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), activity)
        }
    }

    /**
     * Runs on the calling (main) thread before the request is sent: it shows pay now and the
     * pending panel and hides the running views, so the screen looks like payment is due even if
     * the call fails.
     */
    private fun getPaySummaryForRecurring(): Observable<PaymentDetailsModel> {
        requireView().findViewById<AppCompatButton>(R.id.bt_paynow).visibility =
            View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.ll_payment_pending).visibility =
            View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility =
            View.GONE
        requireView().findViewById<LinearLayout>(R.id.ll_started_not_accepted).visibility =
            View.GONE

        requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility =
            View.GONE
        // history_id comes from the latest detail load, which is why recurring paths reload the
        // details first.
        return APIServices().apiInterface.getpaymentsummaryForRecurring(
            requestId.toString(),
            this.spProfileData.history_id
        )
    }

    /*paypal api Call for Non Recurring Service*/
    private fun callPaypalPaymentApiForNonRecurring(tip: Float, paypalModel: PaypalModel?) {
        // Returns with no call when detached; the success path also checks isAdded because the
        // reply can arrive after the user leaves.
        if (activity == null) {
            return
        }
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(requireActivity(), true)

            payPalPaymentPayouts(tip, paypalModel).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe({ commonModel ->
                    if (!isAdded) return@subscribe
                    if (commonModel != null) {
                        if (commonModel.status == 200) {
                            KneebuUtils.dismissProgressDialog()
                            // Shows the server message in a success dialog; for non_recurring, its
                            // OK button opens the after-payment screen.
                            alertSuccess(commonModel.message, "non_recurring")
                        } else {
                            KneebuUtils.dismissProgressDialog()
                            KneebuUtils.showSnackBar(commonModel.message, activity)
                        }
                    }
                }, { throwable ->
                    KneebuUtils.dismissProgressDialog()
                    Log.e("API error", throwable.toString())
                    KneebuUtils.showSnackBar(
                        getString(R.string.something_went_wrong),
                        activity
                    )
                })
        } else {
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), activity)
        }
    }

    /*Paypal Api for Non Recurring Service*/
    private fun payPalPaymentPayouts(
        tip: Float,
        paypalModel: PaypalModel?
    ): Observable<CommonModel> {
        // A null model, or one whose response id is null, sends null as the PayPal id; this is the
        // zero-amount path from callPaypalPaymentClick. The !! on response throws if a model
        // arrives without one.
        return if (paypalModel != null) {
            if (paypalModel.response!!.id != null) {
                APIServices().apiInterface.confirmPaypalPayouts(
                    userData.promocode_id, tip,
                    requestId, paypalModel.response!!.id
                )
            } else {
                APIServices().apiInterface.confirmPaypalPayouts(
                    userData.promocode_id, tip,
                    requestId, null
                )
            }
        } else {
            APIServices().apiInterface.confirmPaypalPayouts(
                userData.promocode_id, tip,
                requestId, null
            )
        }
    }

    // show dialog with total amount payable and tip
    private fun showPaymentDialog(
        serviceCharge: String,
        otherCharge: String,
        promocode: String,
        promocodeType: String,
        promocodeValue: String
    ) {

        // A null description is replaced with an empty string. The other values are fixed: no tip,
        // empty extra fields and a 0.00 final argument.
        if (spProfileData.description == null) {
            // Commas in the service charge are removed, so "1,250.00" becomes "1250.00".
            // promocodeValue.toFloat throws NumberFormatException on text that is not a number.
            paymentDetailsDialog = PaymentDetailsDialog(
                requireActivity(), requireContext(),
                serviceCharge.replace(",", ""), otherCharge, 0f, promocode, promocodeType,
                promocodeValue.toFloat(), "", "", 0f, false,
                spProfileData.recurring_type, true, "", 0.00
            );
        } else {
            paymentDetailsDialog = PaymentDetailsDialog(
                requireActivity(), requireContext(),
                serviceCharge.replace(",", ""), otherCharge, 0f, promocode, promocodeType,
                promocodeValue.toFloat(), "", "", 0f, false,
                spProfileData.recurring_type, true,
                spProfileData.description, 0.00
            );
        }

        // The dialog is shown before its click callback is attached; the buttons are expected to
        // be tapped only after this method returns.
        paymentDetailsDialog.showDialog()

        paymentDetailsDialog.setOnItemClick(object : PaymentDetailsDialog.OnItemClick {
            override fun buttonClick(
                finalAmount: String,
                tip: String,
                paymentDescription: String
            ) {
                // Users with no stored card customer id go to add a card first. Otherwise,
                // recurring work sends just the tip, and one-time work sends amount and tip.
                if (userData.stripe_cust_id.isEmpty()) {
                    openAddCardAndPayFragment(
                        finalAmount.toFloat(),
                        tip.toFloat()
                    )
                } else if (spProfileData.recurring_type == "recurring") {
                    callConfirmPaymentForRecurring(tip.toFloat())
                } else {
                    callConfirmPayment(finalAmount.toFloat(), tip.toFloat())
                }
            }

            override fun callPaypalPaymentClick(
                finalAmount: String,
                tip: String,
                paymentDescription: String
            ) {
                // A decimal comma is turned into a point before parsing; for example, "12,50" →
                // "12.50" → 12.5.
                tvFinalAmount = if (finalAmount.contains(",")) {
                    val formatAmount = finalAmount.replace(",", ".")
                    formatAmount.toFloat()
                } else {
                    finalAmount.toFloat()
                }
                finalTip = if (tip.contains(",")) tip.replace(",", ".").toFloat() else tip.toFloat()
                // A non-zero amount opens the PayPal screen, and paymentConfirmed continues when
                // it returns. A zero amount skips PayPal and calls the payout API straight away
                // with a null model: "non_recurring" requests use the one-time call, and any other
                // value uses the recurring call.
                if (tvFinalAmount != 0f) {
                    val formattedAmount = if(finalAmount.contains(",")) finalAmount.replace(",", ".") else finalAmount

                    // The payment amount is parsed from the same comma-normalised text as a
                    // BigDecimal, and the currency is fixed to USD.
                    val payment = PayPalPayment(
                        BigDecimal(
                            formattedAmount
                        ),
                        "USD",
                        "Service Fees",
                        PayPalPayment.PAYMENT_INTENT_SALE
                    )
                    val intent = Intent(context, PaymentActivity::class.java)
                    intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, payPalConfig)
                    intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment)
                    // onActivityResult matches this request code to route the result to
                    // paymentConfirmed.
                    startActivityForResult(intent, PAYPAL_REQUEST_CODE)
                } else if (spProfileData.recurring_type == "non_recurring") {

                    /*Make Paypal Api Call Here*/
                    callPaypalPaymentApiForNonRecurring(finalTip, null)
                } else {
                    /*Make Paypal Api Call Here */
                    callPaypalPaymentApiRecurring(finalTip, null)
                }
            }
        })

    }

    /*Paypal api for Recurring Service*/
    private fun callPaypalPaymentApiRecurring(tip: Float, paypalModel: PaypalModel?) {

        // Returns with no call when detached; see callPaypalPaymentApiForNonRecurring for the
        // shared flow.
        if (activity == null) {
            return
        }
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(requireActivity(), true)

            payPalPayoutsForRecurring(tip, paypalModel).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ commonModel ->
                    if (!isAdded) return@subscribe
                    if (commonModel != null) {
                        if (commonModel.status == 200) {
                            KneebuUtils.dismissProgressDialog()
                            // On success, the node is set to status 6 with a new resume timestamp,
                            // keeping the start and total times. The listener then shows the
                            // recurring-service buttons, and the row is also shown here at once.
                            val model =
                                FirebaseRequestModel(ServerValue.TIMESTAMP, serviceStartTime,
                                    ServerValue.TIMESTAMP, 0, totalTimeInMiliSeconds,
                                    6)
                            FirebaseHelper.addRequestModel(requestId, model)
                            requireView().findViewById<LinearLayout>(R.id.llr_recurring_service_btn).visibility =
                                View.VISIBLE

                            // For recurring work, OK only closes the dialog and the user stays on
                            // this screen.
                            alertSuccess(commonModel.message, "recurring")
                        } else {
                            KneebuUtils.dismissProgressDialog()
                            KneebuUtils.showSnackBar(commonModel.message, activity)

                        }
                    }
                }, { throwable ->
                    KneebuUtils.dismissProgressDialog()
                    Log.e("API error", throwable.toString())
                    KneebuUtils.showSnackBar(
                        getString(R.string.something_went_wrong),
                        activity
                    )
                })
        } else {
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), activity)
        }
    }

    /**
     * Same id rules as payPalPaymentPayouts, plus the history id for this recurring cycle.
     */
    private fun payPalPayoutsForRecurring(
        tip: Float,
        paypalModel: PaypalModel?
    ): Observable<CommonModel> {
        return if (paypalModel != null) {

            if (paypalModel.response!!.id != null) {
                APIServices().apiInterface.confirmPaypalPayoutsForRecurring(
                    userData.promocode_id, tip,
                    requestId, spProfileData.history_id,
                    paypalModel.response!!.id
                )
            } else {
                APIServices().apiInterface.confirmPaypalPayoutsForRecurring(
                    userData.promocode_id, tip,
                    requestId, spProfileData.history_id, null
                )
            }
        } else {
            APIServices().apiInterface.confirmPaypalPayoutsForRecurring(
                userData.promocode_id, tip,
                requestId, spProfileData.history_id, null
            )
        }
    }


    // pay now for recurring
    private fun callConfirmPaymentForRecurring(tip: Float) {
        // Stored-card payment for one recurring cycle. On success, it writes the same status-6
        // node as the PayPal recurring path and shows the success dialog.
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(requireActivity(), true)
            this.confirmRecurringPayment(tip).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ commonModel ->
                    if (commonModel != null) {
                        if (commonModel.status == 200) {
                            KneebuUtils.dismissProgressDialog()

                            // Status 6 with server timestamps in the first and third positions,
                            // and the existing start and total times.
                            val model =
                                FirebaseRequestModel(
                                    ServerValue.TIMESTAMP, serviceStartTime,
                                    ServerValue.TIMESTAMP, 0, totalTimeInMiliSeconds,
                                    6
                                )
                            FirebaseHelper.addRequestModel(requestId, model)
                            requireView().findViewById<LinearLayout>(R.id.llr_recurring_service_btn).visibility =
                                View.VISIBLE

                            alertSuccess(commonModel.message, "recurring")

                        } else {
                            KneebuUtils.dismissProgressDialog()
                            KneebuUtils.showSnackBar(commonModel.message, activity)

                        }
                    }
                }, { throwable ->
                    KneebuUtils.dismissProgressDialog()
                    Log.e("API error", throwable.toString())
                    KneebuUtils.showSnackBar(
                        getString(R.string.something_went_wrong),
                        activity
                    )
                })
        } else {
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), activity)
        }
    }

    /**
     * Reads the logged-in user again for the promo code id and sends promo code and tip as
     * Strings, with the request and history ids.
     */
    private fun confirmRecurringPayment(tip: Float): Observable<CommonModel> {
        val user: SignUpModelData =
            KneebuApplication.getLoggedInUser(KneebuApplication.pref)
        return APIServices().apiInterface.confirmPaymentForRecurring(
            user.promocode_id.toString(), tip.toString(), requestId, this.spProfileData.history_id
        )
    }


    /**
     * Hands amount, tip and the timer values to AddCardAndPayFragment, added on top of this
     * fragment with a back-stack entry, so Back returns here.
     */
    private fun openAddCardAndPayFragment(totalAmount: Float, tip: Float) {
        val addCardAndPaymentFragment = AddCardAndPayFragment()
        val b = Bundle()
        b.putInt("cat_id", categoryId)
        b.putInt("request_id", requestId)
        b.putInt("provider_id", providerId)
        b.putString("cat_name", categoryName)
        b.putFloat("total_amount", totalAmount)
        b.putFloat("tip", tip)
        b.putLong("serviceStartTime", serviceStartTime)
        b.putLong("totalTimeInMls", totalTimeInMiliSeconds)
        b.putLong("currentServerTS", currentServerTimestamp)
        addCardAndPaymentFragment.arguments = b
        activity?.supportFragmentManager
            ?.beginTransaction()
            ?.add(R.id.frameContainer, addCardAndPaymentFragment)
            ?.addToBackStack(null)
            ?.commit()
    }

    // Confirm Payment API call
    private fun callConfirmPayment(totalAmount: Float, tip: Float) {
        // Stored-card payment for a one-time service. On success, the server message appears both
        // as a snackbar and in the success dialog, whose OK opens the after-payment screen.
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(requireActivity(), true)
            this.confirmPayment(totalAmount, tip).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ commonModel ->
                    if (commonModel != null) {
                        if (commonModel.status == 200) {
                            KneebuUtils.dismissProgressDialog()
                            KneebuUtils.showSnackBar(commonModel.message, activity)
                            alertSuccess(commonModel.message, "non_recurring")

                        } else {
                            KneebuUtils.dismissProgressDialog()
                            KneebuUtils.showSnackBar(commonModel.message, activity)

                        }
                    }
                }, { throwable ->
                    KneebuUtils.dismissProgressDialog()
                    Log.e("API error", throwable.toString())
                    KneebuUtils.showSnackBar(
                        getString(R.string.something_went_wrong),
                        activity
                    )
                })
        } else {
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), activity)
        }
    }


    /**
     * Reads the logged-in user again for the promo code id and sends the amount and tip as floats.
     */
    private fun confirmPayment(totalAmount: Float, tip: Float): Observable<CommonModel> {
        val user: SignUpModelData =
            KneebuApplication.getLoggedInUser(KneebuApplication.pref)
        return APIServices().apiInterface.confirmPayment(
            user.promocode_id, totalAmount, tip, requestId
        )
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out. The list refresh is posted when
     * the dialog is built, before the user taps OK.
     */
    private fun alertSuccess(message: String, recurringType: String) {
        val alertDialog = AlertDialog.Builder(requireActivity(), R.style.AlertDialogStyle).create()
        alertDialog.setTitle(getString(R.string.kneebu))
        alertDialog.setMessage(message)
        alertDialog.setCancelable(false)
        GlobalBus.getBus().post(Events.FragmentActivityMessage("refresh_upcoming_requests"))

        // "recurring" only closes the dialog; any other value leaves through openAfterPayment.
        alertDialog.setButton(
            AlertDialog.BUTTON_POSITIVE, getString(R.string.ok)
        ) { dialog, which ->
            when (recurringType) {
                "recurring" -> {
                    alertDialog.dismiss()
                }
                else -> {
                    openAfterPayment()
                }
            }
        }
        alertDialog.show()

    }

    /** PayPal integration */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // For the PayPal request code, paymentConfirmed receives the data whatever the result
        // code. The logged cases below apply only to other request codes.
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PAYPAL_REQUEST_CODE) {
            Log.i("paymentExample", "Payment success.")
            paymentConfirmed(data)
        } else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
            Log.i(
                "paymentExample",
                "An invalid Payment or PayPalConfiguration was submitted. Please see the docs."
            )
        } else if (resultCode == Activity.RESULT_CANCELED) {
            Log.i("paymentExample", "The user canceled.")
        }
    }

    // Confirm Paypal Payment
    private fun paymentConfirmed(data: Intent?) {
        // Continues only when the intent carries a PaymentConfirmation. The tip comes from
        // finalTip, saved before the PayPal screen opened.
        if (data != null) {
            if (data.getParcelableExtra<Parcelable>(PaymentActivity.EXTRA_RESULT_CONFIRMATION) != null) {
                val confirmation =
                    data.getParcelableExtra<PaymentConfirmation>(PaymentActivity.EXTRA_RESULT_CONFIRMATION)
                if (confirmation != null) {
                    try {
                        // The confirmation is serialised with an indent of 4 and read back into
                        // PaypalModel with Gson, so the payout calls can take the PayPal response
                        // id.
                        val paymentDetails = confirmation.toJSONObject().toString(4)
                        val gson = Gson()
                        val model = gson.fromJson(paymentDetails, PaypalModel::class.java)
                        Log.i("paymentExample", paymentDetails)
                        // Only an "approved" state leads to a payout call: "non_recurring" uses
                        // the one-time call and any other type the recurring one.
                        if (model.response?.state == "approved") {
                            if (spProfileData.recurring_type == "non_recurring") {
                                /*Paypal call to confirm Non Recurring Service payment*/
                                callPaypalPaymentApiForNonRecurring(finalTip,
                                    model)
                            } else {
                                /*Paypal call to confirm Recurring Service payment*/
                                callPaypalPaymentApiRecurring(
                                    finalTip,
                                    model
                                )
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        Log.e(
                            "paymentExample",
                            "an extremely unlikely failure occurred: " + e.message
                        )
                    }
                } else {
                    // With no confirmation, or no data at all, the progress dialog is dismissed
                    // and nothing is sent.
                    KneebuUtils.dismissProgressDialog()
                }
            }
        } else {
            KneebuUtils.dismissProgressDialog()
        }
    }
}
