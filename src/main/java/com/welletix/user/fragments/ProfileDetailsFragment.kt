/*
 * Shows one provider's profile for a category, lets the user send a service request or a touch
 * request, and follows that request's live state in Firebase to switch the buttons or open later
 * screens. onViewCreated reads the arguments and the logged-in user, wires the controls and loads
 * the profile; setupUI then fills the views, records the request id and status, and picks the
 * visible buttons from the server status and the provider's availability. A single
 * ValueEventListener watches the Firebase node of the current requestId: doValueEventForTimer
 * attaches it, and it is detached in onPause, in onDestroyView, before requestId changes and
 * before the after-start screen opens. Sending, touching and cancelling each call the server on
 * the io scheduler and then update the id, the Firebase node and the buttons on the main thread. A
 * GlobalBus subscription, open from onCreateView to onDestroyView, reloads the stored user or
 * reapplies the screen texts.
 */
package com.welletix.user.fragments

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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.welletix.user.KneebuApplication
import com.welletix.user.R
import com.welletix.user.adapter.SPCategoriesAdapter
import com.welletix.user.adapter.SPProfilePhotosAdapter
import com.welletix.user.customDialogs.ServiceTypeDialog
import com.welletix.user.firebasedb.FirebaseHelper
import com.welletix.user.firebasedb.firebasemodels.FirebaseRequestModel
import com.welletix.user.models.CommonModel
import com.welletix.user.models.SPProfileData
import com.welletix.user.models.SPProfileModel
import com.welletix.user.models.SendRequestModel
import com.welletix.user.models.SignUpModelData
import com.welletix.user.retrofit.APIServices
import com.welletix.user.utils.BaseFragment
import com.welletix.user.utils.Connectivity
import com.welletix.user.utils.EasyDialog
import com.welletix.user.utils.Events
import com.welletix.user.utils.GlobalBus
import com.welletix.user.utils.KneebuUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.HashMap

import org.greenrobot.eventbus.Subscribe

/**
 * Every view lookup here goes through requireView(), so any method that touches views must run
 * while the view exists, between onViewCreated and onDestroyView. The asynchronous callbacks check
 * isAdded before touching views for that reason, and the Firebase listener is removed in onPause.
 */
