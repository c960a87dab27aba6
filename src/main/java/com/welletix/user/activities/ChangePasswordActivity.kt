/*
 * Resets a password using a one-time code, for either an email or a phone account. onCreate reads
 * the channel, the email or phone and the entered code from the launching Intent, then wires the
 * button. A click runs checkValidation and then doChangePassword, which subscribes to the request
 * built by changePassword on an IO thread and handles the reply on the main thread. A status of
 * 200 opens a dialog whose OK clears the fields, sets is_login to false and opens LoginActivity in
 * a new task. Any other status and any error show a snackbar.
 */
package com.welletix.user.activities

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.welletix.user.KneebuApplication
import com.welletix.user.R
import com.welletix.user.base.AsteriskPasswordTransformationMethod
import com.welletix.user.models.CommonModel
import com.welletix.user.retrofit.APIServices
import com.welletix.user.utils.Connectivity
import com.welletix.user.utils.KneebuUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.HashMap
import java.util.regex.Pattern

class ChangePasswordActivity : BaseActivity() {
    private var userEmail: String = ""
    private var phone: String = ""
    /**
     * Any value other than "email", including a missing extra read as "", sends the phone number
     * with otp_via set to sms.
     */
    private var otpType: String = ""
    private var userEnteredOtp: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
        findViewById<AppCompatTextView>(R.id.common_toolbar_title).text = getString(R.string.reset_password)
        // The toolbar must be installed first; otherwise supportActionBar is null and
        // setNavigationHomeAsUp does nothing.
        setSupportActionBar(findViewById(R.id.toolbar))
        setNavigationHomeAsUp()

        otpType = intent.getStringExtra("otp_type") ?: ""

        if (otpType=="email"){
            userEmail = intent.getStringExtra("user_email") ?: ""
            userEnteredOtp = intent.getStringExtra("user_entered_otp") ?: ""
        }
        else{
            phone = intent.getStringExtra("phone") ?: ""
            userEnteredOtp = intent.getStringExtra("user_entered_otp") ?: ""
        }

        // Both fields mask the typed characters with asterisks.
        findViewById<AppCompatEditText>(R.id.et_new_pass).transformationMethod =
            AsteriskPasswordTransformationMethod()
        findViewById<AppCompatEditText>(R.id.et_confirm_pass).transformationMethod =
            AsteriskPasswordTransformationMethod()


