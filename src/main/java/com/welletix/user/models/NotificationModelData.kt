/*
 * Holds the notification items together with a last_id integer.
 */
package com.welletix.user.models

data class NotificationModelData(
    val list: List<NotificationModelItem>,
    val last_id: Int
)
