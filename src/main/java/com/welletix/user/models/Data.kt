/*
 * Holds one user's identity, contact details, access token, device fields, settings and existence
 * flag.
 */
package com.welletix.user.models

data class Data(
    val id: Int,
    val first_name: String,
    val last_name: String,
    val email: String,
    val profile_image: String,
    val access_token: String,
    val device_type: String,
    val device_token: String,
    val phone: String,
    val country_code: String,
    val is_verified: String,
    val usersetting: Usersetting,
    val isuserexist: Boolean
)
