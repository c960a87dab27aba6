/*
 * Lets the user enter and confirm a new password, checks it locally, then asks which channel the
 * verification code should go to and opens the verification activity with the new password. When
 * that activity returns RESULT_OK, the fragment pops itself off the activity's back stack. It
 * registers on the global event bus in onCreateView and unregisters in onDestroyView, so
 * language-refresh messages reapply its labels only while its view exists. The checks run in a
 * fixed order, and the first failure shows a snackbar and stops the flow.
 */
package com.welletix.user.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentManager

import com.welletix.user.R
import com.welletix.user.activities.OTPEmailTextVerificationActivity
import com.welletix.user.base.AsteriskPasswordTransformationMethod
import com.welletix.user.customDialogs.OTPSelectorDialog
import com.welletix.user.utils.BaseFragment
import com.welletix.user.utils.Events
import com.welletix.user.utils.GlobalBus
import com.welletix.user.utils.KneebuUtils

import java.util.regex.Pattern

import org.greenrobot.eventbus.Subscribe

class ChangePasswordFragment : BaseFragment() {

    /**
     * Request code shared by both startActivityForResult calls and the check in onActivityResult,
     * so the three must keep the same value.
     */
    private var successOTPVerification = 130

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Paired with the unregister in onDestroyView, so each created view is registered exactly
        // once.
        GlobalBus.getBus().register(this)
        return inflater.inflate(R.layout.fragment_change_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        // Both password fields show asterisks instead of the typed characters.
        requireView().findViewById<AppCompatEditText>(R.id.et_new_pass).transformationMethod = AsteriskPasswordTransformationMethod()
        requireView().findViewById<AppCompatEditText>(R.id.et_confirm_pass).transformationMethod = AsteriskPasswordTransformationMethod()
        requireView().findViewById<AppCompatButton>(R.id.bt_change_pw).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The keyboard is hidden on every tap, whether or not validation then passes.
                KneebuUtils.hideKeyboard(requireActivity(),requireView().findViewById<AppCompatButton>(R.id.bt_change_pw))
                if (checkValidation())
                    showOTPOptions()
            }
        })
    }

    private fun initViews(){
        // Sets every visible label from string resources; message() calls this again on a language
        // refresh so the texts follow the new language.
        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text = getString(R.string.change_pass)
        requireView().findViewById<AppCompatTextView>(R.id.txt_change_pass).text = getString(R.string.new_pass)
        requireView().findViewById<AppCompatEditText>(R.id.et_new_pass).hint = getString(R.string.enter_new_pass)
        requireView().findViewById<AppCompatTextView>(R.id.txt_confirm_pass).text = getString(R.string.confirm_new_pass)
        requireView().findViewById<AppCompatEditText>(R.id.et_confirm_pass).hint = getString(R.string.enter_confirm_password)
        requireView().findViewById<AppCompatButton>(R.id.bt_change_pw).text = getString(R.string.submit)
    }

    private fun showOTPOptions(){
        var otpdialog = OTPSelectorDialog(requireActivity(), requireContext(),getString(R.string.send_ver_code_to), false)
        otpdialog.showDialog()
        otpdialog.setOnItemClick(object : OTPSelectorDialog.OnItemClick {
            override fun onItemClick(item: String) {
                // Only the exact string "Text Message" picks the phone channel; any other item the
                // dialog reports falls through to email.
                when (item) {

                    "Text Message" -> {
                        var intent = Intent(context, OTPEmailTextVerificationActivity::class.java)
                        intent.putExtra("activity", "change_password")
                        intent.putExtra("otp_type", "phone")
                        // The new password text travels to the verification activity as an extra,
                        // tagged as a change-password flow.
                        intent.putExtra("changepass_value", requireView().findViewById<AppCompatEditText>(R.id.et_new_pass).text.toString())
                        startActivityForResult(intent, successOTPVerification)
                    }

                    else -> {
                        var intent = Intent(context, OTPEmailTextVerificationActivity::class.java)
                        intent.putExtra("activity", "change_password")
                        intent.putExtra("otp_type", "email")
                        intent.putExtra("changepass_value", requireView().findViewById<AppCompatEditText>(R.id.et_new_pass).text.toString())
                        startActivityForResult(intent, successOTPVerification)
                    }
                }
            }
        })
    }

    /**
     * Lookaheads require an uppercase letter, a digit and one of the listed symbols anywhere, and
     * .{8,} requires at least eight characters of any kind; for example "Abcdef1!" matches, while
     * "abcdef1!" fails for lack of an uppercase letter.
     */
    private fun isValidatePassword(pass: String): Boolean {
        // at least one upper case letter, one digit, one special character and eight characters
        val pattern = "^(?=.*?[A-Z])(?=.*?[0-9])(?=.*?[#_?!@\$%^&*-]).{8,}$"
        val m = Pattern.compile(pattern).matcher(pass)
        return m.matches()
    }

    private fun checkValidation(): Boolean {
        // Checks run as empty new password, pattern, empty confirmation, then mismatch; only the
        // first failure's message is shown.
        return if (TextUtils.isEmpty(requireView().findViewById<AppCompatEditText>(R.id.et_new_pass).text.toString())) {
            KneebuUtils.showSnackBar(getString(R.string.val_enter_new_password), activity)
            false
        } else if(!isValidatePassword(requireView().findViewById<AppCompatEditText>(R.id.et_new_pass).text.toString().trim())){
            KneebuUtils.showSnackBar(getString(R.string.valid_regrex_password), activity)
            false
        } else if (TextUtils.isEmpty(requireView().findViewById<AppCompatEditText>(R.id.et_confirm_pass).text.toString())) {
            KneebuUtils.showSnackBar(getString(R.string.val_enter_confirm_password), activity)
            false
        } else if (requireView().findViewById<AppCompatEditText>(R.id.et_new_pass).text.toString() != requireView().findViewById<AppCompatEditText>(R.id.et_confirm_pass).text.toString()) {
            KneebuUtils.showSnackBar(getString(R.string.val_password_not_match), activity)
            false
        } else {
            true
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results with other request codes, or with a canceled result, leave the fragment in
        // place.
        if (requestCode == successOTPVerification && resultCode == Activity.RESULT_OK) {
            // With POP_BACK_STACK_INCLUSIVE, this fragment's own back stack entry, named
            // by its class name, is popped along with everything above it.
            requireActivity().supportFragmentManager.popBackStack(ChangePasswordFragment::class.java.name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }

    }

    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        // Matches the message against the localized string resource, so the sender must post that
        // same resource text.
        if (activityFragmentMessage.message==getString(R.string.refresh_language)){
            initViews()
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Mirrors the register call in onCreateView, so no events arrive once the view is gone.
        GlobalBus.getBus().unregister(this)
    }


}
