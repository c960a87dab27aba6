package com.welletix.user.fragments

import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.appcompat.widget.AppCompatTextView
import com.facebook.drawee.view.SimpleDraweeView
import com.welletix.user.KneebuApplication
import com.welletix.user.R
import com.welletix.user.models.SPProfileData
import com.welletix.user.utils.BaseFragment
import com.welletix.user.utils.Connectivity
import com.welletix.user.utils.KneebuUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

// Loads the provider profile and fills the screen from the profile data, then drives the
// status-dependent views.
// Members of this class declared elsewhere that this code uses:
//   private fun callGetPaymentSummary()
//   private fun callGetPaySummForRecurService()
//   private fun openAfterPayment()
//   private fun doValueEventForTimer()
//   private fun providerProfile(): Observable<SPProfileModel>
//   private fun GetCostDetails()
//   private fun callCostDetailsForRecurService()
class AfterStartWorkFragment : BaseFragment() {
    internal var requestId: Int = 0
    private var categoryId: Int = 0

    internal lateinit var spProfileData: SPProfileData

    private var providerFirstName: String = ""
    private var providerName: String = ""
    private var categoryName: String = ""
    private var categoryNameInSp: String = ""
    private var phoneWithCountryCode: String = ""
    private var companyName: String = ""
    private var companyId: Int = 0

    private var callSetUpMethod: Int = 0
    private var callGetPaymentWS: Boolean = false

    // get the Request and Sp Profile data
    private fun doGetProviderProfile() {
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
                                // This is assigned before setupUI and before the recurring check,
                                // so later code reading spProfileData sees the current response.
                                spProfileData = model.data
                                // The flag is set only by the end_accepted branch before it
                                // reloads the profile. Clearing it here makes the recurring
                                // payment summary run once per request.
                                if (callGetPaymentWS) {
                                    callGetPaySummForRecurService()
                                    callGetPaymentWS = false
                                }

                                // The work history link is refreshed on every successful load,
                                // including reloads that skip setupUI.
                                if (spProfileData.recurring_type == "recurring") {
                                    requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.VISIBLE
                                } else {
                                    requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.GONE
                                }

                                // setupUI runs only on the first successful load. The reload
                                // started from end_accepted refreshes spProfileData without
                                // re-entering setupUI, so it cannot trigger another reload.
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

    private fun setupUI(data: SPProfileData) {
        requestId = data.request_id
        companyId = data.company_id
        companyName = data.company_name
        // The first category whose id matches categoryId wins. If none matches, categoryName keeps
        // its previous value, which is empty at first, and the category label is hidden below.
        for (i in data.spcategories) {
            if (i.category_id == categoryId) {
                categoryName = i.category_name
                break
            }
        }

        if (data.recurring_type == "recurring") {
            requireView().findViewById<LinearLayout>(R.id.llr_recurring_service_start_date).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.llr_one_time_service_time).visibility = View.GONE
            // A non-empty starttime is formatted with the Firebase date helper. Otherwise the
            // request datetime is used with the timestamp helper. Either string must parse as a
            // Long or valueOf throws.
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

        if (data.company_name != "") {
            requireView().findViewById<AppCompatTextView>(R.id.txt_company_name).visibility = View.VISIBLE
            requireView().findViewById<AppCompatTextView>(R.id.txt_company_name).text = data.company_name
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.txt_company_name).visibility = View.GONE
        }

        if (categoryName.isEmpty()) {
            requireView().findViewById<AppCompatTextView>(R.id.tv_cat_name).visibility = View.GONE
        }

        // The country code and number are joined by a space. The plus resource is prepended only
        // when the joined text does not already contain it, so it is never added twice.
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

        // More than five reviews shows a rounded count through roundUp5. Exactly one uses the
        // singular string. Zero and two to five use the plural string.
        when {
            data.total_reviews > 5 -> requireView().findViewById<AppCompatTextView>(R.id.txt_rating_reviews).text = getString(R.string.plus_reviews, KneebuUtils.roundUp5(data.total_reviews).toString())
            data.total_reviews == 1 -> requireView().findViewById<AppCompatTextView>(R.id.txt_rating_reviews).text = getString(R.string.x_review, data.total_reviews.toString())
            else -> requireView().findViewById<AppCompatTextView>(R.id.txt_rating_reviews).text = getString(R.string.x_reviews, data.total_reviews.toString())
        }

        val user = KneebuApplication.getLoggedInUser(KneebuApplication.pref)
        val currencyValue = KneebuApplication.getLocalCurrencyValue(KneebuApplication.pref)

        // The rate is converted only when a local currency value is stored. Otherwise the raw rate
        // is shown with the user's currency symbol.
        if (TextUtils.isEmpty(currencyValue)) {
            requireView().findViewById<AppCompatTextView>(R.id.tv_rate).text = getString(R.string.rate_per_Hour, user.currency_symbol, KneebuUtils.getInDecimalPoint(data.rate))
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.tv_rate).text = getString(R.string.rate_per_Hour, user.currency_symbol, KneebuUtils.getInDecimalPoint(KneebuUtils.getTheLocalCurrencyValue(data.rate, currencyValue)))
        }

