/*
 * Holds a notification's extra details as nine non-null strings, with contact, category and
 * request ids kept as strings rather than numbers.
 */
package com.welletix.user.models

data class NotificationModelExtraParams(
    val first_name: String,
    val last_name: String,
    val profile_image: String,
    val datetime: String,
    val contact_id: String,
    val notification_for: String,
    val category_id: String,
    val request_id: String,
    val recurring_type: String
)
