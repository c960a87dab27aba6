/*
 * A dialog button listener that dismisses the AlertDialog it was built with, whichever button was
 * pressed.
 */
package com.welletix.user.fragments

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

internal class ProfileDetailsFragmentCancelRequestClickListener(private val alertDilog: AlertDialog) :
    DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        alertDilog.dismiss()
    }

}
