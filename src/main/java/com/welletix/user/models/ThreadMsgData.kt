package com.welletix.user.models

/**
 * One page of thread messages, oldest first; last_id is the cursor for the next older page.
 */
data class ThreadMsgData(
    val list: List<ThreadMsgListResponse>,
    val last_id: Int
)
