/*
 * Wraps one WorkHistory together with a message and an integer status.
 */
package com.welletix.user.models

data class WorkHistoryResponse(
    val data: WorkHistory,
    val message: String,
    val status: Int
)
