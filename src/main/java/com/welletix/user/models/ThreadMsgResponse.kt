package com.welletix.user.models

/**
 * Response of inquiry/listing_all_threads: one page of a thread's messages with a message and
 * integer status.
 */
data class ThreadMsgResponse(
    val data: ThreadMsgData,
    val message: String,
    val status: Int
)
