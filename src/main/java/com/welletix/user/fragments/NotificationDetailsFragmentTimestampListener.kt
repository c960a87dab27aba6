/*
 * Handles the one-time read of the request's server timestamp. It stores the value on the fragment
 * and then continues the step chosen by the fragment's serviceStatus. It also hides the progress
 * bar the completion listener showed. A cancelled read hides the bar and shows a generic error
 * snackbar.
 */
package com.welletix.user.fragments

import android.view.View
import android.widget.ProgressBar
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.welletix.user.R
import com.welletix.user.utils.KneebuUtils

internal class NotificationDetailsFragmentTimestampListener(private val fragment: NotificationDetailsFragment) :
    ValueEventListener {

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // The read can come back after the screen was left, with no view to update.
        if (!fragment.isAdded) return
        if (dataSnapshot.exists()) {
            if (dataSnapshot.value != null) {
                // The value must be a Long, as a resolved server timestamp is, and it is stored
                // before either accept call runs.
                fragment.currentServerTimestamp = dataSnapshot.value as Long
                // Status -1 calls doAcceptStartRequest and 3 calls doAcceptEndRequest; any other
                // status only records the time.
                if (fragment.serviceStatus == -1) {
                    fragment.doAcceptStartRequest()
                } else if (fragment.serviceStatus == 3) {
                    fragment.doAcceptEndRequest()
                }
                fragment.requireView().findViewById<ProgressBar>(R.id.pb_service_in_progress)
                    .visibility = View.GONE
            } else {
                fragment.requireView().findViewById<ProgressBar>(R.id.pb_service_in_progress)
                    .visibility = View.GONE

            }
        }
    }

    override fun onCancelled(databaseError: DatabaseError) {
        if (!fragment.isAdded) return
        fragment.requireView().findViewById<ProgressBar>(R.id.pb_service_in_progress)
            .visibility = View.GONE
        KneebuUtils.showSnackBar(fragment.getString(R.string.something_went_wrong), fragment.activity)
    }
}
