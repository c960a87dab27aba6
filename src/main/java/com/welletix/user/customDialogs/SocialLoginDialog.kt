/*
 * Collects an email, a country code and a mobile number in a centered dialog, and hands them to a
 * listener supplied by the caller once they pass validation. The constructor builds the dialog and
 * wires all handlers, so the caller registers an OnItemClick and then calls showDialog. Tapping
 * the country-code field only raises countryClick, and the chosen code comes back through
 * setTextForCountry. A non-empty email passed to the constructor is prefilled and locked. Submit
 * runs isValidate and, on success, dismisses the dialog before calling buttonClick with the three
 * untrimmed field texts.
 */
package com.welletix.user.customDialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.InputType
import android.text.TextUtils
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.welletix.user.R

class SocialLoginDialog(var activity: Activity, internal var context: Context, var email: String) {


    private var dialog: Dialog? = null
    private var onItemClick: OnItemClick? = null
    private lateinit var tvTitle: AppCompatTextView
    private lateinit var tvEmail: AppCompatTextView
    private lateinit var etEmail: AppCompatEditText
    private lateinit var countryCode: AppCompatEditText
    private lateinit var mobileNo: AppCompatEditText
    private lateinit var txtMobile: AppCompatTextView
    private lateinit var txtSubmit: AppCompatTextView
    private lateinit var txtCode: AppCompatTextView
    private lateinit var ivCancel: AppCompatImageView
    private lateinit var sharedPreferences: SharedPreferences


    fun setOnItemClick(onItemClick: OnItemClick) {
        this.onItemClick = onItemClick
    }


    init {

        dialog = Dialog(context, R.style.DialogSlideAnim)
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        dialog!!.setCancelable(true)
        dialog!!.setContentView(R.layout.dialog_signup_popup)
        dialog!!.window!!
            .setBackgroundDrawable(
                ColorDrawable(Color.TRANSPARENT)
            )
        dialog!!.window!!.setGravity(Gravity.CENTER)
        dialog!!.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        sharedPreferences = context.getSharedPreferences(
            "pref_user",
            Context.MODE_PRIVATE
        )

        tvTitle = dialog!!.findViewById(R.id.txt_title)
        tvEmail = dialog!!.findViewById(R.id.txt_email)
        ivCancel = dialog!!.findViewById(R.id.iv_cancel)
        etEmail = dialog!!.findViewById(R.id.et_email_id)
        txtCode = dialog!!.findViewById(R.id.txt_code)
        countryCode = dialog!!.findViewById(R.id.et_country_code)
        txtMobile = dialog!!.findViewById(R.id.txt_mobile)
        mobileNo = dialog!!.findViewById(R.id.et_mobile_no)
        // The country-code field never takes focus or raises a keyboard (TYPE_NULL), so its value
        // can only arrive through setTextForCountry after a countryClick.
        countryCode.setFocusable(false)
        countryCode.setFocusableInTouchMode(false)
        countryCode.setInputType(InputType.TYPE_NULL);
        txtSubmit = dialog!!.findViewById(R.id.txt_social_signup)

        tvTitle.text = activity.getString(R.string.kneebu)
        tvEmail.text = activity.getString(R.string.email)
        etEmail.hint = activity.getString(R.string.email)
        txtCode.text = activity.getString(R.string.code)
        countryCode.hint = activity.getString(R.string.code)
        txtMobile.text = activity.getString(R.string.Mobile)
        mobileNo.hint = activity.getString(R.string.Mobile_no)
        txtSubmit.text = activity.getString(R.string.submit)


        countryCode.setOnClickListener(View.OnClickListener {
            onItemClick?.countryClick()
        })
        if(email.isEmpty())
           etEmail.text
        else{
            // A supplied email is shown disabled so the user cannot change it, yet isValidate
            // still applies the same emptiness and format checks to it.
            etEmail.isEnabled=false
            etEmail.setText(email)
        }


        ivCancel.setOnClickListener(
            View.OnClickListener {
                dialog?.dismiss()
            })

        txtSubmit.setOnClickListener(
            View.OnClickListener {
                // The dialog closes only when every check passes. On failure it stays open with an
                // error on the first failing field.
                if (isValidate()) {
                    dialog?.dismiss()
                    onItemClick?.buttonClick(etEmail.text.toString(), countryCode.text.toString(), mobileNo.text.toString())
                }
            })


    }

    fun showDialog() {
        dialog!!.show()
    }


    /**
     * The checks run in a fixed order and stop at the first failure: email empty, email format,
     * country code empty, mobile empty, mobile shorter than 10 characters. Each value is trimmed
     * first. Example: mobile " 98765 43 " trims to "98765 43", which is 8 characters and fails the
     * length check, while "9876543210" passes. Only the email and country-code failures also
     * request focus.
     */
    private fun isValidate(): Boolean {
        if (TextUtils.isEmpty(etEmail.text.toString().trim())) {
                etEmail.error = context.getString(R.string.val_enter_email)
                etEmail.requestFocus()
                return false
            } else if (!Patterns.EMAIL_ADDRESS.matcher(etEmail.text.toString().trim { it <= ' ' }).matches()) {
                etEmail.error = context.getString(R.string.val_invalid_email)
                etEmail.requestFocus()
                return false
            }
            else if (countryCode.text.toString().trim().isEmpty()) {
                    countryCode.error = context.getString(R.string.val_enter_country_code)
                    countryCode.requestFocus()
                    return false
                }
            else if (TextUtils.isEmpty(mobileNo.text.toString().trim())) {
                        mobileNo.error = context.getString(R.string.val_enter_mob_no)
                        return false
                    }
            else if (mobileNo.text.toString().trim().length < 10) {
                            mobileNo.error = context.getString(R.string.val_mob_no_length)
                            return false
                        }
        return true
    }
    /**
     * Clears any country-code error left by an earlier failed submit, since the user cannot edit
     * this field directly to clear it.
     */
    fun setTextForCountry(code: String?) {
        countryCode.setText(code)
        countryCode.error=null
    }

    interface OnItemClick {
        fun buttonClick(email:String, countryCode:String, phoneNo:String)
        fun countryClick()
    }


}
