/*
 * Holds one notification: a user's name and image, three message variants, extra parameters and a
 * creation time.
 */
package com.welletix.user.models

/**
 * Only read is a var, so it can change on an existing instance without copying.
 */
data class NotificationModelItem(
    val id: Int,
    val user_id: Int,
    val sp_user_id: Int,
    val first_name: String,
    val last_name: String,
    val profile_image: String,
    val msg: String,
    val msg_sp: String,
    val msg_sv: String,
    var read: String,
    val extra_params: NotificationModelExtraParams,
    val created_at: String
)
