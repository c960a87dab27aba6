/*
 * Holds sign-up profile, location, currency and device values, all as strings; the var fields can
 * be reassigned after construction, while the val location and currency fields cannot.
 */
package com.welletix.user.models

data class SignUpModelDataForParsing(
        var first_name:String,
        var last_name : String,
        var email:String,
        var country_code:String,
        var phone:String,
        var profile_image:String,
        val country:String,
        val state:String,
        val currency_code:String,
        val currency_symbol:String,
        val u_country_code:String,
        var device_type:String,
        var device_token:String,

)
