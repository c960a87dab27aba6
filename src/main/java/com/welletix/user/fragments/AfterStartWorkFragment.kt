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

// Shows a started service: its timer, status and payment views, kept in sync through Firebase listeners.
class AfterStartWorkFragment : BaseFragment() {

    var requestId: Int = 0
    private var showDialog = true
    private var serviceStartTime: Long = 0
    private var totalTimeInMiliSeconds: Long = 0
    internal var serviceStatus = -1
    private var serviceResumeTime: Long = 0
    private var elapsedServiceTime: Long = 0
    private var paymentDetailsDialog: PaymentDetailsDialog? = null
    private var providerName = ""
    private var providerFirstName = ""
    private var companyName = ""
    internal var currentServerTimestamp: Long = 0
    private var mLastClickTime: Long = 0
    private var categoryId: Int = 0
    private var companyId: Int = 0
    private var categoryName: String = ""
    private var providerId: Int = 0
    private var categoryNameInSp: String = ""
    private var tvFinalAmount: Float = 0.0f
    private var callCostDetailWS: Int = 0
    private var finalTip: Float = 0.0f
    private lateinit var userData: SignUpModelData
    private val PAYPAL_REQUEST_CODE: Int = 123
    private var paypalPaymentModel: PaypalModel? = null
    private var callGetPaymentWS: Boolean = false
    private var phoneWithCountryCode: String = ""
    private var payPalConfig: PayPalConfiguration? = null
    private lateinit var spProfileData: SPProfileData
    private var callSetUpMethod: Int = 0
    /**
     * Listens to the request node and redraws the fragment for each status from 1 to 6 and -1.
     * Statuses outside that set change only the start-time and visibility views set before the
     * status checks.
     */
    private val requestIdValueEventListner = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            if (dataSnapshot.exists()) {
                // The snapshot can arrive after the fragment is detached. Returning here keeps
                // requireView() and getString() from throwing when the fragment has no host.
                if (!isAdded) return
                if (dataSnapshot.value != null) {
                    val firebaseRequest = dataSnapshot.getValue(FirebaseRequestModel::class.java)

                    if (firebaseRequest != null) {
                        serviceStatus = firebaseRequest.getStatus()

                        // The timer and status views are filled only once start_time is present
                        // and positive. Otherwise the else branch shows the not-started layout.
                        if (dataSnapshot.hasChild("start_time") && java.lang.Double.parseDouble(firebaseRequest.getStart_time().toString()) > 0) {
                            // start_time, total_time and resume_time are all parsed as Long
                            // milliseconds. A value stored with a decimal part would make
                            // parseLong throw, even though the guard above reads start_time
                            // through parseDouble.
                            serviceStartTime = java.lang.Long.parseLong(firebaseRequest.getStart_time().toString())
                            totalTimeInMiliSeconds = java.lang.Long.parseLong(java.lang.String.valueOf(firebaseRequest.getTotal_time()))
                            // resume_time is parsed here for every status, not only for status 2,
                            // so the field must hold a whole number whenever start_time is set.
                            serviceResumeTime = java.lang.Long.parseLong(firebaseRequest.getResume_time().toString())

                            requireView().findViewById<AppCompatTextView>(R.id.tv_start_time)
                                .setText(KneebuUtils.getDateTimeFirebase(serviceStartTime, "hh:mm a"))
                            requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.VISIBLE
                            requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.VISIBLE
                            requireView().findViewById<LinearLayout>(R.id.ll_started_not_accepted).visibility = View.GONE
                            // The work-history link is shown only when the profile's
                            // recurring_type is exactly "recurring". The same check repeats in
                            // each status branch because some branches change other views around
                            // it.
                            if (spProfileData.getRecurring_type() == "recurring") {
                                requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.VISIBLE
                            } else {
                                requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.GONE
                            }

                            val serviceStartDateTime = KneebuUtils.getDateTimeFromTimestamp(
                                java.lang.Long.parseLong(firebaseRequest.getStart_time().toString())
                            )
                            val firebseTimeStamp = firebaseRequest.getTotal_time()
                            // The request status decides which timer, cost and payment views are shown
                            if (firebaseRequest.getStatus() == -1) {
                                requireView().findViewById<LinearLayout>(R.id.llr_show_cost)
                                    .visibility = View.GONE
                                requireView().findViewById<LinearLayout>(R.id.ll_service_started)
                                    .visibility = View.GONE
                                requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept)
                                    .visibility = View.GONE
                                requireView().findViewById<LinearLayout>(R.id.ll_started_not_accepted)
                                    .visibility = View.VISIBLE
                            } else if (firebaseRequest.getStatus() == 2) {
                                requireView().findViewById<LinearLayout>(R.id.llr_show_cost)
                                    .visibility = View.GONE
                                requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).text =
                                    getString(R.string.service_in_progress)

                                val start_time_db = KneebuUtils.getDateTimeFromTimestamp(
                                    java.lang.Long.parseLong(firebaseRequest.getResume_time().toString())
                                )
                                val current_time_db = KneebuUtils.getDateTimeFromTimestamp(
                                    java.lang.Long.parseLong(
                                        firebaseRequest.getCurrent_timestamp().toString()
                                    )
                                )
                                // Status 2 is running after a resume: elapsed time is the server's
                                // current timestamp minus resume_time, so a device clock that is
                                // off does not skew the timer. For example, resume_time 1,000,000
                                // and current_timestamp 1,090,000 give 90,000 ms for this stretch.
                                elapsedServiceTime = current_time_db.getTime() - start_time_db.getTime()

                                // total_time holds the time already worked before the last pause,
                                // so it is added on top of the current stretch. With 300,000 ms
                                // banked plus the 90,000 ms above, the timer starts from 390,000
                                // ms, shown as 06:30.
                                elapsedServiceTime += firebseTimeStamp

                                // A Chronometer counts from its base in the elapsedRealtime clock,
                                // so setting the base that far in the past makes the display start
                                // at the elapsed service time rather than at zero.
                                requireView().findViewById<Chronometer>(R.id.cm_timer).base =
                                    SystemClock.elapsedRealtime() - elapsedServiceTime
                                requireView().findViewById<Chronometer>(R.id.cm_timer).start()
                                requireView().findViewById<LinearLayout>(R.id.ll_service_started)
                                    .visibility = View.VISIBLE
                                if (spProfileData.getRecurring_type() == "recurring") {
                                    requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.VISIBLE
                                } else {
                                    requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.GONE
                                }
                                requireView().findViewById<LinearLayout>(R.id.ll_payment_pending)
                                    .visibility = View.GONE

                            } else if (firebaseRequest.getStatus() == 1) {
                                requireView().findViewById<LinearLayout>(R.id.llr_show_cost)
                                    .visibility = View.GONE
                                // Statuses 1, 3, 4 and 5 are stopped states: the base is set from
                                // total_time alone and the timer is stopped, so it shows the
                                // banked time frozen, with no live stretch added.
                                requireView().findViewById<Chronometer>(R.id.cm_timer).base =
                                    SystemClock.elapsedRealtime() - firebseTimeStamp
                                requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).text =
                                    getString(R.string.service_is_paused)
                                requireView().findViewById<Chronometer>(R.id.cm_timer).stop()
                                requireView().findViewById<LinearLayout>(R.id.ll_service_started)
                                    .visibility = View.VISIBLE
                                if (spProfileData.getRecurring_type() == "recurring") {
                                    requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.VISIBLE
                                } else {
                                    requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.GONE
                                }
                                requireView().findViewById<LinearLayout>(R.id.ll_payment_pending).visibility = View.GONE
                            } else if (firebaseRequest.getStatus() == 0) {
                                requireView().findViewById<LinearLayout>(R.id.llr_show_cost)
                                    .visibility = View.GONE
                                requireView().findViewById<LinearLayout>(R.id.ll_started_not_accepted)
                                    .visibility = View.GONE
                                requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).text =
                                    getString(R.string.service_in_progress)

                                val current_time_db = KneebuUtils.getDateTimeFromTimestamp(
                                    java.lang.Long.parseLong(
                                        firebaseRequest.getCurrent_timestamp().toString()
                                    )
                                )
                                // Status 0 measures from start_time, not resume_time, and adds
                                // nothing from total_time, so this count covers the whole span
                                // since the service started.
                                elapsedServiceTime = current_time_db.getTime() - serviceStartDateTime.getTime()

                                requireView().findViewById<Chronometer>(R.id.cm_timer).base =
                                    SystemClock.elapsedRealtime() - elapsedServiceTime
                                requireView().findViewById<Chronometer>(R.id.cm_timer).start()
                                requireView().findViewById<LinearLayout>(R.id.ll_service_started)
                                    .visibility = View.VISIBLE
                                requireView().findViewById<AppCompatTextView>(R.id.txt_work_duration).visibility = View.VISIBLE
                                requireView().findViewById<LinearLayout>(R.id.ll_payment_pending).visibility = View.GONE
                                requireView().findViewById<LinearLayout>(R.id.llr_timer).visibility = View.VISIBLE
                                requireView().findViewById<LinearLayout>(R.id.llr_recurring_service_btn).visibility = View.GONE
                                if (spProfileData.getRecurring_type() == "recurring") {
                                    requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.VISIBLE
                                } else {
                                    requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.GONE
                                }

                            } else if (firebaseRequest.getStatus() == 3) {
                                requireView().findViewById<Chronometer>(R.id.cm_timer).base =
                                    SystemClock.elapsedRealtime() - firebseTimeStamp
                                requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).text =
                                    getString(R.string.service_is_paused)
                                requireView().findViewById<Chronometer>(R.id.cm_timer).stop()
                                requireView().findViewById<LinearLayout>(R.id.ll_service_started)
                                    .visibility = View.VISIBLE
                                requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.GONE
                                requireView().findViewById<LinearLayout>(R.id.ll_started_not_accepted).visibility = View.VISIBLE
                                requireView().findViewById<LinearLayout>(R.id.llr_show_cost).visibility = View.VISIBLE

