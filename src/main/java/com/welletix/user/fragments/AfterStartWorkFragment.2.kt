package com.welletix.user.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Chronometer
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.welletix.user.KneebuApplication
import com.welletix.user.R
import com.welletix.user.models.SPProfileData
import com.welletix.user.models.SignUpModelData
import com.welletix.user.utils.AppConstants
import com.welletix.user.utils.BaseFragment
import com.welletix.user.utils.GlobalBus
import com.welletix.user.utils.KneebuUtils
import com.paypal.android.sdk.payments.PayPalConfiguration
import com.paypal.android.sdk.payments.PayPalService
import java.util.concurrent.TimeUnit

class AfterStartWorkFragment : BaseFragment() {

    private lateinit var userData: SignUpModelData
    internal lateinit var spProfileData: SPProfileData
    private var providerId: Int = 0
    private var categoryId: Int = 0
    private var companyId: Int = 0
    private var mLastClickTime: Long = 0
    internal var serviceStatus: Int = -1

    internal var requestId: Int = 0
    private var providerFirstName: String = ""
    private var providerName: String = ""
    private var categoryName = ""
    private var categoryNameInSp = ""
    private var phoneWithCountryCode: String = ""
    private var companyName: String = ""
    internal var currentServerTimestamp: Long = 0
    private lateinit var payPalConfig: PayPalConfiguration
    private var callGetPaymentWS = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Registered before the view exists, so bus events can arrive while onViewCreated is still
        // setting fields up.
        GlobalBus.getBus().register(this)
        return inflater.inflate(R.layout.fragment_service_in_progress, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        KneebuUtils.hideKeyboard(
            requireContext(),
            view.findViewById<RelativeLayout>(R.id.main_content))

        payPalConfig =
                PayPalConfiguration().environment(PayPalConfiguration.ENVIRONMENT_SANDBOX).clientId(AppConstants.PAYPAL_CLIENT_ID)

        // Requests the currency value in USD when the screen opens, independent of the payment
        // path taken later.
        KneebuUtils.getCurrencyValueAPI(
            requireContext(),
            requireActivity(),
            "USD",
            ""
        )

        // The PayPal service gets the sandbox configuration before any payment screen can be
        // opened from Pay Now.
        val intent = Intent(context, PayPalService::class.java)
        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, payPalConfig)
        requireContext().startService(intent)

        // initViews calls requireView(), so it must run here in onViewCreated, not in
        // onCreateView.
        initViews()

        userData = KneebuApplication.getLoggedInUser(KneebuApplication.pref)

        // Arguments must be set when the fragment is created. A missing "cat_id" or "provider_id"
        // reads as 0.
        categoryId = arguments!!.getInt("cat_id")
        if (arguments!!.getString("cat_name") != null)
            categoryName = arguments!!.getString("cat_name") ?: ""

        // If no Spanish name is passed, categoryNameInSp falls back to the plain category name, or
        // to "" if neither is present.
        if (arguments!!.getString("cat_name_sp") != null)
            categoryNameInSp = arguments!!.getString("cat_name_sp") ?: ""
        else
            categoryNameInSp = arguments!!.getString("cat_name") ?: ""

        providerId = arguments!!.getInt("provider_id")

        //sets rating bar height same as it's drawable height
        val myIcon = ContextCompat.getDrawable(requireContext(), R.drawable.rating_profile_filled)
        val height = myIcon?.intrinsicHeight
        val ratingBar = requireView().findViewById<AppCompatRatingBar>(R.id.rating_bar_reviews)
        val layoutParams = ratingBar.layoutParams
        // The height is taken from the drawable's intrinsic size. It throws if
        // R.drawable.rating_profile_filled cannot be loaded.
        layoutParams.height = height!!

