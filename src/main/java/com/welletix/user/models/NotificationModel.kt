/*
 * Wraps a notification payload together with a message and an integer status.
 */
package com.welletix.user.models

data class NotificationModel(
    val data: NotificationModelData,
    val message: String,
    val status: Int
)
