/*
 * Bundles a SendRequestDataModel payload with a message and an integer status; all three fields
 * are read-only.
 */
package com.welletix.user.models

data class SendRequestModel(
    val data: SendRequestDataModel,
    val message: String,
    val status: Int
)
