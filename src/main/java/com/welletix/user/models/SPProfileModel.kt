/*
 * Wraps one SPProfileData together with a message text and an integer status.
 */
package com.welletix.user.models

data class SPProfileModel(
   val data: SPProfileData,
   val message: String,
   val status: Int
)
