/*
 * Shows the detail screen for one finished service request: the provider's profile, schedule,
 * rate, paid amount and review count, with actions to view reviews, chat, dial the provider, rate
 * them and open a payment breakdown. Loading runs as a chain. onViewCreated reads the request id
 * from the arguments and calls doGetProviderProfileForNotification, whose status-200 reply fills
 * spProfile and goes to setupUI, which fills the views and then calls doGetProviderProfile to load
 * the charge fields. The click handlers read fields that this chain fills, so a tap that comes
 * earlier sees their default values. Submitting a rating posts a review, shows a confirmation
 * dialog and then puts CompletedServiceDetailFragment in this screen's place.
 */
package com.welletix.user.fragments

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.text.Spannable
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentTransaction

import com.facebook.drawee.view.SimpleDraweeView
import com.welletix.user.KneebuApplication
import com.welletix.user.R
import com.welletix.user.activities.HomeActivity
import com.welletix.user.customDialogs.PaymentDetailsDialog
import com.welletix.user.models.CommonModel
import com.welletix.user.models.CompletedServiceDetailsModel
import com.welletix.user.models.SPProfileData
import com.welletix.user.models.SPProfileModel
import com.welletix.user.retrofit.APIServices
import com.welletix.user.utils.BaseFragment
import com.welletix.user.utils.Connectivity
import com.welletix.user.utils.KneebuUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.HashMap

/**
 * Holds the ids and charge values of one request as mutable fields that start at defaults and are
 * overwritten as the two server replies arrive; the click handlers and request bodies read
 * whatever they hold at that moment.
 */
class AfterPaymentFragment : BaseFragment() {

