/*
 * One notification entry: sender name and image, message, a string read flag and nested
 * NotiExtraData.
 */
package com.welletix.user.models

class NotiList(
    val id: Int,
    val first_name: String,
    val last_name: String,
    val profile_image: String,
    val msg: String,
    val read: String,
    val extra_params: NotiExtraData,
    val created_at: String
)
