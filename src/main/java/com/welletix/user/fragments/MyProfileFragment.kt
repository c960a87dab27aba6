/*
 * Shows the signed-in user's photo, name, email and phone, first from the locally stored user and
 * then from the profile web service. After a successful service call it saves the returned email
 * back into the stored login. The edit button guards the edit screen behind verification.
 * Social-signup users pick fingerprint, text message or email from a selector dialog; other users
 * get a fingerprint prompt or a verification dialog. A successful fingerprint check, or an OTP
 * activity that returns RESULT_OK, replaces frameContainer with EditProfileFragment on the back
 * stack. The fragment listens on the global event bus from onCreateView until onDestroyView and
 * redraws its views when a message arrives.
 */
package com.welletix.user.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.facebook.drawee.view.SimpleDraweeView
import com.welletix.user.KneebuApplication
import com.welletix.user.R
import com.welletix.user.activities.OTPEmailTextVerificationActivity
import com.welletix.user.customDialogs.OTPSelectorDialog
import com.welletix.user.customDialogs.VerificationDialog
import com.welletix.user.models.GetProfileModel
import com.welletix.user.retrofit.APIServices
import com.welletix.user.utils.BaseFragment
import com.welletix.user.utils.Connectivity
import com.welletix.user.utils.Events
import com.welletix.user.utils.FingerprintDialog
import com.welletix.user.utils.GlobalBus
import com.welletix.user.utils.KneebuUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.Subscribe

class MyProfileFragment : BaseFragment() {

