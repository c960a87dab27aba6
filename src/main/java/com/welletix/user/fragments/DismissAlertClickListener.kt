/*
 * Dialog listener that dismisses the `AlertDialog` given at construction, whichever button was
 * pressed.
 */
package com.welletix.user.fragments

import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog

internal class DismissAlertClickListener(private val alertDilog: AlertDialog): DialogInterface.OnClickListener
{
    override fun onClick(dialog: DialogInterface?, which: Int) {
        alertDilog.dismiss()
    }
}
