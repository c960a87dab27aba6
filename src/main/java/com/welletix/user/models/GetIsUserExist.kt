/*
 * Response for a user-existence lookup, holding one Data payload with message and status.
 */
package com.welletix.user.models

data class GetIsUserExist(
        val data: Data,
        val message: String,
        val status: Int
)
