/*
 * Collects a country calling code and a mobile number, asks the server to send a password-reset
 * code by SMS, and on success passes the phone string on to the OTP verification screen. onCreate
 * pre-fills the calling code by matching the device's country against a bundled JSON country list,
 * and tapping the code field opens a picker whose result replaces it in onActivityResult.
 * Submitting runs checkValidation, then doForgotPassword, which subscribes on an IO thread to the
 * request built by forgotPassword and handles the reply on the main thread. The phone field is
 * written by forgotPassword and read later by alertSuccess, so the request must be built before
 * the success dialog runs.
 */
package com.welletix.user.activities

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.welletix.user.KneebuApplication
import com.welletix.user.R
import com.welletix.user.models.CommonModel
import com.welletix.user.models.CountryCodeData
import com.welletix.user.models.GetCountryCodeModel
import com.welletix.user.retrofit.APIServices
import com.welletix.user.utils.Connectivity
import com.welletix.user.utils.KneebuUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_forgot_password_phone.*
import java.util.Locale

class ForgotPassPhoneActivity : BaseActivity() {

    /**
     * OTP type supplied by the starting intent, empty when that extra is absent, and forwarded
     * unchanged to OTP verification.
     */
    private var otpType = ""
    private var countryJsonList: List<CountryCodeData> = ArrayList()
    /**
     * Request code for the country picker; onActivityResult reacts only to results carrying this
     * code.
     */
    private var successGetCountryCode: Int = 12
    private var phone: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password_phone)
        otpType = intent.getStringExtra("otp_type") ?: ""
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
        setSupportActionBar(toolbar)
        setNavigationHomeAsUp()
        common_toolbar_title.text = getString(R.string.reset_password)

        btn_submit.setOnClickListener {
            KneebuUtils.hideKeyboard(this, btn_submit)
            if (checkValidation()) {
                doForgotPassword()
             }
        }

        et_country_code.setOnClickListener {
            startActivityForResult(Intent(applicationContext, CountryCodeActivity::class.java), successGetCountryCode)
        }

        // Uppercased so it can be compared with the list entries' codes, for example "us" becomes
        // "US".
        val countryCode = KneebuUtils.getUserCountry(this).uppercase(Locale.getDefault())
        val gson = Gson()
        val countryCodeList = gson.fromJson(KneebuUtils.loadJSONFromAsset(this), GetCountryCodeModel::class.java)
        countryJsonList = countryCodeList.data

        if (!TextUtils.isEmpty(countryCode)) {
            // The loop has no break, so if several entries share the code, the last match sets the
            // field; with no match the field stays as the layout left it.
            for (data in countryJsonList) {
                if (data.code == countryCode) {
                    et_country_code.setText(getString(R.string.plus_, data.callingCode))
                }
            }
        }
    }

    /**
     * Checks the country code first, then the number, and shows a snackbar only for the first
     * empty field; returns true only when both fields hold some text.
     */
    private fun checkValidation(): Boolean {
        if (et_country_code.text.toString().isEmpty()) {
            KneebuUtils.showSnackBar(getString(R.string.val_enter_country_code), this@ForgotPassPhoneActivity)
        } else if (et_mobile_no.text.toString().isEmpty()) {
            KneebuUtils.showSnackBar(getString(R.string.val_enter_mob_no), this@ForgotPassPhoneActivity)
        } else {
            return true
        }
        return false
    }

    private fun doForgotPassword() {
        // When offline, no request is built and only the network error snackbar is shown.
        if (Connectivity.isConnected(this)) {
            KneebuUtils.showProgressDialog(this, true)
            forgotPassword()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { modelObj ->
                        if (modelObj != null) {
                            // Only status 200 counts as success and opens the dialog; any other
                            // status shows the server's message in a snackbar.
                            if (modelObj.status == 200) {
                                KneebuUtils.dismissProgressDialog()
                                alertSuccess(modelObj.message)
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(modelObj.message, this@ForgotPassPhoneActivity)
                            }
                        }
                    }, { t: Throwable? ->
                        KneebuUtils.dismissProgressDialog()
                        Log.e("API error", "" + t.toString())
                        KneebuUtils.showSnackBar(getString(R.string.something_went_wrong), this@ForgotPassPhoneActivity)
                    })
        } else {
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), this)
        }
    }

    private fun forgotPassword(): Observable<CommonModel> {
        // Joins both fields with a hyphen, for example a code field holding "+34" and the number
        // "612345678" give "+34-612345678".
        phone = et_country_code.text.toString() + "-" + et_mobile_no.text
        val currencyData = KneebuApplication.getCurrencyData(KneebuApplication.getPref())
        val apiInterface = APIServices()
        val params: java.util.HashMap<String, String> = java.util.HashMap()
        params["mobile_number"] = phone
        // The reset code is always requested by SMS here.
        params["otp_via"] = "sms"
        // The country comes from the stored currency data, not from the calling code picked on
        // this screen.
        params["country"] = currencyData.country
        return apiInterface.apiInterface.forgetPassword(params)
    }

    private fun alertSuccess(message: String?) {
        val alertDialog: AlertDialog = AlertDialog.Builder(this, R.style.AlertDialogStyle).create()
        alertDialog.setTitle(getString(R.string.kneebu))
        alertDialog.setMessage(message)
        // Not cancelable, so the only way out is the OK button, which always continues to OTP
        // verification.
        alertDialog.setCancelable(false)
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                alertDialog.dismiss()
                // Sends the "OTP_FORGOT" marker with the OTP type and the phone string built by
                // forgotPassword.
                startActivity(Intent(this@ForgotPassPhoneActivity, OTPVerificationActivity::class.java)
                    .putExtra("activity", "OTP_FORGOT")
                    .putExtra("otp_type", otpType)
                    .putExtra("phone", phone))
            }
        })
        alertDialog.show()
    }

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
            // The toolbar's up arrow closes this screen and returns to the previous one.
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == successGetCountryCode && Activity.RESULT_OK == resultCode) {
            // The code chosen in the picker, or empty if the result carries no such extra.
            val sendCountryCode: String = data!!.getStringExtra("send_country_code") ?: ""
            Log.d("CountryCode", sendCountryCode)
            et_country_code.setText(getString(R.string.plus_, sendCountryCode))
        }
    }
}
