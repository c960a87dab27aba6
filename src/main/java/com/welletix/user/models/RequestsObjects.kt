package com.welletix.user.models

/**
 * One service request row. datetime is a numeric string of seconds and amount a numeric string,
 * so both are parsed before use; status and task_status are compared with localized words.
 */
data class RequestsObjects(
    val request_id: Int,
    val category_id: Int,
    val category_name: String,
    val sp_user_id: Int,
    val first_name: String,
    val last_name: String,
    val profile_image: String,
    val rate: Double,
    val amount: String,
    val datetime: String,
    val status: String,
    val task_status: String,
    val recurring_type: String
)
