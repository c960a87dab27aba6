/*
 * A Spcategory callback that accepts any category and does nothing.
 */
package com.welletix.user.fragments

import com.welletix.user.models.Spcategory

internal object ProfileDetailsFragmentSpcategoryAction : Function1<Spcategory, Unit> {
    override fun invoke(it: Spcategory) {
    }
}
