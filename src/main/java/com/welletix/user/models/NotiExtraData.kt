/*
 * Holds ten read-only strings of notification details; as a plain class, instances compare by
 * identity rather than by field values.
 */
package com.welletix.user.models

class NotiExtraData(
    val first_name: String,
    val last_name: String,
    val profile_image: String,
    val email:String,
    val phone:String,
    val country_code:String,
    val category_name:String,
    val datetime: String,
    val notification_for: String,
    val request_id: String
)
