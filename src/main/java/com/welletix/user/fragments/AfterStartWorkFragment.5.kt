package com.welletix.user.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.welletix.user.KneebuApplication
import com.welletix.user.R
import com.welletix.user.customDialogs.PaymentDetailsDialog
import com.welletix.user.firebasedb.FirebaseHelper
import com.welletix.user.models.CommonModel
import com.welletix.user.models.PaymentDetailsModel
import com.welletix.user.models.SPProfileData
import com.welletix.user.models.SPProfileModel
import com.welletix.user.retrofit.APIServices
import com.welletix.user.utils.BaseFragment
import com.welletix.user.utils.Connectivity
import com.welletix.user.utils.Events
import com.welletix.user.utils.GlobalBus
import com.welletix.user.utils.KneebuUtils
import com.paypal.android.sdk.payments.PayPalPayment
import com.paypal.android.sdk.payments.PayPalService
import com.paypal.android.sdk.payments.PaymentActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers.mainThread
import io.reactivex.schedulers.Schedulers.io
import java.math.BigDecimal
import org.greenrobot.eventbus.Subscribe

class AfterStartWorkFragment : BaseFragment() {
    private var categoryId: Int = 0
    private var requestId: Int = 0
    private var providerId: Int = 0
    private var categoryName: String = ""
    private lateinit var paymentDetailsDialog: PaymentDetailsDialog
    private lateinit var spProfileData: SPProfileData
    var currentServerTimestamp: Long = 0
    private var callCostDetailWS: Int = 0
    private var tvFinalAmount = 0f
    private var finalTip = 0f
    private var showDialog = true
    private val PAYPAL_REQUEST_CODE = 1
    private fun openAfterPayment() {
        val bundle = Bundle()
        bundle.putInt("cat_id", categoryId)
        bundle.putInt("provider_id", providerId)
        bundle.putString("cat_name", categoryName)
        bundle.putString("request_id", requestId.toString())
        val fragment: Fragment = AfterPaymentFragment()
        fragment.arguments = bundle
        // The current back-stack entry is popped before the add. AfterPaymentFragment therefore
        // takes this fragment's place, and back does not return here. request_id travels as a
        // String, while cat_id and provider_id travel as Ints.
        activity?.supportFragmentManager?.popBackStack()
        val fragmentManager = activity?.supportFragmentManager?.beginTransaction()
        fragmentManager?.add(R.id.frameContainer, fragment)?.addToBackStack(null)?.commit()

    }

