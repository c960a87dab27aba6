/*
 * Shows the details of one recurring service visit by fetching its record with Retrofit and RxJava
 * and filling the profile, rating, pricing, time and contact views. onViewCreated sets the static
 * labels through setViews first and then starts the fetch. The success callback stores category,
 * provider and company values that the reviews click listener reads later, so that listener sends
 * zeros and empty names until a fetch succeeds. The fragment registers with GlobalBus in
 * onCreateView and unregisters in onDestroyView, and a language refresh message re-runs setViews
 * so the labels follow the new locale.
 */
package com.welletix.user.fragments

import android.content.Intent
import android.net.Uri
import android.os.Build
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
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.facebook.drawee.view.SimpleDraweeView
import com.welletix.user.KneebuApplication
import com.welletix.user.R
import com.welletix.user.customDialogs.PaymentDetailsDialog
import com.welletix.user.models.CompletedServiceDetailsData
import com.welletix.user.models.CompletedServiceDetailsModel
import com.welletix.user.retrofit.APIServices
import com.welletix.user.utils.BaseFragment
import com.welletix.user.utils.Connectivity
import com.welletix.user.utils.Events
import com.welletix.user.utils.GlobalBus
import com.welletix.user.utils.KneebuUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.Subscribe

class ViewDetailsFragment : BaseFragment() {
    /**
     * These five fields start at zero or empty and are set only by a successful fetch; the reviews
     * listener reads them at click time, not when it is built.
     */
    private var categoryId = 0
    private var providerId = 0
    private var companyId = 0
    private var providerFirstName = ""
    private var companyName = ""
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Registration here is paired with the unregister in onDestroyView, so each view lifetime
        // registers exactly once.
        GlobalBus.getBus().register(this)
        return inflater.inflate(R.layout.fragment_recurring_view_details_service, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title)
            .text = getString(R.string.service_detail)
        // setViews uses requireView, so it can only run from here on, once the inflated view
        // exists.
        setViews()
        KneebuUtils.getCurrencyValueAPI(requireContext(), requireActivity(), "USD", "")
        // A missing key falls back to 0, and that 0 is still sent to the details request.
        val requestId = requireArguments().getInt("request_id", 0)
        val historyId = requireArguments().getInt("send_history_id", 0)
        // Size the rating bar to the height of the star drawable
        val star =
            ContextCompat.getDrawable(requireContext(), R.drawable.rating_profile_filled)
        // intrinsicHeight is in pixels, the same unit as layoutParams.height, so the bar is only
        // as tall as one star.
        val height = star?.intrinsicHeight
        val rating_bar = requireView().findViewById<AppCompatRatingBar>(R.id.rating_bar_reviews)
        val params = rating_bar.layoutParams
        params.height = height!!
        getWorkHistoryDetails(requestId, historyId)
        // The bundle is built inside onClick, so it carries whatever the fetch has stored by the
        // time of the tap.
        requireView().findViewById<LinearLayout>(R.id.ll_show_reviews).setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                val startReviewFragment = ReviewFragment()
                val dataBundle = Bundle()
                dataBundle.putInt("cat_id", categoryId)
                dataBundle.putInt("provider_id", providerId)
                dataBundle.putString("provider_name", providerFirstName)
                // The company id goes in as a String, while the category and provider ids go in as
                // Ints.
                dataBundle.putString("company_id", companyId.toString())
                dataBundle.putString("company_name", companyName)
                startReviewFragment.arguments = dataBundle
                // add keeps this fragment under the new one, and addToBackStack lets Back pop the
                // reviews screen and return here.
                val transaction = activity?.supportFragmentManager?.beginTransaction()
                transaction?.addToBackStack(null)
                transaction?.add(R.id.frameContainer, startReviewFragment)?.commit()
            }
        })
    }

    /**
     * Sets every static label from string resources, so calling it again after a language change
     * redraws them in the current locale.
     */
    private fun setViews() {
        requireView().findViewById<AppCompatTextView>(R.id.txt_service_detail).text =
            getString(R.string.work_detail)
        requireView().findViewById<AppCompatTextView>(R.id.txt_start_date).text =
            getString(R.string.start_date)
        requireView().findViewById<AppCompatTextView>(R.id.txt_start_time).text =
            getString(R.string.start_time)
        requireView().findViewById<AppCompatTextView>(R.id.txt_start_time_for_recurring).text =
            getString(R.string.start_time)
        requireView().findViewById<AppCompatTextView>(R.id.txt_end_time).text =
            getString(R.string.end_time)
        requireView().findViewById<AppCompatTextView>(R.id.txt_duration).text =
            getString(R.string.duration)
        requireView().findViewById<AppCompatTextView>(R.id.txt_paid_amt).text =
            getString(R.string.paid_amount)
        val paymentSummaryLabel = getString(R.string.view_payment_summary)
        requireView().findViewById<AppCompatTextView>(R.id.tv_payment_summary).movementMethod =
            LinkMovementMethod.getInstance()
        // BufferType.SPANNABLE makes the TextView keep a Spannable, which the cast below depends
        // on.
        requireView().findViewById<AppCompatTextView>(R.id.tv_payment_summary).setText(
            paymentSummaryLabel,
            TextView.BufferType.SPANNABLE
        )
        val paymentSummaryText = requireView().findViewById<AppCompatTextView>(R.id.tv_payment_summary).text as Spannable

        // A string's indexOf itself is 0, so the underline covers the whole label; a 20-character
        // label gets a span from 0 to 20.
        paymentSummaryText.setSpan(
            UnderlineSpan(), paymentSummaryLabel.indexOf(paymentSummaryLabel),
            paymentSummaryLabel.indexOf(paymentSummaryLabel) + paymentSummaryLabel.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        requireView().findViewById<AppCompatButton>(R.id.btn_send_request).text =
            getString(R.string.send_service_req)
        requireView().findViewById<AppCompatButton>(R.id.btn_request_pending).text =
            getString(R.string.req_pending)
        requireView().findViewById<AppCompatTextView>(R.id.btn_touch).text =
            getString(R.string.touch)

    }

    /**
     * Fills the screen from one fetched record and wires the payment summary, chat and phone
     * clicks to that same record.
     */
    private fun initView(details: CompletedServiceDetailsData) {
        requireView().findViewById<SimpleDraweeView>(R.id.sdv_sp_profile).setImageURI(details.profile_image)
        requireView().findViewById<AppCompatTextView>(R.id.txt_user_name).text = getString(
            R.string.fullname,
            details.first_name,
            details.last_name
        )
        // average_rating is converted to a Float, which is the type the rating bar takes.
        requireView().findViewById<AppCompatRatingBar>(R.id.rating_bar_reviews).rating =
            details.average_rating.toFloat()
        // More than 5 reviews shows a rounded figure through roundDown5 with the "plus" string.
        // Exactly 1 uses the singular string, and 0 or 2 to 5 use the plural one.
        if (details.total_reviews > 5) {
            requireView().findViewById<AppCompatTextView>(R.id.txt_rating_reviews).text =
                getString(
                    R.string.plus_reviews, KneebuUtils.roundDown5(details.total_reviews).toString()
                )
        } else if (details.total_reviews == 1) {
            requireView().findViewById<AppCompatTextView>(R.id.txt_rating_reviews).text =
                getString(R.string.x_review, details.total_reviews.toString())
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.txt_rating_reviews).text =
                getString(R.string.x_reviews, details.total_reviews.toString())
        }
        requireView().findViewById<AppCompatTextView>(R.id.tv_category).text = details.category_name
        val loginUserData = KneebuApplication.getLoggedInUser(KneebuApplication.pref)
        val localCurrencyValue =
            KneebuApplication.getLocalCurrencyValue(KneebuApplication.pref)
        // With no stored local currency value, the raw rate and paid amount are shown. Otherwise
        // both are converted through getTheLocalCurrencyValue and formatted by getInDecimalPoint,
        // and either way they are shown with the logged-in user's currency symbol.
        if (TextUtils.isEmpty(localCurrencyValue)) {
            requireView().findViewById<AppCompatTextView>(R.id.tv_rate).text = getString(
                R.string.rate_per_hour,
                loginUserData.currency_symbol,
                details.rate.toString()
            )
            requireView().findViewById<AppCompatTextView>(R.id.tv_paid_amount).text = getString(
                R.string.dollar_price,
                loginUserData.currency_symbol,
                details.paid_amount
            )
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.tv_rate).text = getString(
                R.string.rate_per_hour, loginUserData.currency_symbol,
                KneebuUtils.getInDecimalPoint(
                    KneebuUtils.getTheLocalCurrencyValue(
                        details.rate,
                        localCurrencyValue
                    )
                )
            )
            requireView().findViewById<AppCompatTextView>(R.id.tv_paid_amount).text = getString(
                R.string.dollar_price,
                loginUserData.currency_symbol,
                KneebuUtils.getInDecimalPoint(
                    KneebuUtils.getTheLocalCurrencyValue(
                        details.paid_amount.toDouble(),
                        localCurrencyValue
                    )
                )
            )
        }
        // The same starttime value is formatted three times, once as a date and twice as a 12-hour
        // time for the two start time fields.
        requireView().findViewById<AppCompatTextView>(R.id.tv_start_date).text =
            KneebuUtils.getDateTimeFirebase(details.starttime.toLong(), "MMM dd, yyyy")
        requireView().findViewById<AppCompatTextView>(R.id.tv_start_time).text =
            KneebuUtils.getDateTimeFirebase(details.starttime.toLong(), "hh:mm a")
        requireView().findViewById<AppCompatTextView>(R.id.tv_start_time_completed).text =
            KneebuUtils.getDateTimeFirebase(details.starttime.toLong(), "hh:mm a")
        requireView().findViewById<AppCompatTextView>(R.id.tv_end_time_completed).text =
            KneebuUtils.getDateTimeFirebase(details.endtime.toLong(), "hh:mm a")
        // Math.round rounds the duration to the nearest whole number before getDuration formats
        // it, so 2.5 becomes 3 and 2.4 becomes 2.
        requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text =
            KneebuUtils.getDuration(Math.round(details.duration.toDouble()), requireContext())
        requireView().findViewById<AppCompatTextView>(R.id.tv_payment_summary)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The dialog receives the record's charge, tip, promocode and refund fields
                    // together with the constant flags, the "recurring" tag and a trailing 0.0.
                    PaymentDetailsDialog(
                        requireActivity(), requireContext(),
                        details.labour_amount,
                        details.other_amount, details.tip,
                        details.promocode,
                        details.promocode_type, details.promocode_value.toFloat(),
                        details.refund_status,
                        details.refund_percentage, details.refund_amount, true, "recurring", true,
                        details.description, 0.0
                    ).showDialog()
                }
            })
        requireView().findViewById<AppCompatImageView>(R.id.iv_chat)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val startChatFragment = ChatFragment()
                    val dataBundle = Bundle()
                    // The chat screen receives only the provider's user id and is stacked over
                    // this fragment in the same way as the reviews screen.
                    dataBundle.putInt("provider_id", details.sp_user_id)
                    startChatFragment.arguments = dataBundle
                    val transaction = activity?.supportFragmentManager?.beginTransaction()
                    transaction?.addToBackStack(null)
                    transaction?.add(R.id.frameContainer, startChatFragment)?.commit()
                }
            })
        requireView().findViewById<AppCompatImageView>(R.id.iv_phone)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call; the number is the country code and phone joined by a space.
                    val callIntent = Intent(
                        Intent.ACTION_DIAL,
                        Uri.fromParts("tel", details.country_code + " " + details.phone, null)
                    )
                    startActivity(callIntent)
                }
            })
    }

    /**
     * Fetches the visit record and hands it to initView, with a progress dialog shown only while a
     * request is in flight.
     */
    private fun getWorkHistoryDetails(requested_id: Int, historyId: Int) {
        // When offline, no request is made, so the screen keeps only the labels set by setViews.
        if (Connectivity.isConnected(context)) {
            KneebuUtils.showProgressDialog(requireContext(), true)
            // The request runs on the IO scheduler, and both callbacks run on the main thread so
            // they can touch views.
            workHistoryDetails(requested_id,historyId).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ orderCompletedModel: CompletedServiceDetailsModel? ->
                    KneebuUtils.dismissProgressDialog()
                    // If the fragment was detached before the response arrived, the callback
                    // returns before requireView or getString can be called on it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !isAdded) {
                        return@subscribe
                    }
                    // A null model leaves the screen unfilled; only the progress dialog is
                    // dismissed.
                    if (orderCompletedModel != null) {
                        KneebuUtils.dismissProgressDialog()
                        categoryId = orderCompletedModel.data!!.category_id
                        providerId = orderCompletedModel.data!!.sp_user_id
                        // Despite its name, this field holds the first and last names joined by a
                        // space, and it is passed to the reviews screen as "provider_name".
                        providerFirstName = orderCompletedModel.data!!.first_name+" "+orderCompletedModel.data!!.last_name
                        companyId = orderCompletedModel.data!!.company_id
                        companyName = orderCompletedModel.data!!.company_name
                        initView(orderCompletedModel.data!!)
                    }
                }) { throwable: Throwable ->
                    KneebuUtils.dismissProgressDialog()
                    // The failure is logged under the tag "error" before the user sees the generic
                    // message.
                    Log.e("error", throwable.toString())
                    // As on success, a detached fragment has no strings to show.
                    if (!isAdded) return@subscribe
                    KneebuUtils.showSnackBar(
                        getString(R.string.something_went_wrong), activity
                    )
                }
        } else {
            // No progress dialog is shown on this path, so there is nothing to dismiss.
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), activity)
        }
    }

    /**
     * A new APIServices is built for each call, and the returned Observable does nothing until
     * getWorkHistoryDetails subscribes to it.
     */
    private fun workHistoryDetails(request_id: Int, history_id: Int): Observable<CompletedServiceDetailsModel> {
        return APIServices()
            .apiInterface.getRecurringDetails(request_id,history_id)
    }

    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        // The bus message is compared with the localized refresh string at the moment it arrives.
        if (activityFragmentMessage.message == getString(R.string.refresh_language)) {
            setViews()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregistering here, and not in onDestroy, matches the registration made in onCreateView.
        GlobalBus.getBus().unregister(this)
    }
}
