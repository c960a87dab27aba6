package com.welletix.user.models

/**
 * Response of inquiry/listing: every support thread of the user, with a message and integer status.
 */
data class ThreadListResponse(
    val data: List<ThreadList>,
    val message: String,
    val status: Int
)
