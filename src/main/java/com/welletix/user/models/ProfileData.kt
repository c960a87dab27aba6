package com.welletix.user.models

/**
 * The profile as the server holds it now; the screen shows these values and copies only the
 * e-mail back into the stored user.
 */
data class ProfileData(
    val email: String,
    val country_code: String,
    val phone: String,
    val profile_image: String
)
