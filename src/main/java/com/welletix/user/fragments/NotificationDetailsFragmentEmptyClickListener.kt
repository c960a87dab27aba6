/*
 * A shared click listener whose onClick ignores every click.
 */
package com.welletix.user.fragments

import android.view.View

internal object NotificationDetailsFragmentEmptyClickListener : View.OnClickListener {
    override fun onClick(v: View) {

    }
}
