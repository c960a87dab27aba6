/*
 * Validates a sign-up form and builds the new account's data, then starts the OTP screen with it.
 * The country-code, country and state fields are filled only from picker screens started for a
 * result, and onActivityResult tells their replies apart by request code. Picking a country sets
 * selectedCountryId, which the state picker needs first, and sets the short name and currency that
 * go into the model. On submit the form is checked, a device token is found, and the user picks
 * where the code goes. Only then is OTPVerificationActivity started, with the model as JSON, the
 * password and the OTP channel.
 */
package com.welletix.user.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.view.MenuItem
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.welletix.user.KneebuApplication
import com.welletix.user.R
import com.welletix.user.base.AsteriskPasswordTransformationMethod
import com.welletix.user.customDialogs.OTPSelectorDialog
import com.welletix.user.models.SignUpModelDataForParsing
import com.welletix.user.utils.KneebuUtils
import kotlinx.android.synthetic.main.activity_sign_up.*
import java.util.Currency
import java.util.Locale
import java.util.regex.Pattern

/**
 * Collects the new account's details and hands them to OTPVerificationActivity
 * (new_signup_activity), which sends the code, verifies it and creates the account.
 */
class SignUpActivity : BaseActivity() {
    /**
     * Request codes of the three picker screens; onActivityResult chooses its branch by them, so
     * they must differ from each other.
     */
    private val successGetCountryCode = 12
    private val successGetCountryName = 13
    private val successGetState = 14

    // Set from the picked country: its id for the state list, its short name and currency.
    private var selectedCountryId = 0
    private var countryNameCode = ""
    private var currencyCode = ""
    private var currencySymbol = ""

    /**
     * Opens the same "pref_user" file that KneebuApplication.pref reads; here it is used only to
     * read device_token.
     */
    private lateinit var sharedPreferences: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
        setSupportActionBar(toolbar)
        setNavigationHomeAsUp()
        common_toolbar_title.text = getString(R.string.sign_up)
        sharedPreferences = getSharedPreferences("pref_user", Context.MODE_PRIVATE)

        // Both password fields show asterisks instead of the typed characters.
        et_password.transformationMethod = AsteriskPasswordTransformationMethod()
        et_confirm_password.transformationMethod = AsteriskPasswordTransformationMethod()

        et_country_code.setOnClickListener {
            // Without the for_country extra, the picker returns only send_country_code, which
            // fills the code field.
            startActivityForResult(Intent(applicationContext, CountryCodeActivity::class.java), successGetCountryCode)
        }
        et_country.setOnClickListener {
            // With for_country set, the same picker returns the country's name, id and short name.
            startActivityForResult(Intent(applicationContext, CountryCodeActivity::class.java)
                    .putExtra("for_country", "for_country_name"), successGetCountryName)
        }
        // The state list belongs to the picked country, so a country is needed first.
        et_state.setOnClickListener {
            // Zero means no country has been picked yet; it is also the default when a result
            // carries no id.
            if (selectedCountryId == 0) {
                KneebuUtils.showSnackBar(getString(R.string.val_select_country), this)
            } else {
                startActivityForResult(Intent(applicationContext, StateActivity::class.java)
                        .putExtra("selected_country_id", selectedCountryId), successGetState)
            }
        }
        txt_terms.setOnClickListener {
            startActivity(Intent(this, PrivacyPolicyActivity::class.java)
                    .putExtra("staticPageTitleKey", getString(R.string.terms_and_conditions)))
        }