    private fun doValueEventForTimer() {
        requireView().findViewById<ProgressBar>(R.id.pb_service_in_progress).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.ll_service_started)
                .visibility = View.GONE
        // ServerValue.TIMESTAMP is only a placeholder that the server fills in, so the value is
        // written first and read back in the completion callback. Reading before the write
        // completes would not return the server's clock. The progress bar stays visible until
        // initViews() runs.
        FirebaseHelper.getCurrentTimeStamp(requestId)
                .setValue(ServerValue.TIMESTAMP) { _, _ ->
                    FirebaseHelper.getCurrentTimeStamp(requestId)
                            .addListenerForSingleValueEvent(currentTimeStampValueEventListner)
                }

    }

    private fun providerProfile(): Observable<SPProfileModel> {
        val hashMap = HashMap<String, String>()
        // Both ids go out as strings under the keys the profile endpoint expects.
        hashMap["sp_user_id"] = providerId.toString()
        hashMap["cat_id"] = categoryId.toString()
        return APIServices().apiInterface.getSPProfile(hashMap)
    }

    private fun acceptStartRequest(): Observable<CommonModel> {
        val hashMap = HashMap<String, String>()
        hashMap["status"] = getString(R.string.in_progress)
        hashMap["starttime"] = currentServerTimestamp.toString()
        hashMap["request_id"] = requestId.toString()
        return APIServices().apiInterface.updatetaskstatus(hashMap)
    }

    private fun rejectStartRequest(): Observable<CommonModel> {
        val hashMap = HashMap<String, String>()
        hashMap["status"] = getString(R.string.started_rejected)
        hashMap["request_id"] = requestId.toString()
        return APIServices().apiInterface.updatetaskstatus(hashMap)
    }

    private fun acceptEndRequest(): Observable<CommonModel> {
        val hashMap = HashMap<String, String>()
        hashMap["status"] = getString(R.string.end_accepted)
        // This reuses whatever currentServerTimestamp was last read. No fresh server time is
        // fetched at end, so the endtime equals the most recent value loaded by
        // doValueEventForTimer().
        hashMap["endtime"] = currentServerTimestamp.toString()
        hashMap["request_id"] = requestId.toString()
        return APIServices().apiInterface.updatetaskstatus(hashMap)
    }

    private fun getPaymentSummary(): Observable<PaymentDetailsModel> {
        // These view changes run when the Observable is built, not when it is subscribed, so the
        // payment-pending UI shows even if the request fails.
        requireView().findViewById<AppCompatButton>(R.id.bt_paynow).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.ll_payment_pending).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.ll_started_not_accepted).visibility = View.GONE
        requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.GONE
        return APIServices().apiInterface.getpaymentsummary(requestId.toString())
    }

    private fun rejectEndRequest(): Observable<CommonModel> {
        val hashMap = HashMap<String, String>()
        // Rejecting an end request sets the task back to "in_progress", not to a rejected status.
        hashMap["status"] = getString(R.string.in_progress)
        hashMap["request_id"] = requestId.toString()
        return APIServices().apiInterface.updatetaskstatus(hashMap)
    }


    private val currentTimeStampValueEventListner = object : ValueEventListener {
        override fun onDataChange(p0: DataSnapshot) {
            if (p0.exists()) {
                // The read-back value is epoch milliseconds from the server clock.
                // acceptStartRequest() sends it as "starttime", and acceptEndRequest() sends it as
                // "endtime".
                currentServerTimestamp = p0.value.toString().toLong()

                // A zero timestamp means no usable server time was read, so the start is never
                // reported with starttime 0. The network-error snackbar covers this case as well
                // as the offline one.
                if (currentServerTimestamp != 0L && KneebuUtils.isNetworkAvailable(requireContext())) {
                    KneebuUtils.showProgressDialog(
                            requireActivity(),
                            true
                    )
                    acceptStartRequest().subscribeOn(io()).observeOn(mainThread())
                            .subscribe({ sendProviderProfileResponse ->
                                if (!isAdded) return@subscribe
                                if (sendProviderProfileResponse.status == 200) {
                                    KneebuUtils.dismissProgressDialog()
                                    initViews()
                                } else {
                                    KneebuUtils.dismissProgressDialog()
                                    KneebuUtils.showSnackBar(sendProviderProfileResponse.message, this@AfterStartWorkFragment.requireActivity() as Activity)
                                }
                            }) {
                                Log.e("API error", it.toString())
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(
                                        getString(R.string.something_went_wrong),
                                        requireActivity() as Activity)
                            }
                } else {
                    KneebuUtils.showSnackBar(
                            getString(R.string.err_network_response),
                            requireActivity() as Activity)
                }
            }
        }

        override fun onCancelled(p0: DatabaseError) {
            KneebuUtils.showSnackBar(
                    getString(R.string.something_went_wrong),
                    requireActivity() as Activity)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The listener is removed here as well, in case onPause did not run first.
        FirebaseHelper.getRequestIdListener(requestId).removeEventListener(requestIdValueEventListner)
        GlobalBus.getBus().unregister(this)
        // Stops the PayPal service that the PayPal payment flow uses, so it does not outlive this
        // screen.
        requireContext().stopService(Intent(context, PayPalService::class.java))
        super.onDestroy()
    }
    override fun onPause() {
        super.onPause()
        // The status listener is removed whenever the fragment is paused, so no status changes are
        // handled while it is not visible. This stops transactions from being committed after the
        // state is saved.
        FirebaseHelper.getRequestIdListener(requestId).removeEventListener(requestIdValueEventListner)
    }

    override fun onResume() {
        super.onResume()
        // onResume re-reads the server time and re-sends the start status each time the fragment
        // returns to the front.
        callCostDetailWS = 0
        doValueEventForTimer()
    }

    private val requestIdValueEventListner = object : ValueEventListener {
        override fun onCancelled(error: DatabaseError) {
        }

        override fun onDataChange(snapshot: DataSnapshot) {
            if (snapshot.exists()) {
                if (activity != null) {
                    // Resets the cost-detail flag on every status change, as onResume also does.
                    callCostDetailWS = 0
                    KneebuUtils.logan(
                            "onDataChange: requestIdValueEventListner" + snapshot.getValue(
                                    String::class.java
                            )
                    )
                    // The request node holds a single status string, and each branch below reacts
                    // to one value. The cancelled, start-rejected and expired statuses all take
                    // the same path: acceptEndRequest() and then initViews().
                    if (snapshot.value == getString(R.string.cancelled_status)) {
                        acceptEndRequest().subscribeOn(io()).observeOn(mainThread())
                                .subscribe({ sendProviderProfileResponse ->
                                    if (!isAdded) return@subscribe
                                    if (sendProviderProfileResponse.status == 200) {
                                        KneebuUtils.dismissProgressDialog()
                                        initViews()
                                    } else {
                                        KneebuUtils.dismissProgressDialog()
                                        KneebuUtils.showSnackBar(sendProviderProfileResponse.message, this@AfterStartWorkFragment.requireActivity() as Activity)
                                    }
                                }) {
                                    Log.e("API error", it.toString())
                                    KneebuUtils.dismissProgressDialog()
                                    KneebuUtils.showSnackBar(
                                            getString(R.string.something_went_wrong),
                                            requireActivity() as Activity)
                                }
                    } else if (snapshot.value == getString(R.string.started_rejected)) {
                        acceptEndRequest().subscribeOn(io()).observeOn(mainThread())
                                .subscribe({ sendProviderProfileResponse ->
                                    if (!isAdded) return@subscribe
                                    if (sendProviderProfileResponse.status == 200) {
                                        KneebuUtils.dismissProgressDialog()
                                        initViews()
                                    } else {
                                        KneebuUtils.dismissProgressDialog()
                                        KneebuUtils.showSnackBar(sendProviderProfileResponse.message, this@AfterStartWorkFragment.requireActivity() as Activity)
                                    }
                                }) {
                                    Log.e("API error", it.toString())
                                    KneebuUtils.dismissProgressDialog()
                                    KneebuUtils.showSnackBar(
                                            getString(R.string.something_went_wrong),
                                            requireActivity() as Activity)
                                }
                    } else if (snapshot.value == getString(R.string.expired_status)) {
                        acceptEndRequest().subscribeOn(io()).observeOn(mainThread())
                                .subscribe({ sendProviderProfileResponse ->
                                    if (!isAdded) return@subscribe
                                    if (sendProviderProfileResponse.status == 200) {
                                        KneebuUtils.dismissProgressDialog()
                                        initViews()
                                    } else {
                                        KneebuUtils.dismissProgressDialog()
                                        KneebuUtils.showSnackBar(sendProviderProfileResponse.message, this@AfterStartWorkFragment.requireActivity() as Activity)
                                    }
                                }) {
                                    Log.e("API error", it.toString())
                                    KneebuUtils.dismissProgressDialog()
                                    KneebuUtils.showSnackBar(
                                            getString(R.string.something_went_wrong),
                                            requireActivity() as Activity)
                                }
                    } else if (snapshot.value == getString(R.string.end_status)) {
                        // The extra isAdded check avoids getString() and requireActivity() failing
                        // when the listener fires during teardown, before onPause has removed it.
                        if (isAdded) {
                            acceptEndRequest().subscribeOn(io()).observeOn(mainThread())
                                    .subscribe({
                                        if (!isAdded) return@subscribe
                                        if (it.status == 200) {
                                            KneebuUtils.dismissProgressDialog()
                                            // quoteData supplies the fare breakdown. The
                                            // description from the end-accept response is shown in
                                            // the dialog.
                                            showPaymentDialog(quoteData.basefare.toString(),  quoteData.travelfare.toString(),quoteData.promocodeFare.toString(), quoteData.promocode_type,  quoteData.promocode_value, it.description)
                                        } else {
                                            KneebuUtils.dismissProgressDialog()
                                            KneebuUtils.showSnackBar(it.message, requireActivity() as Activity)
                                        }
                                    }) {
                                        Log.e("API error", it.toString())
                                        KneebuUtils.dismissProgressDialog()
                                        KneebuUtils.showSnackBar(
                                                getString(R.string.something_went_wrong),
                                                requireActivity() as Activity)
                                    }
                        }
                    } else if (snapshot.value == getString(R.string.end_rejected)) {
                        if (isAdded) {
                            rejectEndRequest().subscribeOn(io()).observeOn(mainThread())
                                    .subscribe({ commonModel ->
                                        if (!isAdded) return@subscribe
                                        if (commonModel.status == 200) {
                                            requireView().findViewById<LinearLayout>(R.id.ll_started_not_accepted).visibility =
                                                    View.GONE
                                            KneebuUtils.showSnackBar(commonModel.message, requireActivity() as Activity)
                                            // Writing "in_progress" back to the request node fires
                                            // requestIdValueEventListner again while it is
                                            // attached. That lands in the in_progress branch,
                                            // which rebuilds the views.
                                            FirebaseHelper.getRequestIdListener(requestId).setValue(getString(R.string.in_progress))
                                        } else {
                                            KneebuUtils.dismissProgressDialog()
                                            KneebuUtils.showSnackBar(commonModel.message, this@AfterStartWorkFragment.requireActivity() as Activity)
                                        }
                                    }) {
                                        Log.e("API error", it.toString())
                                        KneebuUtils.dismissProgressDialog()
                                        KneebuUtils.showSnackBar(
                                                getString(R.string.something_went_wrong),
                                                requireActivity() as Activity)
                                    }
                        }
                    } else if (snapshot.value == getString(R.string.cancelled_start_status)) {
                        if (isAdded) {
                            requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility =
                                    View.GONE
                            val paymentDetailsModel = KneebuUtils.jsonConversionPaymentDetails()
                            // The branch is chosen by the locally stored payment details. If the
                            // stored status equals R.string.paid, BeforeStartWorkFragment opens;
                            // otherwise AfterPaymentFragment opens. In both cases the new fragment
                            // is added on top of this one, not swapped in for it.
                            if (paymentDetailsModel.payment_status == context?.getString(R.string.paid)) {
                                val bundle = Bundle()
                                bundle.putInt("cat_id", categoryId)
                                bundle.putInt("provider_id", providerId)
                                bundle.putString("cat_name", categoryName)
                                bundle.putString("request_id", requestId.toString())
                                val fragment = BeforeStartWorkFragment()
                                fragment.arguments = bundle
                                parentFragmentManager.beginTransaction()
                                        .add(R.id.frameContainer, fragment).addToBackStack(null)
                                        .commit()
                            } else {
                                val bundle = Bundle()
                                bundle.putInt("cat_id", categoryId)
                                bundle.putInt("provider_id", providerId)
                                bundle.putString("cat_name", categoryName)
                                bundle.putString("request_id", requestId.toString())
                                val fragment = AfterPaymentFragment()
                                fragment.arguments = bundle
                                parentFragmentManager.beginTransaction()
                                        .add(R.id.frameContainer, fragment).addToBackStack(null)
                                        .commit()
                            }
                        }
                    } else if (snapshot.value == context?.getString(R.string.in_progress)) {
                        initViews()
                    }
                }
            } else {
                // A missing node is only logged, and the screen stays as it is.
                KneebuUtils.logan("onDataChange: requestIdValueEventListner not exist")
            }
        }
    }

    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        // Re-running initViews() redraws the text after the app language changes. The bus
        // registration is undone in onDestroyView.
        if (activityFragmentMessage.message == getString(R.string.refresh_language)) {
            initViews()
        }
    }

    private fun showPaymentDialog(
            serviceCharge: String,
            otherCharge: String,
            promocode: String,
            promocodeType: String,
            promocodeValue: String,
            description: String?
    ) {
        // R.string values are not used for the recurring flags. The code compares against the
        // literals "recurring" and "non_recurring".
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
        // This guard avoids stacking a second dialog if the end status fires more than once.
        if (!paymentDetailsDialog.isDialogShow)
            paymentDetailsDialog.showDialog()

        paymentDetailsDialog.setOnItemClick(object : PaymentDetailsDialog.OnItemClick {
            override fun buttonClick(finalAmount: String, tip: String, paymentDescription: String) {
                // An empty stripe_cust_id means no saved card exists, so the add-card screen
                // collects one first. Otherwise the payment is confirmed directly. The recurring
                // path sends only the tip.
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

            override fun callPaypalPaymentClick(finalAmount: String, tip: String, paymentDescription: String) {
                // This fires the currency refresh, but the value used on the next line is whatever
                // is already stored in preferences.
                KneebuUtils.getCurrencyValueAPI(requireContext(), requireActivity(), "USD", "USD")
                val currencyValue = KneebuApplication.getLocalCurrencyValue(KneebuApplication.pref)
                try {
                    // A comma is treated as the decimal separator, so "12,50" is parsed as 12.50
                    // before currency conversion.
                    if (finalAmount.contains(",")) tvFinalAmount = KneebuUtils.getTheLocalCurrencyValue(finalAmount.replace(",", ".").toDouble(), currencyValue).toFloat()
                    else tvFinalAmount = KneebuUtils.getTheLocalCurrencyValue(finalAmount.toDouble(), currencyValue).toFloat()

                    if (tip.contains(",")) finalTip = tip.replace(",", ".").toFloat()
                    else finalTip = tip.toFloat()

                    //open the paypal activity if the amount is not zero
                    if (tvFinalAmount == 0F) {
                        if (spProfileData.recurring_type == "non_recurring") {
                            callPaypalPaymentApiForNonRecurring(tip.toFloat())
                        } else {
                            callPaypalPaymentApiRecurring(tip.toFloat())
                        }
                    } else {
                        // Example: finalAmount "20.0" and finalTip 5.0 give "25.0", and BigDecimal
                        // parses that string for the sale.
                        val paymentAmount: String = (finalAmount.toDouble() + finalTip).toString()
                        val payment = if (finalAmount.contains(",")) PayPalPayment(BigDecimal(finalAmount.replace(",",".")), "USD", "Service Request", PayPalPayment.PAYMENT_INTENT_SALE)
                        else PayPalPayment(BigDecimal(paymentAmount), "USD", "Service Request", PayPalPayment.PAYMENT_INTENT_SALE)
                        val intent = Intent(context, PaymentActivity::class.java)
                        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, payPalConfig)
                        intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment)
                        startActivityForResult(intent, PAYPAL_REQUEST_CODE)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.d("AfterStartWorkFragment", Unit.toString())
                    KneebuUtils.showSnackBar(getString(R.string.something_went_wrong), requireActivity())
                }
            }
        })
    }

    private fun callPaypalPaymentApiForNonRecurring(tip: Float) {
        // The check is skipped silently when the fragment has no activity.
        if (activity != null) {
            if (Connectivity.isConnected(requireActivity())) {
                KneebuUtils.showProgressDialog(requireActivity(), true)

                payPalPayoutsForNonRecurring(tip).subscribeOn(io()).observeOn(mainThread()).subscribe({
                    if (!isAdded) return@subscribe
                    // Only status 200 counts as success. Any other status shows the server's
                    // message.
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


}
