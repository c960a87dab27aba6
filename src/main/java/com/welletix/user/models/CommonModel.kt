/*
 * Carries only a message text and an integer status, with no payload.
 */
package com.welletix.user.models

data class CommonModel(
    val message: String,
    val status: Int
)
