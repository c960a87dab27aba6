/*
 * Shows a bottom-anchored password prompt and, when the server accepts the entered current
 * password, opens a given fragment inside the hosting HomeActivity. The constructor builds and
 * wires the whole dialog, so callers only construct it and call showDialog. A submit runs
 * isValidate, then doVerifyCurrentPW, which sends the password through verifiyPW on an IO thread
 * and handles the reply on the main thread. Each outcome either closes the dialog or annotates the
 * password field, and closes the progress indicator where one was shown.
 */
package com.welletix.user.customDialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.welletix.user.R
import com.welletix.user.activities.HomeActivity
import com.welletix.user.base.AsteriskPasswordTransformationMethod
import com.welletix.user.fragments.ProfileDetailsFragment
import com.welletix.user.models.CommonModel
import com.welletix.user.retrofit.APIServices
import com.welletix.user.utils.Connectivity
import com.welletix.user.utils.KneebuUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

/**
 * fragment is the screen opened after a successful check; fromFragment only decides which task_for
 * argument it receives.
 */
class VerificationDialog internal constructor(
    var activity: Activity,
    internal var context: Context,
    internal var fragment: Fragment,
    internal var fromFragment: Fragment
) {

    private var dialog: Dialog? = null
    private lateinit var txtVerifiTitle: AppCompatTextView
    private lateinit var txtEnterCurrPass: AppCompatTextView
    private lateinit var etPassword: AppCompatEditText
    private lateinit var tvVerification: AppCompatTextView

    init {
        // The transparent background, bottom gravity and full-width, wrap-content layout below
        // make the dialog sit as a sheet on the screen's bottom edge, with the keyboard hidden on
        // open.
        dialog = Dialog(context, R.style.DialogSlideAnim)
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        dialog!!.setCancelable(true)
        dialog!!.setContentView(R.layout.dialog_verification)
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.window!!.setGravity(Gravity.BOTTOM)
        dialog!!.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)

        txtVerifiTitle = dialog!!.findViewById(R.id.txt_veri_title)
        txtEnterCurrPass = dialog!!.findViewById(R.id.txt_enter_current_pass)
        etPassword = dialog!!.findViewById(R.id.et_current_pass)
        tvVerification = dialog!!.findViewById(R.id.txt_verification)

        txtVerifiTitle.text = activity.getString(R.string.verification)
        txtEnterCurrPass.text = activity.getString(R.string.enter_current_pass)
        etPassword.hint = activity.getString(R.string.enter_current_pass)
        tvVerification.text = activity.getString(R.string.submit)

        etPassword.transformationMethod = AsteriskPasswordTransformationMethod()

        tvVerification.setOnClickListener {
            if(isValidate())
            // The cast requires the dialog's context to be a HomeActivity; any other context
            // throws ClassCastException when submit is tapped.
            doVerifyCurrentPW(context as HomeActivity)
        }

    }

    private fun doVerifyCurrentPW(finalContext: HomeActivity) {
        if (Connectivity.isConnected(finalContext)) {
            KneebuUtils.showProgressDialog(finalContext, true)
            verifiyPW()!!.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                Consumer { commonModel: CommonModel? ->
                    if (commonModel != null) {
                        // Only status 200 counts as success; any other status keeps the dialog
                        // open and shows the server message as the field error, so the user can
                        // retry.
                        if (commonModel.status == 200) {
                            KneebuUtils.dismissProgressDialog()
                            if (dialog != null) {
                                dialog!!.dismiss()
                            }

                            val bundle = Bundle()
                            // Opened from ProfileDetailsFragment, the next fragment receives
                            // task_for = "update_card_details"; from anywhere else it receives an
                            // empty task_for.
                            if (fromFragment is ProfileDetailsFragment) {
                                bundle.putString("task_for", "update_card_details")
                            } else
                                bundle.putString("task_for", "")

                            // Arguments are set before the transaction is committed, so the
                            // fragment has them when it is created.
                            fragment.arguments = bundle
                            // add keeps the current fragment beneath the new one, and the
                            // back-stack entry lets Back remove it again.
                            finalContext.supportFragmentManager.beginTransaction().addToBackStack(null)
                                ?.add(R.id.frameContainer, fragment)?.commit()
                        } else {
                            KneebuUtils.dismissProgressDialog()
                            etPassword.error = commonModel.message
                        }
                    }
                },
                Consumer<Throwable> { throwable: Throwable ->
                    KneebuUtils.dismissProgressDialog()
                    Log.e("error", throwable.toString())
                    KneebuUtils.showSnackBar(context.getString(R.string.something_went_wrong), finalContext)
                }
            )
        } else {
            // With no connection the dialog closes rather than staying open, so the user must
            // reopen it to retry.
            KneebuUtils.hideKeyboard(context, tvVerification)
            if (dialog != null)
                dialog!!.dismiss()
            KneebuUtils.showSnackBar(context.getString(R.string.err_network_response), finalContext)
        }
    }

    private fun verifiyPW(): Observable<CommonModel> {
        // Sends the trimmed text, so leading or trailing spaces are never part of the checked
        // password.
        return APIServices().apiInterface.verifyCurrentPW(etPassword.text.toString().trim())
    }

    private fun isValidate(): Boolean {
        var flag = true
        if (TextUtils.isEmpty(etPassword.text.toString())) {
            etPassword.error = context.getString(R.string.enter_current_password)
            etPassword.requestFocus()
            flag = false
        }
        return flag
    }

    /**
     * dialog is assigned in init, so it is non-null whenever this runs.
     */
    fun showDialog() {
        dialog!!.show()
    }
}
