/*
 * Shows one service request in detail and lets the user send a further touch or service request to
 * the same provider. onViewCreated reads cat_id, provider_id and request_id from the arguments,
 * wires the click handlers and starts the profile call; setupUI then either leaves for
 * AfterStartWorkFragment or AfterPaymentFragment, or fills the provider, payment and status views
 * and stores the values that later dialogs and requests read. A successful touch or request call
 * replaces requestId, writes a Firebase node for it and listens to that node; the listener is
 * attached in onResume when requestId is non-zero and removed in onPause, onDestroyView and before
 * leaving for AfterStartWorkFragment. The fragment is registered on GlobalBus from onCreateView to
 * onDestroyView, and it both posts refresh_upcoming_requests and reloads the user on
 * refresh_card_details.
 */
package com.welletix.user.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import com.facebook.drawee.view.SimpleDraweeView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.welletix.user.KneebuApplication
import com.welletix.user.R
import com.welletix.user.activities.OTPEmailTextVerificationActivity
import com.welletix.user.customDialogs.OTPSelectorDialog
import com.welletix.user.customDialogs.PaymentDetailsDialog
import com.welletix.user.customDialogs.ServiceTypeDialog
import com.welletix.user.customDialogs.VerificationDialog
import com.welletix.user.firebasedb.FirebaseHelper
import com.welletix.user.firebasedb.firebasemodels.FirebaseRequestModel
import com.welletix.user.models.CompletedServiceDetailsData
import com.welletix.user.models.CompletedServiceDetailsModel
import com.welletix.user.models.SendRequestModel
import com.welletix.user.models.SignUpModelData
import com.welletix.user.retrofit.APIServices
import com.welletix.user.utils.BaseFragment
import com.welletix.user.utils.Connectivity
import com.welletix.user.utils.EasyDialog
import com.welletix.user.utils.Events
import com.welletix.user.utils.FingerprintDialog
import com.welletix.user.utils.GlobalBus
import com.welletix.user.utils.KneebuUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.Subscribe

class CompletedServiceDetailFragment : BaseFragment() {

    /**
     * Set by setupUI to the data it was given, before any branch in setupUI runs.
     */
    private var userDataDetails: CompletedServiceDetailsData? = null
    /**
     * Built in setupUI as country code, a space and the phone, e.g. "44" and "2071234" give "44
     * 2071234"; on the fully shown branch the plus string resource is put in front when absent.
     * Read by the dialer intent, so it is empty until the profile call succeeds.
     */
    private var PhoneWithCountryCode = ""
    /**
     * ServiceCharge and the promocode, charge, tip and refund fields up to refundValue are copied
     * only in setupUI's final branch and are read only by the payment summary dialog.
     */
    private var ServiceCharge = ""
    private var promocode = ""
    private var promocodeType = ""
    private var promocodeValue = ""
    private var OtherCharge = ""
    private var Tip = 0f
    private var refundStatus = ""
    private var refundPercentage = ""
    /**
     * Rate from the profile as text; sent as the "rate" field by sendRequest and touchRequest, so
     * a request sent before setupUI's final branch carries an empty rate.
     */
    private var rate = ""
    private var refundValue = 0f
    /**
     * The three ids come from the arguments; Bundle.getInt yields 0 for a missing key. requestId
     * is later replaced by the id returned from a new touch or service request.
     */
    private var categoryId = 0
    private var providerId = 0
    private var requestId = 0
    /**
     * Request code for the OTP verification activity; onActivityResult matches it before opening
     * the payment method screen.
     */
    private var successOTPVerification = 130
    /**
     * Logged-in user, read in onViewCreated and again on a refresh_card_details event; its
     * currency_symbol prefixes the paid amount and the rate.
     */
    private var userData: SignUpModelData? = null
    private var providerName = ""
    private var providerFirstName = ""
    private var categoryName = ""
    private var categoryNameInSp = ""
    private var companyName = ""
    private var companyId = 0
    private var paymentDetailsDialog: PaymentDetailsDialog? = null
    /**
     * Non-null only after a profile reply with status 200; the payment summary handler does
     * nothing while it is null.
     */
    private var spProfileData: CompletedServiceDetailsData? = null
    private var promocodeAmountForUser: Double = 0.0

    private var callApiForOnce: Boolean = true



    /**
     * Read once when the fragment is constructed; an empty value shows the paid amount as
     * received, any other value converts it first.
     */
    val localCurrency: String = KneebuApplication.getLocalCurrencyValue(KneebuApplication.pref)
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Registering here pairs with the unregister in onDestroyView, so each view lifetime
        // registers once and the @Subscribe method below receives events only while a view exists.
        GlobalBus.getBus().register(this)
        return inflater.inflate(R.layout.fragment_complete_booking_detail, container, false)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text =
            getString(R.string.service_detail)
        // initViews calls requireView, so it has to run here, after the view is created.
        initViews()
        // setupUI dereferences userData with !!, so a missing logged-in user fails there once the
        // profile arrives.
        userData = KneebuApplication.getLoggedInUser(KneebuApplication.pref)
        KneebuUtils.getCurrencyValueAPI(requireContext(),requireActivity(),"USD","")
        // The arguments are read before doGetProviderProfile, which sends requestId; with no
        // request_id the call is made for id 0.
        categoryId = requireArguments().getInt("cat_id")
        providerId = requireArguments().getInt("provider_id")
        requestId = requireArguments().getInt("request_id")

        // The rating bar is sized to the filled star drawable's intrinsic height; height!! throws
        // if the drawable cannot be loaded. The params object is changed in place before the first
        // layout pass.
        val ratingStar = ContextCompat.getDrawable(requireContext(), R.drawable.rating_profile_filled)
        val height = ratingStar?.intrinsicHeight

        val ratingBar = requireView().findViewById<AppCompatRatingBar>(R.id.rating_bar_reviews)
        val params = ratingBar.getLayoutParams()
        params.height = height!!

        // Asynchronous; until the reply arrives the views keep their layout defaults and the
        // stored strings stay empty.
        doGetProviderProfile()

