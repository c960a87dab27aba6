/*
 * Shows a full-width dialog at the bottom of the screen for choosing how to receive a one-time
 * code: email, text message or, when allowed, fingerprint. The constructor builds and wires every
 * view, setOnItemClick registers the listener and showDialog displays the dialog. Each choice
 * dismisses the dialog first and then reports a string to the listener.
 */
package com.welletix.user.customDialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import com.welletix.user.R

class OTPSelectorDialog(activity: Activity, context: Context, title: String, showFingerPrint: Boolean) {
    var activity: Activity
    /**
     * Read only when an option is tapped, so setOnItemClick may be called any time before then;
     * while it is null, a choice just closes the dialog.
     */
    private var onItemClick: OnItemClick? = null
    internal var context: Context
    private lateinit var dialog: Dialog
    private lateinit var tvTitle: TextView
    private lateinit var tvEmail: TextView
    private lateinit var tvText: TextView
    private lateinit var tvFingerprint: TextView
    private lateinit var viewFingerprint: View
    private lateinit var tvCancel: TextView


    init {
        this.activity = activity
        this.context = context
        dialog = Dialog(this.context,R.style.DialogSlideAnim)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.dialog_otp)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setGravity(Gravity.BOTTOM)
        dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        //set dialog width's to Screen wide
        tvTitle = dialog.findViewById(R.id.tv_title)
        tvEmail = dialog.findViewById(R.id.tv_email)
        tvText = dialog.findViewById(R.id.tv_text)
        tvFingerprint = dialog.findViewById(R.id.tv_fingerprint)
        viewFingerprint = dialog.findViewById(R.id.view_fingerprint)
        tvCancel = dialog.findViewById(R.id.tv_cancel)
        tvEmail.setOnClickListener {
            dialog.dismiss()
            onItemClick?.onItemClick(this.activity.getString(R.string.email))
        }
        tvTitle.text = title
        tvEmail.text = this.activity.getString(R.string.email)
        tvText.text = this.activity.getString(R.string.Text_Message)
        tvFingerprint.text=this.activity.getString(R.string.Fingerprint)
        tvCancel.text=this.activity.getString(R.string.lbl_cancel)
        tvText.setOnClickListener {
            dialog.dismiss()
            // The label comes from R.string.Text_Message, but the listener receives
            // R.string.text_message, a separate resource, so callers must compare against the
            // latter.
            onItemClick?.onItemClick(this.activity.getString(R.string.text_message))
        }
        val fingerPrintManagerCompatObj = FingerprintManagerCompat.from(this.context)
        // The fingerprint row and its divider show only when all three hold: a sensor is present,
        // at least one fingerprint is enrolled, and showFingerPrint is true. A sensor with no
        // enrolled prints hides the row.
        if (fingerPrintManagerCompatObj.isHardwareDetected && fingerPrintManagerCompatObj.hasEnrolledFingerprints() && showFingerPrint) {
            tvFingerprint.visibility = View.VISIBLE
            viewFingerprint.visibility = View.VISIBLE
        } else {
            tvFingerprint.visibility = View.GONE
            viewFingerprint.visibility = View.GONE
        }

        tvFingerprint.setOnClickListener {
            dialog.dismiss()
            onItemClick?.onItemClick(this.activity.getString(R.string.Fingerprint))
        }
        // Cancel reports nothing to the listener.
        tvCancel.setOnClickListener {
            dialog.dismiss()
        }

    }

    fun setOnItemClick(onItemClick: OnItemClick) {
        this.onItemClick = onItemClick
    }

    /**
     * The text comes from string resources, so its value follows the device language.
     */
    interface OnItemClick {
        fun onItemClick(text: String)
    }

    fun showDialog() {
        dialog.show()
    }


}
