/*
 * Shows the user's current promo code and lets them apply a new one. When the view is created and
 * the stored user already holds a code, the fragment fetches that code's details and fills the
 * detail panel; otherwise it hides the panel. The apply button checks that the input is not blank
 * and sends the code; on success the panel is filled and the code fields are written into the
 * shared user model, which is then saved. Between onCreateView and onDestroyView the fragment
 * listens on the global bus, and a language-refresh message reloads the labels.
 */
package com.welletix.user.fragments

import android.content.Context
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.content.SharedPreferences
import com.google.android.material.navigation.NavigationView
import com.welletix.user.KneebuApplication
import com.welletix.user.R
import com.welletix.user.activities.HomeActivity
import com.welletix.user.models.PromocodeModel
import com.welletix.user.retrofit.APIServices
import com.welletix.user.retrofit.RequestParameters
import com.welletix.user.utils.BaseFragment
import com.welletix.user.utils.Connectivity
import com.welletix.user.utils.Events
import com.welletix.user.utils.GlobalBus
import com.welletix.user.utils.KneebuUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_promo_discount.*
import org.greenrobot.eventbus.Subscribe

class PromoDiscountFragment : BaseFragment() {

    /**
     * Read once, when the fragment is built; both request paths change this same object and save
     * it, so the panel and the stored user stay in step.
     */
    private var userModel = KneebuApplication.getLoggedInUser(KneebuApplication.pref)
    /**
     * Assigned in onViewCreated before any request can start, since each success or failure branch
     * passes it to loginUser.
     */
    private lateinit var sharedPreferences: SharedPreferences


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Paired with the unregister in onDestroyView, so that message, which writes to views,
        // only runs while the view exists.
        GlobalBus.getBus().register(this)
        return inflater.inflate(R.layout.fragment_promo_discount, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as HomeActivity).findViewById<NavigationView>(R.id.nav_view)
            .setCheckedItem(R.id.nav_promo_notification)
        // The preferences saved into when loginUser stores the updated user model.
        sharedPreferences = requireContext().getSharedPreferences(
            "pref_user",
            Context.MODE_PRIVATE
        )
        initViews()
        et_promo_code.inputType = InputType.TYPE_CLASS_TEXT
        // AllCaps upper-cases letters as they are typed, so input like "save10" is sent as
        // "SAVE10".
        et_promo_code.filters = arrayOf(InputFilter.AllCaps())
        // The panel is shown before the details arrive; a non-200 answer in getPromoCodeDetails
        // hides it again and clears the stored code.
        if (userModel.promocode.isNotEmpty()) {
            ll_hide_promo_detail.visibility = View.VISIBLE
            getPromoCodeDetails()
        } else {
            ll_hide_promo_detail.visibility = View.GONE
        }

