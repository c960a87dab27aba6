/*
 * Holds completed service details together with a message and an integer status.
 */
package com.welletix.user.models

data class CompletedServiceDetailsModel(
    val data: CompletedServiceDetailsData,
    val message: String,
    val status: Int
)