        //Chronometer Code
        requireView().findViewById<Chronometer>(R.id.cm_timer).setFormat("00:%s")
        // The tick listener fills the separate hour, minute and second views itself. It does not
        // rely on the chronometer's own formatted text.
        requireView().findViewById<Chronometer>(R.id.cm_timer).onChronometerTickListener =
                Chronometer.OnChronometerTickListener { chronometer ->
                    val time = SystemClock.elapsedRealtime() - chronometer.base
                    // Hours are not wrapped at 24, so a run of 25 hours shows "25", and past 99
                    // hours the field grows beyond two digits.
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
                    val fragment = WorkHistoryFragment()
                    val bundle = Bundle()
                    // requestId is read at click time, so the value current at that moment is
                    // passed on, not the value when the listener was set.
                    bundle.putInt("request_id", requestId)
                    fragment.arguments = bundle
                    val fragmentManager: FragmentManager?
                    val fragmentTransaction: FragmentTransaction?
                    fragmentManager = activity?.supportFragmentManager
                    fragmentTransaction = fragmentManager?.beginTransaction()
                    fragmentTransaction?.addToBackStack(null)
                    // Uses add rather than replace, so this fragment stays underneath. Pressing
                    // back pops the new screen and shows this one again.
                    fragmentTransaction?.add(R.id.frameContainer, fragment)?.commit()
                }

        //Pay Now
        requireView().findViewById<AppCompatButton>(R.id.bt_paynow).setOnClickListener {
            // One-second debounce. mLastClickTime is updated on every tap, even an ignored one.
            // Taps at t, t+600 ms and t+1200 ms run only the first, because each gap to the
            // previous tap is under 1000 ms.
            if (SystemClock.elapsedRealtime() - mLastClickTime >= 1000) {
                // Recurring services reload the provider profile first. The callGetPaymentWS flag
                // records that this reload came from Pay Now rather than from the initial load.
                if (spProfileData.recurring_type == "recurring") {
                    callGetPaymentWS = true
                    doGetProviderProfile()
                } else
                    callGetPaymentSummary()
            }
            // Updated outside the check, so ignored taps also push the next allowed time forward.
            mLastClickTime = SystemClock.elapsedRealtime()
        }

        //goto Trackmover Screen
        requireView().findViewById<AppCompatImageButton>(R.id.ib_map)
                .setOnClickListener {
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
                    // Uri.fromParts encodes the number, so "+" and spaces in phoneWithCountryCode
                    // reach the dialer intact. ACTION_DIAL only pre-fills the number and needs no
                    // call permission.
                    val dialIntent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneWithCountryCode, null))
                    startActivity(dialIntent)
                }

        //Reviews Click
        requireView().findViewById<LinearLayout>(R.id.ll_show_reviews)
                .setOnClickListener { //goto Reviews Screen
                    val fragment = ReviewFragment()
                    val bundle = Bundle()
                    bundle.putInt("cat_id", categoryId)
                    bundle.putInt("provider_id", providerId)
                    bundle.putString("provider_name", providerFirstName)
                    // company_id is passed as a String, not an Int, so the receiving screen has to
                    // read it with getString.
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
                    // -1 means a start proof is waiting and 3 means an end proof is waiting. For
                    // any other status the dialog shows an empty message and Yes does nothing.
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
                                if (serviceStatus == -1) {
                                    doAcceptStartRequest()
                                } else if (serviceStatus == 3) {
                                    doAcceptEndRequest()
                                }
                            }
                            .setNegativeButton(getString(R.string.no)) { dialog, whichButton -> }.show()
                }

        //Reject  Start/End Request
        requireView().findViewById<AppCompatTextView>(R.id.tv_reject)
                .setOnClickListener {
                    // Unlike accept, reject sends at once with no confirmation dialog. Any status
                    // other than -1 or 3 is ignored.
                    if (serviceStatus == -1) {
                        doRejectStartRequest()
                    } else if (serviceStatus == 3) {
                        doRejectEndRequest()
                    }
                }

        //Recurring End Service Request
        requireView().findViewById<AppCompatButton>(R.id.btn_end_recurring_service)
                .setOnClickListener {
                    callFinalEndRecurringService()
                }

        // The profile load runs last, after every listener is attached, so any handler it triggers
        // finds the views wired.
        doGetProviderProfile()
    }

    private fun initViews() {
        requireView().findViewById<AppCompatTextView>(R.id.txt_service_req_detail).text = getString(R.string.Service_Request_Details)
        val source = getString(R.string.work_history)
        // LinkMovementMethod makes the text view handle touch events for clickable spans.
        requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).movementMethod = LinkMovementMethod.getInstance()
        requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).setText(
            source, TextView.BufferType.SPANNABLE
        )
        (requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).text as Spannable).setSpan(UnderlineSpan(), source.indexOf(source), source.indexOf(source) + source.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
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

}