       // Same starttime/datetime fallback as the recurring date, applied to both the date and the
       // time fields.
       if (data.starttime.isNotEmpty()){
           requireView().findViewById<AppCompatTextView>(R.id.tv_start_date).text = KneebuUtils.getDateTimeFirebase(java.lang.Long.valueOf(data.starttime),"MMM dd, yyyy")
           requireView().findViewById<AppCompatTextView>(R.id.tv_start_time).text = KneebuUtils.getDateTimeFirebase(java.lang.Long.valueOf(data.starttime),"hh:mm a")
       } else {
           requireView().findViewById<AppCompatTextView>(R.id.tv_start_date).text = KneebuUtils.getDateFromTimestamp(java.lang.Long.valueOf(data.datetime),"MMM dd, yyyy")
           requireView().findViewById<AppCompatTextView>(R.id.tv_start_time).text = KneebuUtils.getDateFromTimestamp(java.lang.Long.valueOf(data.datetime), "hh:mm a")
       }


        // Spanish shows categoryNameInSp when it is non-empty and falls back to categoryName
        // otherwise. Other languages always show categoryName.
        if (KneebuApplication.selectedLang == "es") {
            if (categoryNameInSp != "" ) requireView().findViewById<AppCompatTextView>(R.id.tv_cat_name).text = categoryNameInSp
                else requireView().findViewById<AppCompatTextView>(R.id.tv_cat_name).text = categoryName
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.tv_cat_name).text = categoryName
        }

        val reqTxt = data.first_name + " " + data.last_name + " " + getString(R.string.requested_by)
        requireView().findViewById<AppCompatTextView>(R.id.tv_requested).text = reqTxt
        // The cost section starts hidden. Only the end_not_accepted branch makes it visible again.
        requireView().findViewById<LinearLayout>(R.id.llr_show_cost).visibility = View.GONE


        // Statuses are matched against string resources, except "pause", which is a literal. A
        // status matching none of them leaves these views as they are.
        when (data.status) {
            getString(R.string.started_not_accepted) -> {
                requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.GONE
                requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.GONE
                // The map button stays hidden before acceptance. In the later states it is shown
                // only for the Movers category.
                requireView().findViewById<AppCompatImageButton>(R.id.ib_map).visibility = View.GONE
                doValueEventForTimer()
            }
            getString(R.string.in_progress) -> {
                requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.GONE
                requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.GONE
                if (categoryName == getString(R.string.Movers)) {
                    requireView().findViewById<AppCompatImageButton>(R.id.ib_map).visibility = View.VISIBLE
                }
                doValueEventForTimer()
            }
            "pause" -> {
                if (data.duration.isNotEmpty()) {
                    // The stored duration is parsed as a Double and rounded to a whole number
                    // before formatting, so "12.6" becomes 13.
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
                requireView().findViewById<LinearLayout>(R.id.llr_show_cost).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.GONE
               if(categoryName == getString(R.string.Movers)) {
                   requireView().findViewById<AppCompatImageButton>(R.id.ib_map).visibility = View.VISIBLE
               }
                requireView().findViewById<AppCompatTextView>(R.id.txt_req_accept).visibility = View.GONE
                val reqTxt1 = data.first_name + " " + data.last_name + " " + getString(R.string.end_by)
                requireView().findViewById<AppCompatTextView>(R.id.tv_requested).text = reqTxt1
                // Recurring requests use their own cost call. One-time requests use
                // GetCostDetails.
                if (spProfileData.recurring_type == "recurring") {
                    callCostDetailsForRecurService()
                } else {
                    GetCostDetails()
                }
                doValueEventForTimer()
            }
            getString(R.string.end_accepted) -> {
                // With payment pending, the paid amount shows zero in the user's currency until a
                // summary arrives.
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


        // Only 0, 1 and 2 change the status dot. Any other value leaves the current background.
        // is_available must be numeric text or toInt throws.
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
}
