package com.welletix.user.fragments

import android.view.View
import android.widget.ProgressBar
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.welletix.user.R
import com.welletix.user.firebasedb.FirebaseHelper

internal class NotificationDetailsFragmentTimestampCompletionListener(private val listener: NotificationDetailsFragmentTimestampClickListener) :
    DatabaseReference.CompletionListener {

    /**
     * Runs whether or not the write failed; the error is not checked and the read happens anyway.
     */
    override fun onComplete(error: DatabaseError?, reference: DatabaseReference) {
        // Shown here and hidden by the timestamp listener once the value arrives.
        listener.fragment.requireView().findViewById<ProgressBar>(R.id.pb_service_in_progress)
            .visibility = View.VISIBLE
        FirebaseHelper.getCurrentTimeStamp(listener.fragment.requestId).addListenerForSingleValueEvent(
            NotificationDetailsFragmentTimestampListener(listener.fragment)
        )
    }
}
