/*
 * Mutable holder for a social sign-in profile plus the device type and token; every field is a
 * non-null String.
 */
package com.welletix.user.models

data class FaceBookModel(
    var first_name: String,
    var last_name :String,
    var profile_image: String,
    var email: String,
    var fb_id: String,
    var socialCountryCode: String,
    var socialPhoneNo: String,
    var device_type:String,
    var device_token:String
)