        btn_apply_promo_code.setOnClickListener {

            KneebuUtils.hideKeyboard(requireContext(), btn_apply_promo_code)
            val promoString = et_promo_code.text.toString()

            // Input of only spaces is rejected here with no request; promoCode trims the text
            // again before sending it.
            if (TextUtils.isEmpty(promoString.trim())) {
                KneebuUtils.showSnackBar(getString(R.string.val_enter_promo_code), activity)
            } else {
                addPromoCode()
            }
        }
    }

    private fun initViews() {
        toolbar_title.text = getString(R.string.promo_discounts)
        txt_promo_disc.text = getString(R.string.promo_discount_active_on_acc)
        txt_promo_desc.text = getString(R.string.promo_description)
        txt_effective_date.text = getString(R.string.effective_date)
        txt_end_date.text = getString(R.string.end_date)
        txt_promo_acct.text = getString(R.string.applying_a_new_promo)
        txt_enter_promo_code.text = getString(R.string.enter_new_promo_code)
        et_promo_code.hint = getString(R.string.promo_code_hint)
        btn_apply_promo_code.text = getString(R.string.apply)
    }

    private fun addPromoCode() {
        if (Connectivity.isConnected(activity)) {
            // The call runs on the io scheduler, and results come back on the main thread because
            // both callbacks write to views.
            promoCode()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result: PromocodeModel? ->
                    // The answer can come after the user left the screen, whose views are gone.
                    if (!isAdded) return@subscribe
                    // A null result does nothing, and any status other than 200 shows the server's
                    // message in a snackbar.
                    result?.run {
                        if (status == 200) {
                            KneebuUtils.hideKeyboard(requireContext(), btn_apply_promo_code)
                            txt_promo_text.text =
                                getString(R.string.off_percentage, data.promocode)
                            txt_promo_code_percentage.text = data.description
                            txt_promo_start_date.text =
                                KneebuUtils.convertDateFormat(
                                    "yyyy-MM-dd",
                                    "MMM dd, yyyy",
                                    data.start_date
                                )
                            txt_promo_end_date.text =
                                KneebuUtils.convertDateFormat(
                                    "yyyy-MM-dd",
                                    "MMM dd, yyyy",
                                    data.end_date
                                )
                            ll_hide_promo_detail.visibility = View.VISIBLE
                            // The code must be read from the field before the field is cleared two
                            // lines below, or an empty code would be stored.
                            userModel.promocode = et_promo_code.text.toString().trim()
                            userModel.promocode_type = data.promocode_type
                            userModel.promocode_value = data.promocode_value
                            userModel.promocode_id = data.id
                            et_promo_code.setText("")
                            // Saving the model means that the next time the screen opens, the
                            // check on userModel.promocode triggers a details fetch for this code.
                            KneebuApplication.loginUser(userModel, sharedPreferences, true)

                        } else {
                            KneebuUtils.showSnackBar(message, activity)
                        }
                    }
                }, { error: Throwable ->
                    Log.e("error", error.toString())
                    if (isAdded) KneebuUtils.showSnackBar(getString(R.string.something_went_wrong), activity)
                })

        } else {
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), activity)
        }
    }

    private fun promoCode(): Observable<PromocodeModel> {
        // A new APIServices is built on every request.
        val apiServiceInterface = APIServices().apiInterface
        return apiServiceInterface.addPromoCode(
            et_promo_code.text.toString().trim(),
            RequestParameters.USER_TYPE_USER
        )
    }

    private fun getPromoCodeDetails() {
        if (Connectivity.isConnected(activity)) {
            // The progress dialog is dismissed in the status-200, non-200 and error paths below.
            KneebuUtils.showProgressDialog(requireContext(),true)
            promoCodeDetail()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result: PromocodeModel? ->
                    if (!isAdded) {
                        return@subscribe
                    }
                    result?.run {
                        // Dates arrive as yyyy-MM-dd and are shown as a month abbreviation, a
                        // two-digit day and a four-digit year.
                        if (status == 200) {
                            KneebuUtils.dismissProgressDialog()
                            txt_promo_text.text =
                                getString(R.string.off_percentage, data.promocode)
                            txt_promo_code_percentage.text = data.description
                            txt_promo_start_date.text =
                                KneebuUtils.convertDateFormat(
                                    "yyyy-MM-dd",
                                    "MMM dd, yyyy",
                                    data.start_date
                                )
                            txt_promo_end_date.text =
                                KneebuUtils.convertDateFormat(
                                    "yyyy-MM-dd",
                                    "MMM dd, yyyy",
                                    data.end_date
                                )
                        } else {
                            // A non-200 answer means the stored code no longer resolves, so the
                            // code fields are cleared and saved, and later visits hide the panel
                            // without a request.
                            KneebuUtils.dismissProgressDialog()
                            ll_hide_promo_detail.visibility = View.GONE
                            userModel.promocode = ""
                            userModel.promocode_type = ""
                            // Reset to zero so no stale discount value stays with an empty code.
                            userModel.promocode_value = 0f
                            et_promo_code.setText("")
                            KneebuApplication.loginUser(userModel, sharedPreferences, true)
                        }
                    }
                }, { error: Throwable ->
                    Log.e("error", error.toString())
                    KneebuUtils.dismissProgressDialog()
                    if (isAdded) KneebuUtils.showSnackBar(getString(R.string.something_went_wrong), activity)
                })

        } else {
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), activity)
        }
    }

    /**
     * The stored code is sent here, not the text field, so the panel shows what the account
     * already holds.
     */
    private fun promoCodeDetail(): Observable<PromocodeModel> {
        val apiServiceInterface = APIServices().apiInterface
        return apiServiceInterface.getPromoCodeDetailsWS(
            userModel.promocode, RequestParameters.USER_TYPE_USER
        )
    }

    /**
     * EventBus calls this for each posted FragmentActivityMessage while the fragment is
     * registered.
     */
    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        // The message is compared with the refresh_language text from the current resources, and
        // initViews reloads every static label; values filled by requests stay as they are.
        if (activityFragmentMessage.getMessage() == getString(R.string.refresh_language)) {
            initViews()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregistering here stops bus messages from reaching views that have been destroyed.
        GlobalBus.getBus().unregister(this)
    }
}