    private lateinit var spProfile: SPProfileData
    /**
     * First parsed from the "request_id" string argument, then replaced by data.request_id in
     * setupUI; each request map and the bundles for later screens use the value current at that
     * time.
     */
    private var requestId: Int = 0
    /**
     * Holds labour_amount from the completed-details reply; commas are removed before it goes to
     * PaymentDetailsDialog, so "1,250.00" is passed as "1250.00".
     */
    private var serviceCharge: String = "0"
    private var promocode: String = ""
    private var promocodeType: String = ""
    /**
     * Converted with toFloat each time the payment summary opens, so text that is not a number
     * makes that tap throw NumberFormatException.
     */
    private var promocodeValue: String = "0"
    private var otherCharge: String = "0"
    private var tip: Float = 0.0f
    private var providerFirstName: String = ""
    /**
     * Built in setupUI from country_code and phone and handed to the dialer; it keeps its initial
     * value until the profile reply has been handled.
     */
    private var phoneWithCountryCode: String = ""
    /**
     * Full name formatted with the fullname string; used in the rating dialog title and sent under
     * the "cat_name" key to CompletedServiceDetailFragment.
     */
    var providerName: String = ""
    /**
     * A new dialog is built and assigned on every tap of the payment summary; nothing else reads
     * it.
     */
    private lateinit var paymentDetailsDialog: PaymentDetailsDialog
    private var categoryId: Int = 0
    private var providerId: Int = 0
    private var refundStatus: String = ""
    private var refundPercentage: String = ""
    private var refundValue: Float = 0.0f
    /**
     * Set from data.company_id in setupUI and stays 0 until then; that value goes to the reviews
     * screen and into the review request.
     */
    private var companyId: Int = 0
    private var categoryName: String = ""
    private var recurringType: String = ""
    private var categoryNameInSp: String = ""
    private var companyName: String = ""
    /**
     * Passed to the payment dialog only for recurring requests; non-recurring requests pass 0.0
     * instead.
     */
    private var promocodeAmountForUser: Double = 0.00

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated without attaching to the container; onViewCreated and the other methods then
        // reach every view through requireView.
        return inflater.inflate(R.layout.fragment_after_payment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text =
            getString(R.string.service_detail)

        // Starts a currency request for "USD" through KneebuUtils; setupUI separately reads the
        // local currency value from preferences and converts amounts only when that value is not
        // empty.
        KneebuUtils.getCurrencyValueAPI(
            requireContext(),
            requireActivity(),
            "USD",
            "",
        )
        // Runs before the arguments are read because it only sets fixed labels and underlines and
        // needs no request data.
        initViews()

        // arguments!! throws if the fragment was created without a bundle; an int key that is
        // missing reads as 0.
        categoryId = arguments!!.getInt("cat_id")
        categoryName = arguments!!.getString("cat_name") ?: ""
        providerId = arguments!!.getInt("provider_id")
        // A missing "request_id" falls back to "0", and toInt throws NumberFormatException on any
        // text that is not a whole number, so callers must pass digits as a string.
        val reqId = arguments!!.getString("request_id") ?: "0"
        requestId = reqId.toInt()

        // setup rating bar
        val ratingStar =
            ContextCompat.getDrawable(requireContext(), R.drawable.rating_profile_filled)
        // The filled star's intrinsic height becomes the height of both rating bars so each bar is
        // exactly one star tall; starHeight!! throws if the drawable cannot be loaded.
        val starHeight = ratingStar?.intrinsicHeight
        val ratingBarReviews = requireView().findViewById<AppCompatRatingBar>(R.id.rating_bar_reviews)
        val layoutParamsBarReviews = ratingBarReviews.layoutParams
        layoutParamsBarReviews.height = starHeight!!
        val ratingBarToRate = requireView().findViewById<AppCompatRatingBar>(R.id.rating_bar_to_rate)
        val layoutParamsBarToRate = ratingBarToRate.layoutParams
        layoutParamsBarToRate.height = starHeight

        // Starts the load chain; the rest of the screen and the charge fields come from its reply.
        doGetProviderProfileForNotification()

        KneebuUtils.getCurrencyValueAPI(
            requireContext(),
            requireActivity(),
            "USD",
            "",
        )

        requireView().findViewById<AppCompatTextView>(R.id.tv_payment_summary)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // spProfile is lateinit and is only assigned when the notification request
                    // returns status 200. A tap before that, or after a failed load, does nothing.
                    if (!this@AfterPaymentFragment::spProfile.isInitialized) return
                    // The dialog arguments depend on recurring_type: "recurring" passes
                    // "recurring", false and promocodeAmountForUser, while every other value, null
                    // included, passes "non_recurring", true and 0.0.
                    if (spProfile.description != null) {
                        if (spProfile.recurring_type == "recurring") {
                            // The charges are whatever doGetProviderProfile last stored; if its
                            // reply has not arrived they are still the defaults, such as
                            // serviceCharge "0" and tip 0.0.
                            paymentDetailsDialog = PaymentDetailsDialog(
                                requireActivity(),
                                requireContext(),
                                serviceCharge.replace(",", ""),
                                otherCharge,
                                tip,
                                promocode,
                                promocodeType,
                                promocodeValue.toFloat(),
                                refundStatus,
                                refundPercentage,
                                refundValue,
                                true,
                                "recurring",
                                false,
                                spProfile.description,
                                promocodeAmountForUser
                            )
                            paymentDetailsDialog.showDialog()
                        } else {
                            paymentDetailsDialog = PaymentDetailsDialog(
                                requireActivity(),
                                requireContext(),
                                serviceCharge.replace(",", ""),
                                otherCharge,
                                tip,
                                promocode,
                                promocodeType,
                                promocodeValue.toFloat(),
                                refundStatus,
                                refundPercentage,
                                refundValue,
                                true,
                                "non_recurring",
                                true,
                                spProfile.description,
                                0.0
                            )
                            paymentDetailsDialog.showDialog()
                        }
                    } else {
                        if (spProfile.recurring_type == "recurring") {
                            paymentDetailsDialog = PaymentDetailsDialog(
                                requireActivity(),
                                requireContext(),
                                serviceCharge.replace(",", ""),
                                otherCharge,
                                tip,
                                promocode,
                                promocodeType,
                                promocodeValue.toFloat(),
                                refundStatus,
                                refundPercentage,
                                refundValue,
                                true,
                                "recurring",
                                false,
                                spProfile.description,
                                promocodeAmountForUser
                            )
                            paymentDetailsDialog.showDialog()
                        } else {
                            paymentDetailsDialog = PaymentDetailsDialog(
                                requireActivity(),
                                requireContext(),
                                serviceCharge.replace(",", ""),
                                otherCharge,
                                tip,
                                promocode,
                                promocodeType,
                                promocodeValue.toFloat(),
                                refundStatus,
                                refundPercentage,
                                refundValue,
                                true,
                                "non_recurring",
                                true,
                                spProfile.description,
                                0.0
                            )
                            paymentDetailsDialog.showDialog()
                        }
                    }
                }
            })

        requireView().findViewById<LinearLayout>(R.id.ll_show_reviews)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Adds ReviewFragment over this one instead of replacing it, so this screen
                    // stays underneath and back returns to it; the first name and company values
                    // are only filled once setupUI has run.
                    val fragment = ReviewFragment()
                    val bundle = Bundle()
                    bundle.putInt("cat_id", categoryId)
                    bundle.putInt("provider_id", providerId)
                    bundle.putString("provider_name", providerFirstName)
                    // company_id goes in as a String, while cat_id and provider_id go in as Int,
                    // so the receiving screen must read the keys with matching types.
                    bundle.putString("company_id", companyId.toString())
                    bundle.putString("company_name", companyName)
                    fragment.arguments = bundle
                    val fm = activity?.supportFragmentManager
                    val ft = fm?.beginTransaction()
                    ft?.addToBackStack(null)
                    // When the fragment has no activity the whole transaction is skipped through
                    // the null checks and the tap does nothing.
                    ft?.add(R.id.frameContainer, fragment)?.commit()
                }
            })

        requireView().findViewById<AppCompatImageView>(R.id.iv_chat)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Chat needs only the provider id from the arguments, so it works before the
                    // profile reply arrives.
                    val fragment = ChatFragment()
                    val bundle = Bundle()
                    bundle.putInt("provider_id", providerId)
                    fragment.arguments = bundle
                    val fm = activity?.supportFragmentManager
                    val ft = fm?.beginTransaction()
                    ft?.addToBackStack(null)
                    ft?.add(R.id.frameContainer, fragment)?.commit()
                }
            })

        requireView().findViewById<AppCompatImageView>(R.id.iv_phone)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call; Uri.fromParts encodes the space between country code and number.
                    val callIntent = Intent(
                        Intent.ACTION_DIAL,
                        Uri.fromParts("tel", phoneWithCountryCode, null)
                    )
                    startActivity(callIntent)
                }
            })

        requireView().findViewById<LinearLayout>(R.id.ll_rate)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // A new rating sheet is built on each tap: transparent window background, full
                    // width, anchored to the bottom and closed by a tap outside.
                    val dialog = Dialog(requireActivity())
                    dialog.setContentView(R.layout.dialog_rating)
                    dialog.window!!.setBackgroundDrawable(
                        ColorDrawable(
                            Color.TRANSPARENT
                        )
                    )
                    dialog.setCanceledOnTouchOutside(true)
                    dialog.window!!.setLayout(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    dialog.window!!.setGravity(Gravity.BOTTOM)
                    val bar: RatingBar = dialog.findViewById(R.id.rating)
                    val error: TextView = dialog.findViewById(R.id.rating_error)
                    val detailed_review: TextView = dialog.findViewById(R.id.txt_detailed_review)
                    val submit: AppCompatButton = dialog.findViewById(R.id.btn_submit_rating)
                    val edt_review: EditText = dialog.findViewById(R.id.edt_review)
                    val rateUserTxt: TextView = dialog.findViewById(R.id.tv_rate_username)
                    // The title reads providerName, which setupUI fills, so a tap before the
                    // profile loads shows only the label.
                    val userName = getString(R.string.rate_user) + " " + providerName
                    rateUserTxt.text = userName
                    val bigRatingStar = ContextCompat.getDrawable(
                        requireContext(),
                        R.drawable.rating_profile_filled_big_star
                    )
                    val starHeight = bigRatingStar?.intrinsicHeight
                    detailed_review.text = getString(R.string.detailed_review)
                    edt_review.imeOptions = EditorInfo.IME_ACTION_DONE
                    edt_review.setRawInputType(InputType.TYPE_CLASS_TEXT)
                    edt_review.hint =
                        getString(R.string.type_your_review_hint)
                    submit.text = getString(R.string.submit)
                    val layoutParamsSpReview = bar.layoutParams
                    // The dialog's bar is sized to the big star's intrinsic height, as the
                    // screen's bars are in onViewCreated; starHeight!! throws if that drawable is
                    // missing.
                    layoutParamsSpReview.height = starHeight!!
                    submit.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            // rating.toInt truncates, so a half star (0.5) counts as 0 and shows
                            // the error, while 3.5 is sent as "3".
                            if (bar.rating.toInt() == 0) {
                                error.visibility = View.VISIBLE
                                error.text = getString(R.string.please_provide_ratings)
                            } else {
                                // The sheet closes before the request starts, and each tap builds
                                // a new sheet, so if the request fails the typed review is gone
                                // and must be entered again.
                                dialog.dismiss()
                                doAddSPReview(
                                    bar.rating.toInt().toString(),
                                    edt_review.text.toString()
                                )
                            }
                        }
                    })
                    dialog.show()
                }
            })
    }

    private fun initViews() {
        // Sets the fixed section labels; none of them depends on server data.
        requireView().findViewById<AppCompatTextView>(R.id.txt_service_details).text =
            getString(R.string.work_detail)
        val workHistoryLabel = getString(R.string.work_history)
        // The link movement method and the SPANNABLE buffer type make the stored text a Spannable,
        // which the cast below depends on; without that buffer type the cast throws
        // ClassCastException.
        requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).movementMethod =
            LinkMovementMethod.getInstance()
        requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).setText(
            workHistoryLabel,
            TextView.BufferType.SPANNABLE
        )
        val workHistoryText =
            requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).text as Spannable
        // A string's indexOf of itself is 0, so the span always covers the whole label; a
        // 12-character label is underlined from 0 to 12.
        workHistoryText.setSpan(
            UnderlineSpan(),
            workHistoryLabel.indexOf(workHistoryLabel),
            workHistoryLabel.indexOf(workHistoryLabel) + workHistoryLabel.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        requireView().findViewById<AppCompatTextView>(R.id.txt_start_time).text =
            getString(R.string.start_time)
        requireView().findViewById<AppCompatTextView>(R.id.txt_end_time).text =
            getString(R.string.end_time)
        requireView().findViewById<AppCompatTextView>(R.id.txt_recurring_ser_end_date).text =
            getString(R.string.recurring_service_end_date)
        requireView().findViewById<AppCompatTextView>(R.id.txt_duration).text =
            getString(R.string.duration)
        requireView().findViewById<AppCompatTextView>(R.id.txt_paid_amt).text =
            getString(R.string.paid_amount)

        // Same underline technique for the payment summary text, whose click handler is set in
        // onViewCreated.
        val paymentSummary =
            getString(R.string.view_payment_summary)
        requireView().findViewById<AppCompatTextView>(R.id.tv_payment_summary).movementMethod =
            LinkMovementMethod.getInstance()
        requireView().findViewById<AppCompatTextView>(R.id.tv_payment_summary)
            .setText(paymentSummary, TextView.BufferType.SPANNABLE)
        val spannable =
            requireView().findViewById<AppCompatTextView>(R.id.tv_payment_summary).text as Spannable
        spannable.setSpan(
            UnderlineSpan(),
            paymentSummary.indexOf(paymentSummary),
            paymentSummary.indexOf(paymentSummary) + paymentSummary.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        requireView().findViewById<AppCompatTextView>(R.id.txt_tap_to_rate).text =
            getString(R.string.tap_to_rate)
    }

    /**
     * Posts a review and reports the result. With no connection only a network snackbar shows;
     * otherwise a progress dialog stays up until the reply, status 200 opens the success dialog
     * and any other status shows the server's message.
     */
    fun doAddSPReview(rating: String, review: String) {
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(requireActivity(), true)
            addSpReview(rating, review)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : io.reactivex.functions.Consumer<CommonModel> {
                    override fun accept(t: CommonModel?) {
                        // The callbacks run on the main thread after the IO call; a reply that
                        // arrives after the fragment has left its activity is dropped here, before
                        // any getString or requireActivity call.
                        if (!isAdded())
                            return
                        if (t != null) {
                            if (t.status == 200) {
                                KneebuUtils.dismissProgressDialog()
                                showSuccessDialog(t.message)
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(t.message, activity)
                            }
                        }
                    }
                },
                    object : io.reactivex.functions.Consumer<Throwable> {
                        override fun accept(t: Throwable?) {
                            if (!isAdded())
                                return
                            KneebuUtils.dismissProgressDialog()
                            // Logs the throwable and shows a generic message, since no server
                            // message exists on this path.
                            Log.e("API error", t.toString())
                            KneebuUtils.showSnackBar(
                                getString(R.string.something_went_wrong),
                                activity
                            )
                        }
                    })
        } else {
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), activity)
        }
    }

    /**
     * Not cancellable, so the only way out is OK, which continues to the completed service
     * details.
     */
    private fun showSuccessDialog(message: String?) {
        val alertDialog = AlertDialog.Builder(requireActivity(), R.style.AlertDialogStyle).create()
        alertDialog.setTitle(getString(R.string.app_name))
        alertDialog.setCancelable(false)
        alertDialog.setMessage(message)
        alertDialog.setButton(
            DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    alertDialog.dismiss()
                    openCompletedServiceDetails()
                }
            })
        alertDialog.show()
    }

    /**
     * Loads the charge, promocode, tip and refund values for the request into fields that only the
     * payment summary dialog reads; nothing on screen changes, and a failure shows a snackbar. It
     * is started only from setupUI, so requestId already holds the id from the profile reply.
     */
    private fun doGetProviderProfile() {
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(requireActivity(), true)
            // As in the other two requests, the error callback checks isAdded, so a reply that
            // arrives after detachment does not reach getString on a detached fragment.
            providerProfile()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : io.reactivex.functions.Consumer<CompletedServiceDetailsModel> {
                    override fun accept(t: CompletedServiceDetailsModel?) {
                        if (t != null) {
                            if (t.status == 200) {
                                KneebuUtils.dismissProgressDialog()
                                // Values are stored as received; commas in labour_amount are
                                // removed later, when the dialog is built.
                                serviceCharge = t.data.labour_amount
                                promocode = t.data.promocode
                                promocodeType = t.data.promocode_type
                                promocodeValue = t.data.promocode_value
                                otherCharge = t.data.other_amount
                                tip = t.data.tip
                                refundStatus = t.data.refund_status
                                refundPercentage = t.data.refund_percentage
                                refundValue = t.data.refund_amount
                                promocodeAmountForUser = t.data.promocode_amount_for_user
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(t.message, activity)
                            }
                        }
                    }
                },
                    object : io.reactivex.functions.Consumer<Throwable> {
                        override fun accept(t: Throwable?) {
                            if (!isAdded())
                                return
                            KneebuUtils.dismissProgressDialog()
                            Log.e("API error", t.toString())
                            KneebuUtils.showSnackBar(
                                getString(R.string.something_went_wrong),
                                activity
                            )
                        }
                    })
        } else {
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), activity)
        }
    }

    /**
     * First request of the chain: a status-200 reply is stored in spProfile and passed to setupUI,
     * while another status shows the server message and a failure shows a generic error.
     */
    private fun doGetProviderProfileForNotification() {
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(requireActivity(), true)
            providerProfileForNotification()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : io.reactivex.functions.Consumer<SPProfileModel> {
                    override fun accept(t: SPProfileModel?) {
                        if (!isAdded())
                            return
                        if (t != null) {
                            if (t.status == 200) {
                                KneebuUtils.dismissProgressDialog()
                                // spProfile is assigned before setupUI so that it is ready when
                                // setupUI starts the next request and when the summary click runs.
                                spProfile = t.data
                                setupUI(t.data)
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(t.message, activity)
                            }
                        }
                    }
                },
                    object : io.reactivex.functions.Consumer<Throwable> {
                        override fun accept(t: Throwable?) {
                            if (!isAdded())
                                return
                            KneebuUtils.dismissProgressDialog()
                            Log.e("API error", t.toString())
                            KneebuUtils.showSnackBar(
                                getString(R.string.something_went_wrong),
                                activity
                            )
                        }
                    })
        } else {
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), activity)
        }
    }

    /**
     * Builds a body whose only field is request_id; at this point requestId still holds the value
     * parsed from the arguments.
     */
    private fun providerProfileForNotification(): Observable<SPProfileModel> {
        val map = HashMap<String, String>()
        map.put("request_id", requestId.toString())
        return APIServices()
            .apiInterface
            .getrequestdetailforuser(map)
    }

    /**
     * Body for the review request: companyId is the value from setupUI, or 0 if no profile reply
     * has been handled, and rating is the truncated whole number as text.
     */
    private fun addSpReview(rating: String, review: String): Observable<CommonModel> {
        val map = HashMap<String, String>()
        map.put("sp_user_id", providerId.toString())
        map.put("category_id", categoryId.toString())
        map.put("request_id", requestId.toString())
        map.put("rating", rating)
        map.put("review", review)
        map.put("company_id", companyId.toString())
        return APIServices()
            .apiInterface
            .addSPReview(map)
    }

    /**
     * Fills the screen from the profile reply and updates the ids that later requests and screens
     * use. It ends by starting doGetProviderProfile, so the charge fields load only after a
     * successful profile reply.
     */
    private fun setupUI(data: SPProfileData) {
        // Country code "1" and phone "5551234" give "1 5551234", which then gets the plus string
        // in front because it does not contain it yet; a country code that already carries it is
        // left as is.
        phoneWithCountryCode = data.country_code + " " + data.phone
        requestId = data.request_id
        recurringType = data.recurring_type
        if (!phoneWithCountryCode.contains(getString(R.string.plus))) {
            phoneWithCountryCode = getString(R.string.plus) + phoneWithCountryCode
        }

        companyId = data.company_id
        companyName = data.company_name

        // Only "recurring" shows the work history link and the start and end date block; any other
        // value shows the single-visit block and hides the link.
        if (data.recurring_type == "recurring") {
            requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility =
                View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.llr_non_recurring).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.llr_recurring_service).visibility =
                View.VISIBLE
            // starttime and endtime are parsed with toLong, so text that is not a whole number
            // throws NumberFormatException; an empty endtime is shown as "-" and not parsed.
            requireView().findViewById<AppCompatTextView>(R.id.tv_recurring_start_date).text =
                KneebuUtils.getDateTimeFirebase(data.starttime.toLong(), "MMM dd, yyyy")
            if (data.endtime == "") {
                requireView().findViewById<AppCompatTextView>(R.id.tv_recurring_end_date).text = "-"
            } else {
                requireView().findViewById<AppCompatTextView>(R.id.tv_recurring_end_date).text =
                    KneebuUtils.getDateTimeFirebase(data.endtime.toLong(), "MMM dd, yyyy")
            }
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility =
                View.GONE
            requireView().findViewById<LinearLayout>(R.id.llr_non_recurring).visibility =
                View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.llr_recurring_service).visibility =
                View.GONE
        }

        // The listener is attached for both request types, but the link is visible only for
        // recurring ones; the cast of context to HomeActivity throws ClassCastException if another
        // activity hosts this fragment.
        requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val fragment = WorkHistoryFragment()
                    val bundle = Bundle()
                    // Uses the request id from this reply, captured by the listener.
                    bundle.putInt("request_id", data.request_id)
                    fragment.arguments = bundle
                    val ft: FragmentTransaction =
                        (context as HomeActivity).supportFragmentManager.beginTransaction()
                    ft.addToBackStack(null)
                    ft.add(R.id.frameContainer, fragment).commit()
                }
            })

        // An empty company name hides the row instead of showing blank text.
        if (data.company_name != "") {
            requireView().findViewById<AppCompatTextView>(R.id.txt_company_name).visibility =
                View.VISIBLE
            requireView().findViewById<AppCompatTextView>(R.id.txt_company_name).text =
                data.company_name
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.txt_company_name).visibility =
                View.GONE
        }

        // SimpleDraweeView loads the profile image from the URI string in the reply.
        requireView().findViewById<SimpleDraweeView>(R.id.sdv_sp_profile)
            .setImageURI(data.profile_image)
        requireView().findViewById<AppCompatTextView>(R.id.txt_user_name).text =
            getString(R.string.fullname, data.first_name, data.last_name)
        // Formatted the same way as the name shown on screen, so the rating dialog and the next
        // screen use the identical text.
        providerName = getString(R.string.fullname, data.first_name, data.last_name)
        providerFirstName = data.first_name
        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text =
            getString(R.string.fullname, data.first_name, data.last_name)
        // average_rating is converted with toFloat; the bar itself limits how many stars it draws.
        requireView().findViewById<AppCompatRatingBar>(R.id.rating_bar_reviews).rating =
            data.average_rating.toFloat()
        // Counts above 5 are shown through roundDown5 with the plus_reviews text. Exactly 1 uses the
        // singular text, and 0 and 2 to 5 use the plural.
        if (data.total_reviews > 5) {
            requireView().findViewById<AppCompatTextView>(R.id.txt_rating_reviews).text =
                getString(R.string.plus_reviews, KneebuUtils.roundDown5(data.total_reviews).toString())
        } else {
            if (data.total_reviews == 1) {
                requireView().findViewById<AppCompatTextView>(R.id.txt_rating_reviews).text =
                    getString(R.string.x_review, data.total_reviews.toString())
            } else {
                requireView().findViewById<AppCompatTextView>(R.id.txt_rating_reviews).text =
                    getString(R.string.x_reviews, data.total_reviews.toString())
            }
        }
        // The currency symbol comes from the logged-in user stored in preferences, and the local
        // currency value decides whether amounts are converted before display.
        val loggedInUser = KneebuApplication.getLoggedInUser(KneebuApplication.getPref())
        val currencyVal = KneebuApplication.getLocalCurrencyValue(KneebuApplication.getPref())

        // Both branches format with rate_per_Hour; they differ only in whether data.rate first
        // goes through getTheLocalCurrencyValue with the stored value.
        if (TextUtils.isEmpty(currencyVal)) {
            requireView().findViewById<AppCompatTextView>(R.id.tv_rate).text =
                getString(
                    R.string.rate_per_Hour,
                    loggedInUser.currency_symbol,
                    KneebuUtils.getInDecimalPoint(data.rate)
                )
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.tv_rate).text =
                getString(
                    R.string.rate_per_Hour,
                    loggedInUser.currency_symbol,
                    KneebuUtils.getInDecimalPoint(
                        KneebuUtils.getTheLocalCurrencyValue(
                            data.rate,
                            currencyVal
                        )
                    )
                )
        }

        // Times are formatted with "hh:mm a", a 12-hour clock with an AM/PM marker; an empty
        // endtime shows "-".
        requireView().findViewById<AppCompatTextView>(R.id.tv_start_time).text =
            KneebuUtils.getDateTimeFirebase(data.starttime.toLong(), "hh:mm a")
        if (data.endtime == "") {
            requireView().findViewById<AppCompatTextView>(R.id.tv_end_time).text = "-"
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.tv_end_time).text =
                KneebuUtils.getDateTimeFirebase(data.endtime.toLong(), "hh:mm a")
        }
        // Math.round on a Double returns a Long, so a duration of 90.6 becomes 91 and 90.4 becomes
        // 90 before getDuration formats it.
        requireView().findViewById<AppCompatTextView>(R.id.tv_duration).text =
            KneebuUtils.getDuration(Math.round((data.duration).toDouble()), requireContext())
        if (data.paid_amount != "") {
            val amount = KneebuUtils.round((data.paid_amount).toDouble(), 2)
            if (TextUtils.isEmpty(currencyVal)) {
                requireView().findViewById<AppCompatTextView>(R.id.tv_amount).text = getString(
                    R.string.rate_per_Hour,
                    loggedInUser.currency_symbol,
                    KneebuUtils.getInDecimalPoint(amount)
                )
            } else {
                requireView().findViewById<AppCompatTextView>(R.id.tv_amount).text = getString(
                    R.string.rate_per_Hour,
                    loggedInUser.currency_symbol,
                    KneebuUtils.getInDecimalPoint(KneebuUtils.getTheLocalCurrencyValue(amount, currencyVal))
                )
            }
        } else {
            // An empty paid amount is not parsed; the raw text is put into the dollar_price format
            // with the user's currency symbol.
            requireView().findViewById<AppCompatTextView>(R.id.tv_amount).text =
                getString(R.string.dollar_price, loggedInUser.currency_symbol, data.paid_amount)
        }
        // The category text comes from the fragment arguments, not from the profile reply.
        requireView().findViewById<AppCompatTextView>(R.id.tv_category).text = categoryName
        // Started last, after all views are filled; it shows its own progress dialog while
        // loading.
        doGetProviderProfile()
    }

    /**
     * Same body shape as the first request, but sent after setupUI has replaced requestId with
     * data.request_id.
     */
    private fun providerProfile(): Observable<CompletedServiceDetailsModel> {
        val map = HashMap<String, String>()
        map.put("request_id", requestId.toString())
        return APIServices()
            .apiInterface
            .getCompletedServiceDetailsForUser(map)
    }

    /**
     * Opens the completed service details in this screen's place; request_id goes in as an Int,
     * while this fragment reads its own request_id as a String.
     */
    private fun openCompletedServiceDetails() {
        val bundle = Bundle()
        bundle.putInt("cat_id", categoryId)
        bundle.putInt("provider_id", providerId)
        bundle.putString("cat_name", providerName)
        bundle.putInt("request_id", requestId)
        val fragment = CompletedServiceDetailFragment()
        fragment.setArguments(bundle)
        // popBackStack is queued, not run at once; the commit below is queued after it, so the
        // newest back stack entry is popped before the new fragment is added with its own entry.
        activity?.supportFragmentManager?.popBackStack()
        val fm = activity?.supportFragmentManager
        val ft = fm?.beginTransaction()
        ft?.addToBackStack(null)
        ft?.add(R.id.frameContainer, fragment)?.commit()
    }
}
