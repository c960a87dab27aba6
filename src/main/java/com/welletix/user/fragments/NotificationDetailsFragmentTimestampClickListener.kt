/*
 * On click, writes the server timestamp under the fragment's requestId and passes the write result
 * to a completion listener, which reaches the fragment through this listener.
 */
package com.welletix.user.fragments

import android.view.View
import com.google.firebase.database.ServerValue
import com.welletix.user.firebasedb.FirebaseHelper

internal class NotificationDetailsFragmentTimestampClickListener(val fragment: NotificationDetailsFragment) :
    View.OnClickListener {
    override fun onClick(v: View) {
        FirebaseHelper.getCurrentTimeStamp(fragment.requestId).setValue(
            ServerValue.TIMESTAMP,
            NotificationDetailsFragmentTimestampCompletionListener(
                this
            )
        )
    }
}
