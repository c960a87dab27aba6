package com.welletix.user.models

/**
 * One support thread: its subject, first message and creation time as yyyy-MM-dd HH:mm:ss.
 */
data class ThreadList(
    val id: Int,
    val subject: String,
    val message: String,
    val created_at: String
)