        // Call and chat start dimmed and disabled; changeRequestStatusToAccepted is the only code
        // that enables them.
        setStatusForCallChat(false)

        //Payment Details dialog
        requireView().findViewById<AppCompatTextView>(R.id.tv_payment_summary)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // spProfileData is set only after the profile call returns 200, so a tap
                    // before that or after a failed call does nothing.
                    if (spProfileData == null) return
                    // Recurring requests pass false as the twelfth argument and no description;
                    // other requests pass true and the description, with a null description sent
                    // as "". Commas are stripped from the labour amount, e.g. "1,250.00" becomes
                    // "1250.00". promocodeValue is parsed with toFloat on each tap.
                    if (spProfileData!!.recurring_type == "recurring") {
                        paymentDetailsDialog = PaymentDetailsDialog(
                            requireActivity(),
                            requireContext(),
                            ServiceCharge.replace(",", ""), OtherCharge, Tip, promocode,
                            promocodeType,
                            promocodeValue.toFloat(),
                            refundStatus,
                            refundPercentage,
                            refundValue,
                            true, spProfileData!!.recurring_type, false, "", promocodeAmountForUser
                        )
                        paymentDetailsDialog!!.showDialog()

                    } else {
                        // Same call as the branch below except that a null description is replaced
                        // by an empty string.
                        if (spProfileData!!.description == null) {
                            paymentDetailsDialog = PaymentDetailsDialog(
                                requireActivity(),
                                requireContext(),
                                ServiceCharge.replace(",", ""), OtherCharge, Tip, promocode,
                                promocodeType,
                                promocodeValue.toFloat(),
                                refundStatus,
                                refundPercentage,
                                refundValue,
                                true, spProfileData!!.recurring_type, true, "", promocodeAmountForUser
                            )
                            paymentDetailsDialog!!.showDialog()
                        } else {
                            paymentDetailsDialog = PaymentDetailsDialog(
                                requireActivity(),
                                requireContext(),
                                ServiceCharge.replace(",", ""), OtherCharge, Tip, promocode,
                                promocodeType,
                                promocodeValue.toFloat(),
                                refundStatus,
                                refundPercentage,
                                refundValue,
                                true, spProfileData!!.recurring_type, true, spProfileData!!.description, promocodeAmountForUser
                            )
                            paymentDetailsDialog!!.showDialog()
                        }
                    }
                }
            })

        //Touch Information dialog
        requireView().findViewById<AppCompatImageView>(R.id.iv_touch_info)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // A new tooltip view is inflated on each tap; it is anchored above the info
                    // icon, keeps a transparent outside and closes on an outside touch.
                    val view = View.inflate(activity, R.layout.dialog_touch_info, null)
                    EasyDialog(context)
                        .setLayout(view)
                        .setOutsideColor(
                            ContextCompat.getColor(
                                requireActivity(),
                                android.R.color.transparent
                            )
                        )
                        .setBackgroundColor(
                            ContextCompat.getColor(
                                requireActivity(),
                                R.color.more_transparent
                            )
                        )
                        .setLocationByAttachedView(requireView().findViewById(R.id.iv_touch_info))
                        .setGravity(EasyDialog.GRAVITY_TOP)
                        .setTouchOutsideDismiss(true)
                        .setMatchParent(false)
                        .setMarginLeftAndRight(24, 24)
                        .show()
                }
            })

        //Ratings & Reviews
        requireView().findViewById<LinearLayout>(R.id.ll_show_reviews)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Added over this fragment and put on the back stack rather than replacing it,
                    // so Back returns here with this fragment's views still in place. companyId is
                    // passed as a string.
                    val fragment = ReviewFragment()
                    val bundle = Bundle()
                    bundle.putInt("cat_id", categoryId)
                    bundle.putInt("provider_id", providerId)
                    bundle.putString("provider_name", providerFirstName)
                    bundle.putString("company_id", companyId.toString())
                    bundle.putString("company_name", companyName)
                    fragment.arguments = bundle
                    // With no activity attached the transaction is null and the tap does nothing.
                    val transaction = activity?.supportFragmentManager?.beginTransaction()
                    transaction?.addToBackStack(null)
                    transaction?.add(R.id.frameContainer, fragment)?.commit()
                }
            })

        //Work History
        requireView().findViewById<AppCompatTextView>(R.id.txt_work_history)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Uses the current requestId, which after a successful send is the new request
                    // rather than the one from the arguments.
                    val fragment = WorkHistoryFragment()
                    val bundle = Bundle()
                    bundle.putInt("request_id", requestId)
                    fragment.arguments = bundle
                    val transaction = activity?.supportFragmentManager?.beginTransaction()
                    transaction?.addToBackStack(null)
                    transaction?.add(R.id.frameContainer, fragment)?.commit()
                }
            })

        //Send Touch Request
        requireView().findViewById<AppCompatTextView>(R.id.btn_touch)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    showTouchRequestDialog()
                }
            })

        //Chat
        requireView().findViewById<AppCompatImageView>(R.id.iv_chat)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Only the provider id is passed; the chat icon is enabled only in the
                    // accepted state.
                    val fragment = ChatFragment()
                    val bundle = Bundle()
                    bundle.putInt("provider_id", providerId)
                    fragment.arguments = bundle
                    val transaction = activity?.supportFragmentManager?.beginTransaction()
                    transaction?.addToBackStack(null)
                    transaction?.add(R.id.frameContainer, fragment)?.commit()
                }
            })

        //Call
        requireView().findViewById<AppCompatImageView>(R.id.iv_phone)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // ACTION_DIAL opens the dialer with the number filled in and places no call by
                    // itself.
                    val callIntent =
                        Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", PhoneWithCountryCode, null));
                    startActivity(callIntent);
                }

            })

        //Request Accept View
        requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept)
            .setOnClickListener { }

        //Send Service Request
        requireView().findViewById<AppCompatButton>(R.id.btn_send_request)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Chooses recurring or one-time before sending a request of type "request".
                    showServiceReqDialog()
                }
            })

        //Send Service Request Information
        requireView().findViewById<AppCompatImageView>(R.id.iv_touch_request)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Same kind of tooltip as the touch info, but full width and with no outside
                    // colour set.
                    val view = View.inflate(requireActivity(), R.layout.dialog_touch_request, null)
                    EasyDialog(context)
                        .setLayout(view)
                        .setBackgroundColor(
                            ContextCompat.getColor(
                                requireActivity(),
                                R.color.more_transparent
                            )
                        )

                        .setLocationByAttachedView(requireView().findViewById(R.id.iv_touch_request))
                        .setGravity(EasyDialog.GRAVITY_TOP)
                        .setMatchParent(true)
                        .setTouchOutsideDismiss(true)
                        .setMarginLeftAndRight(24, 24)
                        .show()
                }
            })
    }

    //Show dialogs
    private fun showTouchRequestDialog() {
        // Maps the picked label to the API value; a label equal to neither string resource sends
        // nothing. Labels are compared with localized resources, so the dialog has to report those
        // same strings.
        val dialog = ServiceTypeDialog(requireActivity(), requireContext())
        dialog.setOnItemClick(object : ServiceTypeDialog.OnItemClick {
            override fun onItemClick(serviceType: String) {
                if (serviceType == getString(R.string.recurring_service)) {
                    doTouchRequest("recurring")
                } else if (serviceType == getString(R.string.one_time_service)) {
                    doTouchRequest("non_recurring")
                }
            }
        })
        dialog.showDialog()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun showServiceReqDialog() {
        // Same mapping as showTouchRequestDialog, but the choice goes to callSendRequest.
        val dialog = ServiceTypeDialog(requireActivity(), requireContext())
        dialog.setOnItemClick(object : ServiceTypeDialog.OnItemClick {
            override fun onItemClick(serviceType: String) {
                if (serviceType == getString(R.string.recurring_service)) {
                    callSendRequest("recurring")
                } else if (serviceType == getString(R.string.one_time_service)) {
                    callSendRequest("non_recurring")
                }
            }
        })
        dialog.showDialog()
    }

    //Dialogs end

    //Views
    private fun initViews() {
        // Underlines both labels in full: indexOf of a string in itself is 0, so a label of length
        // n gets a span from 0 to n.
        val workHistoryLabel: String = getString(R.string.work_history)
        requireView().findViewById<AppCompatTextView>(R.id.txt_work_history)
            .movementMethod = LinkMovementMethod.getInstance()
        requireView().findViewById<AppCompatTextView>(R.id.txt_work_history)
            .setText(workHistoryLabel, TextView.BufferType.SPANNABLE)
        val work_history = requireView().findViewById<AppCompatTextView>(R.id.txt_work_history)
        // The cast holds because the text was set with BufferType.SPANNABLE on the line above.
        val workHistoryText = work_history.text as Spannable
        workHistoryText.setSpan(
            UnderlineSpan(),
            workHistoryLabel.indexOf(workHistoryLabel),
            workHistoryLabel.indexOf(workHistoryLabel) + workHistoryLabel.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        val paymentSummaryLabel: String = getString(R.string.view_payment_summary)
        requireView().findViewById<AppCompatTextView>(R.id.tv_payment_summary)
            .movementMethod = LinkMovementMethod.getInstance()
        requireView().findViewById<AppCompatTextView>(R.id.tv_payment_summary)
            .setText(paymentSummaryLabel, TextView.BufferType.SPANNABLE)
        val view_payment_summary =
            requireView().findViewById<AppCompatTextView>(R.id.tv_payment_summary)
        val paymentSummaryText = view_payment_summary.text as Spannable
        paymentSummaryText.setSpan(
            UnderlineSpan(), paymentSummaryLabel.indexOf(paymentSummaryLabel),
            paymentSummaryLabel.indexOf(paymentSummaryLabel) + paymentSummaryLabel.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    //Send Request API
    @SuppressLint("CheckResult")
    private fun callSendRequest(recurringType: String) {
        // With no connection only a snackbar is shown and no request or Firebase write is made.
        if (Connectivity.isConnected(activity)) {
            // The progress dialog is dismissed in both status branches and in the error handler.
            KneebuUtils.showProgressDialog(requireActivity(), true)
            sendRequest(recurringType).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    if (null != result) {
                        if (result.status == 200) {
                            KneebuUtils.dismissProgressDialog()

                            KneebuUtils.showSnackBar(result.message, activity)
                            // From here onPause, onResume, onDestroyView and the work history
                            // screen all use the new request's id.
                            requestId = result.data.request_id

                            // Writes the request's Firebase node before listening to it; a
                            // snapshot of a missing node would take the listener's branch that
                            // resets the buttons.
                            val firebaseRequestModel = FirebaseRequestModel(0, 0, 0, 0L, 0L, -3)
                            FirebaseHelper.addRequestModel(requestId, firebaseRequestModel)
                            // A screen left meanwhile has no views to change.
                            if (!isAdded) return@subscribe
                            // Shows the pending state, then listens for the status change that
                            // turns it into the accepted state.
                            changeRequestStatus()
                            doValueEventForTimer(requestId)

                        } else {
                            KneebuUtils.dismissProgressDialog()

                            KneebuUtils.showSnackBar(result.message, activity)
                        }
                    }
                }, { error ->
                    KneebuUtils.dismissProgressDialog()

                    Log.e(
                        "API error",
                        error.toString()
                    )
                    // getString needs an attached context, so the message is skipped when the
                    // fragment has been removed; the log line runs either way.
                    if (isAdded) KneebuUtils.showSnackBar(getString(R.string.something_went_wrong), activity)

                })
        } else {
            // Only a snackbar; no dialog is open at this point.
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), activity)

        }
    }

    /**
     * The net result of these steps: touch row hidden, bottom details shown, send button and its
     * info icon hidden, pending button shown and faded in. The send button is set visible and then
     * gone again, so it ends hidden.
     */
    private fun changeRequestStatus() {
        requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn).setVisibility(View.GONE)
        requireView().findViewById<RelativeLayout>(R.id.rel_profile_details_bottom)
            .setVisibility(View.VISIBLE)
        requireView().findViewById<AppCompatButton>(R.id.btn_send_request)
            .setVisibility(View.VISIBLE)
        requireView().findViewById<AppCompatImageView>(R.id.iv_touch_request)
            .setVisibility(View.VISIBLE)
        requireView().findViewById<AppCompatButton>(R.id.btn_request_pending)
            .visibility = View.GONE

        requireView().findViewById<AppCompatButton>(R.id.btn_send_request)
            .visibility = View.GONE
        requireView().findViewById<AppCompatImageView>(R.id.iv_touch_request)
            .visibility = View.GONE
        requireView().findViewById<AppCompatButton>(R.id.btn_send_request)
            .animate()!!.alpha(0.0f)
        requireView().findViewById<AppCompatButton>(R.id.btn_request_pending)
            .visibility = View.VISIBLE
        requireView().findViewById<AppCompatButton>(R.id.btn_request_pending)
            .animate()!!.alpha(1.0f)

        setStatusForCallChat(false)
    }

    /**
     * Used for accepted and not_started requests and for a Firebase status of -2. Hides the bottom
     * details and the touch row, shows the accepted text and enables call and chat.
     */
    private fun changeRequestStatusToAccepted() {

        requireView().findViewById<RelativeLayout>(R.id.rel_profile_details_bottom).visibility =
            View.GONE
        requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.VISIBLE
        requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept)
            .setText(getString(R.string.req_accept))
        requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn).setVisibility(View.GONE)
        setStatusForCallChat(true)
        // Asks other bus subscribers to refresh their upcoming requests; this fragment's own
        // subscriber ignores this message.
        val messageEvent = Events.FragmentActivityMessage("refresh_upcoming_requests")
        GlobalBus.getBus().post(messageEvent)
    }

    /**
     * Same form as touchRequest except that "type" is "request"; a new APIServices is built on
     * each call.
     */
    private fun sendRequest(recurringType: String): Observable<SendRequestModel> {
        val stringHashMap: HashMap<String, String?> = HashMap<String, String?>()

        stringHashMap.put("sp_user_id", providerId.toString())
        stringHashMap.put("type", "request")
        stringHashMap.put("category_id", categoryId.toString())
        stringHashMap.put("rate", rate)
        stringHashMap.put("recurring_type", recurringType)
        return APIServices().apiInterface.makerequesttosp(stringHashMap)
    }

    /**
     * Loads the request details and hands a 200 reply to setupUI; any other status only shows the
     * server's message.
     */
    private fun doGetProviderProfile() {
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(requireActivity(), true)
            providerProfile().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    // The reply can come after the user left the screen, whose views are gone.
                    if (!isAdded) return@subscribe
                    if (null != result) {
                        if (result.status == 200) {
                            KneebuUtils.dismissProgressDialog()
                            // Stored before setupUI runs, so the payment summary works even when
                            // setupUI leaves the screen.
                            spProfileData = result.data

                            setupUI(result.data)

                        } else {
                            KneebuUtils.dismissProgressDialog()

                            // The views keep their layout defaults and spProfileData stays null,
                            // so the payment summary stays inert.
                            KneebuUtils.showSnackBar(result.message, activity)
                        }
                    }
                }, { error ->
                    KneebuUtils.dismissProgressDialog()

                    Log.e(
                        "API error",
                        error.toString()
                    )
                    if (isAdded) KneebuUtils.showSnackBar(getString(R.string.something_went_wrong), activity)

                })
        } else {
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), activity)

        }
    }

    /**
     * The details are fetched by request_id alone; the category and provider ids from the
     * arguments are not sent.
     */
    private fun providerProfile(): Observable<CompletedServiceDetailsModel> {
        val stringHashMap: HashMap<String, String?> = HashMap<String, String?>()
        stringHashMap.put("request_id", requestId.toString())
        return APIServices().apiInterface.getCompletedServiceDetailsForUser(stringHashMap)
    }

    /**
     * Outcomes in order of precedence: a payment_status equal to the pending string leaves for
     * AfterStartWorkFragment; otherwise a review_submitted of "no" leaves for
     * AfterPaymentFragment; otherwise the full detail view is filled. The fields set before that
     * branch are stored in every case.
     */
    private fun setupUI(spProfileResultData: CompletedServiceDetailsData) {
        userDataDetails = spProfileResultData
        PhoneWithCountryCode = spProfileResultData.country_code + " " + spProfileResultData.phone

        companyId = spProfileResultData.company_id
        companyName = spProfileResultData.company_name

        categoryName = spProfileResultData.category_name
        categoryNameInSp = spProfileResultData.category_name_sp
        promocodeAmountForUser = spProfileResultData.promocode_amount_for_user


        // This part runs before the navigation branch, so recurring dates are written even when
        // the screen is about to be left.
        if (spProfileResultData.recurring_type == "recurring") {
            requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility =
                View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.ll_recurring_service_completed).visibility =
                View.VISIBLE
            requireView().findViewById<AppCompatTextView>(R.id.tv_recurring_start_time_completed).text =
                KneebuUtils.getDateTimeFirebase(
                    spProfileResultData.starttime.toLong(),
                    "MMM dd, yyyy"
                )
            // An empty endtime shows "-"; any other value must parse as a Long or toLong throws.
            if (spProfileResultData.endtime == "") {
                requireView().findViewById<AppCompatTextView>(R.id.tv_recurring_end_time_completed).text =
                    "-"
            } else {
                requireView().findViewById<AppCompatTextView>(R.id.tv_recurring_end_time_completed).text =
                    KneebuUtils.getDateTimeFirebase(
                        spProfileResultData.endtime.toLong(),
                        "MMM dd, yyyy"
                    )
            }
        } else {
            requireView().findViewById<LinearLayout>(R.id.ll_service_completed).visibility =
                View.VISIBLE
            requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility =
                View.GONE
        }

        // An empty company name hides its view rather than showing blank text.
        if (spProfileResultData.company_name != "") {

            requireView().findViewById<AppCompatTextView>(R.id.txt_company_name).visibility =
                View.VISIBLE
            requireView().findViewById<AppCompatTextView>(R.id.txt_company_name).text =
                spProfileResultData.company_name
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.txt_company_name).visibility =
                View.GONE
        }

        // Payment pending wins over review_submitted, so a request in both states opens
        // AfterStartWorkFragment.
        if (spProfileResultData.payment_status == getString(R.string.pending)){
            openAfterStartFragment()
        }else if (spProfileResultData.review_submitted == "no") {
            openAfterPayment()
        } else {
            // Only this branch fills the payment summary values, the phone prefix and the provider
            // details.
            requireView().findViewById<LinearLayout>(R.id.ll_service_ongoing).visibility = View.GONE
            ServiceCharge = spProfileResultData.labour_amount
            promocode = spProfileResultData.promocode
            promocodeType = spProfileResultData.promocode_type
            promocodeValue = spProfileResultData.promocode_value
            OtherCharge = spProfileResultData.other_amount
            Tip = spProfileResultData.tip
            refundStatus = spProfileResultData.refund_status
            refundPercentage = spProfileResultData.refund_percentage
            refundValue = spProfileResultData.refund_amount


            // Adds the plus string only when the number lacks it, so a country code that already
            // has it is not doubled.
            if (!PhoneWithCountryCode.contains(getString(R.string.plus))) {
                PhoneWithCountryCode = "${getString(R.string.plus)}$PhoneWithCountryCode"
            }

            requireView().findViewById<SimpleDraweeView>(R.id.sdv_sp_profile)
                .setImageURI(spProfileResultData.profile_image)
            requireView().findViewById<AppCompatTextView>(R.id.txt_user_name).text =
                getString(R.string.fullname, spProfileResultData.first_name, spProfileResultData.last_name)

            // Both fields hold the first name; providerFirstName goes to the review screen.
            providerName = spProfileResultData.first_name
            providerFirstName = spProfileResultData.first_name
            requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text =
                getString(R.string.fullname, spProfileResultData.first_name, spProfileResultData.last_name)
            requireView().findViewById<AppCompatRatingBar>(R.id.rating_bar_reviews)
                .rating = spProfileResultData.average_rating.toFloat()

            // Totals above 5 are rounded by roundDown5 and shown with the plus_reviews text; exactly
            // 1 uses the singular form; 0 and 2 to 5 use the plural form.
            if (spProfileResultData.total_reviews > 5) {
                requireView().findViewById<AppCompatTextView>(R.id.txt_rating_reviews).text =
                    getString(
                        R.string.plus_reviews,
                        KneebuUtils.roundDown5(spProfileResultData.total_reviews).toString()
                    )
            } else if (spProfileResultData.total_reviews == 1) {
                requireView().findViewById<AppCompatTextView>(R.id.txt_rating_reviews).text =
                    getString(R.string.x_review, spProfileResultData.total_reviews.toString())
            } else {
                requireView().findViewById<AppCompatTextView>(R.id.txt_rating_reviews).text =
                    getString(R.string.x_reviews, spProfileResultData.total_reviews.toString())
            }
            // The duration text is parsed as a Double and Math.round rounds half up to a Long,
            // e.g. "2.5" gives 3 and "2.4" gives 2.
            val duration = spProfileResultData.duration.toDouble()
            val roundedValue = Math.round(duration)


            requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text =
                KneebuUtils.getDuration(roundedValue, requireContext())

            //Paid amount, converted to the local currency when one is set
            if (TextUtils.isEmpty(localCurrency)) {
                requireView().findViewById<AppCompatTextView>(R.id.tv_paid_amount).text =
                    getString(R.string.dollar_price, userData!!.currency_symbol, spProfileResultData.paid_amount)
            } else {
                requireView().findViewById<AppCompatTextView>(R.id.tv_paid_amount).text =
                    getString(
                        R.string.dollar_price,
                        userData!!.currency_symbol,
                        KneebuUtils.getInDecimalPoint(
                            KneebuUtils.getTheLocalCurrencyValue(
                                spProfileResultData.paid_amount.toDouble(),
                                localCurrency
                            )
                        )
                    )

            }

            // Stored as text for later touch and service requests.
            rate = spProfileResultData.rate.toString()


            // The rate is shown with the user's currency symbol but, unlike the paid amount,
            // without conversion.
            requireView().findViewById<AppCompatTextView>(R.id.tv_rate).text = getString(
                R.string.rate_per_hour,
                userData!!.currency_symbol,
                spProfileResultData.rate.toString()
            )

            // Start date and time both come from datetime; the end time below uses
            // getDateTimeFirebase on endtime instead.
            requireView().findViewById<AppCompatTextView>(R.id.tv_start_date).text =
                KneebuUtils.getDateFromTimestamp(
                    spProfileResultData.datetime.toLong(),
                    "MMM dd, yyyy"
                )
            requireView().findViewById<AppCompatTextView>(R.id.tv_start_time).text =
                KneebuUtils.getDateFromTimestamp(spProfileResultData.datetime.toLong(), "hh:mm a")
            requireView().findViewById<AppCompatTextView>(R.id.tv_start_time_completed).text =
                KneebuUtils.getDateFromTimestamp(spProfileResultData.datetime.toLong(), "hh:mm a")
            // This checks the same empty endtime as above and writes the dash to the one-time
            // end view.
            if (spProfileResultData.endtime == "") {
                requireView().findViewById<AppCompatTextView>(R.id.tv_end_time_completed).text =
                    "-"
            } else {
                requireView().findViewById<AppCompatTextView>(R.id.tv_end_time_completed).text =
                    KneebuUtils.getDateTimeFirebase(spProfileResultData.endtime.toLong(), "hh:mm a")
            }

            // With the Spanish UI the Spanish category name is shown; any other language shows
            // category_name.
            if (KneebuApplication.selectedLang == "es") {
                if (categoryNameInSp != null) {
                    requireView().findViewById<AppCompatTextView>(R.id.tv_category).text =
                        categoryNameInSp
                } else {
                    requireView().findViewById<AppCompatTextView>(R.id.tv_category).text =
                        categoryName
                }
            } else {
                requireView().findViewById<AppCompatTextView>(R.id.tv_category).text = categoryName
            }

            // First status dispatch: pending touch shows the awaiting text, pending request shows
            // the pending button, accepted or not_started shows the accepted state. The
            // availability block below runs afterwards and resets rows, so it repeats this
            // dispatch without a not_started case.
            if (spProfileResultData.request_type == getString(R.string.touch_small) && spProfileResultData.status == getString(
                    R.string.pending
                )
            ) {
                changeTouchStatus()
            }else if (spProfileResultData.request_type == getString(R.string.request) && spProfileResultData.status == getString(
                    R.string.pending)){
                changeRequestStatus()
            } else if (spProfileResultData.request_type == getString(R.string.request) && spProfileResultData.status == getString(R.string.accepted)) {
                changeRequestStatusToAccepted()
            } else if (spProfileResultData.request_type == getString(R.string.request) && spProfileResultData.status == getString(R.string.not_started)) {
                changeRequestStatusToAccepted()
            }

            // is_available picks the status dot: 0 grey with the touch row shown, 1 online with
            // the send controls shown, 2 red. Any other value leaves the dot and rows as the first
            // dispatch left them.
            if (spProfileResultData.is_available.toInt() == 0) {
                requireView().findViewById<AppCompatImageView>(R.id.iv_sp_status)
                    .setBackgroundResource(R.drawable.grey_circle)
                requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn).setVisibility(View.VISIBLE)
                requireView().findViewById<RelativeLayout>(R.id.rel_profile_details_bottom)
                    .setVisibility(View.GONE)

                if (spProfileResultData.request_type == getString(R.string.touch_small) && spProfileResultData.status == getString(
                        R.string.pending
                    )
                ) {
                    changeTouchStatus()
                } else if (spProfileResultData.request_type == getString(R.string.request) && spProfileResultData.status == getString(R.string.pending)) {
                    changeRequestStatus()
                } else if (spProfileResultData.request_type == getString(R.string.request) && spProfileResultData.status == getString(R.string.accepted)) {
                    changeRequestStatusToAccepted()
                }
            } else if (spProfileResultData.is_available.toInt() == 1) {
                requireView().findViewById<AppCompatImageView>(R.id.iv_sp_status)
                    .setBackgroundResource(R.drawable.online_user)
                requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn).setVisibility(View.GONE)
                requireView().findViewById<RelativeLayout>(R.id.rel_profile_details_bottom)
                    .setVisibility(View.VISIBLE)
                requireView().findViewById<AppCompatButton>(R.id.btn_send_request).setVisibility(View.VISIBLE)
                requireView().findViewById<AppCompatImageView>(R.id.iv_touch_request).setVisibility(View.VISIBLE)
                requireView().findViewById<AppCompatButton>(R.id.btn_request_pending).visibility = View.GONE

                if (spProfileResultData.request_type == getString(R.string.touch_small) && spProfileResultData.status == getString(
                        R.string.pending
                    )
                ) {
                    changeTouchStatus()
                } else if (spProfileResultData.request_type == getString(R.string.request) && spProfileResultData.status == getString(R.string.pending)) {
                    changeRequestStatus()
                } else if (spProfileResultData.request_type == getString(R.string.request) && spProfileResultData.status == getString(R.string.accepted)) {
                    changeRequestStatusToAccepted()
                }
            } else if (spProfileResultData.is_available.toInt() == 2) {
                requireView().findViewById<AppCompatImageView>(R.id.iv_sp_status)
                    .setBackgroundResource(R.drawable.circle_red)

                // When is_available is 2 the touch row is shown only when both request_type and
                // status are empty, meaning no request is on record.
                if (spProfileResultData.request_type.isEmpty() && spProfileResultData.status.isEmpty()) {
                    requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn)
                        .setVisibility(View.VISIBLE)
                }
            }
        }
    }

    /**
     * Both popBackStack and commit are queued on the fragment manager and run in that order, so
     * the top back stack entry is popped before AfterPaymentFragment is added. request_id is
     * passed as a string here.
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
        val transaction = activity?.supportFragmentManager?.beginTransaction()
        transaction?.add(R.id.frameContainer, afterPayment)?.addToBackStack(null)?.commit()
    }

    //Do Touch Request API
    @SuppressLint("CheckResult")
    private fun doTouchRequest(recurringType: String) {
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(requireActivity(), true)
            touchRequest(recurringType).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    if (null != result) {
                        if (result.status == 200) {
                            KneebuUtils.dismissProgressDialog()

                            KneebuUtils.showSnackBar(result.message, activity)
                            requestId = result.data.request_id
                            val firebaseRequestModel = FirebaseRequestModel(0, 0, 0, 0L, 0L, -3)
                            FirebaseHelper.addRequestModel(requestId, firebaseRequestModel)
                            // The Firebase node is written even when the screen was left; only the
                            // view changes and the listener are skipped.
                            if (!isAdded) return@subscribe

                            changeTouchStatus()
                            doValueEventForTimer(requestId)

                        } else {
                            KneebuUtils.dismissProgressDialog()

                            KneebuUtils.showSnackBar(result.message, activity)
                        }
                    }
                }, { error ->
                    KneebuUtils.dismissProgressDialog()

                    Log.e(
                        "API error",
                        error.toString()
                    )
                    if (isAdded) KneebuUtils.showSnackBar(getString(R.string.something_went_wrong), activity)

                })
        } else {
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), activity)

        }
    }

    /**
     * Same form as sendRequest with "type" set to "touch".
     */
    private fun touchRequest(recurringType: String): Observable<SendRequestModel> {
        val stringHashMap: HashMap<String, String?> = HashMap<String, String?>()

        stringHashMap.put("sp_user_id", providerId.toString())
        stringHashMap.put("type", "touch")
        stringHashMap.put("category_id", categoryId.toString())
        stringHashMap.put("rate", rate)
        stringHashMap.put("recurring_type", recurringType)
        return APIServices().apiInterface.makerequesttosp(stringHashMap)
    }

    /**
     * Shows the awaiting touch text in place of the bottom details and touch row, and keeps call
     * and chat disabled.
     */
    private fun changeTouchStatus() {

        requireView().findViewById<RelativeLayout>(R.id.rel_profile_details_bottom).visibility =
            View.GONE
        requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.VISIBLE
        requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept)
            .setText(getString(R.string.awaiting_touch_back))
        requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn)
            .setVisibility(View.GONE)
        setStatusForCallChat(false)
    }

    /**
     * Reacts to the request's Firebase node: a status of -2 moves to the accepted state, and a
     * missing node restores the send controls. It calls requireView, so it is attached only from
     * onResume or a successful send until onPause or onDestroyView.
     */
    private val requestIdValueEventListner: ValueEventListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            if (dataSnapshot.exists()) {
                if (dataSnapshot.value != null) {
                    val firebaseRequestModel = dataSnapshot.getValue(
                        FirebaseRequestModel::class.java
                    )
                    // hasChild confirms that status was stored in the database rather than left at
                    // the model's default after getValue.
                    if (firebaseRequestModel != null && dataSnapshot.hasChild("status")) {
                        if (firebaseRequestModel.status == -2) {
                            changeRequestStatusToAccepted()
                        }
                    }
                }
            } else {
                // A missing node means the request is gone: the send button and its info icon come
                // back, the pending button is hidden, and a refresh_upcoming_requests event is
                // posted.
                requireView().findViewById<AppCompatButton>(R.id.btn_send_request).animate()!!
                    .alpha(1.0f)
                requireView().findViewById<RelativeLayout>(R.id.rel_profile_details_bottom)
                    .setVisibility(View.VISIBLE)
                requireView().findViewById<AppCompatButton>(R.id.btn_send_request)
                    .setVisibility(View.VISIBLE)
                requireView().findViewById<AppCompatImageView>(R.id.iv_touch_request)
                    .setVisibility(View.VISIBLE)
                requireView().findViewById<AppCompatButton>(R.id.btn_request_pending)
                    .setVisibility(View.GONE)
                requireView().findViewById<AppCompatButton>(R.id.btn_request_pending).animate()!!
                    .alpha(0.0f)

                val messageEvent = Events.FragmentActivityMessage("refresh_upcoming_requests")
                GlobalBus.getBus().post(messageEvent)
            }
        }

        // Cancellation is ignored; the buttons stay as they were.
        override fun onCancelled(databaseError: DatabaseError) {}
    }


    /**
     * Removing before adding keeps one registration per reference, since onResume calls this each
     * time the fragment resumes.
     */
    private fun doValueEventForTimer(requestIdNew: Int) {
        FirebaseHelper.getRequestIdListener(requestIdNew)
            .removeEventListener(requestIdValueEventListner)
        FirebaseHelper.getRequestIdListener(requestIdNew)
            .addValueEventListener(requestIdValueEventListner)
    }

    /**
     * Unregisters from the bus and detaches the listener of the current requestId.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        GlobalBus.getBus().unregister(this)
        FirebaseHelper.getRequestIdListener(requestId)
            .removeEventListener(requestIdValueEventListner)
    }

    /**
     * The listener is detached while paused; onResume attaches it again.
     */
    override fun onPause() {
        super.onPause()
        FirebaseHelper.getRequestIdListener(requestId)
            .removeEventListener(requestIdValueEventListner)
    }

    override fun onResume() {
        super.onResume()
        // 0 means no request id, from either the arguments or a send, so nothing is attached.
        if (requestId != 0) {
            doValueEventForTimer(requestId)
        }
    }

    /**
     * Enabled icons are fully opaque and disabled ones at 0.7 alpha; disabled views deliver no
     * clicks, so the chat and call handlers run only while enabled.
     */
    private fun setStatusForCallChat(status: Boolean) {
        if (status) {
            requireView().findViewById<AppCompatImageView>(R.id.iv_chat).animate()!!.alpha(1.0f)
            requireView().findViewById<AppCompatImageView>(R.id.iv_phone).animate()!!.alpha(1.0f)
        } else {
            requireView().findViewById<AppCompatImageView>(R.id.iv_chat).animate()!!.alpha(0.7f)
            requireView().findViewById<AppCompatImageView>(R.id.iv_phone).animate()!!.alpha(0.7f)
        }
        requireView().findViewById<AppCompatImageView>(R.id.iv_chat)
            .setEnabled(status)
        requireView().findViewById<AppCompatImageView>(R.id.iv_phone)
            .setEnabled(status)
    }

    /**
     * The dialog cannot be cancelled by Back or an outside touch; Cancel only closes it, Add
     * closes it and starts the verification in checkForPasswords.
     */
    private fun showAlertForAddCard() {
        val alertDialog: AlertDialog =
            AlertDialog.Builder(requireActivity(), R.style.AlertDialogStyle).create()
        alertDialog.setTitle(getString(R.string.kneebu))
        alertDialog.setMessage(getString(R.string.add_card_before_request))
        alertDialog.setCancelable(false)

        alertDialog.setButton(
            AlertDialog.BUTTON_NEGATIVE,
            getString(R.string.Cancel),
            DialogInterface.OnClickListener { dialog, which ->
                alertDialog.dismiss()
            })
        alertDialog.setButton(
            AlertDialog.BUTTON_POSITIVE,
            getString(R.string.Add),
            DialogInterface.OnClickListener { dialog, which ->
                alertDialog.dismiss()
                checkForPasswords()
            })

        alertDialog.show()
    }

    /**
     * Users with social_signup 1 pick a verification route in OTPSelectorDialog, offered
     * fingerprint only with fingerprint hardware, an enrolled fingerprint and the setting equal to
     * the yes string. Other users go straight to the fingerprint dialog under the same test, or to
     * VerificationDialog.
     */
    private fun checkForPasswords() {
        if (KneebuApplication.getLoggedInUser(KneebuApplication.pref)!!.social_signup == 1) {
            val userData = KneebuApplication.getLoggedInUser(KneebuApplication.pref)
            val fingerPrintManager = FingerprintManagerCompat.from(requireContext())


            var dialog: OTPSelectorDialog? = null
            if (fingerPrintManager.isHardwareDetected && fingerPrintManager.hasEnrolledFingerprints()
                && userData!!.usersetting.fingerprint_facial_setting == getString(R.string.yes)
            ) {
                dialog =
                    OTPSelectorDialog(
                        requireActivity(),
                        requireContext(),
                        getString(R.string.please_select_a_process_to_verify),
                        true
                    )
            } else {
                dialog =
                    OTPSelectorDialog(
                        requireActivity(),
                        requireContext(),
                        getString(R.string.send_ver_code_to),
                        false
                    )
            }

            // The listener is set after showDialog; both run in the same main thread step, so a
            // pick can only arrive once the listener is in place.
            dialog.showDialog()
            dialog.setOnItemClick(object : OTPSelectorDialog.OnItemClick {
                override fun onItemClick(text: String) {
                    // The Fingerprint resource opens the fingerprint dialog, the exact text "Text
                    // Message" sends a phone OTP, and any other label sends an email OTP.
                    if (text == getString(R.string.Fingerprint)) {
                        showFingerprintAuth()
                    } else if (text == "Text Message") {
                        val intent = Intent(context, OTPEmailTextVerificationActivity::class.java)
                        intent.putExtra("activity", "new_signup_activity")
                        intent.putExtra("otp_type", "phone")
                        // The result comes back through onActivityResult, which opens the payment
                        // method screen only for RESULT_OK.
                        startActivityForResult(intent, successOTPVerification)
                    } else {
                        val intent = Intent(context, OTPEmailTextVerificationActivity::class.java)
                        intent.putExtra("activity", "new_signup_activity")
                        intent.putExtra("otp_type", "email")
                        startActivityForResult(intent, successOTPVerification)
                    }
                }
            })
        } else {
            val userData = KneebuApplication.getLoggedInUser(KneebuApplication.pref)
            val fingerPrintManager = FingerprintManagerCompat.from(requireContext())

            if (fingerPrintManager.isHardwareDetected && fingerPrintManager.hasEnrolledFingerprints()
                && userData!!.usersetting.fingerprint_facial_setting == getString(R.string.yes)
            ) {
                val fingerPrintAuthDialog = FingerprintDialog.newInstance(
                    requireActivity().getString(R.string.unlock_kneebu),
                    requireActivity().getString(R.string.confirm_your_fingerprint),
                    object : FingerprintDialog.OnDialogClickListener {
                        override fun onAuthenticated() {
                            openPaymentMethodFragment()
                        }

                        // Cancelling fingerprint falls back to VerificationDialog, which is given
                        // new PaymentMethodFragment and CompletedServiceDetailFragment instances.
                        override fun onCancel() {
                            VerificationDialog(
                                requireActivity(),
                                requireActivity(),
                                PaymentMethodFragment(),
                                CompletedServiceDetailFragment()
                            ).showDialog()
                        }

                        override fun onError() {

                        }

                    })
                fingerPrintAuthDialog.show(
                    requireActivity().supportFragmentManager,
                    FingerprintDialog.FRAGMENT_TAG
                )
            } else {
                VerificationDialog(
                    requireActivity(),
                    requireActivity(),
                    PaymentMethodFragment(),
                    CompletedServiceDetailFragment()
                ).showDialog()
            }
        }
    }

    /**
     * Used from the social signup route; here cancel and error do nothing, so the user stays on
     * this screen.
     */
    private fun showFingerprintAuth() {
        val fingerPrintAuthDialog = FingerprintDialog.newInstance(
            requireActivity().getString(R.string.unlock_kneebu),
            requireActivity().getString(R.string.confirm_your_fingerprint),
            object : FingerprintDialog.OnDialogClickListener {
                override fun onAuthenticated() {
                    openPaymentMethodFragment()
                }

                override fun onCancel() {

                }

                override fun onError() {

                }

            })
        fingerPrintAuthDialog.show(
            requireActivity().supportFragmentManager,
            FingerprintDialog.FRAGMENT_TAG
        )
    }

    /**
     * Cancelled or failed OTP verification returns RESULT_CANCELED or another code and opens
     * nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == successOTPVerification && resultCode == Activity.RESULT_OK) {
            openPaymentMethodFragment()
        }
    }

    /**
     * Opens the payment method screen with task_for set to update_card_details, added on top and
     * put on the back stack.
     */
    private fun openPaymentMethodFragment() {
        val paymentMethodFragment = PaymentMethodFragment()
        val bundle = Bundle()
        bundle.putString("task_for", "update_card_details")
        paymentMethodFragment.arguments = bundle
        val transaction = activity?.supportFragmentManager?.beginTransaction()
        transaction?.add(R.id.frameContainer, paymentMethodFragment)?.addToBackStack(null)
            ?.commit()
    }

    /**
     * Only refresh_card_details reloads userData; every other message, including the
     * refresh_upcoming_requests this fragment posts, is ignored.
     */
    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        if (activityFragmentMessage.message == "refresh_card_details") {
            userData = KneebuApplication.getLoggedInUser(KneebuApplication.pref)
        }
    }

    /**
     * The listener is detached first because this fragment is popped right after; the Spanish
     * category name is passed on, but the request id is not.
     */
    private fun openAfterStartFragment() {
        FirebaseHelper.getRequestIdListener(requestId)
            .removeEventListener(requestIdValueEventListner)
        val bundle = Bundle()
        bundle.putInt("cat_id", categoryId)
        bundle.putInt("provider_id", providerId)

        bundle.putString("cat_name", categoryName)
        bundle.putString("cat_name_sp", categoryNameInSp)

        val afterStarWork = AfterStartWorkFragment()
        afterStarWork.arguments = bundle
        activity?.supportFragmentManager?.popBackStack()
        val transaction = activity?.supportFragmentManager?.beginTransaction()
        transaction?.add(R.id.frameContainer, afterStarWork)?.addToBackStack(null)?.commit()
    }
}