        btn_sign_up.setOnClickListener {
            KneebuUtils.hideKeyboard(this, btn_sign_up)
            if (checkValidation()) {
                // A saved device_token is used first, and KneebuUtils.firebaseToken only when none
                // is saved. An empty token stops sign-up with the generic error, because the token
                // goes into the model.
                val deviceToken: String = if (!TextUtils.isEmpty(sharedPreferences.getString("device_token", ""))) {
                    sharedPreferences.getString("device_token", "") ?: ""
                } else {
                    KneebuUtils.firebaseToken ?: ""
                }
                if (TextUtils.isEmpty(deviceToken)) {
                    KneebuUtils.showSnackBar(getString(R.string.something_went_wrong), this)
                } else {
                    showOTPOptions(deviceToken)
                }
            }
        }
    }

    /**
     * Checks run in form order and stop at the first failure, so one snackbar shows per tap.
     */
    private fun checkValidation(): Boolean {
        // Each branch yields the message of the first failing check. The else branch returns true
        // at once, so the snackbar below runs only on failure. For example, an empty first name
        // shows val_enter_first_name even when every other field is empty too.
        val message = when {
            TextUtils.isEmpty(et_first_name.text.toString().trim()) -> getString(R.string.val_enter_first_name)
            TextUtils.isEmpty(et_last_name.text.toString().trim()) -> getString(R.string.val_enter_last_name)
            TextUtils.isEmpty(et_email_id.text.toString().trim()) -> getString(R.string.val_enter_email)
            !Patterns.EMAIL_ADDRESS.matcher(et_email_id.text.toString().trim()).matches() -> getString(R.string.val_invalid_email)
            TextUtils.isEmpty(et_country_code.text.toString().trim()) -> getString(R.string.val_enter_country_code)
            TextUtils.isEmpty(et_mobile_no.text.toString().trim()) -> getString(R.string.val_enter_mob_no)
            // The length is counted after trimming; "98765" has five characters and fails.
            et_mobile_no.text.toString().trim().length < 10 -> getString(R.string.val_mob_no_length)
            TextUtils.isEmpty(et_country.text.toString().trim()) -> getString(R.string.val_select_country)
            TextUtils.isEmpty(et_state.text.toString().trim()) -> getString(R.string.val_select_state)
            // The empty checks and the match check use the raw text, while the pattern check sees
            // the trimmed password.
            TextUtils.isEmpty(et_password.text.toString()) -> getString(R.string.val_enter_password)
            !isValidatePassword(et_password.text.toString().trim()) -> getString(R.string.valid_regrex_password)
            TextUtils.isEmpty(et_confirm_password.text.toString()) -> getString(R.string.val_enter_confirm_password)
            et_password.text.toString() != et_confirm_password.text.toString() -> getString(R.string.val_password_not_match)
            !cb_terms.isChecked -> getString(R.string.val_accept_terms)
            else -> return true
        }
        KneebuUtils.showSnackBar(message, this)
        return false
    }

    /**
     * At least eight characters with one capital, one digit and one special character, as on the
     * change password screen.
     */
    private fun isValidatePassword(password: String): Boolean {
        // Each lookahead needs one match anywhere in the string, and .{8,} sets the minimum
        // length. "Passw0rd!" passes, while "password1!" fails for lack of a capital. The \$ keeps
        // Kotlin from reading $ as a template.
        val regex = "^(?=.*?[A-Z])(?=.*?[0-9])(?=.*?[#_?!@\$%^&*-]).{8,}$"
        return Pattern.compile(regex).matcher(password).matches()
    }

    /**
     * The user picks where the code goes; the OTP screen sends it on open.
     */
    private fun showOTPOptions(deviceToken: String) {
        val dialog = OTPSelectorDialog(this, this, getString(R.string.send_ver_code_to), false)
        dialog.showDialog()
        dialog.setOnItemClick(object : OTPSelectorDialog.OnItemClick {
            // text is the label of the option the user tapped in the dialog.
            override fun onItemClick(text: String) {
                // The country code is sent without its plus, e.g. "91".
                val signUpModel = SignUpModelDataForParsing(
                        et_first_name.text.toString().trim(),
                        et_last_name.text.toString().trim(),
                        et_email_id.text.toString().trim(),
                        et_country_code.text.toString().trim().removePrefix(getString(R.string.plus)),
                        et_mobile_no.text.toString().trim(),
                        "",
                        et_country.text.toString().trim(),
                        et_state.text.toString().trim(),
                        currencyCode,
                        currencySymbol,
                        countryNameCode,
                        "android",
                        deviceToken)
                // The password travels as its own extra, not inside the JSON model. otp_type is
                // "phone" only when the tapped label equals the text_message string; any other
                // choice gives "email".
                startActivity(Intent(this@SignUpActivity, OTPVerificationActivity::class.java)
                        .putExtra("activity", "new_signup_activity")
                        .putExtra("signup_model", Gson().toJson(signUpModel))
                        .putExtra("password", et_password.text.toString().trim())
                        .putExtra("otp_type", if (text == getString(R.string.text_message)) "phone" else "email"))
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker, or one that returns no data, leaves every field and value as it was.
        if (resultCode != Activity.RESULT_OK || data == null) return
        when (requestCode) {
            // The returned code is put into the plus_ format string, so the field shows it with
            // its plus sign.
            successGetCountryCode -> et_country_code.setText(getString(R.string.plus_, data.getStringExtra("send_country_code") ?: ""))
            successGetCountryName -> {
                // Zero when the extra is missing, which leaves the state picker blocked.
                val countryId = data.getIntExtra("country_code_id", 0)
                // A new country empties the state, which belongs to the old one.
                if (countryId != selectedCountryId) et_state.setText("")
                selectedCountryId = countryId
                et_country.setText(data.getStringExtra("send_country_name") ?: "")
                countryNameCode = data.getStringExtra("send_country_short_name") ?: ""
                // Currency of the picked country, as the login screen takes it for the located
                // one; the stored (located) currency when the country has none.
                val currency = try {
                    // Currency.getInstance throws IllegalArgumentException for an unsupported
                    // region, such as an empty short name. The catch turns that into null, so the
                    // stored currency is used.
                    Currency.getInstance(Locale("", countryNameCode))
                } catch (e: IllegalArgumentException) {
                    null
                }
                // getCurrencyData gives an empty UserCurrencyData when nothing is stored, so the
                // fallback fields are read from an object that is never null.
                val currencyData = KneebuApplication.getCurrencyData(KneebuApplication.pref)
                currencyCode = currency?.currencyCode ?: currencyData.currency_code
                currencySymbol = currency?.symbol ?: currencyData.currency_symbol
            }
            // Only the state's name is kept; the model carries no state id.
            successGetState -> et_state.setText(data.getStringExtra("send_state_name") ?: "")
        }
    }

    /**
     * The toolbar's built-in title is hidden because common_toolbar_title shows it. The up arrow
     * uses the back_arrow drawable.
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
        // The toolbar's up arrow closes the form without saving anything, and the super call's
        // result is still returned.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
