package com.welletix.user.fragments

import android.view.View
import android.widget.ProgressBar
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.welletix.user.R

internal class NotificationDetailsFragmentTimestampListener(private val fragment: NotificationDetailsFragment) :
    ValueEventListener {

    /**
     * Runs once the server timestamp written by the click listener is read back; status -1 starts
     * the service and status 3 ends it.
     */
    override fun onDataChange(dataSnapshot: DataSnapshot) {
        if (dataSnapshot.exists()) {
            if (dataSnapshot.value != null) {
                // The cast throws if the stored value is not a Long.
                fragment.currentServerTimestamp = dataSnapshot.value as Long
                if (fragment.serviceStatus == -1) {
                    fragment.doAcceptStartRequest()
                } else if (fragment.serviceStatus == 3) {
                    fragment.doAcceptEndRequest()
                }
                // The progress bar is hidden in both branches; if the snapshot does not exist, it
                // stays visible.
                fragment.requireView().findViewById<ProgressBar>(R.id.pb_service_in_progress)
                    .visibility = View.GONE
            } else {
                fragment.requireView().findViewById<ProgressBar>(R.id.pb_service_in_progress)
                    .visibility = View.GONE

            }
        }
    }

    override fun onCancelled(databaseError: DatabaseError) {

    }
}
