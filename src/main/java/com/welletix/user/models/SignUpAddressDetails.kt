/*
 * Holds one address record linked to a user through user_id; all fields are mutable, and equality
 * compares all eight.
 */
package com.welletix.user.models

data class SignUpAddressDetails(
    var id: Int,
    var user_id: Int,
    var address: String,
    var postcode: String,
    var city: String,
    var state: String,
    var country: String,
    var u_country_code: String
)
