/*
 * Handles the single read of a request's stored server timestamp: it saves the value on the
 * fragment, then starts or ends the service depending on the fragment's status, and swaps the
 * progress bar back for the started panel. The work history label is shown only for recurring
 * profiles. Both callbacks return early when the fragment is detached.
 */
package com.welletix.user.fragments

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatTextView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.welletix.user.R
import com.welletix.user.utils.KneebuUtils

class CurrentTimeStampListener(
    private val fragment: AfterStartWorkFragment
) : ValueEventListener {
    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // The read can come back after the screen was left, with no view to update.
        if (!fragment.isAdded) return
        // A missing node leaves the progress bar showing and the panel hidden, since neither
        // branch below runs.
        if (dataSnapshot.exists()) {
            if (dataSnapshot.value != null) {
                // The database returns whole numbers as Long, so the resolved timestamp is read as
                // one.
                fragment.currentServerTimestamp = dataSnapshot.value as Long
                // Status -1 means the service has not started and 3 that it is in progress, so a
                // click starts or ends it; other statuses only restore the views.
                if (fragment.serviceStatus == -1) {
                    fragment.doAcceptStartRequest()
                } else if (fragment.serviceStatus == 3) {
                    fragment.doAcceptEndRequest()
                }
                fragment.requireView().findViewById<ProgressBar>(R.id.pb_service_in_progress).visibility = View.GONE
                fragment.requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.VISIBLE
                if (fragment.spProfileData.recurring_type == "recurring") {
                    fragment.requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.VISIBLE
                } else {
                    fragment.requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.GONE
                }
            } else {
                // With a null value the timestamp and status step is skipped; only the views are
                // restored.
                fragment.requireView().findViewById<ProgressBar>(R.id.pb_service_in_progress).visibility = View.GONE
                fragment.requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.VISIBLE
                if (fragment.spProfileData.recurring_type == "recurring") {
                    fragment.requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.VISIBLE
                } else {
                    fragment.requireView().findViewById<AppCompatTextView>(R.id.txt_work_history).visibility = View.GONE
                }
            }
        }
    }

    /**
     * A cancelled read hides the progress bar, shows the started panel again and says why.
     */
    override fun onCancelled(databaseError: DatabaseError) {
        if (!fragment.isAdded) return
        fragment.requireView().findViewById<ProgressBar>(R.id.pb_service_in_progress).visibility = View.GONE
        fragment.requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.VISIBLE
        KneebuUtils.showSnackBar(fragment.getString(R.string.something_went_wrong), fragment.activity)
    }
}