    private lateinit var sharedPreferences: SharedPreferences
     /**
      * Request code for the OTP activity, which onActivityResult matches; it is a public var, so
      * changing it between launch and result would stop the result from matching.
      */
     var successOTPVerification = 130

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Pairs with the unregister in onDestroyView, so the bus subscription follows the view's
        // lifetime rather than the fragment's.
        GlobalBus.getBus().register(this)
        return inflater.inflate(R.layout.fragment_my_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val tvToolbarTitle: AppCompatTextView = requireView().findViewById(R.id.toolbar_title)
        tvToolbarTitle.text = getString(R.string.my_profile)

        // Must be assigned before getProfileWS runs, because the success path passes it to
        // loginUser; reading the lateinit field earlier would throw.
        sharedPreferences = requireActivity().getSharedPreferences("pref_user", Context.MODE_PRIVATE)

        // Fills the screen from the cached user at once, so data shows before any network reply
        // arrives.
        initViews()
        setViews()
        // The profile is fetched only when the fragment is currently visible; otherwise this
        // method makes no request.
        if (userVisibleHint) {
            getProfileWS()
        }

        val btnEditProfile: AppCompatButton = requireView().findViewById(R.id.btn_edit_profile)
        btnEditProfile.setOnClickListener {

            // A social_signup value of 1 selects the OTP-selector path; any other value takes the
            // manual-login path.
            if (KneebuApplication.getLoggedInUser(KneebuApplication.pref).social_signup == 1) {
                //social sign-up
                val user = KneebuApplication.getLoggedInUser(KneebuApplication.pref)
                val fingerprintManagerCompat = FingerprintManagerCompat.from(requireContext())
                // All three conditions must hold: sensor hardware is present, at least one
                // fingerprint is enrolled, and the user's setting equals the localized yes text.
                // For example, a device with a sensor but no enrolled prints gets the false dialog
                // variant with the send-code prompt.
                val dialog = if (fingerprintManagerCompat.isHardwareDetected && fingerprintManagerCompat.hasEnrolledFingerprints() && user.usersetting.fingerprint_facial_setting == getString(
                        R.string.yes
                    )
                ) {
                    OTPSelectorDialog(
                        requireActivity(),
                        requireContext(),
                        getString(R.string.please_select_a_process_to_verify),
                        true
                    )
                } else {
                    OTPSelectorDialog(
                        requireActivity(),
                        requireContext(),
                        getString(R.string.send_ver_code_to),
                        false
                    )
                }

                // The choice comes back through onItemClick, which is registered right after the
                // dialog is shown.
                dialog.showDialog()
                dialog.setOnItemClick(object : OTPSelectorDialog.OnItemClick {
                    override fun onItemClick(item: String) {
                        // Fingerprint is compared with a localized string, but text message with a
                        // literal; any other item falls through to the email branch.
                        if (item == getString(R.string.Fingerprint)) {
                            showFingerprintAuth()
                        } else if (item == "Text Message") {
                            //text message
                            val verifyOTP = Intent(context,
                                OTPEmailTextVerificationActivity::class.java)
                            // These extras tell the OTP activity who called and which channel to
                            // use; its result returns to onActivityResult under
                            // successOTPVerification.
                            verifyOTP.putExtra("activity", "edit_profile")
                            verifyOTP.putExtra("otp_type", "phone")
                            startActivityForResult(verifyOTP, successOTPVerification)
                        } else {
                            //Email
                            val verifyOTP = Intent(context,
                                OTPEmailTextVerificationActivity::class.java)
                            verifyOTP.putExtra("activity", "edit_profile")
                            verifyOTP.putExtra("otp_type", "email")
                            startActivityForResult(verifyOTP, successOTPVerification)
                        }
                    }
                })
            } else {
                //manual login
                val user = KneebuApplication.getLoggedInUser(KneebuApplication.pref)
                val fingerprintManagerCompat = FingerprintManagerCompat.from(requireContext())
                // Same three-part fingerprint check as the social path, but on failure it goes
                // straight to the verification dialog instead of offering OTP channels.
                if (fingerprintManagerCompat.isHardwareDetected && fingerprintManagerCompat.hasEnrolledFingerprints() && user.usersetting.fingerprint_facial_setting == getString(
                        R.string.yes
                    )
                ) {
                    val title = getString(R.string.unlock_kneebu)
                    val message = getString(R.string.confirm_your_fingerprint)
                    FingerprintDialog.newInstance(title,
                        message,
                        object : FingerprintDialog.OnDialogClickListener {
                            override fun onAuthenticated() {
                                val fragment: Fragment = EditProfileFragment()
                                val transaction: FragmentTransaction? =
                                    activity?.supportFragmentManager?.beginTransaction()

                                // Adding to the back stack before commit lets Back return to this
                                // profile screen.
                                transaction?.addToBackStack(null)
                                transaction?.replace(R.id.frameContainer, fragment)
                                transaction?.commit()
                            }

                            // Cancelling the fingerprint prompt falls back to the verification
                            // dialog, given new EditProfileFragment and MyProfileFragment
                            // instances.
                            override fun onCancel() {
                                VerificationDialog(requireActivity(),
                                    requireActivity(),
                                    EditProfileFragment(),
                                    MyProfileFragment()).showDialog()
                            }

                            // Fingerprint errors get no handling on this path.
                            override fun onError() {}
                        }).show(requireActivity().supportFragmentManager,
                        FingerprintDialog.FRAGMENT_TAG)
                } else {
                    // Shown when fingerprint is unavailable, not enrolled, or turned off in the
                    // user's settings.
                    VerificationDialog(requireActivity(),
                        requireActivity(),
                        EditProfileFragment(),
                        MyProfileFragment()).showDialog()
                }
            }
        }
    }

    private fun initViews() {
        val user = KneebuApplication.getLoggedInUser(KneebuApplication.pref)
        val sdvImage: SimpleDraweeView = requireView().findViewById(R.id.sdv_image)
        sdvImage.setImageURI(user.profile_image)
        val tvUserName: AppCompatTextView = requireView().findViewById(R.id.tv_user_name)
        // The fullname format takes two arguments and is reused below to join the country code and
        // the phone number.
        tvUserName.text = getString(R.string.fullname, user.first_name, user.last_name)
        val tvEmailId: AppCompatTextView = requireView().findViewById(R.id.tv_email_id)
        tvEmailId.text = user.email
        // A code that lacks the plus string anywhere in it is passed through the plus_ format; a
        // code that already contains it is used as is.
        val countryCode: String =
            if (!user.country_code.contains(getString(R.string.plus)))
                getString(R.string.plus_, user.country_code)
            else
                user.country_code
        val tvPhone: AppCompatTextView = requireView().findViewById(R.id.tv_phone)
        tvPhone.text = getString(R.string.fullname, countryCode, user.phone)
    }

