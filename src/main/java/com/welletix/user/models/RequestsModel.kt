package com.welletix.user.models

/**
 * Response of getuserservicerequest: one page of the user's service requests with a message and
 * an integer status.
 */
data class RequestsModel(
    val data: RequestsModelData,
    val message: String,
    val status: Int
)
