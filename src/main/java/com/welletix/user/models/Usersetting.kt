/*
 * Ties settings to a user_id; the auto start and end values are stored as strings.
 */
package com.welletix.user.models

data class Usersetting (
    val id: Int,
    val user_id: Int,
    val auto_start_task: String,
    val auto_end_task: String
)
