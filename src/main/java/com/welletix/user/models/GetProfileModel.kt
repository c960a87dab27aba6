/*
 * Profile response whose ProfileData, message and status can all be reassigned.
 */
package com.welletix.user.models

data class GetProfileModel(
    var data: ProfileData,
    var message: String,
    var status: Int
)