    /**
     * Sets only localized labels, so the bus handler can call it again after a language change.
     */
    private fun setViews() {
        val btnEditProfile: AppCompatButton = requireView().findViewById(R.id.btn_edit_profile)
        btnEditProfile.text = getString(R.string.edit_profile)
        val tvToolbarTitle: AppCompatTextView = requireView().findViewById(R.id.toolbar_title)
        tvToolbarTitle.text = getString(R.string.my_profile)
    }

    private fun getProfileWS() {
        // When offline, only a snackbar is shown and no request is made.
        if (Connectivity.isConnected(activity))
            getProfile().apply {
                // The request runs on the IO scheduler and the callbacks run on the main thread,
                // because the callbacks touch views.
                this.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer { response ->
                        if (!isAdded)
                            // The reply may arrive after the fragment has been detached, when
                            // requireView and getString would throw, so the callback returns
                            // early.
                            return@Consumer
                        // A null response is ignored without any message.
                        if (response != null) {
                            if (response.status == 200) {
                                val tvEmailId: AppCompatTextView =
                                    requireView().findViewById(R.id.tv_email_id)
                                tvEmailId.text = response.data.email
                                val tvPhone: AppCompatTextView =
                                    requireView().findViewById(R.id.tv_phone)
                                // The phone is joined directly here, without the plus check that
                                // initViews applies.
                                tvPhone.text = response.data.country_code + response.data.phone
                                val sdvImage: SimpleDraweeView =
                                    requireView().findViewById(R.id.sdv_image)
                                sdvImage.setImageURI(response.data.profile_image)
                                // Only the email is copied into the stored user before it is
                                // saved; the returned phone and image are shown but not persisted.
                                val user = KneebuApplication.getLoggedInUser(KneebuApplication.pref)
                                user.email = response.data.email
                                KneebuApplication.loginUser(user, sharedPreferences, true)
                            } else {
                                // On a non-200 status, any progress dialog is dismissed and the
                                // server's message is shown.
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(response.message, activity)
                            }
                        }
                    }, Consumer { error ->
                        if (!isAdded)
                            return@Consumer
                        // Network or parsing failures are logged and replaced with a generic
                        // message for the user.
                        Log.e("error", error.toString())
                        KneebuUtils.showSnackBar(getString(R.string.something_went_wrong), activity)
                    })
            }
        else {
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), activity)
        }
    }

    /**
     * A new APIServices is built on each call; the request runs when getProfileWS subscribes.
     */
    private fun getProfile(): Observable<GetProfileModel> = APIServices().apiInterface.getProfile()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful return from the OTP activity under this request code opens the edit
        // screen; a cancelled or failed return leaves the profile showing.
        if (requestCode == successOTPVerification && resultCode == Activity.RESULT_OK) {
            //OTP verified, open edit profile
            val fragment: Fragment = EditProfileFragment()
            val transaction: FragmentTransaction? =
                activity?.supportFragmentManager?.beginTransaction()
            transaction?.addToBackStack(null)
            transaction?.replace(R.id.frameContainer, fragment)
            transaction?.commit()
        }
    }

    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        Log.e("activityFragmentMessage", activityFragmentMessage.getMessage())
        initViews()
        if (activityFragmentMessage.getMessage() == getString(R.string.refresh_language)) {
            setViews()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops bus delivery once the view is gone, so the handler's findViewById calls never run
        // without a view.
        GlobalBus.getBus().unregister(this)
    }

    /**
     * Called from the selector's Fingerprint item; unlike the manual-login prompt, cancelling here
     * does nothing and offers no fallback.
     */
    internal fun showFingerprintAuth() {
        val title = getString(R.string.unlock_kneebu)
        val message = getString(R.string.confirm_your_fingerprint)
        FingerprintDialog.newInstance(title,
            message,
            object : FingerprintDialog.OnDialogClickListener {
                override fun onAuthenticated() {
                    val fragment: Fragment = EditProfileFragment()
                    val transaction: FragmentTransaction? =
                        activity?.supportFragmentManager?.beginTransaction()
                    transaction?.addToBackStack(null)
                    transaction?.replace(R.id.frameContainer, fragment)
                    transaction?.commit()
                }

                override fun onCancel() {}
                override fun onError() {}
            }).show(requireActivity().supportFragmentManager,
            FingerprintDialog.FRAGMENT_TAG)
    }

}
