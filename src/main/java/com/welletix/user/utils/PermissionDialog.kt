package com.welletix.user.utils

import android.app.Activity
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.welletix.user.R

/**
 * Tells the user that a permission was declined for good; OK and Cancel go to the given
 * listeners (OK usually opens the app settings). It shows itself when constructed; a null
 * activity shows nothing.
 */
class PermissionDialog(
    activity: Activity?,
    onOkClickListener: DialogInterface.OnClickListener,
    onCancelClickListener: DialogInterface.OnClickListener,
    message: String,
    title: String
) {
    /**
     * Built and shown as the object is created, and Back does not close it. Without an activity it
     * stays null and dismiss() does nothing.
     */
    private val dialog: AlertDialog? = activity?.let {
        AlertDialog.Builder(it, R.style.AlertDialogStyle)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(it.getString(R.string.ok), onOkClickListener)
            .setNegativeButton(it.getString(R.string.lbl_cancel), onCancelClickListener)
            .show()
    }

    fun dismiss() {
        dialog?.dismiss()
    }
}
