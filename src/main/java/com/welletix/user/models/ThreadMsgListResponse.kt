package com.welletix.user.models

/**
 * One message of a support thread; reply_by is "user" for the user's own messages and anything
 * else for the support team's.
 */
data class ThreadMsgListResponse(
    val message: String,
    val reply_by: String,
    val created_at: String
)
