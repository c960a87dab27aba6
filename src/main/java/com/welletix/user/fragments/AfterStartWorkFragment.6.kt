package com.welletix.user.fragments

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.google.firebase.database.ServerValue
import com.welletix.user.KneebuApplication
import com.welletix.user.R
import com.welletix.user.firebasedb.FirebaseHelper
import com.welletix.user.firebasedb.firebasemodels.FirebaseRequestModel
import com.welletix.user.models.CommonModel
import com.welletix.user.models.PaypalModel
import com.welletix.user.models.SPProfileData
import com.welletix.user.models.SignUpModelData
import com.welletix.user.retrofit.APIServices
import com.welletix.user.utils.BaseFragment
import com.welletix.user.utils.Connectivity
import com.welletix.user.utils.Events
import com.welletix.user.utils.GlobalBus
import com.welletix.user.utils.KneebuUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class AfterStartWorkFragment : BaseFragment() {
    private var categoryId: Int = 0
    private var providerId: Int = 0
    private var categoryName: String? = ""
    private var serviceStartTime: Long = 0L
    private var totalTimeInMiliSeconds: Long = 0L
    var requestId : Int=0
    var currentServerTimestamp:Long=0
    lateinit var spProfileData: SPProfileData
    private var paypalPaymentModel: PaypalModel? = null
    private lateinit var userData: SignUpModelData

    /**
     * All three branches make the same call and differ only in the payment id passed: the PayPal
     * response id when both the model and its id exist, otherwise null. The response!! throws if a
     * model is set but its response is null.
     */
    private fun payPalPayoutsForNonRecurring(tip: Float): Observable<CommonModel>? {
        return if (paypalPaymentModel != null) {
            if (paypalPaymentModel!!.response!!.id != null) {
                APIServices().apiInterface.confirmPaypalPayouts(userData.promocode_id, tip, requestId,
                    paypalPaymentModel!!.response!!.id
                )
            } else {
                APIServices().apiInterface.confirmPaypalPayouts(userData.promocode_id, tip, requestId,
                    null
                )
            }
        } else {
            APIServices().apiInterface.confirmPaypalPayouts(userData.promocode_id, tip, requestId,
                null
            )
        }
    }

    private fun callPaypalPaymentApiRecurring(tip:Float) {
        if (activity == null)
            return
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(requireActivity(), true)
            // The !! holds only because payPalPayoutsForRecurring never returns null; a null here
            // would throw before any progress dialog is dismissed.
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

                            // view!! throws if the view was destroyed while the fragment stays
                            // added, which the isAdded check above does not rule out.
                            val llrRecurringBtn: LinearLayout = view!!.findViewById<LinearLayout>(R.id.llr_recurring_service_btn)
                            llrRecurringBtn.visibility = View.VISIBLE
                            // The "recurring" type keeps the user on this screen when OK is
                            // tapped, so the recurring button made visible just above stays
                            // usable.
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
     * Same branching as the non-recurring variant, but it also sends spProfileData.history_id, so
     * spProfileData must be initialised before this runs or lateinit access throws.
     */
    private fun payPalPayoutsForRecurring(tip: Float): Observable<CommonModel>? {
        return if (paypalPaymentModel != null) {
            if (paypalPaymentModel!!.response!!.id != null) {
                APIServices().apiInterface.confirmPaypalPayoutsForRecurring(userData.promocode_id, tip, requestId,
                    spProfileData.history_id, paypalPaymentModel!!.response!!.id)
            } else {
                APIServices().apiInterface.confirmPaypalPayoutsForRecurring(userData.promocode_id, tip,requestId,spProfileData.history_id,
                    null)
            }
        } else {
            APIServices().apiInterface.confirmPaypalPayoutsForRecurring(userData.promocode_id, tip,requestId,spProfileData.history_id,
                null)
        }
    }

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
     * Every key written here must match the key AddCardAndPayFragment reads; times are passed in
     * milliseconds, and the server timestamp is copied as it stands.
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

        // add rather than replace keeps this fragment alive underneath, so it is shown again when
        // the payment screen is popped.
        activity?.getSupportFragmentManager()?.beginTransaction()?.
        add(R.id.frameContainer, addCardAndPayFragment)?.
        addToBackStack(null)?.commit()
    }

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
                            // A non-recurring payment only shows the dialog; the move to the
                            // after-payment screen happens when the user taps OK.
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
     * The promocode id comes from the stored logged-in user here, while the PayPal calls read it
     * from userData.
     */
    private fun confirmPayment(totalAmount: Float, tip: Float): Observable<CommonModel>? {
        val user = KneebuApplication.getLoggedInUser(KneebuApplication.pref)
        return APIServices().apiInterface.confirmPayment(user.promocode_id, totalAmount, tip, requestId)
    }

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

    private fun confirmRecurringPayment(tip: Float): Observable<CommonModel>? {
        val user = KneebuApplication.getLoggedInUser(KneebuApplication.pref)
        // This endpoint takes the promocode id and the tip as strings, unlike confirmPayment,
        // which takes numbers.
        return APIServices().apiInterface.confirmPaymentForRecurring(
                user.promocode_id.toString(), tip.toString(), requestId,
                spProfileData.history_id)
    }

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

                            // The Firebase write is issued before navigation, so the status change
                            // does not wait on leaving this screen.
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

    private fun alertSuccess(message: String, recurringType: String) {
        val alertDialog: AlertDialog = AlertDialog.Builder(requireActivity(), R.style.AlertDialogStyle).create()
        alertDialog.setTitle(getString(R.string.kneebu))
        alertDialog.setMessage(message)
        // The dialog cannot be cancelled, so OK is the only way to leave it and always runs the
        // navigation branch.
        alertDialog.setCancelable(false)

        // The refresh event is posted as soon as the dialog is built, before the user taps OK, so
        // listeners update even though the dialog is still open.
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
}
