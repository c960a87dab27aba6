/*
 * Runs the screen where a user types a six-digit one-time code sent by email or SMS, for one of
 * six flows chosen by the "activity" extra. onCreate copies that flow's extras into the fields
 * and, for some flows, asks the server for a code at once. The submit and resend buttons then
 * branch on the same flow string to a do… method, which checks connectivity, shows a progress
 * dialog and subscribes to an Observable built by a matching request method from APIServices. On
 * success a flow either stores the returned user and opens HomeActivity, opens
 * ChangePasswordActivity, or shows a message dialog. The fields are written once in onCreate and
 * only read afterwards by the request builders.
 */
package com.welletix.user.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.welletix.user.KneebuApplication
import com.welletix.user.R
import com.welletix.user.firebasedb.FirebaseHelper
import com.welletix.user.firebasedb.firebasemodels.FirebaseCustomerModel
import com.welletix.user.models.CommonModel
import com.welletix.user.models.FaceBookModel
import com.welletix.user.models.GoogleModel
import com.welletix.user.models.SignUpModel
import com.welletix.user.models.SignUpModelDataForParsing
import com.welletix.user.retrofit.APIServices
import com.welletix.user.utils.Connectivity
import com.welletix.user.utils.KneebuUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_verification.*
import okhttp3.MultipartBody

/**
 * Each flow-specific field below starts as an empty string, so a flow that never sets one sends ""
 * in any request that reads it.
 */
class OTPVerificationActivity : BaseActivity() {
    /**
     * Every flow sets this except the phone path of OTP_FORGOT, where it stays empty.
     */
    private var email = ""
    /**
     * The new_signup_activity flow builds this as country code, a dash and number;
     * new_login_activity and OTP_FORGOT take it unchanged from the "phone" extra.
     */
    private var phone = ""
    /**
     * Only new_login_activity sets this; after a verified code, "facebook_model" or "google_model"
     * picks the social sign-in, and anything else, including the empty default, registers the
     * user.
     */
    private var modelType = ""
    /**
     * Only new_signup_activity sets this; it goes into the sign-up form as the password field,
     * apart from the parsed JSON model.
     */
    private var password = ""
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * The signup_activity, change_password and sign_in_with_google flows keep this default; the
     * other three overwrite it from the "otp_type" extra, or with "" when the extra is missing.
     */
    private var otpType = "email"
    /**
     * Sent together with the typed code to the change-password endpoint; only the change_password
     * flow fills it.
     */
    private var newPassword = ""
    /**
     * Dispatch key read by onCreate, the submit listener and the resend listener; an unmatched
     * value makes all three do nothing.
     */
    private var fromActivity = ""

