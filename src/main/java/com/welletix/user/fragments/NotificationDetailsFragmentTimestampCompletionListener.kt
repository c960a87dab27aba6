/*
 * Second step of the timestamp flow. Once the server has stored its time under the request, this
 * step shows the progress bar and reads that same reference once. The value is handed to
 * NotificationDetailsFragmentTimestampListener. The fragment is reached through the click listener
 * that started the write.
 */
package com.welletix.user.fragments

import android.view.View
import android.widget.ProgressBar
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.welletix.user.R
import com.welletix.user.firebasedb.FirebaseHelper
import com.welletix.user.utils.KneebuUtils

internal class NotificationDetailsFragmentTimestampCompletionListener(private val listener: NotificationDetailsFragmentTimestampClickListener) :
    DatabaseReference.CompletionListener {

    /**
     * A failed write shows its error instead of reading back a stale timestamp; a screen left
     * meanwhile does nothing.
     */
    override fun onComplete(error: DatabaseError?, reference: DatabaseReference) {
        if (!listener.fragment.isAdded) return
        if (error != null) {
            KneebuUtils.showSnackBar(listener.fragment.getString(R.string.something_went_wrong), listener.fragment.activity)
            return
        }
        // The bar stays visible until the read listener hides it, either when a value arrives or
        // when the read is cancelled.
        listener.fragment.requireView().findViewById<ProgressBar>(R.id.pb_service_in_progress)
            .visibility = View.VISIBLE
        // Reads back the reference just written, so the fragment gets the number the server
        // resolved ServerValue.TIMESTAMP to.
        FirebaseHelper.getCurrentTimeStamp(listener.fragment.requestId).addListenerForSingleValueEvent(
            NotificationDetailsFragmentTimestampListener(listener.fragment)
        )
    }
}
