/*
 * Click listener whose `onClick` does nothing with the clicked view.
 */
package com.welletix.user.fragments

import android.view.View

object CompletedServiceDetailNoOpClickListener: View.OnClickListener
{
    override fun onClick(v: View?) {

    }
}
