/*
 * Shows a non-cancelable alert and runs a fingerprint scan only between onResume and onPause.
 * Create it through newInstance: onCreateDialog reads the title and message with requireArguments,
 * and the listener is held only in a field. Each resume starts a fresh scan with its own
 * CancellationSignal, and each pause cancels it, so leaving the screen stops the sensor and coming
 * back starts it again. Scan results replace the dialog's message text through showStatus.
 */
package com.welletix.user.utils

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.core.os.CancellationSignal
import androidx.fragment.app.DialogFragment
import com.welletix.user.R

/**
 * Asks for the user's fingerprint while it is shown. A match dismisses it and reports
 * onAuthenticated; a fingerprint that does not match, or a sensor error, is shown in the
 * dialog (an error is also reported to onError); Cancel dismisses it and reports onCancel.
 */
class FingerprintDialog : DialogFragment() {

    interface OnDialogClickListener {
        fun onAuthenticated()
        fun onCancel()
        fun onError()
    }

    private var listener: OnDialogClickListener? = null
    private var cancellationSignal: CancellationSignal? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Back presses and outside touches do nothing, so only the Cancel button or a matching
        // fingerprint closes the dialog.
        isCancelable = false
        return AlertDialog.Builder(requireActivity(), R.style.AlertDialogStyle)
            .setTitle(requireArguments().getString(ARG_TITLE))
            .setMessage(requireArguments().getString(ARG_MESSAGE))
            .setNegativeButton(getString(R.string.lbl_cancel)) { _, _ -> listener?.onCancel() }
            .create()
    }

    override fun onResume() {
        super.onResume()
        // The signal is also kept in a local, so the error callback checks the signal of its own
        // scan and not one set by a later resume.
        val signal = CancellationSignal()
        cancellationSignal = signal
        FingerprintManagerCompat.from(requireContext()).authenticate(null, 0, signal,
            object : FingerprintManagerCompat.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: FingerprintManagerCompat.AuthenticationResult?) {
                    dismiss()
                    listener?.onAuthenticated()
                }

                override fun onAuthenticationFailed() {
                    showStatus(getString(R.string.fingerprint_not_recognized))
                }

                override fun onAuthenticationHelp(helpMsgId: Int, helpString: CharSequence?) {
                    // Hints are shown while the scan keeps going; only an error or a match ends
                    // it.
                    showStatus(helpString)
                }

                override fun onAuthenticationError(errMsgId: Int, errString: CharSequence?) {
                    // Cancelling on pause also ends here; that is not an error to report.
                    if (signal.isCanceled) return
                    showStatus(errString)
                    listener?.onError()
                }
            }, null)
    }

    override fun onPause() {
        super.onPause()
        cancellationSignal?.cancel()
        // Cleared so that a pause with no resume before it finds nothing to cancel.
        cancellationSignal = null
    }

    /**
     * The cast yields null before onCreateDialog has run or after dismissal, and the text is then
     * dropped.
     */
    private fun showStatus(text: CharSequence?) {
        (dialog as? AlertDialog)?.setMessage(text)
    }

    companion object {
        const val FRAGMENT_TAG = "FingerprintDialog"
        private const val ARG_TITLE = "title"
        private const val ARG_MESSAGE = "message"

        /**
         * The listener goes into a field and not into the arguments, so it must be passed here.
         */
        fun newInstance(title: String, message: String, listener: OnDialogClickListener): FingerprintDialog {
            val fragment = FingerprintDialog()
            fragment.arguments = Bundle().apply {
                putString(ARG_TITLE, title)
                putString(ARG_MESSAGE, message)
            }
            fragment.listener = listener
            return fragment
        }
    }
}