class ProfileDetailsFragment  : BaseFragment() {
    /**
     * Read from the "cat_id" argument, and 0 when that argument is absent. It is sent as "cat_id"
     * when loading the profile and as "category_id" with send and touch requests, and setupUI
     * matches it against the provider's category list to find categoryName.
     */
    private var categoryId: Int = 0
    private var companyId: Int = 0
    /**
     * Read from the "provider_id" argument, and 0 when absent. It is sent as "sp_user_id" with
     * every API call and passed to the reviews, chat and follow-up screens.
     */
    private var providerId = 0
    /**
     * Copied from data.is_available in setupUI. After a successful cancel, callSendRequest's
     * sibling callCancelSentRequest uses it to rebuild the buttons; only the values 0, 1 and 2
     * have a branch there, and any other value leaves the buttons unchanged.
     */
    private var providerIsAvailable = 0
    /**
     * Selects the Firebase node the listener watches and the request that a cancel targets. It
     * stays 0 until setupUI copies data.request_id, and a successful send or touch response
     * replaces it. Each time it changes, the listener is first removed from the old id's path.
     */
    private var requestId: Int = 0
    /**
     * Assigned in onViewCreated before the profile is requested, because setupUI reads
     * userData.currency_symbol for the rate text; a reply handled before that assignment would
     * throw on the uninitialized lateinit.
     */
    private lateinit var userData: SignUpModelData
    /**
     * Request code compared in onActivityResult; a result carrying this code and RESULT_OK opens
     * the payment method screen.
     */
    private var successOTPVerification: Int =130
    /**
     * Raw status string from the last profile load. It is never updated by send, touch or cancel,
     * so onResume, the availability block in setupUI and the cancel handler all compare against
     * the status as it was when the profile arrived.
     */
    private var serviceStatus = ""
    /**
     * Filled in setupUI from the matching entry of data.spcategories, or from data.category_name;
     * it is passed as "cat_name" to the after-start and after-payment screens.
     */
    private var categoryName = ""
    private var providerFirstName: String = ""
    /**
     * Holds the provider's rate as the server returned it, before any local currency conversion,
     * and is sent as "rate" with both request types. Before setupUI has run it keeps its initial
     * value.
     */
    private var rate:String = ""
    /**
     * Built in setupUI and read when the phone icon is tapped, so the dialer always gets the
     * number from the most recent profile load.
     */
    private var phoneWithCountryCode: String = ""
    private var companyName: String = ""
    /**
     * Taken from the "fragment_name" argument. setupUI compares it with "map_fragment" to choose
     * between showing the send buttons and opening the after-payment screen when a finished
     * service has no review.
     */
    private var fragmentScreenName: String = ""
    /**
     * One listener instance is reused for every request id, because Firebase removeEventListener
     * matches by the same object; a new anonymous listener on each call could never be removed.
     * Its callbacks call requireView(), so it must be detached before the view goes away.
     */
    private val requestIdValueEventListner = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            // A node with no data takes the else branch below, which restores the send and touch
            // controls as if no request existed.
            if (dataSnapshot.exists()) {
                if (dataSnapshot.value != null) {
                    val requestModel = dataSnapshot.getValue(FirebaseRequestModel::class.java)

                    // Only a snapshot that converts to a model and has a "status" child is acted
                    // on. Status -2 shows the accepted state with chat and call enabled, -1 opens
                    // the after-start screen, and 0 does so only once a start time is set; any
                    // other status leaves the screen as it is.
                    if ((requestModel != null) && dataSnapshot.hasChild("status")) {
                        if (requestModel.status == -2) {
                            requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility =
                                View.VISIBLE
                            requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).text = getString(R.string.req_accept)
                            requireView().findViewById<AppCompatButton>(R.id.btn_send_request).visibility = View.GONE
                            requireView().findViewById<AppCompatImageView>(R.id.iv_touch_request).visibility = View.GONE
                            requireView().findViewById<AppCompatButton>(R.id.btn_request_pending).visibility =
                                View.GONE
                            requireView().findViewById<AppCompatTextView>(R.id.tv_cancel_request).visibility = View.GONE
                            requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn).visibility =
                                View.GONE
                            setStatusForCallChat(true)
                        } else if (requestModel.status == -1) {
                            openAfterStartFragment()
                        } else if (requestModel.status == 0) {
                            // start_time is turned into text and parsed as a Long. For example,
                            // start_time 0 keeps this screen open, while any positive value such
                            // as 1 opens the after-start screen.
                            if (requestModel.start_time.toString().toLong() > 0) {
                                openAfterStartFragment()
                            }
                        }
                    }
                }
            } else {
                // With no request node, the send button and touch hint come back at full alpha and
                // the pending button and cancel link are hidden, matching the state after a
                // successful cancel.
                requireView().findViewById<AppCompatButton>(R.id.btn_send_request).visibility = View.VISIBLE
                requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.GONE
                requireView().findViewById<AppCompatImageView>(R.id.iv_touch_request).visibility = View.VISIBLE
                requireView().findViewById<AppCompatButton>(R.id.btn_send_request).animate()
                    .alpha(1f)
                requireView().findViewById<AppCompatButton>(R.id.btn_request_pending).visibility =
                    View.GONE
                requireView().findViewById<AppCompatButton>(R.id.btn_request_pending).animate()
                    .alpha(0f)
                requireView().findViewById<AppCompatTextView>(R.id.tv_cancel_request).visibility = View.GONE
            }
        }


        // A cancelled read or a denied path leaves the buttons in whatever state they were last
        // given.
        override fun onCancelled(databaseError: DatabaseError) {

        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Registration happens before the view is inflated and is paired with unregister in
        // onDestroyView, so bus messages reach this fragment only while a view exists or is being
        // created.
        GlobalBus.getBus().register(this)
        return inflater.inflate(R.layout.fragment_profile_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //get From local curr API
        KneebuUtils.getCurrencyValueAPI(
            requireContext(),
            requireActivity(),
            "USD",
            ""
        )
        // initViews uses requireView(), which onViewCreated guarantees, and it must run before
        // setupUI because both set texts on some of the same views.
        initViews()
        // Loaded before the profile request below starts, which setupUI depends on for the
        // currency symbol.
        userData = KneebuApplication.getLoggedInUser(KneebuApplication.pref)
        var bundle: Bundle? = arguments
        // Without arguments an empty Bundle is used, so getInt returns 0 for both ids and the
        // profile is requested with "0" values.
        if (bundle == null) {
            bundle = Bundle()
        }
        categoryId = bundle.getInt("cat_id")
        providerId = bundle.getInt("provider_id")

        // A missing "fragment_name" becomes an empty string, which never equals "map_fragment" in
        // setupUI.
        fragmentScreenName =
            if (bundle.getString("fragment_name") != null) bundle.getString(
                "fragment_name"
            )!! else ""

        val drawableSuccess =
            ContextCompat.getDrawable(requireContext(), R.drawable.rating_profile_filled)
        // The rating bar is sized to the filled star drawable's own height so the stars are not
        // stretched; if the drawable cannot be loaded the height becomes 0.
        val height = drawableSuccess?.intrinsicHeight
        view.findViewById<AppCompatRatingBar>(R.id.rating_bar_reviews).layoutParams.height =
            height ?: 0

        // Tapping the cancel link only opens a confirmation dialog; the server call happens on its
        // Yes button.
        view.findViewById<AppCompatTextView>(R.id.tv_cancel_request)
            .setOnClickListener {
                alertCancelRequest()
            }
        // The touch button first asks the user for a recurring or one-time service, then sends a
        // request of type "touch".
        view.findViewById<AppCompatTextView>(R.id.btn_touch).setOnClickListener {
            showTouchServiceReq()
        }
        // Shows a small popup anchored above the info icon, dismissed by a tap outside; it does
        // not change any state.
        view.findViewById<AppCompatImageView>(R.id.iv_touch_info)
            .setOnClickListener {
                val layout = View.inflate(requireActivity(), R.layout.dialog_touch_info, null)
                EasyDialog(context).setLayout(layout)
                    .setBackgroundColor(
                        ContextCompat.getColor(
                            requireActivity(),
                            R.color.more_transparent
                        )
                    )
                    .setOutsideColor(
                        ContextCompat.getColor(
                            requireActivity(),
                            android.R.color.transparent
                        )
                    )
                    .setGravity(EasyDialog.GRAVITY_TOP)
                    .setLocationByAttachedView(requireView().findViewById(R.id.iv_touch_info))
                    .setTouchOutsideDismiss(true)
                    .setMatchParent(false)
                    .setMarginLeftAndRight(24, 24)
                    .show()
            }
        // Same popup style as the info icon but full width and anchored to the touch hint icon; it
        // only shows text.
        view.findViewById<AppCompatImageView>(R.id.iv_touch_request)
            .setOnClickListener {
                val layout = View.inflate(requireActivity(), R.layout.dialog_touch_request, null)
                EasyDialog(context).setLayout(layout)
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
        // The review screen gets both ids as they are now; companyId and companyName are still 0
        // and empty if the profile has not loaded yet. company_id is passed as a String, unlike
        // the Int ids.
        view.findViewById<LinearLayout>(R.id.ll_show_reviews)
            .setOnClickListener {
                // The review screen is added on top of this one with a back-stack entry, so Back
                // returns here with this fragment's state intact.
                val reviewFragment = ReviewFragment()
                val bundle = Bundle()
                bundle.putInt("cat_id", categoryId)
                bundle.putInt("provider_id", providerId)
                bundle.putString("provider_name", providerFirstName)
                bundle.putString("company_id", companyId.toString())
                bundle.putString("company_name", companyName)
                reviewFragment.arguments = bundle
                val ft = activity?.supportFragmentManager?.beginTransaction()
                ft?.addToBackStack(null)
                ft?.add(R.id.frameContainer, reviewFragment)?.commit()
            }
        // The send button asks for the service type first; callSendRequest only runs after the
        // user picks an entry.
        view.findViewById<AppCompatButton>(R.id.btn_send_request)
            .setOnClickListener {
                showSendServicePopUp()
            }

        // Service categories are laid out as a wrapping row of chips, while photos use a
        // horizontal list set just below.
        val layoutManager = FlexboxLayoutManager(context)
        layoutManager.flexDirection = FlexDirection.ROW
        requireView().findViewById<RecyclerView>(R.id.rv_service_offered).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.rv_photos).layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

        // The profile load comes last, after the user data, click handlers and layout managers are
        // in place, because its reply fills all of them in setupUI.
        doGetProviderProfile()
    }

    /**
     * ServiceTypeDialog reports the chosen label as text; the label is compared with string
     * resources at tap time, so it must match the current language's resources exactly.
     */
    private fun showTouchServiceReq() {
        val serviceDialogType =
            ServiceTypeDialog(requireActivity(), requireContext())
        serviceDialogType.setOnItemClick(object : ServiceTypeDialog.OnItemClick {
            override fun onItemClick(serviceType: String) {

                // The recurring label maps to "recurring" and the one-time label to
                // "non_recurring"; any other label sends nothing.
                when(serviceType){
                    getString(R.string.recurring_service) -> {
                        doTouchRequest("recurring")
                    }
                    getString(R.string.one_time_service) -> {
                        doTouchRequest("non_recurring")
                    }
                }
            }
        })
        serviceDialogType.showDialog()
    }

    /**
     * Same type choice as the touch flow, but the chosen type goes to callSendRequest, whose
     * request type is "request".
     */
    private fun showSendServicePopUp() {
        val serviceDialogType =
            ServiceTypeDialog(requireActivity(), requireContext())
        serviceDialogType.setOnItemClick(object : ServiceTypeDialog.OnItemClick {
            override fun onItemClick(serviceType: String) {
                when(serviceType){
                    getString(R.string.recurring_service) -> {
                        callSendRequest("recurring")
                    }

                    getString(R.string.one_time_service) -> {
                        callSendRequest("non_recurring")
                    }
                }

            }
        })
        serviceDialogType.showDialog()
    }

    /**
     * Sets every fixed text from string resources; the bus handler calls it again after a language
     * change so the labels follow the new locale.
     */
    private fun initViews() {
        requireView().findViewById<AppCompatTextView>(R.id.txt_service_offered).text =
            getString(R.string.service_offered)
        requireView().findViewById<AppCompatTextView>(R.id.txt_photos).text =
            getString(R.string.photos)
        // indexOf of a string in itself is always 0, so the underline span runs from 0 to the
        // text's full length and covers the whole cancel link.
        var textReplaced = getString(R.string.cancel_request)
        requireView().findViewById<AppCompatTextView>(R.id.tv_cancel_request).movementMethod =
            LinkMovementMethod.getInstance()
        requireView().findViewById<AppCompatTextView>(R.id.tv_cancel_request).setText(
            textReplaced,
            TextView.BufferType.SPANNABLE
        )
        // underline the cancel text
        (requireView().findViewById<AppCompatTextView>(R.id.tv_cancel_request).text as Spannable).setSpan(
            UnderlineSpan(),
            textReplaced.indexOf(textReplaced),
            textReplaced.indexOf(textReplaced) + textReplaced.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        requireView().findViewById<AppCompatButton>(R.id.btn_send_request).text =
            getString(R.string.send_service_req)
        requireView().findViewById<AppCompatButton>(R.id.btn_request_pending).text =
            getString(R.string.req_pending)
        requireView().findViewById<AppCompatTextView>(R.id.txt_empty_photos).text =
            getString(R.string.no_photos_found)
        requireView().findViewById<AppCompatTextView>(R.id.btn_touch).text =
            getString(R.string.touch)
    }

    // send request
    private fun callSendRequest(recurringType:String) {
        // Offline, only a snackbar appears and no progress dialog is opened. Online, the request
        // runs on the io scheduler and its reply is handled on the main thread.
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(requireActivity(), true)
            sendRequest(recurringType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<SendRequestModel?> { response: SendRequestModel? ->
                    if (response != null) {
                        // Only status 200 counts as success; any other status shows the server's
                        // message and leaves requestId and the buttons unchanged.
                        if (response.status == 200) {
                            KneebuUtils.dismissProgressDialog()
                            KneebuUtils.showSnackBar(response.message, activity)
                            // The server's request_id replaces the one from the profile, so later
                            // listener and cancel calls target the new request; the listener
                            // leaves the old request's path first.
                            FirebaseHelper.getRequestIdListener(requestId).removeEventListener(requestIdValueEventListner)
                            requestId = response.data!!.request_id
                            // The new request's node is written before changeRequestStatus
                            // attaches the listener at this id. If the listener saw no data there,
                            // its else branch would put the send button back.
                            val model = FirebaseRequestModel(0, 0, 0, 0, 0, -3)
                            FirebaseHelper.addRequestModel(requestId, model)
                            // A screen left meanwhile has no layout to change.
                            if (!isAdded) return@Consumer

                            changeRequestStatus()
                        } else {
                            KneebuUtils.dismissProgressDialog()
                            KneebuUtils.showSnackBar(response.message, activity)
                        }
                    }
                }, Consumer<Throwable> { e: Throwable ->
                    KneebuUtils.dismissProgressDialog()
                    // The progress dialog is dismissed before the isAdded check, so it closes even
                    // when the screen is already gone; only the snackbar needs the fragment
                    // attached.
                    Log.e("API error", e.toString())
                    if (!isAdded) return@Consumer
                    val msg = getString(R.string.something_went_wrong)
                    KneebuUtils.showSnackBar(msg, activity!!)
                })
        } else {
            // The offline message uses activity!!, so this path assumes the fragment is still
            // attached when the service type is chosen.
            val errorMsg = getString(R.string.err_network_response)
            KneebuUtils.showSnackBar(errorMsg, activity!!)
        }
    }
    // send touch request
    private fun doTouchRequest(recurringType:String) {
        // Works like callSendRequest, with touchRequest as the call and changeTouchStatus as the
        // success view, which shows the awaiting-touch text instead of the pending button.
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(requireActivity(), true)
            touchRequest(recurringType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<SendRequestModel?> { response: SendRequestModel? ->
                    if (response != null) {
                        if (response.status == 200) {
                            KneebuUtils.dismissProgressDialog()
                            KneebuUtils.showSnackBar(response.message, activity)
                            // As in callSendRequest, the listener leaves the old id's path before
                            // requestId takes the response's id.
                            FirebaseHelper.getRequestIdListener(requestId).removeEventListener(requestIdValueEventListner)
                            requestId = response.data!!.request_id
                            val model = FirebaseRequestModel(0, 0, 0, 0, 0, -3)
                            FirebaseHelper.addRequestModel(requestId, model)
                            if (!isAdded) return@Consumer

                            // Reached only while attached; changeTouchStatus also attaches the
                            // listener at the new requestId.
                            changeTouchStatus()

                        } else {
                            KneebuUtils.dismissProgressDialog()
                            KneebuUtils.showSnackBar(response.message, activity)
                        }
                    }
                }, Consumer<Throwable> { e: Throwable ->
                    KneebuUtils.dismissProgressDialog()
                    Log.e("API error", e.toString())
                    if (!isAdded) return@Consumer
                    val msg = getString(R.string.something_went_wrong)
                    KneebuUtils.showSnackBar(msg, activity!!)
                })
        } else {
            val errorMsg = getString(R.string.err_network_response)
            KneebuUtils.showSnackBar(errorMsg, activity!!)
        }
    }

    /**
     * The touch-waiting state hides both the touch row and the bottom area that holds the send
     * controls, shows the awaiting text and the cancel link, then watches the current requestId.
     */
    private fun changeTouchStatus() {
        requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.VISIBLE
        requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).text = getString(R.string.awaiting_touch_back)
        requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.rel_profile_details_bottom).visibility =
            View.GONE
        requireView().findViewById<AppCompatTextView>(R.id.tv_cancel_request).visibility = View.VISIBLE
        // Called with the field's current value, so requestId must already hold the touch
        // request's id.
        doValueEventForTimer(requestId)
    }

    /**
     * Swaps the send button for the pending button with matching alpha fades, shows the cancel
     * link, and attaches the listener at requestId, which must already be the new request's id.
     */
    private fun changeRequestStatus() {
        //request pending status
        requireView().findViewById<AppCompatButton>(R.id.btn_send_request).visibility = View.GONE
        requireView().findViewById<AppCompatImageView>(R.id.iv_touch_request).visibility = View.GONE
        requireView().findViewById<AppCompatButton>(R.id.btn_send_request).animate().alpha(0f)
        requireView().findViewById<AppCompatButton>(R.id.btn_request_pending).visibility =
            View.VISIBLE
        requireView().findViewById<AppCompatButton>(R.id.btn_request_pending).animate().alpha(1f)
        requireView().findViewById<AppCompatTextView>(R.id.tv_cancel_request).visibility = View.VISIBLE
        doValueEventForTimer(requestId)

    }

    /**
     * Builds the form for a request of type "request". The rate comes from the rate field, so it
     * is the server's raw rate, not the converted amount shown in tv_rate.
     */
    private fun sendRequest(recurringType:String): Observable<SendRequestModel> {
        val params = HashMap<String, String>()
        params["sp_user_id"] = providerId.toString()
        params["type"] = "request"
        params["category_id"] = categoryId.toString()
        params["rate"] = rate
        params["recurring_type"] = recurringType
        return APIServices().apiInterface.makerequesttosp(params)
    }

    /**
     * Same parameters as sendRequest except "type", which is "touch"; the endpoint and the reply
     * model are the same.
     */
    private fun touchRequest(recurringType:String): Observable<SendRequestModel> {
        val params = HashMap<String, String>()
        params["sp_user_id"] = providerId.toString()
        params["type"] = "touch"
        params["category_id"] = categoryId.toString()
        params["rate"] = rate
        params["recurring_type"] = recurringType
        return APIServices().apiInterface.makerequesttosp(params)
    }

    /*
    * get sp profile details
    * */

    private fun doGetProviderProfile() {
        // Loads the profile once from onViewCreated. The success path checks isAdded before
        // anything else, so a reply after the user left changes nothing.
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(requireActivity(), true)
            providerProfile()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<SPProfileModel?> { response: SPProfileModel? ->
                    if (!isAdded) {
                        return@Consumer //return if fragment is not added
                    }
                    if (response != null) {
                        if (response.status == 200) {
                            KneebuUtils.dismissProgressDialog()
                            // An empty image list shows the "no photos" text in place of the photo
                            // list; setupUI still sets an adapter on the hidden list.
                            if (response.data!!.spimages.isEmpty()) {
                                requireView().findViewById<AppCompatTextView>(R.id.txt_empty_photos).visibility =
                                    View.VISIBLE
                                requireView().findViewById<RecyclerView>(R.id.rv_photos).visibility =
                                    View.GONE
                            } else {
                                requireView().findViewById<AppCompatTextView>(R.id.txt_empty_photos).visibility = View.GONE
                                requireView().findViewById<RecyclerView>(R.id.rv_photos).visibility =
                                    View.VISIBLE
                            }
                            // setupUI runs only for status 200; any other status only shows the
                            // server message.
                            setupUI(response.data!!)
                        } else {
                            KneebuUtils.dismissProgressDialog()
                            KneebuUtils.showSnackBar(response.message, activity)
                        }
                    }
                }, Consumer<Throwable> { e: Throwable ->
                    KneebuUtils.dismissProgressDialog()
                    Log.e("API error", e.toString())
                    if (!isAdded) return@Consumer
                    val msg = getString(R.string.something_went_wrong)
                    KneebuUtils.showSnackBar(msg, activity!!)
                })
        } else {
            val errorMsg = getString(R.string.err_network_response)
            KneebuUtils.showSnackBar(errorMsg, activity!!)
        }
    }

    /**
     * Uses "cat_id" for the category, while the request calls send it as "category_id".
     */
    private fun providerProfile(): Observable<SPProfileModel> {
        val params = HashMap<String, String>()
        params["sp_user_id"] = providerId.toString()
        params["cat_id"] = categoryId.toString()
        return APIServices().apiInterface.getSPProfile(params)
    }

    /**
     * Fills the profile views from one server reply, records the ids and status, and decides the
     * controls in two passes: first by data.status, then by data.is_available. Because the
     * availability pass runs last, its visibility choices override the status pass for the same
     * views.
     */
    private fun setupUI(data: SPProfileData) {
        // The profile's request_id becomes the listener key for onResume, onPause and cancel; the
        // listener leaves the path of the id it was attached under first (0 before the profile).
        FirebaseHelper.getRequestIdListener(requestId).removeEventListener(requestIdValueEventListner)
        requestId = data.request_id
        companyId = data.company_id
        companyName = data.company_name
        providerFirstName = data.first_name
        // Only an empty company_name hides the company line; any other value, including blank
        // spaces, is shown.
        if (data.company_name != "") {
            requireView().findViewById<AppCompatTextView>(R.id.txt_company_name).visibility = View.VISIBLE
            requireView().findViewById<AppCompatTextView>(R.id.txt_company_name).text =
                data.company_name
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.txt_company_name).visibility = View.GONE
        }
        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title)
            .text =
            getString(R.string.fullname, data.first_name, data.last_name)
        requireView().findViewById<AppCompatTextView>(R.id.txt_user_name).text = getString(R.string.fullname, data.first_name, data.last_name)
        requireView().findViewById<AppCompatTextView>(R.id.txtSpokenLangs).text =
            data.spoken_language
        requireView().findViewById<SimpleDraweeView>(R.id.sdv_sp_profile).setImageURI(data.profile_image)
        // The number is the country code and phone joined by a space; the plus string resource is
        // put in front only when the joined text does not already contain it.
        phoneWithCountryCode = data.country_code + " " + data.phone
        if (!phoneWithCountryCode.contains(getString(R.string.plus)))
            phoneWithCountryCode = getString(R.string.plus) + phoneWithCountryCode
        val strReviews = getString(R.string.plus_review)

        // Counts above 5 are shown through roundDown5. Counts of 5 or fewer are shown exactly,
        // whether 1 or otherwise.
        if (data.total_reviews > 5) {
            var totalReviews = KneebuUtils.roundDown5(data.total_reviews).toString()
            requireView().findViewById<AppCompatTextView>(R.id.txt_rating_reviews).text =
                "$totalReviews $strReviews"
        } else if (data.total_reviews == 1) {

            var totalReviews = data.total_reviews.toString()
            requireView().findViewById<AppCompatTextView>(R.id.txt_rating_reviews).text =
                "$totalReviews $strReviews"
        } else {
            var totalReviews = data.total_reviews.toString()
            requireView().findViewById<AppCompatTextView>(R.id.txt_rating_reviews).text =
                "$totalReviews $strReviews"
        }

        var aboutHer =
            (getString(R.string.about_whom) + " " + data.first_name + " " + data.last_name)
        requireView().findViewById<AppCompatTextView>(R.id.tv_about_whom).text = aboutHer
        requireView().findViewById<AppCompatTextView>(R.id.txt_about_user).text = data.about_me

        // With no stored local currency, the raw rate is shown; otherwise the rate is converted
        // with that value first. Both paths show userData.currency_symbol, so a change to the
        // stored user only appears after the next setupUI.
        val localCurrency = KneebuApplication.getLocalCurrencyValue(KneebuApplication.pref)
        if (TextUtils.isEmpty(localCurrency)) {
            requireView().findViewById<AppCompatTextView>(R.id.tv_rate).text =
                getString(
                    R.string.rate_per_Hour,
                    userData.currency_symbol,
                    KneebuUtils.getInDecimalPoint(data.rate)
                )
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.tv_rate).text =
                getString(
                    R.string.rate_per_Hour,
                    userData.currency_symbol,
                    KneebuUtils.getInDecimalPoint(
                        KneebuUtils.getTheLocalCurrencyValue(
                            data.rate,
                            localCurrency
                        )
                    )
                )
        }

        // Stored after the display text, and always from data.rate, so the server receives the
        // unconverted value whatever tv_rate shows.
        rate = data.rate.toString()
        requireView().findViewById<AppCompatRatingBar>(R.id.rating_bar_reviews).rating =
            data.average_rating.toFloat()

        requireView().findViewById<RecyclerView>(R.id.rv_photos).adapter =
            SPProfilePhotosAdapter(data.spimages, requireActivity())

        requireView().findViewById<RecyclerView>(R.id.rv_service_offered)
            .adapter = SPCategoriesAdapter(data.spcategories) { }
        // The first category whose id equals categoryId gives the name; if none matches, or the
        // matched name is empty, data.category_name is used.
        for (category in data.spcategories) {
            if (category.category_id == categoryId) {
                categoryName = category.category_name
                break
            }
        }
        if (categoryName.isEmpty()) categoryName = data.category_name

        // Each status is compared with a string resource, except "pause", which is a literal. The
        // first match wins, and a status matching none of them leaves the buttons as the layout
        // and initViews set them.
        serviceStatus = data.status
        if (data.status == getString(R.string.rejected)) {  //rejected service
            // show button to send service request
            requireView().findViewById<AppCompatButton>(R.id.btn_send_request).visibility = View.VISIBLE
            requireView().findViewById<AppCompatImageView>(R.id.iv_touch_request).visibility =
                View.VISIBLE
        } else if (data.status == getString(R.string.blank)) {
            // show button to send service request
            requireView().findViewById<AppCompatButton>(R.id.btn_send_request).visibility = View.VISIBLE
            requireView().findViewById<AppCompatImageView>(R.id.iv_touch_request).visibility =
                View.VISIBLE
            requireView().findViewById<AppCompatButton>(R.id.btn_request_pending).visibility =
                View.GONE
            requireView().findViewById<AppCompatTextView>(R.id.tv_cancel_request).visibility = View.GONE

            setStatusForCallChat(false)
        } else if (data.status == getString(R.string.end_accepted)) {  //after end work of service request
            // A finished service with pending payment goes straight to the after-start screen;
            // requestId was already set from data.request_id at the top of this method.
            if (data.payment_status == getString(R.string.pending)) { //payment pending
                requestId = data.request_id
                openAfterStartFragment()
            } else if (data.review_submitted == "no") {
                // With no review submitted, a screen opened from the map offers a new request,
                // while any other origin opens the after-payment screen for this request.
                if (fragmentScreenName == "map_fragment") { // show button to send service request
                    requireView().findViewById<AppCompatButton>(R.id.btn_send_request).visibility = View.VISIBLE
                    requireView().findViewById<AppCompatImageView>(R.id.iv_touch_request).visibility =
                        View.VISIBLE
                    requireView().findViewById<AppCompatButton>(R.id.btn_request_pending).visibility =
                        View.GONE
                    requireView().findViewById<AppCompatTextView>(R.id.tv_cancel_request).visibility = View.GONE
                } else {
                    requestId = data.request_id
                    openAfterPayment()
                }
            } else {  // show button to send service request
                requireView().findViewById<AppCompatButton>(R.id.btn_send_request).visibility = View.VISIBLE
                requireView().findViewById<AppCompatImageView>(R.id.iv_touch_request).visibility =
                    View.VISIBLE
                requireView().findViewById<AppCompatButton>(R.id.btn_request_pending).visibility =
                    View.GONE
                requireView().findViewById<AppCompatTextView>(R.id.tv_cancel_request).visibility = View.GONE
            }
            // Runs after every end_accepted case, including those that have just queued a move to
            // another screen.
            setStatusForCallChat(false)

        } else if (data.status == getString(R.string.pending)) {
            // In the pending state chat and call stay dimmed; a touch request shows the
            // awaiting-touch state, any other type shows the pending button and starts watching
            // the request.
            setStatusForCallChat(false)
            if (data.request_type == getString(R.string.touch_small)){
                changeTouchStatus()
            }else{
            //after request pending
            requireView().findViewById<AppCompatImageView>(R.id.iv_touch_request).visibility = View.GONE
            requireView().findViewById<AppCompatButton>(R.id.btn_send_request).visibility = View.GONE
            requireView().findViewById<AppCompatButton>(R.id.btn_send_request).animate().alpha(0f)
            requireView().findViewById<AppCompatButton>(R.id.btn_request_pending).visibility =
                View.VISIBLE
            requireView().findViewById<AppCompatButton>(R.id.btn_request_pending).animate().alpha(1f)
            requireView().findViewById<AppCompatTextView>(R.id.tv_cancel_request).visibility = View.VISIBLE
            // data.request_id equals requestId at this point, since setupUI copied it at the
            // start.
            doValueEventForTimer(data.request_id)}

        } else if (data.status == getString(R.string.not_started)) {
            //after request accepted
            requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility =
                View.VISIBLE
            requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).text =
                getString(R.string.req_accept)
            requireView().findViewById<AppCompatButton>(R.id.btn_send_request).visibility = View.GONE
            requireView().findViewById<AppCompatImageView>(R.id.iv_touch_request).visibility = View.GONE
            requireView().findViewById<AppCompatButton>(R.id.btn_request_pending).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn).visibility = View.GONE
            requireView().findViewById<AppCompatTextView>(R.id.tv_cancel_request).visibility = View.GONE
            // not_started and started_rejected share the same result: accepted text shown, all
            // request controls hidden, the listener attached and chat and call enabled.
            requestId = data.request_id
            doValueEventForTimer(data.request_id)
            setStatusForCallChat(true)
        }else if (data.status == getString(R.string.started_rejected)) {
             //after request accepted
            requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility =
                View.VISIBLE
            requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).text =
                getString(R.string.req_accept)
            requireView().findViewById<AppCompatButton>(R.id.btn_send_request).visibility = View.GONE
            requireView().findViewById<AppCompatImageView>(R.id.iv_touch_request).visibility = View.GONE
            requireView().findViewById<AppCompatButton>(R.id.btn_request_pending).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn).visibility = View.GONE
            requireView().findViewById<AppCompatTextView>(R.id.tv_cancel_request).visibility = View.GONE
            requestId = data.request_id
            doValueEventForTimer(data.request_id)
            setStatusForCallChat(true)
        }else if (data.status == getString(R.string.started_not_accepted)) {  //after start work
            // Work already started or ended, paused or in progress all leave this screen for the
            // after-start screen, which also removes the listener.
            openAfterStartFragment()
        } else if (data.status == getString(R.string.end_not_accepted)) { // after end work
            openAfterStartFragment()
        } else if (data.status == "pause") {
            openAfterStartFragment()
        } else if (data.status == getString(R.string.in_progress)) {
            openAfterStartFragment()
        }
        // is_available is converted with toInt(); 0 gives the grey marker, 1 the online marker, 2
        // the red marker, and any other value changes nothing below.
        providerIsAvailable = data.is_available.toInt()
        //set status on toolbar
        when (data.is_available.toInt()) {
            // Unavailable provider: the send controls are hidden and the touch row is offered
            // unless the request is already accepted (not_started or started_rejected).
            0 -> {
                requireView().findViewById<AppCompatImageView>(
                    R.id.iv_sp_status
                ).setBackgroundResource(R.drawable.grey_circle)
                requireView().findViewById<AppCompatButton>(R.id.btn_send_request).visibility = View.GONE
                requireView().findViewById<AppCompatImageView>(R.id.iv_touch_request).visibility = View.GONE
                if (serviceStatus == getString(R.string.not_started))
                    requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn).visibility =
                        View.GONE
                else if (serviceStatus == getString(R.string.started_rejected))
                    requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn).visibility =
                        View.GONE
                else requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn).visibility =
                    View.VISIBLE
                // A touch request in progress overrides the touch row just decided, since
                // changeTouchStatus hides it again; when the pending branch above already called
                // it, the listener is still registered once because doValueEventForTimer removes
                // before adding.
                if (data.request_type == getString(R.string.touch_small))
                    changeTouchStatus()
                requireView().findViewById<RelativeLayout>(R.id.rel_profile_details_bottom).visibility =
                    View.GONE
                // A pending normal request keeps the pending button and cancel link, and shows the
                // bottom area again after it was hidden just above.
                if (data.request_type == getString(R.string.request) && data.status == getString(R.string.pending)) {
                    requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn).visibility =
                        View.GONE
                    requireView().findViewById<AppCompatButton>(R.id.btn_send_request).visibility = View.GONE
                    requireView().findViewById<AppCompatImageView>(R.id.iv_touch_request).visibility = View.GONE
                    requireView().findViewById<AppCompatButton>(R.id.btn_send_request).animate()
                        .alpha(0f)
                    requireView().findViewById<AppCompatButton>(R.id.btn_request_pending).visibility =
                        View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.rel_profile_details_bottom).visibility =
                        View.VISIBLE
                    requireView().findViewById<AppCompatButton>(R.id.btn_request_pending).animate()
                        .alpha(1f)
                    requireView().findViewById<AppCompatTextView>(R.id.tv_cancel_request).visibility =
                        View.VISIBLE
                }
            }
            // An online provider always gets the bottom send area and never the touch row,
            // whatever the status pass chose for them.
            1 -> {
                requireView().findViewById<AppCompatImageView>(
                    R.id.iv_sp_status
                ).setBackgroundResource(R.drawable.online_user)
                requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.rel_profile_details_bottom).visibility =
                    View.VISIBLE
            }

            // Same as the unavailable case, except end_not_accepted also hides the touch row here.
            2 -> {
                requireView().findViewById<AppCompatImageView>(
                    R.id.iv_sp_status
                ).setBackgroundResource(R.drawable.circle_red)
                requireView().findViewById<AppCompatButton>(R.id.btn_send_request).visibility = View.GONE
                requireView().findViewById<AppCompatImageView>(R.id.iv_touch_request).visibility =
                    View.GONE
                if (serviceStatus == getString(R.string.not_started))
                    requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn).visibility =
                        View.GONE
                else if (serviceStatus == getString(R.string.started_rejected))
                    requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn).visibility =
                        View.GONE
                else if (serviceStatus == getString(R.string.end_not_accepted)) {
                    requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn).visibility =
                        View.GONE
                } else requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn).visibility =
                    View.VISIBLE


                if (data.request_type == getString(R.string.touch_small))
                    changeTouchStatus()
                requireView().findViewById<RelativeLayout>(R.id.rel_profile_details_bottom).visibility =
                    View.GONE
                if (data.request_type == getString(R.string.request) && data.status == getString(R.string.pending)) {
                    requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn).visibility =
                        View.GONE
                    requireView().findViewById<AppCompatButton>(R.id.btn_send_request).visibility = View.GONE
                    requireView().findViewById<AppCompatImageView>(R.id.iv_touch_request).visibility = View.GONE
                    requireView().findViewById<AppCompatButton>(R.id.btn_send_request).animate()
                        .alpha(0f)
                    requireView().findViewById<AppCompatButton>(R.id.btn_request_pending).visibility =
                        View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.rel_profile_details_bottom).visibility =
                        View.VISIBLE
                    requireView().findViewById<AppCompatButton>(R.id.btn_request_pending).animate()
                        .alpha(1f)
                    requireView().findViewById<AppCompatTextView>(R.id.tv_cancel_request).visibility =
                        View.VISIBLE
                }
            }

        }


    }

    /**
     * Sets the chat and call icons to full or dimmed alpha and replaces both click handlers, which
     * capture isVisible; a later call with the other value therefore changes what a tap does.
     */
    private fun setStatusForCallChat(isVisible: Boolean) {
        if(isVisible){
            requireView().findViewById<AppCompatImageView>(R.id.iv_chat).animate().alpha(1.0f)
            requireView().findViewById<AppCompatImageView>(R.id.iv_phone).animate().alpha(1.0f)
        }else{
            requireView().findViewById<AppCompatImageView>(R.id.iv_chat).animate().alpha(0.7f)
            requireView().findViewById<AppCompatImageView>(R.id.iv_phone).animate().alpha(0.7f)
        }
        // A dimmed chat icon only shows a hint; an enabled one adds the chat screen over this one
        // with provider_id as its argument.
        requireView().findViewById<AppCompatImageView>(R.id.iv_chat).setOnClickListener {
            if(!isVisible){
                activity?.let { it1 ->
                    KneebuUtils.showSnackBar(getString(R.string.chat_feature_icon),
                        it1
                    )
                }
            }else {
                val chatFragment = ChatFragment()
                val bundle = Bundle()
                bundle.putInt("provider_id", providerId)
                chatFragment.arguments = bundle
                val ft = activity?.supportFragmentManager?.beginTransaction()
                ft?.addToBackStack(null)
                ft?.add(R.id.frameContainer, chatFragment)?.commit()
            }
        }
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call, so
        // no call permission is needed here.
        requireView().findViewById<AppCompatImageView>(R.id.iv_phone)
            .setOnClickListener {
                if (!isVisible) {
                    activity?.let { it1 ->
                        KneebuUtils.showSnackBar(
                            getString(R.string.phone_feature_icon),
                            it1
                        )
                    }
                } else{
                val intent = Intent(
                    Intent.ACTION_DIAL,
                    Uri.fromParts("tel", phoneWithCountryCode, null)
                )
                startActivity(intent)
            }
        }
    }

    /**
     * Detaches the listener before leaving, so a later status change cannot reach this fragment's
     * views. The top back-stack entry is popped and the after-start screen is added with its own
     * entry.
     */
    private fun openAfterStartFragment() {
        FirebaseHelper.getRequestIdListener(requestId).removeEventListener(
            requestIdValueEventListner
        )
        val afterStartWorkFragment = AfterStartWorkFragment()
        val bundle = Bundle()
        bundle.putInt("cat_id", categoryId)
        bundle.putInt("provider_id", providerId)
        bundle.putString("cat_name", categoryName)
        afterStartWorkFragment.arguments = bundle
        // popBackStack is queued rather than done at once, so the add below commits after it and
        // the new screen takes the popped entry's place.
        activity?.supportFragmentManager?.popBackStack()
        val ft =
            activity?.supportFragmentManager?.beginTransaction()
        ft?.add(R.id.frameContainer, afterStartWorkFragment)?.addToBackStack(null)?.commit()
    }

    /**
     * Reached only from onActivityResult; task_for tells the payment screen which task to perform,
     * and it is added on top with a back-stack entry.
     */
    private fun openPaymentMethodFragment() {
        val paymentFragment = PaymentMethodFragment()
        val bundle = Bundle()
        bundle.putString("task_for", "update_card_details")
        paymentFragment.arguments = bundle
        val ft = activity?.supportFragmentManager?.beginTransaction()
        ft?.add(R.id.frameContainer, paymentFragment)?.addToBackStack(null)?.commit()
    }

    /**
     * request_id is passed as a String, unlike the Int ids. Like openAfterStartFragment, it pops
     * the top entry before adding the new screen.
     */
    private fun openAfterPayment() {
        val bundle = Bundle()
        bundle.putInt("cat_id", categoryId)
        bundle.putInt("provider_id", providerId)
        bundle.putString("cat_name", categoryName)
        bundle.putString("request_id", requestId.toString())
        val afterPaymentFragment = AfterPaymentFragment()
        afterPaymentFragment.arguments = bundle
        activity?.supportFragmentManager?.popBackStack()
        val ft =
            activity?.supportFragmentManager?.beginTransaction()
        ft?.add(R.id.frameContainer, afterPaymentFragment)?.addToBackStack(null)?.commit()

    }

    /**
     * Removing first makes repeated calls for the same id keep exactly one registration on that
     * path. It only touches the given id's path, so callers must remove the listener from a
     * previous id themselves.
     */
    private fun doValueEventForTimer(requestId: Int) {
        FirebaseHelper.getRequestIdListener(requestId).removeEventListener(
            requestIdValueEventListner
        )
        FirebaseHelper.getRequestIdListener(requestId).addValueEventListener(
            requestIdValueEventListner
        )
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the registration in onCreateView; after this no bus message reaches the
        // fragment.
        GlobalBus.getBus().unregister(this)
        // Removal uses the current requestId; the listener left any earlier id's path when the id
        // changed.
        FirebaseHelper.getRequestIdListener(requestId).removeEventListener(
            requestIdValueEventListner
        )
    }

    /**
     * Stops status updates while the screen is not in front; onResume attaches the listener again.
     */
    override fun onPause() {
        super.onPause()
        FirebaseHelper.getRequestIdListener(requestId).removeEventListener(
            requestIdValueEventListner
        )
    }

    /**
     * Pairs with onPause, so each return to this screen watches the current requestId again.
     */
    override fun onResume() {
        super.onResume()
        // Before the profile loads, requestId is 0, so this listens on the path for 0 until setupUI
        // moves it. The status checks below only repeat the same single registration.
        doValueEventForTimer(requestId)
        if (serviceStatus == getString(R.string.not_started)) {
            doValueEventForTimer(requestId)
        } else if (serviceStatus == getString(R.string.end_accepted)) {
            doValueEventForTimer(requestId)
        } else if (serviceStatus == getString(R.string.pending)) {
            doValueEventForTimer(requestId)
        } else if (serviceStatus == getString(R.string.started_rejected)) {
            doValueEventForTimer(requestId)
        }
    }


    /**
     * The dialog is not cancelable, so only No or Yes closes it. Yes cancels only when a request
     * id is known.
     */
    private fun alertCancelRequest() {
        val alertDialog =
            androidx.appcompat.app.AlertDialog.Builder(requireActivity(), R.style.AlertDialogStyle)
                .create()
        alertDialog.setTitle(getString(R.string.cancel_request))
        alertDialog.setMessage(getString(R.string.cancel_request_alert))
        alertDialog.setCancelable(false)
        alertDialog.setButton(
            DialogInterface.BUTTON_NEGATIVE,
            getString(R.string.No),
            DialogInterface.OnClickListener { _: DialogInterface?, _: Int ->
                alertDialog.dismiss()
            })
        alertDialog.setButton(
            DialogInterface.BUTTON_POSITIVE,
            getString(R.string.Yes),
            DialogInterface.OnClickListener { _: DialogInterface?, _: Int ->
                alertDialog.dismiss()
                // requestId is 0 before the profile loads or when the profile had no request id;
                // the cancel call then is skipped with a fixed message.
                if (requestId != 0) {
                    callCancelSentRequest()
                } else {
                    KneebuUtils.showSnackBar(
                        "Something went wrong",
                        activity as Activity
                    )
                }
            })
        alertDialog.show()
    }

    /*Api call for Cancel Request*/
    private fun callCancelSentRequest() {
        // Same offline and error handling as callSendRequest; on success the buttons are rebuilt
        // from providerIsAvailable and serviceStatus from the last profile load.
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(requireActivity(), true)
            cancelRequest()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<CommonModel?> { response: CommonModel? ->
                    // The reply can come after the user left the screen, whose views are gone.
                    if (!isAdded) return@Consumer
                    if (response != null) {
                        if (response.status == 200) {
                            KneebuUtils.dismissProgressDialog()
                            KneebuUtils.showSnackBar(response.message, activity!!)

                            requireView().findViewById<AppCompatTextView>(R.id.tv_cancel_request).visibility =
                                View.GONE
                            requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility =
                                View.GONE
                            // Mirrors the availability pass in setupUI, but the online case also
                            // shows the send controls again and hides the pending button.
                            when (providerIsAvailable) {
                                0 -> {
                                    requireView().findViewById<AppCompatImageView>(
                                        R.id.iv_sp_status
                                    ).setBackgroundResource(R.drawable.grey_circle)
                                    requireView().findViewById<AppCompatButton>(R.id.btn_send_request).visibility =
                                        View.GONE
                                    requireView().findViewById<AppCompatImageView>(R.id.iv_touch_request).visibility =
                                        View.GONE
                                    // For an unavailable provider the touch row comes back unless
                                    // the stored status is not_started or started_rejected.
                                    if (serviceStatus == getString(R.string.not_started)) requireView().findViewById<RelativeLayout>(
                                        R.id.rel_touch_btn
                                    ).visibility =
                                        View.GONE else if (serviceStatus == getString(R.string.started_rejected)) requireView().findViewById<RelativeLayout>(
                                        R.id.rel_touch_btn
                                    ).visibility =
                                        View.GONE else requireView().findViewById<RelativeLayout>(
                                        R.id.rel_touch_btn
                                    ).visibility = View.VISIBLE
                                    requireView().findViewById<RelativeLayout>(R.id.rel_profile_details_bottom).visibility =
                                        View.GONE
                                }

                                // Online provider: the send button and touch hint return at full
                                // alpha and the pending button fades out and hides.
                                1 -> {
                                    requireView().findViewById<AppCompatImageView>(
                                        R.id.iv_sp_status
                                    ).setBackgroundResource(R.drawable.online_user)
                                    requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn).visibility =
                                        View.GONE
                                    requireView().findViewById<RelativeLayout>(R.id.rel_profile_details_bottom).visibility =
                                        View.VISIBLE
                                    requireView().findViewById<AppCompatButton>(R.id.btn_send_request).visibility =
                                        View.VISIBLE
                                    requireView().findViewById<AppCompatImageView>(R.id.iv_touch_request).visibility =
                                        View.VISIBLE
                                    requireView().findViewById<AppCompatButton>(R.id.btn_send_request)
                                        .animate()
                                        .alpha(1f)
                                    requireView().findViewById<AppCompatButton>(R.id.btn_request_pending).animate()
                                        .alpha(0f)
                                    requireView().findViewById<AppCompatButton>(R.id.btn_request_pending).visibility =
                                        View.GONE
                                }

                                // Like the unavailable case, except end_not_accepted also keeps
                                // the touch row hidden.
                                2 -> {
                                    requireView().findViewById<AppCompatImageView>(
                                        R.id.iv_sp_status
                                    ).setBackgroundResource(R.drawable.circle_red)
                                    requireView().findViewById<AppCompatButton>(R.id.btn_send_request).visibility =
                                        View.GONE
                                    requireView().findViewById<AppCompatImageView>(R.id.iv_touch_request).visibility =
                                        View.GONE
                                    if (serviceStatus == getString(R.string.not_started))
                                        requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn).visibility =
                                            View.GONE
                                    else if (serviceStatus == getString(R.string.started_rejected)) {
                                        requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn).visibility =
                                            View.GONE
                                    } else if (serviceStatus == getString(R.string.end_not_accepted)) {
                                        requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn).visibility =
                                            View.GONE
                                    } else requireView().findViewById<RelativeLayout>(R.id.rel_touch_btn).visibility =
                                        View.VISIBLE
                                    requireView().findViewById<RelativeLayout>(R.id.rel_profile_details_bottom).visibility =
                                        View.GONE
                                }
                            }
                            // After any successful cancel, chat and call are dimmed and their taps
                            // only show hints.
                            setStatusForCallChat(false)

                        } else {
                            KneebuUtils.dismissProgressDialog()
                            KneebuUtils.showSnackBar(response.message, activity)
                        }
                    }
                }, Consumer<Throwable> { e: Throwable ->
                    KneebuUtils.dismissProgressDialog()
                    Log.e("API error", e.toString())
                    if (!isAdded) return@Consumer
                    val msg = getString(R.string.something_went_wrong)
                    KneebuUtils.showSnackBar(msg, activity!!)
                })
        } else {
            val errorMsg = getString(R.string.err_network_response)
            KneebuUtils.showSnackBar(errorMsg, activity!!)
        }
    }


    /**
     * Sends the current requestId as text, so the request cancelled is whichever id was stored
     * last, from the profile or from the latest send or touch reply.
     */
    private fun cancelRequest(): Observable<CommonModel> {
        return APIServices().apiInterface.cancelservicerequest(requestId.toString())
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the request code in successOTPVerification with RESULT_OK continues; other codes
        // and other results are ignored.
        if (requestCode == successOTPVerification) {
            if (resultCode == Activity.RESULT_OK) {
                openPaymentMethodFragment()
            }
        }
    }

    /**
     * With no threadMode given, EventBus calls this on the thread that posted the event, so
     * initViews touches views only when the event is posted from the main thread.
     */
    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        // "refresh_card_details" reloads the stored user, whose currency symbol is used by the
        // next setupUI; it does not redraw the current rate text.
        if (activityFragmentMessage.message == "refresh_card_details") {
            userData = KneebuApplication.getLoggedInUser(KneebuApplication.pref)
        } else if (activityFragmentMessage.message == getString(R.string.refresh_language)) {
            // Reapplies only the fixed labels from initViews; texts set in setupUI from the
            // profile stay as they are until the profile loads again.
            initViews()
        }
    }
}
