/*
 * Runs a six-digit OTP check for one of three flows, chosen by the "activity" extra: change
 * password, edit profile or new sign-up. onCreate reads the extras and copies the logged-in user's
 * email, or country code joined to phone, into fields. It then requests a code through callGetOTP,
 * and the resend link repeats that request. On submit, checkValidation gates the call; change
 * password goes through doChangePassOTPVerification, and the other two flows share
 * doOTPVerificationForEditProfile. Each request runs on the io scheduler and handles its reply on
 * the main thread, reading the fields set in onCreate.
 */
package com.welletix.user.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.welletix.user.KneebuApplication
import com.welletix.user.R
import com.welletix.user.models.CommonModel
import com.welletix.user.retrofit.APIServices
import com.welletix.user.retrofit.ApiServiceInterface
import com.welletix.user.utils.Connectivity
import com.welletix.user.utils.KneebuUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_verification.*

class OTPEmailTextVerificationActivity : BaseActivity() {
    // Assigned near the end of onCreate and read only when the edit-profile verify request is
    // built, which happens later from a click.
    private lateinit var sharedPreferences: SharedPreferences

    // Stays empty unless otpType is "email"; it is sent as the "email" parameter.
    private var email: String = ""
    // Stored as country code, a dash, then number, so country_code "1" and phone "5550100" give
    // "1-5550100"; this joined form is what gets sent as mobile_number.
    private var phone: String = ""
    private var fromActivity: String = ""
    // Filled only in the change_password flow, where it is sent together with the entered OTP.
    private var newPassword: String = ""
    // Expected to be "email" or "phone"; the request builders treat any value other than "email"
    // as SMS.
    private var otpType: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verification)

        setSupportActionBar(toolbar)
        setNavigationHomeAsUp()
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
        val mTitle = findViewById<AppCompatTextView>(R.id.common_toolbar_title)
        mTitle.text = getString(R.string.verification)

        initViews()
        // A missing extra becomes "", which matches no branch below, so nothing is filled in and
        // no code is requested.
        fromActivity = intent.getStringExtra("activity") ?: ""
        otpType = intent.getStringExtra("otp_type") ?: ""
        // The three branches do the same work, except that change_password also reads the new
        // password from the intent.
        when (fromActivity) {
            "change_password" -> {
                newPassword = intent.getStringExtra("changepass_value") ?: ""
                val user = KneebuApplication.getLoggedInUser(KneebuApplication.pref)
                when (otpType) {
                    "email" -> {
                        email = user.email
                        txt_email_id.text = email
                        callGetOTP(otpType)
                    }

                    "phone" -> {
                        // Replaces the generic message set by initViews, which is why initViews
                        // has to run before this block.
                        txt_otp_msg.text = getString(R.string.please_enter_6_digit_otp_for_phone)
                        phone = user.country_code + "-" + user.phone
                        txt_email_id.text = phone
                        callGetOTP(otpType)
                    }
                }
            }

            "edit_profile" -> {
                val user = KneebuApplication.getLoggedInUser(KneebuApplication.pref)
                when (otpType) {
                    "email" -> {
                        email = user.email
                        txt_email_id.text = email
                        callGetOTP(otpType)
                    }

                    "phone" -> {
                        txt_otp_msg.text = getString(R.string.please_enter_6_digit_otp_for_phone)
                        phone = user.country_code + "-" + user.phone
                        txt_email_id.text = phone
                        callGetOTP(otpType)
                    }
                }
            }

            "new_signup_activity" -> {
                val user = KneebuApplication.getLoggedInUser(KneebuApplication.pref)
                when (otpType) {
                    "email" -> {
                        email = user.email
                        txt_email_id.text = email
                        callGetOTP(otpType)
                    }

                    "phone" -> {
                        txt_otp_msg.text = getString(R.string.please_enter_6_digit_otp_for_phone)
                        phone = user.country_code + "-" + user.phone
                        txt_email_id.text = phone
                        callGetOTP(otpType)
                    }
                }
            }
        }

        sharedPreferences = getSharedPreferences("pref_user", Context.MODE_PRIVATE)

        btn_submit.setOnClickListener {
            KneebuUtils.hideKeyboard(this@OTPEmailTextVerificationActivity, btn_submit)
            // Only input shorter than six characters is rejected; on failure no request is made
            // and a snack bar explains why.
            if (checkValidation()) {
                // An unrecognised fromActivity makes the button do nothing once validation passes.
                when (fromActivity) {
                    "change_password" -> doChangePassOTPVerification()

                    "edit_profile", "new_signup_activity" -> doOTPVerificationForEditProfile()
                }
            }
        }


        // Both branches make the same call, because getotp itself picks the "otptype" value from
        // fromActivity.
        tv_resend_otp.setOnClickListener {
            KneebuUtils.hideKeyboard(this@OTPEmailTextVerificationActivity, btn_submit)
            when (fromActivity) {
                "change_password" -> callGetOTP(otpType)

                "edit_profile", "new_signup_activity" -> callGetOTP(otpType)
            }
        }
    }

    private fun initViews() {
        txt_otp_msg.text = getString(R.string.please_enter_6_digit_otp)
        txt_enter_otp.text = getString(R.string.enter_otp)
        btn_submit.text = getString(R.string.submit)
        tv_resend_otp.text = getString(R.string.resend_otp)
    }

    // Counts the raw text, untrimmed, while the verify requests send the trimmed text.
    private fun checkValidation(): Boolean {
        var isValid = true

        if (txt_pin_entry.text.toString().length < 6) {
            KneebuUtils.showSnackBar(getString(R.string.val_enter_pin), this)
            isValid = false
        }

        return isValid
    }

    // A 200 status opens the success dialog with isFinish false, so the screen stays open for the
    // code to be entered. Any other status shows the server's message, and a failed request shows
    // a generic message.
    private fun callGetOTP(otpType: String) {
        if (Connectivity.isConnected(this)) {
            KneebuUtils.showProgressDialog(this, true)
            getotp(otpType).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { model: CommonModel? ->
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed) {
                            // Stops a reply that arrives after the activity is destroyed from
                            // touching its views or dialogs; isDestroyed only exists from API 17,
                            // hence the version check.
                            return@subscribe
                        }
                        if (model != null) {
                            if (model.status == 200) {
                                KneebuUtils.dismissProgressDialog()
                                alertSuccess(model.message, false)
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(model.message, this)
                            }
                        }
                    },
                    { throwable: Throwable ->
                        KneebuUtils.dismissProgressDialog()
                        Log.e("API error", throwable.toString())
                        KneebuUtils.showSnackBar(getString(R.string.something_went_wrong), this)
                    })
        } else {
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), this)
        }
    }

    // Builds the form map for the send-code call. For example, edit_profile with otpType "phone"
    // gives otptype=editprofile, otp_via=sms and mobile_number set to the joined phone string.
    private fun getotp(otpType: String): Observable<CommonModel> {
        val params: MutableMap<String, String?> = HashMap()
        val apiServices = APIServices()

        // New sign-up sends no "otptype"
        if (fromActivity == "edit_profile") {
            params["otptype"] = "editprofile"
        } else if (fromActivity == "change_password") {
            params["otptype"] = "changepassword"
        }

        if (otpType == "email") {
            params["otp_via"] = "email"
            params["email"] = email
        } else {
            params["otp_via"] = "sms"
            params["mobile_number"] = phone
        }

        return apiServices.apiInterface.getOTP(params)
    }

    // Shared by edit_profile and new_signup_activity. On status 200 it returns RESULT_OK to the
    // caller and closes at once without a dialog; other statuses keep the screen open and show the
    // server message.
    private fun doOTPVerificationForEditProfile() {
        if (Connectivity.isConnected(this)) {
            KneebuUtils.showProgressDialog(this, true)
            checkOTPVerificationForEditProfile().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { model: CommonModel? ->
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed) {
                            return@subscribe
                        }
                        model?.let {
                            if (it.status == 200) {
                                KneebuUtils.dismissProgressDialog()
                                val returnIntent = Intent()
                                setResult(Activity.RESULT_OK, returnIntent)
                                finish()
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(it.message, this)
                            }
                        }
                    },
                    { throwable: Throwable ->
                        KneebuUtils.dismissProgressDialog()
                        Log.e("error", throwable.toString())
                        KneebuUtils.showSnackBar(getString(R.string.something_went_wrong), this)
                    })
        } else {
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), this)
        }
    }


    // Sends the trimmed OTP, the device type and token, and the email or phone, chosen by the same
    // otpType rule as getotp.
    private fun checkOTPVerificationForEditProfile(): Observable<CommonModel> {
        val apiServices = APIServices()
        val map: MutableMap<String, String> = HashMap()
        map["otp"] = txt_pin_entry.text.toString().trim()
        map["device_type"] = "android"
        // The stored token is used when present; otherwise getFirebaseToken supplies the default,
        // and a null result becomes "". The default is evaluated on every call, even when a stored
        // value exists.
        map["device_token"] =
            sharedPreferences.getString("device_token", KneebuUtils.getFirebaseToken())
                ?: ""
        if (otpType == "email") {
            map["otp_via"] = "email"
            map["email"] = email
        } else {
            map["otp_via"] = "sms"
            map["mobile_number"] = phone
        }

        return apiServices.apiInterface.checkEditProfileOTPCode(map)
    }

    // The default title is hidden because the layout's common_toolbar_title view shows the screen
    // name instead.
    private fun setNavigationHomeAsUp() {
        if (supportActionBar != null) {
            supportActionBar?.setDisplayShowTitleEnabled(false)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)
            supportActionBar?.setHomeAsUpIndicator(R.drawable.back_arrow)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Closing from the back arrow sets no result, so the caller gets the Activity default of
        // RESULT_CANCELED.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    // The dialog cannot be cancelled, so only OK closes it. With isFinish true, used after a
    // password change, OK also returns RESULT_OK and finishes. With false, used after a code is
    // sent, OK only dismisses the dialog.
    private fun alertSuccess(message: String?, isFinish: Boolean) {
        val alertDialog = AlertDialog.Builder(this, R.style.AlertDialogStyle).create()
        alertDialog.setTitle(getString(R.string.kneebu))
        alertDialog.setMessage(message)
        alertDialog.setCancelable(false)
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), { dialog, which ->
            alertDialog.dismiss()
            if (isFinish) {
                val returnIntent = Intent()
                setResult(Activity.RESULT_OK, returnIntent)
                finish()
            }
        })
        alertDialog.show()
    }

    // On status 200 the success dialog is opened with isFinish true, so the activity closes only
    // after the user taps OK.
    private fun doChangePassOTPVerification() {
        if (Connectivity.isConnected(this)) {
            KneebuUtils.showProgressDialog(this, true)
            checkChangePassOTPVerification().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { model: CommonModel? ->
                        model?.let {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed) {
                                return@subscribe
                            }
                            if (it.status == 200) {
                                KneebuUtils.dismissProgressDialog()
                                alertSuccess(it.message, true)
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(it.message, this)
                            }
                        }
                    },
                    { throwable: Throwable ->
                        KneebuUtils.dismissProgressDialog()
                        Log.e("API error", throwable.toString())
                        KneebuUtils.showSnackBar(getString(R.string.something_went_wrong), this)
                    })
        } else {
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), this)
        }
    }

    // Passes only the trimmed OTP and the new password. Unlike the other requests, no email, phone
    // or device data is sent.
    private fun checkChangePassOTPVerification(): Observable<CommonModel> {
        val apiServices: ApiServiceInterface = APIServices().apiInterface
        return apiServices.changePassword(
            txt_pin_entry.text.toString().trim(),
            newPassword
        )
    }
}
