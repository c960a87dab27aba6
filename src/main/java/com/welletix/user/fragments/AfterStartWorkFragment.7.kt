package com.welletix.user.fragments

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import androidx.appcompat.widget.AppCompatTextView
import com.google.gson.Gson
import com.welletix.user.KneebuApplication
import com.welletix.user.R
import com.welletix.user.models.PaymentDetailsModel
import com.welletix.user.models.PaypalModel
import com.welletix.user.models.SPProfileData
import com.welletix.user.retrofit.APIServices
import com.welletix.user.utils.BaseFragment
import com.welletix.user.utils.Connectivity
import com.welletix.user.utils.KneebuUtils
import com.paypal.android.sdk.payments.PaymentConfirmation
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import org.json.JSONException

/**
 * Shows labour and other costs for a request and forwards a PayPal confirmation to the payment API
 * that matches spProfileData.recurring_type. requestId must be set before either cost call runs.
 */
class AfterStartWorkFragment : BaseFragment() {
    var requestId: Int = 0
    private var finalTip: Float = 0.0F
    lateinit var spProfileData: SPProfileData
    private var paypalPaymentModel: PaypalModel? = null

    private val PAYPAL_REQUEST_CODE: Int

    /**** Cost Details *****/
    private fun GetCostDetails() {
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
                    // A null response leaves the progress dialog showing, since only the status
                    // branches dismiss it.
                    if (response != null) {
                        if (response.status == 200) {
                            KneebuUtils.dismissProgressDialog()
                            val laborCost = response.data.labour_amount
                            val otherCost = response.data.other_amount
                            val aPref = KneebuApplication.getPref()
                            val local_currency_value: String? = KneebuApplication.getLocalCurrencyValue(aPref)
                            // With no stored local currency value the raw amounts are shown
                            // unconverted; otherwise each amount goes through
                            // getTheLocalCurrencyValue and is formatted by getInDecimalPoint.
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
     * The request id is sent as a string; with the default of 0 the summary is asked for request
     * "0".
     */
    private fun getCostDetails(): Observable<PaymentDetailsModel?> =
        APIServices().apiInterface.getpaymentsummary(requestId.toString())

    /**
     * Same display logic as GetCostDetails, but the summary also depends on
     * spProfileData.history_id.
     */
    private fun callCostDetailsForRecurService() {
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
                        val local_currency_value: String? = KneebuApplication.getLocalCurrencyValue(aPref)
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
     * spProfileData is lateinit, so this throws if it was never assigned before the call.
     */
    private fun getCostDetailsForRecurring(): Observable<PaymentDetailsModel?> =
        APIServices().apiInterface.
            getpaymentsummaryForRecurring(requestId.toString(),spProfileData.history_id)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK for the PayPal request code leads to a payment call; the progress
        // dialog is shown without cancel so the user cannot leave while the confirmation is
        // processed.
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

    private fun paymentConfirmed(data: Intent?) {
        // Every path that does not reach an approved payment dismisses the dialog shown in
        // onActivityResult, so it is never left open on a missing extra.
        if (data != null
            && data.getParcelableExtra<PaymentConfirmation>("com.paypal.android.sdk.paymentConfirmation")!=null){
            val confirmation  =
                    data.getParcelableExtra<PaymentConfirmation>("com.paypal.android.sdk.paymentConfirmation")
            if (confirmation != null) {
                try {
                    KneebuUtils.dismissProgressDialog()
                    // The confirmation is turned into indented JSON text and parsed back with Gson
                    // into PaypalModel, so the field names of PaypalModel must match the SDK's
                    // JSON keys.
                    val paymentResponse: String =
                            confirmation.toJSONObject().toString(4)
                    val paymentModel = Gson().fromJson(paymentResponse, PaypalModel::class.java)
                    // Kept on the fragment so the payment call that follows can use the PayPal
                    // response.
                    paypalPaymentModel = paymentModel
                    Log.i("paymentExample", paymentResponse)
                    val data1 = paymentModel.response
                    // Only an "approved" state triggers a payment call; any other state, or a null
                    // response, leaves the dialog dismissed and does nothing further.
                    if (data1?.state == "approved") {
                        KneebuUtils.showProgressDialog(requireActivity(),false)
                        // Any recurring_type other than exactly "non_recurring", including an
                        // unexpected value, takes the recurring payment path. finalTip is passed
                        // as it stands and defaults to 0.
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