                                if ( spProfileData.getRecurring_type() == "recurring" ) {
                                    callCostDetailsForRecurService()
                                }
                                else {
                                    GetCostDetails()
                                }

                                // The provider name is prepended to the "end by" text, so this
                                // line reads correctly only after providerName has been filled.
                                val requestedStr = "$providerName " + getString(R.string.end_by)
                                requireView().findViewById<AppCompatTextView>(R.id.tv_requested).text = requestedStr
                                if (spProfileData.getRecurring_type() == "recurring") {
                                    requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.VISIBLE
                                } else {
                                    requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.GONE
                                }
                            } else if (firebaseRequest.getStatus() == 4) {
                                requireView().findViewById<Chronometer>(R.id.cm_timer).base =
                                    SystemClock.elapsedRealtime() - firebseTimeStamp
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

                                if (spProfileData.getRecurring_type() == "recurring"){
                                    // A blank duration field shows "-". The profile's duration is
                                    // written in only when the field already has text, so it
                                    // refreshes a value set earlier rather than filling an empty
                                    // one.
                                    if (requireView().findViewById<AppCompatTextView>(R.id.tv_duration)
                                            .getText()
                                            .toString().isEmpty()
                                    ) {
                                        requireView().findViewById<AppCompatTextView>(R.id.tv_duration)
                                            .text = "-"
                                    } else {
                                        // For recurring services, duration is read as seconds from
                                        // the profile and rounded before formatting. For example,
                                        // "125.6" rounds to 126.
                                        if(spProfileData.getDuration() != null) {
                                            requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text =
                                                KneebuUtils.getDuration(Math.round(spProfileData.getDuration().toDouble()), requireContext())
                                        }
                                    }

                                    // An empty paid_amount shows a zero amount with the user's
                                    // currency symbol. Otherwise the amount is converted to the
                                    // local currency when a local rate is stored, and shown as
                                    // stored when it is not.
                                    if ( spProfileData.getPaid_amount() == "" ) {
                                        requireView().findViewById<AppCompatTextView>(R.id.tv_paid_amount).text =
                                            getString(R.string.dollar_zero, userData.getCurrency_symbol())
                                    } else {
                                        val currencyValue = KneebuApplication.getLocalCurrencyValue(KneebuApplication.getPref())
                                        if (TextUtils.isEmpty(currencyValue)) {
                                            requireView().findViewById<AppCompatTextView>(R.id.tv_paid_amount).text =
                                                getString(R.string.dollar_zero_value, userData.getCurrency_symbol(), spProfileData.getPaid_amount())
                                        } else {
                                            requireView().findViewById<AppCompatTextView>(R.id.tv_paid_amount).text =
                                                getString(R.string.dollar_zero_value, userData.getCurrency_symbol(),KneebuUtils.getInDecimalPoint(
                                                    KneebuUtils.getTheLocalCurrencyValue(spProfileData.getPaid_amount().toDouble(), currencyValue)
                                                ))
                                        }
                                    }

                                }else {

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
                            }else if (firebaseRequest.getStatus() == 5) {
                                requireView().findViewById<Chronometer>(R.id.cm_timer).base =
                                    SystemClock.elapsedRealtime() - firebseTimeStamp
                                requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).text =
                                    getString(R.string.service_is_paused)
                                requireView().findViewById<Chronometer>(R.id.cm_timer).stop()
                                // Payment status is forced to "pending" just before it is read, so
                                // the "paid" branch below is never taken here and status 5 always
                                // goes on to the pay-now views.
                                spProfileData.setPayment_status("pending")
                                if (spProfileData.getRecurring_type() == "recurring") {

                                    if (spProfileData.getPayment_status() == "paid") {

                                        requireView().findViewById<AppCompatButton>(R.id.bt_paynow).visibility = View.GONE
                                        requireView().findViewById<LinearLayout>(R.id.ll_payment_pending).visibility = View.VISIBLE
                                        requireView().findViewById<LinearLayout>(R.id.ll_started_not_accepted).visibility = View.GONE
                                        requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.GONE

                                        requireView().findViewById<LinearLayout>(R.id.llr_recurring_service_btn).visibility = View.VISIBLE
                                        requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.GONE

                                        if (spProfileData.getRecurring_type() == "recurring") {

                                            if (requireView().findViewById<AppCompatTextView>(R.id.tv_duration)
                                                    .getText()
                                                    .toString().isEmpty()
                                            ) {
                                                requireView().findViewById<AppCompatTextView>(R.id.tv_duration)
                                                    .text = "-"
                                            } else {

                                                if ( spProfileData.getDuration() == "" ) {
                                                    requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text = ""
                                                } else {
                                                    requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text =
                                                        KneebuUtils.getDuration(Math.round(spProfileData.getDuration().toDouble()), requireContext())
                                                }
                                            }

                                            if ( spProfileData.getPaid_amount() == "" ) {
                                                requireView().findViewById<AppCompatTextView>(R.id.tv_paid_amount).text =
                                                    getString(R.string.dollar_zero, userData.getCurrency_symbol())
                                            } else {
                                                val currencyValue = KneebuApplication.getLocalCurrencyValue(KneebuApplication.getPref())
                                                if (TextUtils.isEmpty(currencyValue)) {
                                                    requireView().findViewById<AppCompatTextView>(R.id.tv_paid_amount).text =
                                                        getString(R.string.dollar_zero_value, userData.getCurrency_symbol(), spProfileData.getPaid_amount())
                                                } else {
                                                    requireView().findViewById<AppCompatTextView>(R.id.tv_paid_amount).text =
                                                        getString(R.string.dollar_zero_value, userData.getCurrency_symbol(), KneebuUtils.getInDecimalPoint(
                                                            KneebuUtils.getTheLocalCurrencyValue(spProfileData.getPaid_amount().toDouble(), currencyValue))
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

                                        requireView().findViewById<AppCompatButton>(R.id.bt_paynow).visibility = View.VISIBLE
                                        requireView().findViewById<LinearLayout>(R.id.ll_payment_pending).visibility = View.VISIBLE
                                        requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.GONE
                                        requireView().findViewById<LinearLayout>(R.id.ll_started_not_accepted).visibility = View.GONE
                                        requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.GONE
                                        requireView().findViewById<AppCompatTextView>(R.id.label_awaiting_sp_to_start).visibility = View.GONE

                                        if (spProfileData.getRecurring_type() == "recurring") {

                                            if (requireView().findViewById<AppCompatTextView>(R.id.tv_duration)
                                                    .getText()
                                                    .toString().isEmpty()
                                            ) {
                                                requireView().findViewById<AppCompatTextView>(R.id.tv_duration)
                                                    .text = "-"
                                            } else {

                                                if ( spProfileData.getDuration() == "" ) {
                                                    requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text = ""
                                                } else {
                                                    requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text =
                                                        KneebuUtils.getDuration(Math.round(spProfileData.getDuration().toDouble()), requireContext())
                                                }
                                            }

                                            if ( spProfileData.getPaid_amount() == "" ) {
                                                requireView().findViewById<AppCompatTextView>(R.id.tv_paid_amount).text =
                                                    getString(R.string.dollar_zero, userData.getCurrency_symbol())
                                            } else {
                                                val currencyValue = KneebuApplication.getLocalCurrencyValue(KneebuApplication.getPref())
                                                if (TextUtils.isEmpty(currencyValue)) {
                                                    requireView().findViewById<AppCompatTextView>(R.id.tv_paid_amount).text =
                                                        getString(R.string.dollar_zero_value, userData.getCurrency_symbol(), spProfileData.getPaid_amount())
                                                } else {
                                                    requireView().findViewById<AppCompatTextView>(R.id.tv_paid_amount).text =
                                                        getString(R.string.dollar_zero_value, userData.getCurrency_symbol(), KneebuUtils.getInDecimalPoint(
                                                            KneebuUtils.getTheLocalCurrencyValue(spProfileData.getPaid_amount().toDouble(), currencyValue))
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

                                        requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.GONE

                                        // showDialog is set false before the payment call, so a
                                        // later status-5 update from the same listener does not
                                        // fetch the payment summary or provider profile a second
                                        // time.
                                        if (showDialog) {
                                            showDialog = false

                                            if (spProfileData.getRecurring_type() == "recurring"){
                                                // For recurring services this flag is set before the
                                                // profile is fetched; the payment fetch is expected
                                                // to be chained off the profile result rather than
                                                // called directly here.
                                                callGetPaymentWS = true
                                                doGetProviderProfile()
                                            } else {
                                                callGetPaymentSummary()
                                            }

                                        }
                                    }
                                }
                            }else if (firebaseRequest.getStatus() == 6) {

                                requireView().findViewById<AppCompatTextView>(R.id.label_awaiting_sp_to_start).visibility = View.VISIBLE

                                if (requireView().findViewById<AppCompatTextView>(R.id.tv_duration)
                                        .getText()
                                        .toString().isEmpty()
                                ) {
                                    requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text = "-"
                                } else {
                                    requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text =
                                        KneebuUtils.getDuration(Math.round((spProfileData.getDuration().toDouble())), requireContext())
                                }

                                if ( spProfileData.getPaid_amount() == "" ) {
                                    requireView().findViewById<AppCompatTextView>(R.id.tv_paid_amount).text =
                                        getString(R.string.dollar_zero, userData.getCurrency_symbol())
                                } else {
                                    val currencyValue = KneebuApplication.getLocalCurrencyValue(KneebuApplication.getPref())
                                    if (TextUtils.isEmpty(currencyValue)) {
                                        requireView().findViewById<AppCompatTextView>(R.id.tv_paid_amount).text =
                                            getString(R.string.dollar_zero_value, userData.getCurrency_symbol(), spProfileData.getPaid_amount())
                                    } else {
                                        requireView().findViewById<AppCompatTextView>(R.id.tv_paid_amount).text =
                                            getString(R.string.dollar_zero_value, userData.getCurrency_symbol(), KneebuUtils.getInDecimalPoint(
                                                KneebuUtils.getTheLocalCurrencyValue(spProfileData.getPaid_amount().toDouble(), currencyValue))
                                            )
                                    }
                                }

                                requireView().findViewById<AppCompatButton>(R.id.bt_paynow).visibility = View.GONE
                                requireView().findViewById<LinearLayout>(R.id.ll_payment_pending).visibility = View.VISIBLE
                                requireView().findViewById<LinearLayout>(R.id.ll_started_not_accepted).visibility = View.GONE
                                requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.GONE
                                requireView().findViewById<LinearLayout>(R.id.llr_recurring_service_btn).visibility = View.VISIBLE
                                requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.VISIBLE

                                if (spProfileData.getRecurring_type() == "recurring") {
                                    requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.VISIBLE
                                    requireView().findViewById<AppCompatTextView>(R.id.txt_work_duration).visibility = View.GONE
                                } else {
                                    requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.GONE
                                    requireView().findViewById<AppCompatTextView>(R.id.txt_work_duration).visibility = View.GONE
                                }

                                requireView().findViewById<LinearLayout>(R.id.llr_timer).visibility = View.GONE

                            }
                        } else {
                            // With no positive start_time, only the not-started layout is shown.
                            // The cost and payment views keep whatever state they had.
                            requireView().findViewById<LinearLayout>(R.id.ll_started_not_accepted).visibility = View.VISIBLE
                        }
                        // The progress bar is hidden after any non-null request, whatever its
                        // status, so loading ends even for statuses not handled above.
                        requireView().findViewById<ProgressBar>(R.id.pb_service_in_progress).visibility = View.GONE
                    }
                } else {
                    requireView().findViewById<ProgressBar>(R.id.pb_service_in_progress).visibility = View.GONE
                }
            }
        }

        // Cancellation is ignored, so a denied read leaves the progress bar and views in their
        // last state.
        override fun onCancelled(databaseError: DatabaseError) {

        }
    }

    /**
     * Attaches the request listener only after a server timestamp has arrived, so
     * currentServerTimestamp is set before the first redraw.
     */
    private val currentTimeStampValueEventListner = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            if (dataSnapshot.exists()) {
                if (dataSnapshot.value != null) {
                    // The server timestamp is cast straight to Long here, while the start/end
                    // listener below parses it through Double, which also accepts a value stored
                    // as a floating-point number.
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
     * This listener only records the server time for starting or ending the service. Unlike the
     * listener above, it does not register the request listener.
     */
    internal val currentTimeStampValueEventListnerForStartOrEndService = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            if (dataSnapshot.exists()) {
                if (dataSnapshot.value != null) {
                    // Parsing through Double and then truncating accepts both integer and
                    // floating-point timestamps. For example, "1.7E12" becomes 1,700,000,000,000.
                    currentServerTimestamp = java.lang.Double.parseDouble(
                        dataSnapshot.value.toString())
                        .toLong()
                }
            }
        }

        override fun onCancelled(databaseError: DatabaseError) {

        }
    }

}
