package com.welletix.user.fragments

import android.util.Log
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import com.google.firebase.database.ServerValue
import com.welletix.user.R
import com.welletix.user.firebasedb.FirebaseHelper
import com.welletix.user.firebasedb.firebasemodels.FirebaseRequestModel
import com.welletix.user.models.CommonModel
import com.welletix.user.models.PaymentDetailsModel
import com.welletix.user.models.SPProfileData
import com.welletix.user.retrofit.APIServices
import com.welletix.user.utils.BaseFragment
import com.welletix.user.utils.Connectivity
import com.welletix.user.utils.Events
import com.welletix.user.utils.GlobalBus
import com.welletix.user.utils.KneebuUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The type After start work fragment.
 */
class AfterStartWorkFragment : BaseFragment () {

    /**
     * The Request id.
     */
    var requestId: Int = 0

    /**
     * The Service resume time.
     */
    private var serviceResumeTime: Long = 0

    /**
     * The Service start time.
     */
    private var serviceStartTime: Long = 0

    /**
     * The service provider profile data.
     */
    lateinit var spProfileData: SPProfileData

    /**
     * The Total time in mili seconds.
     */
    private var totalTimeInMiliSeconds: Long = 0

    /**
     * The Service status.
     */
    var serviceStatus = -1

    /**
     * Do accept start request.
     */
    fun doAcceptStartRequest() {
        // A detached fragment has no activity for the connectivity check or progress dialog, so
        // the call is skipped entirely.
        if(activity==null) return
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(requireActivity(), true)
            acceptStartRequest().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response: CommonModel? ->
                        if(! isAdded){
                            return@subscribe
                        }
                        // A null response falls through silently and leaves the progress dialog
                        // open.
                        if (response != null) {
                            if (response.status == 200) {
                                KneebuUtils.dismissProgressDialog()
                                // Both leading fields take ServerValue.TIMESTAMP, so the Firebase
                                // server fills in its own clock at write time rather than the
                                // device clock; the remaining counters and status start at 0 for a
                                // freshly accepted start.
                                val firebaseRequestModel = FirebaseRequestModel(ServerValue.TIMESTAMP, ServerValue.TIMESTAMP, 0, 0, 0, 0)
                                FirebaseHelper.addRequestModel(requestId, firebaseRequestModel)
                                // Only the Movers category exposes the map button, compared by
                                // localized string, so the check follows the current locale's
                                // resource text.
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
                        // Network or parsing failures are logged and shown as a generic message;
                        // the server's own message is only shown for non-200 responses.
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
     * The Category name.
     */
    private var categoryName: String = ""

    /**
     * Do reject start request.
     */
    private fun doRejectStartRequest() {
        // Same early return as in the accept path, for the same reason.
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
                                // After a rejected start, the Firebase node goes back to the
                                // accepted state before the profile details screen opens.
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
       // The whole call is wrapped so that requireActivity throwing on a detached fragment is only
       // logged and never crashes; the other request methods return early when activity is null
       // instead.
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
                                   // The end record keeps the original serviceStartTime and the
                                   // accumulated totalTimeInMiliSeconds, and writes status 4; the
                                   // first field is 0 here, unlike the start and reject writes
                                   // that stamp it with server time.
                                   val firebaseRequestModel = FirebaseRequestModel(0, serviceStartTime, 0, 0, totalTimeInMiliSeconds, 4)
                                   FirebaseHelper.addRequestModel(requestId, firebaseRequestModel)
                                   // The payment summary is fetched only after the end request
                                   // succeeds and the Firebase node is updated, so the dialog
                                   // reflects a finished service.
                                   callGetPaymentSummary()

                                   // Other screens listening on the bus are told to reload their
                                   // upcoming request lists once the service has ended.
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
                                // Every field is read through data!!, so a 200 response with no
                                // data throws inside the success callback and is not caught by
                                // this fragment.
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
     * Same flow as callGetPaymentSummary, but it fetches the recurring-service summary and
     * switches the layout to the payment-pending state first.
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
        // These view changes run when the Observable is built, before any network result, so the
        // pay-now layout shows even if the summary call later fails.
        requireView().findViewById<AppCompatButton>(R.id.bt_paynow).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.ll_payment_pending).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.ll_started_not_accepted).visibility = View.GONE
        requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.GONE
        val apiInterface = APIServices().apiInterface
        // The recurring summary is keyed by both the request id and the provider's history_id, so
        // spProfileData must be initialised before this runs or lateinit access throws.
        return apiInterface.getpaymentsummaryForRecurring(requestId.toString(), spProfileData.history_id)
    }

    /**
     * Do reject end request.
     */
    private fun doRejectEndRequest() {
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
                                // The resume check comes before the status check, so any recorded
                                // resume time writes status 2 with a server resume timestamp even
                                // when serviceStatus is 1; only with no resume time does status 1
                                // keep the resume field at 0.
                                if (serviceResumeTime > 0)
                                    FirebaseHelper.addRequestModel(requestId, FirebaseRequestModel(ServerValue.TIMESTAMP, serviceStartTime, ServerValue.TIMESTAMP, 0, totalTimeInMiliSeconds, 2))
                                else if (serviceStatus == 1)
                                    FirebaseHelper.addRequestModel(requestId, FirebaseRequestModel(ServerValue.TIMESTAMP, serviceStartTime, 0, 0, totalTimeInMiliSeconds, 1))
                                else
                                    FirebaseHelper.addRequestModel(requestId, FirebaseRequestModel(ServerValue.TIMESTAMP, serviceStartTime, ServerValue.TIMESTAMP, 0, totalTimeInMiliSeconds, 2))
                                // Hides the started-service panel once the end is rejected, since
                                // the service continues in the state written above.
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


}
