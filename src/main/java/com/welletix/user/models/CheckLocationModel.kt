/*
 * Pairs a CheckLocationData payload with a message text and an integer status.
 */
package com.welletix.user.models

data class CheckLocationModel(
    val data: CheckLocationData,
    val message: String,
    val status: Int
)
