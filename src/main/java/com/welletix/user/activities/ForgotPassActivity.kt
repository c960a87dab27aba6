/*
 * Asks for a registered email, validates it, and requests a password-reset OTP sent by email.
 * Submit hides the keyboard and runs checkValidation; only when that passes does it call
 * doForgotPassword. That request posts the email, otp_via and the stored country on an io thread
 * and handles the reply on the main thread. A status of 200 shows a non-cancelable dialog whose OK
 * button opens OTPVerificationActivity with the same trimmed email, while other statuses and
 * errors show a snackbar.
 */
package com.welletix.user.activities

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.Patterns
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.welletix.user.KneebuApplication
import com.welletix.user.R
import com.welletix.user.models.CommonModel
import com.welletix.user.models.UserCurrencyData
import com.welletix.user.retrofit.APIServices
import com.welletix.user.utils.Connectivity
import com.welletix.user.utils.KneebuUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_forgot_password.*

class ForgotPassActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)
        val toolbar = findViewById(R.id.toolbar) as Toolbar
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
        setSupportActionBar(toolbar)
        setNavigationHomeAsUp()
        val tvTitle = findViewById(R.id.common_toolbar_title) as AppCompatTextView
        tvTitle.text = getString(R.string.reset_password)

        initView()

        btn_submit.setOnClickListener {
            KneebuUtils.hideKeyboard(this, btn_submit)
            if (checkValidation()) {
                doForgotPassword()
            }
        }

    }

    // The empty check uses the untrimmed text, but the pattern is matched against the trimmed
    // text. Whitespace-only input such as "  " passes the first test and then gets the
    // invalid-email message. A valid address padded with spaces is accepted and sent trimmed.
    private fun checkValidation(): Boolean {
        if (et_email_id.text.toString().isEmpty()) {
            KneebuUtils.showSnackBar(getString(R.string.val_enter_email), this)
            return false
        } else if (!Patterns.EMAIL_ADDRESS.matcher(et_email_id.text!!.trim()).matches()) {
            KneebuUtils.showSnackBar(getString(R.string.val_invalid_email), this)
            return false
        }
        return true
    }

    private fun initView() {
        txt_title.text = getString(R.string.please_enter_your_reg_email_add_otp)
        txt_email_title.text = getString(R.string.email)
        et_email_id.hint = getString(R.string.email)
        btn_submit.text = getString(R.string.submit)
    }

    private fun doForgotPassword() {
        val mContext: Context = this@ForgotPassActivity
        if (Connectivity.isConnected(mContext)) {
            KneebuUtils.showProgressDialog(mContext, true)

            forgotPassword().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response: CommonModel? ->
                    if (response != null) {
                        if (response.status == 200) {
                            KneebuUtils.dismissProgressDialog()
                            // The server's message is shown in the dialog, and moving on to
                            // verification waits until the user taps OK.
                            alertSuccess(response.message)
                        } else {
                            KneebuUtils.dismissProgressDialog()
                            KneebuUtils.showSnackBar(
                                response.message,
                                this@ForgotPassActivity
                            )

                        }
                    }

                }, { throwable: Throwable? ->
                    KneebuUtils.dismissProgressDialog()
                    Log.e("API error", throwable.toString())
                    KneebuUtils.showSnackBar(
                        getString(R.string.something_went_wrong),
                        this@ForgotPassActivity
                    )

                })
        } else {
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), this)

        }
    }

    private fun forgotPassword(): Observable<CommonModel> {
        // The country comes from the currency data stored in the app preferences, not from
        // anything entered on this screen.
        val currencyData: UserCurrencyData =
            KneebuApplication.getCurrencyData(KneebuApplication.pref)
        // The map keys must match what forgetPassword expects: "email" (trimmed), "otp_via" fixed
        // to "email", and "country".
        return APIServices().apiInterface.forgetPassword(HashMap<String, String>().apply {
            put("email", et_email_id.text.toString().trim())
            put("otp_via", "email")
            put("country", currencyData.country)

        })
    }

    private fun alertSuccess(message: String?) {
        val alertDilog = AlertDialog.Builder(this, R.style.AlertDialogStyle).create()
        alertDilog.setTitle(getString(R.string.kneebu))
        alertDilog.setMessage(message)
        // Because the dialog can't be cancelled, OK is the only way out and it always starts
        // verification. This activity is not finished, so pressing back from verification returns
        // here.
        alertDilog.setCancelable(false)
        alertDilog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok)) { dialogInterface: DialogInterface?, i: Int ->
            alertDilog.dismiss()
            // The email is re-read from the field when OK is tapped. The modal dialog blocks
            // editing, so it equals the value that was sent.
            startActivity(
                Intent(this@ForgotPassActivity, OTPVerificationActivity::class.java)
                    .putExtra("activity", "OTP_FORGOT")
                    .putExtra("otp_type", "email")
                    .putExtra("email", et_email_id.text.toString().trim())
            )
        }
        alertDilog.show()
    }

    private fun setNavigationHomeAsUp() {
        // Show the Up button in the action bar.
        if (supportActionBar != null) {
            supportActionBar?.setDisplayShowTitleEnabled(false)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)
            supportActionBar?.setHomeAsUpIndicator(R.drawable.back_arrow)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The Up arrow closes the screen; super is still called and its return value is passed
            // through.
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

}
