/*
 * Response carrying a category list, message, status and an unread notification count.
 */
package com.welletix.user.models

data class GetCategoryModel(
    val unread_notification_cnt: Int,
    val data: List<GetCategoryData>,
    val message: String,
    val status: Int
)
