/*
 * Shows a full-width sheet anchored to the bottom of the screen that asks the user to choose
 * between a one-time and a recurring service, and reports the choice to a listener supplied by the
 * caller. The constructor builds and wires the whole dialog. A caller creates it, registers an
 * OnItemClick with setOnItemClick, then calls showDialog. Each option closes the sheet and passes
 * its localized label to the listener. Cancel, the back button and outside taps (the dialog is
 * cancelable) close it without a callback.
 */
package com.welletix.user.customDialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatTextView
import com.welletix.user.R

class ServiceTypeDialog(var activity: Activity, internal var context: Context) {
    private lateinit var dialog: Dialog

    private var onItemClick: OnItemClick? = null
    private lateinit var tvTitle: AppCompatTextView
    private lateinit var tvOneTimeService: AppCompatTextView
    private lateinit var tvRecurring: AppCompatTextView
    private lateinit var tvCancel: AppCompatTextView


    /**
     * Must be called before the user taps either service option, because both option handlers
     * dereference the listener with !! right after dismissing.
     */
    fun setOnItemClick(onItemClick: OnItemClick) {
        this.onItemClick = onItemClick
    }


    init {

        dialog = Dialog(context, R.style.DialogSlideAnim)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        dialog.setCancelable(true)

        dialog.setContentView(R.layout.dialog_send_service_type)
        // The transparent window background lets the layout's own drawn shape show instead of the
        // default dialog frame.
        dialog.window!!.setBackgroundDrawable( ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setGravity(Gravity.BOTTOM)
        dialog.window!!.setLayout( ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.WRAP_CONTENT)

        tvTitle = dialog.findViewById(R.id.tv_title)
        tvOneTimeService = dialog.findViewById(R.id.tv_one_time_service)
        tvRecurring = dialog.findViewById(R.id.tv_recurring)
        tvCancel = dialog.findViewById(R.id.tv_cancel)

        tvTitle.setText(context.getString(R.string.select_a_type_of_service))
        tvOneTimeService.setText(context.getString(R.string.one_time_service))
        tvRecurring.setText(context.getString(R.string.recurring_service))
        tvCancel.setText(context.getString(R.string.lbl_cancel))

        tvOneTimeService.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dialog.dismiss()
                // The value sent is the localized label, the same text the option shows, so it
                // changes with the device language.
                onItemClick!!.onItemClick(context.getString(R.string.one_time_service))
            }
        })
        tvRecurring.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dialog.dismiss()
                onItemClick!!.onItemClick(context.getString(R.string.recurring_service))
            }
        })
        tvCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dialog.dismiss()
            }
        })

    }

    fun showDialog() {
        dialog.show()
    }

    interface OnItemClick {
        fun onItemClick(serviceType: String)
    }


}
