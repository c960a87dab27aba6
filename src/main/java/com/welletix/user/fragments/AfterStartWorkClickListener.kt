/*
 * On a click, writes the server timestamp placeholder to the request's current-timestamp node and,
 * once the write succeeds, swaps the started panel for a progress bar and reads the stored value
 * back through CurrentTimeStampListener, which decides the next step. Nothing happens on
 * completion if the fragment is no longer attached.
 */
package com.welletix.user.fragments

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ServerValue
import com.welletix.user.R
import com.welletix.user.firebasedb.FirebaseHelper
import com.welletix.user.utils.KneebuUtils

class AfterStartWorkClickListener(private val fragment: AfterStartWorkFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The placeholder is resolved by the database server, so the real time is known only after
        // the read that follows.
        FirebaseHelper.getCurrentTimeStamp(fragment.requestId).setValue(
            ServerValue.TIMESTAMP,
            object : DatabaseReference.CompletionListener {
                override fun onComplete(databaseError: DatabaseError?, databaseReference: DatabaseReference) {
                    if (!fragment.isAdded) {
                        return
                    }
                    // A failed write shows its error instead of reading back a stale timestamp.
                    if (databaseError != null) {
                        KneebuUtils.showSnackBar(fragment.getString(R.string.something_went_wrong), fragment.activity)
                        return
                    }
                    // The progress bar stays until CurrentTimeStampListener restores the panel.
                    fragment.requireView().findViewById<ProgressBar>(R.id.pb_service_in_progress).visibility = View.VISIBLE
                    fragment.requireView().findViewById<LinearLayout>(R.id.ll_service_started).visibility = View.GONE
                    // Read back the server-written timestamp
                    FirebaseHelper.getCurrentTimeStamp(fragment.requestId)
                        .addListenerForSingleValueEvent(CurrentTimeStampListener(fragment))
                }
            }
        )
    }
}