        findViewById<AppCompatButton>(R.id.bt_change_pw).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                KneebuUtils.hideKeyboard(this@ChangePasswordActivity,
                    findViewById(R.id.bt_change_pw)
                )
                if (checkValidation()) {
                    doChangePassword()
                }
            }
        })
    }

    /**
     * The lookaheads require at least one capital letter, one digit and one of the listed symbols
     * anywhere in the text, and .{8,} requires at least eight characters. For example, "Passw0rd!"
     * matches, while "passw0rd!" fails because it has no capital letter.
     */
    private fun isValidatePassword(password: String): Boolean {
        // Regular expression for password validation: - minimum eight charactors length with one numeric, one capital and one special character.
        val regex = "^(?=.*?[A-Z])(?=.*?[0-9])(?=.*?[#_?!@\$%^&*-]).{8,}$"
        val pattern = Pattern.compile(regex)
        val matcher = pattern.matcher(password)
        return matcher.matches()
    }

    /* Validation of EditText Fields */
    private fun checkValidation(): Boolean {
        // The checks run in order: new password empty, new password rule, confirm empty, then
        // mismatch. Only the first failure shows its snackbar, and true is returned only when all
        // four checks pass.
        var flag = false

        if (TextUtils.isEmpty(findViewById<AppCompatEditText>(R.id.et_new_pass).text.toString())) {
            val message = getString(R.string.val_enter_new_password)
            KneebuUtils.showSnackBar(message, this@ChangePasswordActivity)
        } else if (!isValidatePassword(findViewById<AppCompatEditText>(R.id.et_new_pass).text.toString().trim())) {
            val message = getString(R.string.valid_regrex_password)
            KneebuUtils.showSnackBar(message, this@ChangePasswordActivity)
        } else if (TextUtils.isEmpty(findViewById<AppCompatEditText>(R.id.et_confirm_pass).text.toString())) {
            val message = getString(R.string.val_enter_confirm_password)
            KneebuUtils.showSnackBar(message, this@ChangePasswordActivity)
        } else if (findViewById<AppCompatEditText>(R.id.et_new_pass).text.toString() != findViewById<AppCompatEditText>(
                R.id.et_confirm_pass
            ).text.toString()
        ) {
            val message = getString(R.string.val_password_not_match)
            KneebuUtils.showSnackBar(message, this@ChangePasswordActivity)
        } else {
            flag = true
        }
        return flag
    }

    private fun doChangePassword() {
        // When offline, no request is made and only the network message is shown.
        if (Connectivity.isConnected(this@ChangePasswordActivity)) {
            // The progress dialog stays up until the response consumer or the error consumer
            // dismisses it.
            KneebuUtils.showProgressDialog(this@ChangePasswordActivity, true)
            changePassword()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<CommonModel> {
                    override fun accept(forgetPasswordModel: CommonModel?) {
                        if (forgetPasswordModel != null) {
                            // Only status 200 counts as success. For any other status, the
                            // server's message is shown as it is.
                            if (forgetPasswordModel.status == 200) {
                                KneebuUtils.dismissProgressDialog()
                                alertSuccess(forgetPasswordModel.message)
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(
                                    forgetPasswordModel.message,
                                    this@ChangePasswordActivity
                                )
                            }
                        }
                    }
                }, object : Consumer<Throwable> {
                    // Network and parsing failures are logged and shown only as a generic message.
                    override fun accept(throwable: Throwable) {
                        KneebuUtils.dismissProgressDialog()
                        Log.e("API error", throwable.toString())
                        val message = getString(R.string.something_went_wrong)
                        KneebuUtils.showSnackBar(message, this@ChangePasswordActivity)
                    }
                })
        } else {
            val message = getString(R.string.err_network_response)
            KneebuUtils.showSnackBar(message, this@ChangePasswordActivity)
        }
    }

    private fun changePassword(): io.reactivex.Observable<CommonModel> {
        val apiService = APIServices()
        // Email requests send password, email, otp_via=email and otp. Phone requests send
        // password, mobile_number, otp_via=sms and otp.
        val map = HashMap<String, String>()
        if (otpType == "email"){
            map["password"] = findViewById<AppCompatEditText>(R.id.et_new_pass).text.toString()
            map["email"] = userEmail
            map["otp_via"] = "email"
            map["otp"] = userEnteredOtp
        }
        else{
            map["password"] = findViewById<AppCompatEditText>(R.id.et_new_pass).text.toString()
            map["mobile_number"] = phone
            map["otp_via"] = "sms"
            map["otp"] = userEnteredOtp
        }

        // The returned Observable does nothing until doChangePassword subscribes to it.
        return apiService.apiInterface.changefpPassword(
            map
        )
    }

    /* Show msg when password change succeeds & go to LoginActivity */
    private fun alertSuccess(message: String?) {
        val alertDialog = AlertDialog.Builder(this, R.style.AlertDialogStyle).create()
        alertDialog.setTitle(getString(R.string.kneebu))
        alertDialog.setMessage(message)
        // Because the dialog cannot be cancelled, OK is the only way out of it.
        alertDialog.setCancelable(false)
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    findViewById<AppCompatEditText>(R.id.et_new_pass).text!!.clear()
                    findViewById<AppCompatEditText>(R.id.et_confirm_pass).text!!.clear()
                    alertDialog.dismiss()
                    // The login flag is cleared before navigating, so the app is treated as logged
                    // out.
                    KneebuApplication.pref.edit().putBoolean("is_login", false).apply()
                    // CLEAR_TASK with NEW_TASK removes this screen and the earlier ones from the
                    // task, so Back cannot return to the reset flow.
                    startActivity(
                        Intent(
                            this@ChangePasswordActivity,
                            LoginActivity::class.java
                        ).setFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        )
                    )
                }
            })
        alertDialog.show()
    }

    /* back to earlier screen */
    private fun setNavigationHomeAsUp() {
        // This runs only when a support action bar exists. It hides the title and shows the custom
        // back arrow.
        if (supportActionBar != null) {
            supportActionBar?.setDisplayShowTitleEnabled(false)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)
            supportActionBar?.setHomeAsUpIndicator(R.drawable.back_arrow)
        }
    }

    /* To handle on back button click of action bar */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The home arrow finishes the activity, and the item is still passed to the
            // superclass.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
