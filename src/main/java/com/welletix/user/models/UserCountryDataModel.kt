/*
 * Holds coordinates and place names; only latitute is read-only, the other three are mutable.
 */
package com.welletix.user.models

data class UserCountryDataModel(
    val latitute: Double,
    var longitute:  Double,
    var country_name: String,
    var state: String
)