    /**
     * These three hold JSON text from the intent and are parsed with Gson each time a request
     * needs them.
     */
    private var signUpModel = ""
    private var googleModel = ""
    private var facebookModel = ""

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verification)

        // The toolbar has its own title view, so the action-bar title is hidden in
        // setNavigationHomeAsUp and common_toolbar_title gets the heading.
        setSupportActionBar(toolbar)
        setNavigationHomeAsUp()
        toolbar!!.setBackgroundColor(
            ContextCompat.getColor(
                this@OTPVerificationActivity,
                R.color.colorPrimary
            )
        )
        common_toolbar_title.text = getString(R.string.verification)

        // Must run before the flow branches: it writes the default email message, and the phone
        // branches below replace it; running it later would undo that.
        initViews()

        // A missing extra becomes "", which matches no branch in any of the three when blocks.
        fromActivity = intent.getStringExtra("activity") ?: ""

        // Only the branches for signup_activity, new_signup_activity and new_login_activity
        // request a code while the screen opens; the other flows rely on a code sent before this
        // screen or on the resend link.
        when (fromActivity) {
            "signup_activity" -> {
                // The address is taken from the user already stored on the device, and the code is
                // requested by that user's id through resendOTP.
                val loggedInUser = KneebuApplication.getLoggedInUser(KneebuApplication.pref)
                txt_email_id.text = loggedInUser.email
                email = loggedInUser.email
                doReSendOTP()
            }
            "change_password" -> {
                // No code is requested here; the typed code is sent later with this new password
                // in one change-password call.
                newPassword = intent.getStringExtra("changepass_value") ?: ""
                val loggedInUser = KneebuApplication.getLoggedInUser(KneebuApplication.pref)
                txt_email_id.text = loggedInUser.email
                email = loggedInUser.email
            }
            "sign_in_with_google" -> {
                // Nothing is put into txt_email_id for this flow, and otpType stays "email".
                email = intent.getStringExtra("email") ?: ""
            }
            "new_signup_activity" -> {
                signUpModel = intent.getStringExtra("signup_model") ?: ""
                password = intent.getStringExtra("password") ?: ""
                // A missing "otp_type" extra leaves otpType as "", which the check below treats as
                // a phone code.
                otpType = intent.getStringExtra("otp_type") ?: ""
                val gson = Gson()
                // The same JSON is parsed again in signUp and registerUser, so it must stay valid
                // for the screen's whole life.
                val model = gson.fromJson(signUpModel, SignUpModelDataForParsing::class.java)
                // For example, country_code "91" and phone "9876543210" give "91-9876543210", the
                // value later sent as mobile_number.
                phone = model.country_code + "-" + model.phone

                txt_email_id.text = model.email
                email = model.email
                // Any otpType other than exactly "email" shows the phone text and puts the phone
                // string in place of the email.
                if (otpType != "email") {
                    txt_otp_msg.text = getString(R.string.please_enter_6_digit_otp_for_phone)
                    txt_email_id.text = phone
                }
                // Requests the code by email or by SMS depending on otpType, through
                // sendOTPToRegister.
                doSendOTPToRegister()
            }
            "new_login_activity" -> {
                modelType = intent.getStringExtra("model_type") ?: ""
                otpType = intent.getStringExtra("otp_type") ?: ""

                val gson = Gson()
                // Any model_type other than "facebook_model" is parsed as a GoogleModel from the
                // "google_model" extra.
                if (modelType == "facebook_model") {
                    facebookModel = intent.getStringExtra("facebook_model") ?: ""
                    val model = gson.fromJson(facebookModel, FaceBookModel::class.java)
                    txt_email_id.text = model.email
                    email = model.email
                } else {
                    googleModel = intent.getStringExtra("google_model") ?: ""
                    val model = gson.fromJson(googleModel, GoogleModel::class.java)
                    txt_email_id.text = model.email
                    email = model.email
                }
                // The phone number here comes straight from the "phone" extra, not from the social
                // model.
                if (otpType != "email") {
                    phone = intent.getStringExtra("phone") ?: ""
                    txt_otp_msg.text = getString(R.string.please_enter_6_digit_otp_for_phone)
                    txt_email_id.text = phone
                }
                doSendOTPToRegister()
            }
            "OTP_FORGOT" -> {
                otpType = intent.getStringExtra("otp_type") ?: ""
                // Only the exact value "phone" selects the phone path here; any other value,
                // including an empty one, reads the "email" extra instead.
                if (otpType == "phone") {
                    phone = intent.getStringExtra("phone") ?: ""
                    txt_otp_msg.text = getString(R.string.please_enter_6_digit_otp_for_phone)
                    txt_email_id.text = phone
                } else {
                    email = intent.getStringExtra("email") ?: ""
                    txt_email_id.text = email
                }
            }
        }

        // Assigned after the flow branches; the calls started in those branches read only
        // KneebuApplication.pref or the fields, and the requests that read device_token from here
        // are only started by later clicks.
        sharedPreferences = this@OTPVerificationActivity.getSharedPreferences(
            "pref_user",
            Context.MODE_PRIVATE
        )

        // Submit starts dimmed and disabled; the text watcher below enables it once the code is
        // complete.
        btn_submit!!.animate().alpha(0.7f)
        btn_submit!!.isEnabled = false

        btn_submit!!.setOnClickListener {
            KneebuUtils.hideKeyboard(this@OTPVerificationActivity, btn_submit!!)
            // The shown snackbar is the only feedback when the code is short; no request is sent.
            if (checkValidation()) {
                // new_signup_activity and new_login_activity share one handler; modelType decides
                // which request follows the verified code.
                when (fromActivity) {
                    "signup_activity" -> {
                        doOTPVerification()
                    }
                    "change_password" -> {
                        doChangePassOTPVerification()
                    }
                    "sign_in_with_google" -> {
                        doGoogleOTPVerification()
                    }
                    "new_signup_activity" -> {
                        doOTPVerificationForRegister()
                    }
                    "new_login_activity" -> {
                        doOTPVerificationForRegister()
                    }
                    "OTP_FORGOT" -> {
                        doOTPVerificationForFP()
                    }
                }
            }
        }
        // Drives the submit button state from the code's length on every change, including the
        // clear done by the resend link.
        txt_pin_entry!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                charSequence: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                // Only a length of exactly six enables submit; five or seven characters both leave
                // it dimmed at 0.7 alpha and disabled.
                if (charSequence?.length == 6) {
                    btn_submit!!.animate().alpha(1f)
                    btn_submit!!.isEnabled = true
                } else {
                    btn_submit!!.animate().alpha(0.7f)
                    btn_submit!!.isEnabled = false
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        txt_pin_entry!!.setOnPinEnteredListener { pin ->

        }
        // Each flow resends through the same kind of request that first delivered its code.
        tv_resend_otp.setOnClickListener {
            // Clearing the field fires the text watcher with length 0, so submit is disabled until
            // a new six-digit code is typed.
            txt_pin_entry.text!!.clear()
            KneebuUtils.hideKeyboard(this@OTPVerificationActivity, btn_submit!!)
            when (fromActivity) {
                "signup_activity" -> {
                    // Asks again by the stored user's id, as on opening.
                    doReSendOTP()
                }
                "change_password" -> {
                    // For change_password, a resend asks for a new code by the logged-in user's
                    // id; the screen stays open for the new code.
                    doSendOTP()
                }
                "sign_in_with_google" -> {
                    // For sign_in_with_google, a resend asks for a code by email, and the screen
                    // likewise stays open.
                    callGetOTP()
                }
                "new_signup_activity" -> {
                    // Repeats the request onCreate made, with the same otpType and address.
                    doSendOTPToRegister()
                }
                "new_login_activity" -> {
                    doSendOTPToRegister()
                }
                "OTP_FORGOT" -> {
                    // Calls the forgot-password endpoint again, which sends a fresh code to the
                    // same email or phone.
                    doForgotPassword()
                }
            }

        }
    }

    /**
     * Sets the default texts; the phone flows in onCreate overwrite txt_otp_msg afterwards.
     */
    private fun initViews() {
        txt_otp_msg!!.text = getString(R.string.please_enter_6_digit_otp)
        txt_enter_otp!!.text = getString(R.string.enter_otp)
        btn_submit!!.text = getString(R.string.submit)
        tv_resend_otp!!.text = getString(R.string.resend_otp)
    }

    /**
     * Replaces the back arrow with the app's drawable and hides the action-bar title in favour of
     * the toolbar's own title view.
     */
    private fun setNavigationHomeAsUp() {
        if (supportActionBar != null) {
            supportActionBar?.setDisplayShowTitleEnabled(false)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)
            supportActionBar?.setHomeAsUpIndicator(R.drawable.back_arrow)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The up arrow just closes this screen, with no result set, and the event is still
            // passed to the superclass.
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Returns false and shows a snackbar for fewer than six characters; submit is already disabled
     * then, so this repeats the watcher's rule at click time.
     */
    private fun checkValidation(): Boolean {
        if (txt_pin_entry!!.text.toString().length < 6) {
            KneebuUtils.showSnackBar(
                getString(R.string.val_enter_pin),
                this@OTPVerificationActivity
            )
            return false
        }
        return true
    }


    //////////////////////////////// DO OTP VERIFICATION ///////////////////////////////////////////////

    private fun doOTPVerification() {
        // Verifies a code for the signup_activity flow; offline, only a snackbar is shown and
        // nothing is sent.
        if (Connectivity.isConnected(this@OTPVerificationActivity)) {
            KneebuUtils.showProgressDialog(this@OTPVerificationActivity, true)
            // The request runs on the IO scheduler and both callbacks run on the main thread, so
            // they can touch views and start activities.
            checkOTPVerification()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<CommonModel> {
                    override fun accept(commonModel: CommonModel?) {
                        // A null response runs neither branch, so the progress dialog is not
                        // dismissed in that case.
                        if (commonModel != null) {
                            if (commonModel.status == 200) {
                                KneebuUtils.dismissProgressDialog()
                                // Marks the stored user as verified by setting is_verified to "1"
                                // and saving it again with loginUser.
                                val model = KneebuApplication.getLoggedInUser(KneebuApplication.pref)
                                model.is_verified = "1"
                                KneebuApplication.loginUser(model, sharedPreferences, true)

                                val fullName = getString(
                                    R.string.fullname,
                                    model.first_name,
                                    model.last_name
                                )
                                // The Firebase record is keyed by the user's id and carries the
                                // full name built from the fullname string resource and the
                                // profile image.
                                val firebaseCustomerModel =
                                    FirebaseCustomerModel(fullName, model.profile_image, 1)
                                FirebaseHelper.addNewUser(model.id, firebaseCustomerModel)

                                // Records that this user arrived by sign-up before HomeActivity
                                // starts.
                                KneebuApplication.pref.edit().putBoolean("check_user_via_signup", true).apply()
                                startActivity(
                                    Intent(
                                        this@OTPVerificationActivity,
                                        HomeActivity::class.java
                                    )
                                )
                                // HomeActivity is started without task flags here, so finishing
                                // removes only this screen from the back stack.
                                finish()
                            } else {
                                // Any status other than 200 shows the server's message and leaves
                                // the typed code in place for another try.
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(
                                    commonModel.message,
                                    this@OTPVerificationActivity
                                )
                            }
                        }
                    }
                }, object : Consumer<Throwable> {
                    // A network or parsing failure is logged and shown as a generic message; the
                    // screen stays open.
                    override fun accept(throwable: Throwable?) {
                        KneebuUtils.dismissProgressDialog()
                        Log.e("API error", throwable.toString())
                        KneebuUtils.showSnackBar(
                            getString(R.string.something_went_wrong),
                            this@OTPVerificationActivity
                        )
                    }
                })
        } else {
            KneebuUtils.showSnackBar(
                getString(R.string.err_network_response),
                this@OTPVerificationActivity
            )
        }
    }

    /**
     * Shared by new_signup_activity and new_login_activity: it checks the code with
     * checkOTPVerification, and on status 200 starts a second request chosen by modelType.
     */
    private fun doOTPVerificationForRegister() {
        if (Connectivity.isConnected(this@OTPVerificationActivity)) {
            KneebuUtils.showProgressDialog(this@OTPVerificationActivity, true)
            // checkOTPVerification sends signupotp only when fromActivity is new_signup_activity,
            // so new_login_activity verifies without it.
            checkOTPVerification()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<CommonModel> {
                    override fun accept(commonModel: CommonModel?) {
                        if (commonModel != null) {
                            if (commonModel.status == 200) {
                                KneebuUtils.dismissProgressDialog()
                                // Social accounts sign in through their own endpoint, others register
                                when (modelType) {
                                    "facebook_model" -> callSignInWithFaceBook()
                                    "google_model" -> callSignInWithGoogle()
                                    else -> registerUser()
                                }
                            } else {
                                // A rejected code keeps the user here; no account request is made.
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(
                                    commonModel.message,
                                    this@OTPVerificationActivity
                                )
                            }
                        }
                    }
                }, object : Consumer<Throwable> {
                    override fun accept(throwable: Throwable?) {
                        KneebuUtils.dismissProgressDialog()
                        Log.e("API error", throwable.toString())
                        KneebuUtils.showSnackBar(
                            getString(R.string.something_went_wrong),
                            this@OTPVerificationActivity
                        )
                    }
                })
        } else {
            KneebuUtils.showSnackBar(
                getString(R.string.err_network_response),
                this@OTPVerificationActivity
            )
        }
    }


    /**
     * Builds the verify-code form from otpType and fromActivity; any otpType other than "email"
     * sends the phone path with mobile_number.
     */
    private fun checkOTPVerification(): Observable<CommonModel> {
        val apiService = APIServices()
        val map = HashMap<String, String>()
        if (otpType == "email") {
            // For example, email with new_signup_activity sends signupotp=1, otp_via=email, the
            // trimmed code, email, device_type=android and device_token; other flows send the same
            // without signupotp.
            if (fromActivity == "new_signup_activity") {
                map["signupotp"] = "1"
                map["otp_via"] = "email"
                map["otp"] = txt_pin_entry!!.text.toString().trim()
                map["email"] = email
                map["device_type"] = "android"
                // Uses the stored device_token, falling back to KneebuUtils.firebaseToken; if both
                // are null the !! throws.
                map["device_token"] = sharedPreferences.getString("device_token", KneebuUtils.firebaseToken)!!
            } else {
                map["otp_via"] = "email"
                map["otp"] = txt_pin_entry!!.text.toString().trim()
                map["email"] = email
                map["device_type"] = "android"

                map["device_token"] = sharedPreferences.getString("device_token", KneebuUtils.firebaseToken)!!

            }
        } else {
            // The phone path mirrors the email one, with otp_via=sms and mobile_number set from
            // phone, such as "91-9876543210".
            if (fromActivity == "new_signup_activity") {
                map["otp_via"] = "sms"
                map["otp"] = txt_pin_entry!!.text.toString().trim()
                map["signupotp"] = "1"
                map["mobile_number"] = phone
                map["device_type"] = "android"
                map["device_token"] = sharedPreferences.getString("device_token", KneebuUtils.firebaseToken)!!
            } else {
                map["otp_via"] = "sms"
                map["otp"] = txt_pin_entry!!.text.toString().trim()
                map["mobile_number"] = phone
                map["device_type"] = "android"
                map["device_token"] = sharedPreferences.getString("device_token", KneebuUtils.firebaseToken)!!
            }

        }
        // Returns a cold Observable; nothing is sent until the caller subscribes.
        return apiService.apiInterface.verifyOTP(map)
    }

    /**
     * Verifies a forgot-password code and, on status 200, passes it on to ChangePasswordActivity,
     * which gets the typed code as user_entered_otp.
     */
    private fun doOTPVerificationForFP() {
        if (Connectivity.isConnected(this@OTPVerificationActivity)) {
            KneebuUtils.showProgressDialog(this@OTPVerificationActivity, true)
            checkOTPVerificationForFP()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<SignUpModel> {
                    override fun accept(model: SignUpModel?) {
                        if (model != null) {
                            if (model.status == 200) {
                                KneebuUtils.dismissProgressDialog()
                                // With "email", ChangePasswordActivity gets user_email; with any
                                // other otpType it gets phone instead.
                                if (otpType == "email") {
                                    // This screen is not finished, so going back from
                                    // ChangePasswordActivity returns here with the code still
                                    // entered.
                                    startActivity(
                                        Intent(
                                            this@OTPVerificationActivity,
                                            ChangePasswordActivity::class.java
                                        )
                                            .putExtra("user_email", email)
                                            .putExtra("otp_type", otpType)
                                            .putExtra("user_entered_otp", txt_pin_entry.text.toString().trim())
                                    )
                                } else {
                                    startActivity(
                                        Intent(
                                            this@OTPVerificationActivity,
                                            ChangePasswordActivity::class.java
                                        )
                                            .putExtra("phone", phone)
                                            .putExtra("otp_type", otpType)
                                            .putExtra("user_entered_otp", txt_pin_entry.text.toString().trim())
                                    )

                                }

                            } else {
                                // A rejected code shows the server's message and opens no new
                                // screen.
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(model.message, this@OTPVerificationActivity)
                            }
                        }
                    }
                }, object : Consumer<Throwable> {
                    override fun accept(throwable: Throwable?) {
                        KneebuUtils.dismissProgressDialog()
                        Log.e("API error", throwable.toString())
                        KneebuUtils.showSnackBar(
                            getString(R.string.something_went_wrong),
                            this@OTPVerificationActivity
                        )
                    }
                })
        } else {
            KneebuUtils.showSnackBar(
                getString(R.string.err_network_response),
                this@OTPVerificationActivity
            )
        }
    }


    /**
     * Builds the forgot-password code check the same way as checkOTPVerification's non-sign-up
     * paths, without signupotp, but posts it to checkFPCode and expects a SignUpModel.
     */
    private fun checkOTPVerificationForFP(): Observable<SignUpModel> {
        val apiService = APIServices()
        val map = HashMap<String, String>()
        if (otpType == "email") {
            map["otp_via"] = "email"
            map["email"] = email
            map["otp"] = txt_pin_entry!!.text.toString().trim()
            map["device_type"] = "android"
            map["device_token"] = sharedPreferences.getString("device_token", KneebuUtils.firebaseToken)!!
        } else {
            map["otp_via"] = "sms"
            map["mobile_number"] = phone
            map["otp"] = txt_pin_entry!!.text.toString().trim()
            map["device_type"] = "android"
            map["device_token"] = sharedPreferences.getString("device_token", KneebuUtils.firebaseToken)!!
        }
        // The response type differs from the other verify calls, so its status and message are
        // read from a SignUpModel.
        return apiService.apiInterface.checkFPCode(map)
    }

    ///////////////////////////////// TO SEND PHONE/EMAIL OTP   /////////////////////////

    private fun doForgotPassword() {
        // Resend for OTP_FORGOT: on status 200 it shows the server's message in a dialog that
        // leaves the screen open.
        if (Connectivity.isConnected(this@OTPVerificationActivity)) {
            KneebuUtils.showProgressDialog(this@OTPVerificationActivity, true)
            forgotPassword()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<CommonModel> {
                    override fun accept(model: CommonModel?) {
                        if (model != null) {
                            if (model.status == 200) {
                                KneebuUtils.dismissProgressDialog()
                                alertSuccess(model.message, false)
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(model.message, this@OTPVerificationActivity)
                            }
                        }
                    }
                }, object : Consumer<Throwable> {
                    override fun accept(throwable: Throwable?) {
                        KneebuUtils.dismissProgressDialog()
                        Log.e("API error", throwable.toString())
                        KneebuUtils.showSnackBar(
                            getString(R.string.something_went_wrong),
                            this@OTPVerificationActivity
                        )
                    }
                })
        } else {
            KneebuUtils.showSnackBar(
                getString(R.string.err_network_response),
                this@OTPVerificationActivity
            )
        }
    }


    /**
     * Sends only the channel and the address; with otpType "email" that is the email, with any
     * other value the phone number under mobile_number.
     */
    private fun forgotPassword(): Observable<CommonModel> {
        val map = HashMap<String, String>()
        val apiService = APIServices()
        if (otpType == "email") {
            map["otp_via"] = "email"
            map["email"] = email
        } else {
            map["otp_via"] = "sms"
            map["mobile_number"] = phone
        }

        return apiService.apiInterface.forgetPassword(map)
    }


    /**
     * Shows a non-cancelable dialog with the server's message; only the OK button closes it.
     */
    private fun alertSuccess(message: String?, finish: Boolean) {
        val alertDilog: AlertDialog
        alertDilog = AlertDialog.Builder(
            this@OTPVerificationActivity ,
            R.style.AlertDialogStyle
        ).create()
        alertDilog.setTitle(getString(R.string.kneebu))
        alertDilog.setMessage(message)
        alertDilog.setCancelable(false)
        alertDilog.setButton(
            AlertDialog.BUTTON_POSITIVE,
            getString(R.string.ok),
            { dialogInterface, i ->
                alertDilog.dismiss()
                // When finish is true, OK sets RESULT_OK with an empty intent and closes the
                // screen; only the change-password success passes true.
                if (finish) {
                    val intent = Intent()
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }
        )
        alertDilog.show()
    }


    /**
     * Resend for signup_activity, also called from onCreate; on status 200 it shows the server's
     * message without closing the screen.
     */
    private fun doReSendOTP() {
        if (Connectivity.isConnected(this@OTPVerificationActivity)) {
            KneebuUtils.showProgressDialog(this@OTPVerificationActivity, true)
            resendOTP()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<CommonModel> {
                    override fun accept(model: CommonModel?) {
                        if (model != null) {
                            if (model.status == 200) {
                                KneebuUtils.dismissProgressDialog()
                                alertSuccess(model.message, false)
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(model.message, this@OTPVerificationActivity)
                            }
                        }
                    }
                }, object : Consumer<Throwable> {
                    override fun accept(throwable: Throwable?) {
                        KneebuUtils.dismissProgressDialog()
                        Log.e("API error", throwable.toString())
                        KneebuUtils.showSnackBar(
                            getString(R.string.something_went_wrong),
                            this@OTPVerificationActivity
                        )
                    }
                })
        } else {
            KneebuUtils.showSnackBar(
                getString(R.string.err_network_response),
                this@OTPVerificationActivity
            )
        }
    }

    /**
     * Requests a code for new_signup_activity and new_login_activity, both on opening and on
     * resend; on success the screen only shows a dialog.
     */
    private fun doSendOTPToRegister() {
        if (Connectivity.isConnected(this@OTPVerificationActivity)) {
            KneebuUtils.showProgressDialog(this@OTPVerificationActivity, true)
            sendOTPToRegister()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<CommonModel> {
                    override fun accept(model: CommonModel?) {
                        if (model != null) {
                            if (model.status == 200) {
                                KneebuUtils.dismissProgressDialog()
                                alertSuccess(model.message, false)
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(model.message, this@OTPVerificationActivity)
                            }
                        }
                    }
                }, object : Consumer<Throwable> {
                    override fun accept(throwable: Throwable?) {
                        KneebuUtils.dismissProgressDialog()
                        Log.e("API error", throwable.toString())
                        KneebuUtils.showSnackBar(
                            getString(R.string.something_went_wrong),
                            this@OTPVerificationActivity
                        )
                    }
                })
        } else {
            KneebuUtils.showSnackBar(
                getString(R.string.err_network_response),
                this@OTPVerificationActivity
            )
        }
    }

    /**
     * Called only after checkOTPVerification succeeds for new_signup_activity; it creates the
     * account and signs the user in.
     */
    private fun registerUser() {
        if (Connectivity.isConnected(this@OTPVerificationActivity)) {
            KneebuUtils.showProgressDialog(this@OTPVerificationActivity, true)
            signUp()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<SignUpModel> {
                    override fun accept(model: SignUpModel?) {
                        if (model != null) {
                            if (model.status == 200) {
                                KneebuUtils.dismissProgressDialog()
                                // The sign-up response's data is saved with the currency code and
                                // symbol of the country picked on the sign-up form (a fresh install
                                // has no stored user to take them from).
                                val currencyDetailModel = Gson().fromJson(signUpModel, SignUpModelDataForParsing::class.java)
                                // The !! throws if the response has status 200 but no data.
                                model.data!!.currency_code = currencyDetailModel.currency_code
                                model.data!!.currency_symbol = currencyDetailModel.currency_symbol
                                // Saves the new account as the logged-in user before the Firebase
                                // record and the sign-up flag are written.
                                KneebuApplication.loginUser(
                                    model.data!!,
                                    sharedPreferences,
                                    true
                                )
                                // The full name is built from the response data, not from the form
                                // JSON.
                                val fullName = getString(R.string.fullname, model.data?.first_name, model.data?.last_name)
                                val firebaseCustomerModel = FirebaseCustomerModel(fullName, model.data?.profile_image, 1)
                                FirebaseHelper.addNewUser(model.data.id, firebaseCustomerModel)
                                KneebuApplication.pref.edit().putBoolean("check_user_via_signup", true).apply()
                                // NEW_TASK with CLEAR_TASK empties the task, so this screen and
                                // the screens before it are gone once HomeActivity starts.
                                startActivity(
                                    Intent(
                                        this@OTPVerificationActivity,
                                        HomeActivity::class.java
                                    )
                                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                )
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(model.message, this@OTPVerificationActivity)
                            }
                        }
                    }
                }, object : Consumer<Throwable> {
                    override fun accept(throwable: Throwable?) {
                        KneebuUtils.dismissProgressDialog()
                        Log.e("API error", throwable.toString())
                        KneebuUtils.showSnackBar(
                            getString(R.string.something_went_wrong),
                            this@OTPVerificationActivity
                        )
                    }
                })
        } else {
            KneebuUtils.showSnackBar(
                getString(R.string.err_network_response),
                this@OTPVerificationActivity
            )
        }
    }

    /**
     * Builds a multipart form from the sign-up JSON plus the password field; every part is plain
     * text.
     */
    private fun signUp(): Observable<SignUpModel> {
        val gson = Gson()
        val model = gson.fromJson(signUpModel, SignUpModelDataForParsing::class.java)

        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)

        // TextUtils.isEmpty is true for null and for "", so profile_image is only sent when the
        // model has a value.
        if (!TextUtils.isEmpty(model.profile_image)) {
            builder.addFormDataPart("profile_image", model.profile_image)
        }

        builder.addFormDataPart("first_name", model.first_name)
        builder.addFormDataPart("last_name", model.last_name)
        builder.addFormDataPart("email", model.email)
        builder.addFormDataPart("country_code", model.country_code)
        builder.addFormDataPart("phone", model.phone)
        // The password comes from the separate intent extra, not from the parsed JSON.
        builder.addFormDataPart("password", password)
        builder.addFormDataPart("device_type", "android")

        // Same device_token fallback and !! rule as the other request builders.
        builder.addFormDataPart("device_token", sharedPreferences.getString("device_token", KneebuUtils.firebaseToken)!!)

        // The !! throws if the sign-up JSON has no country or state.
        builder.addFormDataPart("country", model.country!!)
        builder.addFormDataPart("state", model.state!!)
        // Currency code and symbol go to the server from the form JSON, and registerUser copies
        // the same values onto the saved user.
        builder.addFormDataPart("currency_code" ,model.currency_code)
        builder.addFormDataPart("currency_symbol" ,model.currency_symbol)
        builder.addFormDataPart("u_country_code" ,model.u_country_code)

        val apiInterface = APIServices().apiInterface
        val requestBody = builder.build()
        return apiInterface.signup(requestBody)
    }

    /**
     * Requests a code by the stored user's id rather than by address; nothing in this request
     * depends on otpType.
     */
    private fun resendOTP(): Observable<CommonModel> {
        val model = KneebuApplication.getLoggedInUser(KneebuApplication.pref)
        val apiService = APIServices()
        return apiService.apiInterface.getOTP(model.id)
    }

    /**
     * Builds the same channel and address form as forgotPassword, but posts it to the getOTP
     * overload that takes a map.
     */
    private fun sendOTPToRegister(): Observable<CommonModel> {
        val map = HashMap<String, String>()
        val apiService = APIServices()
        if (otpType == "email") {
            map["otp_via"] = "email"
            map["email"] = email
        } else {
            map["otp_via"] = "sms"
            map["mobile_number"] = phone
        }
        // getOTP is called with this map here, while resendOTP and sendOTP call it with a user id.
        return apiService.apiInterface.getOTP(map)
    }


    //////////////////////////////// DO GOOGLE OTP VERIFICATION ///////////////////////////////////////////////

    private fun doGoogleOTPVerification() {
        // Verifies the sign_in_with_google code; on status 200 it only opens HomeActivity in a
        // cleared task, with no user saved and no preference written here.
        if (Connectivity.isConnected(this@OTPVerificationActivity)) {
            KneebuUtils.showProgressDialog(this@OTPVerificationActivity, true)
            checkGoogleOTPVerification()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<CommonModel> {
                    override fun accept(commonModel: CommonModel?) {
                        if (commonModel != null) {
                            if (commonModel.status == 200) {
                                KneebuUtils.dismissProgressDialog()
                                startActivity(
                                    Intent(
                                        this@OTPVerificationActivity,
                                        HomeActivity::class.java
                                    )
                                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                )


                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(
                                    commonModel.message,
                                    this@OTPVerificationActivity
                                )
                            }
                        }
                    }
                }, object : Consumer<Throwable> {
                    override fun accept(throwable: Throwable?) {
                        KneebuUtils.dismissProgressDialog()
                        Log.e("API error", throwable.toString())
                        KneebuUtils.showSnackBar(
                            getString(R.string.something_went_wrong),
                            this@OTPVerificationActivity
                        )
                    }
                })
        } else {
            KneebuUtils.showSnackBar(
                getString(R.string.err_network_response),
                this@OTPVerificationActivity
            )
        }
    }

    /**
     * Sends the email, the trimmed code and the literal 1 as three separate arguments rather than
     * a form map.
     */
    private fun checkGoogleOTPVerification(): Observable<CommonModel> {

        val apiService = APIServices()

        return apiService.apiInterface.verifyOTP(
            email,
            txt_pin_entry!!.text.toString().trim(),
            1
        )


    }

    /**
     * Sends the typed code together with the new password; on status 200 the success dialog is
     * told to set RESULT_OK and close the screen.
     */
    private fun doChangePassOTPVerification() {
        if (Connectivity.isConnected(this@OTPVerificationActivity)) {
            KneebuUtils.showProgressDialog(this@OTPVerificationActivity, true)
            checkChangePassOTPVerification()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<CommonModel> {
                    override fun accept(commonModel: CommonModel?) {
                        if (commonModel != null) {
                            if (commonModel.status == 200) {
                                KneebuUtils.dismissProgressDialog()
                                // true here makes the OK button finish this screen with RESULT_OK,
                                // so the caller sees a completed change.
                                alertSuccess(commonModel.message, true)
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(
                                    commonModel.message,
                                    this@OTPVerificationActivity
                                )
                            }
                        }
                    }
                }, object : Consumer<Throwable> {
                    override fun accept(throwable: Throwable?) {
                        KneebuUtils.dismissProgressDialog()
                        Log.e("API error", throwable.toString())
                        KneebuUtils.showSnackBar(
                            getString(R.string.something_went_wrong),
                            this@OTPVerificationActivity
                        )
                    }
                })
        } else {
            KneebuUtils.showSnackBar(
                getString(R.string.err_network_response),
                this@OTPVerificationActivity
            )
        }
    }


    /**
     * Only the code and the new password are passed; no email, phone or otpType goes into this
     * call.
     */
    private fun checkChangePassOTPVerification(): Observable<CommonModel> {
        val apiService = APIServices()

        return apiService.apiInterface.changePassword(
            txt_pin_entry!!.text.toString().trim(),
            newPassword
        )
    }

 ///////////////////////////////// TO SEND PHONE/EMAIL OTP   /////////////////////////

    private fun doSendOTP() {
        // Resend for change_password; on status 200 it shows the server's message and keeps the
        // screen open.
        if (Connectivity.isConnected(this@OTPVerificationActivity)) {
            KneebuUtils.showProgressDialog(this@OTPVerificationActivity, true)
            sendOTP()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<CommonModel> {
                    override fun accept(model: CommonModel?) {
                        if (model != null) {
                            if (model.status == 200) {
                                KneebuUtils.dismissProgressDialog()
                            alertSuccess(model.message , false)
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(model.message, this@OTPVerificationActivity)
                            }
                        }
                    }
                }, object : Consumer<Throwable> {
                    override fun accept(throwable: Throwable?) {
                        KneebuUtils.dismissProgressDialog()
                        Log.e("API error", throwable.toString())
                        KneebuUtils.showSnackBar(
                            getString(R.string.something_went_wrong),
                            this@OTPVerificationActivity
                        )
                    }
                })
        } else {
            KneebuUtils.showSnackBar(
                getString(R.string.err_network_response),
                this@OTPVerificationActivity
            )
        }
    }

    /**
     * Builds the same request as resendOTP, by the stored user's id.
     */
    private fun sendOTP(): Observable<CommonModel> {
        val model = KneebuApplication.getLoggedInUser(KneebuApplication.pref)
        val apiService = APIServices()
        return apiService.apiInterface.getOTP(model.id)
    }

    /**
     * Resend for sign_in_with_google; on status 200 it shows the server's message in a dialog.
     */
    private fun callGetOTP() {
        if (Connectivity.isConnected(this@OTPVerificationActivity)) {
            KneebuUtils.showProgressDialog(this@OTPVerificationActivity, true)
            getotp()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<CommonModel> {
                    override fun accept(model: CommonModel?) {
                        if (model != null) {
                            if (model.status == 200) {
                                KneebuUtils.dismissProgressDialog()
                                alertSuccess(model.message , false)
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(model.message, this@OTPVerificationActivity)
                            }
                        }
                    }
                }, object : Consumer<Throwable> {
                    override fun accept(throwable: Throwable?) {
                        KneebuUtils.dismissProgressDialog()
                        Log.e("API error", throwable.toString())
                        KneebuUtils.showSnackBar(
                            getString(R.string.something_went_wrong),
                            this@OTPVerificationActivity
                        )
                    }
                })
        } else {
            KneebuUtils.showSnackBar(
                getString(R.string.err_network_response),
                this@OTPVerificationActivity
            )
        }
    }

    /**
     * Asks for a code by the email from the intent; otpType is not consulted.
     */
    private fun getotp(): Observable<CommonModel> {
        val service = APIServices()
        return service.apiInterface.getSignUpOTP(email)
    }


     ////////////////////////////////////////   CALL SIGN IN WITH FACEBOOK      //////////////////////////////////////////////////

    private fun callSignInWithFaceBook() {
        // Runs after a verified code when modelType is "facebook_model", signing in with the
        // parsed FaceBookModel and the stored currency data.
        if (Connectivity.isConnected(this@OTPVerificationActivity)) {
            KneebuUtils.showProgressDialog(this@OTPVerificationActivity, true)
            signInFacebook()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<SignUpModel> {
                    override fun accept(model: SignUpModel?) {
                        if (model != null) {
                            if (model.status == 200) {
                                KneebuUtils.dismissProgressDialog()
                                // social_signup is set to 1 before saving, and the !! throws if a
                                // status-200 response has no data.
                                model.data!!.social_signup = 1
                                // Currency is copied from the stored currency data the request
                                // was built from (a fresh install has no stored user).
                                val currencyDetailModel =
                                    KneebuApplication.getCurrencyData(KneebuApplication.pref)
                                model.data?.let {
                                    it.currency_code = currencyDetailModel.currency_code
                                    it.currency_symbol = currencyDetailModel.currency_symbol
                                }
                                // Saves the signed-in user, writes the sign-up flag, then clears
                                // the task with the Home intent; unlike callSignInWithGoogle,
                                // finish is not called here.
                                KneebuApplication.loginUser(
                                    model.data!!,
                                    sharedPreferences,
                                    true
                                )
                                KneebuApplication.pref.edit().putBoolean("check_user_via_signup", true).apply()
                                startActivity(
                                    Intent(
                                        this@OTPVerificationActivity,
                                        HomeActivity::class.java
                                    )
                                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                )
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(model.message, this@OTPVerificationActivity)
                            }
                        }
                    }
                }, object : Consumer<Throwable> {
                    override fun accept(throwable: Throwable?) {
                        KneebuUtils.dismissProgressDialog()
                        Log.e("API error", throwable.toString())
                        KneebuUtils.showSnackBar(
                            getString(R.string.something_went_wrong),
                            this@OTPVerificationActivity
                        )
                    }
                })
        } else {
            KneebuUtils.showSnackBar(
                getString(R.string.err_network_response),
                this@OTPVerificationActivity
            )
        }
    }

    /**
     * Builds the Facebook sign-in form from the JSON in the facebookModel field, the email field
     * and the stored currency data.
     */
    private fun signInFacebook(): Observable<SignUpModel> {
        val service = APIServices()

        val map = HashMap<String, String>()

        val gson = Gson()
        // The local value shadows the field of the same name; inside its own initializer the local
        // is not yet in scope, so fromJson reads the JSON string field.
        val facebookModel = gson.fromJson(facebookModel, FaceBookModel::class.java)

        // Each !! on the parsed model throws if that value is missing, before any request is made.
        map["first_name"] = facebookModel!!.first_name!!
        map["last_name"] = facebookModel.last_name!!
        map["profile_image"] = facebookModel.profile_image!!
        // The email comes from the field set in onCreate, which was taken from this same model.
        map["email"] = email
        map["facebook_id"] = facebookModel.fb_id!!
        map["device_type"] = "android"
        map["device_token"] =
            sharedPreferences.getString("device_token", KneebuUtils.firebaseToken)!!
        map["country_code"] = facebookModel.socialCountryCode!!
        map["phone"] = facebookModel.socialPhoneNo!!


        // The request's location and currency come from getCurrencyData, as does the currency the
        // success handler copies.
        val currencyDetailModel = KneebuApplication.getCurrencyData(KneebuApplication.pref)
        // Each of these five values must be non-null in the stored currency data, or the !!
        // throws.
        map["country"] = currencyDetailModel.country!!
        map["state"] = currencyDetailModel.state!!
        map["currency_code"] = currencyDetailModel.currency_code!!
        map["currency_symbol"] = currencyDetailModel.currency_symbol!!
        map["u_country_code"] = currencyDetailModel.country_name_code!!

        return service.apiInterface.signInWithFacebook(map)
    }

    /////////////////// CALL SIGN IN WITH GOOGLE ///////////////////////////

    private fun callSignInWithGoogle() {
        // Runs after a verified code when modelType is "google_model"; the flow matches the
        // Facebook sign-in, plus an explicit finish after HomeActivity starts.
        if (Connectivity.isConnected(this@OTPVerificationActivity)) {
            KneebuUtils.showProgressDialog(this@OTPVerificationActivity, true)
            signInGoogle()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<SignUpModel> {
                    override fun accept(model: SignUpModel?) {
                        if (model != null) {
                            if (model.status == 200) {
                                KneebuUtils.dismissProgressDialog()
                                // With null data the let block is skipped, but the !! passed to
                                // loginUser then throws.
                                model.data?.let {
                                    it.social_signup = 1

                                    val currencyDetailModel =
                                        KneebuApplication.getCurrencyData(KneebuApplication.pref)
                                    it.currency_code = currencyDetailModel.currency_code
                                    it.currency_symbol = currencyDetailModel.currency_symbol
                                }
                                KneebuApplication.loginUser(
                                    model.data!!,
                                    sharedPreferences,
                                    true
                                )

                                KneebuApplication.pref.edit().putBoolean("check_user_via_signup", true).apply()

                                startActivity(
                                    Intent(
                                        this@OTPVerificationActivity,
                                        HomeActivity::class.java
                                    )
                                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                )
                                // finish is called even though the clear-task flags already remove
                                // this screen.
                                finish()
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(model.message, this@OTPVerificationActivity)
                            }
                        }
                    }
                }, object : Consumer<Throwable> {
                    override fun accept(throwable: Throwable?) {
                        KneebuUtils.dismissProgressDialog()
                        Log.e("API error", throwable.toString())
                        KneebuUtils.showSnackBar(
                            getString(R.string.something_went_wrong),
                            this@OTPVerificationActivity
                        )
                    }
                })
        } else {
            KneebuUtils.showSnackBar(
                getString(R.string.err_network_response),
                this@OTPVerificationActivity
            )
        }
    }

    /**
     * Builds the Google sign-in call from the parsed GoogleModel, the email field and the stored
     * currency data, passed as positional arguments.
     */
    private fun signInGoogle(): Observable<SignUpModel> {
        val gson = Gson()
        // As in signInFacebook, the local shadows the JSON string field of the same name, and the
        // initializer reads the field.
        val googleModel = gson.fromJson(googleModel, GoogleModel::class.java)
        val service = APIServices()

        // A missing image is sent as an empty string, so the image argument is never null.
        var image = googleModel!!.newprofileImage
        if (image == null || image.equals(null, ignoreCase = true))
            image = ""

        // Country, state, currency and country_name_code all come from this stored data, so the
        // request carries whatever was last saved there.
        val currencyDetailModel = KneebuApplication.getCurrencyData(KneebuApplication.pref)

        // The arguments are positional, so their order must match the signInWithGoogle declaration
        // exactly; swapping two strings would not be caught at compile time.
        return service.apiInterface.signInWithGoogle(
            googleModel.first_name,
            googleModel.last_name,
            email,
            "android",
            googleModel.google_id,
            googleModel.socialCountryCode,
            googleModel.socialPhoneNo,
            image,
            sharedPreferences.getString("device_token", KneebuUtils.firebaseToken)!!,
            currencyDetailModel.country,
            currencyDetailModel.state,
            currencyDetailModel.currency_code,
            currencyDetailModel.currency_symbol,
            currencyDetailModel.country_name_code
        )
    }
}
